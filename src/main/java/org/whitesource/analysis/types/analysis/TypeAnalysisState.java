/*
 * Holds, for each owner type and name, the set of types the name may hold. Additions skip empty
 * sets and removals prune what becomes empty, so two states are equal exactly when their content
 * is. That lets states serve as hash keys, for example in StateStore.
 */
package org.whitesource.analysis.types.analysis;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARType;

/**
 * Which types each name of each owner type may hold. Empty names and owners are never kept, so
 * equal content means equal states.
 */
public class TypeAnalysisState implements AnalysisState {
    private final Map<ARType, Map<String, Set<ARType>>> mappings = new HashMap<>();

    public Set<ARType> resolveMapping(ARType owner, String name) {
        // A fresh copy, so changing the result leaves the state as it is; an unknown owner or name
        // gives an empty set.
        return new HashSet<>(this.mappings.getOrDefault(owner, Map.of()).getOrDefault(name, Set.of()));
    }

    public void addMapping(ARType owner, String name, Set<ARType> types) {
        // Skipping empty sets keeps the rule that no empty name or owner is stored.
        if (!types.isEmpty()) {
            this.mappings.computeIfAbsent(owner, o -> new HashMap<>()).computeIfAbsent(name, n -> new HashSet<>()).addAll(types);
        }
    }

    public void removeMappings(ARType owner, String name, Collection<ARType> types) {
        Map<String, Set<ARType>> names = this.mappings.get(owner);
        // After removing, an emptied name and then an emptied owner are dropped, again so that
        // equality matches content.
        if (names != null && names.containsKey(name)) {
            names.get(name).removeAll(types);
            if (names.get(name).isEmpty()) {
                names.remove(name);
            }
            if (names.isEmpty()) {
                this.mappings.remove(owner);
            }
        }
    }

    @Override
    public TypeAnalysisState clone() {
        TypeAnalysisState copy = new TypeAnalysisState();
        // join copies every set through addMapping, so the clone shares no sets with this state,
        // only the ARType objects.
        copy.join(this);
        return copy;
    }

    /**
     * A union per owner and name, and the cast requires the other state to be a TypeAnalysisState.
     * Example: this state holds x with {A} and the other holds x with {B} and y with {C}; the
     * result holds x with {A, B} and y with {C}.
     */
    @Override
    public void join(AnalysisState other) {
        ((TypeAnalysisState)other).mappings.forEach((owner, names) -> names.forEach((name, types) -> this.addMapping(owner, name, types)));
    }

    @Override
    public boolean equals(Object other) {
        // Deep equality of maps and sets. It holds only because of the no-empty rule: a stored
        // empty x would otherwise differ from an empty state.
        return other instanceof TypeAnalysisState && this.mappings.equals(((TypeAnalysisState)other).mappings);
    }

    @Override
    public int hashCode() {
        // Changes with content, so a state must not be mutated while it is a hash key.
        return this.mappings.hashCode();
    }

    /**
     * Owners, names and types in the order of their names, so equal states print alike.
     */
    @Override
    public String toString() {
        // TreeMaps and TreeSets sort owners, names and types by their toString text.
        Map<String, Map<String, Set<String>>> sorted = new TreeMap<>();
        this.mappings.forEach((owner, names) -> names.forEach((name, types) -> {
            Set<String> typeNames = new TreeSet<>();
            types.forEach(type -> typeNames.add(type.toString()));
            sorted.computeIfAbsent(owner.toString(), o -> new TreeMap<>()).put(name, typeNames);
        }));
        return sorted.toString();
    }
}
