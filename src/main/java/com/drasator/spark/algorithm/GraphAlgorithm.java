/*
 * Pairs an algorithm name with its required and optional options and a function that turns a graph
 * frame plus the options map into a result dataset. Callers run validate before run, so that
 * absent required options fail before any graph work starts.
 */
package com.drasator.spark.algorithm;

import com.drasator.spark.utils.Option;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.graphframes.GraphFrame;

public class GraphAlgorithm {
	private final String name;
	private final List<Option> requiredParams;
	private final List<Option> optionalParams;
	private final BiFunction<GraphFrame, Map<String, String>, Dataset<Row>> algorithm;

	protected GraphAlgorithm(String name,
	                         List<Option> requiredParams,
	                         List<Option> optionalParams,
	                         BiFunction<GraphFrame, Map<String, String>, Dataset<Row>> algorithm) {
		this.name = name;
		this.requiredParams = requiredParams;
		this.optionalParams = optionalParams;
		this.algorithm = algorithm;
	}

	public String name() {
		return name;
	}

	/**
	 * Required options must be present, because readOrThrow is used; optional ones are only read
	 * and may be absent.
	 */
	public void validate(Map<String, String> options) {
		requiredParams.forEach(option -> option.readOrThrow(options));
		optionalParams.forEach(option -> option.read(options));
	}

	public Dataset<Row> run(GraphFrame input, Map<String, String> options) {
		return algorithm.apply(input, options);
	}

	/**
	 * Returning the bare name lets the algorithm be printed directly in progress messages.
	 */
	@Override
	public String toString() {
		return name;
	}
}
