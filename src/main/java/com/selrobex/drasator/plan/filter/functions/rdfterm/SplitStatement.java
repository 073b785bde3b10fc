/*
 * Provides a one-argument function that turns a statement value into a four-element ArrayLiteral
 * of dictionary ids for the subject, predicate, object and graph. Each component is added to the
 * solution's MappingDictionary, so the array stores ids. Later readers, such as Str, look the ids
 * back up through that dictionary.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.List;

public final class SplitStatement extends AbstractExpression implements RDFTermFunction {

	public SplitStatement() {
    	super();
    }

    public SplitStatement(Expression theArg) {
        super();
        this.mArgs = new Expression[] {theArg};
    }

    private SplitStatement(final SplitStatement rhs) {
        super(rhs);
    }

    @Override
    public String getDescription() {
		return "Create an array with 4 elements from the given statement (quad).";
    }

    @Override
    public String getName() {
		return "tag:drasator:api:functions:SplitStatement";
    }

    @Override
    public List<String> getNames() {
        return Arrays.asList(getName(),"tag:drasator:api:SplitStatement");
    }

	@Override
	public ValueOrError evaluate(final ValueSolution theValueSolution) {
		List<Expression> args = getArgs();
		// Exactly one argument is required; any other count yields an error rather than an
		// exception.
		if (args.size() != 1) {
			return ValueOrError.Error;
		}

        ValueOrError arg0 = args.get(0).evaluate(theValueSolution);
        if(arg0.isError() || !(arg0.value() instanceof Statement)) {
            return ValueOrError.Error;
        }

        MappingDictionary dictionary = theValueSolution.getDictionary();
        Statement statement = (Statement)arg0.value();
        // The long returned by add is kept in place of the value itself, and the ids fill the
        // array in subject, predicate, object, graph order.
        long subject = dictionary.add(statement.subject());
        long predicate = dictionary.add(statement.predicate());
        long object = dictionary.add(statement.object());
        // A statement in the default graph gets -1 in the fourth slot instead of a dictionary id,
        // so the array has four elements in both cases.
        long graph = Values.isDefaultGraph(statement.context()) ? -1 : dictionary.add(statement.context());
        return ValueOrError.General.of(new ArrayLiteral(subject,predicate,object,graph));
    }

    @Override
    public void accept(final ExpressionVisitor theExprVisitor) {
        theExprVisitor.visit(this);
    }

	@Override
	public Function copy() {
        return new SplitStatement(this);
    }
}
