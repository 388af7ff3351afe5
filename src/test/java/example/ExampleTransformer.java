/*
 * Supplies the transfer functions, file loader and argument mapping that the data-flow solver
 * calls in the tests. createTransformer builds one function per node: it touches the entry of
 * every type arriving on a connected in-port, clones the state, and for a type definition records
 * the type under its name in its parent and pushes it onto every outgoing connection. loadFile
 * serves AR only from the map given to the constructor, and createMappings binds argument sets to
 * the invoked method's parameter names.
 */
package example;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.types.analysis.Mapping;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;
import unnamed.ImportParseException;
import unnamed.ImportTransformer;

/**
 * The caller's factory, standing in for a front end's transfer functions and file loader: a
 * type's definition maps its name in its parent to the type, and arguments map to parameters.
 */
public class ExampleTransformer extends ImportTransformer {
    private final Map<String, ARFile> files;

    /**
     * files: the AR of each file an import may load, by path.
     */
    public ExampleTransformer(Map<String, ARFile> files) {
        // The lambda passed up accepts every state, file and invocation; shouldAnalyze below,
        // which a subclass may override, also returns true.
        super((state, file, invocation) -> true);
        this.files = files;
    }

    @Override
    public AnalysisState initialState() {
        // A new TypeAnalysisState is built on each call, so separate analyses never share one
        // instance.
        return new TypeAnalysisState();
    }

    /**
     * Asks each type that comes in for its entry, which loads a lazily imported file when it is
     * used. A definition maps the type's name in its parent and puts the type on its out-data.
     */
    @Override
    public Transformer createTransformer(AnalysisNode node) {
        AbstractRepresentationNode arNode = (AbstractRepresentationNode)node;
        return state -> {
            // Ports with no connection are skipped. getEntry is called only for its effect and its
            // result is dropped.
            arNode.getInDataPorts().stream()
                    .filter(port -> port.getConnection() != null)
                    .forEach(port -> port.getConnection().getData().forEach(ARType::getEntry));
            // The clone is modified instead of the incoming state, which stays as the solver
            // passed it.
            TypeAnalysisState outState = (TypeAnalysisState)state.clone();
            if (arNode instanceof ARType) {
                ARType type = (ARType)arNode;
                // For example, a method m defined in main is recorded as (main, "m") mapped to
                // {m}.
                outState.addMapping(type.getParent(), type.getName(), Set.of(type));
                // setData replaces whatever each connection held, so consumers see exactly this
                // one type.
                type.getOutDataPorts().forEach(port -> port.getConnections().forEach(connection -> connection.setData(Set.of(type))));
            }
            return outState;
        };
    }

    @Override
    public Collection<ARType> resolveTargets(ARType type) {
        // No extra targets are ever resolved; the empty list leaves target choice to the
        // invocation's data.
        return List.of();
    }

    /**
     * Nothing to do: createMappings maps the receiver to this.
     */
    @Override
    public void initConstructor(AnalysisState state, ARMethod constructor) {
    }

    @Override
    public boolean shouldAnalyze(TypeAnalysisState state, File file, ARInvocation invocation) {
        return true;
    }

    @Override
    public ARFile loadFile(String path) throws ImportParseException {
        ARFile file = this.files.get(path);
        // A path that is absent from the map fails with ImportParseException, and the message
        // names the path.
        if (file == null) {
            throw new ImportParseException("no AR for " + path);
        }
        return file;
    }

    /**
     * Maps the parameters of the invoked method to the arguments; a receiver, when one more
     * argument than parameters comes, maps to this.
     */
    @Override
    public Collection<Mapping> createMappings(ARMethod method, MethodInvocation invocation, List<?> args) {
        // For a BoundedMethod, the parameters and the mapping owner come from the method it wraps.
        ARMethod owner = method instanceof BoundedMethod ? ((BoundedMethod)method).getInvoked() : method;
        List<String> names = new ArrayList<>(owner.getParameters());
        // With parameters [a] and arguments [r, x], the names become [this, a], so r binds to this
        // and x binds to a.
        if (args.size() == names.size() + 1) {
            names.add(0, "this");
        }
        List<Mapping> mappings = new ArrayList<>();
        // Stopping at the shorter list drops unmatched entries: with parameters [a, b] and
        // arguments [x], only a is mapped. Every argument must be a Set, or the cast fails here.
        for (int i = 0; i < Math.min(names.size(), args.size()); i++) {
            mappings.add(new Mapping(owner, names.get(i), (Set<ARType>)args.get(i)));
        }
        return mappings;
    }
}
