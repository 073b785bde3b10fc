/*
 * Assembles materialization metadata from the projected scans of a mapping and a set of BIND
 * expressions, given which plan variables are read straight from source paths. Each BIND is
 * expanded through other BINDs down to the source-bound variables it uses, which gives every
 * variable a set of source path names. Those sets feed the class and relationship entries. Each
 * scan then contributes a triples map keyed by its subject term, a mapping per term and a
 * predicate-object mapping per predicate/object pair. All three live in instance caches that
 * persist between calls.
 */
package com.selrobex.drasator.virtual.vega.materialization;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.StrDt;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.impl.AbstractLiteral;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.SetMultimap;

public abstract class AbstractMetadataMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMetadataMapper.class);
    protected final Sms2Mapping mSms2Mapping;
    /**
     * Maps each plan variable id to its BIND expression. Both path-name collection and prettifying
     * use it to expand a variable into its definition.
     */
    protected final Map<Integer, Expression> mConvertedBinds;

    /**
     * Caches keyed by query terms, so they depend on QueryTerm equality and hashing. They are
     * never cleared here, so a second call to getMaterializationMetadata reuses entries built
     * during the first and re-adds the earlier triples maps.
     */
    protected final Map<QueryTerm, MaterializationMetadata.TriplesMap> mTriplesMapBySubject = new HashMap<>();

    protected final Map<QueryTerm, MaterializationMetadata.Mapping> mMappingsByQueryTerm = new HashMap<>();

    protected final Map<Pair<QueryTerm, QueryTerm>, MaterializationMetadata.PredicateObjectMapping> mPoms = new HashMap<>();

    protected final PlanVarInfo mPlanVarInfo;

    protected AbstractMetadataMapper(Sms2Mapping sms2Mapping, List<Pair<Integer, Expression>> convertedBinds) {
        mSms2Mapping = sms2Mapping;
        mConvertedBinds = convertedBinds.stream().collect(Pair.toMap());
        mPlanVarInfo = mSms2Mapping.getVarInfo().build();
    }

    /**
     * The pathNameByVar parameter maps a plan variable id to the source path it is read from.
     * Every such path is registered as a source, and each variable starts with its own path as its
     * mapped set.
     */
    protected MaterializationMetadata getMaterializationMetadata(Map<Integer, String> pathNameByVar) {
        MaterializationMetadata mm = new MaterializationMetadata();
        pathNameByVar.values().forEach(mm::addSourcePathName);

        SetMultimap<Integer, String> mappedPathNames = HashMultimap.create();
        pathNameByVar.forEach(mappedPathNames::put);

        // Adds to each BIND variable the paths reachable through its expression. For example, a
        // BIND ?full = concat(?first, ?last), with first and last read from paths A and B, maps
        // full to {A, B}.
        for (Map.Entry<Integer, Expression> bind : mConvertedBinds.entrySet()) {
            Set<String> columns = getBindPathNames(bind.getValue(), pathNameByVar, mPlanVarInfo);
            mappedPathNames.putAll(bind.getKey(), columns);
        }

        SetMultimap<IRI, Integer> classVars = HashMultimap.create();
        // Only rdf:type scans qualify here: a variable subject defined by a BIND and a constant,
        // non-error IRI class. Each class is then linked to the path names of its subject
        // variable.
        mSms2Mapping.getProjScans().stream()
                // constant pred is rdf:type
                .filter(scan -> scan.getSubject().isVariable()
                        && scan.getPredicate().isConstant()
                        && scan.getObject().isConstant()
                        && !scan.getPredicate().getValue().isError()
                        && !scan.getObject().getValue().isError()
                        && scan.getObject().getValue().value() instanceof IRI
                        && scan.getPredicate().getValue().value().equals(RDF.TYPE)
                        && (mConvertedBinds.containsKey(scan.getSubject().getName())))
                .forEach(scan -> classVars.put((IRI) scan.getObject().getValue().value(), scan.getSubject().getName()));

        classVars.entries().forEach(e -> mm.putClassPathNameSet(e.getKey(), mappedPathNames.get(e.getValue())));
        // Constant subjects or objects carry no path names, so they contribute an empty set to a
        // relationship.
        Function<QueryTerm, Set<String>> pathNamesForQt = qt -> qt.isVariable()
                ? mappedPathNames.get(qt.getName())
                : Collections.emptySet();

        // Every scan with a constant IRI predicate records a relationship between the path names
        // of its subject and its object, including rdf:type scans. Scans whose constant subject,
        // predicate or object is an error value are skipped.
        mSms2Mapping.getProjScans().stream()
                // constant IRI pred
                .filter(scan -> scan.getPredicate().isConstant()
                        && !scan.getPredicate().getValue().isError()
                        && (scan.getPredicate().getValue().value() instanceof IRI)
                        && (scan.getSubject().isVariable() || !scan.getSubject().getValue().isError())
                        && (scan.getObject().isVariable() || !scan.getObject().getValue().isError()))
                .forEach(scan -> mm.putRelationshipColumnSets((IRI) scan.getPredicate().getValue().value(),
                        pathNamesForQt.apply(scan.getSubject()),
                        pathNamesForQt.apply(scan.getObject())));

        // TriplesMaps, PredicateObjectMaps, and other columns

        for (ScanNode scanNode : mSms2Mapping.getProjScans()) {
            // Scans that share a subject term add to one triples map, so its predicate-object
            // mappings accumulate across scans.
            MaterializationMetadata.TriplesMap triplesMap = mTriplesMapBySubject.computeIfAbsent(scanNode.getSubject(), qt -> new MaterializationMetadata.TriplesMap());
            Function<QueryTerm, MaterializationMetadata.Mapping> getMapping = qt -> mapQueryTerm(qt, pathNameByVar, mappedPathNames);
            // Each distinct term is mapped once and its Mapping object is reused wherever the term
            // appears again, whether as subject, predicate or object.
            MaterializationMetadata.Mapping subj = mMappingsByQueryTerm.computeIfAbsent(scanNode.getSubject(), getMapping);
            MaterializationMetadata.Mapping pred = mMappingsByQueryTerm.computeIfAbsent(scanNode.getPredicate(), getMapping);
            MaterializationMetadata.Mapping obj = mMappingsByQueryTerm.computeIfAbsent(scanNode.getObject(), getMapping);
            triplesMap.setSubject(subj);
            // Pairs that repeat across scans or subjects share one PredicateObjectMapping
            // instance. That instance is built from the cached mappings of the pair's terms.
            MaterializationMetadata.PredicateObjectMapping pom = mPoms.computeIfAbsent(Pair.create(scanNode.getPredicate(), scanNode.getObject()), pair -> new MaterializationMetadata.PredicateObjectMapping(pred, obj));
            triplesMap.addPom(pom);
        }

        mTriplesMapBySubject.values().forEach(mm::addTriplesMap);

        return mm;
    }

    protected Set<String> getBindPathNames(Expression expression, Map<Integer, String> pathNamesByVar, PlanVarInfo planVarInfo) {
        Set<Integer> bindVars = getBindVars(expression, pathNamesByVar.keySet(), planVarInfo);
        return bindVars.stream().map(pathNamesByVar::get).collect(Collectors.toSet());
    }

    /**
     * Walks the expression. A variable that is itself a BIND is expanded recursively into its
     * expression, and a variable bound to a source element is collected. Any other variable is
     * only logged at debug level, so the result holds only source-bound variables.
     */
    protected Set<Integer> getBindVars(Expression expression, Set<Integer> varsBoundToSourceElements, PlanVarInfo planVarInfo) {
        Set<Integer> vars = new HashSet<>();
        expression.accept(new BaseExpressionVisitor() {
            @Override
            public void visit(Variable theProvider) {
                if (mConvertedBinds.containsKey(theProvider.getName())) {
                    mConvertedBinds.get(theProvider.getName()).accept(this);
                } else if (varsBoundToSourceElements.contains(theProvider.getName())) {
                    vars.add(theProvider.getName());
                } else {
                    LOGGER.debug("Variable {} ({}) not mapped to BIND or Column",
                            planVarInfo.getName(theProvider.getName()),
                            theProvider.getName());
                }
            }
        });
        return vars;
    }

    /**
     * For a variable, the mapping first receives all its collected path names as mapped columns.
     * It is then classified by its BIND in the mapping: a plain column typed as xsd:string when
     * there is no BIND but a source path, an error constant when there is neither, a template, a
     * constant, a typed column, or a prettified expression string.
     */
    protected MaterializationMetadata.Mapping mapQueryTerm(QueryTerm queryTerm, Map<Integer, String> pathNamesByVar, SetMultimap<Integer, String> varToCols) {
        MaterializationMetadata.Mapping mapping = new MaterializationMetadata.Mapping();
        if (queryTerm.isVariable()) {
            int var = queryTerm.getName();
            varToCols.get(var).forEach(mapping::addMappedColumn);
            Expression expression = mSms2Mapping.getBinds().get(var);
            if (expression == null) {
                String pathName = pathNamesByVar.get(var);
                if (pathName != null) {
                    // TODO: type??
                    mapping.setColumn(pathName, XSD.STRING);
                } else {
                    mapping.setConstant(ValueOrError.Error);
                }
            } else if (expression instanceof TemplateFunction) {
                TemplateFunction templateFunction = (TemplateFunction) expression;
                mapping.setTemplate(templateFunction.getTemplateString(), templateFunction.getType());
            } else if (expression instanceof Constant) {
                mapping.setConstant(((Constant) expression).getValue());
            } else if (expression instanceof StrDt && trySettingStrDtTypedColumn((StrDt) expression, mapping, pathNamesByVar)) {
            } else if (expression instanceof CastFunction && trySettingCastTypedColumn((CastFunction) expression, mapping, pathNamesByVar)) {
            } else {
                mapping.setExpression(prettifyExpression(expression).toString());
            }
        } else if (queryTerm.isConstant()) {
            mapping.setConstant(queryTerm.getValue());
        }
        return mapping;
    }

    /**
     * Rebuilds the expression bottom-up on a stack: args holds finished arguments, and
     * defaultVisit pops as many as the node has arguments and pushes a copy with them attached.
     * This relies on each argument being visited before its parent. For concat(?x, "a"), it pushes
     * ?x, then "a", and concat pops both, leaving one result.
     */
    private Expression prettifyExpression(Expression expression) {
        List<Expression> args = new ArrayList<>();
        expression.accept(new BaseExpressionVisitor() {
            boolean expandVars = true;
            @Override
            protected void defaultVisit(Expression theExpr) {
                int argCount = theExpr.getArgs().size();
                List<Expression> newArgs = new ArrayList<>(args.subList(args.size() - argCount, args.size()));
                args.subList(args.size() - argCount, args.size()).clear();
                Expression newExpr = theExpr.copy();
                newExpr.setArgs(newArgs);
                args.add(newExpr);
            }

            @Override
            public void visit(EmbeddedTriplePattern theExpr) {
                // Variables inside an embedded triple pattern stay as ?name and are not replaced
                // by their BIND definitions. The flag is restored after that subtree.
                expandVars = false;
                super.visit(theExpr);
                expandVars = true;
            }

            @Override
            public void visit(Variable theProvider) {
                int var = theProvider.getName();
                Expression bind = mConvertedBinds.get(var);
                if (expandVars && bind != null) {
                    bind.accept(this);
                } else {
                    // Unexpanded variables become a string literal whose toString is just "?name",
                    // so the printed expression shows variable names.
                    args.add(Expressions.constant(prettyStringLiteral("?" + mPlanVarInfo.getName(var))));
                }
            }

            @Override
            public void visit(Constant theExpr) {
                // Plain string constants are re-wrapped so that they print as the quoted label
                // alone. Other constants are pushed unchanged.
                if (theExpr.isLiteral() && !theExpr.getValue().isError() && ((Literal) theExpr.getValue().value()).datatype() == Datatype.STRING) {
                    String label = ((Literal) theExpr.getValue().value()).label();
                    args.add(Expressions.constant(prettyStringLiteral("\"" + label + "\"")));
                } else {
                    args.add(theExpr);
                }
            }

            private Literal prettyStringLiteral(String theLabel) {
                return new AbstractLiteral(theLabel) {
                    @Nonnull
                    @Override
                    public Datatype datatype() {
                        return Datatype.STRING;
                    }

                    @Override
                    public String toString() {
                        return mLabel;
                    }
                };
            }
        });
        // A well-formed walk reduces the stack to exactly the rebuilt root expression; anything
        // else throws IllegalStateException.
        Preconditions.checkState(args.size() == 1);
        return args.remove(0);
    }

    /**
     * Matches only STRDT(?v, <datatype>), where ?v is read from a source path and the second
     * argument is a non-error IRI. The column is then recorded with that datatype.
     */
    private boolean trySettingStrDtTypedColumn(StrDt strDt, MaterializationMetadata.Mapping mapping, Map<Integer, String> pathNamesByVar) {
        List<Expression> args = strDt.getArgs();
        if (args.size() == 2 && args.get(0) instanceof Variable && args.get(1) instanceof Constant) {
            String pathName = pathNamesByVar.get(((Variable) args.get(0)).getName());
            ValueOrError dataTypeValueOrError = ((Constant) args.get(1)).getValue();
            if (pathName != null && !dataTypeValueOrError.isError() && dataTypeValueOrError.value() instanceof IRI) {
                mapping.setColumn(pathName, (IRI) dataTypeValueOrError.value());
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a cast whose first argument is a source-bound variable. If no datatype can be
     * derived for the cast, the resulting IllegalArgumentException makes this return false, so the
     * cast is kept as an expression.
     */
    private boolean trySettingCastTypedColumn(CastFunction cast, MaterializationMetadata.Mapping mapping, Map<Integer, String> pathNamesByVar) {
        Expression arg = cast.getArgs().get(0);
        if (arg instanceof Variable) {
            String pathName = pathNamesByVar.get(((Variable) arg).getName());
            if (pathName != null) {
                IRI dataType;
                try {
                    dataType = CastFunction.getDataTypeForCastFunction(cast);
                } catch (IllegalArgumentException ignore) {
                    return false;
                }
                mapping.setColumn(pathName, dataType);
                return true;
            }
        }
        return false;
    }


}
