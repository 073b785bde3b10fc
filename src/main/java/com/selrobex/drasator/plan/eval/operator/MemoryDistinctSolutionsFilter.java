/*
 * Adapts a solution set builder to the distinct filter contract: adding and resetting go straight
 * to the builder, and dispose closes the builder this filter holds.
 */
package com.selrobex.drasator.plan.eval.operator;

class MemoryDistinctSolutionsFilter implements DistinctSolutionsFilter {
	private final SolutionSet.SolutionSetBuilder mBuilder;

	MemoryDistinctSolutionsFilter(SolutionSet.SolutionSetBuilder theBuilder) {
		mBuilder = theBuilder;
	}

	@Override
	public boolean addIfAbsent(Solution theSolution) throws OperatorException {
		return mBuilder.addIfAbsent(theSolution);
	}

	@Override
	public void dispose() {
		mBuilder.close();
	}

	@Override
	public void reset() {
		mBuilder.reset();
	}
}
