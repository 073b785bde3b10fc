/*
 * Wraps static normalization routines of Types as Guava Function constants so they can be passed
 * to transforming utilities such as collection views; each constant is a stateless anonymous class
 * that forwards its argument unchanged.
 */
package com.clarkparsia.pellet.util.terms;

import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Type;

import shadow.com.google.common.google.common.base.Function;

/**
 * Exposes simplification and normalization as google utils {@link Function}s
 */
public class Transformations {

	public static final Function<ClassExpression, ClassExpression> SIMPLIFY = new Function<ClassExpression, ClassExpression>() {
		@Override
		public ClassExpression apply(final ClassExpression from) {
			return Types.simplify(from);
		}
	};

	public static final Function<ClassExpression, ClassExpression> NORMALIZE = new Function<ClassExpression, ClassExpression>() {
		@Override
		public ClassExpression apply(final ClassExpression from) {
			return Types.normalize(from);
		}
	};
	
	public static final Function<ClassExpression, ClassExpression> OBJECT_NNF = new Function<ClassExpression, ClassExpression>() {
		@Override
		public ClassExpression apply(final ClassExpression from) {
			return Types.nnf(from);
		}
	};
	
	public static final Function<Datatype, Datatype> DATA_NNF = new Function<Datatype, Datatype>() {
		@Override
		public Datatype apply(final Datatype from) {
			return Types.nnf(from);
		}
	};
	
	/**
	 * Calls the Types.nnf overload taking a Type, chosen at compile time from the parameter type,
	 * so a class expression passed here still goes through that overload rather than the
	 * ClassExpression one.
	 */
	public static final Function<Type, Type> NNF = new Function<Type, Type>() {
		@Override
		public Type apply(final Type from) {
			return Types.nnf(from);
		}
	};
	
	/**
	 * The DNF constants mirror the NNF ones: separate functions for class expressions, datatypes
	 * and the general Type, each bound to its own overload.
	 */
	public static final Function<ClassExpression, ClassExpression> OBJECT_DNF = new Function<ClassExpression, ClassExpression>() {
		@Override
		public ClassExpression apply(final ClassExpression from) {
			return Types.dnf(from);
		}
	};
	
	public static final Function<Datatype, Datatype> DATA_DNF = new Function<Datatype, Datatype>() {
		@Override
		public Datatype apply(final Datatype from) {
			return Types.dnf(from);
		}
	};
	
	public static final Function<Type, Type> DNF= new Function<Type, Type>() {
		@Override
		public Type apply(final Type from) {
			return Types.dnf(from);
		}
	};
}
