/*
 * The last node of every chain set up by setBody; its only successor is its type's entry.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * Closes the chain of its type; the type is finished here.
 */
public class StubNode extends AbstractRepresentationNode {
    public StubNode(ARType parent) {
        super(parent, parent.getPosition());
    }
}
