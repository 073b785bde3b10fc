/*
 * Rewrites OWL axioms into a small set of subclass shapes and hands each result to a Clausifier,
 * together with the axiom it came from. normalize records the incoming axiom and dispatches on it.
 * The visit methods and transform then rebuild complex axioms into simpler ones and feed each
 * piece back through accept. Recursion stops when isBaseCase accepts a shape or transform's last
 * branch emits it. Fresh auxiliary named classes from NormalizationUtilities stand in for complex
 * subexpressions. Most property and other non-class axioms are forwarded unchanged, while
 * declarations, annotations and assertions produce nothing.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * This class is responsible for normalizing the TBox and RBox.
 * </p>
 * 
 * <p>
 * Normalization "refers to rewriting axioms in the TBox and RBox in a simpler
 * format than the user input. For example, 'Woman == Human And Female' would be
 * rewritten as 'Woman < Human And Female' and 'Human And Female < Woman'".
 * </p>
 */
public final class NormalizationVisitor extends BaseTermVisitorVoid {
	private static final Logger LOGGER = LoggerFactory.getLogger(NormalizationVisitor.class);

  	/** Predicate name for auxiliary predicates */
  	public static final String AUX_PREDICATE = "http://blackout.example#AUX";

  	private final Clausifier mClausifier;
  	/**
  	 * Supplies the shape tests and the fresh auxiliary classes for every axiom this visitor
  	 * normalizes.
  	 */
  	private final NormalizationUtilities mNormalizationUtilities = new NormalizationUtilities();
	/**
	 * Each derived axiom is clausified alongside this value, so it must be set before dispatch.
	 */
	private Axiom mOriginalAxiom;

	NormalizationVisitor(Clausifier theClausifier) {
		mClausifier = theClausifier;
	}

	public void normalize(Axiom axiom) {
		// Recursive accept calls bypass normalize, so every piece split from this axiom keeps it
		// as its origin.
		mOriginalAxiom = axiom;
		axiom.accept(this);
	}

	private void outputNormalizedAxiom(Axiom normalizedAxiom) {
		mClausifier.clausify(normalizedAxiom, mOriginalAxiom);
	}

	@Override
	public void defaultVisit(com.clarkparsia.pellet.api.term.Term term) {
		// Unsupported axioms are logged and then dropped; nothing reaches the clausifier.
		LOGGER.warn("Unsupported axiom: {}", term.toString());
	}

	@Override
	public void visit(SubClassOf typedAxiom) {
		// Both sides are simplified before the shape tests, so the rules below see simplified
		// expressions.
		final ClassExpression subClass = Types.simplify(typedAxiom.getSub());
		final ClassExpression superClass = Types.simplify(typedAxiom.getSuper());
		if (isBaseCase(subClass, superClass)) {
			// For a max restriction with an unnamed filler, isBaseCase has already emitted the
			// rewritten pair through processMaxCardinality, so the original axiom is not emitted.
			if (!(superClass instanceof ObjectMax && !((ObjectMax) superClass).getQualification().isNamed())) {
				outputNormalizedAxiom(subClass.subClassOf(superClass));
			}
		} else {
			transform(subClass, superClass);
		}
	}

	/**
	 * Tests for an accepted subclass shape and has a side effect: when the superclass is a max
	 * cardinality it calls processMaxCardinality first. An atomic conjunction on the left accepts
	 * an atomic conjunction, some with an atomic filler, data some, one-of or max. Some with an
	 * atomic filler, or data some, on the left accepts an atomic conjunction, one-of or max.
	 * One-of on the left accepts only an atomic conjunction, and every other left side returns
	 * false.
	 */
	private boolean isBaseCase(ClassExpression subClass, ClassExpression superClass) {
		if (mNormalizationUtilities.isAtomicConjunction(subClass)) {
			if (mNormalizationUtilities.isMaxCardinality(superClass)) {
				processMaxCardinality(subClass, superClass);
			}
			return mNormalizationUtilities.isAtomicConjunction(superClass)
				|| mNormalizationUtilities.isObjectSomeWithAtomicFiller(superClass)
				|| mNormalizationUtilities.isDataSome(superClass)
				|| mNormalizationUtilities.isObjectOneOf(superClass)
				|| mNormalizationUtilities.isMaxCardinality(superClass);
		} else if (mNormalizationUtilities.isObjectSomeWithAtomicFiller(subClass)) {
			if (mNormalizationUtilities.isMaxCardinality(superClass)) {
				processMaxCardinality(subClass, superClass);
			}
			return mNormalizationUtilities.isAtomicConjunction(superClass)
				|| mNormalizationUtilities.isObjectOneOf(superClass)
				|| mNormalizationUtilities.isMaxCardinality(superClass);
		} else if (mNormalizationUtilities.isDataSome(subClass)) {
			if (mNormalizationUtilities.isMaxCardinality(superClass)) {
				processMaxCardinality(subClass, superClass);
			}
			return mNormalizationUtilities.isAtomicConjunction(superClass)
				|| mNormalizationUtilities.isObjectOneOf(superClass)
				|| mNormalizationUtilities.isMaxCardinality(superClass);
		} else if (mNormalizationUtilities.isObjectOneOf(subClass)) {
			return mNormalizationUtilities.isAtomicConjunction(superClass);
		} else {
			return false;
		}
	}

	/**
	 * Replaces an unnamed max filler with a fresh class X. For example, A ⊑ ≤2 R.(B ⊔ C) yields (B
	 * ⊔ C) ⊑ X and A ⊑ ≤2 R.X, both normalized recursively.
	 */
	private void processMaxCardinality(ClassExpression subClass, ClassExpression superClass) {
		if (superClass instanceof ObjectMax) {
			final ObjectMax spc = (ObjectMax) superClass;
			if (!spc.getQualification().isNamed()) {
				final NamedClass newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
				spc.getQualification().subClassOf(newAtomicClass).accept(this);
				subClass.subClassOf(TermFactory.max(spc.getProperty(), spc.getCardinality(), newAtomicClass)).accept(this);
			}
		}
	}

	/**
	 * Rules are tried in order and the first match returns, so checks on the superclass take
	 * precedence over those on the subclass. Each produced axiom re-enters through accept and may
	 * be split further.
	 */
	private void transform(ClassExpression subClass, ClassExpression superClass) {
		if (mNormalizationUtilities.isObjectAllWithAtomicFiller(superClass)) {
			final ObjectAll objectAllValuesFrom = (ObjectAll) superClass;
			final NamedClass filler = (NamedClass) objectAllValuesFrom.getQualification();
			final ObjectProperty property = objectAllValuesFrom.getProperty();
			// A ⊑ ∀R.B is rewritten as ∃R⁻.A ⊑ B, moving the universal onto the left as an inverse
			// existential.
			final ObjectSome newObjectSomeValuesFrom = TermFactory.some(property.inverse(), subClass);
			newObjectSomeValuesFrom.subClassOf(filler).accept(this);
			return;
		} else if (mNormalizationUtilities.isObjectAllWithComplexFiller(superClass)) {
			final ObjectAll objectAllValuesFrom = (ObjectAll) superClass;
			final ClassExpression filler = objectAllValuesFrom.getQualification();
			final ObjectProperty property = objectAllValuesFrom.getProperty();
			// With a complex filler E, A ⊑ ∀R.E becomes ∃R⁻.A ⊑ X and X ⊑ E for a fresh X.
			final NamedClass newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			final ObjectSome newObjectSomeValuesFrom = TermFactory.some(property.inverse(), subClass);
			newObjectSomeValuesFrom.subClassOf(newAtomicClass).accept(this);
			newAtomicClass.subClassOf(filler).accept(this);
			return;
		} else if (mNormalizationUtilities.isObjectSomeWithComplexFiller(superClass)) {
			final ObjectSome objectSomeValuesFrom = (ObjectSome) superClass;
			final ClassExpression filler = objectSomeValuesFrom.getQualification();
			final ObjectProperty property = objectSomeValuesFrom.getProperty();
			// A ⊑ ∃R.E with complex E becomes A ⊑ ∃R.X and X ⊑ E.
			final ClassExpression newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			final ObjectSome newObjectSomeValuesFrom = TermFactory.some(property, newAtomicClass);
			subClass.subClassOf(newObjectSomeValuesFrom).accept(this);
			newAtomicClass.subClassOf(filler).accept(this);
			return;
		} else if (mNormalizationUtilities.isObjectSomeWithComplexFiller(subClass)) {
			final ObjectSome objectSomeValuesFrom = (ObjectSome) subClass;
			final ClassExpression filler = objectSomeValuesFrom.getQualification();
			final ObjectProperty property = objectSomeValuesFrom.getProperty();
			// Here the filler sits on the left, so the auxiliary axiom runs the other way: ∃R.E ⊑
			// D becomes ∃R.X ⊑ D and E ⊑ X.
			final ClassExpression newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			final ObjectSome newObjectSomeValuesFrom = TermFactory.some(property, newAtomicClass);
			newObjectSomeValuesFrom.subClassOf(superClass).accept(this);
			filler.subClassOf(newAtomicClass).accept(this);
			return;
		} else if (superClass instanceof ObjectAnd) {
			final ObjectAnd objectIntersection = (ObjectAnd) superClass;
			// A ⊑ B ⊓ C splits into A ⊑ B and A ⊑ C.
			for (final ClassExpression object : objectIntersection.getArgs()) {
				subClass.subClassOf(object).accept(this);
			}
			return;
		} else if (subClass instanceof ObjectAnd && !mNormalizationUtilities.isAtomicConjunction(subClass)) {
			final ObjectAnd objectIntersection = (ObjectAnd) subClass;
			// The linked set keeps conjunct order and collapses repeats. Each unnamed conjunct is
			// replaced by a fresh X with conjunct ⊑ X, so A ⊓ ∃R.B ⊑ C gives ∃R.B ⊑ X and A ⊓ X ⊑
			// C.
			final Set<ClassExpression> atomicConjuncts = Sets.newLinkedHashSet();
			for (final ClassExpression object : objectIntersection.getArgs()) {
				if (object.isNamed()) {
					atomicConjuncts.add(object);
				} else {
					final ClassExpression newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
					atomicConjuncts.add(newAtomicClass);
					object.subClassOf(newAtomicClass).accept(this);
				}
			}
			final ClassExpression newObjectIntersectionOf = TermFactory.and(atomicConjuncts);
			newObjectIntersectionOf.subClassOf(superClass).accept(this);
			return;
		} else if (subClass instanceof ObjectOr) {
			// B ⊔ C ⊑ D splits into B ⊑ D and C ⊑ D.
			final ObjectOr objectUnion = (ObjectOr) subClass;
			for (final ClassExpression object : objectUnion.getArgs()) {
				object.subClassOf(superClass).accept(this);
			}
			return;
		} else if (superClass instanceof ObjectNot) {
			// A ⊑ ¬B is rewritten as A ⊓ B ⊑ Nothing.
			final ObjectNot objectNegation = (ObjectNot) superClass;
			final ClassExpression negatedClass = objectNegation.getArg();
			final ClassExpression newObjectAnd = TermFactory.and(subClass, negatedClass);
			newObjectAnd.subClassOf(Classes.NOTHING).accept(this);
			return;
		} else if (subClass instanceof ObjectOneOf && !(superClass instanceof NamedClass)) {
			// A one-of whose superclass is not named is routed through a fresh class: {a} ⊑ X and
			// X ⊑ D.
			final ClassExpression newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			subClass.subClassOf(newAtomicClass).accept(this);
			newAtomicClass.subClassOf(superClass).accept(this);
			return;
		} else {
			// No rule matched, so the axiom is clausified in its current form.
			outputNormalizedAxiom(TermFactory.subClassOf(subClass, superClass));
			return;
		}
	}

	@Override
	public void visit(SubDataPropertyOf typedAxiom) {
		// Property hierarchy and chain axioms need no rewriting and go straight to the clausifier.
		outputNormalizedAxiom(typedAxiom);
	}

	@Override
	public void visit(SubObjectPropertyOf typedAxiom) {
		outputNormalizedAxiom(typedAxiom);
	}

	@Override
	public void visit(SubObjectPropertyChain axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(DataPropertyDomain typedAxiom) {
		final DataProperty property = typedAxiom.getProperty();
		final ClassExpression domain = typedAxiom.getDomain();
		// A data domain is expressed as ∃P.TOP ⊑ domain and then normalized like any subclass
		// axiom.
		final DataSome newDataSomeValuesFrom = TermFactory.some(property, Datatypes.TOP);
		newDataSomeValuesFrom.subClassOf(domain).accept(this);
	}

	@Override
	public void visit(ObjectPropertyDomain typedAxiom) {
		final ObjectProperty property = typedAxiom.getProperty();
		final ClassExpression domain = typedAxiom.getDomain();
		final ObjectSome newObjectSomeValuesFrom = TermFactory.some(property, Classes.THING);
		newObjectSomeValuesFrom.subClassOf(domain).accept(this);
	}

	@Override
	public void visit(ObjectPropertyRange typedAxiom) {
		final ObjectProperty property = typedAxiom.getProperty();
		final ClassExpression range = typedAxiom.getRange();
		// A range uses the inverse property: ∃R⁻.Thing ⊑ range.
		final ObjectSome newObjectSomeValuesFrom = TermFactory.some(property.inverse(), Classes.THING);
		newObjectSomeValuesFrom.subClassOf(range).accept(this);
	}

	@Override
	public void visit(DataPropertyRange typedAxiom) {
		outputNormalizedAxiom(typedAxiom);
	}

	@Override
	public void visit(EquivalentClasses typedAxiom) {
		// Classes are linked in a cycle, so A, B, C give A ⊑ B, B ⊑ C and C ⊑ A, which implies
		// mutual subsumption with n axioms. A single argument yields A ⊑ A, and no arguments yield
		// nothing.
		final ClassExpression[] args = typedAxiom.getArgs().toArray(new ClassExpression[0]);
		for (int i = 0; i < args.length; i++) {
			if (i < args.length - 1) {
				args[i].subClassOf(args[i + 1]).accept(this);
			} else {
				args[i].subClassOf(args[0]).accept(this);
			}
		}
	}

	@Override
	public void visit(EquivalentObjectProperties typedAxiom) {
		// Property equivalence uses the same cyclic chain of sub-property axioms as class
		// equivalence.
		final ObjectProperty[] args = new ObjectProperty[typedAxiom.getArgs().size()];
		typedAxiom.getArgs().toArray(args);
		for (int i = 0; i < args.length; i++) {
			if (i < args.length - 1) {
				args[i].subPropertyOf(args[i + 1]).accept(this);
			} else {
				args[i].subPropertyOf(args[0]).accept(this);
			}
		}
	}

	@Override
	public void visit(EquivalentDataProperties typedAxiom) {
		final DataProperty[] args = new DataProperty[typedAxiom.getArgs().size()];
		typedAxiom.getArgs().toArray(args);
		for (int i = 0; i < args.length; i++) {
			if (i < args.length - 1) {
				args[i].subPropertyOf(args[i + 1]).accept(this);
			} else {
				args[i].subPropertyOf(args[0]).accept(this);
			}
		}
	}

	@Override
	public void visit(DisjointClasses typedAxiom) {
		final ClassExpression[] args = new ClassExpression[typedAxiom.getArgs().size()];
		typedAxiom.getArgs().toArray(args);
		// Each unordered pair is handled once, so three classes A, B, C yield A ⊓ B, A ⊓ C and B ⊓
		// C, each ⊑ Nothing.
		for (int i = 0; i < args.length - 1; i++) {
			for (int j = i + 1; j < args.length; j++) {
				TermFactory.and(args[i], args[j]).subClassOf(Classes.NOTHING).accept(this);
			}
		}
	}

	@Override
	public void visit(InverseProperties typedAxiom) {
		// Inverse properties P and Q become P ⊑ Q⁻ and Q ⊑ P⁻.
		typedAxiom.getProperty().subPropertyOf(typedAxiom.getInverseProperty().inverse()).accept(this);
		typedAxiom.getInverseProperty().subPropertyOf(typedAxiom.getProperty().inverse()).accept(this);
	}

	@Override
	public void visit(HasKey axiom) {
		if (axiom.getKeyClass() instanceof NamedClass) {
			outputNormalizedAxiom(axiom);
		} else {
			// A complex key class C is replaced by a fresh X, with C ⊑ X normalized and the key
			// stated on X.
			final NamedClass ce = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			axiom.getKeyClass().subClassOf(ce).accept(this);
			outputNormalizedAxiom(TermFactory.hasKey(ce, axiom.getObjectProperties(), axiom.getDataProperties()));
		}
	}

	@Override
	public void visit(DisjointDataProperties axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(DisjointObjectProperties axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(Symmetric axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(Asymmetric axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(Reflexive axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(Irreflexive axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(DifferentIndividuals axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(ObjectFunctional axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(DataFunctional axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(DataInverseFunctional axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(ObjectInverseFunctional axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(NegativeObjectPropertyAssertion axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(NegativeDataPropertyAssertion axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(Transitive axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(Declaration declaration) {
		// no-op
	}

	@Override
	public void visit(DatatypeDefinition axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(AnnotationPropertyDomain axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(AnnotationPropertyRange axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(SubAnnotationPropertyOf axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(EntityAnnotation axiom) {
		// no-op
	}

	/**
	 * Property and type assertions and same-individual axioms produce no output through this
	 * visitor.
	 */
	@Override
	public void visit(ObjectPropertyAssertion axiom) {
		// no-op
	}

	@Override
	public void visit(DataPropertyAssertion axiom) {
		// no-op
	}

	@Override
	public void visit(TypeAssertion axiom) {
		// no-op
	}

	@Override
	public void visit(SameIndividual axiom) {
		// no-op
	}

	@Override
	public void visit(Rule axiom) {
		// Rules are forwarded to the clausifier unchanged.
		outputNormalizedAxiom(axiom);
	}
}
