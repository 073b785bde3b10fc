/*
 * Static helpers that move between RDF and Calcite: SQL types for RDF datatypes, SQL literals for
 * RDF values, quick tests for relations known to be empty and for IS NOT NULL filters, field
 * lookups, and plan text. Times and timestamps use millisecond precision both in the SQL types and
 * in the literals, so a literal agrees with the column type made for the same datatype.
 */
package com.selrobex.drasator.virtual.vega;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimeString;
import org.apache.calcite.util.TimestampString;

/**
 * Helpers between RDF values and types and Calcite's relational algebra: literals and SQL types
 * for RDF values and datatypes, field lookups, emptiness and not-null tests, and printing.
 */
public final class RelUtil {

	/**
	 * Makes a taken name unique by appending an underscore and the attempt number, so "name" gives
	 * "name_0", then "name_1", ...
	 */
	public static final SqlValidatorUtil.Suggester SUGGESTER = (original, attempt, size) -> original + "_" + attempt;

	/**
	 * The precision of timestamp and time literals: milliseconds.
	 */
	private static final int TIME_PRECISION = 3;

	private RelUtil() {
		throw new AssertionError();
	}

	/**
	 * @return whether the relation is known to have no rows: an empty VALUES, or a sort fetching none
	 */
	public static boolean isEmpty(final RelNode theRel) {
		// A HepRelVertex wraps a node in the planner's graph, so one level is unwrapped to test
		// the node it currently holds.
		final RelNode aRel = theRel instanceof HepRelVertex ? ((HepRelVertex) theRel).getCurrentRel() : theRel;
		if (aRel instanceof Values) {
			return ((Values) aRel).getTuples().isEmpty();
		}
		if (aRel instanceof Sort) {
			// Only a literal fetch counts: LIMIT 0 is empty. A fetch given as a parameter or
			// expression, or no fetch at all, gives false.
			final RexNode aFetch = ((Sort) aRel).fetch;
			return aFetch instanceof RexLiteral && RexLiteral.intValue(aFetch) == 0;
		}
		return false;
	}

	/**
	 * @return the fields of the row type by name, in field order
	 */
	public static Map<String, RelDataTypeField> namedFields(final RelDataType theRowType) {
		// Field order is kept. If two fields share a name, the later field's value is stored under
		// that name, at the earlier field's position.
		final Map<String, RelDataTypeField> aFields = new LinkedHashMap<>();
		for (RelDataTypeField aField : theRowType.getFieldList()) {
			aFields.put(aField.getName(), aField);
		}
		return aFields;
	}

	/**
	 * @return the field refs an expression reads, each once, in the order met
	 */
	public static Collection<FieldRef> fieldsInExpr(final RexNode theExpr) {
		final Set<FieldRef> aFields = new LinkedHashSet<>();
		// The visitor is deep, so refs nested inside calls are found. Input refs that are not
		// FieldRefs are skipped, and the set drops repeats while keeping first-seen order.
		theExpr.accept(new RexVisitorImpl<Void>(true) {
			@Override
			public Void visitInputRef(final RexInputRef theRef) {
				if (theRef instanceof FieldRef) {
					aFields.add((FieldRef) theRef);
				}
				return null;
			}
		});
		return aFields;
	}

	/**
	 * @return the qualified name of a scanned table, else the relation's plan
	 */
	public static String tableString(final RelNode theRel) {
		// A scan prints as its qualified name parts joined by dots. Any other node prints its
		// whole plan, trimmed of surrounding whitespace.
		if (theRel instanceof TableScan) {
			return String.join(".", theRel.getTable().getQualifiedName());
		}
		return RelOptUtil.toString(theRel).trim();
	}

	/**
	 * @return the relation's plan, one operator a line
	 */
	public static String toString(final RelBuilderContext theRelBldCtx, final RelNode theRel) {
		return RelOptUtil.toString(theRel);
	}

	/**
	 * @return whether the predicate is an IS NOT NULL test of one of the given input fields
	 */
	public static boolean isNotNullOnInputRef(final RexNode thePredicate, final List<Integer> theKeys) {
		// Only the first operand is read, which is the single operand IS NOT NULL has. If that
		// operand is an expression rather than a bare field, the result is false.
		if (thePredicate.getKind() != SqlKind.IS_NOT_NULL) {
			return false;
		}
		final RexNode aOperand = ((RexCall) thePredicate).getOperands().get(0);
		return aOperand instanceof RexInputRef && theKeys.contains(((RexInputRef) aOperand).getIndex());
	}

	/**
	 * @return an IS NOT NULL test of the relation's field, or empty if the field cannot be null
	 */
	public static Optional<RexNode> makeNotNull(final RexBuilder theRexBuilder, final RelNode theRel, final int theField) {
		// A field that cannot be null needs no test, so callers get empty rather than a predicate
		// that is always true.
		final RelDataType aType = theRel.getRowType().getFieldList().get(theField).getType();
		if (!aType.isNullable()) {
			return Optional.empty();
		}
		return Optional.of(theRexBuilder.makeCall(SqlStdOperatorTable.IS_NOT_NULL, theRexBuilder.makeInputRef(theRel, theField)));
	}

	/**
	 * @return the SQL type holding values of the RDF datatype; text for the datatypes without one
	 */
	public static RelDataType rdfTypeToSqlType(final RelBuilderContext theRelBldCtx, final Datatype theDatatype) {
		final RelDataTypeFactory aTypeFactory = theRelBldCtx.getTypeFactory();
		// Each integer datatype maps to a signed SQL type wide enough for its range. unsignedByte
		// (0 to 255) needs SMALLINT and unsignedShort needs INTEGER, while integer, its unbounded
		// subtypes, unsignedInt and unsignedLong are given BIGINT. Datatypes not listed here, such
		// as strings, fall to VARCHAR of the dialect's default size.
		switch (theDatatype) {
			case BOOLEAN:
				return aTypeFactory.createSqlType(SqlTypeName.BOOLEAN);
			case BYTE:
				return aTypeFactory.createSqlType(SqlTypeName.TINYINT);
			case SHORT:
			case UNSIGNED_BYTE:
				return aTypeFactory.createSqlType(SqlTypeName.SMALLINT);
			case INT:
			case UNSIGNED_SHORT:
				return aTypeFactory.createSqlType(SqlTypeName.INTEGER);
			case INTEGER:
			case LONG:
			case UNSIGNED_INT:
			case UNSIGNED_LONG:
			case NON_POSITIVE_INTEGER:
			case NEGATIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case POSITIVE_INTEGER:
				return aTypeFactory.createSqlType(SqlTypeName.BIGINT);
			case DECIMAL:
				return aTypeFactory.createSqlType(SqlTypeName.DECIMAL);
			case FLOAT:
				return aTypeFactory.createSqlType(SqlTypeName.REAL);
			case DOUBLE:
				return aTypeFactory.createSqlType(SqlTypeName.DOUBLE);
			case DATE:
				return aTypeFactory.createSqlType(SqlTypeName.DATE);
			case TIME:
				return aTypeFactory.createSqlType(SqlTypeName.TIME, TIME_PRECISION);
			case DATETIME:
				return aTypeFactory.createSqlType(SqlTypeName.TIMESTAMP, TIME_PRECISION);
			// dateTimeStamp, which always carries a zone, maps to a timestamp with local time
			// zone, while dateTime maps to a plain timestamp.
			case DATETIMESTAMP:
				return aTypeFactory.createSqlType(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE, TIME_PRECISION);
			case HEXBINARY:
				return aTypeFactory.createSqlType(SqlTypeName.VARBINARY);
			default:
				return aTypeFactory.createSqlType(SqlTypeName.VARCHAR, theRelBldCtx.getDialect().defaultVarCharSize());
		}
	}

	/**
	 * Makes the SQL literal of an RDF value: numbers, booleans, dates, times and timestamps as
	 * literals of their SQL type, everything else (and a literal whose text does not parse as its
	 * datatype) as its text.
	 */
	public static RexNode valueToRexLiteral(final RelBuilderContext theRelBldCtx, final Value theValue) {
		final RexBuilder aRexBuilder = theRelBldCtx.mRelBuilder.getRexBuilder();
		// IRIs, blank nodes and any other non-literal become a character literal of their lexical
		// text.
		if (!(theValue instanceof Literal)) {
			return aRexBuilder.makeLiteral(Value.lex(theValue));
		}

		final Literal aLiteral = (Literal) theValue;
		// A parse error in any case below reaches the catch, which keeps the label as text. So a
		// label such as "abc" typed as xsd:int becomes a character literal rather than failing.
		try {
			switch (aLiteral.datatype()) {
				case BOOLEAN:
					return aRexBuilder.makeLiteral(Literal.booleanValue(aLiteral));
				case BYTE:
				case SHORT:
				case INT:
				case INTEGER:
				case LONG:
				case UNSIGNED_BYTE:
				case UNSIGNED_SHORT:
				case UNSIGNED_INT:
				case UNSIGNED_LONG:
				case NON_POSITIVE_INTEGER:
				case NEGATIVE_INTEGER:
				case NON_NEGATIVE_INTEGER:
				case POSITIVE_INTEGER:
					// Every integer datatype goes through its integer value into an exact
					// BigDecimal, so a very large xsd:integer keeps all its digits.
					return aRexBuilder.makeExactLiteral(new BigDecimal(Literal.integerValue(aLiteral)));
				case DECIMAL:
					return aRexBuilder.makeExactLiteral(Literal.decimalValue(aLiteral));
				case FLOAT:
				case DOUBLE:
					// float and double both become approximate literals of the double value, so a
					// float label is read at double precision.
					return aRexBuilder.makeApproxLiteral(BigDecimal.valueOf(Literal.doubleValue(aLiteral)));
				case DATE:
					// Dates and times drop any zone suffix and keep the clock time as written. For
					// example, 10:15:00+02:00 becomes TIME 10:15:00, with the offset ignored.
					return aRexBuilder.makeDateLiteral(new DateString(withoutZone(aLiteral.label())));
				case TIME:
					return aRexBuilder.makeTimeLiteral(new TimeString(withoutZone(aLiteral.label())), TIME_PRECISION);
				case DATETIME:
				// A dateTime ending in a numeric offset is shifted to UTC; one ending in Z, or
				// with no zone, keeps its clock time. For example, 10:00:00+02:00 becomes 08:00:00
				// on the same day, and an offset near midnight can move the day.
				case DATETIMESTAMP:
					return aRexBuilder.makeTimestampLiteral(new TimestampString(timestampText(aLiteral.label())),
					                                        TIME_PRECISION);
				default:
					return aRexBuilder.makeLiteral(aLiteral.label());
			}
		}
		catch (IllegalArgumentException | ArithmeticException | DateTimeException theE) {
			// not a valid lexical form of its datatype
			return aRexBuilder.makeLiteral(aLiteral.label());
		}
	}

	/**
	 * Drops a time zone (Z or an offset) from the end of a date or time text.
	 */
	private static String withoutZone(final String theLabel) {
		// The zone must be at the very end: Z, or a sign, two digits, a colon and two digits.
		// 10:15:00+0200, without the colon, is left unchanged.
		return theLabel.replaceFirst("(Z|[+-]\\d{2}:\\d{2})$", "");
	}

	/**
	 * @return the timestamp text of a date-time text, an offset applied to give the UTC time
	 */
	private static String timestampText(final String theLabel) {
		// Only a numeric offset takes the OffsetDateTime path; a trailing Z is simply removed,
		// since that time is already UTC. In both paths the T between date and time becomes a
		// space, the form TimestampString reads.
		if (!theLabel.matches(".*[+-]\\d{2}:\\d{2}$")) {
			return withoutZone(theLabel).replace('T', ' ');
		}
		return OffsetDateTime.parse(theLabel).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()
		                     .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).replace('T', ' ');
	}
}
