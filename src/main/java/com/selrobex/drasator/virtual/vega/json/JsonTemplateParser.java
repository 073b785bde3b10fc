/*
 * Walks a JSON mapping template depth-first, keeping a stack of path elements for the current
 * position. Each variable leaf is recorded under its integer id, which the supplied PlanVarInfo
 * builder assigns, together with the path leading to it and an optional type suffix. Keys starting
 * with "?" are themselves variables bound to a key element. Arrays hold at most one object or
 * value that describes every element of the data array. A variable may appear only once in the
 * whole template.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Functional;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Parse a JSON template used to populate a table from a JSON file.
 *
 * Also allows JSON fields that represent variables.
 */
public class JsonTemplateParser {

	private static class Visitor {
		private final PlanVarInfo.Builder mVarInfo;
		/**
		 * Every push is matched by a pop in the same method, so the stack always reflects the
		 * exact position when a terminal is recorded.
		 */
		private final Stack<PathElement> mCurrPath = new Stack<>();
		private final Map<Integer, TypedPath> mVarToTypedPath = new HashMap<>();

		Visitor(PlanVarInfo.Builder varInfo) {
			this.mVarInfo = varInfo;
		}

		/**
		 * Example: "?age:int" gives name "age" and type "int"; "?age" gives type null; only the
		 * first colon splits.
		 */
		void addTerminal(String val) {
			Preconditions.checkArgument(val.startsWith("?"), "Invalid variable: " + val + " at " + mCurrPath);
			String varName = val.substring(1);
			String type = null;
			if(val.contains(":")) {
				varName = val.substring(1, val.indexOf(":"));
				type = val.substring(val.indexOf(":") + 1);
			}

			int var = mVarInfo.getOrAddIfMissing(varName);
			// The stack copies from bottom to top, so the stored path reads from the root down to
			// this terminal.
			TypedPath typedPath = TypedPath.of(ImmutableList.copyOf(mCurrPath), type);
			// Duplicates are detected by variable id, so the same name used at two places fails
			// even if the types differ.
			if(mVarToTypedPath.containsKey(var)) {
				throw new IllegalArgumentException("Variable ?" + varName + " duplicated in FROM JSON mappings at paths " +
																					 mVarToTypedPath.get(var) + " and " + typedPath);
			}
			mVarToTypedPath.put(var, typedPath);
		}

		public void visit(String key, JsonNode value) {
			String valueName;

			// A variable key is recorded at a key element first; its value is then still processed
			// under the same key but with a null value name.
			if(key.startsWith("?")) {
				//variable key, push a key element
				mCurrPath.push(PathElement.newKeyElement(key));
				valueName = null;
				addTerminal(key);
				mCurrPath.pop();
			} else {
				valueName = key;
			}
			if(value.isValueNode()) {
				mCurrPath.push(PathElement.newPathElement(PathElement.Type.Literal, key, valueName));
				addTerminal(value.asText());
			} else if(value.isObject()) {
				mCurrPath.push(PathElement.newPathElement(PathElement.Type.Object, key, valueName));
				visit((ObjectNode) value);
			} else if(value.isArray()) {
				mCurrPath.push(PathElement.newPathElement(PathElement.Type.Array, key, valueName));
				visit((ArrayNode) value);
			} else {
				throw new IllegalArgumentException("Unknown value: " + value);
			}
			// Pops whichever element the branch above pushed; the unknown-value branch throws
			// before reaching here.
			mCurrPath.pop();
		}

		public void visit(ArrayNode node) throws VisitorException {
			final int aNumChildren = node.size();
			Preconditions.checkArgument(aNumChildren <= 1, "JSON arrays in mappings are expected to contain at most " +
																												"one element. Found " + node + " with " + aNumChildren);
			JsonNode el = node.get(0);
			if(el.isObject()) {
				//ObjectSequence
				mCurrPath.push(PathElement.NullPathElement.ARRAY_ELEMENT_OBJECT);
				visit((ObjectNode) el);
				mCurrPath.pop();
			} else if(el.isValueNode()) {
				//LiteralSequence
				mCurrPath.push(PathElement.NullPathElement.ARRAY_ELEMENT_LITERAL);
				addTerminal(el.textValue());
				mCurrPath.pop();
			} else {
				throw new IllegalArgumentException("Invalid array mapping: " + el);
			}
		}

		public void visit(ObjectNode node) {
			// Fields are visited in template order, each through visit(key, value).
			node.fields().forEachRemaining(Functional.mapEntryBiConsumer(this::visit));
		}
	}

	/**
	 * Parse the given template ast.
	 */
	public static Map<Integer, TypedPath> parse(ObjectNode template, PlanVarInfo.Builder varInfo) {
		Visitor visitor = new Visitor(varInfo);
		visitor.visit(template);
		// The visitor's own map is returned; the builder passed in also holds every variable name
		// that was added.
		return visitor.mVarToTypedPath;
	}

	/**
	 * Immutable pair of a path and an optional type name; equality and hash cover both, and
	 * toString appends ":type" only when a type is present.
	 */
	public static class TypedPath {

		private final ImmutableList<PathElement> mPath;
		private final String mTypeName;

		public static TypedPath of(PathElement field) {
			return of(ImmutableList.of(field), null);
		}

		public static TypedPath of(Collection<PathElement> path) {
			return of(ImmutableList.copyOf(path), null);
		}

		public static TypedPath of(ImmutableList<PathElement> path) {
			return of(path, null);
		}

		public static TypedPath of(ImmutableList<PathElement> path, @Nullable String typeName) {
			return new TypedPath(path, typeName);
		}

		public TypedPath(ImmutableList<PathElement> path, @Nullable String typeName) {
			this.mPath = path;
			this.mTypeName = typeName;
		}

		public ImmutableList<PathElement> getPath() {
			return mPath;
		}

		public String getTypeName() {
			return mTypeName;
		}

		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			if(o == null || getClass() != o.getClass()) return false;
			TypedPath that = (TypedPath) o;
			return mPath.equals(that.mPath) &&
				Objects.equals(mTypeName, that.mTypeName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mPath, mTypeName);
		}

		@Override
		public String toString() {
			return mPath + (mTypeName == null ? "" : (":" + mTypeName));
		}
	}
}
