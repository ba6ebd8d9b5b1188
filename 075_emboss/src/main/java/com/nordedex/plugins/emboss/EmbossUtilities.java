/*
 * Locates the EMBOSS executables bundled for the current operating system, builds the environment
 * variables they need, and makes sure the file has its execute permission before it is run.
 * findExecutable goes through getPlatform and getPlatformDirectory to getResourceFile, and
 * ensureExecutable shells out to ls and chmod. getSequenceStringsWithout gathers sequences from
 * sequence, list and alignment documents, uppercases them and rejects the whole batch if any
 * contains a forbidden character. createOutputDocuments wraps result sequences in the same kind of
 * document as the input, using splitIntoGroups for list documents. The remaining helpers build the
 * HTML citation and link components shown in the options dialogs.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.html.SimpleLinkListener;

/**
 * Utilities methods used by the EMBOSS plugin.
 *
 */
public class EmbossUtilities {

    /**
     * Shared as a static constant so callers use one menu placement: the Sequence main menu at
     * order 0.28, flagged as available only in the pro edition.
     */
    public static final GeneiousActionOptions locateFeaturesOptions = new GeneiousActionOptions("Locate Features").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.28).setProOnly(true);

    /**
     * Finds the requested executable from within the EMBOSS distribution.
     *
     * @param executableName a {@link String}
     * @param options        the {@link Options} to load
     * @return a File representing the executable to run.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if it could not be found
     */
    static File findExecutable(String executableName, Options options) throws DocumentOperationException {
        final File path;

        // The null check covers Options that never had the custom-location options added
        // (BaseEmbossOptions built with addLocationOptions false); the bundled executable is used
        // then.
        Object useCustomEmboss = options.getValue(BaseEmbossOptions.USE_CUSTOM_EMBOSS);
        if(useCustomEmboss != null && (Boolean)useCustomEmboss) {
            // A user-chosen path is used exactly as given, with no ".exe" appended; a missing file
            // fails here with the path in the message.
            String location = options.getValueAsString(BaseEmbossOptions.USER_EMBOSS_APPLICATION_PATH);
            path = new File(location);
            if(!path.exists()) {
                throw new DocumentOperationException("The location you specified does not exist: " + location);
            }
        }
        else {
            // Only bundled names get the suffix, and only on Windows, e.g. "tool" becomes
            // "tool.exe".
            if (getPlatform().equals(Platform.Windows)) {
                executableName += ".exe";
            }
            path = new File(getPlatformDirectory(), executableName);
        }
        // The custom branch has already checked existence, so reaching the else means the bundled
        // file for this platform is absent, reported as an unsupported operating system.
        if (path.exists()) {
            try {
                // Permission problems and interruptions are rewrapped so callers handle only
                // DocumentOperationException; the message is kept but not the cause.
                ensureExecutable(path);
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage());
            } catch (InterruptedException e) {
                throw new DocumentOperationException(e.getMessage());
            }
            return path;
        } else {
            throw new DocumentOperationException("This operation is not supported on your operating system");
        }

    }

    /**
     * Returns a File representing the directory containing the version of EMBOSS tools appropriate for this platform.
     *
     * @return the platform's EMBOSS directory
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if the platform is not supported or the directory cannot be located
     */
    static File getPlatformDirectory() throws DocumentOperationException {
        // Each supported platform maps to a resource folder next to this class; Other matches no
        // case and falls through to the exception.
        Platform platform = getPlatform();
        switch (platform) {
            case Windows:
                return getResourceFile("windows");

            case MacOS:
                return getResourceFile("mac");

            case Linux:
                return getResourceFile("linux");

            case SolarisSparc:
                return getResourceFile("solaris_sparc");

            case SolarisX86:
                return getResourceFile("solaris_x86");
        }
        throw new DocumentOperationException("Your operating system is not supported");
    }

    /**
     * Returns a Map containing the environment variables necessary for the EMBOSS tools to work on the current platform.
     *
     * @return a Map containing environment variables
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if a required resource directory cannot be located
     */
    static Map<String, String> getEnvironmentVariables() throws DocumentOperationException {
        Map<String, String> envVars = new HashMap<String, String>();
        // The ACD and data folders are shared by all platforms; PLPLOT_LIB points at the same data
        // folder.
        envVars.put("EMBOSS_ACDROOT", getResourceFile("acd").getAbsolutePath());
        envVars.put("EMBOSS_DATA", getResourceFile("data").getAbsolutePath());
        envVars.put("PLPLOT_LIB", getResourceFile("data").getAbsolutePath());
        // Resolving this first means an unsupported platform throws before any map is returned, so
        // the map never lacks a platform entry.
        String platformDirectory = getPlatformDirectory().getAbsolutePath();
        final Platform platform = getPlatform();
        // The platform folder goes into that OS's shared-library search variable so the
        // executables can load libraries stored beside them; Windows gets it as PATH and
        // EMBOSS_ROOT instead.
        if (platform.equals(Platform.MacOS)) {
            envVars.put("DYLD_LIBRARY_PATH", platformDirectory);
        } else if (platform.equals(Platform.Windows)) {
            envVars.put("EMBOSS_ROOT", platformDirectory);
            envVars.put("PATH", platformDirectory);
        } else if (platform.equals(Platform.Linux) || platform.equals(Platform.SolarisX86) || platform.equals(Platform.SolarisSparc)) {
            envVars.put("LD_LIBRARY_PATH", platformDirectory);
        }
        return envVars;
    }

    private static File getResourceFile(String resource) throws DocumentOperationException {
        // A name without a leading slash resolves relative to this class's package, so "acd" means
        // a folder named acd in the same package as EmbossUtilities.
        URL resourceUrl = EmbossUtilities.class.getResource(resource);
        if (resourceUrl == null) {
            throw new DocumentOperationException("Cannot locate emboss resource:" + resource + ". It has either been " +
                    "moved or deleted after installation of this plugin.  Please contact support@plugin-vendor.example");
        }
        // URL.getFile keeps percent-encoding, so "%20" is turned back into a space, e.g.
        // "My%20Apps" becomes "My Apps", before the path is handed to File.
        return new File(resourceUrl.getFile().replace("%20", " "));
    }

    /**
     * Other marks any operating system, or Solaris architecture, that getPlatform does not
     * recognise.
     */
    public enum Platform {
        MacOS, Windows, Linux, SolarisX86, SolarisSparc, Other;

        public boolean isSolaris() {
            return this.equals(SolarisSparc) || this.equals(SolarisX86);
        }
    }

     public static Platform getPlatform() {
        // Matched by prefix of os.name, e.g. "Mac OS X" gives MacOS and "Windows 10" gives
        // Windows; for SunOS, only an os.arch of exactly "x86" or "sparc" picks a Solaris variant,
        // and any other value gives Other.
        String osString = System.getProperty("os.name");
        if (osString.startsWith("Mac OS")) {
            return Platform.MacOS;
        } else if (osString.startsWith("Windows")) {
            return Platform.Windows;
        } else if (osString.startsWith("Linux")) {
            return Platform.Linux;
        } else if (osString.startsWith("SunOS")) {
            String archString = System.getProperty("os.arch");
            if("x86".equals(archString)) {
                return Platform.SolarisX86;
            }
            else if("sparc".equals(archString)) {
                return Platform.SolarisSparc;
            }
            else {
                return Platform.Other;
            }
        } else {
            return Platform.Other;
        }
    }

    /**
     * Cached once and used to spawn both the ls and chmod processes.
     */
    private static final Runtime runtime = Runtime.getRuntime();

    public static void ensureExecutable(File exeFile) throws IOException, InterruptedException {
         // Returns at once on Windows, so no permission check or change happens there.
         if(getPlatform() == Platform.Windows) { // skipped on Windows
             return;
         }
         // A missing file and a non-regular file are both IOException subtypes, which
         // findExecutable turns into DocumentOperationException.
         if(!exeFile.exists()) {
             throw new FileNotFoundException();
         }
         if(!exeFile.isFile()) {
             throw new IOException("" + exeFile.getName() + " is not a file");
         }
         // "ls -F" marks executable files with a trailing '*'
         String[] cmdArray = { "ls", "-F", exeFile.getCanonicalPath()};
         // Only the first output line is read, and this process's exit status is not waited for.
         Process executeProcess = runtime.exec(cmdArray);
         BufferedReader in = new BufferedReader(new InputStreamReader(executeProcess.getInputStream()));
         String line = in.readLine();
         in.close();

         if(line.endsWith("*"))
             return;

         // "aug+x" adds execute permission for all, user and group; waitFor blocks until chmod
         // ends, and any non-zero status becomes an IOException.
         cmdArray = new String[] { "chmod", "aug+x", exeFile.getCanonicalPath()};
         executeProcess = runtime.exec(cmdArray);
         int status = executeProcess.waitFor();
         if(status != 0)
             throw new IOException("chmod failed with error code " + status);
     }

    /**
     * Finds the SequenceDocuments from the AnnotatedPluginDocument but only returns them if they contain
     * none of the forbidden characters.
     *
     *
     * @param inputDocuments array of {@link AnnotatedPluginDocument}s
     * @param forbiddenCharacters list of forbidden {@link Character}s
     * @return the Map&lt;SequenceDocument, String&gt; of sequences to process and their uppercased sequence strings
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if a document cannot be loaded or a sequence contains a forbidden character
     */
    public static Map<SequenceDocument, String> getSequenceStringsWithout(AnnotatedPluginDocument[] inputDocuments, List<Character> forbiddenCharacters) throws DocumentOperationException{
        // Passing SequenceDocument.class as the restriction lets both nucleotide and amino acid
        // sequences through.
        return getSequenceStringsWithout(inputDocuments, forbiddenCharacters, SequenceDocument.class);
    }


    /**
     * Finds the SequenceDocuments from the AnnotatedPluginDocument but only returns them if they contain
     * none of the forbidden characters.
     *
     * @param inputDocuments      array of {@link AnnotatedPluginDocument}s
     * @param forbiddenCharacters list of forbidden {@link Character}s
     * @param classRestriction    the kind of sequence documents to use
     * @return the Map&lt;SequenceDocument, String&gt; of sequences to process and their uppercased sequence strings
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if a document cannot be loaded or a sequence contains a forbidden character
     */
    public static Map<SequenceDocument, String> getSequenceStringsWithout(AnnotatedPluginDocument[] inputDocuments,
                                                                          List<Character> forbiddenCharacters,
                                                                          Class<? extends SequenceDocument> classRestriction) throws DocumentOperationException {
        // LinkedHashMap keeps the sequences in the order they were collected from the input
        // documents.
        Map<SequenceDocument, String> uppercaseSequences = new LinkedHashMap<SequenceDocument, String>();
        List<String> badSequenceDocuments = new ArrayList<String>();

        List<SequenceDocument> sequencesToUse = new ArrayList<SequenceDocument>();
        // A list document contributes the sequence kinds the restriction accepts (a
        // NucleotideSequenceDocument restriction takes only nucleotides, SequenceDocument takes
        // both); a matching sequence document is used itself; an alignment that is not also a
        // sequence contributes all its sequences; any other document is skipped.
        for (AnnotatedPluginDocument annotatedDoc : inputDocuments) {
            PluginDocument doc = annotatedDoc.getDocumentOrNull();
            if (doc instanceof SequenceListDocument) {
                if(classRestriction.isAssignableFrom(NucleotideSequenceDocument.class)) {
                    sequencesToUse.addAll(((SequenceListDocument)doc).getNucleotideSequences());
                }
                if(classRestriction.isAssignableFrom(AminoAcidSequenceDocument.class)) {
                    sequencesToUse.addAll(((SequenceListDocument)doc).getAminoAcidSequences());
                }
            } else if (classRestriction.isAssignableFrom(doc.getClass())) {
                sequencesToUse.add((SequenceDocument)doc);
            }
            else if(SequenceAlignmentDocument.class.isAssignableFrom(annotatedDoc.getDocumentClass())
                && !SequenceDocument.class.isAssignableFrom(annotatedDoc.getDocumentClass())) {
                    // The alignment branch loads the document again and stops with the document's
                    // name if it cannot be loaded.
                    SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument)annotatedDoc.getDocumentOrNull();
                if(alignmentDoc == null) {
                    throw new DocumentOperationException("Could not load document " + annotatedDoc.getName());
                }
                sequencesToUse.addAll(alignmentDoc.getSequences());
            }
        }
        // Every sequence is checked before failing, so all offending documents are named in one
        // message rather than stopping at the first.
        for (SequenceDocument currentDoc : sequencesToUse) {
            String baseCalls = getUppercaseSequenceIfAllowed(currentDoc, forbiddenCharacters);
            if (baseCalls == null) {
                badSequenceDocuments.add(currentDoc.getName());
            } else {
                uppercaseSequences.put(currentDoc, baseCalls);
            }
        }
        if (badSequenceDocuments.size() > 0) {
            // E.g. forbidden '-' and '*' with two bad documents gives "Could not run operation
            // because the following documents contain either - or *:" followed by each name on its
            // own line.
            String bad = joinWithConjunction(forbiddenCharacters, false);
            StringBuilder b = new StringBuilder();
            b.append("Could not run operation because the following ")
                    .append(badSequenceDocuments.size() > 1 ? "documents contain " : "document contains ")
                    .append(forbiddenCharacters.size() > 1 ? "either " : "a ").append(bad).append(":");
            for (String s : badSequenceDocuments) {
                b.append("\n").append(s);
            }
            throw new DocumentOperationException(b.toString());
        }
        // The caller receives a read-only view and cannot add or remove sequences.
        return Collections.unmodifiableMap(uppercaseSequences);
    }

    static String getUppercaseSequenceIfAllowed(SequenceDocument sequenceDocument, List<Character> forbiddenCharacters) throws DocumentOperationException {
        if(sequenceDocument != null) {
            // The check runs on the uppercased string, so letters must be forbidden in uppercase
            // to match; forbidding 'X' also rejects a sequence containing 'x'.
            String s = sequenceDocument.getSequenceString().toUpperCase();
            for (Character c : forbiddenCharacters) {
                if (s.indexOf(c) != -1) {
                    return null;
                }
            }
            return s;
        }
        throw new DocumentOperationException("Could not load document " + sequenceDocument.getName());
    }

    /**
     * Items are separated by ", " except the last pair, which gets " and " or " or "; e.g. [a, b,
     * c] with useAnd false gives "a, b or c", one item is returned alone and an empty list gives
     * "".
     */
    static String joinWithConjunction(List list, boolean useAnd) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        final int length = list.size();
        for (int i = 0; i < length; i++) {
            String s = list.get(i).toString();
            if (first) {
                first = false;
            } else {
                if (i == length - 1) {
                    out.append(useAnd ? " and " : " or ");
                } else {
                    out.append(", ");
                }
            }
            out.append(s);
        }
        return out.toString();
    }

    public static CompositeProgressListener createCompositeProgressListener(int numOperations, ProgressListener progressListener) {
        // Each sub-operation gets an equal share of the overall progress, e.g. 4 operations get
        // 0.25 each.
        double[] operationProportions = new double[numOperations];
        double proportionPerOperation = 1d / numOperations;
        for (int i = 0; i < operationProportions.length; i++) {
            operationProportions[i] = proportionPerOperation;
        }
        return new CompositeProgressListener(progressListener, operationProportions);
    }

    public static JComponent getCitationText(String applicationName) {
        // Small, italic, centred line whose link comes from getApplicationLinkHtml.
        String text = "<font size=\"-1\"><center><i>Based on the EMBOSS tool " + getApplicationLinkHtml(applicationName) + ".</i></center></font>";

        return EmbossUtilities.createHtmlComponent(text, false);
    }

    public static String getApplicationLinkHtml(String applicationName) {
        // Both the link target and its visible text are built from the application name.
        return "<a href=\"http://emboss.sourceforge.net/apps/release/5.0/emboss/apps/" + applicationName + ".html\">" + applicationName + "</a>";
    }

    public static JComponent createHtmlComponent(String htmlText, boolean emptyBorder) {
        // A transparent, read-only HTML pane; SimpleLinkListener handles clicks on links in the
        // text.
        JEditorPane panel = new GEditorPane("text/html", htmlText);
        panel.setOpaque(false);
        panel.setEditable(false);
        panel.addHyperlinkListener(new SimpleLinkListener());
        // emptyBorder true gives no padding; false adds 5 pixels above and below.
        if (emptyBorder) {
            panel.setBorder(new EmptyBorder(0, 0, 0, 0));
        } else {
            panel.setBorder(new EmptyBorder(5, 0, 5, 0));
        }
        return panel;
    }

    public static List<AnnotatedPluginDocument> createOutputDocuments(AnnotatedPluginDocument inputDocument, List<SequenceDocument> outputSequenceDocuments, String newNameSuffix, boolean produceAminoAcidSequencesOnly, boolean groupConsecutively) throws DocumentOperationException {
        // The output mirrors the input's shape: a sequence input gives one document per output
        // sequence, an alignment gives one alignment of all outputs, and a list gives several
        // lists each as long as the input list.
        PluginDocument doc = inputDocument.getDocumentOrNull();
        if(doc == null) {
            throw new DocumentOperationException("Could not load " + inputDocument.getName());
        }
        if(doc instanceof SequenceDocument) {
            // Names are left as they are in this branch; newNameSuffix is not applied.
            return DocumentUtilities.createAnnotatedPluginDocuments(outputSequenceDocuments);
        }
        else if(doc instanceof SequenceAlignmentDocument) {
            String name = inputDocument.getName();
            if(newNameSuffix != null) {
                name += newNameSuffix;
            }
            return DocumentUtilities.createAnnotatedPluginDocuments(new DefaultAlignmentDocument(outputSequenceDocuments.toArray(new SequenceDocument[outputSequenceDocuments.size()]), null, null, name));
        }
        else if(SequenceListDocument.class.isAssignableFrom(inputDocument.getDocumentClass())) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument)doc;
            // E.g. a list with 2 nucleotide and 1 amino acid sequence gives groups of 1 when
            // produceAminoAcidSequencesOnly is true, or groups of 3 otherwise.
            int numberInEachSequenceList = sequenceListDocument.getAminoAcidSequences().size();
            if(!produceAminoAcidSequencesOnly) {
                numberInEachSequenceList += sequenceListDocument.getNucleotideSequences().size();
            }
            List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>();
            for(List<SequenceDocument> sequenceGroup : splitIntoGroups(outputSequenceDocuments, numberInEachSequenceList, groupConsecutively)) {
                List<NucleotideSequenceDocument> nucleotides = new ArrayList<NucleotideSequenceDocument>();
                List<AminoAcidSequenceDocument> aminoAcids = new ArrayList<AminoAcidSequenceDocument>();

                for(SequenceDocument sequenceDocument : sequenceGroup) {
                    if(sequenceDocument instanceof NucleotideSequenceDocument) {
                        nucleotides.add((NucleotideSequenceDocument)sequenceDocument);
                    }
                    else if(sequenceDocument instanceof AminoAcidSequenceDocument) {
                        aminoAcids.add((AminoAcidSequenceDocument)sequenceDocument);
                    }
                }
                // Each group becomes a list holding both sequence types, and every list gets the
                // same name: the input's name plus the suffix.
                AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(nucleotides, aminoAcids));
                newDocument.setName(inputDocument.getName() + (newNameSuffix == null ? "" : newNameSuffix));
                newDocuments.add(newDocument);
            }
            return newDocuments;
        }
        // Any other document type is rejected with IllegalArgumentException rather than
        // DocumentOperationException.
        throw new IllegalArgumentException("inputDocument must contain either a SequenceDocument, SequenceAlignmentDocument or a SequenceListDocument");
    }

    private static List<List<SequenceDocument>> splitIntoGroups(List<SequenceDocument> allDocuments, int numberInEachGroup, boolean contiguous) {
        List<List<SequenceDocument>> allGroups = new ArrayList<List<SequenceDocument>>();
        // Integer division sets the number of full groups, so sequences beyond the last full group
        // are not placed, e.g. 7 sequences in groups of 3 give 2 groups and the 7th is left out.
        int numberOfLists = allDocuments.size() / numberInEachGroup;
        for(int list = 0; list < numberOfLists; list++) {
            List<SequenceDocument> thisList = new ArrayList<SequenceDocument>();
            allGroups.add(thisList);
            for(int j = 0; j < numberInEachGroup; j++) {
                // Contiguous groups take consecutive runs; otherwise they interleave, e.g. 6
                // sequences in groups of 3 give [0,1,2],[3,4,5] contiguously or [0,2,4],[1,3,5]
                // interleaved.
                int indexToAdd = contiguous ? (list * numberInEachGroup + j) : (list + numberOfLists * j);
                thisList.add(allDocuments.get(indexToAdd));
            }

        }
        return allGroups;
    }
}
