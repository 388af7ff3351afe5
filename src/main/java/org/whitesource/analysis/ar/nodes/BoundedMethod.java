/*
 * Binds a method to the type it was reached through. Entry, exit, scope and constructor status are
 * taken from the invoked method, so analysis runs the invoked method's chain. Two bindings are
 * equal when method and receiver match.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;
import java.util.Objects;

/**
 * A method bound to a receiver, made during analysis. It answers for the invoked method and has
 * no chain of its own.
 */
public class BoundedMethod extends ARMethod {
    private final ARMethod invoked;
    private final ARType bounding;

    public BoundedMethod(ARMethod invoked, ARType bounding) {
        // ARMethod adds the parameters to this object's own scope list, not to invoked's, so
        // binding never repeats them in the invoked scope. The instance still takes a fresh node
        // id.
        super(invoked.getParent(), invoked.getPosition(), invoked.getName(), invoked.getParameters());
        this.invoked = invoked;
        this.bounding = bounding;
    }

    public ARMethod getInvoked() {
        return this.invoked;
    }

    public ARType getBounding() {
        return this.bounding;
    }

    @Override
    public ARTypeEntry getEntry() {
        return this.invoked.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return this.invoked.getExit();
    }

    @Override
    public List<String> getScope() {
        return this.invoked.getScope();
    }

    @Override
    public boolean isConstructor() {
        return this.invoked.isConstructor();
    }

    @Override
    public boolean equals(Object other) {
        // Binding the same method to the same receiver twice gives equal objects, which collapse
        // in sets and map keys. A BoundedMethod never equals a plain ARMethod.
        return other instanceof BoundedMethod && this.invoked.equals(((BoundedMethod)other).invoked)
                && this.bounding.equals(((BoundedMethod)other).bounding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.invoked, this.bounding);
    }
}
