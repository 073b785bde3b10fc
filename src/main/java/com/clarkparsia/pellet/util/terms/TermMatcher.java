/*
 * Decides whether a term fits a pattern term by visiting the term and comparing it with the
 * current pattern field: named entities match an equal pattern or a variable of their kind,
 * set-like and subsumption terms match part by part, and unhandled kinds fail. Nested comparisons
 * swap the pattern field in and out around each recursive visit, so one instance must not be
 * shared between threads or reused while it is still matching.
 */
package com.clarkparsia.pellet.util.terms;

import com.clarkparsia.pellet.api.term.Subsumption;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.entity.AnnotationPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.DatatypeVariable;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;

import shadow.com.google.common.google.common.base.Predicate;

/**
 * Workhorse class used to match a term against a pattern. By default, it will only match when the {@link Object#equals(Object)} 
 * equals method returns true for the two.  However, it also will fuzzily match in the presence of variables:
 * a variable in the pattern matches any named entity or expression of the corresponding kind.
 */
public class TermMatcher extends BaseTermVisitor<Boolean> implements Predicate<Term> {
	/**
	 * Current pattern; it changes during recursion and holds the constructor's pattern again once
	 * a top-level apply returns normally.
	 */
	private Term pattern;

	public TermMatcher(Term pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean apply(Term term) {
		// Unboxes the Boolean the visitor returns for this term against the current pattern.
		return term.accept( this );
	}

	private boolean matches(Term term, Term newPattern) {
		// Saves the outer pattern so that after matching a sub-term against a sub-pattern the
		// caller goes on comparing against its own pattern; without the restore, the second half
		// of a check like sub && super would run against the wrong pattern.
		Term oldPattern = pattern;
		this.pattern = newPattern;
		boolean result = term.accept( this );
		this.pattern = oldPattern;

		return result;
	}
	
	/**
	 * Succeeds when the pattern is of the given set class and every pattern element matches at
	 * least one term element; order is ignored, the term may have extra elements, one term element
	 * may satisfy several pattern elements, and an empty pattern set matches any such term.
	 * Example: pattern {A, a class variable} against term {A, B, C} finds A for A and B for the
	 * variable, so it returns true.
	 */
	private <T extends Term> boolean matches(TermSet<T> term, Class<? extends TermSet<T>> clazz) {
			if (! clazz.isInstance( pattern )) return false;
										
			TermSet<T> other = (TermSet<T>) pattern;
			for (Term t : other) {
					boolean found = false;
					for (Term t2 : term) {
						if (matches( t2, t )) {
							found = true;
							break;
						}
					}
					
					if (!found) 
						return false;
			}
						
			return true;
	}
	
	/**
	 * Requires a pattern of the given class, then matches sub against sub and super against super,
	 * skipping the super side when the sub side fails.
	 */
	private <T extends Subsumption> boolean matches(T term, Class<T> clazz) {
		if (! clazz.isInstance( pattern )) return false;
					
		T other = (T) pattern;
		
		return matches(term.getSub(), other.getSub()) && matches(term.getSuper(), other.getSuper());  
		
	}
	
	@Override
	protected Boolean defaultVisit(Term arg) {
		return Boolean.FALSE;
	}

	@Override
	public Boolean visit(NamedAnnotationProperty term) {
		return pattern instanceof AnnotationPropertyVariable || pattern.equals(term);
	}

	@Override
	public Boolean visit(NamedClass term) {
		return pattern instanceof ClassVariable || pattern.equals( term );
	}

	@Override
	public Boolean visit(NamedDataProperty term) {
		return pattern instanceof DataPropertyVariable || pattern.equals( term );
	}

	@Override
	public Boolean visit(NamedDatatype term) {
		return pattern instanceof DatatypeVariable || pattern.equals( term );
	}

	@Override
	public Boolean visit(NamedIndividual term) {
		return pattern instanceof IndividualVariable || pattern.equals( term );
	}

	@Override
	public Boolean visit(NamedObjectProperty term) {
		return pattern instanceof ObjectPropertyVariable || pattern.equals( term );
	}

	@Override
	public Boolean visit(ObjectAnd term) {
		// A class variable accepts the whole intersection; otherwise the pattern must itself be an
		// intersection whose operands are each found among the term's.
		return pattern instanceof ClassVariable || matches(term, ObjectAnd.class);
	}

	@Override
	public Boolean visit(ObjectOr term) {
		 return  pattern instanceof ClassVariable || matches(term, ObjectOr.class);
	}

	@Override
	public Boolean visit(RestrictedDatatype term) {
		// Besides a datatype variable, only the base datatypes of the two restricted datatypes are
		// compared; nothing else about them affects the result.
		return pattern instanceof DatatypeVariable || 
		       ((pattern instanceof RestrictedDatatype) && matches(term.getDatatype(), ((RestrictedDatatype)pattern).getDatatype()));
	}
	
	@Override
	public Boolean visit(EquivalentClasses term) {
		return matches(term, EquivalentClasses.class);
	}

	@Override
	public Boolean visit(SubClassOf term) {
		return matches(term, SubClassOf.class);
	}

	@Override
	public Boolean visit(SubObjectPropertyOf term) {
		return matches(term, SubObjectPropertyOf.class);
	}

	@Override
	public Boolean visit(SubDataPropertyOf term) {
		return matches(term, SubDataPropertyOf.class);
	}

	@Override
	public Boolean visit(DirectSubClassOf query) {
		return matches(query, DirectSubClassOf.class);
	}

	@Override
	public Boolean visit(DirectSubDataPropertyOf query) {
		return matches(query, DirectSubDataPropertyOf.class);
	}

	@Override
	public Boolean visit(DirectSubObjectPropertyOf query) {
		return matches(query, DirectSubObjectPropertyOf.class);
	}

	@Override
	public Boolean visit(StrictSubClassOf query) {
		return matches(query, StrictSubClassOf.class);
	}

	@Override
	public Boolean visit(StrictSubDataPropertyOf query) {
		return matches(query, StrictSubDataPropertyOf.class);
	}

	@Override
	public Boolean visit(StrictSubObjectPropertyOf query) {
		return matches(query, StrictSubObjectPropertyOf.class);
	}

	@Override
	public Boolean visit(SubAnnotationPropertyOf term) {
		return matches(term, SubAnnotationPropertyOf.class);
	}

	@Override
	public Boolean visit(SubObjectPropertyChain term) {
		return matches(term, SubObjectPropertyChain.class);
	}

	@Override
	public Boolean visit(DatatypeDefinition axiom) {
		// Both the datatype and its definition are matched recursively, so variables may appear
		// inside either.
		if (pattern instanceof DatatypeDefinition) { 
			DatatypeDefinition p = (DatatypeDefinition) pattern;
			return matches(axiom.getDatatype(), p.getDatatype()) && matches(axiom.getDefinition(), p.getDefinition());
		}
		else {
			return false;
		}		
	}

	@Override
	public Boolean visit(EntityAnnotation axiom) {
		if (pattern instanceof EntityAnnotation) {
			EntityAnnotation p = (EntityAnnotation) pattern;
			// Unlike the visits above, a variable in any slot accepts any value regardless of its
			// kind, and non-variable slots need plain equality with no recursive matching.
			return  (p.getSubject().isVariable() || p.getSubject().equals( axiom.getSubject() )) &&
					(p.getProperty().isVariable() || p.getProperty().equals( axiom.getProperty() )) &&
					(p.getObject().isVariable() || p.getObject().equals( axiom.getObject() ));
		}
		else {
			return false;
		}
	}
	
}
