/*
 * Action whose only effect, when triggered, is printing "close!" to standard output.
 */
package com.nordedex.iseek.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CloseButtonTitledPanel$1 extends AbstractAction {
    public final void actionPerformed(ActionEvent event) {
        System.out.println("close!");
    }
}
