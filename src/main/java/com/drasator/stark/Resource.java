package com.drasator.stark;

/**
 * A resource: a value that can be the subject of a statement ({@link IRI}, {@link BNode} or an
 * embedded {@link Statement}).
 */
public interface Resource extends Value {
}
