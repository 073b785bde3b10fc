/*
 * Builds materialization metadata for a flattened JSON mapping. It renders each path-bound
 * variable's path as a readable dotted name, then hands the variable-to-name map to the base
 * class, which is built from the mapping and its sorted binds.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.materialization.AbstractMetadataMapper;
import com.selrobex.drasator.virtual.vega.materialization.MaterializationMetadata;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Extract Drasator metadata about a flattened JSON mapping.
 *
 */
class JsonMetadataMapper extends AbstractMetadataMapper {
	private final JsonDataMapping mJsonDataMapping;

	JsonMetadataMapper(Sms2Mapping sms2Mapping, JsonDataMapping jsonDataMapping) {
		super(sms2Mapping, jsonDataMapping.getVarDepGraph().getSortedBinds());
		this.mJsonDataMapping = jsonDataMapping;
	}

	MaterializationMetadata getMaterializationMetadata() {
		Map<Integer, String> pathNameByVar = mJsonDataMapping.getPathBindingSpec().getPathsByVar().entrySet().stream()
			.collect(Collectors.toMap(Map.Entry::getKey, v -> pathName(v.getValue())));
		return getMaterializationMetadata(pathNameByVar);
	}

	/**
	 * Render a human-readable dot-separated path.
	 */
	private static String pathName(List<PathElement> pathElements) {
		// Recursion concatenates one rendered element per step. Example: Object "a", Array "b",
		// Literal "c" gives ".a.b[].c", and an empty path gives "".
		return pathElements.isEmpty() ? "" :
			pathName(pathElements.get(0)) + pathName(pathElements.subList(1, pathElements.size()));
	}

	private static String pathName(PathElement pathElement) {
		String name = pathElement.getName();
		// The Key check comes before the null-name check, so a key element always renders as
		// ".__keys" whatever its name.
		if(pathElement.getType() == PathElement.Type.Key) {
			return ".__keys";
		}
		// Unnamed elements, such as array element markers, add nothing, so an array and its
		// element render as one "name[]" segment.
		if(name == null) {
			return "";
		}
		if(pathElement.getType() == PathElement.Type.Array) {
			return "." + name + "[]";
		} else {
			return "." + name;
		}
	}
}
