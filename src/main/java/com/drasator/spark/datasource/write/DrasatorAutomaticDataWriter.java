/*
 * Turns each Spark row into RDF statements about a new subject IRI, made from the object IRI
 * option plus the partition id and a per-writer counter. Each non-null column becomes one
 * statement, and its property IRI is the property prefix option joined to the path-encoded column
 * name. When a type option is set, each subject also gets an rdf:type statement. Statements build
 * up in a list that goes to the inherited adder every few rows and once more at commit, before the
 * inherited transaction commit.
 */
package com.drasator.spark.datasource.write;

import com.drasator.spark.utils.LoaderUtils;
import com.drasator.spark.utils.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sparkproject.jetty.util.URIUtil;

public class DrasatorAutomaticDataWriter extends DrasatorDataWriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorAutomaticDataWriter.class);

	/**
	 * Numbers the subjects within this writer; partition 3 produces local names 3_1, 3_2 and so
	 * on, so subjects from different partitions of one write differ.
	 */
	private final AtomicInteger counter = new AtomicInteger(0);
	private final IRI type;
	private final List<IRI> properties;
	private final int batch_size;

	private final List<Statement> cache;
	private int rows = 0;

  public DrasatorAutomaticDataWriter(final StructType theSchema, final Map<String, String> theOptions, final int thePartitionId, final boolean theTruncate) {
	  super(theSchema, theOptions, thePartitionId, theTruncate);

		cache = new ArrayList<>();
		batch_size = Options.WRITE_BUFFER_SIZE.read(options);

		final String typeString = Options.WRITE_OBJECT_TYPE.read(options);
		type = typeString != null ? Values.iri(typeString) : null;

		// Index-aligned with the schema fields: property i is used for column i, and a column
		// named "first name" is added to the prefix as first%20name.
		properties = Stream.of(theSchema.names())
						.map(f -> Values.iri(String.format("%s%s", Options.WRITE_PROPERTY_IRI.read(options), URIUtil.encodePath(f))))
					    .collect(Collectors.toList());
  	  LOGGER.info("Loading partition {} with properties: {}", thePartitionId, properties);
	}

	@Override
	public void write(final Row theRow) throws IOException {

		// The counter is incremented before use, so the first row's subject ends in _1.
		final IRI subject = Values.iri(Options.WRITE_OBJECT_IRI.read(options), String.format("%s_%s", partitionId, counter.incrementAndGet()));


		if (type != null) {
			cache.add(Values.statement(subject, RDF.TYPE, type));
		}


		for (int i = 0; i < schema.size(); i++) {
			final DataType dataType = schema.fields()[i].dataType();
			// Null cells produce no statement at all.
			if (theRow.get(i) != null) {
			  final Literal value = LoaderUtils.transform(dataType, theRow.get(i));
				cache.add(Values.statement(subject, properties.get(i), value));
			}
		}

		// Upload every X rows
		if (rows++ > batch_size) {
			upload();
		}
	}

	private void upload() {
		adder.graph(cache, ng);
		// Resetting the row count here restarts the batch count after both threshold uploads and
		// the commit upload.
		rows = 0;
		cache.clear();
	}

	@Override
	public WriterCommitMessage commit() throws IOException {
		// Sends whatever rows remain before the superclass commits the transaction, even when the
		// cache is empty.
		upload();
		return super.commit();
	}

}
