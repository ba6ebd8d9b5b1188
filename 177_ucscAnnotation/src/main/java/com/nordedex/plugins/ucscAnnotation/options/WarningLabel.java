/*
 * A warning label that becomes clickable once an error is attached. Hovering then turns it blue
 * with a help icon and a hand cursor, and clicking passes the error to the subclass's showError.
 * Leaving the label always restores black text and the warning icon.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public abstract class WarningLabel extends JLabel {
    /**
     * The cursor captured at construction is restored when setError is given null.
     */
    private final Cursor originalCursor = getCursor();

    private Throwable error;
    public WarningLabel(String title) {
        super(title, StandardIcons.warning.getIcons().getIcon16(), LEFT);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                if(error != null) {
                    setForeground(Color.blue);
                    setIcon(StandardIcons.help.getIcons().getIcon16());
                }
            }

            public void mouseExited(MouseEvent event) {
                setForeground(Color.black);
                setIcon(StandardIcons.warning.getIcons().getIcon16());
            }

            public void mouseClicked(MouseEvent event) {
                if(error != null) {
                    showError(error);
                }
            }
        });
    }

    /**
     * Null clears the error, which disables the hover effect and the click.
     */
    public void setError(Throwable error) {
        this.error = error;
        setCursor(error == null ? originalCursor : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    protected abstract void showError(Throwable error);
}
