/*
 * Defines option keys with their defaults for RDF writers, plus small factories that build Options
 * holding one of them. The default for BUFFER_SIZE is read from a system property once, when the
 * class is initialised, and falls back to 10000 if the property is not set.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.drasator.stark.Namespace;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

public final class WriterOptions {

	/**
	 * If set to {@code true} use pretty print settings.
	 */
	public static final Option<Boolean> PRETTY_PRINT = Option.create("stark.io.pretty_print", true);

	/**
	 * The default buffer size
	 */
	public static final Option<Integer> BUFFER_SIZE = Option.create("stark.io.buffer.size", SystemUtil.getPropertyAsInt("pretty.turtle.buffer.size", 10000));

	/**
	 * If set to true, canonicalize lexical form for various data types
	 */
	public static final Option<Boolean> NORMALIZE_DATATYPES = Option.create("stark.io.normalize_datatypes", true);

	/**
	 * If set to {@code true} then xsd:strings are written as RDF 1.0 plain literals without the
	 * data type, e.g. "string" instead of "string"^^xsd:string
	 */
	public static final Option<Boolean> XSD_STRING_TO_PLAIN_LITERAL = Option.create("stark.io.rdf10_plainliterals", true);

	/**
	 * Namespaces for a writer; the default is an empty immutable list.
	 */
	public static final Option<Iterable<Namespace>> NAMESPACES = Option.create("stark.io.namespaces", ImmutableList.of());

	@Nonnull
	public static <T> Options of(@Nonnull final Option<T> theOption, @Nonnull final T theValue) {
		// Every call starts from a new Options from defaults and sets a single value.
		return defaults().set(theOption, theValue);
	}

	@Nonnull
	public static Options namespaces(@Nonnull final Iterable<Namespace> theNamespaces) {
		return defaults().set(NAMESPACES, theNamespaces);
	}

	@Nonnull
	public static Options defaults() {
		return Options.create();
	}

	/**
	 * Throws even when reached through reflection, so no instance can ever exist.
	 */
	private WriterOptions() {
		throw new AssertionError();
	}
}
