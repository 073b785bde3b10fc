/*
 * Builds the PathBindingSpec tree and VarDepGraph for a mapping whose source query is a JSON
 * template, and holds them with that mapping. from parses the template and maps each var to its
 * typed path. It then rewrites template functions in the binds into expressions, builds the
 * dependency graph from the projected scans and those expressions, and builds the tree from the
 * typed paths in the graph's sorted bind order.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.TemplateToConcatExpr;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Holds precomputed artifacts for JSON strategies.
 *
 */
public class JsonDataMapping {

    /** A PathBindingSpec tree representing the JSON template's key nesting hierarchy. */
    private final PathBindingSpec pathBindingSpec;

    /**
     * Directed graph of dependencies between vars, including dependencies of vars bound by expressions.
     */
    private final VarDepGraph varDepGraph;

    /** The source mapping. */
    @VisibleForTesting
    final Sms2Mapping m;

    public JsonDataMapping(PathBindingSpec pathBindingSpec, VarDepGraph varDepGraph, Sms2Mapping m) {
        this.pathBindingSpec = pathBindingSpec;
        this.varDepGraph = varDepGraph;
        this.m = m;
    }

    public PathBindingSpec getPathBindingSpec() {
        return pathBindingSpec;
    }

    public VarDepGraph getVarDepGraph() {
        return varDepGraph;
    }

    /**
     * Returns whether the template root was an array, paired with the object to parse. An array
     * root must hold exactly one element, e.g. [{"a":1}] gives (true, {"a":1}); a root that is
     * still not an object fails checkArgument.
     */
    private static Pair<Boolean, JsonNode> parseJsonTemplate(String sourceQuery) {
        try {
            ObjectMapper objectMapper = new ObjectMapper(JacksonConfig.JSON_FACTORY);

            JsonNode rootElement = objectMapper.readTree(sourceQuery);
            boolean isArrayRoot = false;
            if (rootElement.isArray()) {
                isArrayRoot = true;
                Preconditions.checkArgument(rootElement.size() == 1);
                rootElement = rootElement.get(0);
            }
            Preconditions.checkArgument(rootElement.isObject(),  "JSON source must be OBJECT or ARRAY");

            return Pair.create(isArrayRoot, rootElement);
        } catch (IOException e) {
            // Jackson parse errors become IllegalStateException carrying the parser's message.
            throw new IllegalStateException("Failed to parse mappings: " + e.getMessage(), e);
        }
    }

    static JsonDataMapping from(Sms2Mapping m) {

        Pair<Boolean, JsonNode> jsonTemplate = parseJsonTemplate(m.getSourceQuery());
        // The cast holds because parseJsonTemplate has already checked that the element is an
        // object.
        Map<Integer, JsonTemplateParser.TypedPath> varToTypedPath = JsonTemplateParser.parse((ObjectNode) jsonTemplate.second, m.getVarInfo());

        Map<Integer, Expression> exprs = TemplateToConcatExpr.rewriteTemplateFunction(m.getBinds(), m.getNullSafeVarLookup());

        // adds explicit var dependencies for vars derived from functions, then sorting by the explicit var-dep graph for proper var binding precedence
        VarDepGraph varDepGraph = VarDepGraph.create(m.getProjScans(), exprs, m.getVarInfo()::getName);
        // Binds are taken in the graph's sorted order, and the array-root flag from parsing is
        // passed on to the tree.
        PathBindingSpec pathBindingSpec = PathBindingSpec.treeOf(varToTypedPath, varDepGraph.getSortedBinds(), jsonTemplate.first);

        return new JsonDataMapping(pathBindingSpec, varDepGraph, m);
    }

}
