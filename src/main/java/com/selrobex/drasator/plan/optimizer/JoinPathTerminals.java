/*
 * Adds a join between a path node and the pattern at either end of the path, when that pattern
 * brings variables the path does not cover. The start is handled first, and its result becomes the
 * input that the end pattern is joined to. The join type is chosen from sort orders on the
 * terminal variable and, in one case, from the pattern's estimated cardinality.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.VariablePathTerminal;

import shadow.com.google.common.google.common.collect.Sets;

public final class JoinPathTerminals {

    /**
     * Order matters: the end join wraps whatever the start join produced, so a path with pattern
     * terminals at both ends yields two nested joins.
     */
    static PlanNode optimize(final PathPlanNode theNode, OptimizationContext theContext) {
        final PlanNode aRoot = joinWithStartIfNecessary(theNode, theContext);

        return joinWithEndIfNecessary(aRoot, theNode);
    }

    /**
     * When both inputs are sorted on the terminal variable, they are merge joined with the pattern
     * on the left. When only the pattern is sorted, a direct hash join is used with the pattern on
     * the right.
     */
    private static JoinPlanNode createJoin(PatternPathTerminal theTerminal, PlanNode theOtherNode) {
        final int aTerminalVar = theTerminal.getVariable();
        final PlanNode aPattern = theTerminal.getPattern();
        JoinPlanNode.JoinNodeBuilder aBuilder = PlanNodes.join().joinKey(aTerminalVar);

        if (aPattern.getSortType().isCompatible(aTerminalVar)) {
            if (theOtherNode.getSortType().isCompatible(aTerminalVar)) {
                aBuilder = aBuilder.merge()
                                   .left(aPattern)
                                   .right(theOtherNode);
            }
            else {
                // hash join with the sorted pattern on the right
                aBuilder = aBuilder.joinType(JoinType.DirectHash)
                                   .left(theOtherNode)
                                   .right(aPattern);
            }
        }
        else if (theOtherNode.getSortType().isCompatible(aTerminalVar)) {
            // The other input is sorted but the pattern is not. Example: a pattern estimated at
            // 500,000 rows is sorted and then merge joined, while one at 2,000,000 rows goes to a
            // direct hash join with the pattern on the left.
            if (aPattern.getCardinality().value() < 1000000.0) {
                aBuilder = aBuilder.merge()
                                   .left(PlanNodes.sort()
                                                  .sort(aTerminalVar)
                                                  .arg(aPattern)
                                                  .build())
                                   .right(theOtherNode);
            }
            else {
                aBuilder = aBuilder.joinType(JoinType.DirectHash)
                                   .left(aPattern)
                                   .right(theOtherNode);
            }

        }
        else if (aPattern.getSortType().isCompatible(theOtherNode.getAssuredVars())) {
            // The pattern's sort order matches some variable the other input assures, so a direct
            // hash join is used with the pattern on the right.
            aBuilder = aBuilder.joinType(JoinType.DirectHash)
                               .left(theOtherNode)
                               .right(aPattern);
        }
        else {
            // No usable sort order exists on either side, so a plain hash join is used.
            aBuilder = aBuilder.joinType(JoinType.Hash)
                               .left(theOtherNode)
                               .right(aPattern);
        }

        return aBuilder.build();
    }

    /**
     * Variable and constant start terminals never need a join; only a pattern start terminal that
     * adds variables does.
     */
    private static PlanNode joinWithStartIfNecessary(final PathPlanNode thePathNode, OptimizationContext theContext) {
        return thePathNode.getPathStart()
                          .accept(new PathTerminalVisitor<PlanNode>() {

                              @Override
                              public PlanNode visit(final VariablePathTerminal theTerminal) {
                                  return thePathNode;
                              }

                              @Override
                              public PlanNode visit(final ConstantPathTerminal theTerminal) {
                                  return thePathNode;
                              }

                              @Override
                              public PlanNode visit(final PatternPathTerminal theTerminal) {
                                  if (!isJoinNecessary(thePathNode, theTerminal)) {
                                      return thePathNode;
                                  }

                                  // The merge shortcut is tried only when the connection has no
                                  // query rewritings; otherwise the general join choice below is
                                  // used.
                                  if (theContext.getConnection()
                                                .getQueryRewritings()
                                                .isEmpty()) {
                                      final int aStart = theTerminal.getVariable();
                                      if (thePathNode.getPath()
                                                     .getSortType()
                                                     .isCompatible(aStart) && theTerminal.getPattern()
                                                                                         .getSortType()
                                                                                         .isCompatible(aStart)) {
                                          // The start terminal is replaced by a plain variable
                                          // terminal, since the pattern now joins from outside on
                                          // the same variable.
                                          PathPlanNode aNewPathNode = thePathNode.toBuilder()
                                                                                 .pathStart(new VariablePathTerminal(aStart))
                                                                                 .build();
                                          return PlanNodes.join()
                                                          .joinKey(aStart)
                                                          .merge()
                                                          .left(theTerminal.getPattern())
                                                          .right(aNewPathNode)
                                                          .build();
                                      }
                                  }
                                  // This is reached when rewritings exist or a sort order does not
                                  // match, and joins the pattern with the whole path node.
                                  return createJoin(theTerminal, thePathNode);
                              }
                          });
    }

    /**
     * The end pattern is joined to theRoot, which already includes any start join, rather than to
     * the bare path.
     */
    private static PlanNode joinWithEndIfNecessary(final PlanNode theRoot, final PathPlanNode thePathNode) {
        return thePathNode.getPathEnd()
                         .accept(new PathTerminalVisitor<PlanNode>() {

                             @Override
                             public PlanNode visit(final VariablePathTerminal theTerminal) {
                                 return theRoot;
                             }

                             @Override
                             public PlanNode visit(final ConstantPathTerminal theTerminal) {
                                 return theRoot;
                             }

                             @Override
                             public PlanNode visit(final PatternPathTerminal theTerminal) {
                                 if (!isJoinNecessary(thePathNode, theTerminal)) {
                                     return theRoot;
                                 }

                                 return createJoin(theTerminal, theRoot);
                             }
                         });
    }

    /**
     * Example: pattern variables {1, 2} against path variables {1} leave {2}, so a join is needed;
     * if all pattern variables already appear in the path, none is needed.
     */
    private static boolean isJoinNecessary(final PathPlanNode thePathNode, final PatternPathTerminal theTerminal) {
        return !Sets.difference(theTerminal.getPattern()
                                           .getAllVars(),
                                thePathNode.getPath()
                                           .getAllVars())
                    .isEmpty();
    }
}
