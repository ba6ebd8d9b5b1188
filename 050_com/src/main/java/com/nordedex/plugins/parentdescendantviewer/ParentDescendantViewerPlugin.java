/*
 * Describes a plugin to its host: its name, a one-line description, HTML help text, its own
 * version and the API versions it accepts. It contributes one document viewer, built by
 * ParentDescendantViewerFactory, which the host obtains through getDocumentViewerFactories. Each
 * getter returns a fixed value, so the plugin keeps no state and its methods may be called in any
 * order.
 */
package com.nordedex.plugins.parentdescendantviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * @noinspection UnusedDeclaration
 */
public class ParentDescendantViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Parent Descendant Viewer";
    }

    public String getDescription() {
        return "Allows viewing of and managing the parent descendant relationships between documents.";
    }

    /**
     * Returns the shared HELP_HTML constant rather than building the text per call, so every call
     * yields the same string instance.
     */
    public String getHelp() {
        return HELP_HTML;
    }

    /**
     * The plugin's own version, reported separately from the API versions below.
     */
    public String getVersion() {
        return "8.1.8";
    }

    /**
     * The minimum API version is a dotted string with a minor part, while the maximum below is a
     * bare major number, so the two bounds are given in different forms.
     */
    public String getMinimumApiVersion() {
        return "4.818";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new one-element array with a new factory on every call, so callers never share the
     * array or the factory instance.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new ParentDescendantViewerFactory()
        };
    }

    /**
     * Package-private so other classes in this package can show the same help. The literals are
     * joined once, when the class is initialised. The HTML has two h2 sections, one on parent and
     * descendant relationships and one on active and inactive links, each followed by plain
     * paragraphs.
     */
    static final String HELP_HTML = "<html>" +
            "<h2>Parents and Descendants</h2>" +
            "<p>" +
            "Many documents in Geneious are the output of an operation run on a set of input documents. " +
            "The input documents of the operation are known as the <b>parents</b> of the output, " +
            "and the output documents the <b>descendants</b> (or <b>children</b>) of the input. " +
            "Those parent documents may themselves be the descendants of other documents, each with " +
            "their own parents, and so on. This can result in a complex network of relationships, " +
            "which this viewer allows you navigate." +
            "</p>" +

            "<h2>Active and Inactive Links</h2>" +
            "<p>" +
            "An <b>active link</b> between a child and its parents means that when you modify any of the parent documents, " +
            "you will be given the choice of propagating these changes to the child. " +
            "If you choose to do this, the operation that produced the child will be rerun and the child regenerated. " +
            "When this modification affects a part of the parent involved in creating the child, " +
            "the change will be immediately visible in the child." +
            "</p>" +

            " <p>" +
            "<b>Inactive links</b> do not propagate changes from parent to child. " +
            "Inactive links are created in two different ways; firstly, when you choose not to propagate changes, " +
            "that active link becomes <i>temporarily</i> inactive. " +
            "Secondly, if an operation does not support creation of active links, " +
            "all links between its parents and children will be <i>permanently</i> inactive." +
            "</p>" +

            "<p>" +
            "Although you cannot activate permanently inactive links, you can reactivate temporarily deactivated ones; " +
            "this is achieved by right-clicking (windows, linux) or control-clicking (macos) on the child document " +
            "and choosing \"Activate link to parent\". " +
            "Alternatively you can reactivate links to all children at once by choosing \"Show Operations\" " +
            "and right- or control-clicking, then selecting \"Reactivate all links for this operation\". " +
            "You may also manually deactivate links in this fashion." +
            "</p>" +

            "<p>" +
            "Reactivating links immediately reruns the operation; note that depending on the size and type of the operation, "
            + "this can be time consuming. Also note that reactivating will cause any unsaved changes to any direct or indirect descendants to be "
            + "overwritten." +
            "</p>" +

            "</html>";
}
