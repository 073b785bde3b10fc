/*
 * Loads database archetypes from disk, where each subdirectory of the configured directory is one
 * archetype named after that subdirectory. Reading one takes options from an optional properties
 * file, then parses the namespaces file, then the schema and constraints paths; those two are
 * parsed with the archetype's namespaces plus the defaults as prefixes. The archetype IRI comes
 * from an option or from the namespace whose prefix is the archetype's name, and everything is
 * packed into a DatabaseArchetypeBase. The directory is static state set by setDirectory. Both
 * setDirectory and get synchronize on the class.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserOptions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

public class DatabaseArchetypes {
	private DatabaseArchetypes() {
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseArchetypes.class);

	public static final String FILE_PROPERTIES = "archetype.properties";
	public static final String FILE_NAMESPACES = "namespaces.ttl";
	public static final String DIR_SCHEMA = "schema";
	public static final String DIR_CONSTRAINT = "constraints";

	public static final Option<IRI> OPTION_IRI = Option.create("iri");
	public static final Option<Boolean> OPTION_CONSTRAINTS_INLINE = Option.create("constraints.inline", true);
	public static final Option<IRI> OPTION_CONSTRAINTS_GRAPH = Option.create("constraints.graph");
	public static final Option<Boolean> OPTION_SCHEMA_INLINE = Option.create("schema.inline", true);
	public static final Option<IRI> OPTION_SCHEMA_GRAPH = Option.create("schema.graph");


	/**
	 * While this is null no archetypes can be found, and get returns null for every name.
	 */
	private static Path DIR = null;

	/**
	 * Set the database archetypes directory
	 * @param dir the database archetypes directory
	 */
	public static synchronized void setDirectory(final Path dir) {
		DIR = dir;
	}

	/**
	 * Get the database archetype for a given a name
	 * @param name database archetype name
	 * @return the matching database archetype, or {@code null} if there is none
	 */
	public static synchronized DatabaseArchetype get(final String name) {
		DatabaseArchetype archetype = null;
		if (DIR != null) {
			// The name picks a subdirectory. If it does not exist, the result stays null rather
			// than failing.
			Path dir = DIR.resolve(name);
			if (Files.exists(dir)) {
				try {
					archetype = read(dir);
				}
				catch (IOException e) {
					// I/O failures while reading an existing archetype are rethrown unchecked, so
					// callers of get need no throws clause.
					throw new UncheckedIOException(e);
				}
			}
		}
		return archetype;
	}

	private static DatabaseArchetype read(Path dir) throws IOException {
		// The directory name becomes the archetype name and is also the namespace prefix used to
		// find or bind its IRI.
		String name = dir.getFileName().toString();
		Options options = readOptions(dir);

		// Namespaces are read before the schema and constraints because both are parsed with these
		// prefixes available.
		List<Namespace> namespaces = parseNamespaces(dir.resolve(FILE_NAMESPACES));
		Set<Statement> schema = parseStreams(dir.resolve(DIR_SCHEMA), namespaces);
		Set<Statement> constraints = parseStreams(dir.resolve(DIR_CONSTRAINT), namespaces);

		// With inline constraints, the objects of the constraint statements are scanned for the
		// SHACL Shape or NodeShape IRIs. If none turn up, only a warning is logged and reading
		// goes on.
		if (options.is(OPTION_CONSTRAINTS_INLINE) && !constraints.isEmpty()) {
			boolean noSHACL = FluentIterable.from(constraints)
				.transform(Statement::object)
				.filter(IRI.class)
				.filter(iri -> iri.toString().equals("http://www.w3.org/ns/shacl#Shape") ||
				               iri.toString().equals("http://www.w3.org/ns/shacl#NodeShape"))
				.isEmpty();

			if (noSHACL) {
				LOGGER.warn("The option 'constraints.inline' is true but no SHACL constraints defined for the archetype " + name +
				            ". Note that OWL constraints cannot be loaded inline.");
			}
		}

		IRI iri = options.get(OPTION_IRI);
		// With no iri option, the IRI comes from the first namespace whose prefix equals the
		// archetype name. If no such namespace exists, reading fails. For example, directory "ex"
		// with namespace ex: <urn:ex:> gets IRI urn:ex:.
		if (iri == null) {
			iri = namespaces.stream()
				.filter(ns -> ns.prefix().equals(name))
				.map(Namespace::iri)
				.map(Values::iri)
				.findFirst()
				.orElseThrow(() -> new RuntimeException("No IRI defined for the archetype " + name));
		}
		else {
			// An explicit IRI is also bound as a namespace under the archetype name, so the prefix
			// is available in the database.
			namespaces.add(Values.namespace(name, iri.toString()));
		}

		return new DatabaseArchetypeBase(name, iri, schema, constraints, namespaces, options);
	}

	private static List<Namespace> parseNamespaces(Path file) {
		try {
			// The namespaces file itself is parsed with no extra prefixes beyond the defaults.
			return RDFStreams.parseNamespaces(getStreams(file, ImmutableList.of()));
		}
		catch (Exception e) {
			// Parse failures name the file and the archetype (the parent directory name), keeping
			// the cause.
			throw new DrasatorException("Cannot parse namespaces file " + file + " for archetype " + file.getParent()
					.getFileName() + ": " + e.getMessage(), e);
		}
	}

	private static Set<Statement> parseStreams(Path file, List<Namespace> namespaces) {
		try {
			return RDFStreams.parse(getStreams(file, namespaces));
		}
		catch (Exception e) {
			throw new DrasatorException("Cannot parse " + file + " for archetype " + file.getParent()
					.getFileName() + ": " + e.getMessage(), e);
		}
	}

	private static List<RDFStream> getStreams(Path file, List<Namespace> namespaces) {
		// A missing path yields no streams, so an absent namespaces, schema or constraints
		// location simply means an empty result.
		return Files.notExists(file) ? Collections.emptyList() : RDFStreams.forFile(file)
				.config(ParserOptions.namespaces(Iterables.concat(namespaces, Namespaces.DEFAULT)))
				.build();
	}

	private static Options readOptions(Path dir) throws IOException {
		Properties properties = readProperties(dir);
		// Only keys present in the properties file are set; absent keys leave the option unset in
		// this Options.
		Options options = Options.create();
		setOption(options, OPTION_IRI, properties, Values::iri);
		// Boolean::new treats "true" in any letter case as true and any other text as false.
		setOption(options, OPTION_CONSTRAINTS_INLINE, properties, Boolean::new);
		setOption(options, OPTION_CONSTRAINTS_GRAPH, properties, Values::iri);
		setOption(options, OPTION_SCHEMA_INLINE, properties, Boolean::new);
		setOption(options, OPTION_SCHEMA_GRAPH, properties, Values::iri);
		return options;
	}

	private static Properties readProperties(Path dir) throws IOException {
		Path file = dir.resolve(FILE_PROPERTIES);

		// A missing properties file is treated as an empty one, so no options are set from it.
		return Files.exists(file) ? Files2.loadProperties(file) : new Properties();
	}

	private static <T> void setOption(Options options, Option<T> option, Properties properties, Function<String, T> parser) {
		String name = option.getName();
		// Values are parsed only for keys that are present, so a missing key never reaches the
		// parser.
		if (properties.containsKey(name)) {
			String value = properties.getProperty(name);
			T parsed = parser.apply(value);
			options.set(option, parsed);
		}
	}
}
