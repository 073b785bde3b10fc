/*
 * Pretty-prints a proof tree as indented text into one buffer that grows until reset. Each node
 * prints its type, then its expression lines rendered by the shared ExpressionWriter, with named
 * graphs appended in brackets. Children follow in an indented block. Alternates come after the
 * children and are numbered "id.index)".
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.io.block.BlockSpec;
import com.selrobex.common.io.block.BlockWriter;
import com.selrobex.common.io.block.TextBlockWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.io.StringWriter;
import java.util.Iterator;

import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.base.StandardSystemProperty;

/**
 * <p>
 * A class for pretty printing the result of a proof.
 * </p>
 *
 */
public final class ProofWriter {
	public static String toString(Proof theProof) {
		return toString(Namespaces.DEFAULT, theProof);
	}

	public static String toString(Iterable<Namespace> theNamespaces, Proof theProof) {
		return new ProofWriter(theNamespaces).write(theProof)
		                                     .toString();
	}

	/**
	 * Used to split ExpressionWriter output into lines; it matches the platform separator that
	 * writer appends after rule text.
	 */
	private static final String NEWLINE = StandardSystemProperty.LINE_SEPARATOR.value();

	private StringWriter mStringWriter;

	private BlockWriter mBlockWriter;

	private ExpressionWriter mExpressionWriter;

	public ProofWriter() {
		this(Namespaces.DEFAULT);
	}

	public ProofWriter(Iterable<Namespace> theNamespaces) {
		mExpressionWriter = new ExpressionWriter(theNamespaces);
		mStringWriter = new StringWriter();
		mBlockWriter = new TextBlockWriter(mStringWriter);
	}

	public ProofWriter write(Proof theProof) {
		// A top-level node starts with id 0 and index 0, so an unnumbered root prints no prefix.
		appendProof(theProof, 0, 0);

		return this;
	}

	private void appendProof(Proof theNode, int theID, int theIndex) {
		// A node is numbered when it starts an alternate chain or belongs to one. Example: a root
		// with one alternate gets id 0+1=1 and prints "1.1) "; its alternate receives id 1 and
		// index 1 and prints "1.2) ".
		if (theNode.hasAlternate() || theIndex > 0) {
			if (theIndex == 0) {
				theID++;
			}

			mBlockWriter.print(theID);
			mBlockWriter.print(".");
			mBlockWriter.print(++theIndex);
			mBlockWriter.print(") ");
		}

		mBlockWriter.print(theNode.getType()
		                          .toString());

		mBlockWriter.printSpace();

		// Nodes with a null or empty expression fall through to a bare newline after the type.
		if (theNode.getExpression() != null && theNode.getExpression().iterator().hasNext()) {
			// reset clears the previous node's text so each node's rendering stands alone.
			String aExprStr = mExpressionWriter.reset()
			                                   .write(theNode.getExpression())
			                                   .toString();

			if (!theNode.getNamedGraphs().isEmpty()) {
				// trim drops the trailing newline, so the bracketed graphs land on the
				// expression's last line.
				aExprStr = aExprStr.trim() + " " + formatNamedGraphs(theNode);
			}

			mBlockWriter.beginBlock();
			// omitEmptyStrings keeps blank lines from the rendering out of the block.
			for (String aLine : Splitter.on(NEWLINE).omitEmptyStrings().split(aExprStr)) {
				mBlockWriter.println(aLine);
			}
			mBlockWriter.endBlock();
		}
		else {
			// no expression to print, just end the line
			mBlockWriter.println();
		}

		if (theNode.hasChildren()) {
			mBlockWriter.beginBlock(BlockSpec.INDENTED);
			for (Proof aChild : theNode.getChildren()) {
				// Each child starts its own chain at index 0 but inherits this node's id, so a
				// nested chain under "1.1)" is numbered from 2.
				appendProof(aChild, theID, 0);
			}
			mBlockWriter.endBlock();
		}

		if (theNode.hasAlternate()) {
			// The alternate is printed after the children at this node's indent level, continuing
			// the same id with the index already advanced.
			appendProof(theNode.getAlternate(), theID, theIndex);
		}
	}

	private String formatNamedGraphs(Proof theProof) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		Iterator<IRI> i = theProof.getNamedGraphs().iterator();
		// Only called when the set is non-empty, so the first next() always finds an element;
		// formatURI shortens each IRI using the writer's prefixes.
		sb.append(mExpressionWriter.formatURI(i.next().toString()));
		while (i.hasNext()) {
			sb.append(", ");
			sb.append(mExpressionWriter.formatURI(i.next().toString()));
		}

		sb.append("]");
		return sb.toString();
	}

	public ProofWriter reset() {
		// Clears only the accumulated output; the expression writer is reset per node anyway.
		mStringWriter.getBuffer().setLength(0);
		return this;
	}

	@Override
	public String toString() {
		return mStringWriter.toString();
	}
}
