/*
 * One incoming edge of a node; it registers itself with the node when built.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * Where data comes into a node, along one connection.
 */
public class InDataPort {
    /**
     * Package-private, so only DataFlowConnection sets it. It is null until connected.
     */
    DataFlowConnection connection;

    public InDataPort(AbstractRepresentationNode node) {
        node.getInDataPorts().add(this);
    }

    public DataFlowConnection getConnection() {
        return this.connection;
    }
}
