/*
 * Tableau-backed knowledge base that sends each added axiom to a TBox, RBox, ABox, datatype
 * reasoner or rule box, and records which kinds of change are pending. The reasoner is brought up
 * to date lazily. prepare() is the hub: consistency, classification, realization, queries and the
 * hierarchy getters call it first. It re-prepares the changed boxes, then picks a full ABox reset,
 * a partial reset or incremental restoration, and finally clears the pending changes. Finished
 * reasoning tasks are kept in a state set, which counts only while nothing is pending. classify()
 * demands a consistent KB and realize() runs classify() first. Two anonymous visitors declare the
 * entities found in axioms and answer contains() queries.
 */
package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.PelletOptions;
import com.clarkparsia.pellet.api.exceptions.InconsistentOntologyException;
import com.clarkparsia.pellet.api.kb.AxiomListener;
import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.clarkparsia.pellet.api.kb.Expressivity;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.AnnotationValue;
import com.clarkparsia.pellet.api.term.axiom.Assertion;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.ClassAxiom;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.PropertyAxiom;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.clarkparsia.pellet.api.term.visitor.RecursiveTermVisitorVoid;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.clarkparsia.pellet.classifier.Classifier;
import com.clarkparsia.pellet.classifier.Realizer;
import com.clarkparsia.pellet.classifier.el.ELClassifier;
import com.clarkparsia.pellet.classifier.el.ELKClassifier;
import com.clarkparsia.pellet.classifier.impl.DefaultRealizer;
import com.clarkparsia.pellet.classifier.impl.TableauClassifier;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.impl.AbstractKnowledgeBase;
import com.clarkparsia.pellet.tableau.abox.ABox;
import com.clarkparsia.pellet.tableau.abox.DefaultABox;
import com.clarkparsia.pellet.tableau.abox.DependencySet;
import com.clarkparsia.pellet.tableau.abox.IndNode;
import com.clarkparsia.pellet.tableau.branch.Branch;
import com.clarkparsia.pellet.tableau.completion.incremental.IncrementalRestore;
import com.clarkparsia.pellet.tableau.rbox.DefaultRBox;
import com.clarkparsia.pellet.tableau.rbox.RBox;
import com.clarkparsia.pellet.tableau.rule.DefaultRuleBox;
import com.clarkparsia.pellet.tableau.rule.RuleBox;
import com.clarkparsia.pellet.tableau.tbox.TBox;
import com.clarkparsia.pellet.tableau.tbox.TBoxFactory;
import com.selrobex.common.base.Options;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.timer.Timers;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Storage and the boolean outcome of adding an axiom come from AbstractKnowledgeBase. This class
 * layers the box routing, change tracking and reasoning state on top.
 */
public class DefaultTableauKB extends AbstractKnowledgeBase implements TableauKB {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTableauKB.class);

	protected ABox abox;

	protected TBox tbox;
	protected RBox rbox;
	protected RuleBox ruleBox;

	/**
	 * Filled by the definition tracker when an axiom mentions an individual, and by the sharing
	 * copy constructor. addIndividual creates ABox nodes without touching this set.
	 */
	private Set<Individual> individuals;

	/**
	 * Built lazily by getClassifier() and set back to null by prepare() whenever the class
	 * hierarchy cannot be reused.
	 */
	protected Classifier classifier;

	/**
	 * Result of the last classify(). It is null after clear() and whenever prepare() drops the
	 * classification.
	 */
	protected Hierarchy<NamedClass> classHierarchy;

	private TableauEntailmentChecker entailmentChecker;

	private TableauRetrievalEngine retrievalEngine;

	/**
	 * Only meaningful while state holds CONSISTENCY. Until then it keeps whatever the last check
	 * produced.
	 */
	private boolean consistent;

	/**
	 * Nested index of subject, then annotation property, then the set of values. It is filled by
	 * addAnnotation.
	 */
	private Map<Term, Map<AnnotationProperty, Set<AnnotationValue>>> annotations;

	/**
	 * Tasks completed since the last prepare(). isPerformed also requires that no change is
	 * pending, so an entry here alone proves nothing.
	 */
	protected EnumSet<ReasoningTask> state = EnumSet.noneOf(ReasoningTask.class);

	/**
	 * Grown one axiom at a time in add(). prepare() rebuilds it from all axioms after deletions
	 * that cannot be handled incrementally.
	 */
	private Expressivity expressivity;

	/**
	 * Holds one timer per ReasoningTask, keyed by its lower-case name, plus the "preprocessing",
	 * "rbox" and "normalize" timers that prepare() starts by name.
	 */
	public Timers timers = new Timers();

	/**
	 * Kinds of pending change, split by box and by addition versus deletion. prepare() uses them
	 * to decide how much work to redo.
	 */
	public enum ChangeType {
		ABOX_ADD,
		ABOX_DEL,
		TBOX_ADD,
		TBOX_DEL,
		RBOX_ADD,
		RBOX_DEL
	}

	/**
	 * Changes since the last prepare(). When the set is non-empty, isChanged() is true and every
	 * task reads as not performed.
	 */
	protected EnumSet<ChangeType> changes;

	/**
	 * Snapshot of canUseIncConsistency() taken in prepare(). It is taken before the pending
	 * changes are cleared, because the method's answer depends on them.
	 */
	protected boolean canUseIncConsistency;

	/**
	 * clear() creates fresh boxes and marks all three ADD kinds as pending, so a new KB counts as
	 * changed until its first prepare(). The timer names built here match the lookup done in
	 * getTimer().
	 */
	public DefaultTableauKB(final Options theOptions) {
		super(theOptions);

		clear();

		for (ReasoningTask aTask : ReasoningTask.values()) {
			timers.createTimer(aTask.name().toLowerCase());
		}

		// initialize the states
		state = EnumSet.noneOf(ReasoningTask.class);

		annotations = Maps.newHashMap();

		entailmentChecker = new TableauEntailmentChecker(this);
		retrievalEngine = new TableauRetrievalEngine(this);
	}

	/**
	 * Creates a new KB with TBox, RBox, etc. copied from <code>kb</code>, but
	 * with emptyABox = true an empty ABox is created; otherwise the ABox in
	 * <code>kb</code> is also copied to the new KB.
	 *
	 * @param kb       the original knowledge base to be copied
	 * @param emptyABox whether to create an empty ABox
	 */
	protected DefaultTableauKB(final DefaultTableauKB kb, final boolean emptyABox) {
		// The TBox, RBox and rule box are the same objects in both KBs, so changes made through
		// either box are seen by both. The change set is cloned, so pending flags stay
		// independent.
		super(kb.getOptions());

		// the tbox, rbox and other ontology structures in A and B share the same
		// reference
		this.tbox = kb.getTBox();
		this.rbox = kb.getRBox();
		this.ruleBox = kb.getRuleBox();

		this.expressivity = new Expressivity(kb.getExpressivity());
		this.entailmentChecker = new TableauEntailmentChecker(this);
		this.retrievalEngine = new TableauRetrievalEngine(this);
		this.annotations = Maps.newHashMap();
		this.changes = kb.changes.clone();

		// An empty ABox still gets a node for every nominal recorded in the source expressivity.
		// Each addIndividual call also flags ABOX_ADD on this KB.
		if (emptyABox) {
			abox = new DefaultABox(this);
			individuals = Sets.newHashSet();

			for (Individual aNominal : kb.getExpressivity().getNominals()) {
				addIndividual(aNominal);
			}
		}
		else {
			abox = kb.abox.copy();
			individuals = Sets.newHashSet(kb.individuals);
		}

		// isPerformed on the source implies its change set was empty, and so was the clone. The
		// prepare() call therefore does real work only when the nominals above flagged ABOX_ADD.
		// Afterwards the consistency result is taken over from the source and the ABox is marked
		// complete.
		if (kb.isPerformed(ReasoningTask.CONSISTENCY)) {
			prepare();

			this.state = EnumSet.of(ReasoningTask.CONSISTENCY);
			this.consistent = kb.consistent;
			abox.setComplete(true);
		}
		else {
			this.state = EnumSet.noneOf(ReasoningTask.class);
		}

		// copy over the timers too
		this.timers = kb.timers;
	}

	@Override
	public Classifier getClassifier() {
		// Cached until prepare() discards it. Example: with an EL expressivity and
		// USE_EL_CLASSIFIER set, range axioms select ELClassifier and their absence selects
		// ELKClassifier. Any non-EL ontology gets TableauClassifier.
		if (classifier == null) {
			prepare();

			if (expressivity.isEL() && options.is(PelletReasoningOptions.USE_EL_CLASSIFIER)) {
				if (expressivity.hasRange()) {
					classifier = new ELClassifier(this);
				}
				else {
					classifier = new ELKClassifier(this);
				}
			}
			else {
				classifier = new TableauClassifier(this);
			}
		}

		return classifier;
	}

	@Override
	public Realizer getRealizer() {
		return new DefaultRealizer(this);
	}

	@Override
	public Expressivity getExpressivity() {
		// When incremental consistency applies, no TBox or RBox change is pending and the ABox is
		// complete, so the expressivity updated in add() is returned without a prepare().
		if (!canUseIncConsistency()) {
			prepare();
		}
		return expressivity;
	}

	/**
	 * Clears the reasoner and resets it so that it can be used again to answer
	 * queries for another ontology.
	 */
	public void clear() {
		// Fresh boxes are tied to this KB. Marking all three ADD kinds as pending makes the next
		// prepare() prepare every box.
		abox = new DefaultABox(this);
		tbox = TBoxFactory.createTBox(this);
		rbox = new DefaultRBox(this);
		ruleBox = new DefaultRuleBox(this);

		expressivity = new Expressivity();

		individuals = Sets.newHashSet();
		classHierarchy = null;

		state.clear();

		changes = EnumSet.of(ChangeType.ABOX_ADD, ChangeType.TBOX_ADD, ChangeType.RBOX_ADD);
	}

	/**
	 * Creates a copy of this <code>KnowledgeBase</code> by adding all of its
	 * axioms to a new knowledge base with the same options.
	 *
	 * @return a copy of this <code>KnowledgeBase</code>
	 */
	@Override
	public DefaultTableauKB copy() {
		// Rebuilt by adding every axiom again, so no box is shared and the copy starts with no
		// completed tasks.
		DefaultTableauKB kb = new DefaultTableauKB(options);
		kb.add(getAxioms());

		return kb;
	}

	/**
	 * Copies the terminological knowledge from this knowledge base and creates a
	 * new KB that shares the existing TBox, RBox, but the ABox is copied rather
	 * than shared.
	 *
	 * @return the new knowledge base
	 */
	public DefaultTableauKB copyShared() {
		return copyShared(false);
	}

	/**
	 * Copies the terminological knowledge from this knowledge base and creates a
	 * new KB that shares the existing TBox, RBox, etc., between the KBs. If
	 * <code>emptyABox</code> is <code>true</code>, then only an empty ABox is
	 * created; otherwise the ABox is copied (but not shared) between the KBs.
	 *
	 * @param emptyABox whether to create an empty ABox
	 * @return the new knowledge base
	 */
	public DefaultTableauKB copyShared(final boolean emptyABox) {
		return new DefaultTableauKB(this, emptyABox);
	}

	@Override
	protected boolean add(final Axiom theAxiom, final AxiomStore theStore) {
		// When the superclass reports false, the boxes, expressivity and change flags are left
		// untouched. Otherwise entities are declared first, then expressivity is updated, then the
		// axiom is routed. The branches are exclusive, and axioms of any other kind are stored but
		// go to no box.
		if (super.add(theAxiom, theStore)) {

			theAxiom.accept(definitionTracker);

			expressivity.updateWith(theAxiom);

			if (theAxiom instanceof ClassAxiom) {
				changes.add(ChangeType.TBOX_ADD);
				tbox.add((ClassAxiom) theAxiom);
			}
			else if (theAxiom instanceof PropertyAxiom) {
				changes.add(ChangeType.RBOX_ADD);
				rbox.add((PropertyAxiom) theAxiom);
			}
			else if (theAxiom instanceof Assertion) {
				changes.add(ChangeType.ABOX_ADD);
				abox.add((Assertion) theAxiom);
			}
			else if (theAxiom instanceof DatatypeDefinition) {
				changes.add(ChangeType.TBOX_ADD);
				DatatypeDefinition def = (DatatypeDefinition) theAxiom;
				// Datatype definitions affect no box directly. They are registered with the ABox's
				// datatype reasoner and flagged as a TBox change.
				abox.getDatatypeReasoner().define(def.getDatatype(), def.getDefinition());
			}
			else if (theAxiom instanceof Rule) {
				// Rules and keys are both flagged as ABox changes, because they go into the rule
				// box rather than the TBox.
				changes.add(ChangeType.ABOX_ADD);
				getRuleBox().add((Rule) theAxiom);
			}
			else if (theAxiom instanceof HasKey) {
				changes.add(ChangeType.ABOX_ADD);
				// The original HasKey axiom is passed alongside its rule encoding.
				getRuleBox().add(encodeAsRule((HasKey) theAxiom), ImmutableSet.of(theAxiom));
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Encodes a key axiom as a rule that equates two members of the key class when they share
	 * every key property value. Example: a key on class C with object property p and data property
	 * d gives body x p z0, y p z0, x d z1, y d z1, x type C, y type C, and head x sameAs y. The
	 * counter runs across both loops, so every key property gets its own variable name.
	 */
	private Rule encodeAsRule(HasKey theAxiom) {
		int varId = 0;

		Individual x = TermFactory.individualVariable("x");
		Individual y = TermFactory.individualVariable("y");

		Collection<RuleAtom> head = ImmutableSet.of(x.sameAs(y));
		Collection<RuleAtom> body = Lists.newArrayList();

		for (ObjectProperty p : theAxiom.getObjectProperties()) {
			Individual z = TermFactory.individualVariable("z" + (varId++));
			body.add(x.fact(p, z));
			body.add(y.fact(p, z));
		}

		for (DataProperty p : theAxiom.getDataProperties()) {
			LiteralValue z = TermFactory.literalVariable("z" + (varId++));
			body.add(x.fact(p, z));
			body.add(y.fact(p, z));
		}

		ClassExpression cls = theAxiom.getKeyClass();
		body.add(x.type(cls));
		body.add(y.type(cls));

		return TermFactory.rule(head, body);
	}

	public IndNode addIndividual(Individual i) {
		// The node gets the independent dependency set, so it does not depend on any branch
		// choice.
		IndNode ind = abox.addIndividual(i, DependencySet.INDEPENDENT);
		LOGGER.trace("individual {}", i);

		changes.add(ChangeType.ABOX_ADD);

		// In incremental mode the completed ABox is extended in place. Every recorded branch's
		// node count is raised by one to include the new node, and the change tracker lists the
		// node as both updated and new.
		if (this.canUseIncConsistency()) {
			for (int j = 0; j < abox.getBranches().size(); j++) {
				Branch branch = abox.getBranches().get(j);
				branch.setNodeCount(branch.getNodeCount() + 1);
			}
			abox.getIncrementalChangeTracker().addUpdatedIndividual(abox.getIndividual(i));
			abox.getIncrementalChangeTracker().addNewIndividual(abox.getIndividual(i));
		}

		return ind;
	}

	/**
	 * Returns false and stores nothing when annotation support is globally off. Otherwise the
	 * inner map and set are created on first use. A repeated value collapses in the set, yet the
	 * call still returns true.
	 */
	public boolean addAnnotation(final Term s, final AnnotationProperty p, final AnnotationValue o) {
		if (!PelletOptions.USE_ANNOTATION_SUPPORT) {
			return false;
		}

		Map<AnnotationProperty, Set<AnnotationValue>> pidx = annotations.get(s);
		if (pidx == null) {
			pidx = Maps.newHashMap();
			annotations.put(s, pidx);
		}

		Set<AnnotationValue> oidx = pidx.get(p);
		if (oidx == null) {
			oidx = Sets.newHashSet();
			pidx.put(p, oidx);
		}

		oidx.add(o);

		return true;
	}

	public void prepare() {
		// With no pending change, every box is already prepared and the recorded tasks stay valid.
		if (!isChanged()) {
			return; // nothing has changed; no need to re-prepare the reasoner
		}

		Timer timer = timers.startTimer("preprocessing");

		// anything requiring reasoning is removed
		state.remove(ReasoningTask.CONSISTENCY);
		state.remove(ReasoningTask.REALIZATION);

		// Computed before any change is cleared, since it reads the pending flags. Example:
		// classification done, only ABox additions pending and no nominals, so the hierarchy and
		// classifier are kept. Nominals also keep it when USE_PSEUDO_NOMINALS is set.
		boolean reuseHierarchy = state.contains(ReasoningTask.CLASSIFICATION) && !isTBoxChanged() && !isRBoxChanged() && (!expressivity.hasNominal() || PelletOptions.USE_PSEUDO_NOMINALS);

		// The role hierarchy is prepared before the TBox. Domain and range are propagated only
		// after the TBox is prepared.
		if (isRBoxChanged()) {
			// prepare the role hierarchy
			LOGGER.trace("Role hierarchy...");
			Timer t = timers.startTimer("rbox");
			rbox.prepare();
			t.stop();
		}

		if (isTBoxChanged()) {
			// prepare the TBox
			LOGGER.trace("Prepare TBox...");
			Timer t = timers.startTimer("normalize");
			tbox.prepare();
			t.stop();
		}

		if (isRBoxChanged()) {
			// propagate domain and range of properties
			rbox.propagateDomainRange();
		}

		if (options.is(PelletReasoningOptions.RULE_REASONING)) {
			// rules are prepared after the TBox
			ruleBox.prepare();
		}

		// Must run before changes.clear(), because afterwards the pending TBox, RBox and ABox
		// deletion flags it checks are gone.
		canUseIncConsistency = canUseIncConsistency();

		// These cases apply only once the ABox has been expanded. Example: a pending TBOX_DEL
		// forces reset(true). A pending RBOX_ADD alone gives reset(false). A lone ABOX_DEL in
		// incremental mode restores dependencies. A lone ABOX_ADD does nothing here.
		if (abox.isComplete()) {
			// something changed in the TBox or RBox, so we must reapply all
			// expansion rules
			if (changes.contains(ChangeType.TBOX_DEL) || changes.contains(ChangeType.RBOX_DEL) || !canUseIncConsistency && changes.contains(ChangeType.ABOX_DEL)) {
				this.abox.reset(true);
			}
			// with additions, we can reapply only the rules that are affected by the
			// new axioms
			else if (changes.contains(ChangeType.TBOX_ADD) || changes.contains(ChangeType.RBOX_ADD)) {
				this.abox.reset(false);
			}
			// perform incremental restoration
			else if (canUseIncConsistency && changes.contains(ChangeType.ABOX_DEL)) {
				IncrementalRestore.restoreDependencies(this);
			}
		}

		// Read before changes.clear() below.
		boolean changedDeletion = changes.contains(ChangeType.TBOX_DEL) || changes.contains(ChangeType.RBOX_DEL) || changes.contains(ChangeType.ABOX_DEL);

		changes.clear();

		// add() only ever calls updateWith, so after a deletion the expressivity can still report
		// features that no longer occur. Rebuilding it from getAxioms() drops them.
		if (!canUseIncConsistency && changedDeletion) {
			LOGGER.trace("Expressivity...");
			expressivity = new Expressivity();
			expressivity.updateWith(getAxioms());
		}

		// The argument is true exactly when the hierarchy is being discarded.
		abox.clearCaches(!reuseHierarchy);
		abox.getCache().setMaxSize(PelletOptions.MAX_ANONYMOUS_CACHE);

		if (!reuseHierarchy) {
			state.remove(ReasoningTask.CLASSIFICATION);
			classifier = null;
			classHierarchy = null;
		}

		timer.stop();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(getInfo());
		}
	}

	/**
	 * Folds a class expression into the expressivity while the pending changes are ABox-only.
	 * Otherwise it does nothing, because prepare() will rebuild whatever is needed.
	 */
	public void updateExpressivity(Individual i, ClassExpression c) {
		if (isChanged() && !isTBoxChanged() && !isRBoxChanged()) {
			// only ABox changes are pending, so the expressivity is updated in place
			this.getExpressivity().updateWith(c);
		}
	}

	public String getInfo() {
		// prepare() itself calls getInfo() when debug logging is on. That nested prepare() returns
		// at once, because the changes were already cleared.
		prepare();

		StringBuffer buffer = new StringBuffer();
		buffer.append("Expressivity: " + getExpressivity() + " ");
		buffer.append("Classes: " + getClasses().size() + " ");
		buffer.append("Obj Properties: " + getObjectProperties().size() + " ");
		buffer.append("Data Properties: " + getDataProperties().size() + " ");
		buffer.append("Individuals: " + individuals.size() + " ");

		if (expressivity.hasNominal()) {
			buffer.append("Nominals: " + expressivity.getNominals().size() + " ");
		}

		return buffer.toString();
	}

	@Override
	public boolean contains(final NamedEntity theEntity) {
		// Entity kinds without a visit method in definitionChecker give false.
		return theEntity.accept(definitionChecker);
	}

	@Override
	public boolean isPerformed(final ReasoningTask theState) {
		// Any pending change makes every task read as not performed, even when it is still listed
		// in state.
		return !isChanged() && state.contains(theState);
	}

	public boolean isChanged() {
		return !changes.isEmpty();
	}

	/**
	 * True for pending additions to any of the three boxes, whatever deletions are also pending.
	 */
	public boolean isChangedAddition() {
		return changes.contains(ChangeType.TBOX_ADD) || changes.contains(ChangeType.RBOX_ADD) || changes.contains(ChangeType.ABOX_ADD);
	}

	public boolean isChangedDeletion() {
		return !changes.isEmpty();
	}

	public boolean isChanged(final ChangeType change) {
		return changes.contains(change);
	}

	public boolean isTBoxChanged() {
		return changes.contains(ChangeType.TBOX_ADD) || changes.contains(ChangeType.TBOX_DEL);
	}

	public boolean isRBoxChanged() {
		return changes.contains(ChangeType.RBOX_ADD) || changes.contains(ChangeType.RBOX_DEL);
	}

	public boolean isABoxChanged() {
		return changes.contains(ChangeType.ABOX_ADD) || changes.contains(ChangeType.ABOX_DEL);
	}

	/**
	 * Checks the consistency of the root ontology.
	 */
	private synchronized void consistency() {
		if (isPerformed(ReasoningTask.CONSISTENCY)) {
			return;
		}

		abox.setInitialized(false);
		prepare();

		Timer timer = getTimer(ReasoningTask.CONSISTENCY);

		timer.start();
		try {
			consistent = abox.consistency();
		}
		finally {
			timer.stop();
		}

		state.add(ReasoningTask.CONSISTENCY);

		LOGGER.debug("Consistent: {} ({}ms)", consistent, timer.getLast());
	}

	@Override
	public boolean isConsistent() {
		// Runs the check only when it is not already recorded for the current state.
		consistency();

		return consistent;
	}

	@Override
	public void ensureConsistency() {
		// Runs consistency() if needed and throws InconsistentOntologyException when the KB is
		// inconsistent.
		if (!isConsistent()) {
			throw new InconsistentOntologyException("Cannot do reasoning with inconsistent ontologies!");
		}
	}

	/**
	 * Classifies the root ontology
	 */
	public synchronized void classify() {
		// prepare() runs before the isPerformed test so that pending changes are handled first.
		// ensureConsistency() may run a full consistency check before the classifier is chosen.
		prepare();

		if (isPerformed(ReasoningTask.CLASSIFICATION)) {
			return;
		}

		ensureConsistency();

		LOGGER.debug("Classifying...");

		Timer timer = getTimer(ReasoningTask.CLASSIFICATION);

		timer.start();

		classHierarchy = getClassifier().classify();

		timer.stop();

		LOGGER.debug("Classifed");

		state.add(ReasoningTask.CLASSIFICATION);
	}

	/**
	 * Realizes the root ontology
	 */
	public synchronized void realize() {
		if (isPerformed(ReasoningTask.REALIZATION)) {
			return;
		}

		classify();

		if (!isPerformed(ReasoningTask.CLASSIFICATION)) {
			return;
		}

		Timer timer = getTimer(ReasoningTask.REALIZATION);

		timer.start();

		getRealizer().realize();

		timer.stop();

		state.add(ReasoningTask.REALIZATION);
	}

	@Override
	public Set<NamedClass> getClasses() {
		return tbox.getClasses();
	}

	@Override
	public Set<NamedObjectProperty> getObjectProperties() {
		return rbox.getObjectProperties();
	}

	@Override
	public Set<NamedAnnotationProperty> getAnnotationProperties() {
		return rbox.getAnnotationProperties();
	}

	@Override
	public Set<NamedDataProperty> getDataProperties() {
		return rbox.getDataProperties();
	}

	@Override
	public Collection<NamedDatatype> getDatatypes() {
		return abox.getDatatypeReasoner().getDatatypes();
	}

	@Override
	public Set<Individual> getIndividuals() {
		// Read-only view backed by the live set, so later declarations show up in it.
		return Collections.unmodifiableSet(individuals);
	}

	public Set<Term> getAnnotationSubjects() {
		// Returns the annotation map's own key set, so removals through it also remove entries
		// from the map.
		return annotations.keySet();
	}

	@Override
	public boolean isSatisfiable(ClassExpression c) {
		ensureConsistency();

		if (isPerformed(ReasoningTask.CLASSIFICATION) && c.isNamed()) {
			return !getClassHierarchy().isEquivalent(Classes.NOTHING, (NamedClass) c);
		}
		else {
			c = Types.normalize(c);

			return abox.isConsistent(ImmutableList.of(DefaultABox.SATISFIABILITY_IND.type(c)));
		}
	}

	@Override
	public ABox getABox() {
		return abox;
	}

	@Override
	public RBox getRBox() {
		return rbox;
	}

	@Override
	public TBox getTBox() {
		return tbox;
	}

	@Override
	public DatatypeReasoner getDatatypeReasoner() {
		return abox.getDatatypeReasoner();
	}

	public void setTimeout(final long theTimeout) {
		// Sets the timeout on the main timer of this KB's Timers.
		timers.mainTimer.setTimeout(theTimeout);
	}

	@Override
	public Hierarchy<NamedClass> getClassHierarchy() {
		// Classifies on demand, so the result reflects all pending changes.
		classify();

		return classHierarchy;
	}

	/**
	 * Checks whether incremental consistency checking can be used. The KB must
	 * not have both nominals and inverse properties, must have no rules, the
	 * TBox and RBox must be unchanged, the ABox must be completely expanded, the
	 * USE_INCREMENTAL_CONSISTENCY option must be set and, if there are ABox
	 * deletions, the USE_INCREMENTAL_DELETION option must be set too.
	 *
	 * @return true if incremental consistency checking can be used, false
	 *         otherwise
	 */
	protected boolean canUseIncConsistency() {
		// Reads the pending changes, so the answer can differ before and after prepare() clears
		// them. Example: nominals without inverse properties still allow incremental checking.
		return (!expressivity.hasNominal() || !expressivity.hasInverse()) && getRuleBox().getAxioms().isEmpty() && !isTBoxChanged() && !isRBoxChanged() && abox.isComplete() && PelletOptions.USE_INCREMENTAL_CONSISTENCY && (!changes.contains(ChangeType.ABOX_DEL) || PelletOptions.USE_INCREMENTAL_DELETION);
	}

	/**
	 * Returns normally when incremental checking is possible. Otherwise it prepares the KB and
	 * throws UnsupportedOperationException naming the first reason that matches, tested in the
	 * order written.
	 */
	public void ensureIncConsistency(boolean aboxDeletion) {
		if (this.canUseIncConsistency()) {
			return;
		}

		prepare();

		String msg = "ABox " + (aboxDeletion ? "deletion" : "addition") + " failed because ";

		if (expressivity == null) {
			msg = msg + "an initial consistency check has not been performed on this KB";
		}
		else if (expressivity.hasNominal()) {
			msg = msg + "KB has nominals";
		}
		else if (expressivity.hasInverse()) {
			msg = msg + "KB has inverse properties";
		}
		else if (isTBoxChanged()) {
			msg = msg + "TBox changed";
		}
		else if (isRBoxChanged()) {
			msg = msg + "RBox changed";
		}
		else if (!PelletOptions.USE_INCREMENTAL_CONSISTENCY) {
			msg = msg + "configuration option USE_INCREMENTAL_CONSISTENCY is not enabled";
		}
		else if (aboxDeletion) {
			msg = msg + "configuration option USE_INCREMENTAL_DELETION is not enabled";
		}
		else {
			msg = msg + "of an unknown reason";
		}

		throw new UnsupportedOperationException(msg);
	}

	/**
	 * Handles the case where the ontology refers to an entity that hasn't been
	 * defined.
	 * <p>
	 * This behavior can be toggled by {@link PelletOptions#SILENT_UNDEFINED_ENTITY_HANDLING}.
	 * If this is true, then no exception will be raised. Otherwise, we'll always
	 * raise an error.
	 * </p>
	 *
	 * @param msg the exception message to raise if necessary
	 */
	protected static void handleUndefinedEntity(final String msg) {
		// Throws a RuntimeException carrying msg unless SILENT_UNDEFINED_ENTITY_HANDLING is set.
		if (!PelletOptions.SILENT_UNDEFINED_ENTITY_HANDLING) {
			throw new RuntimeException(msg);
		}
	}

	@Override
	public RuleBox getRuleBox() {
		return ruleBox;
	}

	@Override
	public Timers getTimers() {
		return timers;
	}

	@Override
	public Timer getTimer(final ReasoningTask theTimer) {
		// Keys are the lower-case task names registered in the constructor.
		return timers.getTimer(theTimer.name().toLowerCase());
	}

	@Override
	public boolean ask(AtomicQueryAtom theAtom) throws UnsupportedOperationException {
		// Pending changes are applied before the entailment checker answers.
		prepare();
		return this.entailmentChecker.ask(theAtom);
	}

	@Override
	public Set<Axiom> explain(Axiom theAxiom) throws UnsupportedOperationException {
		// Like ask(), pending changes are applied before the checker builds the axiom set.
		prepare();
		return this.entailmentChecker.explain(theAxiom);
	}

	@Override
	public Hierarchy<NamedDataProperty> getDataPropertyHiearchy() {
		prepare();
		return rbox.getDataHierarchy();
	}

	@Override
	public Hierarchy<NamedDatatype> getDatatypeHiearchy() {
		prepare();
		return HierarchyFactory.createDatatypeHierachy();
	}

	@Override
	public Hierarchy<NamedObjectProperty> getObjectPropertyHiearchy() {
		prepare();
		return rbox.getObjectHierarchy();
	}

	/**
	 * Each of the three reasoning tasks runs its own entry point and returns true. Any other task
	 * does nothing and returns false.
	 */
	@Override
	public boolean perform(ReasoningTask theState) {
		boolean ok = true;
		switch (theState) {
			case CONSISTENCY:
				isConsistent();
				break;
			case CLASSIFICATION:
				classify();
				break;
			case REALIZATION:
				realize();
				break;
			default:
				ok = false;
		}

		return ok;
	}

	@Override
	public <T extends Entity> Iterable<T> selectEntity(AtomicQueryAtom theAtom, Class<T> theEntity) throws UnsupportedOperationException, ClassCastException {
		// The element type is not checked here. A mismatch with theEntity surfaces as
		// ClassCastException when the caller reads the elements.
		return (Iterable<T>) (Iterable) retrievalEngine.execute(theAtom);
	}

	@Override
	public ResultSet selectAll(AtomicQueryAtom theAtom) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addListener(AxiomListener theAxiomListener) {

	}

	@Override
	public void removeListener(AxiomListener theAxiomListener) {

	}

	@Override
	public TableauEntailmentChecker getEntailmentChecker() {
		return entailmentChecker;
	}

	/**
	 * Applied to every axiom stored by add(). A change flag is raised only when the relevant
	 * declare call returns true, and declared individuals also go into the individuals set.
	 */
	private TermVisitorVoid definitionTracker = new RecursiveTermVisitorVoid() {

		@Override
		public void visit(DatatypeDefinition axiom) {
			getDatatypeReasoner().define(axiom.getDatatype(), axiom.getDefinition());
		}

		@Override
		public void visit(NamedDatatype d) {
			// Datatype declarations go to the datatype reasoner and raise no change flag.
			getDatatypeReasoner().declare(d);
		}

		@Override
		public void visit(NamedClass c) {
			if (tbox.declare(c)) {
				changes.add(ChangeType.TBOX_ADD);
			}
		}

		@Override
		public void visit(NamedAnnotationProperty p) {
			if (rbox.declare(p)) {
				changes.add(ChangeType.RBOX_ADD);
			}
		}

		@Override
		public void visit(NamedDataProperty p) {
			if (rbox.declare(p)) {
				changes.add(ChangeType.RBOX_ADD);
			}
		}

		@Override
		public void visit(NamedObjectProperty p) {
			if (rbox.declare(p)) {
				changes.add(ChangeType.RBOX_ADD);
			}
		}

		@Override
		public void visit(AnonIndividual ind) {
			if (abox.declare(ind)) {
				individuals.add(ind);
				changes.add(ChangeType.ABOX_ADD);
			}
		}

		@Override
		public void visit(NamedIndividual ind) {
			if (abox.declare(ind)) {
				individuals.add(ind);
				changes.add(ChangeType.ABOX_ADD);
			}
		}
	};

	/**
	 * Answers contains(). Terms without a visit method here give false. Individuals are checked
	 * against the individuals set, and the other kinds against their box or the datatype reasoner.
	 */
	private TermVisitor<Boolean> definitionChecker = new BaseTermVisitor<Boolean>() {

		@Override
		protected Boolean defaultVisit(Term s) {
			return Boolean.FALSE;
		}

		@Override
		public Boolean visit(NamedDatatype d) {
			return getDatatypeReasoner().isDeclared(d);
		}

		@Override
		public Boolean visit(NamedClass c) {
			return tbox.isDeclared(c);
		}

		@Override
		public Boolean visit(NamedAnnotationProperty p) {
			return rbox.isDeclared(p);
		}

		@Override
		public Boolean visit(NamedDataProperty p) {
			return rbox.isDeclared(p);
		}

		@Override
		public Boolean visit(NamedObjectProperty p) {
			return rbox.isDeclared(p);
		}

		@Override
		public Boolean visit(AnonIndividual ind) {
			return individuals.contains(ind);
		}

		@Override
		public Boolean visit(NamedIndividual ind) {
			return individuals.contains(ind);
		}
	};

}
