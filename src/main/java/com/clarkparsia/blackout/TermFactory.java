package com.clarkparsia.blackout;

import com.carrotsearch.hppc.ObjectLongHashMap;
import com.drasator.stark.OWL;

import java.net.URI;
import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicLong;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * The central factory for creating term instances.  All call to this factory are completely thread-safe.
 */
public final class TermFactory {

	/**
	 * Static initializers run in text order. This map, its per-type fill and PREDICATE_ID must all
	 * precede the special IDs below, which call atomID during class initialization.
	 */
	private static EnumMap<TermType, ObjectLongHashMap<String>> mAtomIDsMap = Maps.newEnumMap(TermType.class);
	static {
		for (final TermType aTermType : TermType.values()) {
			mAtomIDsMap.put(aTermType, new ObjectLongHashMap<String>());
		}
	}

	/**
	 * The predicate or function ID counter.
	 */
	private static AtomicLong PREDICATE_ID = new AtomicLong();
	
	/**
	 * Special atom IDs
	 */
	static final long QUERY_PREDICATE_ID = atomID("Q", TermType.QUERY_HEAD);
	/**
	 * Computed right after the query ID. On a fresh counter "Q" gets 0 and this gets 1.
	 */
	static final long INCONSISTENCY_PREDICATE_ID = atomID(OWL.NOTHING.toString(), TermType.CLASS_ASSERTION);

	/**
	 * Private constructor
	 */
	private TermFactory() {
	}

	/**
	 * Return a new query atom containing theArgs as terms to represent the query answer variables
	 * 
	 * @param theArgs the answer variables
	 * @return the query atom
	 */
	static FunctionalTerm queryHead(final ImmutableList<Term> theArgs) {
		// Same name and type as QUERY_PREDICATE_ID, so every query head carries that ID.
		return atom("Q", TermType.QUERY_HEAD, theArgs);
	}

	/**
	 * Create an atom with the given predicate symbol and a single argument.
	 * 
	 * @param thePredicate the predicate symbol
	 * @param theArgument the only argument
	 * @return the created atom.
	 */
	public static FunctionalTerm atom(final String thePredicate, final TermType theType, final Term theArgument) {
		return functionalTerm(thePredicate, theType, ImmutableList.of(theArgument));
	}

	/**
	 * Create an atom with the given predicate symbol and two arguments.
	 * 
	 * @param thePredicate the predicate symbol
	 * @param theArgument1 the first argument
	 * @param theArgument2 the second argument
	 * @return the created atom.
	 */
	public static FunctionalTerm atom(final String thePredicate, final TermType theType, final Term theArgument1, final Term theArgument2) {
		return functionalTerm(thePredicate, theType, ImmutableList.of(theArgument1, theArgument2));
	}

	/**
	 * Create an atom with the given predicate symbol and three arguments.
	 * 
	 * @param thePredicate the predicate symbol
	 * @param theArgument1 the first argument
	 * @param theArgument2 the second argument
	 * @param theArgument3 the third argument
	 * @return the created atom.
	 */
	public static FunctionalTerm atom(final String thePredicate, final TermType theType, final Term theArgument1, final Term theArgument2,
	                                  final Term theArgument3) {
		return functionalTerm(thePredicate, theType, ImmutableList.of(theArgument1, theArgument2, theArgument3));
	}

	/**
	 * Create an atom with the given predicate symbol and arguments.
	 * 
	 * @param thePredicate the predicate symbol
	 * @param theArguments the arguments
	 * @return the created atom.
	 */
	public static FunctionalTerm atom(final String thePredicate, final TermType theType, final ImmutableList<Term> theArguments) {
		return functionalTerm(thePredicate, theType, theArguments);
	}

	/**
	 * Creates a functional term with functionName and the arguments.
	 * 
	 * @param theName the function name.
	 * @param theType the atom type
	 * @param theArguments the arguments.
	 * @return returns a functional term.
	 */
	static FunctionalTerm functionalTerm(final String theName, final TermType theType, final Iterable<Term> theArguments) {
		// The ID depends only on name and type. "A" as CLASS_ASSERTION and "A" as VIEW get
		// different IDs.
		final long aID = atomID(theName, theType);

		return new FunctionalTerm(aID, theName, theType, theArguments);
	}

	/**
	 * Creates a functional term with functionName and the arguments.
	 * 
	 * @param functionName the function name.
	 * @param theArguments the arguments.
	 * @return returns a functional term.
	 */
	static FunctionalTerm functionalTerm(final String functionName, final Iterable<Term> theArguments) {
		return functionalTerm(functionName, TermType.FUNCTIONAL_TERM, theArguments);
	}

	/**
	 * Create a variable with the given index.
	 * 
	 * @param theIndex the variable number
	 * @return variable with the given index
	 */
	public static Variable variable(final int theIndex) {
		// A new instance each time; variables are equal by index, not by identity.
		return new Variable(theIndex);
	}

	/**
	 * Create a constant term with the given name
	 * 
	 * @param theConstantName a nonempty string
	 * @return the constant term
	 */
	public static FunctionalTerm constant(final String theConstantName, final TermType theType) {
		return functionalTerm(theConstantName, theType, ImmutableList.<Term> of());
	}

	/**
	 * Create a constant term with the given name
	 * 
	 * @param theConstantName a nonempty string
	 * @return the constant term
	 */
	static FunctionalTerm constant(final String theConstantName) {
		return functionalTerm(theConstantName, TermType.LITERAL, ImmutableList.<Term> of());
	}

	/**
	 * Create a new literal.
	 * 
	 * @param theLiteral the literal.
	 * @return returns a new literal.
	 */
	public static Literal literal(final String theLiteral) {
		// Shares the LITERAL map with constant(String). Language tag and datatype do not affect
		// the ID, so the same text with any tag or datatype gets one ID.
		final long aID = atomID(theLiteral, TermType.LITERAL);

		return new Literal(aID, theLiteral);
	}

	/**
	 * Create a new literal with a language tag.
	 * 
	 * @param theLiteral the literal.
	 * @param theLangTag the language tag.
	 * @return returns a new literal with a language tag.
	 */
	public static Literal literal(final String theLiteral, final String theLangTag) {
		final long aID = atomID(theLiteral, TermType.LITERAL);

		return new Literal(aID, theLiteral, theLangTag);
	}

	/**
	 * Create a new literal with a datatype.
	 * 
	 * @param theLiteral the literal.
	 * @param theDatatype the datatype URI.
	 * @return returns a new literal with the given datatype.
	 */
	public static Literal literal(final String theLiteral, final URI theDatatype) {
		final long aID = atomID(theLiteral, TermType.LITERAL);

		return new Literal(aID, theLiteral, theDatatype);
	}

	/**
	 * Create a "view atom" of the given atom, that can be used as a view predicate. For example, view http://A(X) for
	 * atom http://A(X). View http://A(X) => http://A(X) is an identical rule.
	 * 
	 * @param theOriginalAtom the original atom.
	 * @return returns a view atom.
	 */
	static ViewAtom view(final Term theOriginalAtom) {
		return new ViewAtom(theOriginalAtom);
	}

	/**
	 * Generates an ID of an atom with a particular type and predicate.
	 * 
	 * @param predicate the predicate.
	 * @param type the atom type.
	 * @return returns an ID.
	 */
	static long atomID(final String predicate, final TermType type) {
		// All types draw from one counter, so no two (name, type) pairs share an ID.
		final ObjectLongHashMap<String> aMap = mAtomIDsMap.get(type);

		final long aID;
		// Locks only this type's map. The lookup and insert must run together or two threads could
		// assign different IDs to one name. The counter is atomic because maps of other types lock
		// separately.
		synchronized (aMap) {
			if (aMap.containsKey(predicate)) {
				aID = aMap.indexGet(aMap.indexOf(predicate));
			}
			else {
				// IDs are never reused.
				aID = PREDICATE_ID.getAndIncrement();
				aMap.put(predicate, aID);
			}
		}

		return aID; 
	}
}
