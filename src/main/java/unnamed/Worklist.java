/*
 * A FIFO of (node id, context) items where add avoids duplicates and addFirst pushes to the front.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;

import org.whitesource.analysis.AnalysisState;

/**
 * The queue of (node id, context) items still to analyse. The items' states live in the
 * solver's store.
 */
class Worklist {
    final Deque<Pair<Integer, AnalysisState>> queue = new ArrayDeque<>();

    /**
     * Nothing is stored from the argument.
     */
    Worklist(StateStore stateStore) {
    }

    /**
     * Appends the item unless it is already queued.
     */
    void add(Pair<Integer, AnalysisState> item) {
        // contains scans the whole deque using Pair.equals, so an equal item already queued is not
        // added again.
        if (!this.queue.contains(item)) {
            this.queue.add(item);
        }
    }

    void addFirst(Pair<Integer, AnalysisState> item) {
        // No duplicate check here, so an item can end up queued twice.
        this.queue.addFirst(item);
    }
}
