/*
 * Declares the option keys that parsers read, each created with its value when unset, plus factory
 * methods for common option sets. ParserContext reads the blank node, language and datatype
 * options when it builds nodes and literals.
 */
package com.drasator.stark.io;

import com.drasator.stark.Namespace;
import com.drasator.stark.io.language.BCP47LanguageHandler;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The options of the {@link RDFParser parsers}.
 */
public final class ParserOptions {

    /**
     * If {@code true}, blank nodes keep the ids they have in the document; else each document gets its own
     * blank nodes.
     */
    public static final Option<Boolean> PRESERVE_BNODE_IDS = Option.create("stark.io.preserve_bnode_ids", false);

    /**
     * Namespaces known before parsing: prefixed names may use their prefixes.
     */
    public static final Option<Iterable<Namespace>> NAMESPACES = Option.create("stark.io.namespaces", ImmutableList.of());

    /**
     * If {@code true}, the language tags of literals are checked with the {@link #LANG_HANDLER}.
     */
    public static final Option<Boolean> VERIFY_LANG = Option.create("stark.io.verify_lang", true);

    /**
     * If {@code true}, the labels of literals of the built-in datatypes are checked.
     */
    public static final Option<Boolean> VERIFY_DATATYPES = Option.create("stark.io.verify_datatypes", true);

    /**
     * If {@code true}, the labels of literals of the built-in datatypes are replaced by their canonical form.
     */
    public static final Option<Boolean> NORMALIZE_DATATYPES = Option.create("stark.io.normalize_datatypes", false);

    /**
     * The handler of language tags.
     */
    public static final Option<LanguageHandler> LANG_HANDLER = Option.create("stark.io.lang_handler", new BCP47LanguageHandler());

    /**
     * If {@code true}, XML parsers do not resolve external entities.
     */
    public static final Option<Boolean> SECURE_PROCESSING = Option.create("stark.io.secure_processing", true);

    /**
     * If {@code true}, a malformed line stops the parse; else line based parsers log it and skip it.
     */
    public static final Option<Boolean> FAIL_ON_INVALID_LINES = Option.create("stark.io.fail_on_invalid_lines", true);

    /**
     * The base IRI against which relative IRIs are resolved.
     */
    public static final Option<String> BASE_IRI = Option.create("stark.io.base_iri", "http://api.drasator.com/");

    private ParserOptions() {
        // Throwing also blocks creation through reflection.
        throw new AssertionError();
    }

    @Nonnull
    public static Options defaults() {
        return Options.create();
    }

    /**
     * Options that check the labels of literals and their language tags.
     */
    @Nonnull
    public static Options strict() {
        // Sets both checks to true, the values they are declared with; NORMALIZE_DATATYPES and
        // LANG_HANDLER are left untouched.
        return Options.create().set(VERIFY_DATATYPES, true).set(VERIFY_LANG, true);
    }

    /**
     * Options that do not check the labels of literals nor their language tags.
     */
    @Nonnull
    public static Options lax() {
        // LANG_HANDLER stays set, but ParserContext consults it only when VERIFY_LANG is true, so
        // tags are kept as written; labels are not checked, and are rewritten only if
        // NORMALIZE_DATATYPES is set.
        return Options.create().set(VERIFY_DATATYPES, false).set(VERIFY_LANG, false);
    }

    @Nonnull
    public static Options namespaces(@Nonnull final Iterable<Namespace> theNamespaces) {
        // Starts from defaults and replaces the whole NAMESPACES value, which is an empty list
        // when unset.
        return defaults().set(NAMESPACES, theNamespaces);
    }
}
