/*
 * Scores a vector of objective values by its largest weighted distance above an ideal point, which
 * turns several objectives into one number that can be compared.
 */
package com.selrobex.drasator.plan;

import java.util.Arrays;
import java.util.function.ToDoubleFunction;

public class ChebyhevScalarizationFunction implements ToDoubleFunction<double[]> {

	final double[] mIdealPoint;
	final double[] mWeights;

	ChebyhevScalarizationFunction(double[] theIdealPoint) {
		// all objectives weighted equally
		mIdealPoint = theIdealPoint;
		mWeights = new double[mIdealPoint.length];
		Arrays.fill(mWeights, 1);
	}

	ChebyhevScalarizationFunction(double[] theIdealPoint, double[] theWeights) {
		assert theIdealPoint.length == theWeights.length;
		mIdealPoint = theIdealPoint;
		mWeights = theWeights;
	}

	@Override
	public double applyAsDouble(double[] value) {
		// Starting at 0 puts a floor under the score. With ideal {1,2}, weights of 1 and value
		// {3,1}, the diffs are 2 and -1, so the score is 2; any point at or below the ideal scores
		// 0.
		double max = 0.0;

		assert value.length == mWeights.length : "Weights and objectives must have the same dimensions.";

		for (int i = 0; i < mWeights.length; i++) {
			double diff = mWeights[i] * (value[i] - mIdealPoint[i]);
			max = Math.max(diff, max);
		}
		return max;
	}
}
