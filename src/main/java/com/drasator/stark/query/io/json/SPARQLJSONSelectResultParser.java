/*
 * Streams a SPARQL JSON select-results document with Jackson and turns it into handler events:
 * start, variables, links, one handle per binding set, then end. parse walks the top-level fields
 * "head" and "results" in whatever order they appear. When bindings arrive before the "vars"
 * array, they are buffered and replayed once the variables are known. Boolean results, unknown
 * fields and wrongly shaped tokens raise InvalidQueryResults with the parser's line and column,
 * and Jackson parse errors are converted the same way. All parsing state is local to one parse
 * call, and only the JSON factory is shared.
 */
package com.drasator.stark.query.io.json;

import com.selrobex.common.base.Options;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.io.InvalidQueryResults;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.SelectQueryResultParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * SPARQLJSONSelectResultParser is a Result parser that parses SPARQL JSON select results and passes
 * them to a handler.
 *
 */
public final class SPARQLJSONSelectResultParser implements SelectQueryResultParser, SPARQLJSONConstants {
	/**
	 * Built once and shared by every parse call, and field names are neither interned nor
	 * canonicalized.
	 */
	private static final JsonFactory JSON_FACTORY = JsonFactory.builder()
	                                                           .disable(JsonFactory.Feature.INTERN_FIELD_NAMES)
	                                                           .disable(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES)
	                                                           .disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
	                                                           .build();

	@Nonnull
	@Override
	public QueryResultFormat format() {
		return QueryResultFormats.JSON;
	}

	@Override
	public void parse(@Nonnull final InputStream theStream, @Nonnull final SelectQueryResultHandler theHandler, @Nonnull final Options theOptions) throws IOException {
		try {
			JsonParser jp = JSON_FACTORY.createParser(theStream);

			// An empty stream or a top-level array fails here, before the handler has seen any
			// event.
			if (jp.nextToken() != JsonToken.START_OBJECT) {
				throw new InvalidQueryResults("Expected SPARQL Results JSON document to start with an Object", jp.currentLocation().getLineNr(), jp.currentLocation().getColumnNr());
			}

			// each iteration is a new object literal in JSON, and a new Handler event
			// 'bindings' are an object literal under "results"
			List<String> varsList = new ArrayList<String>();
			// Holds binding sets read before "vars" appears, so the handler never receives a row
			// ahead of its variable list.
			List<BindingSet> bindings = new ArrayList<BindingSet>();
			boolean varsFound = false;
			// start is signalled before any field is read, but end is signalled only if the whole
			// document parses without an exception.
			theHandler.start();

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String baseStr = jp.currentName();

				// base object can be "head", "results" or "boolean" field
				// we only parse tuple results
				if (baseStr.equals("head")) {
					// if encountered, should come before results
					// links may be an empty set
					if (jp.nextToken() != JsonToken.START_OBJECT) {
						// "head" must be an object, and an empty object is accepted, in which case
						// no variables event is sent.
						throw new InvalidQueryResults("Did not find object under " + baseStr + " field", jp.currentLocation().getLineNr(), jp.currentLocation().getColumnNr());
					}

					while (jp.nextToken() != JsonToken.END_OBJECT) {
						// vars must be called vars in JSON
						String headStr = jp.currentName();

						if (headStr.equals("vars")) {
							// next token is an array
							if (jp.nextToken() != JsonToken.START_ARRAY) {
								throw new InvalidQueryResults("Expected variable labels to be an array", jp.currentLocation().getLineNr(), jp.currentLocation().getColumnNr());
							}

							while (jp.nextToken() != JsonToken.END_ARRAY) {
								// Each array element is taken as text, in document order, to
								// become the variable list.
								varsList.add(jp.getText());
							}

							theHandler.variables(varsList);
							varsFound = true;

							// For example, if "results" comes first with two rows, both are
							// buffered, and here the handler gets variables and then the two rows
							// in their original order. Clearing the buffer keeps them from being
							// replayed.
							if (!bindings.isEmpty()) {
								Iterator<BindingSet> bindingsIter = bindings.iterator();
								BindingSet nextBinding;

								while (bindingsIter.hasNext()) {
									nextBinding = bindingsIter.next();
									theHandler.handle(nextBinding);
								}

								bindings.clear();
							}

							// Skips the "link" check below, which would otherwise reject "vars" as
							// an unexpected head field.
							continue;
						}

						if (headStr.equals("link")) {
							// links is an array of string
							List<String> linksList = new ArrayList<>();

							if (jp.nextToken() != JsonToken.START_ARRAY) {
								throw new InvalidQueryResults("Expected links to be an array", jp.currentLocation().getLineNr(), jp.currentLocation().getColumnNr());
							}

							while (jp.nextToken() != JsonToken.END_ARRAY) {
								linksList.add(jp.getText());
							}

							// Links are collected as strings and passed on as they are, without
							// any checks.
							theHandler.links(linksList);
						}
						else {
							// Only "vars" and "link" are allowed inside "head".
							throw new InvalidQueryResults("Found unexpected object in head field: " + headStr, jp.currentLocation().getLineNr(),
							                              jp.currentLocation().getColumnNr());
						}
					}

					continue;
				}

				if (baseStr.equals("results")) {
					// must be called "results" in JSON
					if (jp.nextToken() != JsonToken.START_OBJECT) {
						throw new InvalidQueryResults("Found unexpected token in results object: " + jp.currentName(), jp.currentLocation().getLineNr(),
						                              jp.currentLocation().getColumnNr());
					}

					while (jp.nextToken() != JsonToken.END_OBJECT) {
						// Only "bindings", "distinct" and "ordered" are accepted inside "results",
						// and any other name is rejected below.
						if (jp.currentName().equals("bindings")) {
							if (jp.nextToken() != JsonToken.START_ARRAY) {
								throw new InvalidQueryResults("Found unexpected token in bindings object", jp.currentLocation().getLineNr(), jp.currentLocation().getColumnNr());
							}
							// each binding is an object
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								BindingSets.Builder nextBindingSet = BindingSets.builder();

								// Each element of the bindings array must itself be an object,
								// which stands for one row.
								if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
									throw new InvalidQueryResults("Did not find object in bindings array: " + jp.currentName(), jp.currentLocation().getLineNr(),
									                              jp.currentLocation().getColumnNr());
								}
								// within this, field names should be binding name, each mapping to
								// an object
								while (jp.nextToken() != JsonToken.END_OBJECT) {

									// Inside a row, each field name is a variable name whose value
									// is a term object.
									if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
										throw new InvalidQueryResults("Did not find binding name", jp.currentLocation().getLineNr(), jp.currentLocation().getColumnNr());
									}

									String bindingStr = jp.currentName();
									String lang = null;
									String type = null;
									String datatype = null;
									String value = null;

									if (jp.nextToken() != JsonToken.START_OBJECT) {
										throw new InvalidQueryResults("Did not find object for binding value", jp.currentLocation().getLineNr(), jp.currentLocation().getColumnNr());
									}
									// within this object, find three (or four for xml:lang) fields with names as
									// specified
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
											throw new InvalidQueryResults("Did not find value attribute under " + bindingStr + " field", jp.currentLocation().getLineNr(),
											                              jp.currentLocation().getColumnNr());
										}

										String fieldName = jp.currentName();

										// Moves to the field's value, whose text is then stored
										// under the matching key.
										jp.nextToken();

										if ("type".equals(fieldName)) {
											type = jp.getText();
										}
										else if ("xml:lang".equals(fieldName)) {
											lang = jp.getText();
										}
										else if ("datatype".equals(fieldName)) {
											datatype = jp.getText();
										}
										else if ("value".equals(fieldName)) {
											value = jp.getText();
										}
										else {
											throw new InvalidQueryResults("Unexpected field name: " + fieldName, jp.currentLocation().getLineNr(),
											                              jp.currentLocation().getColumnNr());
										}
									}

									// Any key absent from the term object is passed on as null,
									// and a variable missing from the row is simply left unbound.
									nextBindingSet.add(bindingStr, parseValue(type, value, lang, datatype));
								}
								// TODO: do we handle non-existent declared variables?
								if (!varsFound) {
									bindings.add(nextBindingSet.build());
								}
								else {
									theHandler.handle(nextBindingSet.build());
								}
							}

							continue;
						}

						if (jp.currentName().equals("distinct") || jp.currentName().equals("ordered")) {
							// Reads only the value token of "distinct" or "ordered", so these
							// flags are ignored.
							jp.nextToken();
						}
						else {
							throw new InvalidQueryResults("Found unexpected field in results: " + jp.currentName(), jp.currentLocation().getLineNr(), jp.currentLocation().getColumnNr());
						}
					}

					continue;
				}

				// A "boolean" field means an ASK result, which this select parser refuses.
				if (baseStr.equals("boolean")) {
					// we're parsing tuple results, so this is an error
					throw new InvalidQueryResults("Found boolean results when attempting to parse SPARQL Results JSON to tuple results");
				}

				throw new InvalidQueryResults("Found unexpected object in top level " + baseStr + " field", jp.currentLocation().getLineNr(), jp.currentLocation().getColumnNr());
			}
		}
		catch (JsonParseException e) {
			// Jackson syntax errors are rethrown as InvalidQueryResults, keeping the parser's line
			// and column.
			throw new InvalidQueryResults(e.getMessage(), e.getLocation().getLineNr(), e.getLocation().getColumnNr());
		}

		theHandler.end();
	}

	/**
	 * Maps the "type" string to a Value. For literals, a language tag takes precedence over a
	 * datatype, so {"type":"literal","value":"chat","xml:lang":"fr"} becomes
	 * Values.literal("chat", "fr"). A type that matches no case returns null.
	 */
	private Value parseValue(final String type, final String value, final String language, final String datatype) {
		Value result = null;

		switch (type) {
			case "literal":
			// "typed-literal" is accepted and handled exactly like "literal", with its datatype
			// read from the same "datatype" field.
			case "typed-literal":
				if (language != null) {
					result = Values.literal(value, language);
				}
				else if (datatype != null) {
					result = Values.literal(value, Values.iri(datatype));
				}
				else {
					result = Values.literal(value);
				}

				break;
			case "bnode":
				result = Values.bnode(value);
				break;
			case "uri":
				result = Values.iri(value);
				break;
			// Statement-valued terms throw UnsupportedOperationException instead of
			// InvalidQueryResults, so the catch block in parse does not convert this error.
			case "statement":
			case "s":
			case "p":
			case "o":
			case "g":
				throw new UnsupportedOperationException("Statement not implemented");
		}

		return result;
	}
}
