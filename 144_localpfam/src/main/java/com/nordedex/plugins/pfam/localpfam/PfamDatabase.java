/*
 * A single shared file database for local Pfam files. addFiles registers the HMM file and four
 * alignment files; two of these are anonymous PfamADomainFile subclasses that choose the seed or
 * full domain document type. getQueryFields decides which search fields to offer from which files
 * are selected. createPathManager stores the database location in the plugin's user preferences.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseWithChangableLocation;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.PathManager;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.PfamPlugin;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.plugins.pfam.document.PfamADomainDocument;
import com.nordedex.plugins.pfam.document.PfamAFullDomainDocument;
import com.nordedex.plugins.pfam.document.PfamASeedDomainDocument;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

/**
 * FileDatabase representing the local Pfam files.
 *
*/
public class PfamDatabase extends FileDatabaseWithChangableLocation {

    private PfamDatabase() {}

    private static PfamDatabase instance;

    /**
     * Creates the instance lazily. The method is synchronized so concurrent first calls cannot
     * create two instances, and the private constructor leaves this as the only way to get one.
     */
    public static synchronized PfamDatabase getInstance() {
        if(instance == null) {
            instance = new PfamDatabase();
        }
        return instance;
    }

    public String getName() {
        return "Pfam";
    }

    protected void addFiles() {
        addFile(new PfamHmmFile());
        // The seed and full Pfam-A files differ only in the seed flag, the file name and the
        // document class that createDomainDocument builds.
        addFile(new PfamADomainFile(true, "Pfam-A.seed.gz") {
            @Override
            protected PfamADomainDocument createDomainDocument(PfamDomain domain, List<PfamAlignmentSequenceDocument> docs, List<PfamReference> references) {
                return new PfamASeedDomainDocument(domain, docs, references);
            }
        });
        addFile(new PfamFullFile());
        addFile(new PfamSeedFile());
        addFile(new PfamADomainFile(false, "Pfam-A.full.gz") {
            @Override
            protected PfamADomainDocument createDomainDocument(PfamDomain domain, List<PfamAlignmentSequenceDocument> docs, List<PfamReference> references) {
                return new PfamAFullDomainDocument(domain, docs, references);
            }
        });
    }

    public QueryField[] getQueryFields(Set<PfamDatabaseFile> files) {

        Set<QueryField> queryFields = new HashSet<QueryField>();

        Condition[] shortImmediateConditions = new Condition[] { Condition.EQUAL, Condition.CONTAINS, Condition.BEGINS_WITH,
                Condition.ENDS_WITH };

        // Summary DocumentFields are available if any files selected
        if(files.size() > 0) {
            for(DocumentField field : PfamFields.summaryFields) {
                queryFields.add(new QueryField(field, shortImmediateConditions));
            }
            for(DocumentField field : PfamFields.referenceFields) {
                queryFields.add(new QueryField(field, shortImmediateConditions));
            }
        }

        // Seed and full alignment fields only available if at least one of the selected files is *NOT* an HMM file
        boolean containsHmmFile = false;
        for(PfamDatabaseFile file : files) {
            if(file instanceof PfamHmmFile) {
                containsHmmFile = true;
                break;
            }
        }
        // The HMM file counts for at most one of the selected files, so alignment fields appear
        // only if some other file is also selected. For example, {HMM} gives 1 > 1, false; {HMM,
        // seed} gives 2 > 1, true; {seed} gives 1 > 0, true.
        if(files.size() > (containsHmmFile ? 1 : 0)) {
            for(DocumentField field : PfamFields.alignmentFields) {
                queryFields.add(new QueryField(field, shortImmediateConditions));
            }
        }

        // Member protein names only available if an hmm file is included
        if(containsHmmFile) {
            for(DocumentField field : PfamFields.memberFields) {
                queryFields.add(new QueryField(field, shortImmediateConditions));
            }
        }

        // Free text query always available
        queryFields.add(new QueryField(DocumentField.ALL, new Condition[] { Condition.CONTAINS }));

        return queryFields.toArray(new QueryField[0]);
    }

    @Override
    protected PathManager createPathManager() {
        // The location is kept under the "FILE_LOCATION" key in the user preference node of
        // PfamPlugin's package.
        return new PathManager(this, Preferences.userNodeForPackage(PfamPlugin.class), "FILE_LOCATION", "Pfam");
    }
}
