/*
 * Turns SPARQL query, update and mapping text into logical plans. Each entry point parses the text
 * with SyntaxTreeBuilder and runs the AST processors for string escapes, base, prefixes and blank
 * nodes. It then walks the tree with GeneratePlan (queries), UpdateBuilder (updates, which hands
 * graph patterns to an inner GeneratePlan) or the mapping parser. ExpressionBuilder converts
 * expression subtrees, and all of these visitors share one PlanVarInfo builder, so a variable name
 * maps to the same integer id everywhere in a plan. GeneratePlan keeps mutable traversal state
 * (current scope builder, graph context, pending filters, scope hints, top-level flag) that nested
 * constructs save and restore around their children. Query and update results then pass through
 * postProcess, which injects parameters, runs the pre-planning rewriters, handles virtual graphs
 * and gives the root the maximum cost.
 */
package com.selrobex.drasator.plan.parser;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.BlankNodeVarProcessor;
import com.selrobex.common.rdf.query.parser.sparql.DatasetDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.WildcardProjectionProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMappings;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTScope;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.optimizer.VirtualGraphProcessor;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.UnsupportedHint;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.impl.NamespaceImpl;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.MalformedQuery;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFHandlers;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.vocabs.RDF;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.rdf.query.SPARQLUpdateDataBlockParser;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.parser.sparql.ASTSPARQLRenderer;
import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAbs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAdd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAnd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAskQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAvg;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBNodeFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBaseDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBind;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingSet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingValue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingsClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCeil;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTClear;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCoalesce;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCompare;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstraint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstruct;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstructQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTContains;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCopy;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCount;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCreate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCustomAggregate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatatype;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDay;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteWhere;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribe;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribeQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDrop;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEncodeForURI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFloor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionCall;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphOrDefault;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefAll;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHours;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIRefs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIf;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInfix;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInlineData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertValidate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsBlank;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsNumeric;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLangMatches;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimitPerShape;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLoad;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLowerCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMD5;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMax;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMaxLength;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMin;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinusGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinutes;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTModify;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMonth;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMove;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNot;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNow;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNumericLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTObjectList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOffset;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOptionalGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathAlternative;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathElt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathMod;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathNegatedPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathOneInPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSpec;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathTerminal;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyListPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuadsNotTriples;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRand;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRegexExpression;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTReplace;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA1;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA256;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA384;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA512;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSTRUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSameTerm;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSample;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSeconds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelectQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTServiceGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrAfter;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrBefore;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrDt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrEnds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLen;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrStarts;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTString;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSubstr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSum;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTimezone;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubjectPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTrue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTz;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnionGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnnest;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateShapesClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateTargetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVarOrBlankNodeOrIriOrLit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTYear;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclReader;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValidatePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.DescribeRegistry;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.drasator.plan.util.ReplacePlanNode;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.server.FunctionExistsException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Holds a prefix map and a plan context that every parse call reads. Each call builds its own plan
 * generator, so variable numbering, scope state and locally defined functions start fresh per
 * call.
 */
public final class QueryParserImpl implements QueryParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);

	private static final boolean LEGACY_CONSTRUCT_REDUCED = true;

	/**
	 * An empty set of traversal kinds, passed to PlanNodes.find when the SELECT handling and
	 * insertImplicitGroups look for an existing GroupPlanNode or OrderPlanNode in their argument
	 * plan.
	 */
	private static final Set<PlanNodes.Traverse> NO_SUBQUERY_TRAVERSAL = ImmutableSet.of();

	/**
	 * Maps a prefix to its namespace IRI. It is filled once from the constructor's namespaces;
	 * when two namespaces share a prefix, HashMap.put keeps the one that comes later in the
	 * iteration.
	 */
	private final Map<String, String> mPrefixMap;

	private final PlanContext mPlanContext;

	/**
	 * Uses a freshly created PlanContext together with the default namespaces.
	 */
	public QueryParserImpl() {
		this(PlanContext.create(), Namespaces.DEFAULT);
	}

	/**
	 * Takes the prefixes from the context's own namespaces, so prefixes registered on the context
	 * resolve without PREFIX declarations in the text.
	 */
	public QueryParserImpl(final PlanContext theContext) {
		this(theContext, theContext.namespaces());
	}

	public QueryParserImpl(final Iterable<Namespace> theNamespaces) {
		this(PlanContext.create(), theNamespaces);
	}

	/**
	 * Copies every namespace into mPrefixMap; the Iterable is read once here and is not kept.
	 */
	public QueryParserImpl(final PlanContext theContext, final Iterable<Namespace> theNamespaces) {
		mPlanContext = theContext;
		mPrefixMap = Maps.newHashMap();

		for (Namespace ns : theNamespaces) {
			mPrefixMap.put(ns.prefix(), ns.iri());
		}

	}

	/**
	 * Builds one plan for a whole update sequence. Every operation is processed in turn: escapes,
	 * base, a carried-over PREFIX list, prefix resolution, a blank node label check for data
	 * operations, any function definitions, and finally its UpdatePlanNode. The operations are
	 * wrapped in an update sequence node and post-processed against the ALL_LOCAL dataset. A
	 * VisitorException whose cause is a PlanException rethrows that cause; other visitor failures
	 * become QueryParseException. Security, parse and plan exceptions pass through unchanged, and
	 * anything else is wrapped in a PlanException.
	 */
	@Override
	public Plan parseUpdate(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		final ASTUpdateSequence updateSequence;
		try {
			// TokenMgrError is an Error rather than an Exception, so it has to be named here
			// explicitly to be turned into a QueryParseException.
			updateSequence = SyntaxTreeBuilder.parseUpdateSequence(theQuery);
		}
		catch (ParseException | TokenMgrError e) {
			throw new QueryParseException(e.getMessage(), e);
		}

		final List<ASTUpdateContainer> updateOperations = updateSequence.getUpdateContainers();
		// The most recent non-empty PREFIX list in the sequence. It stays null until some
		// operation declares prefixes, and operations before that point get none re-inserted.
		List<ASTPrefixDecl> sharedPrefixDeclarations = null;
		// Blank node labels already used by earlier INSERT DATA or DELETE DATA operations of this
		// sequence.
		Set<String> globalUsedBNodeIds = Sets.newHashSet();

		// A per-call copy of the parser's prefixes. PrefixDeclProcessor receives this copy for
		// every operation, and the same map becomes the namespaces of the sequence node, so
		// mPrefixMap itself is never passed in here.
		Map<String, String> aNamespaces = Maps.newHashMap(mPrefixMap);
		// A single UpdateBuilder serves every operation. Variable ids and locally defined
		// functions therefore carry over from one operation to the next within the sequence.
		UpdateBuilder aBuilder = new UpdateBuilder(new GeneratePlan(mPlanContext));
		List<UpdatePlanNode> aUpdates = Lists.newArrayListWithExpectedSize(updateOperations.size());
		// Stays null when the first operation carries no hints, because collectHints returns null
		// for a node list without ASTHint children. That null later means no hint node is wrapped
		// around the root.
		Map<String, Hint<?>> aPreambleHints = null;

		// Hints are read from index 0 only. Hints placed on later operations are not collected
		// into the preamble here.
		for (int i = 0; i < updateOperations.size(); i++) {
			ASTUpdateContainer uc = updateOperations.get(i);

			if (i == 0) {
				// the hints of the first update apply to the whole sequence
				aPreambleHints = collectHints(uc.jjtGetChildren());
			}

			// Example with three operations: an empty container at index 1 throws, while empty
			// ones at index 0 or 2 pass. With only two operations, the condition i > 0 && i < 1
			// can never hold, so no empty operation is rejected.
			if (uc.jjtGetNumChildren() == 0 && i > 0 && i < updateOperations.size()-1) {
				// empty updates are only allowed at the start or the end of a sequence
				throw new QueryParseException("empty update in sequence not allowed");
			}

			// The processors run on each container in this order. The prefix re-insertion below
			// has to happen before PrefixDeclProcessor runs, otherwise an operation without its
			// own PREFIX lines would have no declarations to resolve against.
			StringEscapesProcessor.process(uc);

			BaseDeclProcessor.process(uc, theBase);

			final List<ASTPrefixDecl> prefixDeclList = uc.getPrefixDeclList();

			// Example: operations A (PREFIX ex:), B (none), C (PREFIX foo:), D (none). B receives
			// A's declarations and D receives C's, so D cannot use ex: unless C declares it too.
			if (prefixDeclList != null && prefixDeclList.size() != 0) {
				sharedPrefixDeclarations = prefixDeclList;
			}
			else if (sharedPrefixDeclarations != null) {
				// Re-insert the prefix declarations into this update operation
				for (final ASTPrefixDecl prefixDecl : sharedPrefixDeclarations) {
					// The very same declaration node objects from the earlier operation are
					// appended, not copies of them.
					uc.jjtAppendChild(prefixDecl);
				}
			}

			PrefixDeclProcessor.process(uc, aNamespaces);
			// The returned set holds the blank node labels that this operation uses.
			final Set<String> usedBNodeIds = BlankNodeVarProcessor.process(uc);

			final ASTUpdate aUpdateNode = uc.getUpdate();
			// Only data operations take part in the label check. Example: INSERT DATA with _:b
			// followed by DELETE DATA with _:b throws, whereas labels in DELETE/INSERT ... WHERE
			// forms are neither checked nor recorded.
			if (aUpdateNode instanceof ASTInsertData || aUpdateNode instanceof ASTDeleteData) {
				if (!Collections.disjoint(usedBNodeIds, globalUsedBNodeIds)) {
					throw new QueryParseException("blank node identifier may not be shared across INSERT/DELETE DATA operations");
				}

				globalUsedBNodeIds.addAll(usedBNodeIds);
			}

			// Functions are registered before the operation itself is built, so the operation can
			// call them. The registry belongs to the shared plan builder, so later operations in
			// the sequence can call them as well.
			for (ASTFunctionDefinition aDefn : uc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aBuilder.visit(aDefn, NO_DATA);
			}

			// if there's no actual update, then we're done
			if (aUpdateNode != null) {
				try {
					aUpdates.add((UpdatePlanNode) aUpdateNode.jjtAccept(aBuilder, NO_DATA));
				}
				catch (VisitorException e) {
					// Re-throws the PlanException wrapped by a visitor, such as the ones the
					// DELETE and INSERT clause visits wrap, as the original exception rather than
					// a generic parse error.
					Throwables.propagateIfInstanceOf(e.getCause(), PlanException.class);
					throw new QueryParseException("There was an error while generating the plan", e);
				}
				catch (Exception e) {
					Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
					Throwables.propagateIfInstanceOf(e, QueryParseException.class);
					Throwables.propagateIfInstanceOf(e, PlanException.class);
					throw new PlanException("There was an error while creating a new query plan", e);
				}
			}
		}

		// The namespaces node captures aNamespaces as it stands after the last operation has been
		// processed.
		PlanNode aRoot = UpdatePlanNodes.updateSequence(ImmutableNamespaces.of(aNamespaces), aUpdates);

		// we use the preamble hints from the first update in the sequence.
		return postProcess(aPreambleHints == null ? aRoot : PlanNodes.hint(aRoot, aPreambleHints), QueryDataset.ALL_LOCAL, aBuilder.getVarInfo());
	}

	/**
	 * Parses a mappings document into its namespaces and one Sms2Mapping per ASTMapping child, in
	 * document order. The namespaces come from the map that PrefixDeclProcessor returns, built on
	 * top of the parser's own prefixes. A fresh PlanVarInfo builder is shared by every mapping in
	 * the document. Error mapping mirrors parseUpdate, except that the final wrapper PlanException
	 * reuses the cause's message.
	 */
	public Pair<Namespaces, List<Sms2Mapping>> parseSms2Mappings(final String theMappingsString, final String theBase) {

		final PlanVarInfo.Builder theVarInfoBuilder = PlanVarInfo.builder();

		try {
			final SyntaxTreeBuilder stb = new SyntaxTreeBuilder(new StringReader(theMappingsString));
			final ASTMappings container = stb.Mappings();

			StringEscapesProcessor.process(container);

			BaseDeclProcessor.process(container, theBase);
			final Map<String, String> prefixMap = PrefixDeclProcessor.process(container, mPrefixMap);
			// Every prefix entry is wrapped in a NamespaceImpl; the iteration order is that of the
			// returned map.
			final Namespaces namespaces = new NamespacesImpl(prefixMap.entrySet().stream()
					.map(e -> new NamespaceImpl(e.getKey(), e.getValue()))
					.collect(Collectors.toList()));

			BlankNodeVarProcessor.process(container);
			// The mapping parser generates patterns through a GeneratePlan that has no query
			// dataset and no hints, and that shares theVarInfoBuilder.
			final Sms2MappingParser parser = new Sms2MappingParser(new GeneratePlan(mPlanContext, theVarInfoBuilder));

			return Pair.create(namespaces, container.jjtGetChildren(ASTMapping.class)
					.stream()
					.map(parser::parse)
					.collect(Collectors.toList()));
		}
		catch (ParseException e) {
			throw new QueryParseException(e.getMessage(), e);
		}
		catch (VisitorException e) {
			Throwable t = e.getCause();
			Throwables.propagateIfInstanceOf(t, PlanException.class);
			throw new QueryParseException("There was an error while parsing the mapping", e);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
			Throwables.propagateIfInstanceOf(e, QueryParseException.class);
			Throwables.propagateIfInstanceOf(e, PlanException.class);
			throw new PlanException(e.getMessage(), e);
		}
	}

	/**
	 * Starts the query with an empty variable registry.
	 */
	@Override
	public Plan parseQuery(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		return parseQuery(theQuery, theBase, PlanVarInfo.builder());
	}

	/**
	 * Parses a query, with theVarInfoBuilder collecting variable names and ids, and checks that
	 * the text is a query. It builds the query dataset (the context's dataset first, then the
	 * query's FROM clauses, then the vendor default), maps it through a graph mapper limited to
	 * READ access, and generates the plan with the top-level hints as preamble hints. Parse-level
	 * failures become QueryParseException with the message "Invalid SPARQL query"; other failures
	 * are rethrown when they are security, parse or plan exceptions and wrapped in a PlanException
	 * otherwise.
	 */
	public Plan parseQuery(final String theQuery, final String theBase, final PlanVarInfo.Builder theVarInfoBuilder) throws QueryParseException, PlanException {
		try {
			final ASTQueryContainer qc = SyntaxTreeBuilder.parseQuery(theQuery);

			StringEscapesProcessor.process(qc);

			BaseDeclProcessor.process(qc, theBase);

			PrefixDeclProcessor.process(qc, mPrefixMap);

			// Runs only for queries; parseUpdate does not call it.
			WildcardProjectionProcessor.process(qc);

			BlankNodeVarProcessor.process(qc);

			// The check runs after all processors, so a text that parses but holds, for example,
			// only declarations is rejected only at this point.
			if (!qc.containsQuery()) {
				throw new QueryParseException("Supplied string is not a query operation: " + theQuery);
			}

			// Reads the dataset declared by the query's FROM and FROM NAMED clauses; it may be
			// null when there are none.
			Dataset dataset = DatasetDeclProcessor.process(qc);
			// The mapper is bound to the context's filter for READ, so graph mapping takes the
			// caller's read permissions into account.
			GraphMapper mapper = GraphMapper.filterAware(mPlanContext.graphMapper(), mPlanContext.filter(), ActionType.READ);
			// map the dataset using the GraphMapper from the plan context
			QueryDataset aQueryDataset = initializeQueryDataset(mPlanContext, dataset).map(mapper);

			// Hints written directly in the query container become the preamble hints, which later
			// steer the DESCRIBE strategy and path evaluation.
			GeneratePlan aGenerator = new GeneratePlan(mPlanContext, aQueryDataset, theVarInfoBuilder, collectHints(qc.jjtGetChildren()));

			// Function definitions are registered before the query body is visited, so the body
			// can call them by name.
			for (ASTFunctionDefinition aDefn : qc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aGenerator.visit(aDefn, NO_DATA);
			}

			PlanNode aNode = (PlanNode) qc.getQuery().jjtAccept(aGenerator, NO_DATA);

			// mPreambleHints is never null, since the constructor replaces null with an empty map,
			// so only a non-empty map adds a hint node.
			return postProcess(aGenerator.mPreambleHints.isEmpty() ? aNode : PlanNodes.hint(aNode, aGenerator.mPreambleHints),
			                   aQueryDataset,
			                   aGenerator.getVarInfo());
		}
		catch (ParseException | VisitorException | MalformedQuery | TokenMgrError e) {
			Throwables.throwIfInstanceOf(e, PlanException.class);
			Throwables.throwIfInstanceOf(e, QueryParseException.class);
			throw new QueryParseException("Invalid SPARQL query: " + e.getMessage(), e);
		}
		catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
			Throwables.throwIfInstanceOf(e, QueryParseException.class);
			Throwables.throwIfInstanceOf(e, PlanException.class);
			throw new PlanException(e.getMessage(), e);
		}
	}

	/**
	 * Returns null, not an empty map, when none of the nodes is an ASTHint.
	 */
	private static Map<String, Hint<?>> collectHints(final List<? extends Node> theNodes) {
		return collectHints(theNodes, null);
	}

	/**
	 * Adds a Hint for each ASTHint node to the given map, creating a map on the first hint when
	 * none was given. When a name occurs twice, the later node's hint replaces the earlier one. An
	 * unknown hint name stops the whole parse with UnsupportedHint.
	 */
	private static Map<String, Hint<?>> collectHints(final List<? extends Node> theNodes, final Map<String, Hint<?>> hints) {
		Map<String, Hint<?>> hintMap = hints;
		for (Node node : theNodes) {
			if (node instanceof ASTHint) {
				String name = ((ASTHint) node).getKey();
				String value = ((ASTHint) node).getValue();
				// The map is allocated lazily, so callers can tell "no hints" apart by the null
				// result.
				hintMap = hintMap == null ? Maps.newHashMapWithExpectedSize(2) : hintMap;
				hintMap.put(name, createHint(name, value));
			}
		}
		return hintMap;
	}

	/**
	 * Looks the name up in the Hints registry and has the registered hint parse the raw value
	 * string.
	 */
	private static Hint<?> createHint(final String name, final String value) {
		RegisteredHint<?> regHint = Hints.get(name);

		if (regHint == null) {
			throw new UnsupportedHint(name);
		}

		return regHint.create(value);
	}

	/**
	 * Finishes every query and update plan. It injects bound parameters, runs the pre-planning
	 * rewriters with the context's connection options, and then takes the dataset, var info and
	 * node from the rewritten plan. The rewriters therefore already see parameters as constants.
	 * Update sequences are only validated against virtual graph rules, while any other root is
	 * rewritten by VirtualGraphProcessor using a graph-in-dataset predicate.
	 */
	private Plan postProcess(PlanNode theNode, QueryDataset theQueryDataset, PlanVarInfo theVarInfo) {
		PlanVarInfo aVarInfo = theVarInfo;
		// Parameter names are resolved against the var info from before rewriting, the one the
		// parse produced.
		PlanNode aNode = injectParameters(theNode, mPlanContext, theVarInfo);

		Plan rewritten = PrePlanningQueryRewriters.applyRewriters(Plan.create(aNode, theQueryDataset, aVarInfo), mPlanContext.getConnectionOptions());
		QueryDataset rewrittenQueryDataset = rewritten.getQueryDataset();
		aVarInfo = rewritten.getVarInfo();
		aNode = rewritten.getNode();

		// rewrite any references to virtual graphs
		if (aNode instanceof UpdateSequencePlanNode) {
			VirtualGraphProcessor.validateUpdate((UpdateSequencePlanNode)aNode, rewrittenQueryDataset, aVarInfo);
		}
		else {
			// The predicate passed in tells VirtualGraphProcessor which graph IRIs the rewritten
			// dataset contains in any scope.
			aNode = VirtualGraphProcessor.process(aNode, rewrittenQueryDataset, mPlanContext, isGraphInDataset(rewrittenQueryDataset));
		}

		// the unplanned root gets the highest possible cost
		aNode.setCost(Double.MAX_VALUE);

		// The rewritten dataset, not the one passed in, goes into the final plan.
		return Plan.create(aNode, rewrittenQueryDataset, aVarInfo);
	}

	/**
	 * A graph counts as part of the dataset when contains reports it under Scope.All;
	 * PlanNode-level callers and internalService use this test.
	 */
	private static Predicate<IRI> isGraphInDataset(QueryDataset queryDataset) {
		return i -> {
			return queryDataset.contains(i, QueryDataset.Scope.All);
		};
	}

	/**
	 * Replaces query variables with constant values taken from the context's PARAMETERS map.
	 * Parameter names that are not variables of the query (getVarId below 0) are skipped. With no
	 * parameters at all, the same node instance is returned. Example: a parameter "x" bound to 5,
	 * where ?x has id 3, maps id 3 to the constant 5, and the replacer swaps every ?x in the plan.
	 * With allScopes(true) that includes nested scopes.
	 */
	private static PlanNode injectParameters(final PlanNode theNode, final PlanContext theContext, final PlanVarInfo theVarInfo) {

		final Map<String, Value> aParameters = theContext.get(Plans.PARAMETERS);

		if (aParameters.isEmpty()) {
			return theNode;
		}

		final Map<Integer, Constant> aMapping = Maps.newHashMap();

		for(Map.Entry<String, Value> aEntry : aParameters.entrySet()) {
			// parameters that are not variables of the query are skipped
			int varId = theVarInfo.getVarId(aEntry.getKey());
			if (varId >= 0) {
				aMapping.put(varId, Expressions.constant(aEntry.getValue()));
			}
		}

		PlanNodeVarReplacer aReplacer = PlanNodeVarReplacer.create()
		                                                   .vars(aMapping)
		                                                   .allScopes(true);

		return aReplacer.replace(theNode);
	}

	/**
	 * Picks the implicit dataset from two context flags. Both QUERY_ALL_GRAPHS and
	 * VIRTUAL_TRANSPARENCY give ALL; all graphs alone gives ALL_LOCAL; transparency alone gives
	 * DEFAULT_VIRTUAL; neither gives DEFAULT. theExcluded is applied in all four cases.
	 */
	private static QueryDataset vendorDataset(PlanContext thePlanContext, Set<Resource> theExcluded) {
		if (thePlanContext.is(Plans.QUERY_ALL_GRAPHS)) {
			if (thePlanContext.is(Plans.VIRTUAL_TRANSPARENCY)) {
				return QueryDataset.implicitDataset(QueryDataset.ALL, theExcluded);
			}
			else {
				return QueryDataset.implicitDataset(QueryDataset.ALL_LOCAL, theExcluded);
			}
		}
		else {
			if (thePlanContext.is(Plans.VIRTUAL_TRANSPARENCY)) {
				return QueryDataset.implicitDataset(QueryDataset.DEFAULT_VIRTUAL, theExcluded);
			}
			else {
				return QueryDataset.implicitDataset(QueryDataset.DEFAULT, theExcluded);
			}
		}
	}

	/**
	 * Order of precedence: a non-empty dataset on the plan context, then the dataset declared by
	 * the query, then the vendor default. Graphs excluded by the context dataset apply even when
	 * that dataset is empty. Example: a context dataset that is empty but excludes G, plus a query
	 * with FROM <a>, gives default graphs {a} with G excluded.
	 */
	private static QueryDataset initializeQueryDataset(PlanContext thePlanContext, Dataset theDataset) {
		Dataset aDataset = theDataset;
		Dataset aPlanDataset = thePlanContext.get(Plans.DATASET);
		Set<Resource> aExcluded = Collections.emptySet();

		if (aPlanDataset != null) {
			aExcluded = aPlanDataset.excludedGraphs();

			if (!aPlanDataset.isEmpty()) {
				aDataset = aPlanDataset;
			}
		}

		if (aDataset != null) {
			return QueryDataset.builder()
			                   .defaultGraphs(aDataset.defaultGraphs())
			                   .namedGraphs(aDataset.namedGraphs())
			                   .exclude(aExcluded)
			                   .build();
		}
		else {
			return vendorDataset(thePlanContext, aExcluded);
		}
	}

	/**
	 * Passed as the visitor data argument to mean "no input". Visits that take a preceding plan
	 * treat null as nothing to join, for example joinIfNecessary returns its node unchanged.
	 */
	private static final Object NO_DATA = null;

	private static final boolean BNODES_LEGAL = true;

	private static final boolean BNODES_NOT_LEGAL = false;

	/**
	 * Visitor that builds the query plan. Graph pattern visits receive the plan built so far as
	 * their data argument and return the combined plan. Triple visits instead add their scans to
	 * the current scope builder, mScope. Filters, scope hints and the GRAPH context live in fields
	 * that nested groups save and restore, so state set inside a group does not reach its
	 * siblings.
	 */
	public static final class GeneratePlan extends VariableBuilder {

		private final PlanContext mPlanContext;
		/**
		 * The dataset the query reads from; it is used when deciding whether a GRAPH may become an
		 * internal service.
		 */
		private final QueryDataset mQueryDataset;
		/**
		 * Converts expression subtrees. It calls back into this generator for terms and EXISTS
		 * patterns, so the same variable ids and graph context apply.
		 */
		private final ExpressionBuilder mExprBuilder;

		/**
		 * Hints from the query preamble. They are read for the DESCRIBE strategy and for path
		 * evaluation.
		 */
		private Map<String, Hint<?>> mPreambleHints;

		/**
		 * True until the first query() call starts. It lets the context's LIMIT and OFFSET
		 * override only the outermost query and not subqueries.
		 */
		private boolean mTopLevel = true;
		/**
		 * Set while a SERVICE body is being built; GRAPH patterns inside it are never turned into
		 * internal services.
		 */
		private boolean mInServiceBlock = false;

		/**
		 * Create a new plan generator independent of any particular query dataset.
		 */
		GeneratePlan(final PlanContext thePlanContext) {
			this(thePlanContext, PlanVarInfo.builder());
		}

		/**
		 * Used where no query dataset applies, as for mappings; it uses QueryDataset.EMPTY and no
		 * preamble hints.
		 */
		public GeneratePlan(final PlanContext thePlanContext, final PlanVarInfo.Builder theBuilder) {
			this(thePlanContext, QueryDataset.EMPTY, theBuilder, Collections.emptyMap());
		}

		/**
		 * Create a new plan generator for a specific query dataset.
		 */
		GeneratePlan(final PlanContext thePlanContext,
		             final QueryDataset theQueryDataset,
		             final PlanVarInfo.Builder theBuilder,
		             Map<String, Hint<?>> theHints) {

			super(theBuilder);
			mPlanContext = thePlanContext;
			mQueryDataset = theQueryDataset;

			// Functions defined in the query are registered in a local overlay on top of the
			// context's function registry, so they stay local to this generator.
			mExprBuilder = new ExpressionBuilder(this, mPlanContext.get(Plans.FUNCTION_REGISTRY));
			// Null is replaced by an empty immutable map, so mPreambleHints can be read without a
			// null check.
			mPreambleHints = theHints == null ? ImmutableMap.of() : theHints;
		}

		/**
		 * Same null handling as the constructor.
		 */
		void setHints(Map<String, Hint<?>> theHints) {
			mPreambleHints = theHints == null ? ImmutableMap.of() : theHints;
		}

		/**
		 * Returns the functions defined during this parse, in the order they were defined.
		 */
		public List<StoredFunctionDefinition> getLocalFunctions() {
			return mExprBuilder.mFunctionRegistry.getLocalFunctions();
		}

		/**
		 * Installs a fresh scope builder as mScope and returns the previous one. The caller must
		 * hand that value to closeScope, or the enclosing scope is lost.
		 */
		public ScopeNode.ScopeNodeBuilder openScope() {
			ScopeNode.ScopeNodeBuilder oldScope = mScope;
			mScope = PlanNodes.scope();
			return oldScope;
		}

		/**
		 * Builds the current scope and reinstates oldScope as mScope. A scope with no nodes gets a
		 * singleton, so an empty group yields one empty solution instead of none. The result is
		 * unwrapped when the scope holds a single node.
		 */
		public PlanNode closeScope(ScopeNode.ScopeNodeBuilder oldScope) {
			if (Iterables.isEmpty(mScope.getAllNodes())) {
				mScope.join(PlanNodes.singleton());
			}

			ScopeNode scope = mScope.build();
			mScope = oldScope;
			return PlanNodes.nodeOrScopeUnwrapped(scope);
		}

		/**
		 * When a preceding plan exists, it is joined left of the new node inside a new scope; with
		 * null the node is returned as it is.
		 */
		private PlanNode joinIfNecessary(Object child, PlanNode node) {
			if (child == null) {
				return node;
			} else {
				return PlanNodes.scope()
							.join((PlanNode)child)
							.join(node)
							.build();
			}
		}
		
		/**
		 * Handles a group whose children add themselves to mScope, optionally followed by a
		 * terminator. The loop ignores the children's return values. The child plan, when given,
		 * is joined in first. After the scope is closed, its plan is passed as data to the
		 * terminator, which combines it with its own pattern, and the terminator's result is
		 * returned.
		 */
		@Override
		public PlanNode visit(final ASTScope node, final Object child) throws VisitorException {

			ScopeNode.ScopeNodeBuilder oldScope = openScope();
			if (child != null) {
				mScope.join((PlanNode)child);
			}
			int numChildren = node.jjtGetNumChildren();
			// The terminator is also one of the node's children; the loop stops one short, so that
			// last child is not visited as an ordinary member.
			if (node.terminator != null) {
				numChildren--;
			}
			for (int i = 0; i < numChildren; ++i) {
				node.jjtGetChild(i).jjtAccept(this, NO_DATA);
			}
			PlanNode childPlan = closeScope(oldScope);
			if (node.terminator != null) {
				return (PlanNode)node.terminator.jjtAccept(this, childPlan);	
			} else {
				return childPlan;
			}
		}

		/**
		 * An empty group yields a singleton or the preceding plan. Otherwise the group's own
		 * filters and hints are collected while its children are visited. Every FILTER gathered in
		 * the group wraps the whole group body, wherever it appeared, one FilterPlanNode per
		 * filter with the last one outermost. Hints wrap outside the filters. The saved filters
		 * and hints are restored before the result is joined with the preceding plan.
		 */
		@Override
		public PlanNode visit(final ASTGraphPatternGroup node, final Object child) throws VisitorException {
			if (node.jjtGetNumChildren() == 0) {
				return child == null ? PlanNodes.singleton() : (PlanNode) child;	
			} else {
				final Map<String, Hint<?>> oldScopeHints = mScopeHints;
				final List<Expression> oldFilters = mFilters;
				mFilters = new ArrayList<>();
				mScopeHints = collectHints(node.jjtGetChildren(), null);

				// Variables named in an equality-identity hint are registered before the children
				// are visited, so comparisons built inside the group already see the flag.
				markVarsWithEqualityAsIdentity(mScopeHints, getVarInfoBuilder());

				PlanNode currentNode = PlanNodes.nodeOrScopeUnwrapped((PlanNode)node.childrenAccept(this, null));
				
				for (final Expression expr : mFilters) {
					currentNode = PlanNodes.filter(expr, currentNode);
				}
	
				if (mScopeHints != null && !mScopeHints.isEmpty()) {
					currentNode = PlanNodes.hint(currentNode, mScopeHints);
				}
	
				// Restoring here means filters and hints of a nested group never leak into the
				// enclosing group.
				mFilters = oldFilters;
				mScopeHints = oldScopeHints;
				return joinIfNecessary(child, currentNode);
			}
		}
        
        /**
         * Builds the plan for a GRAPH pattern, evaluating it as an internal service where the graph
         * names one that can be evaluated, and scoping it to the graph otherwise.
         */
        @Override
        public PlanNode visit(ASTGraphGraphPattern node, Object child)
                throws VisitorException {
            // The graph term is evaluated and installed as mCurrentContext before the body is
            // visited, so triple patterns in the body are scanned in that graph. The outer context
            // is put back afterwards.
            QueryTerm parentContext = mCurrentContext;
            mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            PlanNode planNode = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

            // When the graph is a variable, parts of the body that do not bind it are joined with
            // a scan of graph names, so the variable is always bound.
            if (mCurrentContext.isVariable()) {
                // inject additional join exprs to join values in the graph with the fixed named graph pattern.
                // only do this if the context was a variable, if it was bound, 'mCurrentContext' would have been
                // converted to a Constant
                planNode = injectContextJoins(planNode, (Variable) mCurrentContext);
            }

            final PlanNode planNodeFinal = planNode;

            // When the term's value is an error (the case allowed for here), graphId is null and
            // no internal service is attempted.
            final Resource graphId = mCurrentContext.getValue().isError() ? null : (Resource) mCurrentContext.getValue().value();

            // Every case but an internal service yields a scope with the graph as context. The
            // orElse argument is built on every call, even when unused.
            planNode = internalService(graphId, planNodeFinal).orElse(PlanNodes.scope().context(mCurrentContext).join(planNode).build());

            mCurrentContext = parentContext;

            // A GRAPH pattern must receive the preceding plan; null fails here.
            Preconditions.checkNotNull(child);
            
            return joinIfNecessary(child, planNode);
        }

        /**
         * The group as a service call: only for an IRI graph outside a SERVICE block that the registry marks as
         * internal and can evaluate. Visibility is checked against the query dataset or READ access.
         */
        private Optional<PlanNode> internalService(final Resource graphId, final PlanNode planNodeFinal) {
            // A service graph is readable if the query dataset contains it in any scope or if the
            // caller has READ access to it.
            final Predicate<IRI> canReadSvc = isGraphInDataset(mQueryDataset).or((i) -> mPlanContext.filter().canAccess(ActionType.READ, i));

            // Any filter that fails leaves the Optional empty, and the caller then falls back to a
            // scope with the graph as context. The body is first passed through unsetGraph, so
            // nested service nodes with this same graph as context lose that context.
            return Optional.ofNullable(graphId).filter((g) -> g instanceof IRI)
                           .map((g) -> ((IRI) g))
                           .filter((g) -> !mInServiceBlock)
                           .filter(ServiceRegistry::isInternalService)
                           .flatMap((s) -> mPlanContext.services().canEvaluate(s, canReadSvc))
                           .map(svc -> PlanNodes.serviceOf(new LogicalServiceQuery(svc, (IRI) graphId, unsetGraph(planNodeFinal, graphId))));
        }

        /**
         * The pattern of an EXISTS inside a GRAPH evaluated as an internal service (a virtual graph) is evaluated by
         * that service too, as a GRAPH pattern of its own would be; elsewhere it is the pattern as built.
         */
        private PlanNode existsPattern(final PlanNode thePattern) {
            // Only a non-null constant context with a usable value names a graph. Inside GRAPH ?g,
            // or outside any GRAPH, the pattern is returned unchanged.
            final Resource aGraph = mCurrentContext == null || !Expressions.isConstant(mCurrentContext) || mCurrentContext.getValue().isError()
                                    ? null
                                    : (Resource) mCurrentContext.getValue().value();
            return internalService(aGraph, thePattern).orElse(thePattern);
        }

        @Override
        public Object visit(final ASTExistsFunc node, final Object data) throws VisitorException {
            // The pattern built by the inherited visit goes through existsPattern;
            // ExpressionBuilder reaches this visit for EXISTS.
            return existsPattern((PlanNode) super.visit(node, data));
        }

        @Override
        public Object visit(final ASTNotExistsFunc node, final Object data) throws VisitorException {
            // Same handling as EXISTS; ExpressionBuilder negates the result.
            return existsPattern((PlanNode) super.visit(node, data));
        }

        /**
         * Rewrites every service node whose context is the constant theGraph. Its context is
         * cleared and its body transformed through transformServiceBody; all other service nodes
         * are transformed normally.
         */
        private PlanNode unsetGraph(final PlanNode thePlanNode, final Resource theGraph) {
            return TransformingPlanNodeVisitor.transform(thePlanNode,
                new TransformingPlanNodeVisitor() {
                    @Override
                    protected PlanNode transform(final ServicePlanNode theNode) {
                        QueryTerm context = theNode.getContext();

                        if (Expressions.isConstant(context) &&
                            context.getValue().value().equals(theGraph)) {
                            return transformServiceBody(theNode.toBuilder().context(null),
                                                        (LogicalServiceQuery) theNode.getQuery());
                        }
                        else {
                            return super.transform(theNode);
                        }
                    }
                });
        }

        /**
         * Walks the GRAPH body and makes sure the graph variable is bound. Any node reached by
         * defaultTransform that does not already bind it is joined with a scan of distinct graph
         * names. Empty nodes are left alone, filters descend into their argument, and joins and
         * minus rewrite only their left side. A join whose left side binds the variable binds it
         * in its result, and MINUS keeps only left-side solutions.
         */
        private PlanNode injectContextJoins(PlanNode thePlanNode, final Variable theCurrentContext) {
            return TransformingPlanNodeVisitor.transform(thePlanNode, new TransformingPlanNodeVisitor() {
                @Override
                protected PlanNode defaultTransform(PlanNode theNode) {
                    return joinContextIfNecessary(theNode, theCurrentContext);
                }

                @Override
                protected PlanNode transform(EmptyNode theNode) {
                    return theNode;
                }

                @Override
                protected PlanNode transform(FilterPlanNode theNode) {
                    // filters must pick up the contexts from their children
                    return unaryTransform(theNode);
                }

                @Override
                protected PlanNode transform(JoinPlanNode theNode) {
                    PlanNode aLeft = TransformingPlanNodeVisitor.transform(theNode.getLeft(), this);

                    return aLeft != theNode.getLeft()
                           ? theNode.toBuilder().left(aLeft).build()
                           : theNode;
                }

                @Override
                protected PlanNode transform(MinusPlanNode theNode) { // minus is an anti-join
                    PlanNode aLeft = TransformingPlanNodeVisitor.transform(theNode.getLeft(), this);

                    return aLeft != theNode.getLeft()
                           ? theNode.toBuilder().left(aLeft).build()
                           : theNode;
                }
                @Override
                protected PlanNode transform(ScopeNode theScope) {
                    // A scope with a different explicit graph context ends the descent; the scope
                    // as a whole goes through joinContextIfNecessary.
                    if (theScope.getContext() != null && !theCurrentContext.equals(theScope.getContext())) {
                        // stop going down the tree, we've hit a new context, different from the current one
                        return defaultTransform(theScope);
                    }

                    // When any member of the scope already binds the variable, the scope needs no
                    // change.
                    if (Streams.stream(theScope.getAllNodes()).anyMatch(n -> bindsContextVar(n, theCurrentContext))) {
                        return theScope;
                    }

                    Iterable<PlanNode> aChildren = theScope.toBuilder().getAllNodes();
                    ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();

                    boolean aFirst = true;
                    // Only the first member is rewritten; once it binds the variable, the joined
                    // scope binds it too, and the other members are copied unchanged.
                    for (PlanNode aChild : aChildren) {
                        aBuilder = aBuilder.join(aFirst ? transform(aChild, this) : aChild);
                        aFirst = false;
                    }

                    return aBuilder.build();
                }
        });
        }


        /**
         * Produces each graph name once: it scans quads with three fresh anonymous variables in
         * subject, predicate and object, the context variable as graph, and index order C, then
         * projects the context variable and applies DISTINCT.
         */
        private PlanNode contextScan(Variable theContextVar){
            return PlanNodes.distinct(
                    PlanNodes.projection(
                            Projection.project(theContextVar.getName()),
                            PlanNodes.scan().bgp(getNewVariable(), getNewVariable(), getNewVariable(), theContextVar).order(IndexOrder.C).build()));
        }

        /**
         * Nodes that already bind the context variable pass through; all others are joined with
         * the graph-name scan in a new scope.
         */
        private PlanNode joinContextIfNecessary(PlanNode theNode, Variable theContext) {
            if (bindsContextVar(theNode, theContext)){
                return theNode;
            }
            return PlanNodes.scopeOf(theNode, contextScan(theContext));
        }

        /**
         * Both conditions are required: the variable must be used as a context by the node and
         * also be assured to be bound by it.
         */
        private boolean bindsContextVar(PlanNode theNode, Variable theContextVar){
            return theNode.getContextVars().contains(theContextVar.getName()) &&
                   theNode.getAssuredVars().contains(theContextVar.getName());
        }

        /**
         * <pre>
         * {@code
         * [62]  	TriplesSameSubjectPath 	::=  	VarOrTerm PropertyListPathNotEmpty | TriplesNodePath PropertyListPath
         * }
         * </pre>
         */
        @Override
        public Void visit(ASTTriplesSameSubjectPath node, Object nothing)
                throws VisitorException {
            // Adds the triples to the current mScope and returns null, so enclosing code reads the
            // result from the scope and not from the return value.
            handleTriplesBlock(node);
            return null;
        }

        /**
         * <pre>
         * {@code
         * [55]  	TriplesSameSubject 	::=  	VarOrTerm PropertyListNotEmpty | TriplesNode PropertyList
         * }
         * </pre>
         */
        @Override
        public PlanNode visit(ASTTriplesSameSubject node, Object nothing)
                throws VisitorException {
            // The dump is built only when debug logging is on, because rendering the tree costs
            // time.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ASTTriplesSameSubject node:\n{}", node.dump(""));
            }

            // The returned previous scope is ignored and closeScope(null) is called below, so
            // mScope is left null after this visit. The triples are delivered only through the
            // returned node.
            openScope();

            handleTriplesBlock(node);

            return closeScope(null);
        }

        /**
         * <pre>
         * {@code
         * [51] QuadsNotTriples ::='GRAPH' VarOrIri  '{'  TriplesTemplate? '}'
         * }
         * </pre>
         */
        @Override
        public PlanNode visit(ASTQuadsNotTriples node, Object nothing)
                throws VisitorException {
            // The context may be a variable or an IRI. The finally block restores the outer
            // context even when building a child fails.
            QueryTerm oldContext = mCurrentContext;

            // The context may be a variable or an IRI
            mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

            try {
                // Child 0 is the graph term, so the triples start at child 1; each child's
                // returned node is joined into a new scope.
                return gatherChildren(node, 1);
            } finally {
                mCurrentContext = oldContext;
            }
        }

        /**
         * Visits child 0 as the subject and passes that subject as data to each remaining child
         * (the property lists), which add patterns to mScope.
         */
        private Void handleTriplesBlock(SimpleNode node) throws VisitorException {
            Object childResult = node.jjtGetChild(0).jjtAccept(this, NO_DATA);

            QueryTerm aSubj = (QueryTerm) childResult;

            for (int i = 1; i < node.jjtGetNumChildren(); i++) {
                node.jjtGetChild(i).jjtAccept(this, aSubj);
            }

            return null;
        }

        /**
         * <pre>
         * {@code
         * [82]  	PropertyListNotEmpty 	::=  	Verb ObjectList ( ';' ( Verb ObjectList )? )*
         * }
         * </pre>
         */
        @Override
        public Void visit(ASTPropertyListPath node, Object subject) throws VisitorException {
            // Walks a chain of property lists through getNextPropertyList instead of recursing.
            // Each entry needs at least a verb and an object list, else VisitorException. A
            // variable verb becomes a single-link path. Entries with edge properties are checked
            // and built as embedded triple patterns. Entries whose predicate is a hint IRI become
            // scope hints. Every other entry adds one path node per object to mScope, all in the
            // current graph context.
            while (node != null) {
                if (node.jjtGetNumChildren() < 2) {
                    throw new VisitorException();
                }

                QueryTerm subj = (QueryTerm) subject;
                PropertyPath predicatePath;

                if (node.getVerb() instanceof ASTVar) {
                    QueryTerm aPred = visit((ASTVar) node.getVerb(), NO_DATA);
                    predicatePath = new PropertyPath.LinkPath(aPred, mCurrentContext, getVarInfoBuilder());
                }
                else {
                    predicatePath = (PropertyPath) node.getVerb().jjtAccept(this, null);
                }

                List<QueryTerm> objects = visit(node.getObjectList(), NO_DATA);
                ASTPropertyListPath edgeProperties = node.getEdgePropertyList();
                // With edge properties, the plain triple is not added to mScope on its own; it
                // appears only as the subject of the edge property patterns.
                if (edgeProperties != null) {
                    // edge properties must be done specially since joins are avoided
                    // 1. must not be an embedded triple pattern already
                    if (subj.isConstant() && subj.getValue().value() instanceof Statement) {
                        throw new QueryParseException("Nested edge properties are not allowed");
                    }

                    // 2. must be single predicate
                    if (!(predicatePath instanceof PropertyPath.LinkPath)) {
                        throw new QueryParseException("Edge properties are not allowed with property paths");
                    }

                    // 3. must not have multiple objects
                    if (objects.size() > 1) {
                        throw new QueryParseException("Edge properties are not allowed with multiple objects");
                    }

                    QueryTerm pred = ((PropertyPath.LinkPath) predicatePath).getPredicate();

                    // now we can handle them as expected; make the embedded triples pattern for later use
                    QueryTerm obj = objects.get(0);
                    // The embedded pattern is passed as the subject term, so the edge property
                    // list builds its patterns with the triple in subject position.
                    QueryTerm triplePattern = createEmbeddedTriplePattern(subj, pred, obj);
                    edgeProperties.jjtAccept(this, triplePattern);
                }
                else {
                    Hint<?> hint = null;

                    // Only single-link predicates can be hints; paths and variables never are.
                    if (predicatePath instanceof PropertyPath.LinkPath) {
                        QueryTerm predicate = ((PropertyPath.LinkPath) predicatePath).getPredicate();
                        RegisteredHint<?> regHint = getHint(predicate);
                        if (regHint != null) {
                            // Only the first object is read, and its lexical form is the hint
                            // value; the triple, including any further objects, adds no pattern.
                            QueryTerm object = objects.get(0);
                            hint =
                                    regHint.create(Value.lex(object.getValue().value()));
                        }
                    }

                    if (hint != null) {
                        // The scope hint map may still be null when the group had no hint nodes,
                        // so it is created on first use.
                        mScopeHints = (mScopeHints == null) ? Maps.newHashMapWithExpectedSize(2) : mScopeHints;
                        mScopeHints.put(hint.name(), hint);
                    }
                    else {
                        // Example: with objects o1 and o2, two path nodes (s path o1) and (s path
                        // o2) are joined into the scope.
                        objects.stream()
                                .map((o) -> predicatePath.toNode(subj, o, mCurrentContext))
                                .forEach(mScope::join);
                    }
                }

                node = node.getNextPropertyList();
            }

            return null;
        }

        /**
         * Returns null when the predicate is a variable, is not an IRI, lacks the hint prefix, or
         * names a hint the registry does not know.
         */
        private RegisteredHint<?> getHint(QueryTerm predicate) {
            if (!predicate.isVariable() && predicate.getValue().value() instanceof IRI) {
                String iri = predicate.getValue().stringValue();
                // Variable predicates are never hints. For a predicate of
                // tag:drasator:api:hint:foo, the registry is asked for "foo".
                if (iri.startsWith("tag:drasator:api:hint:")) {
                    return Hints.get(iri.substring("tag:drasator:api:hint:".length()));
                }
            }

            return null;
        }

        private QueryTerm createEmbeddedTriplePattern(QueryTerm subject, QueryTerm predicate, QueryTerm object) {
            // The embedded pattern carries the current graph context.
            return new EmbeddedTriplePattern(subject, predicate, object, mCurrentContext);
        }

        /**
         * <pre>
         * {@code
         * [82]  	PropertyListNotEmpty 	::=  	Verb ObjectList ( ';' ( Verb ObjectList )? )*
         * }
         * </pre>
         */
        @Override
        public Void visit(ASTPropertyList node, Object subject) throws VisitorException {

            // For each object it adds a plain scan, or, when edge properties follow, one scan per
            // edge predicate and edge object, each with the embedded triple as subject. Scans go
            // into mScope through addScan. The next property list of the chain is handled
            // recursively with the same subject. Example: one object o and edge predicate q with
            // objects e1 and e2 give the scans (<<s p o>> q e1) and (<<s p o>> q e2), and no scan
            // of s p o itself.
            QueryTerm aPred = (QueryTerm) node.getVerb().jjtAccept(this, NO_DATA);
            List<QueryTerm> aList = visit(node.getObjectList(), NO_DATA);

            QueryTerm subj = (QueryTerm) subject;
            ASTPropertyList edgeProperties = node.getEdgeProperties();

            aList.stream()
                    .flatMap((o) -> {
                        List<ScanNode> edgePropertyScans = new LinkedList<>();

                        for (ASTPropertyList localEdgeProperties = edgeProperties;
                             localEdgeProperties != null;
                             localEdgeProperties = localEdgeProperties.getNextPropertyList()) {
                            QueryTerm edgePred = (QueryTerm) localEdgeProperties.getVerb().jjtAccept(this, NO_DATA);
                            // The object list visit returns a List of QueryTerm; the raw cast
                            // relies on that.
                            List<QueryTerm> edgeObjects = (List) localEdgeProperties.getObjectList().jjtAccept(this, NO_DATA);
                            edgeObjects.forEach((edgeObject) -> {
                                ScanNode n = PlanNodes.scan(new EmbeddedTriplePattern(subj, aPred, o, mCurrentContext),
                                                            edgePred,
                                                            edgeObject,
                                                            mCurrentContext);
                                edgePropertyScans.add(n);
                            });
                        }
                        return edgeProperties == null
                               ? Stream.of(PlanNodes.scan(subj, aPred, o, mCurrentContext))
                               : edgePropertyScans.stream();
                    })
                    .forEach(mScope::addScan);

            ASTPropertyList aPropList = node.getNextPropertyList();
            if (aPropList != null) {
                visit(aPropList, subject);
            }

            return null;
        }

        /**
         * <pre>
         * {@code
         * [101] 	BlankNodePropertyList ::= '[' PropertyListNotEmpty ']'
         * }
         * </pre>
         */
        @Override
        public QueryTerm visit(ASTBlankNodePropertyList node, Object nothing)
                throws VisitorException {
            // A name not yet registered becomes a named variable marked anonymous. When the name
            // is already known, a new anonymous variable is used instead. The property list inside
            // is built with that variable as subject, and the variable is returned so it can serve
            // as a subject or object.
            int varId = getVarInfoBuilder().getVarId(node.getVarName());
            final Variable aSubj;
            if (varId == -1) {
                aSubj = createVariable(node.getVarName());
                getVarInfoBuilder().markAsAnonymous(aSubj.getName());
            } else {
                aSubj = getNewVariable();
            }
            node.jjtGetChild(0).jjtAccept(this, aSubj);
            return aSubj;
        }


        /**
         * <pre>
         * {@code
         * [83] 	ObjectList ::= Object ( ',' Object)*
         * }
         * </pre>
         */
        @Override
        public List<QueryTerm> visit(ASTObjectList node, Object nothing)
                throws VisitorException {
            // Converts each object child to a term, keeping the written order.
            return node
                    .jjtGetChildren()
                    .stream()
                    .map((c) -> (QueryTerm) c.jjtAccept(this, NO_DATA))
                    .collect(Collectors.toList());
        }

        /**
         * <pre>
         * {@code
         * [61] 	InlineData ::= 	'VALUES' DataBlock
         * [63]  	DataBlock 	::=  	InlineDataOneVar | InlineDataFull
         * }
         * </pre>
         */
        @Override
        public PlanNode visit(ASTInlineData node, Object data) throws VisitorException {
            return values(node, data);
        }

        @Override
        public PlanNode visit(ASTBindingsClause node, Object data) throws VisitorException {
            return values(node, data);
        }

        /**
         * VALUES with no children yields an empty node, meaning zero solutions. Otherwise the
         * variable ids are read from the ASTVar children in order, and each ASTBindingSet receives
         * that id list and returns one row. The finished node is joined after the preceding plan,
         * if any.
         */
        private PlanNode values(SimpleNode node, Object child) throws VisitorException {
            if (node.jjtGetNumChildren() == 0) {
                // if there are no children, this is the special case of VALUES with no
                // variables and no bindings set, so just return the empty results node
                return PlanNodes.empty();
            }

            List<ASTVar> aVarNodes = node.jjtGetChildren(ASTVar.class);
            List<ASTBindingSet> aBindingNodes = node.jjtGetChildren(ASTBindingSet.class);

            List<Integer> aVars = Lists.newArrayListWithExpectedSize(aVarNodes.size());
            List<ValuesPlanNode.Bindings> aBindings = Lists.newArrayListWithExpectedSize(aBindingNodes.size());

            for (ASTVar aVar : aVarNodes) {
                aVars.add(visit(aVar, NO_DATA).getName());
            }

            for (ASTBindingSet aBindingSet : aBindingNodes) {
                aBindings.add(visit(aBindingSet, aVars));
            }

            ValuesPlanNode values = PlanNodes.values().setBindings(aVars, aBindings).build();
            return joinIfNecessary(child, values);
        }

        /**
         * <pre>
         * {@code
         * [64]  	InlineDataOneVar 	::=  	Var '{' DataBlockValue* '}'
         * [65]  	InlineDataFull 	::=  	('(' Var* ')'
         *               |
         *                NIL )
         *               '{'
         *               ( '(' DataBlockValue* ')' | NIL )
         *               '}'
         * }
         * </pre>
         */
        @Override
        public ValuesPlanNode.Bindings visit(ASTBindingSet node, Object data) throws VisitorException {
            // The row must have exactly one value per VALUES variable, else QueryParseException. A
            // value whose expression is null is skipped, so the variable stays unbound in that
            // row; any non-constant expression is rejected. Example: for (?x ?y), a row giving 1
            // and a null value binds only ?x.
            List<Integer> aVars = (List<Integer>) data;

            int aSize = node.jjtGetNumChildren();
            if (aSize != aVars.size()) {
                throw new QueryParseException("size of ASTBindingSet does not match size of VALUES");
            }
            
            PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();
            
            for(int i=0; i < aSize; i++){
                Expression aExpr = (Expression) node.jjtGetChild(i).jjtAccept(this, NO_DATA);
                if (aExpr != null) {
                    if (aExpr instanceof Constant){
                        aBuilder.add(aVars.get(i), ((Constant)aExpr).getValue().value());
                    } else {
                        throw new QueryParseException("Only constants can be in the VALUES clause");
                    }               
                }
            }
            
            return aBuilder.build();
        }

        /**
         * <pre>
         * {@code
         * [66]  	DataBlockValue ::= iri | RDFLiteral | NumericLiteral | BooleanLiteral | 'UNDEF'
         * [8]  	iri 	::=  	iriRef | prefixedName
         * }
         * </pre>
         */
        @Override
        public Expression visit(ASTBindingValue node, Object data) throws VisitorException {
            // One child is a plain term. Three children form an embedded statement: the subject
            // must be a constant Resource, the predicate a constant IRI and the object any
            // constant, else IllegalArgumentException. Any other child count returns null, which
            // the row builder treats as unbound.
            if (node.jjtGetNumChildren() == 1) {
                return mExprBuilder.toExpression(node.jjtGetChild(0));
            }
            else if (node.jjtGetNumChildren() == 3) {
                Expression s = mExprBuilder.toExpression(node.jjtGetChild(0));
                Expression p = mExprBuilder.toExpression(node.jjtGetChild(1));
                Expression o = mExprBuilder.toExpression(node.jjtGetChild(2));
                
                if (s instanceof Constant && ((Constant)s).getValue().value() instanceof Resource) {
                    if (p instanceof Constant && ((Constant)p).getValue().value() instanceof IRI) {
                        if (o instanceof Constant){
                            Statement statement = Values.statement(
                                    (Resource)(((Constant)s).getValue().value()), 
                                    (IRI)(((Constant)p).getValue().value()), 
                                    ((Constant)o).getValue().value());
                            return Expressions.constant(statement);
                        } else {
                            throw new IllegalArgumentException("Invalid value in object of statement: "+o);
                        }       
                    } else {
                        throw new IllegalArgumentException("Invalid value in predicate of statement: "+p);
                    }
                } else {
                    throw new IllegalArgumentException("Invalid value in subject of statement: "+s);
                }
            }
            
            return null;
        }

        /**
         * Builds a left outer join with the preceding plan on the left. The optional group's
         * children are visited directly, with their own filters and hints. The group's filters,
         * joined with AND, become the join constraint instead of filters on the right side, so
         * they can also test variables from the left side. Example: filters f1, f2, f3 reduce to
         * and(and(f1, f2), f3).
         */
        @Override
        public PlanNode visit(ASTOptionalGraphPattern node, Object child)
                throws VisitorException {
            Preconditions.checkNotNull(child);
            PlanNode childPlan = child == null ? PlanNodes.singleton() : (PlanNode) child;

            final JoinPlanNode.JoinNodeBuilder outerJoinBuilder = PlanNodes.join()
                    .leftOuter()
                    .left(childPlan);

            ASTGraphPatternGroup ggp = node.jjtGetChild(ASTGraphPatternGroup.class);

            List<Expression> oldFilters = mFilters;
            Map<String, Hint<?>> oldHints = mScopeHints;
            mFilters = new ArrayList<Expression>();
            mScopeHints = collectHints(ggp.jjtGetChildren(), null);
            markVarsWithEqualityAsIdentity(mScopeHints, getVarInfoBuilder());

            PlanNode aRight = (PlanNode) ggp.childrenAccept(this, null);
            
            // An optional group that produced nothing becomes a singleton, so the join has a right
            // side.
            aRight = (aRight == null) ? PlanNodes.singleton() : aRight;

            // attach the hints of the optional group to its right side
            if (mScopeHints != null && !mScopeHints.isEmpty()) {
                aRight = PlanNodes.hint(aRight, mScopeHints);
            }

            mFilters.stream()
                    .reduce(Expressions::and)
                    .ifPresent(outerJoinBuilder::constraint);

            PlanNode outerJoin = outerJoinBuilder.right(aRight).build();

            // The enclosing group's filters and hints come back only after the join has been
            // built.
            mFilters = oldFilters;
            mScopeHints = oldHints;

            return outerJoin;
        }
        
        /**
         * Every variable named in the EQUALITY_IDENTITY hint (empty by default) is registered,
         * created if needed, as an equality-as-identity variable. ExpressionBuilder.isResource
         * reads this flag when building = and != comparisons.
         */
        private void markVarsWithEqualityAsIdentity(Map<String, Hint<?>> theHints, PlanVarInfo.Builder theVarInfoBuilder) {
            if (theHints != null) {
                for (String aEqIdVar : Hints.getHintValue(theHints, CoreHints.EQUALITY_IDENTITY, new String[0])) {
                    theVarInfoBuilder.addToEqualityAsIdentityVars(getVariableId(aEqIdVar));
                }
            }
        }

		/**
		 * UNION arrives as two branches. When either branch is already a union, its direct
		 * children are merged into one n-ary union. Example: left Union(a, b) and right c give
		 * Union(a, b, c). The flattening does not recurse below the direct children of a branch.
		 */
		@Override
		public PlanNode visit(ASTUnionGraphPattern node, Object aData) throws VisitorException {

			// UNION is binary
			PlanNode left = (PlanNode) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			PlanNode right = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

			final PlanNode node1;
			if (! ((left instanceof UnionPlanNode) || (right instanceof UnionPlanNode) )) {
				node1 = PlanNodes.union(left, right);
			}
			else {
				// flatten nested UNIONs into a single n-ary union
				final List<PlanNode> u = new ArrayList<>(4);

				collectUnionArguments(left, u);
				collectUnionArguments(right, u);

				node1 =  PlanNodes.union(u);
			}
			// The union is joined after the preceding plan when one was passed in.
			return joinIfNecessary(aData, node1);
		}

		private void collectUnionArguments(PlanNode node, List<PlanNode> u) {
			if(node instanceof UnionPlanNode) {
				u.addAll(((UnionPlanNode) node).getChildNodes());
			}
			else {
				u.add(node);
			}
		}

		/**
		 * MINUS needs the preceding plan and uses it as the left operand directly, without an
		 * extra scope join. The visited pattern becomes the right side.
		 */
		@Override
		public MinusPlanNode visit(ASTMinusGraphPattern node, Object data) throws VisitorException {

			Preconditions.checkNotNull(data);

			PlanNode minusSide = (PlanNode) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

			return PlanNodes.minus().left((PlanNode)data).right(minusSide).build();
		}

		/**
		 * Registers a FUNCTION definition. An unprefixed name is placed under a fixed base IRI,
		 * and a name that already resolves raises FunctionExistsException. Child 0 of the call
		 * node is the name; the remaining children must be variables and become the parameters.
		 * The body is built from the definition's second child, and the text is rendered back for
		 * storage. The definition is registered under its local name, when that name is non-empty
		 * and free, and always under its full IRI.
		 */
		@Override
		public StoredFunctionDefinition visit(ASTFunctionDefinition node, Object nothing) throws VisitorException {
			Node aFunctionCall = node.jjtGetChild(0);
			Node aFunctionName = aFunctionCall.jjtGetChild(0);
			String aIRI = aFunctionName instanceof ASTUnprefixedFunctionName
			              ? "http://api.drasator.com/" + ((ASTUnprefixedFunctionName) aFunctionName).getFunctionName()
			              : ((ASTIRI)aFunctionName).getValue();

			// get looks at local definitions first and then at the context registry, so built-in
			// and earlier local names both count as taken.
			if (this.mExprBuilder.mFunctionRegistry.get(aIRI) != null) {
				throw new FunctionExistsException("A function with this name already exists: " + aIRI);
			}

			List<Variable> aParameters = Lists.newArrayList();
			List<String> aParameterNames = Lists.newArrayList();
			for(int i = 1; i < aFunctionCall.jjtGetNumChildren(); ++i) {
				Variable aVar = (Variable) this.mExprBuilder.toExpression(aFunctionCall.jjtGetChild(i));
				aParameters.add(aVar);
				aParameterNames.add(this.getVarInfoBuilder().getName(aVar.getName()));
			}


			Expression aExpr = (Expression) node.jjtGetChild(1).jjtAccept(this.mExprBuilder, NO_DATA);

			// The stored text is rendered from the parsed call and the built expression, not
			// copied from the query string.
			final String aExprString = String.format("FUNCTION %s {\n   %s\n}\n", new ASTSPARQLRenderer().render(node.jjtGetChild(0)),
			                                       SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(this.getVarInfo(),
			                                                                                              aExpr,
			                                                                                              this.mExprBuilder.mFunctionRegistry));
			List<String> aNames = Lists.newArrayList();
			final String aLocalName = Values.iri(aIRI).localName();
			// Example: for an IRI whose local name is foo, the names are foo (if foo is not yet
			// registered) and the full IRI; lookups ignore case.
			if (aLocalName.length() > 0 && this.mExprBuilder.mFunctionRegistry.get(aLocalName) == null) {
				aNames.add(aLocalName);
			}
			aNames.add(aIRI);

			StoredFunctionDefinition aDefn = new StoredFunctionDefinition(aNames, aParameters, aParameterNames, aExpr, aExprString);
			this.mExprBuilder.mFunctionRegistry.add(aDefn);

			return aDefn;
		}

		@Override
		public Void visit(ASTConstraint node, Object nothing) throws VisitorException {

			// Several constraint expressions are combined left to right with AND. The variables
			// they use are marked as used, and the result is queued in mFilters for the enclosing
			// group, which applies it after the group's patterns.
			Expression aExpr = null;
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				Expression aChildExpr = (Expression) node.jjtGetChild(i).jjtAccept(this.mExprBuilder, NO_DATA);

				if (aExpr == null) {
					aExpr = aChildExpr;
				} else {
					aExpr = Expressions.and(aExpr, aChildExpr);
				}
			}

			if (aExpr != null) {
				aExpr.accept(new MarkExpressionVariableUsages(this.getVarInfoBuilder()));
			}

			this.mFilters.add(aExpr);

			return null;
		}

		/**
		 * Marks every variable the expression visitor reaches as used in the var info.
		 */
		private static final class MarkExpressionVariableUsages extends BaseExpressionVisitor {
			private final PlanVarInfo.Builder mVarInfoBuilder;

			MarkExpressionVariableUsages(final PlanVarInfo.Builder theVarInfoBuilder) {
				this.mVarInfoBuilder = theVarInfoBuilder;
			}

			@Override
			public void visit(final Variable theProvider) {
				this.mVarInfoBuilder.markAsUsed(theProvider.getName());
			}
		}


		/**
		 * Each ORDER BY condition that contains an aggregate gets it replaced by a fresh anonymous
		 * variable. The aggregate is added to a group: an existing GroupPlanNode found in the
		 * child is extended and swapped back in place, otherwise a new group is built over the
		 * child. Example: DESC(COUNT(?x)) without GROUP BY yields a new group with ?v = COUNT(?x)
		 * and the condition DESC(?v).
		 */
		OrderPlanNode applyOrder(ASTOrderClause node, PlanNode child) throws VisitorException {
			List<OrderBy> aConditions = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());

			GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;
			GroupPlanNode aGroupNode = null;

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				OrderBy aClause = (OrderBy) node.jjtGetChild(i).jjtAccept(this, NO_DATA);

				FindResult<Expression> aResult = Expressions.find(aClause.getExpression(), Aggregate.class::isInstance);

				if (aResult.isFound()) {
					Aggregate aAgg = (Aggregate) aResult.get();

					Variable aAuxVar = getNewVariable();

					final Expression aExpr;

					// we got an unbound aggregate and need to make sure that the return value of the aggregate is bound
					// and properly set for the order condition
					if (aResult.getParent() == null) {
						aExpr = aAuxVar;
					}
					else {
						aResult.getParent().replaceArg(aResult.get(), aAuxVar);
						aExpr = aClause.getExpression();
					}

					// All aggregates of this ORDER BY share one group builder, created the first
					// time an aggregate is found.
					if (aGroupBuilder == null) {
						// first try to find an existing group
						Optional<PlanNode> aGroupNodeOptional = PlanNodes.find(child, (n) -> n instanceof GroupPlanNode);

						if (aGroupNodeOptional.isPresent()) {
							// we found a group, get a builder to add to it
							aGroupNode = (GroupPlanNode) aGroupNodeOptional.get();
							aGroupBuilder = ((GroupPlanNode) aGroupNodeOptional.get()).toBuilder();
						}
						else {
							// no group, make a new one
							aGroupBuilder = PlanNodes.group().arg(child);
						}
					}

					aGroupBuilder.withAggregate(aAuxVar.getName(), aAgg);

					aConditions.add(aClause.isAscending()
									? OrderBy.asc(aExpr)
									: OrderBy.desc(aExpr));
				}
				else {
					aConditions.add(aClause);
				}
			}

			// The found group is replaced by identity, so only that node is swapped and the rest
			// of the child is kept.
			if (aGroupNode != null) {
				// need to replace the group we added to with our new improved group
				child = ReplacePlanNode.replace(child, aGroupNode, aGroupBuilder.build());
			}
			else if (aGroupBuilder != null) {
				// add the group as a child
				child = aGroupBuilder.build();
			}

			return PlanNodes.order()
							.orderBy(aConditions)
							.arg(child)
							.build();
		}

		@Override
		public OrderBy visit(ASTOrderCondition node, Object nothing) throws VisitorException {
			Expression aExpression = this.mExprBuilder.toExpression(node.jjtGetChild(0));

			return node.isAscending()
				   ? OrderBy.asc(aExpression)
				   : OrderBy.desc(aExpression);
		}

		@Override
		public PlanNode visit(ASTBind node, Object data) throws VisitorException {
			// BIND reuses the common binder logic with a BindPlanNode builder.
			return buildForBinder(node, data, (var, expr) -> PlanNodes.bind().bindTo(var, expr));
		}

		/**
		 * Like BIND, but child 0 is the unnested expression, child 1 the target variable, and an
		 * optional third child an index variable; both variables must be new to the child scope.
		 */
		@Override
		public UnnestPlanNode visit(ASTUnnest node, Object data) throws VisitorException {
			Preconditions.checkNotNull(data);

			PlanNode childScope = PlanNodes.nodeOrScopeUnwrapped((PlanNode) data);

			UnnestPlanNode.UnnestPlanNodeBuilder builder = (UnnestPlanNode.UnnestPlanNodeBuilder) builderForBinder(node, childScope, (var, expr) -> PlanNodes.unnest().unnest(var, expr));

			// Index var is optional
			if (node.jjtGetChildren().size() > 2) {
				QueryTerm aIndexVar = getVarAt(node, 2, childScope, () -> "INDEX");
				builder.index(aIndexVar.getName());
			}

			return builder.build();
		}

		/**
		 * Visits child i as a variable and rejects it when the child scope already has it.
		 * Example: BIND(1 AS ?x) after a pattern that binds ?x fails, and the message includes the
		 * expression text from showExpr, which is rendered only in that case.
		 */
		private QueryTerm getVarAt(SimpleNode node, int i, PlanNode childScope, Supplier<String> showExpr) {
			QueryTerm aVar = (QueryTerm) node.jjtGetChild(i).jjtAccept(this, NO_DATA);

			if (childScope.getAllVars().contains(aVar.getName())) {
				throw new QueryParseException("Variable cannot be bound when already in-scope: " + this.getVarInfoBuilder().getName(aVar.getName()) + " in expression " + showExpr.get());
			}
			else {
				this.getVarInfoBuilder().markAsUsed(aVar.getName());
			}
			return aVar;
		}

		/**
		 * Child 0 is the expression and child 1 the target variable. Expression variables and the
		 * target are marked as used, and the returned builder has the child scope as its argument.
		 */
		private <T extends UnaryPlanNode> UnaryPlanNodeBuilder<T> builderForBinder(SimpleNode node, PlanNode childScope, BiFunction<Integer, Expression, UnaryPlanNodeBuilder<T>> toBuilder) {
			Expression aExpr = this.mExprBuilder.toExpression(node.jjtGetChild(0));
			aExpr.accept(new MarkExpressionVariableUsages(this.getVarInfoBuilder()));

			QueryTerm aVar = getVarAt(node, 1, childScope, () -> SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(this.getVarInfo(), aExpr));

			this.getVarInfoBuilder().markAsUsed(aVar.getName());

			return toBuilder.apply(aVar.getName(), aExpr)
					.arg(childScope);
		}

		/**
		 * BIND and UNNEST require the preceding plan; a null one fails here.
		 */
		private <T extends UnaryPlanNode> T buildForBinder(SimpleNode node, Object data, BiFunction<Integer, Expression, UnaryPlanNodeBuilder<T>> toBuilder) {
			Preconditions.checkNotNull(data);

			PlanNode childScope = PlanNodes.nodeOrScopeUnwrapped((PlanNode) data);
			return builderForBinder(node, childScope, toBuilder).build();
		}

		/**
		 * The body is built with mInServiceBlock set, and the finally block restores the previous
		 * value, so GRAPH patterns inside the body are not turned into internal services. A
		 * constant service IRI is resolved now against the READ filter, and an
		 * IllegalArgumentException is thrown when no service can evaluate it. A variable service
		 * defers resolution to execution time, using the same READ check. The service node keeps
		 * the current GRAPH context.
		 */
		@Override
		public Object visit(ASTServiceGraphPattern node, Object data) throws VisitorException {

			final boolean remainInServiceBlock = mInServiceBlock;

			final PlanNode aBody;

			try {
				mInServiceBlock = true;

				aBody = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);
			}
			finally {
				mInServiceBlock = remainInServiceBlock;
			}

			final QueryTerm aServiceTerm = (QueryTerm) this.mExprBuilder.toExpression(node.jjtGetChild(0));

			PlanNode planNode;

			// can we statically resolve the service's IRI
			final Predicate<IRI> canReadSvc = (i) -> this.mPlanContext.filter().canAccess(ActionType.READ, i);

			if (aServiceTerm.isConstant()) {
				final IRI aServiceIri = (IRI) aServiceTerm.getValue().value();
				final Service svc = this.mPlanContext.services().canEvaluate(aServiceIri, canReadSvc)
									.orElseThrow(() -> new IllegalArgumentException("Invalid service IRI"));

				planNode = PlanNodes.service().silent(node.isSilent())
									.context(this.mCurrentContext)
									.query(new LogicalServiceQuery(svc, aServiceIri, aBody))
									.build();
			}
			else {
				// a variable context, make a service with a variable query, we'll resolve the query at execution time
				planNode = PlanNodes.service().silent(node.isSilent())
									.context(this.mCurrentContext)
									.query(Services.varServiceQuery( (iri) -> this.mPlanContext.services().canEvaluate(iri, canReadSvc), aBody, aServiceTerm.getName()))
									.build();
			}

			Preconditions.checkNotNull(data);

			return joinIfNecessary(data, planNode);

		}

		/**
		 * A single alternative is returned unwrapped; two or more become an Alt path in the
		 * current context.
		 */
		@Override
		public PropertyPath visit(ASTPathAlternative node, Object nothing) throws VisitorException {

			final int aNumAlts = node.jjtGetNumChildren();

			if (aNumAlts == 1) {
				return (PropertyPath) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			final List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(node.jjtGetNumChildren());
			for(int i = 0; i < node.jjtGetNumChildren(); i++) {
				aPaths.add((PropertyPath) node.jjtGetChild(i).jjtAccept(this, NO_DATA));
			}

			return new PropertyPath.Alt(aPaths, this.mCurrentContext, this.getVarInfoBuilder());
		}

		/**
		 * Maps the modifier bounds: lower bound 0 with upper bound 1 gives ZeroOrOne, lower bound
		 * 0 with any other upper bound gives ZeroOrMore, and a nonzero lower bound gives
		 * OneOrMore. An IRI child becomes a link path directly; other children are visited. The
		 * context saved at entry is restored before returning.
		 */
		@Override
		public PropertyPath visit(ASTPathElt node, Object nothing) throws VisitorException {
			PropertyPath.PathMod aMod = null;
			final QueryTerm aContext = this.mCurrentContext;
			if (node.getPathMod() != null) {
				aMod = node.getPathMod().getLowerBound() == 0
					   ? node.getPathMod().getUpperBound() == 1
						 ? PropertyPath.PathMod.ZeroOrOne
						 : PropertyPath.PathMod.ZeroOrMore
					   : PropertyPath.PathMod.OneOrMore;
			}

			final PropertyPath aPath;
			if (node.jjtGetChild(0) instanceof ASTIRI) {
				aPath = new PropertyPath.LinkPath((QueryTerm) this.mExprBuilder.toExpression(node.jjtGetChild(0)),
												  this.mCurrentContext,
												  this.getVarInfoBuilder());
			}
			else {
				aPath = (PropertyPath) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			aPath.mod(aMod).inverse(node.isInverse());
			this.mCurrentContext = aContext;

			return aPath;
		}

		/**
		 * Each member is an ASTPathOneInPropertySet whose first child is the constant predicate;
		 * the member's own inverse flag is kept on its link.
		 */
		@Override
		public PropertyPath.NegatedPropertySet visit(ASTPathNegatedPropertySet node, Object nothing) throws VisitorException {
			List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());
			for(int i = 0; i < node.jjtGetNumChildren(); i++) {
				ASTPathOneInPropertySet aPropSet = (ASTPathOneInPropertySet) node.jjtGetChild(i);

				aProps.add(new PropertyPath.LinkPath((Constant)aPropSet.jjtGetChild(0).jjtAccept(this, NO_DATA),
													 aPropSet.isInverse(),
													 this.mCurrentContext,
													 this.getVarInfoBuilder()));
			}

			return new PropertyPath.NegatedPropertySet(aProps,
													   this.mCurrentContext,
													   this.getVarInfoBuilder());
		}

		/**
		 * Every child becomes an inverse-aware link, and the resulting negated set is itself
		 * marked inverse when the node is.
		 */
		@Override
		public Object visit(ASTPathOneInPropertySet node, Object nothing) throws VisitorException {
			final List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());
			for(int i = 0; i < node.jjtGetNumChildren(); i++) {
				aProps.add(new PropertyPath.LinkPath((Constant) node.jjtGetChild(i).jjtAccept(this, NO_DATA),
													 node.isInverse(),
													 this.mCurrentContext,
													 this.getVarInfoBuilder()));
			}

			return new PropertyPath.NegatedPropertySet(aProps,
													   this.mCurrentContext,
													   this.getVarInfoBuilder()).inverse(node.isInverse());
		}

		/**
		 * Two or more steps form a Seq. A single step without inverse or modifier is returned as
		 * it is. A single inverse or modified step is wrapped in a one-element Seq.
		 */
		@Override
		public PropertyPath visit(ASTPathSequence node, Object nothing) throws VisitorException {
			int aLen = node.jjtGetNumChildren();
			if (aLen > 1) {
				final List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(aLen);
				for(int i = 0; i < aLen; i++) {
					aPaths.add((PropertyPath) node.jjtGetChild(i).jjtAccept(this, NO_DATA));
				}

				return new PropertyPath.Seq(aPaths, this.mCurrentContext, this.getVarInfoBuilder());
			}
			PropertyPath aFirst = (PropertyPath) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			if (!aFirst.isInverse() && !aFirst.hasMod()) {
				return aFirst;
			}

			return new PropertyPath.Seq(Collections.singletonList(aFirst), this.mCurrentContext, this.getVarInfoBuilder());
		}


		@Override
		public PlanNode visit(ASTQueryContainer node, Object aData) throws VisitorException {
			// Delegates to the contained query node.
			return (PlanNode)node.getQuery().jjtAccept(this, NO_DATA);
		}

		@Override
		public PlanNode visit(ASTAskQuery node, Object aData) throws VisitorException {

			// A null projection supplier marks this as ASK in getQueryType.
			return query(node, null, NO_DATA);
		}

		@Override
		public PlanNode visit(ASTConstructQuery node, Object aData) throws VisitorException {

			// Registers the subject, predicate, object and context output variables before the
			// template is built.
			addVariableNamesForGraphQuery();

			return query(node, node::getConstruct, NO_DATA);

		}

		/**
		 * Reads only the direct ASTIRI children of the node.
		 */
		private Set<IRI> getIRIs(final SimpleNode node) {
			final Set<IRI> iris = Sets.newHashSet();

			for (ASTIRI ref : node.jjtGetChildren(ASTIRI.class)) {

				final IRI iri = (IRI) ((Constant) this.mExprBuilder.toExpression(ref)).getValue().value();

				iris.add(iri);
			}

			return iris;
		}

        @Override
        public ValidatePlanNode visit(final ASTValidateQuery node, final Object nothing) throws VisitorException {
            // TODO: Initialize variables whitelist for graph queries?
            addVariableNamesForGraphQuery();
            // Builds the validation options from the target clause, the shapes clause and the two
            // limits, then returns a validate node over the four graph-query variables.
            final Options options = Options.create();
            final ASTValidateTargetClause targetClause = node.jjtGetChild(ASTValidateTargetClause.class);
            final ASTIRIRefs iriRefs = targetClause.jjtGetChild(ASTIRIRefs.class);
            // Target nodes are stored as an unmodifiable set of values; target graphs as a plain
            // set.
            if (iriRefs != null) {
                options.set(ValidationOptions.NODES, Collections.<Value>unmodifiableSet(getIRIs(iriRefs)));
            }
            final ASTGraphRefs graphRefs = targetClause.jjtGetChild(ASTGraphRefs.class);
            if (graphRefs != null) {
                options.set(ValidationOptions.GRAPHS, getIRIs(graphRefs));
            }
            final ASTValidateShapesClause shapeClause = node.jjtGetChild(ASTValidateShapesClause.class);
            if (shapeClause != null) {
                // The first SimpleNode child decides the kind: an inline data block holds the
                // shapes themselves; otherwise the IRIs name shapes or, for graph references,
                // shape graphs.
                final SimpleNode child = shapeClause.jjtGetChild(SimpleNode.class);
                if (child instanceof ASTUnparsedQuadDataBlock) {
                    final String dataBlock = ((ASTUnparsedQuadDataBlock) child).getDataBlock();
                    // Blank nodes are allowed when shapes are parsed from the data block, and the
                    // context's parser options apply.
                    final Set<Statement> data = dataBlockToGraph(dataBlock, true, mPlanContext);
                    final Collection<Shape> shapes = new ShaclReader().readShapes(data).values();
                    if (shapes.isEmpty()) {
                        throw new QueryParseException("Shapes block cannot be empty");
                    }
                    options.set(ValidationOptions.CONSTRAINTS,
                                shapes.stream()
                                      .map(ShaclConstraint::new)
                                      .collect(Collectors.toList()));
                }
                else {
                    final Set<IRI> iris = Sets.newHashSet();
                    final boolean isGraph = child instanceof ASTGraphRefs;
                    for (final ASTIRI ref : child.jjtGetChildren(ASTIRI.class)) {
                        final IRI iri = (IRI) ((Constant) mExprBuilder.toExpression(ref)).getValue().value();
                        iris.add(iri);
                    }
                    if (isGraph) {
                        options.set(ValidationOptions.SHAPE_GRAPHS, iris);
                    }
                    else {
                        options.set(ValidationOptions.SHAPES, iris);
                    }
                }
            }
            final ASTLimit limit = node.jjtGetChild(ASTLimit.class);
            if (limit != null) {
                final long countLimit = limit.getValue();
                // Limits are clamped to int. Example: a limit of 5000000000 becomes
                // Integer.MAX_VALUE.
                options.set(ValidationOptions.COUNT_LIMIT, Ints.saturatedCast(countLimit));
            }
            final ASTLimitPerShape limitPerShape = node.jjtGetChild(ASTLimitPerShape.class);
            if (limitPerShape != null) {
                final long countLimitPerShape = limitPerShape.getValue();
                options.set(ValidationOptions.COUNT_LIMIT_PER_SHAPE, Ints.saturatedCast(countLimitPerShape));
            }
            return PlanNodes.validate().vars(getVarInfoBuilder().getVarId("subject"),
                                             getVarInfoBuilder().getVarId("predicate"),
                                             getVarInfoBuilder().getVarId("object"),
                                             getVarInfoBuilder().getVarId("context")).options(options).build();
        }

        @Override
        public PlanNode visit(final ASTDescribeQuery node, final Object nothing) throws VisitorException {
            // TODO: Initialize variables whitelist for graph queries?
            addVariableNamesForGraphQuery();
            // DESCRIBE * without WHERE gets a WHERE clause built by hand: a group with ?subject
            // ?predicate ?object, placed inside GRAPH ?context when QUERY_ALL_GRAPHS is set. The
            // new clause is appended to the DESCRIBE node itself, so query() visits it like a
            // parsed WHERE.
            if (node.getWhereClause() == null && node.getDescribe().isWildcard()) {
                final ASTVar varSubject = new ASTVar(72);
                varSubject.setName("subject");

                final ASTVar varPredicate = new ASTVar(72);
                varPredicate.setName("predicate");

                final ASTVar varObject = new ASTVar(72);
                varObject.setName("object");

                final ASTVar varContext = new ASTVar(72);
                varContext.setName("context");

                final ASTObjectList object = new ASTObjectList(60);
                object.jjtAppendChild(varObject);

                final ASTPropertyList predicateObject = new ASTPropertyList(59);
                predicateObject.jjtAppendChild(varPredicate);
                predicateObject.jjtAppendChild(object);

                final ASTTriplesSameSubject scan = new ASTTriplesSameSubject(57);
                scan.jjtAppendChild(varSubject);
                scan.jjtAppendChild(predicateObject);

                final SimpleNode scope;

                if (mPlanContext.is(Plans.QUERY_ALL_GRAPHS)) {
                    final ASTGraphGraphPattern graphPattern = new ASTGraphGraphPattern(50);
                    graphPattern.jjtAppendChild(varContext);
                    graphPattern.jjtAppendChild(scan);
                    scope = graphPattern;
                }
                else {
                    scope = scan;
                }

                final ASTGraphPatternGroup group = new ASTGraphPatternGroup(47);
                group.jjtAppendChild(scope);

                final ASTWhereClause where = new ASTWhereClause(28);
                where.jjtAppendChild(group);

                node.jjtAppendChild(where);
            }
            // query() places the describe node on top after slicing.
            return query(node, node::getDescribe, NO_DATA);
        }

        /**
         * If the query includes an aggregate, a {@link GroupPlanNode} should be inserted.
         */
        PlanNode insertImplicitGroups(final ASTSelect node, final PlanNode theArg) throws VisitorException {
            // Moves aggregates out of aliased projection elements and into a group. An alias used
            // twice, or an alias that occurs among the variables of any aliased expression read so
            // far, is rejected. A top-level aggregate is added to the existing group, or to a new
            // one when there is none. Nested aggregates are extracted into fresh variables. The
            // result replaces the existing group in place, puts a new group over theArg, or
            // returns theArg unchanged when no aggregate was found.
            GroupPlanNode group = (GroupPlanNode) PlanNodes.find(theArg, PlanNodes.is(GroupPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);
            GroupPlanNode.GroupPlanNodeBuilder groupBuilder = null;
            Set<String> aliases = Sets.newHashSet();
            Set<Integer> inScopeVars = Sets.newHashSet();
            for (ASTProjectionElem projElem : node.getProjectionElemList()) {
                final Node child = projElem.jjtGetChild(0);
                if (projElem.getAlias() != null) {
                    final String alias = projElem.getAlias();
                    if (aliases.contains(alias)) {
                        throw new QueryParseException("duplicate use of alias '" + alias + "' in projection.");
                    }
                    aliases.add(alias);

                    final int targetName = getVariableId(alias);

                    getVarInfoBuilder().markAsUsed(targetName);
                    Expression expr = (Expression) child.jjtAccept(mExprBuilder, NO_DATA);
                    // inScopeVars grows across elements. Example: (?x + 1 AS ?x) fails, and so
                    // does (?c AS ?b) followed by (?d AS ?c).
                    inScopeVars.addAll(CollectVariables.vars(expr));
                    if (inScopeVars.contains(targetName)) {
                        throw new QueryParseException("Variable used when already in scope: " + alias);
                    }
                    if (expr instanceof Aggregate) {
                        // An aggregate the existing group already binds to this alias is skipped,
                        // unless a builder already exists and does not yet aggregate that target,
                        // in which case it is added again.
                        if (group != null && group.getAggregates().keySet().contains(targetName)) {
                            if (groupBuilder != null && !groupBuilder.isAggregatedVar(targetName)) {
                                // fall through for check aggregates for sane parameters
                            }
                            else 
                            continue; // already captured by group
                        }
                        if (group == null && groupBuilder == null) {
                            groupBuilder = PlanNodes.group();
                        } 
                        else if (groupBuilder == null) {
                            groupBuilder = group.toBuilder();
                        }
                        groupBuilder.withAggregate(targetName, (Aggregate) expr);
                    }
                    // Any expression with arguments is scanned for nested aggregates; the visitor
                    // may create the builder, so it is read back afterwards.
                    if (!expr.getArgs().isEmpty()) {
                        final ExtractAggregatesFromProjectionExpression visitor = new ExtractAggregatesFromProjectionExpression(group, groupBuilder, getVarInfoBuilder());
                        visitor.extract(expr);
                        groupBuilder = visitor.aGroupBuilder;
                    }
                }
            }
            if (groupBuilder != null) {
                if (group != null) {
                    // we had a group by and we added aggregates, replace the arg
                    return ReplacePlanNode.replace(theArg, group, groupBuilder.arg(PlanNodes.empty()).build());
                }
                return groupBuilder.arg(theArg).build();
            }
            return theArg;
        }

        @Override
        public PlanNode visit(final ASTSelect node, final Object data) throws VisitorException {
            // data is the plan after GROUP BY, HAVING, VALUES and ORDER BY.
            PlanNode arg = PlanNodes.nodeOrScopeUnwrapped((PlanNode) data);

            GroupPlanNode group = (GroupPlanNode) PlanNodes.find(arg, PlanNodes.is(GroupPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);
            OrderPlanNode order = (OrderPlanNode) PlanNodes.find(arg, PlanNodes.is(OrderPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);

            ImmutableList.Builder<ProjectionExpression> builder = ImmutableList.builder();

            BindPlanNode.BindPlanNodeBuilder bindBuilder = null;

            Set<String> aliases = Sets.newHashSet();

            // SELECT * projects every variable of the argument plan.
            if (node.isWildcard()) {
                builder.add(ProjectionExpression.of(arg.getAllVars()));
            }
            else {
                final ProjectionExpression.Builder projExprBuilder = ProjectionExpression.builder();
                
                // Records aliases whose expression provides a long value, keyed by target id, so
                // later expressions that reference such an alias can get it bound first.
                Map<Integer, ProvidesLong> providesLong = new HashMap<>();

                for (ASTProjectionElem projElem : node.getProjectionElemList()) {
                    final Node child = projElem.jjtGetChild(0);

                    if (projElem.getAlias() != null) {
                        final String alias = projElem.getAlias();

                        if (aliases.contains(alias)) {
                            throw new QueryParseException("duplicate use of alias '" + alias + "' in projection.");
                        }
                        aliases.add(alias);

                        final int targetName = getVariableId(alias);

                        getVarInfoBuilder().markAsUsed(targetName);
                        Expression expr = (Expression) child.jjtAccept(mExprBuilder, NO_DATA);

                        // Make sure all referenced vars are bound. We'll do this now instead of bindBuilder.build() in case
                        // it is a constant binding, etc.

                        for (Integer var : CollectVariables.vars(expr)) {
                            ProvidesLong element = providesLong.get(var);

                            if (element != null) {
                                if (bindBuilder == null) {
                                    bindBuilder = PlanNodes.bind();
                                }
                                bindBuilder.bindTo( var, element );
                            }
                        }

                        // A long-providing expression is projected directly as the source of the
                        // target, with no BIND.
                        if (expr instanceof ProvidesLong) {
                            ProvidesLong longExpr = (ProvidesLong) expr;
                            providesLong.put( targetName, longExpr );
                            projExprBuilder.add((QueryTerm) expr, targetName);
                            getVarInfoBuilder().addToProjection( targetName );

                            if (arg.getAllVars().contains(targetName)) {
                                throw new QueryParseException("Variable used when already in scope: " + alias);
                            }
                        }
                        else {
                            projExprBuilder.add(targetName);
                            // It is already marked as used above
                            getVarInfoBuilder().addToProjection(targetName);
                            // Non-aggregate expressions are computed by a BIND, and the projection
                            // only reads the target. Aggregates are not bound here, since the
                            // group supplies their target.
                            if (!(expr instanceof Aggregate)) {
                                if (bindBuilder == null) {
                                    bindBuilder = PlanNodes.bind();
                                }
                                // need to analyze any aggregates in the expression
                                // if found, replace it with a variable and add to our GroupPlanNodeBuilder
                                // then the binding for the target will use that variable. Add the target to the
                                // projection set
                                Root root = new Root(expr);
                                // Replaces any subexpression equal to an aggregate the group
                                // already computes with that group's variable. Example: (COUNT(?x)
                                // + 1 AS ?y) with the group's ?c = COUNT(?x) binds ?y to ?c + 1.
                                // The Root wrapper lets even the top-level expression be replaced.
                                expr.accept(new ParentAwareExpressionVisitor() {
                                    @Override
                                    protected void defaultVisit(final Expression theExpr) {
                                        if (group != null) {
                                            group.getAggregates().entrySet().stream().filter(theEntry -> theEntry.getValue().equals(theExpr))
                                                 .forEach(theEntry -> {
                                                     getParent().replaceArg(theExpr, Expressions.variable(theEntry.getKey().intValue()));
                                                 });
                                        }
                                    }
                                });
                                expr = root.getArg();

                                bindBuilder.bindTo(targetName, expr);

                                expr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));

                                if (arg.getAllVars().contains(targetName)) {
                                    throw new QueryParseException("Variable used when already in scope: " + alias);
                                }
                            }
                        }
                    }
                    else {
                        if (child instanceof ASTVar) {
                            final ASTVar varNode = (ASTVar) child;
                            QueryTerm varTerm  = visit(varNode, NO_DATA);
                            projExprBuilder.add(varTerm.getName());
                            getVarInfoBuilder().addToProjection(varTerm.getName());
                        }
                        else {
                            // we could accept arbitrary expressions as projections and synthesize a non-clashing variable name
                            // but for now we require an alias for them.
                            throw new QueryParseException("Required alias for non-variable project element not found");
                        }
                    }
                }
                builder.add(projExprBuilder.build());
            }

            final Projection projection = Projection.project(builder.build());

            ImmutableMap<Integer, Expression> bindings = ImmutableMap.of();

            // When the SELECT needs bindings, they are placed directly under the ORDER node when
            // there is one, so ordering can use the bound values; otherwise the BIND wraps the
            // whole argument.
            if (bindBuilder != null) {
                bindings = bindBuilder.getBindings();
                // when there is an order, the bind is inserted below it so the ordering can use the bound values
                if (order != null) {
                    // The check is by identity: the ORDER node is the argument itself.
                    if (arg == order) {
                        // then the arg is wrapped in that order
                        arg = order.toBuilder().arg(bindBuilder.arg(order.getArg()).build()).build();
                    }
                    else {
                        // Otherwise the ORDER sits deeper, and the node under it is swapped inside
                        // the argument tree.
                        arg = ReplaceArg.replace(arg, order, bindBuilder.arg(order.getArg()).build());
                    }
                }
                else {
                    arg = bindBuilder.arg(arg).build();
                }
            }

            // If we're doing any kind of grouping, then the projection should not include any non-aggregates
            // that were not already part of GROUP BY
            // 'SELECT ?x { ?y ?p ?x } GROUP BY ?y' is not valid
            // 'SELECT (SUM(?y) as ?z) { ?y ?p ?x}' is valid because there is no group by
            if (group != null) {
                
                // With a group present, each projected element must derive from an aggregate or
                // name a group variable, a group aggregate or an alias. A bound expression may use
                // only group variables.
                for (ProjectionExpression projExpr : projection) {
                    for (ProjectionElement elem : projExpr) {
                        if (hasAggregateInExpression(elem.getProjectionSource(), bindings, group.getAggregates())) {
                            // this is safe. a bit of a check from above, sure
                        }
                        else if (elem.getProjectionSource() instanceof Variable) {
                            final int projectionSource = ((Variable) elem.getProjectionSource()).getName();
                            if (!group.getGroupVars().contains(elem.getProjectionTarget()) &&
                                    !group.getAggregates().keySet().contains(elem.getProjectionTarget()) &&
                                    !group.getGroupVars().contains(elem.getProjectionTarget()) &&
                                    !aliases.contains(getVarInfoBuilder().getName(elem.getProjectionTarget()))) {
                                throw new QueryParseException(String.format("Variable '%s' in projection is not present in GROUP BY", getVarInfoBuilder().getName(elem.getProjectionTarget())));
                            }
                            else if (!group.getGroupVars().contains(projectionSource) &&
                                    !group.getAggregates().keySet().contains(projectionSource) &&
                                    !group.getGroupVars().contains(projectionSource) &&
                                    !aliases.contains(getVarInfoBuilder().getName(projectionSource))) {
                                throw new QueryParseException(String.format("Variable %s in projection is not present in GROUP BY", getVarInfoBuilder().getName(projectionSource)));
                            }
                            else {
                                // if this wasn't something we've already considered above as the projection target
                                // then we have to check to see if there's some deeper mapping

                                Expression originalSource = bindings.get(projectionSource);

                                Optional<Integer> nonGroupedVar;

                                // if we didn't see it during the iteration above, then we should be able to assume
                                // that this identifies a group var as well
                                if (originalSource == null) {
                                    nonGroupedVar = !group.getGroupVars().contains(projectionSource) ?
                                                    Optional.of(projectionSource) : Optional.empty();
                                }
                                else {
                                    // we have a result of some sort bound to it
                                    nonGroupedVar = Expressions.variables(originalSource).stream().map(Variable::getName)
                                             .filter(v -> !group.getGroupVars().contains(v)).findAny();
                                }

                                if (nonGroupedVar.isPresent()) {
                                    throw new QueryParseException("Non-group key variable in SELECT expression: " + getVarInfoBuilder().getName(nonGroupedVar.get()));
                                }
                            }
                        }
                    }
                }
            }

            // DISTINCT takes precedence over REDUCED; only one of them wraps the projection.
            PlanNode result = PlanNodes.projection(projection).arg(arg).build();

            if (node.isDistinct()) {
                result = PlanNodes.distinct(result);
            }
            else if (node.isReduced()) {
                result = PlanNodes.reduced(result);
            }

            return result;
        }

        /**
         * True if any subexpression is an Aggregate, a variable that a group aggregate binds, or a
         * variable bound in theBindings whose bound expression contains one, checked recursively.
         * Example: with bindings ?z = ?c + 1 and a group aggregate ?c, ?z qualifies.
         */
        private boolean hasAggregateInExpression(final Expression theExpression, final Map<Integer, Expression> theBindings, final Map<Integer, Aggregate> theAggs) {
            // if an expression contains a leaf that is an aggregate from the projection list of some group by
            // or if a leaf is a variable and it is bound in the bindings map and the variable used in its binding uses an aggregate
            // then this is valid - otherwise we should throw an exception
            final Predicate isInstance = Aggregate.class::isInstance;
            final Predicate isGroupAgg = (Predicate<Expression>)(theExpr) ->
                                                                         theExpr instanceof Variable
                                                                         && theAggs.containsKey(((Variable) theExpr).getName());
            final Predicate isBindAgg  = (Predicate<Expression>)(theExpr) ->
                                                                         theExpr instanceof Variable
                                                                         && theBindings != null
                                                                         && theBindings.containsKey(((Variable) theExpr).getName())
                                                                         && hasAggregateInExpression(theBindings.get(((Variable) theExpr).getName()), theBindings, theAggs);

            return Expressions.any(theExpression, isInstance.or(isGroupAgg).or(isBindAgg));
        }

        /**
         * Replaces each aggregate inside a projection expression with a fresh variable that the
         * group computes. The group builder is created on first need, from the existing group or
         * new. The current builder is exposed through aGroupBuilder, so the caller picks up one
         * created here.
         */
        private static final class ExtractAggregatesFromProjectionExpression extends ParentAwareExpressionVisitor {
            private final GroupPlanNode aGroup;
            private GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder;
            private final PlanVarInfo.Builder mVarInfoBuilder;

            ExtractAggregatesFromProjectionExpression(final GroupPlanNode theGroup, final GroupPlanNode.GroupPlanNodeBuilder theGroupBuilder, final PlanVarInfo.Builder theVarInfoBuilder) {
                this.aGroup = theGroup;
                this.aGroupBuilder = theGroupBuilder;
                mVarInfoBuilder = theVarInfoBuilder;
            }

            public void extract(final Expression theExpression) {
                visitWithArgs(theExpression);
            }

            @Override
            public void visit(final Aggregate theAggregate) {
                // for now no nested aggregates
                if (aGroupBuilder == null) {
                    if (aGroup == null) {
                        aGroupBuilder = PlanNodes.group();
                    }
                    else {
                        aGroupBuilder = aGroup.toBuilder();
                    }
                }
                // The new variable is added to the projection and then substituted into the
                // parent, so the outer expression reads the aggregate's result.
                Variable targetVariable = mVarInfoBuilder.getNewVariable();
                aGroupBuilder.withAggregate(targetVariable.getName(), theAggregate);
                mVarInfoBuilder.addToProjection(targetVariable.getName());
                getParent().replaceArg(theAggregate, targetVariable);
                // Don't descend into the aggregate. This prevents accidentally considering all but the outermost
                // aggregate, but also it is necessary because we already replaced the aggregate with a variable
            }
        }
        /**
         * A transforming visitor that swaps one node, matched by reference, for a new node as the
         * argument of its parent and rebuilds the ancestors. Once mReplaced is set, remaining
         * subtrees are copied without being visited, so only the first occurrence found is
         * replaced.
         */
        private static final class ReplaceArg extends TransformingPlanNodeVisitor {
            private final PlanNode mArgToReplace;
            private final PlanNode mNewArg;
            private boolean mReplaced = false;

            private ReplaceArg(PlanNode theNode, PlanNode theReplaceWith) {
                mArgToReplace = theNode;
                mNewArg = theReplaceWith;
            }

            public static PlanNode replace(PlanNode theRoot, PlanNode theNodeToReplace, PlanNode theNewArg) {
                ReplacePlanNode visitor = new ReplacePlanNode(theNodeToReplace, theNewArg);
                theRoot.accept(visitor);
                return visitor.getNode();
            }

            /**
             * Children before the match are visited recursively, the matching child is swapped,
             * and children after a replacement are copied as they are.
             */
            @Override
            protected PlanNode naryTransform(NaryPlanNode theNode) {
                currentParent(theNode);

                int i = 0;
                PlanNode[] aMutatedChildren = new PlanNode[theNode.getChildNodes().size()];

                for (PlanNode aChild : theNode.getChildNodes()) {
                    if (aChild == mArgToReplace) {
                        mReplaced = true;
                        aMutatedChildren[i++] = mNewArg;
                        continue;
                    }

                    if (!mReplaced) {
                        aChild.accept(this);
                        aMutatedChildren[i++] = mNode;
                        continue;
                    }

                    aMutatedChildren[i++] = aChild;
                }

                resetParent();

                return theNode.toBuilder().children(new ArrayIterable(aMutatedChildren)).build();
            }

            @Override
            protected PlanNode unaryTransform(UnaryPlanNode theNode) {
                // A direct match of the argument is swapped without visiting it further.
                if (theNode.getArg() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().arg(mNewArg).build();
                }

                return super.unaryTransform(theNode);
            }

            /**
             * Direct matches on the left or right are swapped first. Otherwise the left side is
             * visited, and the right side only when the left did not contain the node.
             */
            @Override
            protected PlanNode binaryTransform(BinaryPlanNode theNode) {
                if (theNode.getLeft() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().left(mNewArg).build();
                }

                if (theNode.getRight() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().right(mNewArg).build();
                }

                BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();

                currentParent(theNode);

                // mNode holds the transformed result of the last visited child, so it is captured
                // before the right side overwrites it.
                aBuilder.getLeft().accept(this);
                PlanNode aNode = mNode;

                // only descend into the right side if the left side did not contain the node to replace
                if (!mReplaced) {
                    aBuilder.getRight().accept(this);
                }
                else {
                    mNode = aBuilder.getRight();
                }

                aBuilder.left(aNode).right(mNode);

                resetParent();

                return aBuilder.build();
            }
        }

        @Override
        public Object visit(ASTEmbeddedTriplePattern node, Object data) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ASTEmbeddedTriplePattern node:\n{}", node.dump(""));
            }

            // The three children give subject, predicate and object; the pattern is placed in the
            // current graph context.
            QueryTerm subject = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            QueryTerm predicate = (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA);
            QueryTerm object = (QueryTerm) node.jjtGetChild(2).jjtAccept(this, NO_DATA);

            return createEmbeddedTriplePattern(subject, predicate, object);
        }

        @Override
        public QueryTerm visit(ASTVarOrBlankNodeOrIriOrLit node, Object data) {
            // Returns the term of the only child.
            return (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
        }

        /**
         * Builds the CONSTRUCT template over the WHERE plan. With an explicit template, the scans
         * of its triples are used. In the shorthand form, the WHERE plan must be a basic pattern,
         * and its scans are collected as the template. Blank nodes in the template are bound to a
         * new bnode() per solution before projection. An empty template with no bindings yields an
         * empty node. Otherwise non-wildcard forms are wrapped in REDUCED.
         */
        @Override
        public PlanNode visit(final ASTConstruct node, Object where) throws VisitorException {
            PlanNode aArg = (PlanNode) where;
            final Iterable<ScanNode> aBGP;

            if (node.jjtGetNumChildren() > 0) {
                ScopeNode aProjectionScope = gatherChildren(node, 0);

                aBGP = aProjectionScope.getScans();
            }
            else {
                // shorthand CONSTRUCT WHERE: the template is the basic graph pattern of the WHERE clause
                final ScanCollector scanCollector = new ScanCollector() {
                    // Singletons contribute nothing and are allowed.
                    @Override
                    public void visit(SingletonNode theNode) {
                        // no-op
                    }

                    @Override
                    public void visit(ScopeNode theNode) {
                        // A scope with a graph context, an outer join or a scan with a context is
                        // not a basic pattern and throws through defaultVisit; plain scopes and
                        // inner joins are walked into.
                        if (theNode.getContext() != null) {
                            defaultVisit(theNode);
                        }
                        for (PlanNode aNode : theNode.getAllNodes()) {
                            aNode.accept(this);
                        }
                    }

                    @Override
                    public void visitJoin(JoinPlanNode theNode) {
                        if (theNode.getOuterType() != OuterType.None) {
                            defaultVisit(theNode);
                        }

                        theNode.getLeft().accept(this);
                        theNode.getRight().accept(this);
                    }

                    @Override
                    public void visit(ScanNode theNode) {
                        if (theNode.getContext() != null) {
                            defaultVisit(theNode);
                        }
                        super.visit(theNode);
                    }

                    @Override
                    protected void defaultVisit(PlanNode theNode) {
                        // Any node kind not overridden above ends the shorthand with this error.
                        throw new QueryParseException("can not use shorthand CONSTRUCT: graph pattern in WHERE clause is not a basic pattern.");
                    }
                };

                aArg.accept(scanCollector);

                aBGP = scanCollector.getScans();
            }

            Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);
            // One projection expression per template triple, mapping onto the subject, predicate,
            // object and context output variables.
            Projection aProjection = triplePatternsToProjection(aBGP, aBindings, UpdateBuilder.GraphTemplate.CONSTRUCT);

            if (aBindings.isEmpty() && aProjection.size() == 0) {
                return PlanNodes.empty();
            }
            else {

                if (!aBindings.isEmpty()) {
                    aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
                }

                aArg = PlanNodes.projection(aProjection).arg(aArg).build();

                if (!node.isWildcard()) {
                    aArg = PlanNodes.reduced(aArg);
                }

                return aArg;
            }
        }

        @Override
        public DescribePlanNode visit(final ASTDescribe node, Object where) throws VisitorException {
            // Each DESCRIBE target that is a variable is projected as it is. Each constant is
            // bound to a fresh variable named with a "_describe_" prefix and a random 8-character
            // suffix, and then projected. The wildcard form adds the four graph-query variables.
            // The strategy comes from the preamble's DESCRIBE_STRATEGY hint, else from the
            // context's DESCRIBE setting, else DefaultDescribeStrategy.
            PlanNode aArg = (PlanNode) where;

            Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(node.jjtGetNumChildren());

            ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();

            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Expression aExpr = mExprBuilder.toExpression(node.jjtGetChild(i));

                if (aExpr instanceof Variable) {
                    aProjExprBuilder.add(((Variable) aExpr).getName());
                }
                else {
                    int aName = getVarInfoBuilder().addVar("_describe_" + Strings2.getRandomString(8));

                    aBindings.put(aName, aExpr);

                    aProjExprBuilder.add(aName);
                }
            }

            if (!aBindings.isEmpty()) {
                aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
            }

            if (node.isWildcard()) {
                aProjExprBuilder.add(getVarInfoBuilder().getVarId("subject"),
                                     getVarInfoBuilder().getVarId("predicate"),
                                     getVarInfoBuilder().getVarId("object"),
                                     getVarInfoBuilder().getVarId("context"));
            }

            return PlanNodes.describe(PlanNodes.projection(Projection.project(aProjExprBuilder.build()), aArg))
                            .strategy(getDescribeStrategy(Hints.getHintValue(mPreambleHints, CoreHints.DESCRIBE_STRATEGY),
                                                          () -> getDescribeStrategy(mPlanContext.get(Plans.DESCRIBE), DefaultDescribeStrategy::new)))
                            .vars(getVarInfoBuilder().getVarId("subject"),
                                  getVarInfoBuilder().getVarId("predicate"),
                                  getVarInfoBuilder().getVarId("object"),
                                  getVarInfoBuilder().getVarId("context")).build();
        }

        /**
         * A null or empty name uses the supplied default; any other name is looked up in
         * DescribeRegistry.
         */
        private DescribeStrategy getDescribeStrategy(String theStrategyName, Supplier<DescribeStrategy> theDefault) {

            if (Strings.isNullOrEmpty(theStrategyName)) {
                return theDefault.get();
            }

            return DescribeRegistry.get(theStrategyName);
        }

        @Override
        public PlanNode visit(final ASTSelectQuery node, final Object nothing) throws VisitorException {
            // The SELECT node is supplied, so query() treats this as a SELECT query.
            return query(node, node::getSelect, NO_DATA);
        }

        @Override
        public PlanNode visit(ASTPathQuery theQuery, Object theData) throws VisitorException {

            // The path plan is built first and passed to query() as the starting node, so query()
            // does not visit the WHERE clause again; the projection over the path node is built
            // here.
            PathPlanNode aPathNode = parsePathQuery(theQuery);

            return query(theQuery, () -> theQuery, PlanNodes.projection(createPathProjection(aPathNode), aPathNode));
        }

        /**
         * Reads a path query: an optional VIA pattern, the path spec at child 0, any dataset
         * clauses, then start and end terminals. Start and end must be different variables.
         * Anonymous variables in the VIA pattern are projected away under DISTINCT. A cyclic path
         * between two constants requires the same constant. Without VIA, the child after the
         * terminals is a predicate or property path that is turned into a pattern. The path
         * variable is named "path", and the evaluation mode comes from the preamble hints.
         */
        private PathPlanNode parsePathQuery(ASTPathQuery theQuery) {

            Node aViaClause = theQuery.getViaClause();

            PlanNode aVia = aViaClause == null ? null : (PlanNode) aViaClause.jjtAccept(this, NO_DATA);

            ASTPathSpec aPathSpec = (ASTPathSpec) theQuery.jjtGetChild(0);

            int i = 1;

            // skip any dataset clauses before the path terminals
            while (theQuery.jjtGetChild(i) instanceof ASTDatasetClause) {
                i++;
            }

            PathTerminal aPathStart = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i), aVia, "Invalid path start: ");

            PathTerminal aPathEnd = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i + 1), aVia, "Invalid path end: ");

            if (aPathStart.getVariable() == aPathEnd.getVariable()) {
                throw new QueryParseException("Start and end variables in a path query must be different");
            }

            // The distinguished variables are the non-anonymous ones in the WHERE clause; the VIA
            // pattern keeps only those.
            Set<Integer> aViaVars = getDistinguishedVariables(theQuery.jjtGetChild(ASTWhereClause.class));

            if (aVia != null && aVia.getAllVars().stream().anyMatch(v -> !aViaVars.contains(v))) {
                // There are some anonymous variables or blank nodes in the via pattern, so alter the pattern to remove these
                aVia = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aViaVars)), aVia));
            }

            if (aPathSpec.isCyclic() && aPathStart instanceof ConstantPathTerminal && aPathEnd instanceof ConstantPathTerminal) {

                ConstantPathTerminal aStartConst = (ConstantPathTerminal) aPathStart;
                ConstantPathTerminal aEndConst = (ConstantPathTerminal) aPathEnd;

                if (!aStartConst.getConstant().equals(aEndConst.getConstant())) {
                    throw new QueryParseException("Start and end constants must be the same in a cyclic path query");
                }
            }

            if (aVia == null) {

                Object aShortcut = theQuery.jjtGetChild(i + 2).jjtAccept(this, NO_DATA);

                Variable aStart = Expressions.variable(aPathStart.getVariable());
                Variable aEnd = Expressions.variable(aPathEnd.getVariable());

                // Example: a predicate term p gives the scan (?start p ?end). A property path may
                // introduce inner variables; with more than the two ends, it is reduced to
                // DISTINCT over start and end.
                if (aShortcut instanceof QueryTerm) {
                    aVia = PlanNodes.scan(aStart, (QueryTerm) aShortcut, aEnd);
                }
                else if (aShortcut instanceof PropertyPath) {
                    aVia = ((PropertyPath) aShortcut).toNode(aStart, aEnd, null);
                    if (aVia.getAllVars().size() > 2) {
                        // There are some anonymous variables or blank nodes in the via pattern, so alter the pattern to remove these
                        aVia = PlanNodes.distinct(PlanNodes.projection(Projection.project(aStart.getName(), aEnd.getName()), aVia));
                    }
                }
            }

            PathPlanNode.PathPlanNodeBuilder aPathBuilder = PlanNodes.path()
                                                        .path(aVia)
                                                        .pathVariable(createVariable("path"))
                                                        .pathStart(aPathStart)
                                                        .pathEnd(aPathEnd)
                                                        .shortest(aPathSpec.isShortest())
                                                        .cyclic(aPathSpec.isCyclic());

            ASTMaxLength aMaxLength = theQuery.jjtGetChild(ASTMaxLength.class);

            if (aMaxLength != null) {
                // The maximum length is set only when the query gives one.
                aPathBuilder = aPathBuilder.maxLength(aMaxLength.getValue());
            }

            return aPathBuilder.evaluation(Hints.getHintValue(mPreambleHints, CoreHints.PATHS_EVALUATION)).build();
        }

        /**
         * Projects the path variable first, then the start and end terminal variables, then any
         * variables of their terminal patterns.
         */
        private Projection createPathProjection(PathPlanNode thePathNode) {

            ProjectionExpression.Builder aBuilder = ProjectionExpression.builder()
                                                                        .add(thePathNode.getPathVariable().getName());

            collectVariables(thePathNode.getPathStart(), aBuilder::add);
            collectVariables(thePathNode.getPathEnd(), aBuilder::add);

            return Projection.project(aBuilder.build());
        }

        /**
         * The terminal's own variable is passed first; pattern variables equal to it are skipped,
         * so it is not added twice.
         */
        private void collectVariables(PathTerminal theTerminal, Consumer<Integer> theConsumer) {

            theConsumer.accept(theTerminal.getVariable());

            if (theTerminal instanceof PatternPathTerminal) {

                ((PatternPathTerminal) theTerminal).getPattern()
                                                   .getAllVars()
                                                   .stream()
                                                   .filter(v -> v != theTerminal.getVariable())
                                                   .forEach(theConsumer);
            }
        }

        /**
         * Collects the ids of the non-anonymous ASTVar nodes that the visitor reaches beneath
         * theNode.
         */
        private Set<Integer> getDistinguishedVariables(Node theNode) {

            Set<Integer> aVars = Sets.newHashSet();

            theNode.jjtAccept(new AbstractASTVisitor() {

                @Override
                public Object visit(ASTVar node, Object data) throws VisitorException {

                    if (!node.isAnonymous()) {
                        aVars.add(getVarInfoBuilder().getVarId(node.getName()));
                    }

                    return null;
                }
            }, null);

            return aVars;
        }

        /**
         * The first child is the terminal variable, which is always added to the projection. A
         * variable alone is a variable terminal. A second child that builds a plan becomes a
         * pattern terminal, with anonymous variables projected out. A constant becomes a constant
         * terminal; anything else fails with theMsg as the message prefix.
         */
        private PathTerminal parsePathTerminal(ASTPathTerminal theTerminal, PlanNode theVia, String theMsg) {
            Variable aVar = visit((ASTVar) theTerminal.jjtGetChild(0), NO_DATA);
            getVarInfoBuilder().addToProjection(aVar.getName());
            if (theTerminal.jjtGetNumChildren() == 1) {
                return new VariablePathTerminal(aVar.getName());
            }

            Object aSecondArg = theTerminal.jjtGetChild(1).jjtAccept(this, NO_DATA);

            PathTerminal aPathTerminal;

            if (aSecondArg instanceof PlanNode) {
                PlanNode aPattern = (PlanNode) aSecondArg;

                Set<Integer> aVars = getDistinguishedVariables(theTerminal.jjtGetChild(1));

                if (aPattern.getAllVars().stream().anyMatch(v -> !aVars.contains(v))) {
                    // There are some anonymous variables or blank nodes in the pattern, so alter the pattern to remove these
                    aPattern = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aVars)), aPattern));
                }

                aPathTerminal = new PatternPathTerminal(aVar.getName(), aPattern);
            }
            else if (aSecondArg instanceof Constant) {
                aPathTerminal = new ConstantPathTerminal(aVar.getName(), (Constant) aSecondArg);
            }
            else {
                throw new QueryParseException(theMsg + " unexpected expression");
            }

            return aPathTerminal;
        }

        /**
         * null is ASK, ASTSelect is SELECT and ASTPathQuery is PATH; every other projection node,
         * such as CONSTRUCT, DESCRIBE or VALIDATE, counts as GRAPH.
         */
        private SPARQLUtil.QueryType getQueryType(final Node theProjection) {
            if (theProjection == null) {
                return SPARQLUtil.QueryType.ASK;
            }
            else if (theProjection instanceof ASTSelect) {
                return SPARQLUtil.QueryType.SELECT;
            }
            else if (theProjection instanceof ASTPathQuery) {
                return SPARQLUtil.QueryType.PATH;
            }

            return SPARQLUtil.QueryType.GRAPH;
        }

        /**
         * Builds a query in a fixed order: the WHERE plan (or the given node), a slice for ASK,
         * GROUP BY, implicit groups for SELECT, HAVING, VALUES, ORDER BY, the SELECT projection,
         * LIMIT and OFFSET, and finally the graph template for GRAPH queries. Because the
         * projection follows ORDER BY, ordering can use variables that are not projected. Because
         * the template follows the slice, LIMIT counts solutions rather than triples.
         */
        private PlanNode query(ASTQuery theQuery, Supplier<Node> theProjectionSupplier, Object theNode) throws VisitorException {

            Node aProjectionNode = theProjectionSupplier != null ? theProjectionSupplier.get() : null;

            SPARQLUtil.QueryType aQueryType = getQueryType(aProjectionNode);

            ASTWhereClause aWhereClause = theQuery.getWhereClause();

            boolean aTopLevel = mTopLevel;

            // Nested queries reached from here see false, so only the outermost query takes the
            // context's LIMIT and OFFSET; the saved value is put back at the end.
            mTopLevel = false;

            PlanNode aNode;

            if (theNode != null) {
                aNode = (PlanNode) theNode;
            }
            else {
                aNode = aWhereClause == null ? PlanNodes.singleton() : (PlanNode) aWhereClause.jjtAccept(this, NO_DATA);
            }

            // ASK only needs to know whether one solution exists, so without grouping the WHERE
            // plan is cut to offset 0, limit 1 before the rest of the steps.
            if (aQueryType == SPARQLUtil.QueryType.ASK && theQuery.getGroupClause() == null && theQuery.getHavingClause() == null) {
                // Example: ASK { ?s ?p ?o } becomes a slice with offset 0 and limit 1 over the
                // pattern. With GROUP BY or HAVING the slice is skipped, since groups must see
                // every solution.
                aNode = PlanNodes.slice(aNode, 0L, 1L);
            }

            ASTGroupClause aGroup = theQuery.getGroupClause();

            if (aGroup != null) {
                aNode = visit(aGroup, aNode);
            }

            if (aQueryType == SPARQLUtil.QueryType.SELECT) {
                aNode = insertImplicitGroups((ASTSelect) aProjectionNode, aNode);
            }

            ASTHavingClause aHaving = theQuery.getHavingClause();

            if (aHaving != null) {
                aNode = visit(aHaving, aNode);
            }

            ASTBindingsClause aValues = theQuery.getBindingsClause();

            if (aValues != null) {
                // The VALUES clause after the query is joined to the right of the plan built so
                // far.
                aNode = joinIfNecessary(aNode, visit(aValues, NO_DATA));
            }

            ASTOrderClause aOrder = theQuery.getOrderClause();

            if (aOrder != null) {
                aNode = applyOrder(aOrder, aNode);
            }

            if (aQueryType == SPARQLUtil.QueryType.SELECT) {
                aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
            }

            ASTLimit aLimitNode = theQuery.getLimit();
            long aLimit = -1;

            if (aLimitNode != null) {
                aLimit = aLimitNode.getValue();
            }

            // Example: a top-level query with LIMIT 10 and a context LIMIT of 5 uses 5; in a
            // subquery the query's own LIMIT 10 stays.
            if (aTopLevel && mPlanContext.has(Plans.LIMIT)) {
                aLimit = mPlanContext.get(Plans.LIMIT);
            }

            ASTOffset aOffsetNode = theQuery.getOffset();
            long aOffset = 0;

            if (aOffsetNode != null) {
                aOffset = aOffsetNode.getValue();
            }

            if (aTopLevel && mPlanContext.has(Plans.OFFSET)) {
                aOffset = mPlanContext.get(Plans.OFFSET);
            }

            // -1 means no limit. Example: OFFSET 0 without LIMIT adds no slice, while OFFSET 5
            // adds one with limit -1.
            if (aOffset > 0 || aLimit != -1) {
                aNode = PlanNodes.slice().limit(aLimit).offset(aOffset).arg(aNode).build();
            }

            // PATH queries match neither SELECT nor GRAPH; their projection is already part of
            // theNode.
            if (aQueryType == SPARQLUtil.QueryType.GRAPH) {
                aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
            }

            mTopLevel = aTopLevel;

            return aNode;
        }

        /**
         * Each condition that is a plain variable becomes a group key. An expression gets an
         * alias, from AS or a fresh anonymous variable, bound by a BIND placed below the group.
         * Example: GROUP BY (YEAR(?d) AS ?y) ?z binds ?y to YEAR(?d) and groups by [?y, ?z].
         */
        @Override
        public GroupPlanNode visit(final ASTGroupClause node, final Object data) throws VisitorException {
            GroupPlanNode.GroupPlanNodeBuilder aGroup = PlanNodes.group();

            final PlanNode aArg = (PlanNode)data;

            // group-by can take expressions.  For these, we'll create an EXPR variable and do a BIND(expr as ?var) first

            Map<Integer, Expression> aBindings = null;
            List<Integer> aNames = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());

            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Node aGroupCondition = node.jjtGetChild(i);

                Expression aGroupByExpr = (Expression) aGroupCondition.jjtGetChild(0).jjtAccept(mExprBuilder, NO_DATA);

                if (aGroupByExpr instanceof Variable) {
                    aNames.add(((Variable) aGroupByExpr).getName());
                }
                else {
                    // an expression, start tracking

                    final Variable aAlias;

                    if (aGroupCondition.jjtGetNumChildren() > 1) {
                        aAlias = (Variable) aGroupCondition.jjtGetChild(1).jjtAccept(mExprBuilder, NO_DATA);
                    }
                    else {
                        aAlias = getNewVariable();
                    }

                    if (aBindings == null) {
                        aBindings = Maps.newHashMapWithExpectedSize(node.jjtGetNumChildren());
                    }

                    aBindings.put(aAlias.getName(), aGroupByExpr);

                    aNames.add(aAlias.getName());
                }
            }

            if (aBindings != null) {

                // create a BIND node to do the expression projections

                PlanNode aProjected = PlanNodes.bind()
                                               .bindAll(aBindings)
                                               .arg(aArg)
                                               .build();

                aGroup.arg(aProjected)
                      .by(aNames);
            }
            else {
                aGroup.arg(aArg)
                      .by(aNames);
            }

            return aGroup.build();
        }

        /**
         * The HAVING conditions are combined with AND. Each aggregate found is replaced by a fresh
         * variable and added to a group, and the search repeats until none is left. The group is
         * the argument itself when that is a GroupPlanNode, otherwise a new group over it. The
         * filter then sits above the group. Example: HAVING (COUNT(?x) > 2) gives the aggregate ?v
         * = COUNT(?x) and the filter ?v > 2.
         */
        @Override
        public PlanNode visit(final ASTHavingClause node, final Object data) throws VisitorException {

            PlanNode aArg = (PlanNode)data;

            GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;

            Expression aExpr = null;

            for (int i = 0; i < node.jjtGetChild(0).jjtGetNumChildren(); i++) {
                Expression aChildExpr = (Expression)node.jjtGetChild(0).jjtGetChild(i).jjtAccept(mExprBuilder, NO_DATA);

                aExpr = aExpr == null ? aChildExpr : Expressions.and(aExpr, aChildExpr);
            }

            FindResult<Expression> aResult = Expressions.find(aExpr, expr -> expr instanceof Aggregate);
            while (aResult.isFound()) {
                final Variable aVar = getNewVariable();
                // The Root wrapper lets an aggregate that is the whole expression be replaced,
                // with the edited expression read back from it.
                final Root aRoot = new Root(aExpr);
                aResult.getParent().replaceArg(aResult.get(), aVar);

                aExpr = aRoot.getArg();

                if (aGroupBuilder == null) {
                    if (aArg instanceof GroupPlanNode) {
                        aGroupBuilder = ((GroupPlanNode) aArg).toBuilder();
                    }
                    else {
                        aGroupBuilder = PlanNodes.group().arg(aArg);
                    }
                }

                aGroupBuilder.withAggregate(aVar.getName(), (Aggregate) aResult.get());

                aResult = Expressions.find(aExpr, expr -> expr instanceof Aggregate);
            }

            if (aGroupBuilder != null) {
                aArg = aGroupBuilder.build();
            }

            return PlanNodes.filter(aExpr, aArg);
        }

        @Override
        public PlanNode visit(final ASTWhereClause node, final Object data) throws VisitorException {
            // Visits the clause's group pattern with no preceding plan.
            return ((PlanNode)node.getGraphPatternGroup().jjtAccept(this, NO_DATA));
        }

        /**
         * Path modifiers are read by the path element visit through getPathMod, so visiting one
         * directly is unsupported.
         */
        @Override
        public Object visit(final ASTPathMod node, final Object data) throws VisitorException {
            throw new UnsupportedOperationException();
        }

        /**
         * These nodes are read through their parent nodes or the declaration processors; reaching
         * any of them here throws AssertionError.
         */
        @Override
        public Object visit(final ASTGroupCondition node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTProjectionElem node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTLimit node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTOffset node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTPrefixDecl node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTQName node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTDatasetClause node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTBaseDecl node, final Object data) throws VisitorException {
            throw new AssertionError();
        }
	}

    /**
     * Base class for generating plans that track query variables
     */
    private static class VariableBuilder extends AbstractASTVisitor {

        /** Track variable names -> ids and vice-versa */
        private final PlanVarInfo.Builder mVarInfoBuilder;

        /** The current scope */
        protected ScopeNode.ScopeNodeBuilder mScope;

        /** The current context scope */
        protected QueryTerm mCurrentContext;

        /** Filters of the current scope */
        protected List<Expression> mFilters;

        /** Scope hints collected */
        protected Map<String, Hint<?>> mScopeHints;

        /**
         * Ensures the four graph-query variable names are registered and projected only once per
         * builder.
         */
        private boolean mAdded = false;

        private VariableBuilder(final PlanVarInfo.Builder theVarInfoBuilder) {
            mVarInfoBuilder = theVarInfoBuilder;
        }

        /**
         * Returns the builder which tracks the variable information
         */
        PlanVarInfo.Builder getVarInfoBuilder() {
            return mVarInfoBuilder;
        }

        /**
         * Returns the parser's variable information
         */
        public PlanVarInfo getVarInfo() {
            // Builds a fresh snapshot from the builder on every call.
            return mVarInfoBuilder.build();
        }

        /**
         * Get the id associated with the variable name, creating it if it does not
         * exist yet.
         *
         * @param theVarName
         *            the variable name.
         * @return the associated id.
         */
        int getVariableId(final String theVarName) {
            // -1 from getVarId means the name is unknown, and it is registered then.
            int aId = mVarInfoBuilder.getVarId(theVarName);
            if (aId == -1) {
                return mVarInfoBuilder.addVar(theVarName);
            }
            return aId;
        }

        /**
         * Get a new anonymous variable.
         */
        final Variable getNewVariable() {
            // The new variable is always marked anonymous.
            final Variable var = mVarInfoBuilder.getNewVariable();
            mVarInfoBuilder.markAsAnonymous(var.getName());
            return var;
        }

        /**
         * Registers subject, predicate, object and context as named variables and adds them to the
         * projection. CONSTRUCT, DESCRIBE, VALIDATE and the update templates later look up their
         * ids by these names.
         */
        final void addVariableNamesForGraphQuery() {
            if (mAdded) {
                return;
            }

            mAdded = true;

            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("subject"));
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("predicate"));
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("object"));
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("context"));
        }

        /**
         * Accepts the specified visitor on each of the node's children starting at the specified offset.
         */
        protected ScopeNode gatherChildren(final SimpleNode node, final int offset) {
            // Joins each child's returned node, starting at offset, into a new scope; the
            // children's effect on mScope is not read here.
            final ScopeNode.ScopeNodeBuilder scope = PlanNodes.scope();
            for (int i = offset; i < node.jjtGetNumChildren(); i++) {
                scope.join((PlanNode)node.jjtGetChild(i).jjtAccept(this, NO_DATA));
            }
            return scope.build();
        }

        /**
         * Convert the specified Triple Patterns BGP into projection expressions.
         *
         * @param theBGP the triple patterns BGP to be converted into a {@link Projection}
         * @param theBindings any bindings that may be necessary as a result of the graph template (e.g. bnodes)
         */
        Projection triplePatternsToProjection(final Iterable<ScanNode> theBGP, Map<Integer, Expression> theBindings, final UpdateBuilder.GraphTemplate theTemplate) {
            // Each scan becomes one projection expression that maps its four positions onto the
            // subject, predicate, object and context variables. Constants are projected as
            // constants. Anonymous subjects and objects (blank nodes) are projected but also bound
            // to a new bnode() per solution, and DELETE templates reject anonymous subjects. Other
            // variables are marked as used. A missing context projects the default graph constant.
            // Example: _:b :p ?o yields the subject bound by bnode(), the predicate :p, the object
            // ?o and the context DEFAULT.
            final ImmutableList.Builder<ProjectionExpression> aBuilder = ImmutableList.builder();

            for (final ScanNode aScan : theBGP) {
                ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();

                if (aScan.getSubject() instanceof Constant) {
                    aProjExprBuilder.add(aScan.getSubject(), getVariableId("subject"));
                }
                else {
                    // blank nodes are parsed is variables (ASTVar)
                    if (getVarInfoBuilder().isAnonymous(aScan.getSubject().getName())) {
                        if (theTemplate == UpdateBuilder.GraphTemplate.DELETE) {
                            throw new QueryParseException("Blank nodes not allowed in DELETE templates");
                        }

                        aProjExprBuilder.add(aScan.getSubject().getName(), getVariableId("subject"));

                        // we need to generate a bnode() before projecting
                        theBindings.put(aScan.getSubject().getName(), new BNodeFunction());
                    }
                    else {
                        aProjExprBuilder.add(aScan.getSubject(), getVariableId("subject"));
                        // mark as used
                        getVarInfoBuilder().markAsUsed(aScan.getSubject().getName());
                    }
                }

                if (aScan.getPredicate() instanceof Constant) {
                    aProjExprBuilder.add(aScan.getPredicate(), getVariableId("predicate"));
                }
                else {
                    aProjExprBuilder.add(aScan.getPredicate(), getVariableId("predicate"));
                    // mark as used
                    getVarInfoBuilder().markAsUsed(aScan.getPredicate().getName());
                }

                if (aScan.getObject() instanceof Constant) {
                    aProjExprBuilder.add(aScan.getObject(), getVariableId("object"));
                }
                else {
                    // blank nodes are parsed is variables (ASTVar)
                    if (getVarInfoBuilder().isAnonymous(aScan.getObject().getName())) {
                        aProjExprBuilder.add(aScan.getObject().getName(), getVariableId("object"));

                        // we need to generate a bnode() before projecting
                        theBindings.put(aScan.getObject().getName(), new BNodeFunction());
                    }
                    else {
                        aProjExprBuilder.add(aScan.getObject(), getVariableId("object"));
                        // mark as used
                        getVarInfoBuilder().markAsUsed(aScan.getObject().getName());
                    }
                }

                if (aScan.getContext() != null) {
                    if (aScan.getContext() instanceof Constant) {
                        aProjExprBuilder.add(aScan.getContext(), getVariableId("context"));
                    }
                    else {
                        aProjExprBuilder.add(aScan.getContext(), getVariableId("context"));
                        // mark as used
                        getVarInfoBuilder().markAsUsed(aScan.getContext().getName());
                    }
                }
                else {
                    aProjExprBuilder.add(Expressions.constant(Contexts.DEFAULT, -1L), getVariableId("context"));
                }

                aBuilder.add(aProjExprBuilder.build());
            }

            return Projection.project(aBuilder.build());
        }

        /**
         * Expands an RDF collection into rdf:first/rdf:rest scans added to mScope, with fresh
         * anonymous variables for the list nodes and rdf:nil ending the last one. Example: (1 2)
         * with head h yields h first 1, h rest n1, n1 first 2, n1 rest nil. The head variable is
         * returned; an empty collection adds no scans.
         */
        @Override
        public final QueryTerm visit(final ASTCollection node, final Object data) throws VisitorException {
            final int aSize = node.jjtGetNumChildren();

            // The name gets a random UUID suffix, so list variables never collide with each other
            // or with query variables.
            final QueryTerm aTheInitialHead = createVariable(generateVariableName("_list"));
            getVarInfoBuilder().markAsAnonymous(aTheInitialHead.getName());

            QueryTerm aListVar = aTheInitialHead;

            for (int i = 0; i < aSize; i++) {
                final QueryTerm aChild = (QueryTerm) node.jjtGetChild(i).jjtAccept(this, data);

                final QueryTerm aNext;
                if (i == aSize - 1) {
                    aNext = Expressions.constant(RDF.NIL);
                }
                else {
                    aNext = createVariable(generateVariableName("_listNode"));
                    getVarInfoBuilder().markAsAnonymous(aNext.getName());
                }

                mScope.addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.FIRST), aChild, mCurrentContext))
                      .addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.REST), aNext, mCurrentContext));

                aListVar = aNext;
            }

            return aTheInitialHead;
        }

        @Override
        public final Variable visit(final ASTVar theNode, final Object data) throws VisitorException {
            // Anonymous AST variables, such as blank nodes rewritten as variables, are marked
            // anonymous.
            return createVariable(theNode);
        }

        @Override
        public final Constant visit(final ASTRDFLiteral theNode, final Object data) throws VisitorException {
            final Literal aLiteral;
            // A language tag takes precedence over a datatype; with neither, a plain literal is
            // built.
            if (theNode.getLang() != null) {
                aLiteral = Values.literal(theNode.getLabel().getValue(), theNode.getLang());
            }
            else if (theNode.getDatatype() != null) {
                aLiteral = Values.literal(theNode.getLabel().getValue(), Values.iri(theNode.getDatatype().getValue()));
            }
            else {
                aLiteral = Values.literal(theNode.getLabel().getValue());
            }
            return Expressions.constant(aLiteral);
        }

        @Override
        public final Constant visit(final ASTBlankNode theNode, final Object data) throws VisitorException {
            // A labelled blank node becomes a constant bnode with its parsed id.
            return Expressions.constant(Values.bnode(theNode.getID()));
        }

        @Override
        public final Constant visit(final ASTNumericLiteral theNode, final Object data) throws VisitorException {
            return Expressions.constant(Values.literal(theNode.getValue(), theNode.getDatatype()));
        }

        @Override
        public final Constant visit(final ASTIRI theNode, final Object data) throws VisitorException {
            // Values.resource chooses the kind of resource from the string.
            return Expressions.constant(Values.resource(theNode.getValue()));
        }

        @Override
        public Object visit(final ASTUnprefixedFunctionName node, final Object nothing) throws VisitorException {
            // The bare name becomes a string constant; ASTFunctionDefinition handling reads the
            // name from the node instead.
            return Expressions.constant(node.getFunctionName());
        }

        @Override
        public Constant visit(ASTTrue node, Object data) throws VisitorException {
            return Expressions.True();
        }

        @Override
        public Constant visit(ASTFalse node, Object data) throws VisitorException {
            return Expressions.False();
        }

        /**
         * Creates a variable based on the given abstract node. Anonymous nodes are marked as anonymous variables.
         *
         * @param theVar the source variable node.
         *
         * @return a variable model object.
         */
        private Variable createVariable(ASTVar theVar) {
            final Variable aVar = createVariable(theVar.getName());
            if (theVar.isAnonymous()) {
                mVarInfoBuilder.markAsAnonymous(aVar.getName());
            }
            return aVar;
        }

        /**
         * Generates a new variable based on the provided base name.
         */
        final String generateVariableName(final String theBaseName) {
            // Example: "_list" becomes "_list_" followed by a random UUID whose hyphens are
            // replaced by underscores.
            return theBaseName + "_" + UUID.randomUUID().toString().replaceAll("-", "_");
        }

        /**
         * Creates a variable for the given name, registering the name if it is not known yet.
         *
         * @param theVarName the source variable name.
         *
         * @return a variable abstract syntax object
         */
        final Variable createVariable(final String theVarName) {
            // An unknown name is registered and its new id used. A known id is passed to
            // addVar(int) before the variable is returned.
            final int aId = mVarInfoBuilder.getVarId(theVarName);
            if (aId == -1) {
                return Expressions.variable(mVarInfoBuilder.addVar(theVarName));
            }
            else {
                mVarInfoBuilder.addVar(aId);

                return Expressions.variable(aId);
            }
        }
    }

    /**
     * Handles transforming a SPARQL Update AST into an execution plan.
     *
     */
    private static final class UpdateBuilder extends VariableBuilder {
        /**
         * Graph patterns and function definitions are built by this generator, which shares the
         * variable registry.
         */
        private final GeneratePlan mPlanBuilder;

        /**
         * The dataset of the most recent DELETE/INSERT ... WHERE operation, set in the Modify
         * visit.
         */
        private UpdateQueryDataset mDataset;

        UpdateBuilder(final GeneratePlan thePlanBuilder) {
            // Passing the plan builder's var info builder gives both visitors the same variable
            // ids.
            super(thePlanBuilder.getVarInfoBuilder());
            mPlanBuilder = thePlanBuilder;
        }

        /**
         * Resolves a graph reference. GRAPH or DEFAULT with an IRI gives that IRI; a graph
         * reference with an IRI gives the IRI, and otherwise its DEFAULT, NAMED, LOCAL or VIRTUAL
         * keyword gives the matching constant, falling back to ALL. A plain IRI or blank node
         * gives itself. Anything else, including DEFAULT without an IRI, gives empty, which
         * callers turn into null.
         */
        private Optional<Resource> getGraph(final Node theNode) throws VisitorException {
            if (theNode instanceof ASTGraphOrDefault) {
                // graph or default

                ASTGraphOrDefault aSourceGraph = ((ASTGraphOrDefault) theNode);
                if (aSourceGraph.jjtGetNumChildren() > 0) {
                    return Optional.of((Resource)((QueryTerm)aSourceGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value());
                }
            }
            else if (theNode instanceof ASTGraphRefAll) {
                ASTGraphRefAll aGraph = (ASTGraphRefAll) theNode;
                if (aGraph.jjtGetNumChildren() > 0) {
                    return Optional.of((Resource)((QueryTerm)aGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value());
                }
                else if (aGraph.isDefault()) {
                    return Optional.of(Contexts.DEFAULT);
                }
                else if (aGraph.isNamed()) {
                    return Optional.of(Contexts.NAMED);
                }
                else if (aGraph.isLocal()) {
                    return Optional.of(Contexts.LOCAL);
                }
                else if (aGraph.isVirtual()) {
                    return Optional.of(Contexts.VIRTUAL);
                }
                else {
                    return Optional.of(Contexts.ALL);
                }
            }
            else if (theNode instanceof ASTIRI || theNode instanceof ASTBlankNode) {
                return Optional.of((Resource)((QueryTerm)theNode.jjtAccept(this, NO_DATA)).getValue().value());
            }

            return Optional.empty();
        }

        /**
         * Constructs a new {@link UpdateQueryDataset} from the {@link PlanContext} and the provided list of {@link
         * ASTDatasetClause}s
         *
         * See: http://www.w3.org/TR/sparql11-update/#removesDef
         */
        private UpdateQueryDataset createDataset(final List<ASTDatasetClause> theDatasets, final IRI theWith) {
            // The WHERE dataset comes from the context's dataset when one is set, else from USING
            // clauses, else from the vendor default. Remove graphs come from the context's default
            // remove graphs, else WITH, else the default graph; the insert graph likewise from the
            // context, else WITH, else the default graph. Example: WITH <g> and nothing else gives
            // the default WHERE dataset, remove graphs {g} and insert graph g.
            ImmutableSet<Resource> aRemoveGraphs = ImmutableSet.<Resource>of(Contexts.DEFAULT);
            IRI aInsertGraph = Contexts.DEFAULT;

            final Dataset aDataset = mPlanBuilder.mPlanContext.get(Plans.DATASET);
            GraphMapper aWhereGraphMapper = GraphMapper.filterAware(mPlanBuilder.mPlanContext.graphMapper(),
                                                                    mPlanBuilder.mPlanContext.filter(),
                                                                    ActionType.READ);
            QueryDataset aWhereDataset;

            boolean aDefaultDataset = false;
            if (aDataset != Datasets.NO_DATASET) {
                // Dataset specified on the PlanContext
                aWhereDataset = initializeQueryDataset(mPlanBuilder.mPlanContext, aDataset);
            }
            else if (theDatasets != null && !theDatasets.isEmpty()) {
                // Build a dataset based on the dataset clauses
                final QueryDataset.QueryDatasetBuilder aDatasetBuilder = QueryDataset.builder();
                for (final ASTDatasetClause aDatasetClause : theDatasets) {
                    // A USING clause may name an IRI or a blank node; NAMED selects the named
                    // graph list.
                    final Resource aGraph = (aDatasetClause.jjtGetChild(0) instanceof ASTIRI
                                                 ? Values.iri(((ASTIRI) aDatasetClause.jjtGetChild(0)).getValue())
                                                 : Values.bnode(((ASTBlankNode) aDatasetClause.jjtGetChild(0)).getID()));

                    if (aDatasetClause.isNamed()) {
                        aDatasetBuilder.namedGraphs(aGraph);
                    }
                    else {
                        aDatasetBuilder.defaultGraphs(aGraph);
                    }
                }

                aWhereDataset = aDatasetBuilder.build();
            }
            else {
                // No dataset given, use the default one
                aDefaultDataset = true;
                aWhereDataset = initializeQueryDataset(mPlanBuilder.mPlanContext, null);
            }

            // See: http://www.w3.org/TR/sparql11-update/#removesDef for removals
            if (!aDataset.defaultRemoveGraphs().isEmpty()) {
                aRemoveGraphs = aDataset.defaultRemoveGraphs();
            }
            else if (theWith != null) {
                aRemoveGraphs = ImmutableSet.of(theWith);
            }

            if (aDataset.defaultInsertGraph().isPresent()) {
                aInsertGraph = (IRI) aDataset.defaultInsertGraph().get();
            }
            else if (theWith != null) {
                aInsertGraph = theWith;
            }

            // The WHERE dataset is mapped with READ access checks, as for queries.
            aWhereDataset = aWhereDataset.map(aWhereGraphMapper);

            return aDefaultDataset
                       ? UpdateQueryDataset.createDefault(aWhereDataset, aRemoveGraphs, aInsertGraph)
                       : UpdateQueryDataset.create(aWhereDataset, aRemoveGraphs, aInsertGraph);
        }

        /**
         * Constructs a new {@link UpdateQueryDataset} from the provided list of {@link ASTDatasetClause}s
         *
         * See: http://www.w3.org/TR/sparql11-update/#removesDef
         */
        private UpdateQueryDataset createDataset(final List<ASTDatasetClause> theDatasets) {
            return createDataset(theDatasets, null);
        }

        @Override
        public Object visit(final ASTEmbeddedTriplePattern node, final Object data) {
            // Logs the node and falls back to the default visit.
            LOGGER.warn("visit() -- ASTEmbeddedTriplePattern node: " + node.dump(""));
            return defaultVisit(node, data);
        }

        /**
         * The WITH graph is evaluated first, and the graph-query variables are registered for the
         * templates. The WITH graph becomes the context of both visitors only when
         * isReadDatasetSpecified is true. The WHERE clause is built by the plan builder, and the
         * DELETE and INSERT templates by this builder. Both contexts are cleared afterwards, so
         * later operations start without one.
         */
        @Override
        public Object visit(final ASTModify theNode, final Object theData) throws VisitorException {
            final Constant aWith = theNode.getWithClause() != null ? (Constant) theNode.getWithClause().jjtAccept(this, NO_DATA) : null;

            addVariableNamesForGraphQuery();

            mDataset = createDataset(theNode.getDatasetClauseList(), aWith == null ? null : (IRI) aWith.getValue().value());

            mCurrentContext = mDataset.isReadDatasetSpecified() ? aWith : null;
            // The plan builder gathers the template triples, so its context must match for their
            // scans to carry the graph.
            mPlanBuilder.mCurrentContext = mCurrentContext;

            final PlanNode aWhere = PlanNodes.nodeOrScopeUnwrapped((PlanNode) theNode.getWhereClause().jjtAccept(mPlanBuilder, NO_DATA));

            final ProjectionPlanNode aDelete;
            if (theNode.getDeleteClause() != null) {
                aDelete = (ProjectionPlanNode) theNode.getDeleteClause().jjtAccept(this, NO_DATA);
            }
            else {
                aDelete = null;
            }

            final ProjectionPlanNode aInsert;
            if (theNode.getInsertClause() != null) {
                aInsert = (ProjectionPlanNode) theNode.getInsertClause().jjtAccept(this, NO_DATA);
            }
            else {
                aInsert = null;
            }

            mCurrentContext = null;
            mPlanBuilder.mCurrentContext = null;

            return UpdatePlanNodes.modify()
                                  .delete(aDelete)
                                  .insert(aInsert)
                                  .where(aWhere)
                                  .activeGraph(mDataset)
                                  .build();
        }

        @Override
        public Object visit(final ASTMove node, final Object data) throws VisitorException {
            // Missing graph references become null in the builder.
            return UpdatePlanNodes.move()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .destination(getGraph(node.jjtGetChild(1)).orElse(null))
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTAdd node, final Object data) throws VisitorException {
            return UpdatePlanNodes.add()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .destination(getGraph(node.jjtGetChild(1)).orElse(null))
                                  .build();
        }


        @Override
        public PlanNode visit(final ASTCopy node, final Object data) throws VisitorException {
            return UpdatePlanNodes.copy()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .destination(getGraph(node.jjtGetChild(1)).orElse(null))
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTCreate node, final Object data) throws VisitorException {
            // CREATE names a single graph.
            return UpdatePlanNodes.create()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .build();
        }


        @Override
        public ProjectionPlanNode visit(final ASTDeleteClause theNode, final Object nothing) throws VisitorException {
            try {
                // PlanException cannot cross the visitor interface, so it is wrapped; parseUpdate
                // unwraps it again.
                return updateToProjection(theNode, GraphTemplate.DELETE);
            } catch (final PlanException e) {
                throw new VisitorException(e);
            }
        }

        /**
         * Tells triplePatternsToProjection which template is being built; DELETE rejects blank
         * node subjects.
         */
        private enum GraphTemplate {
            DELETE,
            INSERT,
            CONSTRUCT
        
        }

        /**
         * Turns a template scope into a projection over a singleton. The scans give the
         * projection, and BIND nodes among the scope's other members add their bindings next to
         * the bnode() bindings. Non-scan members other than BIND are not used.
         */
        private ProjectionPlanNode toProjection(final ScopeNode theGraphPattern, final GraphTemplate theTemplate) throws PlanException {

            final Iterable<ScanNode> aBGP = theGraphPattern.getScans();

            final Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);

            final Projection aProjection = triplePatternsToProjection(aBGP, aBindings, theTemplate);

            PlanNode aArg =  PlanNodes.singleton();

            final Iterable<PlanNode> aNonScans = theGraphPattern.getJoined();

            aNonScans.forEach(n -> {
                if (n instanceof BindPlanNode) {
                    final BindPlanNode aBind = (BindPlanNode) n;
                    aBindings.putAll(aBind.getBindings());
                }
            });

            if (!aBindings.isEmpty()) {
                aArg = PlanNodes.bind()
                                .bindAll(aBindings)
                                .arg(aArg)
                                .build();
            }

            return PlanNodes.projection(aProjection, aArg);
        }

        ProjectionPlanNode updateToProjection(final SimpleNode theNode, final GraphTemplate theTemplate) throws VisitorException, PlanException {
            // The clause's children are gathered by the plan builder, so their scans carry its
            // current context.
            return toProjection(mPlanBuilder.gatherChildren(theNode, 0), theTemplate);
        }

        @Override
        public PlanNode visit(final ASTDeleteData node, final Object nothing) throws VisitorException {
            // Blank nodes are rejected when the data block is parsed for DELETE DATA.
            final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());

            final ASTUnparsedQuadDataBlock aDataBlock = node.jjtGetChild(ASTUnparsedQuadDataBlock.class);

            return UpdatePlanNodes.delete(dataBlockToGraph(aDataBlock.getDataBlock(), false, mPlanBuilder.mPlanContext), aDataset);
        }

        @Override
        public PlanNode visit(final ASTDeleteWhere theNode, final Object nothing) throws VisitorException {
            // The same gathered pattern is used as the WHERE plan and as the DELETE template.
            addVariableNamesForGraphQuery();

            final UpdateQueryDataset aDataset = createDataset(theNode.getDatasetClauseList());

            final ScopeNode aWhere = mPlanBuilder.gatherChildren(theNode, 0);

            try {
                return UpdatePlanNodes.modify()
                                      .delete(toProjection(aWhere, GraphTemplate.DELETE))
                                      .where(aWhere)
                                      .activeGraph(aDataset)
                                      .build();
            }
            catch (final PlanException e) {
                throw new VisitorException(e);
            }
        }


        @Override
        public PlanNode visit(final ASTDrop node, final Object data) throws VisitorException {

            // DROP produces the same clear node as CLEAR.
            return UpdatePlanNodes.clear()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTInsertClause node, final Object nothing) throws VisitorException {
            try {
                return updateToProjection(node, GraphTemplate.INSERT);
            } catch (final PlanException e) {
                throw new VisitorException(e);
            }
        }

        @Override
        public PlanNode visit(final ASTInsertData node, final Object data) throws VisitorException {
            // Blank nodes are allowed when the data block is parsed for INSERT DATA.
            final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());

            final ASTUnparsedQuadDataBlock aDataBlock = node.jjtGetChild(ASTUnparsedQuadDataBlock.class);

            return UpdatePlanNodes.insert(dataBlockToGraph(aDataBlock.getDataBlock(), true, mPlanBuilder.mPlanContext), aDataset);
        }

        @Override
        public PlanNode visit(final ASTInsertValidate node, final Object data) throws VisitorException {
            // Inserts the results of the nested VALIDATE into the named graph. The validate node
            // is the WHERE plan, and its subject, predicate and object are projected with the
            // graph as constant context. The active graphs are the default dataset and the default
            // graph.
            final IRI graph = (IRI) ((QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value();
            final ValidatePlanNode validate = mPlanBuilder.visit(node.jjtGetChild(ASTValidateQuery.class), NO_DATA);
            final ProjectionExpression projection = ProjectionExpression.builder()
                                                                        .add(validate.getSubjectVar())
                                                                        .add(validate.getPredicateVar())
                                                                        .add(validate.getObjectVar())
                                                                        .add(Expressions.constant(graph), validate.getContextVar())
                                                                        .build();
            final ProjectionPlanNode insertNode = PlanNodes.projection(Projection.project(projection), PlanNodes.singleton());
            final UpdateQueryDataset dataset = UpdateQueryDataset.create(QueryDataset.DEFAULT, ImmutableSet.of(Contexts.DEFAULT), Contexts.DEFAULT);
            return UpdatePlanNodes.modify()
                                  .activeGraph(dataset)
                                  .insert(insertNode)
                                  .where(validate)
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTLoad node, final Object data) throws VisitorException {
            return UpdatePlanNodes.load()
            		              .silent(node.isSilent())
            		              .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .destination(node.jjtGetNumChildren() > 1 ? getGraph(node.jjtGetChild(1)).orElse(null) : null)
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTClear node, final Object data) throws VisitorException {
            return UpdatePlanNodes.clear()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .build();
        }

        @Override
        public StoredFunctionDefinition visit(final ASTFunctionDefinition node, final Object nothing) throws VisitorException {
            // Definitions go to the plan builder's registry, so later operations and WHERE clauses
            // can call them.
            return mPlanBuilder.visit(node, NO_DATA);
        }

        @Override
        public PlanNode visit(final ASTUnparsedQuadDataBlock node, final Object data) throws VisitorException {
            // These nodes are handled by parseUpdate or through their parents; visiting them here
            // throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public PlanNode visit(final ASTUpdateContainer node, final Object data) throws VisitorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public PlanNode visit(final ASTUpdateSequence node, final Object data) throws VisitorException {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Converts expression subtrees into Expression objects. Variables, literals, IRIs and EXISTS
     * patterns are delegated to the owning VariableBuilder, so variable ids and graph context
     * agree with the patterns. Function calls are resolved through a local registry.
     */
    private static final class ExpressionBuilder extends AbstractASTVisitor {
        
        private final VariableBuilder mVarBuilder;

        /**
         * Wraps the context's registry, so functions defined in the query are visible only to this
         * builder and its owner.
         */
        private final LocalFunctionRegistry mFunctionRegistry;

        ExpressionBuilder(final VariableBuilder theVarBuilder, FunctionRegistry theFunctionRegistry) {
            mVarBuilder = theVarBuilder;
            mFunctionRegistry = new LocalFunctionRegistry(theFunctionRegistry);
        }


		@Override
		public Object visit(ASTEmbeddedTriplePattern node, Object data) {
            // Embedded triple patterns and the terms below are built by the owning builder.
            return mVarBuilder.visit(node, data);
		}


		@Override
		public Variable visit(ASTVar theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, NO_DATA);
		}


		@Override
		public Constant visit(ASTRDFLiteral theNode, Object data) throws VisitorException {
            return mVarBuilder.visit(theNode, data);
		}


		@Override
		public Constant visit(ASTBlankNode theNode, Object data) throws VisitorException {
            return mVarBuilder.visit(theNode, data);
		}


		@Override
		public Constant visit(ASTNumericLiteral theNode, Object data) throws VisitorException {
            return mVarBuilder.visit(theNode, data);
		}


		@Override
		public Constant visit(ASTIRI theNode, Object data) throws VisitorException {
            return mVarBuilder.visit(theNode, data);
		}


		@Override
		public Object visit(ASTUnprefixedFunctionName theNode, Object data) throws VisitorException {
            return mVarBuilder.visit(theNode, null);
		}


		/**
		 * Only = and != get the isResource test, which can decide whether to compare terms by
		 * identity; ordering comparisons do not.
		 */
		@Override
		public Expression visit(ASTCompare node, Object data) throws VisitorException {
            Expression aLeft = toExpression(node.jjtGetChild(0));
            Expression aRight = toExpression(node.jjtGetChild(1));
            switch (node.getOperator()) {
                case EQ:
                    return Expressions.eq(aLeft, aRight, this::isResource);
                case NE:
                    return Expressions.ne(aLeft, aRight, this::isResource);
                case GTE:
                    return Expressions.gte(aLeft, aRight);
                case GT:
                    return Expressions.gt(aLeft, aRight);
                case LTE:
                    return Expressions.lte(aLeft, aRight);
                case LT:
                    return Expressions.lt(aLeft, aRight);
                default:
                    throw new IllegalArgumentException("Unrecognized comparison operator: " + node.getOperator());
            }
		}
		
        /**
         * A constant decides by itself whether it is a resource. A variable counts only when an
         * equality-identity hint flagged it, and any other expression counts as false. Example: in
         * ?x = <iri> the right side is true.
         */
        private boolean isResource(final Expression theValue) {
            return theValue instanceof Constant ?
                       ((Constant) theValue).isResource() :
                       theValue instanceof Variable ? 
                           mVarBuilder.mVarInfoBuilder.isVarWithEqualityAsIdentity(((Variable) theValue).getName()) :
                           false;
        }


		@Override
		public Expression visit(ASTConcat node, Object data) throws VisitorException {
			return Expressions.concat(childrenToExpressions(node));
		}


		/**
		 * COUNT(*) uses the asterisk. With a child, that child is counted. With neither, the value
		 * passed as data by an infix node is used, and otherwise the argument stays null.
		 */
		@Override
		public Aggregate visit(ASTCount node, Object data) throws VisitorException {
            Expression aExpr = null;

            if (node.isWildcard()) {
                aExpr = Expressions.asterisk();
            }
            else if (node.jjtGetNumChildren() > 0) {
                aExpr = toExpression(node.jjtGetChild(0));
            }
            else if (data instanceof Expression) {
                aExpr = (Expression) data;
            }

            return Aggregates.count(aExpr, node.isDistinct());
		}


		@Override
		public Expression visit(ASTHours node, Object data) throws VisitorException {
            return Expressions.hours(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTFalse node, Object data) throws VisitorException {
			return Expressions.False();
		}


		@Override
		public Expression visit(ASTFloor node, Object data) throws VisitorException {
            return Expressions.floor(toExpression(node.jjtGetChild(0)));
		}


		/**
		 * The first child is the function IRI or name, and its lexical value is the lookup key.
		 * Local definitions are found case-insensitively before the context registry. Functions
		 * that need helper variables get fresh anonymous ones from the owner.
		 */
		@Override
		public Expression visit(ASTFunctionCall node, Object data) throws VisitorException {
            List<Expression> aArgs = Lists.newArrayList();

            Constant aIRI = (Constant) toExpression(node.jjtGetChild(0));

            for (int i=1; i < node.jjtGetNumChildren(); i++) {
                aArgs.add(toExpression(node.jjtGetChild(i)));
            }

            return mFunctionRegistry.get(Value.lex(aIRI.getValue().value()), aArgs, mVarBuilder::getNewVariable);
		}


		/**
		 * The query's base IRI is passed along, so relative IRI strings resolve against it.
		 */
		@Override
		public Expression visit(ASTIRIFunc node, Object data) throws VisitorException {
            // wrap this in an iri expr
            return Expressions.iri(
              Expressions.constant(Values.iri(node.getBaseURI())),
              toExpression(node.jjtGetChild(0)));

		}


		@Override
		public Expression visit(ASTIsBlank node, Object data) throws VisitorException {
            return Expressions.isBNode(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTIsIRI node, Object data) throws VisitorException {
            return Expressions.isIRI(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTIsLiteral node, Object data) throws VisitorException {
            return Expressions.isLiteral(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTIsNumeric node, Object data) throws VisitorException {
            return Expressions.isNumeric(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTLang node, Object data) throws VisitorException {
            return Expressions.lang(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTLangMatches node, Object data) throws VisitorException {
            return Expressions.langMatches(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));		
        }


		@Override
		public Aggregate visit(ASTMax node, Object data) throws VisitorException {
            return Aggregates.max(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}


		@Override
		public Expression visit(ASTMD5 node, Object data) throws VisitorException {
            return Expressions.md5(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Aggregate visit(ASTMin node, Object data) throws VisitorException {
            return Aggregates.min(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}


		@Override
		public Expression visit(ASTNow node, Object data) throws VisitorException {
            return Expressions.now();
		}


		@Override
		public Expression visit(ASTDatatype node, Object data) throws VisitorException {
            return Expressions.datatype(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTDay node, Object data) throws VisitorException {
            return Expressions.day(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTMinutes node, Object data) throws VisitorException {
            return Expressions.minutes(toExpression(node.jjtGetChild(0)));
		}

		private ExpressionBuilder(final VariableBuilder theVarBuilder) {
			this(theVarBuilder, null);
		}

		@Override
		public Expression visit(final ASTMonth node, final Object data) throws VisitorException {
			return Expressions.month(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTRand node, final Object data) throws VisitorException {
			return Expressions.rand(childrenToExpressions(node));
		}

		@Override
		public Expression visit(final ASTLowerCase node, final Object data) throws VisitorException {
			return Expressions.lowerCase(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTRegexExpression node, final Object data) throws VisitorException {
			return Expressions.regex(childrenToExpressions(node));
		}

		@Override
		public Expression visit(final ASTReplace node, final Object data) throws VisitorException {
			return Expressions.replace(childrenToExpressions(node));
		}

		/**
		 * Normalizes a child's result: an Expression is returned as it is, a Value becomes a
		 * constant, an Integer becomes the variable with that id, and any other result throws.
		 */
		private Expression toExpression(final Node theNode) throws VisitorException {
			final Object aResult = theNode.jjtAccept(this, NO_DATA);

			if (aResult instanceof Expression) {
				return (Expression) aResult;
			}
			else if (aResult instanceof Value) {
				return Expressions.constant((Value) aResult);
			}
			else if (aResult instanceof Integer) {
				return Expressions.variable((Integer) aResult);
			}
			else if (aResult instanceof ASTEmbeddedTriplePattern) {
				throw new UnsupportedOperationException("May need to implement this. It's not clear at the moment if this is possible.");
			}
			else {
				throw new IllegalArgumentException("Unexpected child result");
			}
		}

		/**
		 * Converts every child in order; the list is freshly allocated.
		 */
		private List<Expression> childrenToExpressions(final SimpleNode theNode) throws VisitorException {
			final List<Expression> aArgs = new ArrayList<Expression>();
			for (final Node aNode : theNode.jjtGetChildren()) {
				aArgs.add(toExpression(aNode));
			}
			return aArgs;
		}

		@Override
		public Expression visit(final ASTSameTerm node, final Object data) throws VisitorException {
			return Expressions.sameTerm(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Aggregate visit(final ASTSample node, final Object data) throws VisitorException {
			return Aggregates.sample(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(final ASTSeconds node, final Object data) throws VisitorException {
			return Expressions.seconds(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTBNodeFunc node, final Object data) throws VisitorException {
			BNodeFunction aFunc = new BNodeFunction();
			// BNODE() without arguments keeps no arguments; with one, the argument is set.
			if (node.jjtGetNumChildren() > 0) {
				aFunc.setArgs(childrenToExpressions(node));
			}
			return aFunc;
		}

		@Override
		public Expression visit(final ASTBound node, final Object data) throws VisitorException {
			// The argument is visited with the incoming data and cast to Expression without
			// normalization.
			return Expressions.bound((Expression) node.getArg().jjtAccept(this, data));
		}

		@Override
		public Object visit(final ASTIf node, final Object data) throws VisitorException {
			// Fewer than three arguments is rejected before any child is read.
			if (node.jjtGetNumChildren() < 3) {
				throw new QueryParseException("IF construction missing required number of arguments");
			}
			return Expressions.If(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)), toExpression(node.jjtGetChild(2)));
		}

		@Override
		public Expression visit(final ASTCeil node, final Object data) throws VisitorException {
			return Expressions.ceiling(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Object visit(final ASTOr node, final Object data) throws VisitorException {
			return Expressions.or(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTCoalesce node, final Object data) throws VisitorException {
			return Expressions.coalesce(childrenToExpressions(node));
		}

		@Override
		public Object visit(final ASTNot node, final Object data) throws VisitorException {
			return Expressions.not(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Object visit(final ASTNotExistsFunc node, final Object data) throws VisitorException {
			// Visiting through the owner runs its NOT EXISTS handling, so inside GRAPH on an
			// internal service the pattern is evaluated by that service.
			final PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);

			return Expressions.not(Expressions.exists(aNode));
		}

		@Override
		public Object visit(final ASTExistsFunc node, final Object data) throws VisitorException {
			// Same route as NOT EXISTS, without negation.
			final PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);

			return Expressions.exists(aNode);
		}

		/**
		 * data is the left operand passed by the infix node. No values gives true, one value a
		 * single inequality. More values give a conjunction built from the last to the first.
		 * Example: ?x NOT IN (a, b, c) becomes and(?x != a, and(?x != b, ?x != c)).
		 */
		@Override
		public Object visit(final ASTNotIn node, final Object data) throws VisitorException {
			final int aSize = node.jjtGetNumChildren();
			Expression aVar = (Expression) data;
			if (aSize == 0) {
				return Expressions.True();
			}
			else if (aSize == 1) {
				QueryTerm aArg = (QueryTerm) node.jjtGetChild(0).jjtAccept(mVarBuilder, data);

				return Expressions.ne(aVar, aArg, this::isResource);
			}

			Expression aExpr = null;

			// conjunction of inequalities, one per listed value
			for (int i = aSize-1; i >= 0; i--) {
				Expression aChild = Expressions.ne(aVar,
					toExpression(node.jjtGetChild(i)), this::isResource);
				aExpr = aExpr == null
						? aChild
						: Expressions.and(aChild, aExpr);
			}

			return aExpr;
		}

		@Override
		public Object visit(final ASTIn node, final Object data) throws VisitorException {
			final int aSize = node.jjtGetNumChildren();
			List<Expression> aOperands = Lists.newArrayListWithExpectedSize(aSize);

			for (int i = 0; i < aSize; i++) {
				aOperands.add(toExpression(node.jjtGetChild(i)));
			}

			// The left operand comes from data; the listed values are converted in order.
			return new In((Expression) data, aOperands);
		}

		@Override
		public Expression visit(final ASTInfix node, final Object data) throws VisitorException {
			// The left child's result is passed as data to the right child, so IN, NOT IN and
			// friends receive their left operand this way.
			return (Expression) node.jjtGetChild(1).jjtAccept(this, node.jjtGetChild(0).jjtAccept(this, data));
		}

		@Override
		public Expression visit(final ASTSHA1 node, final Object data) throws VisitorException {
			return Expressions.sha1(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTSHA256 node, final Object data) throws VisitorException {
			return Expressions.sha256(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTSHA384 node, final Object data) throws VisitorException {
			return Expressions.sha384(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTSHA512 node, final Object data) throws VisitorException {
			return Expressions.sha512(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTStr node, final Object data) throws VisitorException {
			return Expressions.str(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTStrAfter node, final Object data) throws VisitorException {
			return Expressions.substringAfter(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTStrBefore node, final Object data) throws VisitorException {
			return Expressions.substringBefore(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTStrDt node, final Object data) throws VisitorException {
			return Expressions.strDt(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTStrEnds node, final Object data) throws VisitorException {
			return Expressions.strEnds(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTString node, final Object data) throws VisitorException {
			return Expressions.constant(Values.literal(node.getValue()));
		}

		@Override
		public Expression visit(final ASTStrLang node, final Object data) throws VisitorException {
			return Expressions.strLang(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTStrLen node, final Object data) throws VisitorException {
			return Expressions.stringLength(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTStrStarts node, final Object data) throws VisitorException {
			return Expressions.strStarts(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTSTRUUID node, final Object data) throws VisitorException {
			return Expressions.strUUID();
		}

		@Override
		public Object visit(final ASTUUID node, final Object data) throws VisitorException {
			return Expressions.uuid();
		}

		@Override
		public Expression visit(final ASTSubstr node, final Object data) throws VisitorException {
			return Expressions.substring(childrenToExpressions(node));
		}

		@Override
		public Aggregate visit(final ASTSum node, final Object data) throws VisitorException {
			return Aggregates.sum(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(final ASTTimezone node, final Object data) throws VisitorException {
			return Expressions.timezone(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTTrue node, final Object data) throws VisitorException {
			return Expressions.True();
		}

		@Override
		public Expression visit(final ASTTz node, final Object data) throws VisitorException {
			return Expressions.tz(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTUpperCase node, final Object data) throws VisitorException {
			return Expressions.upperCase(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTYear node, final Object data) throws VisitorException {
			return Expressions.year(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTAbs node, final Object data) throws VisitorException {
			return Expressions.abs(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTAnd node, final Object data) throws VisitorException {
			return Expressions.and(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Aggregate visit(final ASTAvg node, final Object data) throws VisitorException {
			return Aggregates.avg(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(final ASTContains node, final Object data) throws VisitorException {
			return Expressions.stringContains(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Object visit(final ASTEncodeForURI node, final Object data) throws VisitorException {
			return Expressions.encodeForURI(toExpression(node.jjtGetChild(0)));
		}

		/**
		 * Custom aggregates are looked up in the global FunctionRegistry.Instance, not in the
		 * local registry. A function that is not an aggregate is reported by its URI; any other
		 * failure, such as an unknown name, becomes "Unknown custom aggregate".
		 */
		@Override
		public Aggregate visit(final ASTCustomAggregate node, final Object data) throws VisitorException {
			final List<Expression> aArgs = new ArrayList<Expression>();

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				aArgs.add(toExpression(node.jjtGetChild(i)));
			}

			try {
				Expression aFunction = FunctionRegistry.Instance.get(node.getURI(), aArgs, mVarBuilder::getNewVariable);
				if (!(aFunction instanceof Aggregate)) {
					throw new QueryParseException(node.getURI() + " is not an aggregate");
				}

				return (Aggregate) aFunction;
			}
			catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, QueryParseException.class);

				throw new QueryParseException("Unknown custom aggregate", e);
			}
		}

		@Override
		public Object visit(final ASTMath node, final Object data) throws VisitorException {
			Expression aLeft = toExpression(node.jjtGetChild(0));
			Expression aRight = toExpression(node.jjtGetChild(1));

			// Any operator besides the four arithmetic ones throws AssertionError.
			switch (node.getOperator()) {
				case Divide:
					return Expressions.divide(aLeft, aRight);
				case Subtract:
					return Expressions.subtract(aLeft, aRight);
				case Multiply:
					return Expressions.multiply(aLeft, aRight);
				case Add:
					return Expressions.add(aLeft, aRight);
				default:
					throw new AssertionError();
			}
		}

		@Override
		public Aggregate visit(final ASTGroupConcat node, final Object data) throws VisitorException {
			// The separator is the optional second child; without it null is passed.
			return Aggregates.groupConcat(toExpression(node.jjtGetChild(0)),
			                              node.jjtGetNumChildren() >= 2
			                              ? toExpression(node.jjtGetChild(1))
			                              : null,
			                              node.isDistinct());
		}
    }

	/**
	 * A registry that looks up query-local definitions first, with lower-case keys, and delegates
	 * other names to the wrapped registry.
	 */
	private static class LocalFunctionRegistry implements FunctionRegistry {

		private final FunctionRegistry mRegistry;

		/**
		 * Lower-cased name to definition, for case-insensitive lookup.
		 */
		private final Map<String, StoredFunctionDefinition> mFunctions = Maps.newHashMap();

		/**
		 * Every added definition in add order, as getLocalFunctions returns it.
		 */
		private final List<StoredFunctionDefinition> mDefinitionOrder = Lists.newArrayList();

		private LocalFunctionRegistry(final FunctionRegistry theRegistry) {
			mRegistry = theRegistry;
		}

		/**
		 * Each name is stored lower-cased; a name already present is remapped to the new
		 * definition, while the order list keeps every definition added.
		 */
		private void add(final StoredFunctionDefinition theDefn) {
			for (String aName : theDefn.getNames()) {
				mFunctions.put(aName.toLowerCase(), theDefn);
			}

			mDefinitionOrder.add(theDefn);
		}

		@Override
		public FunctionDefinition get(final String theName) {
			// Example: a definition registered as "Foo" is found for "foo" and "FOO"; names
			// unknown locally go to the wrapped registry.
			FunctionDefinition aDefn = mFunctions.get(theName.toLowerCase());

			return aDefn != null
					? aDefn
					: mRegistry.get(theName);
		}

		@Override
		public Iterator<FunctionDefinition> iterator() {
			// Iterates only local definitions, one entry per name, so a definition with two names
			// is returned twice.
			return (Iterator<FunctionDefinition>) (Iterator) mFunctions.values().iterator();
		}

		public List<StoredFunctionDefinition> getLocalFunctions() {
			// The internal list itself is returned, not a copy.
			return mDefinitionOrder;
		}
	}

	/**
	 * Parse the statements from a trig data block
	 *
	 * @param theExpr       the block of data to parse
	 * @param theBNodesLegal whether blank nodes are allowed in the block
	 * @param theContext    the context used to parse the data
	 * @return the set of all statements parsed from the block
	 * @throws QueryParseException if the block cannot be read or parsed
	 */
	private static Set<Statement> dataBlockToGraph(final String theExpr,
	                                               final boolean theBNodesLegal,
	                                               final PlanContext theContext)
			throws QueryParseException {
		// Parses a TriG-style data block into a set, so duplicate statements collapse. The block
		// parser is set to allow or reject blank nodes. Every database parser option is copied
		// from the context and turned into a parser config. The text is encoded with TriG's
		// charset, read failures and invalid RDF are mapped to QueryParseException, and the
		// collected set is returned.
		CollectingRDFHandler<Set<Statement>> aGraph = RDFHandlers.toSet();
		final SPARQLUpdateDataBlockParser aBlockParser = new SPARQLUpdateDataBlockParser();
		aBlockParser.setAllowBlankNodes(theBNodesLegal);

		Options aParserOptions = Options.create();
		for (Option aOption : DatabaseOptions.PARSER_OPTIONS.values()) {
			aParserOptions.set(aOption, theContext.get(aOption));
		}

		aParserOptions = ParserConfigs.create(aParserOptions);

		try {
			aBlockParser.parse(new ByteArrayInputStream(theExpr.getBytes(RDFFormats.TRIG.charset())),
			                   aGraph,
			                   aParserOptions);
		}
		catch (IOException e) {
			throw new QueryParseException("Unexpected error reading from an update data block: " + e.getMessage(), e);
		}
		catch (InvalidRDF | RDFHandlerException e) {
			throw new QueryParseException("Data block for update operation could not be parsed: " + e.getMessage(), e);
		}

		return aGraph.result();
	}

}
