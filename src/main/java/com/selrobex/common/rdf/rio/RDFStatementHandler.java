/*
 * Per-consumer sink for batches of parsed statements: handleStatements is called for each batch
 * and finish once at the end, with the factory making one handler per consumer thread.
 */
package com.selrobex.common.rdf.rio;

/**
 * Receives the batches of statements parsed by an {@link RDFStreamProcessor}; each consumer thread has its own.
 */
public interface RDFStatementHandler {

    /**
     * Handles a batch; the list is reused once this returns.
     */
    void handleStatements(RDFStatementList theStatements) throws Exception;

    /**
     * Called once all the statements were handled.
     */
    void finish() throws Exception;

    /**
     * Creates the handler of each consumer.
     */
    interface Factory {
        RDFStatementHandler create();
    }
}
