/*
 * Turns one atom line into an AtomRecord whose fields are read from fixed columns by static column
 * objects shared across all parses, with parse just forwarding the line to the record's
 * constructor.
 */
package unnamed;

public class PdbAtomLine {
    private static final IntColumn atomSerialColumn = new IntColumn("atom serial number", 7, 11);
    private static final StringColumn atomNameColumn = new StringColumn("atom name", 13, 16, false);
    private static final StringColumn residueNameColumn = new StringColumn("residue name", 18, 20, false);
    private static final CharColumn chainIdColumn = new CharColumn("chain identifier", 22);
    private static final StringColumn residueSeqColumn = new StringColumn("residue sequence number", 23, 26, false);
    private static final CharColumn insertionCodeColumn = new CharColumn("insertion code", 27);
    /**
     * Element is the only column built with true as its last argument, and the constructor checks
     * the line against its end bound before parsing it.
     */
    private static final StringColumn elementNameColumn = new StringColumn("element name", 77, 78, true);

    public static AtomRecord parse(String line) {
        return new AtomRecord(line);
    }

    public static class AtomRecord {
        public final Character chainId;
        public final String residueId;
        public final String residueName;
        public final String atomName;
        public final int serial;
        public final String element;

        AtomRecord(String line) {
            chainId = chainIdColumn.parse(line);
            Character insertionCode = insertionCodeColumn.parse(line);
            // The residue id joins the sequence number and the insertion code, so "42" with code
            // 'A' becomes "42A", while a null code adds nothing and leaves "42".
            residueId = residueSeqColumn.parse(line) + (insertionCode == null ? "" : insertionCode);
            residueName = residueNameColumn.parse(line);
            atomName = atomNameColumn.parse(line);
            serial = atomSerialColumn.parse(line);
            // lines too short to reach the element columns carry no element
            element = line.length() < elementNameColumn.end ? null : elementNameColumn.parse(line);
        }
    }
}
