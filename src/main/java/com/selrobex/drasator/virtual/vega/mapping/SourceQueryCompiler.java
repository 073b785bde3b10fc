/*
 * Turns a child triples map's source RelNode into a RelQuery and merges in the parent logical
 * table of each referencing object map. For each one it records the term map that produces the
 * parent subject in terms of the merged query. The constructor wraps the child plan and sets a
 * field resolver over the child's columns. compile then replaces mCompiledQuery and, on the
 * relational path, mFieldResolver, for each referencing map in turn. The getters return that
 * state, so they show compile's effect only after it has run. A referencing map is merged by
 * equating bound variables between conjunctive queries when an inner join will do and both sides
 * are conjunctive, or otherwise by an explicit Calcite join.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelNodeToRelQuery;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.calcite.RelSqlParser;
import com.drasator.stark.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Compiles a source query potentially merging it with queries from parents.
 *
 */
public class SourceQueryCompiler {

    /**
     * Variable key for the parent subject, kept below the join variables, which are numbered 0
     * upward.
     */
    private static final int PARENT_VARIABLE = -1;

    private final RelBuilderContext mRelBldCtx;

    private final RelNode mChildRelNode;

    private final RelNodeToRelQuery mChildWrapper;

    /**
     * Compiled parent-subject term maps, keyed by the referencing term map's name.
     */
    private final Map<Resource, PrimitiveTermMap> mCompiledRefObjectMaps = new HashMap<>();

    private RelQuery mCompiledQuery;

    private Function<String, FieldRef> mFieldResolver;

    public SourceQueryCompiler(RelBuilderContext theRelBldCtx, final RelNode theChildRelNode) {
        mRelBldCtx = theRelBldCtx;
        mChildRelNode = theChildRelNode;
        mChildWrapper = new RelNodeToRelQuery(mRelBldCtx);
        theChildRelNode.accept(mChildWrapper);
        mCompiledQuery = mChildWrapper.buildQuery();
        // Parses names and resolves them against the child wrapper. Errors list the child row's
        // field names.
        mFieldResolver = (fieldName) -> resolveFieldWithErrorHandling(mChildWrapper::resolveField, mChildRelNode.getRowType(), fieldName);
    }

    /**
     * Uses the context's parser config, so a quoted or dotted name yields its name parts. An
     * expression such as a+1 is rejected as not an identifier.
     */
    SqlIdentifier parseField(String fieldName) {
        try {
            SqlNode n = SqlParser.create(fieldName, mRelBldCtx.getConfig().getParserConfig()).parseExpression();
            if (n.getKind() == SqlKind.IDENTIFIER) {
                return (SqlIdentifier) n;
            } else {
                throw new IllegalArgumentException("Identifier expected, " + n);
            }
        }
        catch (SqlParseException e) {
            // A parse failure caused by a reserved word gets a dedicated message that mentions the
            // configured quoting.
            if (RelSqlParser.looksLikeReservedWordException(e.getMessage())) {
                throw new IllegalArgumentException(
                        RelSqlParser.getReservedFieldNameError(
                                fieldName,
                                mRelBldCtx.getConfig().getParserConfig().quoting()));
            }
            throw new IllegalArgumentException("Unable to parse field " + fieldName);
        }
    }

    /**
     * Rethrows any IllegalArgumentException with the row's fields appended, for example "...;
     * input fields are: [ID, NAME]".
     */
    FieldRef resolveFieldWithErrorHandling(Function<List<String>, FieldRef> resolver, RelDataType rowType, String fieldString) {
        try {
            return resolver.apply(parseField(fieldString).names);
        } catch (IllegalArgumentException fieldNotFoundEx) {
            throw new IllegalArgumentException(fieldNotFoundEx.getMessage() + "; input fields are: [" + Joiner.on(", ").join(rowType.getFieldNames()) + "]");
        }
    }

    /**
     * One referencing object map as read by TriplesMapsParser, including the parent table to
     * merge.
     */
    public static class InputRefObjectMap {
        final Resource termMapName;

        final TriplesMapsParser.ParserTriplesMap parentTriplesMap;

        final TriplesMapsParser.ParserTermMap parentSubj;

        final TriplesMapsParser.LogicalTable parentTable;

        final Set<TriplesMapsParser.JoinCondition> joinConditions;

        /**
         * Permits a left join but does not force one; compile also requires a nullable join field.
         */
        final boolean allowLeftJoin;

        public InputRefObjectMap(Resource theTermMapName, TriplesMapsParser.ParserTriplesMap theParentTriplesMap, TriplesMapsParser.ParserTermMap theParentSubj, TriplesMapsParser.LogicalTable theParentTable, Set<TriplesMapsParser.JoinCondition> theJoinConditions, boolean theAllowLeftJoin) {
            termMapName = theTermMapName;
            parentTriplesMap = theParentTriplesMap;
            parentSubj = theParentSubj;
            parentTable = theParentTable;
            joinConditions = theJoinConditions;
            allowLeftJoin = theAllowLeftJoin;
        }
    }

    public Optional<Stream<String>> compile(Set<InputRefObjectMap> theRefObjectMaps) {
        for (InputRefObjectMap refObjectMap : theRefObjectMaps) {

            // Each parent table gets its own wrapper and its own resolver over the parent's
            // columns.
            RelNode parentRelNode = refObjectMap.parentTable.relNode;
            RelNodeToRelQuery parentWrapper = new RelNodeToRelQuery(mRelBldCtx);
            parentRelNode.accept(parentWrapper);
            RelQuery parentQuery = parentWrapper.buildQuery();
            Function<String, FieldRef> parentFieldResolver = fieldName ->
                    resolveFieldWithErrorHandling(parentWrapper::resolveField, parentRelNode.getRowType(), fieldName);

            Set<Pair<FieldRef, FieldRef>> parentToChildJcs;
            try {
                // Pairs are (parent field, child field). A field that cannot be resolved stops
                // compile at once and returns the message. Referencing maps merged earlier stay in
                // the compiled state.
                parentToChildJcs = refObjectMap.joinConditions
                        .stream()
                        .map(jc -> Pair.create(parentFieldResolver.apply(jc.parent), mFieldResolver.apply(jc.child)))
                        .collect(Collectors.toSet());
            }
            catch (IllegalArgumentException ex) {
                return Optional.of(Stream.of(ex.getMessage()));
            }

            if (parentToChildJcs.isEmpty()) {
                // If there are no join conditions it means we should evaluate each source separately
                mCompiledRefObjectMaps.put(refObjectMap.termMapName, refObjectMap.parentSubj.build(mFieldResolver, true));
                continue;
            } else {
                // A left join is used only when it is allowed and at least one join field on
                // either side is nullable, for example a nullable foreign key column in the child.
                boolean useLeftJoin = refObjectMap.allowLeftJoin && parentToChildJcs.stream().anyMatch(p -> p.first.getType().isNullable() || p.second.getType().isNullable());

                // Conjunctive path: every join condition gets a temporary variable bound to the
                // child column in the child query and to the parent column in the parent query, so
                // that joinToCq equates them.
                if (!useLeftJoin && mCompiledQuery instanceof ConjunctiveQuery && parentQuery instanceof ConjunctiveQuery) {
                    // The numbering restarts at 0 for each referencing map. This is only possible
                    // because clearBindings removes the previous map's variables after its join.
                    int tmpVarNum = 0;
                    for (Pair<FieldRef, FieldRef> jc : parentToChildJcs) {
                        final int newVar = tmpVarNum++;
                        mCompiledQuery = mCompiledQuery.bind(newVar, new ColumnTermMap(jc.second), false, null)
                                .orElseThrow(IllegalStateException::new);
                        parentQuery = parentQuery.bind(newVar, new ColumnTermMap(jc.first), false, null)
                                .get();
                    }

                    // Validate the parent subject first (so that we can catch any errors before merging with child)
                    Stream<String> validationFailures = refObjectMap.parentSubj.validate(parentFieldResolver, true);
                    // Parent subject errors are returned before anything is merged into the child
                    // query.
                    List<String> validationFailuresList = validationFailures.collect(Collectors.toList());
                    if (!validationFailuresList.isEmpty()) {
                        return Optional.of(validationFailuresList.stream());
                    }

                    // Bind the parent subject to the parent variable
                    parentQuery = parentQuery.bind(PARENT_VARIABLE, refObjectMap.parentSubj.build(parentFieldResolver, true), null)
                            .orElseThrow(IllegalStateException::new);

                    // A failed join is reported with the child plan and the parent table text.
                    RelQuery joined = ((ConjunctiveQuery) mCompiledQuery).joinToCq((ConjunctiveQuery) parentQuery, false)
                            .orElseThrow(() -> new IllegalArgumentException(String.format("Failed to join %s to %s", RelOptUtil.toString(mChildRelNode), refObjectMap.parentTable.tableString)));

                    // The parent subject is read back from the PARENT_VARIABLE binding after the
                    // join, so its field refs point into the joined query.
                    mCompiledRefObjectMaps.put(refObjectMap.termMapName, (PrimitiveTermMap)joined.getRawVarBindings().get(PARENT_VARIABLE));

                    // Drops the temporary and parent bindings so that the next referencing map can
                    // reuse the same variable numbers.
                    mCompiledQuery = joined.clearBindings();
                }
                else {
                    PrimitiveTermMap parentSubj = refObjectMap.parentSubj.build(parentFieldResolver, true);
                    // Relational path: the join output lists the child fields first, so parent
                    // refs are shifted by the child's field count. With 3 child fields, parent
                    // field 1 becomes field 4 of input 0.
                    final int numFields = mCompiledQuery.getRelNode().getRowType().getFieldCount();
                    // Map the parent refs to enable conversion to a rel node based implementation
                    parentSubj = parentSubj.mapFieldRefs((fr) -> new FieldRef(0, fr.getField() + numFields, fr.getType()));
                    mCompiledRefObjectMaps.put(refObjectMap.termMapName, parentSubj);

                    // The child is pushed before the parent, which is why field(2, 0, …) addresses
                    // the child and field(2, 1, …) the parent.
                    mRelBldCtx.mRelBuilder.push(mCompiledQuery.getRelNode())
                            .push(parentQuery.getRelNode());

                    Set<RexNode> joinPredicate =
                            parentToChildJcs
                                    .stream()
                                    .map((jc) -> {
                                        RexInputRef parentField = mRelBldCtx.mRelBuilder.field(2, 1, jc.first.getField());
                                        RexInputRef childField = mRelBldCtx.mRelBuilder.field(2, 0, jc.second.getField());

                                        // Both sides are cast to a common type before comparison,
                                        // so columns of different types can still be equated.
                                        RelDataType commonType = mRelBldCtx.findCommonType(childField.getType(), parentField.getType());
                                        return mRelBldCtx.mRelBuilder.equals(mRelBldCtx.ensureType(childField, commonType), mRelBldCtx.ensureType(parentField, commonType));
                                    })
                                    .collect(Collectors.toSet());

                    RelNode joined = mRelBldCtx.mRelBuilder.join(useLeftJoin ? JoinRelType.LEFT : JoinRelType.INNER, joinPredicate)
                            .build();

                    // The previous query's variable info is kept for the joined plan.
                    mCompiledQuery = new SimpleRelQuery(mRelBldCtx, joined, mCompiledQuery.getVarInfo());
                    // Later names are resolved against the joined row, using only the last name
                    // part and a case-sensitive lookup.
                    mFieldResolver = fieldName ->
                        resolveFieldWithErrorHandling(name -> FieldRef.of0(mCompiledQuery.getRelNode().getRowType().getField(Iterables.getLast(name), true, false)), mCompiledQuery.getRelNode().getRowType(), fieldName);
                }
            }

            assert mCompiledQuery.getRelNode() != null;
        }

        // Empty means every referencing map was merged without errors.
        return Optional.empty();
    }

    public Map<Resource, PrimitiveTermMap> getCompiledRefObjectMaps() {
        // The map compile fills as it runs; returned without copying.
        return mCompiledRefObjectMaps;
    }

    public RelQuery getCompiledQuery() {
        return mCompiledQuery;
    }

    public Function<String, FieldRef> getFieldResolver() {
        return mFieldResolver;
    }
}
