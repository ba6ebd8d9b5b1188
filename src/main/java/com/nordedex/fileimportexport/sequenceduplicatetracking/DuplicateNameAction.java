/*
 * Ways to treat repeated sequence names; AskUser later resolves to another choice.
 */
package com.nordedex.fileimportexport.sequenceduplicatetracking;

public enum DuplicateNameAction {
    AskUser,
    Rename,
    KeepDuplicateNames,
}
