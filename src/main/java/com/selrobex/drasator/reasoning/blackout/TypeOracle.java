package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

public final class TypeOracle {
    
    /**
     * The type which can be assigned to a variable.
     */
    enum VariableType {
        /**
         * A variable bound to the class metaclass.
         */
        CLASS_METACLASS, 
        /**
         * A variable bound to any property metaclass.
         */
        PROPERTY_METACLASS, 
        /**
         * A variable bound to a named class.
         */
        CLASS, 
        /**
         * A variable bound to a data range.
         */
        DATATYPE,
        /**
         * A variable bound to a class or a data range.
         */
        CLASS_OR_DATATYPE,
        /**
         * A variable bound to an individual.
         */
        INDIVIDUAL,
        /**
         * A variable bound to an anonymous individual.
         */
        ANONYMOUS_INDIVIDUAL,
        /**
         * A variable bound to a literal.
         */
        LITERAL,
        /**
         * A variable bound to an individual or literal.
         */
        INDIVIDUAL_OR_LITERAL, 
        /**
         * A variable bound to any property.
         */
        PROPERTY,
        /**
         * A predicate relating an individual to a class.
         */
        INDIVIDUAL_TO_CLASS,
        /**
         * The <code>rdf:type</code> predicate.
         */
        IS_A,
        /**
         * A variable bound class to class relation.
         */
        CLASS_TO_CLASS,
        /**
         * A variable bound property to property relation.
         */
        PROPERTY_TO_PROPERTY,
        /**
         * A predicate relating a property to a class.
         */
        PROPERTY_TO_CLASS,
        /**
         * A predicate relating a property to a data range.
         */
        PROPERTY_TO_DATATYPE,
        /**
         * A predicate relating a property to a class or data range.
         */
        PROPERTY_TO_CLASS_OR_DATATYPE
    }
    
    /**
     * Metaclasses which can only be assigned to a class variable.
     */
    private static final Set<IRI> CLASS_METACLASSES_ONLY = Sets.newHashSet(OWL.CLASS);
    
    /**
     * Metaclasses which can only be assigned to an individual variable. 
     */
    private static final Set<IRI> CLASS_ONLY = Sets.newHashSet(OWL.NAMED_INDIVIDUAL);
    
    /**
     * Metaclasses which can only be assigned to a property variable.
     */
    private static final Set<IRI> PROPERTY_METACLASSES_ONLY = Sets.newHashSet(
            OWL.OBJECTPROPERTY,
            OWL.DATATYPEPROPERTY,
            OWL.ANNOTATIONPROPERTY,
            OWL.TRANSITIVEPROPERTY,
            OWL.SYMMETRICPROPERTY,
            OWL.ASYMMETRIC,
            OWL.REFLEXIVE,
            OWL.IRREFLEXIVE,
            OWL.FUNCTIONALPROPERTY,
            OWL.INVERSEFUNCTIONALPROPERTY
    );
    
    /**
     * Predicates which can only be assigned to the <code>rdf:type</code> property.
     */
    private static final Set<IRI> IS_A_ONLY = Sets.newHashSet(RDF.TYPE);
    
    /**
     * Predicates which take an individual as the subject, and a class as the object.
     */
    private static final Set<IRI> INDIVIDUAL_TO_CLASS_ONLY = Sets.newHashSet(
            TypeOp.DIRECT_TYPE,
            DrasatorPropertyFunctions.directType
    );
    
    /**
     * Sesame's direct subclass property; treated like <code>rdfs:subClassOf</code>.
     */
    public static final IRI DIRECTSUBCLASSOF = Values.iri("http://www.openrdf.org/schema/sesame#directSubClassOf");
    
    /**
     * Predicates that takes a class as the subject, and class(es) as an object.
     */
    private static final Set<IRI> CLASS_TO_CLASS_ONLY = Sets.newHashSet(
            RDFS.SUBCLASSOF,
            OWL.DISJOINTWITH,
            OWL.EQUIVALENTCLASS,
            TBoxOp.DIRECT_SUBCLASSOF,
            TBoxOp.STRICT_SUBCLASSOF,
            DrasatorPropertyFunctions.directSubClassOf,
            DrasatorPropertyFunctions.strictSubClassOf,
            DIRECTSUBCLASSOF
    );
    
    /**
     * Sesame's direct subproperty property; treated like <code>rdfs:subPropertyOf</code>.
     */
    public static final IRI DIRECTSUBPROPERTYOF = Values.iri("http://www.openrdf.org/schema/sesame#directSubPropertyOf");
    
    /**
     * Sesame's direct type property.
     */
    public static final IRI DIRECTTYPE = Values.iri("http://www.openrdf.org/schema/sesame#directType");
    
    /**
     * Predicates that takes a property as the subject, and property as the object.
     */
    private static final Set<IRI> PROPERTY_TO_PROPERTY_ONLY = Sets.newHashSet(
            OWL.INVERSEOF,
            OWL.DISJOINT_OBJECT_PROPERTIES,
            OWL.DISJOINT_DATA_PROPERTIES,
            RDFS.SUBPROPERTYOF,
            OWL.EQUIVALENTPROPERTY,
            OWL.PROPERTY_DISJOINT_WITH,
            TBoxOp.DIRECT_SUBPROPERTYOF,
            TBoxOp.STRICT_SUBPROPERTYOF,
            DrasatorPropertyFunctions.directSubPropertyOf,
            DrasatorPropertyFunctions.strictSubPropertyOf,
            DIRECTSUBPROPERTYOF
    );
    
    /**
     * Predicates that relate a property to a class.
     */
    private static final Set<IRI> PROPERTY_TO_CLASS_ONLY = Sets.newHashSet(
            RDFS.DOMAIN
    );
    
    /**
     * Predicates that relate a property to a class or a datatype.
     */
    private static final Set<IRI> PROPERTY_TO_CLASS_OR_DATATYPE_ONLY = Sets.newHashSet(
            RDFS.RANGE
    );
    
    /**
     * Built-in values which are always typed as properties.
     */
    private static final Set<IRI> PROPERTY_ONLY = Sets.newHashSet(
            OWL.SAMEAS,
            RDFS.LABEL,
            RDFS.ISDEFINEDBY,
            OWL.VERSIONINFO,
            OWL.PRIORVERSION,
            OWL.INCOMPATIBLEWITH,
            OWL.BACKWARDCOMPATIBLEWITH,
            RDFS.SEEALSO,
            RDFS.COMMENT,
            OWL.DEPRECATED,
            OWL.DEPRECATEDCLASS,
            OWL.DEPRECATEDPROPERTY
    );

    /**
     * The knowledge base containing the DL axioms.
     */
    private final KnowledgeBase mKB;

    /**
     * The index reader to use when reading the index.
     */
    private final IndexReader mIndexReader;

    /**
     * Tracks the type of each variable in the plan.
     */
    private final Map<QueryTerm, VariableType> mTermTypes;

    /**
     * Tracks each variable which appears in a subject position.
     */
    private final List<QueryTerm> mSubjects;

    /**
     * Tracks each variable which appears in a predicate position.
     */
    private final List<QueryTerm> mPredicates;

    /**
     * Tracks each variable which appears in an object position.
     */
    private final List<QueryTerm> mObjects;
    
    /**
     * The logger to utilize when logging messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TypeOracle.class);
    
    /**
     * Constructs a {@link TypeOracle} for the associated query.
     * 
     * @param theKB                                                   the knowledge base containing the DL axioms
     * @param theIndexReader                                          the index to check for assertions
     */
    TypeOracle(final KnowledgeBase theKB, final IndexReader theIndexReader) {
        mKB = theKB;
        mIndexReader = theIndexReader;
        
        mTermTypes = Maps.newHashMap();
        
        mSubjects = Lists.newArrayList();
        
        mPredicates = Lists.newArrayList();
        
        mObjects = Lists.newArrayList();
    }
    
    /**
     * Computes the type of each variable in the query.
     * 
     * @param theScans                                                the scan nodes; ordered
     * @param theInfo                                                 the variable information
     * 
     * @return                                                        the type of each variable, keyed by each variable
     */
    Map<QueryTerm, VariableType> inferTypes(final List<ScanNode> theScans, final PlanVarInfo theInfo) {
        // Only the position lists are reset here. mTermTypes keeps its entries across calls and
        // across the recursive rounds below, so a type set once is never revised, and each round
        // starts from everything already known.
        mSubjects.clear();
        
        mPredicates.clear();
        
        mObjects.clear();
        
        // orderScans sorts theScans in place, so the caller's list is reordered as a side effect.
        final List<ScanNode> orderedScans = orderScans(theScans);
        
        int knownTypes;
        
        // Repeat all scans until a full pass adds no type. A scan visited early may only become
        // typeable after a later scan types a shared term. Comparing key counts is enough because
        // types are only ever added, never removed or replaced.
        do {
            knownTypes = mTermTypes.keySet().size();
            
            for (final ScanNode aScan : orderedScans) {
                inferType(aScan);
            }
        } while (knownTypes != mTermTypes.keySet().size());
        
        final List<QueryTerm> theMissingTerms = getMissingTerms();
        
        if (!theMissingTerms.isEmpty()) {
            // Only one term is guessed per round, and predicates are tried before subjects and
            // objects, because one guess can settle the rest. Example: in `?x :p ?y`, where :p is
            // not in the KB and nothing else is typed, :p is guessed PROPERTY. The next round then
            // types ?x INDIVIDUAL and ?y INDIVIDUAL_OR_LITERAL without further guessing.
            QueryTerm aVariable = getMissingVariable(theMissingTerms, mPredicates);
            
            if (aVariable != null) {
                mTermTypes.put(aVariable, VariableType.PROPERTY);
                
                LOGGER.warn("The type of variable " + PlanUtil.varToName(theInfo).apply(aVariable) + " is ambiguous; it will be assumed to be " + VariableType.PROPERTY + ".");
            }
            else {
                aVariable = getMissingVariable(theMissingTerms, mSubjects);
                
                if (aVariable != null) {
                    mTermTypes.put(aVariable, VariableType.INDIVIDUAL);
                    
                    LOGGER.warn("The type of variable " + PlanUtil.varToName(theInfo).apply(aVariable) + " is ambiguous; it will be assumed to be " + VariableType.INDIVIDUAL + ".");
                }
                else {
                    // Every missing term came from one of the three position lists. A term found
                    // in neither the predicate list nor the subject list is therefore in the
                    // object list, so aVariable is non-null here.
                    aVariable = getMissingVariable(theMissingTerms, mObjects);
                    
                    mTermTypes.put(aVariable, VariableType.INDIVIDUAL);
                    
                    LOGGER.warn("The type of variable " + PlanUtil.varToName(theInfo).apply(aVariable) + " is ambiguous; it will be assumed to be " + VariableType.INDIVIDUAL + ".");
                }
            }
            
            // The recursion ends because each round adds one new key to mTermTypes. Its depth is
            // bounded by the number of terms left untyped after the first fixed point.
            return inferTypes(orderedScans, theInfo);
        }
        
        return mTermTypes;
    }
    
    /**
     * Returns the list of variables which have no type assigned.
     * 
     * @return                                                        the list of terms; may be empty
     */
    private List<QueryTerm> getMissingTerms() {
        final List<QueryTerm> result = Lists.newArrayList();
        
        for (final QueryTerm aVariable : Iterables.concat(mSubjects, mPredicates, mObjects)) {
            // Position lists may hold duplicates, so this list may too. That does no harm, since
            // callers only test for emptiness or take the first match.
            if (!mTermTypes.keySet().contains(aVariable)) {
                result.add(aVariable);
            }
        }
        
        return result;
    }
    
    /**
     * Sorts the scans in place by their string form, then orders them such that scans with a constant <code>rdf:type</code> predicate and a constant object are first, scans with a variable predicate are second, and all other scans are last.
     * 
     * @param theScans                                                the list of scans
     * 
     * @return                                                        the ordered list of scans
     */
    private List<ScanNode> orderScans(final List<ScanNode> theScans) {
        // Sorting by string form first makes the order independent of the input order. That fixes
        // which scans type a term first and which ambiguous term is guessed.
        Collections.sort(theScans, new Comparator<ScanNode>() {
            
            @Override
            public int compare(final ScanNode o1, final ScanNode o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });
        
        final List<ScanNode> firstGroup = Lists.newArrayList();
        
        final List<ScanNode> secondGroup = Lists.newArrayList();
        
        final List<ScanNode> thirdGroup = Lists.newArrayList();
        
        for (final ScanNode aScanNode : theScans) {
            // First group: `?x rdf:type <constant>` scans, whose object lookup can decide the
            // subject at once, for example owl:Class making ?x a CLASS. Because the first type set
            // for a term sticks, these go first. Second group: variable predicates, which
            // inferPredicateType types PROPERTY on their first visit.
            if (aScanNode.getPredicate().isConstant() && aScanNode.getPredicate().getValue().value().equals(RDF.TYPE) && aScanNode.getObject().isConstant()) {
                firstGroup.add(aScanNode);
            }
            else if (!aScanNode.getPredicate().isConstant()) {
                secondGroup.add(aScanNode);
            }
            else {
                thirdGroup.add(aScanNode);
            }
        }
        
        // Within each group the string order from the sort is kept.
        return Lists.newArrayList(Iterables.concat(firstGroup, secondGroup, thirdGroup));
    }
    
    /**
     * Returns the first untyped variable which also appears in the given position list.
     * 
     * @param theMissingTerms                                         the list of variables which have not been bound to a type
     * @param theTermsByPosition                                      the list of variables appearing in a triple position
     * 
     * @return                                                        a variable without a type; <code>null</code> if none of the missing variables appear in the position list
     */
    private QueryTerm getMissingVariable(final List<QueryTerm> theMissingTerms, final List<QueryTerm> theTermsByPosition) {
        for (final QueryTerm aVariable : theMissingTerms) {
            // The result is the earliest missing term in subject, predicate, object list order
            // that also occurs in the given list, not the earliest in the given list.
            if (theTermsByPosition.contains(aVariable)) {
                return aVariable;
            }
        }
        
        return null;
    }
    
    /**
     * Infers the type of each variable appearing in the scan node. This type may be used later when computing inferences on the KB.
     * 
     * @param theScan                                                 the scan node to query
     */
    private void inferType(final ScanNode theScan) {
        // Constant terms are typed and stored in mTermTypes like variables. A constant such as
        // rdf:type typed as IS_A in one scan is therefore already known in every later scan.
        final QueryTerm theSubject = theScan.getSubject();
        final QueryTerm thePredicate = theScan.getPredicate();
        final QueryTerm theObject = theScan.getObject();
        
        int knownTypes;
        
        // Each position is inferred from the current types of the other two, and a position may
        // only become typeable after a later one in the same pass is typed. Example: for `?x
        // rdf:type owl:Class` seen first, pass one leaves ?x untyped, types rdf:type IS_A and
        // owl:Class CLASS_METACLASS. Pass two then types ?x CLASS.
        do {
            knownTypes = mTermTypes.keySet().size();
            
            VariableType theSubjectType = mTermTypes.get(theSubject);
            
            if (theSubjectType == null) {
                // A term is appended each time it is found untyped, so the lists may repeat terms.
                // getMissingTerms later drops those typed since.
                mSubjects.add(theSubject);
                theSubjectType = inferSubjectType(theSubject, theObject, mTermTypes.get(thePredicate), mTermTypes.get(theObject));
                
                if (theSubjectType != null) {
                    mTermTypes.put(theSubject, theSubjectType);
                }
            }
            
            VariableType thePredicateType = mTermTypes.get(thePredicate);
            
            if (thePredicateType == null) {
                mPredicates.add(thePredicate);
                thePredicateType = inferPredicateType(thePredicate, mTermTypes.get(theSubject), mTermTypes.get(theObject));
                
                if (thePredicateType != null) {
                    mTermTypes.put(thePredicate, thePredicateType);
                }
            }
            
            VariableType theObjectType = mTermTypes.get(theObject);
            
            if (theObjectType == null) {
                mObjects.add(theObject);
                theObjectType = inferObjectType(theObject, mTermTypes.get(theSubject), mTermTypes.get(thePredicate));
                
                if (theObjectType != null) {
                    mTermTypes.put(theObject, theObjectType);
                }
            }
        } while (knownTypes != mTermTypes.keySet().size());
    }
    
    /**
     * Attempts to infer the type of the subject variable in the triple pattern.
     * 
     * @param theSubject                                              the subject to type
     * @param theObject                                               the object of the triple pattern
     * @param thePredicateType                                        the type of the predicate of the triple pattern
     * @param theObjectType                                           the type of the object of the triple pattern
     * 
     * @return                                                        the type of the subject; <code>null</code> if the type could not be inferred
     */
    private VariableType inferSubjectType(final QueryTerm theSubject, final QueryTerm theObject, final VariableType thePredicateType, final VariableType theObjectType) {
        // A subject of rdf:type is CLASS or PROPERTY only when the object is typed as a metaclass.
        // A metaclass constant not typed yet is typed later in this pass, so the subject waits for
        // it; any other object type, including none, falls to the plain IS_A branch below and
        // yields INDIVIDUAL.
        if (thePredicateType == VariableType.IS_A && theObjectType == null && theObject.isConstant()
            && (CLASS_METACLASSES_ONLY.contains(theObject.getValue().value()) || PROPERTY_METACLASSES_ONLY.contains(theObject.getValue().value()))) {
            return null;
        }
        else if ((thePredicateType == VariableType.IS_A && theObjectType == VariableType.CLASS_METACLASS) || thePredicateType == VariableType.CLASS_TO_CLASS) {
            return VariableType.CLASS;
        }
        else if ((thePredicateType == VariableType.IS_A && theObjectType == VariableType.PROPERTY_METACLASS) || thePredicateType == VariableType.PROPERTY_TO_PROPERTY || thePredicateType == VariableType.PROPERTY_TO_CLASS_OR_DATATYPE || thePredicateType == VariableType.PROPERTY_TO_CLASS || thePredicateType == VariableType.PROPERTY_TO_DATATYPE) {
            return VariableType.PROPERTY;
        }
        else if (thePredicateType == VariableType.IS_A || thePredicateType == VariableType.PROPERTY || thePredicateType == VariableType.INDIVIDUAL_TO_CLASS) {
            // Only a constant blank node is known to be anonymous; a variable subject here is
            // INDIVIDUAL.
            return theSubject.isConstant() && theSubject.getValue().value() instanceof BNode ? VariableType.ANONYMOUS_INDIVIDUAL : VariableType.INDIVIDUAL;
        }
        else if (theSubject.isConstant()) {
            final VariableType result = getSubjectType(theSubject.getValue().value());
            
            if (result != null) {
                return result;
            }
        }
        
        return null;
    }
    
    /**
     * Attempts to infer the type of the predicate variable in the triple pattern.
     * 
     * @param thePredicate                                            the predicate to type
     * @param theSubjectType                                          the type of the subject of the triple pattern
     * @param theObjectType                                           the type of the object of the triple pattern
     * 
     * @return                                                        the type of the predicate; <code>null</code> if the type could not be inferred
     */
    private VariableType inferPredicateType(final QueryTerm thePredicate, final VariableType theSubjectType, final VariableType theObjectType) {
        // Known vocabulary and KB properties decide a constant predicate whatever its subject and
        // object are.
        if (thePredicate.isConstant()) {
            final VariableType result = getPredicateType(thePredicate.getValue().value());
            
            if (result != null) {
                return result;
            }
        }
        
        // A constant predicate unknown to the vocabulary and the KB stays untyped until its object
        // is typed as an individual or literal. A variable predicate always becomes PROPERTY here.
        // An unknown constant may still become PROPERTY through the ambiguity fallback in
        // inferTypes.
        if (thePredicate.isConstant() && (theObjectType != VariableType.INDIVIDUAL && theObjectType != VariableType.ANONYMOUS_INDIVIDUAL && theObjectType != VariableType.LITERAL && theObjectType != VariableType.INDIVIDUAL_OR_LITERAL)) {
            return null;
        }
        else {
            return VariableType.PROPERTY;
        }
    }
    
    /**
     * Attempts to infer the type of the object variable in the triple pattern.
     * 
     * @param theObject                                               the object to type
     * @param theSubjectType                                          the type of the subject of the triple pattern
     * @param thePredicateType                                        the type of the predicate of the triple pattern
     * 
     * @return                                                        the type of the object; <code>null</code> if the type could not be inferred
     */
    private VariableType inferObjectType(final QueryTerm theObject, final VariableType theSubjectType, final VariableType thePredicateType) {
        if (thePredicateType == VariableType.PROPERTY_TO_DATATYPE) {
            return VariableType.DATATYPE;
        }
        else if (theSubjectType == VariableType.CLASS && thePredicateType == VariableType.IS_A && !theObject.isConstant()) {
            return VariableType.CLASS_METACLASS;
        }
        else if ((theSubjectType == VariableType.INDIVIDUAL && thePredicateType == VariableType.IS_A)
                || (theSubjectType == VariableType.ANONYMOUS_INDIVIDUAL && thePredicateType == VariableType.IS_A)
                || (theSubjectType == VariableType.INDIVIDUAL_OR_LITERAL && thePredicateType == VariableType.IS_A)
                || thePredicateType == VariableType.PROPERTY_TO_CLASS
                || thePredicateType == VariableType.CLASS_TO_CLASS
                || thePredicateType == VariableType.PROPERTY_TO_CLASS
                || thePredicateType == VariableType.INDIVIDUAL_TO_CLASS) {
            return VariableType.CLASS;
        }
        else if (theSubjectType == VariableType.PROPERTY && thePredicateType == VariableType.IS_A && !theObject.isConstant()) {
            return VariableType.PROPERTY_METACLASS;
        }
        else if (thePredicateType == VariableType.PROPERTY_TO_PROPERTY) {
            return VariableType.PROPERTY;
        }
        else if (theObject.isConstant()) {
            final VariableType result = getObjectType(theObject.getValue().value());
            
            if (result != null) {
                return result;
            }
        }
        
        // This is reached when no rule and no lookup applied. The object of a plain property may
        // be a resource or a literal, and an rdfs:range object may be a class or a datatype.
        if (thePredicateType == VariableType.PROPERTY) {
            return VariableType.INDIVIDUAL_OR_LITERAL;
        }
        else if (thePredicateType == VariableType.PROPERTY_TO_CLASS_OR_DATATYPE) {
            return VariableType.CLASS_OR_DATATYPE;
        }
        
        return null;
    }
    
    /**
     * Attempts to get the type for the provided subject field of the triple pattern. The type will be computed based on whether or not the subject appears in the index or knowledge base.
     * 
     * @param theValue                                                the value to compute the type for
     * 
     * @return                                                        the type of the field; <code>null</code> if the type cannot be computed
     */
    private VariableType getSubjectType(final Value theValue) {
        // The lookup order decides terms known in several roles. A value known as a class is CLASS
        // even if it is also a property. Index presence only counts when neither KB check matched.
        if (isClass(theValue)) {
            return VariableType.CLASS;
        }
        else if (PROPERTY_ONLY.contains(theValue) || isObjectProperty(theValue) || isDataProperty(theValue) || isAnnotationProperty(theValue)) {
            return VariableType.PROPERTY;
        }
        else if (!OWL.all().contains(theValue) && isSubjectOrObjectInIndex(theValue)) {
            return isBNode(theValue) ? VariableType.ANONYMOUS_INDIVIDUAL : VariableType.INDIVIDUAL;
        }
        
        return null;
    }
    
    /**
     * Attempts to get the type of the provided predicate field of the triple pattern. The type will be computed based on the assertions in the knowledge base.
     * 
     * @param theValue                                                the value to compute the type for
     * 
     * @return                                                        the type of the field; <code>null</code> if the type cannot be computed
     */
    private VariableType getPredicateType(final Value theValue) {
        if (IS_A_ONLY.contains(theValue)) {
            return VariableType.IS_A;
        }
        else if (INDIVIDUAL_TO_CLASS_ONLY.contains(theValue)) {
            return VariableType.INDIVIDUAL_TO_CLASS;
        }
        else if (CLASS_TO_CLASS_ONLY.contains(theValue)) {
            return VariableType.CLASS_TO_CLASS;
        }
        else if (PROPERTY_TO_PROPERTY_ONLY.contains(theValue)) {
            return VariableType.PROPERTY_TO_PROPERTY;
        }
        else if (PROPERTY_TO_CLASS_ONLY.contains(theValue)) {
            return VariableType.PROPERTY_TO_CLASS;
        }
        else if (PROPERTY_TO_CLASS_OR_DATATYPE_ONLY.contains(theValue)) {
            return VariableType.PROPERTY_TO_CLASS_OR_DATATYPE;
        }
        else if (PROPERTY_ONLY.contains(theValue) || isObjectProperty(theValue) || isDataProperty(theValue) || isAnnotationProperty(theValue)) {
            return VariableType.PROPERTY;
        }
        
        return null;
    }
    
    /**
     * Attempts to get the type of the provided object field of the triple pattern. The type will be computed based on whether or not the object is a literal, meta-data assertion in the knowledge base, or appears in the index or knowledge base.
     * 
     * @param theValue                                                the value to compute the type for
     * 
     * @return                                                        the type of the field; <code>null</code> if the type cannot be computed
     */
    private VariableType getObjectType(final Value theValue) {
        if (CLASS_METACLASSES_ONLY.contains(theValue)) {
            return VariableType.CLASS_METACLASS;
        }
        else if (PROPERTY_METACLASSES_ONLY.contains(theValue)) {
            return VariableType.PROPERTY_METACLASS;
        }
        else if (CLASS_ONLY.contains(theValue) || isClass(theValue)) {
            return VariableType.CLASS;
        }
        else if (isDatatype(theValue)) {
            return VariableType.DATATYPE;
        }
        else if (isLiteral(theValue)) {
            return VariableType.LITERAL;
        }
        else if (PROPERTY_ONLY.contains(theValue) || isObjectProperty(theValue) || isDataProperty(theValue) || isAnnotationProperty(theValue)) {
            return VariableType.PROPERTY;
        }
        else if (!OWL.all().contains(theValue) && isSubjectOrObjectInIndex(theValue)) {
            return isBNode(theValue) ? VariableType.ANONYMOUS_INDIVIDUAL : VariableType.INDIVIDUAL;
        }
        
        return null;
    }
    
    /**
     * Returns whether the provided value appears in the index in a subject or object position.
     * 
     * @param theValue                                                the node to check
     * 
     * @return                                                        <code>true</code> if the value appears in the <code>OC</code> or <code>SC</code> index
     */
    private boolean isSubjectOrObjectInIndex(final Value theValue) {
        final long theID = mIndexReader.getMappings().getID(theValue);
        
        // the value has no id in the mappings
        if (theID == -3L) {
            return false;
        }
        
        // SC is scanned before OC, and the OR stops at the first hit, so at most two index scans
        // are opened.
        return isSubjectOrObjectInIndex(theID, IndexOrder.SC) || isSubjectOrObjectInIndex(theID, IndexOrder.OC);
    }
    
    /**
     * Returns whether the provided value appears in the provided index.
     * 
     * @param theID                                                   the identifier corresponding to the value
     * @param theIndexOrder                                           the index to search
     * 
     * @return                                                        <code>true</code> if the value appears in the given index
     */
    private boolean isSubjectOrObjectInIndex(final long theID, final IndexOrder theIndexOrder) {
        final UnaryIndex theIndex = mIndexReader.getUnaryIndex(theIndexOrder);
        
        // If this reader has no index for the order, the value is treated as absent rather than
        // raising an error.
        if (theIndex == null) {
            return false;
        }
        
        // Only local contexts are searched, and the scan cannot be cancelled because
        // CancelCheck.DUMMY is passed. Only whether any row exists matters.
        return !CloseableIterator.isEmpty(IteratorBuilder.create(mIndexReader, theIndexOrder, CancelCheck.DUMMY)
                                    .first(theID)
                                    .contexts(QuadContexts.LOCAL)
                                    .iterator());
    }
    
    /**
     * Returns whether the provided value appears in the knowledge base as a class.
     * 
     * @param theValue                                                the value to check
     * 
     * @return                                                        <code>true</code> if the value appears as a class
     */
    private boolean isClass(final Value theValue) {
        // Only IRIs and blank nodes are checked; a literal is never a class. The KB term is built
        // from the value's string form, so a match needs that form to equal the name used in the
        // KB.
        if (theValue instanceof Resource) {
            return mKB.getClasses().contains(TermFactory.namedClass(theValue.toString()));
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns whether the provided value appears in the knowledge base as an object property.
     * 
     * @param theValue                                                the value to check
     * 
     * @return                                                        <code>true</code> if the value appears as an object property
     */
    private boolean isObjectProperty(final Value theValue) {
        if (theValue instanceof Resource) {
            // Same rule as isClass: only resources are checked, matched by string form.
            return mKB.getObjectProperties().contains(TermFactory.namedObjectProperty(theValue.toString()));
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns whether the provided value appears in the knowledge base as an annotation property.
     * 
     * @param theValue                                                the value to check
     * 
     * @return                                                        <code>true</code> if the value appears as a annotation property
     */
    private boolean isAnnotationProperty(final Value theValue) {
        if (theValue instanceof Resource) {
            // Same rule as isClass: only resources are checked, matched by string form.
            return mKB.getAnnotationProperties().contains(TermFactory.namedAnnotationProperty(theValue.toString()));
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns whether the provided value appears in the knowledge base as a data property.
     * 
     * @param theValue                                                the value to check
     * 
     * @return                                                        <code>true</code> if the value appears as a data property
     */
    private boolean isDataProperty(final Value theValue) {
        if (theValue instanceof Resource) {
            // Same rule as isClass: only resources are checked, matched by string form.
            return mKB.getDataProperties().contains(TermFactory.namedDataProperty(theValue.toString()));
        }
        else {
            return false;
        }
    }
    
    private boolean isDatatype(final Value theValue) {
        // Only names among Datatypes.getBuiltIns() count as datatypes. The check uses the value's
        // string form, whatever kind of value it is.
        final NamedDatatype aDatatype = TermFactory.namedDatatype(theValue.toString());
        
        return Datatypes.getBuiltIns().contains(aDatatype);
    }
    
    private boolean isLiteral(final Value theValue) {
        return theValue instanceof Literal;
    }
    
    private boolean isBNode(final Value theValue) {
        return theValue instanceof BNode;
    }
}
