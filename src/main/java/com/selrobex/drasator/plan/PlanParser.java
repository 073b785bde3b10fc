/*
 * Parses the indented text form of a query plan back into a Plan. The input is an optional
 * QueryPlan header, then prefix declarations, then From dataset lines, then one operator per line,
 * with each operator's children on the lines below it at a deeper indentation. parse drives a
 * recursive descent: parsePlanNode reads one line and dispatches on the operator name, and each
 * operator parser pulls in its children by calling parsePlanNode again. The instance holds the
 * line cursor, the variable name/id map, the current indent and the block-id bookkeeping, so it
 * parses one string at a time. Expressions, projections and aggregates inside lines are handed to
 * the SPARQL query parser, which shares the variable map. After the tree is built, constant-IRI
 * services trigger three service optimizers, and block bind joins are wired to their Block
 * placeholders.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceTranslator;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.NoOpProjection;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.selrobex.drasator.plan.optimizer.ServiceConstraintRewriter;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.UnsupportedHint;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.query.MalformedQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.BiMap;
import shadow.com.google.common.google.common.collect.HashBiMap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Each call to parse or parsePlanCardinality goes through reset, which rebuilds the line cursor,
 * variable map, prefixes, namespaces and indent before anything is read.
 */
public class PlanParser {

    /**
     * Counts every leading whitespace or non-word character as indentation, so tree-drawing
     * characters such as | or + count too; the pattern can also match the empty string, so a line
     * with no prefix gives length zero.
     */
    private static final String NODE_PREFIX = "^(\\s|\\W)*";

    /**
     * Length of the canonical UUID string form, 36 characters, used by parseID to cut an id out of
     * a header line.
     */
    private static final int UUID_LEN = UUID.randomUUID().toString().length();

    private static final Pattern NODE_PREFIX_PATTERN = Pattern.compile(NODE_PREFIX);

    /**
     * Supplies the starting namespaces, the index connection, the service registry, the access
     * filter and flags such as VALIDATE_BLOCKS.
     */
    private final PlanContext context;
    private ListIterator<String> lines;
    private Map<String, String> prefixes;
    private List<Namespace> namespaces;
    /**
     * Maps variable ids to names without the leading '?'; parseVarName hands out ids from 1
     * upward, and parseSPARQL adds any ids the SPARQL parser created.
     */
    private BiMap<Integer, String> vars;
    /**
     * Replaced after the prefix lines so that terms in node lines may use the declared prefixes.
     */
    private TurtleValueParser valueParser;
    /**
     * Assigned only by parse; parseScan reads it to choose a scan's sort variable, so it must be
     * set before any node is parsed.
     */
    private QueryDataset dataset;
    /**
     * Prefix length of the node line being parsed; parsePlanNode restores the caller's value on
     * return, so after a child returns this again holds the parent's depth.
     */
    private int indent;
    /**
     * Source of the numbers for anonymous ?_N names made by parseTerm; parseSPARQL raises it past
     * every variable id it sees.
     */
    private int varCount = 0;

    /**
     * Set when a Service line with a constant IRI is parsed; it makes parseServiceJoin build a
     * scope instead of a ServiceJoin node, and it makes parse run the service optimizers.
     */
    private boolean mLogicalServiceQueries = false;

    /**
     * Ids declared by BlockBindJoin and property path nodes whose children are still being read;
     * with VALIDATE_BLOCKS on, a Block line must name one of these.
     */
    private final Set<Object> mBlockIDs = new HashSet<>();
    /**
     * BlockBindJoin nodes keyed by id; postprocess uses them to give each matching Block its left
     * input.
     */
    private final Map<Object, BlockBindJoinPlanNode> mBBJsByID = new HashMap<>();

    public PlanParser(final PlanContext context) {
        this.context = context;
    }

    /**
     * Uses the extended namespace set, so terms may use those prefixes without declaring them.
     */
    public PlanParser() {
        this(PlanContext.builder().namespaces(Namespaces.EXTENDED).build());
    }

    public Plan parse(String query) {
        // The order of these steps matters: header, prefixes and From lines must come before the
        // first node line, since each step only looks at the next significant line.
        reset(query);
        parseHeader();
        parsePrefixes();
        dataset = parseActiveGraph();
        // Reads the root line and, through recursion, its whole subtree.
        PlanNode node = parsePlanNode();
        // Variable info is built from every name collected during parsing, including names the
        // embedded SPARQL parser added.
        PlanVarInfo varInfo = PlanVarInfo.create(vars, node);
        Plan plan = Plan.create(node, dataset, varInfo);
        if(mLogicalServiceQueries) {
            // Translating services needs a live connection in the context.
            Preconditions.checkState(context.connection() != null, "Need a connection to parse query plans");
            // The optimization context is built once over the freshly parsed plan and is reused
            // for all three passes.
            final OptimizationContext optCxt = OptimizationContext.builder(ExecutionContext.create(context.connection(), plan)).build();
            final List<PlanNodeOptimizer> optimizers = Arrays.asList(new ServiceTranslator(), new ServiceConstraintRewriter(), ScopeExpand.asOptimizer());
            // Each pass gets the node produced by the one before: service translation first, then
            // constraint rewriting, then scope expansion.
            for(PlanNodeOptimizer optimizer : optimizers) {
                OptimizationResult result = optimizer .optimize(plan.getNode(), optCxt);
                plan = result.getPlan();
            }
        }
        // Block placeholders are rewritten only when a BlockBindJoin was seen; otherwise the plan
        // is returned as built.
        return mBBJsByID.isEmpty()
            ? plan
            : Plan.copy(plan, postprocess(plan.getNode()));
    }

    /**
     * Walks the tree and replaces each Block placeholder whose id matches a recorded
     * BlockBindJoin. The replacement is a distinct block fed by that join's left input. It keeps
     * the placeholder's id and cardinality, and it passes the placeholder's single sort key both
     * as the sort variable and as the only block variable.
     */
    private PlanNode postprocess(PlanNode root) {

        return TransformingPlanNodeVisitor.transform(root, new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(MaterializedSolutionsPlanNode block) {

                // Blocks with no id, or with an id that no join recorded, go to the default
                // transform unchanged.
                BlockBindJoinPlanNode join = block.getId() != null
                        ? mBBJsByID.get(block.getId())
                        : null;
                if (join != null) {
                    return PlanNodes.distinctBlock(block.getId(),
                            join.getLeft(), 
                            block.getCardinality(), 
                            block.getSortType().getSingleSortKey(), 
                            block.getSortType().getSingleSortKey());
                }
                else {
                    return super.transform(block);
                }
            }
        });
    }

    /**
     * Returns a new plan whose nodes carry costs computed against the given index connection; the
     * dataset and variable info are carried over as they are.
     */
    public static Plan withCosts(Plan plan, IndexConnection conn) {
        PlanNode node = Costs.newCosts(ExecutionContext.create(ConnectableIndex.of(conn), plan))
                             .info(plan.getVarInfo())
                             .build()
                             .costOfAll(plan.getNode());
        return Plan.create(node, plan.getQueryDataset(), plan.getVarInfo());
    }

    /**
     * Skips the header, prefix and From lines, then checks the remaining raw lines in order and
     * returns the first known [#...] cardinality, usually the root's. Lines are read with
     * lines.next, so blank and comment lines are checked as well. Input with no cardinality gives
     * UNKNOWN.
     */
    public Cardinality parsePlanCardinality(String query) {
        reset(query);
        parseHeader();
        parsePrefixes();
        // The dataset is parsed here only to move past the From lines; it is not stored.
        parseActiveGraph();
        while (lines.hasNext()) {
            String line = lines.next();
            Cardinality theCardinality = parseCardinality(line);
            if (theCardinality.isKnown()) {
                return theCardinality;
            }
        }
        return Cardinality.UNKNOWN;
    }

    /**
     * Holds the context namespaces plus the prefixes declared by the last parsed string; it is
     * null until the first reset.
     */
    public Iterable<Namespace> getNamespaces() {
        return namespaces;
    }

    private void reset(String query) {
        lines = Splitter.on('\n')
                        .splitToList(query)
                        .listIterator();
        vars = HashBiMap.create();
        prefixes = Maps.newHashMap();
        // A fresh list on each reset, so declared prefixes are added to this copy and not to the
        // context's own namespaces.
        namespaces = Lists.newArrayList(context.namespaces());
        // Until parsePrefixes replaces it, this parser knows only the context namespaces.
        valueParser = new TurtleValueParser(namespaces);
        indent = 0;
    }

    /**
     * Drops everything except word characters and '{'. A line holding only a brace and
     * tree-drawing characters, such as '|  {', therefore counts as an opening brace, while
     * 'Service <x> {' does not.
     */
    private boolean isOpeningBrace(String line) {
        String trimmed = line.replaceAll("[^\\w{]", "")
                             .trim();
        return trimmed.equals("{");
    }

    /**
     * The cardinality is cut off first, so '} [#10]' still counts as a closing brace; '} adaptive'
     * keeps word characters and does not.
     */
    private boolean isClosingBrace(String line) {
        String trimmed = removeCardinality(line).replaceAll("[^\\w}]", "")
                                                .trim();
        return trimmed.equals("}");
    }

    private static boolean isCommentLine(String s) {
        return s.startsWith("#") && !s.startsWith("#pragma ");
    }

    /**
     * Only the last ' # ' starts a comment, so 'Scan[SPO](?s, ?p, ?o) # x' loses ' # x'. A '#'
     * without spaces around it, as in '[#10]', is kept.
     */
    public static String stripTrailingComments(String s) {
        if (s.isEmpty() || isCommentLine(s)) {
            return "";
        }
        int idx = s.lastIndexOf(" # ");
        return idx < 0
                ? s
                : s.substring(0, idx);
    }

    /**
     * Returns the next line that is not blank, not a comment and not a bare opening brace, after
     * trailing comments are stripped. It returns an empty string if the input runs out while
     * skipping. The first lines.next call expects at least one line to remain.
     */
    private String nextLine() {
        String line = lines.next();
        line = stripTrailingComments(line);
        while ((line.isEmpty() || isCommentLine(line) || isOpeningBrace(line))) {
            // handles extra newlines and comments not at the beginning of a file. Without this, we try
            // and parse a comment as a plan node.
            if (!lines.hasNext()) {
                return "";
            }
            line = lines.next();
        }
        return line;
    }

    /**
     * Looks ahead by reading with nextLine and then stepping back one line. Lines that nextLine
     * skipped stay consumed, so afterwards the cursor sits just before the significant line; with
     * no lines left, the result is an empty string.
     */
    private String peekLine() {
        if (!lines.hasNext()) {
            return "";
        }
        String line = nextLine();
        lines.previous();
        return line;
    }

    /**
     * Reports lines.previousIndex(), the zero-based index of the line just before the cursor;
     * after a peek, that is the line before the peeked one.
     */
    private RuntimeException parseException(String msg) {
        return new RuntimeException("Error parsing at line "
                                    + lines.previousIndex()
                                    + ": "
                                    + msg);
    }

    private String[] parseRegex(String line, String pattern) {
        return parseRegex(line, pattern, true);
    }

    /**
     * Uses find, so the pattern may match anywhere in the line. The result holds one entry per
     * capture group, with null for an optional group that took no part. It is empty only when
     * nothing matched and exception is false.
     */
    private String[] parseRegex(String line, String pattern, boolean exception) throws InvalidRDF {
        Matcher matcher = Pattern.compile(pattern).matcher(line);
        if (matcher.find()) {
            String[] matches = new String[matcher.groupCount()];
            for (int i = 0; i < matches.length; i++) {
                matches[i] = matcher.group(i + 1);
            }
            return matches;
        }
        else if (exception) {
            throw parseException("Expecting " + pattern);
        }
        return new String[0];
    }

    /**
     * The QueryPlan header is optional.
     */
    private void parseHeader() {
        if (peekLine().equals("QueryPlan")) {
            nextLine();
        }
    }

    private void parsePrefixes() throws InvalidRDF {
        while (lines.hasNext() && peekLine().toLowerCase()
                                            .startsWith("prefix")) {
            String line = nextLine();
            int splitIndex = line.indexOf(':');
            String prefix = line.substring(6, splitIndex)
                                .trim();
            String ns = valueParser.parse(line.substring(splitIndex + 1)
                                              .trim())
                                   .toString();
            prefixes.put(prefix, ns);

            namespaces.add(Values.namespace(prefix, ns));
        }
        // Rebuilt so that node lines can use the prefixes just declared.
        valueParser = new TurtleValueParser(namespaces);
    }

    /**
     * Reads consecutive From lines into a dataset, and uses the default dataset when there are
     * none. 'From NAMED <g>' adds g as a named graph and 'From <g>' adds it as a default graph.
     * Keywords map to Contexts constants, and a '_:' label becomes a blank node.
     */
    private QueryDataset parseActiveGraph() throws InvalidRDF {
        if (!peekLine().startsWith("From")) {
            return QueryDataset.DEFAULT;
        }
        QueryDataset.QueryDatasetBuilder builder = QueryDataset.builder();
        while (lines.hasNext() && peekLine().startsWith("From")) {
            String line = nextLine();
            int splitIndex = line.indexOf(' ');
            String rest = line.substring(splitIndex)
                              .trim();
            // The upper-cased copy is used for keyword matching, while rest keeps the original
            // case for IRIs.
            String restUpper = rest.toUpperCase();
            boolean named = false;
            Resource graph = null;
            // For a bare 'From NAMED', the remainder is empty and hits the default branch
            // unchanged, so graph stays Contexts.NAMED.
            if (restUpper.startsWith("NAMED")) {
                named = true;
                restUpper = restUpper.substring(5)
                                     .trim();
                graph = Contexts.NAMED;
            }
            if (rest.contains("<")) {
                rest = rest.substring(rest.indexOf('<') + 1, rest.length() - 1);
            }
            switch (restUpper) {
                case "DEFAULT":
                    graph = Contexts.DEFAULT;
                    break;
                // 'LOCAL NAMED' does not start with NAMED, so named stays false and Contexts.NAMED
                // is added as a default graph.
                case "LOCAL NAMED":
                    graph = Contexts.NAMED;
                    break;
                case "LOCAL":
                    graph = Contexts.LOCAL;
                    break;
                case "ALL":
                    graph = Contexts.ALL;
                    break;
                case "VIRTUAL":
                    graph = Contexts.VIRTUAL;
                    break;
                default:
                    if (!restUpper.isEmpty()) {
                        graph = rest.startsWith("_:")
                                ? Values.bnode(rest.substring(2))
                                : Values.iri(rest);
                    }
                    break;
            }
            // Reached when the remainder is empty and no NAMED keyword supplied a graph.
            if(graph == null) {
                throw parseException("Cannot parse the dataset: " + line);
            }
            if (named) {
                builder.namedGraphs(graph);
            }
            else {
                builder.defaultGraphs(graph);
            }
        }
        return builder.build();
    }

    /**
     * Reads one node line, strips its indentation and dispatches on the operator name; the
     * operator parser then consumes its children from the following lines. The [#...] cardinality
     * is attached last.
     */
    private PlanNode parsePlanNode() {
        int oldIndent = indent;
        try {
            PlanNode aNode = null;
            String line = nextLine();
            String prefix = getPrefix(line);
            line = line.substring(prefix.length()).trim();
            // The prefix length becomes the depth that collectChildren, parseBind and
            // parseBindExists compare later lines against.
            indent = prefix.length();

            if(line.startsWith("pragma")) {
                indent--;
            }

            // The prefix already removed every leading non-word character, so the operator must
            // start with a letter; a leading digit or underscore is rejected.
            if (line.isEmpty() || !Character.isAlphabetic(line.charAt(0))) {
                throw parseException("Unexpected string: " + line);
            }

            // Profiler output is cut off before dispatch so that it never reaches the operator
            // regexes.
            line = removeProfilerInfo(line);
            // The order of these tests matters where one name starts another: BindJoin must come
            // before Bind, BlockBindJoin and BlockPropertyPath before Block, and ServiceJoin
            // before Service.
            if (line.startsWith("Scan")) {
                aNode = parseScan(line);
            }
            else if (line.startsWith("MergeJoin")) {
                aNode = parseJoin(line, JoinType.Merge);
            }
            else if (line.startsWith("NestedLoopJoin")) {
                aNode = parseJoin(line, JoinType.NestedLoop);
            }
            else if (line.startsWith("BindJoin")) {
                aNode = parseJoin(line, JoinType.Bind);
            }
            else if (line.startsWith("BlockBindJoin")) {
                aNode = parseJoin(line, JoinType.BlockBind);
            }
            else if (line.startsWith("HashJoin")) {
                aNode = parseJoin(line, JoinType.Hash);
            }
            else if (line.startsWith("DirectHashJoin")) {
                aNode = parseJoin(line, JoinType.DirectHash);
            }
            else if (line.startsWith("GraceHashJoin")) {
                aNode = parseJoin(line, JoinType.GraceHash);
            }
            else if (line.startsWith("NaryJoin")) {
                aNode = parseNaryJoin();
            }
            else if (line.startsWith("Union")) {
                aNode = parseUnion();
            }
            else if (line.startsWith("Minus")) {
                aNode = parseMinus(line);
            }
            else if (line.startsWith("Projection")) {
                aNode = parseProjection(line, "Projection");
            }
            else if (line.startsWith("Restriction")) {
                aNode = parseProjection(line, "Restriction");
            }
            else if (line.startsWith("Distinct")) {
                aNode = parseDistinct();
            }
            else if (line.startsWith("Bind")) {
                aNode = parseBind(line);
            }
            else if (line.startsWith("Group")) {
                aNode = parseGroupBy(line);
            }
            else if (line.startsWith("OrderBy")) {
                aNode = parseOrderBy(line);
            }
            else if (line.startsWith("Slice")) {
                aNode = parseSlice(line);
            }
            else if (line.startsWith("Sort")) {
                aNode = parseSort(line);
            }
            else if (line.startsWith("Filter")) {
                aNode = parseFilter(line);
            }
            else if (line.startsWith("PropertyPath")) {
                aNode = parsePropertyPath(line, false);
            }
            else if (line.startsWith("BlockPropertyPath")) {
                aNode = parsePropertyPath(line, true);
            }
            else if (line.startsWith("Reduced")) {
                aNode = parseReduced();
            }
            else if (line.startsWith("Singleton")) {
                aNode = PlanNodes.singleton();
            }
            else if (line.startsWith("Empty")) {
                aNode = PlanNodes.empty();
            }
            else if (line.startsWith("VALUES")) {
                aNode = parseValues(line);
            }
            else if (line.startsWith("ServiceJoin")) {
                aNode = parseServiceJoin(line);
            }
            else if (line.startsWith("Service")) {
                aNode = parseService(line);
            }
            else if (line.startsWith("Unnest")) {
                aNode = parseUnnest(line);
            }
            else if(line.startsWith("Block")) {
                aNode = parseBlock(line);
            }
            else if(line.startsWith("pragma")) {
                aNode = parseHint(line);
            }

            if (aNode == null) {
                throw parseException("Unrecognized operator in " + line);
            }
            aNode.setCardinality(parseCardinality(line));
            return aNode;
        }
        finally {
            // Restoring the caller's indent lets a parent keep comparing its later lines against
            // its own depth after each child returns.
            indent = oldIndent;
        }
    }

    private String getPrefix(String line) {
        Matcher matcher = NODE_PREFIX_PATTERN.matcher(line);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * Parses a placeholder such as 'Block(?a, ?b), sortedBy=?a, id=<uuid>'. It is built over a
     * singleton; if its id belongs to a BlockBindJoin, postprocess later swaps in that join's left
     * input.
     */
    private PlanNode parseBlock(String line) {
        Cardinality cardinality = parseCardinality(line);
        String[] matches = parseRegex(line, "Block\\((.+)\\),\\s+sortedBy=(\\?\\S+),\\s+id=(\\S+)");
        if(matches.length == 3)
        {
            int[] vars = Stream.of(matches[0].split(","))
                               .mapToInt(s -> parseVarName(s.trim()))
                               .toArray();

            UUID id = UUID.fromString(matches[2]);
            // With validation on, the id must have been opened by an enclosing BlockBindJoin or
            // property path whose children are still being read.
            if (context.get(Plans.VALIDATE_BLOCKS) && !mBlockIDs.contains(id)) {
                throw new IllegalArgumentException("Unrecognized block ID: " + id);
            }
            return PlanNodes.distinctBlock(id,
                                          PlanNodes.singleton(),
                                            cardinality,
                                            parseVarName(matches[1]),
                                            vars);
        }
        else {
            throw new IllegalArgumentException("Cannot parse the block line: " + line);
        }
    }

    /**
     * Parses 'VALUES (?a, ?b)', followed by one parenthesised row per line up to a line ending in
     * '}'.
     */
    private PlanNode parseValues(String line) {
        String[] matches = parseRegex(line, "VALUES \\((.*)\\)");
        if (matches.length > 0) {
            matches = matches[0].split(",\\s*");
        }
        ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = PlanNodes.values();
        if (matches.length > 0) {
            List<Integer> vars = Lists.newArrayListWithExpectedSize(matches.length);
            for (String var : matches) {
                vars.add(parseVarName(var));
            }
            aBuilder.setBindings(vars, parseBindings(vars));
            return aBuilder.build();
        }
        throw parseException("Can't parse variables in VALUES: " + line);
    }

    /**
     * Reads rows until a line ending in '}', which is consumed. Terms are matched to variables by
     * position, and an UNDEF term leaves that variable unbound; for row '(1, UNDEF)' with
     * variables a and b, only a gets a value.
     */
    private List<ValuesPlanNode.Bindings> parseBindings(List<Integer> vars) {
        List<ValuesPlanNode.Bindings> bindings = Lists.newArrayList();
        while (true) {
            String line = nextLine().trim();
            if (line.endsWith("}")) {
                break;
            }
            String values = parseRegex(line, "\\((.+)\\)|(})")[0];
            List<String> terms = Splitter.on(", ").trimResults().splitToList(values);
            PlanNodes.BindingsBuilder builder = PlanNodes.bindingsBuilder();
            for (int i = 0; i < terms.size(); i++) {
                String term = terms.get(i);
                Value termValue = null;
                if (!"UNDEF".equals(term)) {
                    termValue = parseTerm(term).getValue()
                                               .value();
                    builder.add(vars.get(i), termValue);
                }
            }
            bindings.add(builder.build());
        }
        return bindings;
    }

    /**
     * Reads the text between '[#' and the last ']' and hands it to Numbers.fromReadable; a line
     * without it gives UNKNOWN.
     */
    private Cardinality parseCardinality(String line) {
        String[] matches = parseRegex(line, "\\[#(.*)\\]", false);
        if (matches.length > 0) {
            return Cardinality.of(Numbers.fromReadable(matches[0]).doubleValue());
        }
        return Cardinality.UNKNOWN;
    }

    /**
     * Parses 'Scan[ORDER](s, p, o){c, SCOPE}'. The index order name is upper-cased before lookup,
     * the braces part is optional, and SCOPE must be a QueryDataset.Scope name.
     */
    private PlanNode parseScan(String line) throws InvalidRDF {
        String[] matches = parseRegex(line, "Scan\\[(.*)\\]\\((.*)\\)(?:\\{(.*)\\})?");
        IndexOrder order = IndexOrder.valueOf(matches[0].toUpperCase());
        // The limit of 3 keeps any further ', ' inside the object, so an object literal containing
        // ', ' stays whole.
        List<String> args = Splitter.on(", ").limit(3).trimResults().splitToList(matches[1]);
        QueryTerm s = parseTerm(args.get(0));
        QueryTerm p = parseTerm(args.get(1));
        QueryTerm o = parseTerm(args.get(2));
        QueryTerm c = null;
        QueryDataset.Scope scope = null;
        // The first entry in braces becomes the context term and the second, when present, the
        // scope; with no braces, both stay null.
        if (matches.length > 2 && matches[2] != null) {
            args = Splitter.on(",").trimResults().splitToList(matches[2]);
            c = args.isEmpty()
                    ? null
                    : parseTerm(args.get(0));
            scope = args.size() > 1 ? QueryDataset.Scope.valueOf(args.get(1).trim()) : scope;
        }
        // EVIL ASSUMPTION! We need to know what we'll be sorted by...
        int sort = -1;
        // The sort variable is the first index field, in order, whose term is a variable. For
        // order PSO with a constant predicate and ?s as subject, the scan sorts by ?s; -1 means
        // unsorted.
        for (IndexOrder.Field field : order.getFields()) {
            if (field == IndexOrder.Field.S && !s.isConstant()) {
                sort = s.getName();
                break;
            }
            else if (field == IndexOrder.Field.P && !p.isConstant()) {
                sort = p.getName();
                break;
            }
            else if (field == IndexOrder.Field.O && !o.isConstant()) {
                sort = o.getName();
                break;
            }
            else if (field == IndexOrder.Field.C) {
                if (c == null) {
                    if (dataset.getDefaultGraphs()
                               .size() > 1) {
                        break;
                    }
                }
                else if (c.isVariable() && !Contexts.isSingleton(dataset.getNamedGraphs())) {
                    sort = c.getName();
                    break;
                }
            }
        }
        return PlanNodes.scan()
                        .subject(s)
                        .predicate(p)
                        .object(o)
                        .context(c)
                        .scope(scope)
                        .order(order)
                        .sort(sort)
                        .build();
    }
    
    /**
     * Takes the 36 characters after the last ', id=' as a UUID. Returns null when the marker is
     * absent, and also when it sits at the very start of the line.
     */
    private UUID parseID(String line) {

        int idPos = line.lastIndexOf(", id=");
        if (idPos > 0) {
            return UUID.fromString(line.substring(idPos+5, idPos+5+UUID_LEN));
        }
        else {
            return null;
        }
    }

    /**
     * Handles both layouts of a binary join. A header that ends in ')', is marked ', adaptive' or
     * carries an id has its two children right below it and an optional constraint in a second
     * pair of brackets. Otherwise the header opens an EXISTS constraint: the EXISTS body comes
     * first, then closing lines that may carry 'adaptive' and an id, then the two children.
     */
    private PlanNode parseJoin(String line, JoinType type) {
        line = removeCardinality(line).trim();
        String typeStr, keyStr;
        PlanNode left, right;
        Expression constraint = null;

        boolean adaptable = line.contains(", adaptive");
        // With validation on, the id is registered before the children are read, so Block lines
        // inside them pass.
        UUID id = parseID(line);
        if (id != null && context.get(Plans.VALIDATE_BLOCKS)) {
            mBlockIDs.add(id);
        }

        if (line.endsWith(")") || adaptable || id != null) {
            // write-style, and maybe adaptive
            left = parsePlanNode();
            right = parsePlanNode();
            // The pattern is built from the type's string form plus 'Join'; for example,
            // 'HashJoinOuter(?x)(?y > 1)' gives 'Outer', '?x' and '?y > 1'.
            String[] matches = parseRegex(line, type + "Join(Outer)?\\(([^\\)]+)\\)(?:\\((.*)\\))?");
            typeStr = matches[0];
            keyStr = matches[1];
            if (matches[2] != null) {
                // The constraint is parsed against a union of both inputs, so variables from
                // either side are known.
                constraint = parseSPARQLExpression("FILTER (" + matches[2] + ")", PlanNodes.union(left, right));
            }
        }
        else {
            // read-style
            String[] matches = parseRegex(line, type + "Join(Outer)?\\(([^\\)]+)\\)");
            typeStr = matches[0];
            keyStr = matches[1];
            // The EXISTS body is the node line directly after the header.
            constraint = parseExists(line);
            // Each closing line is consumed, and the last one seen sets the adaptive flag and the
            // id.
            while (true) {
                line = peekLine().trim();
                if(line.startsWith("}")) {
                    adaptable = line.contains("adaptive");
                    id = parseID(line);
                    nextLine();
                }
                else {
                    break;
                }
            }
            left = parsePlanNode();
            right = parsePlanNode();
        }

        int joinKey = parseVarName(keyStr);
        // A non-empty 'Outer' match makes the join left outer.
        OuterType outerType = typeStr == null || typeStr.isEmpty()
                ? OuterType.None
                : OuterType.LeftOuter;

        // if we somehow got an invalid merge join, something will have gone really wrong previously
        if (type == JoinType.Merge && !left.getSortType().isCompatible(joinKey) &&
                !right.getSortType().isCompatible(joinKey)) {
            throw parseException("Invalid merge join on var " + keyStr);
        }

        // The id leaves scope once both children are parsed.
        if (id != null) {
            mBlockIDs.remove(id);
        }

        if (type == JoinType.BlockBind) {

            // This is checked only when assertions are enabled.
            assert(id != null);

            JoinPlanNode join = new BlockBindJoinPlanNode.BlockBindJoinBuilder()
                    .left(left)
                    .right(right)
                    .id(id)
                    .outer(outerType)
                    .constraint(constraint)
                    .adaptive(adaptable)
                    .build();

            // Recorded so that parse knows to run postprocess and can match Block placeholders to
            // this join.
            mBBJsByID.put(id, (BlockBindJoinPlanNode) join);

            return join;
        }
        
        // Every other join type uses the generic builder and keeps the parsed join key.
        return PlanNodes.join()
                .left(left)
                .right(right)
                        .joinType(type)
                        .joinKey(joinKey)
                        .outer(outerType)
                        .constraint(constraint)
                        .adaptive(adaptable)
                        .build();
    }

    /**
     * Collect all of the children below this node
     *
     * @return the parsed child nodes
     */
    List<PlanNode> collectChildren() {
        List<PlanNode> nodes = Lists.newArrayList();
        PlanNode node = parsePlanNode();
        nodes.add(node);
        // After the first child returned, indent was restored to this node's own depth. A later
        // line at that depth or shallower therefore belongs to an ancestor and ends the list.
        int prefixLen = indent;
        while (lines.hasNext()) {
            String line = peekLine();
            Matcher matcher = NODE_PREFIX_PATTERN.matcher(line);
            if (matcher.find()) {
                String prefix = matcher.group();
                if (prefix.length() <= prefixLen) {
                    break;
                }
                else if(isClosingBrace(peekLine())) {
                    nextLine();
                    continue;
                }
                nodes.add(parsePlanNode());
            }
            else {
                break;
            }
        }
        return nodes;
    }

    /**
     * The children are all the deeper lines, and the join key is the single sort key of the first
     * child.
     */
    private PlanNode parseNaryJoin() throws InvalidRDF {
        List<PlanNode> nodes = collectChildren();
        int joinKey = nodes.get(0).getSortType().getSingleSortKey();
        return PlanNodes.naryJoin(Iterables.toArray(nodes, PlanNode.class), joinKey);
    }

    private PlanNode parseUnion() {
        List<PlanNode> nodes = collectChildren();
        return PlanNodes.union(nodes);
    }

    /**
     * Parses 'Minus(EVAL)' followed by the left child and then the right child.
     */
    private PlanNode parseMinus(String line) throws InvalidRDF {
        MinusPlanNode.Evaluation eval = parseMinusEval(line);
        PlanNode left = parsePlanNode();
        PlanNode right = parsePlanNode();
        return PlanNodes.minus()
                        .left(left)
                        .right(right)
                        .evaluation(eval)
                        .build();
    }

    /**
     * The text between 'Minus(' and the first ')' must be the name of a MinusPlanNode.Evaluation
     * constant.
     */
    private MinusPlanNode.Evaluation parseMinusEval(String line) {
        return MinusPlanNode.Evaluation.valueOf(line.substring("Minus(".length(), line.indexOf(')')));
    }

    /**
     * Parses 'Projection(?a, ?b AS ?c)', or the same form with Restriction, followed by the child.
     * An argument 'x AS y' maps source x to target y; any other argument projects that variable as
     * it is.
     */
    private PlanNode parseProjection(String line, String prefix) {
        String[] matches = parseRegex(line, prefix + "\\((.*)\\)");
        List<String> args = Splitter.on(',').trimResults().splitToList(matches[0]);
        ProjectionExpression.Builder b = ProjectionExpression.builder();
        Pattern p = Pattern.compile("(\\S+)\\s+AS\\s+(\\S+)");
        for (String arg : args) {
            Matcher matcher = p.matcher(arg);
            if (matcher.find() && matcher.groupCount() == 2) {
                b.add(parseVarName(matcher.group(1)), parseVarName(matcher.group(2)));
            }
            else {
                b.add(parseVarName(arg));
            }
        }
        PlanNode arg = parsePlanNode();
        Projection projection = new ProjectionImpl(b.build());
        // A Restriction keeps only the projected variable set, wrapped as a NoOpProjection.
        if (prefix.equals("Restriction")) {
            projection = new NoOpProjection(projection.getProjectedVariables());
        }
        return PlanNodes.projection(projection, arg);
    }

    /**
     * Splits 'source AS target' into its two parts, or fails.
     */
    private Pair<String, String> splitSingleBinding(String binding) {
        String[] matches = parseRegex(binding, "(\\S+)\\s+AS\\s+(\\S+)");
        if (matches.length == 2) {
            return Pair.create(matches[0], matches[1]);
        }
        throw parseException("could not parse " + binding + " as Unnest binding");
    }

    /**
     * Parses 'Unnest(?list AS ?item, ?x AS ?idx)'. The first binding unnests the source term into
     * the target variable. The second binding is optional, and only the variable after its AS is
     * used, as the index variable.
     */
    private PlanNode parseUnnest(String line) {
        String[] matches = parseRegex(line, "Unnest\\((.*)\\)");
        List<String> args = Splitter.on(',').trimResults().splitToList(matches[0]);
        Pair<String, String> firstArg = splitSingleBinding(args.get(0));
        UnnestPlanNode.UnnestPlanNodeBuilder builder = PlanNodes.unnest();
        builder.unnest(parseTerm(firstArg.second).getName(), parseTerm(firstArg.first));

        if (args.size() > 1) {
            Pair<String, String> secondArg = splitSingleBinding(args.get(1));
            builder.index(parseTerm(secondArg.second).getName());
        }
        return builder.arg(parsePlanNode()).build();
    }

    /**
     * Reads the left child and then the right, which must be a service node. Because right is
     * parsed before this check, a constant-IRI service there has already set the logical-service
     * flag, so the pair becomes a scope for the service optimizers; otherwise a ServiceJoin node
     * is built.
     */
    private PlanNode parseServiceJoin(String line) {
        PlanNode left = parsePlanNode();
        PlanNode right = parsePlanNode();
        if (right instanceof ServicePlanNode) {
            return mLogicalServiceQueries
                   ? PlanNodes.scopeOf(left, right)
                   : new ServiceJoinPlanNode.ServiceJoinPlanNodeBuilder().serviceNode((ServicePlanNode) right).arg(left)
                   .build();
        }
        throw parseException("Invalid service join at " + line + " with arguments " + left + ", " + right);
    }

    /**
     * Expects 'Service <iri>' or 'Service ?var', a Scope line right below it, and the service body
     * as deeper nodes; several body nodes are grouped into one scope.
     */
    private PlanNode parseService(String line) {
        line = removeCardinality(line).trim();
        if (line.endsWith("{")) {
            // drop the trailing opening brace
            line = line.substring(0, line.length() - 1);
        }
        String[] matches = parseRegex(line, "Service\\s*(\\S*)");
        if (matches.length != 1) {
            throw parseException("Invalid service term in " + line);
        }
        QueryTerm term = parseTerm(matches[0]);
        // The Scope line is consumed here rather than parsed as a node, so collectChildren starts
        // at the first body node.
        line = nextLine();
        if (!line.contains("Scope")) {
            throw parseException("Expecting a scope node under the server node but encountered: " + line);
        }

        // Service lookups accept only IRIs on which the context's filter grants READ.
        final Predicate<IRI> canReadSvc = (i) -> context.filter().canAccess(ActionType.READ, i);

        List<PlanNode> children = collectChildren();
        final PlanNode body = children.size() == 1
                            ? children.get(0)
                            : PlanNodes.scopeOf(children);

        // A constant IRI is resolved now, so a missing or unreadable service fails at parse time.
        if(term.isConstant() && !term.getValue().isError() &&  term.getValue().value() instanceof IRI) {
            IRI iri = (IRI) term.getValue().value();
            final Service svc = context.services().canEvaluate(iri, canReadSvc)
                                                  .orElseThrow(() -> new IllegalArgumentException("Invalid service IRI " + iri));
            mLogicalServiceQueries = true;
            return PlanNodes.service()
                            .query(new LogicalServiceQuery(svc, iri, body))
                            .build();
        }
        else if (term.isVariable()) {
            return PlanNodes.service()
                            .query(Services.varServiceQuery((iri) -> context.services().canEvaluate(iri, canReadSvc), body, term.getName()))
                            .build();
        }

        throw parseException("Invalid service term '" + matches[0] + "' in " + line);
    }

    private PlanNode parseDistinct() {
        return PlanNodes.distinct(parsePlanNode());
    }

    /**
     * Parses 'Slice(offset=N, limit=M)'; both values must be plain longs.
     */
    private PlanNode parseSlice(String line) {
        String[] matches = parseRegex(line, "Slice\\(offset=(.*), limit=(.*)\\)");
        long offset = Long.parseLong(matches[0]);
        long limit = Long.parseLong(matches[1]);
        return PlanNodes.slice()
                        .arg(parsePlanNode())
                        .offset(offset)
                        .limit(limit)
                        .build();
    }

    /**
     * Parses 'OrderBy(ASC(expr), DESC(expr), offset=N, limit=M)'. The child is parsed first so
     * that each expression resolves against its variables. Any key not starting with ASC is
     * descending, and a missing limit stays -1.
     */
    private PlanNode parseOrderBy(String line) {
        String[] matches = parseRegex(line, "OrderBy\\((.*)\\)");
        PlanNode node = parsePlanNode();
        List<OrderBy> orderBys = Lists.newArrayList();
        List<String> args = Splitter.on(',').trimResults().splitToList(matches[0]);
        long limit = -1, offset = 0;
        for (String match : args) {
            if (match.startsWith("offset=")) {
                String[] innerMatch = parseRegex(match, "offset=(.*)");
                offset = Long.parseLong(innerMatch[0]);
            }
            else if (match.startsWith("limit=")) {
                String[] innerMatch = parseRegex(match, "limit=(.*)");
                limit = Long.parseLong(innerMatch[0]);
            }
            else {
                boolean asc = match.startsWith("ASC");
                // The key expression is the text from the first '(' to the last ')', so
                // 'ASC(str(?x))' gives 'str(?x)'; it is wrapped as a FILTER for the SPARQL parser.
                Expression value = parseSPARQLExpression("FILTER (" + parseRegex(match, "\\((.*)\\)")[0] + ")", node);
                orderBys.add(asc ? OrderBy.asc(value) : OrderBy.desc(value));
            }
        }
        // No limit and an offset of zero give a plain order node.
        if (limit >= 0 || offset > 0) {
            return PlanNodes.orderLimitOffset()
                            .arg(node)
                            .orderBy(orderBys)
                            .limit(limit)
                            .offset(offset)
                            .build();
        }
        return PlanNodes.order()
                        .arg(node)
                        .orderBy(orderBys)
                        .build();
    }

    /**
     * Parses 'Group(by=[?a, ?b] aggregates=[...])', where each part is optional; each lazy match
     * stops at the first ']'.
     */
    private PlanNode parseGroupBy(String line) {
        String[] matches = parseRegex(line, "Group\\((?:by=\\[(.+?)\\])? ?(?:aggregates=\\[(.+?)\\])?\\)");
        PlanNode node = parsePlanNode();
        List<Integer> aGroupsVars = Lists.newArrayList();
        if (matches[0] != null) {
            List<String> args = Splitter.on(',').trimResults().splitToList(matches[0]);
            for (String arg : args) {
                aGroupsVars.add(parseVarName(arg));
            }
        }
        Map<Integer, Aggregate> aggregates = Maps.newHashMap();
        if (matches[1] != null) {
            // The aggregate list is parsed as a SPARQL SELECT projection over the child, and the
            // aggregates are taken from the resulting group node.
            aggregates = parseSPARQLProjection(matches[1], node, GroupPlanNode.class).getAggregates();
        }
        return PlanNodes.group()
                        .arg(node)
                        .by(aGroupsVars)
                        .withAggregates(aggregates)
                        .build();
    }

    /**
     * The EXISTS body is the next node. After closing braces are skipped, the following line
     * supplies "AS ?v" and an optional sortedBy. If the line after that is not deeper than this
     * node, there is no child and a singleton is used.
     */
    private PlanNode parseBindExists(String line) {
        // parseExists consumes the body node, so the loop below starts at the lines after it.
        Expression expression = parseExists(line);
        do {
            line = nextLine();
        } while (isClosingBrace(line));
        // The sort is read from the AS line once its cardinality is removed, and it is applied
        // only when sortedBy was present.
        Pair<String, SortType> lineAndSort = removeSortBy(removeCardinality(line));
        String[] matches = parseRegex(line, "AS\\s+(\\?\\w+)");
        if (matches.length >= 1 && matches[0] != null) {
            int var = parseVarName(matches[0]);
            Map<Integer, Expression> bindings = Collections.singletonMap(var, expression);
            String next = peekLine();
            PlanNode arg;
            // If the next line is at this node's depth or shallower, or there is no line at all,
            // there is no input and a singleton is used.
            if (getPrefix(next).length() <= indent) {
                arg = PlanNodes.singleton();
            }
            else {
                arg = parsePlanNode();
            }
            BindPlanNode.BindPlanNodeBuilder builder = PlanNodes.bind()
                                                   .arg(arg)
                                                   .bindAll(bindings);
            if(!lineAndSort.second.equals(SortType.NOT_INITIALIZED)) {
                builder = builder.sortType(lineAndSort.second);
            }
            return builder.build();
        }
        throw parseException("unexpected line while parsing EXISTS expression in Bind node: " + line);
    }

    /**
     * Parses 'Bind(expr AS ?v, ...)' with an optional sortedBy; EXISTS binds take their own path.
     */
    private PlanNode parseBind(String line) {
        if (line.contains("EXISTS")) {
            return parseBindExists(line);
        }
        final String next = peekLine();
        PlanNode arg;
        if(line.isEmpty()) {
            arg = new SingletonNodeImpl();
        }
        else if (getPrefix(next).length() <= indent) {
            arg = PlanNodes.singleton();
        }
        else {
            arg = parsePlanNode();
        }
        Map<Integer, Expression> bindings = Maps.newHashMap();
        line = removeCardinality(line).trim();
        Pair<String, SortType> lineAndSort = removeSortBy(line);
        line = lineAndSort.first.trim();
        // substring(4) drops 'Bind' and leaves the parenthesised list for a 'SELECT (...) { }'
        // query over the child; with no type given, the projection root itself is returned.
        ProjectionPlanNode projNode = parseSPARQLProjection(line.substring(4), arg, null);
        // if our direct child is a bind node, add in all of its bindings as well.
        // This is so that we don't have to try and figure out our own bindings
        // from the parsed projection.
        if (projNode.getArg() instanceof BindPlanNode) {
            BindPlanNode bind = (BindPlanNode) projNode.getArg();
            bindings.putAll(bind.getBindings());
        }
        // Projection entries only fill targets not already taken, so a child bind's expression
        // wins over the projection's entry for the same target.
        Streams.stream(projNode.getProjection()
                               .iterator())
               .flatMap(theExpr -> Streams.stream(theExpr.iterator()))
               .filter(theEem -> !bindings.containsKey(theEem.getProjectionTarget()))
               .forEach(theElem -> bindings.put(theElem.getProjectionTarget(), theElem.getProjectionSource()));

        BindPlanNode.BindPlanNodeBuilder builder = PlanNodes.bind()
                                               .arg(arg)
                                               .bindAll(bindings);
        // An explicit sortedBy takes priority; otherwise the bind keeps its child's order.
        if(lineAndSort.second.isSimpleSorted()) {
            builder = builder.sortType(lineAndSort.second);
        }
        else {
            // fall back to the sort order of the argument
            builder.sortType(arg.getSortType());
        }
        return builder.build();
    }

    /**
     * Parses 'Sort(?x)' over the next node; the text between the first '(' and the first ')' is
     * the sort term.
     */
    private PlanNode parseSort(String line) throws InvalidRDF {
        String arg = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
        return PlanNodes.sort()
                        .arg(parsePlanNode())
                        .sort(parseTerm(arg).getName())
                        .build();
    }

    private PlanNode parseReduced() throws InvalidRDF {
        return PlanNodes.reduced(parsePlanNode());
    }

    /**
     * Parses a line such as 'PropertyPath(?s -> ?o in ?g, minLength=1, maxLength=3, reversed,
     * id=<uuid>)', followed by an optional start pattern and then the path node.
     */
    private PlanNode parsePropertyPath(String line, boolean blockBased) throws InvalidRDF {
        String arg = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
        String[] aArgs = Stream.of(arg.split(","))
                               .map(String::trim)
                               .toArray(String[]::new);
        // 'minLength=' and 'maxLength=' are both 10 characters, so substring(10) leaves the
        // number. minLength must be the second argument, and a missing maxLength gives -1.
        int aMinLen = Integer.parseInt(aArgs[1].substring(10));
        int aMaxLen = aArgs.length > 2 && aArgs[2].contains("maxLength")
                      ? Integer.valueOf(aArgs[2].substring(10))
                      : -1;
        String[] aEnds = aArgs[0].split(" -> ");
        QueryTerm aStart = parseTerm(aEnds[0]);
        QueryTerm aEnd;
        QueryTerm aContext = null;

        UUID id = parseID(line);

        // For end '?o in ?g', pos is 2, so the end is '?o' and the context starts 4 characters
        // later, at '?g'.
        if(aEnds[1].contains(" in ")) {
            int pos = aEnds[1].indexOf(' ');
            aEnd = parseTerm(aEnds[1].substring(0, pos).trim());
            aContext = parseTerm(aEnds[1].substring(pos + 4).trim());
        }
        else {
            aEnd = parseTerm(aEnds[1].trim());
        }
        PropertyPathEvaluationInfo.Builder evalBuilder = PropertyPathEvaluationInfo.builder();

        // Only 'reversed' and 'no start nodes' set flags; other arguments, such as the lengths,
        // match no case.
        for(int i = 1 ; i < aArgs.length; i++) {
            String evalProp = aArgs[i].toLowerCase();

            switch(evalProp)  {
                case "reversed":
                    evalBuilder.reversed(true);
                    break;
                case "no start nodes":
                    evalBuilder.distinguishedStartNodes(PropertyPathEvaluationInfo.PathStartNodes.NON_DISTINGUISHED);
                    break;
            }
        }

        // Block mode is taken only when an id is present.
        if (id != null) {
            evalBuilder.id(id);

            if (blockBased) {
                evalBuilder.blockBased();
            }

            if (context.get(Plans.VALIDATE_BLOCKS)) {
                mBlockIDs.add(id);
            }
        }

        List<PlanNode> children = collectChildren();

        // With two children, the first is the start pattern and the second the path; a single
        // child is the path.
        PlanNode startPattern = children.size() > 1 ? children.get(0) : null;
        PlanNode path = children.size() > 1 ? children.get(1) : children.get(0);

        // The id goes out of scope once the children are read; removing a null id leaves the set
        // unchanged.
        mBlockIDs.remove(id);

        return PlanNodes.propertyPath()
                        .path(path)
                        .pathStart(aStart)
                        .pathEnd(aEnd)
                        .minLength(aMinLen)
                        .maxLength(aMaxLen)
                        .context(aContext)
                        .evaluationInfo(evalBuilder.startPattern(startPattern).fixed(true).build())
                        .build();
    }

    /**
     * Reads the next node as the EXISTS body; a '!' anywhere in the header line negates it.
     */
    private Expression parseExists(String line) {
        boolean negation = line.contains("!");
        PlanNode body = parsePlanNode();
        return negation
                ? Expressions.not(Expressions.exists(body))
                : Expressions.exists(body);
    }

    /**
     * A Filter EXISTS header is followed by the EXISTS body, then closing braces, then the
     * filtered child. Otherwise the child comes first, and the header line itself, minus
     * cardinality, is embedded as a SPARQL FILTER clause, which works because SPARQL keywords
     * ignore case.
     */
    private PlanNode parseFilter(String line) throws InvalidRDF {
        if (line.toUpperCase()
                .contains("EXISTS")) {
            Expression expression = parseExists(line);
            // discard all the }s so we can get to the node
            while (isClosingBrace(peekLine())) {
                nextLine();
            }
            return PlanNodes.filter(expression, parsePlanNode());
        }
        PlanNode arg = parsePlanNode();
        return PlanNodes.filter(parseSPARQLExpression(removeCardinality(line), arg), arg);
    }

    /**
     * Reads 'name=value'. A hint without '=' gets an empty value, and a name not registered in
     * Hints fails with UnsupportedHint.
     */
    private Hint<?> parseSingleHint(final String theDescr) {
        final String[] pair = theDescr.split("=");
        final String name = pair[0];
        final String value = pair.length > 1 ? pair[1] : "";

        final RegisteredHint<?> regHint = Hints.get(name);
        if (regHint == null) {
            throw new UnsupportedHint(name);
        }

        return regHint.create(value);
    }

    private PlanNode parseHint(final String line) {
        final String[] parts = line.split("\\s+");
        if(parts.length < 2) {
            return null;
        }

        final Map<String, Hint<?>> hints = Maps.newHashMap();

        for (int i = 1; i < parts.length; i++) {
            final Hint<?> hint = parseSingleHint(parts[i]);
            hints.put(hint.name(), hint);
        }

        final PlanNode arg = parsePlanNode();

        return PlanNodes.hint(arg, hints);
    }

    /**
     * Cuts at the first '[#', so anything after the cardinality is dropped as well.
     */
    private String removeCardinality(String line) {
        int index = line.indexOf("[#");
        return index >= 0
                ? line.substring(0, index)
                : line;
    }

    /**
     * Splits off the text after the last 'sortedBy=' and parses it as a term, so 'Bind(...)
     * sortedBy=?x' gives the head plus a sort on the id of ?x. Without it, the sort is
     * NOT_INITIALIZED.
     */
    private Pair<String, SortType> removeSortBy(String line) {
        String pattern = "sortedBy=";
        int index = line.lastIndexOf(pattern);
        if(index < 0) {
            return Pair.create(line, SortType.NOT_INITIALIZED);
        }
        QueryTerm term = parseTerm(line.substring(index + pattern.length()));
        return Pair.create(line.substring(0, index), SortType.by(term.getName()));
    }

    /**
     * ', memory: ' is looked for first, and ', results: ' only if it is absent; the line is cut at
     * whichever is found.
     */
    private String removeProfilerInfo(String input) {
        int idx = input.indexOf(", memory: ");
        if(idx >= 0) {
            return input.substring(0, idx);
        }
        else {
            idx = input.indexOf(", results: ");
            if(idx >= 0) {
                return input.substring(0, idx);
            }
        }
        return input;
    }

    /**
     * Wraps the expression in 'SELECT * { ... }' and returns the constraint of the resulting
     * filter node; childArg supplies the variables already known.
     */
    private Expression parseSPARQLExpression(String expression, PlanNode childArg) throws InvalidRDF {
        return parseSPARQL("SELECT * { " + expression + "}", childArg, FilterPlanNode.class).getConstraint();
    }

    private <T extends PlanNode> T parseSPARQLProjection(String projection, PlanNode arg, Class<T> type) {
        return parseSPARQL("SELECT " + projection + " { }", arg, type);
    }

    /**
     * Runs the SPARQL parser with variable info seeded from the current map and the child, so
     * known names keep their ids. It then copies any new ids back and moves varCount past them.
     * With a type, the root must be a projection, and its argument is cast to that type. Any
     * failure is rethrown as MalformedQuery.
     */
    @SuppressWarnings({"unchecked"})
    private <T extends PlanNode> T parseSPARQL(String query, PlanNode child, Class<T> type) throws InvalidRDF {
        try {
            Plan plan = new QueryParserImpl().parseQuery(query, "tag:drasator:api:", PlanVarInfo.builder(PlanVarInfo.create(vars, child)));
            PlanNode root = plan.getNode();
            PlanVarInfo varInfo = plan.getVarInfo();
            for (int i = 1; i <= varInfo.getMaxVarId(); i++) {
                vars.putIfAbsent(i, varInfo.getName(i));
                varCount = Math.max(varCount, i + 1);
            }
            if (type == null) {
                return (T) root;
            }
            return type.cast(((ProjectionPlanNode) root).getArg());
        }
        catch (Exception e) {
            // this is not an InvalidRDF type of exception necessarily, so we wrap in MalformedQuery
            // to keep type signature the same.
            throw new MalformedQuery(e);
        }
    }

    /**
     * Maps a term string to a query term. '?x' is a named variable. Anything starting with '_',
     * including '_:b', becomes a fresh variable '?_N', with N taken from ++varCount. The words
     * default, local, all and named map to Contexts constants. Anything else is parsed as a Turtle
     * value using the declared prefixes.
     */
    private QueryTerm parseTerm(String arg) {
        if (arg.startsWith("?")) {
            return Expressions.variable(parseVarName(arg));
        }
        else if (arg.startsWith("_")) {
            return Expressions.variable(parseVarName("?_" + (++varCount)));
        }
        else if (arg.equals("default")) {
            return Expressions.constant(Contexts.DEFAULT, -1L);
        }
        else if (arg.equals("local")) {
            return Expressions.constant(Contexts.LOCAL, -2L);
        }
       else if (arg.equals("all")) {
            return Expressions.constant(Contexts.ALL, -2L);
        }
        else if (arg.equals("named")) {
            return Expressions.constant(Contexts.NAMED, 0L);
        }
        Value val = valueParser.parse(arg);
        return Expressions.constant(val);
    }

    /**
     * '_' gives -1, meaning no variable. Any other name must start with '?'. A new name gets the
     * next id, vars.size() + 1, so ?x, then ?y, then ?x again give 1, 2 and 1.
     */
    private int parseVarName(String varName) {
        if (varName.equals("_")) {
            return -1;
        }
        if (varName.charAt(0) != '?') {
            throw parseException("Expecting variable but got " + varName);
        }
        varName = varName.substring(1);
        Integer var = vars.inverse().get(varName);
        if (var == null) {
            var = vars.size() + 1;
            vars.put(var, varName);
        }
        return var;
    }
}
