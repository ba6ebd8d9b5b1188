/*
 * Contract for an object that can be told to refresh itself.
 */
package com.nordedex.core.gui;

public interface RefreshHandler {

	public abstract void refresh();

}
