package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SequenceViewerAnnotationTextLayouter {

    protected final static int maxLength = 15;
    protected final int maxCount = 500; // do not label more than this many annotations

    /**
     * With 700 annotations and no primer limit, the result is a view of the first 500 in list
     * order. With the primer limit on, reduceToLimit chooses which ones to keep.
     */
    protected List<LayoutAnnotation> limitLayoutList(List<LayoutAnnotation> toLayout, boolean enablePrimerLimit, int primerLimit){
        int limit = enablePrimerLimit ? primerLimit:maxCount;
        if (toLayout.size() > limit) {
            if (enablePrimerLimit) {
                toLayout = reduceToLimit(toLayout, limit);
            } else {
                toLayout = toLayout.subList(0, limit);
            }
        }
        return toLayout;
    }

    public static final int maxRows = 16;
    
    enum AllowedAnnotationPositions {
        ABOVE,
        BELOW,
        BOTH,
    }

    /**
     * Layout the given annotations into the max allowable number of rows.
     * @param firstResidue first visible (at least partially) residue
     * @param lastResidue last visible (at least partially) residue
     * @param settings rendering settings
     * @param list the annotations to layout
     */
    public void layoutAnnotations(final int firstResidue, final int lastResidue, final SequenceCanvasAnnotationRenderer.RenderSettings settings, final List<LayoutAnnotation> list) {
        List<LayoutAnnotation> annotationsAbove = new ArrayList<LayoutAnnotation>();
        List<LayoutAnnotation> annotationsBelow = new ArrayList<LayoutAnnotation>();

        for (LayoutAnnotation layoutAnnotation : list) {
            if (layoutAnnotation.isAbove()) {
                annotationsAbove.add(layoutAnnotation);
            } else {
                annotationsBelow.add(layoutAnnotation);
            }
        }

        // if we are going to render in two sections, try to prioritise both sections equally
        if (annotationsAbove.size() > 0 ||
                (settings.options.isAnnotationPositionSet() && settings.options.getAnnotationPosition() == 2)) {
            sortByTypeFrequency(annotationsAbove);
            sortByTypeFrequency(annotationsBelow);

            layoutInPositions(firstResidue, lastResidue, settings, annotationsAbove, AllowedAnnotationPositions.ABOVE);
            layoutInPositions(firstResidue, lastResidue, settings, annotationsBelow, AllowedAnnotationPositions.BELOW);

        } else {
            List<LayoutAnnotation> fullList = new ArrayList<LayoutAnnotation>(list);
            sortByTypeFrequency(list);
            layoutInPositions(firstResidue, lastResidue, settings, list, AllowedAnnotationPositions.BOTH);
        }
    }

    /**
     * Rarer types come first. Ties are broken by type name, then later start first, then lower
     * interval index, then higher sort order. For example, with types A×3 and B×1, B sorts before
     * every A.
     */
    private static void sortByTypeFrequency(List<LayoutAnnotation> annotationsAbove) {
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        for (LayoutAnnotation layoutAnnotation : annotationsAbove) {
            String type = layoutAnnotation.getType();
            Integer val = counts.get(type);
            if (val == null) {
                val = 0;
            }
            counts.put(type, val+1);
        }

        GeneralUtilities.sort(annotationsAbove, new Comparator<LayoutAnnotation>() {
            public int compare(LayoutAnnotation o1, LayoutAnnotation o2) {
                int typeCountComparison = counts.get(o1.getType()) - counts.get(o2.getType());
                if(typeCountComparison != 0) {
                    return typeCountComparison;
                }

                int typeNameComparison= o1.getType().compareTo(o2.getType());
                if(typeNameComparison !=0) {
                    return typeNameComparison;
                }

                int intervalStartComparison = (o2.getInterval().getStart() - o1.getInterval().getStart());
                if(intervalStartComparison != 0) {
                    return intervalStartComparison;
                }

                int orderedIntervalComparison = o1.getInterval().index - o2.getInterval().index;
                if(orderedIntervalComparison !=0) {
                    return orderedIntervalComparison;
                }

                return -(o1.getSortOrder() - o2.getSortOrder());
            }
        });
    }

    /**
     * @param firstResidue first visible residue
     * @param lastResidue last visible residue
     * @param settings rendering settings
     * @param list the annotations to layout
     * @param allowedPositions the positions that annotations are allowed to be placed in
     */
    public abstract void layoutInPositions(int firstResidue, int lastResidue, SequenceCanvasAnnotationRenderer.RenderSettings settings, List<LayoutAnnotation> list, AllowedAnnotationPositions allowedPositions);

    /**
     * When layout is under space pressure, we label certain annotation categories as more labellable than others
     */
    protected int compareByAbove(LayoutAnnotation a1, LayoutAnnotation a2) {
        // Negated so that preferred annotations sort before the others.
        return -Boolean.compare(a1.isPreferred(), a2.isPreferred());
    }

    /**
     *  Reduces the given {@code toLayout} List to {@code maxCount} number of elements while maximising the number
     *  of distinct labels.
     * @param toLayout the unordered list of annotation to reduce
     * @param maxCount the number of elements to return
     * @return a reduced list containing at most {@code maxCount} elements, or the same instance if
     * {@code toLayout.size() <= maxCount}. The returned list maximises the number of unique labels that will be shown
     */
    private List<LayoutAnnotation> reduceToLimit (List<LayoutAnnotation> toLayout, int maxCount){
        if(toLayout.size()<=maxCount){
            return toLayout;
        }
        List<LayoutAnnotation> added = new ArrayList<LayoutAnnotation>();
        List<LayoutAnnotation> restrictionLabels = new ArrayList<LayoutAnnotation>();
        Map<String, Integer> restrictionSiteNameCounts = new LinkedHashMap<String, Integer>();
        // Preferred annotations are inserted at the front, so they end up in reverse of their
        // input order.
        for(LayoutAnnotation anno : toLayout){
            if(anno.isPreferred()){
                added.add(0, anno);
            }else if(isRestrictionSite(anno.getType())){
                // Restriction sites are grouped by the label up to its last space, so "X 120" and
                // "X 450" share the prefix "X". A label with no space is its own prefix.
                int spaceIndex = anno.getLabel().lastIndexOf(' ');
                String prefix = spaceIndex<0 ? anno.getLabel() : anno.getLabel().substring(0, spaceIndex);
                restrictionSiteNameCounts.put(prefix, restrictionSiteNameCounts.computeIfAbsent(prefix, s -> 0) + 1);
                restrictionLabels.add(anno);
            }else{
                added.add(anno);
            }
        }
        // When there are too many restriction labels, only those whose prefix occurs once are
        // kept.
        if(restrictionLabels.size()>maxCount){

            for(LayoutAnnotation anno : restrictionLabels){
                int spaceIndex = anno.getLabel().lastIndexOf(' ');
                String prefix = spaceIndex<0 ? anno.getLabel() : anno.getLabel().substring(0, spaceIndex);
                if(restrictionSiteNameCounts.get(prefix)==1){
                    added.add(anno);
                }
            }
        }else{
            added.addAll(restrictionLabels);
        }
        if(added.size()<=maxCount){
            return added;
        }
        // Reached only when added has more than maxCount entries, so get(maxCount) is in range.
        int lastCountIndex = 0;
        String currentType = "";
        // Records the last index up to maxCount where a preferred annotation sits or the type
        // changes.
        for(int i=0; i<=maxCount; i++){
            LayoutAnnotation anno = added.get(i);
            if(anno.isPreferred()){
                lastCountIndex = i;
            }else{
                String type = anno.getType();
                if(!type.equals(currentType)){
                    lastCountIndex = i;
                    currentType = type;
                }
            }
        }
        // The end index is exclusive, so the run that starts at lastCountIndex is dropped entirely
        // rather than cut partway. The result can be shorter than maxCount.
        return added.subList(0, lastCountIndex);
    }

    private boolean isRestrictionSite(String type) {
        return type.equals("restriction site") || type.equals("potential restriction site");
    }

}
