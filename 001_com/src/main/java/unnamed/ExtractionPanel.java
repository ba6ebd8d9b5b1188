/*
 * Extraction panel for a sequence viewer that picks a prompt component or a simple component for
 * the plain extract type.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionSupport;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.RegionSelection;

import java.awt.Component;

public class ExtractionPanel extends ExtractionComponentBase {

    public ExtractionPanel(SequenceViewer viewer, RegionSelection selection, SequenceAnnotation toExtract) {
        super(viewer, selection, toExtract);
    }

    @Override
    protected Component createComponent() {
        ExtractType extractType = ExtractType.extract;
        // Because && binds tighter than ||, the prompt appears when a multi-output task already
        // has results, or when needsPrompt says so. Otherwise the simple component is used.
        return !task.isSingleOutput() && task.hasResults() || ExtractionSupport.needsPrompt(extractType, selection, task) ? createPromptComponent() : createSimpleComponent();
    }
}
