/*
 * Defines the query objects used for searching: plain text queries, queries on one field with a
 * condition and values, similarity queries over sequences, and AND/OR compounds of other queries.
 * Each one converts to and from a JDOM element, mostly through SerializationHelper. A subclass's
 * toXML calls super and then appends its own child, and its fromXML reads in the same order. The
 * no-argument constructors leave state empty for fromXML to fill. Extended options are a map from
 * option id to value carried with a query and read through getExtendedOptionValue. A browse query
 * is marked by the isBrowse key in that map. Utils holds the static factories that build these
 * objects.
 */
package com.nordedex.core.documents;

import com.nordedex.core.io.SerializationHelper;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Type of Query that is primarily in terms of fields
 */
public interface SearchQuery extends AdvancedSearchQueryTerm {

    /**
     * Adds an options map to a plain text query; without this override BasicQuery answers null for
     * every option, so isBrowse could never be true.
     */
    class BasicQueryWithExtendedOptions extends BasicQuery {

        private Map<String, Object> extendedOptions;

        public BasicQueryWithExtendedOptions() {
            super();
        }

        @Override
        public Object getExtendedOptionValue(String optionId) {
            // The map is null after the no-argument constructor until fromXML runs, and then every
            // lookup yields null.
            if (extendedOptions == null) {
                return null;
            }
            return extendedOptions.get(optionId);
        }

        public BasicQueryWithExtendedOptions(Map<String, Object> extendedOptions, String searchText) {
            super(searchText);
            this.extendedOptions = extendedOptions;
        }

        /**
         * Reads the object's fields from an XML element.  This should be
         * symmetrical with {@link #toXML()}.
         *
         * @param element XML element to read from
         */
        @Override
        public void fromXML(Element element) {
            super.fromXML(element);
            // Reads the "extendedOptions" child that toXML appends after the base class's
            // SearchOption element.
            extendedOptions =
                    SerializationHelper.readMap((Element) element.getChild("extendedOptions"));
        }

        /**
         * Writes the object's fields out to an XML element.  This should be
         * symmetrical with {@link #fromXML(org.jdom.Element)}.
         *
         * @return the XML element this object will be stored in.
         */
        @Override
        public Element toXML() {
            Element outer = super.toXML();
            outer.addContent(SerializationHelper.toElement("extendedOptions", extendedOptions));
            return outer;
        }
    }

    /**
     * AND/OR compound that also carries an options map, serialized after the children and operator
     * written by CompoundQuery.
     */
    public class CompoundQueryWithExtendedOptions extends CompoundQuery {

        private Map<String, Object> extendedOptions;

        public CompoundQueryWithExtendedOptions() {
            super();
        }

        public CompoundQueryWithExtendedOptions(Map<String, Object> extendedOptions, Query[] children, CompoundSearchQuery.Operator operator) {
            super(children, operator);
            this.extendedOptions = extendedOptions;
        }

        /**
         * Writes the object's fields out to an XML element.  This should be
         * symmetrical with {@link #fromXML(org.jdom.Element)}.
         *
         * @return the XML element this object will be stored in.
         */
        @Override
        public Element toXML() {
            Element outer = super.toXML();
            outer.addContent(SerializationHelper.toElement("extendedOptions", extendedOptions));
            return outer;
        }

        /**
         * Reads the object's fields from an XML element.  This should be
         * symmetrical with {@link #toXML()}.
         *
         * @param element XML element to read from
         */
        @Override
        public void fromXML(Element element) {
            super.fromXML(element);
            Element xmlExtendedOptions = (Element) element.getChild("extendedOptions");

            // Without the element the map is empty rather than null, so lookups on older XML
            // return null instead of failing.
            if (xmlExtendedOptions == null) {
                //for backwards compatibility
                extendedOptions = new HashMap<String, Object>();
            } else {
                extendedOptions = SerializationHelper.readMap(xmlExtendedOptions);
            }
        }

        @Override
        public Object getExtendedOptionValue(String optionId) {
            return extendedOptions.get(optionId);
        }

    }

    /**
     * Static factories only; the private constructor prevents instances.
     */
    static class Utils {

        /**
         * Creates a field query for the given Field, Condition and Values.
         */
        public static SearchQuery createQuery(Field field, Condition condition, Object[] values) {
            // Supplies an empty options map so the resulting query never holds a null map.
            return createQuery(field, condition, values, new HashMap<String, Object>());
        }

        public static SearchQuery createQuery(Field field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            return new FieldQuery(extendedOptions, field, condition, values);
        }

        private Utils() {
        }

        public static BasicSearchQuery createQuery(String searchText, Map<String, Object> extendedOptions) {
            return new BasicQueryWithExtendedOptions(extendedOptions, searchText);
        }

        /**
         * Search text is empty and isBrowse maps to true; isBrowse tests only for a non-null
         * value, so any non-null value would also mark a browse.
         */
        public static BasicSearchQuery createBrowseQuery() {
            Map<String, Object> options = new HashMap<String, Object>();
            options.put(BasicQuery.KEY_IS_BROWSE, true);
            return new BasicQueryWithExtendedOptions(options, "");
        }

        /**
         * With one child that child is returned unwrapped and extendedOptions is dropped; with two
         * or more, such as {a, b}, an AND compound of both is built.
         */
        public static Query createAndQuery(Query[] children, Map<String, Object> extendedOptions) {
            if (children.length == 1) {
                return children[0];
            }
            return new CompoundQueryWithExtendedOptions(extendedOptions, children, CompoundSearchQuery.Operator.AND);
        }

        /**
         * Wraps the text as the only value of a CONTAINS query on the ALL field, tagged with the
         * sequence alphabet.
         */
        public static SimilarityQuery createSimilarityQuery(SequenceDocument.Alphabet alphabet, String searchText, Map<String, Object> extendedOptions) {
            return new SimilarityQuery(extendedOptions, alphabet, Condition.CONTAINS, new String[]{searchText});
        }

        /**
         * Same single-child shortcut as createAndQuery, building an OR compound otherwise.
         */
        public static Query createOrQuery(Query[] children, Map<String, Object> extendedOptions) {
            if (children.length == 1) {
                return children[0];
            }
            return new CompoundQueryWithExtendedOptions(extendedOptions, children, CompoundSearchQuery.Operator.OR);
        }

        /**
         * Takes a compound query and returns the values of its first term, descending into nested compound queries.
         */
        public static Object[] getValueOfFirstTerm(CompoundSearchQuery queryTerm) {
            // Only the first child is examined; an empty children list makes get(0) throw
            // IndexOutOfBoundsException. For (b OR c) AND a the method descends into the nested
            // compound and returns b's values.
            Query firstTerm = queryTerm.getChildren().get(0);
            // Compound terms are tested first so that nesting is descended before anything is
            // treated as a leaf term.
            if (firstTerm instanceof CompoundSearchQuery) {
                return getValueOfFirstTerm((CompoundSearchQuery) firstTerm);
            } else if (firstTerm instanceof AdvancedSearchQueryTerm) {
                return ((AdvancedSearchQueryTerm) firstTerm).getValues();
            } else if (firstTerm instanceof BasicSearchQuery) {
                BasicSearchQuery basicQuery = (BasicSearchQuery) firstTerm;
                // A plain text query yields a one-element array holding its search text.
                return new Object[]{basicQuery.getSearchText()};
            } else {
                throw new IllegalArgumentException("Unkown compound query term class");
            }
        }
    }

    /**
     * Interface constant, implicitly public static final; SimilarityQuery always searches this
     * field.
     */
    Field ALL = new Field(DocumentField.ALL);

    /**
     * Plain text search. It has no options by default, so it is a browse only in a subclass that
     * supplies the isBrowse key.
     */
    static abstract class BasicQuery implements BasicSearchQuery {

        private String searchText;

        static final String KEY_IS_BROWSE = "isBrowse";

        public BasicQuery() {
        }

        BasicQuery(String searchText) {
            this.searchText = searchText;
        }

        public String getSearchText() {
            return searchText;
        }


        public Element toXML() {
            // Serialized shape is a SimpleQuery element holding one SearchOption child with the
            // text.
            Element outer = new Element("SimpleQuery");
            Element text = new Element("SearchOption");
            text.setText(searchText);
            outer.addContent(text);
            return outer;
        }

        public void fromXML(Element element) {
            // Counterpart of toXML; only the SearchOption child is read here, and subclasses read
            // their own children after calling this.
            searchText = element.getChild("SearchOption").getText();
        }

        @Override
        public String toString() {
            return "Basic search for '" + searchText + "'";
        }

        public Object getExtendedOptionValue(String id) {
            return null;
        }

        /**
         * True whenever the option lookup for isBrowse returns non-null, whatever the stored
         * value.
         */
        public boolean isBrowse() {
            return getExtendedOptionValue(KEY_IS_BROWSE) != null;
        }

    }

    /**
     * A FieldQuery on ALL plus a sequence alphabet. The alphabet is stored as its enum name in a
     * sequenceType element and read back with valueOf, so the stored text must match an Alphabet
     * constant exactly.
     */
    class SimilarityQuery extends FieldQuery {

        private SequenceDocument.Alphabet alphabet;

        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }


        public SimilarityQuery(Map<String, Object> extendedOptions, SequenceDocument.Alphabet alphabet, Condition condition, Object[] values) {
            super(extendedOptions, ALL, condition, values);
            this.alphabet = alphabet;
        }

        public SimilarityQuery() {
            super();
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            Element alpha = new Element("sequenceType");
            alpha.setText("" + alphabet.name());
            element.addContent(alpha);
            return element;
        }

        @Override
        public void fromXML(Element element) {
            super.fromXML(element);
            alphabet = SequenceDocument.Alphabet.valueOf((String) element.getChild("sequenceType").getText());
        }
    }

    class FieldQuery implements SearchQuery {

        private Map<String, Object> extendedOptions;
        private Field field;
        private Condition condition;
        private Object[] values;

        /**
         * @param extendedOptions extra option identifiers and values carried with the query
         */
        private FieldQuery(Map<String, Object> extendedOptions, Field field, Condition condition, Object[] value) {
            this.extendedOptions = extendedOptions;
            this.field = field;
            this.condition = condition;
            this.values = value;
        }

        /*
       * Used for reflection marshalling
       */

        public FieldQuery() {
        }

        public DocumentField getField() {
            return field.asDocumentField();
        }

        public Condition getCondition() {
            return condition;
        }

        public Object[] getValues() {
            // Hands back a fresh array, so callers cannot rearrange the stored values; the value
            // objects themselves are shared.
            Object[] copy = new Object[values.length];
            System.arraycopy(values, 0, copy, 0, copy.length);

            return copy;
        }

        public String toString() {
            // Values are quoted and comma-separated, each with a leading space; for values {a, b}
            // the tail reads " 'a',  'b'" with two spaces after the comma.
            StringBuilder buffer = new StringBuilder(field.getName() + " " + condition.name);
            for (int i = 0; i < values.length; i++) {
                buffer.append(" '" + values[i] + "'");
                if (i + 1 < values.length) {
                    buffer.append(", ");
                }
            }
            return buffer.toString();
        }

        public Element toXML() {
            Element element = new Element("FieldQuery");

            // The options element is written only when the map is non-null, and fromXML leaves the
            // map null when the element is absent, so a null map round-trips as null.
            element.addContent(SerializationHelper.toElement("field", field, ProgressListener.EMPTY));

            element.addContent(SerializationHelper.toElement("condition", condition));

            element.addContent(SerializationHelper.toElement("values", values));

            if (extendedOptions != null) {
                element.addContent(SerializationHelper.toElement("extendedOptions", extendedOptions));
            }
            return element;
        }

        public void fromXML(Element element) {


            field = (Field) SerializationHelper.fromElement(Field.class, (Element) element.getChild("field"));
            // The element text must be the exact name of a Condition constant for valueOf to
            // succeed.
            condition = Condition.valueOf(element.getChild("condition").getText());
            values = SerializationHelper.readArray((Element) element.getChild("values"));
            Element extendedOptionsElement = (Element) element.getChild("extendedOptions");
            if (extendedOptionsElement != null) {
                extendedOptions = SerializationHelper.readMap(extendedOptionsElement);
            }
        }

        public Object getExtendedOptionValue(String id) {
            if (extendedOptions == null) {
                return null;
            }
            return extendedOptions.get(id);
        }

        public boolean isBrowse() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FieldQuery)) return false;

            FieldQuery that = (FieldQuery) o;

            // Conditions are compared by identity, options null-safely, and values element by
            // element through Arrays.equals.
            if (condition != that.condition) return false;
            if (extendedOptions != null ? !extendedOptions.equals(that.extendedOptions) : that.extendedOptions != null) return false;
            if (!field.equals(that.field)) return false;
            if (!Arrays.equals(values, that.values)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same four parts that equals compares, with the usual multiplier of 31,
            // so equal queries get equal hash codes.
            int result = extendedOptions != null ? extendedOptions.hashCode() : 0;
            result = 31 * result + field.hashCode();
            result = 31 * result + condition.hashCode();
            result = 31 * result + Arrays.hashCode(values);
            return result;
        }

    }

    /**
     * Holds an operator and an ordered list of child queries; options lookups return null and a
     * compound is never a browse unless a subclass overrides this.
     */
    abstract class CompoundQuery implements CompoundSearchQuery {

        private List<Query> children;
        private CompoundSearchQuery.Operator operator;

        private CompoundQuery(Query[] children, CompoundSearchQuery.Operator operator) {
            // The list is a read-only view over Arrays.asList of the given array.
            this.children = Collections.unmodifiableList(Arrays.asList(children));
            this.operator = operator;
        }

        /*
       * Used for reflection marshalling
        */
        public CompoundQuery() {
        }

        public Element toXML() {

            Element element = new Element("CompoundQuery");

            for (Query curQuery : children) {
                // Each child is written as its own "childQuery" element, followed by a single
                // operator element.
                element.addContent(SerializationHelper.toElement("childQuery", curQuery, ProgressListener.EMPTY));
            }

            element.addContent(SerializationHelper.toElement("operator", operator));

            return element;
        }

        public void fromXML(Element element) {
            // Rebuilds children as a fresh ArrayList, replacing the read-only view that the
            // constructor sets up.
            children = new ArrayList<Query>();

            operator = CompoundSearchQuery.Operator.valueOf(element.getChild("operator").getText());

            // Only elements named childQuery are considered, so the operator and any
            // extendedOptions elements added by subclasses are skipped.
            for (Object curChild : element.getChildren()) {
                if (curChild instanceof Element) {
                    Element curElement = (Element) curChild;
                    if (curElement.getName().equals("childQuery")) {

                        // only children that deserialize to a SearchQuery are kept
                        XMLSerializable child = SerializationHelper.fromElement(null, curElement);
                        if (child instanceof SearchQuery) {
                            children.add((SearchQuery) child);
                        }
                    }
                }
            }
        }

        public List<? extends Query> getChildren() {
            return children;
        }

        public CompoundSearchQuery.Operator getOperator() {
            return operator;
        }

        public String toString() {
            // Children's string forms are joined with the operator, padded by one space on each
            // side.
            return StringUtilities.join(" " + operator + " ", children);
        }

        public Object getExtendedOptionValue(String id) {
            return null;
        }

        public boolean isBrowse() {
            return false;
        }
    }

}
