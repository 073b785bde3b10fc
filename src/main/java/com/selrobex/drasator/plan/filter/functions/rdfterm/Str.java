/*
 * Provides the Str function, which turns its first argument into a literal holding that argument's
 * lexical form. An ArrayLiteral is treated as a list of dictionary ids. Each id is looked up in
 * the solution's MappingDictionary, and the lexical forms are joined with a separator: the second
 * argument if it is given, otherwise a comma.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Str extends AbstractExpression implements RDFTermFunction, ReturnsString {

    public Str() {
        super();
    }

    public Str(List<Expression> args) {
        super(args);
    }

    public Str(Expression theArg) {
        this();
        setArgs(Collections.singletonList(theArg));
    }

    private Str(final Str theFunction) {
        super(theFunction);
    }

    @Override
    public String getDescription() {
        return "Converts a value to a string.";
    }

    @Override
    public boolean couldRaiseError() {
		return false;
	}

    @Override
	public String getName() {
		return "Str";
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList("Str");
	}

	@Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {
        List<Expression> args = getArgs();
        // Only the first argument is required; arguments beyond the second are never evaluated.
        if (args.size() < 1) {
            return ValueOrError.Error;
        }

        ValueOrError arg0 = args.get(0).evaluate(theValueSolution);
        if (arg0.isError()) {
            return ValueOrError.Error;
        }
        Value value = arg0.value();

        String separator = ",";
        if (args.size() > 1) {
            ValueOrError arg1 = args.get(1).evaluate(theValueSolution);
            // A failing separator expression is ignored and the comma default stays, rather than
            // failing the whole call.
            if (!arg1.isError()) {
              separator = Value.lex(arg1.value());
            }
        }

        if (value instanceof ArrayLiteral) {
            MappingDictionary mappings = theValueSolution.getDictionary();
            StringBuilder builder = new StringBuilder();
            long[] elements = ((ArrayLiteral) value).getValues();
            // All but the last element are followed by the separator, and an id with no dictionary
            // value is skipped together with its separator. Example: ids for a, b and c with the
            // separator ';' give 'a;b;c'.
            for (int i=0; i < elements.length-1; i++) {
                Value elemVal = mappings.getValue(elements[i]);
                if (elemVal != null) {
                  builder.append(Value.lex(elemVal)).append(separator);
                }
            }
            // The last element is appended without a separator, and an empty array yields an empty
            // string. If only the last id is unknown, the result ends with a separator, as in
            // 'a;b;'.
            if (elements.length > 0) {
                Value elemVal = mappings.getValue(elements[elements.length-1]);
                if (elemVal != null) {
                  builder.append(Value.lex(elemVal));
                }
            }
            return ValueOrError.General.of(Values.literal(builder.toString()));
        }
        return ValueOrError.General.of(Values.literal(Value.lex(arg0.value())));
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public void replaceArg(final Expression theOldChild, final Expression theNewChild) {
        // Only the named child is replaced by the new child; the other arguments are kept.
        List<Expression> args = new ArrayList<>(getArgs());
        for (int i = 0; i < args.size(); i++) {
            // Matching is by identity, not equals, and every position holding that same object is
            // replaced.
            if (args.get(i) == theOldChild) {
                args.set(i, theNewChild);
            }
        }
        setArgs(args);
    }

    @Override
    public Str copy() {
        return new Str(this);
    }
}
