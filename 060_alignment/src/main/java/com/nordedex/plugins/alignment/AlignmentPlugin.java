/*
 * Registers the alignment plugin's contributions with the host: its name, description, version and
 * supported API range, plus the document operations, alignment operation, annotation generators
 * and viewer factory it offers. The operation, generator and viewer getters build new instances on
 * each call; only the alignment icon is cached in a field.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.assembly.AssemblyOperation;
import com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentViewerFactory;
import com.nordedex.plugins.alignment.binning.SetBinningParametersOperation;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

public class AlignmentPlugin extends NordedexGeneiousPlugin {

    private Icons alignmentIcon = null;

    public String getName() {
        return "Sequence Alignment";
    }

    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    public String getVersion() {
        return "5.1.7";
    }

    /**
     * Together with the minimum below, this declares support from API 4.0 up to major version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The icon is loaded on the first call and reused afterwards for the profile alignment
        // operation.
        if (alignmentIcon == null) {
            alignmentIcon = StandardIcons.alignment.getIcons();
        }
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        operations.add(new ProfileAlignmentOperation(alignmentIcon));
        operations.add(new AssemblyOperation());

        // The binning-parameters operation is added only when the project check returns true;
        // otherwise two operations are returned.
        if(CommonUtilities.isMooreaProject()) {
            operations.add(new SetBinningParametersOperation());
        }

        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[]{new GeneiousAlignmentOperation()};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new TrimAnnotationGenerator(true));
        // The repeat-finding generator is added only when the program is not running from a
        // distribution, so a distribution offers only the trim generator.
        if (!Program.isRunningFromADistribution()) {
            generators.add(new RepeatFindingAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new AssemblyReportDocumentViewerFactory() };
    }
}
