package com.nordedex.core.services;

/**
 * Provides the menus of a window.
 */
public interface MenuProvider extends MenuContext {
}
