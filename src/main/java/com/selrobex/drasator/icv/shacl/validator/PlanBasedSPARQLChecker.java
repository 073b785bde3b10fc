package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Checks sh:sparql constraints against a single focus node.
 *
 */
class PlanBasedSPARQLChecker implements SPARQLChecker, AutoCloseable {

    /**
     * List of allowed services
     */
    private static final Set<Value> ALLOWED_SERVICES = Set.of(Values.iri("urn:queue"));

    /**
     * id of the variable used for the $this
     */
    private final int mFocusVar;

    /**
     * id of the variable used to indicate the "path" part of the validation report.
     */
    private final int mPathVar;
    /**
     * id of the variable used to indicate the "value" part of the validation report.
     */
    private final int mValueVar;
    /**
     * used to convert IDs to values
     */
    private final MappingDictionary mMappings;
    /**
     * table used for fast look up
     */
    private final SolutionTable mLookupTable;
    /**
     * solution to pass as arguments to the lookup table
     */
    private final Solution mLookupSolution;
    /**
     * non-null when the query requires unsupported constructs
     */
    private String mUnsupported;
    /**
     * execution context used to create the lookup table, to be closed after validation.
     */
    private final ExecutionContext mExecContext;

    /**
     * Create a new SPARQL constraint checker for a particular shape.
     * Unsupported SPARQL fragments are reported through {@link #isUnsupported()}.
     *
     * @param theContext execution context to obtain a join table out of the shape constraint.
     */
    PlanBasedSPARQLChecker(ExecutionContext theContext) {
        PlanVarInfo aVarInfo = theContext.getPlan().getVarInfo();
        PlanNode aRoot = theContext.getPlan().getNode();

        // Ids of $this, $value and $path are looked up by name; valueOf treats a negative id as a
        // variable the query does not use, so path and value may be absent.
        mFocusVar = aVarInfo.getVarId("this");
        mValueVar = aVarInfo.getVarId("value");
        mPathVar = aVarInfo.getVarId("path");

        // Must run after the variable ids are set, since the visitor compares against them, and
        // before the table is built, since mUnsupported decides which table is used.
        assertSupportedSPARQL(aRoot, aVarInfo);
        mExecContext = theContext;
        mMappings = theContext.getMappings();

        // table and solution used to match many focus nodes
        mLookupSolution = theContext.getSolutionFactory().variables(Collections.singleton(mFocusVar)).newSolution();
        // no lookup table is built for unsupported queries
        if (mUnsupported != null) {
            // An empty table makes validate report no violations for unsupported queries, and
            // close still works.
            mLookupTable = SolutionTables.empty();
        } else {
            // $this is the only variable substituted per lookup; every other variable stays free
            // in the plan.
            mLookupTable = new VariableReplacementSolutionTable(aRoot, theContext, new int[]{mFocusVar})
                    .replaceJoinKeysBySubstitution()
                    .applyRewritings(true);
        }
    }

    /**
     * Records a message in {@link #mUnsupported} for unsupported SPARQL features
     *
     * @param theSPARQL the constraint query plan
     * @param theVarInfo variable names of the plan
     */
    private void assertSupportedSPARQL(PlanNode theSPARQL, PlanVarInfo theVarInfo) {

        // Each unsupported construct overwrites the message, so only the last one found is kept.
        theSPARQL.accept(new BasePlanNodeVisitor() {

            @Override
            public void visit(MinusPlanNode theNode) {
                // Children of MINUS are not visited, since the query is already rejected.
                mUnsupported = "MINUS is not allowed in SPARQL constraints";
            }

            @Override
            public void visit(ServicePlanNode theNode) {
                QueryTerm srv = theNode.getQuery().serviceTerm();
                // A variable service term cannot be matched against the allowed set, so it is
                // rejected; getValue is only reached for constant terms.
                if (srv.isVariable() || !ALLOWED_SERVICES.contains(srv.getValue().value())) {
                    mUnsupported = "SERVICE is not allowed in SPARQL constraints";
                }
            }

            @Override
            public void visit(ValuesPlanNode theNode) {
                mUnsupported = "VALUES is not allowed in SPARQL constraints";
            }

            @Override
            public void visit(ProjectionPlanNode theNode) {
                // check that $this is in the projected variables
                for (int aVar : theNode.getProjection().getProjectedVariables()) {
                    // Only when $this is projected does the visit go into the argument, so every
                    // nested SELECT must project $this too.
                    if (aVar == mFocusVar) {
                        // $this is projected
                        // check the nested projection nodes
                        theNode.getArg().accept(this);
                        // Returning here keeps a later message from being recorded for this
                        // projection.
                        return;
                    }
                }
                // $this is not projected
                mUnsupported = "Variable $this must appear in all SELECT clauses";
            }

            @Override
            public void visit(BindPlanNode theNode) {
                for (int bindVar : theNode.getBindings().keySet()) {
                    if (bindVar == mFocusVar || bindVar == mValueVar) {
                        // Binding $this or $value would override the substituted focus node or the
                        // reported value; only the first such binding is named.
                        mUnsupported = "Variable ?" + theVarInfo.getName(bindVar) + " is not allowed in BIND expressions in SPARQL constraints";
                        return;
                    }
                }
                // Children are visited only when no binding is rejected.
                super.visit(theNode);
            }
        });
    }


    /**
     * Calls must not overlap, because they share the single mLookupSolution.
     */
    @Override
    public void validate(Constant theThis, BiConsumer<Value, Value> theViolationsConsumer) {
        long aFocusId = theThis.getIndex();
        // A non-positive index means the constant carries no dictionary id, so the id is looked up
        // from its value.
        aFocusId = aFocusId > 0 ? aFocusId : mMappings.getID(theThis.getValue().value());
        mLookupSolution.set(mFocusVar, aFocusId);
        // The iterator is closed even if the consumer throws.
        try (CloseableIterator<Solution> aSolutions = mLookupTable.compatibleWith(mLookupSolution)) {
            while (aSolutions.hasNext()) {
                Solution aViolation = aSolutions.next();
                // Each solution is one violation, with path and value null when the query leaves
                // them out.
                theViolationsConsumer.accept(valueOf(aViolation, mPathVar), valueOf(aViolation, mValueVar));
            }
        }
    }

    private Value valueOf(Solution theSolution, int theVar) {
        if (theVar < 0) return null; // variable not used in the query
        long aId = theSolution.get(theVar);
        // A wildcard id gives null, like an unused variable; any other id goes through
        // the dictionary.
        return ID.isWildcard(aId) ? null : mMappings.getValue(aId);
    }

    @Override
    public String isUnsupported() {
        return mUnsupported;
    }

    @Override
    public void close() {
        // The table is closed before the context it was built from.
        mLookupTable.close();
        mExecContext.close();
    }
}
