/*
 * Turns entity-resolution result rows into RDF statements and loads them in batches into the named
 * graph held by the parent writer. write either adds metadata statements, when the schema has the
 * metadata column, or, for a cluster row, links each distinct entity to one match IRI for the
 * cluster and can add a score node for each pair. Statements pile up in cache until the row
 * counter passes the buffer size, and then upload sends and clears them. commit uploads what is
 * left before the parent commit, so batches under the threshold still reach the database.
 */
package com.drasator.spark.entityresolution;

import com.drasator.spark.datasource.write.DrasatorDataWriter;
import com.drasator.spark.utils.ERUtils;
import com.drasator.spark.utils.LoaderUtils;
import com.drasator.spark.utils.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

import scala.collection.mutable.WrappedArray;

/**
 * 
 * This class isn't part of the Spark DataSource API.
 *
 *         This class is modeled on DrasatorDataWriter and has methods for creating
 *         and processing entity resolutions. This can be used to support Spark
 *         write operations of ER results to a Drasator database
 */
public class DrasatorEROutputWriter extends DrasatorDataWriter {

	/**
	 * Buffer shared by write, upload and commit across calls; only upload empties it.
	 */
	protected final List<Statement> cache;
	/**
	 * Grows by a fixed 8 per cluster row, whatever the number of statements that row produced, so
	 * it is not an exact statement count.
	 */
	protected int rows = 0;
	/**
	 * Threshold that rows must exceed before write triggers an upload.
	 */
	protected final int batch_size;

	public DrasatorEROutputWriter(StructType schema, Map<String, String> options, int partitionId, boolean truncate) {
		super(schema, options, partitionId, truncate);
		cache = new ArrayList<Statement>();
		batch_size = Options.WRITE_BUFFER_SIZE.read(options).intValue();
	}

	@Override
	public void write(Row row) throws IOException {
		// The branch is chosen by column name alone and the row's values are never read. This
		// branch does not advance rows or upload, so these statements wait for the next upload or
		// for commit.
		if (Arrays.stream(schema.fieldNames()).anyMatch(i -> (ERUtils.ER_OUTPUT_METADATA.equals(i)))) {
			ERUtils.addMetadataTriples(cache, options);
		} else {
			// Each element is one matched pair with Entity1, Entity2 and, when scores are wanted,
			// Score.
			WrappedArray<GenericRowWithSchema> SameEntities = row.getAs(ERUtils.ER_ENTITIES);
			// Keyed by the raw entity string, so an entity that appears in several pairs gets one
			// match edge: pairs (a,b) and (b,c) give three edges, not four.
			HashSet<String> entities = new HashSet<String>();
			String clusterID = row.getAs(ERUtils.ER_CLUSTER_ID).toString();
			// All entities in one cluster share this match IRI. For example, run id r1 and cluster
			// 7 give tag:drasator:api:EntityMatch-r1-7.
			String entityMatchID = ERUtils.ER_DRASATOR_ENTITY_MATCH + "-" + options.get(Options.ER_RUN_ID.getName()) + "-"
					+ clusterID;
			// A missing option parses as false, so score nodes are off by default.
			boolean addScore = Boolean.parseBoolean(options.get(Options.ER_INCLUDE_SCORE.getName()));
			// The edge-label option overrides the default tag:drasator:api:entityMatch predicate.
			IRI edgeIRI = options.containsKey(Options.ER_EDGE_LABEL.getName())
					? Values.iri(options.get(Options.ER_EDGE_LABEL.getName()))
					: Values.iri(ERUtils.ER_DRASATOR_HAS_ENTITY_MATCH);
			// Numbers the score nodes within this cluster, giving suffixes such as -r1-7-0 and
			// -r1-7-1; the lambda needs a mutable holder because it cannot reassign a local.
			AtomicInteger count = new AtomicInteger();
			SameEntities.foreach(duplicateRow -> {
				// ensure that rows associated with the same entity aren't
				// inserted into the named graph
				IRI iri1 = getEntityIRI(duplicateRow, ERUtils.ER_ENTITY1);
				IRI iri2 = getEntityIRI(duplicateRow, ERUtils.ER_ENTITY2);
				// A pair whose two sides resolve to the same IRI adds no edge and no score node,
				// but the type statement below is still added for the cluster.
				if (!iri1.equals(iri2)) {
					if (!entities.contains(duplicateRow.getAs(ERUtils.ER_ENTITY1).toString())) {
						cache.add(Values.statement(getEntityIRI(duplicateRow, ERUtils.ER_ENTITY1), edgeIRI,
								Values.iri(entityMatchID)));
						entities.add(duplicateRow.getAs(ERUtils.ER_ENTITY1).toString());
					}
					if (!entities.contains(duplicateRow.getAs(ERUtils.ER_ENTITY2).toString())) {
						cache.add(Values.statement(getEntityIRI(duplicateRow, ERUtils.ER_ENTITY2), edgeIRI,
								Values.iri(entityMatchID)));
						entities.add(duplicateRow.getAs(ERUtils.ER_ENTITY2).toString());
					}
					if (addScore) {
						String entityMatchInfoId = ERUtils.ER_DRASATOR_ENTITY_MATCH_INFO + "-"
								+ options.get(Options.ER_RUN_ID.getName()) + "-" + clusterID + "-" + count.getAndIncrement();
						cache.add(Values.statement(Values.iri(entityMatchInfoId), RDF.TYPE,
								Values.iri(ERUtils.ER_DRASATOR_ENTITY_MATCH_INFO)));
						cache.add(Values.statement(Values.iri(entityMatchID),
								Values.iri(ERUtils.ER_DRASATOR_HAS_ENTITY_MATCH_INFO), Values.iri(entityMatchInfoId)));
						cache.add(Values.statement(Values.iri(entityMatchInfoId),
								Values.iri("tag:drasator:api:" + ERUtils.ER_SCORE),
								LoaderUtils.transform(DataTypes.DoubleType, duplicateRow.getAs(ERUtils.ER_SCORE))));
						cache.add(Values.statement(Values.iri(entityMatchInfoId),
								Values.iri("tag:drasator:api:" + ERUtils.ER_ENTITY1),
								getEntityIRI(duplicateRow, ERUtils.ER_ENTITY1)));
						cache.add(Values.statement(Values.iri(entityMatchInfoId),
								Values.iri("tag:drasator:api:" + ERUtils.ER_ENTITY2),
								getEntityIRI(duplicateRow, ERUtils.ER_ENTITY2)));
					}
				}
				// The contains check on the list keeps one type statement per cluster at the cost
				// of a linear scan over the buffer.
				Statement statement = Values.statement(Values.iri(entityMatchID), RDF.TYPE,
						Values.iri(ERUtils.ER_DRASATOR_ENTITY_MATCH));
				if (!cache.contains(statement)) {
					cache.add(statement);
				}
				// The Scala foreach needs a function that returns a value; the value is discarded.
				return cache;
			});
			// With a buffer size of 100, rows reaches 104 on the 13th cluster row, which triggers
			// the first upload.
			this.rows += 8;
			if (this.rows > this.batch_size) {
				upload();
			}
		}
	}

	private IRI getEntityIRI(GenericRowWithSchema duplicateRow, String entityName) {
		String entityIRIString = duplicateRow.getAs(entityName).toString();
		if (entityIRIString.startsWith(":")) {
			// this creates an entity IRI in line with the default graph
			return Values.iri("http://api.drasator.com/" + entityIRIString.substring(1));
		} else if (entityIRIString.startsWith("<") && entityIRIString.endsWith(">")) {
			return Values.iri(entityIRIString.substring(1, entityIRIString.length() - 1));
		} else {
			return Values.iri(entityIRIString);
		}
	}

	private void upload() {
		// adder and ng come from the parent writer.
		this.adder.graph(cache, this.ng);
		rows = 0;
		cache.clear();
	}

	@Override
	public WriterCommitMessage commit() throws IOException {
		// Final flush of whatever stayed under the threshold.
		upload();
		return super.commit();
	}

}
