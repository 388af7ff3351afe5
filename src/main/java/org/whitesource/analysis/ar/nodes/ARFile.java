/*
 * The root of a type tree: it has no parent and it holds the file path that every nested type
 * reports through getFilepath.
 */
package org.whitesource.analysis.ar.nodes;

import java.nio.file.Path;

/**
 * A source file: a type with no parent, named after its file.
 */
public class ARFile extends ARType {
    private final Path path;

    public ARFile(Path path) {
        // The null parent is what ends the upward walks of getParent and getARFile.
        super(null, new Position(1, 1), path.getFileName().toString());
        this.path = path;
    }

    @Override
    public ARFile getARFile() {
        // Overridden so that the walk in ARType.getARFile stops here instead of asking the null
        // parent.
        return this;
    }

    @Override
    public String getFilepath() {
        return this.path.toString();
    }
}
