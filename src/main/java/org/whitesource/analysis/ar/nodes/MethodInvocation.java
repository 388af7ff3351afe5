/*
 * A call node that creates its own in-ports in a fixed order, so builders can feed them by index.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;

/**
 * A call. Its in-ports are made here: the callee (0) when there is a target, the receiver (1) when
 * the target is a member expression, and one per argument, last.
 */
public class MethodInvocation extends ARInvocation {
    private final AbstractRepresentationNode target;
    private final List<AbstractRepresentationNode> arguments;

    public MethodInvocation(ARType parent, Position position, String code, AbstractRepresentationNode target, List<AbstractRepresentationNode> arguments) {
        super(parent, position, code);
        this.target = target;
        this.arguments = arguments;
        // Example: a member-expression callee with two arguments gives ports 0 to 3, with
        // arguments at 2 and 3. A null target with one argument gives one port, 0, for that
        // argument.
        if (target != null) {
            new InDataPort(this);
        }
        if (target instanceof MemberExpression) {
            new InDataPort(this);
        }
        arguments.forEach(argument -> new InDataPort(this));
    }

    public AbstractRepresentationNode getTarget() {
        return this.target;
    }

    public List<AbstractRepresentationNode> getArguments() {
        return this.arguments;
    }
}
