/*
 * Buffers rows in memory as CSV text, with a header line of field names followed by one record per
 * row. When the row count passes the buffer size, and again at commit, the buffered CSV and the
 * mapping text go to DelimitedToStatementSource. The statements it produces are added as a graph
 * to the named graph, and the buffer is then reset with a fresh header. The transaction itself is
 * committed by the superclass after the final upload.
 */
package com.drasator.spark.datasource.write;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.virtual.vega.csv.DelimitedToStatementSource;
import com.selrobex.drasator.virtual.vega.materialization.StatementSourceWithMetadata;
import com.drasator.spark.utils.Options;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.io.Files;

/**
 * Write data using {@link com.selrobex.drasator.virtual.vega.csv.DelimitedToStatementSource}
 *
 */
public class DrasatorSMSDataWriter extends DrasatorDataWriter {

  private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorSMSDataWriter.class);

	/**
	 * Holds the header plus only the rows added since the last upload.
	 */
	private final Row2CSV writer;
	private final String mappings;
	private final int batch_size;

  public DrasatorSMSDataWriter(final StructType theSchema, final Map<String, String> theOptions, final int thePartitionId, final boolean theTruncate) {
  	  super(theSchema, theOptions, thePartitionId, theTruncate);
      writer = new Row2CSV(schema);

      batch_size = Options.WRITE_BUFFER_SIZE.read(options);
      try {
		  String sms = Options.WRITE_SMS.read(options);
			// The option is either the path of an existing file, read as UTF-8, or the mapping
			// text itself in URL-encoded form, so "%20" and "+" both decode to a space.
			mappings = (new File(sms).exists()) ?
					   Files.toString(new File(sms), Charsets.UTF_8) : URLDecoder.decode(sms, StandardCharsets.UTF_8.toString());
	  } catch (IOException e) {
		  // Only the file read can throw here, and the message repeats the raw option value.
		  throw new DrasatorWriteException(String.format("Unable to read SMS file %s", Options.WRITE_SMS.read(options)), e);
	  }

  	  LOGGER.info("Loading partition {} with mappings: {}", thePartitionId, mappings);
  }

	@Override
	public void write(Row theRow) throws IOException {

		writer.add(theRow);

		// Attempt to stream out every X rows
		if (writer.rows > batch_size) {
			upload();
		}
	}

	private void upload() throws IOException {

		// Each upload parses the whole buffer, including the header that the constructor or the
		// last reset wrote, so each chunk is a complete CSV document.
		final StatementSourceWithMetadata sourceWithMetadata = DelimitedToStatementSource.from(mappings, writer.asStream(), new Properties());
		final StatementSource source = sourceWithMetadata.getStatementSource();

		// The statements are gathered into a graph in memory before they are handed to the adder.
		adder.graph(source.statements().toGraph(), ng);
		// Runs only after the add returns, so if the add throws, the buffered rows are kept.
		writer.reset();
	}

	@Override
	public WriterCommitMessage commit() throws IOException {
		// Uploads even when the buffer holds only the header.
		upload();
		return super.commit();
	}

	private static class Row2CSV {
		private final ByteArrayOutputStream out;
		private final StructType mSchema;
		private int rows = 0;

		public Row2CSV(StructType schema) {
			this.mSchema = schema;
			out = new ByteArrayOutputStream();
			// A header is written at construction and again after each reset, so the buffer always
			// starts with the field names.
			header();
		}

		private void header() {
			write(printer -> printer.printRecord((Object[]) mSchema.fieldNames()));
		}

		public void add(Row aRow) {
			write(printer -> {
				for (int i = 0; i < aRow.length(); i++) {
					final DataType dataType = mSchema.fields()[i].dataType();

					// The value's string form is parsed with Timestamp.valueOf and printed as an
					// ISO LocalDateTime, which puts a 'T' where the space separator was.
					if (DataTypes.TimestampType.acceptsType(dataType) && !aRow.isNullAt(i)) {
						Timestamp aTimestamp = Timestamp.valueOf(aRow.get(i).toString());

						LocalDateTime aLocalDateTime = aTimestamp.toLocalDateTime();

						printer.print(aLocalDateTime.toString());
					} else {
						// Other values, including null timestamps, are printed as they are through
						// CSVFormat.DEFAULT.
						printer.print(aRow.get(i));
					}
				}
				printer.println();
			});
			// Incremented only after the record has been written to the buffer.
			rows++;
		}

		public InputStream asStream() {
			// Snapshots the bytes written so far, so later writes do not change a stream that has
			// already been returned.
			return new ByteArrayInputStream(out.toByteArray());
		}

		public void reset() throws IOException {
			out.reset();
			rows = 0;
			header();
		}

		/**
		 * A new printer is opened for every record. Closing it also closes the
		 * ByteArrayOutputStream, which has no effect, so writing can continue. IOException is
		 * rethrown as DrasatorWriteException.
		 */
		private void write(CheckedConsumer<CSVPrinter> row) {
			// A new UTF-8 writer and printer wrap the shared byte stream on each call; the flush
			// moves the encoded text into the byte stream before the printer closes.
			try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(out, Charsets.UTF_8), CSVFormat.DEFAULT)) {
				row.accept(printer);
				printer.flush();
			} catch (IOException e) {
				throw new DrasatorWriteException("Error while transforming data into CSV", e);
			}
		}

		/**
		 * Lets the CSV-printing lambdas throw IOException, which write() converts.
		 */
		@FunctionalInterface
		private interface CheckedConsumer<T> {
			void accept(T t) throws IOException;
		}
	}
}
