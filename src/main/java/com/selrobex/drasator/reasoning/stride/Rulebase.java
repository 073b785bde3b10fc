/*
 * Describes an iterable rule collection that can report which rules derive a given predicate, and
 * provides builders that collect rules and options before construction. build hands the collected
 * rules and options to a constructor function chosen by the factory method, so every option call
 * must come before build.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BiFunction;

public interface Rulebase extends Iterable<Rule> {

	UUID getUUID();

	/**
	 * Answers true for every predicate unless an implementation overrides it; it does not consult
	 * isIDB.
	 */
	default boolean isEDB(QueryTerm pred) {
		return true;
	}

	boolean isIDB(QueryTerm pred);

	Collection<Rule> getRules(QueryTerm pred);

	int size();

	static RulebaseBuilder<Rulebase> builder() {
		// The STRATIFIED option is read inside the function at build time, so options set on the
		// builder after this call still decide between StratifiedRulebase and DefaultRulebase.
		BiFunction<Iterable<Rule>, Options, Rulebase> constructor = (rules, options) -> {
			if (options.is(RulebaseOptions.STRATIFIED)) {
				return new StratifiedRulebase(rules, options);
			} else {
				return new DefaultRulebase(rules, options);
			}
		};
		return new RulebaseBuilder<>(constructor);
	}

	static RulebaseBuilder<StratifiedRulebase> stratified(MappingDictionary dict) {
		return new RulebaseBuilder<>(StratifiedRulebase::new)
				.option(RulebaseOptions.STRATIFIED, true)
				.option(RulebaseOptions.DICTIONARY, dict);
	}

	static class RulebaseBuilder<T extends Rulebase> {

		private final Options options = Options.create();
		/**
		 * Starts as an empty set, so calling build without a rules call passes no rules.
		 */
		private Iterable<Rule> rules = Collections.emptySet();

		private final BiFunction<Iterable<Rule>, Options, T> constructor;

		protected RulebaseBuilder(BiFunction<Iterable<Rule>, Options, T> constructor) {
			this.constructor = constructor;
		}

		public RulebaseBuilder<T> rules(Iterable<Rule> theRules) {
			this.rules = theRules;
			return this;
		}

		public <V> RulebaseBuilder<T> option(Option<V> option, V value) {
			options.set(option, value);
			return this;
		}

		public <V> RulebaseBuilder<T> options(Options options) {
			this.options.setAll(options);
			return this;
		}

		public T build() {
			return constructor.apply(rules, this.options);
		}
	}

}
