package com.selrobex.drasator.api;

import com.selrobex.common.view.View;

/**
 * Turns a connection into a view with more capabilities (reasoning, search, ICV, ...), as asked for by
 * {@link Connection#as(Class)}.
 *
 * @param <I> the type of connection viewed
 * @param <O> the type of view
 */
public interface ConnectionView<I extends Connection, O extends Connection> extends View<I, O> {
}
