/*
 * Records one assembly run and renders it as an HTML report: its name, header text and creation
 * time, the per-batch results, the URN lists of the input documents, the assembler name and its
 * saved option values. The package-private constructor captures this state from the options and
 * the batch map. toXML and fromXML write and rebuild the same state as JDOM elements, and fromXML
 * derives resultContigs again from the batches. generateHtmlReport writes a summary, then the
 * unassembled reads, then the assembled contigs. Shared helpers turn document entries into
 * comma-joined URN hrefs. After the no-argument constructor, fields stay null until fromXML fills
 * them.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.DocumentOpeningHyperlinkListener;
import com.nordedex.utilities.OptionsUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Document for the Assembly Report.
 */
public class AssemblyReportDocument implements PluginDocument, PluginDocument.ReferencedDocumentsNotLoaded {

    String name;
    String header;
    /**
     * URNs of every contig produced across all batches. appendDocLink reads this list so that a
     * source entry which is itself a result is shown as plain text, not as a link.
     */
    private List<URN> resultContigs;
    Date creationDate;
    List<AssemblyBatch> assemblyBatches;
    /**
     * One "urn" child per input document. The element is kept as XML so toXML can copy it straight
     * into the output.
     */
    private Element inputDocumentUrns;
    private Element inputDocumentsContainingReferenceSequences;
    /**
     * Documents that hold only reference sequences. The summary removes these from the input URNs
     * to build the link to the reads.
     */
    private Element inputDocumentsContainingOnlyReferenceSequencesUrns;
    /**
     * Option values taken from AssemblyOptions.valuesToXML. They are loaded into freshly built
     * options when the "Show Options" link is clicked.
     */
    private Element assemblyOptionValues;
    private String assemblerUsed;

    private static final String ASSEMBLER_USED_KEY = "assemblerUsed";
    private static final String NAME_KEY = "name";
    private static final String DATE_KEY = "creationDate";

    /**
     * Element that wraps one child element per AssemblyBatch in the serialized form.
     */
    private final String ASSEMBLIES_KEY = "assemblies";

    /**
     * A single threshold of 100. It caps the per-batch unassembled listing, the per-contig read
     * lists and the contig count, and above it appendDocLinksList collapses a list into one
     * summary link.
     */
    private final int DOC_ENTRY_DISPLAY_LIMIT = 100;
    /**
     * -1 means the count is unknown. It is also the value fromXML sets when the element is absent.
     * The summary treats a value above 0 as proof that references were used.
     */
    private int numberOfReferenceSequences = -1;

    public AssemblyReportDocument() {
    }

    AssemblyReportDocument(List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> inputDocumentsContainingReferenceSequences,
                           List<AnnotatedPluginDocument> inputDocumentsContainingOnlyReferenceSequences,
                           int numberOfReferenceSequences, AssemblyOptions options, String name, String header,
                           Map<String, AssemblyBatch> batches) throws DocumentOperationException {

        this.numberOfReferenceSequences = numberOfReferenceSequences;
        // The assembler name is stored as text, so the report can name it without the algorithm
        // object.
        this.assemblerUsed = options.getAlgorithm().getName();
        this.assemblyOptionValues = options.valuesToXML("assemblyOptions");
        this.inputDocumentUrns = createUrnsElement("inputDocumentUrns", inputDocuments);
        this.inputDocumentsContainingReferenceSequences = createUrnsElement("inputDocumentsContainingReferenceSequences",
                inputDocumentsContainingReferenceSequences);
        this.inputDocumentsContainingOnlyReferenceSequencesUrns = createUrnsElement("inputDocumentsContainingOnlyReferenceSequencesUrns",
                inputDocumentsContainingOnlyReferenceSequences);

        this.name = name;
        this.header = header;

        // Contig URNs are flattened from each batch's generatedContigs, in the iteration order of
        // the map's values.
        resultContigs = new ArrayList<URN>();
        for(AssemblyBatch batch : batches.values()) {
            for(AnnotatedPluginDocument contig : batch.generatedContigs) {
                resultContigs.add(contig.getURN());
            }
        }

        // The creation time is the moment the report is built, not the start of the assembly.
        creationDate = new Date();

        // Batches keep the map's values order, and the report lists them in this order.
        assemblyBatches = new ArrayList<AssemblyBatch>();
        assemblyBatches.addAll(batches.values());

    }

    /**
     * Writes one "urn" child per document, in list order. An empty list gives an element with no
     * children.
     */
    private static Element createUrnsElement(String elementName, List<AnnotatedPluginDocument> annotatedPluginDocuments) {
        Element e = new Element(elementName);
        for(AnnotatedPluginDocument annotatedPluginDocument : annotatedPluginDocuments) {
            e.addContent(annotatedPluginDocument.getURN().toXML("urn"));
        }
        return e;
    }

    /**
     * Checks only each batch's list of unassembled entries, not numberOfUnassembledSequences. A
     * batch that records just a count is treated as fully assembled. With no batches at all the
     * result is true.
     */
    public boolean allFragmentsAssembled(){
        for (AssemblyBatch assemblyBatch : assemblyBatches) {
            if(!assemblyBatch.unassembledSequences.isEmpty()){
                return false;
            }
        }
        return true;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return null;
    }

    /**
     * The visible HTML comes from generateHtmlReport, which needs a hyperlink listener to register
     * the options handler.
     */
    public String toHTML() {
        return null;
    }

    /**
     * The page has three parts: the summary, then the unassembled section if there are any
     * unassembled entries, then every batch's contigs. The listener passed in receives the
     * "showOptions" handler while the summary is built.
     */
    public String generateHtmlReport(DocumentOpeningHyperlinkListener hyperlinkListener) {
        StringBuilder builder = new StringBuilder();
        builder.append("<html>").append(GuiUtilities.getHtmlHead());

        builder.append("<h1>").append(getName()).append("</h1>");

        addSummarySection(builder, hyperlinkListener);

        // Entries are gathered from all batches only to decide whether the "Not Assembled" section
        // appears at all.
        List<DocumentEntry> allUnassembled = new ArrayList<DocumentEntry>();
        for (AssemblyBatch batch : assemblyBatches) {
            allUnassembled.addAll(batch.unassembledSequences);
        }

        if(!allUnassembled.isEmpty()){
            builder.append("<h2>").append(getImageTag("x16.png")).append("&nbsp;Not Assembled</h2>");
            // With more than one batch, each batch gets a bold heading with a read-count link. A
            // single batch gets one flat list of links.
            if(assemblyBatches.size() > 1) {
                for (AssemblyBatch batch : assemblyBatches) {
                    // The count is the sum of the entries' read numbers. Example: entries with 3
                    // and 1 reads give "4 Reads". A batch with no entries falls back to its stored
                    // numberOfUnassembledSequences, and its href is then empty.
                    int count = 0;
                    if(!batch.unassembledSequences.isEmpty()) {
                        for (DocumentEntry unassembledSequences : batch.unassembledSequences) {
                            count += unassembledSequences.getNumberOfReads();
                        }
                    } else {
                        count = batch.numberOfUnassembledSequences;
                    }
                    if(count > 0) {
                        builder.append("<b>").append(batch.identifier).append("</b>");
                        String linkText = StringUtilities.commaFormat(count) + " Read" + (count > 1 ? "s" : "");
                        builder.append(" - <a href=\"").append(getUrnString(new ArrayList<DocumentEntry>(batch.unassembledSequences)))
                                .append("\">").append(linkText).append("</a><br>");
                        // Reads are listed one by one only up to 100. A batch with 150 unassembled
                        // reads shows just the count link.
                        if(count <= DOC_ENTRY_DISPLAY_LIMIT) {
                            appendDocLinksList(builder, batch.unassembledSequences, true, true);
                        }
                        builder.append("<br>");
                    }
                }
            } else {
                // The flat list is not indented and puts a line break after each link. Above 100
                // entries it becomes a single summary link.
                appendDocLinksList(builder, allUnassembled, false, true);
            }
            builder.append("<br><br>");
        }

        builder.append("<h2>").append(getImageTag("tick16.png")).append("&nbsp;Assembled</h2>");
        boolean showReadsListInContigs = showReadsListInContigs();

        for(AssemblyBatch batch : assemblyBatches) {
            // A batch with no contig entries, but with a generated-contig count and consensus
            // sequences, shows the consensus document in place of contigs.
            if(batch.resultContigs.isEmpty() && batch.numberOfContigsGenerated > 0 && batch.consensusSequences != null) {
                appendDocLink(builder, batch.consensusSequences, false, false, "b");
            }
            for(ContigDocumentEntry contigEntry : batch.resultContigs) {
                appendDocLink(builder, contigEntry, false, false, "b");
                // The reads link is used only if at least one referenced entry has a URN other
                // than the contig's own. A contig whose only entry is itself gets plain count
                // text.
                ArrayList<DocumentEntry> references = new ArrayList<DocumentEntry>(contigEntry.getReadsWithReferences());
                boolean referencesSomethingThatIsntTheResult = false;
                for (DocumentEntry documentEntry : contigEntry.getReadsWithReferences()) {
                    if(!contigEntry.getUrn().equals(documentEntry.getUrn())) {
                        referencesSomethingThatIsntTheResult = true;
                        break;
                    }
                }
                String linkText = StringUtilities.commaFormat(contigEntry.getNumberOfReads()) + " Read" + (contigEntry.getNumberOfReads() > 1 ? "s" : "");
                if(referencesSomethingThatIsntTheResult) {
                    builder.append(" - <a href=\"").append(getUrnString(references)).append("\">").append(linkText).append("</a>");
                } else {
                    builder.append(" - ").append(linkText);
                }

                // References come from the batch itself, so each contig line names the references
                // of its own batch.
                if(batch.references != null && !batch.references.isEmpty()) {
                    builder.append(" assembled to ");
                    appendLinkToReferenceSequences(batch.references, builder);
                }
                builder.append("<br>");
                // Decided once for the whole report, so either every contig lists its reads or
                // none does.
                if(showReadsListInContigs) {
                    appendDocLinksList(builder, contigEntry.getReadsWithReferences(), true, true);
                }
                builder.append("<br>");
            }
        }

        builder.append("</html>");
        return builder.toString();
    }

    /**
     * Returns false as soon as any contig has 100 or more reads. Otherwise it returns true only if
     * there are fewer than 100 contigs in total. Example: contigs with 20, 99 and 5 reads give
     * true, and one with 100 reads gives false.
     */
    private boolean showReadsListInContigs() {
        int numberOfContigs = 0;
        for (AssemblyBatch batch : assemblyBatches) {
            for(ContigDocumentEntry contigEntry : batch.resultContigs) {
                numberOfContigs++;
                if(contigEntry.getNumberOfReads() >= DOC_ENTRY_DISPLAY_LIMIT) {
                    return false;
                }
            }
        }
        return numberOfContigs < DOC_ENTRY_DISPLAY_LIMIT;
    }

    /**
     * Builds an img tag whose src is a URL for the 16-pixel version of the named icon.
     */
    String getImageTag(String icon){
        return "<img src=\""+IconUtilities.createIconUrl(IconUtilities.getIcons(icon).getIcon16())+"\"></img>";
    }


    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element(NAME_KEY).setText(name));
        root.addContent(new Element("header").setText(header));
        // The date is stored as epoch milliseconds in text form. fromXML parses it back with
        // Long.parseLong.
        root.addContent(new Element(DATE_KEY).setText("" + creationDate.getTime()));

        Element assembliesElement = new Element(ASSEMBLIES_KEY);
        root.addContent(assembliesElement);
        for(AssemblyBatch assemblyBatch : assemblyBatches) {
            assembliesElement.addContent(assemblyBatch.toXML());
        }
        // Clones are added because a JDOM element can have only one parent. The stored elements
        // then stay free to be serialized again.
        root.addContent((Element)inputDocumentUrns.clone());
        root.addContent((Element)inputDocumentsContainingReferenceSequences.clone());
        root.addContent((Element)inputDocumentsContainingOnlyReferenceSequencesUrns.clone());
        root.addContent((Element)assemblyOptionValues.clone());
        root.addContent(new Element(ASSEMBLER_USED_KEY).setText(assemblerUsed));
        // An unknown count is written as "-1", and fromXML reads it back unchanged.
        root.addContent(new Element("numberOfReferenceSequences").setText(""+numberOfReferenceSequences));

        return root;
    }

    @SuppressWarnings({"unchecked"})
    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(NAME_KEY);
        header = element.getChildText("header");
        try {
            // A missing or non-numeric date makes parseLong throw NumberFormatException, which is
            // rethrown as XMLSerializationException.
            creationDate = new Date(Long.parseLong(element.getChildText(DATE_KEY)));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException(e.getMessage());
        }
        assemblyBatches = new ArrayList<AssemblyBatch>();
        for (Element child : (List<Element>)element.getChild(ASSEMBLIES_KEY).getChildren()) {
            assemblyBatches.add(new AssemblyBatch(child));
        }

        // resultContigs is not serialized. It is derived again from each batch's contig entries.
        resultContigs = new ArrayList<URN>();
        for(AssemblyBatch batch : assemblyBatches) {
            for(ContigDocumentEntry entry : batch.resultContigs) {
                resultContigs.add(entry.getUrn());
            }
        }

        // Children that are absent leave these fields null. The summary then leaves out the
        // "Assembled using" line, because it needs all three of these fields.
        assemblyOptionValues = element.getChild("assemblyOptions");
        inputDocumentUrns = element.getChild("inputDocumentUrns");
        inputDocumentsContainingReferenceSequences = element.getChild("inputDocumentsContainingReferenceSequences");
        inputDocumentsContainingOnlyReferenceSequencesUrns = element.getChild("inputDocumentsContainingOnlyReferenceSequencesUrns");
        assemblerUsed = element.getChildText(ASSEMBLER_USED_KEY);

        // When the element is absent, the count goes back to -1, which means unknown.
        String numberOfReferenceSequencesString = element.getChildText("numberOfReferenceSequences");
        if(numberOfReferenceSequencesString != null){
            numberOfReferenceSequences = Integer.parseInt(numberOfReferenceSequencesString);
        } else {
            numberOfReferenceSequences = -1;
        }

    }

    private void addSummarySection(StringBuilder builder, DocumentOpeningHyperlinkListener hyperlinkListener) {
        // The final value is true whenever the count is above 0. Otherwise it depends on whether
        // the first non-null references list from the batches is non-empty. Example: a count of -1
        // and an empty first list give false.
        boolean hasReferenceSequences = numberOfReferenceSequences > 0;
        List<DocumentEntry> references = null;

        // A LinkedHashSet merges entries shared between batches, by DocumentEntry equality, and
        // keeps the order in which they were first seen.
        Set<DocumentEntry> allSourceDocs = new LinkedHashSet<DocumentEntry>();
        for (AssemblyBatch batch : assemblyBatches) {
            if(references == null && batch.references != null) {
                references = batch.references;
                hasReferenceSequences = !references.isEmpty();
            }
            allSourceDocs.addAll(batch.sourceDocumentsForReads);
        }

        if(numberOfReferenceSequences > 0) {
            hasReferenceSequences = true;
        }

        int sourceCount = 0;
        for(DocumentEntry documentEntry : allSourceDocs) {
            sourceCount += documentEntry.getNumberOfReads();
        }

        // Unassembled reads are counted with the same rule as the report body: the entries' read
        // numbers, or the stored count when a batch has no entries.
        int unassembledCount = 0;
        Set<DocumentEntry> unassembled = new LinkedHashSet<DocumentEntry>();
        for (AssemblyBatch batch : assemblyBatches) {
            if(!batch.unassembledSequences.isEmpty()){
                unassembled.addAll(batch.unassembledSequences);
                for(DocumentEntry unassembledSequences : batch.unassembledSequences) {
                    unassembledCount += unassembledSequences.getNumberOfReads();
                }
            } else {
                unassembledCount += batch.numberOfUnassembledSequences;
            }
        }

        // There are results if any batch has contig entries, a positive generated-contig count, or
        // the consensus fallback.
        boolean hasResults = false;
        Set<DocumentEntry> generatedContigs = new LinkedHashSet<DocumentEntry>();

        // The contig number in the sentence is the sum of the batches' stored counts, not the
        // number of contig entries collected.
        int numberOfContigsGenerated = 0;
        for (AssemblyBatch assemblyBatch : assemblyBatches) {
            for(ContigDocumentEntry resultContig : assemblyBatch.resultContigs) {
                generatedContigs.add(resultContig);
                hasResults = true;
            }
            if(assemblyBatch.numberOfContigsGenerated > 0){
                hasResults = true;
                numberOfContigsGenerated += assemblyBatch.numberOfContigsGenerated;
            }
            if(assemblyBatch.resultContigs.isEmpty() && assemblyBatch.consensusSequences != null) {
                generatedContigs.add(assemblyBatch.consensusSequences);
                hasResults = true;
            }
        }

        if(hasResults) {

            builder.append(getImageTag("tick16.png"));

            // The reads link covers all input documents except those that contain only reference
            // sequences.
            List<URN> urnsOfReads = getDocumentUrns(inputDocumentUrns);
            urnsOfReads.removeAll(getDocumentUrns(inputDocumentsContainingOnlyReferenceSequencesUrns));
            String readsLink = getUrnStringForUrns(urnsOfReads);
            String contigsLink = getUrnString(generatedContigs);

            builder.append("&nbsp;");
            // Example: 120 source reads with 20 unassembled give "100 of 120 reads were
            // assembled". With none unassembled the line reads "All 120 reads were assembled".
            if(unassembledCount > 0) {
                builder.append(StringUtilities.commaFormat(sourceCount-unassembledCount)).append(" of ");
            }
            if(readsLink.length() > 0) {
                builder.append("<a href=\"").append(readsLink).append("\">");
            }
            if(unassembledCount < 0){
                builder.append(StringUtilities.commaFormat(sourceCount)).append(" reads");
            } else {
                if(unassembledCount == 0){
                    builder.append("All ");
                }
                builder.append(StringUtilities.commaFormat(sourceCount)).append(" reads");
            }
            if(readsLink.length() > 0) {
                builder.append("</a>");
            }
            builder.append(" were assembled");

            if(hasReferenceSequences) {
                builder.append(" to ");
                appendLinkToReferenceSequences(references, builder);
            }

            if(numberOfContigsGenerated > 0) {
                builder.append(" to produce ");
                if(contigsLink.length() > 0) {
                    builder.append("<a href=\"").append(contigsLink).append("\">");
                }
                // A single contig assembled to references is named directly instead of "1 contig".
                if(numberOfContigsGenerated == 1 && hasReferenceSequences && !generatedContigs.isEmpty()) {
                    builder.append(generatedContigs.iterator().next().getName());
                } else {
                    builder.append(StringUtilities.commaFormat(numberOfContigsGenerated)).append(" contig");
                    if(numberOfContigsGenerated > 1) {
                        builder.append("s");
                    }
                }

                if(contigsLink.length() > 0) {
                    builder.append("</a>");
                }

            }
            builder.append("<br>");

        }

        // The text reads "All" when every source read went unassembled. The link is opened only
        // when there are unassembled entries to point at.
        if(unassembledCount > 0) {
            builder.append(getImageTag("x16.png"));
            builder.append("&nbsp;");

            if(!unassembled.isEmpty()) {
                builder.append("<a href=\"").append(getUrnString(unassembled)).append("\">");
            }
            String endString = unassembledCount > 1 ? " reads</a> were not assembled<br>" : " read</a> was not assembled<br>";
            builder.append(unassembledCount == sourceCount ? "All" : StringUtilities.commaFormat(unassembledCount)).append(endString);
        }
        builder.append("");

        // The options line needs the saved values, the input URNs and the assembler name.
        if (assemblyOptionValues != null && inputDocumentUrns != null && assemblerUsed != null) {
            final List<URN> urns = getDocumentUrns(inputDocumentUrns);
            builder.append("<br>").append("Assembled ");
            // The count of input documents is linked only when references were used. Otherwise the
            // line goes straight on to " using".
            if(hasReferenceSequences) {
                String documents = urns.size() == 1 ? "document" : String.format("%,d documents", urns.size());
                builder.append("<a href=\"").append(getUrnStringForUrns(urns)).append("\">")
                        .append(documents)
                        .append("</a>");
            }
            builder.append(" using ").append(assemblerUsed);
            // " assembler" is added when the name contains "geneious", ignoring case.
            if (assemblerUsed.toLowerCase().contains("geneious")) builder.append(" assembler");
            builder.append(". ");

            String protocol = "showOptions";
            // On a click, every input URN is resolved to a document, and the handler stops with a
            // message if any cannot be found. It then asks a new AssemblyOperation for options for
            // those documents, loads the saved values and shows them read-only. urns is captured
            // when the report is built.
            hyperlinkListener.setProtocolHandler(protocol, new DocumentOpeningHyperlinkListener.HyperlinkHandler() {
                public void hyperlinkClicked(String hyperlink) {
                    List<AnnotatedPluginDocument> inputDocuments = new ArrayList<AnnotatedPluginDocument>();
                    for (URN urn : urns) {
                        AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                        if (doc == null) {
                            Dialogs.showMessageDialog("Can't find input document " + urn);
                            return;
                        }
                        inputDocuments.add(doc);
                    }

                    DocumentOperation assemblyOperation = new AssemblyOperation();
                    Options options;
                    try {
                        options = assemblyOperation.getOptions(inputDocuments);
                    } catch (DocumentOperationException e) {
                        ErrorUtilities.displayExceptionMessage("Error while getting options", e);
                        return;
                    }
                    options.valuesFromXML(assemblyOptionValues);
                    OptionsUtilities.showUneditableOptionsDialogs(options);
                }
            });

            builder.append("&nbsp;<a href=\"").append(protocol).append(":").append("\">").append("Show Options").append("</a>");
        }

        // The free-text header, if there is one, is appended last, after the options line.
        if(header != null && header.length() > 0) {
            builder.append("<br>").append(header);
        }

    }

    /**
     * One reference with a count of at most 1 is linked directly, as a source document, so it
     * shows plain if it is also a result contig. Any other case, including a null list, links to
     * every document that contains references, with text such as "3 reference sequences".
     */
    private void appendLinkToReferenceSequences(List<DocumentEntry> references, StringBuilder builder) {
        if (references != null && references.size() == 1 && numberOfReferenceSequences <= 1) {
            appendDocLink(builder, references.get(0), false, true);
        } else {
            String refLink = getUrnStringForUrns(getDocumentUrns(inputDocumentsContainingReferenceSequences));
            if (refLink.length() > 0) {
                builder.append("<a href=\"").append(refLink).append("\">");
            }
            builder.append(StringUtilities.commaFormat(numberOfReferenceSequences)).append(" reference sequences");
            if (refLink.length() > 0) {
                builder.append("</a>");
            }
        }
    }

    /**
     * A null element gives an empty list. A malformed URN child is rethrown as an unchecked
     * RuntimeException.
     */
    private static List<URN> getDocumentUrns(Element urnElement) {
        if (urnElement == null) return Collections.emptyList();
        List<URN> inputUrns = new ArrayList<URN>();
        for (Element element : (List<Element>) urnElement.getChildren()) {
            try {
                inputUrns.add(URN.fromXML(element));
            } catch (MalformedURNException e) {
                throw new RuntimeException(e);
            }
        }
        return inputUrns;
    }

    /**
     * Contigs are counted once per distinct URN. Reads are summed over entries that are neither
     * contigs nor references. Example: read documents with 50 and 70 reads, plus one contig listed
     * twice, give "120 reads and 1 contig". The link still covers every entry.
     */
    private void appendLinkForAllDocs(StringBuilder builder, Collection<? extends DocumentEntry> documentEntries, String prefix, String ... tags) {
        int numSourceFragments = 0;
        int numSourceContigs = 0;
        Set<URN> contigsSeen = new HashSet<URN>();
        for(DocumentEntry sourceDocument : documentEntries) {
            if (sourceDocument.isContig()) {
                if(contigsSeen.contains(sourceDocument.getUrn())) continue;
                contigsSeen.add(sourceDocument.getUrn());
                numSourceContigs++;
            } else {
                if(sourceDocument.isReference()) continue;
                numSourceFragments += sourceDocument.getNumberOfReads();
            }
        }

        for(String tag : tags) {
            builder.append("<").append(tag).append(">");
        }

        if(prefix != null) {
            builder.append(prefix);
        }
        builder.append("<a href=\"").append(getUrnString(documentEntries)).append("\">");
        if(numSourceFragments > 0) {
            builder.append(StringUtilities.commaFormat(numSourceFragments)).append(" read").append(numSourceFragments > 1 ? "s" : "");
        }
        if(numSourceFragments > 0 && numSourceContigs > 0) {
            builder.append(" and ");
        }
        if(numSourceContigs > 0) {
            builder.append(StringUtilities.commaFormat(numSourceContigs)).append(" contig").append(numSourceContigs > 1 ? "s" : "");
        }
        builder.append("</a>");

        for(String tag : tags) {
            builder.append("</").append(tag).append(">");
        }
        builder.append("<br>");
    }

    /**
     * Maps the entries to their URNs and joins them with the same de-duplicating rule as
     * getUrnStringForUrns.
     */
    private static String getUrnString(Collection<? extends DocumentEntry> entries) {
        List<URN> urns = new ArrayList<URN>();
        for(DocumentEntry entry : entries) {
            urns.add(entry.getUrn());
        }
        return getUrnStringForUrns(urns);
    }

    /**
     * Joins distinct URNs with commas, in first-seen order. Example: a, b, a gives "a,b". Empty
     * input gives an empty string, which callers test before opening an anchor.
     */
    private static String getUrnStringForUrns(Collection<URN> urns) {
        StringBuilder urnStringBuilder = new StringBuilder();
        boolean first = true;
        Set<URN> urnsFound = new HashSet<URN>();
        for(URN urn : urns) {
            if(urnsFound.contains(urn)) {
                continue;
            }

            if(!first) {
                urnStringBuilder.append(",");
            } else {
                first = false;
            }
            urnStringBuilder.append(urn.toString());
            urnsFound.add(urn);
        }
        return urnStringBuilder.toString();
    }

    /**
     * Over 100 entries gives one summary link. Otherwise each entry gets its own link. Indented
     * lists are wrapped in ul with li items, and unindented ones put a line break after each link.
     */
    private void appendDocLinksList(StringBuilder builder, List<? extends DocumentEntry> entries, boolean indent, boolean isSourceDocument) {
        if(indent) {
            builder.append("<ul>");
        }
        if(entries.size() > DOC_ENTRY_DISPLAY_LIMIT) {
            if(indent) {
                appendLinkForAllDocs(builder, entries, null, "li");
            } else {
                appendLinkForAllDocs(builder, entries, null);
            }
        } else {
            for(DocumentEntry sourceDocument : entries) {
                if(indent) {
                    appendDocLink(builder, sourceDocument, false, isSourceDocument, "li");
                } else {
                    appendDocLink(builder, sourceDocument, true , isSourceDocument);
                }
            }
        }
        if(indent) {
            builder.append("</ul>");
        }
    }

    /**
     * The tags wrap the link in the order given. isSourceDocument makes an entry that is also a
     * result contig appear as unlinked text.
     */
    private void appendDocLink(StringBuilder builder, DocumentEntry documentEntry, boolean newLine, boolean isSourceDocument, String ... tags) {
        List<String> tagsList = Arrays.asList(tags);
        for(String tag : tagsList) {
            builder.append("<").append(tag).append(">");
        }

        URN urn = documentEntry.getUrn();
        if(isSourceDocument && resultContigs.contains(urn)) {
            builder.append(documentEntry.getName());
        } else {
            builder.append("<a href=\"").append(urn.toString())
                    .append("\">").append(documentEntry.getName()).append("</a>");
        }
        // The list is reversed so closing tags nest correctly. Example: tags "b" and "i" open as
        // <b><i> and close as </i></b>.
        Collections.reverse(tagsList);

        for(String tag : tagsList) {
            builder.append("</").append(tag).append(">");
        }
        if(newLine) builder.append("<br>");
    }
}
