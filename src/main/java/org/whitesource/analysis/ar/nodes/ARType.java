/*
 * Models a file, class or method twice over: as a node inside its parent's chain, and as the owner
 * of its own closed chain of entry, body nodes and stub, which setBody builds and which leads back
 * to the entry. The entry is the analysis root and collects callers; the exit turns those callers
 * into return targets. Scope, out data and used names are plain lists that builders fill.
 * callSites records, for each invocation, the targets it reached. The file of any type is found by
 * walking its parents up to an ARFile.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.analysis.AnalysisNode;

/**
 * A file, class or method. As a node it is its definition in the chain of its parent; it also
 * owns a chain of its own, from its entry through its body to a stub that leads back to the
 * entry.
 */
public abstract class ARType extends AbstractRepresentationNode {
    private final String name;
    private final ARTypeEntry entry;
    private final ARTypeExit exit;
    private final List<String> scope = new ArrayList<>();
    private final List<VariableName> outData = new ArrayList<>();
    private final List<String> namesUsedInType = new ArrayList<>();
    /**
     * A LinkedHashMap, so invocations come back in the order they were first recorded.
     */
    private final Map<ARInvocation, Set<ARType>> callSites = new LinkedHashMap<>();

    protected ARType(ARType parent, Position position, String name) {
        super(parent, position);
        this.name = name;
        // Entry and exit are made once here; subclasses that stand for another type override the
        // getters instead of these fields.
        this.entry = new ARTypeEntry(this);
        this.exit = new ARTypeExit(this);
    }

    public String getName() {
        return this.name;
    }

    public ARTypeEntry getEntry() {
        return this.entry;
    }

    public ARTypeExit getExit() {
        return this.exit;
    }

    public AnalysisNode getAnalysisRoot() {
        return this.getEntry();
    }

    /**
     * The names this type declares.
     */
    public List<String> getScope() {
        return this.scope;
    }

    /**
     * The names whose types go back to a caller of this type.
     */
    public List<VariableName> getOutData() {
        return this.outData;
    }

    public List<String> getNamesUsedInType() {
        return this.namesUsedInType;
    }

    public ARFile getARFile() {
        return this.getParent().getARFile();
    }

    public String getFilepath() {
        return this.getARFile().getFilepath();
    }

    public void addCallSite(ARInvocation invocation, ARType target) {
        // Recording the same invocation and target twice keeps one entry; a second target for the
        // same invocation is appended in order.
        this.callSites.computeIfAbsent(invocation, i -> new LinkedHashSet<>()).add(target);
    }

    /**
     * The call graph: the targets each invocation in this type reached.
     */
    public Map<ARInvocation, Set<ARType>> getCallSites() {
        return this.callSites;
    }

    public void clearOutData() {
        // Empties the data on every connection leaving this node's out-ports. The outData name
        // list is left as it is.
        this.getOutDataPorts().forEach(port -> port.getConnections().forEach(DataFlowConnection::clearData));
    }

    /**
     * Links entry, nodes and a new stub into the closed chain that the solver walks. Called once.
     */
    public void setBody(AbstractRepresentationNode... nodes) {
        // Example: setBody(a, b) links entry to a, a to b, b to a new stub, and the stub back to
        // entry. With no nodes, it links entry to stub to entry.
        AnalysisNode last = this.entry;
        for (AbstractRepresentationNode node : nodes) {
            last.addSuccessor(node);
            last = node;
        }
        // A second call would give the entry a second successor, but getDescendants follows only
        // the first.
        StubNode stub = new StubNode(this);
        last.addSuccessor(stub);
        stub.addSuccessor(this.entry);
    }

    /**
     * The nodes of this type's chain and, for the types nested in it, theirs.
     */
    public List<AbstractRepresentationNode> getDescendants() {
        List<AbstractRepresentationNode> descendants = new ArrayList<>();
        AnalysisNode node = this.entry;
        // Follows first successors until they wrap back to the entry; the stub is included.
        // Without setBody the entry has no successors and the list is empty.
        while (!node.getSuccessors().isEmpty() && node.getSuccessors().get(0) != this.entry) {
            node = node.getSuccessors().get(0);
            descendants.add((AbstractRepresentationNode)node);
            if (node instanceof ARType) {
                // A nested type stands in this chain as one node; its own chain is walked here and
                // added right after it.
                descendants.addAll(((ARType)node).getDescendants());
            }
        }
        return descendants;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
