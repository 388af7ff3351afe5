/*
 * Resolves a name to the type that declares it, by scope lookup up the parent chain.
 */
package unnamed;

import org.whitesource.analysis.ar.nodes.ARType;

class TypeNameResolver {
    /**
     * The nearest of from and its parents whose scope declares the name, or null.
     */
    static ARType resolve(ARType from, String name) {
        // Starts at from itself and stops past the file, whose parent is null; inner declarations
        // shadow outer ones. Example: inner declared in make and looked up from inner's own type
        // resolves to make.
        for (ARType type = from; type != null; type = type.getParent()) {
            if (type.getScope().contains(name)) {
                return type;
            }
        }
        return null;
    }
}
