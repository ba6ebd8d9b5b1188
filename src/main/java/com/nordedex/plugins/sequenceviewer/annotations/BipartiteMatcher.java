package com.nordedex.plugins.sequenceviewer.annotations;

class BipartiteMatcher {

    /**
     * Finds a matching in a bipartite graph.
     * @param graph The boolean adjacency matrix
     * @return null if no matching is possible.
     * Otherwise returns a mapping from row to column in an array of length n with a valid mapping to all elements of array
     */
    public static int[] findMatching(boolean[][] graph) {
        // An empty matrix yields an empty array, because row 0 already equals the length and the
        // search succeeds at once.
        int n = graph.length;
        for (int i = 0; i < graph.length; i++) {
            if (graph[i].length != n)
                throw new IllegalArgumentException("Expected a square matrix but length=" + n + " and matrix["+i+"].length=" + graph[i].length);
        }

        int[] permutationIndexes = new int[n];
        if (assignRow(graph, permutationIndexes, 0)) {
            return permutationIndexes;
        } else {
            return null;
        }
    }
    private static boolean containsValue(int[] array, int length, int key) {
        for (int i = 0; i < length; i++) {
            if (array[i] == key) {
                return true;
            }
        }
        return false;
    }
    /**
     * Backtracking search: rows are assigned in order, each to a true column not yet used by an
     * earlier row. The worst case is exponential in n.
     */
    private static boolean assignRow(boolean[][] graph, int[] permutationIndexes, int rowToAssign) {
        if (rowToAssign == permutationIndexes.length) {
            return true;
        }
        for (int column=0; column < permutationIndexes.length; column++) {
            if (!graph[rowToAssign][column]) {
                continue;
            }
            // Only the first rowToAssign entries are live assignments. Later slots may hold values
            // left from abandoned branches and are ignored.
            if (!containsValue(permutationIndexes, rowToAssign, column)) {
                permutationIndexes[rowToAssign] = column;
                if (assignRow(graph, permutationIndexes, rowToAssign + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

}
