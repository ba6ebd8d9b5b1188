/*
 * Shows a single DocumentPanel in its own auxiliary window owned by the main frame. The panel's
 * status provider feeds a status bar above it, and the File, Edit and Help menus are built by
 * StandardActions. Registering with FrameManager lets refreshAll reach the frame, and refresh just
 * forwards to the panel. For export, it picks which component to hand out based on the panel's
 * display component.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.gui.RefreshHandler;
import com.nordedex.iseek.gui.DocumentPanel;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.print.Printable;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.virion.jam.framework.AuxilaryFrame;
import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.StatusBar;

public class ISeekDocumentFrame extends AuxilaryFrame implements RefreshHandler {
    final private DocumentPanel documentPanel;
    final private static Image icon = GuiUtils.loadImage("geneious_32.png");

    public ISeekDocumentFrame(DocumentPanel documentPanel){
        // The cast throws ClassCastException if the main frame is not a DocumentFrame.
        super((DocumentFrame)GuiUtils.getMainFrame());
        // The panel is reset before its description is read for the title.
        documentPanel.reset();
        setTitle(documentPanel.getDescription());
        this.documentPanel = documentPanel;
        setIconImage(icon);
        // Both save actions are disabled, so this frame offers no way to save.
        getSaveAction().setEnabled(false);
        getSaveAsAction().setEnabled(false);
        setSize(new Dimension(540, 640));

        StatusBar statusBar = new StatusBar("");
        statusBar.setStatusProvider(documentPanel.getStatusProvider());

        JPanel statusBarPanel = new JPanel(new BorderLayout(0, 0));
        statusBarPanel.add(statusBar , BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(statusBarPanel, BorderLayout.NORTH);
        getContentPane().add(documentPanel, BorderLayout.CENTER);

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenu editMenu = new JMenu("Edit");
        JMenu helpMenu = new JMenu("Help");

        StandardActions.addEditMenuItems(editMenu);
        StandardActions.addFileMenuItems(fileMenu, false);
        StandardActions.addHelpMenuItems(helpMenu);

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        // Registration comes last, after the frame is fully built; FrameManager drops the frame
        // again once it is closed.
        FrameManager.addWindow(this);
    }

    @Override
    public final void initializeComponents() {
        // All layout is already done in the constructor, so initialization only shows the frame.
        setVisible(true);
    }

    /**
     * The checks run in order, so a JScrollPane that is also Printable or Exportable is handled by
     * those earlier branches and is not unwrapped.
     */
    public final JComponent getExportableComponent() {
        JComponent component = documentPanel.getDisplayComponent();
        if(component instanceof Printable){
            return component;
        }
        else if(component instanceof Exportable){
            return ((Exportable)component).getExportableComponent();
        }
        else if(component instanceof JScrollPane){
            JScrollPane scrollPane = (JScrollPane)component;
            Component view = scrollPane.getViewport().getView();
            if(view instanceof JComponent){
                return (JComponent)view;
            }
            else{
                // This branch returns null when the viewport has no view or its view is not a
                // JComponent.
                return null;
            }
        }
        else{
            return component;
        }
    }

    @Override
    public final void refresh() {
        documentPanel.refresh();
    }
}
