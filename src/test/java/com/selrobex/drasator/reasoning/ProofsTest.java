/*
 * Reads a JSON explanation with Gson, using ProofReader registered for ProofList, and checks the
 * Proof tree it produces. It checks the proof type, the inferred expression, the asserted
 * statements with their graphs, and the text from ProofWriter. It then builds a second proof of
 * the same inference with Proofs.newProof and merges the two. It also builds an inconsistency
 * proof with Proofs.forExpressions. No kernel or database is involved.
 */
package com.selrobex.drasator.reasoning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Explanations as the client reads them: proofs of an inference and of an inconsistency, their asserted statements
 * in their graphs, their text and the merge of proofs of the same inference.
 */
class ProofsTest {

	private static final String EX = "urn:ex:";

	private static final IRI ALICE = Values.iri(EX + "alice"), PERSON = Values.iri(EX + "Person"), STUDENT = Values.iri(EX + "Student"),
		TEACHER = Values.iri(EX + "Teacher"), G1 = Values.iri(EX + "g1");

	/**
	 * One INFERRED root with two ASSERTED children; only the first child lists a named graph, so
	 * only its statement should carry g1.
	 */
	private static final String JSON = "{\"proofs\": [{\"expression\": \"<urn:ex:alice> a <urn:ex:Person> .\", \"status\": \"INFERRED\", \"children\": ["
	                                   + "{\"expression\": \"<urn:ex:alice> a <urn:ex:Student> .\", \"status\": \"ASSERTED\", \"namedGraphs\": [\"urn:ex:g1\"]},"
	                                   + "{\"expression\": \"<urn:ex:Student> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:ex:Person> .\", \"status\": \"ASSERTED\"}]}]}";

	@Test
	void explanations() {
		final Gson aGson = new GsonBuilder().registerTypeAdapter(ProofList.class, new ProofReader()).create();
		final ProofList aProofs = aGson.fromJson(JSON, ProofList.class);

		final Proof aProof = Iterables.getOnlyElement(aProofs);
		assertEquals(ProofType.INFERRED, aProof.getType());
		assertEquals(ImmutableSet.of(Values.statement(ALICE, RDF.TYPE, PERSON)), ImmutableSet.copyOf(Iterables.getOnlyElement(aProof.getExpressions(ProofType.INFERRED))));
		// getStatements returns the asserted leaves, with the graph taken from namedGraphs:
		// Student in g1 and the subclass axiom in no graph.
		assertEquals(ImmutableSet.of(Values.statement(ALICE, RDF.TYPE, STUDENT, G1), Values.statement(STUDENT, RDFS.SUBCLASSOF, PERSON)),
		             ImmutableSet.copyOf(aProof.getStatements()));

		final String aText = ProofWriter.toString(aProof);
		assertTrue(aText.startsWith("INFERRED"), aText);
		// A limit of -1 keeps trailing empty strings, so pieces minus one equals the number of
		// "ASSERTED" occurrences, one per child, even at the end of the text.
		assertEquals(2, aText.split("ASSERTED", -1).length - 1, aText);

		// another proof of the same inference is merged as its alternate
		final Proof aOther = Proofs.newProof(Axioms.fromStatements(Values.statement(ALICE, RDF.TYPE, PERSON)), ProofType.INFERRED,
		                                     ImmutableList.of(Proofs.newProof(Axioms.fromStatements(Values.statement(ALICE, RDF.TYPE, TEACHER)), ProofType.ASSERTED),
		                                                      Proofs.newProof(Axioms.fromStatements(Values.statement(TEACHER, RDFS.SUBCLASSOF, PERSON)), ProofType.ASSERTED)));
		// Both proofs have the same root statement, so merging gives one proof whose alternate
		// holds the Teacher branch. That makes 2 distinct proofs, and the text is numbered from
		// "1.1)".
		final List<MutableProof> aMerged = Proofs.merge(ImmutableList.of(aProof, aOther));
		assertEquals(1, aMerged.size());
		assertTrue(aMerged.get(0).hasAlternate());
		assertEquals(2, Proofs.countDistinctProofs(aMerged.get(0)));
		assertTrue(ProofWriter.toString(aMerged.get(0)).startsWith("1.1) INFERRED"));

		// an inconsistency is explained by the violated constraint and the statements violating it
		final Set<Statement> aClash = ImmutableSet.of(Values.statement(ALICE, RDF.TYPE, STUDENT), Values.statement(STUDENT, RDFS.SUBCLASSOF, PERSON));
		// The given statements are only carried into the proof; the check is that the VIOLATED
		// proof returns exactly them.
		final Proof aInconsistency = Proofs.forExpressions(DrasatorExplainer.INCONSISTENCY, ProofType.VIOLATED,
		                                                   ImmutableList.of(Axioms.fromStatements(aClash)));
		assertEquals(ProofType.VIOLATED, aInconsistency.getType());
		assertEquals(aClash, ImmutableSet.copyOf(aInconsistency.getStatements()));
	}
}
