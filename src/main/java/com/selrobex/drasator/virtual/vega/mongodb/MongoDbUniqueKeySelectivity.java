package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.json.PathElement;

import java.util.List;
import java.util.Optional;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A selectivity metadata handler that is aware of PathElement._ID columns
 */
public class MongoDbUniqueKeySelectivity implements MetadataHandler<BuiltInMetadata.Selectivity> {

    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.SELECTIVITY.method, new MongoDbUniqueKeySelectivity());

    @Override
    public MetadataDef<BuiltInMetadata.Selectivity> getDef() {
        return BuiltInMetadata.Selectivity.DEF;
    }

    /**
     * Estimates selectivity of applying a predicate on UnwoundRel
     * The estimation algorithm works as follows:
     *
     * First, it determines if the predicate is a column equals constraint,
     * and if the column is unique, the selectivity is simply 1.0 / row count.
     * If the equals constraint is applied to the PathElement._ID field, the
     * selectivity is twice the number of unwound arrays divided by the row count.
     *
     * Otherwise it relies on Calcite's default algorithm provided by
     * {@link org.apache.calcite.rel.metadata.RelMdUtil#guessSelectivity(RexNode)}
     *
     * @return estimated selectivity
     */
    public Double getSelectivity(UnwoundRel rel, RelMetadataQuery mq, RexNode predicate) {
        // Splits the predicate at AND. The first equality conjunct that yields an estimate decides
        // the result, and later conjuncts are ignored.
        List<RexNode> constraints = RelOptUtil.conjunctions(predicate);
        for (RexNode aConstraint : constraints) {
            if (aConstraint.isA(SqlKind.EQUALS)) {
                List<RexNode> args = ((RexCall) aConstraint).getOperands();
                // Takes the first input ref and the first literal whatever their order, so both "x
                // = 5" and "5 = x" match. An equality between two columns never matches.
                Optional<RexInputRef> fr = args.stream().filter(n -> n instanceof RexInputRef).findFirst()
                        .map(n -> (RexInputRef) n);
                Optional<RexLiteral> val = args.stream().filter(n -> n instanceof RexLiteral).findFirst()
                        .map(n -> (RexLiteral) n);
                if (fr.isPresent() && val.isPresent()) {
                    // Example: a unique column on a rel of 200 rows gives 1.0 / 200 = 0.005.
                    if (RelMdUtil.areColumnsDefinitelyUnique(mq, rel, ImmutableBitSet.of(fr.get().getIndex()))) {
                        return 1.0 / rel.getRowCount();
                    } else {
                        PathRef constrainedField = rel.getProjection().get(fr.get().getIndex()).first();
                        // Only a top-level _id matches, meaning a path of exactly one element. A
                        // nested _id falls through.
                        if (constrainedField.getPath().equals(ImmutableList.of(PathElement._ID))) {
                            // An _id constraint is estimated from the number of unwound arrays
                            return ((double) 2 * rel.getUnwoundArrays().size()) / rel.getRowCount();
                        }
                    }
                }
            }
        }
        // Reached when no conjunct produced an estimate. The guess covers the whole predicate, not
        // just the unmatched conjuncts.
        return RelMdUtil.guessSelectivity(predicate);
    }
}
