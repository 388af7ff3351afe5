/*
 * A class whose constructor is a method that shares the class's name and position. That method has
 * the class as its parent, and it is built along with the class.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;

/**
 * A class. Calling it calls its constructor, a method named as the class.
 */
public class ARClass extends ARType {
    private final ARMethod constructor;

    public ARClass(ARType parent, Position position, String name, List<String> constructorParameters) {
        super(parent, position, name);
        // Because the class is the parent and this field holds the instance,
        // ARMethod.isConstructor can check for it by identity.
        this.constructor = new ARMethod(this, position, name, constructorParameters);
    }

    public ARMethod getConstructor() {
        return this.constructor;
    }
}
