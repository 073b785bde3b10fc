/*
 * Recursive-descent Turtle parser whose productions share one mutable context: mSubject,
 * mPredicate and mContext hold the triple under construction, and each object is combined with
 * them and reported to the handler as soon as it is parsed. Nested constructs (blank-node property
 * lists, collections, annotations) save those fields, overwrite them for their inner triples and
 * restore them afterwards. Input is read by code point with peek and unread; most methods stop
 * just before the next significant character and leave it unread for the caller to check. A run
 * is: context start, namespaces the context already holds, then each directive or triples block,
 * then context end.
 */
package com.drasator.stark.io.turtle;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;

/**
 * Parser of <a href="https://www.w3.org/TR/turtle/">Turtle</a>, with the RDF-star additions (embedded
 * triples {@code << s p o >>} and annotations {@code {| p o |}}). Malformed input is reported with an
 * {@link com.drasator.stark.io.InvalidRDF} naming its line.
 */
public class TurtleParser implements RDFParser {

    @Override
    @Nonnull
    public RDFFormat format() {
        return RDFFormats.TURTLE;
    }

    @Override
    public void parse(@Nonnull final InputStream theStream, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) throws IOException {
        // A new context per call holds the reader, handler, options and all parsing state, so
        // nothing carries over between parses.
        final TurtleParserContext aContext = new TurtleParserContext(new InputStreamReader(theStream, format().charset()), theHandler, theOptions);
        // Runs before any namespace or statement is reported.
        aContext.start();
        // Reports namespaces the context holds before any input is read, so the handler hears of
        // them even if the document never declares them.
        aContext.mNamespaces.forEach(theNamespace -> theHandler.namespace(theNamespace.prefix(), theNamespace.iri()));

        // skipWSC leaves the next character unread; -1 means only white space and comments
        // remained, so an empty document reports no statements.
        while (skipWSC(aContext) != -1) {
            parseStatement(aContext);
        }

        // Reached only when the whole stream parsed; an exception on the way skips it.
        aContext.end();
    }

    /**
     * Parses a directive or a block of triples with its final '.'.
     */
    protected void parseStatement(@Nonnull final TurtleParserContext theContext) throws IOException {
        // Reads at most 8 code points, enough for @prefix and PREFIX, stopping early at white
        // space or end of input.
        final StringBuilder aWord = new StringBuilder(8);
        int c;
        do {
            c = theContext.readCodePoint();
            if (c == -1 || TurtleUtil.isWhitespace(c)) {
                // The stopping character is pushed back so later steps see it again.
                theContext.unread(c);
                break;
            }
            aWord.appendCodePoint(c);
        } while (aWord.length() < 8);

        final String aDirective = aWord.toString();
        // A true result means the directive and its closing '.', if any, were consumed.
        if (parseDirective(theContext, aDirective)) {
            skipWSC(theContext);
        }
        else {
            // Not a directive: the up-to-8 code points go back into the input, so parseTriples
            // starts again from the first character of the subject, e.g. ex:alice is read in full
            // once more.
            theContext.unread(aDirective);
            parseTriples(theContext);
            skipWSC(theContext);
            // Every triples block must end with '.'; the skip before it allows white space or
            // comments first.
            theContext.verifyCharacterOrFail(theContext.readCodePoint(), ".");
        }
    }

    /**
     * Parses the directive named by the word ({@code @prefix}, {@code @base}, {@code PREFIX}, {@code BASE}).
     *
     * @return whether the word was a directive
     */
    protected boolean parseDirective(final TurtleParserContext theContext, final String theDirective) throws IOException {
        // '@' selects Turtle's lower-case directives, which need a closing '.'; without it the
        // SPARQL-style keywords apply, whose case rule follows the context flag and which take no
        // '.'.
        final boolean isTurtle = theDirective.startsWith("@");
        final String aName = isTurtle ? theDirective.substring(1) : theDirective;
        final boolean isPrefix = isTurtle ? aName.equals("prefix") : matches(theContext, aName, "PREFIX");
        final boolean isBase = isTurtle ? aName.equals("base") : matches(theContext, aName, "BASE");

        if (!isPrefix && !isBase) {
            // An '@' word that is not prefix or base can never start a triple, so it fails; a
            // plain word may be a subject and is left to the caller.
            if (isTurtle) {
                throw theContext.error("Unknown directive: " + theDirective);
            }
            return false;
        }

        skipWSC(theContext);
        if (isPrefix) {
            final StringBuilder aPrefix = new StringBuilder();
            int c = theContext.readCodePoint();
            // Reads the prefix up to ':'; for "@prefix : <...>" the loop never runs and the prefix
            // is the empty string. White space inside, as in "ex :", fails.
            while (c != ':') {
                if (c == -1 || TurtleUtil.isWhitespace(c)) {
                    throw theContext.error("Expected ':' after the prefix " + aPrefix);
                }
                aPrefix.appendCodePoint(c);
                c = theContext.readCodePoint();
            }
            skipWSC(theContext);
            // Resolved against the current base, so a relative namespace IRI depends on earlier
            // base directives.
            final IRI aNamespace = parseIRI(theContext);
            // Recorded in the context before the handler is told, so prefixed names later in the
            // document can be expanded with it.
            theContext.mNamespaces.add(aPrefix.toString(), aNamespace.toString());
            theContext.handler().namespace(aPrefix.toString(), aNamespace.toString());
        }
        else {
            // The new base is resolved against the previous one before replacing it, so relative
            // bases chain.
            final IRI aBase = parseIRI(theContext);
            theContext.mBaseIRI = aBase.toString();
        }

        // Only the '@' forms end with '.'; "PREFIX ex: <...>" must not have one.
        if (isTurtle) {
            skipWSC(theContext);
            theContext.verifyCharacterOrFail(theContext.readCodePoint(), ".");
        }
        return true;
    }

    private static boolean matches(final IOParserContext theContext, final String theWord, final String theKeyword) {
        // When the context's caseInsensitiveDirectives flag is set, prefix and Prefix also match
        // PREFIX; otherwise only the exact upper-case word does.
        return theContext.caseInsensitiveDirectives ? theWord.equalsIgnoreCase(theKeyword) : theWord.equals(theKeyword);
    }

    /**
     * Parses {@code subject predicateObjectList} or {@code blankNodePropertyList predicateObjectList?}; the
     * input is left at the character after them.
     */
    protected void parseTriples(@Nonnull final TurtleParserContext theContext) throws IOException {
        // Peeked, not read, so the chosen sub-parser sees the bracket itself.
        final int c = theContext.peekCodePoint();
        if (c == '[') {
            theContext.mSubject = parseImplicitBlank(theContext);
            final int aNext = skipWSC(theContext);
            // A blank-node property list may stand alone: in "[ ex:p ex:o ] ." no predicates
            // follow, so a '.' right after it ends the block.
            if (aNext != '.') {
                parsePredicateObjectList(theContext);
            }
        }
        else {
            parseSubject(theContext);
            skipWSC(theContext);
            parsePredicateObjectList(theContext);
        }
        // Runs once per block, after all of its statements were reported.
        theContext.resetStatement();
    }

    /**
     * Parses the subject of a block of triples into the context.
     */
    protected void parseSubject(@Nonnull final IOParserContext theContext) throws IOException {
        // Reads one and peeks the next so "<<" can be told apart from "<iri>", then pushes the
        // first back so the sub-parser starts at the opening character.
        final int c = theContext.readCodePoint();
        final int aNext = theContext.peekCodePoint();
        theContext.unread(c);
        if (c == '(') {
            theContext.mSubject = parseCollection(theContext);
        }
        else if (c == '[') {
            theContext.mSubject = parseImplicitBlank(theContext);
        }
        else if (c == '<' && aNext == '<') {
            // Two '<' start an embedded triple, which RDF-star allows as a subject.
            theContext.mSubject = parseEmbeddedTriple(theContext);
        }
        else {
            final Value aValue = parseValue(theContext);
            // Literals parse as values but cannot be subjects, so "\"x\" ex:p ex:o ." fails here.
            if (!(aValue instanceof Resource)) {
                throw theContext.error("Illegal subject value: " + aValue);
            }
            theContext.mSubject = (Resource) aValue;
        }
    }

    /**
     * Parses {@code predicate objectList (';' (predicate objectList)?)*}; the input is left at the
     * character after it (not consumed).
     */
    protected void parsePredicateObjectList(@Nonnull final IOParserContext theContext) throws IOException {
        theContext.mPredicate = parsePredicate(theContext);
        skipWSC(theContext);
        parseObjectList(theContext);

        // After each object list, ';' introduces the next predicate; a run such as "ex:p ex:o ;;
        // ex:q ex:r" is accepted.
        int c = skipWSC(theContext);
        while (c == ';') {
            theContext.readCodePoint();
            c = skipWSC(theContext);
            while (c == ';') {
                theContext.readCodePoint();
                c = skipWSC(theContext);
            }
            // A trailing ';' is allowed before any terminator: '.', ']' of a property list, '}',
            // end of input or the '|' that closes an annotation; the terminator stays unread for
            // the caller.
            if (c == '.' || c == ']' || c == '}' || c == -1 || c == '|') {
                break;
            }
            theContext.mPredicate = parsePredicate(theContext);
            skipWSC(theContext);
            parseObjectList(theContext);
            c = skipWSC(theContext);
        }
    }

    protected void parseObjectList(@Nonnull final IOParserContext theContext) throws IOException {
        // Each object reports its statement as soon as it is parsed, so "ex:s ex:p ex:a, ex:b"
        // reports two statements sharing subject and predicate from the context.
        parseObject(theContext);
        int c = skipWSC(theContext);
        while (c == ',') {
            theContext.readCodePoint();
            skipWSC(theContext);
            parseObject(theContext);
            c = skipWSC(theContext);
        }
    }

    protected IRI parsePredicate(@Nonnull final IOParserContext theContext) throws IOException {
        final int c = theContext.readCodePoint();
        // 'a' means rdf:type only when followed by white space or one of < [ " (; otherwise it is
        // pushed back and parsed as a prefixed name such as a:b.
        if (c == 'a') {
            final int aNext = theContext.peekCodePoint();
            if (TurtleUtil.isWhitespace(aNext) || aNext == '<' || aNext == '[' || aNext == '"' || aNext == '(') {
                return RDF.TYPE;
            }
        }
        theContext.unread(c);
        final Value aPredicate = parseValue(theContext);
        // Literals and blank nodes are rejected as predicates; only IRIs pass.
        if (aPredicate instanceof IRI) {
            return (IRI) aPredicate;
        }
        throw theContext.error("Illegal predicate value: " + aPredicate);
    }

    /**
     * Parses an object and reports the statement of the current subject, predicate and the object, then
     * its annotation if one follows.
     */
    protected void parseObject(@Nonnull final IOParserContext theContext) throws IOException {
        // Same read-peek-unread pattern as parseSubject, so "<<" and "<iri>" are told apart
        // without consuming either.
        final int c = theContext.readCodePoint();
        final int aNext = theContext.peekCodePoint();
        theContext.unread(c);

        final Value aObject;
        if (c == '(') {
            aObject = parseCollection(theContext);
        }
        else if (c == '[') {
            aObject = parseImplicitBlank(theContext);
        }
        else if (c == '<' && aNext == '<') {
            aObject = parseEmbeddedTriple(theContext);
        }
        else {
            aObject = parseValue(theContext);
        }

        theContext.mObject = aObject;
        // The statement comes from the context's current subject, predicate and object, so a
        // nested list or property list has already restored the outer subject and predicate by
        // this point.
        final Statement aStatement = theContext.currentStatement();
        theContext.handle(aStatement);

        // an annotation: {| predicateObjectList |} about the statement
        if (skipWSC(theContext) == '{') {
            theContext.readCodePoint();
            // A lone '{' is no annotation; it is pushed back and left for the caller.
            if (theContext.peekCodePoint() != '|') {
                theContext.unread('{');
                return;
            }
            theContext.readCodePoint();
            // The enclosing triple's state is saved because the annotation body reuses the same
            // context fields.
            final Resource aSubject = theContext.mSubject;
            final IRI aPredicate = theContext.mPredicate;
            final Resource aContext = theContext.mContext;
            // Inside "{| ... |}" the subject is the annotated triple itself, built without a
            // graph: "ex:s ex:p ex:o {| ex:src ex:d |}" also reports << ex:s ex:p ex:o >> ex:src
            // ex:d.
            theContext.mSubject = Values.statement(aStatement.subject(), aStatement.predicate(), aStatement.object());
            skipWSC(theContext);
            parsePredicateObjectList(theContext);
            // The body must close with '|' directly followed by '}'; white space between them
            // fails.
            theContext.verifyCharacterOrFail(theContext.readCodePoint(), "|");
            theContext.verifyCharacterOrFail("}");
            theContext.mSubject = aSubject;
            theContext.mPredicate = aPredicate;
            theContext.mContext = aContext;
        }
    }

    /**
     * Parses {@code [ predicateObjectList ]} (or {@code []}) and returns its blank node; the current
     * subject and predicate are kept.
     */
    protected Resource parseImplicitBlank(@Nonnull final IOParserContext theContext) throws IOException {
        theContext.verifyCharacterOrFail("[");
        // Created before the body so its statements can use it as subject; "[]" yields a fresh
        // node with no statements.
        final Resource aBNode = theContext.createBNode();

        int c = skipWSC(theContext);
        if (c != ']') {
            // Saves the outer subject and predicate: in "ex:s ex:p [ ex:q ex:o ]" the inner
            // statement _:b ex:q ex:o is reported first, then ex:s ex:p is restored and
            // parseObject reports ex:s ex:p _:b.
            final Resource aSubject = theContext.mSubject;
            final IRI aPredicate = theContext.mPredicate;
            theContext.mSubject = aBNode;
            parsePredicateObjectList(theContext);
            theContext.mSubject = aSubject;
            theContext.mPredicate = aPredicate;
            c = skipWSC(theContext);
        }
        // Reads the closing ']'; for "[]" the skip above stopped right before it.
        theContext.verifyCharacterOrFail(theContext.readCodePoint(), "]");
        return aBNode;
    }

    /**
     * Parses a collection {@code ( object* )} into its rdf:first/rdf:rest statements and returns its head
     * (rdf:nil when empty).
     */
    protected Resource parseCollection(@Nonnull final IOParserContext theContext) throws IOException {
        theContext.verifyCharacterOrFail("(");
        int c = skipWSC(theContext);
        // "()" is the empty list: it reports no statements and stands for rdf:nil.
        if (c == ')') {
            theContext.readCodePoint();
            return RDF.NIL;
        }

        // Saved because each element is parsed with the list node as subject and rdf:first as
        // predicate.
        final Resource aSubject = theContext.mSubject;
        final IRI aPredicate = theContext.mPredicate;

        // Each element gets its own node: for "(1 2)" the reports are _:h first 1, _:h rest _:n,
        // _:n first 2, _:n rest nil.
        final Resource aHead = theContext.createBNode();
        Resource aCurrent = aHead;
        theContext.mSubject = aCurrent;
        theContext.mPredicate = RDF.FIRST;
        // parseObject reports the rdf:first statement from the fields set just above; it may
        // recurse into nested lists or property lists, which restore those fields before
        // returning.
        parseObject(theContext);
        c = skipWSC(theContext);
        while (c != ')') {
            // End of input inside the list is reported with a message about the collection.
            if (c == -1) {
                throw theContext.error("Unexpected end of file in a collection");
            }
            final Resource aNext = theContext.createBNode();
            // The rest link is reported only once another element is known to follow, and carries
            // the current graph from mContext.
            theContext.handle(Values.statement(aCurrent, RDF.REST, aNext, theContext.mContext));
            aCurrent = aNext;
            theContext.mSubject = aCurrent;
            theContext.mPredicate = RDF.FIRST;
            parseObject(theContext);
            c = skipWSC(theContext);
        }
        theContext.readCodePoint();
        // The last node's rest points to rdf:nil once ')' is read.
        theContext.handle(Values.statement(aCurrent, RDF.REST, RDF.NIL, theContext.mContext));

        // Restored so the caller's statement uses its own subject and predicate with the returned
        // head.
        theContext.mSubject = aSubject;
        theContext.mPredicate = aPredicate;
        return aHead;
    }

    /**
     * Parses an embedded triple {@code << subject predicate object >>}; the current statement is kept.
     */
    protected Statement parseEmbeddedTriple(@Nonnull final IOParserContext theContext) throws IOException {
        theContext.verifyCharacterOrFail("<");
        // Each '<' is read separately with no skip between, so "< <" is not an embedded triple.
        theContext.verifyCharacterOrFail("<");
        skipWSC(theContext);

        final Resource aSubject;
        final int c = theContext.readCodePoint();
        final int aNext = theContext.peekCodePoint();
        theContext.unread(c);
        // Nested embedded triples are allowed as subject and object, but collections and "[...]"
        // are not: they reach parseValue and fail there.
        if (c == '<' && aNext == '<') {
            aSubject = parseEmbeddedTriple(theContext);
        }
        else {
            final Value aValue = parseValue(theContext);
            if (!(aValue instanceof Resource)) {
                throw theContext.error("Illegal subject value: " + aValue);
            }
            aSubject = (Resource) aValue;
        }
        skipWSC(theContext);
        final IRI aPredicate = parsePredicate(theContext);
        skipWSC(theContext);

        final Value aObject;
        final int o = theContext.readCodePoint();
        final int aNextO = theContext.peekCodePoint();
        theContext.unread(o);
        if (o == '<' && aNextO == '<') {
            aObject = parseEmbeddedTriple(theContext);
        }
        else {
            // The object may be any value, including a literal; only the subject is limited to
            // resources.
            aObject = parseValue(theContext);
        }
        skipWSC(theContext);
        theContext.verifyCharacterOrFail(">");
        theContext.verifyCharacterOrFail(">");
        // Built without a graph and returned only; the embedded triple is not reported on its own,
        // only statements that use it are.
        return Values.statement(aSubject, aPredicate, aObject);
    }

    /**
     * Parses an RDF term: an IRI, a prefixed name, a blank node label, a literal, a number or a boolean.
     */
    protected Value parseValue(@Nonnull final IOParserContext theContext) throws IOException {
        final int c = theContext.peekCodePoint();
        if (c == '<') {
            return parseIRI(theContext);
        }
        else if (c == '"' || c == '\'') {
            return parseLiteral(theContext);
        }
        else if (c == '_') {
            // '_' followed by ':' is a blank node label; otherwise the '_' is pushed back and read
            // as the start of a prefixed name.
            theContext.readCodePoint();
            if (theContext.peekCodePoint() == ':') {
                theContext.readCodePoint();
                return theContext.createBNode(parseName(theContext, false));
            }
            theContext.unread('_');
            return parsePrefixedName(theContext);
        }
        else if ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.') {
            // A leading sign or '.' also starts a number, as in -5 or .5.
            return parseNumber(theContext);
        }
        else if (c == -1) {
            throw theContext.error("Unexpected end of file");
        }
        else if (c == ':' || TurtleUtil.isPrefixStartChar(c)) {
            // A leading ':' is a name in the empty prefix, e.g. :x.
            return parsePrefixedName(theContext);
        }
        else {
            throw theContext.error("Expected an RDF value here, found '" + new String(Character.toChars(c)) + "'");
        }
    }

    /**
     * Parses {@code <iri>}, resolved against the base IRI.
     */
    protected IRI parseIRI(@Nonnull final IOParserContext theContext) throws IOException {
        theContext.verifyCharacterOrFail(theContext.readCodePoint(), "<");
        final StringBuilder aBuilder = new StringBuilder();
        int c = theContext.readCodePoint();
        while (c != '>') {
            if (c == -1) {
                throw theContext.error("Unexpected end of file in an IRI");
            }
            else if (c == ' ' || c == '\n' || c == '\r' || c == '<' || c == '"') {
                // Space, line breaks, '<' and '"' end the IRI with an error rather than being
                // kept.
                throw theContext.error("Illegal character in an IRI: '" + new String(Character.toChars(c)) + "'");
            }
            aBuilder.appendCodePoint(c);
            if (c == '\\') {
                c = theContext.readCodePoint();
                if (c != 'u' && c != 'U') {
                    throw theContext.error("IRI includes string escapes: '\\" + (c == -1 ? "" : new String(Character.toChars(c))) + "'");
                }
                aBuilder.appendCodePoint(c);
            }
            c = theContext.readCodePoint();
        }
        try {
            // Escapes are decoded before resolution, so an escaped character counts as ordinary
            // IRI text when deciding whether the IRI is absolute.
            return resolve(theContext, TurtleUtil.decodeString(aBuilder.toString()));
        }
        catch (IllegalArgumentException e) {
            throw theContext.error(e.getMessage());
        }
    }

    private IRI resolve(final IOParserContext theContext, final String theIRI) {
        try {
            final URI aURI = new URI(theIRI);
            // An absolute IRI, or any IRI when no base was set, is kept as written; with no base a
            // relative IRI such as <foo> stays relative.
            if (aURI.isAbsolute() || theContext.mBaseIRI == null) {
                return Values.iri(theIRI);
            }
            // "<>" stands for the base itself.
            if (theIRI.isEmpty()) {
                return Values.iri(theContext.mBaseIRI);
            }
            // A fragment replaces the base's fragment by string surgery: base doc#x with #y gives
            // doc#y, and base doc with #y gives doc#y.
            if (theIRI.startsWith("#")) {
                final String aBase = theContext.mBaseIRI;
                final int aHash = aBase.indexOf('#');
                return Values.iri((aHash < 0 ? aBase : aBase.substring(0, aHash)) + theIRI);
            }
            // Other relative forms use java.net.URI.resolve: ../c against a base whose path ends
            // in a/b/ gives a path ending in a/c.
            return Values.iri(new URI(theContext.mBaseIRI).resolve(aURI).toString());
        }
        catch (URISyntaxException e) {
            // not a URI that java.net.URI accepts: taken as it is
            return Values.iri(theIRI);
        }
    }

    /**
     * Parses a prefixed name {@code prefix:local} (or the booleans {@code true} and {@code false}).
     */
    protected Value parsePrefixedName(@Nonnull final IOParserContext theContext) throws IOException {
        final StringBuilder aPrefix = new StringBuilder();
        int c = theContext.readCodePoint();
        while (c != ':') {
            // A '.' stays in the prefix only if a name character, another '.' or ':' follows it;
            // otherwise the word ends without a ':'.
            if (c == -1 || !(TurtleUtil.isNameChar(c) || (c == '.' && dotContinuesPrefix(theContext)))) {
                theContext.unread(c);
                final String aWord = aPrefix.toString();
                // A bare word without ':' is accepted only as true or false, as an xsd:boolean
                // literal; any other word, such as foo, fails.
                if (aWord.equals("true") || aWord.equals("false")) {
                    return Values.literal(aWord, XSD.BOOLEAN);
                }
                throw theContext.error("Expected ':' in the prefixed name '" + aWord + "'");
            }
            aPrefix.appendCodePoint(c);
            c = theContext.readCodePoint();
        }

        // The prefix must be in the context's namespaces, from an earlier directive in the
        // document or from before parsing began; an unknown prefix is an error.
        final String aNamespace = theContext.mNamespaces.iri(aPrefix.toString())
                                                        .orElseThrow(() -> theContext.error("Namespace prefix '" + aPrefix + "' used but not defined"));
        final int aNext = theContext.peekCodePoint();
        // The local part may be empty: "ex:" alone is the namespace IRI itself.
        final String aLocalName = (aNext != -1 && (TurtleUtil.isLocalNameStartChar(aNext) || aNext == '\\' || aNext == '%'))
                                  ? parseName(theContext, true)
                                  : "";
        try {
            // The IRI is the plain concatenation of namespace and local name, with no resolution
            // against the base.
            return Values.iri(aNamespace + aLocalName);
        }
        catch (IllegalArgumentException e) {
            throw theContext.error(e.getMessage());
        }
    }

    private static boolean dotContinuesPrefix(final IOParserContext theContext) throws IOException {
        final int aNext = theContext.peekCodePoint();
        // Keeps the dot in the prefix only when the name continues after it.
        return aNext != -1 && (TurtleUtil.isNameChar(aNext) || aNext == '.' || aNext == ':');
    }

    /**
     * Parses the local part of a prefixed name, or a blank node label; a '.' is kept only if a name
     * character follows it.
     */
    private String parseName(final IOParserContext theContext, final boolean theLocalName) throws IOException {
        final StringBuilder aName = new StringBuilder();
        int c = theContext.readCodePoint();
        // The first character must fit the start rule: any name character for a blank node label,
        // the local-name start set or an escape for a local name.
        if (c == -1 || !(theLocalName ? (TurtleUtil.isLocalNameStartChar(c) || c == '\\' || c == '%') : TurtleUtil.isNameChar(c))) {
            throw theContext.error("Illegal start of a name: '" + (c == -1 ? "EOF" : new String(Character.toChars(c))) + "'");
        }
        while (true) {
            // A backslash followed by an allowed character keeps only that character: ex:a\-b
            // gives the local name a-b.
            if (theLocalName && c == '\\') {
                final int aEscaped = theContext.readCodePoint();
                if (!TurtleUtil.isLocalEscapedChar(aEscaped)) {
                    throw theContext.error("Illegal escape in a local name: '\\" + (aEscaped == -1 ? "" : new String(Character.toChars(aEscaped))) + "'");
                }
                aName.appendCodePoint(aEscaped);
            }
            else if (theLocalName && c == '%') {
                // A percent encoding needs two hex digits and is kept encoded: ex:a%20b gives
                // a%20b in the IRI.
                final int aHigh = theContext.readCodePoint();
                final int aLow = theContext.readCodePoint();
                if (Character.digit(aHigh, 16) < 0 || Character.digit(aLow, 16) < 0) {
                    throw theContext.error("Illegal percent encoding in a local name");
                }
                aName.append('%').appendCodePoint(aHigh).appendCodePoint(aLow);
            }
            else {
                aName.appendCodePoint(c);
            }

            c = theContext.readCodePoint();
            // A '.' ends the name unless more name follows: in ex:a.b it is kept, while in "ex:a
            // ." or at the end of a block it is pushed back as the terminator.
            if (c == '.') {
                final int aNext = theContext.peekCodePoint();
                if (aNext == -1 || !(TurtleUtil.isNameChar(aNext) || aNext == '.' || aNext == ':' || aNext == '\\' || aNext == '%')) {
                    theContext.unread(c);
                    return aName.toString();
                }
            }
            else if (c == -1 || !(theLocalName ? (TurtleUtil.isLocalNameChar(c) || c == '\\' || c == '%') : TurtleUtil.isNameChar(c))) {
                // The first character that cannot continue the name is pushed back for the caller.
                theContext.unread(c);
                return aName.toString();
            }
        }
    }

    /**
     * Parses a quoted literal (short or long, with single or double quotes) with its language or datatype.
     */
    protected Value parseLiteral(@Nonnull final IOParserContext theContext) throws IOException {
        final int aQuote = theContext.readCodePoint();
        final StringBuilder aLabel = new StringBuilder();
        boolean isLong = false;

        int c = theContext.readCodePoint();
        // Two equal quotes at the start are either an empty short string or, with a third, the
        // opening of a long literal.
        if (c == aQuote) {
            // Peeking keeps a following character unread when the string is just empty.
            if (theContext.peekCodePoint() == aQuote) {
                theContext.readCodePoint();
                isLong = true;
            }
            else {
                // empty string
                theContext.unread(c);
            }
        }
        else {
            theContext.unread(c);
        }

        // The body loop is skipped only for the empty short string, whose closing quote is still
        // unread.
        if (!(c == aQuote && !isLong)) {
            while (true) {
                c = theContext.readCodePoint();
                if (c == -1) {
                    throw theContext.error("Unexpected end of file in a literal");
                }
                else if (c == '\\') {
                    // A backslash and the character after it are both kept raw for decodeString,
                    // which also stops an escaped quote from closing the literal.
                    aLabel.appendCodePoint(c);
                    c = theContext.readCodePoint();
                    if (c == -1) {
                        throw theContext.error("Unexpected end of file in a literal");
                    }
                    aLabel.appendCodePoint(c);
                }
                else if (c == aQuote) {
                    if (!isLong) {
                        break;
                    }
                    // In a long literal one or two quotes are text; only three in a row close it.
                    final int c2 = theContext.readCodePoint();
                    if (c2 == aQuote) {
                        final int c3 = theContext.readCodePoint();
                        if (c3 == aQuote) {
                            // more quotes right before the end are part of the label
                            while (theContext.peekCodePoint() == aQuote) {
                                // Quotes after the closing three belong to the label: """a""""
                                // gives the label a followed by one quote.
                                aLabel.appendCodePoint(theContext.readCodePoint());
                            }
                            break;
                        }
                        // Pushback is last in, first out, so c3 goes back before c2 and both are
                        // read again in their original order.
                        theContext.unread(c3);
                    }
                    theContext.unread(c2);
                    // The first quote becomes text; the pushed-back ones are looked at again on
                    // the next turns.
                    aLabel.appendCodePoint(c);
                }
                else if (!isLong && (c == '\n' || c == '\r')) {
                    // Short literals cannot span lines.
                    throw theContext.error("Illegal line break in a literal");
                }
                else if (c == '\n') {
                    // Line breaks in long literals still advance the line counter that error
                    // messages report.
                    theContext.mLineNumber++;
                    aLabel.appendCodePoint(c);
                }
                else {
                    aLabel.appendCodePoint(c);
                }
            }
        }
        else {
            // consume the closing quote of the empty string
            theContext.readCodePoint();
        }

        final String aValue;
        try {
            // Escapes collected above are expanded only now, once the whole label is known.
            aValue = TurtleUtil.decodeString(aLabel.toString());
        }
        catch (IllegalArgumentException e) {
            throw theContext.error(e.getMessage());
        }

        c = theContext.readCodePoint();
        // The language tag runs over letters, digits and '-' with no further check here;
        // createLiteral receives it as read.
        if (c == '@') {
            final StringBuilder aLang = new StringBuilder();
            c = theContext.readCodePoint();
            while (c != -1 && (Character.isLetterOrDigit(c) || c == '-')) {
                aLang.appendCodePoint(c);
                c = theContext.readCodePoint();
            }
            theContext.unread(c);
            if (aLang.length() == 0) {
                throw theContext.error("Expected a language tag after '@'");
            }
            return theContext.createLiteral(aValue, aLang.toString(), null);
        }
        else if (c == '^') {
            // "^^" needs the second caret directly after the first.
            theContext.verifyCharacterOrFail("^");
            // The datatype is an IRI or a prefixed name; a bare true or false comes back from
            // parsePrefixedName as a literal and is rejected below.
            final Value aDatatype = theContext.peekCodePoint() == '<' ? parseIRI(theContext) : parsePrefixedName(theContext);
            if (!(aDatatype instanceof IRI)) {
                throw theContext.error("Illegal datatype: " + aDatatype);
            }
            return theContext.createLiteral(aValue, null, (IRI) aDatatype);
        }
        theContext.unread(c);
        // No suffix: a literal with neither language nor datatype; the character read is pushed
        // back.
        return theContext.createLiteral(aValue, null, null);
    }

    /**
     * Parses an integer, decimal or double.
     */
    protected Value parseNumber(@Nonnull final IOParserContext theContext) throws IOException {
        final StringBuilder aNumber = new StringBuilder();
        // Starts as integer and is upgraded to decimal on a '.' followed by a digit, or to double
        // on an exponent.
        IRI aDatatype = XSD.INTEGER;

        int c = theContext.readCodePoint();
        if (c == '+' || c == '-') {
            aNumber.appendCodePoint(c);
            c = theContext.readCodePoint();
        }
        while (c >= '0' && c <= '9') {
            aNumber.appendCodePoint(c);
            c = theContext.readCodePoint();
        }
        // A '.' with no digit or exponent after it is left alone, so in "ex:p 5." the value is 5
        // and the '.' ends the statement.
        if (c == '.') {
            final int aNext = theContext.peekCodePoint();
            if (aNext >= '0' && aNext <= '9') {
                aDatatype = XSD.DECIMAL;
                aNumber.appendCodePoint(c);
                c = theContext.readCodePoint();
                while (c >= '0' && c <= '9') {
                    aNumber.appendCodePoint(c);
                    c = theContext.readCodePoint();
                }
            }
            else if (aNext == 'e' || aNext == 'E') {
                // "5.e3" keeps the dot and goes on to the exponent, becoming a double.
                aNumber.appendCodePoint(c);
                c = theContext.readCodePoint();
            }
        }
        if (c == 'e' || c == 'E') {
            aDatatype = XSD.DOUBLE;
            aNumber.appendCodePoint(c);
            c = theContext.readCodePoint();
            if (c == '+' || c == '-') {
                aNumber.appendCodePoint(c);
                c = theContext.readCodePoint();
            }
            // An exponent needs at least one digit: 1e and 1e+ fail.
            if (!(c >= '0' && c <= '9')) {
                throw theContext.error("Expected a digit in the exponent of a number");
            }
            while (c >= '0' && c <= '9') {
                aNumber.appendCodePoint(c);
                c = theContext.readCodePoint();
            }
        }
        theContext.unread(c);

        final String aLabel = aNumber.toString();
        // Nothing but a sign, or nothing at all as for a lone '.', is not a number.
        if (aLabel.isEmpty() || aLabel.equals("+") || aLabel.equals("-")) {
            throw theContext.error("Illegal number: '" + aLabel + "'");
        }
        // The lexical form is passed unchanged: +01 stays +01 typed xsd:integer.
        return theContext.createLiteral(aLabel, null, aDatatype);
    }

    /**
     * Skips white space and comments.
     *
     * @return the next character (not consumed), or -1 at the end of the input
     */
    protected int skipWSC(@Nonnull final IOParserContext theContext) throws IOException {
        int c = theContext.readCodePoint();
        while (TurtleUtil.isWhitespace(c) || c == '#') {
            if (c == '#') {
                // Skips to the end of the comment line; the line break is then read by this loop
                // and counted.
                processComment(theContext);
            }
            else if (c == '\n') {
                // Only '\n' advances the line count; a '\r' is skipped without counting.
                theContext.mLineNumber++;
            }
            c = theContext.readCodePoint();
        }
        // The first significant character is pushed back; callers branch on the return value
        // without reading it.
        theContext.unread(c);
        return c;
    }

    /**
     * Skips the rest of a comment, whose '#' was read; the line break that ends it is left to read.
     */
    protected void processComment(@Nonnull final IOParserContext theContext) throws IOException {
        int c = theContext.readCodePoint();
        while (c != -1 && c != '\n' && c != '\r') {
            c = theContext.readCodePoint();
        }
        // Pushed back so skipWSC reads the line break as white space and counts it.
        theContext.unread(c);
    }
}
