/*
 * Combo box choice that uses group.a as both name and label and keeps the wrapped l.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * OptionValue for {@link l}s.
 */
public class GroupOptionValue extends Options.OptionValue {
    l group;

    public GroupOptionValue(l group) {
        super(group.a, group.a);
        this.group = group;
    }
}
