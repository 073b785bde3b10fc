/*
 * Maps an RDF term whose kind is chosen per row: one column holds a type code, another holds the
 * lexical value, and an optional third holds a language tag. The nested VarType decodes the code:
 * codes below the number of Datatype constants are literal datatypes, and the resource kinds IRI,
 * blank node and statement take codes counted down from 127. During query planning, compareTo
 * records equality constraints on the value and language fields, and getIsBoundRexNode ties
 * boundness to the value column. At result time, VarTypeValueGenerator reads the columns, decodes
 * the type code, builds the Value and can add it to a MappingDictionary.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

public class VarTypeTermMap implements TermMap {

    /**
     * Codes from this bound upward are read as resources, and codes below it index into
     * Datatype.values(); the bound grows with the Datatype enum.
     */
    private static final int MINIMUM_RESOURCE_ORDINAL = Datatype.values().length;

    private final FieldRef mTypeField;
    private final FieldRef mValueField;
    private final Optional<FieldRef> mLangField;

    public VarTypeTermMap(final FieldRef typeField, final FieldRef valueField) {
        this(typeField, valueField, Optional.empty());
    }

    public VarTypeTermMap(final FieldRef theTypeField, final FieldRef theValueField, final Optional<FieldRef> theLangField) {
        this.mTypeField = theTypeField;
        this.mValueField = theValueField;
        this.mLangField = theLangField;
    }

    public static int minimumResourceOrdinal() {
        return MINIMUM_RESOURCE_ORDINAL;
    }

    public static RexNode getLiteralForDataType(final RelBuilder relBuilder, final IRI dataType) {
        // Gives the type-column code for an IRI: the RR IRI, blank node and statement IRIs map to
        // resource codes, and any other IRI is looked up as a literal Datatype.
        return relBuilder.literal(VarType.ordinalFor(dataType));
    }

    public FieldRef getTypeField() {
        return this.mTypeField;
    }

    public FieldRef getValueField() {
        return this.mValueField;
    }

    public Optional<FieldRef> getLang() {
        return mLangField;
    }

    public RexNode isResourceCall(final RelBuilder relBuilder) {
        // True for rows whose type code is at or above the literal range, which are the codes
        // VarType.of reads through the resource value classes.
        return relBuilder.call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL,
                               this.getTypeField(),
                               relBuilder.literal(minimumResourceOrdinal()));
    }

    @Override
    public IRI getDataType() {
        // There is no fixed datatype, because the type varies per row.
        return null;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // Type and value come first, then the language field when present.
        return mLangField.map(lang -> Lists.newArrayList(mTypeField, mValueField, lang))
                         .orElseGet(() -> Lists.newArrayList(mTypeField, mValueField));
    }

    @Override
    public Optional<RexNode> getIsBoundRexNode(final RelBuilder relBuilder) {
        // Boundness follows the value column alone, matching generateValue, which returns null
        // when the value string is null.
        return Optional.of(relBuilder.isNotNull(mValueField));
    }

    @Override
    public boolean compareTo(final Optional<RelBuilderContext> theRelBldCtx, final Value theValue, final FieldConstraints.Builder fieldConstraints) {
        // Only the value and language fields get constraints here; the type column is not
        // compared. A false result means the two terms can never be equal.
        boolean equal = true;
        if (getDataType() == RR.IRI) {
            if (!(theValue instanceof IRI)) {
                // If we compare an IRI to a literal then they can't possibly be equal
                equal = false;
            }
        } else if (getDataType() != null && theValue instanceof IRI) {
            // If we compare a literal to an IRI then they can't possibly be equal
            equal = false;
        }

        // The language check may itself add a constraint on the language field before the value
        // constraint is added.
        equal = equal && compareLang(theValue, fieldConstraints);

        return equal && fieldConstraints.addConstantEquality(this.mValueField, theValue);
    }

    private boolean compareLang(final Value theValue, final FieldConstraints.Builder fieldConstraints) {
        // With a language field, a literal with a tag constrains that field to the tag, a literal
        // without a tag passes unconstrained, and a non-literal fails.
        if (mLangField.isPresent()) {
            if (theValue instanceof Literal) {
                return ((Literal) theValue).lang()
                                    .map(lang -> {
                                        return fieldConstraints.addConstantEquality(mLangField.get(), Values.literal(lang));
                                    })
                                    .orElse(true);
            } else {
                // If we're given a non-literal but we require a literal with a language, we can't be equal
                return false;
            }
        } else {
            // Without a language field, only untagged values can match: a plain literal or an IRI
            // passes, but a tagged literal does not.
            return !(theValue instanceof Literal) || !((Literal) theValue).lang().isPresent();
        }
    }

    @Override
    public boolean compareTo(final Optional<RelBuilderContext> theRelBldCtx, final TermMap other, final FieldConstraints.Builder fieldConstraints) {
        if (other instanceof VarTypeTermMap) {
            final VarTypeTermMap otherVarType = (VarTypeTermMap)other;
            // If both sides have language fields, they must be equal; if only the other side has
            // one, there is no match; if only this side has one, no language constraint is added.
            if (this.mLangField.isPresent()) {
                if (otherVarType.getLang().isPresent()) {
                    if(!fieldConstraints.addFieldEquality(this.mLangField.get(), otherVarType.getLang().get())) {
                        return false;
                    }
                }
            } else if (otherVarType.getLang().isPresent()) {
                return false;
            }
            return fieldConstraints.addFieldEquality(this.mValueField, otherVarType.getValueField());
        } else if (other instanceof ColumnTermMap) {
            final ColumnTermMap otherCol = (ColumnTermMap)other;
            if (this.mLangField.isPresent()) {
                if (otherCol.getLang().isPresent()) {
                    // The language field is wrapped in a ColumnTermMap so that the
                    // column-to-column comparison is reused for it.
                    if(!new ColumnTermMap(this.mLangField.get()).compareTo(theRelBldCtx, otherCol.getLang().get(), fieldConstraints)) {
                        return false;
                    }
                }
            } else if (otherCol.getLang().isPresent()) {
                return false;
            }
            return fieldConstraints.addFieldEquality(this.mValueField, otherCol.getColumn());
        } else if (other instanceof ConstantTermMap) {
            // A constant pins the value column to that constant, with no language or type check.
            return fieldConstraints.addConstantEquality(this.mValueField, ((ConstantTermMap)other).getConstant());
        } else if (theRelBldCtx.isPresent()) {
            // Any other term map is compared in SQL by equating the value column with the other
            // map's expression; without a builder context the pair is kept as possibly equal, with
            // no constraint.
            return fieldConstraints.addConstraint(theRelBldCtx.get(),
                                                  theRelBldCtx.get().mRelBuilder.equals(this.mValueField, other.toSql(theRelBldCtx.get())));
        } else {
            return true;
        }
    }

    @Override
    public RexNode toSql(final RelBuilderContext theRelBldCtx) {
        // In SQL the term is represented by its value column only.
        return mValueField;
    };

    @Override
    public ValueGenerator createValueGenerator(final VegaSqlDialect theDialect,
                                               final MappingDictionary theDict,
                                               final ValueGeneratorFactory theValueGeneratorFactory,
                                               final boolean thePercentEncode,
                                               final String theBaseIRI) {
        // Each column gets a plain ColumnTermMap string generator with the same base IRI, and
        // VarTypeValueGenerator does the type decoding.
        return new VarTypeValueGenerator(theDict,
                                         new ColumnTermMap(mTypeField).createStringGenerator(theBaseIRI),
                                         new ColumnTermMap(mValueField).createStringGenerator(theBaseIRI),
                                         mLangField.map(column -> new ColumnTermMap(column).createStringGenerator(theBaseIRI)),
                                         theBaseIRI);
    }

    @Override
    public TermMap mapFieldRefs(final UnaryOperator<FieldRef> f) {
        // Every field, including the optional language field, is rewritten by f, and the shape
        // stays the same.
        return new VarTypeTermMap(f.apply(mTypeField), f.apply(mValueField), this.mLangField.map(f));
    }

    @Override
    public String toString() {
        return "VARTYPE(" + "type={" +mTypeField+"}, value={"+mValueField+"}"+
                            this.mLangField.map(f -> ", lang={"+f+"}")
                           .orElse("") +
                ")";
    }

    @Override
    public int hashCode() {
        // The class literal is mixed in so that another TermMap type over the same fields is less
        // likely to hash alike.
        return Objects.hashCode(VarTypeTermMap.class, this.mTypeField, this.mValueField, mLangField);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        } else if (theObj == null) {
            return false;
        } else if (theObj instanceof VarTypeTermMap) {
            final VarTypeTermMap other = ((VarTypeTermMap) theObj);
            return this.mTypeField.equals(other.mTypeField) &&
                   this.mValueField.equals(other.mValueField) &&
                   this.mLangField.equals(other.mLangField);
                  
        } else {
            return false;
        }
    }

    /**
     * Turns one result row into a Value, and through generate into a dictionary id, reading the
     * type, value and optional language columns.
     */
    private static class VarTypeValueGenerator implements ValueGenerator {
        private final MappingDictionary mDict;
        private final StringGenerator mTypeGen;
        private final StringGenerator mValueGen;
        private final Optional<StringGenerator> mLangGen;
        private final String mBaseIRI;

        public VarTypeValueGenerator(final MappingDictionary theDict,
                                     final StringGenerator theTypeGen,
                                     final StringGenerator theValueGen,
                                     final Optional<StringGenerator> theLangGen,
                                     final String theBaseIRI) {
            mDict = theDict;
            mTypeGen = theTypeGen;
            mValueGen = theValueGen;
            mLangGen  = theLangGen;
            mBaseIRI = theBaseIRI;
        }

        @Override
        public Value generateValue(final RelResult resultSet) throws SQLException {
            // The value is read first: a null value means an unbound term and returns null before
            // the type column is checked.
            final String aValueString = mValueGen.generate(resultSet);
            if (aValueString == null) {
                return null;
            }
            final String typeString = mTypeGen.generate(resultSet);
            // A non-null value with a null type code is rejected at once, outside the rewrapping
            // below.
            if (typeString == null) {
                throw new IllegalArgumentException("Type cannot be null");
            }
            String langString = null;
            if (mLangGen.isPresent()) {
                langString = mLangGen.get().generate(resultSet);
            }
            try {
                // Any failure in this block is rewrapped as an Unknown type error. This covers a
                // non-numeric code, an index out of range in VarType.of, the statement rejection
                // and the language precondition.
                final VarType varType = VarType.of(Integer.parseInt(typeString));
                switch (varType.getValueClass()) {
                    case IRI:
                        // Relative values are resolved against the base: with a base set, a value
                        // without a colon, such as item1, becomes base plus item1, while a value
                        // containing a colon is kept as it is.
                        return Values.iri(mBaseIRI != null && !aValueString.contains(":")
                                          ? mBaseIRI + aValueString
                                          : aValueString);
                    case BNODE:
                        return Values.bnode(aValueString);
                    case STATEMENT:
                        throw new UnsupportedOperationException("Statement resources not supported with VarTypeTermMap");
                    case LITERAL:
                        final Datatype type = varType.getDatatype();

                        // Without a language string the literal takes the decoded datatype; with
                        // one, the type code must decode to LANG_STRING.
                        if (langString == null) {
                            return Values.literal(aValueString, type);
                        }

                        Preconditions.checkArgument(type == Datatype.LANG_STRING, "Lang value is not valid with type %s", type);

                        return Values.literal(aValueString, langString);
                    default:
                        // Shouldn't get here
                        throw new IllegalArgumentException("Unsupported VarType ValueClass: " + varType.getValueClass());
                }
            } catch (final Exception illegalArgException) {
                throw new IllegalArgumentException("Unknown type: " + typeString, illegalArgException);
            }
        }

        @Override
        public long generate(final RelResult resultSet) throws SQLException {
            final Value v = generateValue(resultSet);
            if (v == null) {
                // 0 stands for an unbound value; any other result is the id the dictionary assigns
                // to the generated Value.
                return 0L;
            } else {
                return mDict.add(v);
            }
        }
    }

    /**
     * Simple holder type for VarTypeTermMap resource values to make mapping between ValueClass/Datatype/IRI and
     * ordinal easier.
     */
    public static class VarType {
        /**
         * Declaration order fixes the resource codes as 127 minus the ordinal: IRI is 126, BNODE
         * is 125 and STATEMENT is 124.
         */
        public enum ValueClass { LITERAL, IRI, BNODE, STATEMENT }

        /**
         * The three resource kinds share ANYURI as datatype and are told apart by value class.
         */
        public static final VarType IRI_TYPE       = new VarType(ValueClass.IRI, Datatype.ANYURI, RR.IRI);
        public static final VarType BNODE_TYPE     = new VarType(ValueClass.BNODE, Datatype.ANYURI, RR.BlankNode);
        public static final VarType STATEMENT_TYPE = new VarType(ValueClass.STATEMENT, Datatype.ANYURI, RR.Statement);

        private final ValueClass mValueClass;
        private final Datatype mDatatype;
        private final IRI mIri;

        public static VarType of(int typeId) {
            // A code below the literal range picks the Datatype at that index; otherwise the class
            // is 127 minus the code, so 126 gives IRI and 125 gives BNODE.
            final Datatype datatype = typeId < MINIMUM_RESOURCE_ORDINAL ? Datatype.values()[typeId] : Datatype.ANYURI;
            final ValueClass valueClass = typeId < MINIMUM_RESOURCE_ORDINAL ? ValueClass.LITERAL : ValueClass.values()[127 - typeId];

            // All of the typeIds are used with datatypes for literals, but the following are what
            // what we would see if a result set is asking for a specific resource type
            switch (valueClass) {
                case IRI:       return IRI_TYPE;
                case BNODE:     return BNODE_TYPE;
                case STATEMENT: return STATEMENT_TYPE;
            }

            // A code whose class is LITERAL gets a new VarType carrying that Datatype's own IRI.
            return new VarType(ValueClass.LITERAL, datatype, datatype.iri());
        }

        public static VarType of(IRI type) {
            if (type.equals(RR.IRI)) {
                return IRI_TYPE;
            } else if (type.equals(RR.BlankNode)) {
                return BNODE_TYPE;
            } else if (type.equals(RR.Statement)) {
                return STATEMENT_TYPE;
            }

            // Any IRI other than the three RR resource IRIs is treated as a literal datatype.
            Datatype datatype = Datatype.of(type);

            return new VarType(ValueClass.LITERAL, datatype, datatype.iri());
        }

        public static int ordinalFor(IRI dataType) {
            return VarType.of(dataType).ordinal();
        }

        public VarType(ValueClass valueClass, Datatype datatype, IRI iri) {
            this.mValueClass = valueClass;
            this.mDatatype = datatype;
            this.mIri = iri;
        }

        public ValueClass getValueClass() {
            return mValueClass;
        }

        public Datatype getDatatype() {
            return mDatatype;
        }

        public IRI getIri() {
            return mIri;
        }

        public int ordinal() {
            // If it's a literal, use the ordinal of the datatype.
            // Otherwise, subtract the ordinal of the ValueClass from all ones.
            return mValueClass == ValueClass.LITERAL ? mDatatype.ordinal() : 127 - mValueClass.ordinal();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VarType varType = (VarType) o;
            // The IRI is not compared, so VarTypes with the same class and datatype are equal,
            // which is consistent with hashCode.
            return mValueClass == varType.mValueClass &&
                    mDatatype == varType.mDatatype;
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(mValueClass, mDatatype);
        }

        @Override
        public String toString() {
            // Literals print as their datatype, and resources print as their value class name.
            return mValueClass == ValueClass.LITERAL ? mDatatype.toString() : mValueClass.toString();
        }
    }
}
