package com.selrobex.drasator.icv;

import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclReader;
import com.selrobex.drasator.icv.shacl.Shape;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>A factory for constructing {@link Constraint}s</p>
 *
 * @see Constraint
 */
public final class ConstraintFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintFactory.class);

	/**
	 * Literals and blank nodes are never SHACL terms.
	 */
	private static boolean isShaclTerm(final Value theValue) {
		return (theValue instanceof IRI) && isShaclTerm((IRI) theValue);
	}

	private static boolean isShaclTerm(final IRI theIRI) {
		// Requires the namespace to equal the SHACL namespace string exactly.
		return theIRI.namespace().equals("http://www.w3.org/ns/shacl#");
	}

	private ConstraintFactory() {
        throw new AssertionError();
    }

	/**
	 * Create a {@link Constraint} from the supplied expression.
	 *
	 * @param theConstraint the expression of a {@link Constraint}
	 * @return the Constraint
	 */
	public static Constraint constraint(final Iterable<Statement> theConstraint) {
		Set<Constraint> aConstraints = constraints(theConstraint);
		// Exactly one constraint is required. An empty graph throws as well as one with several
		// targeted shapes.
		if (aConstraints.size() != 1) {
			throw new IllegalArgumentException("Cannot create Constraint Axiom from graph, multiple axioms are identified");
		}
		return aConstraints.iterator().next();
	}

	/**
	 * Create a set of {@link Constraint}s from an iterable.
	 *
	 * @param theGraph the RDF graph representing the constraints
	 * @return the Constraints
	 */
	public static Set<Constraint> constraints(final Iterable<Statement> theGraph) {
    	return constraints(theGraph.iterator());
	}

	/**
	 * Create a set of {@link Constraint}s
	 *
	 * @param theGraph the RDF graph representing the constraints
	 * @return the Constraints
	 */
    public static Set<Constraint> constraints(final Iterator<Statement> theGraph) {
    	// A hash set, so equal constraints read twice collapse into one.
    	final Set<Constraint> aConstraints = Sets.newHashSet();

    	// An iterator that also implements Collection is used as is. Otherwise its remaining
    	// statements are copied into a list, which consumes the iterator.
    	final Collection<Statement> aTriples = theGraph instanceof Collection ? (Collection<Statement>) theGraph : Lists.newArrayList(theGraph);

        // read the SHACL shapes; only shapes with targets become constraints
        final Map<Resource,Shape> aShapes = new ShaclReader().readShapes(aTriples);

        for (Shape aShape : aShapes.values()) {
        	// A shape without targets selects no focus nodes on its own, so it does not become a
        	// constraint.
        	if (!aShape.getTargets().isEmpty()) {
        		aConstraints.add(new ShaclConstraint(aShape));
        	}
        }

        return aConstraints;
    }
}
