package unnamed;

import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Runs work that needs the running program (such as files opened at startup) once the services
 * have been initialised, on a background thread.
 */
public class EventDispatcher {

    public static void dispatch(final SimpleListener listener) {
        Thread thread = new Thread("Dispatch after service initialization") {
            public void run() {
                PluginUtilities.waitForGeneiousServiceInitializationToComplete();
                listener.objectChanged();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
