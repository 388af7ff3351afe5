/*
 * Gives every node of the analysed graph a unique int id and records it in a static table, so that
 * an id leads back to its node. Successor and predecessor lists are kept in step through
 * addSuccessor. A transformer can be attached to each node and read back later.
 */
package org.whitesource.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the analysed graph. Each node gets the next id and registers itself in idToNode.
 */
public abstract class AnalysisNode {
    /**
     * Static and shared by every node kind. Nothing in this class removes an entry.
     */
    public static final Map<Integer, AnalysisNode> idToNode = new HashMap<>();
    private static int nextId;

    private final int id;
    private final List<AnalysisNode> successors = new ArrayList<>();
    private final List<AnalysisNode> predecessors = new ArrayList<>();
    private Transformer transformer;

    protected AnalysisNode() {
        // Ids count up from 0 across all subclasses: the first node built gets 0 and the next gets
        // 1.
        this.id = nextId++;
        idToNode.put(this.id, this);
    }

    public int getId() {
        return this.id;
    }

    public List<AnalysisNode> getSuccessors() {
        return this.successors;
    }

    public List<AnalysisNode> getPredecessors() {
        return this.predecessors;
    }

    public void addSuccessor(AnalysisNode successor) {
        this.successors.add(successor);
        // Both directions are recorded, so this must be the only way nodes are linked. Linking the
        // same pair twice lists it twice on each side.
        successor.predecessors.add(this);
    }

    public Transformer getTransformer() {
        return this.transformer;
    }

    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }
}
