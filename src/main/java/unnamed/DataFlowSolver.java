/*
 * Runs a worklist-driven data-flow analysis over the abstract representation graph that keeps
 * states per calling context, starting each entry type at its analysis root with the factory's
 * initial state. analyze polls (node id, context) items, applies each node's transformer to the
 * stored in-state, and either passes the result to successors or, for invocations and imports,
 * resolves targets, binds arguments and enters the callee under a new context, reusing cached exit
 * states where they exist. When a callee finishes, its restricted exit state flows back to the
 * recorded callers, and its out data goes onto the callers' data ports. All states, contexts and
 * exit states live in one StateStore, and the results are the per-type join of the exit states.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;
import org.whitesource.analysis.ar.nodes.ARTypeExit;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.DataFlowConnection;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.LazyARFile;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.OutDataPort;
import org.whitesource.analysis.ar.nodes.Position;
import org.whitesource.analysis.ar.nodes.StubNode;
import org.whitesource.analysis.ar.nodes.TypeWithId;
import org.whitesource.analysis.ar.nodes.VariableName;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * Worklist-based data-flow solver over the abstract representation graph that
 * follows invocations and imports into their targets.
 */
public class DataFlowSolver implements AnalysisRunner {
    /**
     * Receives messages for invocations whose targets could not be resolved and for imports that
     * could not be parsed; the analysis continues after each report.
     */
    private final Consumer<String> errorSink;
    /**
     * Created anew by each analyze call on top of the shared store; add is used for ordinary
     * items, addFirst for callee roots and prioritized import successors.
     */
    private Worklist worklist;
    /**
     * Set at the start of analyze and used by every later step for transformers, initial states,
     * targets and argument mappings, so no helper may run before analyze.
     */
    private TransformerFactory transformerFactory;
    /**
     * Holds in-states keyed by node id and context id, exit states keyed by type entry and
     * context, and the interned state ids; analyze never resets it.
     */
    private StateStore stateStore = new StateStore();
    /**
     * Replaced at the end of each analyze and empty until then.
     */
    private Map<ARType, AnalysisState> results = Collections.emptyMap();

    /**
     * The default sink discards every error message.
     */
    public DataFlowSolver() {
        this(s -> {});
    }

    public DataFlowSolver(Consumer<String> errorSink) {
        this.errorSink = errorSink;
    }

    /**
     * Writes one data set to every connection of every port, skipping connections that already
     * hold an equal set, and reports whether any setData call signalled a change; propagateToNode
     * uses this to queue a successor when only port data changed.
     */
    private static boolean propagateData(ArrayList<OutDataPort> ports, Set<ARType> data) {
        boolean changed = false;
        for (OutDataPort port : ports) {
            for (DataFlowConnection connection : port.getConnections()) {
                if (!connection.getData().equals(data)) {
                    changed |= connection.setData(data);
                }
            }
        }
        return changed;
    }

    /**
     * Registration is two-sided: the invocation becomes a caller of the target's entry and a call
     * site on its own parent type. For a BoundedMethod wrapping a BoundedMethod wrapping method m,
     * the loop unwraps twice and registers m; an unready LazyARFile reached by unwrapping ends the
     * loop without registering.
     */
    private static void registerCallSite(ARInvocation invocation, ARType type) {
        // Unwraps bound methods down to the invoked method; unloaded lazy files are skipped.
        while (!(type instanceof LazyARFile) || ((LazyARFile)type).ready()) {
            if (!(type instanceof BoundedMethod)) {
                type.getEntry().addCaller(invocation);
                invocation.getParent().addCallSite(invocation, type);
                break;
            }
            type = ((BoundedMethod)type).getInvoked();
        }
    }

    /**
     * Seeds one item per entry, keyed by the entry type's analysis root, with the initial state as
     * both context and in-state, then drains the queue. Invocations branch into target resolution
     * and callee entry, and other nodes hand their output to successors. When the queue is empty,
     * the exit states stored per (entry, context) are joined by type into results.
     */
    @Override
    public final void analyze(Set<ARTypeEntry> entries, TransformerFactory factory) {
        this.transformerFactory = factory;
        this.worklist = new Worklist(this.stateStore);
        AnalysisState initialState = factory.initialState();
        entries.forEach(entry -> {
            Pair<Integer, AnalysisState> workItem = new Pair<>(entry.getType().getAnalysisRoot().getId(), initialState);
            this.worklist.add(workItem);
            // Recording gives the item its in-state; the loop asserts that one exists for every
            // polled item.
            this.recordState(initialState, workItem);
        });
        // Transformers are created lazily, the first time any node of a parent type is polled, so
        // a callee type reached only through invocations gets its transformers just before it
        // runs.
        Set<ARType> visitedParents = new HashSet<>();
        while (!this.worklist.queue.isEmpty()) {
            Pair<Integer, AnalysisState> workItem = this.worklist.queue.poll();
            ARType parent = getNodeById(workItem.first).getParent();
            if (!visitedParents.contains(parent)) {
                if (!(parent instanceof ARClass)) {
                    this.prepareTransformers(parent.getEntry());
                }
                visitedParents.add(parent);
            }
            AnalysisState context = workItem.second;
            // workItem.second is only the context; the in-state is looked up in the store by node
            // id and context id.
            AnalysisState inState = this.stateStore.getState(workItem);
            assert inState != null;
            AnalysisNode node = getNodeById(workItem.first);
            Transformer transformer = node.getTransformer();
            assert transformer != null;
            // The queue size before transforming lets the loop notice when an invocation's
            // transformer has queued work itself.
            int size = this.worklist.queue.size();
            AnalysisState outState = transformer.transform(inState);
            // In that case the item ends here, and targets are neither resolved nor invoked in
            // this pass.
            if (node instanceof ARInvocation && this.worklist.queue.size() > size) {
                continue;
            }
            if (node instanceof ARInvocation) {
                ARInvocation invocation = (ARInvocation)node;
                // Target handling works on a TypeAnalysisState copy, so the cast requires the
                // transformers to produce that type.
                TypeAnalysisState invocationState = (TypeAnalysisState)outState.clone();
                Set<ARType> targets;
                try {
                    targets = resolveInvocationTargets(invocation, invocationState, workItem, context);
                } catch (Exception e) {
                    errorSink.accept("missing target in invokePossibleTargets " + e.getMessage() + "  ,Invocation:" + invocation.toCode());
                    targets = new HashSet<>();
                }
                this.invokeTargets(invocationState, invocation, context, workItem, targets);
                continue;
            }
            this.propagateToSuccessors(context, (AbstractRepresentationNode)node, outState, node.getSuccessors());
        }
        // Several exit states of one type, reached under different contexts, are joined. A method
        // exited under contexts c1 and c2 ends with the join of both exit states and the initial
        // state.
        ResultCollector collector = new ResultCollector(this.transformerFactory);
        this.stateStore.getExitItems().forEach(exitItem -> {
            AnalysisState exitState = this.stateStore.getExitState(exitItem);
            ARType type = exitItem.first.getType();
            // Exit items without a stored state are skipped.
            if (exitState != null) {
                exitState.join((!collector.results.containsKey(type) ? collector.factory.initialState() : collector.results.get(type)));
                collector.results.put(type, exitState);
            }
        });
        this.results = collector.results;
    }

    /**
     * The joined exit state of each type the last analysis reached; empty before any analysis.
     */
    public Map<ARType, AnalysisState> getResults() {
        return this.results;
    }

    /**
     * Nodes are looked up in the static id registry of AnalysisNode; the cast assumes that every
     * id in a work item belongs to an abstract representation node.
     */
    private static AbstractRepresentationNode getNodeById(Integer id) {
        return (AbstractRepresentationNode)AnalysisNode.idToNode.get(id);
    }

    /**
     * Union of the direct predecessors; propagateExitLinked uses it to find callers from an exit's
     * targets.
     */
    private static Set<AbstractRepresentationNode> getPredecessorNodes(Set<AbstractRepresentationNode> nodes) {
        return nodes.stream()
                .flatMap((node -> node.getPredecessors().stream()))
                .map((node -> (AbstractRepresentationNode)node))
                .collect(Collectors.toSet());
    }

    /**
     * Both the context and the state are interned to integer ids, so the key is (node id, context
     * id); the same entry is written to states and latestStates.
     */
    private void recordState(AnalysisState state, Pair<Integer, AnalysisState> workItem) {
        int contextId = this.stateStore.stateIds.idOf(workItem.second);
        int stateId = this.stateStore.stateIds.idOf(state);
        this.stateStore.states.put(new Pair<>(workItem.first, contextId), stateId);
        this.stateStore.latestStates.put(new Pair<>(workItem.first, contextId), stateId);
    }

    /**
     * Gives a transformer to every node on the type's chain. The nodes must form a loop through
     * their first successors back to the analysis root: a node without successors makes
     * iterator().next() throw NoSuchElementException, and a chain that never returns to the root
     * keeps the loop running.
     */
    private void prepareTransformers(ARTypeEntry entry) {
        AnalysisNode analysisRoot = entry.getType().getAnalysisRoot();
        analysisRoot.setTransformer(this.transformerFactory.createTransformer(analysisRoot));
        // Walks the chain of nodes until it leads back to the root.
        for (AnalysisNode node = analysisRoot.getSuccessors().iterator().next(); node != analysisRoot;
                node = node.getSuccessors().iterator().next()) {
            node.setTransformer(this.transformerFactory.createTransformer(node));
        }
    }

    /**
     * Turns one data value into callable targets: a method stands for itself, a class for its
     * constructor bound to the class, and the factory may add more targets for any type. A class
     * for which the factory adds nothing yields exactly one BoundedMethod.
     */
    private Set<ARType> expandTargets(ARType type) {
        Set targets = new HashSet();
        if (type instanceof ARMethod) {
            targets.add(type);
        }
        if (type instanceof ARClass) {
            targets.add(new BoundedMethod(((ARClass)type).getConstructor(), type));
        }
        targets.addAll(this.transformerFactory.resolveTargets(type));
        return targets;
    }

    /**
     * Each successor gets a clone of the out-state joined with what it already holds under the
     * same context, so states only grow by join. The joined state is recorded and the successor
     * queued, except after a stub node whose successor state did not change.
     */
    private void propagateToSuccessors(AnalysisState context, AbstractRepresentationNode representationNode, AnalysisState outState, Collection<AnalysisNode> successors) {
        for (AnalysisNode successor : successors) {
            AnalysisState successorState = outState.clone();
            Pair<Integer, AnalysisState> successorItem = new Pair<>(successor.getId(), context);
            successorState.join(this.stateStore.getStateOrDefault(successorItem, this.transformerFactory.initialState()));
            // A stub whose successor state no longer changes finishes its parent type.
            if (representationNode instanceof StubNode && this.stateStore.hasState(successorItem) && this.stateStore.getState(successorItem).equals(successorState)) {
                // prioritizeImports true sends import successors to the front of the worklist; the
                // parent's out data is cleared only after its exit has been propagated.
                this.propagateExitLinked(false, context, successorState, representationNode.getParent(), true);
                representationNode.getParent().clearOutData();
            } else {
                this.recordState(successorState, successorItem);
                this.worklist.add(successorItem);
            }
        }
    }

    /**
     * Propagates without prioritizing import successors; invokeTargets uses it when a callee root
     * is entered again with an unchanged entry state.
     */
    private void propagateExit(boolean fromImport, AnalysisState context, AnalysisState exitState, ARType type) {
        this.propagateExitLinked(fromImport, context, exitState, type, false);
    }

    /**
     * Initializes constructors on the exit state, then removes from a copy the parameters and
     * scope names that no nested type uses. For every recorded (caller, context) item, an import
     * caller pushes to each of its successors by force, and a caller whose stored state binds to
     * exactly this context pushes to its successors normally. The restricted state is then stored
     * as the exit for (entry, context).
     */
    private void propagateExitLinked(boolean fromImport, AnalysisState context, AnalysisState exitState, ARType type, boolean prioritizeImports) {
        this.initConstructor(exitState, type.getEntry());
        TypeAnalysisState restricted = this.restrictState((TypeAnalysisState)exitState, type);
        ARTypeExit exit = type.getExit();
        // The cast in the matching step requires every caller found here to be an ARInvocation.
        Set<AbstractRepresentationNode> callers = getPredecessorNodes(exit.getTargets());
        Set recordedItems = this.stateStore.getRecordedItems();
        Set<Consumer<Void>> propagations = new HashSet<>();
        Set importedFiles = new HashSet();
        for (AbstractRepresentationNode caller : callers) {
            // Only recorded items with this caller's node id are used, one for each context the
            // caller was reached in.
            for (Pair callerItem : (Set<Pair>)recordedItems.stream()
                    .filter(item -> ((Integer)((Pair)item).first).equals(caller.getId()))
                    .collect(Collectors.toSet())) {
                if (caller instanceof Import) {
                    for (AnalysisNode successor : caller.getSuccessors()) {
                        // For an exit that came from an import, each imported file path gets at
                        // most one successor propagation per call; two import callers with
                        // successors in the same file yield one.
                        if (fromImport && importedFiles.contains(((AbstractRepresentationNode)successor).getParent().getARFile().getFilepath())) {
                            continue;
                        }
                        propagations.add(x -> this.propagateToNode(prioritizeImports, restricted, exit, caller, callerItem, (AbstractRepresentationNode)successor, context, true));
                        importedFiles.add(((AbstractRepresentationNode)successor).getParent().getARFile().getFilepath());
                    }
                }
                // Matching the context sends results back only to call sites whose arguments
                // produced this exact callee context, so exits of different contexts stay apart.
                if (this.hasMatchingCachedState(context, type, (ARInvocation)caller, callerItem)) {
                    Collection<AnalysisNode> successors = caller.getSuccessors();
                    propagations.add(x -> successors.forEach(successor -> {
                        this.propagateToNode(false, restricted, exit, caller, callerItem, (AbstractRepresentationNode)successor, context, false);
                    }));
                }
            }
        }
        // Propagations are gathered first and run afterwards, so all matching uses the store as it
        // was before any of them records new states.
        propagations.forEach(propagation -> propagation.accept(null));
        this.storeExitState(context, restricted, type.getEntry());
    }

    /**
     * Rebinds a copy of each state stored for the caller item to the callee and compares the
     * result with the callee's context; without a stored state the answer is false.
     */
    private boolean hasMatchingCachedState(AnalysisState context, ARType type, ARInvocation invocation, Pair<Integer, AnalysisState> callerItem) {
        if (this.stateStore.hasState(callerItem)) {
            return this.stateStore.getStates(callerItem)
                    .stream()
                    .anyMatch(stateInStore -> this.bindArguments((TypeAnalysisState)stateInStore.clone(), invocation, type).equals(context));
        }
        return false;
    }

    /**
     * Builds the caller-side state after a callee exit: the exit state is joined with the
     * successor's state under the caller's context, and out data values are read from the callee's
     * mappings and pushed onto the caller's out data ports. force decides whether an unchanged
     * result is still queued, and prioritize decides which end of the worklist it goes to.
     */
    private void propagateToNode(boolean prioritize, AnalysisState exitState, ARTypeExit exit, AbstractRepresentationNode caller, Pair<Integer, AnalysisState> callerItem, AbstractRepresentationNode successor, AnalysisState context, boolean force) {
        AnalysisState successorState = exitState.clone();
        // The successor is keyed by the caller's context, not the callee's, because execution
        // resumes in the caller.
        Pair successorItem = new Pair<>(successor.getId(), callerItem.second);
        successorState.join(this.stateStore.getStateOrDefault(successorItem, this.transformerFactory.initialState()));
        TypeAnalysisState typeState = (TypeAnalysisState)successorState;
        boolean changed = false;
        List outData = exit.getType().getOutData();
        ArrayList outDataPorts = caller.getOutDataPorts();
        for (int i = 0; i < outData.size(); ++i) {
            VariableName name = (VariableName)outData.get(i);
            Set<ARType> types = Sets.newHashSet(typeState.resolveMapping(exit.getType(), name.getName()));
            // Callee-local mappings are removed unless the callee is the caller's own enclosing
            // type, so callee names do not remain in the caller's state.
            if (!exit.getType().equals(caller.getParent())) {
                typeState.removeMappings(exit.getType(), name.getName(), types);
            }
            Position position = caller.getPosition();
            // A WSCollection is tagged with the position of the call that returns it.
            types.stream().filter(type -> type.getName().equals("WSCollection") && !(type instanceof TypeWithId)).findFirst().ifPresent(type -> {
                types.remove(type);
                // Only the first untagged WSCollection in the set is replaced, and its id is the
                // hash of the caller's position.
                types.add(new TypeWithId(type, position.hashCode()));
            });
            changed |= propagateData(outDataPorts, types);
        }
        // An unforced propagation stops when the caller's context equals the given context, the
        // joined state equals the stored one, and no port data changed, which lets the iteration
        // settle; a forced one always records and queues.
        if (!force) {
            if (context.equals((AnalysisState)callerItem.second) && successorState.equals(this.stateStore.getState(successorItem)) && !changed) {
                if (successorState.equals(this.stateStore.getState(successorItem)) || !caller.getOutDataPorts().isEmpty()) {
                    return;
                }
            }
        }
        this.recordState(successorState, successorItem);
        if (prioritize) {
            this.worklist.addFirst(successorItem);
        } else {
            this.worklist.add(successorItem);
        }
    }

    /**
     * Works on a copy, so the exit state passed in keeps all its mappings.
     */
    private TypeAnalysisState restrictState(TypeAnalysisState state, ARType type) {
        TypeAnalysisState restricted = state.clone();
        removeUnusedParameters(type, restricted);
        this.removeUnusedScope(type, restricted);
        return restricted;
    }

    /**
     * Drops a parameter's mappings unless a nested type uses the name and it resolves back to this
     * method.
     */
    private static void removeUnusedParameters(ARType type, TypeAnalysisState state) {
        if (type instanceof ARMethod) {
            ARMethod method = (ARMethod)type;
            for (String parameter : method.getParameters()) {
                if (!isNameUsedElsewhere(method, parameter)) {
                    state.removeMappings(method, parameter, state.resolveMapping(method, parameter));
                }
            }
        }
    }

    /**
     * Files keep their whole scope, and a null type leaves the state unchanged. Other types keep
     * names in their out data, which propagateToNode reads from the exit state, and names that
     * nested types still resolve to this type.
     */
    private void removeUnusedScope(ARType type, TypeAnalysisState state) {
        if (type != null && !(type instanceof ARFile)) {
            type.getScope()
                    .stream()
                    .filter(s -> !type.getOutData().contains(new VariableName(s)))
                    .filter(s -> !isNameUsedElsewhere(type, s))
                    .forEach(s -> state.removeMappings(type, s, state.resolveMapping(type, s)));
        }
    }

    /**
     * True when an ARType among the descendants lists the name among its used names and the name
     * resolves to this type. A parameter x of method m that is read inside a nested function
     * resolves to m and is kept.
     */
    private static boolean isNameUsedElsewhere(ARType type, String name) {
        Iterator iterator = type.getDescendants()
                .stream()
                .filter((node -> node instanceof ARType))
                .map((node -> (ARType)node))
                .collect(Collectors.toList())
                .iterator();

        while (iterator.hasNext()) {
            ARType descendant = (ARType)iterator.next();
            for (String usedName : descendant.getNamesUsedInType()) {
                if (name.equals(usedName) && type.equals(TypeNameResolver.resolve(descendant, usedName))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Keying by (entry, context) gives one type a separate exit for each calling context.
     */
    private void storeExitState(AnalysisState context, AnalysisState exitState, ARTypeEntry entry) {
        this.stateStore.putExitState(new Pair<>(entry, context), exitState);
    }

    /**
     * Only constructors get the factory's constructor initialization; other types leave the state
     * untouched.
     */
    private void initConstructor(AnalysisState state, ARTypeEntry entry) {
        if (entry.getType() instanceof ARMethod && ((ARMethod)entry.getType()).isConstructor()) {
            this.transformerFactory.initConstructor(state, (ARMethod)entry.getType());
        }
    }

    /**
     * With no targets, the state goes straight to the successors. Imports of unready lazy files
     * only pass the file on as data. Otherwise arguments are bound to form the callee context and
     * any cached exit for it is reused; without one the callee root is queued with addFirst,
     * exited at once if it already holds this entry state, or skipped when the factory declines to
     * analyze it.
     */
    private void invokeTargets(TypeAnalysisState state, ARInvocation invocation, AnalysisState context, Pair<Integer, AnalysisState> workItem, Set<ARType> targets) {
        if (targets.isEmpty()) {
            this.propagateToSuccessorNodes(state, invocation, context);
        } else {
            targets.forEach(type -> {
                boolean accepted = false;
                try {
                    // Any failure here, including a factory that is not an ImportTransformer,
                    // leaves accepted false.
                    accepted = ((ImportTransformer)this.transformerFactory).filter.accepts(state, new File(type.getFilepath()), invocation);
                    if (type instanceof LazyARFile && !((LazyARFile)type).ready()) {
                        accepted = false;
                    }
                } catch (Throwable throwable) {}
                // Because an unready lazy file is never accepted, the else branch runs exactly for
                // imports whose target is an unready lazy file.
                if (!(invocation instanceof Import && type instanceof LazyARFile && !((LazyARFile)type).ready() && !accepted)) {
                    TypeAnalysisState calleeBase = state.clone();
                    TypeAnalysisState calleeState = bindArguments(calleeBase, invocation, type);
                    registerCallSite(invocation, type);
                    Pair calleeItem = new Pair<>(type.getEntry(), calleeState);
                    Pair initialItem = new Pair<>(type.getEntry(), this.transformerFactory.initialState());
                    // Imports use the exit cached for the initial context and join the call's
                    // state into it; other invocations need an exit cached for exactly the bound
                    // context.
                    if ((invocation instanceof Import ? this.stateStore.hasExitState(initialItem) : this.stateStore.hasExitState(calleeItem))) {
                        TypeAnalysisState cachedExit;
                        if (invocation instanceof Import) {
                            cachedExit = (TypeAnalysisState)this.stateStore.getExitState(initialItem);
                            cachedExit.join((AnalysisState)calleeItem.second);
                        } else {
                            cachedExit = (TypeAnalysisState)this.stateStore.getExitState(calleeItem);
                        }
                        TypeAnalysisState exitState = cachedExit.clone();
                        invocation.getSuccessors().forEach(successor -> {
                            Pair invocationItem = new Pair<>(invocation.getId(), context);
                            // A cached exit is forced to the successors under the caller's
                            // context, and the callee is not analyzed again.
                            this.propagateToNode(false, exitState, type.getExit(), invocation, invocationItem, (AbstractRepresentationNode)successor, context, true);
                        });
                    } else {
                        // For imports bindArguments returns a plain copy, so an import's entry
                        // state is the caller's state.
                        TypeAnalysisState entryState = this.bindArguments(calleeBase, invocation, type);
                        Pair rootItem = new Pair<>(type.getAnalysisRoot().getId(), entryState);
                        if (this.transformerFactory.shouldAnalyze(entryState, new File(type.getARFile().getFilepath()), invocation)) {
                            // A root that already holds this entry state is not queued a second
                            // time; its out data connections are cleared, and the entry state
                            // itself is propagated as the exit.
                            if (this.stateStore.hasState(rootItem) && this.stateStore.getState(rootItem).equals(entryState)) {
                                invocation.getOutDataPorts().forEach(port -> port.getConnections().forEach(DataFlowConnection::clearData));
                                this.propagateExit(invocation instanceof Import, entryState, entryState.clone(), type);
                            } else {
                                this.recordState(entryState, rootItem);
                                this.worklist.addFirst(rootItem);
                            }
                        } else {
                            // When the factory declines the callee, the successors continue under
                            // the caller's context with the unbound caller state.
                            AnalysisState callerContext = (AnalysisState)workItem.second;
                            invocation.getSuccessors().forEach(successor -> {
                                Pair successorItem = new Pair<>(successor.getId(), callerContext);
                                this.worklist.add(successorItem);
                                this.recordState(calleeBase, successorItem);
                            });
                        }
                    }
                } else {
                    // An import of a file that is not loaded yet only passes the file on.
                    propagateData(invocation.getOutDataPorts(), Collections.singleton(type));
                    invocation.getSuccessors().forEach(successor -> {
                        Pair successorItem = new Pair<>(successor.getId(), context);
                        // The state is recorded again only when it is missing or different, and
                        // the successor is queued either way.
                        if (!this.stateStore.hasState(successorItem) || !this.stateStore.getState(successorItem).equals(state)) {
                            this.recordState(state, successorItem);
                        }
                        this.worklist.add(successorItem);
                    });
                }
            });
        }
    }

    /**
     * Keeps the same context; used when an invocation has no targets.
     */
    private void propagateToSuccessorNodes(TypeAnalysisState state, AbstractRepresentationNode node, AnalysisState context) {
        node.getSuccessors().forEach(successor -> {
            Pair successorItem = new Pair<>(successor.getId(), context);
            this.recordState(state, successorItem);
            this.worklist.add(successorItem);
        });
    }

    /**
     * Method invocations take their targets from the data on in-port 0, with each value expanded
     * and the sets unioned: data {class C, method m} gives C's constructor bound to C and m, plus
     * any factory targets. Imports yield one file for an existing, non-empty path and none
     * otherwise.
     */
    private Set<ARType> resolveInvocationTargets(ARInvocation invocation, AnalysisState state, Pair<Integer, AnalysisState> workItem, AnalysisState context) {
        if (invocation instanceof MethodInvocation) {
            return (Set)((InDataPort)((MethodInvocation)invocation).getInDataPorts().get(0)).getConnection().getData().stream().map(this::expandTargets).reduce(Sets.newHashSet(), Sets::union);
        }
        if (invocation instanceof Import) {
            try {
                String importedFilepath = ((Import)invocation).getImportedFilepath();
                if (!Strings.isNullOrEmpty(importedFilepath) && Files.exists(Paths.get(importedFilepath))) {
                    ARFile file;
                    // ImportAll loads the file at once; other imports get a LazyARFile whose
                    // callbacks decide later whether to load it, register the call site and invoke
                    // the loaded type.
                    if (invocation instanceof ImportAll) {
                        file = this.transformerFactory.loadFile(importedFilepath);
                    } else {
                        Supplier shouldLoad = () -> {
                            boolean accepted = true;
                            try {
                                accepted = ((ImportTransformer)this.transformerFactory).filter.accepts((TypeAnalysisState)state, new File(importedFilepath), invocation);
                            } catch (AbstractMethodError e) {}
                            return accepted;
                        };
                        Consumer<ARType> registerCaller = t -> registerCallSite(invocation, t);
                        Consumer<ARType> invokeLoaded = t -> {
                            if (((ImportTransformer)this.transformerFactory).filter.accepts((TypeAnalysisState)state, new File(importedFilepath), invocation)) {
                                // A loaded file is entered with the initial state, not the
                                // import's state, and only if the filter accepts.
                                this.invokeTargets((TypeAnalysisState)this.transformerFactory.initialState(), invocation, context, workItem, Sets.newHashSet(t));
                            }
                        };
                        file = new LazyARFile(Paths.get(importedFilepath), this.transformerFactory, invokeLoaded, registerCaller, shouldLoad);
                    }
                    return Collections.singleton(file);
                }
                return Collections.emptySet();
            } catch (ImportParseException e) {
                this.errorSink.accept("Can't parse import node " + invocation.toCode());
            } catch (ImportUnavailableException e) {
                return Collections.emptySet();
            }
        } else {
            throw new UnsupportedOperationException();
        }
        return Collections.emptySet();
    }

    /**
     * Returns a copy of the state with the invocation's argument values mapped onto the callee;
     * non-method invocations get an unchanged copy. A receiver, when one is found, becomes
     * argument 0 ahead of the explicit arguments.
     */
    private TypeAnalysisState bindArguments(TypeAnalysisState state, ARInvocation invocation, ARType type) {
        TypeAnalysisState boundState = state.clone();
        if (invocation instanceof MethodInvocation) {
            List ports = new ArrayList(invocation.getInDataPorts());
            List args;
            if (invocation instanceof MethodInvocation) {
                // Arguments are the last argumentCount in-ports, after the callee port and any
                // receiver port: ports [callee, receiver, a, b] with two arguments give the data
                // of a and b.
                int argumentCount = ((MethodInvocation)invocation).getArguments().size();
                int portCount = ports.size();
                args = (List)ports.subList(portCount - argumentCount, portCount).stream().map(port -> ((InDataPort)port).getConnection().getData()).collect(Collectors.toList());
            } else {
                args = Collections.emptyList();
            }
            Set receiver;
            MethodInvocation methodInvocation = (MethodInvocation)invocation;
            ARMethod method = (ARMethod)type;
            // A constructor's receiver is its class. A plain instance method called through a
            // member expression takes the data on in-port 1. Otherwise the callee port is expanded
            // again, and the bound types of BoundedMethods that invoke this method are used, with
            // no receiver when none match.
            if (method.isConstructor()) {
                receiver = Collections.singleton(method.getParent());
            } else if (method.isInstanceMethod() && methodInvocation.getTarget() instanceof MemberExpression && !(method instanceof BoundedMethod)) {
                receiver = ((InDataPort)methodInvocation.getInDataPorts().get(1)).getConnection().getData();
            } else {
                ARMethod invokedMethod = method instanceof BoundedMethod ? ((BoundedMethod)method).getInvoked() : method;
                Set<ARType> expanded = ((InDataPort)methodInvocation.getInDataPorts().get(0)).getConnection().getData().stream()
                        .map(this::expandTargets)
                        .reduce(new HashSet<>(), Sets::union);
                Set<BoundedMethod> bindings = expanded.stream()
                        .filter(t -> t instanceof BoundedMethod)
                        .map(t -> (BoundedMethod)t)
                        .filter(m -> m.getInvoked().equals(invokedMethod))
                        .collect(Collectors.toSet());
                receiver = !bindings.isEmpty() ? (Set)bindings.stream().map(BoundedMethod::getBounding).collect(Collectors.toSet()) : null;
            }
            if (receiver != null) {
                args.add(0, receiver);
            }
            // Mappings from the factory are added to the copy, so the state passed in gains none
            // of them.
            this.transformerFactory.createMappings(method, methodInvocation, args).forEach(mapping -> {
                boundState.addMapping(mapping.owner, mapping.name, mapping.types);
            });
        }
        return boundState;
    }

}
