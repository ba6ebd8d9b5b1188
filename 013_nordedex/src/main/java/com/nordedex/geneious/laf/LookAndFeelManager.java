package com.nordedex.geneious.laf;

import com.nordedex.geneious.publicapi.laf.UIAccessor;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.IconsAccessor;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.formdev.flatlaf.FlatIntelliJLaf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Installs and manages the look and feel for this application.
 * <p/>
 * This class is not thread safe and is intended to be used solely by the UI thread.
 */
public final class LookAndFeelManager {

    /**
     * No external instances please.
     */
    private LookAndFeelManager() {
    }

    /**
     * Installs the look and feel on the UI thread.
     */
    public static void installLookAndFeel() {
        // Palette.registerProperty asserts it is on the event dispatch thread, so initialization
        // must go through this call rather than run on the caller's thread.
        ThreadUtilities.invokeNowOrWait(LookAndFeelManager::initialize);
    }

    /**
     * In headless mode only the UIManager defaults are written. No look and feel, retina wrapper
     * or style sheet is installed, and fonts are set up only when applyDefaults asks for the
     * default font.
     */
    private static void initialize() {
        if (Geneious.isHeadless()) {
            applyDefaults();
        } else {
            // Registers the bundled font files before the look and feel is installed. Later calls
            // reuse the same backend.
            BundledFontManager.getBackend(); // trigger init
            // Must come before applyDefaults, which walks the keys of the installed look and
            // feel's defaults and reads values it supplies, such as Button.borderColor.
            FlatIntelliJLaf.install();
            applyDefaults();
            // Wraps whatever look and feel is current, so it must follow the install above.
            installRetinaLookAndFeel();
            StyleSheetInstaller.install();
        }
    }

    @SuppressWarnings("MagicConstant")
    private static void applyDefaults() {
        UIManager.put("defaultFont", getDefaultFont());

        // Throws IllegalStateException if any palette key already holds a value this class did not
        // put there.
        applyFontDefaults();

        // Order matters. applyForegroundToAll overwrites every key ending in ".foreground", and
        // the later puts (ProgressBar, Separator, the inactive text colors) build on or override
        // that result.
        setDefaultButtonBackground(Palette.ACCENT.get());
        applySelectionColors(Palette.CELL_SELECTION_BACKGROUND.get(), Palette.TEXT_LABEL.get());
        applyForegroundToAll(Palette.TEXT_LABEL.get());

        applyComponentDefaults();
        applyButtonDefaults();
        applyPanelDefaults();
        applyTabbedPaneDefaults();
        applyToolbarDefaults();
        applyTableDefaults();
        applyTreeDefaults();
        applyViewportDefaults();
        applyToolTipDefaults();
        applyTextPaneDefaults();
        applyTextAreaDefaults();
        applyEditorPaneDefaults();

        applyMenuItemColors();
        applyOptionPaneColors();
        applyMargins();


        // Only Windows and Linux get scroll bar arrow buttons; other platforms keep the look and
        // feel's setting.
        if (SystemUtilities.isWindows() || SystemUtilities.isLinux()) {
            UIManager.put("ScrollBar.showButtons", true); //false means don't show them
        }

        // Copies the Panel.background set by applyPanelDefaults, so this line must stay after that
        // call.
        UIManager.put("Label.background", GuiUtilities.getUIPropertyOrCrash("Panel.background"));
        // These come after applyForegroundToAll, so they replace the label color it wrote to these
        // keys.
        UIManager.put("ProgressBar.foreground", Palette.TEXT_STATUS.get());
        UIManager.put("Separator.foreground", Palette.BORDER_DARK.get());
        UIManager.put("PopupMenuSeparator.foreground", Palette.BORDER_DARK.get());
        UIManager.put("TextComponent.arc", 5);
        UIManager.put("ScrollBar.width", 12);
        UIManager.put("ScrollPane.background", Color.white);
    }

    private static void applyMargins() {
        // One Insets object is shared by all of these keys, so it must not be mutated after being
        // put.
        Insets smallMargin = new Insets(2, 3, 2, 3);
        UIManager.put("FormattedTextField.margin", smallMargin);
        UIManager.put("PasswordField.margin", smallMargin);
        UIManager.put("Spinner.padding", smallMargin);
        UIManager.put("ComboBox.padding", smallMargin);
        UIManager.put("TextArea.margin", smallMargin);
        UIManager.put("TextField.margin", smallMargin);
        UIManager.put("TextPane.margin", smallMargin);
        UIManager.put("EditorPane.margin", smallMargin);
        UIManager.put("RadioButton.margin", new Insets(3, 3, 3, 3));
        UIManager.put("CheckBox.margin", new Insets(3, 3, 3, 3));
    }

    private static void applyOptionPaneColors() {
        UIManager.put("OptionPane.background", Palette.PANEL_LIGHT.get());
    }

    private static void applyMenuItemColors() {
        UIManager.put("MenuItem.acceleratorForeground", Palette.TEXT_STATUS.get());
        // Reads the value put on the line above, so the accelerator text keeps the same color when
        // its item is selected.
        UIManager.put("MenuItem.acceleratorSelectionForeground", GuiUtilities.getUIPropertyOrCrash("MenuItem.acceleratorForeground"));
    }


    private static void applyTreeDefaults() {
        // Install our own custom tree UI...
        UIManager.put("TreeUI", GeneiousTreeUI.class.getName());
        // Two pixels each side, one above and below.
        UIManager.put("Tree.rendererMargins", new InsetsUIResource(1, 2, 1, 2));
        UIManager.put("Tree.rendererFillBackground", true);
    }


    private static void applyComponentDefaults() {
        UIManager.put("Component.focusWidth", 0);
        UIManager.put("Component.linkColor", Palette.TEXT_LINK.get());
        UIManager.put("Component.arrowType", "chevron");
    }

    /**
     * UIManager.get copies the value current at call time. Running after applyForegroundToAll
     * makes the inactive foreground the label color, and later changes to TextArea.foreground are
     * not followed.
     */
    private static void applyTextAreaDefaults() {
        // Inactive text areas keep the regular background and foreground colors.
        UIManager.put("TextArea.inactiveBackground", UIManager.get("TextArea.background"));
        UIManager.put("TextArea.inactiveForeground", UIManager.get("TextArea.foreground"));
    }

    private static void applyEditorPaneDefaults() {
        UIManager.put("EditorPaneUI", GeneiousEditorPaneUI.class.getName());

        // Same as for text areas.
        UIManager.put("EditorPane.inactiveBackground", UIManager.get("EditorPane.background"));
        UIManager.put("EditorPane.inactiveForeground", UIManager.get("EditorPane.foreground"));
    }

    private static void applyTextPaneDefaults() {
        UIManager.put("TextPaneUI", GeneiousTextPaneUI.class.getName());

        // Same as for text areas.
        UIManager.put("TextPane.inactiveBackground", UIManager.get("TextPane.background"));
        UIManager.put("TextPane.inactiveForeground", UIManager.get("TextPane.foreground"));
    }

    /**
     * Registers the palette colors and the fonts derived from the default font.
     */
    private static void applyFontDefaults() {
        // Each palette color is published under its public key before any code below reads those
        // keys.
        Arrays.stream(Palette.values()).forEach(Palette::registerProperty);

        UIManager.put(UIAccessor.Misc.getStatusBarHeightKey(), 20);
        Font defaultFont = getDefaultFont();
        int size = defaultFont.getSize();
        // With the 12 point default font: toolbar 10, service tree root 14, status bar 11.
        UIManager.put(UIAccessor.Misc.getMainToolbarFontKey(), defaultFont.deriveFont(((float)size) - 2));

        Font serviceTreeRootFont = defaultFont.deriveFont(defaultFont.getSize() + 2f);
        UIManager.put(UIAccessor.Misc.getServiceTreeRootServiceLabelFontKey(), serviceTreeRootFont);

        Font statusBarFont = defaultFont.deriveFont(defaultFont.getSize() - 1f);
        UIManager.put(UIAccessor.Misc.getStatusBarFontKey(), statusBarFont);
    }

    private static void applyForegroundToAll(Color color) {
        Set<String> exclude = new HashSet<>();
        exclude.add("Button.default.foreground");
        // UIManager.put writes to UIManager's own defaults, not this look-and-feel table, so
        // iterating its keys while putting does not modify the set being walked.
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        if(defaults != null) {
            for (Object k : defaults.keySet()) {
                if (k instanceof String) {
                    String s = (String) k;
                    // Non-string keys are skipped. Button.default.foreground keeps its
                    // look-and-feel value because the default button background is set to ACCENT
                    // separately.
                    if (s.endsWith(".foreground") && !exclude.contains(s)) UIManager.put(s, color);
                }
            }
        }
    }

    private static void applySelectionColors(Color background, Color foreground) {
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        if(defaults != null) {
            for (Object k : defaults.keySet()) {
                if (k instanceof String) {
                    String s = (String) k;
                    // Matches per-component keys such as Table.selectionBackground.
                    // ".selectionForeground" does not end in ".foreground", so
                    // applyForegroundToAll leaves these alone.
                    if (s.endsWith(".selectionBackground")) {
                        UIManager.put(s, background);
                    } else if (s.endsWith(".selectionForeground")) {
                        UIManager.put(s, foreground);
                    } else if (s.endsWith(".dropCellBackground")) {
                        // Drop targets use the border color, not the selection background.
                        UIManager.put(s, Palette.BORDER_DARK.get());
                    } else if (s.endsWith(".dropCellForeground")) {
                        UIManager.put(s, foreground);
                    }
                }
            }
        }
    }


    private static void setDefaultButtonBackground(Color color) {
        UIManager.put("Button.default.background", color);
    }

    private static void applyButtonDefaults() {
        UIManager.put("ButtonUI", GeneiousButtonUI.class.getName());
        UIManager.put("ToggleButtonUI", GeneiousToggleButtonUI.class.getName());

        // Fully transparent, so a disabled button shows whatever is painted behind it.
        UIManager.put("Button.disabledBackground", new Color(0f, 0f, 0f, 0f));
        UIManager.put("Button.toolbar.spacingInsets", new Insets(2, 3, 2, 3));
        UIManager.put("Button.toolbar.hoverBackground", Palette.BUTTON_ROLLOVER.get());
        // The default button stays fixed instead of moving to whichever button has focus.
        UIManager.put("Button.defaultButtonFollowsFocus", false);
        UIManager.put("ToggleButton.toolbar.hoverBackground", Palette.BUTTON_ROLLOVER.get());
        UIManager.put("ToggleButton.toolbar.selectedBackground", Palette.BUTTON_TOGGLED.get());
        UIManager.put("ToggleButton.tab.hoverBackground", Palette.BUTTON_ROLLOVER.get());
        UIManager.put("ToggleButton.pressedBackground", Palette.BUTTON_ROLLOVER.get());
        UIManager.put("ToggleButton.selectedBackground", Palette.BUTTON_TOGGLED.get());
        // Copies the look-and-feel button colors as they are at this moment; later changes to them
        // are not followed.
        UIManager.put("HelpButton.borderColor",  UIManager.getColor("Button.borderColor"));
        UIManager.put("HelpButton.hoverBorderColor",  Palette.ACCENT.get());
        UIManager.put("HelpButton.background",  UIManager.getColor("Button.background"));
        UIManager.put("HelpButton.questionMarkColor", Palette.TEXT_STATUS.get());
        UIManager.put("HelpButton.disabledQuestionMarkColor", Palette.BORDER_LIGHT.get());
        UIManager.put("HelpButton.disabledBackground", Palette.PANEL_LIGHT.get());
        UIManager.put("HelpButton.disabledBorderColor", Palette.BORDER_DARK.get());
    }

    private static void applyTableDefaults() {
        // Header height in pixels.
        UIManager.put("TableHeader.height", 15);
        UIManager.put("Table.alternateRowColor", Palette.CELL_ALTERNATE_ROW_BACKGROUND.get());

        // The table always uses the content background.
        UIManager.put("Table.background", Palette.PANEL_CONTENT.get());
    }

    private static void applyPanelDefaults() {
        UIManager.put("Panel.background", Palette.PANEL_LIGHT.get());
    }

    private static void applyToolbarDefaults() {
        UIManager.put("Toolbar.background", Palette.PANEL_DARK.get());
        UIManager.put("Toolbar.dockingBackground", Palette.PANEL_DARK.get());
        UIManager.put("Toolbar.floatingBackground", Palette.PANEL_DARK.get());

        UIManager.put("Toolbar.border", BorderFactory.createEmptyBorder());
    }

    private static void applyViewportDefaults() {
        UIManager.put("ViewportUI", GeneiousViewportUI.class.getName());
    }

    private static void applyToolTipDefaults() {
        UIManager.put("ToolTipUI", GeneiousBasicToolTipUI.class.getName());
    }

    @SuppressWarnings("unchecked")
    private static void applyTabbedPaneDefaults() {
        UIManager.put("TabbedPaneUI", GeneiousTabbedPaneUI.class.getName());
        UIManager.put("TabbedPane.tabInsets", new Insets(5, 14, 10, 14));
        UIManager.put("TabbedPane.tabAreaInsets", new Insets(0, 6, 0, 0));

        UIManager.put("TabbedPane.background", Palette.PANEL_DARK.get());
        UIManager.put("TabbedPane.tabsOverlapBorder", true);
        UIManager.put("TabbedPane.showTabSeparators", true);
        // Tab height in pixels. The UIAccessor keys below are read by the custom tabbed pane UI.
        UIManager.put("TabbedPane.tabHeight", 28);
        UIManager.put("TabbedPane.tabSeparatorColor", Palette.BORDER_DARK.get());
        UIManager.put("TabbedPane.selectedBackground", Palette.PANEL_LIGHT.get());
        UIManager.put("TabbedPane.contentAreaColor", Palette.PANEL_LIGHT.get());
        UIManager.put("TabbedPane.hoverColor", Palette.BUTTON_ROLLOVER.get());

        //Dynamic color variables
        UIManager.put(UIAccessor.TabPane.getTabBackgroundBorderColorKey(), Palette.BORDER_DARK.get());
        //Dynamic fixed values variables.
        UIManager.put(UIAccessor.TabPane.getTabOffsetFromTopKey(), 6);
        UIManager.put(UIAccessor.TabPane.getTabHorizontalInsetKey(), 0);
        UIManager.put(UIAccessor.TabPane.getTabCornerArcKey(), 8);
        UIManager.put(UIAccessor.TabPane.getTabBackgroundBorderWidthKey(), 1);
        UIManager.put(UIAccessor.TabPane.getTabHeaderBackgroundArcKey(), 0);
    }

    /**
     * If wrapping fails, an assertion error is raised only when assertions are enabled; otherwise
     * the unwrapped look and feel stays installed.
     */
    private static void installRetinaLookAndFeel() {
        try {
            UIManager.setLookAndFeel(IconsAccessor.wrapLookAndFeelToSupportRetinaIcons(UIManager.getLookAndFeel()));
        } catch (UnsupportedLookAndFeelException e) {
            assert false : e.getMessage();
        }
    }

    /**
     * Always 12 point plain, in the bundled family or Dialog if that family could not be loaded.
     */
    public static Font getDefaultFont() {
        return getFont(12);
    }

    /**
     * The first call anywhere triggers bundled font registration through getBackend.
     */
    public static Font getFont(int fontSize) {
        BundledFontManager.FontBackend backend = BundledFontManager.getBackend();
        return backend.createBundledFont(Font.PLAIN, fontSize);
    }

    /**
     * Font family to be used for created new fonts
     */
    public static String getFontFamily() {
        return BundledFontManager.DEFAULT_FAMILY;
    }

    /**
     * List of the all brandable colors palette.
     */
    @SuppressWarnings("ImmutableEnumChecker")
    private enum Palette {

        /**
         * Neutral dark color used for delimiters and borders.
         */
        BORDER_DARK(UIAccessor.General.getBorderDarkKey(), new Color(214, 214, 214)),
        /**
         * Neutral light color used for delimiters and borders.
         */
        BORDER_LIGHT(UIAccessor.General.getBorderLightKey(), new Color(232, 232, 232)),
        /**
         * Dark overall background panel color as found on (Mac OS Mojave) title bars, tab headers, toolbars, buttons, etc.
         */
        PANEL_DARK(UIAccessor.General.getPanelDarkKey(), new Color(235, 235, 235)),
        /**
         * Light overall background panel color as found on (Mac OS Mojave) status bars, progress panels and
         * empty space before split pane divider (Neutral/Soft)
         */
        PANEL_LIGHT(UIAccessor.General.getPanelLightKey(), new Color(250, 250, 250)),
        /**
         * White color as background for cells and selectable content, scrollbars, etc.
         */
        PANEL_CONTENT(UIAccessor.General.getPanelContentKey(), Color.WHITE),
        /**
         * Status text color, less obtrusive than regular labels.
         */
        TEXT_STATUS(UIAccessor.General.getTextStatusKey(), new Color(.4f, .4f, .4f)),
        /**
         * Primary text color for regular labels, body, body light text such as bullet list, etc.
         */
        TEXT_LABEL(UIAccessor.General.getTextLabelKey(), new Color(.15f, .15f, .15f)),
        /**
         * Color used for links.
         */
        TEXT_LINK(UIAccessor.General.getTextLinkKey(), new Color(0x006AD7)),
        /**
         * Secondary text color to be applied where we need section headers, form labels as for filters, etc.
         */
        TEXT_SECONDARY(UIAccessor.General.getTextSecondaryKey(), Color.GRAY),
        /**
         * When a button control is hovered the button background should be painted with the current rollover color.
         */
        BUTTON_ROLLOVER(UIAccessor.General.getButtonRolloverColorKey(), new Color(0f, 0f, 0f, 0.055f)),
        /**
         * When a toggle button is selected it should be painted with this color.
         */
        BUTTON_TOGGLED(UIAccessor.General.getButtonToggledColorKey(), new Color(0f, 0f, 0f, 0.12f)),
        /**
         * Accent clear blue color used to notify an active selection as for primary/default button, selected cell,
         * strongly notify a UI state as toggled etc.
         */
        ACCENT(UIAccessor.General.getAccentColorKey(), new Color(79, 158, 227)),
        /**
         * Background color used for any selection as cell selection.
         */
        CELL_SELECTION_BACKGROUND(UIAccessor.General.getCellSelectionBackgroundColorKey(), new Color(189, 213, 249)),
        /**
         * Neutral color to highlight row every second row to facilitate readability.
         */
        CELL_ALTERNATE_ROW_BACKGROUND(UIAccessor.General.getCellAlternateRowBackgroundColorKey(), new Color(245, 245, 245)),
        /**
         * The main brand color.
         */
        BRAND(UIAccessor.General.getBrandColorKey(), new Color(0xEE7434));

        /**
         * GUI key use for this palette value.
         */
        private final String uiDefaultsKey;

        /**
         * RGB color used for the key-value.
         */
        private final Color color;

        /**
         * Keep a memo if we already registered this key.
         */
        private boolean registeredByUs = false;

        Palette(String uiDefaultsKey, Color color) {
            // A null key or color fails when the enum class initializes, so every constant needs
            // both.
            this.uiDefaultsKey = Objects.requireNonNull(uiDefaultsKey);
            this.color = Objects.requireNonNull(color);
        }

        /**
         * Register the current color into the public API.
         */
        void registerProperty() {
            // registeredByUs is not synchronized, so this check is the only guard against
            // concurrent use.
            assert SwingUtilities.isEventDispatchThread();

            Object current = UIManager.get(uiDefaultsKey);
            // A key already set by this enum may be overwritten on repeated installs. A key set by
            // anything else stops startup.
            if (current != null && !registeredByUs) {
                //Crash application to avoid a conflict
                throw new IllegalStateException("The key \"" + uiDefaultsKey + "\" is already registered by 3rd party with the value: " + current);
            }
            UIManager.put(uiDefaultsKey, color);
            registeredByUs = true;
        }

        public String key() {
            return uiDefaultsKey;
        }

        public Color get() {
            return color;
        }
    }

    private static final class StyleSheetInstaller {
        private static void addCustomStyleSheetRules() {
            String customCss = GuiUtilities.getCustomStyleSheetRules();
            // HTMLEditorKit instances share one default style sheet, so these rules apply to every
            // HTML editor kit, not just this throwaway instance.
            new HTMLEditorKit().getStyleSheet().addRule(customCss);
        }

        static void install() {
            addCustomStyleSheetRules();
        }
    }
}
