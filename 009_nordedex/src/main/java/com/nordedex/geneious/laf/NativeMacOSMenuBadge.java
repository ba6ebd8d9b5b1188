package com.nordedex.geneious.laf;

import com.nordedex.geneious.publicapi.components.Badge;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Draws Geneious {@code Badge}s onto the items of the macOS screen menu bar, using the native
 * {@code NSMenuItemBadge} API via JNA/Objective-C interop.
 * <p>
 * The native call is made dynamically via the Objective-C runtime: {@link #isNativeBadgeSupported()}
 * performs a runtime feature check and returns {@code false} everywhere it cannot be used. All entry
 * points are safe to call on non-macOS platforms (they are no-ops there).
 */
public final class NativeMacOSMenuBadge {

    // JMenuBar instances whose badges we have already scheduled to apply.
    private static final Set<JMenuBar> badgedMenuBars = new LinkedHashSet<>();

    // JMenuBars that still have items with no resolved native target, awaiting a retry tick.
    private static final Set<JMenuBar> pendingRetryBars = new LinkedHashSet<>();

    // Marker client property set on JMenus whose open-state we already watch (see watchMenuOpen).
    private static final String WATCHED_KEY = "nativeMacOSMenuBadgeOpenWatched";

    // The last recorded state of each watched menu's items (keyed weakly by the JMenu itself). On menu
    // open, native badges are only re-applied when this state has changed.
    private static final Map<JMenu, int[]> badgeStates = new WeakHashMap<>();

    /**
     * Retry interval. Together with MAX_RETRIES this allows 20 × 300 ms, about 6 s, for native
     * menu items to appear after the first attempt.
     */
    private static final int RETRY_DELAY_MS = 300;
    private static final int MAX_RETRIES = 20;

    /**
     * Set on the first applyBadges call on a Mac, so the setup line is logged once per process.
     */
    private static boolean loggedSetup;

    private NativeMacOSMenuBadge() {
    }

    /**
     * @return {@code true} if native macOS menu item badges can be drawn on this system: this app uses the
     * Apple screen menu bar and the Objective-C runtime exposes the {@code NSMenuItemBadge} class.
     */
    public static boolean isNativeBadgeSupported() {
        boolean result;
        // Both conditions are required: without the screen menu bar there are no native
        // NSMenuItems to badge.
        if (!SystemUtilities.isMac() || !Boolean.getBoolean("apple.laf.useScreenMenuBar")) {
            return false;
        }
        // available is tested first, so objcClass is never called through an unloaded runtime
        // function.
        result = ObjcRuntime.available && ObjcRuntime.objcClass("NSMenuItemBadge") != null;
        return result;
    }

    private static void logSetupOnce() {
        if (!loggedSetup && SystemUtilities.isMac()) {
            loggedSetup = true;
            Logs.info("NativeMacOSMenuBadge: screenMenuBar=" + Boolean.getBoolean("apple.laf.useScreenMenuBar")
                    + " objcLoaded=" + ObjcRuntime.available
                    + " hasNSMenuItemBadge=" + (ObjcRuntime.available && ObjcRuntime.objcClass("NSMenuItemBadge") != null));
        }
    }

    /**
     * Schedules an update of the native macOS menu item badges for the given menu bar, derived from the
     * {@code menuItemBadge} client property set on the menu bar's items. Does nothing where native badges
     * are not supported. Repeated calls before the scheduled update runs are deduplicated per menu bar.
     */
    public static void applyBadges(final JMenuBar menuBar) {
        logSetupOnce();
        // Set.add returns false when a pass is already queued for this bar, which collapses
        // repeated calls into one pass.
        if (menuBar != null && isNativeBadgeSupported() && badgedMenuBars.add(menuBar)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Removed before the pass runs, so any applyBadges call during or after it
                    // queues a fresh pass.
                    badgedMenuBars.remove(menuBar);
                    // Failures are caught here so they never propagate out of the queued event.
                    try {
                        refreshBadges(menuBar, MAX_RETRIES);
                    } catch (Throwable t) {
                        Logs.warning("NativeMacOSMenuBadge: could not refresh badge: " + t);
                    }
                }
            });
        }
    }

    /**
     * Resolves every badged menu item in the menu bar to its native {@code NSMenuItem} by walking the
     * title path and applies its badge. If some items could not be badged yet, a retry is scheduled.
     */
    private static void refreshBadges(JMenuBar menuBar, int retriesRemaining) {
        // Entries are collected afresh on every pass, retries included, so items added or renamed
        // in between are picked up.
        List<BadgeEntry> entries = new ArrayList<>();
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            if (menu != null) {
                collectBadges(menuBar, menu, new ArrayList<String>(), entries);
            }
        }
        // No badged items: there is nothing to retry, and any pending chain for this bar ends.
        if (entries.isEmpty()) {
            pendingRetryBars.remove(menuBar);
            return;
        }

        int applied = 0;
        for (BadgeEntry entry : entries) {
            try {
                if (applyBadge(entry)) {
                    applied++;
                }
            } catch (Throwable t) {
                // The entry simply did not resolve or apply; leave it unbadged.
                Logs.warning("NativeMacOSMenuBadge: could not apply badge: " + t);
            }
        }

        // Unapplied entries include items that do not resolve yet and items without setBadge:.
        // Both kinds are retried until the budget runs out.
        if (applied != entries.size() && retriesRemaining > 0) {
            // A first pass, which has the full budget, starts a timer only when no retry chain is
            // pending for this bar. Passes from a running chain always continue it. This keeps at
            // most one chain per bar.
            if (pendingRetryBars.add(menuBar) || retriesRemaining != MAX_RETRIES) {
                javax.swing.Timer retryTimer = new javax.swing.Timer(RETRY_DELAY_MS, new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        refreshBadges(menuBar, retriesRemaining - 1);
                    }
                });
                // One-shot timer. Each pass schedules its own successor with one retry fewer.
                retryTimer.setRepeats(false);
                retryTimer.start();
            }
        } else {
            // Best-effort: badge any found items and stop (no infinite polling).
            if (applied < entries.size()) {
                Logs.fine("NativeMacOSMenuBadge: badged " + applied + " of " + entries.size() + " menu items");
            }
            // Ending the chain lets the next first pass start a new one.
            pendingRetryBars.remove(menuBar);
        }
    }

    /** Find all badges present in the menu tree, and add them to {@code badges} */
    private static void collectBadges(final JMenuBar menuBar, final JMenu menu, List<String> path, List<BadgeEntry> badges) {
        // Every menu reached, nested ones included, gets an open listener, even if it holds no
        // badges.
        watchMenuOpen(menuBar, menu);
        List<String> subPath = new ArrayList<>(path);
        // Native items are located by title, so the path is built from visible text. A null title
        // makes resolution fail for everything below it.
        subPath.add(menu.getText());
        for (Component child : menu.getMenuComponents()) {
            if (child instanceof JMenu) {
                collectBadges(menuBar, (JMenu) child, subPath, badges);
            } else if (child instanceof javax.swing.AbstractButton) {
                Object badgeObject = ((javax.swing.JComponent) child).getClientProperty("menuItemBadge");
                if (badgeObject instanceof Badge) {
                    List<String> itemPath = new ArrayList<>(subPath);
                    itemPath.add(((javax.swing.AbstractButton) child).getText());
                    badges.add(new BadgeEntry(itemPath, ((Badge) badgeObject).getBadgeText()));
                }
            }
        }
    }

    /**
     * Hooks {@code menu}'s open event so that native badges are re-applied when the menu's items have
     * changed. Each menu is watched at most once.
     */
    private static void watchMenuOpen(final JMenuBar menuBar, final JMenu menu) {
        // The client property marks the menu, so repeated passes never add a second listener.
        if (Boolean.TRUE.equals(menu.getClientProperty(WATCHED_KEY))) {
            return;
        }
        menu.putClientProperty(WATCHED_KEY, Boolean.TRUE);
        menu.addMenuListener(new javax.swing.event.MenuListener() {
            public void menuSelected(javax.swing.event.MenuEvent e) {
                // Only touch native AppKit when a menu we care about has actually changed.
                if (badgeStateChanged(menu)) {
                    // Schedules a pass over the whole menu bar, not just this menu.
                    applyBadges(menuBar);
                }
                // (That check also records the new state, so an unchanged menu costs no native work at all.)
            }

            public void menuDeselected(javax.swing.event.MenuEvent e) {
            }

            public void menuCanceled(javax.swing.event.MenuEvent e) {
            }
        });
    }

    /**
     * Returns true on the first call for a menu, since no earlier state exists. It also returns
     * true whenever the item count or any item fingerprint differs. The new state is always
     * recorded.
     */
    private static boolean badgeStateChanged(JMenu menu) {
        // Compare a fingerprint of each of the menu's items against the last recorded one, recording the
        // fresh state. Any difference (items added or removed, text/visibility/enabled/icon changed) is a change.
        Component[] components = menu.getMenuComponents();
        int[] state = new int[components.length];
        for (int i = 0; i < components.length; i++) {
            state[i] = computeMenuItemState(components[i]);
        }
        int[] prev = badgeStates.put(menu, state);
        return prev == null || !Arrays.equals(prev, state);
    }

    private static int computeMenuItemState(Component component) {
        // The identity hash makes a replaced item count as a change even when its properties match
        // the old one.
        int hash = System.identityHashCode(component);
        if (component instanceof JMenuItem) {
            JMenuItem item = (JMenuItem) component;
            if (item.getText() != null) {
                hash ^= item.getText().hashCode();
            }
            if (item.getIcon() != null) {
                hash ^= item.getIcon().hashCode();
            }
            if (item.getDisabledIcon() != null) {
                hash ^= item.getDisabledIcon().hashCode();
            }
            if (item.getAction() != null) {
                hash ^= item.getAction().hashCode();
            }
            if (item.getAccelerator() != null) {
                hash ^= item.getAccelerator().hashCode();
            }
            // Boolean.hashCode gives 1231 for true and 1237 for false, so flipping a single flag
            // changes the hash.
            hash ^= Boolean.hashCode(item.isVisible());
            hash ^= Boolean.hashCode(item.isEnabled());
            hash ^= Boolean.hashCode(item.isSelected());
        }

        return hash;
    }

    /**
     * Resolves the menu item at this entry's title path and sets its native badge.
     *
     * @return {@code true} if the badge was set; {@code false} if the item did not resolve or does not
     * respond to {@code setBadge:}
     */
    private static boolean applyBadge(BadgeEntry entry) {
        // A non-null result carries a retain that the finally block balances.
        Pointer menuItem = resolveMenuItem(entry.titles);
        if (menuItem == null) {
            return false;
        }

        Pointer badgeText = null;
        Pointer badge = null;
        try {
            // Check the selector directly rather than relying on an OS version.
            if (!ObjcRuntime.respondsTo(menuItem, "setBadge:")) {
                // Returning here still runs the finally block, which releases the menu item.
                return false;
            }
            badgeText = ObjcRuntime.newNSString(entry.badgeText);
            Pointer badgeClass = ObjcRuntime.objcClass("NSMenuItemBadge");
            // alloc followed by initWithString: gives an owned badge. It is released in finally
            // after setBadge: has been queued.
            badge = ObjcRuntime.sendMessage(ObjcRuntime.sendMessage(badgeClass, "alloc"), "initWithString:", badgeText);
            // Asynchronous: returning true means the request was queued on the main thread, not
            // that the badge is visible yet.
            ObjcRuntime.performOnMainThread(menuItem, "setBadge:", badge);
            return true;
        } finally {
            // Drop our own references to the badge, its string and the retained menu item.
            if (badge != null) {
                ObjcRuntime.performOnMainThread(badge, "release", null);
            }
            if (badgeText != null) {
                ObjcRuntime.performOnMainThread(badgeText, "release", null);
            }
            // menuItem is non-null here, because null was returned before the try.
            ObjcRuntime.performOnMainThread(menuItem, "release", null);
        }
    }

    /**
     * Walks down the menu bar (starting with the application's main menu) looking for the menu item corresponding to
     * the list of titles given.
     *
     * @param titles The list of titles leading to the menu item.
     * @return a <em>retained</em> {@code NSMenuItem} pointer for the item at that title path, or
     * {@code null}; the caller must balance it with a release.
     */
    private static Pointer resolveMenuItem(List<String> titles) {
        // Resolution starts from the application's main menu. A missing application yields null.
        Pointer nsApplication = ObjcRuntime.objcClass("NSApplication");
        Pointer app = ObjcRuntime.sendMessage(nsApplication, "sharedApplication");
        if (app == null) {
            return null;
        }
        Pointer menu = ObjcRuntime.sendMessage(app, "mainMenu");
        // Stays null when no titles are given.
        Pointer menuItem = null;
        for (String title : titles) {
            // A null menu means an earlier title named a leaf while more titles remain.
            if (menu == null || title == null) {
                return null;
            }
            Pointer titleString = ObjcRuntime.newNSString(title);
            try {
                // itemWithTitle: returns an unowned reference. Only the final item is retained
                // below.
                menuItem = ObjcRuntime.sendMessage(menu, "itemWithTitle:", titleString);
            } finally {
                // The temporary title string is owned by this method and released right after the
                // lookup.
                ObjcRuntime.release(titleString);
            }
            if (menuItem == null) {
                return null;
            }
            menu = ObjcRuntime.sendMessage(menuItem, "submenu");
        }

        if (menuItem != null) {
            // This +1 (owned) reference is released by the caller, guarding against the NSMenuItem
            // being freed between the find and the apply.
            ObjcRuntime.retain(menuItem);
        }

        return menuItem;
    }

    private static final class BadgeEntry {
        private final List<String> titles;
        private final String badgeText;

        private BadgeEntry(List<String> titles, String badgeText) {
            this.titles = titles;
            this.badgeText = badgeText;
        }
    }

    /**
     * Minimal, dynamically loaded Objective-C runtime bridge using JNA's typed {@link Function} API.
     */
    private static final class ObjcRuntime {
        private static final String LIBRARY = "objc";

        /**
         * All three functions are resolved together. available is true only if every lookup
         * succeeded. The other helpers must not be used when it is false, because they would call
         * through a null Function.
         */
        private static final Function getClassFunction;
        private static final Function selectorFunction;
        private static final Function msgSendFunction;
        private static final boolean available;

        static {
            Function getClass = null;
            Function selector = null;
            Function msgSend = null;
            boolean ok = false;
            try {
                getClass = Function.getFunction(LIBRARY, "objc_getClass");
                selector = Function.getFunction(LIBRARY, "sel_registerName");
                msgSend = Function.getFunction(LIBRARY, "objc_msgSend");
                ok = true;
            } catch (Throwable e) {
                // Failing to load the runtime is not fatal; native badges are then simply unavailable.
                Logs.warning("NativeMacOSMenuBadge: could not load the Objective-C runtime: " + StringUtilities.formatStackTrace(e));
            }
            getClassFunction = getClass;
            selectorFunction = selector;
            msgSendFunction = msgSend;
            available = ok;
        }

        private static Pointer objcClass(String name) {
            return getClassFunction.invokePointer(new Object[]{name});
        }

        private static Pointer selector(String name) {
            return selectorFunction.invokePointer(new Object[]{name});
        }

        private static Pointer sendMessage(Pointer receiver, String selectorName, Object... args) {
            return msgSendFunction.invokePointer(buildArgs(receiver, selectorName, args));
        }

        private static long sendLong(Pointer receiver, String selectorName, Object... args) {
            return msgSendFunction.invokeLong(buildArgs(receiver, selectorName, args));
        }

        /**
         * Builds the {@code objc_msgSend} argument list: message receiver, message selector, message's arguments...
         */
        private static Object[] buildArgs(Pointer receiver, String selectorName, Object[] args) {
            // For example, sendMessage(badgeClass, "alloc") builds [badgeClass, SEL] of length 2.
            // initWithString: with one argument builds [receiver, SEL, badgeText].
            Object[] callArgs = new Object[args.length + 2];
            callArgs[0] = receiver;
            callArgs[1] = selector(selectorName);
            System.arraycopy(args, 0, callArgs, 2, args.length);
            return callArgs;
        }

        /** Runtime check (no exception) of whether an object implements a selector. */
        private static boolean respondsTo(Pointer receiver, String selectorName) {
            // A BOOL result fills only the low byte of the return value, so higher bits are masked
            // off. A null receiver answers false without a native call.
            return receiver != null && (sendLong(receiver, "respondsToSelector:", selector(selectorName)) & 0xFF) != 0;
        }

        private static Pointer newNSString(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // One extra byte holds the NUL terminator: "Edit" takes 4 UTF-8 bytes and a 5-byte
            // buffer.
            Memory buffer = new Memory(bytes.length + 1);
            buffer.write(0, bytes, 0, bytes.length);
            buffer.setByte(bytes.length, (byte) 0);
            // Returns an owned NSString that the caller must release.
            return sendMessage(sendMessage(objcClass("NSString"), "alloc"), "initWithUTF8String:", buffer);
        }

        private static void release(Pointer object) {
            if (object != null) {
                sendMessage(object, "release");
            }
        }

        private static void retain(Pointer object) {
            if (object != null) {
                sendMessage(object, "retain");
            }
        }

        /**
         * Performs the selector on the target object on the main thread in the common run loop modes,
         * without waiting for it to finish.
         */
        private static void performOnMainThread(Pointer receiver, String selectorName, Pointer argument) {
            Pointer mainThread = sendMessage(objcClass("NSThread"), "mainThread");
            // Common modes include event tracking, so the queued call can also run while a menu is
            // open.
            Pointer modes = newNSString(RUN_LOOP_MODES);
            try {
                // arrayWithObject: returns an unowned array, so only the mode string is released
                // here.
                Pointer modeArray = sendMessage(objcClass("NSArray"), "arrayWithObject:", modes);
                sendMessage(receiver, "performSelector:onThread:withObject:waitUntilDone:modes:",
                        selector(selectorName), mainThread, argument, (byte) 0, modeArray);
            } finally {
                release(modes);
            }
        }

        private static final String RUN_LOOP_MODES = "kCFRunLoopCommonModes";
    }
}
