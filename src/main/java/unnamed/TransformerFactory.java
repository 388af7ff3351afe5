/*
 * The hooks the analysis is parameterised by: the starting state, a transfer function per node,
 * extra targets a type stands for, constructor set-up, an import decision, file loading and
 * argument-to-name mappings.
 */
package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.types.analysis.Mapping;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * The transfer functions and the file loader, handed in by the solver's caller.
 */
public interface TransformerFactory {
    /**
     * Each call should give a state that can be changed on its own.
     */
    AnalysisState initialState();

    /**
     * AnalysisNode can hold the result through setTransformer.
     */
    Transformer createTransformer(AnalysisNode node);

    /**
     * Targets that a type stands for beside the solver's own (a method itself, a class's
     * constructor).
     */
    Collection<ARType> resolveTargets(ARType type);

    /**
     * Works on the given state in place; nothing is returned.
     */
    void initConstructor(AnalysisState state, ARMethod constructor);

    /**
     * Same arguments as ImportFilter.accepts.
     */
    boolean shouldAnalyze(TypeAnalysisState state, File file, ARInvocation invocation);

    /**
     * LazyARFile catches both exceptions and treats the file as not loaded.
     */
    ARFile loadFile(String path) throws ImportParseException, ImportUnavailableException;

    /**
     * Maps the method's names to the types of the arguments; args holds one Set of ARType per
     * argument, the receiver first when there is one.
     */
    Collection<Mapping> createMappings(ARMethod method, MethodInvocation invocation, List<?> args);
}
