/*
 * A TransformerFactory base that holds a public ImportFilter for its subclasses.
 */
package unnamed;

/**
 * A factory whose filter says which files invocations and imports may go into.
 */
public abstract class ImportTransformer implements TransformerFactory {
    public final ImportFilter filter;

    protected ImportTransformer(ImportFilter filter) {
        this.filter = filter;
    }
}
