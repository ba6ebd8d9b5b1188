/*
 * Keeps a Lucene index of the documents in a tree of directory repositories and answers repository
 * searches from it. open either reopens the existing index or starts a background rebuild, which
 * calls root.reindex and then commits. addToIndex and removeFromIndex keep entries current, and
 * every field code seen for the first time is saved to a fields file and announced to listeners.
 * search turns a query into a Lucene boolean query limited to one repository's type prefix, reads
 * the hits through a reader taken from the writer, then keeps location or content entries. Text
 * values are indexed as analyzed words, an exact lower-case copy and a length, while numbers,
 * dates and booleans are indexed as encoded strings.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.lucene.DirectoryRepository;
import com.nordedex.plugins.lucene.DoubleField;
import com.nordedex.plugins.lucene.ExtendedDirectory;
import com.nordedex.plugins.lucene.IntegerField;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The full-text search index of a DirectoryRepository tree, kept in a Lucene index.
 * <p/>
 * Each document has two entries, both keyed by its repository ID and carrying the path of its
 * repository: a location entry (flag false), which needs no loaded document, and a content entry
 * (flag true) holding the document's searchable field values. Browse queries list the location
 * entries; all other queries match the content entries.
 */
public class DirectoryRepositorySearchIndex {

    /**
     * Holds "kind:repositoryID", for example "content:42", which is unique for each entry, so
     * updateDocument and deleteDocuments on this term touch exactly one entry.
     */
    private static final String KEY = "indexKey";
    private static final String REPOSITORY_ID = "repositoryID";
    /**
     * Matched by prefix in search, so searching a repository also finds entries of nested
     * repositories, whose type names begin with the parent's (see loadDocument).
     */
    private static final String TYPE = "repositoryType";
    /**
     * Not used in the Lucene query itself; search filters hits on the stored value of this field
     * afterwards.
     */
    private static final String KIND = "entryKind";
    private static final String LOCATION = "location";
    private static final String CONTENT = "content";
    /** Prefix of the untokenized, lower case copy of a text field. */
    private static final String EXACT = "=";
    /** Prefix of the length of a text field value. */
    private static final String LENGTH = "#";

    /** Present in the data directory while a rebuild is unfinished, so the next open rebuilds again. */
    private static final String REBUILDING_MARKER = "index.rebuilding";
    /** The fields that documents have been indexed under, offered by getQueryFields. */
    private static final String FIELDS_FILE = "indexFields.xml";

    /**
     * Each array lists the conditions offered for one value type; conditionsFor picks one, and
     * valueQuery handles exactly these conditions for that type.
     */
    private static final Condition[] TEXT_CONDITIONS = {Condition.CONTAINS, Condition.NOT_CONTAINS, Condition.EQUAL,
            Condition.NOT_EQUAL, Condition.APPROXIMATELY_EQUAL, Condition.BEGINS_WITH, Condition.ENDS_WITH,
            Condition.STRING_LENGTH_GREATER_THAN, Condition.STRING_LENGTH_LESS_THAN};
    private static final Condition[] INTEGER_CONDITIONS = {Condition.EQUAL, Condition.NOT_EQUAL, Condition.GREATER_THAN,
            Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.IN_RANGE};
    private static final Condition[] DOUBLE_CONDITIONS = {Condition.EQUAL, Condition.NOT_EQUAL, Condition.APPROXIMATELY_EQUAL,
            Condition.GREATER_THAN, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO,
            Condition.IN_RANGE};
    private static final Condition[] DATE_CONDITIONS = {Condition.EQUAL, Condition.DATE_AFTER, Condition.DATE_AFTER_OR_ON,
            Condition.DATE_BEFORE, Condition.DATE_BEFORE_OR_ON, Condition.IN_RANGE};
    private static final Condition[] BOOLEAN_CONDITIONS = {Condition.EQUAL, Condition.NOT_EQUAL};

    private final DirectoryRepository root;
    private final Directory indexDirectory;
    private final ExtendedDirectory dataDirectory;
    private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_29);
    private final SimpleListenerManager listeners = new SimpleListenerManager();
    /**
     * Keyed by field code and kept in insertion order, so getQueryFields lists fields in the order
     * they were first indexed or loaded; it is guarded by this object's lock.
     */
    private final Map<String, DocumentField> fields = new LinkedHashMap<String, DocumentField>();
    /**
     * Stays null until open succeeds or a rebuild starts; every method that indexes or searches
     * returns quietly while it is null.
     */
    private IndexWriter writer;

    /** True while the index is rebuilt from the documents on disk. */
    public volatile boolean rebuilding = false;
    /**
     * Set only by refresh and cleared when a rebuild starts; other code reads it through
     * isCancelled.
     */
    private volatile boolean cancelled = false;

    public DirectoryRepositorySearchIndex(DirectoryRepository root, Directory indexDirectory, ExtendedDirectory dataDirectory) {
        this.root = root;
        this.indexDirectory = indexDirectory;
        this.dataDirectory = dataDirectory;
    }

    /**
     * Opens the index, or rebuilds it in the background when it is missing, unfinished or cannot
     * be opened.
     */
    public synchronized void open(boolean needBuildIndex) throws IOException {
        // The fields are loaded before the index opens, so query fields are available even while a
        // rebuild runs.
        loadFields();
        // An earlier run that ended without closing the index leaves its write lock behind.
        if (IndexWriter.isLocked(indexDirectory)) {
            IndexWriter.unlock(indexDirectory);
        }
        // A rebuild happens when the caller asks for one, when the marker shows an earlier rebuild
        // never finished, or when no index exists yet.
        boolean rebuild = needBuildIndex || dataDirectory.getDirectory().fileExists(REBUILDING_MARKER)
                || !IndexReader.indexExists(indexDirectory);
        if (!rebuild) {
            try {
                // The false argument opens the existing index without clearing it; if opening
                // fails, the code falls back to a rebuild instead of leaving writer null.
                writer = new IndexWriter(indexDirectory, analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED);
            } catch (IOException e) {
                Logs.logWarning("search index could not be opened and will be rebuilt: " + e.getMessage());
                rebuild = true;
            }
        }
        if (rebuild) {
            startRebuild();
        }
    }

    private void startRebuild() throws IOException {
        rebuilding = true;
        cancelled = false;
        // The marker is written before the index is wiped, so a crash partway through a rebuild is
        // detected on the next open.
        dataDirectory.getDirectory().createOutput(REBUILDING_MARKER).close();
        // The true argument discards whatever the index held, so until the rebuild ends, searches
        // only see entries added since.
        writer = new IndexWriter(indexDirectory, analyzer, true, IndexWriter.MaxFieldLength.UNLIMITED);
        new Thread("Rebuilding local search index") {
            public void run() {
                try {
                    // The marker is deleted only after reindex and commit both succeed; if either
                    // throws, the marker stays and the next open rebuilds again.
                    root.reindex(false);
                    commit();
                    dataDirectory.getDirectory().deleteFile(REBUILDING_MARKER);
                    Logs.logFineSilently("search index rebuilt");
                } catch (IOException e) {
                    Logs.logWarning("search index rebuild stopped: " + e.getMessage());
                } finally {
                    // This runs whether the rebuild succeeded or failed, so isEnabled turns true
                    // again and listeners always hear that the rebuild ended.
                    rebuilding = false;
                    listeners.fire();
                }
            }
        }.start();
    }

    /** True once a rebuild in progress has been asked to stop. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** The index can be used and changed unless it is being rebuilt. */
    public boolean isEnabled() {
        return !rebuilding;
    }

    /** Writes pending changes to disk. A rebuild in progress is stopped and resumes on the next open. */
    public void refresh() {
        if (rebuilding) {
            cancelled = true;
        }
        try {
            // commit takes this object's lock, so it waits for any index update or search in
            // progress. Entries added by a stopped rebuild are still saved.
            commit();
        } catch (IOException e) {
            Logs.logWarning("failed to save search index: " + e.getMessage());
        }
    }

    private synchronized void commit() throws IOException {
        if (writer != null) {
            writer.commit();
        }
    }

    /** Listeners are told when the query fields change and when a rebuild ends. */
    public void addSimpleListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /** "Any field" first, then every field that documents have been indexed under. */
    public synchronized QueryField[] getQueryFields() {
        List<QueryField> result = new ArrayList<QueryField>();
        // The "any field" entry only offers contains conditions, because addFieldValues indexes it
        // only as analyzed words, with no exact or length copy.
        result.add(new QueryField(DocumentField.ALL, new Condition[]{Condition.CONTAINS, Condition.NOT_CONTAINS}));
        for (DocumentField field : fields.values()) {
            result.add(new QueryField(field, conditionsFor(field.getValueType())));
        }
        return result.toArray(new QueryField[result.size()]);
    }

    /**
     * Each check uses the declared value type: for example, Long gives INTEGER_CONDITIONS, Double
     * or Float gives DOUBLE_CONDITIONS, and String or any type that is not a Number, Date or
     * Boolean gives TEXT_CONDITIONS.
     */
    private static Condition[] conditionsFor(Class type) {
        if (Date.class.isAssignableFrom(type)) {
            return DATE_CONDITIONS;
        }
        if (Boolean.class.equals(type)) {
            return BOOLEAN_CONDITIONS;
        }
        if (Number.class.isAssignableFrom(type)) {
            return isIntegral(type) ? INTEGER_CONDITIONS : DOUBLE_CONDITIONS;
        }
        return TEXT_CONDITIONS;
    }

    /**
     * Adds or replaces the location entry (content false) or the content entry (content true) of a
     * document. With a null document the content entry loads it from the repository at type.
     */
    public void addToIndex(AnnotatedDocument document, String type, String repositoryID, boolean content) {
        // Every entry stores its key, repository ID, type and kind; only content entries also get
        // searchable field values, which are not stored.
        String kind = content ? CONTENT : LOCATION;
        Document entry = new Document();
        entry.add(new Field(KEY, kind + ":" + repositoryID, Field.Store.YES, Field.Index.NOT_ANALYZED));
        entry.add(new Field(REPOSITORY_ID, repositoryID, Field.Store.YES, Field.Index.NOT_ANALYZED));
        entry.add(new Field(TYPE, type, Field.Store.YES, Field.Index.NOT_ANALYZED));
        entry.add(new Field(KIND, kind, Field.Store.YES, Field.Index.NOT_ANALYZED));
        if (content) {
            // Loaded outside the index lock, since loading takes the repository's lock.
            if (document == null && (document = loadDocument(type, repositoryID)) == null) {
                return;
            }
            try {
                // Field values are gathered before the index lock is taken; registerField inside
                // takes that lock only briefly.
                addFieldValues(entry, document.getSearchableFieldsAndValues());
            } catch (IOException e) {
                Logs.logWarning("failed to index document " + repositoryID + ": " + e.getMessage());
                return;
            }
        }
        synchronized (this) {
            // Without a writer the built entry is simply dropped.
            if (writer == null) {
                return;
            }
            try {
                // updateDocument deletes any entry with the same key and then adds this one, so
                // indexing a document again replaces its entry rather than duplicating it.
                writer.updateDocument(new Term(KEY, kind + ":" + repositoryID), entry);
            } catch (IOException e) {
                Logs.logWarning("failed to index document " + repositoryID + ": " + e.getMessage());
            }
        }
    }

    /** Removes the location entry (content false) or the content entry (content true) of a document. */
    public synchronized void removeFromIndex(String repositoryID, boolean content) throws IOException {
        if (writer != null) {
            // Only the entry of the given kind is removed; the document's other entry stays until
            // it is removed in its own call.
            writer.deleteDocuments(new Term(KEY, (content ? CONTENT : LOCATION) + ":" + repositoryID));
        }
    }

    /**
     * type is the repository's type name. The root matches it directly; for any other repository,
     * the root's type name and the one character after it are stripped to get the path passed to
     * getExistingRepository. The method returns null when no such repository exists or when
     * loading throws, in which case it logs a warning.
     */
    private AnnotatedDocument loadDocument(String type, String repositoryID) {
        try {
            String rootType = root.getTypeName();
            DirectoryRepository repository = type.equals(rootType) ? root
                    : (DirectoryRepository) root.getExistingRepository(type.substring(rootType.length() + 1));
            return repository == null ? null : repository.findDocument(repositoryID);
        } catch (RepositoryException e) {
            Logs.logWarning("failed to load document " + repositoryID + " for indexing: " + e.getMessage());
            return null;
        }
    }

    /**
     * For example, a text field "name" with value "Abc Def" indexes the words abc and def under
     * "name", the term "abc def" under "=name" and the encoded length 7 under "#name". A numeric
     * value instead gets a single encoded term under its own code.
     */
    private void addFieldValues(Document entry, Map<DocumentField, List<Object>> fieldValues) {
        for (Map.Entry<DocumentField, List<Object>> fieldEntry : fieldValues.entrySet()) {
            DocumentField field = fieldEntry.getKey();
            String code = field.getCode();
            boolean isAll = code.equals(DocumentField.ALL.getCode());
            if (!isAll) {
                // The "any field" field is not registered because getQueryFields always adds it
                // separately.
                registerField(field);
            }
            for (Object value : fieldEntry.getValue()) {
                if (!isText(field.getValueType())) {
                    entry.add(new Field(code, encode(field.getValueType(), value), Field.Store.NO, Field.Index.NOT_ANALYZED));
                    continue;
                }
                String text = value.toString();
                entry.add(new Field(code, text, Field.Store.NO, Field.Index.ANALYZED));
                if (!isAll) {
                    entry.add(new Field(EXACT + code, text.toLowerCase(), Field.Store.NO, Field.Index.NOT_ANALYZED));
                    entry.add(new Field(LENGTH + code, IntegerField.encode(text.length()), Field.Store.NO, Field.Index.NOT_ANALYZED));
                }
            }
        }
    }

    /**
     * Duplicate codes are ignored, so the first DocumentField seen for a code is kept. Listeners
     * are told outside the lock, and only when a new code was added.
     */
    private void registerField(DocumentField field) {
        synchronized (this) {
            if (fields.containsKey(field.getCode())) {
                return;
            }
            fields.put(field.getCode(), field);
            // The whole field set is rewritten on each new field; this runs with the lock held, so
            // writes to the file do not interleave.
            saveFields();
        }
        listeners.fire();
    }

    /**
     * A read error is logged and leaves in place whatever fields were loaded before it, so a
     * damaged file can give a partial field list.
     */
    private void loadFields() {
        try {
            if (!dataDirectory.getDirectory().fileExists(FIELDS_FILE)) {
                return;
            }
            Element element = DirectoryRepository.readXmlFile(dataDirectory, FIELDS_FILE);
            if (element == null) {
                return;
            }
            for (Object child : element.getChildren()) {
                DocumentField field = new DocumentField();
                field.fromXML((Element) child);
                fields.put(field.getCode(), field);
            }
        } catch (IOException e) {
            Logs.logWarning("failed to read search index fields: " + e.getMessage());
        } catch (JDOMException e) {
            Logs.logWarning("failed to read search index fields: " + e.getMessage());
        } catch (XMLSerializationException e) {
            Logs.logWarning("failed to read search index fields: " + e.getMessage());
        }
    }

    private void saveFields() {
        Element element = new Element("indexFields");
        for (DocumentField field : fields.values()) {
            element.addContent(field.toXML());
        }
        try {
            DirectoryRepository.writeXmlFile(element, dataDirectory, FIELDS_FILE, null);
        } catch (IOException e) {
            Logs.logWarning("failed to save search index fields: " + e.getMessage());
        }
    }

    private static boolean isIntegral(Class type) {
        // Only these four boxed types count as integral; every other Number, for example Float,
        // Double or BigDecimal, uses the double encoding.
        return type == Integer.class || type == Long.class || type == Short.class || type == Byte.class;
    }

    private static boolean isText(Class type) {
        // Any type that is not a Number, Date or Boolean is treated as text, including types
        // unknown to this class.
        return !(Number.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type) || Boolean.class.equals(type));
    }

    /**
     * The sortable index form of a number, date (to the day) or boolean value. Query values may
     * also be given as text.
     */
    private static String encode(Class type, Object value) {
        if (Date.class.isAssignableFrom(type)) {
            // A date is given either as a Date or as a Number of milliseconds; cutting it to the
            // day makes EQUAL match any time on the same day.
            long time = value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue();
            return DateTools.timeToString(time, DateTools.Resolution.DAY);
        }
        if (Number.class.isAssignableFrom(type)) {
            // Numbers may come as a Number or as text. Integral values are rounded and clamped to
            // the int range: for example, 2.6 becomes 3 and 5e10 becomes Integer.MAX_VALUE.
            double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
            if (isIntegral(type)) {
                return IntegerField.encode((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(d))));
            }
            return DoubleField.toSortableString(d);
        }
        // Booleans and any other values are indexed as lower-case text, so Boolean.TRUE and the
        // query text "TRUE" both give "true".
        return String.valueOf(value).toLowerCase();
    }

    /**
     * The repository ID (a) and repository path (b) of each document under the repository that
     * matches the query.
     */
    public List<Pair<String, String>> search(DirectoryRepository repository, com.nordedex.geneious.publicapi.databaseservice.Query query) {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        // A blank basic search counts as browsing: it matches every entry and then keeps only the
        // location entries, so the documents are listed without loading them.
        boolean browse = query.isBrowse()
                || (query instanceof BasicSearchQuery && ((BasicSearchQuery) query).getSearchText().trim().length() == 0);
        BooleanQuery luceneQuery = new BooleanQuery();
        luceneQuery.add(browse ? new MatchAllDocsQuery() : toLuceneQuery(query), BooleanClause.Occur.MUST);
        // The type prefix limits hits to this repository and to the repositories nested under it.
        luceneQuery.add(new PrefixQuery(new Term(TYPE, repository.getTypeName())), BooleanClause.Occur.MUST);
        List<Document> hits = new ArrayList<Document>();
        synchronized (this) {
            if (writer == null) {
                return result;
            }
            try {
                // A reader taken from the writer also sees changes that have not been committed;
                // it is closed on every path through the finally block.
                IndexReader reader = writer.getReader();
                try {
                    IndexSearcher searcher = new IndexSearcher(reader);
                    // Asking for maxDoc hits means no match is cut off; the Math.max guard covers
                    // an empty index, whose maxDoc is 0.
                    for (ScoreDoc hit : searcher.search(luceneQuery, null, Math.max(1, reader.maxDoc())).scoreDocs) {
                        // Stored fields are read while the reader is still open, since the reader
                        // closes before the lock is released.
                        hits.add(searcher.doc(hit.doc));
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                Logs.logWarning("search of local documents failed: " + e.getMessage());
                return result;
            }
        }
        // Hits keep Lucene's score order; each result pairs the stored repository ID (a) with the
        // stored type (b).
        for (Document hit : documentsWithField(KIND, browse ? LOCATION : CONTENT, hits.iterator())) {
            result.add(new Pair<String, String>(hit.get(REPOSITORY_ID), hit.get(TYPE)));
        }
        return result;
    }

    /** The documents whose stored fieldName value equals value. */
    private Iterable<Document> documentsWithField(final String fieldName, final String value, final Iterator<Document> documents) {
        // The filter is lazy and reads the documents iterator only as far as the caller consumes.
        return new Iterable<Document>() {
            public Iterator<Document> iterator() {
                // Each call builds a new iterator over this object, yet every one shares the single
                // documents iterator given here.
                return new Iterator<Document>() {
                    private Document next;

                    public boolean hasNext() {
                        // Non-matching documents are skipped until a match is found or the input
                        // runs out; a found match is held in next until next() hands it over.
                        while (next == null && documents.hasNext()) {
                            Document document = documents.next();
                            if (value.equals(document.get(fieldName))) {
                                next = document;
                            }
                        }
                        return next != null;
                    }

                    public Document next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        Document result = next;
                        next = null;
                        return result;
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    private Query toLuceneQuery(com.nordedex.geneious.publicapi.databaseservice.Query query) {
        if (query instanceof CompoundSearchQuery) {
            CompoundSearchQuery compound = (CompoundSearchQuery) query;
            // AND makes every child required; any other operator makes the children SHOULD
            // clauses, so at least one of them has to match.
            BooleanClause.Occur occur = compound.getOperator() == CompoundSearchQuery.Operator.AND
                    ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
            BooleanQuery result = new BooleanQuery();
            for (com.nordedex.geneious.publicapi.databaseservice.Query child : compound.getChildren()) {
                result.add(toLuceneQuery(child), occur);
            }
            return result;
        }
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
            return termQuery(term.getField(), term.getCondition(), term.getValues());
        }
        if (query instanceof BasicSearchQuery) {
            // A basic search is a contains search over the "any field" field.
            return containsQuery(DocumentField.ALL.getCode(), ((BasicSearchQuery) query).getSearchText());
        }
        // Any other query type is rejected with an exception.
        throw new IllegalArgumentException("unsupported query " + query);
    }

    /** Values of one condition are alternatives; for the negated conditions none may match. */
    private Query termQuery(DocumentField field, Condition condition, Object[] values) {
        String code = field.getCode();
        Class type = field.getValueType();
        if (condition == Condition.IN_RANGE) {
            // IN_RANGE takes the first two values as inclusive bounds; for example, an integer
            // range 5 to 10 matches 5, 10 and everything between, since both bounds are encoded
            // the same way as indexed values.
            return range(code, encode(type, values[0]), encode(type, values[1]), true, true);
        }
        boolean negated = condition == Condition.NOT_CONTAINS || condition == Condition.NOT_EQUAL;
        BooleanQuery result = new BooleanQuery();
        if (negated) {
            // Lucene matches nothing for a boolean query with only MUST_NOT clauses, so the
            // match-all clause provides the set to exclude from. Entries that lack the field
            // entirely therefore match a negated condition.
            result.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        for (Object value : values) {
            result.add(valueQuery(code, type, condition, value), negated ? BooleanClause.Occur.MUST_NOT : BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    private Query valueQuery(String code, Class type, Condition condition, Object value) {
        if (isText(type)) {
            // The text is lower-cased to match the exact copies, which were indexed in lower case.
            String text = value.toString().toLowerCase();
            switch (condition) {
                case CONTAINS:
                case NOT_CONTAINS:
                    return containsQuery(code, text);
                case EQUAL:
                case NOT_EQUAL:
                    // The whole value is compared: "ABC" matches a stored "Abc" but not "Abc Def".
                    return new TermQuery(new Term(EXACT + code, text));
                case APPROXIMATELY_EQUAL:
                    // Fuzzy matching compares the query to the whole lower-case value, allowing
                    // small spelling differences.
                    return new FuzzyQuery(new Term(EXACT + code, text));
                case BEGINS_WITH:
                    return new PrefixQuery(new Term(EXACT + code, text));
                case ENDS_WITH:
                    // Ending is tested with a leading wildcard on the exact copy: "seq" builds the
                    // pattern "*seq".
                    return new WildcardQuery(new Term(EXACT + code, "*" + text));
                case STRING_LENGTH_GREATER_THAN:
                    // The query text must be a whole number; both bounds are open-ended or
                    // exclusive as written, so "5" matches lengths of 6 and up, and "5" in the
                    // next case matches lengths up to 4.
                    return range(LENGTH + code, IntegerField.encode(Integer.parseInt(text.trim())), null, false, true);
                case STRING_LENGTH_LESS_THAN:
                    return range(LENGTH + code, null, IntegerField.encode(Integer.parseInt(text.trim())), true, false);
                default:
                    throw new IllegalArgumentException("condition " + condition + " does not apply to text");
            }
        }
        // The value is encoded once, the same way indexed values were, so term and range
        // comparisons line up.
        String encoded = encode(type, value);
        switch (condition) {
            case EQUAL:
            case NOT_EQUAL:
            // The sortable double form keeps 20 bits of mantissa, so close values share it.
            case APPROXIMATELY_EQUAL:
                return new TermQuery(new Term(code, encoded));
            case GREATER_THAN:
            case DATE_AFTER:
                // A null bound leaves that side of the range open, so greater-than runs from just
                // above the value upward.
                return range(code, encoded, null, false, true);
            case GREATER_THAN_OR_EQUAL_TO:
            case DATE_AFTER_OR_ON:
                return range(code, encoded, null, true, true);
            case LESS_THAN:
            case DATE_BEFORE:
                return range(code, null, encoded, true, false);
            case LESS_THAN_OR_EQUAL_TO:
            case DATE_BEFORE_OR_ON:
                return range(code, null, encoded, true, true);
            default:
                throw new IllegalArgumentException("condition " + condition + " does not apply to " + type.getSimpleName());
        }
    }

    /**
     * Either bound may be null, which means no limit on that side.
     */
    private static Query range(String field, String lower, String upper, boolean includeLower, boolean includeUpper) {
        return new TermRangeQuery(field, lower, upper, includeLower, includeUpper);
    }

    /** Every word of the text must begin a word of the field; text without words matches everything. */
    private Query containsQuery(String code, String text) {
        BooleanQuery result = new BooleanQuery();
        try {
            // The same analyzer used for indexing splits the query into words, and each word
            // becomes a required prefix: "gen seq" matches a field holding "genes" and "sequence".
            TokenStream tokens = analyzer.tokenStream(code, new StringReader(text));
            TermAttribute term = (TermAttribute) tokens.addAttribute(TermAttribute.class);
            while (tokens.incrementToken()) {
                result.add(new PrefixQuery(new Term(code, term.term())), BooleanClause.Occur.MUST);
            }
            tokens.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (result.clauses().isEmpty()) {
            // If the analyzer yields no words, for example with blank text, the query matches
            // every entry rather than none.
            return new MatchAllDocsQuery();
        }
        return result;
    }
}
