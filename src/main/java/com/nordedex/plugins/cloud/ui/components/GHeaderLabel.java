/*
 * A label that shows its text in a 24-point version of its default font.
 */
package com.nordedex.plugins.cloud.ui.components;

import com.nordedex.geneious.publicapi.components.GLabel;

public class GHeaderLabel extends GLabel {
    public GHeaderLabel(String labelText) {
        super(labelText);
        setFont(getFont().deriveFont(24f));
    }
}
