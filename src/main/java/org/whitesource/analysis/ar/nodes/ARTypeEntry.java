/*
 * The node where analysis of a type starts. It keeps, in first-seen order and without duplicates,
 * the invocations that call that type.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The analysis root of a type, and the invocations that call it.
 */
public class ARTypeEntry extends AbstractRepresentationNode {
    private final Set<ARInvocation> callers = new LinkedHashSet<>();

    public ARTypeEntry(ARType type) {
        // The type is its parent, and it takes the type's position.
        super(type, type.getPosition());
    }

    public ARType getType() {
        return this.getParent();
    }

    public void addCaller(ARInvocation caller) {
        this.callers.add(caller);
    }

    public Set<ARInvocation> getCallers() {
        return this.callers;
    }
}
