/*
 * Resolves class metadata by name, either relative to a parent class or through a class loader.
 */
package de.thetaphi.forbiddenapis;

import java.io.IOException;

public interface RelatedClassLookup {
    ClassMetadata lookupRelatedClass(String className, String parentClassName);
    ClassMetadata getClassFromClassLoader(String className) throws ClassNotFoundException, IOException;
}
