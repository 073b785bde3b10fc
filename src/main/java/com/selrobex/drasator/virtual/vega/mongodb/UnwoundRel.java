package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Pair;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The rows of a MongoDB collection with some of its arrays unwound (one row per element, as
 * MongoDB's $unwind makes them): each column reads one path of the document. It is the leaf of the
 * relational plans of MongoDB virtual graphs.
 */
public class UnwoundRel extends AbstractRelNode {

    public final RelDataTypeFactory typeFactory;

    private final String mCollectionName;

    private final double mRowCount;

    private final ImmutableSet<PathRef> mUnwoundArrays;

    private final ImmutableSet<Set<PathRef>> mKeys;

    private final ImmutableList<Pair<PathRef, String>> mProjection;

    /**
     * @param theRowCount the estimated number of rows
     * @param theUnwoundArrays the array paths unwound
     * @param theKeys the sets of paths whose values identify a row
     * @param theProjection each column's path and name
     */
    public UnwoundRel(final RelOptCluster theCluster, final RelDataTypeFactory theTypeFactory, final String theCollectionName,
                      final double theRowCount, final Set<PathRef> theUnwoundArrays, final Set<Set<PathRef>> theKeys,
                      final List<Pair<PathRef, String>> theProjection) {
        super(theCluster, RelTraitSet.createEmpty());
        typeFactory = theTypeFactory;
        mCollectionName = theCollectionName;
        mRowCount = theRowCount;
        mUnwoundArrays = ImmutableSet.copyOf(new TreeSet<>(theUnwoundArrays));
        mKeys = ImmutableSet.copyOf(theKeys);
        mProjection = ImmutableList.copyOf(theProjection);
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public Double getRowCount() {
        return mRowCount;
    }

    public ImmutableSet<PathRef> getUnwoundArrays() {
        return mUnwoundArrays;
    }

    public ImmutableSet<Set<PathRef>> getKeys() {
        return mKeys;
    }

    public ImmutableList<Pair<PathRef, String>> getProjection() {
        return mProjection;
    }

    @Override
    protected RelDataType deriveRowType() {
        final RelDataTypeFactory.Builder aBuilder = typeFactory.builder();
        mProjection.forEach(p -> aBuilder.add(p.second, p.first.getType()));
        return aBuilder.uniquify().build();
    }

    @Override
    public double estimateRowCount(final RelMetadataQuery theMetadataQuery) {
        return mRowCount;
    }

    @Override
    public RelWriter explainTerms(final RelWriter theWriter) {
        return super.explainTerms(theWriter)
                    .item("collection", mCollectionName)
                    .item("unwound", mUnwoundArrays)
                    .item("projection", mProjection);
    }
}
