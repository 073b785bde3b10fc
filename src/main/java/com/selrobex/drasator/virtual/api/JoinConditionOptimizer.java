package com.selrobex.drasator.virtual.api;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import eu.optique.api.mapping.Join;
import eu.optique.api.mapping.MappingFactory;
import eu.optique.api.mapping.ObjectMap;
import eu.optique.api.mapping.PredicateObjectMap;
import eu.optique.api.mapping.R2RMLMappingManager;
import eu.optique.api.mapping.RefObjectMap;
import eu.optique.api.mapping.SubjectMap;
import eu.optique.api.mapping.TermMap;
import eu.optique.api.mapping.TriplesMap;
import eu.optique.api.mapping.impl.InvalidR2RMLMappingException;
import eu.optique.api.mapping.impl.sesame.SesameR2RMLMappingManagerFactory;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.Functions;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * <p>
 * Utility to optimize {@link Join} instances using the Join Condition Optimization.
 * </p>
 *
 */
public class JoinConditionOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoinConditionOptimizer.class);
    /**
     * Shared static manager and factory, used by every call.
     */
    private static final R2RMLMappingManager MANAGER = new SesameR2RMLMappingManagerFactory().getR2RMLMappingManager();
    private static final MappingFactory FACTORY = MANAGER.getMappingFactory();

    /**
     * Transform the given mappings into {@link TriplesMap}, apply the join condition optimization to those
     * {@link TriplesMap}, and then export the {@link TriplesMap} into a {@link Set} of statements.
     *
     * @param theMappings the R2RML mappings to optimize, in RDF
     * @return an optimized version of the given mappings, in RDF
     * @throws InvalidR2RMLMappingException if the given mappings cannot be imported
     */
    public static Set<Statement> optimizeJoinConditions(Set<Statement> theMappings) throws InvalidR2RMLMappingException {
        Collection<TriplesMap> aTriplesMaps = MANAGER.importMappings(theMappings);
        boolean aOptimized = optimizeJoinConditions(aTriplesMaps);
        // When nothing was replaced, the input set itself is returned rather than a re-export.
        return aOptimized
               ? MANAGER.exportMappings(aTriplesMaps, Set.class)
               : theMappings;
    }

    /**
     * Replaces referencing object maps with equivalent object maps built from the parent subject map, where possible.
     *
     * @param theTriplesMap the objects to optimize
     * @return whether any referencing object map was replaced
     */
    public static boolean optimizeJoinConditions(Iterable<TriplesMap> theTriplesMap) {

        boolean aOptimized = false;

        for (TriplesMap aTriplesMap : theTriplesMap) {
            for (PredicateObjectMap aPredicateObjectMap : aTriplesMap.getPredicateObjectMaps()) {
                // Removals are deferred until the loop ends, so the ref object map collection is
                // not changed while it is being iterated.
                Queue<RefObjectMap> aRemoveQueue = Queues.newArrayDeque();
                for (RefObjectMap aRefObjectMap : aPredicateObjectMap.getRefObjectMaps()) {
                    TriplesMap aParentMap = aRefObjectMap.getParentMap();
                    SubjectMap aParentSubject = aParentMap.getSubjectMap();
                    Function<String, String> aColumnMap = createColumnMap(aRefObjectMap.getJoinConditions());
                    ObjectMap aObjectMap = createObjectMap(aParentSubject, aColumnMap);
                    // A null means some parent subject column has no join partner. In that case
                    // the referencing object map is kept unchanged.
                    if (aObjectMap != null) {
                        aPredicateObjectMap.addObjectMap(aObjectMap);
                        aRemoveQueue.add(aRefObjectMap);
                    }
                }
                // Accumulates across all triples maps. One replacement anywhere makes the result
                // true.
                aOptimized |= !aRemoveQueue.isEmpty();
                while (!aRemoveQueue.isEmpty()) {
                    RefObjectMap aRefObjectMap = aRemoveQueue.remove();
                    aPredicateObjectMap.removeRefObjectMap(aRefObjectMap);
                }
            }
        }

        return aOptimized;
    }

    /**
     * Creates a column map from columns of the parent table to columns of the child table, where columns are specified
     * by the given join conditions. Without join conditions, the identity function is returned.
     *
     * @return the column map
     */
    private static Function<String, String> createColumnMap(Iterable<Join> theJoinConditions) {
        Map<String, String> aMap = Maps.newHashMap();
        for (Join aJoinCondition : theJoinConditions) {
            // Maps parent to child. If one parent column appears in several conditions, the last
            // one wins.
            aMap.put(aJoinCondition.getParent(), aJoinCondition.getChild());
        }
        // With no join conditions, R2RML treats parent and child as the same logical table, so
        // columns map to themselves. Otherwise, unmapped columns yield null.
        return aMap.isEmpty()
               ? Functions.<String>identity()
               : Functions.forMap(aMap, null);
    }

    /**
     * Creates an {@link ObjectMap} based on the given {@link SubjectMap}. Depending on the term map type of the given
     * subject map, the returned object map may contain a template, column, or constant. If any part of the subject map
     * cannot be mapped to a valid part of the new join condition, then {@code null} will be returned.
     *
     * @param theSubjectMap the subject map on the parent side of the join condition
     * @param theColumnMap  the column map from parent table columns to child table columns
     *
     * @return the object map for the equivalent join condition
     */
    private static ObjectMap createObjectMap(SubjectMap theSubjectMap, Function<String, String> theColumnMap) {
        TermMap.TermMapType aType = theSubjectMap.getTermMapType();
        ObjectMap aObjectMap;
        if (aType == TermMap.TermMapType.TEMPLATE_VALUED) {
            String aTemplateStr = theSubjectMap.getTemplateString();
            Map<String, String> aReplacements = Maps.newHashMap();
            for (String aParentColumn : theSubjectMap.getTemplate().getColumnNames()) {
                String aChildColumn = theColumnMap.apply(aParentColumn);
                if (aChildColumn == null) {
                    return null;
                }
                aReplacements.put("{" + aParentColumn + "}", "{" + aChildColumn + "}");
            }
            Matcher aMatcher = Pattern.compile("\\{[^{}]*\\}").matcher(aTemplateStr);
            StringBuffer aBuffer = new StringBuffer();
            while (aMatcher.find()) {
                String aReplacement = aReplacements.get(aMatcher.group());
                aMatcher.appendReplacement(aBuffer, Matcher.quoteReplacement(aReplacement != null ? aReplacement : aMatcher.group()));
            }
            aMatcher.appendTail(aBuffer);
            aTemplateStr = aBuffer.toString();
            aObjectMap = FACTORY.createObjectMap(FACTORY.createTemplate(aTemplateStr));
        } else if (aType == TermMap.TermMapType.COLUMN_VALUED) {
            String aParentColumn = theSubjectMap.getColumn();
            String aChildColumn = theColumnMap.apply(aParentColumn);
            if (aChildColumn == null) {
                return null;
            } else {
                aObjectMap = FACTORY.createObjectMap(aType, aChildColumn);
            }
        } else {
            // Constant subject maps need no column mapping and are always converted.
            aObjectMap = FACTORY.createObjectMap(aType, theSubjectMap.getConstant());
        }
        // Keeps the parent subject's term type, such as IRI or blank node, so the new object
        // generates the same terms as the join would.
        aObjectMap.setTermType(theSubjectMap.getTermType(IRI.class));
        return aObjectMap;
    }

}
