/*
 * Models SHACL property paths as an immutable tree built through the static factories: predicate
 * leaves, unary wrappers (inverse, zero-or-more, one-or-more, zero-or-one) and n-ary sequence and
 * alternative nodes. Each node supports visitor dispatch, value equality and a SPARQL-like
 * toString. writePath turns a tree into RDF statements pushed to a Consumer, using blank nodes for
 * wrappers and rdf:first/rdf:rest lists for sequences and alternatives. readPath rebuilds a tree
 * from an iterator and consumes statements in exactly the depth-first order that writePath emits
 * them, so the two must stay in step.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * <p>Details for property paths.</p>
 *
 */
public class PropertyPaths {

	public static PredicatePath predicate(final IRI pred) {
		return new PredicatePath(pred);
	}

	public static InversePath inverse(final PropertyPath path) {
		return new InversePath(path);
	}

	public static ZeroOrMorePath zeroOrMore(final PropertyPath path) {
		return new ZeroOrMorePath(path);
	}

	public static ZeroOrOnePath zeroOrOne(final PropertyPath path) {
		return new ZeroOrOnePath(path);
	}

	public static OneOrMorePath oneOrMore(final PropertyPath path) {
		return new OneOrMorePath(path);
	}

	/**
	 * Both sequence factories copy the input into an ImmutableList, so later changes to the
	 * caller's array or iterable do not reach the path; an empty input is rejected by the NaryPath
	 * constructor.
	 */
	public static SequencePath sequence(final PropertyPath... paths) {
		return new SequencePath(ImmutableList.copyOf(paths));
	}

	public static SequencePath sequence(final Iterable<PropertyPath> paths) {
		return new SequencePath(ImmutableList.copyOf(paths));
	}

	public static AlternativePath alternative(final PropertyPath... paths) {
		return new AlternativePath(ImmutableList.copyOf(paths));
	}

	public static AlternativePath alternative(final Iterable<PropertyPath> paths) {
		return new AlternativePath(ImmutableList.copyOf(paths));
	}

	public static class PredicatePath implements PropertyPath {

		private final IRI mPredicate;

		private PredicatePath(final IRI mPredicate) {
			this.mPredicate = mPredicate;
		}

		public IRI getPredicate() {
			return mPredicate;
		}

		/**
		 * Returns a one-element set holding this IRI; the wrapper and n-ary paths derive their
		 * sets from this.
		 */
		@Override
		public Set<IRI> getAllowedProperties() {
			return ImmutableSet.of(mPredicate);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			else if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			PredicatePath that = (PredicatePath) obj;
			return Objects.equals(mPredicate, that.mPredicate);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mPredicate);
		}

		@Override
		public String toString() {
			// Prints the full IRI in angle brackets, such as <p>; UnaryPath relies on this form
			// when it decides whether to add parentheses.
			return "<" + mPredicate + ">";
		}

		@Override
		public void accept(final PropertyPathVisitor visitor) {
			visitor.visit(this);
		}
	}

	public abstract static class UnaryPath implements PropertyPath {

		private final PropertyPath mPath;

		private UnaryPath(final PropertyPath thePath) {
			mPath = thePath;
		}

		public PropertyPath getPath() {
			return mPath;
		}

		/**
		 * Inherited by the zero-or-more, one-or-more and zero-or-one wrappers, which report the
		 * allowed properties of the path they wrap; InversePath overrides it.
		 */
		@Override
		public Set<IRI> getAllowedProperties() {
			return getPath().getAllowedProperties();
		}

		/**
		 * The getClass() comparison keeps an inverse and a zero-or-one over the same inner path
		 * unequal, although both hold only mPath.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			else if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			UnaryPath that = (UnaryPath) obj;
			return Objects.equals(mPath, that.mPath);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mPath);
		}

		@Override
		public String toString() {
			// Only a bare predicate is left without parentheses, so an inverse of p prints ^<p>
			// while an inverse of p/q prints ^(<p>/<q>); subclasses put their operator around
			// this.
			return mPath instanceof PredicatePath ? mPath.toString() : "(" + mPath + ")";
		}
	}

	public static class InversePath extends UnaryPath {

		private InversePath(final PropertyPath thePath) {
			super(thePath);
		}

		@Override
		public Set<IRI> getAllowedProperties() {
			// Reports an empty set whatever the inverse wraps, unlike the other unary paths, which
			// pass on the inner path's set.
			return ImmutableSet.of();
		}

		@Override
		public String toString() {
			return "^" + super.toString();
		}

		@Override
		public void accept(final PropertyPathVisitor visitor) {
			visitor.visit(this);
		}
	}

	static abstract class RecursivePath extends UnaryPath {

		/**
		 * Holds 0 for ZeroOrMorePath and 1 for OneOrMorePath, and takes part in equality alongside
		 * the wrapped path.
		 */
		protected final int mMinRecursion;

		private RecursivePath(final PropertyPath thePath, final int theMinRecursion) {
			super(thePath);
			mMinRecursion = theMinRecursion;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			else if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			RecursivePath that = (RecursivePath) obj;
			return Objects.equals(getPath(), that.getPath()) && mMinRecursion == that.mMinRecursion;
		}

		@Override
		public int hashCode() {
			return Objects.hash(getPath()) * mMinRecursion;
		}
	}

	public static class ZeroOrMorePath extends RecursivePath {

		private ZeroOrMorePath(final PropertyPath thePath) {
			super(thePath, 0);
		}

		@Override
		public String toString() {
			return super.toString() + "*";
		}

		@Override
		public void accept(final PropertyPathVisitor visitor) {
			visitor.visit(this);
		}
	}

	public static class OneOrMorePath extends RecursivePath {

		private OneOrMorePath(final PropertyPath thePath) {
			super(thePath, 1);
		}

		@Override
		public String toString() {
			return super.toString() + "+";
		}

		@Override
		public void accept(final PropertyPathVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Extends UnaryPath directly rather than RecursivePath, so its equality rests only on its
	 * class and the wrapped path.
	 */
	public static class ZeroOrOnePath extends UnaryPath {

		private ZeroOrOnePath(final PropertyPath thePath) {
			super(thePath);
		}

		@Override
		public String toString() {
			return super.toString() + "?";
		}

		@Override
		public void accept(final PropertyPathVisitor visitor) {
			visitor.visit(this);
		}
	}

	public abstract static class NaryPath implements PropertyPath {

		private final List<PropertyPath> mPaths;

		private NaryPath(final List<PropertyPath> thePaths) {
			// Rejects an empty list with IllegalArgumentException. The list is stored as given;
			// the static factories pass an ImmutableList, but the public constructors accept any
			// list.
			Preconditions.checkArgument(!thePaths.isEmpty());
			mPaths = thePaths;
		}

		public List<PropertyPath> getPaths() {
			return mPaths;
		}

		/**
		 * Create this property path with <code>thePaths</code>
		 */
		protected abstract PropertyPath create(final List<PropertyPath> thePaths);

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			else if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			NaryPath that = (NaryPath) obj;
			return Objects.equals(getPaths(), that.getPaths());
		}

		@Override
		public int hashCode() {
			return Objects.hash(mPaths);
		}

		public String toString(final char separator) {
			// Joins the parts' own toString output with the separator and no brackets, so '/' over
			// <p> and <q> gives <p>/<q>.
			return Joiner.on(separator).join(mPaths);
		}
	}

	public static class SequencePath extends NaryPath {

		public SequencePath(final List<PropertyPath> thePaths) {
			super(thePaths);
		}

		@Override
		protected PropertyPath create(final List<PropertyPath> thePaths) {
			return new SequencePath(thePaths);
		}

		@Override
		public Set<IRI> getAllowedProperties() {
			// Only the first step of a sequence decides the allowed properties, so <p>/<q> gives
			// {p}.
			return getPaths().get(0).getAllowedProperties();
		}

		@Override
		public String toString() {
			return toString('/');
		}

		@Override
		public void accept(final PropertyPathVisitor visitor) {
			visitor.visit(this);
		}
	}

	public static class AlternativePath extends NaryPath {

		public AlternativePath(final List<PropertyPath> thePaths) {
			super(thePaths);
		}

		@Override
		protected PropertyPath create(final List<PropertyPath> thePaths) {
			return new AlternativePath(thePaths);
		}

		@Override
		public Set<IRI> getAllowedProperties() {
			// Takes the union of every alternative's allowed properties, so <p>|^<q> gives {p}
			// because the inverse contributes nothing.
			return getPaths().stream().flatMap(p -> p.getAllowedProperties().stream()).collect(Collectors.toSet());
		}

		@Override
		public String toString() {
			return toString('|');
		}

		@Override
		public void accept(final PropertyPathVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * A predicate is written with its IRI as the object, and a sequence as an RDF list hung
	 * directly off subj. The other kinds get a fresh blank node as the object, and that node then
	 * carries the SHACL predicate for its kind and the wrapped path, written recursively.
	 */
	public static void writePath(final Consumer<Statement> graph, final Resource subj, final IRI pred, final PropertyPath path) {
		if (path instanceof PredicatePath) {
			graph.accept(Values.statement(subj, pred, ((PredicatePath) path).getPredicate()));
		}
		else if (path instanceof SequencePath) {
			writePaths(graph, subj, pred, ((SequencePath) path).getPaths().iterator());
		}
		else {
			Resource pathRes = Values.bnode();
			graph.accept(Values.statement(subj, pred, pathRes));
			if (path instanceof InversePath) {
				writePath(graph, pathRes, SHACL.inversePath, ((InversePath) path).getPath());
			}
			else if (path instanceof ZeroOrMorePath) {
				writePath(graph, pathRes, SHACL.zeroOrMorePath, ((ZeroOrMorePath) path).getPath());
			}
			else if (path instanceof ZeroOrOnePath) {
				writePath(graph, pathRes, SHACL.zeroOrOnePath, ((ZeroOrOnePath) path).getPath());
			}
			else if (path instanceof OneOrMorePath) {
				writePath(graph, pathRes, SHACL.oneOrMorePath, ((OneOrMorePath) path).getPath());
			}
			else if (path instanceof AlternativePath) {
				writePaths(graph, pathRes, SHACL.alternativePath, ((AlternativePath) path).getPaths().iterator());
			}
		}
	}

	/**
	 * Writes an RDF list recursively: each element gets a new blank node, linked first by the
	 * caller's pred and after that by rdf:rest, and holds the element through rdf:first. For
	 * <p>/<q> under (s, sh:path) this emits s sh:path _:a, _:a rdf:first <p>, _:a rdf:rest _:b,
	 * _:b rdf:first <q>, _:b rdf:rest rdf:nil.
	 */
	private static void writePaths(final Consumer<Statement> graph, final Resource subj, final IRI pred, final Iterator<PropertyPath> paths) {
		if (paths.hasNext()) {
			Resource listRes = Values.bnode();
			graph.accept(Values.statement(subj, pred, listRes));
			writePath(graph, listRes, RDF.FIRST, paths.next());
			writePaths(graph, listRes, RDF.REST, paths);
		}
		else {
			// An exhausted iterator writes rdf:nil as the object; this ends every list, and an
			// empty input produces only this statement.
			graph.accept(Values.statement(subj, pred, RDF.NIL));
		}
	}

	/**
	 * path is the object of a statement the caller has already consumed. An IRI becomes a
	 * predicate path and consumes nothing; any other node requires the next statement to have it
	 * as subject, and that statement's predicate picks the kind of path.
	 */
	public static PropertyPath readPath(final CloseableIterator<Statement> statements, final Value path) {
		if (path instanceof IRI) {
			return predicate((IRI) path);
		}
		else {
			Preconditions.checkState(statements.hasNext(), "Expecting a SHACL path but no triples left");
			final Statement stmt = statements.next();
			final Resource subj = stmt.subject();
			Preconditions.checkState(path.equals(subj), "Expecting subject %s but got: %s", path, subj);
			final IRI pred = stmt.predicate();
			final Value obj = stmt.object();
			if (pred.equals(SHACL.inversePath)) {
				return inverse(readPath(statements, obj));
			}
			else if (pred.equals(SHACL.zeroOrMorePath)) {
				return zeroOrMore(readPath(statements, obj));
			}
			else if (pred.equals(SHACL.zeroOrOnePath)) {
				return zeroOrOne(readPath(statements, obj));
			}
			else if (pred.equals(SHACL.oneOrMorePath)) {
				return oneOrMore(readPath(statements, obj));
			}
			else if (pred.equals(SHACL.alternativePath)) {
				// An alternative whose list is rdf:nil yields an empty deque, which the NaryPath
				// constructor rejects with IllegalArgumentException.
				return alternative(readPathList(statements, obj));
			}
			else if (pred.equals(RDF.FIRST)) {
				// A node whose first statement is rdf:first is the head of a list and is read as a
				// sequence. For the writePaths example, _:a rdf:first <p> gives p, then _:a
				// rdf:rest _:b leads to _:b rdf:first <q> and _:b rdf:rest rdf:nil, which yields
				// [p, q].
				PropertyPath first = readPath(statements, obj);
				return sequence(readPathRest(statements, subj, first));
			}
			else {
				// Any other predicate, or a statement that arrives out of order, ends reading with
				// IllegalStateException; each failed checkState here throws that type as well.
				throw new IllegalStateException("Expecting a SHACL path but got: " + stmt);
			}
		}
	}

	/**
	 * Reads the rdf:first element of the list node and hands over to readPathRest; the subject
	 * check catches a statement that belongs to another node.
	 */
	private static Deque<PropertyPath> readPathList(final CloseableIterator<Statement> statements, final Value path) {
		if (path.equals(RDF.NIL)) {
			return Queues.newArrayDeque();
		}
		else {
			Preconditions.checkState(statements.hasNext(), "Expecting rdf:first but no triples left");
			final Statement stmt = statements.next();
			Preconditions.checkState(stmt.subject().equals(path), "Malformed rdf:List: %s != %s", stmt.subject(), path);
			final Value value = stmt.object();
			Preconditions.checkState(stmt.predicate().equals(RDF.FIRST), "Expecting rdf:first but got: %s", stmt);
			PropertyPath first = readPath(statements, value);
			return readPathRest(statements, path, first);
		}
	}

	/**
	 * Together with readPathList this builds the list from its tail: reaching rdf:nil returns an
	 * empty deque, and each level puts its element at the front, so the order matches the RDF
	 * list.
	 */
	private static Deque<PropertyPath> readPathRest(final CloseableIterator<Statement> statements, final Value listRes, final PropertyPath first) {
		Preconditions.checkState(statements.hasNext(), "Expecting rdf:rest but no triples left");
		final Statement stmt = statements.next();
		final Value value = stmt.object();
		Preconditions.checkState(stmt.predicate().equals(RDF.REST), "Expecting rdf:rest but got: %s", stmt);
		Preconditions.checkState(stmt.subject().equals(listRes), "Malformed rdf:List: %s != %s", stmt.subject(), listRes);
		Deque<PropertyPath> list = readPathList(statements, value);
		list.addFirst(first);
		return list;
	}
}
