/*
 * Reads and writes one filter-track id in a preferences node named by the viewer's preferences
 * suffix. That node sits under the same package root node that SettingsStore uses. The class is
 * static only.
 */
package unnamed;

import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableInSequenceViewer;

import java.util.prefs.Preferences;

/**
 * Stores the filter track for the preferences suffix of a sequence viewer.
 *
 */
public class FilterTrackPreferences {

    /**
     * Preferences key under which the filter track is stored.
     */
    public static final String FILTER_TRACK_KEY = "FilterTrack";

    private static final Preferences ROOT_PREFS = Preferences.userNodeForPackage(
            AnnotationTableInSequenceViewer.class);

    private FilterTrackPreferences() {
    }

    public static String getFilterTrack(SequenceViewerExtension.PropertyRetrieverAndEditor retrieverAndEditor) {
        // Returns null when nothing is stored for this suffix; Preferences.node creates the suffix
        // node if it is absent.
        return ROOT_PREFS.node(retrieverAndEditor.getPreferencesSuffix()).get(FILTER_TRACK_KEY, null);
    }

    public static void setFilterTrack(String filterTrackId, SequenceViewerExtension.PropertyRetrieverAndEditor retrieverAndEditor) {
        Preferences node = ROOT_PREFS.node(retrieverAndEditor.getPreferencesSuffix());
        // Preferences.put rejects null values, so a null id removes the key instead, and
        // getFilterTrack then returns null.
        if(filterTrackId == null) {
            node.remove(FILTER_TRACK_KEY);
        } else {
            node.put(FILTER_TRACK_KEY, filterTrackId);
        }
    }
}
