/*
 * Resolves a preferences node once at construction, from the number of selected annotation types.
 * Strings are then read and written in a child of that node named after the extension's current
 * component location. So two things decide where a value lives: the selection, fixed when the
 * store is built, and the component location, looked up again on every get and put.
 */
package unnamed;

import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationSelection;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

import java.util.prefs.Preferences;

public class SettingsStore {

    private static final String PER_ANNOTATION_TYPE_NODE = "PerAnnotationType";

    private static final String NO_ANNOTATIONS_NODE = "NoAnnotationsSelected";

    private static final String PER_DOCUMENTS_NODE = "PerSelectedDocumentsType";

    private static final Preferences ROOT_PREFS = Preferences.userNodeForPackage(AnnotationTableInSequenceViewer.class);

    private SequenceViewerExtension extension;
    private Preferences prefs;

    public SettingsStore(AnnotationSelection selectedAnnotations,
                         SequenceViewerExtension.PropertyRetrieverAndEditor retrieverAndEditor,
                         SequenceViewerExtension extension) {
        int selectedTypeCount = selectedAnnotations.getAnnotationTypes().size();
        this.extension = extension;
        // For example, one selected type "gene" gives PerAnnotationType/<encoded gene>. Three
        // types fall to the documents branch, which is keyed by the viewer's preferences suffix
        // rather than by any type.
        if (selectedTypeCount == 0) {
            prefs = ROOT_PREFS.node(NO_ANNOTATIONS_NODE);
        } else if (selectedTypeCount == 1) {
            String annotatationType = (String) selectedAnnotations.getAnnotationTypes().get(0);
            prefs = ROOT_PREFS.node(PER_ANNOTATION_TYPE_NODE).node(SettingsCodec.toNodeName(annotatationType));
        } else {
            String suffix = retrieverAndEditor.getPreferencesSuffix();
            prefs = ROOT_PREFS.node(PER_DOCUMENTS_NODE).node(SettingsCodec.toNodeName(suffix));
        }
    }

    public synchronized void put(String key, String value) {
        Preferences prefs = componentNode();
        prefs.put(key, value);
    }

    public String get(String key) {
        return componentNode().get(key, null);
    }

    /**
     * The location is read on each call, so moving the extension changes which node later gets and
     * puts use; node() creates missing children.
     */
    private Preferences componentNode() {
        final String componentNodeName = SettingsCodec.toNodeName(extension.getComponentLocation().name());
        return prefs.node(componentNodeName);
    }
}
