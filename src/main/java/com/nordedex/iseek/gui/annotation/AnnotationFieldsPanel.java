/*
 * Holds one note type's field editor for AddNoteDialog: its name, code, field input panels, and
 * whether saving replaces existing notes without a prompt.
 */
package com.nordedex.iseek.gui.annotation;

import java.util.List;

public class AnnotationFieldsPanel extends javax.swing.JPanel {
    public   List fieldInputList;
    public String definitionName;
    public String definitionCode; 
    public boolean isEditingThisNote=false;
    
    public final AddNoteDialog owner;
    
    public AnnotationFieldsPanel(AddNoteDialog owner, String name, String code){
        super();
        this.owner=owner;
        this.definitionName=name;
        this.definitionCode=code;
    }
}
