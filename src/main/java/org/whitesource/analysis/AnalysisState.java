/*
 * Contract for an analysis state: copy it with clone, merge another into it with join.
 */
package org.whitesource.analysis;

/**
 * A state of the analysis. States are compared by value and serve as map keys.
 */
public interface AnalysisState {
    AnalysisState clone();

    void join(AnalysisState other);
}
