package unnamed;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Tells listeners (such as the viewers panel) when the set of running plugins changes.
 */
public class PluginSetChangeNotifier {

    private static final SimpleListenerManager listeners = new SimpleListenerManager();

    public static void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SimpleListener listener) {
        listeners.remove(listener);
    }

    public static void fireChanged() {
        listeners.fire();
    }
}
