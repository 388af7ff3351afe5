/*
 * A file placeholder that swaps in a real file on demand. The first call to getEntry or getExit
 * asks shouldLoad, loads through the factory, then registers the caller and invokes the loaded
 * file through the two callbacks. Until loading succeeds, the placeholder's own empty entry and
 * exit are returned.
 */
package org.whitesource.analysis.ar.nodes;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Supplier;

import unnamed.ImportParseException;
import unnamed.ImportUnavailableException;
import unnamed.TransformerFactory;

/**
 * An imported file that is loaded the first time its content is asked for, if shouldLoad says so.
 * Once loaded, it registers its caller, has itself invoked, and answers for the loaded file. A
 * file that fails to load stays not ready.
 */
public class LazyARFile extends ARFile {
    private final TransformerFactory factory;
    private final Consumer<ARType> invokeLoaded;
    private final Consumer<ARType> registerCaller;
    private final Supplier<Boolean> shouldLoad;
    private ARFile loaded;

    public LazyARFile(Path path, TransformerFactory factory, Consumer<ARType> invokeLoaded, Consumer<ARType> registerCaller, Supplier<Boolean> shouldLoad) {
        super(path);
        this.factory = factory;
        this.invokeLoaded = invokeLoaded;
        this.registerCaller = registerCaller;
        this.shouldLoad = shouldLoad;
    }

    public boolean ready() {
        return this.loaded != null;
    }

    private boolean load() {
        // shouldLoad is asked on every call until a load succeeds; after that this branch is
        // skipped.
        if (this.loaded == null && this.shouldLoad.get()) {
            try {
                this.loaded = this.factory.loadFile(this.getFilepath());
            } catch (ImportParseException | ImportUnavailableException e) {
                // Loaded stays null, so a later call tries again if shouldLoad still agrees.
                return false;
            }
            // Loaded is set before the callbacks run, so a callback that calls getEntry gets the
            // loaded file and does not reload it.
            this.registerCaller.accept(this);
            this.invokeLoaded.accept(this);
        }
        return this.ready();
    }

    @Override
    public ARTypeEntry getEntry() {
        // Either the loaded file's entry or this placeholder's own entry, whose chain is empty
        // unless setBody was called on it.
        return this.load() ? this.loaded.getEntry() : super.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return this.load() ? this.loaded.getExit() : super.getExit();
    }
}
