/*
 * A decision hook on whether an invocation may go into a file, given the current type state.
 */
package unnamed;

import java.io.File;

import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * Says whether an invocation may go into a file.
 */
public interface ImportFilter {
    boolean accepts(TypeAnalysisState state, File file, ARInvocation invocation);
}
