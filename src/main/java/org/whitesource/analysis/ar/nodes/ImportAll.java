/*
 * Marks an import that takes everything the imported file exports.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * An import of everything another file exports; the file is loaded at once.
 */
public class ImportAll extends Import {
    public ImportAll(ARType parent, Position position, String code, String importedFilepath) {
        super(parent, position, code, importedFilepath);
    }
}
