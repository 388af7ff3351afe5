/*
 * The base for call and import nodes: it keeps the source text given at construction, which is
 * used when call sites are reported.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A node that hands control to other types: a call or an import.
 */
public abstract class ARInvocation extends AbstractRepresentationNode {
    /**
     * Kept as given and never parsed here.
     */
    private final String code;

    protected ARInvocation(ARType parent, Position position, String code) {
        super(parent, position);
        this.code = code;
    }

    /**
     * The source text of the invocation.
     */
    public String toCode() {
        return this.code;
    }
}
