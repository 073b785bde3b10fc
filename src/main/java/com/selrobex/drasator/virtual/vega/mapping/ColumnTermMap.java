/*
 * Maps one result column to an RDF term whose kind comes from mType: an IRI, a blank node, or a
 * literal of that datatype, optionally language-tagged through another term map. It decides
 * whether a constant value can match the column, records comparisons as field or constant
 * equalities in a FieldConstraints builder, and supplies the column reference itself as its SQL
 * expression. It also builds a row-level generator that reads the column by a 1-based index, and
 * writes itself back out as R2RML-style RDF. Instances are immutable, so mapFieldRefs returns a
 * new copy.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;
import com.drasator.stark.vocabs.RDF;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

public class ColumnTermMap implements PrimitiveTermMap {

    private final FieldRef mColumn;
    private final IRI mType;
    private final Optional<TermMap> mLang;


    /**
     * The default term type is the string datatype IRI, so the column produces plain string
     * literals.
     */
    public ColumnTermMap(FieldRef theColumn) {
        this(theColumn, Datatype.STRING.iri());
    }

    public ColumnTermMap(FieldRef theColumn, IRI theType) {
        this(theColumn, theType, Optional.empty());
    }

    public ColumnTermMap(FieldRef theColumn, IRI theType,
                         Optional<TermMap> theLang) {
        // None of the three may be null. A missing language is Optional.empty().
        mColumn = Preconditions.checkNotNull(theColumn);
        mType = Preconditions.checkNotNull(theType);
        mLang = Preconditions.checkNotNull(theLang);
    }

    public FieldRef getColumn() {
        return mColumn;
    }

    public Optional<TermMap> getLang() {
        return mLang;
    }

    @Override
    public String toString() {
        StringBuilder aString = new StringBuilder();
        // For example, with xsd:integer this yields COLUMN(<column>)^^xsd:integer, and a
        // blank-node map gets the _: prefix.
        if (mType.equals(R2RMLUtils.RR.BlankNode)) {
            aString.append("_:");
        }
        aString.append(String.format("COLUMN(%s)", mColumn));
        if (mLang.isPresent()) {
            String langTmString = mLang.get().toString();
            // strip the string datatype from the language term map
            int i = langTmString.indexOf("^^xsd:string");
            langTmString = i >= 0
                           ? langTmString.substring(0, i) + langTmString.substring(i + "^^xsd:string".length())
                           : langTmString;
            aString.append("@").append(langTmString);
        } else {
            String typeString = mType.toString();
            // XSD datatype IRIs are shortened to the xsd: prefix, and any other type IRI is shown
            // in angle brackets.
            if (typeString.contains("http://www.w3.org/2001/XMLSchema#")) {
                typeString = typeString.replaceAll("http://www.w3.org/2001/XMLSchema#", "xsd:");
            } else {
                typeString = String.format("<%s>", typeString);
            }
            aString.append("^^").append(typeString);
        }
        return aString.toString();
    }

    @Override
    public TermMapType getType() {
        return TermMapType.COLUMN;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        List<FieldRef> fieldNames = Lists.newArrayList(mColumn);
        mLang.ifPresent(tm -> fieldNames.addAll(tm.getFieldRefs()));
        return fieldNames;
    }

    @Override
    public IRI getDataType() {
        return mType;
    }

    /**
     * Return true if the term map unifies with a certain value
     */
    @Override
    public boolean unifies(Value val) {
        // IRI-typed columns match only IRIs, and columns of every other type never match an IRI.
        if (R2RMLUtils.RR.IRI.equals(getDataType())) {
            return val instanceof IRI;
        }
        if (val instanceof IRI) {
            return false;
        }

        // Language-tagged columns match only rdf:langString literals. Untagged columns match any
        // other non-IRI value, including non-literals.
        if (mLang.isPresent()) {
            // unifies with all literals with lang string type
            return (val instanceof Literal) && ((Literal) val).datatype() == Datatype.LANG_STRING;
        } else {
            return !(val instanceof Literal) || ((Literal) val).datatype() != Datatype.LANG_STRING;
        }
    }

    /**
     * Conjunctive
     */
    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx,
                             Value theValue, FieldConstraints.Builder fieldConstraints) {
        if (!unifies(theValue)) {
            return false;
        }

        // check language
        if (mLang.isPresent() && theValue instanceof Literal) {
            // A literal without a language tag skips the language check and goes straight to the
            // column equality.
            String aValueLang = ((Literal) theValue).lang().orElse(null);
            // The language constraint goes into the same builder as the column equality, so both
            // must hold together.
            if (aValueLang != null && !mLang.get().compareTo(theRelBldCtx, Values.literal(aValueLang), fieldConstraints)) {
                return false;
            }
        }

        return fieldConstraints.addConstantEquality(mColumn, theValue);
    }

    /**
     * Conjunctive
     */
    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx,
                             TermMap other,
                                FieldConstraints.Builder fieldConstraints) {
        // Incompatible datatypes fail at once, before any constraint is added.
        if (!ExprToRexNode.areDataTypesCompatible(getDataType(), other.getDataType())) {
            return false;
        }

        if (other instanceof ColumnTermMap) {
            ColumnTermMap otherColumnTm = (ColumnTermMap) other;
            // compare language
            if (mLang.isPresent()) {
                if (!otherColumnTm.mLang.isPresent()) {
                    // comparing literal with lang tag to one without
                    return false;
                }
                if (!mLang.get().compareTo(theRelBldCtx, otherColumnTm.mLang.get(), fieldConstraints)) {
                    return false;
                }
            } else {
                if (otherColumnTm.mLang.isPresent()) {
                    // comparing literal without lang tag to one with
                    return false;
                }
            }
            return fieldConstraints.addFieldEquality(otherColumnTm.mColumn, mColumn);
        } else if (other instanceof ConstantTermMap) {
            return fieldConstraints.addConstantEquality(mColumn, ((ConstantTermMap) other).getConstant());
        } else {
            // For templates and other composite maps, the column is equated with the other map's
            // SQL expression. Without a context, the match is assumed possible and nothing is
            // recorded.
            if (theRelBldCtx.isPresent()) {
                return fieldConstraints.addConstraint(theRelBldCtx.get(),
                       theRelBldCtx.get().mRelBuilder.equals(mColumn, other.toSql(theRelBldCtx.get())));
            } else {
                return true;
            }
        }
    }

    @Override
    public FieldRef toSql(RelBuilderContext theRelBldCtx) {
        return mColumn;
    }

    ValueGenerator.StringGenerator createStringGenerator(String theBaseIRI) {
        // Whether a base IRI is passed is decided by isLiteral(), so literal values are never
        // prefixed. The field index is 0-based and the generator's column is 1-based, so field 0
        // reads column 1.
        return new ColumnGenerator(isLiteral() ?
                                   null : theBaseIRI, 1 + mColumn.getField());
    }

    @Override
    public PrimitiveTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        return new ColumnTermMap(f.apply(this.mColumn), mType, mLang.map(l -> l.mapFieldRefs(f)));
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict,
                                               ValueGeneratorFactory theValueGeneratorFactory, boolean thePercentEncode, String theBaseIRI) {
        ValueGenerator.StringGenerator aTermString = createStringGenerator(theBaseIRI);
        // The term type picks the generator: IRI, blank node, or literal.
        if (R2RMLUtils.RR.IRI.equals(mType)) {
            return theValueGeneratorFactory.iriGenerator(theDict, aTermString);
        } else if (R2RMLUtils.RR.BlankNode.equals(mType)) {
            return theValueGeneratorFactory.bNodeGenerator(theDict, aTermString);
        } else {
            // The language generator is used only when a language map exists and the type is
            // rdf:langString. Otherwise the language is ignored and a literal typed with mType is
            // generated.
            if (mLang.isPresent() && mType.equals(RDF.LANG_STRING)) {
                ValueGenerator langGen = mLang.get().createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI);
                return theValueGeneratorFactory.literalGenerator(theDialect, theDict, aTermString, langGen, null);
            } else {
                return theValueGeneratorFactory.literalGenerator(theDialect, theDict, aTermString, null, mType);
            }
        }
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        List<String> fieldNames = theRelNode.getRowType().getFieldNames();
        // The 0-based field index picks the column name from the relation's row type, and an index
        // out of range throws.
        String fieldName = fieldNames.get(mColumn.getField());
        ResourceBuilder builder = new GraphBuilder().bnode()
                                                    .addProperty(R2RMLUtils.RR.column, theDialect.getCalciteDialect().quoteIdentifier(fieldName));

        // IRI and blank-node maps record rr:termType, and every other type records rr:datatype.
        if (R2RMLUtils.RR.IRI.equals(mType) || R2RMLUtils.RR.BlankNode.equals(mType)) {
            builder.addProperty(R2RMLUtils.RR.termType, mType);
        } else {
            builder.addProperty(R2RMLUtils.RR.datatype, mType);
        }
        if (mLang.isPresent()) {
            TermMap langTm = mLang.get();
            switch (langTm.getType()) {
                case CONSTANT:
                    Value value = ((ConstantTermMap) langTm).getConstant();
                    Preconditions.checkArgument(value instanceof Literal, "language tag must be an RDF literal");
                    builder.addProperty(R2RMLUtils.RR.language, ((Literal) value).label());
                    break;
                case COLUMN:
                    String langFieldName = fieldNames.get(((ColumnTermMap)langTm).mColumn.getField());
                    String identifier = theDialect.getCalciteDialect().quoteIdentifier(langFieldName);
                    // A column-based language is written as the dialect-quoted column name in
                    // braces, for example {"LANG"} under double-quote quoting.
                    builder.addProperty(R2RMLUtils.RR.language, "{" + identifier + "}");
                    break;
                default:
                    // Only constant and column language maps can be serialised, and any other kind
                    // throws.
                    throw new IllegalArgumentException("Unsupported language TermMap type: " + langTm.getType());
            }
        }
        return builder;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ColumnTermMap.class, mColumn, mType, mLang);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (theObj instanceof ColumnTermMap) {
            ColumnTermMap aTermMap = (ColumnTermMap) theObj;
            return mColumn.equals(aTermMap.mColumn) &&
                    Objects.equal(mType, aTermMap.mType) &&
                    Objects.equal(mLang, aTermMap.mLang);
        }

        return false;
    }

    @Override
    public Enum order() {
        return PrimitiveTermMap.Implementations.COLUMN;
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        // Maps are ordered by implementation kind first, and only ties fall through to the string
        // comparison.
        int c = compareOrder(o);
        if (c != 0) {
            return c;
        }

        // Ties are broken on toString, which leaves out the datatype when a language is present.
        return toString().compareTo(o.toString());
    }

    /**
     * Reads one column of the current row as a string, optionally prefixing a base IRI.
     */
    private static class ColumnGenerator implements ValueGenerator.StringGenerator {

        private final String baseIRI;

        private final int column;

        public ColumnGenerator(String baseIRI, int column) {
            this.baseIRI = baseIRI;
            this.column = column;
        }

        @Override
        public int column() {
            return column;
        }

        @Override
        public String generate(RelResult resultSet) throws SQLException {
            String value = resultSet.getString(column);
            return value == null ? null :
                   baseIRI == null || value.contains(":") ? value : baseIRI + value;
        }

        @Override
        public String toString() {
            // Shows the 1-based column index in braces, such as {1} for field 0.
            return "{" + column + "}";
        }
    }
}
