package com.selrobex.drasator.index.dictionary;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.function.Function;

/**
 * <p>Mapping functions for {@link MappingDictionary}.</p>
 *
 */
public final class Mappings {

	/**
	 * Constructor
	 */
	private Mappings() {
		// Fails even on reflective construction; this class only holds static factories and
		// helpers.
		throw new AssertionError();
	}

	/**
	 * @param theDict the dictionary
	 * @return a function which performs {@link MappingDictionary#getValue}
	 */
	public static Function<Quad, Statement> toStatements(final MappingDictionary theDict) {
		return new QuadToStatement(theDict);
	}

	/**
	 * @param theDict      the dictionary
	 * @param theContext   the context
	 * @param theUseCache  whether the dictionary cache is used
	 * @return a function which performs {@link MappingDictionary#getValue}
	 */
	public static Function<Quad, Statement> toStatements(final MappingDictionary theDict, final Resource theContext, final boolean theUseCache) {
		return new QuadToStatement(theDict, theContext, theUseCache);
	}

	/**
	 * @param theDict      the dictionary
	 * @param theUseCache  whether the dictionary cache is used
	 * @return a function which performs {@link MappingDictionary#getValue}
	 */
	public static Function<Quad, Statement> toStatements(final MappingDictionary theDict, final boolean theUseCache) {
		// A null context makes each quad's own context id get resolved through the dictionary.
		return new QuadToStatement(theDict, null, theUseCache);
	}

	/**
	 * @param theDict the dictionary
	 * @return the function
	 */
	public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict) {
		// A null context means each statement keeps its own context.
		return toQuadsReadOnly(theDict, null);
	}

	/**
	 * @param theDict    the dictionary
	 * @param theContext the context
	 * @return the function
	 */
	public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict, final Resource theContext) {
		return new StatementToQuad(new ReadOnlyValueToIndex(theDict, theContext));
	}

	/**
	 * @param theDict the dictionary
	 * @return the function
	 */
	public static Function<Statement, Quad> toQuads(final MappingDictionary theDict) {
		// A null context means each statement keeps its own context.
		return toQuads(theDict, null);
	}

	/**
	 * @param theDict    the dictionary
	 * @param theContext the context
	 * @return the function
	 */
	public static Function<Statement, Quad> toQuads(final MappingDictionary theDict, final Resource theContext) {
		return new StatementToQuad(new UpdatingValueToIndex(theDict, theContext));
	}

	/**
	 * If the IRI is a meta context, return the meta context's id.  Otherwise the id does not
	 * need to be resolved and -3 is returned.
	 */
	public static long toID(final IRI iri) {
		// Order matters: default graph gives -1, the all/local and named meta contexts give their
		// ID constants, and anything else gives -3, meaning the caller must still resolve the id.
		if (Values.isDefaultGraph(iri)) {
			return -1L;
		}
		else if (Contexts.isAllOrLocal(iri)) {
			return ID.ALL_GRAPHS[0];
		}
		else if (Contexts.isNamed(iri)) {
			return ID.ALL_NAMED_GRAPHS[0];
		}
		else {
			return -3L;
		}
	}

	/**
	 * Same checks as toID(IRI), but an ordinary resource is resolved through the dictionary
	 * instead of returning -3.
	 */
	public static long toID(final Resource r, final MappingDictionary dict) {
		if (Values.isDefaultGraph(r)) {
			return -1L;
		}
		else if (Contexts.isAllOrLocal(r)) {
			return ID.ALL_GRAPHS[0];
		}
		else if (Contexts.isNamed(r)) {
			return ID.ALL_NAMED_GRAPHS[0];
		}
		else {
			return dict.getID(r);
		}
	}

	/**
	 * Returns the {@link IRI} for special meta contexts.
	 */
	public static IRI getMetaIri(long id) {
		// Only -1 and -2 map to meta IRIs; every other id returns null so the caller falls back to
		// the dictionary.
		if (id == -1) {
			return Contexts.DEFAULT;
		}
		else if (id == -2) {
			return Contexts.NAMED;
		}
		else {
			return null; // Let getValue resolve the id
		}
	}

	/**
	 * Resolves the value using the {@link MappingDictionary} and caching preference, returning the meta context
	 * for the special meta context ids.
	 */
	public static Value getValue(long id, MappingDictionary mappings, boolean useCache) {
		IRI meta = getMetaIri(id);
		// Meta ids are checked first, so -1 and -2 never reach the dictionary.
		return meta != null ? meta : mappings.getValue(id, useCache);
	}

	/**
	 * Resolves the value using the {@link MappingDictionary}, returning the meta context for the special meta
	 * context ids.
	 */
	public static Value getValue(long id, MappingDictionary mappings) {
		IRI meta = getMetaIri(id);
		return meta != null ? meta : mappings.getValue(id);
	}

	/**
	 * Function which maps a {@link Quad} to a {@link Statement}
	 */
	private static class QuadToStatement implements Function<Quad, Statement> {
		private final MappingDictionary mMappings;
		private final Resource mContext;
		private final boolean mUseCache;

		public QuadToStatement(final MappingDictionary theMappings) {
			// Defaults to using the cache and to each quad's own context.
			this(theMappings, null, true);
		}

		public QuadToStatement(final MappingDictionary theMappings, final Resource theContext, final boolean theUseCache) {
			mMappings = theMappings;
			mContext = theContext;
			mUseCache = theUseCache;
		}

		@Override
		public Statement apply(final Quad theQuad) {
			// The casts assume the subject id resolves to a Resource and the predicate id to an
			// IRI; anything else throws ClassCastException.
			Resource s = (Resource) mMappings.getValue(theQuad.getX(), mUseCache);
			IRI p = (IRI) mMappings.getValue(theQuad.getY(), mUseCache);
			Value o = mMappings.getValue(theQuad.getZ(), mUseCache);
			// A fixed context replaces the quad's context, and the quad's context id is then never
			// looked up.
			Resource c = mContext == null ? (Resource) Mappings.getValue(theQuad.getContext(), mMappings, mUseCache) : mContext;

			// A subject that is itself a Statement also gets the fixed context, so the nested
			// statement matches the outer one.
			if ((mContext != null) && (s instanceof Statement)) {
				s = Statements.APPLY_CONTEXT.apply((Statement) s, mContext);
			}

			return Values.statement(s, p, o, c);
		}
	}

	/**
	 * Function which returns the index for a statement
	 *
	 */
	public static class StatementToQuad implements Function<Statement, Quad> {
		private final ValueToIndex mValueToIndex;

		public StatementToQuad(final ValueToIndex theValueToIndex) {
			mValueToIndex = theValueToIndex;
		}

		@Override
		public Quad apply(final Statement theStmt) {
			long s = mValueToIndex.mapValue(theStmt.subject());
			long p = mValueToIndex.mapValue(theStmt.predicate());
			long o = mValueToIndex.mapValue(theStmt.object());
			// Contexts go through mapContext, so a null or default context becomes -1 and a fixed
			// context overrides the statement's own.
			long c = mValueToIndex.mapContext(theStmt.context());

			return Quads.create(s, p, o, c);
		}
	}

	/**
	 * Converts values to ids, with -3 in mContext meaning no fixed context.
	 */
	public abstract static class ValueToIndex {
		protected final MappingDictionary mMappings;
		protected final long mContext;

		public ValueToIndex(final MappingDictionary theMappings, final Resource theContext) {
			mMappings = theMappings;

			// mapValue is called from this constructor, so mMappings must be assigned before it,
			// and subclasses must not rely on their own fields in mapValue. With the updating
			// subclass this adds the context value to the dictionary at construction.
			mContext = (theContext == null)
					   ? -3L
					   : theContext.equals(Contexts.DEFAULT)
					     ? -1L
					     : mapValue(theContext);
		}

		public abstract long mapValue(final Value theValue);

		public long mapContext(final Value theContext) {
			// A fixed context wins over whatever context the statement carries.
			return (mContext != -3L)
				   ? mContext
				   : ((theContext == null) || theContext.equals(Contexts.DEFAULT))
				     ? -1L
				     : mapValue(theContext);
		}
	}

	public static class ReadOnlyValueToIndex extends ValueToIndex {
		public ReadOnlyValueToIndex(final MappingDictionary theMappings, final Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(final Value theValue) {
			// Only looks the value up; the dictionary is never modified.
			return mMappings.getID(theValue);
		}
	}

	public static class UpdatingValueToIndex extends ValueToIndex {
		public UpdatingValueToIndex(final MappingDictionary theMappings, final Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(final Value theValue) {
			// Adds the value, so converting a statement can grow the dictionary.
			return mMappings.add(theValue);
		}
	}
}
