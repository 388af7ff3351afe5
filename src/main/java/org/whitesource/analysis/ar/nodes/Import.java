/*
 * An import node that carries the path of the file it brings in, beside its source text.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * An import of another file, which passes on what the file exports.
 */
public class Import extends ARInvocation {
    private final String importedFilepath;

    /**
     * The path string is used as given.
     */
    public Import(ARType parent, Position position, String code, String importedFilepath) {
        super(parent, position, code);
        this.importedFilepath = importedFilepath;
    }

    public String getImportedFilepath() {
        return this.importedFilepath;
    }
}
