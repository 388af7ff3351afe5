package org.whitesource.analysis.ar.nodes;

/**
 * Where a node stands in its source file.
 */
public record Position(int line, int column) {
}
