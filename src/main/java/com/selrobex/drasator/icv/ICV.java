package com.selrobex.drasator.icv;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * The utility class related to ICV.
 *
 */
public final class ICV {

    protected static final Logger LOGGER = LoggerFactory.getLogger(ICV.class);
    public static final String PERMISSION_ICV = "icv-constraints";

    private ICV() {
        throw new AssertionError();
    }

    /**
     * Get the statements of the given constraint.
     *
     * @param constraint the constraint to transform
     *
     * @return the statements associated to the constraint
     */
    public static Collection<Statement> toStatements(final Constraint constraint) {
        // Only AbstractConstraint can turn itself into statements. Any other implementation, and
        // null, throws IllegalArgumentException.
        if (constraint instanceof AbstractConstraint) {
            return ((AbstractConstraint) constraint).toStatements();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Return the ICV constraints extracted from the graph.
     * 
     * @param theGraph the RDF statements describing SHACL constraints
     */
    public static Set<Constraint> constraintsFromGraph(final Iterable<Statement> theGraph) throws DrasatorException {
      return ConstraintFactory.constraints(theGraph);
    }
    
    /**
     * Return a statement source for the set of of ICV constraints.
     * 
     * @param theConstraints the constraints to serialize
     * @return a new source of statements representing the graph
     */
    public static StatementSource constraintsToSource(final Iterable<Constraint> theConstraints) {
      // Delegates with a null graph resource.
      return constraintsToSource(theConstraints, null);
    }
    
    /**
     * Serializes all constraints into one in-memory source, tagged with the given graph resource.
     */
    public static StatementSource constraintsToSource(final Iterable<Constraint> theConstraints, final Resource theGraph) {      
      // Statements are collected in iteration order. Duplicates across constraints are kept.
      final List<Statement> aGraph = Lists.newArrayList();
      
      for (Constraint aConstraint : theConstraints) {
        for(Statement aStmt : toStatements(aConstraint)) {        
          aGraph.add(aStmt);
        }
      }
      
      return MemoryStatementSource.of(aGraph, theGraph);
    }
}
