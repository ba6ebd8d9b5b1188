/*
 * Rebuilds a NoteDocumentPanel when the AddNoteDialog it is registered on fires an action, then
 * removes itself from that dialog's listeners.
 */
package com.nordedex.iseek.gui.annotation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogCloseListener implements ActionListener
{
	private final AddNoteDialog dialog;

	public DialogCloseListener(NoteDocumentPanel panel, AddNoteDialog dialog)
	{
		this.panel = panel;
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e)
	{
		panel.refresh();
		dialog.removeListener(this);
	}

	private final NoteDocumentPanel panel;
}
