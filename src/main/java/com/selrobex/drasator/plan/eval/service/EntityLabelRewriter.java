/*
 * Rewrites a plan before planning so that each scan whose predicate is the constant label
 * predicate becomes a service query to the entity label service. That service query is built from
 * two scans sharing a fixed subject term. Service nodes aimed at the entity label service pass
 * through untouched, bodies included. The rebuilt root is wrapped in a new plan that keeps the
 * original dataset and variable info.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriter;
import com.drasator.stark.IRI;

import static com.selrobex.drasator.plan.PlanNodes.scan;
import static com.selrobex.drasator.plan.PlanNodes.scopeOf;
import static com.selrobex.drasator.plan.PlanNodes.service;
import static com.selrobex.drasator.plan.eval.service.EntityLabelService.ENTITY_PREDICATE;
import static com.selrobex.drasator.plan.eval.service.EntityLabelService.LABEL_PREDICATE;
import static com.selrobex.drasator.plan.filter.Expressions.constant;
import static com.drasator.stark.Values.iri;

public class EntityLabelRewriter implements PrePlanningQueryRewriter {
  private static final Constant EL_IRI = constant(EntityLabelService.IRI);
  private static final IRI SUBJECT = iri(EntityLabelService.IRI + ":subject");

  @Override
  public Plan rewrite(Plan plan, Options connProps) {
    return Plan.create(TransformingPlanNodeVisitor.transform(plan.getNode(), new TransformingPlanNodeVisitor() {
      @Override
      protected ServicePlanNode transformServiceBody(ServicePlanNode.ServicePlanNodeBuilder builder, LogicalServiceQuery query) {
        QueryTerm st = query.serviceTerm();

        // leave the body of the entity label service untouched
        if (st.isConstant() && st.getValue().value().equals(EntityLabelService.IRI)) {
          return builder.build();
        }

        return super.transformServiceBody(builder, query);
      }

      @Override
      protected PlanNode transform(ServicePlanNode service) {
        // Returning the node itself, instead of calling super, keeps the visitor out of the
        // service body, so label scans already inside it stay scans and are not wrapped a second
        // time.
        if (service.getQuery().serviceTerm().equals(EL_IRI)) {
          return service;
        }

        return super.transform(service);
      }

      @Override
      protected PlanNode transform(ScanNode scan) {
        QueryTerm predicate = scan.getPredicate();
        // Only a constant predicate qualifies; scans with a variable predicate are never
        // rewritten.
        if (predicate.isConstant() && EntityLabelService.LABEL_PREDICATE.equals(predicate.getValue().value())) {
          // replace the label scan with an entity label service query over a fixed subject
          QueryTerm subject = constant(SUBJECT);
          // The original subject is tied to the fixed subject through the entity predicate, and
          // the original object through the label predicate, so both keep their query terms; the
          // scan's context is carried over to the service node.
          return service()
                  .context(scan.getContext())
                  .query(new LogicalServiceQuery(new EntityLabelService(), EntityLabelService.IRI, scopeOf(
                          scan(
                                  subject,
                                  constant(ENTITY_PREDICATE),
                                  scan.getSubject()),
                          scan(
                                  subject,
                                  constant(LABEL_PREDICATE),
                                  scan.getObject()))))
                  .build();
        }
        // Scans with any other predicate are returned as the same instance.
        return scan;
      }
    }), plan.getQueryDataset(), plan.getVarInfo());
  }
}
