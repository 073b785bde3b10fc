/*
 * Turns a SPARQL grouping with aggregates into a Calcite aggregate over the input relation. The
 * constructor derives the ordered, duplicate-free list of fields behind the grouped variables, and
 * remaps those variables to the positions the fields take in the aggregate's output. translate
 * pushes the input relation, converts each aggregate into a Calcite call, and binds that
 * aggregate's variable to the next output column. It then builds the aggregate and wraps it with
 * the new bindings. Aggregate columns follow the key fields, which is why each call's index is the
 * key count plus the number of calls already made.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Translate a Group and Aggregate (and project) into a SQL aggregate.
 */
public class AggregateTranslator {

    /**
     * Only these five aggregate names translate; any other name, matched exactly and so
     * case-sensitively, raises UnsupportedTranslation.
     */
    private static final ImmutableMap<String, SqlAggFunction> AGG_TO_SQL =
            ImmutableMap.<String, SqlAggFunction> builder().put("COUNT", SqlStdOperatorTable.COUNT)
                                                           .put("SUM", SqlStdOperatorTable.SUM)
                                                           .put("MIN", SqlStdOperatorTable.MIN)
                                                           .put("MAX", SqlStdOperatorTable.MAX)
                                                           .put("AVG", SqlStdOperatorTable.AVG)
                                                           .build();

    private final RelBuilderContext mRelBldCtx;

    // Variables we're grouping on.
    private final ImmutableSet<Integer> groupVars;

    // Mapping from variable to the aggregate expression it's bound to.
    private final ImmutableMap<Integer, Aggregate> aggregates;

    // The query argument.
    private final RelQuery arg;

    /**
     * The distinct fields behind all grouped variables, in first-seen order; they form the group
     * key and the first output columns.
     */
    private final ImmutableList<FieldRef> mKeyFields;

    // Resulting bindings from this RelQuery. This initially contains only the
    // variables we're grouping on, but we subsequently add all the new variables
    // found in the aggregates.
    private Map<Integer, TermMap> mNewBindingsMap;

    // SQL aggregate calls
    private List<RelBuilder.AggCall> aSqlAggregates = new ArrayList<>();

    public AggregateTranslator(RelBuilderContext theRelBldCtx,
                               ImmutableSet<Integer> theGroupVars,
                               ImmutableMap<Integer, Aggregate> theAggregates,
                               RelQuery theArg) {
        mRelBldCtx = theRelBldCtx;
        groupVars = theGroupVars;
        aggregates = theAggregates;
        arg = theArg;

        // A variable backed by two fields contributes both, and a field shared by two variables
        // appears once. For example, ?a on field 3 and ?b on fields 3 and 5 give key fields [3,
        // 5]. newFieldPositions then maps 3→0 and 5→1, the grouped term maps are rewritten to
        // those positions, and ungrouped variables are dropped from the bindings.
        mKeyFields = groupVars.stream()
                              .map(arg.getVarBindings()::get)
                              .flatMap(tm -> tm.getFieldRefs().stream())
                              .collect(Collectors.collectingAndThen(Collector.<FieldRef, LinkedHashSet<FieldRef>>of(LinkedHashSet::new,
                                                                                 HashSet::add,
                                                                                 Functional.throwingCombiner()),
                                                                    ImmutableList::copyOf));

        // New positions of field after the projection is created.
        Map<Integer, Integer> newFieldPositions = IntStream.range(0, mKeyFields.size())
                                                           .boxed()
                                                           .collect(Collectors.toMap(Functional.compose(FieldRef::getField, mKeyFields::get),
                                                                                     Function.identity()));

        // Strip out any non-grouped variables from the input.
        mNewBindingsMap = new HashMap<Integer, TermMap>(Maps.filterKeys(Maps.transformValues(arg.getVarBindings(),
                                                                                             TermMap.liftOverFieldRefs(FieldRef.liftOverField(newFieldPositions::get))::apply),
                                                                        groupVars::contains));
    }

    /**
     * Translate an aggregate for a variable into a SQL aggregate call.
     */
    private void translateIndividualAggregate(Integer var, Aggregate agg) {
        SqlAggFunction aggFunction = AGG_TO_SQL.get(agg.getName());

        if (aggFunction == null) {
            throw new UnsupportedTranslation("Cannot translate aggregate: " + agg);
        }

        List<RexNode> args;

        // A sole "*" argument, as in COUNT(*), becomes an empty argument list, which Calcite
        // treats as counting rows.
        if (agg.getArgs().size() == 1 && "*".equals(agg.getArgs().get(0).toString())) {
            args = new ArrayList<>();
        }
        else {
            // Lists.transform gives a lazy view, so the arguments are translated again each time
            // the list is read: once for type inference and again for the call.
            args = Lists.transform(agg.getArgs(), a -> ExprToRexNode.translate(mRelBldCtx, a, arg.getVarBindings()::get));
        }

        // The inferred SQL return type becomes the type of the column the variable is bound to,
        // and feeds the datatype choice.
        RelDataType returnType = aggFunction.inferReturnType(mRelBldCtx.getCluster().getTypeFactory(),
                                                             Lists.transform(args, RexNode::getType));

        // bind the variable to the field the aggregate will produce
        mNewBindingsMap.put(var, new ColumnTermMap(new FieldRef(0, mKeyFields.size() + aSqlAggregates.size(), returnType), getBindingType(agg, aggFunction, returnType)));

        // normalize the field name for the aggregate call
        String aNewFieldName = mRelBldCtx.normalizeUnquotedFieldName(mRelBldCtx.getVarName(var));

        // Arguments are distinct flag, not approximate, no filter, and the alias taken from the
        // variable's normalized name.
        RelBuilder.AggCall aggNode = mRelBldCtx.mRelBuilder.aggregateCall(aggFunction,
                                                                          agg.isDistinct(),
                                                                          false,
                                                                          null,
                                                                          aNewFieldName,
                                                                          args);

        // The order of additions fixes the column index recorded above; with two key fields, the
        // second aggregate lands at index 3.
        aSqlAggregates.add(aggNode);
    }

    /**
     * COUNT always yields xsd:integer. For a single variable argument whose term map has a
     * datatype, MIN and MAX keep that datatype. Otherwise numeric inputs are widened: AVG of
     * xsd:int gives decimal, SUM of xsd:short gives integer, and SUM of xsd:float gives double.
     * Every other case falls back to the XSD type mapped from the SQL return type.
     */
    private IRI getBindingType(Aggregate agg, SqlAggFunction aggFunction, RelDataType returnType) {
        if (aggFunction.kind == SqlKind.COUNT) {
            return Datatype.INTEGER.iri();
        }

        if (agg.getArgs().size() == 1) {
            Expression expression = agg.getArgs().get(0);
            if (expression instanceof Variable) {
                TermMap termMap = arg.getVarBindings().get(((Variable) expression).getName());
                if (termMap != null && termMap.getDataType() != null) {
                    // MAX and MIN require the type to be preserved!
                    if (aggFunction.kind == SqlKind.MAX || aggFunction.kind == SqlKind.MIN) {
                        return termMap.getDataType();
                    }

                    Datatype inputDataType = Datatype.of(termMap.getDataType());

                    switch (inputDataType) {
                    case DECIMAL:
                        return Datatype.DECIMAL.iri();
                    case DOUBLE:
                    case FLOAT:
                        return Datatype.DOUBLE.iri();
                    case INTEGER:
                    case LONG:
                    case INT:
                    case SHORT:
                    case BYTE:
                        // AVG has to produce a decimal! "SUM of INTEGER though can remain as INTEGER"
                        return aggFunction.kind == SqlKind.AVG ? Datatype.DECIMAL.iri() : Datatype.INTEGER.iri();
                    default:
                        /* unhandled, fall through */
                    }
                }
            }
        }

        return R2RMLUtils.SQL_TO_XSD_TYPES.get(returnType.getSqlTypeName());
    }

    /**
     * Translate {@link #arg} into a SQL aggregate.
     */
    public RelQuery translate() {
        // The input relation is pushed before any aggregate is translated, so it is on top of the
        // builder stack while the calls are created.
        mRelBldCtx.mRelBuilder.push(arg.getRelNode());

        // preemptively create new variable bindings for the aggregates to be translated
        aggregates.forEach(this::translateIndividualAggregate);

        // The group key uses mKeyFields in the same order the constructor used to assign new
        // positions, so the rewritten bindings line up with the output.
        mRelBldCtx.mRelBuilder.aggregate(mRelBldCtx.mRelBuilder.groupKey(mKeyFields), aSqlAggregates);

        // Aggregate variables are always assured; a grouped variable stays assured only if the
        // input already assured it.
        Set<Integer> newAssuredVars = new HashSet<>(aggregates.keySet());
        groupVars.forEach(var -> { if (arg.getAssuredVars().contains(var)) newAssuredVars.add(var); } );

        // AGGREGATE_PROJECT_MERGE lets Calcite fold a projection under the aggregate into it. The
        // input's variable positions are merged into the result's var info.
        return new SimpleRelQuery(mRelBldCtx,
                                  mRelBldCtx.applyRules(mRelBldCtx.mRelBuilder.build(),
                                                        CoreRules.AGGREGATE_PROJECT_MERGE),
                                  new RelQueryVarInfo(mNewBindingsMap, newAssuredVars).mergeVarPositions(arg.getVarInfo()));
    }

}
