/*
 * A base visitor for profile filters. apply sends the axiom through accept, and each visit answers
 * whether that axiom kind fits the profile. defaultVisit rejects everything, so only declarations,
 * sub-annotation-property axioms, entity annotations, datatype definitions and whatever subclasses
 * override are accepted.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileFilterBase extends BaseTermVisitor<Boolean> implements ProfileFilter {

	protected static final Logger LOGGER = LoggerFactory.getLogger(ProfileFilterBase.class);

	private final OWLProfile mProfile;
	private final String      mProfileName;

	public ProfileFilterBase(OWLProfile theProfile) {
		mProfile = theProfile;

		// ALL is shown as "SL", RDFS as "RDFS", and any other profile as " OWL 2 " followed by its
		// string form; the name appears only in the warning message.
		mProfileName = theProfile == OWLProfile.ALL ? "SL" : theProfile == OWLProfile.RDFS ? "RDFS" : " OWL 2 " + theProfile;
	}

	@Override
	public boolean apply(Axiom theAxiom) {
		boolean isValid = theAxiom.accept(this);
		// A rejected axiom is logged at warn level and false is returned; nothing is thrown.
		if (!isValid) {
			LOGGER.warn("Not a valid {} axiom: {} ", mProfileName, theAxiom);
		}

		return isValid;
	}

	@Override
	public OWLProfile getProfile() {
		return mProfile;
	}

	@Override
	public Boolean defaultVisit(com.clarkparsia.pellet.api.term.Term term) {
		return false;
	}

	@Override
	public Boolean visit(Declaration declaration) {
		return true;
	}

	@Override
	public Boolean visit(SubAnnotationPropertyOf axiom) {
		return true;
	}

	@Override
	public Boolean visit(EntityAnnotation axiom) {
		return true;
	}

	@Override
	public Boolean visit(DatatypeDefinition axiom) {
		return true;
	}
}
