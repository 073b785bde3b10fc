/*
 * Turns query terms into primitive term maps that describe how each term's value comes from
 * relational fields. A variable with no BIND becomes an xsd:string column map over its own field.
 * A variable bound by BIND to a template, cast, IRI(), StrDt or StrLang expression becomes a
 * template or column map. A constant becomes either a column map or a constant map, and an
 * embedded triple pattern becomes a statement map built by recursion. When a query was supplied,
 * fields of SQL type ANY are cast, and the cast is added as a new projection. Each new projection
 * replaces mRelQuery, so callers should read getRelQuery() after all term maps are built.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.StrDt;
import com.selrobex.drasator.plan.filter.functions.rdfterm.StrLang;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;
import com.selrobex.drasator.plan.parser.Sms2MappingParser;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.XSD;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Class to build R2RML TermMaps from query terms.
 */
public class MappingTermMapBuilder<SyntacticFieldRefT> {
    /**
     * Only used when mRelQuery is non-null, to convert RDF datatypes to SQL types and to wrap
     * fields in casts.
     */
    private final RelBuilderContext      mRelBldCtx;
    /**
     * Not final: castAnyTypeToTermMapType replaces it with a query that has an added projection. A
     * null query turns off all ANY casting.
     */
    private ConjunctiveQuery             mRelQuery;
    /**
     * Wrapped by the constructor so that an unbound variable throws IllegalArgumentException with
     * its name rather than returning null.
     */
    private final IntFunction<? extends SyntacticFieldRefT> mVarToSynFieldRef;
    private final IntFunction<String>    mVarNames;
    /**
     * Maps a variable name back to its int id; buildFieldRefMap treats -1 as unbound.
     */
    private final ToIntFunction<String>  mVarIds;
    /**
     * Returns the BIND expression of a variable id, or null when the variable is not bound by
     * BIND.
     */
    private final IntFunction<Expression> mVarToBindExpr;
    /**
     * Takes a variable name and its syntactic reference and yields the resolved field.
     */
    private final BiFunction<String, ? super SyntacticFieldRefT, FieldRef> mFieldResolver;

    public MappingTermMapBuilder(IntFunction<? extends SyntacticFieldRefT> varToSynFieldRef,
                           IntFunction<String> varNames,
                           ToIntFunction<String> varIds,
                           IntFunction<Expression> varToBindExpr,
                           BiFunction<String, ? super SyntacticFieldRefT, FieldRef> fieldResolver) {
        // With no context and no query, ANY-typed fields are returned uncast.
        this(null, null, varToSynFieldRef, varNames, varIds, varToBindExpr, fieldResolver);
    }

    public MappingTermMapBuilder(RelBuilderContext relBldCtx,
                                 ConjunctiveQuery relQuery,
                           IntFunction<? extends SyntacticFieldRefT> varToSynFieldRef,
                           IntFunction<String> varNames,
                           ToIntFunction<String> varIds,
                           IntFunction<Expression> varToBindExpr,
                           BiFunction<String, ? super SyntacticFieldRefT, FieldRef> fieldResolver) {
        mRelBldCtx = relBldCtx;
        mRelQuery = relQuery;
        // For example, if ?x has no field, any lookup of ?x fails here with "Variable not bound:
        // x".
        mVarToSynFieldRef = v -> {
            SyntacticFieldRefT syntacticFieldRef = varToSynFieldRef.apply(v);
            if (syntacticFieldRef == null) {
                throw new IllegalArgumentException("Variable not bound: " + varNames.apply(v));
            }
            return syntacticFieldRef;
        };
        mVarNames = varNames;
        mVarIds = varIds;
        mVarToBindExpr = varToBindExpr;
        mFieldResolver = fieldResolver;
    }

    public RelQuery getRelQuery() {
        return mRelQuery;
    }

    public enum TermPosition { SUBJECT, PREDICATE, OBJECT }

    /**
     * Create a TermMap describing the given QueryTerm.
     * This is a variant of buildTermMap() that takes a TermPosition to also verify that the term map
     * type is appropriate for the position; throws IllegalArgumentException if it is not.
     */
    public PrimitiveTermMap buildTermMap(QueryTerm qt, TermPosition position) {
        // Builds the term map first, then checks that its datatype is allowed in the given
        // position.
        PrimitiveTermMap termMap = buildTermMap(qt);

        IRI dataType = termMap.getDataType();
        // Only used to render the term in error messages: variables as "?name", other terms by
        // toString().
        Function<QueryTerm, String> queryTermName = t -> t.isVariable()
                                                       ? "?" + mVarNames.apply(t.getName())
                                                       : t.toString();
        switch (position) {
            case SUBJECT:
                // Subjects reject only literal term maps.
                if (termMap.isLiteral()) {
                    throw new IllegalArgumentException("Illegal term type " + dataType + " in subject position: " + queryTermName.apply(qt));
                }

                break;

            case PREDICATE:
                // Predicates need exactly rr:IRI, so a template with a non-IRI type fails here.
                if (!dataType.equals(R2RMLUtils.RR.IRI)) {
                throw new IllegalArgumentException("Illegal term type " + dataType + " in predicate position: " + queryTermName.apply(qt));
                }

                break;

            case OBJECT:
                // Objects take any term map except one typed rr:Statement.
                if (dataType.equals(R2RMLUtils.RR.Statement)) {
                    throw new IllegalArgumentException("Illegal term type " + dataType + " in object position: " + queryTermName.apply(qt));
                }

                break;
        }

        return termMap;
    }

    /**
     * Create a TermMap describing the given QueryTerm.
     */
    private PrimitiveTermMap buildTermMap(QueryTerm qt) {
        if (qt.isVariable()) {
            Expression expr = mVarToBindExpr.apply(qt.getName());

            if (expr != null) {
                // Check to see if the entire BIND() expression is a template function or type cast that represents the term map
                // If so, parse template and build appropriate TermMap
                if (expr instanceof TemplateFunction) {
                    TemplateFunction templateFunction = (TemplateFunction) expr;
                    String templateString = templateFunction.getTemplateString();
                    IRI type = templateFunction.getType();
                    ImmutableMap<String, FieldRef> nameToFieldRefMap = buildFieldRefMap(templateString);
                    // A template with no explicit type defaults to rr:IRI; placeholders are looked
                    // up in the prebuilt name-to-field map.
                    return new TemplateTermMap(templateString, nameToFieldRefMap::get, type == null ? R2RMLUtils.RR.IRI : type, true, false);
                } else if (expr instanceof CastFunction) {
                    // The datatype comes from the cast function, and the value comes from its
                    // first argument, which must be a plain variable.
                    Expression aArg = expr.getArgs().get(0);

                    if (aArg instanceof Variable) {
                        IRI aDataType = CastFunction.getDataTypeForCastFunction(((CastFunction) expr));

                        int argVar = ((Variable) aArg).getName();
                        return newColumnTermMap(toFieldRef(argVar), aDataType);

                    } else {
                        throw new DrasatorException("Unsupported cast expression in BIND() for variable ?" +
                                                   mVarNames.apply(qt.getName()) + ". Argument must be a field reference.");
                    }
                } else if (expr instanceof IRIFunction) {
                    // Column IRI map over the variable in the second argument.
                    int argVar = ((Variable) expr.getArgs().get(1)).getName();
                    return newColumnTermMap(toFieldRef(argVar), R2RMLUtils.RR.IRI);
                } else if (expr instanceof StrDt) {
                    Expression lexicalExpr = expr.getArgs().get(0);
                    Expression datatypeExpr = expr.getArgs().get(1);

                    // An IRI(...) datatype argument is folded to a constant by evaluating it with
                    // no solution. If evaluation errors, it stays a non-constant and falls through
                    // to the exception below.
                    if (datatypeExpr instanceof IRIFunction) {
                        ValueOrError evald = datatypeExpr.evaluate(ValueSolution.NO_SOLUTION);
                        if (!evald.isError()) {
                            datatypeExpr = Expressions.constant(evald.value());
                        }
                    }

                    if (lexicalExpr instanceof Variable && datatypeExpr instanceof Constant) {
                        int lexicalVar = ((Variable) lexicalExpr).getName();
                        SyntacticFieldRefT lexicalField = mVarToSynFieldRef.apply(lexicalVar);
                        if (lexicalField != null) {
                            FieldRef lexicalFr = mFieldResolver.apply(mVarNames.apply(lexicalVar), lexicalField);
                            Value datatypeVal = ((Constant) datatypeExpr).getValue().value();
                            if (datatypeVal instanceof IRI) {
                                return newColumnTermMap(lexicalFr, (IRI) datatypeVal);
                            }
                        }
                    }

                    throw new DrasatorException("Unsupported StrDt() expression in BIND() for variable ?" +
                            mVarNames.apply(qt.getName()) + ". First argument must be a field reference. Second argument must be a datatype IRI.");
                } else if (expr instanceof StrLang) {
                    Expression lexicalExpr = expr.getArgs().get(0);
                    if (lexicalExpr instanceof Variable) {
                        int lexicalVar = ((Variable) lexicalExpr).getName();
                        SyntacticFieldRefT lexicalField = mVarToSynFieldRef.apply(lexicalVar);
                        if (lexicalField != null) {
                            FieldRef lexicalFr = mFieldResolver.apply(mVarNames.apply(lexicalVar), lexicalField);
                            Expression langTag = expr.getArgs().get(1);
                            if (langTag instanceof Variable) {
                                int langTagVar = ((Variable) langTag).getName();
                                SyntacticFieldRefT langTagField = mVarToSynFieldRef.apply(langTagVar);
                                if (langTagField != null) {
                                    FieldRef langTagFr = mFieldResolver.apply(mVarNames.apply(langTagVar), langTagField);
                                    // The language tag is itself a column map over its field,
                                    // typed xsd:string by the two-argument overload.
                                    return newColumnTermMap(lexicalFr, Datatype.LANG_STRING.iri(), newColumnTermMap(langTagFr));
                                }
                            } else if (langTag instanceof Constant) {
                                // A constant language tag becomes a constant term map nested in
                                // the column map.
                                return newColumnTermMap(lexicalFr, Datatype.LANG_STRING.iri(), new ConstantTermMap(((Constant) langTag).getValue().value()));
                            }
                        }
                    }

                    throw new DrasatorException("Unsupported StrLang() expression in BIND() for variable ?" +
                            mVarNames.apply(qt.getName()) + ". First argument must be a field reference. Second argument must be a constant or field reference.");
                }
                else { // something we don't handle => data type cannot be inferred
                    throw new DrasatorException("Unsupported expression in BIND() for variable ?" +
                                               mVarNames.apply(qt.getName()) +
                                               ". Found " + expr.getClass().getSimpleName() + "()");
                }
            }
            else {
                // Plain variable: column term map over its field
                return newColumnTermMap(toFieldRef(qt.getName()));
            }
        }
        else if (qt.isConstant()) {
            // A constant that getCastedValue turns into a typed literal whose lexical form names a
            // variable is mapped to that variable's column with the literal's datatype. For
            // example, "?age" typed xsd:int gives a column map over ?age's field typed xsd:int.
            // Any other constant becomes a constant term map.
            return Sms2MappingParser.getCastedValue(qt).map((literal) -> {
                String valStr = Value.lex(literal);
                String aVarName = valStr.substring(1); // remove leading: ?
                SyntacticFieldRefT field = mVarToSynFieldRef.apply(mVarIds.applyAsInt(aVarName));
                IRI aDatatype = literal.datatypeIRI();
                return newColumnTermMap(mFieldResolver.apply(aVarName, field), aDatatype);
            }).orElse(new ConstantTermMap(qt.getValue().value()));
        }
        else { // isEmbeddedTriplePattern
            // Not a variable or a constant, so it must be an embedded triple pattern. Each part is
            // built with its position so the same position checks apply inside.
            Preconditions.checkArgument(qt instanceof EmbeddedTriplePattern);
            EmbeddedTriplePattern triplePattern = (EmbeddedTriplePattern)qt;
            return new StatementTermMap(buildTermMap(triplePattern.getSubject(), TermPosition.SUBJECT),
                                        buildTermMap(triplePattern.getPredicate(), TermPosition.PREDICATE),
                                        buildTermMap(triplePattern.getObject(), TermPosition.OBJECT));
        }
    }

    /**
     * Throws IllegalArgumentException if the variable has no field.
     */
    private FieldRef toFieldRef(int argVar) {
        return mFieldResolver.apply(mVarNames.apply(argVar), mVarToSynFieldRef.apply(argVar));
    }

    private PrimitiveTermMap newColumnTermMap(FieldRef fieldRef) {
        // A plain variable with no known datatype is typed xsd:string.
        return newColumnTermMap(fieldRef, XSD.STRING);
    }

    private PrimitiveTermMap newColumnTermMap(FieldRef fieldRef, IRI datatype) {
        return newColumnTermMap(fieldRef, datatype, null);
    }

    /**
     * A null lang gives an empty Optional. The ANY cast is applied before the column map is built,
     * so the map points at the cast field.
     */
    private PrimitiveTermMap newColumnTermMap(FieldRef fieldRef, IRI datatype, TermMap lang) {
        fieldRef = castAnyTypeToTermMapType(fieldRef, datatype);

        return new ColumnTermMap(fieldRef, datatype, Optional.ofNullable(lang));
    }

    /**
     * Fields of SQL type ANY are cast to the SQL type of the term map datatype, adding a projection
     * for the cast expression if the query does not have one yet.
     */
    private FieldRef castAnyTypeToTermMapType(FieldRef fieldRef, IRI datatype) {
        // Casting happens only when a query is present and the field's SQL type is ANY; every
        // other field passes through unchanged.
        if (mRelQuery != null && fieldRef.getType().getSqlTypeName() == SqlTypeName.ANY) {
            RelDataType relDataType = RelUtil.rdfTypeToSqlType(mRelBldCtx, Datatype.of(datatype));
            RelNode relNode = mRelQuery.getRelNode();
            // The original column name is kept to name any new projection.
            String fieldName = relNode.getRowType().getFieldNames().get(fieldRef.getIndex());
            RexNode rexNode = mRelBldCtx.ensureType(fieldRef, relDataType);
            // If ensureType hands back the field itself, no cast was needed.
            if (fieldRef.equals(rexNode)) {
                return fieldRef;
            }
            ConjunctiveQuery cq = mRelQuery;
            ImmutableList<Pair<RexNode, String>> projExprs = cq.getProjExprs();
            // Reuses an existing projection with an equal expression, so repeated terms over the
            // same field don't add duplicate columns.
            for (int i = 0; i < projExprs.size(); i++) {
                if (projExprs.get(i).first().equals(rexNode)) {
                    return new FieldRef(-1, i, rexNode.getType());
                }
            }
            // For example, field "AGE" gives a normalized "AGE_AS_VARCHAR". The suffix is the same
            // whatever the target type is.
            String newFieldName = mRelBldCtx.normalizeUnquotedFieldName(fieldName + "_AS_VARCHAR");
            // addProjExpr returns a new query, so the field is kept and later calls see this
            // projection.
            mRelQuery = cq.addProjExpr(newFieldName, rexNode);
            projExprs = mRelQuery.getProjExprs();
            // The new projection is last, so its index is size - 1 and its type is that of the
            // cast expression.
            RelDataType type = Iterables.getLast(projExprs).first().getType();
            return new FieldRef(-1, projExprs.size() - 1, type);
        } else {
            return fieldRef;
        }
    }

    /**
     * Resolves every placeholder of a template to a field cast as xsd:string. For "{id}/{id}", id
     * is resolved once; the second occurrence is skipped.
     */
    private ImmutableMap<String, FieldRef> buildFieldRefMap(String templateString) {
        Map<String, FieldRef> fieldRefs = new HashMap<>();
        new UriTemplate(templateString, false, false).getVariableNames().forEach(varName -> {
            int var = mVarIds.applyAsInt(varName);
            if (var == -1) {
                throw new IllegalArgumentException("Unbound variable used in template: " + varName);
            }
            // Ignore duplicates
            if (!fieldRefs.containsKey(varName)) {
                FieldRef aFieldRef = castAnyTypeToTermMapType(toFieldRef(var), XSD.STRING);
                fieldRefs.put(varName, aFieldRef);
            }
        });
        // Immutable copy of the collected name-to-field entries, passed as a lookup to
        // TemplateTermMap.
        return ImmutableMap.copyOf(fieldRefs);
    }
}
