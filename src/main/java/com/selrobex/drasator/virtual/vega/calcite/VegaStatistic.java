/*
 * Supplies Calcite's planner with table statistics: row count and unique keys, plus a primary key
 * and foreign keys that are exposed only through getters of their own. Collations and referential
 * constraints are always empty and the distribution is Calcite's default. The static factory fills
 * an instance from JDBC table metadata.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelReferentialConstraint;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VegaStatistic implements Statistic {
    private static final Logger LOGGER = LoggerFactory.getLogger(VegaStatistic.class);
    /**
     * The row count is boxed and returned exactly as supplied, including null.
     */
    private final Double mFinalRowCount;
    private final List<ImmutableBitSet> mUniqueColBitSets;
    private final ImmutableBitSet mPrimaryKey;
    private final Collection<ForeignKey> mForeignKeys;

    public VegaStatistic(Double finalRowCount, List<ImmutableBitSet> uniqueColBitSets,
                         ImmutableBitSet primaryKey, Collection<ForeignKey> foreignKeys) {
        mFinalRowCount = finalRowCount;
        mUniqueColBitSets = uniqueColBitSets;
        mPrimaryKey = primaryKey;
        mForeignKeys = foreignKeys;
    }

    @Override
    public Double getRowCount() {
        return mFinalRowCount;
    }

    @Override
    public boolean isKey(ImmutableBitSet columns) {
        // A column set is a key if it contains any known unique key, since a superset of a unique
        // set is also unique. With keys {0} and {1,2}, the columns {1,2,3} give true and {2,3}
        // give false. An empty key list always gives false, and the list must not be null.
        for (ImmutableBitSet key : mUniqueColBitSets) {
            if (columns.contains(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ImmutableBitSet> getKeys() {
        return mUniqueColBitSets;
    }

    @Override
    public List<RelCollation> getCollations() {
        return Collections.emptyList();
    }

    @Override
    public RelDistribution getDistribution() {
        return RelDistributionTraitDef.INSTANCE.getDefault();
    }

    /**
     * The primary key and foreign keys are read only through these getters, because
     * getReferentialConstraints reports none.
     */
    public ImmutableBitSet getPrimaryKey() {
        return mPrimaryKey;
    }

    public Collection<ForeignKey> getForeignKeys() {
        return mForeignKeys;
    }

    @Override
    public List<RelReferentialConstraint> getReferentialConstraints() {
        return Collections.emptyList();
    }

    /**
     * Each metadata value is passed straight into the constructor, and the getters return it as
     * is.
     */
    static VegaStatistic of(JdbcTableMetadata tableMetadata) {
        return new VegaStatistic(tableMetadata.getRowCount(), tableMetadata.getUniqueColBitSets(),
                tableMetadata.getPrimaryKey(), tableMetadata.getForeignKeys());
    }
}
