package com.nordedex.geneious.laf;

import com.nordedex.geneious.fonts.FontLoader;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.text.StyleContext;

/**
 * Installs and manages bundled fonts.
 */

public final class BundledFontManager {

    /**
     * Performs Platform specific initialization as necessary
     */
    public interface FontBackend {
        /**
         * The family is compared by its English name, so a localized family name cannot cause a
         * false mismatch. On mismatch the failure is logged, an assertion fails when assertions
         * are enabled, and Dialog with the same style and size is returned.
         */
        default Font createBundledFont(int style, int size) {
            // Verify that the bundled font was actually picked up; fall back to Dialog otherwise.
            Font font = createFont(DEFAULT_FAMILY, style, size);
            String family = font.getFamily(Locale.ENGLISH);
            if (!family.equals(DEFAULT_FAMILY)) {
                String msg = "Failed to initialize bundled font. expected=" + DEFAULT_FAMILY + ", got=" + family;
                com.nordedex.geneious.common.logging.ErrorLogger.log(msg);
                assert false : msg;
                font = new Font(Font.DIALOG, style, size);
            }
            return font;
        }

        Font createFont(String family, int style, int size);

        /**
         * Registers a bundled font file.
         *
         * @param fontFileName filename of the target font to register
         */
        void registerFont2(String fontFileName);
    }

    /**
     * (default implementation) Use java standard library {@link GraphicsEnvironment#registerFont(Font)}
     * and {@link StyleContext#getFont(String, int, int)}.
     */
    private static final class DefaultFontBackend implements FontBackend {
        @Override
        public Font createFont(String family, int style, int size) {
            // Fonts come from the shared default StyleContext, which resolves them by family name.
            return StyleContext.getDefaultStyleContext().getFont(family, style, size);
        }

        @Override
        public void registerFont2(String fontFileName) {
            Font font = FontLoader.loadFont(fontFileName);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
        }
    }

    /**
     * Mac implementation: registers the bundled fonts as system fonts through a native library
     * loaded with {@link System#load(String)}.
     */
    private static final class MacFontBackend implements FontBackend {
        @SuppressWarnings("ConstantConditions")
        private static final boolean ENABLED = false;

        private boolean libraryLoaded = false;

        @Override
        public Font createFont(String family, int style, int size) {
            // Resolves by family name, so it depends on registerFont2 having installed the files
            // as native fonts first.
            return new Font(family, style, size);
        }

        /**
         * libraryLoaded is per instance; the native library is loaded at most once per backend
         * object.
         */
        @Override
        public synchronized void registerFont2(String fontFileName) {
            // install the native library if we have not yet done so.
            if (!libraryLoaded) {
                synchronized (MacFontBackend.class) {
                    System.load(FileUtilities.getResourceForClass(MacFontBackend.class, "libMacFontBundler.dylib").getAbsolutePath());
                    libraryLoaded = true;
                }
            }
            // now register the file path (not the stream) as a system font
            MacFontBundlerJNI.installAsSystemNativeFont(
                    FileUtilities.getResourceForClass(FontLoader.class, fontFileName).getAbsolutePath(),
                    false);
        }
    }

    private static final AtomicReference<FontBackend> backend = new AtomicReference<>(null);
    /**
     * HashSet order is unspecified, so registration order is not fixed.
     */
    private static final Set<String> bundledFontNames = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "NotoSans-Regular.ttf",
            "NotoSans-Bold.ttf",
            "NotoSans-Italic.ttf",
            "NotoSans-BoldItalic.ttf"
    )));
    /**
     * Must equal the family name stored in the bundled files, or createBundledFont falls back to
     * Dialog.
     */
    static final String DEFAULT_FAMILY = "Noto Sans";

    /**
     * Returns the font backend, creating it and registering each of the bundled fonts on first use.
     */
    public static synchronized FontBackend getBackend() {
        // Synchronized, so only the first caller creates the backend and registers fonts; others
        // wait and then get the same instance.
        if (backend.get() == null) {
            initBackend();
        }
        return backend.get();
    }

    private static void initBackend() {
        synchronized (BundledFontManager.class) {
            if (SystemUtilities.isMac()) {
                backend.set(new MacFontBackend());
            } else {
                backend.set(new DefaultFontBackend());
            }

            // The backend is stored before registration, so if registration throws, later calls
            // return it without retrying.
            registerBundledFonts(backend.get());

            loadAllFonts();
        }
    }

    /** Force the local font environment to be initialized. */
    private static void loadAllFonts() {
        // Enumerating all fonts makes the graphics environment load its font list, including those
        // just registered.
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
    }

    private static void registerBundledFonts(FontBackend backend) {
        for (String fontFileName : bundledFontNames) {
            backend.registerFont2(fontFileName);
        }
    }

    // keep private constructor
    private BundledFontManager() {
    }
}
