/*
 * Holds the option keys read when building a rulebase; the private constructor and abstract
 * modifier keep it from being instantiated.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.base.Option;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

public abstract class RulebaseOptions {

	private RulebaseOptions() {

	}

	public static final Option<Boolean> STRATIFIED = Option.create("rulebase.stratified", false);

	public static final Option<Boolean> INTRODUCE_IDBS = Option.create("rulebase.introduce.idbs", false);

	public static final Option<Boolean> ENFORCE_LINEAR = Option.create("rulebase.linear", false);

	/**
	 * Created without a second argument, unlike the others; stratified() sets it from its
	 * dictionary parameter.
	 */
	public static final Option<MappingDictionary> DICTIONARY = Option.create("rulebase.dictionary");

	public static final Option<CancelCheck> CANCEL_CHECK = Option.create("rulebase.cancel.check", CancelCheck.DUMMY);
}
