/*
 * Registers the numeric and math function implementations with a Guice injector and supplies the
 * type-widening rule used when two numeric operands meet. configure adds each function class to
 * one multibound Set of Function, each scoped as a singleton, so whatever injects that set gets
 * one shared instance per class for the life of the injector. getCommonDatatype is a static helper
 * that does not depend on the module wiring. It picks the wider of two datatypes using a fixed
 * DOUBLE, FLOAT, DECIMAL, INTEGER precedence.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.Datatype;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * As a Guice module it has an effect only when installed into an injector. Its contributions join
 * any other module's contributions to the same Function set.
 */
public final class NumericFunctions extends AbstractModule {

    /**
     * Each call to Multibinder.newSetBinder with the same binder and Function key refers to the
     * same set, so every line adds one more element rather than starting a new set. Removing a
     * line drops that function from the injected set. Adding a line requires a class the injector
     * can construct, because binding by class leaves construction to Guice.
     */
    @Override
    protected void configure() {
        // Singleton scope means every consumer of the set receives the same instance of this
        // class, so any state set on that bound instance is shared by all of them.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Abs.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ACos.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ACosec.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ACotan.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Add.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ASec.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ASin.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ATan.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cartesian.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Ceil.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cos.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cosec.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cotan.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cosh.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cube.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Divide.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Factorial.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Floor.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IntegerDivide.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Ln.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Log.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Mod.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Multiply.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Pow.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Pythagoras.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Rand.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Reciprocal.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Root.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Round.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(RoundHalfToEven.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Sec.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Sin.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Sinh.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Sq.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Subtract.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Tan.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Ten.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Tanh.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ToDegrees.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ToRadians.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UnaryMinus.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UnaryPlus.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Min.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Max.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(PI.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SQRT.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(E.class).in(Singleton.class);

    }

    /**
     * Returns the wider of the two datatypes under the precedence DOUBLE over FLOAT over DECIMAL
     * over INTEGER, and either side alone is enough to raise the result. For example, INTEGER with
     * FLOAT gives FLOAT, and DECIMAL with DOUBLE gives DOUBLE because the DOUBLE test runs first.
     */
    public static Datatype getCommonDatatype(final Datatype theLeftDatatype, final Datatype theRightDatatype) {
        // INTEGER is the fallback whenever neither side is DOUBLE, FLOAT or DECIMAL. That covers
        // two integer inputs, any non-numeric datatype, since no check rejects those, and null
        // arguments, because the tests are identity comparisons that never dereference them.
        Datatype aCommonType = Datatype.INTEGER;
        // The order of these tests defines the precedence. Reordering them would change the result
        // for mixed pairs such as FLOAT with DOUBLE.
        if (theLeftDatatype == Datatype.DOUBLE || theRightDatatype == Datatype.DOUBLE) {
            aCommonType = Datatype.DOUBLE;
        }
        else if (theLeftDatatype == Datatype.FLOAT || theRightDatatype == Datatype.FLOAT) {
            aCommonType = Datatype.FLOAT;
        }
        else if (theLeftDatatype == Datatype.DECIMAL || theRightDatatype == Datatype.DECIMAL) {
            aCommonType = Datatype.DECIMAL;
        }
        return aCommonType;
    }
}
