/*
 * Declares a plugin that reports its name, description, authors, version and supported API range
 * as fixed strings, and supplies three file importers for csfasta, qual and sff files. It declares
 * no dependencies on other plugins.
 */
package com.nordedex.plugins.nextGenSequencing;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.plugins.nextGenSequencing.gsflx.SffDocumentImporter;
import com.nordedex.plugins.nextGenSequencing.solid.CsFastaDocumentFileImporter;
import com.nordedex.plugins.nextGenSequencing.solid.QualDocumentFileImporter;

import java.util.Collections;
import java.util.List;

public class NextGenSequencingPlugin extends GeneiousPlugin{

    public String getName() {
		return "SecondGen sequencing importer";
	}

	public String getDescription() {
        return "Imports the sff file format used for 454 data and the csfasta and qual formats used for SOLiD data";
	}

	public String getHelp() {
		return null;
	}

	public String getAuthors() {
		return "Example Software";
	}

	public String getVersion() {
		return "2024.0.7";
	}

	public String getMinimumApiVersion() {
		return "4.202407";
	}

	/**
	 * Minimum and maximum API versions share the major version 4.
	 */
	public int getMaximumApiVersion() {
		return 4;
	}
	
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array with fresh importer instances on each call.
        return new DocumentFileImporter[]{
                new CsFastaDocumentFileImporter(),
                new QualDocumentFileImporter(),
                new SffDocumentImporter()
        };
    }

    @Override
    public List<String> getDependencies() {
        // The returned empty list is immutable.
        return Collections.emptyList();
    }
}
