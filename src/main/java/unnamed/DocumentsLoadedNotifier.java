package unnamed;

import org.virion.jam.util.SimpleListener;

/**
 * Tells a listener once the services, and with them the documents of the local databases, have been loaded.
 */
public class DocumentsLoadedNotifier {

    public static void addListener(SimpleListener listener) {
        EventDispatcher.dispatch(listener);
    }
}
