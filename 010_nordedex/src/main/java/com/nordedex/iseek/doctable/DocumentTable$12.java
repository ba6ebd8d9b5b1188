/*
 * Shows or discards a document frame once its viewers are known, working on the Swing event thread
 * through one more invokeLater hop. The viewers panel lists its wrappers with the selected one
 * first. If there is exactly one wrapper and it holds a
 * LoadDocumentsViewerFactory.LoadDocumentsViewer, the frame is disposed. In any other case,
 * including an empty list, the frame gets the bK menu bar, a title built from the panel's document
 * names, and is made visible.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.bK;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;

import java.util.List;

import javax.swing.SwingUtilities;

final class DocumentTable$12 implements Runnable {
    final SplittableViewersPanel viewersPanel;
    final ISeekDocumentFrame frame;
    final bK menuHelper;

    DocumentTable$12(SplittableViewersPanel splittableviewerspanel,
                     ISeekDocumentFrame iseekdocumentframe,
                     bK bk) {
        viewersPanel = splittableviewerspanel;
        frame = iseekdocumentframe;
        menuHelper = bk;
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                List viewerWrapperList = viewersPanel.getViewerWrappersWithSelectedFirst();

                if (viewerWrapperList.size() == 1 && ((DocumentViewerWrapper) viewerWrapperList.get(0)).getDocumentViewer() instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer) {
                    // Only the load-documents viewer is showing, so the frame is not needed
                    frame.dispose();
                    return;
                }
                // Menu bar and title are set before setVisible, so the frame is first shown with
                // both in place.
                menuHelper.assignDocumentFrameMenuBar(frame);
                frame.setTitle(viewersPanel.getNameForDocuments());
                frame.setVisible(true);
                
            }
        });
    }
}
