/*
 * Shows an AnnotatedDocument's annotations as a vertical, scrollable stack of HTML note cards,
 * each with edit and delete icon buttons. setDocument, refresh and the delete action all go
 * through rebuild, which replaces the panel's content with a new scroll pane. Editing opens an
 * AddNoteDialog with a DialogCloseListener that calls refresh on this panel. Deleting asks for
 * confirmation, removes the annotation from the shared document and rebuilds. The icons are loaded
 * once into static fields shared by all instances.
 */
package com.nordedex.iseek.gui.annotation;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.Annotation;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.virion.jam.html.SimpleLinkListener;

/**
 * Displays notes in a vertical list.
 * An 'Edit' and 'Delete' button is displayed for each note.
 */

public class NoteDocumentPanel extends JPanel {

    /**
     * Shared with the inner cards: delete removes annotations from it and edit hands it to the
     * dialog; the view only follows a new value through setDocument, which rebuilds.
     */
    public AnnotatedDocument document;

    /**
     * Loaded once per class and shared by every card's buttons through the static getters below.
     */
    private static Icon deleteIcon = GuiUtils.getIcon("delete.png").getOriginalIcon();
    private static Icon editIcon = GuiUtils.getIcon("edit.png").getOriginalIcon();
    private static Icon deleteRolloverIcon = GuiUtils.getIcon("delete_rollover.png").getOriginalIcon();
    private static Icon editRolloverIcon = GuiUtils.getIcon("edit_rollover.png").getOriginalIcon();

    public NoteDocumentPanel(AnnotatedDocument document) {
        this.setDocument(document);
        this.setOpaque(false);
        this.setBorder(new EmptyBorder(5, 5, 5, 5));
        rebuild();
    }

    public final void setDocument(AnnotatedDocument document) {
        this.document = document;
        rebuild();
    }

    /**
     * Builds a fresh scroll pane of cards from the document's current annotation list and replaces
     * this panel's children with it.
     */
    private void rebuild() {
        List<com.nordedex.core.documents.Annotation> notes = getNotes();
        if(notes==null || notes.size()==0)
            return;

        removeAll();
        // A 1x1 grid makes the single scroll pane fill the whole panel.
        setLayout(new GridLayout(1,1));
        JPanel notePanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        // REMAINDER ends the row after each component, so cards stack one per row; weightx 1
        // stretches them to full width and weighty 0 keeps each at its preferred height.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(5,5,0,5);
        c.weightx = 1d;
        c.weighty = 0d;

        JScrollPane scrollPane = new JScrollPane(notePanel,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(GuiUtils.defaultBorder);

        //Note Panels:
        for(final com.nordedex.core.documents.Annotation note : notes) {

            NoteTextPanel np = new NoteTextPanel(note);
            notePanel.add(np, c);
        }

        JPanel fillerPanel = new JPanel();
        fillerPanel.setOpaque(false);
        // The filler is the only row with vertical weight, so it takes the leftover height and
        // keeps the cards packed at the top.
        c.weighty = 1d;
        c.insets = new Insets(0,0,0,0);
        notePanel.add(fillerPanel,c);

        add(scrollPane);
    }

    void refresh() {
        rebuild();        
    }

    public static Icon getEditIcon() {
        return editIcon;
    }

    public static Icon getDeleteIcon() {
        return deleteIcon;
    }

    public static Icon getEditRolloverIcon() {
        return editRolloverIcon;
    }

    public static Icon getDeleteRolloverIcon() {
        return deleteRolloverIcon;
    }

    private List<com.nordedex.core.documents.Annotation> getNotes() {
        return (List<Annotation>) document.getAnnotationsList();
    }

    /**
     * One bordered card, with the note as read-only HTML in the center and the edit and delete
     * buttons stacked on the east side.
     */
    private class NoteTextPanel extends JPanel {

        private com.nordedex.core.documents.Annotation annotation;

        public NoteTextPanel(final com.nordedex.core.documents.Annotation note) {
            annotation = note;
            setOpaque(false);
            JPanel panel = new JPanel(new GridLayout(1,1));
            panel.setOpaque(false);
            JEditorPane editorPane = new JEditorPane("text/html", note.toHTMLFragment());
            editorPane.setBorder(new EmptyBorder(3,3,3,3));
            SimpleLinkListener linkListener = new SimpleLinkListener();
            editorPane.addHyperlinkListener(linkListener);

            setBorder(new MatteBorder(1,1,1,1,Color.lightGray));
            setBackground(Color.white);
            // A JEditorPane fires hyperlink events only while it is not editable, so this keeps
            // the link listener working as well as blocking in-place edits.
            editorPane.setEditable(false);
            editorPane.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    // A click count above one is a double-click, which opens the same editor as
                    // the edit button.
                    if(e.getClickCount()>1)
                        openEditDialog();
                }
            });

            setLayout(new BorderLayout());

            panel.add(editorPane);
            add(panel,BorderLayout.CENTER);

            JPanel eastPanel = new JPanel(new GridBagLayout());
            eastPanel.setBackground(Color.white);
            GridBagConstraints c = new GridBagConstraints();
            c.weightx = 0d;
            c.weighty = 0d;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(3,3,3,3);
            // Each button takes its own row; the glue added last with weighty 1 pushes both to the
            // top of the card.
            c.gridwidth = GridBagConstraints.REMAINDER;
            JButton editButton = new JButton(getEditIcon());
            JButton deleteButton = new JButton(getDeleteIcon());
            editButton.setRolloverEnabled(true);
            editButton.setRolloverIcon(getEditRolloverIcon());
            deleteButton.setRolloverEnabled(true);
            deleteButton.setRolloverIcon(getDeleteRolloverIcon());
            editButton.setOpaque(false);
            editButton.setText("");
            editButton.setToolTipText("Edit Note");
            deleteButton.setOpaque(false);
            deleteButton.setText("");
            deleteButton.setToolTipText("Delete Note");
            editButton.setPreferredSize(new Dimension(16,16));
            deleteButton.setPreferredSize(new Dimension(16,16));
            editButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openEditDialog();
                }
            });
            deleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // showOptionDialog returns the index of the chosen option, so 0 is "Delete";
                    // "Cancel" gives 1 and closing the window gives -1, and neither deletes.
                    int result = JOptionPane.showOptionDialog(NoteDocumentPanel.this, "<html>Are you sure you wish to delete the selected note? <br>Deleting the note will remove any permanently stored values .<br>Do you wish to continue?","Delete Note",
                        JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,null,new String[]{"Delete","Cancel"},"Cancel");

                    if(result==0) {
                        document.removeAnnotation(annotation);
                        refresh();
                    }
                }
            });
            JPanel glue = new JPanel();
            glue.setOpaque(false);
            eastPanel.add(editButton,c);
            eastPanel.add(deleteButton,c);
            c.weighty = 1d;
            eastPanel.add(glue,c);

            add(eastPanel,BorderLayout.EAST);

        }

        private void openEditDialog() {
            // An annotation whose definition is gone cannot be edited, so the user sees a message
            // with no parent component and no dialog opens.
            if(annotation.getDocumentDefinition()==null) {
                GuiUtils.showHtmlMessage((Component) null,"Cannot edit note because this note type has been deleted.");
                return;
            }
            final AddNoteDialog dialog = new AddNoteDialog(annotation,document);
            // The listener refreshes the whole outer panel rather than this card alone, so every
            // card is rebuilt from the document.
            dialog.addListener(new DialogCloseListener(NoteDocumentPanel.this, dialog));
        }
    }

}
