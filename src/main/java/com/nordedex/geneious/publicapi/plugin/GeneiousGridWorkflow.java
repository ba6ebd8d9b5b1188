package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * @see com.nordedex.geneious.publicapi.plugin.GeneiousGridService#submitJob
 */
public abstract class GeneiousGridWorkflow implements XMLSerializable {
    /**
     * User friendly name of this workflow.
     */
    public abstract String getName();

    /**
     * Should return multiple operations as defined by their uniqueId.
     *
     * @return Unique Ids of all document operations in the workflow.
     */
    public abstract String[] getOperationUniqueIds();

    /**
     * The DocumentSelectionSignatures for this workflow.
     * @return The DocumentSelectionSignatures for this workflow
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    public abstract String getHelp();

    /**
     * Returns a list of lists of dummy documents, one list per operation in the workflow.  The list at index i
     * is used to create the options of the operation at index i of {@link #getOperationUniqueIds()}.
     * @param input The set of documents that will be used as inputs to invoke the workflow
     * @return A list of lists of dummy documents
     */
    public abstract List<List<AnnotatedPluginDocument>> getOutputDummyDocuments(List<AnnotatedPluginDocument> input);

    /**
     * Describes the operations and what their parameters are.
     *
     * @return An HTML summary of the workflow
     */
    public String getHTMLSummary() {
        StringBuilder b = new StringBuilder();
        // options stays null until getOptions or fromXML has run, so a summary is only available
        // after one of them.
        if(this.options == null) {
            return "<b>" + getName() + " is not initialised.</b>";
        }
        // The options at index i belong to the operation at index i. Every operation must be
        // installed, or the summary fails.
        for (int i = 0; i < getOperationUniqueIds().length; i++) {
            String id = getOperationUniqueIds()[i];
            GeneiousGridDocumentOperation operation = (GeneiousGridDocumentOperation) PluginUtilities.getDocumentOperation(id);
            if(operation == null) {
                throw new IllegalStateException(id + " is not installed or enabled!");
            }
            b.append("<p>" + operation.getHTMLSummary(options.get(i)) + "</p>\n\n");
        }
        return b.toString();
    }

    /**
     * The options are built once and cached. Later calls return the same list and ignore
     * selectedDocuments.
     */
    public final List<Options> getOptions(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        if(options == null) {
            options = new ArrayList<Options>();
            String[] operationIds = getOperationUniqueIds();
            // The outer list must have at least one entry per operation id; entry i is used to
            // build the options of operation i.
            List<List<AnnotatedPluginDocument>> dummyDocuments = getOutputDummyDocuments(selectedDocuments);
            for (int i = 0; i < operationIds.length; i++) {
                String s = operationIds[i];
                DocumentOperation op = PluginUtilities.getDocumentOperation(s);
                if(op == null) {
                    throw new DocumentOperationException("Can't find a DocumentOperation with the UniqueId " + s);
                }

                Options o = op.getOptions(dummyDocuments.get(i));
                options.add(o);
            }
        }
        return options;
    }

    public abstract List<AnnotatedPluginDocument> performWorkflowPart(int workflowPart, List<AnnotatedPluginDocument> docs, Options options, ProgressListener progress) throws DocumentOperationException;

    public abstract List<AnnotatedPluginDocument> performWorkflowFromPart(int workflowPart, List<AnnotatedPluginDocument> docs, ProgressListener progress) throws DocumentOperationException;

    /**
     * By default the results of every workflow part are imported.
     */
    public boolean shouldImportResultsFor(int workflowPart) {
        return true;
    }


    /**
     * Index-aligned with getOperationUniqueIds. It is null until getOptions or fromXML fills it.
     */
    protected List<Options> options;
    /**
     * This initializer calls getName while the object is still being constructed. Any subclass's
     * getName must therefore work before the subclass's own fields are set.
     */
    private String runName = getName();

    /**
     * Sets the run name.  Default value is {@link #getName()}.
     * @param name The name to use when importing.
     */
    public void setRunName(String name) {
        this.runName = name;
    }
    
    /**
     * @return the name of this run of the workflow
     */
    public String getRunName() {
        return runName;
    }

    @Override
    public String toString() {
        return getName();
    }

    public Element toXML() {
        Element root = null;
        try {
            // The run name is URL-encoded for the attribute and decoded again in fromXML. UTF-8 is
            // supported on every Java platform, so this catch is not expected to be reached.
            root = new Element("Workflow").setAttribute("UniqueId", getClass().getName()).setAttribute("RunName", URLEncoder.encode(runName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Can't encode the workflow!");
        }
        if(options != null) {
            for(Options o : options) {
                // Each operation's Options is wrapped in an operationOptions element, keeping the
                // list order that matches the operation ids.
                root.addContent(XMLSerializer.classToXML("operationOptions", o));
            }
        }
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        //the older format stores the options directly as the children of the element
        //noinspection unchecked
        List<Element> childElements = (List<Element>) element.getChildren("operationOptions");
        boolean newVersion = true;
        if(childElements == null || childElements.size() == 0) {
            childElements = (List<Element>) element.getChildren();
            newVersion = false;
        }
        this.options = new ArrayList<Options>();
        if(childElements != null && childElements.size() > 0) {
            for(Element e : childElements) {
                // Each format needs its own reader. The result order follows the child elements,
                // which keeps the alignment with the operation ids.
                options.add(newVersion ? (Options)XMLSerializer.classFromXML(e, Options.class) : new Options(e));
            }
        }

        try {
            String runName = element.getAttributeValue("RunName");
            // Reverses the URL-encoding done in toXML.
            this.runName =  URLDecoder.decode(runName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.runName = getName();
        }
    }

}
