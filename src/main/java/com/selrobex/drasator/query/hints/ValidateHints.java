/*
 * Declares two validation hints as shared instances: one reads a Toggle constant for how
 * sh:targetClass is evaluated, the other an integer cap on validation results per shape.
 */
package com.selrobex.drasator.query.hints;

public class ValidateHints {
	
	public static final SimpleTarget SIMPLE_TARGET = new SimpleTarget();

    public static final PerShapeLimit PER_SHAPE_LIMIT = new PerShapeLimit();

	public static final class SimpleTarget extends RegisteredHint.Abstract<Toggle> {
		
		public final static String NAME = "simple.target";
		
		public SimpleTarget() {
			super(NAME, "Specifies whether sh:targetClass will be evaluated based on rdf:type triples only, without following rdfs:subClassOf relations.");
		}

		@Override
		public Hint<Toggle> create(String value) throws InvalidHintValue {
			// Matching against Toggle constant names ignores case; any other text raises
			// InvalidHintValue.
			return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
		}
	}

	public static final class PerShapeLimit extends RegisteredHint.Abstract<Integer> {

	    public final static String NAME = "per.shape.limit";

        public PerShapeLimit() {
            super(NAME, "Limits the number of validation results returned per shape");
        }

        @Override
        public Hint<Integer> create(String value) throws InvalidHintValue {
            // For example "10" gives 10, while "ten" or a missing value raises InvalidHintValue.
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }
}
