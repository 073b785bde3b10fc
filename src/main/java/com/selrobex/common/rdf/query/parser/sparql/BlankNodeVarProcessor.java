/*
 * Makes one visitor pass that swaps blank nodes for anonymous variables and collects every label
 * met, whether in the tree or in the raw text of data blocks. The per-call map aVarNames makes
 * repeated labels share one variable, so the same label in two patterns joins them. Two ancestor
 * walks pick the case: inTemplate keeps the blank node, inGraphTemplate gives a label-derived
 * template name that bypasses the map. Property lists and collections each get a fresh name before
 * their children are visited.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstruct;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOperationContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTThenClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilderTreeConstants;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.query.MalformedQuery;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the blank nodes of the graph patterns of a syntax tree into anonymous variables: one
 * variable per label, a new one for each []. The labels of CONSTRUCT, INSERT and DELETE templates get
 * variables of their own, which the query parser binds to a new node for each solution. Blank nodes
 * of rule heads and mapping targets stay blank nodes. Blank node property lists and collections get
 * the name of the variable that stands for them.
 */
public final class BlankNodeVarProcessor {

	/**
	 * A blank node label in a data block; quoted strings are removed before the search.
	 */
	private static final Pattern LABEL = Pattern.compile("_:([\\p{L}\\p{N}_](?:[\\p{L}\\p{N}_\\-.]*[\\p{L}\\p{N}_\\-])?)");

	/**
	 * Alternatives are tried in order, so triple-quoted strings, which may span lines, are matched
	 * before the one-line forms that allow backslash escapes. Each match becomes an empty literal,
	 * so _:x inside a literal is never counted as a label.
	 */
	private static final Pattern STRING = Pattern.compile("\"\"\"(?s:.*?)\"\"\"|'''(?s:.*?)'''|\"(?:[^\"\\\\\\n]|\\\\.)*\"|'(?:[^'\\\\\\n]|\\\\.)*'");

	private BlankNodeVarProcessor() {
		throw new AssertionError();
	}

	/**
	 * Returns the labels of the blank nodes used in the text, those of data blocks included.
	 */
	public static Set<String> process(final ASTOperationContainer theContainer) throws MalformedQuery {
		// Insertion order keeps labels in first-seen order; a label used many times appears once.
		final Set<String> aUsedLabels = new LinkedHashSet<>();
		final Map<String, String> aVarNames = new HashMap<>();

		theContainer.jjtAccept(new AbstractASTVisitor() {
			@Override
			public Object visit(final ASTBlankNode node, final Object data) throws VisitorException {
				final String aLabel = node.getID();
				// A null ID is an unlabelled [] node; it adds no label and always gets a fresh
				// variable below.
				if (aLabel != null) {
					aUsedLabels.add(aLabel);
				}

				// The label was already recorded above, so blank nodes kept as blank nodes are
				// still counted as used.
				if (!inTemplate(node)) {
					// E.g. _:b twice in a WHERE pattern gives _anon_bnode_b both times via the
					// map; _:b in a CONSTRUCT template gives _anon_template_bnode_b, and each []
					// gets its own _anon_ name.
					final String aName = aLabel == null
					                     ? newName()
					                     : inGraphTemplate(node)
					                       ? "_anon_template_bnode_" + aLabel
					                       : aVarNames.computeIfAbsent(aLabel, theLabel -> "_anon_bnode_" + theLabel);

					final ASTVar aVar = new ASTVar(SyntaxTreeBuilderTreeConstants.JJTVAR);
					aVar.setName(aName);
					aVar.setAnonymous(true);
					// The visitor returns without descending, since the replaced node's subtree is
					// dropped.
					node.jjtGetParent().jjtReplaceChild(node, aVar);
				}
				return null;
			}

			@Override
			public Object visit(final ASTBlankNodePropertyList node, final Object data) throws VisitorException {
				node.setVarName(newName());
				// The name is set before super.visit, so the nested blank nodes and triples are
				// rewritten after it.
				return super.visit(node, data);
			}

			@Override
			public Object visit(final ASTCollection node, final Object data) throws VisitorException {
				node.setVarName(newName());
				return super.visit(node, data);
			}

			@Override
			public Object visit(final ASTUnparsedQuadDataBlock node, final Object data) throws VisitorException {
				// E.g. a block holding <s> <p> "_:x" ; <q> _:y adds only y, because the literal
				// was blanked first.
				final Matcher aMatcher = LABEL.matcher(STRING.matcher(node.getDataBlock()).replaceAll("\"\""));
				while (aMatcher.find()) {
					aUsedLabels.add(aMatcher.group(1));
				}
				return null;
			}
		}, null);

		return aUsedLabels;
	}

	private static String newName() {
		// A fresh UUID per call makes each name distinct; '-' becomes '_' so the name holds only
		// letters, digits and underscores.
		return "_anon_" + UUID.randomUUID().toString().replace('-', '_');
	}

	/**
	 * True if the node stands in a CONSTRUCT, INSERT or DELETE template.
	 */
	private static boolean inGraphTemplate(final SimpleNode theNode) {
		// The walk goes all the way to the root, so any enclosing template counts, however deep.
		for (Node aNode = theNode.jjtGetParent(); aNode != null; aNode = aNode.jjtGetParent()) {
			if (aNode instanceof ASTConstruct || aNode instanceof ASTInsertClause || aNode instanceof ASTDeleteClause) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the node stands in a rule head or a mapping target, whose readers take its blank nodes as they are.
	 */
	private static boolean inTemplate(final SimpleNode theNode) {
		for (Node aNode = theNode.jjtGetParent(); aNode != null; aNode = aNode.jjtGetParent()) {
			if (aNode instanceof ASTThenClause) {
				return true;
			}
			// A mapping target is a triples block whose direct parent is the mapping node itself.
			if (aNode instanceof ASTTriplesSameSubject && aNode.jjtGetParent() instanceof ASTMapping) {
				return true;
			}
		}
		return false;
	}
}
