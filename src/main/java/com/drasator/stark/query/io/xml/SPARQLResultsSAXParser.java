/*
 * Turns SAX element events from a select-results document into handler calls. Variable names and
 * links gathered from the head are reported when the results element starts. Each result element
 * gets a fresh BindingSets builder, which is built and handed over when the element ends. Every
 * term element becomes a Value that value() routes into the innermost open embedded triple, or
 * else into the binding currently named.
 */
package com.drasator.stark.query.io.xml;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.io.InvalidQueryResults;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.xml.sax.SAXException;

/**
 * Reads the results of a select query in the SPARQL XML format and reports them to a
 * {@link SelectQueryResultHandler}.
 */
public class SPARQLResultsSAXParser implements SimpleSAXParser.Listener, SPARQLXMLConstants {

    private final SelectQueryResultHandler mHandler;

    private final List<String> mVariables = new ArrayList<>();

    private final List<String> mLinks = new ArrayList<>();

    private BindingSets.Builder mBindings;

    private String mBindingName;

    /**
     * The terms of the embedded triples being read, innermost last.
     */
    private final Deque<List<Value>> mTriples = new ArrayDeque<>();

    /**
     * Guards endDocument, so handler.end() is called only after handler.start().
     */
    private boolean mStarted = false;

    public SPARQLResultsSAXParser(@Nonnull final SelectQueryResultHandler theHandler) {
        mHandler = theHandler;
    }

    @Override
    public void startDocument() {
        mHandler.start();
        mStarted = true;
    }

    @Override
    public void endDocument() {
        if (mStarted) {
            mHandler.end();
        }
    }

    @Override
    public void startTag(@Nonnull final String theName, @Nonnull final Map<String, String> theAttributes, @Nonnull final String theText) throws SAXException {
        switch (theName) {
            case VAR_TAG:
                final String aVar = theAttributes.get(VAR_NAME_ATT);
                if (aVar == null) {
                    throw error("variable element without a name");
                }
                mVariables.add(aVar);
                break;
            case LINK_TAG:
                if (theAttributes.containsKey(HREF_ATT)) {
                    mLinks.add(theAttributes.get(HREF_ATT));
                }
                break;
            case RESULT_SET_TAG:
                // The head is complete once results start, so the variables are reported first and
                // the links only if there were any. A document without a results element never
                // reports its variables.
                mHandler.variables(mVariables);
                if (!mLinks.isEmpty()) {
                    mHandler.links(mLinks);
                }
                break;
            case BOOLEAN_TAG:
                throw error("Found a boolean result where select results were expected");
            case RESULT_TAG:
                mBindings = BindingSets.builder();
                break;
            case BINDING_TAG:
                mBindingName = theAttributes.get(BINDING_NAME_ATT);
                // A binding must sit inside a result, because value() adds to mBindings, which is
                // null outside one.
                if (mBindingName == null || mBindings == null) {
                    throw error("binding element without a name or outside of a result");
                }
                break;
            case STATEMENT_TAG:
            case TRIPLE_TAG:
                // Each triple gets its own term list on the stack, so a triple nested in a triple
                // collects its terms separately.
                mTriples.push(new ArrayList<>());
                break;
            case URI_TAG:
                value(iri(theText));
                break;
            case BNODE_TAG:
                value(Values.bnode(theText));
                break;
            case LITERAL_TAG:
                // A language attribute wins over a datatype when both are present; a literal with
                // neither becomes a plain literal.
                if (theAttributes.containsKey(LITERAL_LANG_ATT)) {
                    value(Values.literal(theText, theAttributes.get(LITERAL_LANG_ATT)));
                }
                else if (theAttributes.containsKey(LITERAL_DATATYPE_ATT)) {
                    value(Values.literal(theText, iri(theAttributes.get(LITERAL_DATATYPE_ATT))));
                }
                else {
                    value(Values.literal(theText));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void endTag(@Nonnull final String theName) throws SAXException {
        switch (theName) {
            case RESULT_TAG:
                mHandler.handle(mBindings.build());
                mBindings = null;
                break;
            case BINDING_TAG:
                // Clearing the name makes a term element found between bindings fail in value()
                // instead of landing in the previous binding.
                mBindingName = null;
                break;
            case STATEMENT_TAG:
            case TRIPLE_TAG:
                final List<Value> aTerms = mTriples.pop();
                // Needs a resource subject, an IRI predicate and an object. A fourth term is used
                // as the graph only if it is a resource; any further terms are ignored.
                if (aTerms.size() < 3 || !(aTerms.get(0) instanceof Resource) || !(aTerms.get(1) instanceof IRI)) {
                    throw error("Malformed embedded triple");
                }
                // The finished statement goes through value() again, so it lands in the enclosing
                // triple or, with none open, becomes the value of the current binding.
                value(Values.statement((Resource) aTerms.get(0), (IRI) aTerms.get(1), aTerms.get(2),
                                       aTerms.size() > 3 && aTerms.get(3) instanceof Resource ? (Resource) aTerms.get(3) : null));
                break;
            default:
                break;
        }
    }

    private void value(final Value theValue) throws SAXException {
        // Triples are checked before the binding, so terms inside a triple never go straight into
        // the binding.
        if (!mTriples.isEmpty()) {
            mTriples.peek().add(theValue);
        }
        else if (mBindingName != null) {
            mBindings.add(mBindingName, theValue);
        }
        else {
            throw error("Value outside of a binding: " + theValue);
        }
    }

    private IRI iri(final String theIRI) throws SAXException {
        try {
            return Values.iri(theIRI);
        }
        catch (IllegalArgumentException e) {
            // Bad IRI text, in a uri element or in a datatype attribute, becomes
            // InvalidQueryResults instead of an IllegalArgumentException escaping the parser.
            throw error(e.getMessage());
        }
    }

    private static SAXException error(final String theMessage) {
        return new SAXException(new InvalidQueryResults(theMessage));
    }
}
