/*
 * Hands out a numbered series of variables by joining a fixed prefix with a counter and passing
 * the name to a creation function; current() repeats the latest one, and the factory methods build
 * generators for individual and literal variables.
 */
package com.clarkparsia.pellet.util.terms;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.Variable;

import shadow.com.google.common.google.common.base.Function;

/**
 * 
 * manages state and returns variables
 */
public class VarGenerator<V extends Variable> {
	private final String prefix;

    private final Function<String, V> varCreator;

	private int index = 0;
    private V var;

	public VarGenerator(String prefix, Function<String, V> varCreator) {
		this.prefix = prefix;
		this.varCreator = varCreator;
	}

    public V current() {
        return var;
    }

    /**
     * Numbering starts at 1 because the counter is bumped before use: a fresh ind() yields x1,
     * then x2; current() returns null until next or reset is first called.
     */
    public V next() {
        index++;
        var = varCreator.apply( prefix + index );
        return current();
    }

    public V reset() {
		index = 0;
		return next();
	}

	public static VarGenerator<IndividualVariable> ind() {
		return VarGenerator.ind( "x" );
	}

	public static VarGenerator<IndividualVariable> ind(String prefix) {
		return new VarGenerator<>( prefix, new Function<String,IndividualVariable>() {
            @Override
            public IndividualVariable apply(String s) {
                return TermFactory.individualVariable( s );
            }
        } );
	}

	public static VarGenerator<LiteralVariable> lit() {
		// Shares the default prefix with ind(), so the two series produce the same names.
		return VarGenerator.lit( "x" );
	}

	public static VarGenerator<LiteralVariable> lit(String prefix) {
		return new VarGenerator<>( prefix, new Function<String,LiteralVariable>() {
            @Override
            public LiteralVariable apply(String s) {
                return TermFactory.literalVariable( s );
            }
        } );
	}
}
