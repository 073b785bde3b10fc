/*
 * Formats one class-hierarchy node as a line of text for the indented writer. The node's classes
 * are joined by " = ", optionally followed by the instances stored under Realizer.INSTANCES. The
 * two shared instances choose whether that instance list is written.
 */
package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.impl.IndentedHierarchyWriter;

import java.util.Set;

import shadow.com.google.common.google.common.base.Joiner;

public class ClassificationHierarchyWriter extends IndentedHierarchyWriter<NamedClass> {
	
	public final static ClassificationHierarchyWriter WITH_INSTANCES 	= new ClassificationHierarchyWriter(true);
	public final static ClassificationHierarchyWriter WITHOUT_INSTANCES = new ClassificationHierarchyWriter(false);
	
	private final boolean writeInstances;
	
	protected ClassificationHierarchyWriter(boolean writeInstances) {
		this.writeInstances = writeInstances;
	}

	@Override
	protected String format(final HierarchyNode<NamedClass> node) {
		final StringBuilder sb = new StringBuilder();

        // Appends every element the node iterates over, separated by " = ".
        Joiner.on(" = ").appendTo(sb, node);

		// When instances are off, the node's data is never read.
		final Set<Individual> instances = writeInstances ? node.getData( Realizer.INSTANCES ) : null;
		
		if (instances != null && !instances.isEmpty()) {
		    // The count includes anonymous individuals, which are not listed by name.
		    sb.append(" - " + "[" + instances.size() + " instance(s): ");
			
			boolean printed = false;
            int anonCount = 0;
			// For example, {a, b, two anonymous} gives " - [4 instance(s): a, b, 2 Anonymous
			// Individual(s)]".
			for( final Individual ind : instances ) {
                if (ind.isAnon()) {
                    ++anonCount;
                    continue;
                }
				if( printed )
					sb.append( ", " );
				else
					printed = true;
				sb.append( ind );
			}

            if (anonCount > 0) {
                // A separator is needed only if a named individual was already written.
                if( printed )
                    sb.append( ", " );

                sb.append(anonCount + " Anonymous Individual(s)");
            }

            sb.append("]");
		}

		return sb.toString();
	}
}
