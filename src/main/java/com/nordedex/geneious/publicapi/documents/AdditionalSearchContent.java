package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * A document with text to search beyond its fields and HTML, e.g. the text of a PDF.
 */
public interface AdditionalSearchContent {

    /**
     * @return the additional text, each part with the field it is searched under
     */
    List<Result> getSearchContent();

    /**
     * Text searched under a field.
     */
    class Result {
        /**
         * The field the text is searched under; null for any field ({@link DocumentField#ALL}).
         */
        public final DocumentField searchField;
        public final String text;

        public Result(DocumentField searchField, String text) {
            this.searchField = searchField;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
