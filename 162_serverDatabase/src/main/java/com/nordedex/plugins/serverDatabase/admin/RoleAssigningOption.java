/*
 * Options entry whose value is a role map, shown through a RoleAssigningComponent. The constructor
 * splits rows into a sorted pool of rows that can be added and a list of locked rows.
 * createComponent copies each table change back into the option's value.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

@SuppressWarnings("unchecked")
class RoleAssigningOption<T extends DatabaseRow> extends Options.Option<Map<T, Role>, RoleAssigningComponent> {

    private List<T> others;
    private List<T> uneditable;
    private boolean forUser;

    /**
     * For example, default roles for {A, B} and a second collection {B, C} give others = [C],
     * sorted by name, and uneditable = [A].
     */
    public RoleAssigningOption(String name, String label, Map<T, Role> defaultRoles, Collection<T> uneditableRoles, boolean forUser) {
        super(name, label, defaultRoles);
        others = new ArrayList<T>(uneditableRoles);
        others.removeAll(defaultRoles.keySet());
        this.forUser = forUser;
        Collections.sort(others, DatabaseRow.nameComparator());
        uneditable = new ArrayList<T>(defaultRoles.keySet());
        uneditable.removeAll(uneditableRoles);
    }

    @Override
    public Map<T, Role> getValueFromString(String valueAsString) {
        // Any stored string yields the default role map.
        return getDefaultValue();
    }

    @Override
    protected void setValueOnComponent(RoleAssigningComponent component, Map<T, Role> value) {
    }

    @Override
    protected RoleAssigningComponent createComponent() {
        final RoleAssigningComponent roleComponent = new RoleAssigningComponent((Map<T, Role>)getValue(), others, uneditable, forUser);
        roleComponent.addListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                setValue(roleComponent.getCurrentRoleAssignment());
            }
        });
        return roleComponent;
    }
}
