/*
 * Pairs a transformer factory with an insertion-ordered map from analysed type to joined state.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARType;

/**
 * The joined exit state of each analysed type.
 */
class ResultCollector {
    final TransformerFactory factory;
    /**
     * A LinkedHashMap, so results are read in the order types were first put in.
     */
    final Map<ARType, AnalysisState> results = new LinkedHashMap<>();

    ResultCollector(TransformerFactory factory) {
        this.factory = factory;
    }
}
