package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.align.scores.Scores;

/**
 * Lists, for one scoring matrix, the maximal groups of residues in which every pair scores at
 * least minScore. The groups are held in a prefix tree over the sorted alphabet, and the class
 * picks the group best supported by a column's counts.
 */
public class AlignmentColumnProperties {
    private final char[] alphabet;  // Assumes uppercase
    private final GroupNode root;
    private final Scores scores;
    private final float minScore;

    public AlignmentColumnProperties(Scores scores, float minScore) {
        this.scores = scores;
        this.minScore = minScore;
        this.alphabet = scores.getAlphabet().toUpperCase().toCharArray();
        // Sorting makes every tree path list its group alphabetically. CharacterCounts lookups
        // ignore case, so these uppercase letters still match lowercase residues.
        Arrays.sort(this.alphabet);
        // The root carries '\0', which the compatibility walks treat as the stop marker, so no
        // residue may be '\0'.
        root = buildNode(0, null, '\0');
    }

    /**
     * Get a string composed of all characters in 'chars' that mutually score greater than or equal to the minimum score
     * (given in constructor) and for which <code>chars[no]</code> has a count of > 0.
     * The bases are in alphabetical order.
     * @param chars the column to process.
     * @return the sorted characters above and are mutually compatible.  If there is a tie, it returns the one that is alphabetically first.  Returns
     * an empty string if every character has a count of 0 (i.e. the column only contains gaps).
     */
    public String getBestGroup(CharacterCounts chars) {
        BestMatch bestMatch = new BestMatch();
        findBestGroup(chars, 0, 0, root, bestMatch);
        // best stays null when every count is 0, because only a score strictly above the initial 0
        // replaces it.
        if(bestMatch.best == null) {
            return "";
        }
        String bestGroup = bestMatch.best.getGroup();
        // The chosen node can be reached through letters with a zero count. For example, if A has
        // 0 and C has 5, node "AC" scores 5, so letters absent from the column are dropped here.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bestGroup.length(); i++) {
            if(chars.getCharacterCount(bestGroup.charAt(i)) > 0) {
                s.append(bestGroup.charAt(i));
            }
        }
        return s.toString();
    }

    /**
     * Returns each maximal group once, in tree order. An empty alphabet yields a single empty
     * string.
     */
    public List<String> getAllGroups() {
        ArrayList<String> output = new ArrayList<String>();

        collectGroups(output, root);

        return output;
    }

    private static class GroupNode {
        GroupNode[] children;
        GroupNode parent;
        char character;
        public String getGroup() {
            StringBuilder s = new StringBuilder();

            GroupNode node = this;
            // The root has no parent and its '\0' is not part of the group. The walk collects from
            // leaf to root and is then reversed.
            while(node != null) {
                if(node.parent != null) {
                    s.append(node.character);
                }
                node = node.parent;
            }

            return s.reverse().toString();
        }
    }

    @Override
    public String toString() {
        return StringUtilities.join(" ", getAllGroups());
    }

    private void collectGroups(List<String> output, GroupNode node) {
        // Only leaves are output, since every inner node is a group that a child extends.
        if(node.children == null) {
            output.add(node.getGroup());
        } else {
            for (GroupNode child : node.children) {
                if (child != null) {
                    collectGroups(output, child);
                }
            }
        }
    }

    // Builds a node for the alphabet that starts at character 'start' (inclusive).
    // 'parent' and 'character' are used to create a new GroupNode with the specified parent and character.
    // Returns null if there are no children (and no other nodes, preceeding this node in the alphabet that is mutually compatible and would be disqualified as a group element)
    // If there is at least one child node or if there are no preceeding nodes, the specified node is returned.
    private GroupNode buildNode(int start, GroupNode parent, char character) {
        GroupNode node = new GroupNode();
        boolean foundValidChildren = false;
        // children[i] holds the group extended by alphabet[start + i]. findBestGroup indexes the
        // same way, so the two must stay in step.
        node.children = new GroupNode[alphabet.length - start];
        node.parent = parent;
        node.character = character;

        for(int i=0; i < alphabet.length - start; i++) {
            char base = alphabet[start + i];
            boolean canAdd = true;
            GroupNode n = node;
            // A candidate must reach minScore against every letter already on the path, not only
            // against the parent.
            while(n != null && n.character != '\0') {
                if(scores.getScore(n.character, base) < minScore) {
                                    canAdd = false;
                                    break;
                }
                n = n.parent;
            }
            if(canAdd) {
                    GroupNode childNode = buildNode(start + i + 1, node, base);
                    if(childNode != null) {
                        foundValidChildren = true;
                    node.children[i] = childNode;
                    }
            }
        }

        // A leaf is kept only if no earlier letter outside the group fits all its members.
        // Otherwise the group is a subset of one built in an earlier branch, and null drops it.
        if(!foundValidChildren) {
            node.children = null;
            for (int i = 0; i < start; i++) {
                char base = alphabet[i];
                GroupNode n = node;
                boolean canAdd = true;
                while(n != null && n.character != '\0') {
                    if(n.character == base || (scores.getScore(n.character, base) < minScore)) {
                        canAdd = false;
                        break;
                    }
                    n = n.parent;
                }
                if(canAdd) {
                    return null;
                }
            }
        }

        return node;
    }

    private static class BestMatch {
        int score;
        GroupNode best;
    }

    /**
     * Depth-first search that adds each letter's count along the path. startIndex is the alphabet
     * position of currentGroup's first child.
     */
    private void findBestGroup(CharacterCounts chars, int startIndex, int currentScore, GroupNode currentGroup, BestMatch bestMatch) {
        for(int i=startIndex; i < alphabet.length; i++) {
            GroupNode node = currentGroup.children[i-startIndex];

            if(node != null) {
                int score = currentScore + chars.getCharacterCount(alphabet[i]);
                // The strict comparison keeps the first group found in alphabetical depth-first
                // order when scores tie.
                if(score > bestMatch.score) {
                    bestMatch.score = score;                    
                    bestMatch.best = node;
                }

                if(node.children != null) {
                    findBestGroup(chars, i + 1, score, node, bestMatch);
                }
            }
        }
    }
}
