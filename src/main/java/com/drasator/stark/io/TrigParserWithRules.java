/*
 * Extends the TriG parser so a document can also hold rules written as IF and THEN blocks, either
 * after a rule keyword with an ID or without an ID. parseDirective recognises both forms.
 * parseRule then has parseBlock and parseKeyword copy the raw text of both blocks into the
 * context's builder and hands that text to the SPARQL if-then parser. The parsed rule is resolved
 * against the base IRI and namespaces in effect at that point, rendered back to text and reported
 * as two statements about the rule resource. Any other directive goes to TrigParser unchanged.
 */
package com.drasator.stark.io;

import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.rdf.query.parser.sparql.ASTSPARQLRenderer;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.trig.TrigParser;
import com.drasator.stark.io.turtle.TurtleParserContext;
import com.drasator.stark.vocabs.RDF;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * TRiG parser with rules support.  Without rule support, it behaves identically to {@link TrigParser}
 */
public class TrigParserWithRules extends TrigParser {
    /**
     * Limit in chars on the collected text of the IF and THEN blocks together, keywords included,
     * because both blocks share one builder.
     */
    private final static int MAX_RULE_LENGTH = 1024;


    @Override
    protected boolean parseDirective(TurtleParserContext theContext, String directive) throws IOException {
        // Directives without a leading @ are always matched ignoring case; @ forms are matched
        // that way only when the context allows case-insensitive directives.
        boolean turtleDirective = directive.startsWith("@");
        boolean ignoreCase = !turtleDirective || theContext.caseInsensitiveDirectives;

        // sequence following @ or ""
        int matchOffset = turtleDirective ? 1 : 0;

        // Only a bare rule keyword, in any case, starts a named rule, and the ID is read as an RDF
        // value before the blocks.
        if (directive.equalsIgnoreCase("rule")) {
            skipWSC(theContext);
            Resource ruleID = parseRuleID(theContext);
            skipWSC(theContext);
            parseRule(theContext, ruleID);
            return true;
        } else if (directive.regionMatches(ignoreCase, matchOffset, "if ", 0, 2) &&
                   (directive.length() == 2 || directive.charAt(2) == '{')) {
            // this is an anonymous rule.
            theContext.unread(directive);
            // The directive text is pushed back so parseBlock reads the IF keyword again. For
            // example, a bare IF gives a rule whose ID is a fresh blank node.
            parseRule(theContext, Values.bnode());
            return true;
        }
        else {
            return super.parseDirective(theContext, directive);
        }
    }

    protected Resource parseRuleID(IOParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
        // Anything that is not a Resource, such as a literal, is rejected, because the ID becomes
        // the subject of the emitted statements.
        Value ruleID = parseValue(theContext);
        if (!(ruleID instanceof Resource)) {
            throw theContext.error("Illegal rule ID: " + ruleID);
        }
        else {
            return (Resource) ruleID;
        }
    }

    protected void parseRule(IOParserContext theContext, Resource ruleID) throws IOException, InvalidRDF, RDFHandlerException {
        // Both blocks go into one builder, giving text such as IF{...}THEN{...}. Whitespace
        // between a keyword and its brace, and between the two blocks, is skipped rather than
        // copied.
        StringBuilder sb = theContext.resetSB();
        parseBlock(theContext, sb, "IF");
        skipWSC(theContext);
        parseBlock(theContext, sb, "THEN");

        String ruleStr;
        try {
            ruleStr = sb.toString();
            // Parser errors are turned into context errors that carry the parser's message, so a
            // rule that fails to parse emits no statements.
            ASTIfThenQueryContainer qc = SyntaxTreeBuilder.parseIfThenQuery(ruleStr);
            StringEscapesProcessor.process(qc);
            // Base and prefixes are taken from the parser state at this moment, so declarations
            // that come after the rule don't affect it.
            BaseDeclProcessor.process(qc, theContext.mBaseIRI.toString());
            PrefixDeclProcessor.process(qc, toMap(theContext.mNamespaces));
            // The rendered text replaces the collected text, so the content literal holds the
            // processed rule, not the source as written.
            ruleStr = new ASTSPARQLRenderer().render(qc);
            theContext.handle(Values.statement(ruleID, RDF.TYPE, RuleVocab.SPARQLRule));
            theContext.handle(Values.statement(ruleID, RuleVocab.content, Values.literal(ruleStr)));

        }
        catch (ParseException | TokenMgrError | VisitorException e) {
            throw theContext.error(e.getMessage());
        }

    }

    /**
     * Converts the namespaces into a map from prefix to namespace IRI string.
     */
    private Map<String, String> toMap(NamespacesImpl theNamespaces) {
        // If a prefix appears twice, the IRI that forEach visits last wins.
        Map<String, String> aMap = new HashMap<>();
        theNamespaces.forEach(ns -> aMap.put(ns.prefix(), ns.iri()));
        return aMap;
    }

    protected void parseBlock(IOParserContext theContext, StringBuilder sb, String blockName) throws IOException, InvalidRDF {
        parseKeyword(theContext, sb, blockName);
        skipWSC(theContext);
        parseKeyword(theContext, sb, "{");
        // Nesting depth, starting at one for the brace just read. closingChar holds the quote code
        // point while inside a string and -1 outside one. longString marks a tripled quote.
        // maybeInIri records that code point 60 was seen and nothing has ended it since.
        int curlyBracketCount = 1;
        int closingChar = -1;
        boolean longString = false;
        boolean maybeInIri = false;
        int c;
        while (curlyBracketCount > 0) {
            c = theContext.readCodePoint();
            if (c == -1) {
                // Running out of input before the depth returns to zero means the block was never
                // closed.
                throw theContext.error("Missing '" + '}' + "' for " + blockName);
            }

            // Outside strings and possible IRIs, code point 35 goes to processComment and is not
            // copied; inside them it is kept as text.
            if (closingChar == -1 && (!maybeInIri && (c == 35))) {
                processComment(theContext);
                continue;
            }

            sb.append((char) c);
            // Checked after each append, so text of exactly MAX_RULE_LENGTH chars passes and one
            // char more fails.
            if (sb.length() > MAX_RULE_LENGTH) {
                throw theContext.error("Rule length exceeds " + MAX_RULE_LENGTH);
            }
            else if (c == 10) {
                // Counting lines keeps error positions correct for rules that span lines, and the
                // IRI guess is dropped at the end of each line.
                ++theContext.mLineNumber;
                maybeInIri = false;
                continue;
            }
            int c2, c3;
            if (closingChar != -1) {
                // In a double-quoted or single-quoted string
                if (c == '\\') {
                    // Read escaped char
                    c = theContext.readCodePoint();
                    // The escaped code point is copied without being checked, so an escaped quote
                    // doesn't close the string.
                    if (c == -1) {
                        throw new EOFException();
                    }
                    sb.append((char) c);
                }
                else if (c == closingChar) {
                    if (longString) {
                        c2 = theContext.readCodePoint();
                        c3 = theContext.readCodePoint();
                        // A tripled quote closes only when all three match. Otherwise the two
                        // look-ahead code points are pushed back, last one first, and the string
                        // stays open.
                        if (c == c2 && c == c3) {
                            sb.append((char) c);
                            sb.append((char) c);
                        }
                        else {
                            theContext.unread(c3);
                            theContext.unread(c2);
                            continue;
                        }
                    }
                    closingChar = -1;
                    longString = false;
                }
            }
            else if (c == 60) {
                maybeInIri = true;
            }
            else if (c == 34 || c == 39) {
                // Two code points of look-ahead decide between a single and a tripled quote. With
                // two quotes followed by x, the second quote and x are pushed back, and the second
                // quote then closes an empty string.
                closingChar = c;
                c2 = theContext.readCodePoint();
                c3 = theContext.readCodePoint();
                if (c == c2 && c == c3) {
                    longString = true;
                    sb.append((char) c2);
                    sb.append((char) c3);
                }
                else {
                    theContext.unread(c3);
                    theContext.unread(c2);
                }
            }
            else if (c == '{') {
                // Braces change the depth only outside strings; braces inside quoted text are
                // plain text.
                ++curlyBracketCount;
                maybeInIri = false;
            }
            else if (c == 125) {
                --curlyBracketCount;
                maybeInIri = false;
            }
            else if (c == '\\') {
                // Read escaped char
                c = theContext.readCodePoint();
                // Outside strings, a backslash also copies the next code point unchecked, so that
                // code point can't open a string or change the depth.
                if (c == -1) {
                    throw new EOFException();
                }
                else {
                    sb.append((char) c);
                    maybeInIri = false;
                }
            }
            // The listed code points, and any at or below 20, end a possible IRI, so a later code
            // point 35 is treated as a comment again.
            if (c > 20) {
                switch(c) {
                    case 32:
                    case 34:
                    case 62:
                    case 94:
                    case 96:
                    case 124:
                        maybeInIri = false;
                }
            } else {
                maybeInIri = false;
            }
        }
    }

    protected void parseKeyword(IOParserContext theContext, StringBuilder sb, String expected) throws IOException, InvalidRDF, RDFHandlerException {
        // Compares the upper case of each code point read with expected, so callers must pass the
        // keyword in upper case. The text is stored as it was read, so if is kept as if.
        int n = expected.length();

        for (int i = 0; i < n; ++i) {
            int c = theContext.readCodePoint();
            if (Character.toUpperCase(c) != expected.charAt(i)) {
                // The message shows the part of expected matched so far plus the code point that
                // failed.
                throw theContext.error("Expecting '" + expected + "' but found '" + expected.substring(0, i) + (char) c + "'");
            }
            sb.append((char)c);
        }
    }

}
