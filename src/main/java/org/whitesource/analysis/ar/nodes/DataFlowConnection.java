/*
 * Links one out-port to one in-port and carries the set of types on that edge. setData reports
 * whether the set changed.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * Joins an out-port to an in-port and holds the types flowing along it.
 */
public class DataFlowConnection {
    private Set<ARType> data = new HashSet<>();

    public DataFlowConnection(OutDataPort from, InDataPort to) {
        // An out-port collects any number of connections, while an in-port keeps only the latest
        // one made to it.
        from.connections.add(this);
        to.connection = this;
    }

    public Set<ARType> getData() {
        return this.data;
    }

    /**
     * Returns true when the data changed.
     */
    public boolean setData(Set<ARType> data) {
        // The comparison runs before replacement. The copy means later changes to the caller's set
        // do not reach this connection.
        boolean changed = !this.data.equals(data);
        this.data = new HashSet<>(data);
        return changed;
    }

    public void clearData() {
        this.data = new HashSet<>();
    }
}
