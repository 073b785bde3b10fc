/*
 * Translates a filter Expression tree into Calcite RexNodes for a relational plan, carrying each
 * result's RDF datatype, language node and bound flag alongside the SQL value. Each visit method
 * visits its operands, pops their TranslatedValues from the shared stack, builds a RexNode with
 * the RelBuilder and pushes its own result. translateWithTermType is the entry point: it creates a
 * fresh visitor, runs it over the expression and pops the top of the stack. Variables are resolved
 * through the IntFunction to TermMaps, which produce their own SQL. Language and Concat handling
 * is handed to LangTranslator and ConcatTranslator, which receive this visitor. Constructs with no
 * mapping throw UnsupportedTranslation.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Graph;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Lang;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Predicate;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Str;
import com.selrobex.drasator.plan.filter.functions.rdfterm.StrLang;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Subject;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.selrobex.drasator.virtual.vega.mapping.StatementTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.impl.LanguageLiteral;
import com.drasator.stark.vocabs.RDF;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.tools.RelBuilder;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
* An object for rendering an Expression into RexNode(s) (SQL abstract syntax). Intermediate results are kept
* on a stack of translated values.
*/
public class ExprToRexNode extends BaseExpressionVisitor {

    public static final String NO_LANG = "_NO_LANG_";

    /**
     * Shared translation context; supplies the RelBuilder, the SQL dialect, typed literal helpers
     * and the virtual graph name used by GRAPH().
     */
    private final RelBuilderContext mRelBldCtx;

    private final RelBuilder mRelBuilder;

    /**
     * Maps a variable's integer name to its TermMap; a null result means the variable has no
     * mapping, and it is then translated as an unbound value.
     */
    private final IntFunction<TermMap> mVarBindings;

    /**
     * Working stack of intermediate results: operands are pushed by their visits and popped by the
     * enclosing visit, so push and pop order must stay paired.
     */
    private final Deque<TranslatedValue> mStack = new ArrayDeque<>();

    // SPARQL's numeric functions only work with supported numeric types
    private static final Set<Datatype> SUPPORTED_MATH_ARG_DATA_TYPES = Set.of(Datatype.BYTE, Datatype.DOUBLE, Datatype.DECIMAL,
                                                                              Datatype.FLOAT, Datatype.INT, Datatype.INTEGER,
                                                                              Datatype.LONG, Datatype.SHORT,
                                                                              Datatype.UNSIGNED_BYTE, Datatype.UNSIGNED_INT,
                                                                              Datatype.UNSIGNED_LONG, Datatype.UNSIGNED_SHORT);



    /**
     * Private, so the only way to run a translation is the static translate or
     * translateWithTermType, each of which uses a new instance and so a new empty stack.
     */
    private ExprToRexNode(RelBuilderContext theRelBldCtx, IntFunction<TermMap> theVarBindings) {
        mRelBldCtx = theRelBldCtx;
        mRelBuilder = theRelBldCtx.mRelBuilder;
        mVarBindings = theVarBindings;
    }


    /**
     *  Args are translated to TranslatedValues with datatypes stored, in addition to values.
     *  The args are visited in reverse as they are pushed to and popped from a stack
     *  (the top of which should correspond to the final arg).
     */
    private List<TranslatedValue> translateArgs(List<Expression> args) {
        // Visiting in reverse leaves the first arg on top, so popping once per arg in stream order
        // returns them in their original order; for args [a, b, c] the pushes are c, b, a and the
        // pops a, b, c.
        Lists.reverse(args).forEach(a -> a.accept(this));
        return args.stream()
                .map(ignored -> popTranslationResult())
                .collect(Collectors.toList());
    }

    /**
     *  Args are translated to RexNode values with datatypes discarded. Where datatypes are required results should be
     *  obtained via translateArgs.
     *
     *  The args are visited in reverse as they are pushed to and popped from a stack (the top of which should correspond to the final
     *  arg).
     */
    private List<RexNode> translateArgsToValues(List<Expression> args) {
        // Same reverse-push scheme as translateArgs, but only each result's value node is kept.
        Lists.reverse(args).forEach(a -> a.accept(this));
        return args.stream()
                .map(ignored -> popValueNode())
                .collect(Collectors.toList());
    }

    // SPARQL's numeric functions only work with supported numeric types
    private void checkSupportedMathArgType(Expression v) {
        // Only constants can be checked before translation; variables and nested expressions pass
        // through, as do error constants. A non-literal constant such as an IRI is rejected, and
        // so is a literal whose datatype is outside the numeric set, e.g. xsd:string.
        if (v instanceof Constant) {
            Constant c = (Constant) v;
            ValueOrError valueOrError = c.getValue();
            if (!valueOrError.isError()) {
                if (!c.isLiteral()) {
                    throw new UnsupportedTranslation("Math resource arg: " + c);
                }
                Value value = valueOrError.value();
                if (value instanceof Literal) {
                    Literal literal = (Literal) value;
                    Datatype datatype = literal.datatype();
                    if (!SUPPORTED_MATH_ARG_DATA_TYPES.contains(datatype)) {
                        throw new UnsupportedTranslation("Arg datatype " + datatype);
                    }
                }
            }
        }
    }

    @Override
    public void visit(Compare theExpr) {
        // The second arg is pushed first so that the first arg is on top; the two pops below then
        // yield first, then second.
        theExpr.getSecondArg().accept(this);
        theExpr.getFirstArg().accept(this);
        Preconditions.checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");
        // Operators missing from the comparison map fail here with a NullPointerException carrying
        // this message.
        SqlOperator op = Preconditions.checkNotNull(SparqlSqlFunctionMapping.COMPARISON_OP_MAP.get(theExpr.getOp()), "Unable to translate " + theExpr);

        // Here we consider the different datatypes of the two arguments
        //   - if the data types are compatible the comparison can be made with a filter on the SQL values
        //     except for lang strings -- language strings need to have their language values considered
        //   - if the data types are incompatible: compare (eq) = false, compare (neq) = true

        // stack order has to be parallel to the RelBuilder push order
        // so we pop from the Translated stack into these named args
        TranslatedValue firstArg = popTranslationResult();
        TranslatedValue secondArg = popTranslationResult();

        // Datatype compatibility is decided on the RDF datatypes; a null (unknown) datatype on
        // either side counts as compatible.
        boolean typeCompatible = areDataTypesCompatible(firstArg.getDataType(), secondArg.getDataType());

        // For incompatible kinds, e.g. an IRI against a literal, only NE yields true; EQ and the
        // ordering operators all yield false.
        if (!typeCompatible) {
            // values of incompatible types are never equal
            pushAsLiteral(mRelBuilder.literal(theExpr.getOp() == Compare.Op.NE));
            return;
        }

        RexNode valueEq;
        // A constant literal that the dialect cannot express in the other side's SQL type cannot
        // match it, so EQ is false and NE is true without consulting the SQL values.
        if (isLiteralIncompatibility(theExpr.getFirstArg(), firstArg, theExpr.getSecondArg(), secondArg)) {
            if (op.getKind() == SqlKind.EQUALS) {
                pushAsLiteral(mRelBuilder.literal(false));
                return;
            } else if (op.getKind() == SqlKind.NOT_EQUALS) {
                pushAsLiteral(mRelBuilder.literal(true));
                return;
            } else {
                // For ordering operators, a false valueEq makes each CASE below fall through to
                // the plain value comparison.
                valueEq = mRelBuilder.literal(false);
            }
        } else {
            valueEq = mRelBuilder.call(SqlStdOperatorTable.EQUALS, firstArg.getValue(), secondArg.getValue());
        }

        RexNode valueCompare = mRelBuilder.call(op, firstArg.getValue(), secondArg.getValue());

        // when both data types are known and a lang string is involved, equal values are decided
        // by comparing the languages or the data types; otherwise the values are compared

        if(firstArg.getDataType() != null && secondArg.getDataType() != null) {
            // two typed literals are compared
            if (firstArg.getLang().isPresent()) {
                if (secondArg.getLang().isPresent()) {
                    // two lang strings
                    // values are equal and lang is equal
                    RexNode langCompare = mRelBuilder.call(op, firstArg.getLang().get(), secondArg.getLang().get());
                    // CASE WHEN values equal THEN compare languages ELSE compare values; e.g.
                    // "chat"@en = "chat"@fr has equal values, so the result is the language
                    // comparison 'en' = 'fr', which is false.
                    pushAsLiteral(mRelBuilder.call(SqlStdOperatorTable.CASE, valueEq, langCompare, valueCompare));

                } else {
                    // two literals, the first is langstring, the second is not
                    // when values are equal, compare rdf:langString with the datatype of the second operand
                    RexNode secondDataType = getDataTypeStringAsRexNode(secondArg);
                    // With equal values the result comes from comparing the rdf:langString IRI
                    // string against the second operand's datatype IRI string, so EQ is false
                    // whenever that datatype differs.
                    RexNode typeCompare = mRelBuilder.call(op, mRelBldCtx.literal(RDF.LANG_STRING.toString()), secondDataType);
                    pushAsLiteral(mRelBuilder.call(SqlStdOperatorTable.CASE, valueEq, typeCompare, valueCompare));
                }
            } else {
                if (secondArg.getLang().isPresent()) {
                    // the first expression is non lang, the second is a lang
                    // when values are equal, compare the datatype of the first operand with rdf:langString
                    RexNode firstDataType = getDataTypeStringAsRexNode(firstArg);
                    // Mirror of the previous case with the operands swapped, keeping the
                    // operator's left/right order.
                    RexNode typeCompare = mRelBuilder.call(op, firstDataType, mRelBldCtx.literal(RDF.LANG_STRING.toString()));
                    pushAsLiteral(mRelBuilder.call(SqlStdOperatorTable.CASE, valueEq, typeCompare, valueCompare));
                } else {
                    // we have non-langstring literals
                    // so now we compare the values
                    pushAsLiteral(valueCompare);
                }
            }
        } else {
            // the data type of the first or the second is unknown
            // we just compare the values
            pushAsLiteral(valueCompare);
        }
    }

    private boolean isLiteralIncompatibility(Expression expr1, TranslatedValue tv1, Expression expr2, TranslatedValue tv2) {
        // Each side's constant is tested against the other side's translated type, since the
        // constant has to be converted into that type to be compared.
        return isLiteralIncompatibility(expr1, tv2) || isLiteralIncompatibility(expr2, tv1);
    }

    private boolean isLiteralIncompatibility(Expression expr, TranslatedValue tv) {
        if (expr instanceof Constant) {
            ValueOrError valueOrError = ((Constant)expr).getValue();
            if (!valueOrError.isError()) {
                Value value = valueOrError.value();
                if (value instanceof Literal) {
                    Datatype dataType = Datatype.of(tv.getDataType());
                    RelDataType relDataType = RelUtil.rdfTypeToSqlType(mRelBldCtx, dataType);
                    // A null from the dialect is what signals that the literal cannot be
                    // represented in that SQL type.
                    RexNode rexNode = mRelBldCtx.getDialect().valueToTypedRexNodeOrNull(mRelBldCtx, value, relDataType);
                    return rexNode == null;
                }
            }
        }
        // Non-constants, error constants and non-literal constants never count as incompatible
        // here.
        return false;
    }

    /**
     * Called from visit(Compare) only after both datatypes were checked to be non-null. A generic
     * RR.Literal with a language becomes rdf:langString; without one, the XSD type is derived from
     * the value node's SQL type name; any other datatype is used as its own IRI string.
     */
    RexNode getDataTypeStringAsRexNode(TranslatedValue arg) {
        if(arg.getDataType().equals(RR.Literal)) {
            if(arg.getLang().isPresent()) {
                return mRelBldCtx.literal(RDF.LANG_STRING.toString());
            }  else {
                return mRelBldCtx.literal(R2RMLUtils.SQL_TO_XSD_TYPES.get(arg.getValue().getType().getSqlTypeName()).toString());
            }
        } else {
            return mRelBldCtx.literal(arg.getDataType().toString());
        }
    }

    @Override
    public void visit(ErrorExpression theExpr) {
        // Errors translate to an unbound value, so an expression such as BOUND over an error sees
        // false rather than failing the translation.
        pushUnbound();
    }

    @Override
    public void visit(And theExpr) {
        // Both operands are visited before either is popped; since AND is commutative, popping
        // second-then-first does not change the result.
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);
        Preconditions.checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");

        // ensureBoolean is applied to each operand, so operands that are not already boolean are
        // converted before being combined.
        pushAsLiteral(mRelBuilder.and(
                mRelBldCtx.ensureBoolean(popValueNode()),
                mRelBldCtx.ensureBoolean(popValueNode())));
    }

    @Override
    public void visit(Or theExpr) {
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);
        Preconditions.checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");

        // Same scheme as AND: both operands are popped, made boolean and combined.
        pushAsLiteral(mRelBuilder.or(
                mRelBldCtx.ensureBoolean(popValueNode()),
                mRelBldCtx.ensureBoolean(popValueNode())));
    }

    @Override
    public void visit(In theExpr) {
        // An empty IN list can never match, so the result is the constant false.
        if (theExpr.getExprList().size() == 0) {
            // Special case: an empty IN list
            pushAsLiteral(mRelBuilder.literal(false));
            return;
        }

        // peek visits each list element and map pops it straight away; in this sequential stream
        // the two steps run per element, so only one element result is on the stack at a time.
        List<RexNode> aArgs = theExpr.getExprList()
            .stream()
            .peek(e -> e.accept(this))
            .map(ignored -> popValueNode())
            .collect(Collectors.toList());

        // The tested expression is visited last so that it sits on top, letting its SQL type be
        // read with peek before it is popped.
        theExpr.getExpr().accept(this);

        RelDataType aType = mStack.peek().getValue().getType();

        boolean useOrForNow = true;
        if (useOrForNow || aArgs.stream().filter(a -> !(a instanceof RexLiteral) || !(a.getType().equals(aType))).findFirst().isPresent()) {
            RexNode lhs = popValueNode();
            // Builds one equality per list element, each element cast to the tested expression's
            // type; e.g. x IN (1, 2) becomes x = 1 OR x = 2.
            pushAsLiteral(mRelBuilder.or(
                Iterables.transform(aArgs, a -> mRelBuilder.equals(lhs, mRelBuilder.getRexBuilder().ensureType(aType, a, true)))));
        } else {
            // Since all of the arguments are literals of the same type, things are simple:
            // They get put into a VALUES relation and the expression becomes an IN subquery expression
            RelDataType aValuesType = mRelBuilder.getTypeFactory().builder().add("VALUES", aType).build();

            List<List<RexLiteral>> aRexLiterals = aArgs.stream()
                .map(RexLiteral.class::cast)
                .map(literal -> Lists.newArrayList(literal))
                .collect(Collectors.toList());

            mRelBuilder.values(aRexLiterals, aValuesType);

            pushAsLiteral(RexSubQuery.in(mRelBuilder.build(), ImmutableList.of(popValueNode())));
        }
    }

    @Override
    public void visit(Not theExpr) {
        theExpr.getArg().accept(this);
        // The operand is made boolean before NOT is applied.
        pushAsLiteral(mRelBuilder.not(mRelBldCtx.ensureBoolean(popValueNode())));
    }

    @Override
    public void visit(RDFTermFunction theExpr) {
        // STR reads only the first arg; non-character SQL values are cast to VARCHAR, and the
        // result is pushed as a plain literal, so any language tag is dropped.
        if (theExpr instanceof Str) {
            // Non-character values are explicitly cast to VARCHAR
            theExpr.getArgs().iterator().next().accept(this);
            RexNode expr = popValueNode();
            if(expr.getType().getSqlTypeName().getFamily() != SqlTypeFamily.CHARACTER) {
                expr = mRelBldCtx.castVarchar(expr);
            }
            pushAsLiteral(expr);
        } else if (theExpr instanceof IRIFunction) {
            // Only the arg at index 1 is translated, and its value is re-tagged as an IRI.
            theExpr.getArgs().get(1).accept(this);
            pushAsIri(popValueNode());
        } else if (theExpr instanceof StrLang) {
            Preconditions.checkArgument(theExpr.getArgs().size() == 2, "StrLang must have two arguments");

            // Reversing makes the lexical value end up on top; Java evaluates the two pops left to
            // right, so the first becomes the value and the second the language.
            Lists.reverse(theExpr.getArgs()).forEach(a -> a.accept(this));

            pushAsLangString(popValueNode(), popValueNode());
        } else if (theExpr instanceof Lang) {
            // LangTranslator returns the result without pushing it, so it is pushed here.
            mStack.push(translateLang(theExpr.getArgs().get(0)));
        } else if (theExpr instanceof Subject) {
            handleStatementComponentFunction(((Subject)theExpr).getArg(), StatementTermMap::getSubjectTermMap);
        } else if (theExpr instanceof Predicate) {
            handleStatementComponentFunction(((Predicate)theExpr).getArg(), StatementTermMap::getPredicateTermMap);
        } else if (theExpr instanceof com.selrobex.drasator.plan.filter.functions.rdfterm.Object) {
            handleStatementComponentFunction(((com.selrobex.drasator.plan.filter.functions.rdfterm.Object)theExpr).getArg(), StatementTermMap::getObjectTermMap);
        } else if (theExpr instanceof IsStatement) {
            Expression arg = ((IsStatement) theExpr).getArg();

            // A variable mapped to a statement term map is always a statement (true); a variable
            // mapped to any other term map throws. A constant is true only if it is a non-error
            // Statement. Anything else, including a variable with no mapping, throws.
            Optional<TermMap> varBinding = termMapForVariable(arg);
            if (varBinding.isPresent()) {
                TermMap tm = varBinding.get();
                if (tm.getType() != TermMap.TermMapType.STATEMENT) {
                    throw new UnsupportedTranslation("Cannot determine statement in translation");
                }

                pushAsLiteral(mRelBuilder.literal(true));
            } else if (arg instanceof Constant) {
                ValueOrError valOrErr = ((Constant) arg).getValue();
                if (!valOrErr.isError() && valOrErr.value() instanceof Statement) {
                    pushAsLiteral(mRelBuilder.literal(true));
                } else {
                    pushAsLiteral(mRelBuilder.literal(false));
                }
            } else {
                throw new UnsupportedTranslation("Cannot compute IsStatement() from " + arg);
            }
        } else if (theExpr instanceof Graph) {
            Expression arg = ((Graph)theExpr).getArg();

            Optional<TermMap> varBinding = termMapForVariable(arg);
            if (varBinding.isPresent()) {
                TermMap tm = varBinding.get();
                if (tm.getType() != TermMap.TermMapType.STATEMENT) {
                    throw new UnsupportedTranslation("Cannot determine statement in translation");
                }

                // Each component is translated and popped immediately, using the stack only as
                // scratch space, so it holds no extra entries when this branch finishes.
                StatementTermMap stmtTm = (StatementTermMap) tm;
                translateAndPush(stmtTm.getSubjectTermMap());
                TranslatedValue translatedSubject = popTranslationResult();
                translateAndPush(stmtTm.getPredicateTermMap());
                TranslatedValue translatedPredicate = popTranslationResult();
                translateAndPush(stmtTm.getObjectTermMap());
                TranslatedValue translatedObject = popTranslationResult();

                // The IRI is pushed only when all three components translated as bound values.
                if (translatedSubject.isBound() && translatedPredicate.isBound() && translatedObject.isBound()) {

                    final RexNode allBound = mRelBuilder.and(
                        mRelBuilder.isNotNull(translatedSubject.valueNode),
                        mRelBuilder.isNotNull(translatedPredicate.valueNode),
                        mRelBuilder.isNotNull(translatedObject.valueNode));

                    // CASE WHEN subject, predicate and object are all non-null THEN the virtual
                    // graph name as a constant IRI ELSE NULL.
                    pushAsIri(
                        mRelBuilder.call(
                            SqlStdOperatorTable.CASE, allBound, mRelBuilder.literal(Value.lex(mRelBldCtx.getVgName())), mRelBldCtx.literalNull()));
                }
            } else {
                throw new UnsupportedTranslation("Cannot compute GRAPH() from " + arg);
            }
        } else if (theExpr instanceof GetStatement) {
            throw new UnsupportedTranslation("Cannot translate GetStatement()");
        } else {
            // Any other RDF term function is passed to the base visitor.
            super.visit(theExpr);
        }
    }

    /**
     * The argument must be a variable mapped to a statement term map; the chosen component term
     * map is then translated exactly as a plain variable would be.
     */
    private void handleStatementComponentFunction(Expression arg, Function<StatementTermMap, TermMap> componentExtractor) {
        Optional<TermMap> varBinding = termMapForVariable(arg);
        if (varBinding.isPresent()) {
            TermMap tm = varBinding.get();
            if (tm.getType() == TermMap.TermMapType.STATEMENT) {
                StatementTermMap stmtTm = (StatementTermMap) tm;
                // translate and push the subject, predicate or object term map from the statement term map
                translateAndPush(componentExtractor.apply(stmtTm));
            } else {
                throw new UnsupportedTranslation("Cannot determine statement in translation");
            }
        } else {
            // Constants, nested expressions and variables with no mapping are not supported as the
            // argument.
            throw new UnsupportedTranslation("Unhandled");
        }
    }

    private Optional<TermMap> termMapForVariable(Expression e) {
        if (e instanceof Variable) {
            // The variable's name is an integer and serves directly as the key into the bindings
            // function.
            TermMap tm = mVarBindings.apply(((Variable) e).getName());
            return Optional.ofNullable(tm);
        }
        return Optional.empty();
    }

    /**
     * Returns the LangTranslator result without pushing it, leaving the caller to decide where it
     * goes.
     */
    TranslatedValue translateLang(Expression expression) {
        return new LangTranslator(this, mVarBindings, mRelBldCtx).translate(expression);
    }

    @Override
    public void visit(StringFunction theExpr) {
        if (theExpr instanceof Concat) {
            // CONCAT is delegated to ConcatTranslator, which receives this visitor along with the
            // bindings and context.
            mStack.push(new ConcatTranslator(this, mVarBindings, mRelBldCtx).translate(theExpr.getArgs()));
        } else {
            // Other string functions are looked up by their expression class, and their args are
            // translated as bare value nodes with datatypes dropped.
            SparqlToSqlFunctionMapping.CallBuilder aCallBuilder = SparqlToSqlFunctionMapping.lookup(theExpr.getClass());
            List<RexNode> aArgs = translateArgsToValues(theExpr.getArgs());
            pushAsLiteral(aCallBuilder.apply(mRelBldCtx, aArgs));
        }
    }

    @Override
    public void visit(MathFunction theExpr) {
        SparqlToSqlFunctionMapping.CallBuilder aCallBuilder = SparqlToSqlFunctionMapping.lookup(theExpr.getClass());

        // SPARQL's numeric functions only work with supported numeric types
        List<Expression> args = theExpr.getArgs();
        // All args are checked before any is translated, so an unsupported arg throws before
        // anything is pushed onto the stack.
        args.forEach(this::checkSupportedMathArgType);

        pushAsLiteral(aCallBuilder.apply(mRelBldCtx, translateArgsToValues(args)));
    }

    @Override
    public void visit(DateTimeFunction theExpr) {
        // Date/time functions follow the same lookup-by-class scheme as string functions.
        SparqlToSqlFunctionMapping.CallBuilder aCallBuilder = SparqlToSqlFunctionMapping.lookup(theExpr.getClass());
        List<RexNode> aArgs = translateArgsToValues(theExpr.getArgs());
        pushAsLiteral(aCallBuilder.apply(mRelBldCtx, aArgs));
    }

    @Override
    public void visit(Constant theExpr) {
        Value aValue = theExpr.getValue().value();

        // The value is turned into a SQL literal once; the branches below only decide the tag it
        // is pushed with.
        RexNode rexNode = RelUtil.valueToRexLiteral(mRelBldCtx, aValue);

        if (aValue instanceof IRI) {
            pushAsIri(rexNode);
        } else if (aValue instanceof BNode) {
            pushAsBNode(rexNode);
        } else if (aValue instanceof LanguageLiteral && ((LanguageLiteral)aValue).lang().isPresent()) {
            RexNode lang = mRelBldCtx.literal(((LanguageLiteral)aValue).lang().get());
            pushAsLangString(rexNode, lang);
        } else if (aValue instanceof Literal) {
            pushAsLiteral(rexNode);
        } else {
            // Any other Value kind is rejected.
            throw new IllegalArgumentException("Invalid constant type: " + aValue.getClass().getSimpleName());
        }
    }

    @Override
    public void visit(Variable theVar) {
        Optional<TermMap> varBinding = termMapForVariable(theVar);
        if (varBinding.isPresent()) {
            translateAndPush(varBinding.get());
        } else {
            // A variable with no mapping becomes an unbound value rather than an error.
            pushUnbound();
        }
    }

    /**
     * Chooses by the term map's datatype: null means it is unknown until runtime, so both the
     * value and a language node are kept; rdf:langString keeps both under that datatype; anything
     * else keeps only the value and datatype.
     */
    private void translateAndPush(TermMap termMap) {
        IRI aDataType = termMap.getDataType();
        if (aDataType == null) {
            // The language expression is pushed and then popped straight back as the lang node,
            // before the value is pushed.
            mStack.push(new LangTranslator(this, mVarBindings, mRelBldCtx).translate(termMap));
            pushAsVarType(termMap.toSql(mRelBldCtx), popValueNode());
        } else if (aDataType.equals(RDF.LANG_STRING)) {
            mStack.push(new LangTranslator(this, mVarBindings, mRelBldCtx).translate(termMap));
            pushAsLangString(termMap.toSql(mRelBldCtx), popValueNode());
        } else {
            pushWithDataType(termMap.toSql(mRelBldCtx), aDataType);
        }
    }

    @Override
    public void visit(Bound theExpr) {
        theExpr.getArg().accept(this);

        TranslatedValue translatedValue = popTranslationResult();

        final RexNode valueNode;

        // A bound value tests as IS NOT NULL on its SQL value; an unbound one, such as a variable
        // with no mapping, is constant false.
        if (translatedValue.isBound()) {
            valueNode = mRelBuilder.isNotNull(translatedValue.valueNode);
        } else {
            valueNode = mRelBuilder.literal(false);
        }

        pushAsLiteral(valueNode);
    }

    @Override
    public void visit(Coalesce theExpr) {
        // translateArgs is used instead of the value-only variant because the datatypes are needed
        // to type the result.
        List<TranslatedValue> aArgs = translateArgs(theExpr.getArgs());
        // e.g. an IRI arg and a blank-node arg give RR.AnyUri; mixing a resource with a literal
        // gives null, so the result is pushed with an unknown datatype.
        IRI aDataType = commonDataType(Lists.transform(aArgs, TranslatedValue::getDataType));

        RexNode aRexNode =
            SparqlToSqlFunctionMapping.COALESCE_CALL_BUILDER.apply(mRelBldCtx, Lists.transform(aArgs, TranslatedValue::getValue));
        pushWithDataType(aRexNode, aDataType);
    }

    @Override
    public void visit(If theExpr) {
        List<TranslatedValue> aArgs = translateArgs(theExpr.getArgs());

        // The first argument must be boolean:
        List<TranslatedValue> resultArgs = aArgs.subList(1, aArgs.size());

        // The second and third args may have different declared Rel types. But it's fine if one or both of the args is an unbound
        // value, and others are of some common type. So coerce the unbound values to that common type.
        resultArgs = coerceUnboundArgsToCommonRelDataType(resultArgs);

        IRI aDataType = commonDataType(Lists.transform(resultArgs, TranslatedValue::getDataType));

        // No common datatype, e.g. one branch an IRI and the other a literal, makes the whole IF
        // unbound.
        if (aDataType == null) {
            pushUnbound();
        } else {
            // Only the condition's value is used below; ensureBoolean converts it when it is not
            // already boolean.
            TranslatedValue conditionArg = new TranslatedValue(mRelBldCtx.ensureBoolean(aArgs.get(0).getValue()), aArgs.get(0).getDataType(), Optional.empty());

            ImmutableList<RexNode> newArgs = ImmutableList.<RexNode>builder().add(conditionArg.getValue())
                .addAll(Lists.transform(resultArgs, TranslatedValue::getValue)).build();
            RexNode aRexNode = SparqlToSqlFunctionMapping.IF_CALL_BUILDER.apply(mRelBldCtx, newArgs);
            pushWithDataType(aRexNode, aDataType);
        }
    }

    private List<TranslatedValue> coerceUnboundArgsToCommonRelDataType(List<TranslatedValue> args) {
        // Splits the args into bound (true) and unbound (false) lists, both keys being present.
        Map<Boolean, List<TranslatedValue>> argsByBound = args.stream()
            .collect(Collectors.partitioningBy(TranslatedValue::isBound));

        List<TranslatedValue> bounds = argsByBound.get(true);

        // With nothing to coerce, or no type to coerce towards, the args are returned unchanged.
        if (argsByBound.get(false).isEmpty() || bounds.isEmpty()) {
            // No unbound args, or no bound args
        } else {

            List<RelDataType> types =
                    bounds
                        .stream()
                        .map(TranslatedValue::getValue)
                        .map(RexNode::getType)
                        .collect(Collectors.toList());

            // leastRestrictive returns null when the bound types have no common type, in which
            // case the args are returned as they are.
            RelDataType type = mRelBuilder.getTypeFactory().leastRestrictive(types);

            if (type != null) {
                // Order is preserved and only unbound entries are replaced by a NULL of the common
                // type; e.g. [INTEGER value, unbound] becomes [INTEGER value, NULL:INTEGER].
                return args.stream()
                    .map(tv -> tv.isBound() ? tv : new TranslatedValue(mRelBldCtx.literalNull(type), null, Optional.of(mRelBldCtx.literalNull()), false))
                    .collect(Collectors.toList());
            }
        }

        return args;
    }

    /**
     * Null entries are ignored, and an all-null list gives null. Otherwise: all IRI gives IRI, all
     * blank node gives BlankNode, any mix of resource kinds gives AnyUri, no resources at all
     * gives RR.Literal, and a resource mixed with a literal gives null. An empty list gives
     * RR.IRI, because allMatch is vacuously true.
     */
    private static IRI commonDataType(List<IRI> theDataTypes) {
        if (theDataTypes.stream().anyMatch(Objects::isNull)) {
            final List<IRI> nonNullArgs = theDataTypes.stream().filter(Functional.negate(Objects::isNull)).collect(Collectors.toList());
            return nonNullArgs.isEmpty()
                   ? null
                   : commonDataType(nonNullArgs);
        }
        if (theDataTypes.stream().allMatch(s -> s.equals(RR.IRI))) {
            return RR.IRI;
        }
        if (theDataTypes.stream().allMatch(s -> s.equals(RR.BlankNode))) {
            return RR.BlankNode;
        }
        if (theDataTypes.stream().allMatch(s -> s.equals(RR.IRI) || s.equals(RR.BlankNode) || s.equals(RR.AnyUri))) {
            return RR.AnyUri;
        }
        if (theDataTypes.stream().noneMatch(s -> s.equals(RR.IRI) || s.equals(RR.BlankNode) || s.equals(RR.AnyUri))) {
            return RR.Literal;
        }

        return null;
    }

    @Override
    protected void defaultVisit(Expression theExpr) {
        // Reached for expression kinds with no visit override here, so those expressions are
        // rejected.
        throw new UnsupportedTranslation("Unable to translate expression");
    }

    /**
     * Translate the expression into a RexNode.
     * @param theRelBldCtx The global context
     * @param theExpr The expression to translate
     * @param theVarBindings A lambda that maps variable indices to the TermMaps for those variables
     * @return A RexNode object that represents the translation of the input Expression
     */
    public static RexNode translate(RelBuilderContext theRelBldCtx, Expression theExpr, IntFunction<TermMap> theVarBindings) {
        // Same as translateWithTermType, but only the SQL value node is returned.
        return translateWithTermType(theRelBldCtx, theExpr, theVarBindings).getValue();
    }

    /**
     * Translate the expression into a RexNode, associated with the RDF data type of the translated value.
     */
    public static TranslatedValue translateWithTermType(RelBuilderContext theRelBldCtx, Expression theExpr, IntFunction<TermMap> theVarBindings) {
        // the default constraint is true
        // this might happen when an expression is absent
        if (theExpr == null) {
            // A missing expression translates to a constant true literal, so an absent filter
            // keeps every row.
            return new TranslatedValue(theRelBldCtx.mRelBuilder.literal(true), R2RMLUtils.RR.Literal, Optional.empty());
        }

        ExprToRexNode aVisitor = new ExprToRexNode(theRelBldCtx, theVarBindings);
        theExpr.accept(aVisitor);
        // The result is the top of the stack; any entries beneath it are discarded along with the
        // visitor.
        return aVisitor.popTranslationResult();
    }

    /**
     * A tuple struct for a RexNode, the RDF data type of the RexNode, and the language (if the RexNode is of the RDF datatype
     * rdf:langString
     */
    public static class TranslatedValue {
        /**
         * SQL expression for the value; a NULL literal when unbound.
         */
        private final RexNode valueNode;
        /**
         * RDF datatype or resource kind; null when it is only known at runtime, and for unbound
         * values.
         */
        private final IRI dataType;
        /**
         * Present for language strings and for values of unknown datatype; unbound values carry a
         * NULL literal here.
         */
        private final Optional<RexNode> langNode;
        /**
         * False only for unbound values; Bound, IF and GRAPH all read it.
         */
        private final boolean bound;

        /**
         * Values built through this constructor are always bound.
         */
        private TranslatedValue(RexNode valueNode, IRI dataType, Optional<RexNode> langNode) {
            this(valueNode, dataType, langNode, true);
        }

        private TranslatedValue(RexNode valueNode, IRI dataType, Optional<RexNode> langNode, boolean bound) {
            this.valueNode = valueNode;
            this.dataType = dataType;
            this.langNode = langNode;
            this.bound = bound;
        }

        public RexNode getValue() {
            return valueNode;
        }

        public IRI getDataType() {
            return dataType;
        }

        public Optional<RexNode> getLang() {
            return langNode;
        }

        public boolean isBound() {
            return bound;
        }

        @Override
        public String toString() {
            // Renders unbound values as UNDEF, language values as value@lang, and others as
            // value^^datatype.
            return bound
                ? langNode.map(rexNode -> valueNode.toString() + "@" + rexNode.toString()).orElseGet(() -> valueNode.toString() + "^^" + dataType)
                : "UNDEF";
        }
    }

    public TranslatedValue popTranslationResult() {
        // ArrayDeque.pop throws NoSuchElementException when the stack is empty, so pops must match
        // earlier pushes.
        return mStack.pop();
    }

    private RexNode popValueNode() {
        return popTranslationResult().valueNode;
    }

    /**
     * The language is a NULL literal rather than absent, so code that reads getLang on an unbound
     * value still gets a node.
     */
    TranslatedValue newUnboundValue() {
        return new TranslatedValue(mRelBldCtx.literalNull(), null, Optional.of(mRelBldCtx.literalNull()), false);
    }

    private void pushUnbound() {
        mStack.push(newUnboundValue());
    }

    void pushAsIri(RexNode iri) {
        mStack.push(new TranslatedValue(iri, RR.IRI, Optional.empty()));
    }

    void pushAsBNode(RexNode bNode) {
        mStack.push(new TranslatedValue(bNode, RR.BlankNode, Optional.empty()));
    }

    private void pushAsLiteral(RexNode value) {
        mStack.push(newLiteralTranslatedValue(value));
    }

    TranslatedValue newLiteralTranslatedValue(RexNode value) {
        // A dialect that treats '' as NULL could not keep an empty string apart from an unbound
        // value, so translation is refused instead of producing a wrong answer.
        if (!mRelBldCtx.getDialect().supportsEmptyStrings() && value instanceof RexLiteral && "".equals(((RexLiteral) value).getValue2()))  {
            throw new UnsupportedTranslation("Dialect cannot distinguish empty strings from null");
        }
        return new TranslatedValue(value, RR.Literal, Optional.empty());
    }

    private void pushAsLangString(RexNode value, RexNode lang) {
        mStack.push(newLangStringTranslatedValue(value, lang));
    }

    TranslatedValue newLangStringTranslatedValue(RexNode value, RexNode lang) {
        return new TranslatedValue(value, RDF.LANG_STRING, Optional.of(lang));
    }

    private void pushAsVarType(RexNode value, RexNode lang) {
        // The datatype is left null because it is only known at runtime; the lang node allows
        // language-aware handling downstream.
        mStack.push(new TranslatedValue(value, null, Optional.of(lang)));
    }

    private void pushWithDataType(RexNode value, IRI dataType) {
        mStack.push(new TranslatedValue(value, dataType, Optional.empty()));
    }

    /**
     * Determine the data type of an RDFTerm
     */
    public static IRI valueType(Value v) {
        // Literals report their own datatype IRI, IRIs report RR.IRI, and any other value is
        // reported as xsd:string.
        if (v instanceof Literal) {
            return ((Literal) v).datatypeIRI();
        } else if (v instanceof IRI) {
            return RR.IRI;
        } else {
            return Datatype.STRING.iri();
        }
    }

    /**
     * Return true if the two datatypes are compatible:
     *   - blank nodes are compatible with bnodes and any URI
     *   - IRIs are compatible with IRIs and any URI
     *   - any URI is compatible with IRIs, bnodes and any URI
     *   - literal datatypes are compatible with each other
     *   - if one datatype is not specified, compatibility is assumed since if the corresponding value is wrong, it won't match anyway.
     *   - IRIs and BNodes are always incompatible with literals
     */
    public static boolean areDataTypesCompatible(IRI dataType, IRI otherDataType) {
        // e.g. IRI vs AnyUri is true, IRI vs BlankNode is false, and xsd:int vs xsd:string is true
        // because any two literal datatypes match. AnyUri matches only resource kinds, and a
        // literal matches only non-resources.
        if (dataType == null || otherDataType == null) {
            return true;
        } else if (dataType.equals(RR.IRI)) {
            return otherDataType.equals(RR.IRI) || otherDataType.equals(RR.AnyUri);
        } else if (dataType.equals(RR.BlankNode)) {
            return otherDataType.equals(RR.BlankNode) || otherDataType.equals(RR.AnyUri);
        } else if (dataType.equals(RR.AnyUri)) {
            return isResourceDatatype(otherDataType);
        } else {
            return !isResourceDatatype(otherDataType);
        }
    }

    static boolean isResourceDatatype(IRI dataType) {
        // The three resource kinds are IRI, blank node and AnyUri; every other datatype IRI counts
        // as a literal.
        return RR.IRI.equals(dataType) || RR.BlankNode.equals(dataType) || RR.AnyUri.equals(dataType);
    }

}
