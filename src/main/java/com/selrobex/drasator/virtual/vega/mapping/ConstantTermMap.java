/*
 * Represents a term map whose value is one fixed RDF value that does not depend on any row. It
 * derives its datatype from the value's kind. It matches query values by equality, or by literal
 * comparison when both sides are literals. It renders the constant as a SQL literal and registers
 * it once in the dictionary, so every generated row yields the same id. Rewriting field references
 * leaves it unchanged, and ordering among primitive term maps falls back to its printed form.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.sql.SQLException;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

import shadow.com.google.common.google.common.base.Objects;

public class ConstantTermMap implements PrimitiveTermMap {
	
	/**
	 * The fixed value; whether it is an IRI, a blank node or something else decides what
	 * getDataType returns.
	 */
	private final Value mConstant;
	
	public ConstantTermMap(final Value theConstant) {
		mConstant = theConstant;
	}
	
	public Value getConstant() {
		return mConstant;
	}
	
	@Override
	public String toString() {
		// Shortens full XML Schema datatype IRIs to the xsd: prefix, so a literal typed with the
		// IRI ending in #int prints as xsd:int; compareTo orders constants by this shortened
		// string.
		return String.format("CONSTANT(%s)", mConstant.toString()
		                                      .replaceAll("<http://www.w3.org/2001/XMLSchema#(\\w+)>", "xsd:$1"));
	}
	
	@Override
	public TermMapType getType() {
		return TermMap.TermMapType.CONSTANT;
	}
	
	@Override
	public ConstantTermMap mapFieldRefs(final UnaryOperator<FieldRef> f) {
		// A constant has no field references, so the same instance is returned.
		return this;
	}
	
	@Override
	public IRI getDataType() {
		if (mConstant instanceof IRI) {
			return R2RMLUtils.RR.IRI;
		}
		else if (mConstant instanceof BNode) {
			return R2RMLUtils.RR.BlankNode;
		}
		// Any value that is neither an IRI nor a blank node is treated as a literal and reports
		// its own datatype IRI.
		return ((Literal)mConstant).datatypeIRI();
	}
	
	@Override
	public boolean unifies(final Value val) {
		// IRIs unify only with IRIs: an IRI constant rejects any non-IRI value, and a non-IRI
		// constant rejects any IRI value. The check is a reference comparison against the rr:IRI
		// marker that getDataType returns.
		if (getDataType() == R2RMLUtils.RR.IRI) {
			if (!(val instanceof IRI)) {
				return false;
			}
		}
		else if (val instanceof IRI) {
			return false;
		}
		// Two literals are compared by value through the extended comparator, so different lexical
		// forms can still unify if it judges them equal; blank nodes and mixed cases fall through
		// to plain equals.
		if (isLiteral() && (val instanceof Literal)) {
			return LiteralComparator.EXTENDED.compare((Literal)mConstant, (Literal)val, Compare.Op.EQ).isTrue();
		}
		return mConstant.equals(val);
	}
	
	@Override
	public boolean compareTo(final Optional<RelBuilderContext> theRelBldCtx, final Value theValue, final FieldConstraints.Builder fieldConstraints) {
		return unifies(theValue);
	}
	
	@Override
	public boolean compareTo(final Optional<RelBuilderContext> theRelBldCtx, final TermMap other, final FieldConstraints.Builder fieldConstraints) {
		// When both sides are constants the check reduces to unifies. Otherwise the other term map
		// decides: it receives this constant as a plain value, together with the same constraint
		// builder.
		if (other instanceof ConstantTermMap) {
			return compareTo(theRelBldCtx, ((ConstantTermMap)other).getConstant(), fieldConstraints);
		}
		return other.compareTo(theRelBldCtx, mConstant, fieldConstraints);
	}
	
	@Override
	public RexNode toSql(final RelBuilderContext theRelBldCtx) {
		return RelUtil.valueToRexLiteral(theRelBldCtx, mConstant);
	}
	
	@Override
	public ValueGenerator createValueGenerator(final VegaSqlDialect theDialect, final MappingDictionary theDict, final ValueGeneratorFactory theValueGeneratorFactory, final boolean thePercentEncode, final String theBaseIRI) {
		// The constant is added to the dictionary once, when the generator is built; every row
		// then returns that id and value without reading the result set.
		long id = theDict.add(mConstant);
		return new ValueGenerator() {
			@Override
			public Value generateValue(final RelResult resultSet) throws SQLException {
				return mConstant;
			}

			@Override
			public long generate(final RelResult resultSet) throws SQLException {
				return id;
			}
			
			@Override
			public String toString() {
				return Value.lex(mConstant);
			}
		};
	}
	
	@Override
	public ResourceBuilder toRdf(final RelNode theRelNode, final VegaSqlDialect theDialect) {
		// Serialises as a fresh blank node carrying an rr:constant property; the rel node and the
		// dialect are not used.
		return new GraphBuilder()
		              .bnode()
		              .addProperty(R2RMLUtils.RR.constant, mConstant);
	}
	
	@Override
	public int hashCode() {
		// Mixes in the class object with the value; equals compares only the constant, so equal
		// instances still hash alike.
		return Objects.hashCode(ConstantTermMap.class, mConstant);
	}
	
	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		if (theObj == null) {
			return false;
		}
		if (theObj instanceof ConstantTermMap) {
			ConstantTermMap aTermMap = (ConstantTermMap) theObj;
			return mConstant.equals(aTermMap.mConstant);
		}
		return false;
	}
	
	@Override
	public Enum order() {
		return PrimitiveTermMap.Implementations.CONSTANT;
	}
	
	@Override
	public int compareTo(final PrimitiveTermMap o) {
		// Orders first by implementation kind through compareOrder, and only within the same kind
		// by the xsd-shortened string form.
		int c = compareOrder(o);
		if (c != 0) return c;
		return toString().compareTo(o.toString());
	}
}
