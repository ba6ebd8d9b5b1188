/*
 * Offers a single downloadable track for one genome. The tree gets one unselected node named after
 * the track and mapped to its download URL, and any non-empty selection turns into that one track.
 */
package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

public class GenomeTrackSource extends TrackSource {
    private String genome;
    private String trackName;

    public GenomeTrackSource(String genome, String trackName) {
        this.genome = genome;
        this.trackName = trackName;
    }

    String getTrackName() {
        return trackName;
    }

    @Override
    public List<String> selectNames(List<String> names) {
        // Ignores which names are asked for: any non-empty request selects only this track, so [a,
        // b] gives [trackName] and [] gives [].
        return names.isEmpty() ? Collections.<String>emptyList() : Collections.singletonList(trackName);
    }

    @Override
    public List<TrackInfo> toTracks(List<String> selected) {
        return selected.isEmpty() ? Collections.<TrackInfo>emptyList() : Collections.singletonList(createTrack());
    }

    TrackInfo createTrack() {
        // The URL goes into TrackInfo's second field, and the category is always Genes.
        return new TrackInfo(trackName, getUrl(), "Genes");
    }

    String getUrl() {
        return "http://www.broadinstitute.org/igvdata/genomes/" + genome + "/" + trackName;
    }

    @Override
    public Map<SelectableTreeNode, String> populateTree(MutableTreeNode rootNode) {
        SelectableTreeNode node = new SelectableTreeNode(false, trackName);
        // Inserted at index 0, so it becomes the root's first child.
        rootNode.insert(node, 0);
        return Collections.singletonMap(node, getUrl());
    }
}
