package org.whitesource.analysis.ar.nodes;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Where a finished type returns: the successors of its entry's callers.
 */
public class ARTypeExit {
    /**
     * Not an AnalysisNode, so it takes no place in any chain. Its targets are computed anew from
     * the entry's callers on every call.
     */
    private final ARType type;

    public ARTypeExit(ARType type) {
        this.type = type;
    }

    public ARType getType() {
        return this.type;
    }

    public Set<AbstractRepresentationNode> getTargets() {
        // Example: if the call c reached this type and c's successor is n, then n is a target.
        // With no callers the set is empty.
        return this.type.getEntry().getCallers()
                .stream()
                .flatMap(caller -> caller.getSuccessors().stream())
                .map(node -> (AbstractRepresentationNode)node)
                .collect(Collectors.toSet());
    }
}
