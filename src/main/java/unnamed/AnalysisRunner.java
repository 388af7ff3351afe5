/*
 * The entry point for running an analysis from a set of type entries with a given transformer
 * factory.
 */
package unnamed;

import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARTypeEntry;

/**
 * Analyses the program reached from the given entries with the caller's factory.
 */
public interface AnalysisRunner {
    void analyze(Set<ARTypeEntry> entries, TransformerFactory factory);
}
