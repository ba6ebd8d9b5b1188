/*
 * JSplitPane whose proportional divider position, when set before the first paint, is held and
 * applied at that paint. JSplitPane turns a proportion into pixels using the pane's current size,
 * which is not yet final before it is shown. Only the most recent held value is kept.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Graphics;

import javax.swing.JSplitPane;

public class GSplitPane extends JSplitPane {

  public GSplitPane(int newOrientation) {
    super(newOrientation);
  }

  private boolean isPainted = false;
  private boolean hasAProportionalLocationToSet;
  private double proportionalLocation;

  @Override
  public void setDividerLocation(double proportionalLocation){
    // Rejects values outside 0 to 1, so for example 1.5 throws before anything is stored.
    if(proportionalLocation < 0 || proportionalLocation > 1){
      throw new IllegalArgumentException("proportionalLocation must be in range 0 to 1, but got " + proportionalLocation);
    }

    // Until the pane has been painted, remember the location and apply it on the first paint
    if(!isPainted){
      hasAProportionalLocationToSet = true;
      this.proportionalLocation = proportionalLocation;
    }else{ 
      super.setDividerLocation(proportionalLocation);
    }
  }

  @Override
  public void paint(Graphics g) {
    // Set before the held value is applied so the call below goes to the superclass instead of
    // being held again.
    isPainted = true;
    if (hasAProportionalLocationToSet){
      hasAProportionalLocationToSet = false;
      this.setDividerLocation(proportionalLocation);
      // Lays out now so the paint below draws the divider at its new position.
      this.doLayout();
    }
    super.paint(g);
  }
}
