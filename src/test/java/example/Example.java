/*
 * Builds by hand the representation of a program: a class C, a method make whose nested inner is
 * handed back, calls through make's result, an import of everything from lib, a default import of
 * lazy with a call through it, imports of an empty file and of one that does not exist, and a call
 * with no callee. Library files are written to a temporary directory, and their representations
 * are kept in a map by path. It then runs DataFlowSolver with an ExampleTransformer from main's
 * entry. Finally it prints each analysed type's call sites, the callers of g, the result states
 * and the collected errors.
 */
package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.DataFlowConnection;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.OutDataPort;
import org.whitesource.analysis.ar.nodes.Position;
import org.whitesource.analysis.ar.nodes.VariableName;
import unnamed.DataFlowSolver;

/**
 * Plays the library's caller: builds the AR of a small program by hand, as a front end would,
 * analyses it and prints the call graph, the results and the errors.
 */
public class Example {
    public static void main(String[] args) throws IOException {
        Path dir = Files.createTempDirectory("example");
        // Registrations are deleted in reverse order, so the files created later are removed
        // before the directory, which must be empty to be deleted.
        dir.toFile().deleteOnExit();
        Map<String, ARFile> files = new HashMap<>();
        // Each library is stored in files under path.toString(), the same string its getFilepath
        // returns and its import below carries.
        ARMethod helper = library(dir, "lib", "helper", files);
        ARMethod g = library(dir, "lazy", "g", files);
        // broken exists on disk but has no prepared representation in files; missing, below, has
        // neither.
        Files.createFile(dir.resolve("broken")).toFile().deleteOnExit();

        ARFile main = new ARFile(dir.resolve("main"));
        // The constructor, named C, gets scope ["a"] from its parameter list.
        ARClass c = new ARClass(main, new Position(1, 1), "C", List.of("a"));
        // An empty body links the entry to a stub and back.
        c.getConstructor().setBody();
        ARMethod make = new ARMethod(main, new Position(2, 1), "make", List.of());
        ARMethod inner = new ARMethod(make, new Position(3, 5), "inner", List.of());
        inner.setBody();
        // inner is the only body node, so make's chain is entry, inner, stub.
        make.setBody(inner);
        make.getScope().add("inner");
        // make declares inner and names it as out data, so inner's types are what make hands back.
        make.getOutData().add(new VariableName("inner"));
        MethodInvocation makeCall = call(main, new Position(6, 5), "make()", make);
        // The callee port of fCall is fed from makeCall's out-port, so this calls whatever make()
        // returned.
        MethodInvocation fCall = call(main, new Position(7, 1), "f()", makeCall);
        // makeCall's single out-port now feeds two connections: fCall's callee and newC's argument
        // port 1.
        MethodInvocation newC = call(main, new Position(8, 1), "new C(f)", c, makeCall);
        ImportAll importLib = new ImportAll(main, new Position(9, 1), "import * from './lib'", helper.getFilepath());
        MethodInvocation helperCall = call(main, new Position(10, 1), "helper()", importLib);
        Import importLazy = new Import(main, new Position(11, 1), "import lazy from './lazy'", g.getFilepath());
        MethodInvocation gCall = call(main, new Position(12, 1), "lazy.g()", importLazy);
        ImportAll importBroken = new ImportAll(main, new Position(13, 1), "import * from './broken'", dir.resolve("broken").toString());
        ImportAll importMissing = new ImportAll(main, new Position(14, 1), "import * from './missing'", dir.resolve("missing").toString());
        // A null target with no arguments gives no ports, so nothing is fed.
        MethodInvocation unknownCall = new MethodInvocation(main, new Position(15, 1), "unknown()", null, List.of());
        // Chain order is the argument order, closed by a stub. C and make appear here as their
        // definitions.
        main.setBody(c, make, makeCall, fCall, newC, importLib, helperCall, importLazy, gCall, importBroken, importMissing, unknownCall);

        Set<String> errors = new LinkedHashSet<>();
        // The set keeps errors in arrival order and drops repeats.
        DataFlowSolver solver = new DataFlowSolver(errors::add);
        solver.analyze(Set.of(main.getEntry()), new ExampleTransformer(files));

        // Only types that have a result are printed, each with its targets per invocation.
        solver.getResults().keySet().forEach(type -> type.getCallSites().forEach((invocation, targets) ->
                System.out.println(type + ": " + invocation.toCode() + " -> " + targets)));
        System.out.println("callers of g: " + g.getEntry().getCallers().stream().map(ARInvocation::toCode).collect(Collectors.toList()));
        solver.getResults().forEach((type, state) -> System.out.println("result " + type + ": " + state));
        errors.forEach(error -> System.out.println("error: " + error));
    }

    /**
     * Writes a file into dir that exports one function, and gives its AR to files.
     */
    public static ARMethod library(Path dir, String name, String export, Map<String, ARFile> files) throws IOException {
        Path path = Files.createFile(dir.resolve(name));
        path.toFile().deleteOnExit();
        // A file whose only body node is the exported function, which it also names as out data.
        ARFile file = new ARFile(path);
        ARMethod function = new ARMethod(file, new Position(1, 1), export, List.of());
        function.setBody();
        file.getOutData().add(new VariableName(export));
        file.setBody(function);
        files.put(path.toString(), file);
        return function;
    }

    /**
     * A call of what the callee gives, with each argument's data on its argument port.
     */
    public static MethodInvocation call(ARType parent, Position position, String code, AbstractRepresentationNode callee, AbstractRepresentationNode... arguments) {
        MethodInvocation call = new MethodInvocation(parent, position, code, callee, List.of(arguments));
        // Port 0 is taken as the callee, so the callee must not be null. Arguments start at 1,
        // which holds only because no callee here is a MemberExpression; that would take port 1
        // for a receiver.
        feed(callee, call.getInDataPorts().get(0));
        for (int i = 0; i < arguments.length; i++) {
            feed(arguments[i], call.getInDataPorts().get(1 + i));
        }
        return call;
    }

    /**
     * Connects the node's out-port, made on first use, to the in-port.
     */
    public static void feed(AbstractRepresentationNode from, InDataPort to) {
        // The first out-port is created on first use and reused after, so one node feeds all its
        // consumers from port 0.
        new DataFlowConnection(from.getOutDataPorts().isEmpty() ? new OutDataPort(from) : from.getOutDataPorts().get(0), to);
    }
}
