/*
 * Builds the inferred class hierarchy by tableau reasoning, placing each named class below its
 * most specific supers and above its most specific subs. classify() calls prepare() on first use,
 * which builds the told hierarchy, the definition order, the per-class concept flags (CDChecker)
 * and the marker; classify(NamedClass, boolean) depends on all of these being set. Classes are
 * then placed one at a time in definition order, split into two phases when completely defined
 * (CD) classification is on. For each class, satisfiability checks come first, then a top search
 * or the told supers, then an equivalence shortcut or a bottom search, and finally insertion into
 * the shared hierarchy.
 */
package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.PelletOptions;
import com.clarkparsia.pellet.api.kb.Expressivity;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.axiom.PropertyDomain;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.tableau.TableauEntailmentChecker;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.abox.ABoxStats;
import com.clarkparsia.pellet.tableau.tbox.TBox;
import com.clarkparsia.pellet.tableau.tbox.Unfolding;
import com.clarkparsia.pellet.util.Vars;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.selrobex.common.base.DataKey;
import com.selrobex.common.timer.Timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;

public class TableauClassifier extends AbstractClassifier {

	private static final Logger	LOGGER				= LoggerFactory.getLogger(TableauClassifier.class);
	/**
	 * Classes with these flags go into the first phase, where top search is not required. Of
	 * these, only COMPLETELY_DEFINED actually skips it; PRIMITIVE and OTHER still run a top
	 * search. NONPRIMITIVE, NONPRIMITIVE_TA and unflagged classes go into phase two.
	 */
	private static final Set<ConceptFlag>	PHASE1_FLAGS		= EnumSet.of(ConceptFlag.COMPLETELY_DEFINED, ConceptFlag.PRIMITIVE, ConceptFlag.OTHER);

	protected Collection<NamedClass> classes;
	private DefinitionOrder definitionOrder;
	private boolean useCD;
	private CDChecker cdChecker;
	private Hierarchy<NamedClass> toldHierarchy;

	/**
	 * Set by prepare() so that classify() builds the told hierarchy, definition order and flags
	 * only once per instance.
	 */
	private boolean prepared = false;

	protected Expressivity expressivity;
	protected TBox tbox;
	protected TableauEntailmentChecker entailmentChecker;

	public TableauClassifier(final TableauKB kb) {
		super(kb, kb.getTimers());

		expressivity = kb.getExpressivity();
		tbox = kb.getTBox();
		entailmentChecker = kb.getEntailmentChecker();
	}

	@Override
	public Hierarchy<NamedClass> classify() {
		classes = kb.getClasses();

		monitor = kb.getOptions().get(PelletReasoningOptions.PROGRESS_MONITOR);
		monitor.setProgressTitle("Classifying");
		monitor.setProgressLength(classes.size());
		monitor.taskStarted();

		hierarchy = null;

		if (LOGGER.isDebugEnabled()) {
			timers.createTimer("classifySub");
			LOGGER.debug("Classes: " + classes.size());
		}

		if (!prepared) {
			Timer t = timers.startTimer("taxBuilder.prepare");
			prepare();
			t.stop();
		}

		LOGGER.info("Starting classification...");
		boolean completed = true;

		Iterator<NamedClass> phase1;
		Iterator<NamedClass> phase2;

		// Both lists keep definition order, so within each phase a class is still visited after
		// the classes it is defined from.
		if (useCD) {
			List<NamedClass> phase1List = new ArrayList<NamedClass>();
			List<NamedClass> phase2List = new ArrayList<NamedClass>();
			for (NamedClass c : definitionOrder) {
				if (PHASE1_FLAGS.contains(cdChecker.getFlag(c))) {
					phase1List.add(c);
				} else {
					phase2List.add(c);
				}
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Using CD classification with phase1: " + phase1List.size() + " phase2: " + phase2List.size());
				logList("Phase 1", phase1List);
				logList("Phase 2", phase2List);
			}
			phase1 = phase1List.iterator();
			phase2 = phase2List.iterator();
		}
		else {
			// With CD off, phase one is empty and every class is classified with a required top
			// search.
			phase1 = ImmutableSet.<NamedClass>of().iterator();
			phase2 = definitionOrder.iterator();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("CD classification disabled");
			}
		}

		// The && short-circuits, so a cancellation during phase one returns false and phase two
		// never runs.
		completed = completed && classify(phase1, false);
		completed = completed && classify(phase2, true);

		monitor.taskFinished();

		LOGGER.debug("Finished classification.");
		definitionOrder = null;
		marker.clearMarks();

		return hierarchy;
	}

	private void logList(final String header, List<NamedClass> list) {
		if (!LOGGER.isTraceEnabled()) {
			return;
		}

		LOGGER.trace(header);
		int i = 0;

		for (NamedClass c : list) {
			LOGGER.trace("{}) {}", i, c);
			i++;
		}
	}

	/**
	 * Stops at the first class after which the monitor reports cancellation, so that class is
	 * placed but the rest of the iterator is not. Returns true only when the iterator is
	 * exhausted.
	 */
	protected boolean classify(Iterator<NamedClass> phase, boolean requireTopSearch) {
		Timer classifyTimer = tbox.getKB().getTimer(ReasoningTask.CLASSIFICATION);

		while (phase.hasNext()) {
			NamedClass c = phase.next();
			classify(c, requireTopSearch);
			monitor.incrementProgress();
			classifyTimer.check();

			if (monitor.isCanceled()) {
				return false;
			}
		}

		return true;
	}

	public void prepare() {
		prepared = true;

		// CD classification needs the option, no unfoldings of Thing (no axioms that apply to
		// every individual) and no nominals. When any of these fails, every class gets a full top
		// search.
		useCD = PelletOptions.USE_CD_CLASSIFICATION && !tbox.unfold(Classes.THING).hasNext()
				&& !expressivity.hasNominal();

		hierarchy = HierarchyFactory.createClassHierachy();

		Timer classifyTimer = tbox.getKB().getTimer(ReasoningTask.CLASSIFICATION);
		StructuralClassifier structuralClassifier = new StructuralClassifier(kb);
		// Every KB class is added after structural classification so that toldHierarchy.get(c)
		// yields a node for each class, which getCDSupers asserts and CDChecker reads.
		toldHierarchy = structuralClassifier.classify();

		for (NamedClass cls : kb.getClasses()) {
			toldHierarchy.add(cls);
		}

		classifyTimer.check();

		// Must exist before the CDChecker is built, because its constructor iterates the order and
		// asks it about cycles.
		definitionOrder = new DefaultDefinitionOrder(tbox, expressivity, null);
		classifyTimer.check();

		cdChecker = new CDChecker();
		classifyTimer.check();

		// Built last, since it needs both the fresh hierarchy and the told hierarchy along with
		// the told disjoints.
		marker = new ClassificationMarker(hierarchy, toldHierarchy, structuralClassifier.getToldDisjoints());
	}

	/**
	 * Named classes are placed (or looked up) and their super nodes copied. An unsatisfiable
	 * expression yields an empty list, and any other expression gets a top search without being
	 * added to the hierarchy.
	 */
	public List<HierarchyNode<NamedClass>> classifySupers(ClassExpression c) {
		if (c.isNamed()) {
			HierarchyNode<NamedClass> node = classify((NamedClass) c);

			return ImmutableList.copyOf(node.getSupers());
		}
		else if (!kb.isSatisfiable(c)) {
			return ImmutableList.of();
		}
		else {
			return doTopSearch(c);
		}
	}

	public List<HierarchyNode<NamedClass>> classifySubs(ClassExpression c) {
		if (c.isNamed()) {
			HierarchyNode<NamedClass> node = classify((NamedClass) c);

			return ImmutableList.copyOf(node.getSubs());
		}
		else if (!kb.isSatisfiable(c)) {
			return ImmutableList.of();
		}
		else {
			// The bottom search is seeded with the supers from a top search, so it starts below
			// them.
			return doBottomSearch(c, classifySupers(c));
		}
	}

	/**
	 * Returns a non-null node only if C was merged with Nothing (unsatisfiable) or, with caching
	 * on, with Thing (not C unsatisfiable). Otherwise it returns null, which tells the caller to
	 * classify C normally.
	 */
	private HierarchyNode<NamedClass> checkSatisfiability(NamedClass c) {
		Timer t = timers.startTimer("classifySat");
		boolean isSatisfiable = kb.isSatisfiable(c);
		t.stop();

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Satisfiable " + (isSatisfiable ? "true" : "*****FALSE*****") + " (" + t.getLast() + "ms)");
		}

		if (!isSatisfiable) {
			hierarchy.addEquivalent(Classes.NOTHING, c);
		}

		if (PelletOptions.USE_CACHING) {
			t = timers.startTimer("classifySatNot");
			ObjectNot notC = TermFactory.not(c);
			isSatisfiable = kb.isSatisfiable(notC);
			t.stop();

			if (!isSatisfiable) {
				hierarchy.addEquivalent(Classes.THING, c);
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(isSatisfiable + " (" + t.getLast() + "ms)");
			}
		}

		return hierarchy.get(c);
	}

	private HierarchyNode<NamedClass> classify(NamedClass c) {
		return classify(c, true);
	}

	/**
	 * Returns at once for a class already in the hierarchy, so repeated or recursive requests
	 * never classify a class twice.
	 */
	private HierarchyNode<NamedClass> classify(NamedClass c, boolean requireTopSearch) {
		HierarchyNode<NamedClass> node = hierarchy.get(c);
		if (node != null) {
			return node;
		}

		node = checkSatisfiability(c);
		if (node != null) {
			return node;
		}

		ConceptFlag flag = cdChecker.getFlag(c);
		// A class that CDChecker never flagged is treated as OTHER, so it gets both a top and a
		// bottom search.
		if (flag == null) {
			flag = ConceptFlag.OTHER;
		}

		// The top search is skipped only in phase one, only with CD on and only for
		// COMPLETELY_DEFINED classes, which take their told supers instead.
		boolean skipTopSearch = !requireTopSearch && useCD && flag == ConceptFlag.COMPLETELY_DEFINED;
		List<HierarchyNode<NamedClass>> supers;
		boolean skipBottomSearch;
		if (skipTopSearch) {
			supers = cdChecker.getCDSupers(c);
			skipBottomSearch = true;
		}
		else {
			supers = doTopSearch(c);

			// With CD on, PRIMITIVE and COMPLETELY_DEFINED classes get no bottom search and are
			// inserted with an empty subs list.
			skipBottomSearch = useCD
					&& (flag == ConceptFlag.PRIMITIVE || flag == ConceptFlag.COMPLETELY_DEFINED);
		}

		List<HierarchyNode<NamedClass>> subs;
		if (skipBottomSearch) {
			subs = Collections.emptyList();
		}
		else {
			// With exactly one super S, testing S ⊑ C decides equivalence. For example, if top
			// search gives supers [A] and A ⊑ C holds, C joins A's node and that node is returned
			// without a bottom search.
			if (supers.size() == 1) {
				HierarchyNode<NamedClass> supNode = supers.iterator().next();
				NamedClass sup = supNode.getElement();

				Timer t = timers.startTimer("eqCheck");
				boolean isEq = isSubClassOf(sup, c);
				t.stop();

				if (isEq) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(c + " = " + sup);
					}
					hierarchy.addEquivalent(supNode.getElement(), c);

					return supNode;
				}
			}
			subs = doBottomSearch(c, supers);
		}

		// Inserts C between the found subs and supers.
		hierarchy.add(c, subs, supers);

		// carry over the told equivalents of c into its new node
		HierarchyNode<NamedClass> toldNode = toldHierarchy.get(c);
		if (toldNode != null) {
			node = hierarchy.get(c);
			for (NamedClass eq : toldNode.getElements()) {
				node.addElement(eq);
			}
		}

		return node;
	}

	/**
	 * Assigns each class one ConceptFlag, which decides its phase and which searches classify()
	 * skips for it.
	 */
	private class CDChecker {
		private final DataKey<Boolean>	MARK	= DataKey.create(CDChecker.class.getName() + ".MARK");

		private final Map<NamedClass, ConceptFlag> conceptFlags = Maps.newHashMap();

		public CDChecker() {
			// Named classes used as object-property domains, directly or as an operand of an
			// and/or, are flagged OTHER first. The loop below skips any class that already has a
			// flag, so these keep OTHER unless the nonprimitive branch overwrites them.
			Iterable<? extends PropertyDomain> domainAxioms = kb.getAxioms(Vars.OP.domain(Vars.CLS));
			for (PropertyDomain domainAxiom : domainAxioms) {
				ClassExpression c = domainAxiom.getDomain();
				if (c.isNamed()) {
					this.conceptFlags.put((NamedClass) c, ConceptFlag.OTHER);
				}
				else if (c instanceof ObjectAnd || c instanceof ObjectOr) {
					TermSet<ClassExpression> terms = (TermSet<ClassExpression>) c;
					for (ClassExpression d : terms) {
						if (d.isNamed()) {
							this.conceptFlags.put((NamedClass) d, ConceptFlag.OTHER);
						}
					}
				}
			}

			for (NamedClass c : definitionOrder) {
				Iterator<Unfolding> unfoldingList = tbox.unfold(c);

				// A class is NONPRIMITIVE if it is not primitive in the TBox, lies on a definition
				// cycle, or has told equivalents besides itself. Each named class in its
				// unfoldings becomes PRIMITIVE unless it already has a flag other than
				// COMPLETELY_DEFINED.
				if (!tbox.isPrimitive(c) || definitionOrder.isCyclic(c) || toldHierarchy.getEquivalents(c).size() > 1) {
					this.conceptFlags.put(c, ConceptFlag.NONPRIMITIVE);

					while (unfoldingList.hasNext()) {
						Unfolding unf = unfoldingList.next();
						for (NamedClass d : TermCollector.collect(unf.getResult(), NamedClass.class)) {
							ConceptFlag current = conceptFlags.get(d);
							if (current == null || current == ConceptFlag.COMPLETELY_DEFINED) {
								this.conceptFlags.put(d, ConceptFlag.PRIMITIVE);
							}
						}
					}

					continue;
				}

				boolean flagged = false;
				// Flattens the told super nodes into their classes. Only flags set earlier in this
				// loop (or by the domain pass) are seen, and one nonprimitive ancestor makes C
				// NONPRIMITIVE_TA.
				for (NamedClass sup : Iterables.concat(toldHierarchy.get(c).getSupers())) {
					ConceptFlag supFlag = this.conceptFlags.get(sup);
					if (supFlag == ConceptFlag.NONPRIMITIVE || supFlag == ConceptFlag.NONPRIMITIVE_TA) {
						this.conceptFlags.put(c, ConceptFlag.NONPRIMITIVE_TA);
						flagged = true;
						break;
					}
				}
				if (flagged || this.conceptFlags.get(c) != null) {
					continue;
				}

				// The remaining classes become COMPLETELY_DEFINED when every unfolding is a CD
				// description, and PRIMITIVE otherwise. The iterator has not been consumed on this
				// path.
				this.conceptFlags.put(c, isCDDesc(unfoldingList) ? ConceptFlag.COMPLETELY_DEFINED : ConceptFlag.PRIMITIVE);
			}

			if (LOGGER.isDebugEnabled()) {
				int[] counts = new int[ConceptFlag.values().length];
				Arrays.fill(counts, 0);
				for (NamedClass c : kb.getClasses()) {
					counts[this.conceptFlags.get(c).ordinal()]++;
				}
				LOGGER.debug("Concept flags:");
				for (ConceptFlag flag : ConceptFlag.values()) {
					LOGGER.debug("\t" + flag + " = " + counts[flag.ordinal()]);
				}
			}
		}

		private boolean isCDDesc(Iterator<Unfolding> unfoldingList) {
			while (unfoldingList.hasNext()) {
				Unfolding unf = unfoldingList.next();
				if (!isCDDesc(unf.getResult())) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Null, named classes, universal restrictions, negated named classes and conjunctions made
		 * only of these count as CD. For example, A and (all r B) is CD, while (some r B) or (A or
		 * B) is not.
		 */
		private boolean isCDDesc(ClassExpression desc) {
			if (desc == null) {
				return true;
			}
			if (desc.isNamed()) {
				return true;
			}
			if ((desc instanceof ObjectAll) || (desc instanceof DataAll)) {
				return true;
			}
			if (desc instanceof ObjectAnd) {
				for (ClassExpression c : ((ObjectAnd) desc)) {
					if (!isCDDesc(c)) {
						return false;
					}
				}
				return true;
			}
			if (desc instanceof ObjectNot) {
				ClassExpression negd = ((ObjectNot) desc).getArg();
				if (negd instanceof NamedClass) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns null for classes never flagged. classify() then treats them as OTHER, and
		 * classify() puts them in phase two.
		 */
		public ConceptFlag getFlag(NamedClass c) {
			return conceptFlags.get(c);
		}

		// Completely defined classes are placed below their told supers without a top search
		public List<HierarchyNode<NamedClass>> getCDSupers(NamedClass c) {
			List<HierarchyNode<NamedClass>> supers = new ArrayList<HierarchyNode<NamedClass>>();

			NodeMarker<NamedClass> marker = new NodeMarker<NamedClass>();
			HierarchyNode<NamedClass> toldTaxNode = toldHierarchy.get(c);
			assert toldTaxNode != null;
			Iterable<HierarchyNode<NamedClass>> cDefs = toldTaxNode.getSupers();

			// Stays true only while the told super being visited is the last one and no earlier
			// non-top super was seen. In that case that one candidate is the answer and no marking
			// is needed.
			boolean singleCandidate = true;
			Iterator<HierarchyNode<NamedClass>> i = cDefs.iterator();
			while (i.hasNext()) {
				HierarchyNode<NamedClass> def = i.next();
				if (def.isTop()) {
					continue;
				}

				HierarchyNode<NamedClass> candidate = hierarchy.get(def.getElement());
				if (candidate == null) {
					// A told super that is not yet in the hierarchy is logged and left out of the
					// result.
					LOGGER.warn("Invalid definition order for " + c + ", missing " + def.getElement());
				}
				else if (singleCandidate && !i.hasNext()) {
					supers.add(candidate);
				}
				else {
					singleCandidate = false;

					// Marking every strict ancestor of each candidate upward excludes any
					// candidate that lies above another candidate.
					for (HierarchyNode<NamedClass> ancestor : candidate.getSupers()) {
						marker.mark(ancestor, Boolean.TRUE, Direction.UP);
					}
				}
			}

			if (!singleCandidate) {
				// Only candidates the marker left unmarked are kept. For told supers A and B with
				// A ⊑ B, marking from A reaches B and leaves just A.
				for (HierarchyNode<NamedClass> def : cDefs) {
					if (def.isTop()) {
						continue;
					}

					HierarchyNode<NamedClass> candidate = hierarchy.get(def.getElement());
					if (candidate != null && !marker.isMarked(candidate)) {
						supers.add(candidate);
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace("...completely defined by " + candidate.getElement().getName());
						}
					}
				}
			}

			// A class whose only usable told super is Top, or which has none, is placed directly
			// below Top.
			if (supers.isEmpty()) {
				supers.add(hierarchy.getTop());
			}

			// The marker is local, so clearing it leaves no marks on the shared hierarchy nodes.
			marker.clearMarks();

			return supers;
		}
	}

	@Override
	protected boolean isSubClassOf(ClassExpression sub, ClassExpression sup) {
		long time = 0;
		long count = 0;

		ABoxStats stats = null;
		if (LOGGER.isTraceEnabled()) {
			stats = ((TableauKB) kb).getABox().getStats();
			count = stats.satisfiabilityCount;
			time = System.currentTimeMillis();
		}

		boolean result = entailmentChecker.isSubClassOf(sub, sup) == TableauEntailmentChecker.ENTAILED;

		if (LOGGER.isTraceEnabled()) {
			String sign = stats.satisfiabilityCount > count ? "+" : "-";
			time = System.currentTimeMillis() - time;
			if (sign.equals("+")) {
				LOGGER.trace("Subsumption testing for [" + sub + "," + sup + "]...done (" + (result ? "+" : "-") + ") (" + sign + time + "ms)");
			}
		}

		return result;
	}
}
