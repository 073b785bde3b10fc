/*
 * Builds an OWL-format data model from the reasoner's knowledge base in three passes. The first
 * pass adds named classes from the class hierarchy, each with its direct non-top supers. The
 * second adds properties from each RBox role, with domain, range and a functional maximum. The
 * third visits every axiom so that restrictions become properties with ranges and cardinality
 * bounds. The kb field is assigned by generate, and EntityVisitor reads it both on construction
 * and in visitCardinality, so generate must run before any of the helpers.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.And;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Properties;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.HasValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.QualifiedRestriction;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.entity.Restriction;
import com.clarkparsia.pellet.api.term.entity.Type;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.rbox.Role;
import com.selrobex.common.base.Objects2;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.reasoning.blackout.BlackoutConnection;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGenerator;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.FluentIterable;

public class SchemaBasedDataModelGenerator implements DataModelGenerator {

	/**
	 * Source of the knowledge base, which is fetched again on each generate call.
	 */
	private final BlackoutConnection conn;

	/**
	 * Holds null until generate assigns it, so every helper and the inner visitor rely on generate
	 * having run first.
	 */
	private TableauKB kb;

	public SchemaBasedDataModelGenerator(final BlackoutConnection theConn) {
		conn = theConn;
	}

	@Override
	public DataModelFormat getFormat() {
		return DataModelFormat.OWL;
	}

	@Override
	public DataModelBuilder generate(final DataModelBuilder model, Options options) {
		// Casts the connection's KB to TableauKB, passing the message for the case where the KB is
		// of another type, because the class hierarchy and RBox used below come from the tableau
		// KB.
		kb = Objects2.castTo(conn.getKB(), TableauKB.class, "Invalid reasoner state");

		// Starts from the top node's subs, so top itself never becomes a class.
		createSubTypes(model, kb.getClassHierarchy()
				               .getTop());

		kb.getRBox().getRoles().forEach(role -> createProperty(model, role));

		// The visitor is created only after kb is assigned because its hierarchy field reads kb
		// during construction.
		EntityVisitor visitor = new EntityVisitor(model);
		kb.getAxioms().forEach(axiom -> axiom.accept(visitor));

		return model;
	}

	/**
	 * Walks the hierarchy depth-first: each non-bottom sub gets a class named after its element,
	 * the recursion handles that sub's own subs, and a super link to the parent is added unless
	 * the parent is top. A node under several parents is reached once per parent and gains one
	 * super for each non-top parent. Example: top > A > B yields class A with no super and class B
	 * with super A.
	 */
	private void createSubTypes(DataModelBuilder model, HierarchyNode<NamedClass> parent) {
		for (HierarchyNode<NamedClass> sub : parent.getSubs()) {
			// The bottom node is neither added nor descended into.
			if (sub.isBottom()) {
				// skipping
			}
			else {
				DataModelBuilder.TypeBuilder subEntity = model.newClass(sub.getElement()
				                                                           .getName());

				createSubTypes(model, sub);

				if (!parent.isTop()) {
					subEntity.addSuper(parent.getElement().getName());
				}
			}
		}
	}

	/**
	 * Adds a property for one role on each named domain class, with the role's range and, for
	 * functional roles, a maximum of 1. A role with no named domain can still declare its datatype
	 * range.
	 */
	private void createProperty(DataModelBuilder model, Role role) {

		final Property prop = role.getName();

		// Unnamed, annotation and built-in properties produce nothing.
		if (!(prop instanceof NamedProperty) || prop instanceof AnnotationProperty || Properties.isBuiltIn(prop)) {
			return;
		}

		String propName = ((NamedProperty) prop).getName();

		final Optional<NamedTerm> range = getRange(role);

		// A datatype range is declared once per role, before and independently of the domain loop.
		range.filter(Datatype.class::isInstance)
		     .map(NamedTerm::getName)
		     .ifPresent(model::newDatatype);

		for (ClassExpression domain : role.getDomains()) {
			// Complex domain expressions are ignored; only named terms give a class.
			if (domain instanceof NamedTerm) {
				String domainName = ((NamedTerm) domain).getName();

				DataModelBuilder.PropertyBuilder propBuilder = model.newClass(domainName)
				                                                    .newProperty(propName);

				range.map(NamedTerm::getName)
				     .ifPresent(propBuilder::range);

				if (role.isFunctional()) {
					propBuilder.maxCardinality(1);
				}
			}
		}
	}

	/**
	 * Picks the first named range that is not top. When there is none, datatype roles fall back to
	 * the top datatype and other roles get empty. first() wraps the java Optional in Guava's
	 * Optional, whose or supplies that fallback. Example: ranges [top, Person] give Person.
	 */
	private Optional<NamedTerm> getRange(Role role) {
		return FluentIterable.from(role.getRanges())
		                     .filter(type -> !Types.isTop(type))
		                     .filter(NamedTerm.class)
		                     .transform(x -> Optional.of(x))
		                     .first()
		                     .or(role.isDatatypeRole() ? Optional.of(Datatypes.TOP) : Optional.empty());
	}

	/**
	 * Keeps in type the class chosen by the latest named side of a SubClassOf or EquivalentClasses
	 * axiom, so restrictions visited afterwards add properties to that class.
	 */
	private class EntityVisitor extends BaseTermVisitorVoid {

		private final DataModelBuilder model;
		/**
		 * Read from kb when the visitor is constructed.
		 */
		private       Hierarchy<NamedClass> hierarchy = kb.getClassHierarchy();

		private DataModelBuilder.TypeBuilder type;

		private EntityVisitor(DataModelBuilder model) {
			this.model = model;
		}

		@Override
		protected void defaultVisit(Term term) {
			// Terms with no override in this visitor end here and are only logged at debug level.
			LOGGER.debug("Ignoring axiom: {}", term);
		}

		/**
		 * Only a named subclass selects a target class, and its super expression is then visited
		 * so its restrictions become properties of that class; a complex sub leaves the axiom
		 * unused.
		 */
		@Override
		public void visit(SubClassOf axiom) {
			ClassExpression sub = axiom.getSub();

			if (sub instanceof NamedClass) {
				HierarchyNode<NamedClass> node = hierarchy.get((NamedClass) sub);

				type = model.newClass(node.getElement().getName());

				axiom.getSuper().accept(this);
			}
		}

		/**
		 * Each named member in turn becomes the target, and every member is visited against it.
		 * Example: members A and (p some B) give A a property p with a minimum of 1. With two
		 * named members, each gets the other's restrictions.
		 */
		@Override
		public void visit(EquivalentClasses axiom) {
			for (ClassExpression sub : axiom) {
				if (sub instanceof NamedClass) {
					HierarchyNode<NamedClass> node = hierarchy.get((NamedClass) sub);

					type = model.newClass(node.getElement().getName());

					for (ClassExpression sup : axiom) {
						sup.accept(this);
					}
				}
			}
		}

		/**
		 * Flattens intersections so that each conjunct's restriction lands on the same target
		 * class.
		 */
		@Override
		public void visit(ObjectAnd axiom) {
			for (ClassExpression cls : axiom) {
				cls.accept(this);
			}
		}

		@Override
		public void visit(ObjectAll axiom) {
			visitAllRestriction(axiom);
		}

		@Override
		public void visit(DataAll axiom) {
			visitAllRestriction(axiom);
		}

		/**
		 * Sets the range from the qualification when a named term can be extracted from it. Top
		 * fills only a missing range, while any other named term overwrites the current range.
		 * Example: p only Person followed by p only top leaves Person.
		 */
		public void visitAllRestriction(QualifiedRestriction axiom) {
			if (axiom.getProperty() instanceof NamedProperty) {
				String prop = ((NamedProperty) axiom.getProperty()).getName();

				DataModelBuilder.PropertyBuilder builder = type.newProperty(prop);

				NamedTerm qual = getNamedTerm(axiom.getQualification());

				if ((qual != null)) {
					// Don't replace an existing range with top
					if (!isTop(qual) || !builder.range().isPresent()) {
						builder.range(qual.getName());
					}
				}
			}
		}

		@Override
		public void visit(ObjectHasValue axiom) {
			visitHasValue(axiom);
		}

		@Override
		public void visit(DataHasValue axiom) {
			visitHasValue(axiom);
		}

		/**
		 * A has-value restriction is counted as at least one value of the property.
		 */
		public void visitHasValue(HasValue axiom) {
			visitCardinality(Cardinality.MIN, axiom, 1);
		}

		/**
		 * A some-values-from restriction means at least one value, so it becomes a minimum of 1.
		 */
		@Override
		public void visit(ObjectSome axiom) {
			visitCardinality(Cardinality.MIN, axiom, 1);
		}

		@Override
		public void visit(DataSome axiom) {
			visitCardinality(Cardinality.MIN, axiom, 1);
		}

		@Override
		public void visit(ObjectMin axiom) {
			visitCardinality(Cardinality.MIN, axiom, axiom.getCardinality());
		}

		@Override
		public void visit(DataMin axiom) {
			visitCardinality(Cardinality.MIN, axiom, axiom.getCardinality());
		}

		@Override
		public void visit(ObjectMax axiom) {
			visitCardinality(Cardinality.MAX, axiom, axiom.getCardinality());
		}

		@Override
		public void visit(DataMax axiom) {
			visitCardinality(Cardinality.MAX, axiom, axiom.getCardinality());
		}

		/**
		 * EXACT answers true for both isMin and isMax, so an exact count sets both bounds below.
		 */
		@Override
		public void visit(ObjectCardinality axiom) {
			visitCardinality(Cardinality.EXACT, axiom, axiom.getCardinality());
		}

		@Override
		public void visit(DataCardinality axiom) {
			visitCardinality(Cardinality.EXACT, axiom, axiom.getCardinality());
		}

		/**
		 * Adds or updates the property on the current target class. The minimum only rises and the
		 * maximum from the restriction only falls. Example: p min 2 then p exactly 1 leaves min 2
		 * and max 1, and a later p max 3 keeps max 1.
		 */
		public void visitCardinality(Cardinality cardinality, Restriction axiom, int count) {
			if (axiom.getProperty() instanceof NamedProperty) {
				String prop = ((NamedProperty) axiom.getProperty()).getName();

				DataModelBuilder.PropertyBuilder builder = type.newProperty(prop);

				// The RBox role supplies functionality and the declared range, which the
				// restriction alone does not carry.
				Role role = kb.getRBox().getRole(axiom.getProperty());

				if (role.isFunctional()) {
					builder.maxCardinality(1);
				}

				// The role's declared range is applied only when the property has no range yet. A
				// qualified min on a functional role then overwrites it through visitAllRestriction,
				// since that single value must match the qualification.
				Optional<NamedTerm> range = getRange(role);

				if (range.isPresent() && !builder.range().isPresent()) {
					// Datatype ranges are declared in the model before the property names them, as
					// in createProperty.
					if (range.get() instanceof Datatype) {
						model.newDatatype(range.get().getName());
					}

					builder.range(range.get().getName());
				}

				if (cardinality.isMin()) {
					// An unset minimum counts as 0, so a min of 0 never records a bound.
					if (builder.minCardinality().orElse(0) < count) {
						builder.minCardinality(count);

						// have to look up range for functional;
						// data restraints are handled in visitAllRestriction
						if ((count > 0) && role.isFunctional() && (axiom instanceof QualifiedRestriction)) {
							visitAllRestriction((QualifiedRestriction) axiom);
						}
					}
				}
				if (cardinality.isMax()) {
					// An unset maximum counts as Integer.MAX_VALUE, so the first smaller count is
					// recorded.
					if (builder.maxCardinality().orElse(Integer.MAX_VALUE) > count) {
						builder.maxCardinality(count);
					}
				}
			}
		}

		/**
		 * Reduces a qualification to a named term: a named term is returned as is, a restricted
		 * datatype becomes its datatype, an intersection gives the first member that reduces
		 * (searched recursively), and anything else gives null. Example: And(p some X, Person)
		 * yields Person.
		 */
		private NamedTerm getNamedTerm(Term type) {
			if (type instanceof NamedTerm) {
				return (NamedTerm) type;
			}
			else if (type instanceof RestrictedDatatype) {
				return ((RestrictedDatatype) type).getDatatype();
			}
			else if (type instanceof And) {
				return FluentIterable.from((And<?>) type)
				                     .transform(this::getNamedTerm)
				                     .filter(Predicates.notNull())
				                     .first()
				                     .orNull();
			}
			else {
				return null;
			}
		}

		/**
		 * Only Type terms can count as top; any other named term returns false.
		 */
		private boolean isTop(NamedTerm term) {
			return ((term instanceof Type) && Types.isTop((Type) term));
		}
	}

	/**
	 * EXACT counts as both a minimum and a maximum, so a single count updates both bounds.
	 */
	enum Cardinality {
		MIN,
		MAX,
		EXACT;

		public boolean isMin() {
			return (this != Cardinality.MAX);
		}

		public boolean isMax() {
			return (this != Cardinality.MIN);
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(SchemaBasedDataModelGenerator.class);
}
