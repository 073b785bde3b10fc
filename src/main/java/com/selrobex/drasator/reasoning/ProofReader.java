/*
 * Deserialises a JSON proof response with Gson into a ProofList, reading the top-level "proofs"
 * array. Each node object carries a Turtle "expression", a "status" ProofType name, optional
 * "children" and "namedGraphs" arrays and an optional "alternate" node. toProofNode and
 * toProofNodes recurse into each other to rebuild the tree. Proofs.newProof builds each node.
 */
package com.selrobex.drasator.reasoning;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * A JSON deserialier for converting a proof response into a {@link ProofList}
 * </p>
 *
 */
public class ProofReader implements JsonDeserializer<ProofList> {

	/**
	 * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
	 */
	@Override
	public ProofList deserialize(JsonElement theJsonProof, Type theType, JsonDeserializationContext theContext) throws JsonParseException {
		// A missing "proofs" member gives null here, which toProofNodes turns into an empty list.
		return new ProofList(toProofNodes(theJsonProof.getAsJsonObject().get("proofs")));
	}

	Iterable<Proof> toProofNodes(JsonElement theJsonNodes) {
		// Null means no children; an element that is present but is not an array makes
		// getAsJsonArray throw IllegalStateException.
		JsonArray aJsonNodes = theJsonNodes == null ? null : theJsonNodes.getAsJsonArray();

		List<Proof> aProofNodes = Lists.newArrayList();

		if (aJsonNodes != null) {
			for (JsonElement aJsonNode : aJsonNodes) {
				aProofNodes.add(toProofNode(aJsonNode));
			}
		}

		return aProofNodes;
	}

	Iterable<IRI> toResources(JsonElement theJsonNodes) {

		List<IRI> aProofNodes = Lists.newArrayList();

		// A missing "namedGraphs" member yields an empty list; each array element must be a string
		// and becomes one IRI.
		if (theJsonNodes != null) {
			JsonArray aJsonNodes = theJsonNodes.getAsJsonArray();
			for (JsonElement aJsonNode : aJsonNodes) {
				String aResource = aJsonNode.getAsString();
				aProofNodes.add(Values.iri(aResource));
			}
		}

		return aProofNodes;
	}

	Proof toProofNode(JsonElement theJsonNode) {
		JsonObject aJsonObject = theJsonNode.getAsJsonObject();

		try {
			// "expression" and "status" are required: a missing key makes get return null and the
			// call throws, which the catch below rethrows.
			Axiom aExpression = toExpression(aJsonObject.get("expression").getAsString());
			// The status text must match a ProofType constant name exactly, or valueOf throws
			// IllegalArgumentException.
			ProofType aStatus = ProofType.valueOf(aJsonObject.get("status").getAsString());
			Iterable<Proof> aChildren = toProofNodes(aJsonObject.get("children"));
			Iterable<IRI> aNamedGraphs = toResources(aJsonObject.get("namedGraphs"));

			// The alternate is parsed recursively, so a chain of alternates becomes nested nodes.
			Proof aAlternate = aJsonObject.has("alternate")
			                   ? toProofNode(aJsonObject.get("alternate"))
			                   : null;

			return Proofs.newProof(aExpression, aStatus, aChildren, aNamedGraphs, aAlternate);
		}
		catch (Exception e) {
			// Unchecked exceptions are rethrown as they are, and checked ones such as the parser's
			// IOException are wrapped in RuntimeException.
			throw Throwables.propagate(e);
		}
	}

	Axiom toExpression(String theTurtleStr) throws IOException {
		// The string is turned into bytes with the platform default charset before Turtle parsing;
		// an empty graph yields a null expression.
		Set<Statement> aGraph = RDFParsers.read(new ByteArrayInputStream(theTurtleStr.getBytes()), RDFFormats.TURTLE);

		return aGraph.isEmpty() ? null : Axioms.fromStatements(aGraph);
	}
}
