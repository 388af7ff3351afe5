/*
 * Names one variable whose types a type hands back to its caller.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A name whose types a type hands back to its caller.
 */
public record VariableName(String name) {
    public String getName() {
        return this.name;
    }
}
