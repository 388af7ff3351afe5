/*
 * Stores states by compact keys: each context state gets an int id from StateIds, and a record key
 * is (node id, context id). Each key keeps every state id seen and the latest one. Exit states are
 * kept separately by (entry, context), in insertion order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;

/**
 * The states recorded per (node id, context), keyed by the ids that stateIds gives the contexts,
 * and the exit states per (entry, context).
 */
class StateStore {
    /**
     * One id table serves both the contexts in keys and the recorded states.
     */
    final StateIds stateIds = new StateIds();
    /** Every state id recorded per key. */
    final SetMultimap<Pair<Integer, Integer>, Integer> states = HashMultimap.create();
    /** The last state id recorded per key. */
    final Map<Pair<Integer, Integer>, Integer> latestStates = new HashMap<>();
    /**
     * Insertion-ordered, so getExitItems lists exits in the order they were first stored.
     */
    private final Map<Pair<ARTypeEntry, AnalysisState>, AnalysisState> exitStates = new LinkedHashMap<>();

    /**
     * Gives equal states one id, and leads from the id back to the state.
     */
    static class StateIds {
        private final Map<AnalysisState, Integer> ids = new HashMap<>();
        private final List<AnalysisState> statesById = new ArrayList<>();

        int idOf(AnalysisState state) {
            // Example: a first state gets id 0 and the next unequal one gets 1; a later state
            // equal to the first gets 0 again. Only the first object of each equal group is kept.
            return this.ids.computeIfAbsent(state, s -> {
                this.statesById.add(s);
                return this.statesById.size() - 1;
            });
        }

        AnalysisState stateOf(int id) {
            return this.statesById.get(id);
        }
    }

    private Pair<Integer, Integer> keyOf(Pair<Integer, AnalysisState> item) {
        // Looking up a context not seen before assigns it a new id as a side effect.
        return new Pair<>(item.first, this.stateIds.idOf(item.second));
    }

    /**
     * The latest state recorded for the item, or null.
     */
    AnalysisState getState(Pair<Integer, AnalysisState> item) {
        Integer stateId = this.latestStates.get(this.keyOf(item));
        // The state comes from statesById, so it is the first-seen object equal to the recorded
        // one.
        return stateId == null ? null : this.stateIds.stateOf(stateId);
    }

    Collection<AnalysisState> getStates(Pair<Integer, AnalysisState> item) {
        // Empty when nothing is recorded; the order follows the HashMultimap and is not fixed.
        return this.states.get(this.keyOf(item)).stream().map(this.stateIds::stateOf).collect(Collectors.toList());
    }

    AnalysisState getStateOrDefault(Pair<Integer, AnalysisState> item, AnalysisState defaultState) {
        AnalysisState state = this.getState(item);
        return state == null ? defaultState : state;
    }

    boolean hasState(Pair<Integer, AnalysisState> item) {
        // Checks only the latest-state map.
        return this.latestStates.containsKey(this.keyOf(item));
    }

    /**
     * The (node id, context) items that have a state.
     */
    Set<Pair<Integer, AnalysisState>> getRecordedItems() {
        // A new set on each call, rebuilt by turning context ids back into states.
        return this.latestStates.keySet()
                .stream()
                .map(key -> new Pair<>(key.first, this.stateIds.stateOf(key.second)))
                .collect(Collectors.toSet());
    }

    void putExitState(Pair<ARTypeEntry, AnalysisState> item, AnalysisState exitState) {
        this.exitStates.put(item, exitState);
    }

    /**
     * The stored exit object itself, not a copy.
     */
    AnalysisState getExitState(Pair<ARTypeEntry, AnalysisState> item) {
        // Changing the returned state changes what later callers see.
        return this.exitStates.get(item);
    }

    boolean hasExitState(Pair<ARTypeEntry, AnalysisState> item) {
        return this.exitStates.containsKey(item);
    }

    Set<Pair<ARTypeEntry, AnalysisState>> getExitItems() {
        // A live view of the keys in insertion order.
        return this.exitStates.keySet();
    }
}
