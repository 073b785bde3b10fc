/*
 * Keeps a registry of file formats and named aliases, and finds a format by file extension, by
 * name or alias, or by MIME type. Formats live in a set and aliases in a map that points at
 * formats. Every lookup walks these collections and returns the first match in iteration order,
 * wrapped in an Optional. With the default constructor that order is the order of registration.
 * add and alias change this instance and return it for chaining, while only builds a separate
 * filtered instance.
 */
package com.drasator.stark.io;

import com.selrobex.common.net.MediaTypes;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.io.Files;

/**
 * A collection of file formats
 */
public final class SupportedFileFormats<T extends FileFormat> {

	/**
	 * The set of file formats
	 */
	private final Set<T> mFormats;

	/**
	 * Map of arbitrary user-defined mAliases.
	 */
	private final Map<String, T> mAliases;

	/**
	 * Uses insertion-ordered collections, so formats registered earlier win ties in every lookup.
	 */
	public SupportedFileFormats() {
		this(new LinkedHashSet<>(), new LinkedHashMap<>());
	}

	/**
	 * Stores the given collections as they are, without copying, and later add and alias calls
	 * write into them.
	 */
	protected SupportedFileFormats(final Set<T> theFormats, final Map<String, T> theAliases) {
		mFormats = theFormats;
		mAliases = theAliases;
	}

	/**
	 * Register a new file format.
	 *
	 * @param theFormat the new format
	 */
	@Nonnull
	public SupportedFileFormats<T> add(@Nonnull final T theFormat) {
		// A format the set already holds is left where it is, so its position in the order doesn't
		// change.
		mFormats.add(theFormat);
		return this;
	}

	/**
	 * @return
	 *      {@code true} if the instance contains the supplied {@code theFormat}.
	 */
	public boolean contains(@Nonnull final T theFormat) {
		return mFormats.contains(theFormat);
	}

	/**
	 * Adds a new alias, overwriting any existing alias with the same name.
	 *
	 * @param theAlias the alias name
	 * @param theFormat the format that is aliased
	 */
	public SupportedFileFormats<T> alias(@Nonnull final String theAlias, @Nonnull final T theFormat) {
		// Registering the target first means every alias points at a format that forFile, forMime
		// and forEach can also see.
		add(theFormat);
		// Keys are stored as given; case is folded only when forName looks them up.
		mAliases.put(theAlias, theFormat);
		return this;
	}

	/**
	 * Returns a non-null optional detected FileFormat implementation set up to support
	 * reading or writing a file specified as {@link Path}. If no default mapping can be
	 * found, an empty optional is returned. Support is determined by the file extension
	 * of the file argument.
	 *
	 * @throws NullPointerException If file argument is {@code null}
	 * @param thePath The file to query
	 */
	@Nonnull
	public Optional<T> forFile(@Nonnull final Path thePath) {
		return forFileName(thePath.toString());
	}

	/**
	 * Returns a non-null optional detected FileFormat implementation set up to support
	 * reading or writing a file specified as {@link String}. If no default mapping can be
	 * found, an empty optional is returned. Support is determined by the file extension
	 * of the file argument.
	 *
	 * @throws NullPointerException If file argument is {@code null}
	 * @param thePath The filepath to query
	 */
	@Nonnull
	public Optional<T> forFileName(@Nonnull final String thePath) {
		// Files.getFileExtension takes the text after the last dot of the file name, e.g.
		// archive.tar.GZ gives gz, or an empty string when there is no dot.
		final String aExtension = Files.getFileExtension(thePath).toLowerCase();
		// Say format A lists xml among its other extensions and is registered before format B,
		// whose default extension is xml. The first pass below still returns B, and A is found
		// only when no format has xml as its default.
		if ("".equals(aExtension)) {
			return Optional.empty();
		}

		// default extensions take precedence over the other extensions of a format
		return Optional.ofNullable(mFormats.stream()
		                               .filter(f -> f.defaultExtension()
		                                             .toLowerCase()
		                                             .equals(aExtension))
		                               .findFirst()
		                               .orElseGet(()-> mFormats.stream()
		                                                    .filter(f -> f.extensions()
		                                                                  .map(String::toLowerCase)
		                                                                  .anyMatch(aExtension::equals))
		                                                    .findFirst()
		                                                    .orElse(null)));
	}

	/**
	 * Retrieves the format with the given name or alias, ignoring case of the format name.
	 *
	 * @param theName the specified file format
	 * @return The matching format, or an empty optional
	 */
	@Nonnull
	public Optional<T> forName(@Nonnull final String theName) {
		if (theName.isEmpty()) {
			return Optional.empty();
		}

		// Both sides are upper-cased, so turtle, Turtle and TURTLE all match a name or alias
		// TURTLE.
		final String aName = theName.toUpperCase();

		// Aliases are searched before format names, so an alias can hide another format's own
		// name.
		T aFormat = mAliases.entrySet()
		                    .stream()
		                    .filter(e -> e.getKey().toUpperCase().equals(aName))
		                    .map(Map.Entry::getValue)
		                    .findFirst()
		                    .orElse(null);
		if (aFormat != null) {
			return Optional.of(aFormat);
		}

		aFormat =
			mFormats.stream()
			        .filter(f -> f.name().toUpperCase().equals(aName))
			        .findFirst()
			        .orElse(null);

		return Optional.ofNullable(aFormat);
	}

	/**
	 * Get the supported file format that hands content with the specified mime type.
	 *
	 * @param theMime The format to query
	 */
	@Nonnull
	public Optional<T> forMime(@Nonnull final String theMime) {
		if (theMime.isEmpty()) {
			return Optional.empty();
		}

		// The first pass checks each format's default MIME type with MediaTypes.isCompatibleWith.
		// The second pass runs only if that finds nothing: it parses every listed MIME type and
		// tests each one with the predicate form of isCompatibleWith.
		return Optional.ofNullable(mFormats.stream()
		                                   .filter(f -> MediaTypes.isCompatibleWith(f.defaultMimeType(), theMime))
		                                   .findFirst()
		                                   .orElseGet(() -> mFormats.stream()
		                                                            .filter(f -> f.mimeTypes()
		                                                                          .map(MediaTypes::parseMime)
		                                                                          .anyMatch(MediaTypes.isCompatibleWith(theMime)))
		                                                            .findFirst()
		                                                            .orElse(null)));
	}

	/**
	 * Filter the supported file formats by the supplied predicate.
	 *
	 * @param thePredicate the predicate
	 * @return a new instance built from the filtered supported file formats.
	 */
	@Nonnull
	public SupportedFileFormats<T> only(@Nonnull final Predicate<T> thePredicate) {
		// A format is kept when the predicate accepts it, and an alias is kept when the predicate
		// accepts its format, so aliases never point outside the copy. The copy is collected with
		// toSet and toMap, so its order, and with it which format wins a tie, doesn't follow
		// registration order.
		return new SupportedFileFormats<>(
			mFormats.stream()
			        .filter(thePredicate)
			        .collect(Collectors.toSet()),
			mAliases.entrySet()
			        .stream()
			        .filter(e -> thePredicate.test(e.getValue()))
			        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
	}

	/**
	 * Simply delegates to the underlying format collection
	 */
	public void forEach(@Nonnull final Consumer<T> theConsumer) {
		// Visits only the formats, in set order; aliases are not visited.
		mFormats.forEach(theConsumer);
	}
}
