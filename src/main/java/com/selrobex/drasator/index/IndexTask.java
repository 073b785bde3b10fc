package com.selrobex.drasator.index;

/**
 * Task for interacting with {@link com.selrobex.drasator.index.IndexConnection}.
 *
 */
public interface IndexTask<T> {
    /**
     * Compute the result of the task.
     *
     * @param theConnection the index connection being acting on
     * @return the result of the task
     * @throws Exception if there is a problem running the task
     */
    T compute(IndexConnection theConnection) throws Exception;

}
