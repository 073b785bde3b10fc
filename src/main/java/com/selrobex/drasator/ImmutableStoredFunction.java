/*
 * Turns text holding one or more SPARQL-style function definitions into immutable values made of
 * name, parameter names and rendered definition. parse builds a syntax tree and supplies a default
 * namespace for the empty prefix. For each definition it reads the call node's first child as the
 * name, reads the remaining children as parameters, and renders the definition back to text.
 * create wraps parse and rejects more than one definition. Equality compares all three values
 * against any StoredFunction, while the hash uses only the name.
 */
package com.selrobex.drasator;

import com.selrobex.common.rdf.query.parser.sparql.ASTSPARQLRenderer;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinitions;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilderDefaultVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Immutable representation of a stored function.
 */
public final class ImmutableStoredFunction implements StoredFunction {

	/**
	 * The name of the stored function
	 */
	private final String name;

	/**
	 * The parameter names for the function
	 */
	private final List<String> parameters;

	/**
	 * The rendered function definition
	 */
	private final String definition;

	/**
	 * Private, so instances come only from parse. copyOf makes the parameter list immutable, and
	 * Guava rejects null elements.
	 */
	private ImmutableStoredFunction(final String theName, final List<String> theParameters, final String theDefinition) {
		this.name = theName;
		this.parameters = ImmutableList.copyOf(theParameters);
		this.definition = theDefinition;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getParameters() {
		return parameters;
	}

	@Override
	public String getDefinition() {
		return definition;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Any StoredFunction implementation can compare equal here, since its values are read
		// through the interface getters.
		if (! (obj instanceof StoredFunction)) {
			return false;
		}

		StoredFunction that = (StoredFunction) obj;

		return name.equals(that.getName())
				&& parameters.equals(that.getParameters())
				&& definition.equals(that.getDefinition());
	}

	@Override
	public int hashCode() {
		// Hashing by name alone stays consistent with equals, because equal functions always share
		// a name.
		return name.hashCode();
	}

	@Override
	public String toString() {
		return definition;
	}

	/**
	 * Two or more definitions throw IllegalArgumentException. Text that parses to no definitions
	 * makes get(0) throw IndexOutOfBoundsException instead.
	 */
	public static ImmutableStoredFunction create(String definition) {
		List<ImmutableStoredFunction> functions = parse(definition);
		if (functions.size() > 1) {
			throw new IllegalArgumentException("More than one function definition found");
		}
		return functions.get(0);
	}

	public static List<ImmutableStoredFunction> parse(String definitions) {
		List<ImmutableStoredFunction> functions = Lists.newArrayList();

		try {
			ASTFunctionDefinitions aDefinitions = SyntaxTreeBuilder.parseFunctionDefinitions(definitions);

			// Resolves prefixed names written with the empty prefix before names and text are
			// read, so the rendered definitions carry expanded IRIs.
			PrefixDeclProcessor.process(aDefinitions, ImmutableMap.of("", "http://api.drasator.com/"));

			ASTSPARQLRenderer renderer = new ASTSPARQLRenderer();

			for (ASTFunctionDefinition aFunctionDefinition : aDefinitions.jjtGetChildren(ASTFunctionDefinition.class)) {
				final Node aFunctionCall = aFunctionDefinition.jjtGetChild(0);

				String name = functionName(aFunctionCall.jjtGetChild(0));

				ImmutableList.Builder<String> aBuilder = ImmutableList.builder();

				// Child 0 is the name, so parameters start at index 1. For example, a call node
				// with three children yields two parameter names. A child that is not a variable
				// node fails the cast with ClassCastException.
				for (int i = 1; i < aFunctionCall.jjtGetNumChildren(); i++) {
					aBuilder.add(((ASTVar)aFunctionCall.jjtGetChild(i)).getName());
				}

				List<String> parameters = aBuilder.build();

				String definition = renderer.render(aFunctionDefinition);

				functions.add(new ImmutableStoredFunction(name, parameters, definition));
			}

			return functions;
		}
		catch (ParseException |TokenMgrError e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * An unprefixed name yields its plain function name, and an IRI yields its full value.
	 * toString turns the visitor's Object result into the stored name.
	 */
	private static String functionName(Node theNode) {
		return theNode.jjtAccept(new SyntaxTreeBuilderDefaultVisitor() {
			@Override
			public Object visit(ASTUnprefixedFunctionName node, Object data) throws VisitorException {
				return node.getFunctionName();
			}

			@Override
			public Object visit(ASTIRI node, Object data) throws VisitorException {
				return node.getValue();
			}
		}, null).toString();
	}
}
