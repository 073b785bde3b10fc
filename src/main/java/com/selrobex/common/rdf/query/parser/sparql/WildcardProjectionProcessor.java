package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribe;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribeQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelectQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.query.MalformedQuery;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Rewrites SELECT * and DESCRIBE * into explicit projection lists. Subselects are expanded before
 * the enclosing query, and the collector relies on that order.
 */
public class WildcardProjectionProcessor extends AbstractASTVisitor {

	/**
	 * Applies the necessary transformations on query in order to resolve all '*'
	 * projections to explicit lists of variables.
	 * 
	 * @param qc
	 *            the query container to transform
	 * @throws MalformedQuery
	 *             if visiting the query fails
	 */
	public static void process(ASTQueryContainer qc)
		throws MalformedQuery {
		ASTQuery queryNode = qc.getQuery();

		if (queryNode != null) {
			// first process any subqueries under the query:
			ASTWhereClause queryBody = queryNode.getWhereClause();
			if (queryBody != null) {
				try {
					// This must run before the top-level select is expanded.
					// QueryVariableCollector reads only a subselect's projection, which would
					// still be an empty wildcard if left unexpanded.
					queryBody.jjtAccept(new AbstractASTVisitor() {

						@Override
						public Object visit(ASTSelectQuery node, Object data)
							throws VisitorException {
							// The subquery's own WHERE is visited first, so nested subselects are
							// expanded innermost first.
							super.visit(node.getWhereClause(), data);

							ASTSelect select = node.getSelect();
							if (select.isWildcard()) {
								addQueryVars(select, node.getWhereClause(), node.getBindingsClause());
								// Clearing the flag means a later run finds no wildcard and does
								// not append the variables a second time.
								select.setWildcard(false);
							}

							return null;
						}
					}, null);
				}
				catch (VisitorException e) {
					throw new MalformedQuery(e);
				}
			}

			// then process the top-level query itself.
			if (queryNode instanceof ASTSelectQuery) {
				ASTSelectQuery selectQuery = (ASTSelectQuery)queryNode;
				ASTSelect selectClause = selectQuery.getSelect();
				if (selectClause.isWildcard()) {
					addQueryVars(selectClause, selectQuery.getWhereClause(), selectQuery.getBindingsClause());
					selectClause.setWildcard(false);
				}
			}
			else if (queryNode instanceof ASTDescribeQuery) {
				ASTDescribeQuery describeQuery = (ASTDescribeQuery)queryNode;
				ASTDescribe describeClause = describeQuery.getDescribe();
				// DESCRIBE * without a WHERE clause stays a wildcard, since there are no variables
				// to collect.
				if (describeClause.isWildcard() && describeQuery.getWhereClause() != null) {
					addQueryVars(describeClause, describeQuery.getWhereClause());
					describeClause.setWildcard(false);
				}
			}
		}
	}

	/**
	 * Adds all variables used in the specified query nodes to the wildcard node.
	 * This method collects all variable names used in <tt>queryNodes</tt> and
	 * appends a projection element holding a variable node for each of them.
	 * 
	 * @param wildcardNode
	 *            The wildcard node that should be replaced with variable
	 *            projection elements.
	 * @param queryNodes
	 *            The nodes to collect the variable names from.
	 * @throws MalformedQuery
	 *             If visiting the query nodes fails.
	 */
	private static void addQueryVars(Node wildcardNode, Node... queryNodes)
		throws MalformedQuery {
		// The collector keeps variables in first-seen order and holds each name once. For example,
		// ?a ?b ?a projects as ?a ?b.
		QueryVariableCollector visitor = new QueryVariableCollector();
		
		try {
			// Collect all variables
			for (Node n : queryNodes) {
				// Null nodes are skipped, so an absent WHERE or bindings clause adds nothing.
				if (n != null) n.jjtAccept(visitor, null);
			}			
			
			// Insert projection elements for each of the collected variables
			for (String varName : visitor.getVariableNames()) {
				ASTVar varNode = new ASTVar(72);
				ASTProjectionElem projectionElemNode = new ASTProjectionElem(17);
				varNode.setName(varName);
			
				projectionElemNode.jjtAppendChild(varNode);
				// Both links are set by hand: the child in the parent's list and the parent
				// pointer in the child.
				varNode.jjtSetParent(projectionElemNode);
			
				wildcardNode.jjtAppendChild(projectionElemNode);
				projectionElemNode.jjtSetParent(wildcardNode);
			}
		}
		catch (VisitorException e) {
			throw new MalformedQuery(e);
		}
	}

	private static class QueryVariableCollector extends AbstractASTVisitor {

		private Set<String> variableNames = new LinkedHashSet<String>();

		Set<String> getVariableNames() {
			return variableNames;
		}

		/**
		 * Only collect the projected variables of a subselect
		 */
		@Override
		public Object visit(ASTSelectQuery node, Object data)
			throws VisitorException {
			// Only the subselect's projection is read, not its WHERE, so variables used only
			// inside it do not leak into the outer wildcard.
			return visit(node.getSelect(), data);
		}

		@Override
		public Object visit(ASTProjectionElem node, Object data)
			throws VisitorException {
			// Only take the alias, if present, into account
			String alias = node.getAlias();
			// An aliased expression adds only its alias. The variables inside the expression are
			// not collected.
			if (alias != null) {
				variableNames.add(alias);
				return null;
			}
			else {
				return super.visit(node, data);
			}
		}

		@Override
		public Object visit(ASTVar node, Object data)
			throws VisitorException {
			// Anonymous variables are never projected, but their children are still visited.
			if (!node.isAnonymous()) {
				variableNames.add(node.getName());
			}
			return super.visit(node, data);
		}
	}
}
