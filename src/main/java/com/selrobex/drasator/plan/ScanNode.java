/*
 * Leaf node for a single quad pattern, holding its subject, predicate, object and context terms,
 * the index order it reads, and the estimates used during planning. The selectivity and all-graph
 * cardinality setters return a ScanNode, so callers should use the value they return. Changes to
 * the terms, the order or the sort go through ScanNodeBuilder, obtained from toBuilder.
 * getSortTypes tells which variables the scan can deliver sorted, and by which index order.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * A scan of the quads matching a pattern of subject, predicate, object and context terms, read in an index order.
 */
public interface ScanNode extends LeafNode, HasContext, BindingPlanNode {

	QueryTerm getSubject();

	QueryTerm getPredicate();

	QueryTerm getObject();

	@Override
	QueryTerm getContext();

	/**
	 * @return the index order the scan reads
	 */
	IndexOrder getOrder();

	/**
	 * @return whether subject, predicate and object are all variables
	 */
	boolean isTripleScan();

	boolean isBinaryScan();

	boolean isUnaryScan();

	boolean isContextScan();

	double getBoundObjectSelectivity();

	ScanNode setBoundObjectSelectivity(double theBoundObjectSelectivity);

	double getBoundSubjectSelectivity();

	ScanNode setBoundSubjectSelectivity(double theBoundSubjectSelectivity);

	ScanNode setAllGraphCardinality(Cardinality theCardinality);

	Cardinality getAllGraphCardinality();

	QueryDataset.Scope getScope();

	/**
	 * @return for each variable the scan can be sorted by, the index order giving that sort
	 */
	IntObjectMap<IndexOrder> getSortTypes();

	@Override
	ScanNodeBuilder toBuilder();

	@Override
	ScanNode copy();

	/**
	 * Mutable builder for a scan. Its getters let a caller read the pattern being assembled before
	 * calling build, for example to choose an index order from the terms already set.
	 */
	interface ScanNodeBuilder extends HasContextBuilder<ScanNode> {

		/**
		 * Map from a variable id to the index order that yields the scan sorted on that variable,
		 * as later returned by getSortTypes.
		 */
		ScanNodeBuilder sortTypes(IntObjectMap<IndexOrder> theSortToOrdersMap);

		ScanNodeBuilder subject(QueryTerm theTerm);

		ScanNodeBuilder predicate(QueryTerm theTerm);

		ScanNodeBuilder object(QueryTerm theTerm);

		@Override
		ScanNodeBuilder context(QueryTerm theTerm);

		ScanNodeBuilder order(IndexOrder theOrder);

		/**
		 * Sets subject, predicate and object in one call; the four-argument form below sets the
		 * context as well.
		 */
		ScanNodeBuilder bgp(QueryTerm theSubj, QueryTerm thePred, QueryTerm theObj);

		ScanNodeBuilder bgp(QueryTerm theSubj, QueryTerm thePred, QueryTerm theObj, QueryTerm theContext);

		QueryTerm getSubject();

		QueryTerm getPredicate();

		QueryTerm getObject();

		QueryTerm getContext();

		IndexOrder getOrder();

		@Override
		ScanNodeBuilder cost(double theCost);

		@Override
		ScanNodeBuilder cardinality(Cardinality theCardinality);

		ScanNodeBuilder boundObjectSelectivity(double theSelectivity);

		ScanNodeBuilder boundSubjectSelectivity(double theSelectivity);

		ScanNodeBuilder sortType(SortType theSortType);

		ScanNodeBuilder sort(int theSortKey);

		ScanNodeBuilder allGraphCardinality(Cardinality theCardinality);

		QueryDataset.Scope getScope();

		ScanNodeBuilder scope(QueryDataset.Scope theScope);
	}
}
