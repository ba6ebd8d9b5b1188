package unnamed;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;

/**
 * Writes the license status and licensing method of one license state to the log, each time
 * they change.
 */
public final class Logger2 {
    private final LicenseState state;
    private final MethodTracker methodTracker = new MethodTracker();
    private String lastStatus;

    private Logger2(LicenseState state) {
        this.state = state;
    }

    public static Logger2 create(LicenseState state) {
        return new Logger2(state);
    }

    public MethodTracker getMethodTracker() {
        return methodTracker;
    }

    /**
     * Logs the status when it differs from the one last logged.
     */
    public synchronized void update() {
        if (state == null) {
            return;
        }
        String status = state.getProStatusNow() + ": " + state;
        if (!status.equals(lastStatus)) {
            lastStatus = status;
            Logs.info("License status: %s", status);
        }
    }

    /**
     * Logs the status once more before the license is given up.
     *
     * @return false when the status could not be read
     */
    public synchronized boolean tryReactivate() {
        try {
            update();
            return true;
        } catch (RuntimeException e) {
            Logs.warning("Could not read the license status: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Remembers the licensing method and logs each change of it.
     */
    public static final class MethodTracker {
        private LicensingMethod method;

        public synchronized void setLicensingMethod(LicensingMethod licensingMethod) {
            if (licensingMethod != method) {
                method = licensingMethod;
                Logs.info("Licensing method: %s", licensingMethod);
            }
        }
    }
}
