/*
 * Wraps one parsed spreadsheet row together with the import options, so the options decide which
 * columns hold the name, description, sequence and extension, and how the remaining cells become
 * fields and notes. getFields and getNotes hand the raw cells to options.b and options.a, either
 * of which may throw RowImportException.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;

import java.util.List;
import java.util.Map;

public class RowOfData {
    private final List<String> values;
    private final ImportOptions options;

    public RowOfData(List<String> values, ImportOptions options) {
        this.values = values;
        this.options = options;
    }

    public String getSpecialField(SpecialFieldType fieldType) {
        int rowAddress = fieldType.rowAddress(options);
        // A column index of -1 means that special field is not mapped and gives an empty string;
        // with the name at index 2, the row [a, b, c] yields c.
        return rowAddress == -1 ? "" : values.get(rowAddress);
    }

    public List<? extends Map.Entry<DocumentField, Object>> getFields() throws RowImportException {
        return options.b(values);
    }

    public List<DocumentNote> getNotes() throws RowImportException {
        return options.a(values);
    }

    enum SpecialFieldType {
        NAME {
            public int rowAddress(ImportOptions options) {
                return options.b_3();
            }
        },
        DESCRIPTION {
            public int rowAddress(ImportOptions options) {
                return options.d_2();
            }
        },
        SEQUENCE {
            public int rowAddress(ImportOptions options) {
                return options.a_6();
            }
        },
        EXTENSION {
            public int rowAddress(ImportOptions options) {
                return options.c_2();
            }
        };

        public abstract int rowAddress(ImportOptions options);
    }
}
