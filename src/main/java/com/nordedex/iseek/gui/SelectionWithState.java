package com.nordedex.iseek.gui;

/**
 * What is selected in a document panel, kept so the panel can restore it after its documents are
 * shown again.
 */
public class SelectionWithState {
}
