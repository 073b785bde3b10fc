/*
 * Reads inference rules stored as literal text in schema graphs and turns them into parsed Rule
 * objects for a knowledge base. There are two routes. One scans the quad index directly for
 * rule-content quads. The other runs select queries through a query factory, once for
 * SPARQL-syntax rules and once for SWRL rules read with the Manchester parser. Both routes pass
 * each text through parseRule, which logs a warning and yields null instead of throwing. Every
 * result is appended to one list, and failures are logged while the rules gathered so far are
 * still returned.
 */
package com.selrobex.drasator.reasoning.rule;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.PropertyAssertion;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Utility for extracting rules.
 *
 */
public final class RuleExtractor {

	private static final Logger LOGGER = LoggerFactory.getLogger(RuleExtractor.class);

	/**
	 * Selects the content literal of each resource typed as a SPARQL rule; the prefix namespace is
	 * filled in by String.format.
	 */
	private static final String SPARQL_QUERY = String.format("""
			prefix rule: <%s>
			select ?y where { ?x a rule:SPARQLRule ; rule:content ?y }""",
		"tag:drasator:api:rule:");

	private static final String MANCHESTER_QUERY = String.format("""
			prefix rule: <%s>
			select ?y where { ?x a rule:SWRLRule ; rule:content ?y }""",
		"tag:drasator:api:rule:");

	/**
	 * Throwing here stops any instantiation, including reflective, so the class is only used
	 * through its static methods.
	 */
	private RuleExtractor() {
		throw new AssertionError();
	}

    /**
     * Reads rule texts straight from the index instead of through the query engine. Every content
     * quad in the given contexts is parsed with the SPARQL-syntax parser, whatever the subject's
     * declared rule type.
     */
    public static List<Rule> extractSPARQLRules(IndexReader theReader,
                                                Iterable<Namespace> theNamespaces,
                                                KnowledgeBase theKB,
                                                long[] theSchemaGraphs) throws DrasatorException {
        final List<Rule> aRules = Lists.newArrayList();
        final SPARQLRuleSyntaxParser aParser = new SPARQLRuleSyntaxParser(theNamespaces, theKB);
        MappingDictionary aDict = theReader.getMappings();
        // The content property's dictionary id is the only fixed term in the lookup, so subject
        // and object are passed as 0L and the contexts limit the search to the schema graphs.
        final long contentProp = aDict.getID(RuleVocab.content);

        // The dummy cancel check means this scan cannot be cancelled.
        try (CloseableIterator<Quad> aRuleQuads = Indexes.find(CancelCheck.DUMMY,
                                                               theReader,
                                                               0L,
                                                               contentProp,
                                                               0L,
                                                               QuadContexts.of(theSchemaGraphs))) {
            while (aRuleQuads.hasNext()) {
                // The quad's object id is mapped back through the dictionary and cast to a literal
                // whose label is the rule text.
                final String aRuleStr = ((Literal) aDict.getValue(aRuleQuads.next().getZ())).label();
                Rule aRule = parseRule(aParser, aRuleStr);
                if (aRule != null) {
                    aRules.add(aRule);
                }
            }
            // Returning inside try-with-resources closes the iterator only after the whole list is
            // built.
            return aRules;
        }
    }

	/**
	 * SPARQL-syntax rules are extracted first and SWRL rules second, both into the same list, so
	 * the result keeps that order.
	 */
	public static List<Rule> extractRules(IndexConnection theConnection,
	                                      Iterable<Namespace> theNamespaces,
	                                      KnowledgeBase theKB,
                                          Collection<IRI> theSchemaGraphs) throws DrasatorException {
		final List<Rule> ruleList = Lists.newArrayList();
		final ConnectableIndexConnection aConn = ConnectableIndex.of(theConnection);
        // The no-op monitor means query execution is not tracked.
        QueryFactory queryFactory = new DefaultQueryFactory(aConn, ExecutionMonitor::noop);
        try {
			extractRules(queryFactory, SPARQL_QUERY, new SPARQLRuleSyntaxParser(theNamespaces, theKB), ruleList, theSchemaGraphs);
			extractRules(queryFactory, MANCHESTER_QUERY, new ManchesterRuleSyntaxParser(theKB), ruleList, theSchemaGraphs);
		}
		catch (Exception e) {
            LOGGER.warn("Error processing rules", e);
        }
		return ruleList;
	}

	private static void extractRules(QueryFactory theFactory,
	                                 String theParsedQuery,
	                                 RuleSyntaxParser theParser,
	                                 List<Rule> theRuleList,
                                     Collection<IRI> theSchemaGraphs) {
		try {
            // The query text is parsed against the base IRI tag:drasator:api:.
            Query<SelectQueryResult> aExecQuery = theFactory.createQuery(theParsedQuery, "tag:drasator:api:");
            aExecQuery.dataset(toDataset(theSchemaGraphs));
            try (SelectQueryResult aResult = aExecQuery.execute()) {
    			while (aResult.hasNext()) {
	    			// If ?y is unbound, get() throws. The outer catch then logs it and the
	    			// remaining results of this query are not read.
	    			final String aRuleStr = aResult.next().value("y").map(Value::lex).get();
                    try {
                        Rule aRule = parseRule(theParser, aRuleStr);
			        	if (aRule != null) {
				        	theRuleList.add(aRule);
				        }
    				}
				    catch (MalformedQuery e) {
                    	LOGGER.warn(String.format("Ignoring invalid rule:%n %s%nParse error was: %s", aRuleStr, e.getMessage()));
    					}
	    			catch (Exception e) {
		    			LOGGER.warn(String.format("Error parsing rule, ignoring it:\n %s", aRuleStr), e);
			    	}
    			}
            }
		}
		catch (Exception e) {
            LOGGER.warn("Error extracting rules", e);
        }
    }

    /**
     * Returns null when parsing fails or the rule is rejected by isValid, and callers add only
     * non-null rules.
     */
    private static Rule parseRule(RuleSyntaxParser theParser, String aRuleStr) {
        Rule aRule = null;
        try {
            aRule = theParser.parseRule(aRuleStr);
            if (aRule != null && !isValid(aRule)) {
    			LOGGER.warn("Ignoring invalid rule, variables cannot be used in the predicate position: {}", aRuleStr);
    			aRule = null;
		    }
        }
        catch (MalformedQuery e) {
            LOGGER.warn(String.format("Ignoring invalid rule:%n %s%nParse error was: %s", aRuleStr, e.getMessage()));
        }
        catch (Exception e) {
            LOGGER.warn(String.format("Error parsing rule, ignoring it:\n %s", aRuleStr), e);
        }
        return aRule;
    }

    /**
     * Checks head and body atoms together. For example, a body atom "?x ?p ?y" with a variable
     * property returns false and the rule is dropped.
     */
    private static boolean isValid(Rule aRule) {
		for (RuleAtom aAtom : Iterables.concat(aRule.getBody(), aRule.getHead())) {
			if (aAtom instanceof PropertyAssertion && ((PropertyAssertion) aAtom).getProperty().isVariable()) {
				return false;
			}
		}
		return true;
	}

    private static Dataset toDataset(Collection<IRI> theSchemaGraphs) {
        // Mutual containsAll compares the two as sets, ignoring order and duplicates. Only the
        // exact default-only set yields no explicit dataset, so the query runs against the default
        // graph.
        if (theSchemaGraphs.containsAll(ContextSets.DEFAULT_ONLY) &&
            ContextSets.DEFAULT_ONLY.containsAll(theSchemaGraphs)) {
            return Datasets.NO_DATASET;
        }
        else {
            return Datasets.of(theSchemaGraphs);
        }
    }
}
