/*
 * One record of the types a name may hold under an owner; the set is held as passed.
 */
package org.whitesource.analysis.types.analysis;

import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARType;

/**
 * The types that a name of an owner type may hold.
 */
public class Mapping {
    public final ARType owner;
    public final String name;
    public final Set<ARType> types;

    public Mapping(ARType owner, String name, Set<ARType> types) {
        this.owner = owner;
        this.name = name;
        this.types = types;
    }
}
