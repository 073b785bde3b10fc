package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Base implementation of {@link DatabaseArchetype}. Constraints are optional.
 *
 */
public class DatabaseArchetypeBase implements DatabaseArchetype {
	private final String mName;
	private final IRI mURI;
	private final Iterable<Statement> mSchema;
	private final Iterable<Statement> mConstraints;
	private final Set<Namespace> mNamespaces;
	private final Options mOptions;

	/**
	 * Create an {@link DatabaseArchetypeBase} with a name, a URI and a schema.
	 * The name is used as default prefix to the URI defined for all named elements
	 *
	 * @param theName         the Short name for the archetype, cannot be {@code null}
	 * @param theURI          the URI for the archetype, cannot be {@code null}
	 * @param theSchema       the schema for the archetype
	 */
	public DatabaseArchetypeBase(String theName, IRI theURI, Iterable<Statement> theSchema) {
		// By default the archetype name becomes a namespace prefix bound to the archetype IRI.
		this(theName, theURI, theSchema, true);
	}

	/**
	 * @param theNameAsPrefix if true the archetype name is used as a namespace prefix
	 */
	public DatabaseArchetypeBase(String theName, IRI theURI, Iterable<Statement> theSchema, boolean theNameAsPrefix) {
		this(theName, theURI, theSchema, theNameAsPrefix ? ImmutableSet.of(Values.namespace(theName, theURI.toString())) : ImmutableSet.of());
	}

	/**
	 * Create an {@link DatabaseArchetypeBase} with a name, a URI, a schema, and namespaces.
	 *
	 * @param theName         the Short name for the archetype, cannot be {@code null}
	 * @param theURI          the URI for the archetype, cannot be {@code null}
	 * @param theSchema       the schema for the archetype
	 * @param theNamespaces   the namespaces
	 */
	public DatabaseArchetypeBase(String theName, IRI theURI, Iterable<Statement> theSchema, Iterable<Namespace> theNamespaces) {
		// No constraints are given, and both inline options are false, matching the default in
		// DatabaseArchetype.
		this(
			theName,
			theURI,
			theSchema,
			Collections.emptyList(),
			theNamespaces,
			Options.of(DatabaseArchetypes.OPTION_SCHEMA_INLINE, false, DatabaseArchetypes.OPTION_CONSTRAINTS_INLINE, false)
		);
	}

	/**
	 * Create an {@link DatabaseArchetypeBase} with a name, a URI, a schema, constraints, namespaces
	 * and options.
	 *
	 * @param theName         the Short name for the archetype, cannot be {@code null}
	 * @param theURI          the URI for the archetype, cannot be {@code null}
	 * @param theSchema       the schema for the archetype
	 * @param theConstraints  the constraints for the archetype
	 * @param theNamespaces   the namespaces
	 * @param theOptions      the options
	 */
	public DatabaseArchetypeBase(String theName, IRI theURI, Iterable<Statement> theSchema, Iterable<Statement> theConstraints,
			Iterable<Namespace> theNamespaces,
			Options theOptions) {
		mName = Preconditions.checkNotNull(theName, "Archetype name cannot be null");
		mURI = Preconditions.checkNotNull(theURI, "Archetype IRI cannot be null");
		mSchema = Preconditions.checkNotNull(theSchema, "Archetype schema cannot be null");
		mConstraints = Preconditions.checkNotNull(theConstraints, "Archetype constraints cannot be null");
		// Namespaces are copied into an immutable set, so duplicates collapse and null elements
		// are rejected. Schema and constraints keep the caller's iterables, so later changes to
		// them show through.
		mNamespaces = ImmutableSet.copyOf(theNamespaces);
		mOptions = Preconditions.checkNotNull(theOptions, "Archetype options cannot be null");
	}

	@Override
	public IRI getURI() {
		return mURI;
	}

	@Override
	public String getShortName() {
		return mName;
	}

	@Override
	public Iterable<Statement> getSchema() {
		return mSchema;
	}

	@Override
	public Iterable<Namespace> getNamespaces() {
		return mNamespaces;
	}

	@Override
	public Iterable<Statement> getConstraintStatements() {
		return mConstraints;
	}

	@Override
	public Options getOptions(){
		return mOptions;
	}

	/**
	 * Parses classpath resources relative to the context class into one list. Statements keep
	 * their resource order, and duplicates are kept.
	 */
	protected static Iterable<Statement> readStatements(Class<?> theContextClass, String... theResources) {

		final List<Statement> aList = Lists.newArrayList();

		for (final String aResource : theResources) {
			final InputStream aStream = theContextClass.getResourceAsStream(aResource);
			// The format comes from the file extension. An unrecognised extension leaves it null.
			final RDFFormat aFormat = RDFFormats.forFile(Paths.get(aResource)).orElse(null);
			try {
				RDFStreams.forStream(aStream).format(aFormat).parseInto(aList);
			}
			catch (Exception e) {
				// Any parse failure, including one caused by a missing resource, becomes an
				// AssertionError.
				throw new AssertionError(e);
			}
		}

		return aList;
	}
}
