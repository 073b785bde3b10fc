package com.drasator.stark.io.turtle;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.block.BlockSpec;
import com.selrobex.common.io.block.Bracket;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An RDF writer for Turtle, presenting the RDF with all blank nodes that can be inlined, as inlined
 * blank nodes.<br>
 * <p>
 * This writer buffers up to {@link WriterOptions#BUFFER_SIZE} statements; beyond that it falls back to plain Turtle output.
 * </p>
 */
public class PrettyTurtleWriter extends TurtleWriter implements RDFWriter {

	private enum Position {SUBJECT, OBJECT}

	/**
	 * Insertion order is kept, so subjects and any fallback output follow input order. A duplicate
	 * statement is stored once and does not count toward the limit.
	 */
	private Set<Statement> mGraph = new LinkedHashSet<>();
	private final Set<Value> mWrittenBNodes = new HashSet<>();
	private final int mLimit;
	private boolean tooManyTriples;

	public PrettyTurtleWriter(OutputStream theWriter, Options theOptions) {
		super(theWriter, theOptions);

		mLimit = theOptions.get(WriterOptions.BUFFER_SIZE).intValue();
	}

	@Override
	public void start() {
		super.start();
		mGraph.clear();
		mWrittenBNodes.clear();
	}

	@Override
	public void handle(@Nonnull Statement theStmt) {
		// Once the buffer has gone past the limit, every later statement goes straight to plain
		// Turtle output.
		if (tooManyTriples) {
			super.handle(theStmt);
		} else {
			mGraph.add(theStmt);
			// With a limit of 2, the third distinct statement flushes all three in insertion order
			// and empties the buffer, so end() has nothing left to pretty-print.
			tooManyTriples = mGraph.size() > mLimit;
			if (tooManyTriples) {
				mGraph.forEach(super::handle);
				mGraph.clear();
			}
		}
	}

	@Override
	public void end() {
		// Buffered statements are written before super.end().
		writeModel(mGraph);

		super.end();
		mGraph.clear();
		mWrittenBNodes.clear();
	}

	/**
	 * Write a comment.
	 *
	 * This writer will ignore any comments.
	 *
	 * @param theComment The text of the comment (without leading "#" signs, and without line breaks.)
	 */
	@Override
	public void comment(@Nonnull String theComment) {
		// ignore it!
	}

	/**
	 * Write a namespace declaration.
	 *
	 * @param thePrefix The prefix.
	 * @param theIRI    The namespace name.
	 */
	@Override
	public void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) {
		super.namespace(thePrefix, theIRI);
	}

	/**
	 * {@inheritDoc}
	 */
	@Nonnull
	@Override
	public RDFFormat format() {
		return RDFFormats.PRETTY_TURTLE;
	}

	private void writeModel(@Nonnull Set<Statement> m) throws RDFHandlerException  {
		try {
			mGraph = m;
			mWrittenBNodes.clear();

			// Write an additional blank line to separate the preamble from the rest
			mWriter.println();

			// Write out top-level subjects, ie. IRIs, embedded statements and blank nodes
			// that are never used as an object.
			mGraph.stream()
					.map(Statement::subject)
					.distinct()
					.forEach(subj -> {
						try {
							// IRI and embedded-triple subjects are always written by name. A blank
							// subject is written here as "[ ... ]" only when no statement uses it
							// as an object.
							if (subj instanceof IRI || subj instanceof Statement) {
								writeSubject(subj, false);
							} else if (canInline(subj, Position.SUBJECT)) {
								writeSubject(subj, true);
							}
						} catch (IOException e1) {
							throw new WritingFailed(e1);
						}
					});

			// Write out all other blank's that haven't been written yet.
			mGraph.stream()
					.map(Statement::subject)
					.distinct()
					.forEach(subj -> {
						// if not written yet
						if (subj instanceof BNode && mWrittenBNodes.add(subj)) {
							// These are the blank subjects not yet written, for example shared or
							// cyclic ones. Nodes inlined earlier are already in mWrittenBNodes, so
							// add() skips them.
							try {
								writeSubject(subj, false);
							} catch (IOException e1) {
								throw new WritingFailed(e1);
							}
						}
					});

			mWriter.flush();

			mWrittenBNodes.clear();
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	private void writeSubject(@Nonnull Resource theSubj, boolean theInlineBNode) throws IOException {
		if (theInlineBNode) {
			writeInlinedBnode(theSubj);
		} else {
			writeValue(theSubj);
			mWriter.write(" ");
			writeSubjectStatements(theSubj, true);
		}
		mWriter.write(" .");
		mWriter.println();
		mWriter.println();
	}

	private void writeInlinedBnode(@Nonnull Resource theSubj) throws IOException {
		// Handle collections properly
		if (writeList(theSubj)) {
			return;
		}

		// The node is marked before it is written, so the second pass in writeModel does not write
		// it again by label.
		mWrittenBNodes.add(theSubj);

		// Write []'s if the node isn't the subject of any statement
		if (mGraph.stream().anyMatch(Statements.matches(theSubj, null, null)) == false) {
			// A blank node with no statements of its own is written as "[]".
			mWriter.write("[]");
			return;
		}

		mWriter.beginBlock(BlockSpec.INDENTED.copy().marker(Bracket.SQUARE).indentSize(4).newLineAfterBegin(true).newLineBeforeEnd(true).immutable());

		writeSubjectStatements(theSubj, false);

		mWriter.endBlock();
	}

	/**
	 * Compare the statements and bring it in order for us to write it:
	 * rdf:type at the beginning
	 * rest goes alphabetically
	 */
	private int compareStatements(Statement s1, Statement s2) {
		// Statements sort with rdf:type first, then by predicate string, then by object string.
		// Values are compared by toString().
		return s1.predicate().equals(RDF.TYPE)
			   ? s2.predicate().equals(RDF.TYPE)
				 ? compareObjects(s1, s2)
				 : -1
			   : s2.predicate().equals(RDF.TYPE)
				 ? +1
				 : comparePredicatesThenObjects(s1, s2);
	}

	private int comparePredicatesThenObjects(Statement s1, Statement s2) {
		int cmp = s1.predicate().toString().compareTo(s2.predicate().toString());
		return cmp != 0 ? cmp : compareObjects(s1, s2);
	}

	private int compareObjects(Statement s1, Statement s2) {
		return s1.object().toString().compareTo(s2.object().toString());
	}

	private void writeSubjectStatements(@Nonnull Resource theSubj, boolean theIndentAfterFirstLine) throws IOException {
		boolean	aIndented              = false;
		// This is reset for each subject, so its first predicate is never treated as a repeat and
		// joined with ",".
		mLastWrittenPredicate  = null;

		Iterator<Statement> iter = mGraph.stream()
				.filter(Statements.matches(theSubj, null, null))
				.sorted(this::compareStatements)
				.iterator();

		while (iter.hasNext()) {
			Statement stmt = iter.next();

			IRI pred = stmt.predicate();

			if (mLastWrittenPredicate != null && mLastWrittenPredicate.equals(pred)) {
				mWriter.write(" , ");
			} else {
				if (mLastWrittenPredicate != null) {
					mWriter.write(" ;");
					mWriter.println();

					// For named subjects, the lines after the first are indented once. An inlined
					// node already gets its indentation from its square block.
					if (!aIndented && theIndentAfterFirstLine) {
						mWriter.beginBlock(BlockSpec.INDENTED.copy().indentSize(4).immutable());
						aIndented = true;
					}
				}

				if (pred.equals(RDF.TYPE)) {
					mWriter.write("a");
				} else {
					writeValue(pred);
				}

				mWriter.write(" ");
			}

			writeObject(stmt.object());

			mLastWrittenPredicate = pred;
		}

		if (aIndented) {
			mWriter.endBlock();
		}
	}

	private void writeObject(@Nonnull Value theObj) throws IOException {
		if (canInline(theObj, Position.OBJECT)) {
			// The cast holds because canInline returns true only for blank nodes.
			writeInlinedBnode((BNode) theObj);
		} else {
			writeValue(theObj);
		}
	}

	/**
	 * Check if the given resource can be inlined in the given position.
	 */
	private boolean canInline(@Nonnull Value theValue, @Nonnull Position thePosition) {
		if (theValue instanceof BNode == false) {
			return false;
		}

		// Each use of the value as an object adds 1. An embedded-triple subject that mentions the
		// value adds Integer.MAX_VALUE instead.
		int count = mGraph.stream().mapToInt(stmt -> {
			if (stmt.subject() instanceof Statement && statementContains((Statement)stmt.subject(), theValue)) {
				return Integer.MAX_VALUE;
			}
			else {
				return stmt.object().equals(theValue) ? 1 : 0;
			}
		})
					.sum();

		// A subject can be inlined only when nothing refers to it. An object can be inlined only
		// when exactly one reference exists and isCyclic finds nothing.
		return (thePosition == Position.SUBJECT)
			   ? (count == 0)
			   : ((count == 1) && !isCyclic((BNode) theValue));
	}


	private boolean statementContains(@Nonnull Statement theStmt, @Nonnull Value theValue) {
		return theStmt.subject().equals(theValue) || theStmt.object().equals(theValue);
	}

	/**
	 * Check whether the bnode graph starting at the given bnode is cyclic.
	 */
	private boolean isCyclic(@Nonnull BNode theBNode) {
		BNode bnode = theBNode;
		Queue<Value> queue = Queues.newArrayDeque();
		Set<BNode> visited = Sets.newHashSet();

		queue.add(bnode);

		while (!queue.isEmpty()) {
			bnode = (BNode) queue.remove();
			// Any blank node reached twice counts. Two paths to one shared node therefore also
			// return true, not only a real cycle.
			if (!visited.add(bnode)) {
				return true;
			}

			mGraph.stream()
					.filter(Statements.matches(bnode, null, null))
					.map(Statement::object)
					.filter(v -> v instanceof BNode)
					.forEach(queue::add);
		}

		return false;
	}

	private boolean writeList(@Nonnull Resource theSubj) throws IOException {
		List<Value> list = getList(theSubj);

		if (list == null) {
			return false;
		}

		mWriter.write("( ");

		for (Value value : list) {
			writeObject(value);

			mWriter.write(" ");
		}

		mWriter.write(")");

		return true;
	}

	private List<Value> getList(@Nonnull Resource theSubj) {
		List<Value> list = Lists.newArrayList();
		// Seeding the set with rdf:nil ends the walk at the list terminator; a repeated node also
		// ends it.
		Set<Value> visited = Sets.newHashSet(RDF.NIL);

		Resource subj = theSubj;
		while (visited.add(subj)) {
			subj = addToList(subj, list);
			if (subj == null) {
				return null;
			}
		}

		// All list nodes, and rdf:nil, are marked written so that none is printed again by label.
		mWrittenBNodes.addAll(visited);

		return list;
	}

	/**
	 * Returns the rdf:rest value, or null unless the node has exactly one rdf:first and one
	 * rdf:rest, no other predicate, and a rest that is rdf:nil or an inlinable blank node.
	 * Example: _:a first 1, rest _:b and _:b first 2, rest nil give "( 1 2 )".
	 */
	private Resource addToList(@Nonnull Resource theSubj, @Nonnull List<Value> theList) {
		Value first = null;
		Resource rest = null;

		Iterator<Statement> iter = mGraph.stream().filter(Statements.matches(theSubj, null, null)).iterator();
		while (iter.hasNext()) {
			Statement stmt = iter.next();

			IRI pred = stmt.predicate();
			Value obj = stmt.object();

			if (pred.equals(RDF.FIRST) && first == null) {
				first = obj;
			} else if (pred.equals(RDF.REST) && rest == null && (obj.equals(RDF.NIL) || canInline(obj, Position.OBJECT))) {
				rest = (Resource) stmt.object();
			} else {
				return null;
			}
		}

		if (first == null || rest == null) {
			return null;
		}

		theList.add(first);

		return rest;
	}

	/**
	 * The factory for creating {@link PrettyTurtleWriter} instances.
	 */
	public static final class PrettyTurtleWriterFactory implements RDFWriterFactory {

		/**
		 * {@inheritDoc}
		 */
		@Nonnull
		@Override
		public RDFFormat format() {
			return RDFFormats.PRETTY_TURTLE;
		}

		/**
		 * {@inheritDoc}
		 */
		@Nonnull
		@Override
		public RDFWriter create(@Nonnull OutputStream theStream, @Nonnull Options theOptions) {
			return new PrettyTurtleWriter(theStream, theOptions);
		}
	}
}
