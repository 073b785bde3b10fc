/*
 * Turns a query plan tree into indented text for explain output, with each visit method writing to
 * one shared buffer. Most plan nodes are written as their toString at the current depth, and their
 * children are visited one INDENT_STEP deeper through the single, unary, binary and n-ary helpers,
 * which raise the indent before the children and lower it after. The buffer and the indent depth
 * are instance state, so one renderer keeps everything it has written until reset is called.
 * Update nodes are written as update keywords and graph names, and ModifyPlanNode and
 * UpdateSequencePlanNode render their parts with separate renderer instances.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.index.ScanComparator;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * A visitor for {@link PlanNode} which converts the given query plan to a string
 * to be displayed as the result of an explain query.
 *
 */
public final class PlanRenderer implements PlanNodeVisitor {

    /**
     * Collects the output of every visit, and only reset replaces it, so calling render twice on
     * one instance returns both plans one after the other.
     */
    private StringBuilder mBuilder = new StringBuilder();

    /**
     * The current indent depth
     */
    private int mIndent = 0;

    /**
     * The amount of indent to add at each level
     */
    private static final int INDENT_STEP = 2;

    /**
     * Starts at depth zero with an empty buffer.
     */
    public PlanRenderer() {
    }

    /**
     * Reset this renderer
     */
    public void reset() {
        // Restores the state of a new instance, so the next render returns only the next plan.
        mIndent = 0;
        mBuilder = new StringBuilder();
    }

    /**
     * Render the query plan as a string by visiting each node
     *
     * @param theNode the node
     * @return the string
     */
    public String render(PlanNode theNode) {
        // A null plan gives an empty string and leaves the buffer untouched.
        if (theNode == null) {
            return "";
        }
        // accept calls back the visit overload that matches the node's type, and that overload
        // appends to mBuilder, so the return value is the buffer after the whole walk.
        theNode.accept(this);
        return mBuilder.toString();
    }

    /**
     * Set the current indent level
     *
     * @param theIndent
     */
    public void setIndent(int theIndent) {
        // The value is a count of spaces, not of levels, which lets a nested renderer start at the
        // depth its caller has reached.
        mIndent = theIndent;
    }

    /**
     * Get the current prefix indentation
     *
     * @return
     */
    private String indent() {
        // Builds one space per unit of mIndent, so a depth of 4 gives four spaces; zero or a
        // negative depth gives an empty prefix.
        StringBuilder aBuffer = new StringBuilder();
        for (int i = 0; i < mIndent; i++) {
            aBuffer.append(" ");
        }

        return aBuffer.toString();
    }

    /**
     * Visit a node with no children
     *
     * @param theNode the node
     */
    @Override
    public void visit(ScanNode theNode) {
        // Scans are leaves, so only their own text is written.
        singleVisit(theNode);
    }

    /**
     * Visit a node with no children or scopes
     */
    private void singleVisit(PlanNode theNode) {
        // Lines after the first in a multi-line toString get the current prefix plus four more
        // spaces; at depth 2 a continuation line therefore starts with six spaces.
        mBuilder.append(indent())
           .append(theNode.toString().replaceAll("\n", "\n    " + indent()))
           .append("\n");
    }

    /**
     * Visit a binary node
     *
     * @param theNode the node
     */
    private void binaryVisit(BinaryPlanNode theNode) {
        // The node's line comes first, then the left subtree and then the right subtree, each one
        // step deeper, so left always prints above right.
        singleVisit(theNode);

        incrementIndent();

        theNode.getLeft().accept(this);
        theNode.getRight().accept(this);

        decrementIndent();
    }

    /**
     * Reduce the current indent by one level
     */
    private void decrementIndent() {
        // Has to mirror each incrementIndent exactly, or every later line in the buffer is
        // shifted.
        mIndent -= INDENT_STEP;
    }

    /**
     * Increment the current indent by one level
     */
    private void incrementIndent() {
        mIndent += INDENT_STEP;
    }

    /**
     * Visit a unary node
     *
     * @param theNode the node
     */
    private void unaryVisit(UnaryPlanNode theNode) {
        singleVisit(theNode);

        incrementIndent();

        // With no argument the node prints alone, and the indent is still raised and lowered in
        // pairs.
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }

        decrementIndent();
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        naryVisit(theNode);
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(NestedLoopJoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(BindJoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(BlockBindJoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(DirectHashJoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(MaterializedHashJoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(GraceHashJoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(MergeJoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        naryVisit(theNode);
    }

    /**
     * Children print in the order getChildNodes returns them, each one step deeper than this node.
     */
    private void naryVisit(NaryPlanNode theNode) {
        singleVisit(theNode);

        incrementIndent();

        for (PlanNode aChild : theNode.getChildNodes()) {
            aChild.accept(this);
        }

        decrementIndent();
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SingletonNode theNode) {
        singleVisit(theNode);
    }

    @Override
    public void visit(EmptyNode theNode) {
        singleVisit(theNode);
    }

    @Override
    public void visit(OrderPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SortPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ScopeNode theNode) {
        singleVisit(theNode);

        incrementIndent();

        // Scans are sorted with ScanComparator before printing, so their order in the output
        // follows the comparator and not the stored order; the joined nodes follow them unsorted.
        Streams.stream(theNode.getScans())
                        .sorted(ScanComparator.instance())
                        .forEach(this::visit);

        for (PlanNode aNode : theNode.getJoined()) {
            aNode.accept(this);
        }

        decrementIndent();
    }

    @Override
    public void visit(DistinctPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ReducedPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SlicePlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(BindPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(PathPlanNode theNode) {
        singleVisit(theNode);

        incrementIndent();
        // Prints a "start" label one step under the path node and the start pattern two steps
        // under it; the anonymous visitor handles only PatternPathTerminal.
        theNode.getPathStart().accept(new PathTerminalVisitor<Void>() {
            @Override
            public Void visit(PatternPathTerminal theTerminal) {
                mBuilder.append(indent()).append("start\n");
                incrementIndent();
                theTerminal.getPattern().accept(PlanRenderer.this);
                decrementIndent();
                return null;
            }
        });
        decrementIndent();

        // The end terminal is drawn the same way as the start, but this raised indent stays in
        // place through the "via" section and is lowered at the end of the method.
        incrementIndent();
        theNode.getPathEnd().accept(new PathTerminalVisitor<Void>() {
            @Override
            public Void visit(PatternPathTerminal theTerminal) {
                mBuilder.append(indent()).append("end\n");
                incrementIndent();
                theTerminal.getPattern().accept(PlanRenderer.this);
                decrementIndent();
                return null;
            }
        });

        // The path body prints under a "via" label, one step deeper than the label.
        mBuilder.append(indent()).append("via\n");
        incrementIndent();
        theNode.getPath().accept(this);
        decrementIndent();

        decrementIndent();
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        singleVisit(theNode);

        incrementIndent();

        // Start nodes print only when the evaluation info holds some; the path itself always
        // prints.
        if(theNode.getEvaluationInfo().getPathStartNodes() != null) {
            theNode.getEvaluationInfo().getPathStartNodes().accept(this);
        }
        theNode.getPath().accept(this);

        decrementIndent();
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        // Fixes the variable order once, so the header and every row list their columns in the
        // same sequence.
        ImmutableList<Integer> aVars = ImmutableList.copyOf(theNode.getVars());

        // With vars 1 and 3 and a row binding only 1, the output is "VALUES (1, 3) {", then "  (v
        // UNDEF )", then "}".
        mBuilder.append(indent()).append("VALUES (").append(Joiner.on(", ").join(aVars)).append(") {\n");
        for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
            mBuilder.append(indent()).append("  (");
            for (int aVar : aVars) {
                Value aValue = aBinding.get(aVar);
                // An unbound variable prints as UNDEF, and each cell is followed by a space,
                // including the last one before ")".
                mBuilder.append(aValue == null ? "UNDEF" : Value.lex(aValue));
                mBuilder.append(" ");
            }
            mBuilder.append(")\n");
        }
        mBuilder.append(indent()).append("}\n");
    }

    @Override
    public void visit(BGPIndexPlanNode theNode) {
        singleVisit(theNode);
    }

    /**
     * Render the graph
     *
     * @param theResource the graph
     * @return the string representation
     */
    public static String renderGraph(Resource theResource) {
        // Maps the well-known contexts to keywords. ALL, LOCAL and NAMED are matched by equals,
        // and a null graph falls into the DEFAULT branch, so the toString at the end is only
        // reached with a non-null resource.
        if (Contexts.ALL.equals(theResource)) {
            return "ALL";
        }
        else if (Contexts.LOCAL.equals(theResource)) {
            return "LOCAL";
        }
        else if (Contexts.DEFAULT.equals(theResource) || theResource == null) {
            return "DEFAULT";
        }
        else if (Contexts.NAMED.equals(theResource)) {
            return "NAMED";
        }

        return theResource.toString();
    }

    @Override
    public void visit(AddPlanNode theNode) {
        // Writes one fragment with no leading indent and no newline, for example "ADD SILENT g1 to
        // DEFAULT".
        mBuilder.append("ADD ")
                .append(theNode.isSilent() ? "SILENT " : "")
                .append(renderGraph(theNode.getSourceGraph()))
                .append(" to ")
                .append(renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(MovePlanNode theNode) {
        mBuilder.append("MOVE ")
                .append(theNode.isSilent() ? "SILENT " : "")
                .append(renderGraph(theNode.getSourceGraph()))
                .append(" to ")
                .append(renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(CopyPlanNode theNode) {
        mBuilder.append("COPY ")
                .append(theNode.isSilent() ? "SILENT " : "")
                .append(renderGraph(theNode.getSourceGraph()))
                .append(" to ")
                .append(renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(LoadPlanNode theNode) {
        // LOAD follows the same source-to-destination pattern as ADD, MOVE and COPY.
        mBuilder.append("LOAD ")
                .append(theNode.isSilent() ? "SILENT " : "")
                .append(renderGraph(theNode.getSourceGraph()))
                .append(" to ")
                .append(renderGraph(theNode.getDestinationGraph()));
    }

    @Override
    public void visit(CreatePlanNode theNode) {
        mBuilder.append("CREATE ")
                .append(theNode.isSilent() ? "SILENT " : "")
                .append(renderGraph(theNode.getSourceGraph()));
    }

    @Override
    public void visit(ClearPlanNode theNode) {
        // A ClearPlanNode is written with the DROP keyword.
        mBuilder.append("DROP ")
                .append(theNode.isSilent() ? "SILENT " : "")
                .append(renderGraph(theNode.getSourceGraph()));
    }

    @Override
    public void visit(DeleteDataPlanNode theNode) {
        // The header is written without an indent, and each statement goes on its own line at the
        // current depth.
        mBuilder.append("DELETE DATA\n");
        for(Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(InsertDataPlanNode theNode) {
        mBuilder.append("INSERT DATA\n");
        for(Statement aStmt : theNode.getGraph()) {
            mBuilder.append(indent()).append(aStmt).append("\n");
        }
    }

    @Override
    public void visit(DescribePlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ModifyPlanNode theNode) {
        // Uses a separate renderer because render returns that renderer's whole buffer; its indent
        // is set to this renderer's raised depth, so the nested plan lines up under the keyword.
        PlanRenderer aRenderer = new PlanRenderer();
        if(theNode.getDelete() != null) {
            mBuilder.append(indent()).append("DELETE\n");
            incrementIndent();
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getDelete()));
            decrementIndent();
        }
        if(theNode.getInsert() != null) {
            // Without this reset, the DELETE text still held by aRenderer would be returned again
            // in front of the INSERT body.
            aRenderer.reset();
            mBuilder.append(indent()).append("INSERT\n");
            incrementIndent();
            aRenderer.setIndent(mIndent);
            mBuilder.append(indent()).append(aRenderer.render(theNode.getInsert()));
            decrementIndent();
        }
        aRenderer.reset();
        // The WHERE body starts one step deeper than the current depth without changing mIndent
        // here.
        aRenderer.setIndent(mIndent + INDENT_STEP);
        mBuilder.append(indent()).append("WHERE\n").append(aRenderer.render(theNode.getWhere()));
        decrementIndent();
    }

    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        // each update gets its own renderer, since render() returns everything rendered so far
        Joiner.on("\n").appendTo(mBuilder, Iterables.transform(theNode.getUpdates(),
                theUpdate -> new PlanRenderer().render(theUpdate)));
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        // The header and the closing brace share this depth, and the body sits one step deeper.
        mBuilder.append(indent()).append("SERVICE ");
        if (theNode.isSilent()) {
            mBuilder.append("SILENT ");
        }

        ServiceQuery q = theNode.getQuery();

        // The inputs and outputs are comma-joined, for example " in=[1, 2] out=[]", and an empty
        // list gives empty brackets.
        mBuilder.append(q.serviceTerm())
                .append(String.format(" in=[%s] out=[%s]",
                                      q.getRequiredInputBindings().stream().map(Object::toString).collect(Collectors.joining(", ")),
                                      q.getRequiredUnboundOutputs().stream().map(Object::toString).collect(Collectors.joining(", "))))
                .append(" {\n");

        incrementIndent();
        // A service query with a plan body is rendered as plan nodes; any other query's explain
        // text has each of its newlines followed by the current prefix.
        if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
            ((PlanNodeBodyServiceQuery)(theNode.getQuery())).body().accept(this);
        }
        else {
            // Variable info is built from the service node so the explain text can show variable
            // names.
            PlanVarInfo varInfo = PlanVarInfo.create(theNode);
            mBuilder.append(indent())
                    .append(theNode.getQuery()
                                    .explain(varInfo, new QueryTermRenderer(varInfo))
                                    .replaceAll("(?m)\n", "\n" + indent()))
                    .append("\n");
        }
        decrementIndent();
        mBuilder.append(indent()).append("}\n");
    }

    @Override
    public void visit(HintNode theNode) {
        mBuilder.append(indent())
                .append("Hint( ");
            // Hints appear in the map's iteration order as key:value pairs separated by spaces,
            // for example "Hint( a:b )".
            theNode.hints()
                   .forEach((k, v) -> mBuilder.append(k).append(":").append(v).append(" "));
        mBuilder.append(")\n");

        incrementIndent();

        // The hinted subplan prints one step below the Hint line.
        theNode.getArg()
               .accept(this);

        decrementIndent();
    }

    @Override
    public void visit(ServiceTranslationResultPlanNode theNode) {
        // This node adds no line of its own: its argument prints at the same depth, as if it stood
        // here.
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(MaterializedSolutionsPlanNode theNode) {
        // Unlike singleVisit, continuation lines of a multi-line toString get no extra indent
        // here.
        mBuilder.append(indent()).append(theNode.toString()).append('\n');
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        singleVisit(theNode);

        incrementIndent();
        theNode.getArg().accept(this);
        // With more than one service node, a synthetic Union line showing the cardinality groups
        // them one step deeper; with one node it prints directly under the argument, and with none
        // nothing follows the argument.
        if(theNode.getServiceNodes().size() > 1) {
            mBuilder.append(indent()).append("Union(card=" + theNode.getServiceNodesCardinality() + ")").append("\n");
            incrementIndent();
            for (PlanNode aChild : theNode.getServiceNodes()) {
                aChild.accept(this);
            }
            decrementIndent();
        } else {
            theNode.getServiceNodes().forEach(this::visit);
        }
        decrementIndent();
    }

    @Override
    public void visit(UnnestPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(AllNodesPlanNode theNode) {

    }

    @Override
    public void visit(ValidatePlanNode theNode) {
        // Writes the validation options on a single line at the current depth.
        mBuilder.append(indent()).append("Validate(").append(theNode.getOptions()).append(")").append("\n");
    }
}
