/*
 * Registers a document viewer plugin with the host application. It reports a display name, a
 * description, an HTML help page and its own version, and declares the range of API versions it
 * accepts. The only viewer it contributes comes from a single factory handed out by
 * getDocumentViewerFactories.
 */
package com.nordedex.plugins.parentdescendantviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class ParentDescendantViewerPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Parent Descendant Viewer";
    }

    @Override
    public String getDescription() {
        return "Allows viewing of and managing the parent descendant relationships between documents.";
    }

    /**
     * The help page is one HTML string, joined together once when the class loads, and getHelp
     * returns it unchanged. Help wording is edited here, and double quotes inside the text must
     * stay escaped.
     */
    static final String HELP_TEXT = "<html><h2>Parents and Descendants</h2>"

            +"<p>Many documents in Geneious are the output of an operation run on a set of input documents. "
            +"The input documents of the operation are known as the <b>parents</b> of the output, "
            +"and the output documents the <b>descendants</b> (or <b>children</b>) of the input. "
            +"Those parent documents may themselves be the descendants of other documents, "
            +"each with their own parents, and so on. "
            +"This can result in a complex network of relationships, which this viewer allows you navigate.</p>"

            +"<h2>Active and Inactive Links</h2>"

            +"<p>An <b>active link</b> between a child and its parents means that when you modify any of the parent "
            +"documents, you will be given the choice of propagating these changes to the child. If you choose to do "
            +"this, the operation that produced the child will be rerun and the child regenerated. When this modification "
            +"affects a part of the parent involved in creating the child, the change will be immediately visible "
            +"in the child.</p>"

            +" <p><b>Inactive links</b> do not propagate changes from parent to child. Inactive links are created in two "
            +"different ways; firstly, when you choose not to propagate changes, that active link becomes <i>temporarily</i> "
            +"inactive. Secondly, if an operation does not support creation of active links, all links between its parents "
            +"and children will be <i>permanently</i> inactive.</p>"

            +"<p>Although you cannot activate permanently inactive links, "
            +"you can reactivate temporarily deactivated ones; "
            +"this is achieved by right-clicking (windows, linux) or control-clicking (macos) on the child document and choosing \"Activate link to parent\". "
            +"Alternatively you can reactivate links to all children at once by choosing \"Show Operations\" and right- or control-clicking, then selecting "
            +"\"Reactivate all links for this operation\". "
            +"You may also manually deactivate links in this fashion.</p>"

            +"<p>Reactivating links immediately reruns the operation; "
            +"note that depending on the size and type of the operation, this can be time consuming. "
            +"Also note that reactivating will cause any unsaved changes to any direct or indirect "
            +"descendants to be overwritten.</p></html>";

    @Override
    public String getHelp() {
        return HELP_TEXT;
    }

    @Override
    public String getVersion() {
        return "6.0.6";
    }

    /**
     * The minimum API version is given as a dotted string, but the maximum is a plain int, which
     * is compared as a major version number.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.606";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new factory, wrapped in a one-element array.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new ParentDescendantViewerFactory()};
    }
}
