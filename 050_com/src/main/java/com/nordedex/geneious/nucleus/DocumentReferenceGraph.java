package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.privateApi.CoreDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Represents the references between annotated plugin documents (APDs).
 * Useful when needing to duplicate an entire APD tree, or upload a complete tree with consistent links.
 */
public class DocumentReferenceGraph {
    private final Set<Node> nodes;
    private final Map<URN, Set<URN>> relationships;
    private final URN rootDocumentURN;

    public static class Node {
        public AnnotatedPluginDocument apd = null;
        public UUID cloudID = null;

        public int depth;
        public boolean requiresDuplication = true;

        private Node(AnnotatedPluginDocument apd, UUID cloudID, boolean requiresDuplication, int depth) {
            this.apd = apd;
            this.cloudID = cloudID;
            this.requiresDuplication = requiresDuplication;
            this.depth = depth;
        }

        public static Node fromAPD(AnnotatedPluginDocument apd, int depth) {
            // cloudID is null when the URN does not carry a Nucleus document ID.
            final UUID cloudID = NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(apd.getURN()).orElse(null);
            return new Node(apd, cloudID, true, depth);
        }

        public boolean isRootNode() {
            return depth == 0;
        }
    }

    /**
     * @param nodes The documents within the reference graph
     * @param relationships An adjacency list mapping each document to its outgoing references
     */
    private DocumentReferenceGraph(Set<Node> nodes, Map<URN, Set<URN>> relationships, @Nullable URN rootDocumentURN) {
        this.nodes = nodes;
        this.relationships = relationships;
        this.rootDocumentURN = rootDocumentURN;
    }

    public Set<Node> getNodes() {
        return nodes;
    }

    public Node getRootNode() {
        // Returns the first node at depth 0, or null if there is none.
        return nodes.stream().filter(Node::isRootNode).findFirst().orElse(null);
    }

    /**
     * This scans every adjacency entry, so its cost grows with the number of documents.
     */
    public Set<URN> getReferencingDocumentURNs(URN urn) {
        return relationships.entrySet().stream()
                .filter(entry -> entry.getValue().contains(urn))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public Set<Node> getReferencingNodes(URN urn) {
        final Set<URN> documentURNs = getReferencingDocumentURNs(urn);
        return nodes.stream()
                .filter(node -> documentURNs.contains(node.apd.getURN()))
                .collect(Collectors.toSet());
    }

    public Set<URN> getReferencesFromDocument(URN urn) {
        // An unknown URN gives an empty, unmodifiable set.
        return relationships.getOrDefault(urn, Set.of());
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        // Two nodes with the same URN would make toMap throw IllegalStateException.
        final Map<URN, String> urnToDocumentMapping = nodes.stream().map(node -> Map.entry(node.apd.getURN(), node.apd.getName())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        out.append("DAG {\n");
        for (final Node node : nodes) {
            final AnnotatedPluginDocument apd = node.apd;
            // References to URNs with no node, such as Nucleus documents not in memory, print as
            // null.
            final String refs = relationships.getOrDefault(apd.getURN(), Set.of()).stream().map(urnToDocumentMapping::get).collect(Collectors.joining(", "));
            out.append(String.format("\t- Document %s references %s\n", urnToDocumentMapping.get(apd.getURN()), refs));
        }
        out.append("}");
        return out.toString();
    }

    /**
     * Traversing the graph and returning nodes in order of distance from root.
     *
     * @return a list of the nodes at depth `i` (default order in each sublist)
     */
    public List<List<Node>> getNodesByDepth() {
        // An empty graph makes orElseThrow throw NoSuchElementException. Otherwise each depth from
        // 0 to maxDepth gets its own list, which may be empty.
        final int maxDepth =
                nodes.stream().mapToInt(node -> node.depth).max().orElseThrow();
        List<List<Node>> outerList = new ArrayList<>(maxDepth);
        for (int i=0; i<=maxDepth; i++) {
            outerList.add(new ArrayList<>());
        }

        // Depth is used directly as the list index. This works because every depth lies in
        // 0..maxDepth, computed above.
        nodes.forEach(node -> outerList.get(node.depth).add(node));
        return outerList;
    }

    public void markNodesRequiringDuplication(Set<URN> nodesRequiringDuplication) {
        for (Node node: nodes) {
            // Nodes whose URN is not in the set are switched to false, replacing the default of
            // true. An empty set marks nothing for duplication.
            node.requiresDuplication = nodesRequiringDuplication.contains(node.apd.getURN());
        }
    }

    /**
     * Create a deep duplicate of a tree of APDs. Documents marked as requiring duplication will be copied and
     * re-assigned new URNs, and references in all documents will be updated to the new URNs.
     *
     * @return a deep duplicate of a tree of APDs.
     *
     * @param desiredRootID Preferred ID for the root of the new graph. Will be randomly generated if null.
     * @throws DocumentOperationException if something goes wrong during duplication
     * @throws DocumentReferenceGraphException if a processed node has no cloud ID
     */
    public DocumentReferenceGraph duplicateGraphAPDs(@Nullable UUID desiredRootID)
            throws DocumentOperationException, DocumentReferenceGraphException {
        // The whole old-to-new URN mapping is built in this first pass before any document is
        // rewritten. That way references to nodes visited later in the second pass are also
        // redirected.
        HashMap<URN, URN> urnChangeMapping = new HashMap<>();
        for (Node node: getNodes()) {
            final AnnotatedPluginDocument document = node.apd;
            if (!node.requiresDuplication) {
                continue;
            }

            // Ensure the root node gets the desired ID. Mapping is root -> desiredId
            final UUID newUUID = document.getURN() == rootDocumentURN ? Objects.requireNonNullElse(desiredRootID, UUID.randomUUID()) : UUID.randomUUID();

            URN newURN = UrnUtilities.makeFromUuid(newUUID);
            urnChangeMapping.put(document.getURN(), newURN);
        }

        HashSet<Node> processedDocuments = new HashSet<>();
        for (Node node: getNodes()) {
            final AnnotatedPluginDocument document = node.apd;
            URN newURN = urnChangeMapping.get(document.getURN());
            if (newURN == null) {
                assert !node.requiresDuplication;
                // Documents that are not duplicated are changed in place, so the originals in this
                // graph get the new references. This happens before the cloud ID check below, so
                // it has already taken effect if that check throws.
                document.changeReferencedDocumentURNs(urnChangeMapping); // just update document's references
                processedDocuments.add(node);
                continue;
            }

            assert node.requiresDuplication;
            // Only nodes in the mapping are duplicated. The copy takes the new URN and the
            // original document is left untouched.
            final AnnotatedPluginDocument duplicatedDoc = DocumentReferenceGraph.prepareInMemoryDocumentForUpload(newURN, document); // create a duplicated in-memory document so the original isn't changed
            duplicatedDoc.changeReferencedDocumentURNs(urnChangeMapping);
            // A fresh Node is built from the copy so its cloudID comes from the new URN, while the
            // depth is kept from the source node.
            processedDocuments.add(Node.fromAPD(duplicatedDoc, node.depth));
        }

        // Rebuild the relationship DAG
        final Map<URN, Set<URN>> rewrittenRelationships = relationships.entrySet().stream().map(entry -> {
            // URNs with no mapping keep their old value. This covers documents not marked for
            // duplication and Nucleus documents that are not in memory.
            final URN newKey = urnChangeMapping.getOrDefault(entry.getKey(), entry.getKey());
            Set<URN> newValues = entry.getValue().stream().map(urn -> urnChangeMapping.getOrDefault(urn, urn)).collect(Collectors.toSet());
            return Map.entry(newKey, newValues);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // All processed nodes should have a cloud ID.
        for(final Node node: processedDocuments) {
            if (node.cloudID == null) {
                throw new DocumentReferenceGraphException("Failed to duplicate document reference graph: processed node containing APD '" + node.apd.getURN() + "' has no cloudID");
            }
        }

        // If the root was duplicated, the new graph's root is its new URN; otherwise the old root
        // URN is kept.
        return new DocumentReferenceGraph(processedDocuments, rewrittenRelationships, urnChangeMapping.getOrDefault(rootDocumentURN, rootDocumentURN));
    }

    /**
     * Iterates over each reference/link of the provided tree root object to build a reference graph.
     *
     * @param root the root of the reference graph
     * @return a graph of the tree, keyed by URN
     * @throws DocumentReferenceGraphException if this graph cannot be formed (eg. the root tree contains a cycle)
     */
    public static DocumentReferenceGraph fromRootAPD(final AnnotatedPluginDocument root) throws DocumentReferenceGraphException {
        HashSet<AnnotatedPluginDocument> documents = new HashSet<>();
        HashMap<URN, Set<URN>> edges = new HashMap<>();
        HashMap<URN, Integer> depthMap = new HashMap<>();
        HashMap<URN, Integer> incomingReferenceCount = new HashMap<>();

        ArrayDeque<AnnotatedPluginDocument> queue = new ArrayDeque<>();
        queue.add(root);
        depthMap.put(root.getURN(), 0);
        edges.put(root.getURN(), new HashSet<>());
        // The root starts with zero incoming references so findRootUrn can pick it out. If a
        // descendant references the root, its count rises above zero, and findRootUrn throws "NO
        // roots" instead of hasCycles returning true.
        incomingReferenceCount.putIfAbsent(root.getURN(), 0);

        while (!queue.isEmpty()) {
            AnnotatedPluginDocument current = queue.pop();
            // A document reached through several referrers is queued once per reference. This
            // check traverses it only once, so its outgoing edges and the counts they add are
            // recorded once.
            if (documents.contains(current)) { // skip if already processed
                continue;
            }

            documents.add(current);
            Integer currentDepth = depthMap.get(current.getURN());
            final Set<URN> strongReferences = current.getStronglyReferencedDocuments();
            for (URN referencedURN : strongReferences) {
                // Every referenced URN gets an entry, including Nucleus URNs not in memory.
                // Without it, hasCycles would look up a missing key when it reaches them.
                edges.putIfAbsent(referencedURN, new HashSet<>());

                AnnotatedPluginDocument referencedAPD = DocumentUtilities.getDocumentByURN(referencedURN);
                if (referencedAPD == null) {
                    // A referenced document missing from memory is allowed only when its URN is
                    // Nucleus-assigned. Any other missing reference aborts the build.
                    if (!UrnUtilities.isNucleusAssigner(referencedURN)) {
                        throw new DocumentReferenceGraphException(String.format("Cannot form reference graph because APD '%s' references another APD '%s' which cannot be found in-memory", current.getURN(), referencedURN));
                    }
                    // else it is a Nucleus URN that is not in memory, so it is not traversed.
                } else {
                    queue.add(referencedAPD);
                }

                edges.get(current.getURN()).add(referencedURN);
                // A document referenced from several places ends up with the depth set by the last
                // referrer processed, not necessarily the smallest.
                depthMap.put(referencedURN, currentDepth + 1);
                // Because references come from a Set and each document is expanded once, this
                // counts distinct referrers.
                incomingReferenceCount.merge(referencedURN, 1, Integer::sum);
            }
        }

        if (hasCycles(edges, incomingReferenceCount)) {
            throw new DocumentReferenceGraphException(String.format("Cannot form reference graph from APD %s as a cycle was detected in it's references", root.getURN()));
        }

        HashSet<Node> nodes = new HashSet<>(documents.size());
        for (final AnnotatedPluginDocument document: documents) {
            Integer nodeDepth = depthMap.get(document.getURN());
            nodes.add(Node.fromAPD(document, nodeDepth));
        }
        return new DocumentReferenceGraph(nodes, edges, root.getURN());
    }

    /**
     * Simple cycle-detection algo. Will not work for undirected graphs.
     *
     * @param outgoingRelationships a mapping of URN -> Set<URN>, where the set contains all outgoing edges from the
     *                              mapped URN.
     * @param incomingReferenceCountsInput Map containing each URN and the count of URNs referencing it.
     *                       This map is used, but explicitly not mutated.
     * @return true if the graph contains a cycle
     * @throws DocumentReferenceGraphException if tree cannot be formed due to multiple (or no) roots.
     */
    private static boolean hasCycles(Map<URN, Set<URN>> outgoingRelationships, Map<URN, Integer> incomingReferenceCountsInput) throws DocumentReferenceGraphException {
        HashMap<URN, Integer> incomingReferenceCounts = new HashMap<>(incomingReferenceCountsInput);

        ArrayDeque<URN> queue = new ArrayDeque<>();
        final URN rootDocumentUrn = findRootUrn(incomingReferenceCounts);
        queue.add(rootDocumentUrn);

        while (!queue.isEmpty()) {
            URN checkUrn = queue.removeFirst();
            for (URN urn : outgoingRelationships.get(checkUrn)) {
                // Every target here was given a count in fromRootAPD, so c is never null. A target
                // is queued only when its last referrer has been expanded, which makes this a
                // topological-order walk.
                final Integer remaining = incomingReferenceCounts.compute(urn, (_urn, c) -> (c - 1));
                if (remaining == 0) {
                    queue.addLast(urn);
                }
            }
        }

        // if there are any remaining nodes that still have incoming references, the graph has cycles
        return incomingReferenceCounts.values().stream().anyMatch(c -> c > 0);
    }

    /**
     * @param incomingReferenceCounts a collection of all URNs and number of incoming references in the rooted graph
     * @return URN of the APD that has no incoming references
     * @exception DocumentReferenceGraphException if multiple or no roots are detected
     */
    private static URN findRootUrn(HashMap<URN, Integer> incomingReferenceCounts) throws DocumentReferenceGraphException {
        URN rootDocumentUrn = null;
        for (Map.Entry<URN, Integer> urnIntegerEntry: incomingReferenceCounts.entrySet()) {
            // Only entries with zero incoming references are root candidates. Finding a second one
            // throws.
            if (urnIntegerEntry.getValue() == 0) {
                if (rootDocumentUrn != null) {
                    throw new DocumentReferenceGraphException("Graph appears to have MULTIPLE roots");
                }
                rootDocumentUrn = urnIntegerEntry.getKey();
            }
        }
        if (rootDocumentUrn == null) {
            throw new DocumentReferenceGraphException("Graph appears to have NO roots");
        }
        return rootDocumentUrn;
    }

    /** Duplicates the document and changes its URN
     * @param urn the new URN of the document
     * @param unpreparedDocument the document to duplicate
     * @return a deep duplicate of this document with the provided URN.
     * */
    private static AnnotatedPluginDocument prepareInMemoryDocumentForUpload(URN urn, AnnotatedPluginDocument unpreparedDocument) throws DocumentOperationException {
        // duplicate the document, then assign the provided URN to the copy.
        final AnnotatedPluginDocument preparedDocument = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(unpreparedDocument, false);
        CoreDocumentUtilities.setURN(preparedDocument, urn);
        return preparedDocument;
    }
}
