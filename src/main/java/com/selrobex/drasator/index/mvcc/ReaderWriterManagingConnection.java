/*
 * A connection that also closes the readers of type R and writers of type W it hands out, each
 * through its own close overload.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;

public interface ReaderWriterManagingConnection<R extends IndexReader, W extends IndexWriter> extends IndexConnection {

    void close(R reader) throws IndexException;

    void close(W writer) throws IndexException;
}
