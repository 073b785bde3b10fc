/*
 * Writes mapping text in the JSON model for triples maps whose query is a single unwound MongoDB
 * collection. The constructor builds a JSON template: the collection name maps to nested objects
 * and arrays whose leaves hold "?variable" placeholders, one per projected column. getSourceQuery
 * prints that template without its outer braces. getInputFieldRefVarName resolves a field
 * reference to its projected variable name. The static serialize writes sorted prefix lines, then
 * serializes each triples map in a fixed order.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.selrobex.drasator.virtual.vega.mapping.Sms2MappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drasator.stark.Namespaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Ordering;

public class MongoDbMappingSerializer extends Sms2MappingSerializer {
	/**
	 * Captures everything between a leading "{" line and a trailing "}" line. (?s) lets the group
	 * span several lines.
	 */
	private static final Pattern STRIP_OUTER_JSON_BRACKETS = Pattern.compile("(?s)^\\{\\n(.*)\\n\\}$");

	private final JsonObject mJsonTemplate = new JsonObject();

	public MongoDbMappingSerializer(TriplesMap triplesMap, Namespaces namespaces) {
		super(triplesMap, namespaces);
		buildJsonTemplate();
	}

	@Override
	protected String getInputFieldRefVarName(FieldRef fieldRef) {
		Preconditions.checkArgument(fieldRef.getInput() == 0, "MongoDB does not support joins.");
		// The field index selects the projection entry, and that entry's name is the variable
		// name.
		return ((UnwoundRel) mTriplesMap.getQuery().getRelNode()).getProjection().get(fieldRef.getField()).second;
	}

	@Override
	protected Sms2Mapping.Model getModel() {
		return Sms2Mapping.Model.JSON;
	}

	@Override
	protected String getSourceQuery() {
		String json = new GsonBuilder().setPrettyPrinting().create().toJson(mJsonTemplate);
		// GSON always wraps the root in braces. Since we start with the collection name in braces,
		// we want to get rid of the outer braces.
		return STRIP_OUTER_JSON_BRACKETS.matcher(json).replaceAll("$1");
	}

	private void buildJsonTemplate() {
		UnwoundRel source = (UnwoundRel) mTriplesMap.getQuery().getRelNode();

		JsonObject bindings = new JsonObject();
		mJsonTemplate.add(source.getCollectionName(), bindings);

		// Variable names are registered in the same sorted order in which their bindings are
		// written.
		source.getProjection().stream().sorted(
                // Sort to ensure stable ordering
				Pair.comparator()
		).forEach(p -> {
			addPathBindings(bindings, p.first.getPath(), p.second);
			mVarNames.addVar(p.second);
		});
	}

	/**
	 * Adds one path to the template, one element per recursion step. For example, object "a",
	 * array "b", literal "c" with variable v yields "a": {"b": [{"c": "?v"}]}. An empty path adds
	 * nothing.
	 */
	static void addPathBindings(JsonObject object, List<PathElement> path, String varName) {
        if (path.isEmpty()) {
            return;
        }
        
		PathElement pathElement = path.get(0);
		String key = pathElement.getName();
		if (path.size() == 1) {
			switch (pathElement.getType()) {
			case Literal:
				// A second literal at the same key replaces the earlier placeholder.
				object.add(key, new JsonPrimitive("?" + varName));
				return;
			default:
				throw new IllegalArgumentException("Unknown");
			}
		} else {
			JsonElement element = object.get(key);
			final JsonObject nestedObject;
			if (element == null) {
				switch(pathElement.getType()) {
				case Array:
					JsonArray array = new JsonArray();
					object.add(key, array);
					// When the next element is the array's own literal element, the placeholder
					// goes directly into the array and the rest of the path is not visited.
					if (path.get(1).equals(PathElement.NullPathElement.ARRAY_ELEMENT_LITERAL)) {
						array.add(new JsonPrimitive("?" + varName));
						return;
					} else {
						nestedObject = new JsonObject();
						array.add(nestedObject);
					}
					break;
				case Object:
					if (key == null) {
						// A null key is at the root, so the current object is reused
						nestedObject = object;
					} else {
						nestedObject = new JsonObject();
						object.add(key, nestedObject);
					}
					break;
				default:
					throw new IllegalArgumentException("Unknown");
				}
			} else if (element.isJsonObject()) {
				nestedObject = element.getAsJsonObject();
			} else if (element.isJsonArray()) {
				// A path through an existing array can only continue into its single object
				// element. An array that holds a placeholder cannot receive further paths.
				Preconditions.checkArgument(element.getAsJsonArray().size() == 1); // Only support arrays of a single element
				JsonElement arrayElement = element.getAsJsonArray().get(0);
				if(arrayElement.isJsonObject()) {
					nestedObject = arrayElement.getAsJsonObject();
				} else {
					throw new IllegalArgumentException("Unknown mapping state");
				}
			} else {
				throw new IllegalArgumentException("Unknown");
			}
			addPathBindings(nestedObject, path.subList(1, path.size()), varName);
		}
	}

	private static final Function<TriplesMap, List<PathRef>> GET_ARRAY_PRODUCT =
			m -> new ArrayList<>(new TreeSet<>(((UnwoundRel)m.getQuery().getRelNode()).getUnwoundArrays())); // TreeSet used to impose a deterministic ordering (for comparisons)
	private static final Comparator<TriplesMap> TRIPLES_MAP_COMPARATOR =
			Comparator.comparing(GET_ARRAY_PRODUCT, Ordering.<PathRef>natural().lexicographical())
			.thenComparing(triplesMap -> triplesMap.getSubjectMap().toString());

	public static String serialize(Collection<TriplesMap> triplesMaps, Namespaces namespaces) {
		return namespaces.stream()
				.map(p -> String.format("PREFIX %s: <%s>\n", p.prefix(), p.iri()))
				.sorted() // Sort to ensure stable ordering
				.collect(Collectors.joining())
				+ (namespaces.iterator().hasNext() ? "\n" : "") // If namespaces were written, write extra newline
				+ triplesMaps.stream()
				.sorted(TRIPLES_MAP_COMPARATOR)
				.map(triplesMap -> new MongoDbMappingSerializer(triplesMap, namespaces))
                .map(Sms2MappingSerializer::serialize)
				.collect(Collectors.joining("\n;\n\n"));
	}
}
