/*
 * Bean that the naming-scheme JSON is read into: the list of fields, empty by default, and a
 * delimiter string in which each character separates name parts.
 */
package com.nordedex.geneious.privateApi.readsnaming.model;

import java.util.ArrayList;
import java.util.List;

public class ReadsNamingScheme {

    private List<ReadsNamingSchemeField> fields = new ArrayList<>();
    private String delimiter;

    public List<ReadsNamingSchemeField> getFields() {
        return fields;
    }

    public void setFields(List<ReadsNamingSchemeField> fields) {
        this.fields = fields;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
