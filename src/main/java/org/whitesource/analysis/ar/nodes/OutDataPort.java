/*
 * One outgoing side of a node, shared by every connection built from it.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Where data leaves a node, along any number of connections.
 */
public class OutDataPort {
    /**
     * Package-private so DataFlowConnection can append itself.
     */
    final List<DataFlowConnection> connections = new ArrayList<>();

    public OutDataPort(AbstractRepresentationNode node) {
        node.getOutDataPorts().add(this);
    }

    public List<DataFlowConnection> getConnections() {
        return this.connections;
    }
}
