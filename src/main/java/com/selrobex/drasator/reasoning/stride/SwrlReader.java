/*
 * Turns RDF statements that describe SWRL rules into Rule objects built from query-plan nodes.
 * readRules first indexes every statement by subject and records each subject's rdf:type in
 * instance maps, which the lookup helpers then read. For each swrl:Imp subject, the head atoms
 * become scans, and the body atoms become a scope of scans wrapped in FILTER or BIND nodes for
 * built-in atoms. Argument nodes typed swrl:Variable become numbered variables, shared across
 * every rule read in one readRules call.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.base.Objects2;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.drasator.stark.Graphs;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.RDFLists;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.SWRL;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Multimap;

public class SwrlReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwrlReader.class);

    /**
     * Placeholder argument used only to build the template expressions below;
     * getFunctionDefinition replaces the arguments of a copy before use.
     */
    private static final Variable VAR = Expressions.variable(1);

    /**
     * Maps swrlb comparison IRIs to template expressions; booleanNot is the only unary template.
     */
    private static final Map<String, Expression> COMPARISON_FUNCTIONS = ImmutableMap.<String, Expression>builder()
            .put("http://www.w3.org/2003/11/swrlb#equal", Expressions.eq(VAR, VAR))
            .put("http://www.w3.org/2003/11/swrlb#notEqual", Expressions.ne(VAR, VAR))
            .put("http://www.w3.org/2003/11/swrlb#lessThan", Expressions.lt(VAR, VAR))
            .put("http://www.w3.org/2003/11/swrlb#lessThanOrEqual", Expressions.lte(VAR, VAR))
            .put("http://www.w3.org/2003/11/swrlb#greaterThan", Expressions.gt(VAR, VAR))
            .put("http://www.w3.org/2003/11/swrlb#greaterThanOrEqual", Expressions.gte(VAR, VAR))
            .put("http://www.w3.org/2003/11/swrlb#booleanNot", Expressions.not(VAR))
            .build();

    /**
     * Builtins whose result is a boolean test, so readBuiltinAtom treats all of their arguments as
     * inputs instead of taking the first as a result term.
     */
    public static Set<String> BOOLEAN_FUNCTIONS = ImmutableSet.<String>builder()
        .addAll(COMPARISON_FUNCTIONS.keySet())
        .add("http://www.w3.org/2003/11/swrlb#stringEqualIgnoreCase")
        .add("http://www.w3.org/2003/11/swrlb#contains")
        .add("http://www.w3.org/2003/11/swrlb#containsIgnoreCase")
        .add("http://www.w3.org/2003/11/swrlb#startsWith")
        .add("http://www.w3.org/2003/11/swrlb#endsWith")
        .add("http://www.w3.org/2003/11/swrlb#matches")
        .build();
    
    private final FunctionRegistry functionRegistry;

    /**
     * Holds every input statement grouped by subject; both property lookups and RDF list reading
     * go through it.
     */
    private final Multimap<Resource, Statement> stmtsBySubject = HashMultimap.create();
    /**
     * Holds one type per subject; with several rdf:type statements for a subject, the last one
     * iterated overwrites the others.
     */
    private final Map<Resource, Resource> subjectTypes = Maps.newHashMap();
    /**
     * Maps SWRL variable nodes to variables numbered in first-seen order; it is cleared per
     * readRules call, not per rule, so numbering continues across the rules of one call.
     */
    private final Map<Value, Variable> variables = Maps.newHashMap();

    public SwrlReader() {
        this(FunctionRegistry.Instance);
    }

    public SwrlReader(final FunctionRegistry theFunctionRegistry) {
        functionRegistry = theFunctionRegistry;
    }

    /**
     * Returns the rules found in the statements; a rule that fails to read is logged and left out,
     * and the rest are still returned.
     */
    public List<Rule> readRules(final Collection<Statement> statements) {
        // State from an earlier call is dropped so that its statements and variables cannot leak
        // into this read.
        variables.clear();
        stmtsBySubject.clear();
        subjectTypes.clear();

        final List<Rule> rules = Lists.newArrayList();

        for (Statement stmt : statements) {
            stmtsBySubject.put(stmt.subject(), stmt);

            if (stmt.predicate().equals(RDF.TYPE)) {
                // This runs outside the per-rule try block, so a failure here is not caught by the
                // per-rule logging below.
                subjectTypes.put(stmt.subject(), assertType(stmt.object(), RDF.TYPE, Resource.class));
            }
        }
        
        for (Map.Entry<Resource, Resource> entry : subjectTypes.entrySet()) {
            // Only swrl:Imp subjects start a rule; atoms, variables and lists are reached from the
            // rule through property lookups.
            if (!entry.getValue().equals(SWRL.Imp)) {
                continue;
            }
            
            final Resource ruleRes = entry.getKey();
            
            try {
                final Resource headRes = object(ruleRes, SWRL.head, Resource.class);
                final List<Value> headAtoms = RDFLists.fromStatements(headRes, stmtsBySubject.values());
                // Head atoms are read only as scans; any non-scan atom in the head yields null and
                // is dropped.
                final List<ScanNode> headScans = readScanAtoms(headAtoms);

                final Resource bodyRes = object(ruleRes, SWRL.body, Resource.class);
                final List<Value> bodyAtoms = RDFLists.fromStatements(bodyRes, stmtsBySubject.values());
                PlanNode body = readAtoms(bodyAtoms);

                // Rule.create returns a collection, so one SWRL rule may add several rules.
                rules.addAll(Rule.create(headScans, body));
            } catch (Exception e) {
                LOGGER.warn("Invalid SWRL rule: " + ruleRes, e);
            }
        }

        return rules;
    }

    /**
     * Example: a body of ClassAtom(Person, ?x) followed by BuiltinAtom(greaterThan, ?a, 18) gives
     * a scope over the one scan, wrapped in FILTER(gt(?a, 18)).
     */
    private PlanNode readAtoms(final List<Value> list) {
        // first read all regular scan atoms
        final List<ScanNode> scans = readScanAtoms(list);
        // establish the scope based on scan atoms
        PlanNode result = PlanNodes.scopeOf(scans);

        // now read built-in atoms and wrap the result with appropriate FILTER/BIND nodes
        for (Value atom : list) {
            // Every atom goes through readBuiltinAtom; scan atoms come back unchanged, and
            // built-ins wrap in list order, so the last built-in ends up outermost.
            result = readBuiltinAtom(Objects2.castTo(atom, Resource.class, "SWRL atom should be an IRI or a bnode"), result);
        }

        return result;
    }

    private List<ScanNode> readScanAtoms(List<Value> list) {
        return list.stream()
                .map(this::readScanAtom)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * A node with no rdf:type gives a null type here, and the equals call then throws; readRules
     * logs that as an invalid rule.
     */
    private ScanNode readScanAtom(Value node) {
        final Value type = subjectTypes.get(node);
        if (type.equals(SWRL.ClassAtom)) {
            IRI cls = object(node, SWRL.classPredicate, IRI.class);
            QueryTerm arg = readArgument(node, SWRL.argument1, Resource.class);
            return Rules.scan(arg, RDF.TYPE, cls);
        } else if (type.equals(SWRL.IndividualPropertyAtom)) {
            IRI pred = object(node, SWRL.propertyPredicate, IRI.class);
            QueryTerm arg1 = readArgument(node, SWRL.argument1, Resource.class);
            QueryTerm arg2 = readArgument(node, SWRL.argument2, Resource.class);
            return Rules.scan(arg1, pred, arg2);
        } else if (type.equals(SWRL.DatavaluedPropertyAtom)) {
            IRI pred = object(node, SWRL.propertyPredicate, IRI.class);
            QueryTerm arg1 = readArgument(node, SWRL.argument1, Resource.class);
            // A constant object of a data-valued atom must be a Literal, while the subject must be
            // a Resource.
            QueryTerm arg2 = readArgument(node, SWRL.argument2, Literal.class);
            return Rules.scan(arg1, pred, arg2);
        }

        // Null marks atoms that are not scans; readScanAtoms filters them out.
        return null;
    }

    /**
     * Returns planNode wrapped in one FILTER or BIND node for a built-in atom, or planNode
     * unchanged for any other atom type.
     */
    private PlanNode readBuiltinAtom(Resource node, PlanNode planNode) {
        final Value type = subjectTypes.get(node);
        if (type.equals(SWRL.DifferentIndividualsAtom)) {
            QueryTerm arg1 = readArgument(node, SWRL.argument1, Resource.class);
            QueryTerm arg2 = readArgument(node, SWRL.argument2, Resource.class);
            return PlanNodes.filter(Expressions.ne(arg1, arg2), planNode);
        } else if (type.equals(SWRL.SameIndividualAtom)) {
            QueryTerm arg1 = readArgument(node, SWRL.argument1, Resource.class);
            QueryTerm arg2 = readArgument(node, SWRL.argument2, Resource.class);
            return PlanNodes.filter(Expressions.eq(arg1, arg2), planNode);
        } else if (type.equals(SWRL.DataRangeAtom)) {
            // A data-range atom becomes a test that the argument's datatype equals the declared
            // datatype IRI.
            IRI datatype = object(node, SWRL.dataRange, IRI.class);
            QueryTerm arg1 = readArgument(node, SWRL.argument1, Resource.class);
            return PlanNodes.filter(Expressions.eq(
                    Expressions.datatype(arg1),
                    Expressions.constant(datatype)), planNode);
        } else if (type.equals(SWRL.BuiltinAtom)) {
            String functionName = object(node, SWRL.builtin, IRI.class).toString();

            Function<List<Expression>, Expression> functionDefn = getFunctionDefinition(functionName);

            if (functionDefn == null) {
                throw new IllegalArgumentException("Unrecognized function: " + functionName);
            }
            
            Resource argsList = object(node, SWRL.arguments, Resource.class);
            Iterator<Value> values = RDFLists.fromStatements(argsList, stmtsBySubject.values()).iterator();
            final List<Expression> args = Lists.newArrayList();

            // some builtins evaluate to values (i.e. they work as "functions"), and some evaluate to boolean
            // (i.e. they work as "predicates")
            QueryTerm bindVar = null;
            // For value-producing builtins, the first list element is the result term. Example:
            // swrlb:add(?z, ?x, 1) gives bindVar ?z and args [?x, 1]. By contrast,
            // swrlb:lessThan(?x, 5) keeps both as args.
            if (!BOOLEAN_FUNCTIONS.contains(functionName) && values.hasNext()) {
                bindVar = readArgument(values.next());
            }
            
            while (values.hasNext()) {
                args.add(readArgument(values.next()));
            }
            
            final Expression function = functionDefn.apply(args);

            // A constant result term becomes an equality test. Example: add(10, ?x, 1) gives
            // FILTER(10 = add(?x, 1)). An empty argument list leaves bindVar null, so the function
            // with no args becomes a filter.
            return bindVar == null
                   ? PlanNodes.filter(function, planNode)
                   : (bindVar.isVariable()
                      ? PlanNodes.bind().bindTo(bindVar.getName(), function).arg(planNode).build()
                      : PlanNodes.filter(Expressions.eq(bindVar, function), planNode));
        }
        
        return planNode;
    }

    /**
     * Only constants are type-checked; variables pass whatever they may later bind to.
     */
    private <T extends Value> QueryTerm readArgument(Value node, IRI pred, Class<T> expectedType) {
        Value argValue = object(node, pred);
        QueryTerm term = readArgument(argValue);
        if (term.isConstant()) {
            assertType(term.getValue().value(), pred, expectedType);
        }
        return term;
    }

    /**
     * Anything not typed swrl:Variable, including IRIs, literals and untyped bnodes, becomes a
     * constant of the node itself.
     */
    private QueryTerm readArgument(Value node) {
        Value type = subjectTypes.get(node);
        
        if (SWRL.Variable.equals(type)) {
            return newVar(node);
        } else {
            return Expressions.constant(node);
        }
    }

    /**
     * The same node always returns the same Variable; new ones take size + 1, so the first three
     * distinct nodes get 1, 2 and 3.
     */
    private Variable newVar(Value node) {
        return variables.computeIfAbsent(node, n -> Expressions.variable(1 + variables.size()));
    }

    /**
     * Builds the message from the expected class, the actual class, the predicate's local name and
     * the value.
     */
    private <T extends Value> T assertType(Value value, IRI pred, Class<T> cls) {
        String msg = "Excepting a %s but found %s for swrl:%s: %s";
        return Objects2.castTo(value, cls,
                String.format(msg, cls.getSimpleName(), value.getClass().getSimpleName(), pred.localName(), value));
    }

    private <T extends Value> T object(Value subj, IRI pred, Class<T> cls) {
        Value value = object(subj, pred);
        return assertType(value, pred, cls);
    }

    /**
     * With several values any one is taken; with none, an IllegalArgumentException names the
     * subject and the predicate.
     */
    private Value object(Value subj, IRI pred) {
        return objects(subj, pred)
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Subject " + subj + " is missing property " + pred));
    }

    /**
     * Only statements indexed under this subject are searched, and the subject must be a Resource.
     */
    private Stream<Value> objects(Value subj, IRI pred) {
        Resource res = Objects2.castTo(subj, Resource.class, "Expecting a resource but found %s: %s", subj.getClass(), subj);

        return Graphs.matching(stmtsBySubject.get(res), StatementPattern.sp(res, pred)).map(Statement::object);
    }

    /**
     * Registry definitions take precedence over the comparison templates; an IRI found in neither
     * throws here. A registry definition is given a supplier that makes each needed variable from
     * a fresh blank node, so it gets the next number in sequence.
     */
    private Function<List<Expression>, Expression> getFunctionDefinition(String functionName) {
        final FunctionDefinition functionDefn = functionRegistry.get(functionName.toString());
        if (functionDefn != null) {
            return (args) -> functionDefn.getExpression(args, () -> newVar(Values.bnode()));
        }

        final Expression swrlBuiltin = COMPARISON_FUNCTIONS.get(functionName);
        if (swrlBuiltin != null) {
            return (args) -> {
                // The static template is copied so that setArgs never changes the shared instance
                // used by later calls.
                Expression expr = swrlBuiltin.copy();
                expr.setArgs(args);
                return expr;
            };
        }

        throw new IllegalArgumentException("Unrecognized function: " + functionName);
    }
}
