/*
 * A function or method whose parameter names are declared in its own scope. It can tell whether it
 * is its class's constructor or an instance method.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;

/**
 * A method or function. Its parameters are also in its scope.
 */
public class ARMethod extends ARType {
    private final List<String> parameters;

    public ARMethod(ARType parent, Position position, String name, List<String> parameters) {
        super(parent, position, name);
        this.parameters = parameters;
        // super.getScope adds to this object's own list even when a subclass overrides getScope.
        // Parameter names therefore resolve to this method, for example in TypeNameResolver.
        super.getScope().addAll(parameters);
    }

    public List<String> getParameters() {
        return this.parameters;
    }

    public boolean isConstructor() {
        // An identity check against the parent's constructor: only the very method built by
        // ARClass counts.
        return this.getParent() instanceof ARClass && ((ARClass)this.getParent()).getConstructor() == this;
    }

    /**
     * Methods declared in a class, other than its constructor, are called on an instance.
     */
    public boolean isInstanceMethod() {
        return this.getParent() instanceof ARClass && !this.isConstructor();
    }
}
