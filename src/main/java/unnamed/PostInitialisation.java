package unnamed;

import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.standard.agents.AgentStore;

/**
 * Work done once the main frame has finished initialising.
 */
public class PostInitialisation {

    /**
     * Lets agents schedule their runs from now on, and starts them.
     */
    public static void perform() {
        AgentStore.schedulingEnabled = true;
        ISeekServices.reloadAgents();
    }
}
