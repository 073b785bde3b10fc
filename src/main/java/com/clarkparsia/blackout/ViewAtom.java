package com.clarkparsia.blackout;

import java.util.Map;

/**
 * An atom only used for view rules. For example, view http://A(X) for atom http://A(X). A view rule is then
 * http://A(X) -> http://A(X).
 * 
 */
public class ViewAtom extends FunctionalTerm {

	private final Term mOriginal;

	protected ViewAtom(final Term theOriginal) {
		// The ID comes from the original name under type VIEW, while the name gets a "_VIEW"
		// suffix. Arguments are those of the original.
		super(TermFactory.atomID(theOriginal.getName(), TermType.VIEW), theOriginal.getName() + "_VIEW", TermType.VIEW, theOriginal.getArguments());
		
		mOriginal = theOriginal;
	}

	/**
	 * Copy from theTerm
	 * 
	 * @param theTerm The atom to be copied
	 */
	protected ViewAtom(final ViewAtom theTerm) {
		super(theTerm);
		mOriginal = theTerm.getOriginalAtom();
	}

	public ViewAtom copy() {
		return new ViewAtom(this);
	}

	public Term getOriginalAtom() {
		return mOriginal;
	}

	public Term apply(final Substitution theSub) {
		// With no arguments or an empty substitution this is a plain copy. Otherwise the view is
		// rebuilt from the substituted original, so its arguments follow the original.
		return (mArguments.size() == 0 || theSub.isEmpty() ? new ViewAtom(this) : new ViewAtom(mOriginal.apply(theSub)));
	}

	public Term offsetVariables(final int theOffset) {
		// Rebuilt from the original, so the view's arguments stay derived from it.
		return new ViewAtom(mOriginal.offsetVariables(theOffset));
	}

	@Override
	protected Term renameVariables(final Map<Variable, Integer> theVarMapping) {
		return new ViewAtom(mOriginal.renameVariables(theVarMapping));
	}
}
