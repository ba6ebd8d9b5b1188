/*
 * Base table renderer: subclasses turn a value into a component through renderValue. This class
 * then applies the table font, bold for unread documents, and selection, stripe and deletion
 * colours taken from the document at the row. The table passed in must be a DocumentTable so that
 * the row's document can be looked up.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.iseek.application.MenuHelper;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public abstract class DocumentTableCellRenderer
    implements TableCellRenderer
{

    public DocumentTableCellRenderer()
    {
    }

    public final Component getTableCellRendererComponent(JTable jtable, Object obj, boolean selected, boolean hasFocus, int row, int col)
    {
        JComponent component = renderValue(obj);
        component.setFont(jtable.getFont());
        AnnotatedDocument doc = ((DocumentTable)jtable).getDocumentAt(row);
        if(doc.getUnread())
        {
            // Style 1 is Font.BOLD.
            component.setFont(component.getFont().deriveFont(1));
        }
        if(selected)
        {
            // Selected cells keep the table's selection colour only while a DocumentTable is the
            // active view; otherwise they are shown in light grey.
            if(((Object) (MenuHelper.getActiveView())) instanceof DocumentTable)
            {
                component.setBackground(jtable.getSelectionBackground());
            } else
            {
                component.setBackground(new Color(220, 220, 220));
            }
            component.setForeground(jtable.getSelectionForeground());
            if(doc.isMarkedForDeletion())
            {
                component.setForeground(Color.gray);
            }
        } else
        {
            // Even rows, starting at row 0, get the light blue stripe, and odd rows are white.
            Color bgColor = row % 2 != 0 ? plainColor : stripeColor;
            component.setBackground(bgColor);
            if(doc.isMarkedForDeletion())
            {
                component.setForeground(Color.gray);
            } else
            {
                component.setForeground(jtable.getForeground());
            }
        }
        return component;
    }

    public abstract JComponent renderValue(Object obj)
        throws IllegalArgumentException;

    private final Color stripeColor = new Color(237, 243, 254);
    private final Color plainColor = Color.white;
}
