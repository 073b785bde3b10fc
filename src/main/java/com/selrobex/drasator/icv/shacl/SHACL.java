/*
 * Static vocabulary of SHACL terms as IRIs, each built by Values.iri from NAMESPACE and a local
 * name. NodeShape and PropertyShape, for example, return the shape-type IRIs here from getType.
 * NAMESPACE is a compile-time constant, so every initializer below can use it regardless of
 * declaration order. Field names match the local names exactly, except where a local name is a
 * Java keyword.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The SHACL vocabulary (Shapes Constraint Language, https://www.w3.org/TR/shacl/).
 */
public final class SHACL {

    /**
     * Every term below starts with this namespace; with PREFIX as its abbreviation, Violation is
     * written sh:Violation.
     */
    public static final String NAMESPACE = "http://www.w3.org/ns/shacl#";

    public static final String PREFIX = "sh";

    /**
     * Constraint component IRIs name which kind of check produced a result, through
     * sh:sourceConstraintComponent; this one is for sh:and.
     */
    public static final IRI AndConstraintComponent = Values.iri(NAMESPACE, "AndConstraintComponent");

    /**
     * BlankNode, BlankNodeOrIRI, BlankNodeOrLiteral, IRI, IRIOrLiteral and Literal are the allowed
     * values of sh:nodeKind, each naming which kinds of RDF term a value node may be.
     */
    public static final IRI BlankNode = Values.iri(NAMESPACE, "BlankNode");

    public static final IRI BlankNodeOrIRI = Values.iri(NAMESPACE, "BlankNodeOrIRI");

    public static final IRI BlankNodeOrLiteral = Values.iri(NAMESPACE, "BlankNodeOrLiteral");

    /**
     * Reported when a value node is not an instance of the class given by sh:class.
     */
    public static final IRI ClassConstraintComponent = Values.iri(NAMESPACE, "ClassConstraintComponent");

    /**
     * Reported for each property a focus node uses that sh:closed does not allow;
     * PropertyPath.getAllowedProperties supplies the allowed predicates.
     */
    public static final IRI ClosedConstraintComponent = Values.iri(NAMESPACE, "ClosedConstraintComponent");

    public static final IRI DatatypeConstraintComponent = Values.iri(NAMESPACE, "DatatypeConstraintComponent");

    /**
     * Disjoint and Equals compare the value nodes of the path with the values of another property
     * on the same focus node.
     */
    public static final IRI DisjointConstraintComponent = Values.iri(NAMESPACE, "DisjointConstraintComponent");

    public static final IRI EqualsConstraintComponent = Values.iri(NAMESPACE, "EqualsConstraintComponent");

    public static final IRI HasValueConstraintComponent = Values.iri(NAMESPACE, "HasValueConstraintComponent");

    /**
     * Because this is a field named IRI, the simple name IRI in an expression inside this class
     * means this constant. In the field declarations it is in type position, so it still names the
     * imported type.
     */
    public static final IRI IRI = Values.iri(NAMESPACE, "IRI");

    public static final IRI IRIOrLiteral = Values.iri(NAMESPACE, "IRIOrLiteral");

    public static final IRI InConstraintComponent = Values.iri(NAMESPACE, "InConstraintComponent");

    public static final IRI LanguageInConstraintComponent = Values.iri(NAMESPACE, "LanguageInConstraintComponent");

    /**
     * LessThan and LessThanOrEquals compare each value node with the values of another property on
     * the focus node.
     */
    public static final IRI LessThanConstraintComponent = Values.iri(NAMESPACE, "LessThanConstraintComponent");

    public static final IRI LessThanOrEqualsConstraintComponent = Values.iri(NAMESPACE, "LessThanOrEqualsConstraintComponent");

    public static final IRI Literal = Values.iri(NAMESPACE, "Literal");

    /**
     * MaxCount and MinCount bound how many value nodes the path reaches; a focus node with zero
     * values fails sh:minCount 1.
     */
    public static final IRI MaxCountConstraintComponent = Values.iri(NAMESPACE, "MaxCountConstraintComponent");

    /**
     * The four range components compare value nodes with the sh:minInclusive, sh:minExclusive,
     * sh:maxInclusive and sh:maxExclusive bounds.
     */
    public static final IRI MaxExclusiveConstraintComponent = Values.iri(NAMESPACE, "MaxExclusiveConstraintComponent");

    public static final IRI MaxInclusiveConstraintComponent = Values.iri(NAMESPACE, "MaxInclusiveConstraintComponent");

    /**
     * MaxLength and MinLength bound the string length of each value node.
     */
    public static final IRI MaxLengthConstraintComponent = Values.iri(NAMESPACE, "MaxLengthConstraintComponent");

    public static final IRI MinCountConstraintComponent = Values.iri(NAMESPACE, "MinCountConstraintComponent");

    public static final IRI MinExclusiveConstraintComponent = Values.iri(NAMESPACE, "MinExclusiveConstraintComponent");

    public static final IRI MinInclusiveConstraintComponent = Values.iri(NAMESPACE, "MinInclusiveConstraintComponent");

    public static final IRI MinLengthConstraintComponent = Values.iri(NAMESPACE, "MinLengthConstraintComponent");

    /**
     * Shape class IRIs: NodeShape and PropertyShape are returned by the matching classes' getType,
     * and Shape is their common class.
     */
    public static final IRI NodeShape = Values.iri(NAMESPACE, "NodeShape");

    public static final IRI PropertyShape = Values.iri(NAMESPACE, "PropertyShape");

    /**
     * Reported when a value node does not conform to the shape given by sh:node; sh:node is also
     * how a shape can reach itself and raise CyclicShapeException.
     */
    public static final IRI NodeConstraintComponent = Values.iri(NAMESPACE, "NodeConstraintComponent");

    public static final IRI NodeKindConstraintComponent = Values.iri(NAMESPACE, "NodeKindConstraintComponent");

    /**
     * Not, Or and Xone, with And above, combine the results of other shapes into one check.
     */
    public static final IRI NotConstraintComponent = Values.iri(NAMESPACE, "NotConstraintComponent");

    public static final IRI OrConstraintComponent = Values.iri(NAMESPACE, "OrConstraintComponent");

    public static final IRI PatternConstraintComponent = Values.iri(NAMESPACE, "PatternConstraintComponent");

    /**
     * The qualified counts bound how many value nodes conform to sh:qualifiedValueShape.
     */
    public static final IRI QualifiedMaxCountConstraintComponent = Values.iri(NAMESPACE, "QualifiedMaxCountConstraintComponent");

    public static final IRI QualifiedMinCountConstraintComponent = Values.iri(NAMESPACE, "QualifiedMinCountConstraintComponent");

    /**
     * Reported for constraints written as SPARQL queries through sh:sparql.
     */
    public static final IRI SPARQLConstraintComponent = Values.iri(NAMESPACE, "SPARQLConstraintComponent");

    public static final IRI Shape = Values.iri(NAMESPACE, "Shape");

    public static final IRI UniqueLangConstraintComponent = Values.iri(NAMESPACE, "UniqueLangConstraintComponent");

    /**
     * ValidationReport and ValidationResult type the report resource and each result inside it, as
     * ValidationReporter.report produces.
     */
    public static final IRI ValidationReport = Values.iri(NAMESPACE, "ValidationReport");

    public static final IRI ValidationResult = Values.iri(NAMESPACE, "ValidationResult");

    /**
     * Severities for sh:resultSeverity; Violation is the severity of a shape that sets no
     * sh:severity.
     */
    public static final IRI Violation = Values.iri(NAMESPACE, "Violation");

    public static final IRI Warning = Values.iri(NAMESPACE, "Warning");

    public static final IRI XoneConstraintComponent = Values.iri(NAMESPACE, "XoneConstraintComponent");

    /**
     * Leading underscore because class and this are Java keywords; the IRIs still use the plain
     * local names.
     */
    public static final IRI _class = Values.iri(NAMESPACE, "class");

    public static final IRI _this = Values.iri(NAMESPACE, "this");

    /**
     * alternativePath, inversePath, oneOrMorePath, zeroOrMorePath and zeroOrOnePath build the
     * non-predicate path kinds that PropertyPathVisitor visits; a sequence path is an RDF list and
     * needs no keyword.
     */
    public static final IRI alternativePath = Values.iri(NAMESPACE, "alternativePath");

    public static final IRI and = Values.iri(NAMESPACE, "and");

    public static final IRI annotationProperty = Values.iri(NAMESPACE, "annotationProperty");

    public static final IRI annotationValue = Values.iri(NAMESPACE, "annotationValue");

    public static final IRI annotationVarName = Values.iri(NAMESPACE, "annotationVarName");

    public static final IRI ask = Values.iri(NAMESPACE, "ask");

    /**
     * sh:closed, when true, limits a focus node to the properties of its property shapes plus
     * sh:ignoredProperties.
     */
    public static final IRI closed = Values.iri(NAMESPACE, "closed");

    public static final IRI condition = Values.iri(NAMESPACE, "condition");

    /**
     * sh:conforms on a report is true only when the report has no results.
     */
    public static final IRI conforms = Values.iri(NAMESPACE, "conforms");

    public static final IRI construct = Values.iri(NAMESPACE, "construct");

    public static final IRI customNamedGraphs = Values.iri(NAMESPACE, "customNamedGraphs");

    public static final IRI datatype = Values.iri(NAMESPACE, "datatype");

    /**
     * A shape with sh:deactivated true is skipped and produces no results.
     */
    public static final IRI deactivated = Values.iri(NAMESPACE, "deactivated");

    public static final IRI declare = Values.iri(NAMESPACE, "declare");

    public static final IRI defaultValue = Values.iri(NAMESPACE, "defaultValue");

    public static final IRI description = Values.iri(NAMESPACE, "description");

    public static final IRI detail = Values.iri(NAMESPACE, "detail");

    public static final IRI disjoint = Values.iri(NAMESPACE, "disjoint");

    public static final IRI entailment = Values.iri(NAMESPACE, "entailment");

    public static final IRI equals = Values.iri(NAMESPACE, "equals");

    public static final IRI expression = Values.iri(NAMESPACE, "expression");

    public static final IRI filterShape = Values.iri(NAMESPACE, "filterShape");

    public static final IRI flags = Values.iri(NAMESPACE, "flags");

    /**
     * focusNode, resultPath, value, sourceShape, sourceConstraintComponent, resultSeverity and
     * resultMessage are the properties of one result; the ICVConnection violation bindings carry
     * the same fields.
     */
    public static final IRI focusNode = Values.iri(NAMESPACE, "focusNode");

    public static final IRI group = Values.iri(NAMESPACE, "group");

    public static final IRI hasValue = Values.iri(NAMESPACE, "hasValue");

    public static final IRI ignoredProperties = Values.iri(NAMESPACE, "ignoredProperties");

    /**
     * sh:in takes an RDF list of allowed values.
     */
    public static final IRI in = Values.iri(NAMESPACE, "in");

    public static final IRI intersection = Values.iri(NAMESPACE, "intersection");

    public static final IRI inversePath = Values.iri(NAMESPACE, "inversePath");

    public static final IRI js = Values.iri(NAMESPACE, "js");

    public static final IRI jsFunctionName = Values.iri(NAMESPACE, "jsFunctionName");

    public static final IRI jsLibrary = Values.iri(NAMESPACE, "jsLibrary");

    public static final IRI jsLibraryURL = Values.iri(NAMESPACE, "jsLibraryURL");

    public static final IRI labelTemplate = Values.iri(NAMESPACE, "labelTemplate");

    /**
     * sh:languageIn takes an RDF list of allowed language tags.
     */
    public static final IRI languageIn = Values.iri(NAMESPACE, "languageIn");

    public static final IRI lessThan = Values.iri(NAMESPACE, "lessThan");

    public static final IRI lessThanOrEquals = Values.iri(NAMESPACE, "lessThanOrEquals");

    /**
     * The count parameters take non-negative integers.
     */
    public static final IRI maxCount = Values.iri(NAMESPACE, "maxCount");

    public static final IRI maxExclusive = Values.iri(NAMESPACE, "maxExclusive");

    public static final IRI maxInclusive = Values.iri(NAMESPACE, "maxInclusive");

    public static final IRI maxLength = Values.iri(NAMESPACE, "maxLength");

    public static final IRI message = Values.iri(NAMESPACE, "message");

    public static final IRI minCount = Values.iri(NAMESPACE, "minCount");

    public static final IRI minExclusive = Values.iri(NAMESPACE, "minExclusive");

    public static final IRI minInclusive = Values.iri(NAMESPACE, "minInclusive");

    public static final IRI minLength = Values.iri(NAMESPACE, "minLength");

    /**
     * name and description annotate a property shape; PropertyShape keeps them in its name and
     * description fields.
     */
    public static final IRI name = Values.iri(NAMESPACE, "name");

    public static final IRI namespace = Values.iri(NAMESPACE, "namespace");

    public static final IRI node = Values.iri(NAMESPACE, "node");

    public static final IRI nodeKind = Values.iri(NAMESPACE, "nodeKind");

    public static final IRI nodeValidator = Values.iri(NAMESPACE, "nodeValidator");

    public static final IRI nodes = Values.iri(NAMESPACE, "nodes");

    public static final IRI not = Values.iri(NAMESPACE, "not");

    public static final IRI object = Values.iri(NAMESPACE, "object");

    public static final IRI oneOrMorePath = Values.iri(NAMESPACE, "oneOrMorePath");

    public static final IRI optional = Values.iri(NAMESPACE, "optional");

    public static final IRI or = Values.iri(NAMESPACE, "or");

    public static final IRI order = Values.iri(NAMESPACE, "order");

    public static final IRI parameter = Values.iri(NAMESPACE, "parameter");

    /**
     * sh:path links a property shape to the path that PropertyShape.getPath returns.
     */
    public static final IRI path = Values.iri(NAMESPACE, "path");

    public static final IRI pattern = Values.iri(NAMESPACE, "pattern");

    public static final IRI predicate = Values.iri(NAMESPACE, "predicate");

    public static final IRI prefix = Values.iri(NAMESPACE, "prefix");

    public static final IRI prefixes = Values.iri(NAMESPACE, "prefixes");

    /**
     * sh:property links a shape to its property shapes.
     */
    public static final IRI property = Values.iri(NAMESPACE, "property");

    public static final IRI propertyValidator = Values.iri(NAMESPACE, "propertyValidator");

    public static final IRI qualifiedMaxCount = Values.iri(NAMESPACE, "qualifiedMaxCount");

    public static final IRI qualifiedMinCount = Values.iri(NAMESPACE, "qualifiedMinCount");

    public static final IRI qualifiedValueShape = Values.iri(NAMESPACE, "qualifiedValueShape");

    public static final IRI qualifiedValueShapesDisjoint = Values.iri(NAMESPACE, "qualifiedValueShapesDisjoint");

    /**
     * sh:result links a report to each of its results.
     */
    public static final IRI result = Values.iri(NAMESPACE, "result");

    public static final IRI resultAnnotation = Values.iri(NAMESPACE, "resultAnnotation");

    public static final IRI resultMessage = Values.iri(NAMESPACE, "resultMessage");

    public static final IRI resultPath = Values.iri(NAMESPACE, "resultPath");

    public static final IRI resultSeverity = Values.iri(NAMESPACE, "resultSeverity");

    public static final IRI returnType = Values.iri(NAMESPACE, "returnType");

    public static final IRI rule = Values.iri(NAMESPACE, "rule");

    public static final IRI select = Values.iri(NAMESPACE, "select");

    /**
     * sh:severity on a shape sets the severity its results carry.
     */
    public static final IRI severity = Values.iri(NAMESPACE, "severity");

    public static final IRI shapesGraph = Values.iri(NAMESPACE, "shapesGraph");

    public static final IRI shapesGraphWellFormed = Values.iri(NAMESPACE, "shapesGraphWellFormed");

    public static final IRI sourceConstraint = Values.iri(NAMESPACE, "sourceConstraint");

    public static final IRI sourceConstraintComponent = Values.iri(NAMESPACE, "sourceConstraintComponent");

    public static final IRI sourceShape = Values.iri(NAMESPACE, "sourceShape");

    public static final IRI sparql = Values.iri(NAMESPACE, "sparql");

    public static final IRI subject = Values.iri(NAMESPACE, "subject");

    public static final IRI suggestedShapesGraph = Values.iri(NAMESPACE, "suggestedShapesGraph");

    public static final IRI target = Values.iri(NAMESPACE, "target");

    /**
     * Target terms select focus nodes. targetNode names them directly, and targetClass takes
     * instances of a class, with subclasses included unless TARGET_CLASS_SIMPLE is set.
     * targetSubjectsOf and targetObjectsOf take the subjects or objects of a predicate.
     */
    public static final IRI targetClass = Values.iri(NAMESPACE, "targetClass");

    public static final IRI targetNode = Values.iri(NAMESPACE, "targetNode");

    public static final IRI targetObjectsOf = Values.iri(NAMESPACE, "targetObjectsOf");

    public static final IRI targetSubjectsOf = Values.iri(NAMESPACE, "targetSubjectsOf");

    public static final IRI union = Values.iri(NAMESPACE, "union");

    /**
     * sh:uniqueLang, when true, allows at most one value per language tag.
     */
    public static final IRI uniqueLang = Values.iri(NAMESPACE, "uniqueLang");

    public static final IRI update = Values.iri(NAMESPACE, "update");

    public static final IRI validator = Values.iri(NAMESPACE, "validator");

    public static final IRI value = Values.iri(NAMESPACE, "value");

    public static final IRI xone = Values.iri(NAMESPACE, "xone");

    /**
     * The zero-length step of zeroOrMorePath and zeroOrOnePath makes the focus node itself one of
     * the value nodes.
     */
    public static final IRI zeroOrMorePath = Values.iri(NAMESPACE, "zeroOrMorePath");

    public static final IRI zeroOrOnePath = Values.iri(NAMESPACE, "zeroOrOnePath");

    private SHACL() {
        // Throwing keeps the vocabulary holder from being instantiated, even by reflection.
        throw new AssertionError();
    }
}
