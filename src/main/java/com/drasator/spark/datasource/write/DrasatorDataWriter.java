package com.drasator.spark.datasource.write;

import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.drasator.spark.utils.ConnectionUtils;
import com.drasator.spark.utils.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.io.IOException;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.connector.write.DataWriter;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.apache.spark.sql.types.StructType;

/**
 * Base class of a class which will write data out to Drasator.
 *
 */
public abstract class DrasatorDataWriter implements DataWriter<InternalRow> {

  /**
   * Shared state for one partition's writer. It owns a single connection and one open transaction.
   */
  protected final StructType schema;
  protected final Map<String, String> options;
  protected final int partitionId;
  protected final boolean truncate;
  protected final IRI ng;
  protected final Connection conn;
  protected final Adder adder;
  protected final InternalRowToRowFunction transformer;

  public DrasatorDataWriter(final StructType theSchema, final Map<String, String> theOptions,
                           final int thePartitionId, final boolean theTruncate) {
    schema = theSchema;
    options = theOptions;
    partitionId = thePartitionId;
    truncate = theTruncate;
    transformer = new InternalRowToRowFunction(theSchema, theOptions);

    final String ngString = Options.WRITE_NG_IRI.read(options);
    ng = ngString != null ? Values.iri(ngString) : null;
    conn = ConnectionUtils.connect(options);
    // The truncate and all adds run inside this one transaction, so nothing becomes visible until
    // commit().
    conn.begin();
    // Every partition writer given the truncate flag runs the removal, not just one per job (a
    // batch write clears the target on the driver and passes false). With a named graph only that
    // graph is cleared, otherwise the whole database.
    if (truncate) {
      if (ng != null) {
        conn.remove().context(ng);
      } else {
        conn.remove().all();
      }
    }
    // The adder is taken after the removal, within the same transaction.
    adder = conn.add();
  }

  @Override
  public void write(final InternalRow theInternalRow) throws IOException {
    write(transformer.apply(theInternalRow));
  }

  public abstract void write(final Row theRow) throws IOException;

  @Override
  public WriterCommitMessage commit() throws IOException {
    conn.commit();
    return new DrasatorWriterCommitMessage(partitionId);
  }

  /**
   * This depends on conn being an AbstractConnection; any other Connection fails with
   * ClassCastException.
   */
  @Override
  public void abort() throws IOException {
    ((AbstractConnection) conn).close(true);
  }

  @Override
  public void close() throws IOException {
    conn.close();
  }
}
