package com.nordedex.plugins.batchRename.parsing.implementations;

import unnamed.Expression;

/**
 * Base class for the parsers in this package.
 */
public abstract class Parser<E> implements Expression<E> {

}
