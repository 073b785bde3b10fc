package com.selrobex.drasator.plan.parser;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.ClassServiceLoader;
import com.selrobex.drasator.plan.Plan;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrePlanningQueryRewriters {

    static final Logger LOGGER = LoggerFactory.getLogger(PrePlanningQueryRewriters.class);

    static List<PrePlanningQueryRewriter> REGISTRY;
    static {
        REGISTRY = new ArrayList<>();
        ClassServiceLoader.classesOf(PrePlanningQueryRewriter.class).forEach((aClass) -> {
            try {
                REGISTRY.add(aClass.newInstance());
            } catch (Exception theE) {
                LOGGER.warn("Failed to register rewriter " + aClass.getName(), theE);
            }
        });
    }


    /**
     * Applies the set of pre-planning query rewriters to the supplied plan
     *
     * @param thePlan
     *            the plan to rewrite
     * @param connProps
     *            the connection options
     * @return a new plan which the rewriters have applied to
     */
    public static Plan applyRewriters(Plan thePlan, final Options connProps) {
        Plan aPlan = thePlan;

        // Rewriters run in registration order, and each one receives the plan produced by the
        // previous one.
        for (PrePlanningQueryRewriter aPrePlanningQueryRewriters : REGISTRY) {
            aPlan = aPrePlanningQueryRewriters.rewrite(aPlan, connProps);
        }

        return aPlan;
    }
}
