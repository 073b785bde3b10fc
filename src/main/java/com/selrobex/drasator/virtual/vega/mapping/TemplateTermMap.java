/*
 * Builds RDF terms from a string template whose placeholders name columns of an input relation,
 * and turns that template into SQL, query constraints and an R2RML description. Placeholder names
 * resolve to field references through a supplied function, which mapFieldRefs composes with a new
 * function instead of changing the instance. The parsed UriTemplate is used to match and decompose
 * values, while TemplateImpl supplies the constant segments and column names for SQL
 * concatenation, value generation and RDF output. At generation time the constant segments and
 * zero-based field indexes go to TemplateGenerator, whose output string is passed to an IRI, blank
 * node or literal generator chosen by the term type.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.api.DrasatorMappingVocabulary;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.SparqlToSqlFunctionMapping;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.LanguageLiteral;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import eu.optique.api.mapping.impl.TemplateImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A term map that concatenates the constant segments of a template with column values
 * of an input relation to construct its output.
 */
public class TemplateTermMap
        implements PrimitiveTermMap {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateTermMap.class);

    /**
     * The raw template text; equality, hashing and every TemplateImpl parse in this class use it.
     */
    private final String mTemplateString;
    @Deprecated
    private final boolean mDirectGraphBnode;
    private final IRI mType;
    /**
     * Parsed once in the constructor, with percent decoding as configured, and used by unifies,
     * compareTo(Value) and getFieldRefs.
     */
    private final UriTemplate mUriTemplate;
    private final boolean mUsePercentDecode;
    /**
     * Maps a placeholder name to a field reference; it must return non-null for every placeholder,
     * as getFieldRefs checks.
     */
    private final Function<String, FieldRef> mFieldRefMap;

    public TemplateTermMap(String templateString,
                           Function<String, FieldRef> fieldRefMap,
                           IRI theType,
                           boolean theUsePercentDecode,
                           boolean theDirectGraphBnode) {
        mTemplateString = templateString;
        mFieldRefMap = fieldRefMap;
        mType = theType;
        mDirectGraphBnode = theDirectGraphBnode;
        mUsePercentDecode = theUsePercentDecode;
        mUriTemplate = new UriTemplate(templateString, false, theUsePercentDecode);
        // With debug logging on, resolving every field reference at construction makes a
        // placeholder with no field fail at once with a null-pointer exception from the
        // precondition check.
        if (LOGGER.isDebugEnabled()) {
            getFieldRefs();
        }
    }

    public TemplateImpl getTemplate() {
        return new TemplateImpl(mTemplateString);
    }

    public IRI getDataType() {
        return mType;
    }

    @Override
    public boolean unifies(Value val) {
        // Language-tagged literals never match a template; IRI-typed templates accept only IRIs
        // and other types reject IRIs, after which the lexical form is matched against the
        // template.
        if (val instanceof LanguageLiteral) {
            return false;
        }
        if (R2RMLUtils.RR.IRI.equals(getDataType())) {
            if (!(val instanceof IRI)) {
                return false;
            }
        }
        else {
            if (val instanceof IRI) {
                return false;
            }
        }
        return mUriTemplate.matches(Value.lex(val));
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        if (!unifies(theValue))
            return false;
        // Each captured substring becomes a constant-equality constraint on its field, as a plain
        // literal; noneMatch stops at the first refused constraint and gives false, an empty match
        // result also gives false, and a match with no placeholders gives true.
        return compareTo(theValue)
               .map(u -> u.entrySet()
                          .stream()
                          .map(e -> {
                              FieldRef aFieldRef = e.getKey();
                              return fieldConstraints.addConstantEquality(aFieldRef, Values.literal(u.get(aFieldRef)));
                          })
                          .noneMatch(Predicate.isEqual(false))
               )
               .orElse(false);
    }

    /**
     * Return field reference to string mapping if the given value matches the uri template,
     * empty otherwise.
     * @param theValue value
     * @return field reference to string mapping
     */
    public Optional<Map<FieldRef, String>> compareTo(Value theValue) {
        // Renames the variable names in the match result to field references, so a template with
        // one placeholder id yields a one-entry map from the field reference of id to the captured
        // text.
        return mUriTemplate.match(Value.lex(theValue))
                       .map(u -> u.entrySet()
                                  .stream()
                                  .map(Functional.mapEntryBiFunction((k, v) -> Pair.create(mFieldRefMap.apply(k), v)))
                                  .collect(Pair.toMap())
                       );
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        // Incompatible datatypes rule out a match before any fields are compared.
        if(!ExprToRexNode.areDataTypesCompatible(getDataType(), other.getDataType()))
            return false;
        if(other instanceof TemplateTermMap) {
            TemplateTermMap otherTm = (TemplateTermMap)other;
            // Two templates match only when their constant segments are identical; their
            // placeholders are then equated position by position.
            List<Pair<FieldRef, FieldRef>> pairs = getCorrespondingTemplateFields(otherTm);
            if(pairs == null)
                return false;
            else
                return pairs.stream()
                            .allMatch(p -> fieldConstraints.addFieldEquality(p.first,
                                                                             p.second));
        } else if(other instanceof ConstantTermMap) {
            // Constants are compared as values, which turns captured substrings into constant
            // constraints.
            return compareTo(theRelBldCtx, ((ConstantTermMap)other).getConstant(),
                             fieldConstraints);

        } else {
            // Any other kind is handed back to the other map with this one as argument, so that
            // type decides how it compares with a template.
            return other.compareTo(theRelBldCtx, this, fieldConstraints);
        }
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        // Builds the concatenation from alternating literal segments and varchar-cast columns: for
        // template a{x}b{y}c the list is 'a', x, 'b', y, 'c', and the trailing 'c' is added
        // because there is one more segment than column.
        List<RexNode> aConcat = new ArrayList<>();

        TemplateImpl t = new TemplateImpl(mTemplateString);
        for(int i=0; i<t.getColumnNames().size(); i++) {
            aConcat.add(theRelBldCtx.mRelBuilder.literal(t.getStringSegment(i)));
            aConcat.add(theRelBldCtx.castVarchar(mFieldRefMap.apply(t.getColumnName(i))));
        }

        if(t.getStringSegments().size() > t.getColumnNames().size()) {
            aConcat.add(theRelBldCtx.mRelBuilder
                .literal(t.getStringSegment(t.getColumnNames().size())));
        }

        return SparqlToSqlFunctionMapping.CONCAT_CALL_BUILDER.apply(
            theRelBldCtx,
            aConcat);
    }

    /**
     * Returns arity plus one constants and arity field names, so constant i comes before field i
     * and the last constant follows the last field; for example p/{x} gives constants "p/" and ""
     * and field "x".
     */
    private Pair<String[], String[]> getConstantsAndFieldNames() {
        TemplateImpl aTemplate = new TemplateImpl(mTemplateString);
        int aArity = aTemplate.getColumnNames().size();
        String[] aStrings = new String[aArity + 1];
        String[] aFields = new String[aArity];
        for (int i = 0; i < aArity; i++) {
            aStrings[i] = aTemplate.getStringSegment(i);
            aFields[i] = aTemplate.getColumnName(i);
        }
        if (aTemplate.toString().endsWith("}")) {
            aStrings[aArity] = "";
        }
        else {

            aStrings[aArity] = aTemplate.getStringSegment(aArity);
        }
        return Pair.create(aStrings, aFields);
    }

    @Override
    public ValueGenerator createValueGenerator(final VegaSqlDialect theDialect,
                                               final MappingDictionary theDict,
                                               final ValueGeneratorFactory theValueGeneratorFactory,
                                               final boolean thePercentEncode,
                                               String theBaseIRI) {
        Pair<String[], String[]> constantsAndFields = getConstantsAndFieldNames();
        String[] aStrings = constantsAndFields.first;
        // Converts each placeholder to the zero-based field index its reference holds.
        Integer[] aFields =
            Arrays.stream(constantsAndFields.second)
                  .map(mFieldRefMap)
                  .map(FieldRef::getField)
                  .toArray(Integer[]::new);
        // Percent encoding is requested by the caller but dropped whenever isLiteral() reports
        // true, so literal values keep their characters.
        boolean aPercentEncode = thePercentEncode && !isLiteral();
        // relative IRI templates are resolved against the base IRI
        if (R2RMLUtils.RR.IRI.equals(mType) && !aStrings[0].contains(":")) {
            aStrings[0] = theBaseIRI + aStrings[0];
        }
        TemplateGenerator aTermString =
            new TemplateGenerator(aStrings, ArrayUtils.toPrimitive(aFields), aPercentEncode);

        // The term type picks the generator: IRI, blank node, or else a literal whose datatype is
        // the term type.
        if (R2RMLUtils.RR.IRI.equals(mType)) {
            return theValueGeneratorFactory.iriGenerator(theDict, aTermString);
        } else if (R2RMLUtils.RR.BlankNode.equals(mType)) {
            return theValueGeneratorFactory.bNodeGenerator(theDict, aTermString);
        } else {
            return theValueGeneratorFactory.literalGenerator(theDialect,
                                                             theDict,
                                                             aTermString,
                                                             null,
                                                             mType);
        }
    }

    @Override
    public PrimitiveTermMap mapFieldRefs(final UnaryOperator<FieldRef> f) {
        // The new function first resolves a placeholder with the old mapping and then applies f,
        // so the template keeps its placeholders while pointing at rewritten fields.
        return new TemplateTermMap(mTemplateString, f.compose(mFieldRefMap), mType, mUsePercentDecode, mDirectGraphBnode);
    }

    @Override
    public TermMapType getType() {
        return TermMapType.TEMPLATE;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // Returns one reference per template variable, in the order the UriTemplate lists them,
        // and fails on any name that resolves to null.
        return mUriTemplate.getVariableNames()
                       .stream()
                       .map(mFieldRefMap)
                       .peek(reference -> Preconditions.checkNotNull(reference))
                       .collect(Collectors.toList());

    }

    /**
     * Returns null when the templates differ in segment count, column count or any constant
     * segment; otherwise it returns the field pairs in order, so p/{a}/q and p/{b}/q give one pair
     * holding the references of a and b.
     */
    public List<Pair<FieldRef, FieldRef>> getCorrespondingTemplateFields(TemplateTermMap tm2)
    {
        List<Pair<FieldRef, FieldRef>> aFieldPairs = new ArrayList<>();
        TemplateImpl t1 = getTemplate();
        TemplateImpl t2 = tm2.getTemplate();

        if(t1.getStringSegments().size() != t2.getStringSegments().size())
            return null;

        if(t1.getColumnNames().size() != t2.getColumnNames().size())
            return null;

        final int numStr = t1.getStringSegments().size();
        final int numCol = t1.getColumnNames().size();

        for(int i=0; i<numStr; i++) {
            if (!t1.getStringSegment(i).equals(t2.getStringSegment(i)))
                return null;
            // There can be one more segment than columns, so the last segment is compared but
            // pairs no field.
            if(i<numCol) {
                aFieldPairs.add(Pair.create(mFieldRefMap.apply(t1.getColumnName(i)),
                                            tm2.mFieldRefMap.apply(t2.getColumnName(i))));
            }
        }

        return aFieldPairs;
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, final VegaSqlDialect theDialect) {
        StringBuilder mappingTemplateString = new StringBuilder();
        TemplateImpl t = new TemplateImpl(mTemplateString);

        // Replaces a placeholder name with the name of the field its reference points at in the
        // given relation's row type.
        Function<String, String> normalizeField = templateFieldName -> theRelNode.getRowType().getFieldList().get(mFieldRefMap.apply(templateFieldName).getField()).getName();

        for(int i=0; i<t.getColumnNames().size(); i++) {
            mappingTemplateString.append(t.getStringSegment(i));
            // Field names go through getTemplateFieldName so that braces inside them cannot close
            // the placeholder early.
            mappingTemplateString.append("{").append(getTemplateFieldName(theDialect, t, normalizeField, i)).append("}");
        }

        if(!mTemplateString.endsWith("}")) {
            mappingTemplateString.append(t.getStringSegment(t.getColumnNames().size()));
        }

        ResourceBuilder aRsrcBuilder =
            new GraphBuilder().bnode().addProperty(R2RMLUtils.RR.template,
                                                      mappingTemplateString.toString());
        // IRI and blank-node templates record their term type, while any other type is written as
        // a literal datatype.
        if(R2RMLUtils.RR.IRI.equals(mType) || R2RMLUtils.RR.BlankNode.equals(mType)) {
            aRsrcBuilder.addProperty(R2RMLUtils.RR.termType, mType);
        } else {
            aRsrcBuilder.addProperty(R2RMLUtils.RR.datatype, mType);
        }
        // Marks the map with the unique-bnode property of the mapping vocabulary when the instance
        // was built with that option.
        if(mDirectGraphBnode) {
            aRsrcBuilder.addProperty(DrasatorMappingVocabulary.UNIQUE_BNODE, true);
        }
        return aRsrcBuilder;
    }

    private String getTemplateFieldName(final VegaSqlDialect theDialect, final TemplateImpl t, final Function<String, String> normalizeField, final int i) {
        // Unescapes braces, quotes the identifier with the dialect's Calcite quoting, then escapes
        // braces again, so a brace in a column name is written as \{ or \} inside the placeholder.
        return escapeTemplateFieldName(theDialect.getCalciteDialect().quoteIdentifier(unescapeTemplateFieldName(normalizeField.apply(t.getColumnName(i)))));
    }

    public String toString() {
        StringBuilder aString = new StringBuilder();
        // Blank-node templates get a _: prefix in the debug text.
        if(mType.equals(R2RMLUtils.RR.BlankNode)) {
            aString.append("_:");
        }

        Pair<String[], String[]> constantsAndFields = getConstantsAndFieldNames();
        aString.append("TEMPLATE(");
        for(int i=0; i<constantsAndFields.second.length; i++) {
            String fieldName = constantsAndFields.second[i];
            FieldRef fieldRef = mFieldRefMap.apply(fieldName);
            // Each field shows its name and field reference, with the input number and a dot only
            // when the input is not 0; for example {id/3} for input 0, field 3, and {id/1.3} for
            // input 1.
            aString.append(constantsAndFields.first[i])
                   .append("{")
                   .append(fieldName)
                   .append("/")
                   .append(fieldRef
                               .getInput() == 0 ? "" : fieldRef.getInput() + ".")
                   .append(fieldRef.getField())
                   .append("}");
        }
        aString.append(constantsAndFields.first[constantsAndFields.second.length])
          .append(")");
        // Literal templates append their datatype, with the XML Schema namespace shortened to
        // xsd:.
        if(isLiteral()) {
            aString.append("^^")
                   .append(mType.toString()
                                .replaceAll("http://www.w3.org/2001/XMLSchema#", "xsd:"));
        }

        return aString.toString();
    }

    @Override
    public boolean equals(Object theObj) {
        if(theObj == this) {
            return true;
        } else if (theObj == null) {
            return false;
        }
        if(theObj instanceof TemplateTermMap) {
            TemplateTermMap aTermMap = (TemplateTermMap)theObj;
            // Equality and hashCode both use only the template text and the type, so the two stay
            // consistent.
            return mTemplateString.equals(aTermMap.mTemplateString) && mType.equals(aTermMap.mType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTemplateString, mType);
    }

    @Override
    public Enum order() {
        return Implementations.TEMPLATE;
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        int c = compareOrder(o);
        if(c != 0) {
            return c;
        } else {
            // Within the same implementation kind, templates are ordered by their toString text.
            return toString().compareTo(o.toString());
        }
    }

    public static TemplateTermMap of(String templateString, RelNode rel) {
        // Defaults to an IRI term type, with percent decoding on and the unique blank node option
        // off.
        return of(templateString, rel, R2RMLUtils.RR.IRI, true, false);
    }

    public static TemplateTermMap of(String templateString, RelNode rel, IRI theType, boolean theUsePercentDecode, boolean theDirectGraphBnode) {
        // Placeholder names are looked up among the named fields of the relation's row type and
        // turned into field references.
        Function<String, RelDataTypeField> fieldResolver = RelUtil.namedFields(rel.getRowType())::get;
        return new TemplateTermMap(templateString, fieldResolver.andThen(FieldRef::of0), theType, theUsePercentDecode, theDirectGraphBnode);
    }

    private static class TemplateGenerator implements ValueGenerator.StringGenerator {
        /**
         * The buffer is reset and reused on every generate call.
         */
        private final StringBuilder sb = new StringBuilder();
        private final String[] template;
        private final int[] columns;
        private final boolean percentEncode;

        public TemplateGenerator(String[] template, int[] columns, boolean percentEncode) {
            this.template = template;
            // Stored indexes are shifted up by one, so field 0 is read as result column 1.
            this.columns = IntStream.of(columns).map(col -> col + 1).toArray();
            this.percentEncode = percentEncode;
        }

        @Override
        public String generate(final RelResult resultSet) throws SQLException {
            sb.setLength(0);
            int n = this.columns.length;
            for (int i = 0; i < n; i++) {
                String aValue = resultSet.getString(this.columns[i]);
                // A null value in any column makes the whole generated string null, so no partial
                // term is produced.
                if (aValue == null)
                    return null;
                if (this.percentEncode)
                    aValue = PercentEncoding.encodeIri(aValue);
                sb.append(this.template[i]);
                sb.append(aValue);
            }
            // Needs template to hold one more entry than columns, which getConstantsAndFieldNames
            // provides.
            sb.append(this.template[n]);
            return sb.toString();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            int n = this.columns.length;
            for (int i = 0; i < n; i++) {
                sb.append(this.template[i]);
                // Debug text shows the shifted column numbers, for example a{1}b for field 0.
                sb.append("{" + this.columns[i] + "}");
            }
            sb.append(this.template[n]);
            return sb.toString();
        }
    }

    public static String escapeTemplateFieldName(String fieldName) {
        // Escapes braces with a backslash, for example a{b} becomes a\{b\};
        // unescapeTemplateFieldName reverses this.
        return fieldName.replace("{", "\\{")
                        .replace("}", "\\}");
    }

    public static String unescapeTemplateFieldName(String fieldName) {
        return fieldName.replace("\\{", "{")
                        .replace("\\}", "}");
    }
}
