/*
 * Parsing failure for input that is well-formed but whose values are unusable, carrying a message
 * and a position.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;

public class SemanticsException extends ParsingFailedException {

    public SemanticsException(String message, int position) {
         super(message, position);
     }
}
