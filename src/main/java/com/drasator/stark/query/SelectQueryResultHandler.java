/*
 * Callback that is fed a select result piece by piece instead of reading it as an iterator.
 */
package com.drasator.stark.query;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Receives the result of a select query: {@link #start()}, the variables and the links, the solutions,
 * then {@link #end()}.
 */
public interface SelectQueryResultHandler {

    void start();

    void end();

    void variables(@Nonnull List<String> theVars);

    void links(@Nonnull List<String> theLinks);

    void handle(@Nonnull BindingSet theBindings);
}
