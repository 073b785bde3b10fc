/*
 * Represents a relational node with two inputs: a named table expression with its field names, and
 * a body that uses it. The constructor sets only the table expression, so setBody must run before
 * the row type or the body input is used, since the row type comes from the body. The BiRel left
 * and right fields are mirrored in mTableExpr and mBody, and setBody and replaceInput update both.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.BiRel;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;

import shadow.com.google.common.google.common.collect.Lists;

public class TableExpressionQuery extends BiRel {
    private String mTableExprName;
    private List<String> mTableExprFields;
    private RelNode      mTableExpr;
    private RelNode      mBody;

    /**
     * The right input stays null until setBody is called.
     */
    public TableExpressionQuery(RelNode tableExpr, String name, List<String> fields) {
        super(tableExpr.getCluster(), RelTraitSet.createEmpty(), tableExpr, null);
        mTableExpr = tableExpr;
        mTableExprName = name;
        mTableExprFields = fields;
    }

    public void setBody(RelNode newBody) {
        right = newBody;
        mBody = newBody;
        // The node's row type becomes the body's, replacing any cached value.
        rowType = newBody.getRowType();
    }

    public String getTableExprName() {
        return mTableExprName;
    }

    public List<String> getTableExprFields() {
        return mTableExprFields;
    }

    @Override
    public List<RelNode> getInputs() {
        // Built from the mirrored fields, so they must stay in step with left and right.
        return Lists.<RelNode>newArrayList(mTableExpr, mBody);
    }

    public RelNode getTableExpr() {
        return getInput(0);
    }

    public RelNode getBody() {
        return getInput(1);
    }

    @Override
    protected RelDataType deriveRowType() {
        return mBody.getRowType();
    }

    @Override
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        // The trait set argument is not used; the copy gets an empty one from the constructor.
        TableExpressionQuery r = new TableExpressionQuery(inputs.get(0), mTableExprName, mTableExprFields);
        r.setBody(inputs.get(1));
        return r;
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        return pw.item("tableExpr", mTableExpr)
                 .item("body", mBody);
    }

    @Override
    public void replaceInput(int ordinalInParent, RelNode p) {
        switch (ordinalInParent) {
            case 0:
                this.left = p;
                this.mTableExpr = p;
                break;
            case 1:
                setBody(p);
                break;
            // Other ordinals are ignored.
            default:
                break;
        }
    }
}
