/*
 * Describes a document that shows one table, plus a serializable mapping from that table's rows or
 * cells to positions in a sequence list. AssociatedSequences has two layouts: one IntList of
 * sequence indices per row, or, for each row, one IntList per cell. Its factory methods set one
 * layout and leave the other null. Callers pass the selected row indices (and, for the cell
 * layout, column indices), and the mapping gathers the referenced sequence indices into a BitSet.
 * It then builds a new sequence list from them, keeping mates together when both are selected. The
 * XML form stores each present layout under its own child element and is read back through the
 * Element constructor rather than fromXML.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Implementations supply the table, its columns and its rows, and the default methods below build
 * on nothing else.
 */
public interface SingleTableDocument extends PluginDocument, XMLSerializable.OldVersionCompatible {
    GTable createTable();

    /**
     * Forwards to createTable().
     */
    default GTable createTable(ProgressListener progress) {
        // The progress listener is dropped here, so progress is reported only by implementations
        // that override this overload.
        return createTable();
    }

    List<String> getTableColumnNames();
    List<DocumentField> getTableColumns();

    Iterable<Iterable<Object>> getTableRows();
    int getTableRowCount();

    boolean allowSelectingSingleCells();

    /**
     * Can be used to query the sequences associated with each row (or cell) in the table
     *
     * @return the sequences associated with this table or null if no sequences are associated with this table.
     */
    default AssociatedSequences getAssociatedSequences() {
        // Returning null means no mapping exists, so callers must check for null before querying
        // AssociatedSequences.
        return null;
    }

    class AssociatedSequences implements XMLSerializable, XMLSerializable.OldVersionCompatible {
        /**
         * One IntList per table row, each holding indices into the sequence list; null when the
         * cell layout is in use.
         */
        private ListOfIntList sequencesByRow;
        /**
         * Indexed first by row, then each ListOfIntList by column; null when the row layout is in
         * use.
         */
        private List<ListOfIntList> sequencesByCell;

        private static Element createElement(String name, IntList i) {
            Element e = new Element(name);
            e.setText(i.toString());
            return e;
        }

        /**
         * Parses text of the form written by IntList.toString, which is what createElement stores.
         */
        private static IntList intListFromElement(Element e) {
            return IntList.fromString(e.getText());
        }

        /**
         * Wraps a list of IntLists so it can be written and read as one XML value; rows may be any
         * List, and the bulk accessors below choose their access order by its type.
         */
        private static class ListOfIntList implements XMLSerializable {
            private List<IntList> rows;

            public ListOfIntList(List<IntList> rows) {
                this.rows = rows;
            }

            @Override
            public Element toXML() {
                return XMLSerializer.fieldValueToElement("rows", rows);
            }

            /**
             * Two element shapes are accepted: one named rows, decoded by XMLSerializer as a field
             * value (the shape toXML writes), and otherwise a legacy shape whose children named
             * row each carry an IntList as text.
             */
            public ListOfIntList(Element element) {
                if(element.getName().equals("rows")) {
                    rows = (List<IntList>) XMLSerializer.getFieldValue(element);
                } else {
                    @SuppressWarnings("unchecked") List<Element> children = element.getChildren("row");
                    rows = new ArrayList<IntList>(children.size());
                    for(Element child : children) {
                        rows.add(intListFromElement(child));
                    }
                }
            }

            @Override
            public void fromXML(Element element) throws XMLSerializationException {
                // Instances are rebuilt only through the Element constructor, so this always
                // throws.
                throw new UnsupportedOperationException();
            }

            public IntList get(int index) {
                return rows.get(index);
            }

            /**
             * for better performance in the case of {@link #rows} being a {@link ListOnDisk}, the indices are accessed in order
             *
             * @param indices the indices to access elements at
             * @return a list of the entries in {@link #rows} at the specified indices
             * @see #get(int)
             */
            public List<IntList> getAll(int[] indices) {
                // When rows is a ListOnDisk, the indices are read once in ascending order into a
                // map, and the result is then assembled in the caller's order. For example,
                // indices {4,1} read 1 then 4 but return [rows[4], rows[1]]. Collectors.toMap
                // throws IllegalStateException on duplicate keys, so a repeated index raises it on
                // that path, while the plain get path returns the entry twice.
                Function<Integer, IntList> indexToIntList;
                if(rows instanceof ListOnDisk) {
                    indexToIntList = sortedIndexMap(indices)::get;
                } else {
                    indexToIntList = this::get;
                }
                return Arrays.stream(indices).boxed()
                        .map(indexToIntList)
                        .collect(Collectors.toList());
            }

            /**
             * for better performance in the case of {@link #rows} being a {@link ListOnDisk}, the indices are accessed in order
             *
             * @param indices  the indices to access elements at
             * @param consumer the consumer to execute on each IntList
             */
            public void forEachIndex(int[] indices, Consumer<IntList> consumer) {
                Stream<IntList> stream;
                if(rows instanceof ListOnDisk) {
                    // Sorting changes the order the consumer sees: for a ListOnDisk it receives
                    // entries in ascending index order, otherwise in the order given.
                    stream = sortedStreamOf(indices);
                } else {
                    stream = streamOf(indices);
                }
                stream.forEachOrdered(consumer);
            }

            /**
             * Reports whether any entry at the given indices satisfies the predicate; anyMatch
             * stops at the first hit, and the same ordering rule as forEachIndex applies.
             */
            @SuppressWarnings("WeakerAccess")
            public boolean indexExists(int[] indices, Predicate<IntList> predicate) {
                Stream<IntList> stream;
                if(rows instanceof ListOnDisk) {
                    stream = sortedStreamOf(indices);
                } else {
                    stream = streamOf(indices);
                }
                return stream.anyMatch(predicate);
            }

            private Stream<IntList> streamOf(int[] indices) {
                return Arrays.stream(indices).boxed().map(rows::get);
            }

            private Stream<IntList> sortedStreamOf(int[] indices) {
                return Arrays.stream(indices).sorted().boxed().map(rows::get);
            }

            private Map<Integer, IntList> sortedIndexMap(int[] indices) {
                return Arrays.stream(indices).sorted().boxed().collect(Collectors.toMap(Function.identity(), rows::get));
            }
        }

        /**
         * The same version is returned for every context type.
         */
        @Override
        public Geneious.MajorVersion getVersionSupport(VersionSupportType contextType) {
            return Geneious.MajorVersion.Version11_1;
        }

        @Override
        public Element toXML() {
            // Serializes for the running major version with no progress reporting.
            return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
        }

        @Override
        public Element toXML(Geneious.MajorVersion minAcceptableVersion, ProgressListener progress) {
            // Each non-null layout becomes its own child element, and a null layout is left out;
            // the Element constructor reads a missing child back as null.
            Element result = new Element("XMLSerialisableRootElement");
            if(sequencesByRow != null) {
                result.addContent(XMLSerializer.classToXML("sequencesByRow", sequencesByRow));
            }
            if(sequencesByCell != null) {
                result.addContent(XMLSerializer.listToXML("sequencesByCell", sequencesByCell));
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        public AssociatedSequences(Element element) throws XMLSerializationException {
            // Mirrors toXML, where each child is optional. An element lacking both children yields
            // an instance with neither layout, for which hasSequences returns false and the index
            // getters throw IllegalStateException.
            Element sequencesByRowElement = element.getChild("sequencesByRow");
            if(sequencesByRowElement != null) {
                sequencesByRow = XMLSerializer.<ListOfIntList>classFromXML(sequencesByRowElement, ListOfIntList.class);
            }

            Element sequencesByCellElement = element.getChild("sequencesByCell");
            if(sequencesByCellElement != null) {
                sequencesByCell = XMLSerializer.<ListOfIntList>listFromXML(sequencesByCellElement, ListOfIntList.class);
            }

        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException();
        }

        public static AssociatedSequences forSequencesByRow(List<IntList> sequenceIndicesByRow) {
            // Null is rejected here, so the row layout is never null after this factory. The cell
            // factory has no such check, and a null argument fails in its loop instead.
            if(sequenceIndicesByRow == null) {
                throw new NullPointerException();
            }
            return new AssociatedSequences(new ListOfIntList(sequenceIndicesByRow), null);
        }

        @SuppressWarnings("unused")
        public static AssociatedSequences forSequencesByCell(List<? extends List<IntList>> sequenceIndicesByCell) {
            // Wraps each row's per-cell list, so sequencesByCell.get(row).get(column) reaches the
            // indices for one cell.
            List<ListOfIntList> list = new ArrayList<ListOfIntList>();
            for(List<IntList> l : sequenceIndicesByCell) {
                list.add(new ListOfIntList(l));
            }

            return new AssociatedSequences(null, list);
        }

        private AssociatedSequences(ListOfIntList sequencesByRow, List<ListOfIntList> sequencesByCell) {
            this.sequencesByRow = sequencesByRow;
            this.sequencesByCell = sequencesByCell;
        }

        public boolean hasSequencesByCell() {
            return sequencesByCell != null;
        }

        /**
         * The row layout uses only rows and requires columns to be null. The cell layout checks
         * every row and column pair and needs non-null columns. An IntList counts as having
         * sequences when its size is above zero, and with neither layout set the result is false.
         */
        public boolean hasSequences(int[] rows, int[] columns) {
            if(sequencesByRow != null) {
                if(columns != null) {
                    throw new IllegalArgumentException();
                }
                return sequencesByRow.indexExists(rows, l -> l.size() > 0);
            } else if(sequencesByCell != null) {
                for(int row : rows) {
                    for(int column : columns) {
                        if(sequencesByCell.get(row).get(column).size() > 0) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public IntList getSequenceIndices(int row, int column) {
            // A column of -1 selects the row layout and any other value selects the cell layout;
            // asking for a layout that is not set throws IllegalStateException.
            if(column == -1) {
                if(sequencesByRow != null) {
                    return sequencesByRow.get(row);
                } else {
                    throw new IllegalStateException();
                }
            } else {
                if(sequencesByCell != null) {
                    return sequencesByCell.get(row).get(column);
                } else  {
                    throw new IllegalStateException();
                }
            }
        }

        public List<IntList> getSequenceIndicesForRows(int[] rows, int column) {
            if(column == -1) {
                if(sequencesByRow != null) {
                    return sequencesByRow.getAll(rows);
                } else {
                    throw new IllegalStateException();
                }
            } else {
                if(sequencesByCell != null) {
                    // Cell lookups follow the caller's row order without sorting, unlike the row
                    // layout's getAll.
                    return Arrays.stream(rows).boxed()
                            .map(sequencesByCell::get)
                            .map(l -> l.get(column))
                            .collect(Collectors.toList());
                } else  {
                    throw new IllegalStateException();
                }
            }
        }

        public DefaultSequenceListDocument getSequences(SequenceListDocument allTheSequences, int[] rows, int[] columns) throws DocumentOperationException {
            // Forwards with no join field, so the original sequence documents are reused rather
            // than copied.
            return getSequences(allTheSequences, rows, columns, null);
        }

        public DefaultSequenceListDocument getSequences(SequenceListDocument allTheSequences, int[] rows, int[] columns, String indexJoinFieldBasePairedReads) throws DocumentOperationException {
            // Nucleotide sequences are preferred. Only when there are none does the method fall
            // back to amino acid sequences and set alphabet to 1, which later picks the protein
            // alphabet for the builder.
            List<? extends SequenceDocument> nucSequences = allTheSequences.getNucleotideSequences();
            int alphabet = 0;
            if(nucSequences.isEmpty()) {
                nucSequences = allTheSequences.getAminoAcidSequences();
                alphabet = 1;
            }
            PairedReads pairedReads = null;
            if(allTheSequences instanceof PairedReads) {
                pairedReads = (PairedReads)allTheSequences;
                // For protein input, mate information is kept only if the paired-read manager
                // counts as many sequences as the list in use, so mate indices line up with
                // positions in nucSequences.
                if(alphabet != 0 && pairedReads.getImmutablePairedReadManager().getNumberOfSequences() != nucSequences.size()) {
                    pairedReads = null;
                }
            }
            // Collecting indices in a BitSet merges duplicates across rows and cells, and lets the
            // loop below emit sequences in ascending index order whatever order the rows came in.
            // For example, rows {2,0}, with row 0 holding [5] and row 2 holding [3,5], set bits 3
            // and 5.
            BitSet sequenceIndices = new BitSet(nucSequences.size());
            if(sequencesByRow != null) {
                if(columns != null) {
                    throw new IllegalArgumentException();
                }
                sequencesByRow.forEachIndex(rows, intList -> addIndices(sequenceIndices, intList));
            } else if(sequencesByCell != null) {
                for(int row : rows) {
                    for(int column : columns) {
                        addIndices(sequenceIndices, sequencesByCell.get(row).get(column));
                    }
                }
            }
            // When no indices were collected, an empty document is returned and no builder is
            // created.
            if(sequenceIndices.isEmpty()) {
                return new DefaultSequenceListDocument();
            }
            SequenceListOnDisk.Builder seqListBuilder = new SequenceListOnDisk.Builder(false,
                    (alphabet & 1) != 0 ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for(int i = 0; i < nucSequences.size(); i++) {
                if(sequenceIndices.get(i)) {
                    int pairWith = -1;
                    if (pairedReads != null) {
                        pairWith = pairedReads.getMateIndex(i);
                        // A mate that was not selected is ignored, so the read is added on its
                        // own.
                        if (pairWith >= 0 && !sequenceIndices.get(pairWith)) {
                            pairWith = -1;
                        }
                    }
                    if (pairWith >= 0) {
                        // Each selected pair is added once, at its lower index. With reads 3 and 5
                        // as mates, i=3 adds both with their expected distances and i=5 is
                        // skipped.
                        if (pairWith < i) {
                            continue; // Already handled
                        } else {
                            seqListBuilder.addSequenceWithMate(getSequence(nucSequences, i, indexJoinFieldBasePairedReads), getSequence(nucSequences, pairWith, indexJoinFieldBasePairedReads), pairedReads.getMateExpectedDistance(i), pairedReads.getMateExpectedDistance(pairWith), ProgressListener.EMPTY);
                        }
                    }
                    else {
                        seqListBuilder.addSequence(getSequence(nucSequences, i, indexJoinFieldBasePairedReads), ProgressListener.EMPTY);
                    }
                }
            }
            return seqListBuilder.toSequenceListDocument(ProgressListener.EMPTY);
        }

        private static SequenceDocument getSequence(List<? extends SequenceDocument> nucSequences, int index, String indexJoinFieldBasePairedReads) {
            SequenceDocument seq = nucSequences.get(index);
            // When a join field name is given, an editable copy is made and that field is set to
            // the sequence's index in the source list, so each result carries its source position.
            // Without a join field, the original document is returned.
            if(indexJoinFieldBasePairedReads != null) {
                DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(seq);
                copy.setFieldValue(indexJoinFieldBasePairedReads, index);
                return copy;
            } else {
                return seq;
            }
        }

        private static void addIndices(BitSet toSet, IntList indices) {
            // Every index in the IntList is set, and an index that is already set stays set.
            for(int i = 0; i < indices.size(); i++) {
                toSet.set(indices.get(i));
            }
        }
    }
}
