/*
 * Estimates distinct-value counts for sets of table columns from JDBC index metadata, alongside
 * the table's row count and unique column sets. Each index is stored as a branch in a prefix tree
 * keyed by column ordinal, so indexes that share leading columns share nodes. distinctValues tries
 * each ordering of the requested columns against that tree and averages the positive cardinalities
 * found at the matching node. Results are memoized per column set in a bounded cache.
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.util.ImmutableBitSet;
import org.apache.commons.collections4.iterators.PermutationIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcTableIndexInfo {
	private static final Logger LOGGER = LoggerFactory.getLogger(JdbcTableIndexInfo.class);
	/**
	 * Built without indexes, so distinctValues always answers UNKNOWN for this instance.
	 */
	public static final JdbcTableIndexInfo EMPTY = new JdbcTableIndexInfo(null, Collections.emptySet());
	private static final int MAX_CACHE_SIZE = 1024;
	private final IndexedColumnsTree mIndexedColumnTree;
	private final Collection<JdbcIndex> mJdbcIndexes;
	private Collection<Set<String>> mUniqueColumns;
	/**
	 * Stores UNKNOWN results as well as estimates, so a failed lookup is not repeated until
	 * size-based eviction at 1024 entries drops it.
	 */
	private final Cache<ImmutableBitSet, Cardinality> mCache;
	private Double mRowCount;

	public JdbcTableIndexInfo(Double theRowCount, Collection<Set<String>> theUniqueColumns, Collection<JdbcIndex> theIndexes) {
		setRowCount(theRowCount);
		this.mJdbcIndexes = theIndexes;
		this.mIndexedColumnTree = new IndexedColumnsTree(theIndexes);
		this.mUniqueColumns = theUniqueColumns;
		this.mCache = Caffeine.newBuilder()
		                      .maximumSize(MAX_CACHE_SIZE)
		                      .build();
	}

	/**
	 * Leaves both tree and cache null; distinctValues checks the tree first, so it never reaches
	 * the null cache.
	 */
	public JdbcTableIndexInfo(Double theRowCount, Collection<Set<String>> theUniqueColumns) {
		setRowCount(theRowCount);
		this.mUniqueColumns = theUniqueColumns;
		this.mJdbcIndexes = Collections.emptyList();
		this.mIndexedColumnTree = null;
		this.mCache = null;
	}

	public Collection<Set<String>> getUniqueColumns() {
		return this.mUniqueColumns;
	}

	public void setUniqueColumns(Collection<Set<String>> theUniqueColumns) {
		this.mUniqueColumns = theUniqueColumns;
	}

	public Double getRowCount() {
		return mRowCount;
	}

	public void setRowCount(Double theRowCount) {
		// NaN is folded into null so callers have only one "unknown" form to test.
		this.mRowCount = (theRowCount == null || theRowCount.isNaN()) ? null : theRowCount;
	}

	public Cardinality distinctValues(ImmutableBitSet theColumns) {
		if (this.mIndexedColumnTree == null) {
			return Cardinality.UNKNOWN;
		}

		final Cardinality aRet = mCache != null ? mCache.getIfPresent(theColumns) : null;
		if (aRet != null) {
			return aRet;
		}

		Collection<JdbcIndexColumn> aColumns = Collections.emptyList();

		// try every column order until one matches a path in the index tree
		final PermutationIterator<Integer> aPermutations = new PermutationIterator<>(theColumns.asList());
		// Stops at the first ordering that reaches a tree node. For columns {2,5} and an index on
		// (5,2,7), [2,5] finds no root child 2, then [5,2] reaches the depth-two node. n columns
		// can cost up to n! lookups.
		while (aPermutations.hasNext() && aColumns.isEmpty()) {
			aColumns = this.mIndexedColumnTree.getColumns(aPermutations.next());
		}

		Cardinality aColumnCardinality = Cardinality.UNKNOWN;
		if (!aColumns.isEmpty()) {
			// Zero or negative cardinalities are dropped before averaging: entries 10, 0 and 30
			// give 20. If none are positive, the result is 0.
			double estimate = aColumns.stream()
			                          .mapToDouble(JdbcIndexColumn::getCardinality)
			                          .filter(d -> d > 0)
			                          .average()
			                          .orElse(0d);
			// A zero estimate means no usable statistic, so it is reported as UNKNOWN rather than
			// as zero distinct values.
			aColumnCardinality = estimate == 0.0 ? Cardinality.UNKNOWN : Cardinality.of(estimate, Accuracy.PROBABLY_ACCURATE);
		}

		this.mCache.put(theColumns, aColumnCardinality);
		return aColumnCardinality;
	}

	public Collection<JdbcIndex> getIndexes() {
		return this.mJdbcIndexes;
	}

	private static class IndexedColumnsTree {

		private final IndexTreeNode mRoot;

		/**
		 * An index whose columns cannot be read is logged and skipped, so the tree is still built
		 * from the remaining indexes.
		 */
		private IndexedColumnsTree(Collection<JdbcIndex> theIndexes) {
			this.mRoot = new IndexTreeNode();
			theIndexes.forEach(index -> {
				try {
					addIndexedColumns(index.getIndexedColumns());
				} catch (Exception theException) {
					LOGGER.warn(theException.toString());
				}
			});
		}

		private void addIndexedColumns(List<JdbcIndexColumn> theIndexedColumns) {
			IndexTreeNode currentNode = this.mRoot;
			int height = 0;
			// Build branch
			for (JdbcIndexColumn column : theIndexedColumns) {
				// With assertions on, each column's ordinal position must equal its depth in the
				// branch, counting from zero in list order.
				assert column.getOrdinalPosition() == height++;
				// Descends one level per column, so an index on (a,b) ends at the node reached by
				// path a then b.
				currentNode = currentNode.addChild(column.getColumn(), column);
			}
		}

		private Collection<JdbcIndexColumn> getColumns(Iterable<Integer> theColumns) {
			IndexTreeNode currentNode = this.mRoot;
			for (Integer aColumn : theColumns) {
				currentNode = currentNode.getChild(aColumn);
				if (currentNode == null) {
					return Collections.emptyList();
				}
			}
			// Holds the column entries of every index whose leading columns follow this exact
			// path, one per index at this depth.
			return currentNode.getIndexedColumns();
		}

		private static class IndexTreeNode {

			private final Map<Integer, IndexTreeNode> mChildren;
			private final Collection<JdbcIndexColumn> mIndexedColumns;

			public IndexTreeNode() {
				this.mChildren = new HashMap<>();
				this.mIndexedColumns = new HashSet<>();
			}

			public IndexTreeNode(JdbcIndexColumn theIndexedColumn) {
				this();
				this.mIndexedColumns.add(theIndexedColumn);
			}

			public boolean addIndexedColumn(JdbcIndexColumn theIndexedColumn) {
				return this.mIndexedColumns.add(theIndexedColumn);
			}

			public Collection<JdbcIndexColumn> getIndexedColumns() {
				return this.mIndexedColumns;
			}

			/**
			 * A shared prefix reuses the existing child and adds this index's column to it, which
			 * merges statistics from indexes with the same leading columns.
			 */
			public IndexTreeNode addChild(int key, JdbcIndexColumn theIndexedColumn) {
				IndexTreeNode child = this.mChildren.get(key);
				if (child == null) {
					this.mChildren.put(key, new IndexTreeNode(theIndexedColumn));
					return this.mChildren.get(key);
				} else {
					child.addIndexedColumn(theIndexedColumn);
					return child;
				}
			}

			public IndexTreeNode getChild(int key) {
				return this.mChildren.get(key);
			}
		}
	}

}
