/*
 * Builds filter expression trees and inspects them. Most static methods are thin factories: they
 * wrap their arguments, sometimes first packing them into a list, and construct one node class.
 * Comparisons are the exception: eq and ne route through neq, which chooses a long-based
 * FastCompare or SemiFastCompare when both operands implement ProvidesLong. Everything else falls
 * to compare, which picks a literal-specialised comparison when one side is a constant literal and
 * DefaultCompare otherwise. The inspection helpers walk a tree with visitors. contains, find and
 * any share FindVisitor, which records the first node the predicate accepts together with that
 * node's parent. variables, registerCloseables and containsExists use anonymous visitors that
 * collect, register or cancel as they go.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.CompareWithConstantLiteral;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ConstantImpl;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.ExceptionExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.FastCompare;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.LazyValueConstant;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.SemiFastCompare;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.datetime.AddDayTimeDurationToDate;
import com.selrobex.drasator.plan.filter.functions.datetime.AddDayTimeDurationToDateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.AddDayTimeDurationToTime;
import com.selrobex.drasator.plan.filter.functions.datetime.AddDayTimeDurations;
import com.selrobex.drasator.plan.filter.functions.datetime.AddYearMonthDurationToDate;
import com.selrobex.drasator.plan.filter.functions.datetime.AddYearMonthDurationToDateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.AddYearMonthDurations;
import com.selrobex.drasator.plan.filter.functions.datetime.Date;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.Day;
import com.selrobex.drasator.plan.filter.functions.datetime.DayTimeDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.DivideDayTimeDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.DivideYearMonthDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.Hours;
import com.selrobex.drasator.plan.filter.functions.datetime.Minutes;
import com.selrobex.drasator.plan.filter.functions.datetime.Month;
import com.selrobex.drasator.plan.filter.functions.datetime.MultiplyDayTimeDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.MultiplyYearMonthDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.Now;
import com.selrobex.drasator.plan.filter.functions.datetime.Seconds;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDates;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDayTimeDurationFromDate;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDayTimeDurationFromDateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDayTimeDurationFromTime;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDayTimeDurations;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractTimes;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractYearMonthDurationFromDate;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractYearMonthDurationFromDateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractYearMonthDurations;
import com.selrobex.drasator.plan.filter.functions.datetime.TZ;
import com.selrobex.drasator.plan.filter.functions.datetime.Time;
import com.selrobex.drasator.plan.filter.functions.datetime.Timezone;
import com.selrobex.drasator.plan.filter.functions.datetime.Year;
import com.selrobex.drasator.plan.filter.functions.datetime.YearMonthDuration;
import com.selrobex.drasator.plan.filter.functions.hash.MD5;
import com.selrobex.drasator.plan.filter.functions.hash.SHA1;
import com.selrobex.drasator.plan.filter.functions.hash.SHA256;
import com.selrobex.drasator.plan.filter.functions.hash.SHA384;
import com.selrobex.drasator.plan.filter.functions.hash.SHA512;
import com.selrobex.drasator.plan.filter.functions.numeric.Abs;
import com.selrobex.drasator.plan.filter.functions.numeric.Add;
import com.selrobex.drasator.plan.filter.functions.numeric.Ceil;
import com.selrobex.drasator.plan.filter.functions.numeric.Cos;
import com.selrobex.drasator.plan.filter.functions.numeric.Cosec;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.selrobex.drasator.plan.filter.functions.numeric.Floor;
import com.selrobex.drasator.plan.filter.functions.numeric.IntegerDivide;
import com.selrobex.drasator.plan.filter.functions.numeric.Mod;
import com.selrobex.drasator.plan.filter.functions.numeric.Multiply;
import com.selrobex.drasator.plan.filter.functions.numeric.Pow;
import com.selrobex.drasator.plan.filter.functions.numeric.Rand;
import com.selrobex.drasator.plan.filter.functions.numeric.Round;
import com.selrobex.drasator.plan.filter.functions.numeric.RoundHalfToEven;
import com.selrobex.drasator.plan.filter.functions.numeric.Sec;
import com.selrobex.drasator.plan.filter.functions.numeric.Sin;
import com.selrobex.drasator.plan.filter.functions.numeric.Subtract;
import com.selrobex.drasator.plan.filter.functions.numeric.Tan;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryMinus;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryPlus;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Datatype;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Graph;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsBNode;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsIRI;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsLiteral;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsNumeric;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsResource;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Lang;
import com.selrobex.drasator.plan.filter.functions.rdfterm.STRUUID;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Str;
import com.selrobex.drasator.plan.filter.functions.rdfterm.StrDt;
import com.selrobex.drasator.plan.filter.functions.rdfterm.StrLang;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Subject;
import com.selrobex.drasator.plan.filter.functions.rdfterm.UUIDFunction;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.Contains;
import com.selrobex.drasator.plan.filter.functions.string.ContainsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.EncodeForURI;
import com.selrobex.drasator.plan.filter.functions.string.EndsWith;
import com.selrobex.drasator.plan.filter.functions.string.EqualsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.Escape;
import com.selrobex.drasator.plan.filter.functions.string.LangMatches;
import com.selrobex.drasator.plan.filter.functions.string.LowerCase;
import com.selrobex.drasator.plan.filter.functions.string.NormalizeSpace;
import com.selrobex.drasator.plan.filter.functions.string.Regex;
import com.selrobex.drasator.plan.filter.functions.string.Replace;
import com.selrobex.drasator.plan.filter.functions.string.StartsWith;
import com.selrobex.drasator.plan.filter.functions.string.StrAfter;
import com.selrobex.drasator.plan.filter.functions.string.StrBefore;
import com.selrobex.drasator.plan.filter.functions.string.StrLen;
import com.selrobex.drasator.plan.filter.functions.string.Substring;
import com.selrobex.drasator.plan.filter.functions.string.Translate;
import com.selrobex.drasator.plan.filter.functions.string.UpperCase;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Holds no state, so every method can be called from any context without setup; all results are
 * freshly built nodes or values derived from the arguments.
 */
public final class Expressions {

    /**
     * Throwing here means the class cannot be instantiated even through reflection; only the
     * static members are meant to be used.
     */
    private Expressions() {
        throw new AssertionError();
    }

    /**
     * @param theProvider the expression being searched.
     * @param theSearch the sub-expression to find.
     *
     * @return {@code true} iff the sub-expression is contained within the expression tree.
     */
    public static boolean contains(Expression theProvider, Expression theSearch) {
        // ExactPredicate matches by equals(), so a node counts only if it equals theSearch, not
        // merely if it has the same type.
        FindVisitor<?> aVisitor = new FindVisitor<>(new ExactPredicate(theSearch));

        // The visitor sees the whole tree, but FindVisitor stops testing nodes once it has a
        // match, so the first equal node in traversal order wins.
        theProvider.accept(aVisitor);

        // isFound() is false when no node matched, including the case where theSearch is not
        // present at all.
        return aVisitor.getExpression().isFound();
    }

    /**
     * @return the result of the first expression which matches the search.
     */
    public static <T extends Expression> FindResult<T> find(Expression theProvider, Predicate<Expression> theSearch) {
        // T is not checked against the matched node here; the caller must pair the predicate with
        // a matching T, for example is(Bound.class) with T = Bound, or reading the result may fail
        // with a ClassCastException.
        FindVisitor<T> aVisitor = new FindVisitor<>(theSearch);

        theProvider.accept(aVisitor);

        // When nothing matched, this is the visitor's initial FindResult built with a null
        // expression and a null parent.
        return aVisitor.getExpression();
    }

    /**
     * Return the set of variables in this expression
     */
    public static Set<Variable> variables(Expression theExpression) {
        // The expected size of 4 is only a sizing hint; the set grows as needed, and being a set,
        // a variable reached more than once is kept once as far as Variable's equality allows.
        final Set<Variable> aVars = Sets.newHashSetWithExpectedSize(4);

        // Only visit(Variable) is overridden, so every other node type gets the base visitor's
        // behaviour and contributes nothing to the set.
        theExpression.accept(new BaseExpressionVisitor() {
            @Override
            public void visit(Variable theProvider) {
                aVars.add(theProvider);
            }
        });

        return aVars;
    }

    /**
     * @param theNode the expression to check.
     * @param thePred the predicate to check.
     *
     * @return {@code true} iff the expression tree contains an expression matching the predicate.
     */
    public static boolean any(Expression theNode, Predicate<Expression> thePred) {
        // Same search as contains, but with any caller-supplied predicate instead of equality; the
        // raw FindVisitor type is used because only isFound() is read.
        FindVisitor aVisitor = new FindVisitor(thePred);
        theNode.accept(aVisitor);

        return aVisitor.getExpression().isFound();
    }

    /**
     * @param theProvider the expression to check.
     *
     * @return {@code true} iff the expression represents a {@link com.selrobex.drasator.plan.QueryTerm} and is constant.
     */
    public static boolean isConstant(Expression theProvider) {
        // The instanceof test runs first, so expressions that are not QueryTerms return false
        // instead of failing on the cast.
        return theProvider instanceof QueryTerm && ((QueryTerm) theProvider).isConstant();
    }

    /**
     * @param theProvider the expression to check.
     *
     * @return {@code true} iff the expression represents a {@link com.selrobex.drasator.plan.QueryTerm} and is variable.
     */
    public static boolean isVariable(Expression theProvider) {
        // Same guard as isConstant; a non-QueryTerm expression is never reported as a variable.
        return theProvider instanceof QueryTerm && ((QueryTerm) theProvider).isVariable();
    }

    /**
     * @param theClass the class to check.
     *
     * @return the predicate which tests for the given class type.
     */
    public static Predicate<Expression> is(Class<? extends Expression> theClass) {
        // The returned predicate uses Class.isInstance, so subclasses of theClass also match and a
        // null expression does not.
        return new IsPredicate(theClass);
    }

    /**
     * Returns an {@link Expression} representing a logical and between two other {@link Expression}s.
     */
    public static And and(Expression theLeft, Expression theRight) {
        return new And(theLeft, theRight);
    }

    /**
     * Returns an {@link Expression} representing a logical or between two other {@link Expression}s.
     */
    public static Or or(Expression theLeft, Expression theRight) {
        return new Or(theLeft, theRight);
    }

    /**
     * Logical NOT expression
     *
     * @param theExpr to inspect
     * @return not expression
     */
    public static Not not(Expression theExpr) {
        return new Not(theExpr);
    }

    /**
     * The list goes to Coalesce as given; the arguments keep the list's order.
     */
    public static Coalesce coalesce(List<Expression> theArgs) {
        return new Coalesce(theArgs);
    }

    public static Coalesce coalesce(Expression theArg, Expression... theOtherArgs) {
        // Sized for the first argument plus the varargs; theArg is added first, so coalesce(a, b,
        // c) yields the list [a, b, c] in call order.
        List<Expression> aArgs = Lists.newArrayListWithExpectedSize(1 + theOtherArgs.length);
        aArgs.add(theArg);
        aArgs.addAll(Arrays.asList(theOtherArgs));
        return new Coalesce(aArgs);
    }

    /**
     * The Primitive Function isResource.
     */
    public static Expression isResource(Expression theExpression) {
        return new IsResource(theExpression);
    }

    /**
     * The Primitive Function isBlank.
     */
    public static Expression isBNode(Expression theExpression) {
        return new IsBNode(theExpression);
    }

    /**
     * The Primitive Function isStatement.
     */
    public static Expression isStatement(Expression theExpression) {
        return new IsStatement(theExpression);
    }

    /**
     * The Primitive Function subject.
     */
    public static Expression subject(Expression theExpression) {
        return new Subject(theExpression);
    }

    /**
     * The Primitive Function predicate.
     */
    public static Expression predicate(Expression theExpression) {
        // Fully qualified because java.util.function.Predicate is imported under the same simple
        // name.
        return new com.selrobex.drasator.plan.filter.functions.rdfterm.Predicate(theExpression);
    }

    /**
     * The Primitive Function object.
     */
    public static Expression object(Expression theExpression) {
        // Fully qualified because the simple name Object would otherwise resolve to
        // java.lang.Object.
        return new com.selrobex.drasator.plan.filter.functions.rdfterm.Object(theExpression);
    }

    /**
     * The Primitive Function graph.
     */
    public static Expression graph(Expression theExpression) {
        return new Graph(theExpression);
    }

    /**
     * Capitalised because if is a Java keyword; the three arguments keep their positions as
     * condition, then branch and else branch.
     */
    public static Expression If(Expression theCondition, Expression theIfArg, Expression theElseArg) {
        return new If(theCondition, theIfArg, theElseArg);
    }

    public static GetStatement getStatement(QueryTerm subject, QueryTerm predicate, QueryTerm object, QueryTerm context) {
        // A null context selects the three-argument constructor, so callers can pass null when
        // there is no context term.
        if (context != null) {
            return new GetStatement(subject, predicate, object, context);
        }
        else {
            return new GetStatement(subject, predicate, object);
        }
    }

    public static Expression add(Expression theLeft, Expression theRight) {
        return new Add(theLeft, theRight);
    }

    public static Expression subtract(Expression theLeft, Expression theRight) {
        return new Subtract(theLeft, theRight);
    }

    public static Expression multiply(Expression theLeft, Expression theRight) {
        return new Multiply(theLeft, theRight);
    }

    public static Expression divide(Expression theLeft, Expression theRight) {
        return new Divide(theLeft, theRight);
    }

    public static Expression encodeForURI(Expression theArg) {
        return new EncodeForURI(theArg);
    }

    /**
     * Returns the concrete IntegerDivide type, unlike divide, which returns the Expression
     * interface.
     */
    public static IntegerDivide integerDivide(Expression theLeft, Expression theRight) {
        return new IntegerDivide(theLeft, theRight);
    }

    public static In in(Expression theExpr, List<Expression> theExprs) {
        return new In(theExpr, theExprs);
    }

    public static Mod mod(Expression theLeft, Expression theRight) {
        return new Mod(theLeft, theRight);
    }

    public static Pow power(Expression theLeft, Expression theRight) {
        return new Pow(theLeft, theRight);
    }

    public static UnaryPlus unaryPlus(Expression theArg) {
        return new UnaryPlus(theArg);
    }

    public static Expression unaryMinus(Expression theArg) {
        return new UnaryMinus(theArg);
    }

    public static Abs abs(Expression theArg) {
        return new Abs(theArg);
    }

    public static Ceil ceiling(Expression theArg) {
        return new Ceil(theArg);
    }

    public static Floor floor(Expression theArg) {
        return new Floor(theArg);
    }

    public static Round round(Expression theArg) {
        return new Round(theArg);
    }

    public static RoundHalfToEven roundHalfToEven(Expression theArg) {
        // Both roundHalfToEven overloads build the same node type from a list of one or two
        // arguments.
        return new RoundHalfToEven(Lists.newArrayList(theArg));
    }

    public static RoundHalfToEven roundHalfToEven(Expression theLeft, Expression theRight) {
        return new RoundHalfToEven(Lists.newArrayList(theLeft, theRight));
    }

    public static Sin sin(Expression theArg) {
        return new Sin(theArg);
    }

    public static Cos cos(Expression theArg) {
        return new Cos(theArg);
    }

    public static Tan tan(Expression theArg) {
        return new Tan(theArg);
    }

    public static Cosec cosec(Expression theArg) {
        return new Cosec(theArg);
    }

    public static Sec sec(Expression theArg) {
        return new Sec(theArg);
    }

    public static LowerCase lowerCase(Expression theArg) {
        return new LowerCase(theArg);
    }

    public static NormalizeSpace normalizeSpace(Expression theArg) {
        return new NormalizeSpace(theArg);
    }

    public static Replace replace(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
        // Equivalent to replace(List) called with a three-element list in the same order.
        return new Replace(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg));
    }

    public static Regex regex(List<Expression> theArgs) {
        return new Regex(theArgs);
    }

    public static Replace replace(List<Expression> theArgs) {
        return new Replace(theArgs);
    }

    public static Rand rand(List<Expression> theArgs) {
        return new Rand(theArgs);
    }

    public static Year year(Expression theFirstArg) {
        return new Year(Lists.newArrayList(theFirstArg));
    }

    public static Month month(Expression theFirstArg) {
        return new Month(Lists.newArrayList(theFirstArg));
    }

    public static Day day(Expression theFirstArg) {
        return new Day(Lists.newArrayList(theFirstArg));
    }

    /**
     * @param theExpr to inspect
     * @return sha1 hash of the literal string
     */
    public static SHA1 sha1(Expression theExpr) {
        return new SHA1(theExpr);
    }

    /**
     * @param theExpr to inspect
     * @return sha256 hash of the literal string
     */
    public static SHA256 sha256(Expression theExpr) {
        return new SHA256(theExpr);
    }

    /**
     * @param theExpr to inspect
     * @return sha384 hash of the literal string
     */
    public static SHA384 sha384(Expression theExpr) {
        return new SHA384(theExpr);
    }

    /**
     * @param theExpr to inspect
     * @return sha512 hash of the literal string
     */
    public static SHA512 sha512(Expression theExpr) {
        return new SHA512(theExpr);
    }

    public static Concat concat(List<Expression> theArgs) {
        return new Concat(theArgs);
    }

    public static StrLen stringLength(Expression theArg) {
        return new StrLen(theArg);
    }

    public static Substring substring(Expression theLeft, Expression theRight) {
        // Produces the same node as subStr with two arguments; both names build a Substring from a
        // two-element list.
        return new Substring(Lists.newArrayList(theLeft, theRight));
    }

    public static Substring substring(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
        return new Substring(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg));
    }

    public static Substring substring(List<Expression> theArgs) {
        return new Substring(theArgs);
    }

    public static Escape escape(Expression theExpr) {
        // The one-, two- and list-argument escape overloads all end in the list constructor; only
        // the argument count differs.
        return new Escape(Lists.newArrayList(theExpr));
    }

    public static Escape escape(Expression theFirstArg, Expression theSecondArg) {
        return new Escape(Lists.newArrayList(theFirstArg, theSecondArg));
    }

    public static Escape escape(List<Expression> theArgs) {
        return new Escape(theArgs);
    }

    public static StrAfter substringAfter(Expression theLeft, Expression theRight) {
        return new StrAfter(theLeft, theRight);
    }

    public static Str str(Expression theArg) {
        return new Str(theArg);
    }

    public static StrBefore substringBefore(Expression theLeft, Expression theRight) {
        return new StrBefore(theLeft, theRight);
    }

    public static StrDt strDt(Expression theLeft, Expression theRight) {
        return new StrDt(Lists.newArrayList(theLeft, theRight));
    }

    public static EndsWith strEnds(Expression theLeft, Expression theRight) {
        // strEnds and endsWith build the same EndsWith node from the same two operands.
        return new EndsWith(theLeft, theRight);
    }

    public static StrLang strLang(Expression theLeft, Expression theRight) {
        return new StrLang(Lists.newArrayList(theLeft, theRight));
    }

    public static StartsWith strStarts(Expression theLeft, Expression theRight) {
        // strStarts and startsWith build the same StartsWith node.
        return new StartsWith(theLeft, theRight);
    }

    public static UUIDFunction uuid() {
        return new UUIDFunction();
    }

    public static STRUUID strUUID() {
        return new STRUUID();
    }

    public static Substring subStr(Expression theLeft, Expression theRight) {
        return new Substring(Lists.newArrayList(theLeft, theRight));
    }

    public static Substring subStr(Expression theLeft, Expression theRight, Expression theOther) {
        return new Substring(Lists.newArrayList(theLeft, theRight, theOther));
    }

    public static Timezone timezone(Expression theArg) {
        return new Timezone(Lists.newArrayList(theArg));
    }

    public static TZ tz(Expression theArg) {
        return new TZ(Lists.newArrayList(theArg));
    }

    public static Datatype datatype(Expression theArg) {
        return new Datatype(theArg);
    }

    public static Now now() {
        return new Now();
    }

    public static MD5 md5(Expression theArg) {
        return new MD5(theArg);
    }

    public static Lang lang(Expression theArg) {
        return new Lang(theArg);
    }

    public static LangMatches langMatches(Expression theArg, Expression theOtherArg) {
        return new LangMatches(theArg, theOtherArg);
    }

    public static IsIRI isIRI(Expression theArg) {
        return new IsIRI(theArg);
    }

    public static IsNumeric isNumeric(Expression theArg) {
        return new IsNumeric(theArg);
    }

    public static IsLiteral isLiteral(Expression theArg) {
        return new IsLiteral(theArg);
    }

    public static IRIFunction iri(Expression theArg, Expression theOtherArg) {
        return new IRIFunction(theArg, theOtherArg);
    }

    public static Translate translate(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
        return new Translate(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg));
    }

    public static UpperCase upperCase(Expression theArg) {
        return new UpperCase(theArg);
    }

    public static Contains stringContains(Expression theLeft, Expression theRight) {
        return new Contains(theLeft, theRight);
    }

    public static ContainsIgnoreCase containsIgnoreCase(Expression theLeft, Expression theRight) {
        return new ContainsIgnoreCase(theLeft, theRight);
    }

    public static EndsWith endsWith(Expression theLeft, Expression theRight) {
        return new EndsWith(theLeft, theRight);
    }

    public static Regex matches(Expression theLeft, Expression theRight) {
        // Builds the same node as regex with a two-element list: the first argument is the text
        // and the second the pattern position.
        return new Regex(Lists.newArrayList(theLeft, theRight));
    }

    public static StartsWith startsWith(Expression theLeft, Expression theRight) {
        return new StartsWith(theLeft, theRight);
    }

    public static EqualsIgnoreCase stringEqualsIgnoreCase(Expression theLeft, Expression theRight) {
        return new EqualsIgnoreCase(theLeft, theRight);
    }

    public static Date date(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, Expression theFourthArg) {
        // date has a four-argument and a three-argument form; both pass their arguments to Date as
        // a list in call order.
        return new Date(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg));
    }

    public static Date date(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
        return new Date(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg));
    }

    public static DateTime dateTime(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, Expression theFourthArg,
                                    Expression theFifthArg, Expression theSixthArg) {
        // dateTime accepts six or seven arguments; the seventh, when present, is simply appended
        // to the list.
        return new DateTime(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg, theFifthArg, theSixthArg));
    }

    public static DateTime dateTime(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, Expression theFourthArg,
                                    Expression theFifthArg, Expression theSixthArg, Expression theSeventhArg) {
        return new DateTime(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg, theFifthArg, theSixthArg,
                                               theSeventhArg));
    }

    public static Time time(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, Expression theFourthArg) {
        // The four-argument time overload returns the concrete Time type, while the three-argument
        // one returns Expression, though both build Time.
        return new Time(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg));
    }

    public static Expression time(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
        return new Time(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg));
    }

    public static Expression hours(Expression theFirstArg) {
        return new Hours(Lists.newArrayList(theFirstArg));
    }

    public static Expression minutes(Expression theFirstArg) {
        return new Minutes(Lists.newArrayList(theFirstArg));
    }

    public static Expression seconds(Expression theFirstArg) {
        return new Seconds(Lists.newArrayList(theFirstArg));
    }

    public static Expression dayTimeDuration(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg,
                                             Expression theFourthArg, Expression theFifthArg) {
        // dayTimeDuration accepts five or four arguments and passes them as a list in order.
        return new DayTimeDuration(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg, theFifthArg));
    }

    public static Expression dayTimeDuration(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg,
                                             Expression theFourthArg) {
        return new DayTimeDuration(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg));
    }

    public static Expression yearMonthDuration(Expression theFirstArg, Expression theSecondArg) {
        // yearMonthDuration accepts two or three arguments and passes them as a list in order.
        return new YearMonthDuration(Lists.newArrayList(theFirstArg, theSecondArg));
    }

    public static Expression yearMonthDuration(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
        return new YearMonthDuration(Lists.newArrayList(theFirstArg, theSecondArg, theThirdArg));
    }

    public static Expression addDayTimeDurations(Expression theFirstArg, Expression theSecondArg) {
        return new AddDayTimeDurations(theFirstArg, theSecondArg);
    }

    public static Expression subtractDayTimeDurations(Expression theFirstArg, Expression theSecondArg) {
        return new SubtractDayTimeDurations(theFirstArg, theSecondArg);
    }

    public static Expression multiplyDayTimeDuration(Expression theFirstArg, Expression theSecondArg) {
        return new MultiplyDayTimeDuration(theFirstArg, theSecondArg);
    }

    public static Expression divideDayTimeDuration(Expression theFirstArg, Expression theSecondArg) {
        return new DivideDayTimeDuration(theFirstArg, theSecondArg);
    }

    public static Expression addYearMonthDurations(Expression theFirstArg, Expression theSecondArg) {
        return new AddYearMonthDurations(theFirstArg, theSecondArg);
    }

    public static Expression subtractYearMonthDurations(Expression theFirstArg, Expression theSecondArg) {
        return new SubtractYearMonthDurations(theFirstArg, theSecondArg);
    }

    public static Expression multiplyYearMonthDuration(Expression theFirstArg, Expression theSecondArg) {
        return new MultiplyYearMonthDuration(theFirstArg, theSecondArg);
    }

    public static Expression divideYearMonthDuration(Expression theFirstArg, Expression theSecondArg) {
        return new DivideYearMonthDuration(theFirstArg, theSecondArg);
    }

    public static Expression addDayTimeDurationToDate(Expression theFirstArg, Expression theSecondArg) {
        return new AddDayTimeDurationToDate(theFirstArg, theSecondArg);
    }

    public static Expression subtractDayTimeDurationFromDate(Expression theFirstArg, Expression theSecondArg) {
        return new SubtractDayTimeDurationFromDate(theFirstArg, theSecondArg);
    }

    public static Expression addDayTimeDurationToDateTime(Expression theFirstArg, Expression theSecondArg) {
        return new AddDayTimeDurationToDateTime(theFirstArg, theSecondArg);
    }

    public static Expression subtractDayTimeDurationFromDateTime(Expression theFirstArg, Expression theSecondArg) {
        return new SubtractDayTimeDurationFromDateTime(theFirstArg, theSecondArg);
    }

    public static Expression addDayTimeDurationToTime(Expression theFirstArg, Expression theSecondArg) {
        return new AddDayTimeDurationToTime(theFirstArg, theSecondArg);
    }

    public static Expression subtractDayTimeDurationFromTime(Expression theFirstArg, Expression theSecondArg) {
        return new SubtractDayTimeDurationFromTime(theFirstArg, theSecondArg);
    }

    public static Expression addYearMonthDurationToDate(Expression theFirstArg, Expression theSecondArg) {
        return new AddYearMonthDurationToDate(theFirstArg, theSecondArg);
    }

    public static Expression subtractYearMonthDurationFromDate(Expression theFirstArg, Expression theSecondArg) {
        return new SubtractYearMonthDurationFromDate(theFirstArg, theSecondArg);
    }

    public static Expression addYearMonthDurationToDateTime(Expression theFirstArg, Expression theSecondArg) {
        return new AddYearMonthDurationToDateTime(theFirstArg, theSecondArg);
    }

    public static Expression subtractYearMonthDurationFromDateTime(Expression theFirstArg, Expression theSecondArg) {
        return new SubtractYearMonthDurationFromDateTime(theFirstArg, theSecondArg);
    }

    public static Expression subtractDates(Expression theFirstArg, Expression theSecondArg) {
        return new SubtractDates(theFirstArg, theSecondArg);
    }

    public static Expression subtractTimes(Expression theFirstArg, Expression theSecondArg) {
        return new SubtractTimes(theFirstArg, theSecondArg);
    }

    /**
     * Used by compare to decide whether either operand can get a literal-specific comparator.
     */
    private static boolean isConstantLiteral(Expression theExpr) {
        return theExpr instanceof Constant && ((Constant) theExpr).isLiteral();
    }

    /**
     * Callers pass a constant that already passed isConstantLiteral, which is what makes the cast
     * of its value to Literal below hold; the constant always ends up as the first operand of the
     * resulting Compare.
     */
    private static Compare compareWithLiteral(Compare.Op theOp, Constant theConstantProvider, Expression theArg) {
        Literal theConstant = (Literal) theConstantProvider.getValue().value();

        // The factory returns a comparator tailored to the constant's literal, or null when it has
        // none for it.
        ConstantToLiteralComparator aTypeComparator = ConstantToLiteralComparatorFactory.create(theConstant);
        if (aTypeComparator != null) {
            return new CompareWithConstantLiteral(theOp, theConstantProvider, theArg, aTypeComparator);
        }
        else {
            // With no specialised comparator, the general DefaultCompare is used, still with the
            // constant on the left.
            return new DefaultCompare(theOp, theConstantProvider, theArg);
        }
    }

    public static Compare eq(Expression theLeft, Expression theRight) {
        // The default predicate treats no variable as a resource, so with this overload only
        // constant resources can enable the FastCompare path in neq.
        return eq(theLeft, theRight, theVar -> false);
    }

    public static Compare eq(Expression theLeft, Expression theRight, Predicate<Variable> theIsResource) {
        // neq is the shared dispatcher for both equality operators despite its name; it receives
        // the operator explicitly.
        return neq(Compare.Op.EQ, theLeft, theRight, theIsResource);
    }

    public static Compare ne(Expression theLeft, Expression theRight) {
        // Same default as the two-argument eq: no variable is assumed to be a resource.
        return neq(Compare.Op.NE, theLeft, theRight, theVar -> false);
    }

    public static Compare ne(Expression theLeft, Expression theRight, Predicate<Variable> theIsResource) {
        return neq(Compare.Op.NE, theLeft, theRight, theIsResource);
    }

    public static boolean isResource(Expression theExpr, Predicate<Variable> theIsResource) {
        // A Constant answers for itself, a Variable is judged by the caller's predicate, and any
        // other expression is never a resource.
        return theExpr instanceof Constant ? ((Constant) theExpr).isResource() : theExpr instanceof Variable && theIsResource.test((Variable) theExpr);
    }

    /**
     * Chooses the comparison for EQ or NE. For example, eq(?x, c) where both implement
     * ProvidesLong and c is a resource constant yields FastCompare. eq(?x, ?y) with the default
     * predicate yields SemiFastCompare(EQ, ?x, ?y). A pair with no Variable and no resource falls
     * through to compare.
     */
    public static Compare neq(Compare.Op theOp, Expression theLeft, Expression theRight, Predicate<Variable> theIsResource) {
        // Both operands must provide longs before any long-based comparison is considered;
        // otherwise the general compare path is used.
        if (theLeft instanceof ProvidesLong && theRight instanceof ProvidesLong) {
            // If either side is known to be a resource, both sides are compared purely by their
            // long values.
            if (isResource(theLeft, theIsResource) || isResource(theRight, theIsResource)) {
                return FastCompare.of(theOp, (ProvidesLong) theLeft, (ProvidesLong) theRight);
            }

            // we know we can compare one side safely, which is the non-variable term (if present).
            if (theLeft instanceof Variable) {
                // The variable operand is passed first and the other side supplies the long; when
                // both sides are variables, the left one takes the variable position.
                return SemiFastCompare.of(theOp, theLeft, (ProvidesLong) theRight);
            }

            if (theRight instanceof Variable) {
                return SemiFastCompare.of(theOp, theRight, (ProvidesLong) theLeft);
            }
        }

        // Reached when an operand lacks ProvidesLong, or when both provide longs but neither is a
        // resource nor a Variable.
        return compare(theOp, theLeft, theRight);
    }

    /**
     * The left side is tested first, so when both operands are constant literals the left one gets
     * the specialised comparator.
     */
    private static Compare compare(Compare.Op theOp, Expression theLeft, Expression theRight) {
        if (isConstantLiteral(theLeft)) {
            return compareWithLiteral(theOp, (Constant) theLeft, theRight);
        }
        else if (isConstantLiteral(theRight)) {
            // The operands are swapped so the constant literal comes first, and the operator goes
            // through invert() to account for the swapped order.
            return compareWithLiteral(theOp.invert(), (Constant) theRight, theLeft);
        }
        else {
            // Neither side is a constant literal, so operands keep their order under the general
            // comparison.
            return new DefaultCompare(theOp, theLeft, theRight);
        }
    }

    public static Compare gt(Expression theLeft, Expression theRight) {
        // The ordering comparisons skip neq's ProvidesLong shortcut and always go through compare.
        return compare(Compare.Op.GT, theLeft, theRight);
    }

    public static Compare gte(Expression theLeft, Expression theRight) {
        return compare(Compare.Op.GTE, theLeft, theRight);
    }

    public static Compare lt(Expression theLeft, Expression theRight) {
        return compare(Compare.Op.LT, theLeft, theRight);
    }

    public static Compare lte(Expression theLeft, Expression theRight) {
        return compare(Compare.Op.LTE, theLeft, theRight);
    }

    public static SameTerm sameTerm(Expression theLeft, Expression theRight) {
        return new SameTerm(theLeft, theRight);
    }

    /**
     * @return a new constant which represents the given value.
     */
    public static Constant constant(Value theValue) {
        // Wraps the value with no dictionary index; see the two-argument overload for one that
        // carries an index.
        return new ConstantImpl(theValue);
    }

    /**
     * @return a new constant which represents the given value.
     */
    public static Constant constant(ValueOrError theValue) {
        // Only the value inside the ValueOrError is kept; the wrapper itself is not stored.
        return new ConstantImpl(theValue.value());
    }

    /**
     * @return a new constant which represents the given value, identified by a mapping in the dictionary.
     */
    public static Constant constant(Value theValue, long theIndex) {
        // theIndex is the value's id in the mapping dictionary, stored alongside the value itself.
        return new ConstantImpl(theValue, theIndex);
    }

    /**
     * @return a new constant whose value is lazily retrieved from the dictionary.
     */
    public static Constant constant(long theIndex, MappingDictionary theDictionary) {
        // Only the index and dictionary are stored; the value is looked up from the dictionary
        // later rather than at construction.
        return new LazyValueConstant(theIndex, theDictionary);
    }

    /**
     * @return a new literal with the given string value.
     */
    public static Constant constant(String theValue) {
        // The string becomes a plain literal through Values.literal.
        return new ConstantImpl(Values.literal(theValue));
    }

    public static Variable variable(int theName) {
        // The positive-name check runs only when assertions are enabled; without them, zero or
        // negative names are accepted.
        assert theName > 0;
        return new Variable(theName);
    }

    public static Bound bound(Expression theVariable) {
        return new Bound(theVariable);
    }

    public static Expression replaceVars(Expression theCondition, Map<Integer, QueryTerm> theRename) {
        // An empty map returns the very same expression, skipping the replacer entirely.
        if (theRename.isEmpty()) {
            return theCondition;
        }

        // The replacer's result is returned, which may be a different object from theCondition;
        // callers should use the return value.
        return PlanNodeVarReplacer.create().vars(theRename).substitute().transformExpression(theCondition);
    }

    /**
     * @return a constant {@code TRUE} expression.
     */
    public static Constant True() {
        // Each call builds a new ConstantImpl holding the boolean value; callers get a fresh node,
        // not a shared one.
        return constant(ValueOrError.Boolean.True);
    }

    /**
     * @return a constant {@code FALSE} expression.
     */
    public static Constant False() {
        return constant(ValueOrError.Boolean.False);
    }

    public static Constant False(MappingDictionary mappings) {
        // add is called on every use and its returned long becomes the constant's index, so the
        // mapping must exist in the dictionary before the constant is built.
        return constant(BooleanLiteral.FALSE, mappings.add(BooleanLiteral.FALSE));
    }

    public static Constant True(MappingDictionary mappings) {
        // Same as False(MappingDictionary) for the TRUE literal: the dictionary is updated first
        // and its id attached.
        return constant(BooleanLiteral.TRUE, mappings.add(BooleanLiteral.TRUE));
    }

    /**
     * @return the asterisk expression.
     */
    public static Expression asterisk() {
        // A new node is created each time; isWildcard tests the class, so any instance counts as
        // the wildcard.
        return new AsteriskProvider();
    }

    /**
     * @param theProvider the expression to check.
     *
     * @return {@code true} iff the expression is an asterisk expression.
     */
    public static boolean isWildcard(Expression theProvider) {
        return theProvider instanceof AsteriskProvider;
    }

    /**
     * @return a type error.
     */
    public static Expression typeError() {
        // Returns a fresh ErrorExpression, the form that isTypeError recognises.
        return new ErrorExpression();
    }

    public static Expression evaluationError(String theMessage) {
        // The exception is built by a supplier, so the IllegalStateException is created only when
        // ExceptionExpression calls it, not here.
        return new ExceptionExpression(() -> new IllegalStateException(theMessage));
    }

    /**
     * @param theExpr the expression to check.
     *
     * @return {@code true} iff the expression is a type error.
     */
    public static boolean isTypeError(Expression theExpr) {
        // Tests only for ErrorExpression; the node made by evaluationError is an
        // ExceptionExpression and is checked by this class alone.
        return theExpr instanceof ErrorExpression;
    }

    /**
     * A provider which represents the {@code *} in a function expression.
     */
    private static final class AsteriskProvider extends AbstractExpression {
        /**
         * Private, so instances come only from asterisk().
         */
        private AsteriskProvider() {
            super();
        }

        @Override
        public String toString() {
            return "*";
        }

        /**
         * accept makes no calls on the visitor at all, since there are no child expressions to
         * traverse.
         */
        @Override
        public void accept(ExpressionVisitor theVisitor) {
            // noop since no children
        }

        @Override
        public ValueOrError evaluate(ValueSolution theSolution) {
            // Evaluates to TRUE for every solution; the solution is not read.
            return ValueOrError.Boolean.True;
        }

        @Override
        public void replaceArg(Expression theOldChild, Expression theNewChild) {
            // There are no arguments to replace, so any replacement request is rejected.
            throw new UnsupportedOperationException();
        }

        @Override
        public Expression copy() {
            // Returning this instead of a new instance is possible because the class declares no
            // fields of its own.
            return this;
        }
    }

    /**
     * Wrapping in Root gives the top expression a parent; the result is read back from Root after
     * the visit, so if the visitor swapped out the top expression, the replacement is what comes
     * back.
     */
    public static Expression apply(Expression theExpression, ExpressionVisitor theVisitor) {
        Root aRoot = new Root(theExpression);
        aRoot.accept(theVisitor);
        return aRoot.getArg();
    }

    /**
     * @return an existence check on the given node.
     */
    public static Exists exists(PlanNode theNode) {
        // The node keeps a reference to the given plan node; no copy is made here.
        return new Exists(theNode);
    }

    /**
     * Registers all {@link java.lang.AutoCloseable}s within the given expression with the given closer so their resources
     * can be cleaned up.
     *
     * @param theRoot the expression to check.
     * @param theAutoCloser the closer to register with.
     */
    public static void registerCloseables(Expression theRoot, AutoCloser theAutoCloser) {
        // Each AutoCloseable node reached by the traversal is registered once per visit, in
        // traversal order; nodes are not closed here, only handed to the closer.
        theRoot.accept(new BaseExpressionVisitor() {
            @Override
            protected void defaultVisit(Expression theExpr) {
                if (theExpr instanceof AutoCloseable) {
                    theAutoCloser.register((AutoCloseable) theExpr);
                }
            }
        });
    }

    /**
     * Checks to see if an {@link com.selrobex.drasator.plan.filter.Expression} is of a certain type.
     */
    private static class IsPredicate implements Predicate<Expression> {
        /**
         * The class against which each tested expression is checked.
         */
        private final Class<? extends Expression> mType;

        private IsPredicate(Class<? extends Expression> theType) {
            mType = theType;
        }

        @Override
        public boolean test(Expression theExpression) {
            // isInstance is true for subclasses of mType and false for null.
            return mType.isInstance(theExpression);
        }
    }

    /**
     * Predicate which only tests for equality, as opposed to subsumption.
     */
    private static class ExactPredicate implements Predicate<Expression> {
        /**
         * The expression every tested node is compared against.
         */
        private final Expression mProvider;

        private ExactPredicate(Expression theProvider) {
            mProvider = theProvider;
        }

        @Override
        public boolean test(Expression theExpression) {
            // Relies on the equals implementation of the searched-for expression, with that
            // expression as the receiver.
            return mProvider.equals(theExpression);
        }
    }

    /**
     * Find the first occurrence of an expression matching the predicate.
     */
    private static class FindVisitor<T extends Expression> extends ParentAwareExpressionVisitor {
        /**
         * The search predicate.
         */
        private final Predicate<Expression> mProvider;

        /**
         * The currently matched expression, and its parent, if any.
         */
        private FindResult<T> mExpr = new FindResult<>(null, null);

        /**
         * The predicate is fixed for the visitor's lifetime; a new FindVisitor is needed for each
         * search.
         */
        FindVisitor(Predicate<Expression> theExpression) {
            mProvider = theExpression;
        }

        public FindResult<T> getExpression() {
            return mExpr;
        }

        @Override
        protected void defaultVisit(Expression theProvider) {
            // Once a match is stored, later nodes are not tested, so the result is the first match
            // in traversal order; the traversal itself still runs to the end.
            if ((!mExpr.isFound()) && (mProvider.test(theProvider))) {
                // getParent() is captured at the moment of the match, so the result records where
                // in the tree the node sits.
                mExpr = new FindResult<T>(theProvider, getParent());
            }
        }
    }

    public static boolean containsExists(Expression theExpression) {
        // MutableBoolean starts out false, which is the answer when the tree has no Exists node.
        MutableBoolean result = new MutableBoolean();

        // The visitor is bound to result, so setAndCancel writes the answer straight into it.
        theExpression.accept(new CancellableExpressionVisitor<Boolean>(result) {
            @Override
            public void visit(Exists theExpr) {
                // Cancelling stops the traversal at the first Exists, since one is enough to
                // decide the answer.
                setAndCancel(true);
            }
        });

        // Reads the flag after the traversal has finished or been cancelled.
        return result.getValue();
    }
}
