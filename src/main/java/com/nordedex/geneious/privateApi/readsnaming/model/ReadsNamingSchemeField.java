/*
 * Bean for one field of the naming scheme. classification chooses the target document field.
 * template is filled from name parts through ${n} placeholders and overrides index, which is a
 * zero-based part number. A field with neither one fails when it is applied, and name appears in
 * that error message.
 */
package com.nordedex.geneious.privateApi.readsnaming.model;

import javax.annotation.Nullable;

public class ReadsNamingSchemeField {

    private String name;

    private String type;

    private String template;
    private Integer index;
    private String classification;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Nullable
    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    @Nullable
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @Nullable
    public String getClassification() {
        return classification;
    }

    public void setClassification(@Nullable String classification) {
        this.classification = classification;
    }
}
