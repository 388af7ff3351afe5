/*
 * The member-access node that a call can use as its callee; it makes the call take a receiver
 * port.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A member access such as a.b, as the callee of a call.
 */
public class MemberExpression extends AbstractRepresentationNode {
    public MemberExpression(ARType parent, Position position) {
        super(parent, position);
    }
}
