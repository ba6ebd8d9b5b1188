/*
 * Parses the text of a PDB-format structure into per-chain amino acid and nucleotide sequences,
 * and serves them both as a structure document and as a list of sequence documents.
 * setDefaultValues scans the records line by line. COMPND, SOURCE and HEADER lines fill document
 * fields, SEQRES lines build each chain's declared sequence, MODEL lines set the current model,
 * and ATOM lines build each chain's observed sequence one residue at a time. The chains list,
 * identifierToChain and modelsToChains are shared state that createChain and removeChain keep in
 * step; toXML, toHTML and the sequence getters read them later. toXML saves each chain's
 * sequences, offset and annotations, and fromXML restores them, or parses the stored structure
 * text again when no chains were saved.
 */
package com.nordedex.geneious.publicapi.implementations.structure;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

import org.jdom.Element;

/**
 * Chains are shown as HTML with a SEQRES row above an ATOM row, and each chain is also handed out
 * as a sequence document through the SequenceListDocument getters.
 */
public class PdbDocument extends DefaultMolecularStructureDocument implements SequenceListDocument {
    /**
     * Creates a document with no chains; chains appear only after a later setDefaultValues or
     * fromXML call.
     */
    public PdbDocument() {
    }

    /**
     * Record-name prefixes matched with startsWith at the start of each line; PDBcompound and
     * PDBname also serve as the codes of the document fields set in setDefaultValues and listed by
     * getDisplayableFields.
     */
    private final String PDBcompound = "COMPND";
    private final String PDBsource = "SOURCE";
    private final String PDBseq = "SEQRES";
    private final String PDBheader = "HEADER";
    private final String PDBname = "PDBname";

    /**
     * Parses content at once, so an IllegalArgumentException from a malformed ATOM line or an
     * interrupted SEQRES chain escapes the constructor.
     */
    public PdbDocument(String defaultName, Date date, String content) {
        setDefaultValues(defaultName, date, content);
    }

    /**
     * Parses the same way as the three-argument constructor, then assigns the given URN.
     */
    public PdbDocument(String defaultName, Date date, String content, URN urn) {
        setDefaultValues(defaultName, date, content);
        setURN(urn);
    }

    /**
     * Saved chains are appended to whatever chains the document already holds.
     */
    @Override
    public void fromXML(Element root) throws XMLSerializationException {
        // The base fields and structure text are restored first, because the branch with no chains
        // parses getStructure() again.
        super.fromXML(root);

        Element chainsElement = root.getChild("chains");

        if (chainsElement == null) {
            // No chains were serialized, so rebuild them by parsing the structure again.
            PdbDocument hack;
            try {
                // The placeholder name and current date only feed the temporary document's base
                // fields; only its chains list is kept.
                hack = new PdbDocument("name", new Date(), getStructure());
            } catch (IllegalArgumentException e) {
                // Parse errors from the temporary document are rethrown unchecked, with an
                // XMLSerializationException carrying the same message as the cause.
                throw new RuntimeException(e.getMessage(), new XMLSerializationException(e.getMessage()));
            }
            chains = hack.chains;
        } else {
            for (Object child : chainsElement.getChildren()) {
                Element chainElement = (Element) child;
                String chainString = chainElement.getChildText("identifier");
                // "no chain" is the marker toXML writes for a null identifier; any other text
                // contributes only its first character.
                Character identifier = chainString.equals("no chain") ? null : chainString.charAt(0);

                // getChildText gives null when toXML left the element out for a null model
                // identifier, so a null model comes back as null.
                String modelIdentifier = chainElement.getChildText("modelIdentifier");
                // Any text other than "amino acid" maps to nucleotide, matching the two values
                // toXML writes.
                SequenceType sequenceType = chainElement.getChildText("sequenceType").equals("amino acid") ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
                int offset = Integer.valueOf(chainElement.getChildText("offset"));

                Chain chain = new Chain(modelIdentifier, identifier, sequenceType, chainElement.getChildText("atomSequence"), offset);

                String sequenceFromSeqres = chainElement.getChildText("seqresSequence");
                // The stored SEQRES text was already padded to the ATOM length in toXML, so it is
                // appended as-is, with no type check.
                chain.addToSequenceFromSeqres(sequenceFromSeqres);
                // Position (from 1) of the first non-gap character in the SEQRES sequence
                CharSequence withoutGaps = SequenceUtilities.removeGaps(sequenceFromSeqres);
                // For "--MKV" the gap-free text is "MKV", indexOf('M') is 2 and firstNonGap
                // becomes 3; an empty or all-gap string gives -1, which later suppresses the
                // numbering annotation.
                chain.firstNonGap = withoutGaps.length() == 0 ? -1 : 1 + sequenceFromSeqres.indexOf(withoutGaps.charAt(0));
                // Copied into a new mutable list because the sequence document built later adds to
                // this list and replaces its entries.
                chain.annotations = new ArrayList<SequenceAnnotation>(DefaultSequenceDocument.annotationsFromXML(chainElement.getChild("annotations")));
                chains.add(chain);
                // Registering the key lets later lookups by chain and model find this chain, as
                // createChain does during parsing.
                identifierToChain.put(chainAndModelKey(identifier, modelIdentifier), chain);
            }
        }
    }

    /**
     * Each chain becomes one chain element holding identifier, optional model, type, both
     * sequences, offset and annotations, the layout fromXML reads back.
     */
    @Override
    public Element toXML() {
        Element root = super.toXML();

        Element chainsElement = new Element("chains");
        for (Chain chain : chains) {
            // Pads the SEQRES sequence to the length of the ATOM sequence if needed
            chain.getSequenceFromSeqres();

            // The getSequenceFromSeqres call above also runs getSequenceFromAtom, which pads the
            // ATOM text to the SEQRES length, so both saved strings end up the same length.
            Element chainElement = new Element("chain");

            Element identifierElement = new Element("identifier");
            // A null identifier is written as "no chain", which fromXML turns back into null.
            identifierElement.setText(chain.identifier == null ? "no chain" : chain.identifier.toString());
            chainElement.addContent(identifierElement);

            // Left out for a null model so that fromXML's getChildText yields null again.
            if (chain.modelIdentifier != null) {
                Element modelIdentifierElement = new Element("modelIdentifier");
                modelIdentifierElement.setText(chain.modelIdentifier);
                chainElement.addContent(modelIdentifierElement);
            }

            Element sequenceTypeElement = new Element("sequenceType");
            // Any type other than AMINO_ACID, including a type that was never set, is saved as
            // nucleotide.
            String sequenceType = chain.sequenceType == SequenceType.AMINO_ACID ? "amino acid" : "nucleotide";
            sequenceTypeElement.setText(sequenceType);
            chainElement.addContent(sequenceTypeElement);

            Element atomSequenceElement = new Element("atomSequence");
            atomSequenceElement.setText(chain.sequenceFromAtom.toString());
            chainElement.addContent(atomSequenceElement);

            Element seqresSequenceElement = new Element("seqresSequence");
            seqresSequenceElement.setText(chain.sequenceFromSeqres.toString());
            chainElement.addContent(seqresSequenceElement);

            Element offsetElement = new Element("offset");
            offsetElement.setText("" + chain.offset);
            chainElement.addContent(offsetElement);

            // These annotations include any numbering annotation a sequence document added, since
            // that document shares this list.
            chainElement.addContent(DefaultSequenceDocument.sequenceAnnotationsToXML("annotations", chain.annotations));
            chainsElement.addContent(chainElement);
        }
        root.addContent(chainsElement);

        return root;
    }

    /**
     * Chains and fields found here are added to whatever the document already holds.
     */
    @Override
    public void setDefaultValues(String defaultName, Date date, String content) {
        super.setDefaultValues(defaultName, date, content);

        // run sequence extractor
        String[] lines = content.split("\\n");
        // compund joins every COMPND continuation, each trimmed and prefixed by one space, and is
        // trimmed once more at the end; organism stays null until a SOURCE line names one.
        String compund = "", organism = null;
        // Null until a MODEL line carries an identifier; chains created before that are keyed with
        // a null model.
        String currentModelIdentifier = null;
        // Becomes true when a MODEL line arrives while a model identifier is already current.
        boolean multipleModels = false;
        // Last residue seen in ATOM records; further ATOM lines for the same residue number and
        // chain are skipped, so each residue adds one state.
        ResiduePosition previousResiduePosition = null;

        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];

            if (line.startsWith(PDBcompound))
                compund += " " + line.substring(PDBcompound.length()).trim();

            else if (line.startsWith(PDBsource)) {
                line = line.substring(PDBsource.length()).trim();
                // ORGANISM_SCIENTIFIC is searched on every SOURCE line and replaces any earlier
                // value; ORGANISM_COMMON is used only while no organism has been found yet.
                int o = line.indexOf("ORGANISM_SCIENTIFIC:");
                if (o < 0 && organism == null)
                    o = line.indexOf("ORGANISM_COMMON:");
                if (o >= 0) {
                    // The value runs from just past the colon to the next semicolon, or to the end
                    // of the line when no semicolon follows.
                    int e = line.indexOf(';', o);
                    if (e < 0)
                        e = line.length();
                    o = line.indexOf(':', o) + 1;
                    organism = line.substring(o, e);
                }

            } else if (line.startsWith(PDBseq)) {
                // Column 12 of a SEQRES record holds the chain identifier.
                Character chainIdentifier = CHAIN_IDENTIFIER_FIELD_IN_SEQRES.extractFromLine(line);
                // Chains are keyed by identifier plus current model, so the same letter under
                // another model is a separate chain.
                boolean isNewChain = identifierToChain.get(chainAndModelKey(chainIdentifier, currentModelIdentifier)) == null;
                // In the usual layout the serial number ends at column 10, indexOf finds the space
                // at 0-based index 8 and the count is 0; if the first space is at index 11 the
                // count is 3 and the offset 1, shifting every residue-name column one place right;
                // with no space found, indexOf gives -1 and the offset stays 0.
                int charactersInSerialNumber = line.indexOf(" ", SEQRES_SERIAL_NUMBER_START - 1) - SEQRES_SERIAL_NUMBER_START + 1;
                int offset = Math.max(charactersInSerialNumber - 2, 0);
                Chain chain;
                if (isNewChain) {
                    // A new key whose identifier already belongs to some chain means that
                    // identifier's records were interrupted, so parsing stops with an exception.
                    if (getAllChainIdentifiers().contains(chainIdentifier)) {
                        Character previousChainIdentifier = chains.get(chains.size() - 1).identifier;
                        throw new IllegalArgumentException("Chain lines out of order: this line is from chain " + chainIdentifier
                                + ", which we have already encountered, but the previous line was from chain " + previousChainIdentifier);
                    }
                    chain = createChain(currentModelIdentifier, chainIdentifier);
                } else {
                    // A continuation line appends to the most recently created chain.
                    chain = chains.get(chains.size() - 1);
                }

                int nameFieldStartIndex = 20;
                // Residue names sit in columns 20-22, 24-26 and so on, four apart; with all 70
                // columns the last start is 68 (68 + 2 = 70), giving the 13 names of a full SEQRES
                // line, while trailing blanks on a short last line end the loop early.
                int maxNameFieldEndIndex = line.substring(0, Math.min(line.length(),70)).trim().length();  // Field ends at character 70, but line may be shorter
                while (nameFieldStartIndex + 2 <= maxNameFieldEndIndex) {
                    ResidueNameField residueNameField = new ResidueNameField(nameFieldStartIndex, nameFieldStartIndex + 2);
                    // getState tries three-letter amino acid codes, then one-letter nucleotide
                    // names; any other name, such as a two-letter one, gives null.
                    State state = getState(line, residueNameField, offset);
                    if (state == null) {
                        // Nonstandard residue, capture it as an annotation
                        String tla = residueNameField.extractFromLine(line, offset);
                        // An unknown state holds the residue's place so SEQRES positions stay
                        // aligned, while the name itself is kept as an annotation.
                        chain.addNonstandardResidue(tla);
                    } else {
                        chain.addToSequenceFromSeqres(state);
                    }

                    nameFieldStartIndex += 4;
                }

            } else if (line.startsWith(PDBheader)) {
                // After splitting on whitespace, the last token is checked as the PDB ID code and
                // the second-to-last is tried as a dd-MMM-yy date, with parse failures ignored.
                String[] tokens = line.split("\\s+");
                int n = tokens.length;
                // Only a last token of exactly four characters is taken as the PDB name, so a
                // HEADER line without an ID code leaves the field unset.
                if (tokens[n - 1].length() == 4)
                    setFieldValue(PDBname, tokens[n - 1]);
                if (n > 1) {
                    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
                    try {
                        date = format.parse(tokens[n - 2]);
                    } catch (ParseException e) {
                    }
                }

            } else if (line.startsWith("MODEL")) {
                // The first MODEL line leaves this false, and any MODEL line after one that set an
                // identifier makes it true.
                multipleModels = currentModelIdentifier != null;
                String modelIdentifier = line.substring("MODEL".length()).trim();
                if (!"".equals(modelIdentifier)) {
                    // Only the first whitespace-separated token is used; a bare MODEL line keeps
                    // the previous identifier.
                    currentModelIdentifier = modelIdentifier.split("\\s+")[0];
                    if (currentModelIdentifier.equals("")) {
                        currentModelIdentifier = null;
                    }
                }

            } else if (line.startsWith("ATOM")) {
                try {
                    // Column 22 gives the chain and columns 23-26 the residue number; a
                    // non-numeric number throws IllegalArgumentException, which is rethrown below
                    // with the line index.
                    ResiduePosition residuePosition = getResiduePosition(line, currentModelIdentifier);
                    // A new residue starts whenever the number or chain differs from the previous
                    // ATOM line; for example, eight ATOM lines for residue 5 of chain A add one
                    // state.
                    if (!residuePosition.equals(previousResiduePosition)) {
                        // The residue name comes from columns 18-20 with no column shift; a null
                        // state is later written as '?' in the ATOM sequence.
                        State state = getState(line, RESIDUE_NAME_FIELD_IN_ATOM, 0);
                        Chain chain = identifierToChain.get(chainAndModelKey(residuePosition.chainIdentifier, currentModelIdentifier));
                        if (chain == null) {
                            // No sequence was specified for this chain, so create it here.
                            chain = createChain(currentModelIdentifier, residuePosition.chainIdentifier);
                        }
                        // Runs only when the chain letter changes between consecutive residues and
                        // the new letter is not blank.
                        if (previousResiduePosition != null && residuePosition.chainIdentifier != null &&
                                !residuePosition.chainIdentifier.equals(previousResiduePosition.chainIdentifier)) {
                            // When the new chain's first residue number is larger than the last
                            // one seen, that number becomes the chain's offset, so
                            // setStateFromAtom places it at position 1.
                            if (residuePosition.residueSequenceNumber > previousResiduePosition.residueSequenceNumber) {
                                // Without SEQRES records, we have no way of knowing the true offset - the first ATOM record
                                // is potentially missing residues at the start.  So all we can do is assume and hope
                                // that the first ATOM record is residue 1.
                                chain.setOffset(residuePosition.residueSequenceNumber);
                                Chain previousChain = identifierToChain.get(chainAndModelKey(residuePosition.chainIdentifier, currentModelIdentifier));
                                if (residuePosition.residueSequenceNumber - previousResiduePosition.residueSequenceNumber > 1) {
                                    State gapState = getGapStateFromSequenceType(previousChain.sequenceType);
                                    previousChain.setStateFromAtom(gapState, residuePosition.residueSequenceNumber - 1);
                                }
                            } else if (residuePosition.residueSequenceNumber < 1) {
                                // A first residue numbered below 1, such as -2, also becomes the
                                // offset, so residue -2 maps to position 1 and residue 0 to
                                // position 3.
                                chain.setOffset(residuePosition.residueSequenceNumber);
                            }
                        }
                        // setStateFromAtom pads with gaps up to the residue's position, so residue
                        // numbers that never appear become gaps in the ATOM sequence.
                        chain.setStateFromAtom(state, residuePosition.residueSequenceNumber);
                        previousResiduePosition = residuePosition;
                    }
                } catch (IllegalArgumentException e) {
                    // i is the 0-based index into lines.
                    throw new IllegalArgumentException("Invalid file format on line " + i + " of file: " + e.getMessage(),
                            e);
                }
            }
        }

        // Iterates over a copy because removeChain edits chains; a chain is dropped when neither
        // its SEQRES text nor its ATOM text has a non-gap character.
        for (Chain c : new ArrayList<Chain>(chains)) {
            if (c.getSequenceForDocument().length() == 0) {
                removeChain(c);
            }
        }

        // Model handling applies only when some MODEL line carried an identifier.
        if(currentModelIdentifier != null) {
            if(multipleModels && allModelsHaveSameChains()) {
                // Copying the entries lets the loop remove map entries without disturbing the
                // iteration; the copy is a HashSet, so the model kept is whichever its iterator
                // returns first, not necessarily the first in the file.
                Set<Map.Entry<String, List<Chain>>> entrySet = new HashSet<Map.Entry<String, List<Chain>>>(modelsToChains.entrySet());
                Iterator<Map.Entry<String, List<Chain>>> i = entrySet.iterator();
                //keep the chains of one model and discard the others
                i.next();                
                while(i.hasNext()) {
                    Map.Entry<String, List<Chain>> modelToChains = i.next();
                    for(Chain c : new ArrayList<Chain>(modelToChains.getValue())) {
                        removeChain(c);
                    }
                    modelsToChains.remove(modelToChains.getKey());
                }
                // After collapsing to one model the chains count as single-model, so the block
                // below clears their model identifiers.
                multipleModels = false;
            }

            // Clearing the model identifier drops the "Model ..." prefix from getSequenceName;
            // when models differ, every chain keeps its model in its name, for example "Model 2
            // Chain A".
            if(!multipleModels) {
                for(Chain c : chains) {
                    c.modelIdentifier = null;
                }
            }
        }

        // Compound and organism fields are set only when found, so getDisplayableFields lists them
        // only then.
        if (compund.length() > 0)
            setFieldValue(PDBcompound, compund.trim());
        if (organism != null)
            setFieldValue(DocumentField.ORGANISM_FIELD.getCode(), organism);
    }

    /**
     * Keeps chains and modelsToChains in step; it must run while modelIdentifier still holds the
     * value the chain was filed under, because that value is the modelsToChains key.
     */
    private void removeChain(Chain c) {
        chains.remove(c);
        modelsToChains.get(c.modelIdentifier).remove(c);
    }

    /**
     * Compares models position by position in chain creation order: each must hold the same number
     * of chains, and each pair must match in identifier, sequence type and gap-free sequence; no
     * models gives false, a single model gives true.
     */
    private boolean allModelsHaveSameChains() {
        Iterator<List<Chain>> i = modelsToChains.values().iterator();
        if(!i.hasNext()) {
            return false;
        }

        List<Chain> chainsInFirstModel = i.next();
        while(i.hasNext()) {
            List<Chain> chainsInThisModel = i.next();
            if(chainsInFirstModel.size() != chainsInThisModel.size()) {
                return false;
            }

            for(int j = 0; j < chainsInFirstModel.size(); j++) {
                Chain c1 = chainsInFirstModel.get(j);
                Chain c2 = chainsInThisModel.get(j);

                if(c1.identifier != c2.identifier) {
                    return false;
                }
                if(c1.sequenceType != c2.sequenceType) {
                    return false;
                }
                if(!c1.getSequenceForDocument().equals(c2.getSequenceForDocument())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Chains grouped by the model identifier that was current when they were created, in
     * first-seen order; chains made before any MODEL line sit under the null key.
     */
    Map<String, List<Chain>> modelsToChains = new LinkedHashMap<String, List<Chain>>();
    /**
     * Registers a new chain in all three lookups at once; its sequence type stays unset until the
     * first residue state is added.
     */
    private Chain createChain(String currentModelIdentifier, Character chainIdentifier) {
        Chain chain = new Chain(currentModelIdentifier, chainIdentifier);

        List<Chain> chainsForCurrentModel = modelsToChains.get(currentModelIdentifier);
        if(chainsForCurrentModel == null) {
            chainsForCurrentModel = new ArrayList<Chain>();
            modelsToChains.put(currentModelIdentifier, chainsForCurrentModel);
        }

        chainsForCurrentModel.add(chain);
        chains.add(chain);
        identifierToChain.put(chainAndModelKey(chainIdentifier, currentModelIdentifier), chain);
        return chain;
    }

    /**
     * Plain concatenation, so chain 'A' in model "2" gives "A2", and a null chain or model
     * contributes the text "null".
     */
    private String chainAndModelKey(Character chain, String model) {
        return "" + chain + model;
    }

    /**
     * Describes a fixed-column field of a PDB record with 1-based inclusive columns; the
     * constructor rejects zero or negative starts, an end before the start and an empty
     * description.
     */
    private static abstract class Field<T> {
        final int firstIndex, lastIndex;   // Start at 1
        final String description;

        Field(String description, int firstIndex, int lastIndex) {
            if (firstIndex == 0) {
                throw new IllegalArgumentException("Indices in PDB document field count from 1");
            } else if (firstIndex < 0) {
                throw new IllegalArgumentException("Indices in PDB document field must be greater than 0");
            } else if (lastIndex < firstIndex) {
                throw new IllegalArgumentException("Last index in PDB document field must be greater than or equal to first index, but got " +
                        lastIndex + " < " + firstIndex);
            } else if (description == null || "".equals(description)) {
                throw new IllegalArgumentException("Description must be non-empty");
            }
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
            this.description = description;
        }

        /**
         * Converts to 0-based substring bounds and clips at the line end, so a line that stops
         * partway into the field yields its trimmed prefix; a line ending before the first column
         * throws. Columns 23-26 read line.substring(22, 26).
         */
        protected String getTokenFromLine(String line) throws IllegalArgumentException {
            if (line.length() < firstIndex) {
                throw new IllegalArgumentException("Expected token representing " + description + " at " + indicesToString() + " but line had only " +
                        line.length() + " characters");
            }
            return line.substring(firstIndex - 1, Math.min(lastIndex, line.length())).trim();
        }

        /*
         * Subclasses should override to do actual extraction and type checking
         */
        abstract T extractFromLine(String line) throws IllegalArgumentException;

        public String indicesToString() {
            return "characters " + firstIndex + " to " + lastIndex;
        }

        @Override
        public String toString() {
            return description + " at " + indicesToString();
        }
    }

    /**
     * Columns 23-26 are trimmed before parsing, so a right-aligned "  42" gives 42.
     */
    private static final Field<Integer> RESIDUE_SEQUENCE_NUMBER_FIELD = new Field<Integer>("residue sequence number", 23, 26) {
        @Override
        Integer extractFromLine(String line) throws IllegalArgumentException {
            String token = getTokenFromLine(line);
            try {
                return Integer.valueOf(token);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Expected integer representing " + description + " between characters " +
                        firstIndex + " and " + lastIndex + " but found \"" + token + "\"");
            }
        }
    };

    /*
     * The field at this position in the line is a single-character code designating a "chain": a polypeptide or
     * nucleic acid strand with an identified sequence. A line may contain no chain identifier at this position,
     * indicated by whitespace. In that case, this method will return null.
     */
    private static final Field<Character> CHAIN_IDENTIFIER_FIELD_IN_ATOM = new ChainIdentifierField(22, 22);
    /**
     * The chain identifier is column 12 in SEQRES records and column 22 in ATOM records.
     */
    private static final Field<Character> CHAIN_IDENTIFIER_FIELD_IN_SEQRES = new ChainIdentifierField(12, 12);
    private static class ChainIdentifierField extends Field<Character> {
        ChainIdentifierField(int firstIndex, int lastIndex) {
            super("chain identifier", firstIndex, lastIndex);
        }

        @Override
        Character extractFromLine(String line) throws IllegalArgumentException {
            String token = getTokenFromLine(line);
            return "".equals(token) ? null : token.charAt(0);
        }
    }

    /*
     * Residue name in ATOM records
     */
    private static final ResidueNameField RESIDUE_NAME_FIELD_IN_ATOM = new ResidueNameField(18, 20) {
        @Override
        String extractFromLine(String line) throws IllegalArgumentException {
            String token = getTokenFromLine(line);
            if ("".equals(token)) {
                throw new IllegalArgumentException("Expected token representing " + description + " at " + indicesToString() +
                        " but there was only whitespace at that position");
            }
            return token;
        }
    };
    /**
     * Three-column residue name; the offset overloads shift both ends right by the SEQRES
     * serial-number overflow worked out in setDefaultValues, and a blank name throws.
     */
    private static class ResidueNameField extends Field<String> {
        ResidueNameField(int firstIndex, int lastIndex) {
            super("residue name", firstIndex, lastIndex);
        }

        @Override
        String extractFromLine(String line) throws IllegalArgumentException {
            String token = getTokenFromLine(line);
            if ("".equals(token)) {
                throw new IllegalArgumentException("Expected token representing " + description + " at " + indicesToString() +
                        " but there was only whitespace at that position");
            }
            return token;
        }

        String extractFromLine(String line, int offset) throws IllegalArgumentException {
            String token = getTokenFromLine(line, offset);
            if ("".equals(token)) {
                throw new IllegalArgumentException("Expected token representing " + description + " at " + indicesToString() +
                        " but there was only whitespace at that position");
            }
            return token;
        }

        /**
         * With offset 1, the field 20-22 reads line.substring(20, 23), one column further right
         * than with no shift.
         */
        protected String getTokenFromLine(String line, int offset) throws IllegalArgumentException {
            if (line.length() < firstIndex + offset) {
                throw new IllegalArgumentException("Expected token representing " + description + " at characters " + (firstIndex + offset) + " to " +
                        (lastIndex + offset) + " but line had only " + line.length() + " characters");
            }
            return line.substring(firstIndex + offset - 1, Math.min(lastIndex + offset, line.length())).trim();
        }
    }

    /**
     * Identifies one residue in ATOM records by residue number and chain; setDefaultValues
     * compares consecutive positions with equals to find where a new residue starts.
     */
    private class ResiduePosition {
        private final int residueSequenceNumber;
        private final Character chainIdentifier;

        ResiduePosition(int residueSequenceNumber, Character chainIdentifier) {
            this.residueSequenceNumber = residueSequenceNumber;
            this.chainIdentifier = chainIdentifier;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ResiduePosition)) {
                return false;
            }
            ResiduePosition residuePosition = (ResiduePosition) obj;
            return residueSequenceNumber == residuePosition.residueSequenceNumber &&
                    chainIdentifier == residuePosition.chainIdentifier;
        }

        @Override
        public int hashCode() {
            return residueSequenceNumber + 17 * chainIdentifier.hashCode();
        }
    }

    /**
     * A line too short to reach column 22 also throws, before the residue number is read.
     */
    private ResiduePosition getResiduePosition(String atomLine, String modelIdentifier) throws IllegalArgumentException {
        /*
         * This can throw an IllegalArgumentException if one of the fields has the wrong data type
         */
        Character chain = CHAIN_IDENTIFIER_FIELD_IN_ATOM.extractFromLine(atomLine);
        int residueSequenceNumber = RESIDUE_SEQUENCE_NUMBER_FIELD.extractFromLine(atomLine);

        return new ResiduePosition(residueSequenceNumber, chain);
    }


    /**
     * Accumulates one chain's sequences: sequenceFromAtom holds one code per residue position from
     * ATOM records and sequenceFromSeqres the declared residues, and the getters pad whichever is
     * shorter so both read back at the same length.
     */
    private class Chain {
        private String modelIdentifier;
        final Character identifier;
        SequenceType sequenceType;
        private StringBuilder sequenceFromAtom = new StringBuilder();
        private StringBuilder sequenceFromSeqres = new StringBuilder();
        /**
         * Residue number that maps to position 1 of sequenceFromAtom; it starts at 1 and setOffset
         * changes it once.
         */
        private int offset = 1;
        /**
         * 1-based position of the first residue placed from ATOM records, or after fromXML of the
         * first non-gap SEQRES character; -1 means none.
         */
        private int firstNonGap = -1;
        private List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        /**
         * Created on the first call to asNucleotideSequenceDocument or asAminoAcidSequenceDocument
         * and returned on every later call.
         */
        private SequenceDocument sequenceDocument;

        Chain(String modelIdentifier, Character identifier) {
            this.modelIdentifier = modelIdentifier;
            this.identifier = identifier;
        }

        /**
         * Used by fromXML; the assertion expects non-empty ATOM text, and the caller fills
         * sequenceFromSeqres and firstNonGap afterwards.
         */
        Chain(String modelIdentifier, Character identifier, SequenceType sequenceType, String sequenceFromAtom, int offset) {
            this.sequenceType = sequenceType;
            this.modelIdentifier = modelIdentifier;
            this.identifier = identifier;
            assert sequenceFromAtom.length() != 0;
            this.sequenceFromAtom.append(sequenceFromAtom);
            this.offset = offset;
        }

        /**
         * Length after padding, which toHTML and appendLine use for both rows.
         */
        int getLength() {
            return getSequenceFromSeqres().length();
        }

        /**
         * With ATOM text "--AB", firstNonGap 3 and no SEQRES residues, the result is two gaps,
         * nothing from SEQRES, then two more gaps, length 4; when SEQRES is at least as long as
         * ATOM nothing changes.
         */
        String getSequenceFromSeqres() {
            if (sequenceFromSeqres.length() < getSequenceFromAtom().length()) {
                // Must be a PDB with no SEQRES field.
                StringBuilder newSeqresBuilder = new StringBuilder();
                State gapState = getGapStateFromSequenceType(sequenceType);
                // Leading gaps move existing SEQRES residues to where ATOM data starts; with
                // firstNonGap -1 none are added.
                for (int i = 0; i < firstNonGap - 1; i++) {
                    newSeqresBuilder.append(gapState);
                }
                newSeqresBuilder.append(sequenceFromSeqres);
                while (newSeqresBuilder.length() < getSequenceFromAtom().length()) {
                    newSeqresBuilder.append(gapState);
                }
                sequenceFromSeqres = newSeqresBuilder;
            }
            return sequenceFromSeqres.toString();
        }

        String getSequenceFromAtom() {
            while (sequenceFromAtom.length() < sequenceFromSeqres.length()) {
                sequenceFromAtom.append(AminoAcids.getGapState().getName().charAt(0));
            }
            return sequenceFromAtom.toString();
        }

        /**
         * Turns a residue number into a 1-based position: with offset 1, residue 5 goes to
         * position 5 after positions 1-4 are filled with gaps; with offset -2, residue 0 goes to
         * position 3. The assertion requires the position to be at least the current length.
         */
        void setStateFromAtom(State state, int index) {
            // The first non-null state fixes the sequence type; unrecognised residues leave it
            // unset.
            if (sequenceType == null && state != null) {
                sequenceType = getSequenceTypeOfState(state);
            }

            index = index - offset + 1;
            assert index >= sequenceFromAtom.length();
            while (sequenceFromAtom.length() < index - 1) {
                sequenceFromAtom.append(AminoAcids.getGapState().getCode().charAt(0));
            }
            // Only the first residue placed sets firstNonGap.
            if (firstNonGap == -1) {
                firstNonGap = index;
            }
            // A residue whose name matched no state is written as '?'.
            sequenceFromAtom.append(state == null ? "?" : state.getCode().charAt(0));
        }

        /**
         * Appends raw text without setting the sequence type; fromXML uses it, as does
         * addNonstandardResidue for the unknown-state code.
         */
        void addToSequenceFromSeqres(String add) {
            sequenceFromSeqres.append(add);
        }

        /**
         * Fixes the sequence type from the first SEQRES state if it is still unset, then appends
         * the state's full code.
         */
        void addToSequenceFromSeqres(State state) {
            if (sequenceType == null) {
                sequenceType = getSequenceTypeOfState(state);
            }
            sequenceFromSeqres.append(state.getCode());
        }

        /**
         * The assertion expects the default offset, so the offset is changed at most once per
         * chain.
         */
        void setOffset(int offset) {
            assert this.offset == 1;
            this.offset = offset;
        }

        /**
         * Returns null for any chain whose type is not nucleotide, including an unset type, so
         * each chain appears in at most one of the two lists.
         */
        NucleotideSequenceDocument asNucleotideSequenceDocument() {
            if (SequenceType.NUCLEOTIDE.equals(sequenceType)) {
                if (sequenceDocument == null) {
                    String name = getSequenceName();
                    sequenceDocument = new PdbNucleotideSequenceWithEditableAnnotations(name, getSequenceForDocument(), firstNonGap, annotations);
                }
                return (NucleotideSequenceDocument) sequenceDocument;
            }
            return null;
        }

        /**
         * Amino acid counterpart; it shares the cached sequenceDocument field with the nucleotide
         * method.
         */
        AminoAcidSequenceDocument asAminoAcidSequenceDocument() {
            if (SequenceType.AMINO_ACID.equals(sequenceType)) {
                if (sequenceDocument == null) {
                    sequenceDocument = new PdbAminoAcidSequenceWithEditableAnnotations(getSequenceName(), getSequenceForDocument(), firstNonGap, annotations);
                }
                return (AminoAcidSequenceDocument) sequenceDocument;
            }
            return null;
        }

        /**
         * Gives for example "Chain A", "Chain " for a null identifier, or "Model 2 Chain A" while
         * a model identifier is still set.
         */
        private String getSequenceName() {
            String name = "Chain " + (identifier == null ? "" : identifier);
            if (modelIdentifier != null) {
                name = "Model " + modelIdentifier + " " + name;
            }
            return name;
        }

        /**
         * Prefers the declared SEQRES residues; only a chain with no non-gap SEQRES character
         * falls back to its ATOM residues, and gaps are stripped either way.
         */
        private CharSequence getSequenceForDocument() {
            CharSequence sequenceFromSeqres = SequenceUtilities.removeGaps(getSequenceFromSeqres());
            if (sequenceFromSeqres.length() == 0) {
                return SequenceUtilities.removeGaps(getSequenceFromAtom());
            } else {
                return sequenceFromSeqres;
            }
        }

        /**
         * While the type is unset the amino acid unknown state is used. The annotation covers the
         * builder length after appending, so with a one-character code the third residue of a
         * chain gets the interval 3 to 3.
         */
        void addNonstandardResidue(String tla) {
            addToSequenceFromSeqres(getUnknownStateFromSequenceType(sequenceType).getCode());
            int position = sequenceFromSeqres.length();
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(position, position);
            annotations.add(new SequenceAnnotation(tla, "Nonstandard Residue", interval));
        }

        private State getUnknownStateFromSequenceType(SequenceType sequenceType) {
            return sequenceType == SequenceType.NUCLEOTIDE ? Nucleotides.UNKNOWN_STATE : AminoAcids.UNKNOWN_STATE;
        }
    }

    /**
     * Lets a nucleotide chain be returned as a NucleotideSequenceDocument; all behaviour comes
     * from the shared base class.
     */
    private class PdbNucleotideSequenceWithEditableAnnotations extends PdbSequenceWithEditableAnnotations implements NucleotideSequenceDocument {

        PdbNucleotideSequenceWithEditableAnnotations(String name, CharSequence sequence, int firstNonGap, List<SequenceAnnotation> annotations) {
            super(name, sequence, firstNonGap, annotations);
        }

    }
    private class PdbAminoAcidSequenceWithEditableAnnotations extends PdbSequenceWithEditableAnnotations implements AminoAcidSequenceDocument {

        PdbAminoAcidSequenceWithEditableAnnotations(String name, CharSequence sequence, int firstNonGap, List<SequenceAnnotation> annotations) {
            super(name, sequence, firstNonGap, annotations);
        }
    }
    /**
     * Sequence view of one chain whose annotation list is the chain's own list, so setAnnotations
     * and the added numbering annotation change what toXML later saves.
     */
    private abstract class PdbSequenceWithEditableAnnotations extends AbstractPluginDocument implements SequenceDocumentWithEditableAnnotations {
        private final String name;
        private final CharSequence sequence;
        private final List<SequenceAnnotation> annotations;

        PdbSequenceWithEditableAnnotations(String name, CharSequence sequence, int firstNonGap,
                                           List<SequenceAnnotation> annotations) {
            this.name = name;
            this.sequence = SequenceUtilities.removeGaps(sequence);
            this.annotations = annotations;
            // A list that already holds an "extracted region" annotation, such as one restored by
            // fromXML, gets no second numbering annotation.
            if (!hasNumberingAnnotation()) {
                SequenceAnnotation numberingAnnotation = getNumberingAnnotation(firstNonGap);
                if (numberingAnnotation != null) {
                    this.annotations.add(numberingAnnotation);
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return "";
        }

        public String toHTML() {
            return SequenceUtilities.toHTMLFragment(this, null);
        }

        public String getSequenceString() {
            return sequence.toString();
        }

        public int getSequenceLength() {
            return sequence.length();
        }

        public SequenceCharSequence getCharSequence() {
            return SequenceCharSequence.valueOf(sequence);
        }

        public List<SequenceAnnotation> getSequenceAnnotations() {
            return annotations;
        }

        private boolean hasNumberingAnnotation() {
            for (SequenceAnnotation annotation : annotations) {
                if ("extracted region".equals(annotation.getType())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * With firstNonGap 5 and a 100-residue sequence, the annotation spans 1 to 100 and its
         * qualifier records the interval 5 to 104, tying document positions to the chain's own
         * numbering; -1 yields no annotation.
         */
        private SequenceAnnotation getNumberingAnnotation(int firstNonGap) {
            if (firstNonGap == -1) {
                return null;
            }
            SequenceAnnotationInterval newNumberingInterval =
                    new SequenceAnnotationInterval(firstNonGap, firstNonGap + sequence.length() - 1);
            SequenceAnnotation numberingAnnotation =
                    new SequenceAnnotation("Modified Numbering " + newNumberingInterval.toString(), "extracted region");
            numberingAnnotation.addInterval(1, sequence.length());
            numberingAnnotation.addQualifier("Extracted interval", newNumberingInterval.toString());
            return numberingAnnotation;
        }

        public boolean isCircular() {
            return false;
        }

        /**
         * Replaces the contents in place rather than swapping the list, so the chain keeps seeing
         * the same list object.
         */
        public void setAnnotations(List<SequenceAnnotation> annotations) {
            this.annotations.clear();
            this.annotations.addAll(annotations);
        }
    }

    /**
     * All chains in creation order; toXML, toHTML and the sequence getters walk this order.
     */
    private List<Chain> chains = new ArrayList<Chain>();
    /**
     * Looked up with chainAndModelKey to decide whether a SEQRES or ATOM line belongs to a chain
     * that already exists.
     */
    private Map<String, Chain> identifierToChain = new HashMap<String, Chain>();
    private static final int SEQRES_SERIAL_NUMBER_START = 9;  // Column where the SEQRES serial number starts
    /**
     * Identifiers of the chains in every model, with duplicates and null kept; only the
     * interrupted-SEQRES check reads it.
     */
    private List<Character> getAllChainIdentifiers() {
        List<Character> allChainIdentifiers = new ArrayList<Character>();
        for (Chain chain : chains) {
            allChainIdentifiers.add(chain.identifier);
        }
        return allChainIdentifiers;
    }

    /**
     * Any type other than nucleotide, including null, gets the amino acid gap state.
     */
    private static State getGapStateFromSequenceType(SequenceType sequenceType) {
        return sequenceType == SequenceType.NUCLEOTIDE ? Nucleotides.GAP_STATE : AminoAcids.GAP_STATE;
    }

    /**
     * Throws IllegalArgumentException for null or for a state that belongs to neither alphabet.
     */
    private static SequenceType getSequenceTypeOfState(State state) {
        if (state == null) {
            throw new IllegalArgumentException("state is null");
        } else if (state instanceof AminoAcidState) {
            return SequenceType.AMINO_ACID;
        } else if (state instanceof NucleotideState) {
            return SequenceType.NUCLEOTIDE;
        }
        throw new IllegalArgumentException("Unknown state");
    }

    /**
     * Amino acid triplets are matched after upper-casing; a one-character name goes to
     * Nucleotides.getState; names of any other length that are not in the triplet table give null.
     */
    private static State getState(String atomLine, ResidueNameField field, int offset) {
        String residueName = field.extractFromLine(atomLine, offset);
        AminoAcidState aminoAcidState = tripletCodes.get(residueName.toUpperCase());
        if (aminoAcidState != null) {
            return aminoAcidState;
        }

        if (residueName.length() == 1) {
            return Nucleotides.getState(residueName);
        }

        return null;
    }

    /*
     * Map of three letter codes to amino acid states
     */
    private static Map<String, AminoAcidState> tripletCodes = new HashMap<String, AminoAcidState>() {
        {
            // Built once from the canonical amino acid states and keyed by the upper-cased
            // three-letter code, so getState can look up upper-cased residue names.
            for (State state : AminoAcids.getCanonicalStates()) {
                AminoAcidState aminoAcidState = (AminoAcidState) state;
                put(AminoAcids.getTripletCode(aminoAcidState).toUpperCase(), aminoAcidState);
            }
        }
    };

    /**
     * Residues per row in toHTML, matching the 60-column ruler.
     */
    private static final int STATES_PER_LINE = 60;

    // Overridden default document fields methods
    @Override
    public List<DocumentField> getDisplayableFields() {
        // Only fields with a stored value are listed; the compound and PDB name fields are built
        // anew on each call.
        List<DocumentField> f = new ArrayList<DocumentField>();
        if (getFieldValue(PDBcompound) != null)
            f.add(new DocumentField("Compound", "Compound", PDBcompound, String.class, true, false));
        if (getFieldValue(DocumentField.ORGANISM_FIELD.getCode()) != null)
            f.add(DocumentField.ORGANISM_FIELD);
        if (getFieldValue(PDBname) != null)
            f.add(new DocumentField("PDB name", "Name in PDB", PDBname, String.class, true, false));
        return f;
    }

    /**
     * Reads the classification from a first line that starts with "HEADER ": drops those 7
     * characters, skips leading spaces but keeps at least one character, and cuts at the first run
     * of three spaces; "HEADER    HYDROLASE   ..." gives "HYDROLASE", and content with no newline
     * or another first record gives "".
     */
    private String headerName() {
        String text = getStructure();
        int p = text.indexOf("\n");
        if (p < 0)
            return "";
        text = text.substring(0, p);
        if (!text.startsWith("HEADER "))
            return "";
        text = text.substring(7);
        int i = 0;
        while (i < text.length()-1 && text.charAt(i) == ' ')
            ++i;
        text = text.substring(i);

        p = text.indexOf("   ");
        if (p > 0)
            text = text.substring(0, p);

        return text;
    }

    @Override
    public String getName() {
        // For example "HYDROLASE (1ABC)" when a PDB name was read, otherwise the header text
        // alone, which may be empty.
        String text = headerName();
        String pdbname = (String) getFieldValue(PDBname);
        if (pdbname != null)
            text += " (" + pdbname + ")";
        return text;
    }

    @Override
    public String getDescription() {
        return null;
    }

    private String getSequenceStringFromChains() {
        StringBuilder sequenceBuilder = new StringBuilder();
        for (Chain chain : chains) {
            if (chain.sequenceType == SequenceType.AMINO_ACID) {
                sequenceBuilder.append(chain.getSequenceFromAtom().replace(AminoAcids.GAP_STATE.getName(), ""));
            }
        }
        return sequenceBuilder.toString();
    }

    /**
     * The first row of each 60-residue block carries the name and chain label, and later rows get
     * the same width of spaces; "SEQRES " plus "chain A " is 15 characters, matching the 15-space
     * ruler indent, and a null identifier uses 8 spaces to keep that width.
     */
    private void appendLine(StringBuilder appendTo, String name, int chainIndex, int start, boolean fromSeqres) {
        Chain chain = chains.get(chainIndex);
        String chainPart = chain.identifier == null ? "        " : "chain " + chain.identifier + " ";
        String wholeName = name + chainPart;
        if (start == 0) {
            appendTo.append(wholeName);
        } else {
            char[] s = new char[wholeName.length()];
            Arrays.fill(s, ' ');
            String spaces = new String(s);
            appendTo.append(spaces);
        }
        String sequence = fromSeqres ? chain.getSequenceFromSeqres() : chain.getSequenceFromAtom();
        // Both rows are cut at getLength, the padded SEQRES length; toHTML appends the SEQRES row
        // first, so by the ATOM row both strings have the same length and the substring stays in
        // range.
        appendTo.append(sequence.substring(start, Math.min(start + STATES_PER_LINE, chain.getLength())));
        appendTo.append("\n");
    }

    @Override
    public String toHTML() {
        // When parsing found no chains, the raw record is shown inside a pre block instead.
        if (chains.isEmpty()) {
            return "This document contains neither nucleotide nor protein sequences. Contents of PDB record:<pre>\n" +
                    getStructure() + "</pre>";
        }
        StringBuilder html = new StringBuilder("");
        // Monospace font is needed for alignment:
        html.append("<p><b><pre>\n");

        String seqresName = "SEQRES ";
        String atomName = "  ATOM ";


        // Width of the line name plus the chain part
        char[] s = new char[15];
        Arrays.fill(s, ' ');

        String spaces = new String(s);
        // The ruler is indented by the 15-character row label so that column 1 lines up with the
        // first residue.
        html.append(spaces).append("1        10        20        30        40        50        60\n");
        html.append(spaces).append("|        |         |         |         |         |         | \n");

        for(int j = 0; j < chains.size(); j++) {
            // A chain of 130 residues gives blocks starting at 0, 60 and 120, each a SEQRES row
            // over an ATOM row.
            for (int i = 0; i < chains.get(j).getLength(); i += STATES_PER_LINE) {
                appendLine(html, seqresName, j, i, true);
                appendLine(html, atomName, j, i, false);
                html.append("\n");
            }
            html.append("\n");
        }

        return html.toString();
    }

    @Override
    public String toString() {
        return "PdbDocument[" + getStructure() + "]";
    }

    /**
     * Collects the cached per-chain documents of nucleotide chains in chain order; a chain with no
     * type appears in neither list.
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
        for (Chain chain : chains) {
            NucleotideSequenceDocument seq = chain.asNucleotideSequenceDocument();
            if (seq != null) {
                sequences.add(seq);
            }
        }
        return sequences;
    }

    /**
     * Amino acid counterpart of getNucleotideSequences, using the same cached per-chain documents.
     */
    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        List<AminoAcidSequenceDocument> sequences = new ArrayList<AminoAcidSequenceDocument>();
        for (Chain chain : chains) {
            AminoAcidSequenceDocument seq = chain.asAminoAcidSequenceDocument();
            if (seq != null) {
                sequences.add(seq);
            }
        }
        return sequences;
    }
}
