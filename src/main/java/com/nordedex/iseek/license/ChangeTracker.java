package com.nordedex.iseek.license;

/**
 * Counts how often a license check turned Pro on or off, and remembers whether the last change
 * came from expiry or from the system-wide state.
 */
final class ChangeTracker {
    private int changes = 0;
    private boolean lastChangeFromSystem = false;

    /**
     * @param wasPro        whether the state was Pro before the check
     * @param expiryChanged whether the check changed the expired flag
     * @param systemChanged whether the check changed the system-wide state
     */
    synchronized void update(boolean wasPro, boolean expiryChanged, boolean systemChanged, LicenseState state) {
        final boolean isPro = state.getProStatusNow().equals(ProStatus.Pro);
        if (isPro != wasPro && (expiryChanged || systemChanged)) {
            changes++;
            lastChangeFromSystem = systemChanged;
        }
    }

    @Override
    public synchronized int hashCode() {
        return 31 * changes + (lastChangeFromSystem ? 1 : 0);
    }

    @Override
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof ChangeTracker)) {
            return false;
        }
        ChangeTracker other = (ChangeTracker) obj;
        return changes == other.changes && lastChangeFromSystem == other.lastChangeFromSystem;
    }
}
