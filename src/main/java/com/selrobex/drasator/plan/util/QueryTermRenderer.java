package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.turtle.TurtleUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Renders {@link QueryTerm}s, variables using appropriate namespace prefixes for use when compiling back into a
 * query.
 *
 */
public class QueryTermRenderer {

	/**
	 * Prefix name used by render(Value) to shorten IRIs under "tag:drasator:api:", only when this
	 * prefix maps to exactly that base.
	 */
	private static final String DRASATOR_PREFIX = "drasator";

	private final PlanVarInfo mInfo;

	private Map<String, String> mPrefixes = Maps.newHashMap();

	private final boolean mUseShortNames;
	/**
	 * Writer used to write the value using prefix names instead of full names
	 */
	private TurtleValueWriter mWriter = new TurtleValueWriter(Namespaces.DEFAULT,
	                                                          WriterOptions.defaults().set(WriterOptions.PRETTY_PRINT, false));

	/**
	 * Create a new {@link QueryTermRenderer}, with no prefixes defined.
	 *
	 * @param theInfo the var info
	 */
	public QueryTermRenderer(final PlanVarInfo theInfo) {
		this(theInfo, true);
	}

	public QueryTermRenderer(final PlanVarInfo varInfo, final boolean shortFuncNames) {
		mInfo = varInfo;
		mUseShortNames = shortFuncNames;
	}

	/**
	 * Set the namespaces and prefixes, if the {@code theNamespaces} are empty, the {@link Namespaces#DEFAULT} set will be used.
	 *
	 * @param theNamespaces the prefixes
	 */
	public void setNamespaces(Iterable<Namespace> theNamespaces) {

		if (Iterables.isEmpty(theNamespaces)) {
			theNamespaces = Namespaces.DEFAULT;
		}

		mPrefixes.clear();

		for (Namespace aNamespace : theNamespaces) {
			mPrefixes.put(aNamespace.prefix(), aNamespace.iri());
		}

		// The writer is rebuilt from mPrefixes so that the prefixed names it writes match the
		// prefixes used by render and renderFunctionName. Until a setNamespaces call, mPrefixes is
		// empty: the "drasator" shortcut never applies and, in long-name mode, every prefixed
		// function name is put in angle brackets.
		mWriter = new TurtleValueWriter(ImmutableNamespaces.of(mPrefixes));
	}

	// Take a possibly prefixed function and convert it to something usable in the sparql query
	String renderFunctionName(final Function func, final FunctionRegistry reg) {
		String name = func.getName();
		// Names without a colon are taken to be built-in functions and are returned unchanged.
		if (!name.contains(":")) {
			// probably no prefix is involved, return it exactly
			return name;
		}

		IRI iri = Values.iri(name);
		if (mUseShortNames) {
			// possible prefix, get the local name
			String ln = iri.localName();

			// The short name is used only when the registry resolves the local name back to this
			// exact full name. Otherwise the full IRI is wrapped in angle brackets so that it
			// cannot resolve to a different function.
			FunctionDefinition def = reg.get(ln);
			// check to see if it's currently registered
			if (ln.isEmpty() || def == null || !name.equals(def.getName())) {
				// either it's a custom registered function or some other prefix is being used, just use the whole name
				name = "<" + name + ">";
			} else {
				name = ln;
			}
		} else {
			String ns = iri.namespace();
			// A namespace ending in ':' has the colon dropped so that it can be matched against
			// the prefix keys. A known prefix keeps the name as written.
			String prefix = ns.endsWith(":") ? ns.substring(0, ns.length()-1) : ns;
			if (!mPrefixes.containsKey(prefix)) {
				name = "<" + name + ">";
			}
		}

		return name;
	}

	/**
	 * Set the namespace and prefixes, if the {@code thePrefixes} are empty, the {@link Namespaces#DEFAULT} set will be used.
	 *
	 * @param thePrefixes the prefixes
	 */
	public void setNamespaces(Map<String, String> thePrefixes) {
		if (thePrefixes.isEmpty()) {
			setNamespaces(Namespaces.DEFAULT);
			return;
		}

		// Keeps the caller's map itself, not a copy. Later edits by the caller show in prefix
		// lookups and getPrefixes, but not in the writer built below, and a later Iterable
		// setNamespaces clears the caller's map.
		mPrefixes = thePrefixes;

		mWriter = new TurtleValueWriter(ImmutableNamespaces.of(mPrefixes));
	}

	public Map<String, String> getPrefixes() {
		return mPrefixes;
	}

	/**
	 * Render the query term as a string which can be used in a query generated from the query term.
	 *
	 * @param theVar the variable performed on
	 * @return the string representation of {@code theVar} suitable to be used in a query
	 */
	public String render(final QueryTerm theVar) {
		// A null term is rendered as "_".
		if (theVar == null) {
			return "_";
		}

		if (theVar.isConstant()) {
			return render(theVar.getValue().value());
		}
		else if (theVar.isVariable()) {
			return render(theVar.getName());
		}
		else if (theVar instanceof EmbeddedTriplePattern) {
			return renderEmbeddedTriplePattern((EmbeddedTriplePattern)theVar);
		}
		else {
			// Any other kind of term cannot be written back into a query.
			throw new UnsupportedOperationException("Unable to handle query term type " + theVar.getClass().getSimpleName() + ": " + theVar);
		}
	}

	/**
	 * Render the value as a string which can be used in a query generated from the query term.
	 *
	 * @param theValue the value to render
	 *
	 * @return the string representation of {@code theValue} suitable to be used in a query
	 */
	public String render(final Value theValue) {
		if (theValue instanceof IRI) {
			IRI aURI = (IRI) theValue;
			String aNamespace = aURI.namespace();
			// Only namespaces deeper than the bare base are shortened, only if no prefix already
			// covers the namespace, and only if "drasator" maps to that exact base.
			if (aNamespace.startsWith("tag:drasator:api:") && aNamespace.length() != "tag:drasator:api:".length()
			    && !mPrefixes.containsValue(aNamespace)
			    // If the prefix is present but mapped to something not drasator (unusual but possible) we do not substitute
			    // in that case. In any other case, is safe and convenient to use drasator as shorthand for what otherwise is
			    // a very verbose iri.
			    && "tag:drasator:api:".equals(mPrefixes.get(DRASATOR_PREFIX))) {
				// The local name is everything after the base, so it may hold colons. For example,
				// "tag:drasator:api:a:b" gives "a:b", which renders as "drasator:a:b" if it is a
				// valid PN_LOCAL.
				String localName = aURI.toString().substring("tag:drasator:api:".length());
				if (TurtleUtil.isPN_LOCAL(localName)) {
					// If we can do so, we turn the api iri into a prefixed name.
					// In other cases we leave the IRI in the Turtle encoded form.
					return DRASATOR_PREFIX+":"+localName;
				}
			}
		}
		else if (theValue instanceof Literal) {
			// Booleans are written in their normalized form, so any accepted lexical form ends up
			// as "true" or "false".
			if (((Literal)theValue).datatype() == Datatype.BOOLEAN) {
				// normalizeBoolean(String) turns the boolean lexical forms into true/false
				return XMLDatatypes.normalizeBoolean(((Literal)theValue).label());
			}
		}

		// All other values, and any api IRIs not shortened above, go through the writer with the
		// current prefixes.
		return mWriter.write(theValue);
	}

	public String renderEmbeddedTriplePattern(EmbeddedTriplePattern thePattern) {
		return String.format("<< %s %s %s >>", render(thePattern.getSubject()), render(thePattern.getPredicate()), render(thePattern.getObject()));
	}

	/**
	 * Render a query variable as a string which can be used in a query generated from the query term.
	 *
	 * @param theVar the variable to render
	 *
	 * @return the string representation of {@code theVar} suitable to be used in a query
	 */
	public String render(final int theVar) {
		final String aVarName = mInfo.getName(theVar);
		// Unnamed variables get a synthetic name from their index; for example, index 7 gives
		// "?_anon_7".
		return "?" + (aVarName == null ? "_anon_" + theVar : aVarName);
	}

	public String renderContext(Resource theContext) {
		if (Values.isDefaultGraph(theContext)) {
			return "default";
		}
		if (Contexts.isNamed(theContext)) {
			return "local named";
		}
		if (Contexts.isLocal(theContext)) {
			return "local";
		}
		if (Contexts.isAll(theContext)) {
			return "all";
		}
		if (Contexts.isVirtualWildcard(theContext)) {
			return "virtual";
		}

		// Contexts that are none of the special graphs above are written as ordinary values.
		return render(theContext);
	}

	/**
	 * Render the collection of query terms
	 *
	 * @param theTerms the query terms to render
	 *
	 * @return the comma separated result
	 */
	public String render(final QueryTerm... theTerms) {
		return render(Arrays.asList(theTerms));
	}

	/**
	 * Render the collection of query terms
	 *
	 * @param theTerms the query terms to render
	 *
	 * @return the comma separated result
	 */
	public String render(final Iterable<QueryTerm> theTerms) {
		return render(theTerms, ", ");
	}

	/**
	 * Render the collection of query terms
	 *
	 * @param theTerms the query terms to render
	 * @param theSep the separator to join the rendered terms together with
	 *
	 * @return the joined result
	 */
	public String render(final Iterable<QueryTerm> theTerms, final String theSep) {
		// An empty iterable yields "".
		return Streams.stream(theTerms)
		              .map(this::render)
		              .collect(Collectors.joining(theSep));
	}

}
