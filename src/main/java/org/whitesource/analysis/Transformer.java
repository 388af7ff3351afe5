/*
 * Contract for one node's transfer function from an input state to a fresh output state.
 */
package org.whitesource.analysis;

/**
 * Returns a new state and leaves the one it gets unchanged, since stored states are keys.
 */
public interface Transformer {
    AnalysisState transform(AnalysisState state);
}
