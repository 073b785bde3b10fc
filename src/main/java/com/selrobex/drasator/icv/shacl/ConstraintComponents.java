/*
 * Models each SHACL constraint component as an object that knows three things: the builtin
 * component IRI, the parameter predicate it uses, and how to write itself as triples onto a
 * shape's ResourceBuilder. Each component also reports a ConstraintComponentType, which
 * translation uses to choose how to process it: FILTER by default, COUNT for plain cardinality,
 * and QUERY for the rest. Components that refer to nested shapes (qualified counts, node, not,
 * and, or, xone) ask the ShaclWriter to emit those shapes as well, then link to them by their
 * resource. The SPARQL component builds its own resource and blank nodes in the writer's graph.
 * Comparison is shared by the count, range, length and property-pair components and turns a
 * compareTo-style sign into pass or fail.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.ImmutableCollectors;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Holds no instance state, only the nested component types, the VALUE_KINDS lookup and a private
 * blank-node helper used by the SPARQL component.
 */
public class ConstraintComponents {
	/**
	 * The processing category of a component. Of the components in this class, only
	 * ClassConstraintComponent, DatatypeConstraintComponent, InConstraintComponent,
	 * LanguageInConstraintComponent, NodeKindConstraintComponent, PatternConstraintComponent, and
	 * the range and length components keep the FILTER default. Unqualified counts report COUNT,
	 * and every other component reports QUERY.
	 */
	public enum ConstraintComponentType {
		FILTER, COUNT, QUERY
	}

	/**
	 * The contract every component here fulfils. The toRDF implementations in this class write
	 * their parameter under getInputProperty. A component whose parameter is a nested shape must
	 * also have the writer emit that shape.
	 */
	public interface ConstraintComponent {
		/**
		 * Serializes the constraint component to the graph
		 */
		void toRDF(ResourceBuilder theSubject, ShaclWriter theWriter);

		/**
		 * Gets the iri that identifies the type of this constraint as a builtin.
		 */
		IRI getIRI();

		/**
		 * Gets the iri which is used as the input to this constraint component.
		 */
		IRI getInputProperty();

		/**
		 * Only QualifiedCountConstraintComponent overrides this to true, so a check on it singles
		 * out the qualified min and max counts.
		 */
		default boolean isUnsupported() { return false; }

		/**
		 * Gets the type of this constraint component so that it can be processed correctly during translation.
		 */
		default ConstraintComponentType getType() {
			return ConstraintComponentType.FILTER;
		}
	}

	/**
	 * Common base class for the constraint components.
	 */
	private static abstract class AbstractConstraintComponent implements ConstraintComponent {
	}

	/**
	 * Shared state for the cardinality components: the count literal, and the Comparison to apply
	 * between the number of values found and that count.
	 */
	public static abstract class CountConstraintComponent extends AbstractConstraintComponent {
		private final Literal count;
		private final Comparison comparison;

		public CountConstraintComponent(final Literal theValue, final Comparison theComparison) {
			this.count = theValue;
			this.comparison = theComparison;
		}

		@Override
		public ConstraintComponentType getType() {
			return ConstraintComponentType.COUNT;
		}

		public Literal getCount() {
			return count;
		}

		public Comparison getComparison() {
			return comparison;
		}

		@Override
		public void toRDF(ResourceBuilder theSubject, ShaclWriter theWriter) {
			// Writes one triple, input predicate to count literal. The qualified subclass
			// overrides this and writes more.
			theSubject.addProperty(getInputProperty(), getCount());
		}
	}

	/**
	 * Separates counts over all values of the path from QualifiedCountConstraintComponent, which
	 * counts only values that match a shape. It adds no behaviour of its own.
	 */
	public static abstract class UnqualifiedCountConstraintComponent extends CountConstraintComponent {
		public UnqualifiedCountConstraintComponent(final Literal theMinCount, final Comparison theComparison) {
			super(theMinCount, theComparison);
		}
	}

	public static class MinCountConstraintComponent extends UnqualifiedCountConstraintComponent {

		/**
		 * The int is wrapped as an integer-typed literal, so new MinCountConstraintComponent(1)
		 * writes the literal 1 of type integer under minCount.
		 */
		public MinCountConstraintComponent(final int theInt) {
			this(Values.literal(theInt, Datatype.INTEGER));
		}

		public MinCountConstraintComponent(final Literal theMinCount) {
			// GE means the number of values must be at least the count. With count 2, three values
			// compare above 2 and pass, while one value compares below and fails.
			super(theMinCount, Comparison.GE);
		}

		@Override
		public IRI getIRI() {
			return SHACL.MinCountConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.minCount;
		}
	}

	public static class MaxCountConstraintComponent extends UnqualifiedCountConstraintComponent {
		/**
		 * The int form of the maximum count, typed as an integer literal the same way as the
		 * minimum.
		 */
		public MaxCountConstraintComponent(final int theInt) {
			this(Values.literal(theInt, Datatype.INTEGER));
		}

		public MaxCountConstraintComponent(final Literal theMaxCount) {
			// LE means the number of values must not exceed the count. With count 1, two values
			// compare above 1 and fail.
			super(theMaxCount, Comparison.LE);
		}

		@Override
		public IRI getIRI() {
			return SHACL.MaxCountConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.maxCount;
		}
	}

	/**
	 * A count limited to values that conform to a nested shape. isDisjoint is written out as the
	 * qualifiedValueShapesDisjoint flag.
	 */
	public static abstract class QualifiedCountConstraintComponent extends CountConstraintComponent {
		private final Shape shape;
		private final boolean isDisjoint;

		public QualifiedCountConstraintComponent(final Literal theValue,
		                                         final Comparison theComparison,
		                                         final Shape theShape,
		                                         final boolean theDisjoint) {
			super(theValue, theComparison);
			this.shape = theShape;
			this.isDisjoint = theDisjoint;
		}

		@Override
		public ConstraintComponentType getType() {
			// Overrides the COUNT type it would inherit, so these components go down the query
			// path rather than the plain count path.
			return ConstraintComponentType.QUERY;
		}

		@Override
		public boolean isUnsupported() {
			// Always true, so every qualified min or max count reports itself as unsupported to
			// whatever checks this flag.
			return true;
		}

		public boolean isDisjoint() {
			return this.isDisjoint;
		}

		public Shape getShape() {
			return this.shape;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject,
		                  final ShaclWriter theWriter) {
			// Writes the count and the link to the nested shape's resource on the same subject.
			// The calls are chained because addProperty returns the builder.
			theSubject.addProperty(getInputProperty(), getCount())
			          .addProperty(SHACL.qualifiedValueShape, getShape().getResource());

			// The disjoint flag is written only when true. A false value writes no triple at all.
			if (this.isDisjoint) {
				theSubject.addProperty(SHACL.qualifiedValueShapesDisjoint, true);
			}

			// The nested shape itself goes through the writer, so its own constraints are written
			// by the same code path as any other shape.
			theWriter.writeShape(getShape());
		}
	}

	public static class QualifiedMinCountConstraintComponent extends QualifiedCountConstraintComponent {
		public QualifiedMinCountConstraintComponent(final Literal theMinCount,
		                                            final Shape theShape) {
			// The two-argument form always builds a non-disjoint qualified minimum.
			super(theMinCount, Comparison.GE, theShape, false);
		}

		public QualifiedMinCountConstraintComponent(final Literal theMinCount,
		                                            final Shape theShape,
		                                            final boolean theDisjoint) {
			super(theMinCount, Comparison.GE, theShape, theDisjoint);
		}

		@Override
		public IRI getIRI() {
			return SHACL.QualifiedMinCountConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.qualifiedMinCount;
		}
	}

	public static class QualifiedMaxCountConstraintComponent extends QualifiedCountConstraintComponent {
		public QualifiedMaxCountConstraintComponent(final Literal theMaxCount,
		                                            final Shape theShape) {
			// The two-argument form always builds a non-disjoint qualified maximum, with LE so
			// that matching values must not exceed the count.
			super(theMaxCount, Comparison.LE, theShape, false);
		}

		public QualifiedMaxCountConstraintComponent(final Literal theMaxCount,
		                                            final Shape theShape,
		                                            final boolean theDisjoint) {
			super(theMaxCount, Comparison.LE, theShape, theDisjoint);
		}

		@Override
		public IRI getIRI() {
			return SHACL.QualifiedMaxCountConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.qualifiedMaxCount;
		}
	}

	/**
	 * Requires values to be instances of the given class IRI. It implements the interface directly
	 * and keeps the FILTER type.
	 */
	public static class ClassConstraintComponent implements ConstraintComponent {
		private final IRI cls;

		public ClassConstraintComponent(final IRI theCls) {
			this.cls = theCls;
		}

		public IRI getClassIRI() {
			return this.cls;
		}

		@Override
		public IRI getIRI() {
			return SHACL.ClassConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL._class;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// The object written is the class IRI itself.
			theSubject.addProperty(getInputProperty(), getClassIRI());
		}
	}

	/**
	 * Holds the datatype IRI that values must carry. It is written unchanged under the datatype
	 * predicate.
	 */
	public static class DatatypeConstraintComponent extends AbstractConstraintComponent {
		private final IRI datatype;

		public DatatypeConstraintComponent(final IRI theDatatype) {
			this.datatype = theDatatype;
		}

		public IRI getDatatypeIRI() {
			return datatype;
		}

		@Override
		public IRI getIRI() {
			return SHACL.DatatypeConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.datatype;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			theSubject.addProperty(getInputProperty(), getDatatypeIRI());
		}
	}

	/**
	 * Requires a specific value to be present. It reports QUERY instead of the FILTER default.
	 */
	public static class HasValueConstraintComponent extends AbstractConstraintComponent {
		private final Value value;

		public HasValueConstraintComponent(final Value theValue) {
			this.value = theValue;
		}

		@Override
		public ConstraintComponentType getType() {
			return ConstraintComponentType.QUERY;
		}

		@Override
		public IRI getIRI() {
			return SHACL.HasValueConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.hasValue;
		}

		public Value getValue() {
			return value;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			theSubject.addProperty(getInputProperty(), getValue());
		}
	}

	public static class InConstraintComponent extends AbstractConstraintComponent {
		/**
		 * Stored by reference, with no copy or null check, so getValues and toRDF see whatever the
		 * list holds when they run.
		 */
		private final List<Value> values;

		public InConstraintComponent(final List<Value> theValue) {
			this.values = theValue;
		}

		@Override
		public IRI getIRI() {
			return SHACL.InConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.in;
		}

		public List<Value> getValues() {
			return values;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// The whole list is handed to a single addProperty call rather than added element by
			// element.
			theSubject.addProperty(getInputProperty(), getValues());
		}
	}

	public static class LanguageInConstraintComponent extends AbstractConstraintComponent {
		/**
		 * The accepted language tags, stored as the given list without a copy.
		 */
		private final List<Value> languages;

		public LanguageInConstraintComponent(final List<Value> theLanguages) {
			this.languages = theLanguages;
		}

		public List<Value> getLanguages() {
			return languages;
		}

		@Override
		public IRI getIRI() {
			return SHACL.LanguageInConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.languageIn;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			theSubject.addProperty(getInputProperty(), getLanguages());
		}
	}

	/**
	 * Each constant pairs a SHACL node-kind IRI with flags for the RDF term kinds it accepts, in
	 * the order IRI, blank node, literal. For example, BLANK_NODE_OR_IRI sets the IRI and
	 * blank-node flags and clears the literal flag.
	 */
	public enum NodeKind {
		BLANK_NODE(SHACL.BlankNode, false, true, false),
		IRI(SHACL.IRI, true, false, false),
		LITERAL(SHACL.Literal, false, false, true),
		BLANK_NODE_OR_IRI(SHACL.BlankNodeOrIRI, true, true, false),
		BLANK_NODE_OR_LITERAL(SHACL.BlankNodeOrLiteral, false, true, true),
		IRI_OR_LITERAL(SHACL.IRIOrLiteral, true, false, true);

		private final IRI iri;
		private final boolean isIRI;
		private final boolean isBlankNode;
		private final boolean isLiteral;
		private final String str;

		NodeKind(final IRI theIRI, final boolean theIsIRI, final boolean theIsBlankNode, final boolean theIsLiteral) {
			iri = theIRI;
			isIRI = theIsIRI;
			isBlankNode = theIsBlankNode;
			isLiteral = theIsLiteral;
			// Builds the display text from the flags in a fixed order (blank node, IRI, literal),
			// and skipNulls drops the kinds that are off. For example, BLANK_NODE_OR_IRI gives
			// "Blank Node or IRI" and LITERAL gives just "Literal".
			str = Joiner.on(" or ").skipNulls().join(
				theIsBlankNode ? "Blank Node" : null,
				theIsIRI ? "IRI" : null,
				theIsLiteral ? "Literal" : null
			);
		}

		public boolean isIRI() {
			return this.isIRI;
		}

		public boolean isBlankNode() {
			return this.isBlankNode;
		}

		public boolean isLiteral() {
			return this.isLiteral;
		}

		public IRI iri() {
			return iri;
		}

		@Override
		public String toString() {
			return str;
		}
	}

	/**
	 * Reverse lookup from each node-kind IRI to its constant, built once when the class loads from
	 * all six constants. An IRI that is not a node kind maps to nothing, so get returns null.
	 */
	public static final Map<IRI, NodeKind> VALUE_KINDS = Stream.of(NodeKind.values())
			.collect(ImmutableCollectors.toMap(NodeKind::iri, nk -> nk));

	public static class NodeKindConstraintComponent extends AbstractConstraintComponent {
		private final NodeKind mNodeKind;

		public NodeKindConstraintComponent(final IRI theIRI) {
			// An unknown IRI gets null from VALUE_KINDS, and checkNotNull then throws a
			// NullPointerException whose message names that IRI. Construction therefore fails fast
			// instead of storing null.
			this.mNodeKind = Preconditions.checkNotNull(VALUE_KINDS.get(theIRI), "Unrecognized value kind: %s", theIRI);
		}

		public NodeKindConstraintComponent(NodeKind theNodeKind) {
			// Also rejects null, so with either constructor getNodeKind never returns null.
			this.mNodeKind = Preconditions.checkNotNull(theNodeKind);
		}

		public NodeKind getNodeKind() {
			return mNodeKind;
		}

		@Override
		public IRI getIRI() {
			return SHACL.NodeKindConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.nodeKind;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// Writes the node kind's IRI, not the display string from toString.
			theSubject.addProperty(getInputProperty(), mNodeKind.iri());
		}
	}

	/**
	 * Base for the value-range bounds. Unlike most components, the builtin IRI comes from the
	 * subclass constructor, while the input predicate is still an override.
	 */
	public abstract static class ComparisonConstraintComponent extends AbstractConstraintComponent {
		private final Literal literal;
		private final Comparison comparison;
		private final IRI iri;

		public ComparisonConstraintComponent(final Literal theValue,
		                                     final Comparison theComparison,
		                                     final IRI theIRI) {
			this.literal = theValue;
			this.comparison = theComparison;
			this.iri = theIRI;
		}

		@Override
		public IRI getIRI() {
			return iri;
		}

		public Comparison getComparison() {
			return comparison;
		}

		public Literal getCompareValue() {
			return literal;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// Writes the bound literal under the subclass's predicate, such as minInclusive.
			theSubject.addProperty(getInputProperty(), getCompareValue());
		}
	}

	public static class MinInclusiveConstraintComponent extends ComparisonConstraintComponent {
		public MinInclusiveConstraintComponent(final Literal theValue) {
			// With bound 5, a value equal to the bound compares to 0, and GE.satisfied(0) is true,
			// so the inclusive minimum accepts it when the value is the left operand.
			super(theValue, Comparison.GE, SHACL.MinInclusiveConstraintComponent);
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.minInclusive;
		}
	}

	public static class MinExclusiveConstraintComponent extends ComparisonConstraintComponent {
		public MinExclusiveConstraintComponent(final Literal theValue) {
			// GT.satisfied(0) is false, so the exclusive minimum rejects a value equal to its
			// bound while accepting anything that compares above it.
			super(theValue, Comparison.GT, SHACL.MinExclusiveConstraintComponent);
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.minExclusive;
		}
	}

	public static class MaxInclusiveConstraintComponent extends ComparisonConstraintComponent {
		public MaxInclusiveConstraintComponent(final Literal theValue) {
			// LE accepts values that compare below or equal to the bound.
			super(theValue, Comparison.LE, SHACL.MaxInclusiveConstraintComponent);
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.maxInclusive;
		}
	}

	public static class MaxExclusiveConstraintComponent extends ComparisonConstraintComponent {
		public MaxExclusiveConstraintComponent(final Literal theValue) {
			// LT rejects a value equal to the bound, as the exclusive minimum does from the other
			// side.
			super(theValue, Comparison.LT, SHACL.MaxExclusiveConstraintComponent);
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.maxExclusive;
		}
	}

	/**
	 * The relational operators used by the count, range, length and property-pair components. op
	 * gives the operator text, and satisfied evaluates a comparison result.
	 */
	public enum Comparison {
		LT("<"),
		LE("<="),
		GT(">"),
		GE(">="),
		EQ("="),
		NE("!=");

		private final String op;

		private Comparison(final String theOp) {
			this.op = theOp;
		}

		public String op() {
			return op;
		}

		/**
		 * Takes the result of a compareTo-style comparison with the checked value on the left, and
		 * only its sign matters. For LE, -3 and 0 are satisfied and 2 is not. For NE, anything but
		 * 0 is satisfied.
		 */
		public boolean satisfied(final int cmp) {
			switch (this) {
				case LT:
					return cmp < 0;
				case LE:
					return cmp <= 0;
				case GT:
					return cmp > 0;
				case GE:
					return cmp >= 0;
				case EQ:
					return cmp == 0;
				case NE:
					return cmp != 0;
			}

			// Reached only if a constant is added to the enum without a matching case, and then it
			// throws an AssertionError instead of returning a guess.
			throw new AssertionError();
		}
	}

	/**
	 * Same layout as ComparisonConstraintComponent, except the literal is a length limit rather
	 * than a value bound. The builtin IRI is again supplied by the subclass.
	 */
	public static abstract class LengthComparisonConstraintComponent extends AbstractConstraintComponent {
		private final Literal length;
		private final Comparison comparison;
		private final IRI iri;

		public LengthComparisonConstraintComponent(final Literal theValue,
		                                           final Comparison theComparison,
		                                           final IRI theIRI) {
			this.length = theValue;
			this.comparison = theComparison;
			this.iri = theIRI;
		}

		@Override
		public IRI getIRI() {
			return iri;
		}

		public Literal getLength() {
			return length;
		}

		public Comparison getComparison() {
			return comparison;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// Writes the length literal under minLength or maxLength, depending on the subclass.
			theSubject.addProperty(getInputProperty(), getLength());
		}
	}

	public static class MinLengthComparisonConstraintComponent extends LengthComparisonConstraintComponent {
		public MinLengthComparisonConstraintComponent(final Literal theValue) {
			// GE means the value's length must be at least the given limit.
			super(theValue, Comparison.GE, SHACL.MinLengthConstraintComponent);
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.minLength;
		}
	}

	public static class MaxLengthComparisonConstraintComponent extends LengthComparisonConstraintComponent {
		public MaxLengthComparisonConstraintComponent(final Literal theValue) {
			// LE means the value's length must be at most the given limit. A limit of 3 rejects a
			// length of 4.
			super(theValue, Comparison.LE, SHACL.MaxLengthConstraintComponent);
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.maxLength;
		}
	}

	/**
	 * A regular-expression pattern literal with a separate flags literal. The one-argument
	 * constructor fills in NO_FLAGS.
	 */
	public static class PatternConstraintComponent extends AbstractConstraintComponent {
		public static final Literal NO_FLAGS = Values.literal("");

		private final Literal pattern;
		private final Literal flags;

		public PatternConstraintComponent(final Literal thePattern) {
			this(thePattern, NO_FLAGS);
		}

		public PatternConstraintComponent(final Literal thePattern, final Literal theFlags) {
			this.pattern = thePattern;
			this.flags = theFlags;
		}

		@Override
		public IRI getIRI() {
			return SHACL.PatternConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.pattern;
		}

		public Literal getPattern() {
			return pattern;
		}

		public Literal getFlags() {
			return flags;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// The pattern is always written, whatever the flags are.
			theSubject.addProperty(getInputProperty(), this.pattern);

			// The flags triple is skipped whenever the flags literal's label is empty, so only
			// flags with text show up in the graph.
			if (!this.flags.label().isEmpty()) {
				theSubject.addProperty(SHACL.flags, this.flags);
			}
		}
	}

	/**
	 * Holds the closed flag and the list of properties exempt from it. The list is stored as
	 * given.
	 */
	public static class ClosedConstraintComponent extends AbstractConstraintComponent {
		private final boolean isClosed;
		private final List<IRI> ignoredProps;

		public ClosedConstraintComponent(final boolean isClosed, final List<IRI> ignoredProps) {
			this.isClosed = isClosed;
			this.ignoredProps = ignoredProps;
		}

		public boolean isClosed() {
			return this.isClosed;
		}

		public Collection<IRI> getIgnoredProperties() {
			return this.ignoredProps;
		}

		@Override
		public ConstraintComponentType getType() {
			return ConstraintComponentType.QUERY;
		}

		@Override
		public IRI getIRI() {
			return SHACL.ClosedConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.closed;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// The closed value is written whether it is true or false.
			theSubject.addProperty(getInputProperty(), this.isClosed);
			// ignoredProperties is written only for a non-empty list. An empty list leaves no
			// triple.
			if (!ignoredProps.isEmpty()) {
				theSubject.addProperty(SHACL.ignoredProperties, ignoredProps);
			}
		}
	}

	/**
	 * Holds the uniqueLang flag and reports QUERY. toRDF writes the flag even when it is false.
	 */
	public static class UniqueLangConstraintComponent extends AbstractConstraintComponent {
		private final boolean isUnique;

		public UniqueLangConstraintComponent(final boolean isUnique) {
			this.isUnique = isUnique;
		}

		public boolean isUnique() {
			return this.isUnique;
		}

		@Override
		public ConstraintComponentType getType() {
			return ConstraintComponentType.QUERY;
		}

		@Override
		public IRI getIRI() {
			return SHACL.UniqueLangConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.uniqueLang;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			theSubject.addProperty(getInputProperty(), this.isUnique);
		}
	}

	/**
	 * Relates the values at the path to the values of another property, prop. The comparison
	 * records the relation: EQ for equals, NE for disjoint, LT for lessThan and LE for
	 * lessThanOrEquals. The fields are protected so that subclasses can read them.
	 */
	public static abstract class PropertyComparisonConstraintComponent extends AbstractConstraintComponent {
		protected final IRI prop;
		protected final Comparison comparison;

		public PropertyComparisonConstraintComponent(final IRI theProp, final Comparison theComparison) {
			this.prop = theProp;
			this.comparison = theComparison;
		}

		public IRI getProperty() {
			return prop;
		}

		public Comparison getComparison() {
			return comparison;
		}

		@Override
		public ConstraintComponentType getType() {
			return ConstraintComponentType.QUERY;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// The object written is the other property's IRI, not a value.
			theSubject.addProperty(getInputProperty(), getProperty());
		}
	}

	public static class EqualsConstraintComponent extends PropertyComparisonConstraintComponent {
		public EqualsConstraintComponent(final IRI theProp) {
			super(theProp, Comparison.EQ);
		}

		@Override
		public IRI getIRI() {
			return SHACL.EqualsConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.equals;
		}

		@Override
		public ConstraintComponentType getType() {
			return ConstraintComponentType.QUERY;
		}
	}

	public static class DisjointConstraintComponent extends PropertyComparisonConstraintComponent {
		public DisjointConstraintComponent(final IRI theProp) {
			super(theProp, Comparison.NE);
		}

		@Override
		public IRI getIRI() {
			return SHACL.DisjointConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.disjoint;
		}
	}

	public static class LessThanConstraintComponent extends PropertyComparisonConstraintComponent {
		public LessThanConstraintComponent(final IRI theProp) {
			super(theProp, Comparison.LT);
		}

		@Override
		public IRI getIRI() {
			return SHACL.LessThanConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.lessThan;
		}
	}

	public static class LessThanOrEqualsConstraintComponent extends PropertyComparisonConstraintComponent {
		public LessThanOrEqualsConstraintComponent(final IRI theProp) {
			super(theProp, Comparison.LE);
		}

		@Override
		public IRI getIRI() {
			return SHACL.LessThanOrEqualsConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.lessThanOrEquals;
		}
	}

	/**
	 * Base for the components whose parameter is one or more shapes. Every subclass here inherits
	 * the QUERY type.
	 */
	public static abstract class BooleanConstraintComponent extends AbstractConstraintComponent {
		@Override
		public ConstraintComponentType getType() {
			return ConstraintComponentType.QUERY;
		}
	}

	public static class NodeConstraintComponent extends BooleanConstraintComponent {
		/**
		 * The single shape that values must conform to.
		 */
		private final Shape arg;

		public NodeConstraintComponent(final Shape theArg) {
			this.arg = theArg;
		}

		@Override
		public IRI getIRI() {
			return SHACL.NodeConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.node;
		}

		public Shape getArg() {
			return arg;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// Same pattern as the qualified counts and the n-ary combinators: emit the nested
			// shape through the writer, then link its resource from the subject.
			theWriter.writeShape(arg);
			theSubject.addProperty(getInputProperty(), arg.getResource());
		}
	}

	/**
	 * Reuses the n-ary base with a one-element list, but overrides toRDF to link the single
	 * shape's resource directly, where the base would pass a list.
	 */
	public static class NotConstraintComponent extends NaryBooleanConstraintComponent {
		public NotConstraintComponent(final Shape theArg) {
			super(ImmutableList.of(theArg));
		}

		@Override
		public IRI getIRI() {
			return SHACL.NotConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.not;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// Index 0 always exists, because the constructor wraps exactly one shape.
			Shape arg = getArgs().get(0);
			theWriter.writeShape(arg);
			theSubject.addProperty(getInputProperty(), arg.getResource());
		}
	}

	public static abstract class NaryBooleanConstraintComponent extends BooleanConstraintComponent {
		private final List<Shape> args;

		/**
		 * The list is stored without a copy, so its order is the order in which shapes are written
		 * and linked.
		 */
		public NaryBooleanConstraintComponent(final List<Shape> theArgs) {
			this.args = theArgs;
		}

		public List<Shape> getArgs() {
			return this.args;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject, final ShaclWriter theWriter) {
			// Each argument shape is written through the writer and its resource collected,
			// keeping the order of args. The collected list then becomes the object of one
			// addProperty call. For shapes A and B, A is written, then B, and the list holds A's
			// and B's resources in that order. An empty args list writes no shapes and passes an
			// empty list.
			List<Resource> resources = Lists.newArrayList();
			for (final Shape arg : this.args) {
				theWriter.writeShape(arg);
				resources.add(arg.getResource());
			}

			theSubject.addProperty(getInputProperty(), resources);
		}
	}

	public static class AndConstraintComponent extends NaryBooleanConstraintComponent {
		public AndConstraintComponent(final List<Shape> theArgs) {
			super(theArgs);
		}

		@Override
		public IRI getIRI() {
			return SHACL.AndConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.and;
		}
	}

	public static class OrConstraintComponent extends NaryBooleanConstraintComponent {
		public OrConstraintComponent(final List<Shape> theArgs) {
			super(theArgs);
		}

		@Override
		public IRI getIRI() {
			return SHACL.OrConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.or;
		}
	}

	public static class XoneConstraintComponent extends NaryBooleanConstraintComponent {
		public XoneConstraintComponent(final List<Shape> theArgs) {
			super(theArgs);
		}

		@Override
		public IRI getIRI() {
			return SHACL.XoneConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.xone;
		}
	}

	/**
	 * A SPARQL-based constraint made of five parts: the resource that names it, the SELECT text,
	 * the prefix declarations, an optional message, and the named graphs it reads. It implements
	 * the interface directly and reports QUERY.
	 */
	public static class SparqlConstraintComponent implements ConstraintComponent {
		private final Resource resource;
		private final String query;
		private final List<Namespace> namespaces;
		private final Literal message;
		private final Set<IRI> namedGraphs;

		public SparqlConstraintComponent(final Resource theResource,
		                                 final String theQuery,
		                                 final List<Namespace> theNamespaces,
		                                 final Literal theMessage,
		                                 final Set<IRI> theNamedGraphs) {
			this.resource = theResource;
			this.query = theQuery;
			this.namespaces = theNamespaces;
			this.message = theMessage;
			this.namedGraphs = theNamedGraphs;
		}

		@Override
		public IRI getIRI() {
			return SHACL.SPARQLConstraintComponent;
		}

		@Override
		public IRI getInputProperty() {
			return SHACL.sparql;
		}

		public Resource getResource() {
			return this.resource;
		}

		public String getQuery() {
			return this.query;
		}

		public List<Namespace> getNamespaces() {
			return this.namespaces;
		}

		public Literal getMessage() {
			return this.message;
		}

		public Set<IRI> getNamedGraphs() {
			return this.namedGraphs;
		}

		@Override
		public ConstraintComponentType getType() {
			return ConstraintComponentType.QUERY;
		}

		@Override
		public void toRDF(final ResourceBuilder theSubject,
		                  final ShaclWriter theWriter) {
			// Unlike the other components, this one builds triples on a separate resource in the
			// writer's graph, and links it from the subject only at the end.
			GraphBuilder graph = theWriter.getGraph();

			ResourceBuilder sparqlRes = graph.resource(this.resource);
			// The query text is written as a plain string literal under select.
			sparqlRes.addProperty(SHACL.select, Values.literal(this.query));

			// A null message writes no message triple.
			if (this.message != null) {
				sparqlRes.addProperty(SHACL.message, this.message);
			}

			// Every prefix goes under one fresh prefixes blank node, and each namespace gets its
			// own declare blank node. That node carries the prefix as a plain literal and the
			// namespace IRI as an anyURI literal. Two namespaces give one prefixes node and two
			// declare nodes. An empty list writes neither.
			if (!this.namespaces.isEmpty()) {
				ResourceBuilder prefixesRes = addProperty(graph, sparqlRes, SHACL.prefixes);
				for (final Namespace namespace : this.namespaces) {
					addProperty(graph, prefixesRes, SHACL.declare)
						.addProperty(SHACL.prefix, Values.literal(namespace.prefix()))
						.addProperty(SHACL.namespace, Values.literal(namespace.iri(), Datatype.ANYURI));
				}
			}

			// customNamedGraphs is written only when the set is non-empty.
			if (!this.namedGraphs.isEmpty()) {
				sparqlRes.addProperty(SHACL.customNamedGraphs, this.namedGraphs);
			}

			// Linked last, after the SPARQL resource is complete. The predicate is SHACL.sparql,
			// the same one getInputProperty returns.
			theSubject.addProperty(SHACL.sparql, sparqlRes);
		}
	}

	/**
	 * Creates a fresh blank node in the graph, adds the triple from the subject through the
	 * property to that node, and returns the node's builder so that callers can chain more
	 * properties onto it. The prefixes and declare nesting above is built this way.
	 */
	private static ResourceBuilder addProperty(GraphBuilder theGraph, ResourceBuilder theSubject, IRI theProperty) {
		ResourceBuilder object = theGraph.bnode();
		theSubject.addProperty(theProperty, object.subject());
		return object;
	}
}
