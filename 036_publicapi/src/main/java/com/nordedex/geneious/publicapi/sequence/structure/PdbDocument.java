/*
 * Parses PDB-format text into document fields and serves them as an amino acid sequence.
 * setDefaultValues reads each line, collecting COMPND text, the SOURCE organism, SEQRES residues
 * as one-letter codes, and the HEADER id and date. It then passes name, date and raw text to the
 * superclass. The getters read those fields, while getName and toHTML work on the stored raw text.
 * The string constants are both record prefixes and field keys.
 */
package com.nordedex.geneious.publicapi.sequence.structure;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;

public class PdbDocument extends DefaultMolecularStructureDocument implements AminoAcidSequence
{
    public PdbDocument()
    {
    }
    /**
     * Record prefixes are matched at the start of each line and reused as field keys; PDBname is
     * only a key.
     */
    private final String PDBcompund = "COMPND";
    private final String PDBsource = "SOURCE";
    private final String PDBseq = "SEQRES";
    private final String PDBheader = "HEADER";
    private final String PDBname = "PDBname";

    public PdbDocument(String defaultName, Date date, String content)
    {
        setDefaultValues(defaultName, date, content);
    }

    public void setDefaultValues(String defaultName, Date date, String content)
    {
        // Maps upper-cased three-letter residue codes to one-letter codes, so SEQRES tokens can be
        // looked up whatever their case.
        List<AminoAcidState> states = AminoAcids.getStates();
        Map<String, Character> toCode = new HashMap<String, Character>();

        for ( AminoAcidState state : states )
        {
            toCode.put(AminoAcids.getTripletCode(state).toUpperCase(), state.getCode().charAt(0));
        }

        char unknown = AminoAcids.getUnknownState().getCode().charAt(0);

        String lines[] = content.split("\\n");
        // Each COMPND line adds a space and its text, joining multi-line records; the result is
        // trimmed before storing.
        String compund = "";
        String organizm = null;
        StringBuilder aminoAcids = new StringBuilder();


        for ( String line : lines )
        {
            if ( line.startsWith(PDBcompund) )
            {
                compund += " " + line.substring(PDBcompund.length()).trim();
            } else if ( line.startsWith(PDBsource) )
            {
                line = line.substring(PDBsource.length()).trim();
                // Within one line the scientific name is preferred; across SOURCE lines the last
                // match wins.
                int pos = line.indexOf("ORGANISM_SCIENTIFIC:");
                if (pos < 0)
                    pos = line.indexOf("ORGANISM_COMMON:");

                if ( pos >= 0 )
                {
                    int end = line.indexOf(';', pos);
                    if ( end < 0 )
                        end = line.length();

                    // The value runs from just after the colon to the next ';' and is not trimmed:
                    // "ORGANISM_SCIENTIFIC: HOMO SAPIENS;" gives " HOMO SAPIENS".
                    pos = line.indexOf(':', pos) + 1;
                    organizm = line.substring(pos, end);
                }
            } else if ( line.startsWith(PDBseq) )
            {
                line = line.substring(PDBseq.length()).trim();
                // The leading tokens hold serial, chain and count, so the scan starts at index 2
                // and stops at the first token of three capitals: "1 A 21 GLY ILE" starts at GLY.
                String codes[] = line.split("\\s+");

                // Lines with two tokens or fewer, or with no three-capital token, add nothing.
                if ( codes.length > 2 )
                {
                    int i;
                    for (i = 2; i < codes.length; i++)
                    {
                        if (codes[i].length() == 3 && codes[i].matches("[A-Z]{3}"))
                            break;
                    }
                    if ( i < codes.length )
                    {
                        for ( ; i < codes.length; i++ )
                        {
                            // Every token from the first residue on adds one letter; unknown codes
                            // and tokens not three characters long become the unknown letter.
                            char aminoAcid = unknown;
                            String code = codes[i];
                            if (code.length() == 3) {
                                Character mapped = toCode.get(code.toUpperCase());
                                if (mapped != null)
                                    aminoAcid = mapped;
                            }
                            aminoAcids.append(aminoAcid);
                        }
                    }
                }
            } else if (line.startsWith(PDBheader))
            {
                String tokens[] = line.split("\\s+");
                int count = tokens.length;
                // The last token is taken as the PDB id only when it is four characters long; the
                // one before it is parsed as a dd-MMM-yy date such as 01-JAN-90.
                if (tokens[count - 1].length() == 4)
                    setFieldValue(PDBname, tokens[count - 1]);

                if ( count > 1 )
                {
                    // Month names parse in the default locale; a failed parse keeps the caller's
                    // date.
                    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yy");
                    try
                    {
                        date = format.parse(tokens[count - 2]);
                    } catch ( ParseException e )
                    {
                        // ignore
                    }
                }
            }
        }

        // The sequence is stored even when empty, and the date passed up is the HEADER date if one
        // parsed.
        setFieldValue("sequence", aminoAcids.toString());
        super.setDefaultValues(defaultName, date, content);
        // Only values that were found are stored, so getDisplayableFields leaves absent ones out.
        if ( compund.length() > 0 )
            setFieldValue(PDBcompund, compund.trim());

        if ( organizm != null )
            setFieldValue(PDBsource, organizm);
    }

    /**
     * Offers only the PDB fields that hold a value.
     */
    @Override
    public List<DocumentField> getDisplayableFields()
    {
        List<DocumentField> fields = new ArrayList<DocumentField>();

        if (getFieldValue(PDBcompund) != null)
            fields.add(new DocumentField("Compund", "Compund", PDBcompund, String.class, true, false));

        if (getFieldValue(PDBsource) != null)
            fields.add(new DocumentField("Organizm", "Organizm", PDBsource, String.class, true, false));

        if (getFieldValue(PDBname) != null)
            fields.add(new DocumentField("PDB name", "Name in PDB", PDBname, String.class, true, false));

        return fields;
    }

    /**
     * Taken from the first line of the raw text, not from the defaultName field: "HEADER
     * HYDROLASE    01-JAN-90   1ABC" yields HYDROLASE after skipping spaces and cutting at the
     * first triple space. The result is empty when there is no newline or no "HEADER " prefix.
     */
    @Override
    public String getName()
    {
        String text = getStructure();
        int position = text.indexOf("\n");
        if ( position < 0 )
            return "";

        text = text.substring(0, position);

        if (! text.startsWith(PDBheader + " ") )
            return "";

        text = text.substring(PDBheader.length() + 1);

        int index = 0;
        while ( index < text.length() - 1 && text.charAt(index) == ' ' )
            index++;

        text = text.substring(index);
        position = text.indexOf("   ");
        if ( position > 0 )
            text = text.substring(0, position);

        return text;
    }

    @Override
    public String getSummary()
    {
        String pdbName = (String) getFieldValue(PDBname);
        return escapeHtml(getName()) + (pdbName != null ? " (<b>" + escapeHtml(pdbName) + "</b>)" : "");
    }


    public String getDescription()
    {
        return null;
    }

    public String getSequenceString()
    {
        String sequence = (String) getFieldValue("sequence");
        // A missing field is filled by reparsing the stored text in a temporary document, whose
        // parse sets the sequence field; nothing is cached here, so each call reparses.
        if ( sequence == null )
        {
            PdbDocument hack = new PdbDocument("name", new Date(), getStructure());
            return hack.getSequenceString();
        }
        return sequence;
    }

    public List<SequenceAnnotation> getSequenceAnnotations()
    {
        return null;
    }

    @Override
    public String toHTML()
    {
        String text = getStructure();
        int offset;

        // The preview stops just after "ATOM" in the first ATOM record, with " ..." added; text
        // without such a record is shown whole.
        offset = text.indexOf("\nATOM  ");
        if ( offset >= 0 )
            offset += 5;

        // Past 30000 characters, the cut moves to just after the first newline from 30000 on, or
        // to 30001 if no newline follows.
        if ( offset > 30000 )
            offset = Math.max(text.indexOf("\n", 30000), 30000) + 1;

        if (offset > 0) {
            text = text.substring(0, offset) + " ...";
        }
        return "<pre>" + escapeHtml(text) + "</pre>";
    }

    /**
     * Replaces the five HTML-special characters with entities for getSummary and toHTML.
     */
    private static String escapeHtml(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
