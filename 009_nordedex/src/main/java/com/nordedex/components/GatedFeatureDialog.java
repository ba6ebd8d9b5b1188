package com.nordedex.components;

import com.nordedex.geneious.common.privateapi.PrivateUtilities;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.ScaledImagePanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

/**
 * Modal dialog shown when a feature is not available on the user's subscription plan. It shows a message next to a
 * padlock, optional HTML details, an optional screenshot beneath them, a "See Plans" button (opens the plans page in
 * the browser) and a "Close" button.
 *
 * <p>The title defaults to "Upgrade Required" and the message to a generic sentence; both can be replaced.</p>
 */
public final class GatedFeatureDialog {

    private static final String PLANS_KEY = "GATED_FEATURE_PLANS";
    private static final String PLANS_URL_PREFIX = "https://plans.example/kb/license-upgrade?feature=";
    private static final String SEE_PLANS_LABEL = "See Plans";
    private static final String CLOSE_LABEL = "Close";

    // Width of the text column and of the screenshot.
    private static final int DIALOG_WIDTH = 640;
    // Gap between the padlock icon and the message.
    private static final int ICON_GAP = 8;

    // Subfolder for the screenshots used by the dark theme. If it does not exist in the resource directory of the plugin
    // class, the normal screenshot will be used instead.
    private static final String DARK_SCREENSHOT_DIR = "dark/";

    // Vertical gap between the stacked parts of the dialog body.
    private static final int PANEL_GAP = 12;

    private final License.GatedFeature feature;
    private String title = "Upgrade Required";
    private static final String DEFAULT_MESSAGE = "This feature is not available on your subscription plan.";
    private String message = DEFAULT_MESSAGE;
    private String detailsHtml = "";

    /** The class whose package holds {@link #screenshotName}, or null for no screenshot. */
    private Class<?> resourceClass;
    /** Bare file name of the screenshot resource, loaded from beside {@link #resourceClass}. */
    private String screenshotName;

    private GatedFeatureDialog(License.GatedFeature feature) {
        // Rejected up front because promptIfGated and the URL building dereference feature.
        if (feature == null) {
            throw new IllegalArgumentException("feature must not be null");
        }
        this.feature = feature;
    }

    /** Begins building the standard upgrade dialog for {@code feature}. */
    public static GatedFeatureDialog of(License.GatedFeature feature) {
        return new GatedFeatureDialog(feature);
    }

    /** Overrides the title; defaults to "Upgrade Required" when not set. A null title is ignored. */
    public GatedFeatureDialog setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
        return this;
    }

    /**
     * Sets the short message shown next to the padlock; defaults to a generic "not available on your subscription
     * plan" sentence. A null message is ignored.
     */
    public GatedFeatureDialog setMessage(String message) {
        if (message != null) {
            this.message = message;
        }
        return this;
    }

    /** Adds an optional longer detail text shown beneath the headline (HTML). */
    public GatedFeatureDialog setDetails(String detailsHtml) {
        // Null becomes "" so the HTML pane is always given text.
        this.detailsHtml = detailsHtml == null ? "" : detailsHtml;
        return this;
    }

    /**
     * Sets the screenshot shown beneath the message to illustrate the locked feature. The image is resolved relative
     * to {@code resourceClass}. The size is driven by {@link #DIALOG_WIDTH}. Pass null resource to omit it.
     */
    public GatedFeatureDialog setScreenshot(Class<?> resourceClass, String screenshotName) {
        this.resourceClass = resourceClass;
        this.screenshotName = screenshotName;
        return this;
    }

    /**
     * Loads the configured screenshot as an icon, or null when none is configured or it cannot be read. A missing or
     * undecodable image never breaks the dialog: we simply show the message and buttons without it.
     */
    private ImageIcon loadScreenshot() {
        if (resourceClass == null || screenshotName == null) {
            return null;
        }
        URL resource = null;
        // When the app is using the dark theme, try to load a screenshot from a subfolder.
        if (GuiUtilities.isDarkThemedUI()) {
            // The dark-theme copy is tried first and must share the same file name.
            resource = resourceClass.getResource(DARK_SCREENSHOT_DIR + screenshotName);
        }
        // If the dark screenshot isn't found, fall back to using the normal one.
        if (resource == null) {
            resource = resourceClass.getResource(screenshotName);
        }
        if (resource == null) {
            Logs.warning("Could not find the screenshot "  + screenshotName + " beside " + resourceClass.getName() + ", so the upgrade dialog will be shown without one.");
            return null;
        }
        // ImageIcon waits for the image to load, so its size is known here.
        Image image = Toolkit.getDefaultToolkit().createImage(resource);
        ImageIcon icon = new ImageIcon(image);
        if (icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            Logs.warning("Could not decode the screenshot " + screenshotName + "; showing the upgrade dialog without it.");
            return null;
        }
        return icon;
    }

    /**
     * Shows the upgrade dialog unless {@link #feature} is enabled or gating is bypassed, returning whether it was
     * shown.
     */
    public boolean promptIfGated(final Component owner) {
        // Nothing is shown and false is returned when the feature is enabled or gating is
        // bypassed.
        if (feature.isEnabled() || PrivateUtilities.isGatingBypassed()) {
            return false;
        }
        // The dialog is built and shown on the EDT; this call returns only after the dialog has
        // been dealt with.
        ThreadUtilities.invokeNowOrWait(() -> {
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                    new Dialogs.DialogAction[]{seePlansAction(owner), closeAction()},
                    title,
                    owner,
                    Dialogs.DialogIcon.NO_ICON);
            // Let the dialog grow to most of the screen so the screenshot is not clipped.
            fitToScreen(dialogOptions);
            Dialogs.showDialog(dialogOptions, buildContent());
        });
        return true;
    }

    /**
     * Raises the dialog's maximum size to at least 90% of the usable screen so tall content (a screenshot, long
     * details) is not clipped. Larger existing maximums are kept.
     */
    private static void fitToScreen(Dialogs.DialogOptions dialogOptions) {
        // The usable screen area, excluding taskbars and docks.
        final Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        float scale = GuiUtilities.getScaleFactor();
        if (scale <= 0) {
            return; // Keep the defaults rather than dividing by zero.
        }
        float fraction = 0.9f;
        Dimension existing = dialogOptions.getMaxDimensions();
        // For example, a usable width of 1920 at scale 2 gives round(1920 * 0.9 / 2) = 864. A
        // larger existing maximum is kept.
        dialogOptions.setMaxWidth(Math.max(existing.width, Math.round(bounds.width * fraction / scale)));
        dialogOptions.setMaxHeight(Math.max(existing.height, Math.round(bounds.height * fraction / scale)));
    }

    private Dialogs.DialogAction seePlansAction(final Component owner) {
        return new Dialogs.DialogAction(SEE_PLANS_LABEL) {
            @Override
            public boolean performed(GDialog dialog) {
                SystemUtilities.openUrl(buildPlansUrl(), owner);
                // Keep the dialog open.
                return false;
            }
        };
    }

    private static Dialogs.DialogAction closeAction() {
        return new Dialogs.DialogAction(CLOSE_LABEL) {
            @Override
            public boolean performed(GDialog dialog) {
                // Returning true lets the dialog close.
                return true;
            }
        };
    }

    /**
     * Builds the subscription plans URL for this feature from the configured base URL, falling back to the built in
     * one if that fails.
     */
    private URL buildPlansUrl() {
        try {
            // The feature's string form is appended directly, so the base must end with the query
            // parameter it fills.
            return new URI(plansBaseUrl() + feature).toURL();
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
            Logs.warning("Could not build the subscription plans URL for feature %s due to error %s", feature, StringUtilities.formatStackTrace(e));
            try {
                // The built-in prefix is the last resort; if that fails as well, the See Plans
                // action ends in a RuntimeException.
                return new URI(PLANS_URL_PREFIX + feature).toURL();
            } catch (MalformedURLException | URISyntaxException fallbackError) {
                Logs.severe("Could not build the subscription plans URL for feature %s due to error %s", PLANS_URL_PREFIX + feature, StringUtilities.formatStackTrace(e));
                throw new RuntimeException(e);
            }
        }
    }

    /** The configurable plans base URL (ends with the {@code feature=} token); built-in default if unconfigured. */
    private static String plansBaseUrl() {
        String base = ApplicationProperties.getInstance().getProperty(PLANS_KEY);
        // A blank value counts as unconfigured, and surrounding whitespace is trimmed.
        if (base != null && !base.isBlank()) {
            return base.trim();
        }
        Logs.warning("No GATED_FEATURE_PLANS in properties.txt, falling back to the built in plans URL.");
        return PLANS_URL_PREFIX;
    }

    /**
     * The dialog body: the padlock and message at the top, then the details and the screenshot. When no
     * screenshot is set, the screenshot section is simply left out.
     */
    private Component buildContent() {
        // Loaded before layout because whether a screenshot exists decides the text width.
        ImageIcon screenshot = loadScreenshot();

        GPanel panel = new GPanel(new BorderLayout(0, PANEL_GAP));
        panel.setOpaque(false);

        panel.add(buildHeader(), BorderLayout.NORTH);

        // Without a screenshot the text is DIALOG_WIDTH wide; with one it is 16 pixels wider.
        final int textPanelWidth = screenshot == null ? DIALOG_WIDTH : (DIALOG_WIDTH + 16);
        // A transparent stack holding the texts at NORTH and the screenshot at CENTER, under the header.
        GPanel textAndScreenshotPanel = new GPanel(new BorderLayout(0, PANEL_GAP));
        textAndScreenshotPanel.setOpaque(false);

        textAndScreenshotPanel.add(buildMessagePane(textPanelWidth), BorderLayout.NORTH);

        if (screenshot != null) {
            // The screenshot is scaled to DIALOG_WIDTH and centred horizontally.
            GPanel screenshotHolder = new GPanel(new GridBagLayout());
            screenshotHolder.setOpaque(false);
            ScaledImagePanel screenshotPane = new ScaledImagePanel(screenshot, DIALOG_WIDTH);
            // A thin border so the screenshot reads as an image set off from the text above it.
            screenshotPane.setBorder(new LineBorder(UIManager.getColor("controlShadow"), 1));
            screenshotHolder.add(screenshotPane);
            textAndScreenshotPanel.add(screenshotHolder, BorderLayout.CENTER);
        }
        panel.add(textAndScreenshotPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * The message in a bold, slightly larger font with the 24px padlock to its left.
     */
    private Component buildHeader() {
        GLabel header = new GLabel(message);
        Icons icons = IconUtilities.getIconsFromPrefix("padlock");
        // Without a padlock icon the header shows text only.
        if (icons != null) {
            header.setIcon(icons.getIcon24());
        }
        header.setIconTextGap(ICON_GAP);
        // Bold, two points above the label's default size.
        header.setFont(header.getFont().deriveFont(Font.BOLD, header.getFont().getSize2D() + 2));
        return header;
    }

    private Component buildMessagePane(int textWidth) {
        GTextPane message = GTextPane.createHtmlPane(detailsHtml);
        // Give the pane a width first so its HTML view computes the preferred height for that width.
        message.setSize(textWidth, Integer.MAX_VALUE);
        Dimension preferred = message.getPreferredSize();
        message.setPreferredSize(new Dimension(textWidth, preferred.height));
        return message;
    }
}
