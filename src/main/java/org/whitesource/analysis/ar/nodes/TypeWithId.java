/*
 * Tags a type with an int so that copies of one type can be told apart. Entry, exit and file come
 * from the wrapped type, so its chain is shared. Equality uses the wrapped type and the tag.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Objects;

/**
 * A type tagged with an id, made during analysis, such as a collection tagged with the call that
 * returned it. It answers for the type.
 */
public class TypeWithId extends ARType {
    private final ARType type;
    private final int id;

    public TypeWithId(ARType type, int id) {
        // The wrapper's own scope starts empty, since getScope is not overridden.
        super(type.getParent(), type.getPosition(), type.getName());
        this.type = type;
        this.id = id;
    }

    @Override
    public ARTypeEntry getEntry() {
        return this.type.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return this.type.getExit();
    }

    @Override
    public ARFile getARFile() {
        return this.type.getARFile();
    }

    @Override
    public boolean equals(Object other) {
        // Same type and same id are equal. The same type with ids 1 and 2 gives two distinct keys.
        return other instanceof TypeWithId && this.type.equals(((TypeWithId)other).type) && this.id == ((TypeWithId)other).id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.id);
    }
}
