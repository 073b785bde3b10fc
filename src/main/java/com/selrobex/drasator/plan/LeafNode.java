package com.selrobex.drasator.plan;

/**
 * A plan node without child nodes.
 */
public interface LeafNode extends PlanNode {
}
