/*
 * Translates axioms and rules into clauses and passes each clause to a ClauseHandler. A clause is
 * a head atom implied by a body conjunction, and each one records the axiom it came from. clausify
 * records that source axiom, then dispatches the axiom to the matching visit overload. Each
 * overload builds its clauses over the shared variables x, y and z, using one clause builder that
 * is reset before every clause. Subclass axioms go through getTerms, which maps class expressions
 * to atoms, introduces fresh function terms for existentials in heads, and emits extra clauses for
 * max cardinalities. Conjunctions under Nothing also produce inequality clauses, and rules are
 * dropped unless every head variable is bound in the body.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.UnaryDataPropertyAxiom;
import com.clarkparsia.pellet.api.term.axiom.UnaryObjectPropertyAxiom;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.FunctionAtomRewriter;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.rules.VariableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Supplier;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

final class ClausificationVisitor extends BaseTermVisitorVoid implements Clausifier {
	private final static Logger LOGGER = LoggerFactory.getLogger(ClausificationVisitor.class);

	private final ClauseHandler mHandler;
	/**
	 * Variables 1, 2 and 3 are fixed as x, y and z, so every clause built from these fields shares
	 * the same variable numbering.
	 */
	private final Variable x = TermFactory.variable(1);
	private final Variable y = TermFactory.variable(2);
	private final Variable z = TermFactory.variable(3);

	/**
	 * Supplies a fresh suffix on each call; the suffixes name the auxiliary function terms that
	 * replace existentials in clause heads.
	 */
	private Supplier<String> mAuxiliaryFunctionalTerms;
	/**
	 * Set by every clausify call and read by each visit method, so a visit must not run before
	 * clausify has set it.
	 */
	private Axiom mOriginalAxiom;
	/**
	 * Wraps the datatype reasoner and turns datatype fillers and ranges into lists of atoms, which
	 * may hold more than one term.
	 */
	private final FunctionAtomRewriter mFunctionAtomRewriter;
	/**
	 * Shared across all clauses: each use starts with reset(), and a clause must be fully built
	 * before another one is started.
	 */
	private ClauseBuilder mClauseBuilder = ClauseBuilder.newClause();

	ClausificationVisitor(final ClauseHandler theHandler, final DatatypeReasoner theReasoner, final Supplier<String> theSupplier) {
		mHandler = theHandler;
		mFunctionAtomRewriter = new FunctionAtomRewriter(theReasoner);
		mAuxiliaryFunctionalTerms = theSupplier;
	}

	@Override
	public void clausify(final Axiom theAxiom, final Axiom theOriginalAxiom) {
		// The generated clauses are linked to the original axiom; without one, theAxiom itself is used.
		mOriginalAxiom = theOriginalAxiom == null ? theAxiom : theOriginalAxiom;

		// Dispatches to the visit overload that matches the axiom's runtime type; that overload
		// emits the clauses.
		theAxiom.accept(this);
	}

    private void outputClause(final Clause theClause) {
		// Every clause this class produces reaches the handler through this call, in the order it
		// is built.
		mHandler.handleClause(theClause);
	}

	protected String getNewAuxiliaryFunctionalTermName() {
		// Each call consumes a new supplier value, so two existentials in one axiom get different
		// function names, such as "_f_" plus two different suffixes.
		return "_f_" + mAuxiliaryFunctionalTerms.get();
	}

	@Override
	public void visit(final SubClassOf axiom) {
		// A nominal on the left is turned into ground facts and gets no variable-based clause.
		if (axiom.getSub() instanceof ObjectOneOf) {
			addABoxAssertions(axiom);
			return;
		}


		// A conjunction under Nothing also yields pairwise inequality clauses, and the general
		// translation below still runs for it.
		if (axiom.getSuper().equals(Classes.NOTHING) && axiom.getSub() instanceof ObjectAnd) {
			addDifferentFromClauses(axiom);
		}

		// Both term sets are computed before any clause is built here, because getTerms may itself
		// reset the shared builder and output max-cardinality clauses.
		Set<Term> head = getTerms(axiom.getSuper(), false);
		Set<Term> body = getTerms(axiom.getSub(), true);

		// Skip empty heads and bodies that already contain Nothing(x)
		if (!head.isEmpty() && !body.contains(OrtizTermFactory.classAssertion(Classes.NOTHING, x))) {
			// A head with several atoms becomes one clause per atom, each with the full body. For
			// example, A ⊑ B ⊓ C gives B(x) ← A(x) and C(x) ← A(x).
			for (Term t : head) {
				outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(t).body(body).buildClause());
			}
		}
	}

	@Override
	public void visit(final SubDataPropertyOf axiom) {
		final DataProperty S = axiom.getSub();
		final DataProperty R = axiom.getSuper();
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, y))
					.body(OrtizTermFactory.propertyAssertion(S, x, y)).buildClause());

	}

	@Override
	public void visit(final SubObjectPropertyOf axiom) {
		final ObjectProperty S = axiom.getSub();
		final ObjectProperty R = axiom.getSuper();
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, y))
					.body(OrtizTermFactory.propertyAssertion(S, x, y)).buildClause());
	}

	@Override
	public void visit(final SubAnnotationPropertyOf axiom) {
		final AnnotationProperty S = axiom.getSub();
		final AnnotationProperty R = axiom.getSuper();
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, y))
					.body(OrtizTermFactory.propertyAssertion(S, x, y)).buildClause());
	}

	@Override
	public void visit(final DisjointDataProperties axiom) {

			final DataProperty[] args = new DataProperty[axiom.getArgs().size()];
			axiom.getArgs().toArray(args);
			// Emits one clause for each unordered pair of properties: 3 properties give pairs
			// (0,1), (0,2) and (1,2), so 3 clauses. Fewer than 2 properties give none.
			for (int i = 0; i < args.length - 1; i++) {
				for (int j = i + 1; j < args.length; j++) {
					// Both properties holding between the same x and y leads to Nothing(x).
					outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x))
								.body(OrtizTermFactory.propertyAssertion(args[i], x, y),
											OrtizTermFactory.propertyAssertion(args[j], x, y)).buildClause());
				}
			}
	}

	@Override
	public void visit(final DisjointObjectProperties axiom) {

			final ObjectProperty[] args = new ObjectProperty[axiom.getArgs().size()];
			axiom.getArgs().toArray(args);

			for (int i = 0; i < args.length - 1; i++) {
				for (int j = i + 1; j < args.length; j++) {
					outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x))
								.body(OrtizTermFactory.propertyAssertion(args[i], x, y),
											OrtizTermFactory.propertyAssertion(args[j], x, y)).buildClause());
				}
			}
	}

	@Override
	public void visit(final DifferentIndividuals axiom) {

			final Individual[] args = new Individual[axiom.getArgs().size()];
			axiom.getArgs().toArray(args);

			// Emits one clause for each unordered pair; equating two listed individuals derives
			// Nothing for the first one.
			for (int i = 0; i < args.length - 1; i++) {
				for (int j = i + 1; j < args.length; j++) {
					outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, OrtizTermFactory.constant(args[i])))
								.body(OrtizTermFactory.equalityAssertion(OrtizTermFactory.constant(args[i]), OrtizTermFactory.constant(args[j]))).buildClause());
				}
			}

	}

	@Override
	public void visit(final DataPropertyRange axiom) {

		final DataProperty property = axiom.getProperty();
		final Datatype dataType = axiom.getRange();


		final List<Term> bodyTerms = Lists.newArrayList();
		bodyTerms.add(OrtizTermFactory.propertyAssertion(property, x, y));
		// Adds the negated datatype atoms for y, so a value of the property that falls outside the
		// range makes x a member of Nothing.
		bodyTerms.addAll(OrtizTermFactory.negativeDatatypeAssertion(mFunctionAtomRewriter, dataType, y));

		outputClause(mClauseBuilder.reset().original(mOriginalAxiom)
					.head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(bodyTerms).buildClause());

	}

	@Override
	public void visit(final Symmetric axiom) {
		final ObjectProperty R = axiom.getProperty();
		// R(y,x) implies R(x,y); one clause covers both directions because x and y are universally
		// quantified.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, y))
					.body(OrtizTermFactory.propertyAssertion(R, y, x)).buildClause());

	}

	@Override
	public void visit(final Asymmetric axiom) {

		final ObjectProperty R = axiom.getProperty();
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x))
					.body(OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, y, x)).buildClause());

	}

	@Override
	public void visit(final Reflexive axiom) {
		final ObjectProperty R = axiom.getProperty();
		// Every individual, as Thing(x), gets an R self-loop.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, x))
					.body(OrtizTermFactory.classAssertion(Classes.THING, x)).buildClause());

	}

	@Override
	public void visit(final Irreflexive axiom) {
		final ObjectProperty R = axiom.getProperty();
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x))
					.body(OrtizTermFactory.propertyAssertion(R, x, x)).buildClause());

	}

	@Override
	public void visit(final ObjectFunctional axiom) {

		// Two R-successors of the same x are equated: y = z.
		final ObjectProperty R = ((UnaryObjectPropertyAxiom) axiom).getProperty();
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.equalityAssertion(y, z))
					.body(OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, x, z)).buildClause());

	}

	@Override
	public void visit(final DataFunctional axiom) {
		final DataProperty R = ((UnaryDataPropertyAxiom) axiom).getProperty();
		// Data values are not equated; two distinct literal values of R for one x lead to Nothing
		// instead.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x))
					.body(OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, x, z),
								OrtizTermFactory.inequalityLiterals(y, z)).buildClause());

	}

	@Override
	public void visit(final ObjectInverseFunctional axiom) {
			final ObjectProperty R = ((UnaryObjectPropertyAxiom) axiom).getProperty();
			// Two R-predecessors of the same y are equated: x = z.
			outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.equalityAssertion(x, z))
						.body(OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, z, y)).buildClause());

	}

	@Override
	public void visit(final NegativeObjectPropertyAssertion axiom) {
		final ObjectProperty R = axiom.getProperty();
		final Term a = OrtizTermFactory.constant(axiom.getSubject());
		final Term b = OrtizTermFactory.constant(axiom.getObject());
		// The ground fact R(a,b) for the named pair leads to Nothing(a).
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, a))
					.body(OrtizTermFactory.propertyAssertion(R, a, b)).buildClause());
	}

	@Override
	public void visit(final NegativeDataPropertyAssertion axiom) {
		final DataProperty R = axiom.getProperty();
		final Term a = OrtizTermFactory.constant(axiom.getSubject());
		final Term b = OrtizTermFactory.constant(axiom.getObject());
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, a))
					.body(OrtizTermFactory.propertyAssertion(R, a, b)).buildClause());
	}

	@Override
	public void visit(final InverseProperties axiom) {
				final ObjectProperty R = axiom.getProperty();
				final ObjectProperty S = axiom.getInverseProperty();
				// Two clauses, one for each direction: R(x,y) implies S(y,x) and S(x,y) implies
				// R(y,x).
				outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(S, y, x))
							.body(OrtizTermFactory.propertyAssertion(R, x, y)).buildClause());
				outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, y, x))
							.body(OrtizTermFactory.propertyAssertion(S, x, y)).buildClause());
	}

	@Override
	public void visit(final Transitive axiom) {
			final ObjectProperty R = axiom.getProperty();
			outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, z))
						.body(OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, y, z)).buildClause());

	}

	@Override
	public void visit(final SubObjectPropertyChain axiom) {
			final List<Term> body = new ArrayList<>();
			int i = 0;
			for (final ObjectProperty op : axiom.getSub()) {
				// Chains the properties through consecutive variables. For [P, Q] ⊑ R this builds
				// P(v0,v1) and Q(v1,v2), leaving i at 2.
				body.add(OrtizTermFactory.propertyAssertion(op, TermFactory.variable(i), TermFactory.variable(i + 1)));
				i++;
			}

			// The head links the chain's first and last variables, giving R(v0,v2) in the example.
			outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(axiom.getSuper(), TermFactory.variable(0), TermFactory.variable(i)))
						.body(body).buildClause());

	}
	@Override
	public void visit(final HasKey axiom) {

		// The linked set keeps insertion order and drops duplicate atoms.
		final Set<Term> body = Sets.newLinkedHashSet();
			// E(x) ∧ E(y) ... can be skipped if E = THING
		if (!axiom.getKeyClass().equals(Classes.THING)) {
			// The key class is cast to NamedClass, so it must be named unless it is Thing.
			body.add(OrtizTermFactory.classAssertion((NamedClass) axiom.getKeyClass(), x));
			body.add(OrtizTermFactory.classAssertion((NamedClass) axiom.getKeyClass(), y));
		}

			// Key value vars start at 3, as variables 1 and 2 are x and y
		int i = 3;

		// Each key property gets its own shared value variable for x and y. With key class K, one
		// object property P and one data property D, the body is K(x), K(y), P(x,v3), P(y,v3),
		// D(x,v4), D(y,v4), and the head is x = y.
		for (final ObjectProperty op : axiom.getObjectProperties()) {
			body.add(OrtizTermFactory.propertyAssertion(op, x, TermFactory.variable(i)));
			body.add(OrtizTermFactory.propertyAssertion(op, y, TermFactory.variable(i)));
			i++;
		}
		for (final DataProperty dp : axiom.getDataProperties()) {
			body.add(OrtizTermFactory.propertyAssertion(dp, x, TermFactory.variable(i)));
			body.add(OrtizTermFactory.propertyAssertion(dp, y, TermFactory.variable(i)));
			i++;
		}
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.equalityAssertion(x, y))
					.body(body).buildClause());
	}

	/**
	 * Translates a class expression into atoms over x. isBody selects the body or head form,
	 * because Thing, existentials and nominals are treated differently on each side. An expression
	 * type with no branch here contributes no atoms. The max-cardinality branches also output
	 * clauses of their own as a side effect.
	 */
	private Set<Term> getTerms(final ClassExpression classExpression, final boolean isBody) {
		final Set<Term> terms = Sets.newLinkedHashSet();
		if (classExpression instanceof NamedClass) {
			// A(x) atoms; Thing is skipped in the head
			if (isBody) {
				terms.add(OrtizTermFactory.classAssertion(((NamedClass) classExpression), x));
			}
			else if (!classExpression.equals(Classes.THING)) {
				terms.add(OrtizTermFactory.classAssertion(((NamedClass) classExpression), x));
			}
		}
		else if (classExpression instanceof ObjectAnd) {
			final ObjectAnd objectAnd = (ObjectAnd) classExpression;
			for (final ClassExpression object : objectAnd.getArgs()) {
				// A conjunction is flattened by recursing into each argument on the same side.
				terms.addAll(getTerms(object, isBody));
			}
		}
		else if (classExpression instanceof ObjectSome) {
			final ObjectSome objectSome = (ObjectSome) classExpression;
			// The qualification is cast to NamedClass, so existential fillers must already be
			// named classes.
			final NamedClass filler = (NamedClass) objectSome.getQualification();
			final ObjectProperty property = objectSome.getProperty();

			// Head: exist R.A -> FunctionalTerm (NOT e(x) if Filler = Thing)
			if (isBody) {
				// body terms = R(x,y) (B(y) unless Filler = THING)
				terms.add(OrtizTermFactory.propertyAssertion(property, x, y));
				if (!filler.equals(Classes.THING)) {
					terms.add(OrtizTermFactory.classAssertion(filler, y));
				}
			}
			else {
				// In a head, ∃R.B becomes R(x, f(x)) and B(f(x)) with a fresh function f, so each
				// x gets its own witness.
				final Term ft = TermFactory.functionalTerm(getNewAuxiliaryFunctionalTermName(), Lists
							.newArrayList(new Term[]{x}));
				terms.add(OrtizTermFactory.propertyAssertion(property, x, ft));
				if (!filler.equals(Classes.THING)) {
					terms.add(OrtizTermFactory.classAssertion(filler, ft));
				}
			}
		}
		else if (classExpression instanceof ObjectHasValue) {
			final ObjectHasValue objectHasValue = (ObjectHasValue) classExpression;
			final Individual filler = objectHasValue.getValue();
			final ObjectProperty property = objectHasValue.getProperty();

			// R(x, a), where the individual a becomes a constant.
			terms.add(OrtizTermFactory.propertyAssertion(property, x, OrtizTermFactory.constant(filler)));
		}
		else if (classExpression instanceof ObjectSelf) {
			final ObjectSelf objectSelf = (ObjectSelf) classExpression;
			final ObjectProperty property = objectSelf.getProperty();
			terms.add(OrtizTermFactory.propertyAssertion(property, x, x));
		}
		else if (classExpression instanceof DataSome) {
			final DataSome dataSome = (DataSome) classExpression;
			final Datatype filler = dataSome.getQualification();
			final NamedProperty property = (NamedProperty) dataSome.getProperty();

			// Head: exist R.A -> FunctionalTerm (NOT e(x) if Filler = Top)
			if (isBody) {
				// body terms = R(x,y) (B(y) unless Filler = Top)
				terms.add(OrtizTermFactory.propertyAssertion(property, x, y));
				if (!filler.equals(Datatypes.TOP)) {
					// The datatype filler can expand into several atoms on y, so all of them are
					// added.
					terms.addAll(OrtizTermFactory.datatypeAssertion(mFunctionAtomRewriter, filler, y));
				}
			}
			else {
				// In a head a fresh function term is always created, but only a TOP filler adds
				// R(x, f(x)); with any other filler the head gets no term from this branch.
				final Term ft = TermFactory.functionalTerm(getNewAuxiliaryFunctionalTermName(), Lists
							.newArrayList(new Term[]{x}));
				if (filler.equals(Datatypes.TOP)) {
					terms.add(OrtizTermFactory.propertyAssertion(property, x, ft));
				}
			}
		}
		else if (classExpression instanceof DataHasValue) {
			final DataHasValue dataHasValue = (DataHasValue) classExpression;
			final LiteralValue filler = dataHasValue.getValue();
			final DataProperty property = dataHasValue.getProperty();

			terms.add(OrtizTermFactory.propertyAssertion(property, x, OrtizTermFactory.constant(filler)));
		}
		else if (classExpression instanceof ObjectOneOf && !isBody) {
			final ObjectOneOf objectOneOf = (ObjectOneOf) classExpression;
			// Equates x with the first individual yielded by the nominal's argument iterator. A
			// nominal in a body matches no branch and adds nothing.
			terms.add(OrtizTermFactory.equalityAssertion(x, OrtizTermFactory.constant(
						(Entity) objectOneOf.getArgs().iterator().next())));
		}
		else if (classExpression instanceof ObjectMax) {
			final ObjectMax objectMax = (ObjectMax) classExpression;

			// The max restriction is represented by a single atom on x. Its meaning comes from the
			// clauses below, which record the restriction itself as their source.
			final Term atom = OrtizTermFactory.maxAssertion(objectMax, x);
			terms.add(atom);

			// Max(x)^R(x,y)^B(y) -> false
			if (objectMax.getQualification().isNamed()) {
				// At most 0: Max(x), R(x,y) and B(y) lead to Nothing(x). At most 1: two qualified
				// successors y and z are equated. Other cardinalities, or an unnamed
				// qualification, emit no clause.
				if (objectMax.getCardinality() == 0) {
					outputClause(mClauseBuilder.reset().original(objectMax).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(atom,
								OrtizTermFactory.propertyAssertion(objectMax.getProperty(), x, y),
								OrtizTermFactory.classAssertion((NamedClass) objectMax.getQualification(), y)).buildClause());
				}
				else if (objectMax.getCardinality() == 1) {
					outputClause(mClauseBuilder.reset().original(objectMax).head(OrtizTermFactory.equalityAssertion(y, z)).body(atom,
								OrtizTermFactory.propertyAssertion(objectMax.getProperty(), x, y),
								OrtizTermFactory.classAssertion((NamedClass) objectMax.getQualification(), y),
								OrtizTermFactory.propertyAssertion(objectMax.getProperty(), x, z),
								OrtizTermFactory.classAssertion((NamedClass) objectMax.getQualification(), z)).buildClause());

				}
			}

		}
		else if (classExpression instanceof DataMax) {

			final DataMax dataMax = (DataMax) classExpression;
			final Term atom = OrtizTermFactory.maxAssertion(dataMax, x);
			terms.add(atom);
			// Max(x)^R(x,y)^D(y) -> false
			if (dataMax.getCardinality() == 0) {

				final List<Term> bodyTerms = Lists.newArrayList();
				bodyTerms.add(atom);
				bodyTerms.add(OrtizTermFactory.propertyAssertion(dataMax.getProperty(), x, y));
				bodyTerms.addAll(OrtizTermFactory.datatypeAssertion(mFunctionAtomRewriter, dataMax.getQualification(), y));

				outputClause(mClauseBuilder.reset().original(dataMax).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x))
							.body(bodyTerms).buildClause());
			}
			// Max(x)^R(x,y)^D(y)^R(x,z)^D(z)^y!=z -> false
			else if (dataMax.getCardinality() == 1) {

				final List<Term> bodyTerms = Lists.newArrayList();
				bodyTerms.add(atom);
				bodyTerms.add(OrtizTermFactory.propertyAssertion(dataMax.getProperty(), x, y));
				bodyTerms.addAll(OrtizTermFactory.datatypeAssertion(mFunctionAtomRewriter, dataMax.getQualification(), y));

				bodyTerms.add(OrtizTermFactory.propertyAssertion(dataMax.getProperty(), x, z));
				bodyTerms.addAll(OrtizTermFactory.datatypeAssertion(mFunctionAtomRewriter, dataMax.getQualification(), z));

				bodyTerms.add(OrtizTermFactory.inequalityLiterals(y, z));

				outputClause(mClauseBuilder.reset().original(dataMax).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x))
								.body(bodyTerms).buildClause());
			}
		}
		return terms;
	}

	private void addABoxAssertions(final SubClassOf axiom) {

		// ABox assertions, e.g. C(alpha), C(beta) for {alpha, beta} <= C
		if (axiom.getSub() instanceof ObjectOneOf) {
			if (axiom.getSuper() instanceof NamedClass) {
				if (!axiom.getSuper().equals(Classes.NOTHING)) {
					for (final Individual i : ((ObjectOneOf) axiom.getSub()).getArgs()) {
						outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion((NamedClass) axiom.getSuper(), OrtizTermFactory.constant(i)))
									.body().buildClause());
					}
				}
				else {
					// {…} ⊑ Nothing would force the individuals into Nothing, so the axiom is
					// logged and produces no clause.
					LOGGER.warn("Ignoring inconsistent axiom: {}", mOriginalAxiom);
				}
			}
			else if (axiom.getSuper() instanceof ObjectAnd) {
				// Each conjunct of the superclass gives facts for every individual: {a, b} ⊑ C ⊓ D
				// gives C(a), C(b), D(a), D(b). Conjuncts are cast to NamedClass, and any Nothing
				// conjunct is logged and skipped.
				for (final ClassExpression c : ((ObjectAnd) axiom.getSuper()).getArgs()) {
					if (!c.equals(Classes.NOTHING)) {
						for (final Individual i : ((ObjectOneOf) axiom.getSub()).getArgs()) {
							outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion((NamedClass) c, OrtizTermFactory.constant(i)))
										.body().buildClause());
						}
					}
					else {
						LOGGER.warn("Ignoring inconsistent axiom: {}", mOriginalAxiom);
					}
				}
			}
		}
	}

	// Deal with cases like A and B and C... [and complex ClassExpressions] <= Nothing
	private void addDifferentFromClauses(final SubClassOf axiom) {

		final List<ClassExpression> subClasses = new ArrayList<>();
		for (final ClassExpression ce : ((ObjectAnd) axiom.getSub()).getArgs()) {
			subClasses.add(ce);
		}

		final int size = subClasses.size();

		// Splits the conjunction into a part held by x and the remaining part held by y, with part
		// sizes from 1 to size/2 (integer division). For A ⊓ B ⊓ C only size 1 runs.
		for (int i = 1; i <= (int) Math.floor(size / 2); i++) {
			addDifferentFromClauses(i, subClasses, axiom);
		}
	}

	private void addDifferentFromClauses(final int i, final List<ClassExpression> subClasses, final SubClassOf axiom) {

		// Lists every i-element combination of the conjuncts; each one is paired with the
		// complement formed by the remaining conjuncts.
		final List<ClassExpression> subsets = getSubsets(subClasses, i);
			// Holds complements, so we don't repeat them -- because of i/2, we could reach complements as well
		final Set<ClassExpression> processedComplements = Sets.newLinkedHashSet();

		for (final ClassExpression subset : subsets) {
			if (!processedComplements.contains(subset)) {

				final ClassExpression complement = getComplement(subset, subClasses);
				processedComplements.add(complement);

				final List<Term> conjunct = new ArrayList<>();

				if (subset instanceof NamedClass) {
					// Conjuncts are cast to NamedClass, so this path expects a conjunction of
					// named classes.
					conjunct.add(OrtizTermFactory.classAssertion((NamedClass) subset, x));
				}
				else if (subset instanceof ObjectAnd) {
					for (final ClassExpression ce : ((ObjectAnd) subset).getArgs()) {
						conjunct.add(OrtizTermFactory.classAssertion((NamedClass) ce, x));
					}
				}

				if (complement instanceof NamedClass) {
					conjunct.add(OrtizTermFactory.classAssertion((NamedClass) complement, y));
				}
				else if (complement instanceof ObjectAnd) {
					for (final ClassExpression ce : ((ObjectAnd) complement).getArgs()) {
						conjunct.add(OrtizTermFactory.classAssertion((NamedClass) ce, y));
					}
				}
				// Since the whole conjunction is unsatisfiable, an x in the subset classes and a y
				// in the complement classes cannot be the same individual, which gives x ≠ y. For
				// A ⊓ B ⊓ C ⊑ Nothing and the subset A, the body is A(x), B(y), C(y).
				outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.inequalityAssertion(x, y))
							.body(conjunct).buildClause());
			}
		}
	}

	/**
	 * Builds every limit-element combination recursively: each element is fixed in turn, and
	 * combinations of size limit-1 are drawn from the elements after it. For [A, B, C] with limit
	 * 2 the result is B∧A, C∧A and C∧B.
	 */
	private List<ClassExpression> getSubsets(final List<ClassExpression> subClasses,
													 final int limit) {

		final List<ClassExpression> result = new ArrayList<>();

		if (limit == 1) {
			for (final ClassExpression conjunct : subClasses) {
				result.add(com.clarkparsia.pellet.api.term.TermFactory.and(conjunct));
			}
		}
		else {
			final int newLimit = limit - 1;

			// Stops early enough that at least newLimit elements remain after mainIndex; otherwise
			// the tail would be too short to complete a combination.
			for (int mainIndex = 0; mainIndex < subClasses.size() - newLimit; mainIndex++) {

				final List<ClassExpression> next = new ArrayList<>();

				for (int secondIndex = mainIndex + 1; secondIndex < subClasses.size(); secondIndex++) {
					next.add(subClasses.get(secondIndex));
				}

				for (final ClassExpression rest : getSubsets(next, newLimit)) {
					result.add(Types.simplify(rest.and(subClasses.get(mainIndex))));
				}
			}
		}
		return result;
	}

	/**
	 * Collects every conjunct that is not part of the subset and joins the collected conjuncts
	 * with and. For example, the subset A taken from [A, B, C] gives B and C.
	 */
	private ClassExpression getComplement(final ClassExpression subset, final List<ClassExpression> subClasses) {
		final List<ClassExpression> toBeJoined = new ArrayList<>();
		for (final ClassExpression ce : subClasses) {
			if (subset instanceof NamedClass) {
				if (!ce.equals(subset)) {
					toBeJoined.add(ce);
				}
			}
			else if ((subset instanceof ObjectAnd)) {
				if (!((ObjectAnd) subset).contains(ce)) {
					toBeJoined.add(ce);
				}
			}
		}
		return com.clarkparsia.pellet.api.term.TermFactory.and(toBeJoined);
	}

	@Override
	public void visit(final Rule rule) {
		// Rules with a head variable that never occurs in the body are logged and skipped.
		if (!isSafe(rule)) {
			LOGGER.warn("Unsupported rule, vars in THEN not bound in IF clause: {} ", rule);
			return;
		}
		final RuleClausificationVisitor ruleAtomVisitor = new RuleClausificationVisitor();
		try {
			// The body can clausify into several alternative bodies, and the result is their cross
			// product with the head atoms: 2 head atoms and 3 bodies give 6 clauses. Both sides
			// are clausified before any clause is output, so a failure in either one emits nothing
			// for the rule.
			final Set<Set<Term>> bodies = ruleAtomVisitor.clausifyBody(rule.getBody());
			final Set<Term> headAtoms = ruleAtomVisitor.clausifyHead(rule.getHead());
			for (final Term head : headAtoms) {
				for (final Set<Term> body : bodies) {
					outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(head)
								.body(body).buildClause());
				}
			}
		}
		catch (Exception e) {
			LOGGER.warn("Unsupported rule: {} ", rule);
		}
	}

	/**
	 * Collects the variables of all body atoms and returns false as soon as one head atom uses a
	 * variable outside that set. A rule with an empty head returns true.
	 */
	private boolean isSafe(final Rule rule) {
		final Set<com.clarkparsia.pellet.api.term.entity.Variable> bodyVars = Sets.newHashSet();
		for (final RuleAtom atom : rule.getBody()) {
			bodyVars.addAll(VariableUtils.getVars(atom));
		}
		for (final RuleAtom atom : rule.getHead()) {
			if (!bodyVars.containsAll(VariableUtils.getVars(atom))) {
				return false;
			}
		}
		return true;
	}
}
