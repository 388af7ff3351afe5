/*
 * Tests DataFlowSolver on small hand-built AR graphs in one main file. The helpers create methods,
 * invocations and library files, and next() puts each node on a fresh line. analyze sets main's
 * body and runs the solver from main's entry with an ExampleTransformer, and errors the solver
 * reports are gathered in a list. Each test then checks the call sites recorded on main, the
 * callers on method entries, or the per-type states in getResults, and the Timeout rule caps each
 * test at ten seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import example.Example;
import example.ExampleTransformer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.LazyARFile;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.Position;
import org.whitesource.analysis.ar.nodes.TypeWithId;
import org.whitesource.analysis.ar.nodes.VariableName;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

public class DataFlowSolverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    /**
     * Receives every message the solver reports through its callback, in the order reported.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Shared with each ExampleTransformer built here and filled by library, so loadFile finds the
     * generated files.
     */
    private final Map<String, ARFile> files = new HashMap<>();
    private final ARFile main = new ARFile(Paths.get("main"));
    private int line;

    private Position next() {
        return new Position(++this.line, 1);
    }

    private ARMethod method(ARType parent, String name, String... parameters) {
        return new ARMethod(parent, this.next(), name, List.of(parameters));
    }

    /**
     * setBody with no nodes gives the method an empty body.
     */
    private ARMethod leaf(ARType parent, String name) {
        ARMethod method = this.method(parent, name);
        method.setBody();
        return method;
    }

    private MethodInvocation call(String code, AbstractRepresentationNode callee, AbstractRepresentationNode... arguments) {
        return Example.call(this.main, this.next(), code, callee, arguments);
    }

    private ARMethod library(String name, String export) throws IOException {
        // The library is created under the temporary folder root and registered in files; the
        // returned method is the exported one.
        return Example.library(this.folder.getRoot().toPath(), name, export, this.files);
    }

    private DataFlowSolver analyze(ExampleTransformer factory, AbstractRepresentationNode... body) {
        // The body must be set before the solver starts from main's entry, because that is the
        // only root given.
        this.main.setBody(body);
        DataFlowSolver solver = new DataFlowSolver(this.errors::add);
        solver.analyze(Set.of(this.main.getEntry()), factory);
        return solver;
    }

    private DataFlowSolver analyze(AbstractRepresentationNode... body) {
        return this.analyze(new ExampleTransformer(this.files), body);
    }

    @Test
    public void calledMethodIsOnTheCallGraph() {
        // m is both defined and called in main's body, so its definition pushes {m} to the call
        // through the transformer.
        ARMethod m = this.leaf(this.main, "m");
        MethodInvocation mCall = this.call("m()", m);
        this.analyze(m, mCall);
        assertEquals(Set.of(m), this.main.getCallSites().get(mCall));
        assertTrue(m.getEntry().getCallers().contains(mCall));
    }

    @Test
    public void calleeComesThroughData() {
        ARMethod make = this.method(this.main, "make");
        ARMethod inner = this.leaf(make, "inner");
        make.setBody(inner);
        // make's out-data names inner, so calling make() yields inner, and fCall, whose callee is
        // makeCall, must resolve to it.
        make.getOutData().add(new VariableName("inner"));
        MethodInvocation makeCall = this.call("make()", make);
        MethodInvocation fCall = this.call("f()", makeCall);
        this.analyze(make, makeCall, fCall);
        assertEquals(Set.of(inner), this.main.getCallSites().get(fCall));
    }

    @Test
    public void classCallTargetsItsConstructor() {
        // The class takes one parameter, a; passing x as well checks that constructor targeting
        // still holds when an argument is given.
        ARClass c = new ARClass(this.main, this.next(), "C", List.of("a"));
        c.getConstructor().setBody();
        ARMethod x = this.leaf(this.main, "x");
        MethodInvocation newC = this.call("new C(x)", c, x);
        DataFlowSolver solver = this.analyze(c, x, newC);
        assertEquals(Set.of(c.getConstructor()), this.main.getCallSites().get(newC));
        assertTrue(c.getConstructor().getEntry().getCallers().contains(newC));
        TypeAnalysisState constructorState = (TypeAnalysisState)solver.getResults().get(c.getConstructor());
        // The receiver slot is expected to hold the class itself, which comes from the solver and
        // not from initConstructor, since that does nothing.
        assertEquals(Set.of(c), constructorState.resolveMapping(c.getConstructor(), "this"));
    }

    @Test
    public void importAllIsAnalysedAtOnce() throws IOException {
        ARMethod helper = this.library("lib", "helper");
        ImportAll importLib = new ImportAll(this.main, this.next(), "import * from './lib'", helper.getFilepath());
        MethodInvocation helperCall = this.call("helper()", importLib);
        this.analyze(importLib, helperCall);
        // An ImportAll's call site records the whole loaded library file, not only the method it
        // exports.
        assertEquals(Set.of(helper.getARFile()), this.main.getCallSites().get(importLib));
        assertEquals(Set.of(helper), this.main.getCallSites().get(helperCall));
    }

    @Test
    public void plainImportLoadsWhenUsed() throws IOException {
        ARMethod g = this.library("lazy", "g");
        Import importLazy = new Import(this.main, this.next(), "import lazy from './lazy'", g.getFilepath());
        MethodInvocation gCall = this.call("lazy.g()", importLazy);
        this.analyze(importLazy, gCall);
        Set<ARType> imported = this.main.getCallSites().get(importLazy);
        // Every imported type must be a LazyARFile that is ready, because using it through gCall
        // made the transformer call getEntry.
        assertTrue(imported.stream().allMatch(type -> type instanceof LazyARFile && ((LazyARFile)type).ready()));
        assertEquals(Set.of(g), this.main.getCallSites().get(gCall));
        assertTrue(g.getEntry().getCallers().contains(gCall));
    }

    @Test
    public void importOfMissingPathResolvesToNothing() {
        // The path names a file that is never created, and it is not in files.
        Import importMissing = new Import(this.main, this.next(), "import './missing'", new File(this.folder.getRoot(), "missing").getPath());
        ARMethod m = this.leaf(this.main, "m");
        MethodInvocation mCall = this.call("m()", m);
        this.analyze(importMissing, m, mCall);
        // A missing file yields no call-site entry and no error, and the rest of the body is still
        // analysed.
        assertNull(this.main.getCallSites().get(importMissing));
        assertEquals(Set.of(m), this.main.getCallSites().get(mCall));
        assertTrue(this.errors.isEmpty());
    }

    @Test
    public void unparseableImportIsReported() throws IOException {
        // newFile creates the file on disk, but its path is not in files, so loadFile throws and
        // the solver reports it.
        ImportAll importBroken = new ImportAll(this.main, this.next(), "import * from './broken'", this.folder.newFile("broken").getPath());
        ARMethod m = this.leaf(this.main, "m");
        MethodInvocation mCall = this.call("m()", m);
        this.analyze(importBroken, m, mCall);
        // The errors are turned into a set, so a message reported more than once still matches.
        assertEquals(Set.of("Can't parse import node import * from './broken'"), new HashSet<>(this.errors));
        assertEquals(Set.of(m), this.main.getCallSites().get(mCall));
    }

    @Test
    public void callWithNoCalleePortIsReported() {
        // The null callee gives the invocation no target port, and every resulting error must
        // carry the fixed prefix and suffix.
        MethodInvocation unknownCall = new MethodInvocation(this.main, this.next(), "unknown()", null, List.of());
        ARMethod m = this.leaf(this.main, "m");
        MethodInvocation mCall = this.call("m()", m);
        this.analyze(unknownCall, m, mCall);
        assertFalse(this.errors.isEmpty());
        assertTrue(this.errors.stream().allMatch(error -> error.startsWith("missing target in invokePossibleTargets ")
                && error.endsWith("  ,Invocation:unknown()")));
        assertEquals(Set.of(m), this.main.getCallSites().get(mCall));
    }

    @Test
    public void declinedCalleeIsNotAnalysedAndCallerGoesOn() {
        ExampleTransformer declining = new ExampleTransformer(this.files) {
            @Override
            public boolean shouldAnalyze(TypeAnalysisState state, File file, ARInvocation invocation) {
                return false;
            }
        };
        ARMethod m = this.leaf(this.main, "m");
        MethodInvocation mCall = this.call("m()", m);
        ARMethod after = this.leaf(this.main, "after");
        MethodInvocation afterCall = this.call("after()", after);
        DataFlowSolver solver = this.analyze(declining, m, mCall, after, afterCall);
        assertFalse(solver.getResults().containsKey(m));
        assertEquals(Set.of(after), this.main.getCallSites().get(afterCall));
    }

    @Test
    public void returnedCollectionIsTaggedWithTheCall() {
        ARMethod m = this.method(this.main, "m");
        // A class with this name returned from m is expected to come back tagged with the call.
        ARClass collection = new ARClass(m, this.next(), "WSCollection", List.of());
        m.setBody(collection);
        m.getOutData().add(new VariableName("WSCollection"));
        MethodInvocation mCall = this.call("m()", m);
        InDataPort use = new InDataPort(new MemberExpression(this.main, this.next()));
        // Connects mCall's out-data to the port, which is read after analysis to see what the call
        // produced.
        Example.feed(mCall, use);
        this.analyze(m, mCall);
        // The tag is the hash of mCall's position, so calls at different positions would give
        // types that are not equal.
        assertEquals(Set.of(new TypeWithId(collection, mCall.getPosition().hashCode())), use.getConnection().getData());
    }

    @Test
    public void resultsHoldEachAnalysedType() {
        ARMethod make = this.method(this.main, "make");
        ARMethod inner = this.leaf(make, "inner");
        make.setBody(inner);
        // Putting inner in make's scope is what makes make's result state resolve the name inner.
        make.getScope().add("inner");
        make.getOutData().add(new VariableName("inner"));
        MethodInvocation makeCall = this.call("make()", make);
        DataFlowSolver solver = this.analyze(make, makeCall);
        assertTrue(solver.getResults().containsKey(this.main));
        assertEquals(Set.of(inner), ((TypeAnalysisState)solver.getResults().get(make)).resolveMapping(make, "inner"));
    }

    @Test
    public void onlyParametersThatNestedTypesUseAreKept() {
        ARMethod m = this.method(this.main, "m", "a", "b");
        ARMethod nested = this.method(m, "nested");
        // Only a is used inside nested, so only a's binding is expected to remain in m's exit
        // state, and b's is expected to be dropped.
        nested.getNamesUsedInType().add("a");
        m.setBody(nested);
        ARMethod x = this.leaf(this.main, "x");
        MethodInvocation mCall = this.call("m(x, x)", m, x, x);
        DataFlowSolver solver = this.analyze(m, x, mCall);
        TypeAnalysisState exit = (TypeAnalysisState)solver.getResults().get(m);
        assertEquals(Set.of(x), exit.resolveMapping(m, "a"));
        assertTrue(exit.resolveMapping(m, "b").isEmpty());
    }

    /**
     * Two files pass x to f while f is still being analysed; a third passes nothing and must not
     * get f's exit for x.
     */
    @Test
    public void calleeReachedAgainAnswersOnlyItsOwnContext() {
        ARMethod f = this.method(this.main, "f", "a");
        ARMethod nested = this.method(f, "nested");
        nested.getNamesUsedInType().add("a");
        f.setBody(nested);
        ARMethod x = this.leaf(this.main, "x");
        ARFile second = new ARFile(Paths.get("second"));
        ARFile third = new ARFile(Paths.get("third"));
        second.setBody(Example.call(second, this.next(), "f(x)", f, x));
        third.setBody(Example.call(third, this.next(), "f()", f));
        MethodInvocation fCall = this.call("f(x)", f, x);
        // f and x are in no body, so their transformers never run; this loop does by hand what
        // createTransformer would do and gives each call its target data.
        for (ARMethod defined : List.of(f, x)) {
            defined.getOutDataPorts().get(0).getConnections().forEach(connection -> connection.setData(Set.of(defined)));
        }
        this.main.setBody(fCall);
        DataFlowSolver solver = new DataFlowSolver(this.errors::add);
        // All three files are roots of one run, so f is reached from each while it is still being
        // analysed.
        solver.analyze(Set.of(this.main.getEntry(), second.getEntry(), third.getEntry()), new ExampleTransformer(this.files));
        assertEquals(Set.of(x), ((TypeAnalysisState)solver.getResults().get(second)).resolveMapping(f, "a"));
        // third calls f without arguments, so x must not leak into its view of f's parameter a.
        assertTrue(((TypeAnalysisState)solver.getResults().get(third)).resolveMapping(f, "a").isEmpty());
    }
}
