/*
 * Declares a plan node holding validation options and subject, predicate, object and context
 * variables, plus a builder that sets all four variables in one call and sets options singly or in
 * bulk.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

public interface ValidatePlanNode extends PlanNode {

    Options getOptions();

    @Override
    ValidatePlanNodeBuilder toBuilder();

    int getSubjectVar();

    int getPredicateVar();

    int getObjectVar();

    int getContextVar();

    interface ValidatePlanNodeBuilder extends PlanNodeBuilder<ValidatePlanNode> {

        <T> ValidatePlanNodeBuilder option(Option<T> option, T value);

        ValidatePlanNodeBuilder vars(int theSubj, int thePred, int theObj, int theContext);

        ValidatePlanNodeBuilder options(Options options);
    }
}
