/*
 * Parses one rule in two passes. First parseAtoms, using Tokens to scan characters, cuts the body
 * and the head into RawAtoms, each a predicate with raw argument strings. Then every RawAtom
 * resolves its predicate to an IRI and settles its kind, and only after that does toAtom build the
 * terms. Names go through the prefix map or, when bare, through the entities of the knowledge
 * base. The literal variables found while resolving are kept in a field that toAtom reads, so all
 * atoms must be resolved before any atom is built.
 */
package com.selrobex.drasator.reasoning.rule;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.rule.RuleFactory;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.query.MalformedQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Parses SWRL rules in the human readable (Manchester) syntax, for example</p>
 * <pre>
 *   Person(?p), hasAge(?p, ?a), swrlb:greaterThan(?a, 17) -&gt; Adult(?p)
 * </pre>
 * <p>Atoms are separated by ',' or '^', body and head by '-&gt;'. A predicate or an individual is a full IRI in
 * angle brackets, a prefixed name (of the default namespaces) or a bare name, which is looked up among the classes,
 * properties and individuals of the knowledge base by its local name. An atom with one argument is a class atom,
 * with two a property atom (a data property atom when the property is a data property of the knowledge base or the
 * object is a literal); sameAs and differentFrom compare individuals. The comparison built-ins (swrlb:equal,
 * swrlb:lessThan, ...) filter the matches of the body.</p>
 */
final class ManchesterRuleSyntaxParser implements RuleSyntaxParser {

	/**
	 * Namespace of the built-ins, bound to the swrlb prefix; a resolved predicate that starts with
	 * it marks a built-in atom.
	 */
	private static final String SWRLB = "http://www.w3.org/2003/11/swrlb#";

	/**
	 * The built-ins supported: comparisons of two values, which filter the matches of the body
	 */
	private static final Set<Functions> COMPARISONS = ImmutableSet.of(Functions.EQUAL, Functions.NOT_EQUAL, Functions.LESS_THAN,
	                                                                  Functions.LESS_THAN_OR_EQUAL, Functions.GREATER_THAN,
	                                                                  Functions.GREATER_THAN_OR_EQUAL, Functions.STRING_EQUAL_IGNORE_CASE);

	/**
	 * May be null; then bare names cannot be resolved and no property counts as a data property.
	 */
	private final KnowledgeBase mKB;

	private final Map<String, String> mPrefixes = Maps.newHashMap();

	/**
	 * The variables of the rule being parsed which hold literals
	 */
	private Set<String> mLiteralVars = Sets.newHashSet();

	/**
	 * swrlb is put after the default namespaces, so it wins if they bind the same prefix.
	 */
	ManchesterRuleSyntaxParser(final KnowledgeBase theKB) {
		mKB = theKB;
		for (Namespace aNamespace : Namespaces.DEFAULT) {
			mPrefixes.put(aNamespace.prefix(), aNamespace.iri());
		}
		mPrefixes.put("swrlb", SWRLB);
	}

	@Override
	public Rule parseRule(final String theRule) throws MalformedQuery {
		// The first '->' splits the rule: the body comes before it and the head after it.
		final int aArrow = theRule.indexOf("->");
		if (aArrow < 0) {
			throw new MalformedQuery("A SWRL rule needs '->' between its body and its head: " + theRule);
		}

		final List<RawAtom> aBody = parseAtoms(theRule.substring(0, aArrow));
		final List<RawAtom> aHead = parseAtoms(theRule.substring(aArrow + 2));
		// Only the head must have atoms; blank text before '->' gives an empty body.
		if (aHead.isEmpty()) {
			throw new MalformedQuery("A SWRL rule needs at least one atom in its head: " + theRule);
		}
		// Checked on the text before resolution: a head predicate written with the swrlb prefix,
		// or as a full IRI in that namespace, is refused.
		for (RawAtom aAtom : aHead) {
			if (aAtom.mPredicate.startsWith("swrlb:") || aAtom.mPredicate.startsWith("<" + SWRLB)) {
				throw new MalformedQuery("A built-in cannot be in the head of a rule: " + aAtom.mPredicate);
			}
		}

		// Variables used as the value of a data property hold literals
		final Set<String> aLiteralVars = Sets.newHashSet();
		// Resolution runs in order, body before head, with one shared set. A data atom adds its
		// object variable to the set, and a later atom whose object is in the set becomes a data
		// atom. In 'age(?p, ?a), q(?x, ?a)', with age a data property, ?a is marked by age and
		// makes q a data atom.
		for (RawAtom aAtom : aBody) {
			aAtom.resolve(aLiteralVars);
		}
		for (RawAtom aAtom : aHead) {
			aAtom.resolve(aLiteralVars);
		}

		// Set only after all atoms are resolved, because individual() in toAtom rejects variables
		// of this set.
		mLiteralVars = aLiteralVars;
		return RuleFactory.head(toAtoms(aHead)).body(toAtoms(aBody));
	}

	private List<RuleAtom> toAtoms(final List<RawAtom> theAtoms) {
		final List<RuleAtom> aAtoms = Lists.newArrayList();
		for (RawAtom aAtom : theAtoms) {
			aAtoms.add(aAtom.toAtom());
		}
		return aAtoms;
	}

	/**
	 * Reads name(arg, ...) atoms until the text ends. The do-while reads one argument before it
	 * looks for a comma, so 'A()' fails in Tokens.name.
	 */
	private List<RawAtom> parseAtoms(final String theText) {
		final List<RawAtom> aAtoms = Lists.newArrayList();
		final Tokens aTokens = new Tokens(theText);
		while (aTokens.hasMore()) {
			final String aPredicate = aTokens.name();
			aTokens.expect('(');
			final List<String> aArgs = Lists.newArrayList();
			do {
				aArgs.add(aTokens.argument());
			}
			while (aTokens.accept(','));
			aTokens.expect(')');
			aAtoms.add(new RawAtom(aPredicate, aArgs));

			// A trailing separator is consumed and then ends the loop, so 'A(?x),' parses as one
			// atom.
			if (aTokens.hasMore() && !aTokens.accept(',') && !aTokens.accept('^')) {
				throw new MalformedQuery("Expected ',' or '^' between atoms: " + theText);
			}
		}
		return aAtoms;
	}

	private String resolve(final String theName) {
		if (theName.startsWith("<")) {
			return theName.substring(1, theName.length() - 1);
		}

		// Any colon makes a prefixed name, the prefix being the text before the first colon; ':x'
		// looks up the empty prefix.
		final int aColon = theName.indexOf(':');
		if (aColon >= 0) {
			final String aNamespace = mPrefixes.get(theName.substring(0, aColon));
			if (aNamespace == null) {
				throw new MalformedQuery("Unknown prefix in " + theName);
			}
			return aNamespace + theName.substring(aColon + 1);
		}

		// A bare name is the local name of an entity of the knowledge base
		if (mKB != null) {
			// Classes come before object properties, and those come before data properties; the
			// first IRI with this local name wins. Individuals are searched in resolveIndividual
			// instead.
			for (Set<? extends NamedEntity> aEntities : List.of(mKB.getClasses(), mKB.getObjectProperties(), mKB.getDataProperties())) {
				for (NamedEntity aEntity : aEntities) {
					final String aIRI = aEntity.getName();
					if (hasLocalName(aIRI, theName)) {
						return aIRI;
					}
				}
			}
		}
		throw new MalformedQuery("Unknown name: " + theName);
	}

	/**
	 * Whether the IRI ends with the name after a '#', '/' or ':'
	 */
	private static boolean hasLocalName(final String theIRI, final String theName) {
		// For the name Person, an IRI ending in '#Person' matches, but one ending in '#APerson'
		// does not, since 'A' comes before Person. An IRI equal to the name gives aStart 0 and no
		// match.
		final int aStart = theIRI.length() - theName.length();
		return aStart > 0 && theIRI.endsWith(theName) && "#/:".indexOf(theIRI.charAt(aStart - 1)) >= 0;
	}

	private boolean isDataProperty(final String theIRI) {
		return mKB != null && mKB.getDataProperties().contains(TermFactory.namedDataProperty(theIRI));
	}

	private static boolean isVariable(final String theArg) {
		return theArg.startsWith("?");
	}

	/**
	 * Never called on an empty argument, since Tokens.name refuses an empty name.
	 */
	private static boolean isLiteral(final String theArg) {
		return theArg.startsWith("\"") || Character.isDigit(theArg.charAt(0)) || theArg.charAt(0) == '-'
		       || theArg.equals("true") || theArg.equals("false");
	}

	/**
	 * An atom as written, before its kind is known
	 */
	private final class RawAtom {
		private final String mPredicate;

		private final List<String> mArgs;

		/**
		 * Null for sameAs and differentFrom, which resolve skips.
		 */
		private String mIRI;

		/**
		 * Decided in resolve and read in toAtom for two-argument atoms.
		 */
		private boolean mData;

		/**
		 * The comparison of a built-in atom, null for other atoms
		 */
		private Functions mBuiltin;

		private RawAtom(final String thePredicate, final List<String> theArgs) {
			mPredicate = thePredicate;
			mArgs = theArgs;
		}

		private void resolve(final Set<String> theLiteralVars) {
			if (mPredicate.equals("sameAs") || mPredicate.equals("differentFrom")) {
				return;
			}
			mIRI = ManchesterRuleSyntaxParser.this.resolve(mPredicate);
			// A predicate in the swrlb namespace is accepted only as one of COMPARISONS and is
			// never treated as a property atom.
			if (mIRI.startsWith(SWRLB)) {
				mBuiltin = Functions.forName(mIRI);
				if (!COMPARISONS.contains(mBuiltin)) {
					throw new MalformedQuery("Unsupported SWRL built-in: " + mPredicate);
				}
				return;
			}
			// The atom is a data atom when the property is a data property of the knowledge base,
			// when the object looks like a literal, or when an earlier atom marked the object
			// variable. Other arities are left to checkArity in toAtom.
			if (mArgs.size() == 2) {
				final String aObject = mArgs.get(1);
				mData = isDataProperty(mIRI) || isLiteral(aObject) || theLiteralVars.contains(aObject);
				if (mData && isVariable(aObject)) {
					theLiteralVars.add(aObject);
				}
			}
		}

		private RuleAtom toAtom() {
			if (mPredicate.equals("sameAs") || mPredicate.equals("differentFrom")) {
				checkArity(2);
				final Individual aFirst = individual(mArgs.get(0)), aSecond = individual(mArgs.get(1));
				return mPredicate.equals("sameAs")
				       ? TermFactory.sameIndividual(aFirst, aSecond)
				       : TermFactory.differentIndividuals(aFirst, aSecond);
			}
			if (mBuiltin != null) {
				checkArity(2);
				// As in the rules of the SPARQL syntax, the variables of a filter are individual variables
				final List<Expression> aArgs = Lists.newArrayList();
				// Variables become individual variables and constants become literals, e.g. 17
				// becomes an xsd:integer literal.
				for (String aArg : mArgs) {
					aArgs.add(isVariable(aArg)
					          ? TermFactory.individualVariable(aArg.substring(1))
					          : ManchesterRuleSyntaxParser.literal(aArg, ManchesterRuleSyntaxParser.this::resolve));
				}
				return TermFactory.filter(mBuiltin.eval(aArgs));
			}
			if (mArgs.size() == 1) {
				return TermFactory.type(individual(mArgs.get(0)), TermFactory.namedClass(mIRI));
			}
			// Any other arity fails here, e.g. P(?a, ?b, ?c).
			checkArity(2);
			if (mData) {
				return TermFactory.assertion(individual(mArgs.get(0)), TermFactory.namedDataProperty(mIRI), literal(mArgs.get(1)));
			}
			return TermFactory.assertion(individual(mArgs.get(0)), TermFactory.namedObjectProperty(mIRI), individual(mArgs.get(1)));
		}

		private void checkArity(final int theArity) {
			if (mArgs.size() != theArity) {
				throw new MalformedQuery("Wrong number of arguments of " + mPredicate + ": " + mArgs);
			}
		}

		private Individual individual(final String theArg) {
			if (isVariable(theArg)) {
				// Relies on mLiteralVars having been set by parseRule for this rule.
				if (mLiteralVars.contains(theArg)) {
					throw new MalformedQuery("Variable " + theArg + " is used both as an individual and as a literal");
				}
				return TermFactory.individualVariable(theArg.substring(1));
			}
			if (isLiteral(theArg)) {
				throw new MalformedQuery("A literal cannot be an individual: " + theArg);
			}
			return TermFactory.namedIndividual(ManchesterRuleSyntaxParser.this.resolveIndividual(theArg));
		}

		private LiteralValue literal(final String theArg) {
			if (isVariable(theArg)) {
				return TermFactory.literalVariable(theArg.substring(1));
			}
			return ManchesterRuleSyntaxParser.literal(theArg, ManchesterRuleSyntaxParser.this::resolve);
		}
	}


	/**
	 * A bare name is matched by local name only against the named individuals of the knowledge
	 * base; the first match in their iteration order wins.
	 */
	private String resolveIndividual(final String theName) {
		if (theName.startsWith("<") || theName.indexOf(':') >= 0) {
			return resolve(theName);
		}
		if (mKB != null) {
			for (Individual aIndividual : mKB.getIndividuals()) {
				if (aIndividual instanceof NamedEntity) {
					final String aIRI = ((NamedEntity) aIndividual).getName();
					if (hasLocalName(aIRI, theName)) {
						return aIRI;
					}
				}
			}
		}
		throw new MalformedQuery("Unknown individual: " + theName);
	}

	/**
	 * The resolver turns a datatype name after ^^ into an IRI, which lets this static method use
	 * the parser's prefixes.
	 */
	private static LiteralValue literal(final String theArg, final java.util.function.Function<String, String> theResolver) {
		if (!theArg.startsWith("\"")) {
			if (theArg.equals("true") || theArg.equals("false")) {
				return TermFactory.literal(theArg, TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#boolean"));
			}
			// Typed by its characters: 17 and -3 become xsd:integer, while 2.5 and 1e3 become
			// xsd:decimal.
			final boolean aDecimal = theArg.contains(".") || theArg.contains("e") || theArg.contains("E");
			return TermFactory.literal(theArg, TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#" + (aDecimal ? "decimal" : "integer")));
		}

		// The lexical form lies between the first character and the last quote, with escaped
		// quotes and backslashes undone; for "5"^^xsd:int the lexical form is 5 and the rest is
		// ^^xsd:int.
		final int aEnd = theArg.lastIndexOf('"');
		final String aLexical = theArg.substring(1, aEnd).replace("\\\"", "\"").replace("\\\\", "\\");
		final String aRest = theArg.substring(aEnd + 1);
		if (aRest.startsWith("@")) {
			return TermFactory.literal(aLexical, aRest.substring(1));
		}
		else if (aRest.startsWith("^^")) {
			return TermFactory.literal(aLexical, TermFactory.namedDatatype(theResolver.apply(aRest.substring(2))));
		}
		return TermFactory.literal(aLexical);
	}

	/**
	 * The tokens of the text of the atoms: names, arguments and punctuation
	 */
	private static final class Tokens {
		private final String mText;

		private int mPos = 0;

		private Tokens(final String theText) {
			mText = theText;
		}

		private void skipSpace() {
			while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
				mPos++;
			}
		}

		private boolean hasMore() {
			skipSpace();
			return mPos < mText.length();
		}

		/**
		 * Consumes the character only if it is the next non-space one.
		 */
		private boolean accept(final char theChar) {
			skipSpace();
			if (mPos < mText.length() && mText.charAt(mPos) == theChar) {
				mPos++;
				return true;
			}
			return false;
		}

		private void expect(final char theChar) {
			if (!accept(theChar)) {
				throw new MalformedQuery("Expected '" + theChar + "' at position " + mPos + " of: " + mText);
			}
		}

		/**
		 * Reads a full IRI with its angle brackets, or a run of name characters; an empty result
		 * is an error.
		 */
		private String name() {
			skipSpace();
			final int aStart = mPos;
			if (mPos < mText.length() && mText.charAt(mPos) == '<') {
				// indexOf gives -1 when no '>' follows, which makes mPos 0 and raises the
				// unterminated IRI error.
				mPos = mText.indexOf('>', mPos) + 1;
				if (mPos == 0) {
					throw new MalformedQuery("Unterminated IRI in: " + mText);
				}
			}
			else {
				while (mPos < mText.length() && isNameChar(mText.charAt(mPos))) {
					mPos++;
				}
			}
			if (mPos == aStart) {
				throw new MalformedQuery("Expected a name at position " + mPos + " of: " + mText);
			}
			return mText.substring(aStart, mPos);
		}

		private String argument() {
			skipSpace();
			if (mPos < mText.length() && mText.charAt(mPos) == '"') {
				final int aStart = mPos++;
				while (mPos < mText.length() && mText.charAt(mPos) != '"') {
					// A backslash skips the next character too, so an escaped quote does not end
					// the literal.
					mPos += mText.charAt(mPos) == '\\' ? 2 : 1;
				}
				if (mPos >= mText.length()) {
					throw new MalformedQuery("Unterminated literal in: " + mText);
				}
				mPos++;
				// The datatype name is read only to move past it; literal parses the raw text
				// later.
				if (mText.startsWith("^^", mPos)) {
					mPos += 2;
					name();
				}
				else if (mPos < mText.length() && mText.charAt(mPos) == '@') {
					mPos++;
					while (mPos < mText.length() && (Character.isLetterOrDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '-')) {
						mPos++;
					}
				}
				return mText.substring(aStart, mPos);
			}
			if (accept('?')) {
				return "?" + name();
			}
			return name();
		}

		/**
		 * ':' keeps prefixed names in one token, and '.', '-' and '+' let a number such as -1.5e+3
		 * be read as one name.
		 */
		private static boolean isNameChar(final char theChar) {
			return Character.isLetterOrDigit(theChar) || theChar == '_' || theChar == '-' || theChar == ':' || theChar == '.' || theChar == '+';
		}
	}
}
