/*
 * The shared base of every representation node: a parent type, a source position, and ordered in-
 * and out-port lists.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;

import org.whitesource.analysis.AnalysisNode;

/**
 * A node of the abstract representation: it stands in the chain of its parent type and takes and
 * gives data through its ports.
 */
public abstract class AbstractRepresentationNode extends AnalysisNode {
    private final ARType parent;
    private final Position position;
    /**
     * Ports add themselves in their constructors, so list index equals creation order;
     * MethodInvocation relies on this for its port numbering.
     */
    private final ArrayList<InDataPort> inDataPorts = new ArrayList<>();
    private final ArrayList<OutDataPort> outDataPorts = new ArrayList<>();

    protected AbstractRepresentationNode(ARType parent, Position position) {
        // A null parent is allowed only for files, which override the methods that walk parents.
        this.parent = parent;
        this.position = position;
    }

    public ARType getParent() {
        return this.parent;
    }

    public Position getPosition() {
        return this.position;
    }

    public ArrayList<InDataPort> getInDataPorts() {
        return this.inDataPorts;
    }

    public ArrayList<OutDataPort> getOutDataPorts() {
        return this.outDataPorts;
    }
}
