/*
 * Supports entity-resolution jobs over the loader's option map. Callers can rename or copy option
 * keys, detect such a job from a non-empty ER_IRI_FIELD_NAME, and check that the required options
 * exist. getERQuerySchema derives an all-string Spark schema from the URL-encoded SELECT query
 * without contacting the database. addMetadataTriples appends statements describing one run to a
 * caller's statement list, with extra settings packed as JSON by convertOtherPropertiesToConfig.
 */
package com.drasator.spark.utils;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.QueryParser;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.protocols.http.JSON;
import com.drasator.spark.entityresolution.api.EntityResolutionConstants;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BNodeImpl;
import com.drasator.stark.vocabs.RDF;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class ERUtils implements EntityResolutionConstants {

    /**
     * Needs a mutable map. Nothing happens when the source key is absent, an existing target value
     * is overwritten, and keepOriginal false turns the copy into a rename.
     */
    public static void convertEROptionsToOtherOptions(Map<String, String> options, String sourceOptionName,
                                          String targetOptionName, boolean keepOriginal) {
        if (options.containsKey(sourceOptionName)) {
            String sourceOptionValue = options.get(sourceOptionName);
            if (!keepOriginal) {
                options.remove(sourceOptionName);
            }
            options.put(targetOptionName, sourceOptionValue);
        }
    }

    public static boolean isEntityResolutionJob(Map<String, String> options) {
        String iriField = Options.ER_IRI_FIELD_NAME.read(options);
        // An empty value counts the same as a missing one.
        return iriField != null && !iriField.isEmpty();
    }

    public static StructType getERQuerySchema(Map<String, String> options) {
        String query;
        try {
            // The query arrives URL-encoded, so '+' decodes to a space and %XX sequences to UTF-8
            // characters. The catch cannot trigger for UTF-8 but is required for the checked
            // exception.
            query = URLDecoder.decode(
                    Options.QUERY.readOrThrow(options), StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // The type is detected on the text without its prolog, while the full text is what gets
        // parsed below.
        SPARQLUtil.QueryType queryType = SPARQLUtil.getType(SPARQLUtil.removeSPARQLQueryProlog(query));
        if (queryType != SPARQLUtil.QueryType.SELECT) {
            // Not support queries other than SELECT
            throw new RuntimeException("Only SELECT Query is supported for Entity Resolution");
        }
        // No namespaces are supplied, so every prefix used must be declared in the query itself.
        QueryParser parser = new QueryParserImpl(Collections.emptyList());
        Plan plan = parser.parseQuery(query, "http://api.drasator.com/");
        PlanVarInfo varInfo = plan.getVarInfo();
        Set<Integer> vars = PlanNodes.projectionOf(plan.getNode())
                .orElse(varInfo.getProjection())
                .getProjectedVariables();

        StructField[] fields = new StructField[vars.size()];
        int i = 0;
        for (int var : vars) {
            String varName = plan.getVarInfo().getName(var);
            // TODO: should we set more accurate data type?
            // maybe we can leverage the TypeInference object?
            boolean isNullable = !plan.getNode().getAssuredVars().contains(var);
            fields[i++] = new StructField(varName, DataTypes.StringType, isNullable, Metadata.empty());
        }

        return new StructType(fields);
    }

    public static void validateEROptions(Map<String, String> options) {
        // These throw exceptions if some or all of the payload are missing
        Options.ER_SELECT_QUERY.readOrThrow(options);
        // Values are discarded, and the first absent option stops the checks.
        Options.ER_TARGET_NG_IRI.readOrThrow(options);
        Options.ER_IRI_FIELD_NAME.readOrThrow(options);
        Options.DATABASE.readOrThrow(options);
        Options.USERNAME.readOrThrow(options);
        Options.PASSWORD.readOrThrow(options);
    }

    public static void addMetadataTriples(List<Statement> statements, Map<String, String> entityResolutionOptions)
            throws UnsupportedEncodingException {
        // A fresh random UUID per call gives every run its own metadata node.
        String metadataNodeID = "tag:drasator:api:" + UUID.randomUUID();
        BNode metadataNode = new BNodeImpl(metadataNodeID);
        // ER_SELECT_QUERY is decoded the same way as the query in getERQuerySchema and must be
        // present.
        String query = URLDecoder.decode(
                entityResolutionOptions.get(Options.ER_SELECT_QUERY.getName()), StandardCharsets.UTF_8.toString());
        statements.add(Values.statement(
                metadataNode, RDF.TYPE, Values.iri("tag:drasator:api:EntityMatchMetadata")));
        statements.add(Values.statement(
                metadataNode, Values.iri("tag:drasator:api:timestamp"),
                LoaderUtils.transform(Datatype.LONG, Long.parseLong(entityResolutionOptions.get("timestamp")))));
        statements.add(Values.statement(
                metadataNode, Values.iri("tag:drasator:api:query"), LoaderUtils.transform(Datatype.STRING, query)));
        statements.add(Values.statement(
                metadataNode, Values.iri("tag:drasator:api:type"),
                LoaderUtils.transform(Datatype.STRING, "external-compute")));
        statements.add(Values.statement(
                metadataNode, Values.iri("tag:drasator:api:user"),
                LoaderUtils.transform(Datatype.STRING, entityResolutionOptions.get(Options.USERNAME.getName()))));
        // Boolean.parseBoolean yields true only for "true" in any case, so any other value records
        // false.
        if (entityResolutionOptions.containsKey(Options.ER_INCLUDE_SCORE.getName())) {
            statements.add(Values.statement(
                    metadataNode, Values.iri("tag:drasator:api:score"),
                    LoaderUtils.transform(Datatype.BOOLEAN,
                            Boolean.parseBoolean(entityResolutionOptions.get(Options.ER_INCLUDE_SCORE.getName())))));
        } else {
            // by default, set it to false
            statements.add(Values.statement(
                    metadataNode, Values.iri("tag:drasator:api:score"), LoaderUtils.transform(Datatype.BOOLEAN, false)));
        }
        // The config literal is the JSON form of the Properties built by
        // convertOtherPropertiesToConfig.
        statements.add(Values.statement(
                metadataNode, Values.iri("tag:drasator:api:config"), LoaderUtils.transform(Datatype.STRING,
                        convertOtherPropertiesToConfig(entityResolutionOptions))));
    }

    private static String convertOtherPropertiesToConfig(Map<String, String> entityResolutionOptions) {
        Properties otherConfigs = new Properties();
        // Only the similarity threshold is carried over; without it, the config is the JSON of an
        // empty Properties.
        if (entityResolutionOptions.containsKey(Options.ER_SIMILARITY_THRESHOLD.getName())) {
            otherConfigs.put(Options.ER_SIMILARITY_THRESHOLD, entityResolutionOptions.get(Options.ER_SIMILARITY_THRESHOLD.getName()));
        }
        return JSON.toJson(otherConfigs).toString();
    }
}
