/*
 * Renders an operator tree as indented text by visiting each operator and appending to one shared
 * builder. Each visit usually writes one line at the current indent and then visits child
 * operators two spaces deeper. The depth is kept in mIndent, which the helpers raise before
 * visiting children and lower again afterwards, so sibling operators line up. The builder only
 * grows across calls, so a reused renderer needs reset() between trees. Update operators are
 * written in their own keyword form and mostly ignore the indent.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.operator.impl.OperatorContainer;
import com.selrobex.drasator.plan.eval.operator.service.ServiceJoinOperator;
import com.selrobex.drasator.plan.eval.operator.service.ServiceOperator;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;
import com.selrobex.drasator.plan.eval.profiler.ProfiledOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.vector.BatchToSolutionOp;
import com.drasator.stark.Statement;

import shadow.com.google.common.google.common.base.Strings;

/**
 * A {@link OperatorVisitor} for producing {@link String} representations of {@link Operator operators}.
 */
public final class StringRenderer implements OperatorVisitor {
    /**
     * The amount of spaces to indent at each level.
     */
    private static final int INDENT_STEP = 2;

    /**
     * The {@link StringBuilder} to build the string with.
     */
    private StringBuilder mBuilder = new StringBuilder();

    /**
     * The amount of spaces to indent.
     */
    private int mIndent = 0;

    /**
     * Reset the visitor.
     */
    public void reset() {
        // Drops the accumulated text; without this, a second render on the same instance would
        // return both trees joined together.
        mBuilder = new StringBuilder();
        mIndent = 0;
    }

    /**
     * Returns the {@link String} representation of {@link Operator op}.
     *
     * @param op the operator to render
     * @return the rendered string
     */
    public static String toString(Operator op) {
        // A new renderer per call starts from an empty builder at indent zero, so the result holds
        // only this tree.
        StringRenderer aRenderer = new StringRenderer();
        return aRenderer.render(op);
    }

    /**
     * Appends the tree to whatever the builder already holds and returns the whole builder
     * contents, not just this tree's text.
     */
    public String render(Operator op) {
        op.accept(this);
        return mBuilder.toString();
    }

    private String indent() {
        return Strings.repeat(" ", mIndent);
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }

    /**
     * Writes the operator's own line, then its single argument one step deeper. The decrement
     * restores the caller's depth, so the next sibling is not pushed further right.
     */
    private void unaryVisit(UnaryOperator op) {
        singleVisit(op);
        mIndent += INDENT_STEP;
        op.getArg().accept(this);
        mIndent -= INDENT_STEP;
    }

    /**
     * Left is rendered before right, so in the output the left subtree's lines always come first
     * under the operator's line.
     */
    private void binaryVisit(BinaryOperator op) {
        singleVisit(op);
        mIndent += INDENT_STEP;
        op.getLeftArg().accept(this);
        op.getRightArg().accept(this);
        mIndent -= INDENT_STEP;
    }

    /**
     * Operands are rendered in the order getOperands returns them, each at the same depth one step
     * below this operator.
     */
    private void naryVisit(NaryOperator op) {
        singleVisit(op);
        mIndent += INDENT_STEP;
        for (Operator aOp : op.getOperands()) {
            aOp.accept(this);
        }
        mIndent -= INDENT_STEP;
    }

    private void singleVisit(Operator op) {
        // Leaf form used by most visits: the operator's own toString on one line, prefixed by the
        // current indent. For example, at depth 4 a scan prints four spaces, its text and a
        // newline.
        mBuilder.append(indent()).append(op.toString()).append("\n");
    }

    @Override
    public void visit(PropertyPathOperator theOp) {
        // Path operators print only their start and end, as in "PropertyPath(a --> b)", and their
        // children are not visited.
        mBuilder.append(indent())
                .append("PropertyPath(")
                .append(theOp.getStart())
                .append(" --> ")
                .append(theOp.getEnd())
                .append(")\n");
    }

    @Override
    public void visit(ScanOperator op) {
        singleVisit(op);
    }

    @Override
    public void visit(JoinOperator op) {
        binaryVisit(op);
    }

    @Override
    public void visit(NaryJoinOperator op) {
        naryVisit(op);
    }

    @Override
    public void visit(MinusOperator op) {
        binaryVisit(op);
    }

    @Override
    public void visit(UnionOperator op) {
        naryVisit(op);
    }

    @Override
    public void visit(ProjectionOperator op) {
        unaryVisit(op);
    }

    @Override
    public void visit(FilterOperator op) {
        unaryVisit(op);
    }

    @Override
    public void visit(OrderByOperator op) {
        unaryVisit(op);
    }

    @Override
    public void visit(SliceOperator op) {
        unaryVisit(op);
    }

    @Override
    public void visit(EmptyOperator op) {
        singleVisit(op);
    }

    @Override
    public void visit(SingletonOperator op) {
        singleVisit(op);
    }

    @Override
    public void visit(GroupByOperator op) {
        unaryVisit(op);
    }

    @Override
    public void visit(DistinctOperator op) {
        unaryVisit(op);
    }

    @Override
    public void visit(BindOperator op) {
        unaryVisit(op);
    }

    @Override
    public void visit(SortOperator op) {
        unaryVisit(op);
    }

    @Override
    public void visit(ReasoningOperator op) {
        unaryVisit(op);
    }

    @Override
    public void visit(PropertyFunctionOperator op) {
        singleVisit(op);
    }

    @Override
    public void visit(ValuesOperator op) {
        singleVisit(op);
    }

    @Override
    public void visit(IteratorOperator op) {
        singleVisit(op);
    }

    @Override
    public void visit(BGPIndexOperator op) {
        singleVisit(op);
    }

    @Override
    public void visit(AddOperator op) {
        // Update operators such as this one are appended with no indent and no trailing newline,
        // for example "ADD SILENT <source> to <destination>" when the operator is silent.
        mBuilder.append("ADD ")
                .append(op.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(op.getSourceGraph()))
                .append(" to ")
                .append(PlanRenderer.renderGraph(op.getDestinationGraph()));
    }

    @Override
    public void visit(MoveOperator op) {
        mBuilder.append("MOVE ")
                .append(op.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(op.getSourceGraph()))
                .append(" to ")
                .append(PlanRenderer.renderGraph(op.getDestinationGraph()));
    }

    @Override
    public void visit(ClearOperator op) {
        mBuilder.append("CLEAR ")
                .append(op.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(op.getSourceGraph()));
    }

    @Override
    public void visit(CopyOperator op) {
        mBuilder.append("COPY ")
                .append(op.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(op.getSourceGraph()))
                .append(" to ")
                .append(PlanRenderer.renderGraph(op.getDestinationGraph()));
    }

    @Override
    public void visit(CreateOperator theOp) {
        mBuilder.append("CREATE ")
                .append(theOp.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(theOp.getSourceGraph()));
    }

    @Override
    public void visit(LoadOperator theNode) {
        mBuilder.append("LOAD ")
                .append(theNode.isSilent() ? "SILENT " : "")
                .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
                .append(" to ")
                .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(DeleteDataOperator theNode) {
        // The header carries no indent, while each statement of the data graph goes on its own
        // line at the current indent.
        mBuilder.append("DELETE DATA\n");
        for (Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(InsertDataOperator theNode) {
        mBuilder.append("INSERT DATA\n");
        for (Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(DescribeOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(ModifyOperator theNode) {
        // The DELETE, INSERT and WHERE patterns are rendered by a separate PlanRenderer, not by
        // this visitor. Its indent is set to the depth of the body, one step below the keyword
        // line.
        PlanRenderer aRenderer = new PlanRenderer();

        if (theNode.getDelete() != null) {
            mBuilder.append(indent()).append("DELETE\n");
            incrementIndent();
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getDelete()));
            decrementIndent();
        }
        if (theNode.getInsert() != null) {
            // Clears what the DELETE part left in the helper renderer, so the INSERT text does not
            // repeat it.
            aRenderer.reset();
            mBuilder.append(indent()).append("INSERT\n");
            incrementIndent();
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getInsert()));
            decrementIndent();
        }
        // The WHERE part is always written, while DELETE and INSERT appear only when they are
        // non-null.
        aRenderer.reset();
        aRenderer.setIndent(mIndent);
        mBuilder.append(indent()).append("WHERE\n");
        incrementIndent();
        mBuilder.append(indent()).append(aRenderer.render(theNode.getWhere()));
        decrementIndent();
    }

    private void decrementIndent() {
        mIndent -= INDENT_STEP;
    }

    private void incrementIndent() {
        mIndent += INDENT_STEP;
    }

    @Override
    public void visit(UpdateSequenceOperator theOp) {
        for (UpdateOperator aOp : theOp.getUpdates()) {
            aOp.accept(this);
        }
    }

    @Override
    public void visit(ServiceOperator theOp) {
        renderServiceQuery(theOp.getServiceQuery());
    }

    @Override
    public void visit(ServiceJoinOperator theOp) {
        // The join's own line comes first, then its argument subtree, then each service query, all
        // one step deeper.
        singleVisit(theOp);
        incrementIndent();
        theOp.getArg().accept(this);
        theOp.getServiceQueries().forEach(this::renderServiceQuery);
        decrementIndent();
    }

    private void renderServiceQuery(ServiceQuery query) {
        // The (?m)\n$ pattern removes a newline that ends the text or comes before another line
        // break, so the trailing newline and blank lines are dropped. Each remaining newline then
        // gets the current indent after it, so a multi-line service plan stays aligned under its
        // first line. For example, at indent 2 the text "A\nB\n" becomes "  A\n  B\n".
        mBuilder.append(indent()).append(PlanUtil.toString(PlanNodes.serviceOf(query)).replaceAll("(?m)\n$", "").replaceAll("(?m)\n", "\n" + indent()))
                .append("\n");
    }

    @Override
    public void visit(PathOperator theNode) {
        // Written as a block: a header line ending in an opening brace, the path's text one step
        // deeper, then a closing brace back at the outer depth.
        mBuilder.append(indent()).append(theNode).append(" {\n");
        incrementIndent();
        mBuilder.append(indent()).append(theNode.getPath());
        decrementIndent();
        mBuilder.append(indent()).append("}\n");
    }

    @Override
    public void visit(UnnestOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(ValidateOperator theOp) {
        // Only the options are shown, and the operator has no children to visit.
        mBuilder.append(indent())
                .append("Validate( ").append(theOp.getOptions())
                .append(")\n");
    }

    @Override
    public void visit(OperatorContainer theOp) {
        // The container adds no line and no depth of its own; the wrapped operator is rendered as
        // if it stood here.
        theOp.getOperator().accept(this);
    }

    @Override
    public void visit(ProfiledOperator op) {
        // A profiled operator prints its own line and then the operator it wraps as its child, one
        // step deeper.
        unaryVisit(op);
    }

    @Override
    public void visit(BatchToSolutionOp op) {
        // Shows only the variables the batch-to-row conversion outputs, on one line at the current
        // indent.
        mBuilder.append(indent()).append("BatchToRow(").append(op.getVars()).append(")\n");
    }
}
