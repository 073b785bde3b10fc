package com.selrobex.drasator.api.admin;

import com.selrobex.common.view.View;

/**
 * Turns an admin connection into a view with more capabilities (virtual graphs, caches, catalog, ...), as asked for
 * by the admin connection's {@code as}.
 *
 * @param <I> the type of admin connection viewed
 * @param <O> the type of view
 */
public interface AdminConnectionView<I extends AdminConnection, O extends AdminConnection> extends View<I, O> {
}
