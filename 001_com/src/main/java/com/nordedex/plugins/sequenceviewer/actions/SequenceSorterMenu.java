/*
 * Builds the Sort menu for the sequence view. The constructor registers one sorter each for name
 * and length, one for start position in sequence-set mode, and one for every field descriptor.
 * Each sorter holds an ascending comparator of row indices and a negated copy. Choosing an item
 * wraps its sorter in a SortAction applied through editState.applyEdit. The action picks the
 * direction, calls sortSequences and records the comparator in currentComparator, which menus
 * built later use for their arrow icons.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.FieldRegistry;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.editing.EditCommand;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class SequenceSorterMenu {
    private SequenceViewerModel manager;
    /**
     * Last applied comparator, compared by reference; null means no sort is marked and the next
     * sort takes its default direction.
     */
    private Comparator<Integer> currentComparator;

    public SequenceSorterMenu(SequenceViewerModel manager) {
        this.manager = manager;

        // Lowercased, so names sort case-insensitively.
        addKeySorter("By Name", false, new SortKeyProvider() {
            @Override
            public Comparable sortKey(int alignmentIndex) {
                return manager.nameProvider.getName(alignmentIndex).toLowerCase();
            }
        });

        addKeySorter(manager.isSequenceSetMode() ? "By Alignment Length" : "By Length", true,  new SortKeyProvider() {
            @Override
            public Comparable sortKey(int alignmentIndex) {
                // The key is length minus start minus end, for example 100 - 10 - 5 = 85; it
                // defaults to descending so the first click puts the longest first.
                return (manager.sequenceStore.getLength(alignmentIndex) - manager.sequenceStore.getStart(alignmentIndex) - manager.sequenceStore.getEnd(alignmentIndex));
            }
        });

        if(manager.isSequenceSetMode()) {
            addKeySorter("By Position", false, new SortKeyProvider() {
                @Override
                public Comparable sortKey(int alignmentIndex) {
                    return (manager.sequenceStore.getStart(alignmentIndex));
                }
            });
        }

        for(final FieldRegistry.FieldDescriptor descriptor : manager.nameProvider.getFieldDescriptors()) {
            // Date fields default to newest first.
            boolean defaultDescending = descriptor.getValueInfo().getValueType() == Date.class;
            addSorter("By " + descriptor.getName(), defaultDescending, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhsSequenceIndex, Integer rhsSequenceIndex) {
                    Object lhsValue = manager.nameProvider.getValue(lhsSequenceIndex, descriptor);
                    Object rhsValue = manager.nameProvider.getValue(rhsSequenceIndex, descriptor);
                    // Ascending puts null values last; the descending copy negates this and puts
                    // them first. Values of different classes compare as equal, Comparable values
                    // use their own order, and anything else falls back to case-insensitive text.
                    if(lhsValue == null && rhsValue == null) {
                        return 0;
                    }
                    if(lhsValue == null) {
                        return 1;
                    }
                    if(rhsValue == null) {
                        return -1;
                    }
                    if(lhsValue.getClass() != rhsValue.getClass()) {
                        return 0;
                    }
                    if(lhsValue instanceof Comparable) {
                        return ((Comparable)lhsValue).compareTo(rhsValue);
                    }
                    //fallback to string comparison
                    return (lhsValue.toString().toLowerCase().compareTo(rhsValue.toString().toLowerCase()));
                }
            });
        }
    }
    /**
     * Pairs a menu label with both comparator directions and the direction used the first time.
     */
    private class SequenceSorter {
        final String label;
        final Comparator<Integer> ascending;
        private final boolean defaultDescending;
        final Comparator<Integer> descending;

        private SequenceSorter(String label, Comparator<Integer> ascending, boolean defaultDescending) {
            this.label = label;
            this.ascending = ascending;
            this.defaultDescending = defaultDescending;
            // Built once per sorter, so its reference stays fixed for the identity checks on
            // currentComparator.
            descending = new Comparator<Integer>() {
                @Override
                public int compare(Integer lhsSequenceIndex, Integer rhsSequenceIndex) {
                    return -ascending.compare(lhsSequenceIndex, rhsSequenceIndex);
                }
            };
        }
    }

    private final List<SequenceSorter> sorters = new ArrayList<SequenceSorter>();

    private void addSorter(String name, boolean defaultDescending, Comparator<Integer> comparator) {
        sorters.add(new SequenceSorter(name, comparator, defaultDescending));
    }

    /**
     * Keys from the provider must be non-null and comparable to each other.
     */
    private void addKeySorter(String name, boolean defaultDescending, final SortKeyProvider keyProvider) {
        addSorter(name, defaultDescending, new Comparator<Integer>() {
            public int compare(Integer lhsSequenceIndex, Integer rhsSequenceIndex) {
                Comparable lhsValue = keyProvider.sortKey(lhsSequenceIndex);
                Comparable rhsValue = keyProvider.sortKey(rhsSequenceIndex);
                return lhsValue.compareTo(rhsValue);
            }
        });
    }

    public JMenu createSortMenu() {
        JMenu sortMenu = new JMenu("Sort");
        sortMenu.setIcon(StandardIcons.sort.getIcons().getIcon16());
        for(JMenuItem menuItem : createSortMenuItems()) {
            sortMenu.add(menuItem);
        }
        // Both the menu and each item are disabled while the viewport is locked or a filter is
        // active.
        sortMenu.setEnabled(isSortingEnabled());
        return sortMenu;
    }

    public List<JMenuItem> createSortMenuItems() {
        List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
        for(final SequenceSorter sequenceSorter : sorters) {
            // Each item gets its own action bound to one sorter; items are created anew on each
            // call, so their icons reflect the sort state at creation.
            GeneiousAction action = new GeneiousAction(sequenceSorter.label) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // When canTranslate() is true, sorting is refused with a message before any
                    // edit is made.
                    if(manager.canTranslate()) {
                        Dialogs.showMessageDialog("Sorry, but you can't sort sequences when hiding gaps in the alignment reference sequence. Try turning that setting off first under the \"Layout  &  Properties/Layout\" settings.", "Can't Sort");
                        return;
                    }
                    SortAction sortAction = new SortAction(sequenceSorter);
                    manager.editState.applyEdit(sortAction);
                }
            };
            JMenuItem menuItem = new ProOnlyComponents.MenuItem(action);
            // An identity match against currentComparator marks the direction this sorter last
            // applied.
            if(currentComparator == sequenceSorter.ascending) {
                menuItem.setIcon(StandardIcons.sortAscending.getIcons().getOriginalIcon());
            } else if(currentComparator == sequenceSorter.descending) {
                menuItem.setIcon(StandardIcons.sortDescending.getIcons().getOriginalIcon());
            }
            menuItem.setEnabled(isSortingEnabled());
            menuItems.add(menuItem);
        }
        return menuItems;
    }

    private boolean isSortingEnabled() {
        return !manager.viewport.isLocked() && !manager.sequenceFilter.isActive();
    }

    private class SortAction extends EditCommand {
        private final SequenceSorter sorter;

        private SortAction(SequenceSorter sorter) {
            this.sorter = sorter;
        }

        @Override
        public String toString() {
            return sorter.label;
        }

        @Override
        public EditCommand apply(SequenceViewerModel manager, boolean silently) {
            // The first use takes the default direction, and applying the same sorter again flips
            // it. By Length therefore goes descending, then ascending, then descending again,
            // since ascending never equals the descending comparator.
            Comparator<Integer> sortToApply = sorter.defaultDescending ? sorter.descending : sorter.ascending;
            if(currentComparator == sortToApply) {
                sortToApply = sorter.defaultDescending ? sorter.ascending : sorter.descending;
            }
            manager.sortSequences(sortToApply);
            currentComparator = sortToApply;
            // For a sequence list document, a silent apply also finishes the edit.
            if(silently && manager.editState.isSequenceListDocument()) {
                manager.editState.finishEdit();
            }
            return null;
        }
    }


    /**
     * Both reset methods forget the applied sort, so no item shows an arrow and the next sort
     * starts from its default direction.
     */
    public void clearComparator() {
        currentComparator = null;
    }

    private interface SortKeyProvider {
        Comparable sortKey(int seqIdx);
    }

    public void clearSortState() {
        currentComparator = null;
    }
}
