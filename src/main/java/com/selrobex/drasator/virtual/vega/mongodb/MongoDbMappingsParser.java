/*
 * Builds triples maps for MongoDB from SMS2 mapping text, each backed by an UnwoundRel scan over
 * one collection. parseMappings parses the text, converts every mapping into a JsonVgMapping,
 * fetches collection sizes through a per-call cache, and creates one parser per mapping. The
 * constructor does all the work and leaves its output in mTriplesMaps. For each subject, scans are
 * grouped by the set of arrays they unwind, and each group becomes one TriplesMap. Within a group,
 * one ProjectedPaths instance is filled through the field-ref callback of the term map builder,
 * and its columns and unique keys define the rel.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.index.QueryTermComparator;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.Uniquifier;
import com.selrobex.drasator.virtual.vega.json.JsonMappingArrayGrouping;
import com.selrobex.drasator.virtual.vega.json.JsonTemplateParser.TypedPath;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.selrobex.drasator.virtual.vega.mapping.MappingTermMapBuilder;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoDatabase;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.vocabs.XSD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.cache.CacheBuilder;
import shadow.com.google.common.google.common.cache.CacheLoader;
import shadow.com.google.common.google.common.cache.LoadingCache;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.SetMultimap;

public class MongoDbMappingsParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDbMappingsParser.class);

    public static final int PROJ_EXPR_INPUT = 0;
    /**
     * Sentinel datatype for ObjectId values; getRelDataType maps it to mObjectIdType instead of
     * asking RelUtil for an SQL type.
     */
    public static final IRI OBJECT_ID_DATA_TYPE = Values.iri("tag:drasator:api:mongodb:objectId");
    /**
     * Top-level _id path, used to look up the _id type and as the default unique key of groups
     * that unwind no array.
     */
    public static final ImmutableList<PathElement> ID_PATH = ImmutableList.of(PathElement._ID);
    private final RelBuilderContext mRelBldCtx;
    /**
     * Any MongoDbType missing here is rejected by getRelDataType; DOUBLE maps to XSD.FLOAT and
     * DECIMAL to XSD.DOUBLE, which become SQL FLOAT and DOUBLE there.
     */
    public static final Map<MongoDbType, IRI> MONGO_DB_TO_XSD_TYPE_MAP = ImmutableMap.<MongoDbType, IRI>builder()
                .put(MongoDbType.DOUBLE, XSD.FLOAT)
                .put(MongoDbType.STRING, XSD.STRING)
                .put(MongoDbType.OBJECT_ID, OBJECT_ID_DATA_TYPE)
                .put(MongoDbType.BOOL, XSD.BOOLEAN)
                .put(MongoDbType.DATE, XSD.DATETIMESTAMP)
                .put(MongoDbType.INT, XSD.INT)
                .put(MongoDbType.LONG, XSD.LONG)
                .put(MongoDbType.DECIMAL, XSD.DOUBLE)
                .build();

    /**
     * Nullable SQL ANY, used when a path has no type name or when no _id path is typed.
     */
    private final RelDataType mDefaultType;
    private final String mCollectionName;
    private final Double mCollectionSize;
    /**
     * Keyed by the name built by getUnwoundName; each inner set holds path strings that together
     * identify a row; may be null.
     */
    private final Map<String, Set<Set<String>>> mUniqueKeySetsByPath;
    /**
     * Throws IllegalArgumentException naming the variable when it has no typed path.
     */
    private final IntFunction<TypedPath> mVarToTypedPath;
    private final IntFunction<String> mVarNames;
    private final ToIntFunction<String> mVarIds;
    private final IntFunction<Expression> mVarToBindExpr;

    private final Set<TriplesMap> mTriplesMaps;
    private final RelDataType mObjectIdType;
    private final ImmutableMap<Integer, TypedPath> mVarToTypedPathMap;

    /**
     * The same instance derives both the mapping id and the per-group TriplesMap ids from it.
     */
    private Uniquifier mUniquifier = new Uniquifier();

    public MongoDbMappingsParser(RelBuilderContext relBldCtx, JsonVgMapping jsonVgMapping, Double collSize,
                                 Map<String, Set<Set<String>>> uniqueKeySetsByPath) {
        mRelBldCtx = relBldCtx;
        RelDataTypeFactory typeFactory = mRelBldCtx.getCluster().getTypeFactory();
        mDefaultType = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);
        mObjectIdType = VegaMongoDbDialect.createObjectIdRelDataType(mRelBldCtx);

        mCollectionName = jsonVgMapping.getCollectionName();
        mCollectionSize = collSize;
        mUniqueKeySetsByPath = uniqueKeySetsByPath;
        mVarNames = jsonVgMapping::getVarName;
        mVarIds = jsonVgMapping::getVarByName;
        mVarToTypedPathMap = jsonVgMapping.getVarToTypedPath();
        mVarToTypedPath = v -> {
            TypedPath typedPath = mVarToTypedPathMap.get(v);
            if (typedPath == null) {
                throw new IllegalArgumentException("Variable not bound: " + mVarNames.apply(v));
            }
            return typedPath;
        };
        // compare treats a null result as a variable without a bind expression.
        mVarToBindExpr = jsonVgMapping.getBinds()::get;

        IRI mappingId = mUniquifier.uniquify(jsonVgMapping.getMappingId());
        // Subjects are processed in QueryTermComparator order so that uniquified ids are handed
        // out in a repeatable order, even though the result is a set.
        mTriplesMaps = jsonVgMapping.getProjScans().entrySet()
            .stream()
            .sorted(Comparator.comparing(Map.Entry::getKey, QueryTermComparator.INSTANCE))
            .map(Functional.mapEntryBiFunction((subj, scans) -> buildTriplesMapForSubject(mappingId, subj, scans)))
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    }

    private Set<TriplesMap> buildTriplesMapForSubject(Resource mappingId, QueryTerm subj, Set<ScanNode> scans) {
        SetMultimap<Set<PathRef>, ScanNode> scansByArrayProducts = JsonMappingArrayGrouping.arrangeScansByArrayProducts(
            scans.stream(), mVarToBindExpr, mVarIds, var -> mVarToTypedPath.apply(var).getPath(), mDefaultType);
        return scansByArrayProducts.keySet().stream()

            // Create a triple map for each set of scans that have the same set of array products,
            // i.e., are based on the same unwound collection (if any)
            .map(arrays -> {
                // Fresh per group, so the column indexes of each UnwoundRel start at 0.
                ProjectedPaths projectedPaths = new ProjectedPaths();

                // Every path a term map references is registered as a projected column through
                // this callback; a repeated path reuses its existing FieldRef.
                MappingTermMapBuilder<TypedPath> tmBuilder = new MappingTermMapBuilder<>(
                    mVarToTypedPath, mVarNames, mVarIds, mVarToBindExpr,
                    (name, path) -> {
                        return projectedPaths.addFieldRef(name, path);
                    }
                );
                // Built before the predicate and object maps, so any paths the subject registers
                // are projected first.
                PrimitiveTermMap subjMap = tmBuilder.buildTermMap(subj, MappingTermMapBuilder.TermPosition.SUBJECT);

                // Without unwinding, each document yields one row, so _id is unique; its type
                // comes from the first typed path equal to ID_PATH, or ANY if none is typed.
                if (arrays.isEmpty()) {
                    // Add the _id path of the non-unwound collection as a unique key set
                    RelDataType idType = mVarToTypedPathMap.values().stream()
                        .filter(tp -> tp.getPath().equals(ID_PATH))
                        .map(TypedPath::getTypeName)
                        .map(this::getRelDataType)
                        .findFirst()
                        .orElse(mDefaultType);
                    PathRef pathRef = new PathRef(ID_PATH, idType);
                    projectedPaths.keys.add(ImmutableSet.of(pathRef));
                }

                // One predicate map can carry several object maps; equal pairs collapse into one
                // entry.
                SetMultimap<PrimitiveTermMap, PrimitiveTermMap> poms = HashMultimap.create();

                scansByArrayProducts.get(arrays).stream()
                    .map(scan -> Pair.create(scan.getPredicate(), scan.getObject()))
                    // Sort to ensure a stable, deterministic order of the projections
                    .sorted(Comparator.<Pair<QueryTerm, QueryTerm>, QueryTerm>comparing(Pair::first, this::compare).thenComparing(Pair::second, this::compare))
                    .forEach(Pair.pairBiConsumer((predTerm, objTerm) -> {
                        poms.put(
                            tmBuilder.buildTermMap(predTerm, MappingTermMapBuilder.TermPosition.PREDICATE),
                            tmBuilder.buildTermMap(objTerm, MappingTermMapBuilder.TermPosition.OBJECT)
                        );
                    }));

                // For example, collection "orders" unwinding one array "items" is looked up as
                // "orders.[items]", and with no arrays as "orders.[]".
                Set<Set<String>> uniqueKeySets = getUniqueKeySets(mUniqueKeySetsByPath, getUnwoundName(arrays), subjMap);
                // Collectors.toMap throws on duplicate keys; addFieldRef adds each path list only
                // once.
                if (uniqueKeySets != null) {
                    // Only determine path refs when there are unique key sets (helps skip unnecessary ops/allocations)
                    Map<String, PathRef> pathRefsByPathString = projectedPaths.projectedExprs.stream()
                        .map(Pair::first).collect(Collectors.toMap(PathRef::getPathString, Function.identity()));

                    // A key set whose paths are not all projected cannot be expressed on this
                    // rel's columns, so it is dropped.
                    uniqueKeySets
                        .stream()
                        .filter(pathRefsByPathString.keySet()::containsAll) // Only keep key sets whose paths are all projected
                        .map(pathStrings -> pathStrings.stream()
                            .map(pathRefsByPathString::get)
                            .collect(Collectors.toSet())
                        )
                        .map(ImmutableSet::copyOf)
                        .forEach(projectedPaths.keys::add);
                }

                // Row estimate grows by 1.5 per unwound array, e.g. 1000 documents with two arrays
                // gives 1000 * 2.25 = 2250; mCollectionSize is unboxed here and must be non-null.
                RelNode rel = new UnwoundRel(mRelBldCtx.getCluster(), mRelBldCtx.mRelBuilder.getTypeFactory(), mCollectionName,
                                             // We assume each array has 1.5x the size of the original collection
                                             mCollectionSize * Math.pow(1.5, arrays.size()),
                                             arrays, projectedPaths.keys,
                                             projectedPaths.projectedExprs);

                // All groups share mappingId as their mapping, while each gets its own uniquified
                // id.
                return new TriplesMap(mappingId, mUniquifier.uniquify(mappingId),
                                      new SimpleRelQuery(mRelBldCtx, rel, new RelQueryVarInfo()), subjMap,
                                      poms);
            })
            .collect(Collectors.toSet());
    }

    /**
     * Array names are joined in the iteration order of the set, so the name matches the key only
     * when both use the same order.
     */
    private String getUnwoundName(Set<PathRef> arrays) {
        return mCollectionName + ".[" + String.join(";", arrays.stream()
                                    .map(PathRef::getPathString)
                                    .collect(Collectors.toList())) + "]";
    }

    /**
     * Returns null when no key map was supplied or it has no entry for unwoundName; the caller
     * then adds no extra keys.
     */
    private Set<Set<String>> getUniqueKeySets(Map<String, Set<Set<String>>> uniqueKeySets,
                                              String unwoundName, PrimitiveTermMap subjMap) {
        Set<Set<String>> keySetsForCollection;
        if (uniqueKeySets == null) {
            keySetsForCollection = null;
        }
        else {
            keySetsForCollection = uniqueKeySets.get(unwoundName);
            if (keySetsForCollection == null) {
                LOGGER.debug("No unique key set additions for " + unwoundName + " for " + subjMap + ".");
            }
            else {
                LOGGER.debug("Adding unique key sets for " + unwoundName + " for " + subjMap + ": " + keySetsForCollection);
            }
        }
        return keySetsForCollection;
    }

    /**
     * Parses SMS2 text with base "tag:drasator:api:" and accepts only JSON or GraphQL sources.
     * Collection sizes are cached per call, so collStats runs once per collection name.
     */
    public static Pair<Namespaces, Set<TriplesMap>> parseMappings(MongoDbDataSource dataSource, RelBuilderContext relBldCtx,
                                                                  String mappings) {
        Pair<Namespaces, List<Sms2Mapping>> parseResult = new QueryParserImpl().parseSms2Mappings(mappings, "tag:drasator:api:");
        Namespaces namespaces = parseResult.first();
        List<Sms2Mapping> rawMappings = parseResult.second();
        // Only JSON and GraphQL source models are accepted; any other model throws MalformedQuery.
        Function<Sms2Mapping, JsonVgMapping> parseSource = mapping -> {
            switch (mapping.getSourceModel()) {
                case JSON:
                    return JsonVgMappingParser.parseWithRootAsDocumentSource(mapping);
                case GRAPHQL:
                    return GraphQlVgMappingParser.parse(mapping);
                default:
                    throw new MalformedQuery("SMS mappings for MongoDB must use JSON or GraphQL sources");
            }
        };

        // Keyed by collection name, so each distinct collection is queried at most once per
        // parseMappings call.
        LoadingCache<String, Double> collSizes = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, Double>() {
                @Override
                public Double load(String collName) {
                    try {
                        MongoDatabase mongoClient = dataSource.getConnection();
                        // The document count is taken from collStats and must be numeric, since it
                        // is cast to Number.
                        Document collStats = mongoClient.runCommand(new Document("collStats", collName));
						Object count = collStats.get("count");

						return ((Number) count).doubleValue();
					}
					catch (MongoCommandException ex) {
						// Views reject collStats with this error code name, so that case falls
						// back silently while other command failures are logged.
						if (!"CommandNotSupportedOnView".equals(ex.getErrorCodeName())) {
							LOGGER.warn("Unable to determine collection size for " + collName, ex);
						}
						// Fall back to a default size, e.g. for views
						return 1_000_000D;
					}
				}
			});
        // LoadingCache.get signals loader failures with a checked ExecutionException, rewrapped
        // here as DrasatorException.
        Function<String, Double> getCollSize = collName -> {
            try {
                return collSizes.get(collName);
            }
            catch (ExecutionException ex) {
                throw new DrasatorException(ex);
            }
        };
        // Every mapping gets its own parser but the same unique-key map, and the triples maps of
        // all of them are merged into one set.
        Set<TriplesMap> triplesMaps = rawMappings.stream()
            .map(parseSource)
            .map(jsonMapping -> new MongoDbMappingsParser(relBldCtx, jsonMapping, getCollSize.apply(jsonMapping.getCollectionName()),
                                                          dataSource.getUniqueKeys()))
            .map(m -> m.mTriplesMaps)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
        return Pair.create(namespaces, triplesMaps);
    }

	/**
	 * Ordering for projections: variables with bind expressions by expression text come first,
	 * then variables without one by path; a variable paired with a constant is smaller on either
	 * side, and constants compare by value text.
	 */
	private int compare(QueryTerm t1, QueryTerm t2) {
		if (t1.isVariable() && t2.isVariable()) {
			Expression e1 = mVarToBindExpr.apply(t1.getName());
			Expression e2 = mVarToBindExpr.apply(t2.getName());
			if (e1 != null && e2 != null) {
				return e1.toString().compareTo(e2.toString());
			}
			if (e1 != null) {
				return -1;
			}
			if (e2 != null) {
				return 1;
			}
			Iterable<? extends Comparable> path1 = mVarToTypedPath.apply(t1.getName()).getPath();
			Iterable<? extends Comparable> path2 = mVarToTypedPath.apply(t2.getName()).getPath();
			// Path elements are compared element by element in natural order, which needs the raw
			// casts; an unbound variable throws from mVarToTypedPath.
			return Ordering.natural().lexicographical().compare((Iterable) path1, (Iterable) path2);
		}
		else if (t1.isConstant()) {
			return t2.isVariable()
				   ? 1
				   : t1.getValue().value().toString().compareTo(t2.getValue().value().toString());
		}
		return -1;
	}

	/**
	 * Every type returned is nullable; an unknown name throws IllegalArgumentException, which
	 * addFieldRef rethrows with the variable, the path and the supported types.
	 */
	private RelDataType getRelDataType(String typeName) {
        if (typeName == null) {
            return mDefaultType;
        }

        MongoDbType mongoDbType = MongoDbType.forName(typeName);
        IRI xsdType = MONGO_DB_TO_XSD_TYPE_MAP.get(mongoDbType);
        if (xsdType == null) {
            throw new IllegalArgumentException("Unsupported MongoDB type: " + mongoDbType);
        }

        RelDataTypeFactory typeFactory = mRelBldCtx.getCluster().getTypeFactory();
        if (xsdType.equals(OBJECT_ID_DATA_TYPE)) {
            return mObjectIdType;
        }
        else if (xsdType.equals(XSD.DATETIMESTAMP)) {
            // Precision 3 holds milliseconds in the timestamp.
            return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE, 3), true);
        }
        else if (xsdType.equals(XSD.FLOAT)) {
            return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.FLOAT), true);
        }
        else if (xsdType.equals(XSD.DOUBLE)) {
            return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.DOUBLE), true);
        }
        else if (xsdType.equals(XSD.LONG)) {
            return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.BIGINT), true);
        }
        else {
            return typeFactory.createTypeWithNullability(RelUtil.rdfTypeToSqlType(mRelBldCtx, Datatype.of(xsdType)), true);
        }
    }

    /**
     * Inner class because addFieldRef needs the parser's getRelDataType; collects one group's
     * projected columns and unique keys.
     */
    private class ProjectedPaths {

        /**
         * Position in this list is the column index stored in the FieldRef; the string is the
         * field name that first registered the path.
         */
        List<Pair<PathRef, String>> projectedExprs = new ArrayList<>();

        Map<ImmutableList<PathElement>, FieldRef> pathToFieldRef = new HashMap<>();
        /**
         * Each entry is one set of columns that together identify a row of the group's rel.
         */
        Set<Set<PathRef>> keys = new HashSet<>();

        public FieldRef addFieldRef(String fieldName, TypedPath typedPath) {
            ImmutableList<PathElement> path = typedPath.getPath();
            String typeName = typedPath.getTypeName();

            // Deduplicated by path only, so a later registration of the same path keeps the first
            // type and field name.
            if (pathToFieldRef.containsKey(path)) {
                return pathToFieldRef.get(path);
            }

            try {
                RelDataType dataType = getRelDataType(typeName);
                projectedExprs.add(Pair.create(new PathRef(path, dataType), fieldName));
                // Index is the newest position, e.g. the third distinct path gets column 2 of
                // input PROJ_EXPR_INPUT.
                FieldRef fr = new FieldRef(PROJ_EXPR_INPUT, projectedExprs.size() - 1, dataType);
                pathToFieldRef.put(path, fr);
                return fr;
            }
            catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unsupported MongoDB type (" + typeName + ") for variable '" + fieldName + "' at path '" +
                                                   PathRef.getPathString(typedPath.getPath()) + "'. Supported types are: " +
                                                   MONGO_DB_TO_XSD_TYPE_MAP.keySet());
            }
        }

    }

}
