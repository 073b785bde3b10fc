/*
 * Holds the state of one parse: the RDFHandler that receives the statements, the options, the
 * document's blank nodes and the building of literals. Blank node ids are put under a per-context
 * prefix, so equal labels in one document give one node while separate parses stay apart. Literals
 * are built, checked and normalized as the options ask. error pairs a message with line and column
 * for reporting.
 */
package com.drasator.stark.io;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state of a parse: the handler that receives the statements, the options, the blank nodes of the
 * document, and the creation (and checking) of literals.
 */
public class ParserContext {

    /**
     * The prefix of the ids of the blank nodes of a document. Documents parsed with the same prefix share
     * their blank nodes (a document split in parts parsed apart); by default each parse gets a random one.
     */
    public static final Option<String> BNODE_ID_PREFIX = Option.create("stark.io.bnode_id_prefix");

    protected final RDFHandler mHandler;

    protected final Options mOptions;

    private final String mBNodePrefix;

    /**
     * Maps each label to its node, so the same label in one document gives the same node; it grows
     * with the number of distinct labels.
     */
    private final Map<String, BNode> mBNodes = new HashMap<>();

    private long mBNodeCounter = 0;

    public ParserContext(@Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) {
        mHandler = theHandler;
        mOptions = theOptions;
        final String aPrefix = theOptions.get(BNODE_ID_PREFIX);
        // BNODE_ID_PREFIX is created without a default; when it is unset the null check gives each
        // context a random prefix.
        mBNodePrefix = aPrefix != null ? aPrefix : getRandomBnodeIdPrefix();
    }

    /**
     * A new random prefix for the ids of blank nodes.
     */
    @Nonnull
    public static String getRandomBnodeIdPrefix() {
        // "b", then the first 12 hex digits of a random UUID with its dashes removed, then "_": 14
        // characters in all.
        return "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "_";
    }

    @Nonnull
    public RDFHandler handler() {
        return mHandler;
    }

    @Nonnull
    public Options options() {
        return mOptions;
    }

    public boolean is(@Nonnull final Option<Boolean> theOption) {
        return mOptions.is(theOption);
    }

    public <T> T get(@Nonnull final Option<T> theOption) {
        return mOptions.get(theOption);
    }

    /**
     * The line of the current position (1-based), or -1 if unknown.
     */
    public long line() {
        // Always -1 here; error passes these to InvalidRDF, so a subclass that tracks its position
        // overrides them to report it.
        return -1;
    }

    /**
     * The column of the current position (1-based), or -1 if unknown.
     */
    public long column() {
        return -1;
    }

    /**
     * The error to throw for malformed input at the current position.
     */
    @Nonnull
    public InvalidRDF error(@Nonnull final String theMessage) {
        return new InvalidRDF(theMessage, line(), column());
    }

    /**
     * The blank node of the document with the given id: the same node for the same id.
     */
    @Nonnull
    public BNode createBNode(@Nonnull final String theId) {
        // Preserved ids use the label as it is, with no prefix and no map.
        if (is(ParserOptions.PRESERVE_BNODE_IDS)) {
            return Values.bnode(theId);
        }
        // The "l" and "g" markers keep labelled and generated ids apart: with prefix "bX_", the
        // label "g0" gives "bX_lg0", never the "bX_g0" of the first generated node.
        return mBNodes.computeIfAbsent(theId, theKey -> Values.bnode(mBNodePrefix + "l" + theKey));
    }

    /**
     * A new blank node of the document.
     */
    @Nonnull
    public BNode createBNode() {
        return Values.bnode(mBNodePrefix + "g" + (mBNodeCounter++));
    }

    /**
     * Creates a literal; with {@link ParserOptions#VERIFY_LANG} its language tag is checked (and normalized)
     * by the {@link ParserOptions#LANG_HANDLER}, with {@link ParserOptions#VERIFY_DATATYPES} the label of a
     * built-in datatype is checked, and with {@link ParserOptions#NORMALIZE_DATATYPES} put in canonical form.
     *
     * @throws InvalidRDF if a check fails
     */
    @Nonnull
    public Literal createLiteral(@Nonnull final String theLabel, @Nullable final String theLang, @Nullable final IRI theDatatype) {
        if (theLang != null) {
            final LanguageHandler aHandler = mOptions.get(ParserOptions.LANG_HANDLER);
            if (is(ParserOptions.VERIFY_LANG) && aHandler != null) {
                try {
                    aHandler.verifyLanguage(theLabel, theLang);
                    // Rejection comes only as InvalidLiteral, which is turned into InvalidRDF at
                    // the current position; the literal carries the normalized tag.
                    return Values.literal(theLabel, aHandler.normalizeLanguageTag(theLang));
                }
                catch (InvalidLiteral e) {
                    throw error(e.getMessage());
                }
            }
            // With checking off, or no handler set, the tag is kept as given.
            return Values.literal(theLabel, theLang);
        }
        else if (theDatatype == null) {
            return Values.literal(theLabel);
        }

        final Datatype aDatatype = Datatype.of(theDatatype);
        // A UDF or LANG_STRING datatype keeps its IRI as given, with no label check and no
        // normalizing.
        if (aDatatype == Datatype.UDF || aDatatype == Datatype.LANG_STRING) {
            return Values.literal(theLabel, theDatatype);
        }
        if (is(ParserOptions.VERIFY_DATATYPES) && !XMLDatatypes.isValid(theLabel, aDatatype)) {
            throw error("'" + theLabel + "' is not a valid value for datatype " + theDatatype);
        }
        if (is(ParserOptions.NORMALIZE_DATATYPES)) {
            try {
                return Values.literal(XMLDatatypes.normalize(theLabel, aDatatype), aDatatype);
            }
            catch (IllegalArgumentException e) {
                // not valid: kept as it is
            }
        }
        return Values.literal(theLabel, aDatatype);
    }
}
