package com.nordedex.core.services;

/**
 * Gives service panels the menus and actions of the window they are shown in.
 */
public interface MenuContext {
}
