/*
 * Turns a passed solution into an extended one; DUMMY returns its input unchanged.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface SolutionExtender {

    SolutionExtender DUMMY = s -> s;

    Solution extend(Solution thePassed);

}
