/*
 * Builds a JsonVgMapping from a source query written as a JSON object template, parsed with
 * Jackson. The template's leaves are handed to JsonTemplateParser together with the mapping's
 * variable table. When rootIsCollectionName is set, the single top-level key names the collection
 * and its value is the template. Otherwise the whole object is the template and no collection name
 * is recorded.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.json.JacksonConfig;
import com.selrobex.drasator.virtual.vega.json.JsonTemplateParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;

import shadow.com.google.common.google.common.base.Preconditions;

public class JsonVgMappingParser {

    public static JsonVgMapping parseWithRootAsDocumentSource(Sms2Mapping mapping) {
        // Wraps the query in braces so a fragment such as "students": {"id": "?id"} becomes a
        // one-key JSON object whose key is read below as the collection name.
        mapping = new Sms2Mapping(mapping.getMappingId()
                , mapping.getSourceModel()
                , "{" + mapping.getSourceQuery() + "}"
                , 1
                , mapping.getProjScans()
                , mapping.getBinds()
                , mapping.getVarInfo()
        );
        return parse(mapping, true);
    }

    public static JsonVgMapping parse(Sms2Mapping mapping, boolean rootIsCollectionName) {
        final JsonNode root;

        try {
            root = new ObjectMapper(JacksonConfig.JSON_FACTORY).readTree(mapping.getSourceQuery());
            // This check throws IllegalArgumentException, which the IOException handler does not
            // catch, so a non-object root propagates as is.
            Preconditions.checkArgument(root.isObject(), "Mapping source must be a JSON object template");
        } catch (IOException ex) {
            // Malformed JSON is reported as a QueryParseException that keeps the Jackson message
            // and cause.
            throw new QueryParseException("Failed to parse mappings: " + ex.getMessage(), ex);
        }

        final String collectionName;
        final ObjectNode template;

        if(rootIsCollectionName) {
            // Exactly one top-level key is allowed; its value must itself be a JSON object, or the
            // cast below throws ClassCastException.
            Preconditions.checkArgument(root.size() == 1, "JSON template must contain a single key indicating the document source");
            Map.Entry<String, JsonNode> rootPair = root.fields().next();
            collectionName = rootPair.getKey();
            template = (ObjectNode) rootPair.getValue();
        }
        else {
            // No collection name is recorded here, so any consumer of getCollectionName must
            // accept null.
            collectionName = null;
            template = (ObjectNode) root;
        }

        PlanVarInfo.Builder varInfo = mapping.getVarInfo();
        return new JsonVgMapping(mapping.getMappingId()
                , collectionName
                , mapping.getProjScansBySubj()
                , mapping.getBinds()
                , JsonTemplateParser.parse(template, varInfo)
                , varInfo::getName
                , mapping.getNullSafeVarLookup()
        );
    }
}
