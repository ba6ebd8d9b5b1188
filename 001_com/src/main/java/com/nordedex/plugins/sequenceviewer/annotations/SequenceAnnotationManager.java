/*
 * Keeps the annotation state of a sequence viewer, one slot per sequence. Each slot holds a
 * primary list of annotations, loaded from documents or added while editing, and a secondary list
 * of suggested ones whose indexes continue after the primary ones. From these lists it derives
 * highlight runs, layouts, renderers, trim and overhang widths, flagged lists and editing-history
 * lists. Residue edits arrive through applyInsertion, applyCharInsertion and applyDeletion, which
 * shift annotations and record editing-history annotations that cleanupAnnotations merges and
 * tidies. Most changes end in updateAll, which compacts deleted entries, rebuilds the derived
 * state and schedules a deferred relayout that ends in rebuildRenderers. Per-type display settings
 * and counts live in AnnotationType objects keyed by type name and saved in user preferences.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.DevelopmentFlags;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.ViewSettings;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.ColorGenerator;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.AnnotationTypeFilter;
import unnamed.DeferredUpdater;
import unnamed.ViewportSelection;

public final class SequenceAnnotationManager {

    /**
     * Checked before any editing-history annotation is recorded or tidied by applyInsertion,
     * applyCharInsertion, applyDeletion and cleanupAnnotations. It returns true, so those branches
     * depend only on their other conditions.
     */
    public static boolean isCleanupEnabled() {
        return true;
    }

    /**
     * Holds the show-in-sequence flag of each type under the key built by prefKey. createType
     * reads it and setAnnotationEnabled writes it.
     */
    private Preferences preferences = Preferences.userNodeForPackage(getClass());

    private SequenceViewerModel sequenceViewer;

    /**
     * Set when rebuildRenderers puts the too-many-annotations message on the panel, so a later
     * full rebuild without overflow clears that message once rather than on every call.
     */
    private boolean statusShown;

    /**
     * Indexed by sequence and allocated lazily; a null array or a null slot both read as an empty
     * list. Annotations marked deleted stay here until compactAnnotations drops them. Outside that
     * window, each annotation's index equals its position, which validateSequence checks.
     */
    private List<Annotation>[] primaryAnnotations;

    /**
     * Suggested annotations, indexed after the primary ones: with 3 primary annotations on a
     * sequence, the first secondary one has index 3. reindexSecondary restores this after the
     * primary list changes size. setDocuments keeps the array only when the sequence count is
     * unchanged.
     */
    private List<Annotation>[] secondaryAnnotations;

    /**
     * Rebuilt by rebuildAnnotations to hold each sequence's non-deleted sequence-extraction
     * annotations. hasEditingHistory and adjustEdgeResidue read it.
     */
    private List<Annotation>[] flaggedAnnotations;

    /**
     * One run per sequence, built from annotations that highlight residues. The array is null when
     * no sequence has such an annotation, so isHighlighted and getAnnotationAt2 test for null
     * first.
     */
    private AnnotationRun[] highlightRuns;

    private AnnotationLayout[] annotationLayouts;

    private int visibleCount = 0;
    /**
     * Widths in residues measured in from each end of a sequence, filled by rebuildAnnotations
     * from single-interval "trimmed" and "overhang" annotations; overhangs directed left go into
     * the reverse arrays. Each array is allocated only once some sequence needs a nonzero value,
     * and then holds 0 for the others.
     */
    private int[] leadingTrims, trailingTrims, leadingOverhangs, trailingOverhangs, reverseLeadingOverhangs, reverseTrailingOverhangs;
    /**
     * Set by rebuildRenderers when any annotation drawn below the sequence has type "Excluded
     * Region".
     */
    private boolean hasExcludedRegion = false;

    /**
     * Non-deleted editing-history annotations per sequence, sorted by Annotation.POSITION_ORDER.
     * cleanupAnnotations and the merge loop in applyDeletion depend on that order.
     */
    private List<Annotation>[] editingHistories;

    public SequenceAnnotationManager(SequenceViewerModel sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * Number of annotations given rows by the last rebuildRenderers, summed over sequences after
     * truncation.
     */
    private int displayedCount = 0;

    /**
     * Plain renderers draw annotations placed below the sequence; highlight renderers draw those
     * placed above it, as chosen by shouldShowLabel. Either array can be null, and so can any
     * slot.
     */
    private AnnotationRenderer[] plainRenderers;
    private AnnotationRenderer[] highlightRenderers;

    /**
     * Returns AnnotationRenderer.EMPTY instead of null, so drawing code needs no null checks.
     */
    public AnnotationRenderer getHighlightRenderer(int sequenceIndex) {
        if(highlightRenderers == null || highlightRenderers[sequenceIndex] == null) return AnnotationRenderer.EMPTY;
        return highlightRenderers[sequenceIndex];
    }

    public AnnotationRenderer getPlainRenderer(int sequenceIndex) {
        if(plainRenderers == null || plainRenderers[sequenceIndex] == null) return AnnotationRenderer.EMPTY;
        return plainRenderers[sequenceIndex];
    }
    /**
     * Largest number of annotations drawn per sequence at scale 1. rebuildRenderers multiplies it
     * by the scale, so at scale 2.5 up to 1250 are drawn.
     */
    private int baseVisibleLimit = 500;

    /**
     * Keyed by the exact, case-sensitive type name. The group maps below, by contrast, use
     * lower-cased keys.
     */
    private Map<String, AnnotationType> annotationTypes = new HashMap<String, AnnotationType>();

    /**
     * One static preference node per display setting, each keyed by type name. Every manager
     * instance therefore shares the same saved settings.
     */
    private static final Preferences aboveSequencePrefs = Preferences.userNodeForPackage(SequenceAnnotationManager.class).node("annotationAboveSequence");
    private static final Preferences colorPrefs = Preferences.userNodeForPackage(SequenceAnnotationManager.class).node("annotationColors");
    private static final Preferences labelPrefs = Preferences.userNodeForPackage(SequenceAnnotationManager.class).node("annotationShowLabels");
    private static final Preferences highlightPrefs = Preferences.userNodeForPackage(SequenceAnnotationManager.class).node("annotationHighlightResidues");
    private static final Preferences namePrefs = Preferences.userNodeForPackage(SequenceAnnotationManager.class).node("annotationShowNames");
    private static final Preferences typePrefs = Preferences.userNodeForPackage(SequenceAnnotationManager.class).node("annotationShowTypes");
    private static final Preferences qualifierPrefs = Preferences.userNodeForPackage(SequenceAnnotationManager.class).node("annotationQualifiers");

    /**
     * Drops every saved highlight flag, then sets each known type back to its default visibility.
     * Types created later read the now-empty node and get that same default.
     */
    public void resetHighlights() {
        try {
            highlightPrefs.clear();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        for (AnnotationType type : annotationTypes.values()) {
            type.highlightResidues = type.isDefaultVisible();
        }
    }

    /**
     * Rewrites the sequence index stored in every primary and secondary annotation from its array
     * slot, for slots minIndex through maxIndex inclusive. It must run after the per-sequence
     * arrays are permuted, or annotations would report their old sequence.
     */
    private void getAnnotationAt(int minIndex, int maxIndex) {
        for (int i = minIndex; i <= maxIndex; i++) {
            for (Annotation annotation : getPrimaryList(i, false)) {
                annotation.setSequenceIndex(i);
            }
            for (Annotation annotation : getSecondaryList(i, false)) {
                annotation.setSequenceIndex(i);
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    public void moveAnnotations(int i, int j, int count) {
        ArrayUtilities.move(highlightRenderers, i, j, count);
        ArrayUtilities.move(plainRenderers, i, j, count);
        ArrayUtilities.move(flaggedAnnotations, i, j, count);
        ArrayUtilities.move(highlightRuns, i, j, count);
        ArrayUtilities.move(annotationLayouts, i, j, count);

        ArrayUtilities.move(leadingTrims, i, j, count);
        ArrayUtilities.move(trailingTrims, i, j, count);
        ArrayUtilities.move(leadingOverhangs, i, j, count);
        ArrayUtilities.move(trailingOverhangs, i, j, count);
        ArrayUtilities.move(reverseLeadingOverhangs, i, j, count);
        ArrayUtilities.move(reverseTrailingOverhangs, i, j, count);
        ArrayUtilities.move(editingHistories, i, j, count);
        ArrayUtilities.move(primaryAnnotations, i, j, count);
        ArrayUtilities.move(secondaryAnnotations, i, j, count);

        // The refreshed range runs from the smaller of i and i+count to the larger of j and
        // j+count: with i=2, j=5 and count=3 it covers slots 2 to 8.
        int min = Math.min(i, i + count);
        int max = Math.max(j, j + count);
        getAnnotationAt(min, max);
    }

    /**
     * Permutes every per-sequence array with the same mapping, then rewrites the stored sequence
     * index of every annotation, because any slot may have moved.
     */
    public void reorder(int[] newOrderToOldOrder) {
        ArrayUtilities.reorder(highlightRenderers, newOrderToOldOrder);
        ArrayUtilities.reorder(plainRenderers, newOrderToOldOrder);
        ArrayUtilities.reorder(flaggedAnnotations, newOrderToOldOrder);
        ArrayUtilities.reorder(highlightRuns, newOrderToOldOrder);
        ArrayUtilities.reorder(annotationLayouts, newOrderToOldOrder);

        ArrayUtilities.reorder(leadingTrims, newOrderToOldOrder);
        ArrayUtilities.reorder(trailingTrims, newOrderToOldOrder);
        ArrayUtilities.reorder(leadingOverhangs, newOrderToOldOrder);
        ArrayUtilities.reorder(trailingOverhangs, newOrderToOldOrder);
        ArrayUtilities.reorder(reverseLeadingOverhangs, newOrderToOldOrder);
        ArrayUtilities.reorder(reverseTrailingOverhangs, newOrderToOldOrder);
        ArrayUtilities.reorder(editingHistories, newOrderToOldOrder);
        ArrayUtilities.reorder(primaryAnnotations, newOrderToOldOrder);
        ArrayUtilities.reorder(secondaryAnnotations, newOrderToOldOrder);
        
        getAnnotationAt(0, sequenceViewer.getAlignmentCount() - 1);
    }

    /**
     * Marks each live primary annotation of the sequence as deleted and takes it out of the type
     * counts. Entries already marked are skipped, so counts are never decremented twice. The
     * entries stay in the list until compactAnnotations runs. Returns true only if something was
     * newly marked.
     */
    public boolean removeAnnotations(int sequenceIndex) {
        List<Annotation> primaryList = getPrimaryList(sequenceIndex, false);
        boolean removed = false;
        for(Annotation annotation : primaryList) {
            if(annotation.isDeleted()) continue;
            unregisterAnnotation(annotation);
            annotation.markDeleted();
            removed = true;
        }
        return removed;
    }


    /**
     * Fired at the end of rebuildAnnotations, and in setDocuments right after the old state is
     * cleared.
     */
    private SimpleListenerManager listeners = new SimpleListenerManager();

    public void addListener(SimpleListener l) {
        listeners.add(l);
    }

    /**
     * Both maps use lower-cased keys, so lookups ignore case. groupVisibility and generatorStates
     * use names exactly as given.
     */
    private Map<String, SequenceAnnotationGroup> groupsByType = new HashMap<String, SequenceAnnotationGroup>();
    private Map<String, SequenceAnnotationGroup> groupsByName = new HashMap<String, SequenceAnnotationGroup>();
    private Map<String, Boolean> groupVisibility = new HashMap<String, Boolean>();
    private Map<String, Boolean> generatorStates = new HashMap<String, Boolean>();
    private List<SequenceAnnotationGroup> annotationGroups;

    /**
     * Keeps its own copy of the list and rebuilds both lookup maps from it. When a type belongs to
     * several groups, the group that comes last in the list wins in groupsByType.
     */
    public void setGroups(List<SequenceAnnotationGroup> groups) {
        this.annotationGroups = new ArrayList<SequenceAnnotationGroup>(groups);

        groupsByType.clear();
        groupsByName.clear();
        for (SequenceAnnotationGroup group : groups) {
            groupsByName.put(group.getGroupName().toLowerCase(), group);
            for (String type : group.getAnnotationTypes()) {
                groupsByType.put(type.toLowerCase(), group);
            }
        }
    }

    public SequenceAnnotationGroup getGroupByType(String type) {
        return groupsByType.get(type.toLowerCase());
    }

    public SequenceAnnotationGroup getGroupByName(String name) {
        return groupsByName.get(name.toLowerCase());
    }

    public List<SequenceAnnotationGroup> getGroups() {
        return annotationGroups;
    }

    /**
     * Visibility is keyed by the exact group name, and a group never set reads as hidden in
     * isGroupVisible and isTypeVisible. The editor is refreshed so that checkboxes follow the
     * change.
     */
    public void setGroupVisible(SequenceAnnotationGroup group, boolean visible) {
        groupVisibility.put(group.getGroupName(), visible);
        sequenceViewer.annotationEditor.refresh();
    }

    public boolean isGroupVisible(SequenceAnnotationGroup group) {
        return Boolean.TRUE.equals(groupVisibility.get(group.getGroupName()));
    }

    private final Preferences generatorPrefs = Preferences.userNodeForPackage(getClass()).node("annotationGeneratorChecked");

    /**
     * With save false the state changes for this session only. With save true it is also written
     * to the generator preference node that isGeneratorChecked falls back on.
     */
    public void setGeneratorChecked(String generatorName, boolean checked, boolean save) {

        generatorStates.put(generatorName, checked);
        if(save) {
            generatorPrefs.putBoolean(generatorName, checked);
        }
        sequenceViewer.annotationEditor.refresh();
    }

    /**
     * Reads from the in-memory map first. On a miss it loads the saved value, which defaults to
     * false, and caches it, so later preference changes made elsewhere are not seen.
     */
    public boolean isGeneratorChecked(String name) {
        Boolean checked = generatorStates.get(name);
        if(checked == null) {
            checked = loadGeneratorChecked(name);
            generatorStates.put(name, checked);
        }
        return Boolean.TRUE.equals(checked);
    }

    public boolean loadGeneratorChecked(String name) {
        return generatorPrefs.getBoolean(name, false);
    }

    /**
     * With once set, only sequence 0 and the consensus row are laid out, for a redraw that needs
     * just those rows. Otherwise every sequence is laid out against the current visible column
     * range.
     */
    public void layoutAnnotations(double scale, boolean once) {
        if(highlightRenderers == null && plainRenderers == null) return;
        Logs.start();
        int visibleFrom = sequenceViewer.viewport.getFirstVisibleColumn();
        int visibleTo = sequenceViewer.viewport.getLastVisibleColumn();
        int numSequences = sequenceViewer.getAlignmentCount();
        if(once) {
            layoutSequence(0, scale, visibleFrom, visibleTo);
            int consensus = sequenceViewer.alignmentOrder.getConsensusIndex();
            // A consensus index of 0 means sequence 0 is itself the consensus, so sequence 1 is
            // laid out as the second row. A negative index lays out only sequence 0.
            if(consensus > 0) {
                layoutSequence(consensus, scale, visibleFrom, visibleTo);
            }
            else if(consensus == 0) {
                layoutSequence(1, scale, visibleFrom, visibleTo);
            }
        }
        else {
            for(int i = 0; i < numSequences; i++) {
                layoutSequence(i, scale, visibleFrom, visibleTo);
            }
        }
    }

    /**
     * Each renderer present for the sequence lays out its annotations for the given scale and
     * visible columns. A missing array or slot is skipped.
     */
    private void layoutSequence(int i, double scale, int visibleFrom, int visibleTo) {
        if(highlightRenderers != null && highlightRenderers[i] != null) {
            highlightRenderers[i].layout(scale, visibleFrom, visibleTo);
        }
        if(plainRenderers != null && plainRenderers[i] != null) {
            plainRenderers[i].layout(scale, visibleFrom, visibleTo);
        }
    }

    /**
     * Returns null for the -1 "no sequence" index, and when updateLayouts built no array, because
     * layout is disabled or no sequence has annotations.
     */
    public AnnotationLayout getAnnotationLayout(int sequence) {
        if(sequence == -1) return null;
        if(annotationLayouts == null) return null;

        return annotationLayouts[sequence];
    }

    /**
     * Display settings and running counts for one annotation type. Every setter writes its value
     * through to the matching static preference node at once.
     */
    public static class AnnotationType {
        public final String name;
        public final String niceName;
        public Color color;
        public boolean showInSequence;
        public final boolean defaultVisible;

        /**
         * Number of registered annotations of this type over all sequences. It equals untypedCount
         * plus the sum of qualifierCounts, as long as every change goes through addCount or
         * resetCounts.
         */
        public int totalCount;

        /**
         * Count of registered annotations whose source is null.
         */
        private int untypedCount;

        /**
         * A null value returns the count of annotations with no source. A value never seen returns
         * 0.
         */
        public int getCount(String qualifierValue) {
            if(qualifierValue == null) {
                return untypedCount;
            }
            Integer integer = qualifierCounts.get(qualifierValue);
            return integer == null ? 0 : integer;
        }

        /**
         * Can be negative to remove annotations
         */
        public void addCount(String value, int count) {
            totalCount += count;
            if(value != null) {
                Integer integer = qualifierCounts.get(value);
                if(integer == null) integer = 0;
                integer += count;
                qualifierCounts.put(value, integer);
            }
            else {
                untypedCount += count;
            }
        }

        /**
         * Counts keyed by annotation source value. getTypeCounts uses them to split totals into
         * shown and hidden.
         */
        private final Map<String, Integer> qualifierCounts = new HashMap<String, Integer>();

        private boolean showLabels;
        private boolean highlightResidues;
        private boolean aboveSequence;
        private boolean showNames;
        private boolean showTypes;

        /**
         * Selected qualifiers are persisted; allQualifiers also gathers every qualifier name seen
         * on annotations of this type. Both keep insertion order, and addQualifier keeps
         * allQualifiers free of duplicates.
         */
        private List<String> selectedQualifiers = new ArrayList<String>();
        private List<String> allQualifiers = new ArrayList<String>();

        /**
         * Saved preferences override every default passed in. The color is stored as an RGB int,
         * so a saved value rebuilds the Color. defaultVisible and showInSequence are taken as
         * given.
         */
        public AnnotationType(String name, String niceName, Color color, boolean defaultVisible, boolean showInSequence, boolean defaultShowLabels, boolean defaultOverSequence) {
            this.name = name;
            this.niceName = niceName;
            this.color = new Color(colorPrefs.getInt(name, color.getRGB()));
            this.defaultVisible = defaultVisible;
            this.showInSequence = showInSequence;

            this.showLabels = labelPrefs.getBoolean(name, defaultShowLabels);
            this.highlightResidues = highlightPrefs.getBoolean(name, isDefaultVisible());
            this.aboveSequence = aboveSequencePrefs.getBoolean(name, defaultOverSequence);
            this.showNames = namePrefs.getBoolean(name, true);
            this.showTypes = typePrefs.getBoolean(name, false);
            this.aboveSequence = aboveSequencePrefs.getBoolean(name, defaultOverSequence);
            // Restores the selected qualifiers from their encoded preference string. An absent
            // entry decodes from the empty default, and each restored key is also added to
            // allQualifiers.
            selectedQualifiers.addAll(StringListCodec.decode(qualifierPrefs.get(name, "")));
            allQualifiers.addAll(selectedQualifiers);
            for (String selectedQualifier : selectedQualifiers) {
                addQualifier(selectedQualifier);
            }
        }

        private boolean isDefaultVisible() {
            return defaultVisible;
        }

        public void addQualifier(String qualifierKey) {
            if(!allQualifiers.contains(qualifierKey)) {
                allQualifiers.add(qualifierKey);
            }
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Setters such as this one update the field and write it to preferences right away, so the
         * value survives restarts.
         */
        public void setShowLabels(boolean showLabels) {
            this.showLabels = showLabels;
            labelPrefs.putBoolean(name, showLabels);
        }

        public boolean isShowLabels() {
            return showLabels;
        }

        public void setHighlightResidues(boolean highlightResidues) {
            this.highlightResidues = highlightResidues;
            highlightPrefs.putBoolean(name, highlightResidues);
        }

        public boolean isHighlightResidues() {
            return highlightResidues;
        }

        public void setColor(Color color) {
            this.color = color;
            colorPrefs.putInt(name, color.getRGB());
        }

        public boolean isAboveSequence() {
            return aboveSequence;
        }

        public void setAboveSequence(boolean aboveSequence) {
            this.aboveSequence = aboveSequence;
            aboveSequencePrefs.putBoolean(name, aboveSequence);
        }

        /**
         * Selecting a key twice adds it once, and clearing a key that is absent changes nothing.
         * In every case the whole selected list is re-encoded and saved.
         */
        public void setQualifierSelected(String key, boolean selected) {
            if(selected) {
                if(!selectedQualifiers.contains(key)) {
                    selectedQualifiers.add(key);
                }
            }
            else {
                selectedQualifiers.remove(key);
            }

            qualifierPrefs.put(name, StringListCodec.encode(selectedQualifiers));
        }

        public List<String> getAllQualifiers() {
            return allQualifiers;
        }

        public boolean isQualifierSelected(String key) {
            return selectedQualifiers.contains(key);
        }

        public List<String> getSelectedQualifiers() {
            return selectedQualifiers;
        }

        public boolean isShowNames() {
            return showNames;
        }

        public void setShowNames(boolean showNames) {
            this.showNames = showNames;
            namePrefs.putBoolean(name, showNames);
        }

        public boolean isShowTypes() {
            return showTypes;
        }

        public void setShowTypes(boolean showTypes) {
            this.showTypes = showTypes;
            typePrefs.putBoolean(name, showTypes);
        }
    }

    /**
     * Returns the live values view of the map, so types created while a caller iterates it can
     * disturb the iteration.
     */
    public Collection<AnnotationType> getAnnotationTypes() {
        return annotationTypes.values();
    }

    /**
     * A missing type is created with count 0 and no forced visibility, and is added to
     * annotationTypes. Lookups can therefore add entries.
     */
    public AnnotationType getOrCreateType(String type) {
        AnnotationType annotationType = annotationTypes.get(type);
        if(annotationType == null) {
            annotationType = createType(type, false, 0, null);
        }
        return annotationType;
    }

    /**
     * True when some type passes AnnotationTypeFilter.isDisplayable and has at least one
     * registered annotation. rebuildRenderers drops all renderers when this is false.
     */
    public boolean hasVisibleTypes() {
        for(AnnotationType type : getAnnotationTypes()) {
            if(AnnotationTypeFilter.isDisplayable(type.name) && type.totalCount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the type if it is unknown, so asking for a color registers the type with count 0.
     */
    public Color getColor(String type) {
        return getOrCreateType(type).color;
    }

    public boolean isAnnotationVisible(Annotation ann) {
        return isTypeVisible(ann.getType(), ann.getSource());
    }

    /**
     * For a grouped type, the group must be visible and a non-null source must be visible in the
     * editor. A group holding a single type then shows it whatever its own flag says. Ungrouped
     * types, and types in larger groups, fall back to showInSequence. Example: a type in a visible
     * two-type group with showInSequence false is hidden.
     */
    public boolean isTypeVisible(String type, String qualifierValue) {
        AnnotationType annotationType = getOrCreateType(type);
        SequenceAnnotationGroup group = getGroupByType(type);
        if(group != null) {
            if(!Boolean.TRUE.equals(groupVisibility.get(group.getGroupName()))) {
                return false;
            }
            if(qualifierValue != null && !sequenceViewer.annotationEditor.isSourceVisible(qualifierValue)) {
                return false;
            }
            if(group.getAnnotationTypes().size() == 1) {
                return true;
            }
        }

        return annotationType.showInSequence;
    }

    /**
     * Read-only view of two lists joined end to end, with no copying; AbstractList makes add and
     * set throw UnsupportedOperationException. Changes to either list show through at once.
     */
    private static class ConcatenatedList<T> extends AbstractList<T> {
        private List<T> first;
        private List<T> second;

        private ConcatenatedList(List<T> first, List<T> second) {
            this.first = first;
            this.second = second;
        }

        public T get(int index) {
            // Index 5 over lists of sizes 3 and 4 maps to second.get(2). Indices outside 0..6
            // throw, and the message gives both sizes.
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index=" + index + " out of bounds 0->" + first.size() + '+' + second.size());
            }
            if (index < first.size()) {
                return first.get(index);
            }
            return second.get(index - first.size());
        }

        public int size() {
            return first.size() + second.size();
        }
    }

    /**
     * Returns the primary list itself, so callers such as replaceAnnotation can change it in
     * place. Only when suggested annotations are wanted and exist is a joined view returned
     * instead. Deleted annotations are included, and -1 gives an empty list.
     */
    public List<Annotation> getAnnotations(int sequenceIndex, boolean includeSuggested) {
        if(sequenceIndex == -1) return Collections.emptyList();
        List<Annotation> list = getPrimaryList(sequenceIndex, false);
        boolean includeSecondary = includeSuggested;
        if(includeSecondary) {
            List<Annotation> secondaryList = getSecondaryList(sequenceIndex, false);
            if (!secondaryList.isEmpty()) {
                list = new ConcatenatedList<Annotation>(list, secondaryList);
            }
        }
        return list;
    }

    public int getAnnotationCount(int sequenceIndex, boolean includeSuggested) {
        if(sequenceIndex == -1) return 0;
        int number = getPrimaryList(sequenceIndex, false).size();
        if(includeSuggested) {
            number += getSecondaryList(sequenceIndex, false).size();
        }
        return number;
    }

    public int getSecondaryCount(int sequenceIndex) {
        return getSecondaryList(sequenceIndex, false).size();
    }

    /**
     * Uses the same combined indexing as getAnnotations: indexes below the primary size come from
     * the primary list and the rest from the secondary list. With 3 primary entries, index 4 is
     * secondary entry 1. An index past both lists throws.
     */
    public Annotation getAnnotation(int sequenceIndex, int annotationInvervalIndex) {

        List<Annotation> primaryList = getPrimaryList(sequenceIndex, false);
        if(annotationInvervalIndex < primaryList.size()) {
            return primaryList.get(annotationInvervalIndex);
        }

        List<Annotation> secondaryList = getSecondaryList(sequenceIndex, false);

        return secondaryList.get(annotationInvervalIndex - primaryList.size());
    }

    /**
     * Builds a new SequenceAnnotation from each non-deleted annotation's underlying one, so the
     * caller gets a separate list without deleted entries.
     */
    public List<SequenceAnnotation> getSequenceAnnotations2(int sequence, boolean includeSuggested) {
        List<SequenceAnnotation> seqAnnotations = new ArrayList<SequenceAnnotation>();
        for(Annotation annotation : getAnnotations(sequence, includeSuggested)) {
            if(annotation.isDeleted()) continue;
            seqAnnotations.add(new SequenceAnnotation(annotation.getSequenceAnnotation()));
        }
        return seqAnnotations;
    }

    /**
     * True after the last rebuild found an annotation that highlights residues. Comparing it with
     * the previous value means settings and controls are told only when this changes.
     */
    private boolean dirty = false;

    /**
     * Gathers, per sequence, the annotations that are live, highlight residues and have a visible
     * source or none. It builds a run from them. While the viewer is adjusting it returns early,
     * before the old runs are cleared, so they stay in use.
     */
    public void updateAnnotationRuns() {
        if(sequenceViewer.isAdjusting()) return;
        boolean wasDirty = dirty;
        dirty = false;
        highlightRuns = null;

        if (secondaryAnnotations != null || primaryAnnotations != null) {
            int alignmentCount = sequenceViewer.getAlignmentCount();
            for(int i = 0; i < alignmentCount; i++) {

                List<Annotation> list = null;
                List<Annotation> annotations = getAnnotations(i, true);
                for(int j = 0; j < annotations.size(); j++) {
                    Annotation annotation = annotations.get(j);
                    if(annotation.hasSource() && !sequenceViewer.annotationEditor.isSourceVisible(annotation.getSource())) continue;
                    if(annotation.isDeleted()) continue;
                    if (!annotation.isHighlightingResidues()) continue;
                    if (list == null) {
                        list = new ArrayList<Annotation>();
                    }
                    
                    list.add(annotation);
                    
                    dirty = true;
                }

                if(list != null) {

                    if(highlightRuns == null) {
                        highlightRuns = new AnnotationRun[sequenceViewer.getAlignmentCount()];
                    }

                    highlightRuns[i] = new AnnotationRun(list, sequenceViewer.sequenceStore.getLength(i), sequenceViewer.isEditable(i));
                }
            }
        }
        // Only a change in whether any highlighting annotation exists updates the viewer setting
        // and the complement and translation controls. Controls may still be null while the viewer
        // is being set up.
        if(dirty != wasDirty) {
            sequenceViewer.settings.setHasHighlightedAnnotations(dirty);

            if(sequenceViewer.controls != null) {
                sequenceViewer.controls.complementAndTranslationControls.update();
            }
        }
    }

    private boolean isLayoutEnabled() {
        return sequenceViewer.colorScheme.getAnnotationOptions().isLayoutEnabled();
    }

    /**
     * Clears the layouts first, so when layout is disabled getAnnotationLayout returns null.
     * Otherwise it builds a layout for each sequence with any annotations, deleted entries
     * included, allocating the array on the first such sequence.
     */
    public void updateLayouts() {
        annotationLayouts = null;
        if(!isLayoutEnabled()) return;
        if (secondaryAnnotations != null || primaryAnnotations != null) {
            int alignmentCount = sequenceViewer.getAlignmentCount();
            for(int i = 0; i < alignmentCount; i++) {

                List<Annotation> annotations = getAnnotations(i, true);
                if(annotations.isEmpty()) continue;
                if(annotationLayouts == null) {
                    annotationLayouts = new AnnotationLayout[sequenceViewer.getAlignmentCount()];
                }
                annotationLayouts[i] = new AnnotationLayout(annotations, sequenceViewer.sequenceStore.getLength(i), sequenceViewer.isEditable(i));
            }
        }
    }

    /**
     * Rebuilds highlight runs and layouts, then walks every annotation once to refill the flagged
     * and editing-history lists and the trim and overhang widths. Returns true when any leading or
     * trailing trim differs from before, so updateAll can invalidate the trim display.
     */
    private boolean rebuildAnnotations() {
        updateAnnotationRuns();
        updateLayouts();
        visibleCount = 0;

        boolean trimsChanged = false;

        if (primaryAnnotations != null || secondaryAnnotations != null) {
            int alignmentCount = sequenceViewer.getAlignmentCount();
            for(int i = 0; i < alignmentCount; i++) {
                int trimLeft = 0;
                int trimRight = 0;
                int overhangLeft = 0, reverseOverhangLeft = 0;
                int overhangRight = 0, reverseOverhangRight = 0;

                // Lists are cleared per sequence and refilled below; the arrays stay allocated, so
                // empty slots are null rather than absent.
                if(editingHistories != null) {
                    editingHistories[i] = null;
                }
                if(flaggedAnnotations != null) {
                    flaggedAnnotations[i] = null;
                }

                List<Annotation> annotations = getAnnotations(i, true);
                for(int j = 0; j < annotations.size(); j++) {
                    Annotation annotation = annotations.get(j);
                    // Every live sequence-extraction annotation is flagged and counted in
                    // visibleCount, which backs hasChanges.
                    if(!annotation.isDeleted() && annotation.isSequenceExtraction()) {
                        checkExtractionInterval(annotation, sequenceViewer.sequenceStore.getLength(i));
                        getFlaggedList(i, true).add(annotation);
                        visibleCount += 1;
                    }
                    if(!annotation.isDeleted() && annotation.getType().equals("trimmed") && annotation.getIntervals().size() == 1) {
                        SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
                        //interval is bounded by sequence ends
                        if(interval.getMinimumIndex() <= (1 + sequenceViewer.sequenceStore.getSequence(i).getLeadingGapsLength())) {
                            trimLeft = Math.max(trimLeft, interval.getMaximumIndex());
                        }
                        int sequenceLength = sequenceViewer.sequenceStore.getLength(i);
                        if(interval.getMaximumIndex() >= sequenceLength - sequenceViewer.sequenceStore.getSequence(i).getTrailingGapsLength()) {
                            trimRight = Math.max(trimRight, sequenceLength - interval.getMinimumIndex() + 1);
                        }
                    }
                    if(!annotation.isDeleted() && annotation.getType().equals("overhang") && annotation.getIntervals().size() == 1) {
                        SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
                        //interval is bounded by sequence ends
                        if(interval.getMinimumIndex() <= (1 + sequenceViewer.sequenceStore.getSequence(i).getLeadingGapsLength())) {
                            // Left-directed overhangs are stored apart from right-directed ones so
                            // that isOverhang can answer separately for each strand through its
                            // top flag.
                            if(interval.getDirection().isDirectedLeft()) {
                                reverseOverhangLeft = Math.max(reverseOverhangLeft, interval.getMaximumIndex());
                            }
                            else {
                                overhangLeft = Math.max(overhangLeft, interval.getMaximumIndex());
                            }
                            
                        }
                        int length = sequenceViewer.sequenceStore.getLength(i);

                        if(interval.getMaximumIndex() >= length - sequenceViewer.sequenceStore.getSequence(i).getTrailingGapsLength()) {
                            if(interval.getDirection().isDirectedLeft()) {
                                reverseOverhangRight = Math.max(reverseOverhangRight, length - interval.getMinimumIndex() + 1);
                            }
                            else {
                                overhangRight = Math.max(overhangRight, length - interval.getMinimumIndex() + 1);
                            }
                            
                        }
                    }

                    if(!annotation.isDeleted() && annotation.isEditingHistory()) {
                        getEditingList(i, true).add(annotation);
                    }
                }
                // Old values come from before this pass. An array still null counts as all zeros,
                // so a first nonzero trim marks a change.
                final int oldLeadingTrim = leadingTrims != null ? leadingTrims[i] : 0;
                final int oldTrailingTrim = trailingTrims != null ? trailingTrims[i] : 0;

                if (trimLeft != oldLeadingTrim || trimRight != oldTrailingTrim) {
                    trimsChanged = true;
                }

                // An array is allocated only for a nonzero width. Once it exists each sequence's
                // slot is written, zeros included, so stale widths do not survive.
                if(trimLeft > 0 && leadingTrims == null) {
                    leadingTrims = new int[sequenceViewer.getAlignmentCount()];
                }
                if(leadingTrims != null) {
                    leadingTrims[i] = trimLeft;
                }

                if(trimRight > 0 && trailingTrims == null) {
                    trailingTrims = new int[sequenceViewer.getAlignmentCount()];
                }
                if(trailingTrims != null) {
                    trailingTrims[i] = trimRight;
                }

                if(overhangLeft > 0 && leadingOverhangs == null) {
                    leadingOverhangs = new int[sequenceViewer.getAlignmentCount()];
                }
                if(leadingOverhangs != null) {
                    leadingOverhangs[i] = overhangLeft;
                }

                if(overhangRight > 0 && trailingOverhangs == null) {
                    trailingOverhangs = new int[sequenceViewer.getAlignmentCount()];
                }
                if(trailingOverhangs != null) {
                    trailingOverhangs[i] = overhangRight;
                }

                if(reverseOverhangLeft > 0 && reverseLeadingOverhangs == null) {
                    reverseLeadingOverhangs = new int[sequenceViewer.getAlignmentCount()];
                }
                if(reverseLeadingOverhangs != null) {
                    reverseLeadingOverhangs[i] = reverseOverhangLeft;
                }

                if(reverseOverhangRight > 0 && reverseTrailingOverhangs == null) {
                    reverseTrailingOverhangs = new int[sequenceViewer.getAlignmentCount()];
                }
                if(reverseTrailingOverhangs != null) {
                    reverseTrailingOverhangs[i] = reverseOverhangRight;
                }

                //sort editing history
                GeneralUtilities.sort(getEditingList(i, false), Annotation.POSITION_ORDER);
            }
        }
        listeners.fire();
        return trimsChanged;
    }

    /**
     * Checks that an extraction annotation has exactly one interval inside 1..length. A failure
     * only trips the assert, so with assertions disabled this method has no effect.
     */
    private void checkExtractionInterval(Annotation annotation, int length) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        boolean valid = intervals.size() == 1 &&
                intervals.get(0).getMinimumIndex() >= 1 &&
                    intervals.get(0).getMaximumIndex() <= length;
        if(!valid) {
            String message = "Found invalid sequence extraction annotation. This should only happen when dealing with sequences created prior to 3.5. Sequence length=" + length + " Annotation intervals=" + Arrays.toString(intervals.toArray());
            assert false : message;
        }
    }

    /**
     * Adds the annotation as primary and then files it in the sorted editing list. The
     * annotation's type must make it an editing history, or IllegalArgumentException is thrown
     * after the primary add has already happened.
     */
    private void addEditingHistory(int sequenceIndex, SequenceAnnotation annotation) {
        Annotation realAnnotation = addAnnotation(sequenceIndex, annotation, false);
        if(!realAnnotation.isEditingHistory()) {
            throw new IllegalArgumentException("Annotation type " + annotation.getType() + " is not type " + "Editing History");
        }
        List<Annotation> list = getEditingList(sequenceIndex, true);
        list.add(realAnnotation);
        GeneralUtilities.sort(list, Annotation.POSITION_ORDER);
    }

    /**
     * With createIfNeccessary set, the per-sequence array and the slot's list are allocated, so
     * the result can be appended to. Without it, an absent list comes back as the shared empty
     * list.
     */
    private List<Annotation> getPrimaryList(int sequenceIndex, boolean createIfNeccessary) {
        if(primaryAnnotations == null && createIfNeccessary) {
            primaryAnnotations = new List[sequenceViewer.getAlignmentCount()];
        }
        return listAt(primaryAnnotations, sequenceIndex, createIfNeccessary);
    }

    private List<Annotation> getEditingList(int sequenceIndex, boolean createIfNeccessary) {
        if(editingHistories == null && createIfNeccessary) {
            editingHistories = new List[sequenceViewer.getAlignmentCount()];
        }
        return listAt(editingHistories, sequenceIndex, createIfNeccessary);
    }

    private List<Annotation> getFlaggedList(int sequenceIndex, boolean createIfNeccessary) {
        if(flaggedAnnotations == null && createIfNeccessary) {
            flaggedAnnotations = new List[sequenceViewer.getAlignmentCount()];
        }
        return listAt(flaggedAnnotations, sequenceIndex, createIfNeccessary);
    }

    private List<Annotation> getSecondaryList(int sequenceIndex, boolean createIfNeccessary) {
        if(secondaryAnnotations == null && createIfNeccessary) {
            secondaryAnnotations = new List[sequenceViewer.getAlignmentCount()];
        }
        return listAt(secondaryAnnotations, sequenceIndex, createIfNeccessary);
    }

    /**
     * Returns an immutable empty list when the array or slot is missing and creation is off;
     * adding to it would throw. Creating with a null array trips the assert, since each caller
     * allocates the array before calling.
     */
    private static List<Annotation> listAt(List<Annotation>[] lists, int listIndex, boolean createIfNeccessary) {
        if(lists == null) {
            assert !createIfNeccessary;
            return Collections.emptyList();
        }

        List<Annotation> list = lists[listIndex];
        if (list == null) {
            if(!createIfNeccessary) return Collections.emptyList();
            list = new ArrayList<Annotation>();
            lists[listIndex] = list;
        }
        return list;
    }
    
    /**
     * Removes the annotation only from its editing list, leaving the primary list and its deleted
     * flag alone. A type that is not editing history throws IllegalArgumentException, and a
     * missing entry throws RuntimeException.
     */
    private void removeEditingHistory(Annotation toRemove) {
        if(!toRemove.isEditingHistory()) {
            throw new IllegalArgumentException("Annotation type " + toRemove.getType() + " is not type " + "Editing History");
        }
        if(!getEditingList(toRemove.getSequenceIndex(), false).remove(toRemove)) {
            throw new RuntimeException("Could not find annotation to remove: " + toRemove);
        }
    }


    /**
     * Replaces all annotation state with what each document holds. Derived arrays are cleared and
     * listeners told before reloading, so they see the empty state first. Primary lists are built,
     * sorted and indexed, and counts and derived state are then rebuilt. Renderers are dropped and
     * are not rebuilt here.
     */
    public void setDocuments(SequenceDocument[] documents) {
            Logs.start();

        primaryAnnotations = null;
        // Suggested annotations survive only when the number of documents matches the previous
        // array length; otherwise their slots could point at other sequences.
        boolean removeSecondary = secondaryAnnotations == null || secondaryAnnotations.length != documents.length;
        if(removeSecondary) {
            secondaryAnnotations = null;
        }

        flaggedAnnotations = null;
        leadingTrims = null;
        trailingTrims = null;
        leadingOverhangs = null;
        trailingOverhangs = null;
        reverseLeadingOverhangs = null;
        reverseTrailingOverhangs = null;
        editingHistories = null;
        listeners.fire();

        int maxAnnotations = 0;
        int numDocuments = documents.length;
        for(int i = 0; i < numDocuments; i++) {
            List annotationList = documents[i].getSequenceAnnotations();
            if(annotationList != null && !annotationList.isEmpty()) {
                int numAnnotations = annotationList.size();

                List<Annotation> theAnnotations = new ArrayList<Annotation>(numAnnotations);

                // The array is allocated on the first document with annotations; documents without
                // any keep a null slot.
                if(primaryAnnotations == null) {
                    primaryAnnotations = new List[documents.length];
                }
                primaryAnnotations[i] = theAnnotations;

                for(int j = 0; j < numAnnotations; j++) {
                    theAnnotations.add(createAnnotation((SequenceAnnotation) annotationList.get(j), j, i, null));
                }
                // Indexes are assigned after sorting, so each annotation's index matches its
                // sorted position.
                sortAnnotations(theAnnotations);
                for(int j = 0; j < numAnnotations; j++) {
                    theAnnotations.get(j).setIndex(j);
                }

                // Guards against the document's list changing size while annotations were being
                // created from it.
                if(annotationList.size() != numAnnotations) {
                    throw new RuntimeException(" annotations.size() was=" + numAnnotations + " annotations.size() is now=" + annotationList.size());
                }

                maxAnnotations = Math.max(maxAnnotations, numAnnotations);
            }

            // Kept suggested annotations are renumbered to follow the new primary count, because
            // that count may have changed.
            if(!removeSecondary) {
                if(getSecondaryCount(i) > 0) {
                    reindexSecondary(i);
                }
            }
        }
        highlightRenderers = null;
        plainRenderers = null;
        rebuildCounts();
        rebuildAnnotations();
    }

    /**
     * Stores on each annotation the total number of intervals of its type in this list, then
     * sorts. Lists of 0 or 1 entries return before that, so their interval counts are left unset.
     */
    private static void sortAnnotations(List<Annotation> annotations) {
        if(annotations.size() <= 1) return;
        Map<String, Integer> typeCount = new HashMap<String, Integer>(); //how many intervals of each type this document has
        for(Annotation ann : annotations) {
            String type = ann.getType();
            Integer integer = typeCount.get(type);
            if(integer == null) integer = 0;
            typeCount.put(type, integer + ann.getIntervals().size());
        }
        for(Annotation ann : annotations) {
            ann.setTypeIntervalCount(typeCount.get(ann.getType()));
        }

        // Orders by sort key ascending, then by type name, then by sort size descending, so larger
        // annotations of a type come first.
        GeneralUtilities.sort(annotations, new Comparator<Annotation>() {
            public int compare(Annotation annotation1, Annotation annotation2) {
                int hash1 = annotation1.getSortKey();
                int hash2 = annotation2.getSortKey();
                if(hash1 != hash2) return hash1 - hash2;

                int typeComp = annotation1.getType().compareTo(annotation2.getType());
                if(typeComp != 0) {
                    return typeComp;
                }
                return -(annotation1.getSortSize() - annotation2.getSortSize());
            }
        });
    }

    /**
     * Cuts the list at the last change of type at or before position limit, so a type is never
     * half shown. With types A,A,B,B,B,C and limit 4, the last boundary is at 2 and the first two
     * entries are kept. If all entries up to the limit share one type, the result is empty. The
     * result is a subList view.
     */
    private static List<Annotation> truncateAnnotations(List<Annotation> annotations, int limit) {
        if(annotations.size() <= limit) return annotations;

        int split = 0;
        String last = "";
        for(int j = 0; j <= limit; j++) {
            Annotation annotation = annotations.get(j);
            String type = annotation.getType();
            if(!type.equals(last)) {
                split = j;
                last = type;
            }
        }
        return annotations.subList(0, split);
    }

    /**
     * Drops every suggested annotation on the sequence whose source equals the given string and
     * tells the undo manager about each one. Returns true if any were dropped.
     */
    public boolean removeByType(int sequenceIndex, String type) {
        List<Annotation> annotations = getSecondaryList(sequenceIndex, false);
        int offset = getAnnotationCount(sequenceIndex, false);
        boolean removed = false;
        int size = annotations.size();
        for(int j = 0; j < size; j++) {
            Annotation annotation = annotations.get(j);
            if(type.equals(annotation.getSource())) {
                removed = true;
                sequenceViewer.undoManager.annotationRemoved(sequenceIndex, annotation.getIndex());
                // Removal swaps the last entry into slot j and shortens the list; j-- makes the
                // swapped entry get checked next. Order is not kept, so every later survivor is
                // renumbered to its new slot plus the primary count, and the undo manager is told
                // of the move.
                annotations.set(j, annotations.get(size - 1));
                annotations.remove(size - 1);
                size--;
                unregisterAnnotation(annotation);
                j--;
            }
            else if(removed) {
                sequenceViewer.undoManager.annotationMoved(sequenceIndex, annotation.getIndex(), j + offset);
                annotation.setIndex(j + offset);
            }
        }
        return removed;
    }

    /**
     * Returns the underlying annotations of the suggested entries whose source matches, without
     * copying them.
     */
    public List<SequenceAnnotation> getByType(int sequenceIndex, String type) {
        List<Annotation> annotations = getSecondaryList(sequenceIndex, false);
        if(annotations.isEmpty()) return Collections.emptyList();
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        int size = annotations.size();
        for(int j = 0; j < size; j++) {
            Annotation annotation = annotations.get(j);
            if(type.equals(annotation.getSource())) {
                result.add(annotation.getSequenceAnnotation());
            }
        }
        return result;
    }

    /**
     * Appends the annotations to the suggested list with indexes that follow all existing entries,
     * counts them with forced visibility, and runs updateAll. An empty input does nothing.
     */
    public void addAnnotationsOfType(int sequenceIndex, List<SequenceAnnotation> annotations, String displayStyle) {
        if(annotations.isEmpty()) return;
        int primaryCount = getAnnotationCount(sequenceIndex, false);
        List<Annotation> list = getSecondaryList(sequenceIndex, true);
        for(SequenceAnnotation annotation : annotations) {
            Annotation sequenceAnnotation = createAnnotation(annotation, list.size() + primaryCount, sequenceIndex, displayStyle);
            list.add(sequenceAnnotation);
            registerAnnotation(sequenceAnnotation, true);
        }

        updateAll();
    }

    /**
     * Zeroes all counts but keeps the types themselves, with their settings and qualifier lists.
     */
    public void resetCounts() {
        for (AnnotationType type : annotationTypes.values()) {
            type.totalCount = 0;
            type.untypedCount = 0;
            type.qualifierCounts.clear();
        }
    }

    /**
     * Decrements the count for the annotation's type and source. An unknown type changes nothing;
     * no type is created.
     */
    private void unregisterAnnotation(Annotation annotation) {
        String type = annotation.getType();
        String source = annotation.getSource();
        for (AnnotationType anntype : annotationTypes.values()) {
            if (anntype.name.equals(type)) {
                anntype.addCount(source, -1);
                return;
            }
        }
    }

    /**
     * Increments the count for the annotation's type and source. Forced visibility turns the type
     * on in the sequence view. Qualifier names are gathered only when the type's total is 1, or
     * when the type is created here with count 1.
     */
    private void registerAnnotation(Annotation annotation, boolean forceVisible) {
        String type = annotation.getType();
        String source = annotation.getSource();
        for (AnnotationType anntype : annotationTypes.values()) {
            if(anntype.name.equals(type)) {
                anntype.addCount(source, 1);

                if(forceVisible) {
                    anntype.showInSequence = true;
                }
                if(anntype.totalCount == 1) {
                    addQualifiers(annotation);
                }
                return;
            }
        }
        createType(type, forceVisible, 1, source);
        addQualifiers(annotation);
    }

    private void addQualifiers(Annotation annotation) {
        AnnotationType type = getOrCreateType(annotation.getType());
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            type.addQualifier(qualifier.getName());
        }
    }

    /**
     * Types hidden by default, and marked not default-visible, unless developer mode is on.
     */
    private static final List<String> suppressedTypes = Arrays.asList(
        "extracted region",
        "translated region",
        "origin"
    );


    /**
     * Builds a type from the known-type defaults or generated ones, applies saved preferences and
     * visibility overrides, seeds its count and stores it under its name. A typeCount of 0 creates
     * it without counting anything.
     */
    private AnnotationType createType(String typeName, boolean forceViewer, int typeCount, String source) {

        boolean defaultVisible = true;
        boolean typeDefaultVisible = true;
        boolean defaultShowLabels = true;
        boolean defaultOverSequence = false;
        String niceName = typeName;
        Color defaultColor;
        SequenceViewerAnnotationType knownType = SequenceViewerAnnotationType.forTypeString(typeName);
        if (knownType != null) {
            typeDefaultVisible = knownType.visible;
            defaultVisible = knownType.visible;
            defaultColor = knownType.color;
            niceName = knownType.niceName;
            defaultShowLabels = knownType.showLabels;
            defaultOverSequence = knownType.showAboveSequence;
        } else {
            // Unknown types get one of 24 generated colors chosen from the name's hash, so the
            // same name always gets the same color.
            defaultColor = ColorGenerator.getColor(Math.abs(typeName.hashCode() % 24));
        }


        String key = prefKey(typeName);
        // The saved show-in-sequence flag starts from the type's default. Forced visibility then
        // wins over the saved value, and so does the show-all setting below. The suppressed-type
        // rule comes last and overrides both.
        boolean defaultShowInSequence = preferences.getBoolean(key, defaultVisible)
                || forceViewer;

        if (sequenceViewer.settings.showAllAnnotationTypes) {
            defaultShowInSequence = true;
        }
        if (!DevelopmentFlags.developerMode && suppressedTypes.contains(typeName)) {
            defaultShowInSequence = false;
            typeDefaultVisible = false;
        }

        AnnotationType annotationTypeVisual = new AnnotationType(typeName, niceName,
                defaultColor, typeDefaultVisible, defaultShowInSequence, defaultShowLabels, defaultOverSequence);
        if (typeCount > 0) {
            annotationTypeVisual.addCount(source, typeCount);
        }
        annotationTypes.put(annotationTypeVisual.name, annotationTypeVisual);
        return annotationTypeVisual;
    }

    /**
     * Recounts from scratch over the primary and suggested lists without forcing visibility.
     * Deleted entries that have not been compacted yet are counted as well.
     */
    private void rebuildCounts() {
        resetCounts();
        for(int i = 0; i < sequenceViewer.getAlignmentCount(); i++) {
            List<Annotation> primaryList = getPrimaryList(i, false);
            for(int j = 0; j < primaryList.size(); j++) {
                registerAnnotation(primaryList.get(j), false);
            }
            List<Annotation> secondaryList = getSecondaryList(i, false);
            for (int j = 0; j < secondaryList.size(); j++) {
                registerAnnotation(secondaryList.get(j), false);
            }
        }
    }

    /**
     * The scale never drops below 1, so the per-sequence drawing limit is never below
     * baseVisibleLimit.
     */
    public void relayoutAll() {
        double scale = Math.max(1.0, sequenceViewer.displayArea.visibleWidth / sequenceViewer.viewport.contentWidth);
        rebuildRenderers(scale, true);
    }

    /**
     * For amino-acid sequences only the first sequence puts annotations above; otherwise the
     * type's saved above-sequence flag decides.
     */
    public boolean shouldShowLabel(int sequenceIndex, Annotation a) {
        if(sequenceViewer.isAminoAcid()) return sequenceIndex == 0;
        return getOrCreateType(a.getType()).isAboveSequence();
    }

    /**
     * With the text location set to None, no text is drawn. With AlwaysInArrow, text needs an
     * annotation that both has text and has a non-empty label layout. In all other cases any
     * annotation with text is enough.
     */
    private boolean shouldDrawText(Annotation[] annotations) {
        if (sequenceViewer.settings.getAnnotationTextLocation() == ViewSettings.AnnotationTextLocation.None) return false;
        if (sequenceViewer.settings.getAnnotationTextLocation() == ViewSettings.AnnotationTextLocation.AlwaysInArrow) {
            for (Annotation annotation : annotations) {
                if (annotation.hasText() && !annotation.getLabelLayout().isEmpty()) return true;
            }
            return false;
        }

        for (Annotation annotation : annotations) {
            if (annotation.hasText()) return true;
        }
        return false;
    }

    /**
     * Per sequence, it splits the visible annotations into those drawn above and those drawn
     * below, caps their number at the scaled limit, and gives each a row. It then builds one
     * renderer for each side. Clearing with Arrays.fill keeps the arrays, so sequences without
     * annotations end up with null slots.
     */
    public void rebuildRenderers(double scale, boolean reallyAll) {
            Logs.start();

        displayedCount = 0;
        String status = "";
        hasExcludedRegion = false;
        // Without any displayable type that has annotations, both renderer arrays are dropped and
        // the status message is left as it is.
        if (!hasVisibleTypes()) {
            plainRenderers = null;
            highlightRenderers = null;
            return;
        }
        int numSequences = sequenceViewer.getAlignmentCount();
        if(plainRenderers != null) {
            Arrays.fill(plainRenderers, null);
        }
        if(highlightRenderers != null) {
            Arrays.fill(highlightRenderers, null);
        }

        for(int i = 0; i < numSequences; i++) {
            int numAnnotations = getAnnotationCount(i, true);
            if(numAnnotations == 0) continue;
            if(!sequenceViewer.settings.showAnnotations) continue;
            boolean arrowhead = sequenceViewer.settings.showArrowheads;
            boolean showText = sequenceViewer.currentRenderer.showsText() || sequenceViewer.isEditable(i);

            int sequenceLength = sequenceViewer.sequenceStore.getLength(i);

            int visibleLimit = (int) (baseVisibleLimit*scale);

            List<Annotation> need = new ArrayList<Annotation>();
            List<Annotation> show = new ArrayList<Annotation>();


            for(int j = 0; j < numAnnotations; j++) {
                Annotation annotation = getAnnotation(i, j);
                if(annotation.isDeleted()) continue;
                // Rows are reset to -1 first, so hidden or truncated annotations are not left with
                // rows from an earlier rebuild.
                annotation.setAboveRow(-1);
                annotation.setBelowRow(-1);
                if(!isAnnotationVisible(annotation)) continue;
                if(shouldShowLabel(i, annotation)) {
                    show.add(annotation);
                }
                else {
                    need.add(annotation);
                }
            }

            sortAnnotations(need);
            sortAnnotations(show);

            int numValidAnnotations = show.size() + need.size();

            // Check we are not rendering too many annotations
            if(numValidAnnotations > visibleLimit) {
                // Only the first sequence over the limit sets the status text. The sequence number
                // is shown 1-based, and only when there is more than one sequence.
                if(status.equals("")) {
                    String statusStr = "There are too many visible annotations";
                    if (numSequences > 1){
                        statusStr += (" on sequence " + (i + 1));
                    }
                    statusStr += (" to display them all. Either zoom in, or change visible annotation options. " +
                            "Displaying up to " + StringUtilities.commaFormat(visibleLimit) + " out of " +
                            StringUtilities.commaFormat(numValidAnnotations));

                    status = statusStr;
                }


                // When both sides have annotations the limit is halved for each. At scale 2 the
                // limit is 1000, so 1500 annotations split over both sides keep at most 500 per
                // side.
                if(!show.isEmpty() && !need.isEmpty()) {
                    visibleLimit /= 2;
                }

                need = truncateAnnotations(need, visibleLimit);
                show = truncateAnnotations(show, visibleLimit);
             }


            Annotation[] needed = need.toArray(new Annotation[need.size()]);
            Annotation[] shown = show.toArray(new Annotation[show.size()]);

            // Sorting again after truncation sets the row order; the earlier sortAnnotations order
            // only decides which entries survive truncation.
            Annotation.sort(needed);
            Annotation.sort(shown);

            for(int j = 0; j < needed.length; j++) {
                needed[j].setBelowRow(j);

                hasExcludedRegion = hasExcludedRegion || "Excluded Region".equals(needed[j].getType());
            }

            for(int j = 0; j < shown.length; j++) {
                shown[j].setAboveRow(j);
            }

            displayedCount += need.size() + show.size();

            // Compact renderers never draw text. Text above the sequence also needs either the
            // setting for text above the sequence or more than one sequence.
            boolean neededDrawText = !sequenceViewer.currentRenderer.isCompact() && shouldDrawText(needed);
            boolean shownDrawText = !sequenceViewer.currentRenderer.isCompact() && (sequenceViewer.settings.isShowTextAboveSequence() || numSequences > 1) && shouldDrawText(shown);

            if(needed.length > 0) {
                if(plainRenderers == null) {
                    plainRenderers = new AnnotationRenderer[numSequences];
                }
                plainRenderers[i] = new AnnotationRenderer(needed, showText, sequenceLength, arrowhead, sequenceViewer.settings.getArrowStyle(), neededDrawText, sequenceViewer.viewport.getResidueWidth(), false);
            }
            
            if(shown.length > 0) {
                if(highlightRenderers == null) {
                    highlightRenderers = new AnnotationRenderer[numSequences];
                }
                highlightRenderers[i] = new AnnotationRenderer(shown, showText, sequenceLength, arrowhead, sequenceViewer.settings.getArrowStyle(), shownDrawText, sequenceViewer.viewport.getResidueWidth(), true);
            }
        }

        // The excluded-region flag from any sequence goes to every plain renderer, while highlight
        // renderers always get false.
        if(plainRenderers != null || highlightRenderers != null) {
            for(int i = 0; i < numSequences; i++) {
                if(plainRenderers != null && plainRenderers[i] != null) {
                    plainRenderers[i].setHasExcludedRegion(hasExcludedRegion);
                }
                if(highlightRenderers != null && highlightRenderers[i] != null) {
                    highlightRenderers[i].setHasExcludedRegion(false);
                }
            }
        }

        // Only a full rebuild touches the status bar. It shows the overflow message while
        // annotations are enabled and clears a message it showed before once there is no overflow.
        if(reallyAll) {
            if(status.length() > 0 && sequenceViewer.settings.showAnnotations) {
                statusShown = true;
                sequenceViewer.panel.setStatus(status, true);
            }
            else if(statusShown) {
                sequenceViewer.panel.setStatus("", true);
                statusShown = false;
            }
        }

        layoutAnnotations(sequenceViewer.viewport.scale, false);

    }

    /**
     * Maps a 0-based position in one sequence to a column, then to the viewer's column value. It
     * passes Integer.MIN_VALUE through when the position has no column.
     */
    public int getSequenceIndex(int position, int alignedIndex) {
        int rawIndex = sequenceViewer.sequenceStore.getColumnIndex(position, alignedIndex, null);
        if(rawIndex == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return sequenceViewer.getColumnValue(position, alignedIndex, rawIndex);
    }
    /**
     * Turns a 1-based interval into the coordinates given by getSequenceIndex and keeps the
     * 1-based form. If either end cannot be mapped, the input interval is returned unchanged.
     */
    private SequenceAnnotationInterval translateInterval(int sequenceIndex, SequenceAnnotationInterval interval) {
        int start = getSequenceIndex(sequenceIndex, interval.getMinimumIndex() - 1) ; //translate from 1-based to 0-based locations, then translate
        int end = getSequenceIndex(sequenceIndex, interval.getMaximumIndex() - 1);
        if(start == Integer.MIN_VALUE || end == Integer.MIN_VALUE) return interval;
        start += 1; end += 1; //translate back
        boolean cropFrom = interval.isTruncatedAtMinimumIndex();
        boolean cropTo = interval.isTruncatedAtMaximumIndex();
        // A between-bases interval has minimum one more than maximum: (5,4) marks the gap between
        // 4 and 5. If the mapped ends come out in the wrong order they are swapped and the
        // direction reversed. A gap at the original position anchors the result after the end
        // rather than at the start.
        if(interval.getMinimumIndex() == interval.getMaximumIndex() + 1) { //between bases interval
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            if(end > start) {
                direction = direction.reverse();
                int temp = end;
                end = start;
                start = temp;
            }
            if(sequenceViewer.sequenceStore.isGapAt(sequenceIndex, interval.getMinimumIndex() - 1)) {
                return new SequenceAnnotationInterval(end + 1, end, direction);
            }
            return new SequenceAnnotationInterval(start, start - 1, direction);
        }
        // Ends that come out in descending order are swapped, and the direction and truncation
        // flags swapped with them, so the interval keeps minimum before maximum.
        if(end >= start) {
            return new SequenceAnnotationInterval(start, end, interval.getDirection(), cropFrom, cropTo);
        }
        else {
            return new SequenceAnnotationInterval(end, start, interval.getDirection().reverse(), cropTo, cropFrom);
        }
    }

    /**
     * Renders (5,4) as "between 4 and 5" and an undirected single position as just the number.
     * Anything else uses the interval's own text, with angle brackets escaped for HTML.
     */
    private String describeInterval(SequenceAnnotationInterval interval, boolean html) {
        if(interval.getMinimumIndex() == interval.getMaximumIndex() + 1) { //between bases interval
            return "between " + interval.getMaximumIndex() + " and " + interval.getMinimumIndex();
        }
        else if(interval.getMinimumIndex() == interval.getMaximumIndex() && interval.getDirection() == SequenceAnnotationInterval.Direction.none) {
            return interval.getMinimumIndex() + "";
        }
        else {
            String str = interval.toString(true, true);
            if(html) {
                str = str.replace("<", "&lt;").replace(">", "&gt;");
            }
            return str;
        }
    }

    private String getResidues(int sequenceIndex, SequenceAnnotationInterval interval, int limit) {
        return interval.getResidues(sequenceViewer.sequenceStore.getSequence(sequenceIndex), limit, sequenceViewer.isNucleotide()).toString();
    }
    /**
     * Builds tooltip text for one annotation, either as HTML or as plain text for the console. It
     * includes the name or edit summary, attribution, lengths, intervals with translated
     * coordinates, residues, translation and visible qualifiers. The console form cuts long pieces
     * to about 20 residues and 100 characters. intervalIndex picks one interval for emphasis, and
     * -1 picks none.
     */
    public String getTooltip(int sequenceIndex, int annotationIndex, int intervalIndex, boolean html, boolean toConsole, boolean multiSelect) {
        Annotation iAnnotation = getAnnotation(sequenceIndex, annotationIndex);
        SequenceAnnotation ann = iAnnotation.getSequenceAnnotation();
        StringBuilder builder = new StringBuilder(html ? "<html>" : "");
        String nextLine = html ? "<br>" : "\n";
        String residueType = sequenceViewer.isNucleotide() ? "Bases" : "Residues";

        // Editing history is described as an edit. An empty interval means deleted bases, saved
        // original bases mean a replacement, and no original bases means an insertion. Current
        // residues are read from the 0-based range and marked with "..." when it runs past either
        // sequence end.
        if(iAnnotation.isEditingHistory() && ann.getIntervals().size() == 1) {
            SequenceAnnotationInterval sequenceAnnotationInterval = ann.getIntervals().get(0);
            String originalResidues = iAnnotation.getQualifierValue("Original Bases");
            if(toConsole && originalResidues.length() > 20) {
                originalResidues = originalResidues.substring(0, 20) + "...";
            }
            SequenceCharSequence sequenceCharSequence = sequenceViewer.sequenceStore.getSequence(sequenceIndex);
            int from = sequenceAnnotationInterval.getMinimumIndex() - 1; //0 on
            int to = sequenceAnnotationInterval.getMaximumIndex(); //0 off

            boolean truncatedFrom = false;
            boolean truncatedTo = false;
            if(from < 0) {
                truncatedFrom = true;
                from = 0;
            }


            if(to > sequenceCharSequence.length()) {
                truncatedTo = true;
                to = sequenceCharSequence.length();
            }

            if(toConsole && to > from + 20) {
                truncatedTo = true;
                to = from + 20;
            }
            if(from > to) from = to;


            String newResidues = sequenceCharSequence.subSequence(from, to).toString().toUpperCase();

            if(truncatedFrom) newResidues = "..." + newResidues;
            if(truncatedTo) newResidues = newResidues + "...";

            String operation;
            if(sequenceAnnotationInterval.isBetweenBases()) {
                operation = "Deleted " + originalResidues;
            }
            else if(originalResidues.length() > 0) {
                operation = "Replaced " + originalResidues + " with " + newResidues;
            }
            else {
                operation = "Inserted " + newResidues;
            }
            builder.append(styleLabel("Editing History: ", html)).append(operation);
        }
        else {
            builder.append(styleLabel("Name: ", html)).append(ann.getName()).append(nextLine);
            builder.append(styleLabel("Type: ", html)).append(ann.getType());
        }

        {
            // A "modified by" qualifier wins over "created by" wherever it appears. A later
            // "created by" cannot replace it once modifiedBy is set.
            String attribution = null;
            boolean modifiedBy = false;
            for (SequenceAnnotationQualifier qualifier : ann.getQualifiers()) {
                if (qualifier.getName().equals("created by") && !modifiedBy) {
                    attribution = ("Created by " + qualifier.getValue());
                } else if (qualifier.getName().equals("modified by")) {
                    attribution = ("Modified by " + qualifier.getValue());
                    modifiedBy = true;
                }
            }
            if (attribution != null) {
                builder.append(" (").append(attribution).append(")");
            }
        }

        builder.append(nextLine);


        List<SequenceAnnotationInterval> intervals = ann.getIntervals();
        appendLengths(builder, html, intervals, nextLine, intervalIndex);

        int horizontalLimit = toConsole ? 20 : 10000;
        // The selected interval's own line and residues are added only when the annotation has
        // more than one interval and the index is in range.
        if(intervalIndex >= 0 && intervalIndex < intervals.size() && intervals.size() > 1) {
            SequenceAnnotationInterval selectedInterval = intervals.get(intervalIndex);
            String intervalName = "Interval " + (intervalIndex + 1);

            builder.append(styleLabel(intervalName + ": ", html) + describeInterval(selectedInterval, html) + nextLine);

            String selectedResidues = getResidues(sequenceIndex, selectedInterval, horizontalLimit);
            if(selectedResidues.length() > 0) {
                builder.append(styleLabel(intervalName + " " + residueType + ": ", html) + selectedResidues + nextLine);
            }
        }

        boolean addedInterval = false;

        builder.append(styleLabel("Interval" + (intervals.size() > 1 ? "s" : "") + ": ", html));

        long length = 0;
        StringBuilder translatedBuilder = new StringBuilder();
        boolean didTranslate = false;
        int from = 0;
        int to = intervals.size() - 1;

        // The console form lists at most five intervals centred on the selected one, or the first
        // four when none is selected. Example: selected 7 of 20 shows intervals 5 to 9, with "..."
        // on both sides.
        if(intervalIndex >= 0 && toConsole) {
            from = Math.max(0, intervalIndex - 2);
            to = Math.min(intervals.size() - 1, intervalIndex + 2);
        }

        if(toConsole && intervalIndex < 0) {
            from = 0;
            to = Math.min(intervals.size() - 1, 3);
        }
        if(from > 0) {
            builder.append("...");
            translatedBuilder.append("....");
        }

        for(int j = from; j <= to; j++) {

            SequenceAnnotationInterval annotationInterval = intervals.get(j);

            // Adds up the absolute span of the listed intervals; spans of intervals outside the
            // listed window are not counted. A total of 999999 or more turns off the automatic
            // translation below.
            length += Math.abs(annotationInterval.getFrom() - annotationInterval.getTo());

            if(addedInterval) {
                builder.append(", ");
                translatedBuilder.append(", ");
            }
            addedInterval = true;

            String intervalString = describeInterval(annotationInterval, html);
            if(j == intervalIndex && intervals.size() > 1) {
                intervalString = styleLabel(intervalString, html);
            }
            builder.append(intervalString);

            SequenceAnnotationInterval translated = translateInterval(sequenceIndex, annotationInterval);
            // Translated coordinates are shown in parentheses only if at least one listed interval
            // maps to different numbers.
            didTranslate |= !translated.equals(annotationInterval);

            translatedBuilder.append(describeInterval(translated, html));
        }

        if(to < intervals.size() - 1) {
            builder.append("...");
            translatedBuilder.append("...");
        }

        if(didTranslate) {
            builder.append(" (").append(translatedBuilder).append(")");
        }

        builder.append(nextLine);

        if(intervals.size() > 0 && !iAnnotation.hidesResidues()) {
            SequenceAnnotationInterval first = intervals.get(0);
            String residues = getResidues(sequenceIndex, first, horizontalLimit);

            if (intervals.size() > 1) {
                // Two single-residue intervals are shown in full, back to back; longer or more
                // numerous interval sets show only the first interval's residues plus "...".
                if(intervals.size() == 2 &&
                        intervals.get(0).getLength() == 1 &&
                        intervals.get(1).getLength() == 1) {
                    residues = residues + getResidues(sequenceIndex, intervals.get(1), horizontalLimit);
                }
                else {
                    residues = residues + "...";
                }
            }

            if(residues.length() > 0 && !iAnnotation.isEditingHistory()) {
                builder.append(styleLabel(residueType + ": ", html)).append(residues).append(nextLine);
            }
        }
        String translationStr = null;
        String translationLine = null;
        boolean      showGeneratedTranslation = length < 999999;
        if(showGeneratedTranslation) {
            translationStr = getTranslation(iAnnotation);
            if(translationStr != null) {
                translationStr = truncateText(toConsole, translationStr);
                translationLine = styleLabel("Automatic Translation: ", html) + translationStr + nextLine;
            }
        }
        for (SequenceAnnotationQualifier qualifier : ann.getQualifiers()) {
            String name = qualifier.getName();

            if(iAnnotation.isEditingHistory() && "Original Bases".equals(name)) {
                continue;
            }

            if(name.equals("created by") || name.equals("modified by") || name.equals("annotation group")) {
                continue;
            }
            if(name.startsWith(".hidden_")) {
                continue;
            }
            String value = qualifier.getValue();
            if(value == null) value = "";
            value = truncateText(toConsole, value);
            String insert = null;
            // A "translation" qualifier that differs from the computed translation is relabelled
            // as the annotated one, with the automatic line right after it. Either way
            // translationLine is cleared, so the automatic line is not added again at the end.
            if(name.equalsIgnoreCase("translation") && translationLine != null) {
                if(!translationStr.equals(value)) {
                    insert = translationLine;
                    name = "Annotated Translation";
                }
                translationLine = null;
            }
            builder.append(styleLabel(name + ": ", html)).append(value).append(nextLine);

            if(insert != null) {
                builder.append(insert);
            }

        }
        
        if (translationLine != null) {
            builder.append(translationLine);
        }


        if (multiSelect) {
            if (html) {
                builder.append("<font color=gray>");
            }
            builder.append("To copy this data, right click and choose Annotation -> Copy Properties");
            if (html) {
                builder.append("</font>");
            }
        }

        builder.append(html ? "</html>" : "");

        return builder.toString();
    }

    /**
     * Prints nothing when there are no intervals or their lengths sum to 0. Several intervals
     * print the total, the interval count and, when one is selected, its length; a single interval
     * prints just its length.
     */
    private void appendLengths(StringBuilder builder, boolean html, List<SequenceAnnotationInterval> intervals, String nextLine, int intervalIndex) {
        if(intervals.size() == 0) {
            return; //no length at all
        }
        int totalLength = 0;
        for (SequenceAnnotationInterval interval : intervals) {
            totalLength += interval.getLength();
        }
        if(totalLength == 0) {
            return;
        }

        if(intervals.size() > 1) { //print many intervals
            builder.append(styleLabel("Total Length: ", html)).append(totalLength).append(" (over ").append(intervals.size()).append(" intervals)").append(nextLine);
            if(intervalIndex >= 0) {
                SequenceAnnotationInterval selectedInterval = intervals.get(intervalIndex);
                String intervalName = "Interval " + (intervalIndex + 1);
                builder.append(styleLabel(intervalName + " Length: ", html)).append(selectedInterval.getLength()).append(nextLine);
            }
        }
        else { //print only totals since it is the same
            builder.append(styleLabel("Length: ", html)).append(totalLength).append(nextLine);
        }
    }
    /**
     * Only the console form is cut: values over 100 characters keep their first 97 plus "...", so
     * the result is 100 characters long.
     */
    private static String truncateText(boolean toConsole, String value) {
        if(toConsole && value.length() > 100) {
            value = value.substring(0, 97) + "...";
        }
        return value;
    }

    private String styleLabel(String text, boolean html) {
        return html ? "<b>" + text + "</b>" : text;
    }

    /**
     * Returns null when the annotation has no genetic code. Otherwise each interval is clamped to
     * the sequence with its gaps dropped. Left-directed intervals are reverse-complemented, and
     * the pieces are joined before translating.
     */
    public String getTranslation(Annotation annotation) {
        GeneticCode geneticCode = SequenceExtractionUtilities.getGeneticCode(annotation.getSequenceAnnotation());
        if(geneticCode  == null) return null;
        CharSequence sequence = sequenceViewer.sequenceStore.getCharSequence(annotation.getSequenceIndex());
        StringBuilder sb = new StringBuilder();
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            int from = Utils.inRange(interval.getMinimumIndex() - 1, 0, sequence.length() - 1); //1 to 0 when off
            int to = Utils.inRange(interval.getMaximumIndex() - 1, 0, sequence.length() - 1);

            StringBuilder internalSb = new StringBuilder();
            for(int j = from; j <= to; j++) {
                char ch = sequence.charAt(j);
                if(ch == '-') continue;
                internalSb.append(ch);

            }
            // Undirected intervals match neither branch and add nothing to the translated
            // sequence.
            if(interval.getDirection().isDirectedRight()) {
                sb.append(internalSb);
            }
            else if(interval.getDirection().isDirectedLeft()){
                sb.append(jebl.evolution.sequences.Utils.reverseComplementWithGaps(internalSb.toString()));
            }
        }
        return jebl.evolution.sequences.Utils.translateCharSequence(sb, geneticCode);
    }

    /**
     * Both readers and writers of the show-in-sequence preference use this key, so they must keep
     * building it the same way.
     */
    private static String prefKey(String name) {
        return "annotation_" + name;
    }

    /**
     * Matches types by their keys, which amounts to an exact name match. Each match updates the
     * session flag and saves it; an unknown type changes nothing.
     */
    public void setAnnotationEnabled(String type, boolean enable) {
        for (AnnotationType visual : getAnnotationTypes()) {
            if(prefKey(visual.name).equals(prefKey(type))) {
                visual.showInSequence = enable;
                String key = prefKey(type);
                preferences.putBoolean(key, enable);
            }
        }
    }

    /**
     * True also for the empty string.
     */
    private static boolean isAllGaps2(String text) {
        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) != '-') return false;
        }
        return true;
    }
    
    /**
     * For each sequence in the inclusive range, shifts annotations for residues inserted after
     * 0-based insertPosition and deletes those that report they should go. Unless an editing
     * history already spans the spot, it records the inserted non-gap residues as a new
     * editing-history insertion. It then tidies the sequence and runs updateAll once if anything
     * changed.
     */
    public void applyInsertion(int from, int to, int insertPosition, String sequenceTo) {

        boolean insertedGaps = isAllGaps2(sequenceTo);
        boolean changed = false;

        for(int sequence = from; sequence <= to; sequence++) {

            boolean hasEditingHistory = false;
            for(Annotation annotation : getAnnotations(sequence, false)) {
                if(annotation.isDeleted()) continue;
                // An editing history covering both 1-based positions around the insertion already
                // absorbs it, so no new history is recorded for that sequence.
                if(annotation.isEditingHistory() && annotation.contains(insertPosition) && annotation.contains(insertPosition + 1)) {
                    hasEditingHistory = true;
                }
                if(annotation.insertResidues(insertPosition + 1, sequenceTo.length(), insertedGaps)) {
                    unregisterAnnotation(annotation);
                    sequenceViewer.undoManager.annotationDeleted(annotation);
                    annotation.markDeleted();
                    changed = true;
                }
            }

            if(!hasEditingHistory && isCleanupEnabled() && insertPosition <= sequenceViewer.sequenceStore.getLength(sequence)) {
                int firstResidue = sequenceTo.length();
                int lastResidue = -1;
                for(int j = 0; j < sequenceTo.length(); j++) {
                    if(sequenceTo.charAt(j) != '-') {
                        firstResidue = j;
                        break;
                    }
                }
                for(int j = sequenceTo.length() - 1; j >= 0; j--) {
                    if(sequenceTo.charAt(j) != '-') {
                        lastResidue = j;
                        break;
                    }
                }

                // Example: insertPosition 10 and "--AC-" give first residue 2 and last residue 3,
                // so an insertion history covers 13..14 with no original bases. An all-gap insert
                // leaves firstResidue above lastResidue, so nothing is recorded.
                if(firstResidue <= lastResidue) {
                    addEditingHistory(sequence, createEditAnnotation(insertPosition + 1 + firstResidue, insertPosition + 1 + lastResidue, ""));
                    changed = true;
                }
            }
            if(cleanupAnnotations(sequence)) {
                changed = true;
            }
        }

        if(changed) {
            updateAll();
        }
    }

    /**
     * Inserts one residue at 0-based position, shifting and possibly deleting annotations. It
     * records a single-position insertion history unless one already covers the spot, then tidies
     * and updates. Gaps are not allowed here, as the assert states.
     */
    public void applyCharInsertion(int sequence, int position, char character) {
        assert character != '-';
        boolean changed = false;
        boolean hasEditingHistory = false;
        for(Annotation annotation : getAnnotations(sequence, false)) {
            if(annotation.isDeleted()) continue;
            if(annotation.isEditingHistory() && annotation.contains(position + 1)) {
                hasEditingHistory = true;
            }
            if(annotation.insertResidue(position + 1)) {
                unregisterAnnotation(annotation);
                sequenceViewer.undoManager.annotationDeleted(annotation);
                annotation.markDeleted();
                changed = true;
            }

        }

        if(isCleanupEnabled() && position <= sequenceViewer.sequenceStore.getLength(sequence)) {
            if(!hasEditingHistory) {
                addEditingHistory(sequence, createEditAnnotation(position + 1, position + 1, "" + character));
                changed = true;
            }
        }
        if(cleanupAnnotations(sequence)) {
            changed = true;
        }


        if(changed) {
            updateAll();
        }
    }

    /**
     * Rewrites the sequence's editing histories into a clean, position-ordered list. It drops
     * malformed, out-of-range or overlapping entries and merges neighbours separated only by gaps.
     * It drops edits whose residues now match the original, trims shared leading and trailing
     * residues, and moves empty intervals onto residues. If anything changed, all old entries are
     * deleted and the clean list is added back as primary annotations.
     */
    private boolean cleanupAnnotations(int sequence) {
        if(!isCleanupEnabled())  return false;
        List<Annotation> editingHistory = getEditingList(sequence, false);
        if(editingHistory.isEmpty()) return false;
        boolean changed = false;
        List<SequenceAnnotation> ok = new ArrayList<SequenceAnnotation>();
        SequenceCharSequence sequenceCharSequence = sequenceViewer.sequenceStore.getSequence(sequence);


        for (Annotation annotation : editingHistory) {
            SequenceAnnotation toTest = annotation.getSequenceAnnotation();
            if(toTest.getIntervals().size() != 1) { //invalid editing history
                changed = true;
                Logs.warning("cleanup - remove invalid annotation : " + toTest);
                continue;
            }
            SequenceAnnotationInterval interval = toTest.getIntervals().get(0);
            // A 1-based interval min..max becomes the 0-based half-open range min-1 to max, so a
            // between-bases interval (5,4) covers 4 to 4, an empty range.
            int from = interval.getMaximumIndex(); //0 off
            int to = interval.getMinimumIndex() - 1; //0 on
            if(
                from < 0 || //not in sequence
                to >= sequenceCharSequence.length() + 1) { //not in sequence
                changed = true;
                Logs.warning("cleanup - remove invalid annotation : " + toTest);
                continue;
            }
            // Needs the input sorted by position, as editingHistories keeps it. An entry starting
            // before the previous kept one ends counts as overlapping and is dropped.
            if(ok.size() > 0) {
                SequenceAnnotation lastAnnotation = ok.get(ok.size() - 1);
                SequenceAnnotationInterval lastInterval = lastAnnotation.getIntervals().get(0);
                int min1 = lastInterval.getMaximumIndex();
                int min2 = interval.getMinimumIndex() - 1;
                if(min1 > min2) { //invalid editing history, overlapping annotations
                    changed = true;
                    Logs.warning("cleanup - remove overlapping annotation : " + toTest + " which overlaps with " + lastAnnotation);
                    continue;
                }
                // If only gaps lie between the previous kept edit and this one, both become one
                // edit covering both intervals, with their original bases joined in order.
                SequenceCharSequence between = sequenceCharSequence.subSequence(min1, to);
                if(between.isAllGaps()) {
                    String originalBases = lastAnnotation.getQualifierValue("Original Bases") + toTest.getQualifierValue("Original Bases");
                    SequenceAnnotation newMergedAnnotation = createEditAnnotation(lastInterval.getMinimumIndex(), interval.getMaximumIndex(), originalBases);
                    interval = newMergedAnnotation.getIntervals().get(0);
                    ok.remove(ok.size() - 1);
                    
                    toTest = newMergedAnnotation;
                    changed = true;
                }
            }

            // The current residues with gaps removed are compared with the saved original,
            // ignoring case. An exact match means the edit has been undone, so it is dropped.
            CharSequence sequenceInterval = sequenceCharSequence.subSequence(Math.max(0, interval.getMinimumIndex() - 1), Math.min(interval.getMaximumIndex(), sequenceCharSequence.length()));
            CharSequence isUnchanged = SequenceUtilities.removeGaps(sequenceInterval);
            String originalBases = toTest.getQualifierValue("Original Bases");

            if(CharSequenceUtilities.equalsIgnoreCase(isUnchanged, originalBases)) {
                Logs.temp("remove redundant annotation :" + toTest);
                changed = true;
                continue;
            }
            int startGaps = 0;
            int endGaps = 0;

            // Shared residues are trimmed from both ends, counting gap columns, so the interval
            // shrinks in columns. Example: original "ACG" on columns 5..8 reading "A-TG" gives
            // prefix A and suffix G. That leaves columns 7..7 with original "C", so a replacement
            // of C.
            int commonPrefix = commonPrefix(isUnchanged, originalBases);
            if(commonPrefix > 0) {
                originalBases = originalBases.substring(commonPrefix);
                isUnchanged = isUnchanged.subSequence(commonPrefix, isUnchanged.length());
                while(commonPrefix > 0) {
                    while(startGaps < sequenceInterval.length() && sequenceInterval.charAt(startGaps) == '-') {
                        startGaps++;
                    }
                    startGaps++;
                    commonPrefix--;
                }
            }
            while(startGaps < sequenceInterval.length() && sequenceInterval.charAt(startGaps) == '-') {
                startGaps++;
            }
            sequenceInterval = sequenceInterval.subSequence(startGaps, sequenceInterval.length());

            int commonSuffix = commonSuffix(isUnchanged, originalBases);
            if(commonSuffix > 0) {
                originalBases = originalBases.substring(0, originalBases.length() - commonSuffix);
                while(commonSuffix > 0) {
                    while(sequenceInterval.length() - 1 + endGaps >= 0 && sequenceInterval.charAt(sequenceInterval.length() - 1 + endGaps) == '-') {
                        endGaps--;
                    }
                    endGaps--;
                    commonSuffix--;
                }
            }
            while(sequenceInterval.length() - 1 + endGaps >= 0 && sequenceInterval.charAt(sequenceInterval.length() - 1 + endGaps) == '-') {
                endGaps--;
            }
            // an empty interval is moved inside the residues of the sequence
            if(interval.getMinimumIndex() + startGaps == interval.getMaximumIndex() + endGaps + 1) {
                // An interval left empty is slid right past the leading gaps and left before the
                // trailing gaps, so a deletion marker sits next to real residues.
                while(interval.getMinimumIndex() + startGaps <= sequenceCharSequence.getLeadingGapsLength()) {
                    startGaps++;
                    endGaps++;
                }
                while(interval.getMinimumIndex() + startGaps > sequenceCharSequence.getTrailingGapsStartIndex() + 1) {
                    startGaps--;
                    endGaps--;
                }

            }



            // Any shift rebuilds the annotation with the new bounds and trimmed original bases;
            // createEditAnnotation picks its type again from the new shape.
            if(startGaps != 0 || endGaps != 0) {
                toTest = createEditAnnotation(interval.getMinimumIndex() + startGaps, interval.getMaximumIndex() + endGaps, originalBases);
                changed = true;
            }
            ok.add(toTest);
        }


        // Every old history entry is deleted, including those kept unchanged, and the whole clean
        // list is added back. The caller's later updateAll compacts the deleted entries.
        if(changed) {
            for(Annotation annotation : editingHistory) {

                unregisterAnnotation(annotation);
                sequenceViewer.undoManager.annotationDeleted(annotation);
                annotation.markDeleted();
            }
            addAllAnnotations(sequence, ok, false);
        }

        return changed;
    }

    private int commonPrefix(CharSequence s1, CharSequence s2) {
        return CharSequenceUtilities.commonPrefixLength(CharSequenceUtilities.asLowerCase(s1), CharSequenceUtilities.asLowerCase(s2));
    }

    private int commonSuffix(CharSequence s1, CharSequence s2) {
        return commonPrefix(CharSequenceUtilities.reverse(s1), CharSequenceUtilities.reverse(s2));
    }


    /**
     * Picks the type from the shape: from = to+1 is a deletion, non-empty original bases make a
     * replacement, and anything else is an insertion. For example (10,9,"AC") is a deletion of AC
     * between 9 and 10. The bases are upper-cased and stored both as the name and as the "Original
     * Bases" qualifier.
     */
    public static SequenceAnnotation createEditAnnotation(int from, int to, String primaryBases) {
        primaryBases = primaryBases.toUpperCase();
        String type;
        if(from == to + 1) {
            type = "Editing History Deletion";
        }
        else if(primaryBases.length() > 0) {
            type = "Editing History Replacement";
        }
        else {
            type = "Editing History Insertion";
        }
        SequenceAnnotation newAnnotation = new SequenceAnnotation(primaryBases, type);
        newAnnotation.addInterval(new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.none));
        newAnnotation.addQualifier("Original Bases", primaryBases.toUpperCase());
        return newAnnotation;
    }
    /**
     * For each sequence in the range, dres holds the characters removed from 0-based deleteFrom
     * onward. Ordinary annotations are shortened or deleted. Editing histories touching the range
     * are merged with the removed residues into one new history, then the sequence is tidied.
     * Sequences with nothing deleted are skipped.
     */
    public void applyDeletion(int from, int to, int deleteFrom, int deleteTo, SequenceCharSequence[] deletedResidues) {
        
        boolean changed = false;

        for(int sequence = from; sequence <= to; sequence++) {

            SequenceCharSequence dres = deletedResidues[sequence - from];

            if(dres.length() == 0) continue;

            // The last deleted 0-based position. A deletion of length 2 from 9 ends at 10, and
            // that end must not pass deleteTo.
            int allSequenceTo = deleteFrom + dres.length() - 1;
            if(allSequenceTo > deleteTo) {
                throw new IllegalArgumentException(
                "Deleted characters " + deleteFrom + " -> " + deleteTo + " inclusive " +
                "but deletedResidues has length " + dres.length() + "which means allSequenceTo should have been at least " + allSequenceTo
                );
            }    

            boolean allGaps = dres.isAllGaps();

            List<Annotation> intersecting = new ArrayList<Annotation>();

            for(Annotation annotation : getAnnotations(sequence, false)) {

                if(annotation.isDeleted()) continue;

                boolean notIntersecting = true;
                // if edited region, check if it intersects
                if(annotation.isEditingHistory()) {

                    int end1 = annotation.getMinimumIndex() - 1;
                    int end2 = annotation.getMaximumIndex() - 1;

                    // An editing history counts as touched when it overlaps the deleted range, or
                    // when it is empty and sits right at either edge of it.
                    boolean disjoint = end1 > allSequenceTo || end2 < deleteFrom;
                    boolean samePlace = (end1 - 1 == end2) && (end1 == deleteFrom || end2 == allSequenceTo);

                    if(!disjoint || samePlace) {
                        intersecting.add(annotation);
                        notIntersecting = false;
                    }
                }

                // Touched editing histories are not passed to deleteResidues; they are rebuilt
                // below instead.
                boolean intersectedRestrictions = notIntersecting && annotation.deleteResidues(deleteFrom + 1, allSequenceTo + 1, allGaps);
                
                // this annotation will be deleted
                if(intersectedRestrictions) {
                    sequenceViewer.editState.sequenceEdited(sequence);
                    if(annotation.isEditingHistory()) {
                        throw new IllegalStateException("this should not happen");
                    }
                    assert !annotation.isEditingHistory();

                    unregisterAnnotation(annotation);
                    sequenceViewer.undoManager.annotationDeleted(annotation);
                    annotation.markDeleted();
                    changed = true;
                }
            }

            if(isCleanupEnabled()) {


                // Get actually deleted residues
                int actuallyDeltedFrom = deleteFrom;
                int actuallyDeltedTo = allSequenceTo;


                // Gaps at either end of the removed text are skipped, so only real residues feed
                // the original bases. All-gap text leaves the From value above the To value, and
                // the loop then adds nothing for it.
                while(actuallyDeltedFrom <= allSequenceTo && dres.charAt(actuallyDeltedFrom - deleteFrom) == '-') {
                    actuallyDeltedFrom++;
                }
                while(actuallyDeltedTo >= deleteFrom && dres.charAt(actuallyDeltedTo - deleteFrom) == '-') {
                    actuallyDeltedTo--;
                }

                // Starts as an empty interval at the deletion point, 1-based (deleteFrom+1,
                // deleteFrom). Touched histories widen it, and their ends are shifted left by the
                // deleted length.
                int from11 = deleteFrom + 1;
                int to11 = from11 - 1; //original values

                GeneralUtilities.sort(intersecting, Annotation.POSITION_ORDER);

                if(intersecting.size() > 0) {
                    for(Annotation annotation : intersecting) {
                        removeEditingHistory(annotation);
                    }

                    from11 = Math.min(intersecting.get(0).getMinimumIndex(), from11);
                    to11 = Math.max(intersecting.get(intersecting.size() - 1).getMaximumIndex() - dres.length(), to11);
                }

                // update original bases

                StringBuilder oBases = new StringBuilder();
                Iterator<Annotation> it = intersecting.iterator();
                Annotation current = it.hasNext() ? it.next() : null;
                // Walks the deleted range in position order, alternating between removed residues
                // with gaps stripped and the saved original bases of each touched history.
                // Example: removing "AC" at 9 with no touched histories appends "AC", which gives
                // a deletion (10,9,"AC").
                for(int i = actuallyDeltedFrom; i <= actuallyDeltedTo || current != null; i++) {

                    int fillTo = current != null ? current.getMinimumIndex() - 1 : actuallyDeltedTo + 1;

                    if(fillTo > i) {
                        // fill from index i to index fillTo
                        CharSequence remove2 = dres.subSequence(i - deleteFrom, fillTo - deleteFrom);
                        oBases.append(SequenceUtilities.removeGaps(remove2));
                        i = fillTo;
                    }
                    else {
                        oBases.append(current.getQualifierValue("Original Bases"));
                        i = current.getMaximumIndex() - 1;
                        current = it.hasNext() ? it.next() : null;
                    }
                }

                // Delete old intervals
                if(intersecting.size() > 0) {
                    for(Annotation annotation : intersecting) {
                        unregisterAnnotation(annotation);

                        sequenceViewer.undoManager.annotationDeleted(annotation);

                        annotation.markDeleted();
                        changed = true;
                    }
                }

                // A new history is added only if original bases were collected or the interval is
                // non-empty; an all-gap deletion touching no history adds nothing.
                if(oBases.length() > 0 || from11 <= to11) {
                    addEditingHistory(sequence, createEditAnnotation(from11, to11, oBases.toString()));
                    changed = true;
                }
                if(cleanupAnnotations(sequence)) changed = true;

            }

        }
        if(changed) {
            updateAll();
        }

    }

    /**
     * Drops deleted entries from each primary list and tells the undo manager about every removal
     * and move, numbered by old and new positions. The suggested list is then renumbered. Deleted
     * suggested entries are left in place.
     */
    private void compactAnnotations() {
        for(int i = 0; i < sequenceViewer.getAlignmentCount(); i++) {
            List<Annotation> primaryList = getPrimaryList(i, false);
            int numDeleted = 0;
            for(Annotation annotation : primaryList) {
                if(annotation.isDeleted()) numDeleted++;
            }
            if(numDeleted > 0) {
                List<Annotation> newList = new ArrayList<Annotation>(primaryList.size() - numDeleted);
                for(int j = 0; j < primaryList.size(); j++) {
                    Annotation annotation = primaryList.get(j);
                    if(annotation.isDeleted()) {
                        sequenceViewer.undoManager.annotationRemoved(i, j);
                        continue;
                    }
                    sequenceViewer.undoManager.annotationMoved(i, annotation.getIndex(), newList.size());
                    annotation.setIndex(newList.size());
                    newList.add(annotation);
                }
                primaryAnnotations[i] = newList;
                reindexSecondary(i);
            }
        }
    }
    
    /**
     * Restores the rule that suggested indexes follow the primary count. It must run after any
     * change in primary list size.
     */
    private void reindexSecondary(int sequenceIndex) {
        List<Annotation> secondaryList = getSecondaryList(sequenceIndex, false);
        int primarySize = getAnnotationCount(sequenceIndex, false);
        for(int j = 0; j < secondaryList.size(); j++) {
            secondaryList.get(j).setIndex(primarySize + j);
        }
    }


    /**
     * Batches the costly refresh: options repopulated, renderers rebuilt at full scale, viewer
     * refreshed. Repeated schedule calls can then end in a single update, and flushUpdates forces
     * it at once.
     */
    private DeferredUpdater optionsUpdater = new DeferredUpdater() {
        @Override
        protected void update() {
            sequenceViewer.panel.controls.repopulateAnnotationOptions();
            relayoutAll();
            sequenceViewer.refresh(false);
        }
    };

    /**
     * The order matters: compaction first, so rebuilt state and index validation see dense lists.
     * The trim display is invalidated only when trims changed, and render data always is. The
     * rebuild of options and renderers is deferred.
     */
    public void updateAll() {
        compactAnnotations();

        if(rebuildAnnotations()) {
            sequenceViewer.trimDisplay.invalidate();
        }

        validateAnnotations();

        sequenceViewer.renderData.invalidate();

        optionsUpdater.schedule();
    }

    public void flushUpdates() {
        optionsUpdater.flush();
    }


    /**
     * The index must be a primary one, because getAnnotations without suggestions returns the
     * primary list itself and the replacement is stored into it. The new annotation is counted
     * with forced visibility and takes the same index.
     */
    public void replaceAnnotation(int sequenceIndex, int annotationIndex, SequenceAnnotation newAnnotation) {
        List<Annotation> list = getAnnotations(sequenceIndex, false);
        unregisterAnnotation(list.get(annotationIndex));
        Annotation a = createAnnotation(newAnnotation, annotationIndex, sequenceIndex, null);
        a.setSequence(sequenceViewer.sequenceStore.getCharSequence(sequenceIndex));
        list.set(annotationIndex, a);
        registerAnnotation(a, true);
        notifySequenceChanged(sequenceIndex);
        updateAll();
    }

    /**
     * A pending annotation with a source is committed before the lists change, so undo stays
     * consistent; one without a source is left pending.
     */
    private void commitPending() {
        Annotation toCommit = sequenceViewer.undoManager.getPendingAnnotation();
        if (toCommit != null && toCommit.getSource() != null) {
            sequenceViewer.undoManager.commitPending();
        }
    }

    /**
     * Shortcut for adding one annotation; returns the created wrapper.
     */
    public Annotation addAnnotation(int sequenceIndex, SequenceAnnotation annotation, boolean forceShow) {
        return addAllAnnotations(sequenceIndex, Collections.singletonList(annotation), forceShow).get(0);
    }

    /**
     * Appends the annotations to the primary list with consecutive indexes and ties them to the
     * current sequence text. Forced display turns annotations back on globally. It counts them,
     * renumbers suggested entries past the new primary size and notifies the editor. It does not
     * run updateAll, so callers must.
     */
    public List<Annotation> addAllAnnotations(int sequenceIndex, List<SequenceAnnotation> annotations, boolean forceShow) {
        if (annotations.isEmpty()) return Collections.emptyList();

        List<Annotation> result = new ArrayList<Annotation>();
        commitPending();
        for(SequenceAnnotation annotation : annotations) {
            List<Annotation> list = getPrimaryList(sequenceIndex, true);
            Annotation a = createAnnotation(annotation, list.size(), sequenceIndex, null);
            a.setSequence(sequenceViewer.sequenceStore.getCharSequence(sequenceIndex));
            list.add(a);
            result.add(a);
        }
        if(forceShow && !sequenceViewer.settings.showAnnotations) {
            sequenceViewer.settings.showAnnotations = true;
            sequenceViewer.settings.fireChanged();
        }
        for (Annotation a : result) {
            registerAnnotation(a, forceShow);
        }
        reindexSecondary(sequenceIndex);

        notifySequenceChanged(sequenceIndex);
        return result;
    }

    /**
     * Tells the editor that just this one sequence changed, as a range of one.
     */
    public void notifySequenceChanged(int consensusIndex) {
        int sequenceIndex = consensusIndex;
        sequenceViewer.annotationEditor.sequencesChanged(sequenceIndex, sequenceIndex);
    }

    /**
     * Marks a single annotation deleted, after committing any pending one and telling counts and
     * undo, then notifies its sequence and runs updateAll, which compacts it away.
     */
    public void removeAnnotation(Annotation annotation) {
        commitPending();
        unregisterAnnotation(annotation);
        sequenceViewer.undoManager.annotationDeleted(annotation);
        annotation.markDeleted();
        notifySequenceChanged(annotation.getSequenceIndex());
        updateAll();
    }

    private interface AnnotationMatcher {
        boolean matches(Annotation annotation);
    }

    /**
     * @param annotationName the name of the annotation to remove
     * @return the indexes of all the sequences where annotations were removed
     */
    public List<Integer> removeByName(final String annotationName, int sequenceFilter) {
        // Matches annotations by exact name. sequenceFilter -2 covers every sequence, as in
        // removeByTypeAndQualifier.
        return removeWhere(new AnnotationMatcher() {
            public boolean matches(Annotation annotation) {
                return annotationName.equals(annotation.getName());
            }
        }, sequenceFilter);
    }

    /**
     * @param sequenceFilter the sequence to remove from, or -2 for all sequences
     * @return the indexes of all the sequences where annotations were removed
     */
    public List<Integer> removeByTypeAndQualifier(final String type, final String qualifier, int sequenceFilter) {
        return removeWhere(new AnnotationMatcher() {
            public boolean matches(Annotation annotation) {
                return type.equals(annotation.getType()) && (qualifier == null || qualifier.equals(annotation.getQualifier()));
            }
        }, sequenceFilter);
    }

    /**
     * Marks matching live primary annotations deleted on the chosen sequence, or on all when given
     * -2. It returns the sequences that changed, in order, after notifying each one. updateAll
     * runs even when nothing matched. Suggested annotations are not examined.
     */
    private List<Integer> removeWhere(AnnotationMatcher matcher, int sequenceId) {
        List<Integer> toNotify = new LinkedList<Integer>();
        int sequenceIndex = 0;
        commitPending();

        if(primaryAnnotations != null) {
            for(List<Annotation> list : primaryAnnotations) {
                // -2 selects all sequences
                if(sequenceId != -2 && sequenceIndex != sequenceId) {
                    sequenceIndex++;
                    continue;
                }

                boolean removeFromThis = false;
                if(list != null) {
                    for(Annotation annotation : list) {
                        if(annotation.isDeleted()) continue;
                        if(matcher.matches(annotation)) {
                            unregisterAnnotation(annotation);
                            annotation.markDeleted();
                            removeFromThis = true;
                        }
                    }
                }

                if(removeFromThis) {
                    toNotify.add(sequenceIndex);
                }
                sequenceIndex++;

            }
        }

        for (Integer sequence : toNotify) {
            notifySequenceChanged(sequence);
        }
        updateAll();
        return toNotify;
    }

    /**
     * True when the last rebuild found at least one live sequence-extraction annotation.
     */
    public boolean hasChanges() {
        return visibleCount > 0;
    }



    /**
     * Backed by the flagged list, the sequence-extraction annotations from the last rebuild, not
     * by editingHistories.
     */
    public boolean hasEditingHistory(int sequenceIndex) {
        if(sequenceIndex < 0) return false;
        return !getFlaggedList(sequenceIndex, false).isEmpty();
    }

    /**
     * Maps a column through the first live flagged annotation that contains the 1-based residue
     * index, measuring from the column of its first residue. Failing that, an index before the
     * start or past the end is matched to an annotation touching that end. With no match the
     * column is returned unchanged.
     */
    public int adjustEdgeResidue(int sequenceIndex, int index, int columnIndex) {
        if(sequenceIndex < 0)  return columnIndex;
        List<Annotation> editingHistory = getFlaggedList(sequenceIndex, false);
        if(editingHistory.isEmpty()) return columnIndex;
        for(Annotation annotation : editingHistory) {
            if(annotation.isDeleted()) continue;
            if(annotation.contains(index + 1)) {
                int minimumIndex = annotation.getIntervals().get(0).getFrom() - 1;

                assert minimumIndex >= 0;
                if(minimumIndex < 0) minimumIndex = 0;
                assert minimumIndex <= index : "annotationStart=" + (minimumIndex) + " residueIndex=" + index;

                int minColumn = sequenceViewer.sequenceStore.getColumnIndex(sequenceIndex, minimumIndex, null);
                assert minColumn >= 0;
                return annotation.adjustColumn(columnIndex - minColumn);
            }
        }

        for(Annotation annotation : editingHistory) {
            if(annotation.isDeleted()) continue;
            if (annotation.getIntervals().size() != 1) continue;

            SequenceAnnotationInterval annotationInterval = annotation.getIntervals().get(0);
            boolean matches = false;
            int sequenceLength = sequenceViewer.sequenceStore.getLength(sequenceIndex);
            // An index of -1 or below means a position before the first residue, and an index at
            // or past the length means one after the last.
            if(index < 0 && annotationInterval.getMinimumIndex() == 1) { //annotation is at start of sequence
                matches = true;
            }
            else if(index >= sequenceLength && annotationInterval.getMaximumIndex() == sequenceLength) { //o/w is annotation at end of sequence
                matches = true;
            }

            if(matches) {
                int minimumIndex = annotation.getIntervals().get(0).getFrom() - 1;
                assert minimumIndex >= 0;
                int minColumn = sequenceViewer.sequenceStore.getColumnIndex(sequenceIndex, minimumIndex, null);
                if(minColumn == Integer.MIN_VALUE) return columnIndex;
                return annotation.adjustColumn(columnIndex - minColumn);
            }
        }
        return columnIndex;
    }

    /**
     * Works in 0-based indexes. With a leading trim of 10 and a trailing trim of 11 on a
     * 100-residue sequence, indexes 0-9 and 89-99 count as trimmed. Missing arrays count as no
     * trim.
     */
    public boolean isTrimmed(int sequenceIndex, int index) {
        if(sequenceIndex == -1) return false;
        if(leadingTrims != null && index < leadingTrims[sequenceIndex]) {
            return true;
        }
        if(trailingTrims != null && index >= sequenceViewer.sequenceStore.getLength(sequenceIndex) - trailingTrims[sequenceIndex]) {
            return true;
        }
        return false;
    }

    /**
     * The leading test matches isTrimmed. The trailing test compares the sequenceLength argument,
     * not index, with the trim boundary.
     */
    public boolean isTrimmedAt(int sequenceIndex, int sequenceLength, int index) {
        if(sequenceIndex == -1) return false;
        if(leadingTrims != null && index < leadingTrims[sequenceIndex]) {
            return true;
        }
        if(trailingTrims != null && sequenceLength >= sequenceViewer.sequenceStore.getLength(sequenceIndex) - trailingTrims[sequenceIndex]) {
            return true;
        }
        return false;
    }


    public int getLeadingTrim(int sequence) {
        if(sequence == -1 || leadingTrims == null) return 0;
        return leadingTrims[sequence];
    }

    public int getTrailingTrim(int sequence) {
        if(sequence == -1 || trailingTrims == null) return 0;
        return trailingTrims[sequence];
    }

    /**
     * The top flag picks the right-directed overhang widths, and false picks the left-directed
     * ones. The rule is the same as isTrimmed: index within the leading width or within the
     * trailing width from the end.
     */
    public boolean isOverhang(int sequenceIndex, int index, boolean top) {
        int[] leftTrims = top ? leadingOverhangs : reverseLeadingOverhangs;
        int[] rightTrims = top ? trailingOverhangs : reverseTrailingOverhangs;
        if(sequenceIndex == -1) return false;
        if(leftTrims != null && index < leftTrims[sequenceIndex]) {
            return true;
        }
        if(rightTrims != null && index >= sequenceViewer.sequenceStore.getLength(sequenceIndex) - rightTrims[sequenceIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Same leading test as isOverhang. The trailing test compares the sequenceLength argument with
     * the boundary, as isTrimmedAt does.
     */
    public boolean isOverhangAt(int sequenceIndex, int sequenceLength, int index, boolean top) {
        int[] leftTrims = top ? leadingOverhangs : reverseLeadingOverhangs;
        int[] rightTrims = top ? trailingOverhangs : reverseTrailingOverhangs;

        if(sequenceIndex == -1) return false;
        if(leftTrims != null && index < leftTrims[sequenceIndex]) {
            return true;
        }
        if(rightTrims != null && sequenceLength >= sequenceViewer.sequenceStore.getLength(sequenceIndex) - rightTrims[sequenceIndex]) {
            return true;
        }
        return false;
    }

    public void columnsChanged(int sequenceIndex, int from, int to) {}


    /**
     * Annotation totals paired with how many of them are shown, summed over types or groups with
     * addCounts.
     */
    public static class AnnotationCounts {
        public int total;
        public int shown;

        @Override
        public String toString() {
            // Empty when both are 0. Otherwise it gives the shown count alone, or "shown of total"
            // when they differ, with thousands grouped, e.g. "5 of 1,200". formatted wraps the
            // same text in parentheses.
            if (shown == 0 && total == 0) return "";

            String s = StringUtilities.commaFormat(shown);
            if (shown != total) {
                s += String.format(" of %,d", total);
            }
            return s;
        }

        public String formatted() {
            String s = toString();
            if (s.length() == 0) return "";

            return "("+s+")";
        }

        public void addCounts(AnnotationCounts otherCounts) {
            total += otherCounts.total;
            shown += otherCounts.shown;
        }
    }

    /**
     * Counts the number of annotations of the given type, taking into account any filter on qualifier values.
     * @param type the type to count (case sensitive)
     * @return the AnnotationCounts for this type
     */
    public AnnotationCounts getTypeCounts(String type) {
        // Hidden sources are taken out of the total, not just left out of shown. Example: a total
        // of 10 with source X=4 visible, Y=3 hidden and 3 with no source gives total 7 and shown
        // 7. The type is created if unknown, so the null check never fails.
        AnnotationCounts result = new AnnotationCounts();
        AnnotationType typeObj = sequenceViewer.annotationSet.getOrCreateType(type);
        if (typeObj != null) {
            result.total += typeObj.totalCount;
            for (Map.Entry<String, Integer> qualifierEntry : typeObj.qualifierCounts.entrySet()) {
                String qualifierValue = qualifierEntry.getKey();
                if (sequenceViewer.annotationEditor.isSourceVisible(qualifierValue)) {
                    result.shown += qualifierEntry.getValue();
                } else {
                    result.total -= qualifierEntry.getValue();
                }
            }
            result.shown += typeObj.untypedCount;
        }
        return result;
    }

    /**
     * Sums the type counts of every type in the group; the group's own visibility is not applied
     * here.
     */
    public AnnotationCounts getGroupCounts(SequenceAnnotationGroup group) {
        AnnotationCounts result = new AnnotationCounts();
        for (String typeName : group.getAnnotationTypes()) {
            result.addCounts(getTypeCounts(typeName));
        }
        return result;
    }

    /**
     * Adds group counts, with shown set to 0 for hidden groups, then counts each basic type that
     * is in no group, with shown set to 0 when isTypeVisible says the type is hidden. Each type in
     * a group is counted once through its group. A type in two groups is counted once for each
     * group.
     */
    public AnnotationCounts countAnnotations(List<SequenceAnnotationGroup> groups, Set<String> basicAnnotations) {
        AnnotationCounts result = new AnnotationCounts();
        Set<String> remaining = new HashSet<String>(basicAnnotations);
        for (SequenceAnnotationGroup group : groups) {
            AnnotationCounts groupCounts = sequenceViewer.annotationSet.getGroupCounts(group);
            if (!sequenceViewer.annotationSet.isGroupVisible(group)) {
                groupCounts.shown = 0;
            }
            result.addCounts(groupCounts);
            for (String typeName : group.getAnnotationTypes()) {
                remaining.remove(typeName);
            }
        }

        for (String typeName : remaining) {
            AnnotationCounts typeCounts = sequenceViewer.annotationSet.getTypeCounts(typeName);
            if (!isTypeVisible(typeName, null)) {
                typeCounts.shown = 0;
            }
            result.addCounts(typeCounts);
        }

        return result;
    }



    /**
     * Builds the wrapper with its index and sequence, and the type is created if unknown. The
     * annotation is not counted or added to any list here.
     */
    public Annotation createAnnotation(SequenceAnnotation sequenceAnnotation, int index, int seqIndex, String suggestedType) {
        return new Annotation(sequenceAnnotation, index, seqIndex, suggestedType, getOrCreateType(sequenceAnnotation.getType()));
    }

    public boolean hasExcludedRegionFlag() {
        return hasExcludedRegion;
    }

    /**
     * Highlights from the undo manager are checked first, even for negative sequence indexes.
     * After that only the built highlight runs decide.
     */
    public boolean isHighlighted(int sequenceIndex, int index, int column) {
        if(sequenceViewer.undoManager.isHighlighted(sequenceIndex, index, column)) {
            return true;
        }
        if(sequenceIndex < 0) return false;

        if(highlightRuns == null) return false;
        AnnotationRun annotationRun = highlightRuns[sequenceIndex];

        if(annotationRun != null) {
            return annotationRun.isHighlighted(index, column);
        }
        return false;
    }

    /**
     * Pending annotations held by the undo manager take priority over committed ones. The 0-based
     * index is made 1-based for their tests, and otherwise the highlight run of the sequence is
     * asked.
     */
    public Annotation getAnnotationAt2(int sequenceIndex, int index) {
        if(sequenceViewer.undoManager.hasPending()) {
            Annotation pendingAnnotation = sequenceViewer.undoManager.getPendingAnnotation();
            if(pendingAnnotation != null && pendingAnnotation.getSequenceIndex() == sequenceIndex && pendingAnnotation.containsAt(index + 1, sequenceViewer.sequenceStore.getSequenceData(sequenceIndex))) {
                return pendingAnnotation;
            }
            Annotation pendingLine = sequenceViewer.undoManager.getPendingLineAnnotation(sequenceIndex);
            if(pendingLine != null && pendingLine.containsAt(index + 1, sequenceViewer.sequenceStore.getSequenceData(sequenceIndex))) {
                return pendingLine;
            }
        }

        if(sequenceIndex < 0) return null;

        if(highlightRuns == null) return null;
        AnnotationRun annotationRun = highlightRuns[sequenceIndex];

        if(annotationRun != null) {
            return annotationRun.getAnnotationAt(index);
        }
        return null;
    }

    /**
     * Checks run only with at most 10 sequences; validateSequence further limits them to sequences
     * with at least 100 annotations. They throw IllegalStateException when the index rules break.
     */
    public void validateAnnotations() {
        int sequences = sequenceViewer.getAlignmentCount();
        if(sequences > 10) return;
        for(int i = 0; i < sequences; i++) {
            validateSequence(i);
        }
    }

    /**
     * Checks that every annotation index, primary and suggested, equals its combined position, and
     * that the current selection does not point past the last annotation of this sequence.
     */
    private void validateSequence(int sequence) {
        int primaryCount = getAnnotationCount(sequence, true);
        if(primaryCount < 100) return;
        for(int j = 0; j < primaryCount; j++) {
            Annotation annotation = sequenceViewer.annotationSet.getAnnotation(sequence, j);
            if(annotation.getIndex() != j) {
                throw new IllegalStateException("Annotation has index " + annotation.getIndex() + " but expected it to be " + j + " out of " + primaryCount);
            }
        }
        ViewportSelection s = sequenceViewer.undoManager.getSelection();
        if(s.getSequenceIndex() == sequence &&  s.getAnnotationIndex() >= primaryCount) {
            throw new IllegalStateException("State=" + s + " but number of annotations on sequence " + sequence + "=" + primaryCount);
        }
    }



}
