package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records, for a given {@link TriplesMap} with a non-constant subject, which constant predicate-object scans always hold on a subject
 * once a scan with one of the mapping's non-constant-object predicates matches that subject.
 * <p>
 * This is used to drop such implied scans from a shared-subject BGP.
 *
 */
public class MappingContainment {

    private static final Logger LOGGER = LoggerFactory.getLogger(MappingContainment.class);

    // Fixed variable id used for every variable term in the containment keys
    private static final int VARIABLE = 1042;

    /**
     * A set of constant predicate-object scans that hold true whenever a scan with any predicate in {@link #containers} holds true on
     * the same subject.
     */
    private final Set<ScanNode> contained;

    /**
     * The constant predicates of the mapping whose objects are not constant.
     */
    private final Set<Value> containers;

    /**
     * A null triples map or a constant subject map leaves both sets empty, so
     * reduceSharedSubjectBgp then keeps every scan.
     */
    public MappingContainment(TriplesMap triplesMap) {
        // Each predicate-object pair becomes a key scan whose subject is the fixed VARIABLE, so
        // keys match query scans regardless of variable names.
        Map<Boolean, Set<ScanNode>> partitioned = triplesMap == null
                ? new HashMap<>()
                : triplesMap.getPredicateObjectMaps()
                            .entries()
                            .stream()
                            .map(po -> PlanNodes.scan(Expressions.variable(VARIABLE),
                                                      termMapToQueryTerm(po.getKey()),
                                                      termMapToQueryTerm(po.getValue())))
                            .collect(Collectors.partitioningBy(sc -> {
                                // Pairs with constant predicate and object go to the true
                                // partition (contained); all others go to the false partition.
                                return sc.getPredicate().isConstant() && sc.getObject().isConstant();
                            }, Collectors.toSet()));
        if (triplesMap == null || triplesMap.getSubjectMap().getType() == TermMap.TermMapType.CONSTANT) {
            this.contained = new HashSet<>();
            this.containers = new HashSet<>();
        } else {
            this.contained = partitioned.get(true);
            // Only constant predicates of the non-constant-object pairs become containers; pairs
            // with a variable predicate add nothing.
            this.containers = partitioned.get(false)
                                         .stream()
                                         .map(ScanNode::getPredicate)
                                         .filter(QueryTerm::isConstant)
                                         .map(QueryTerm::getValue)
                                         .map(ValueOrError::value)
                                         .collect(Collectors.toSet());
        }
    }

    /**
     * Given a SHARED SUBJECT subgraph, eliminates predicate-object scans (p,o) under mapping containment.
     * <p>
     * A scan with a variable subject and constant predicate and object is eliminated if it is in {@link #contained} and another scan
     * in the input, not itself in {@link #contained}, has a constant predicate in {@link #containers}.
     *
     */
    public Set<ScanNode> reduceSharedSubjectBgp(Collection<ScanNode> input) {
        return input.stream()
                    .filter(inputScan -> {
                        // Only scans of the form (variable, constant, constant) can be eliminated;
                        // all others are always kept.
                        if (!inputScan.getSubject().isVariable()
                            || !inputScan.getPredicate().isConstant()
                            || !inputScan.getObject().isConstant()) {
                            return true;
                        }
                        // The subject is normalized to VARIABLE so the key can equal an entry in
                        // contained.
                        ScanNode key = PlanNodes.scan(Expressions.variable(VARIABLE),
                                                      inputScan.getPredicate(),
                                                      inputScan.getObject());
                        if (!contained.contains(key)) {
                            return true;
                        }

                        // Another scan, compared by identity and not itself in contained, must have a
                        // container predicate.
                        // E.g. if :name maps to a column and :type to the constant :Person, {?s
                        // :name ?n . ?s :type :Person} drops the :type scan.
                        boolean canEliminate = input.stream()
                                                    .filter(sc -> sc != inputScan)
                                                    .filter(sc -> !contained.contains(PlanNodes.scan(Expressions.variable(VARIABLE),
                                                                                                     sc.getPredicate(),
                                                                                                     sc.getObject())))
                                                    .filter(sc -> sc.getPredicate().isConstant())
                                                    .map(sc -> sc.getPredicate().getValue().value())
                                                    .anyMatch(containers::contains);
                        if (canEliminate) {
                            LOGGER.debug("Removing redundant scan {}", inputScan);
                        }
                        return !canEliminate;
                    })
                    .collect(Collectors.toSet());
    }

    static QueryTerm termMapToQueryTerm(TermMap tm) {
        if (tm.getType() == TermMap.TermMapType.CONSTANT) {
            return Expressions.constant(((ConstantTermMap) tm).getConstant());
        } else {
            // Every non-constant term map becomes the same variable, so keys do not distinguish
            // columns, templates or other non-constant maps.
            return Expressions.variable(VARIABLE);
        }
    }

    /**
     * Plan terms are normalized the same way, so any plan variable matches a key built by
     * termMapToQueryTerm.
     */
    static QueryTerm planTermToKeyTerm(QueryTerm qt) {
        if (qt.isVariable()) {
            return Expressions.variable(VARIABLE);
        } else {
            return qt;
        }
    }

    @Override
    public String toString() {
        return containers.toString()
               + "\u2291"
               + contained.stream()
                          .map(scan -> scan.getSubject().toString()
                                       + " "
                                       + scan.getPredicate().toString()
                                       + " "
                                       + scan.getObject().toString())
                          .collect(Collectors.joining());
    }
}
