package com.clarkparsia.blackout;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.util.ListComparator;

import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ComparisonChain;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A name, type and fixed argument list, with depth computed once at construction. At this level
 * equals and hashCode use only type and name.
 */
public abstract class Term implements Copyable<Term>, Comparable<Term> {

	protected static final List<Term> NO_ARGUMENTS = ImmutableList.of();

        protected final TermType mType;
        protected final String mName;
	protected final ImmutableList<Term> mArguments;
	private final int mDepth;

	protected Term(final String theName, final TermType theType, final Iterable<Term> theArguments) {		
		Preconditions.checkNotNull(theType);
		Preconditions.checkNotNull(theName);
		Preconditions.checkNotNull(theArguments);
		mType = theType;
		mName = theName;
		// Copied into an ImmutableList, so later changes to the caller's iterable do not reach the
		// term.
		mArguments = ImmutableList.copyOf(theArguments);	
		// Must follow the assignment of mArguments, since getDepth reads the arity and arguments.
		mDepth = getDepth(this);
	}

	/**
	 * Simply copy another instance
	 * 
	 * @param theTerm the instance to copy
	 */
	protected Term(final Term theTerm) {
		mType = theTerm.mType;	
		mName = theTerm.mName;
		// An ImmutableList, so sharing it with theTerm leaves both unchanged.
		mArguments = theTerm.getArguments();
		mDepth = theTerm.mDepth;
	}

	public int compareTo(final Term theTerm) {
		// Ordered by name, then type, then depth, then arguments element by element.
		return ComparisonChain.start().compare(mName, theTerm.mName).compare(mType, theTerm.mType)
		      .compare(mDepth, theTerm.mDepth)
		      .compare(mArguments, theTerm.mArguments, ListComparator.create())
		      .result();
	}

	public final int getArity() {
		return mArguments.size();
	}

	/**
	 * Return the argument at theIndex for this Term
	 * 
	 * @param theIndex the index of the argument to retrieve
	 * @return the argument at theIndex
	 */
	public final Term getArgument(final int theIndex) {
                // An index out of range returns null instead of throwing.
                try {
                   return mArguments.get(theIndex);
                }
                catch (final Exception ex) {
                   return null;
                }
	}

	/**
	 * Returns the list of arguments of this term.
	 * 
	 * @return the arguments list of this term.
	 */
	public ImmutableList<Term> getArguments() {
		return mArguments;
	}

	/**
	 * Returns true iff this term contains the given sub term,
	 * 
	 * @param theSubTerm the sub term to check for.
	 * @return true iff this term contains the given sub term,
	 */
	protected final boolean contains(final Term theSubTerm) {
		// A term counts as containing itself; arguments are searched recursively.
		if (equals(theSubTerm))
			return true;

		for (int idx = mArguments.size() - 1; idx >= 0; idx--) {
			if (mArguments.get(idx).contains(theSubTerm)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Return the term which results from applying the the substitution to this term
	 * 
	 * @param theSub the substitution to be applied
	 * @return the substituted term
	 */
	public abstract Term apply(final Substitution theSub);

	/**
	 * Return the term which results from offsetting the variable value by theOffset
	 * 
	 * @param theOffset the offset
	 * @return the term with the offset applied
	 */
	public abstract Term offsetVariables(final int theOffset);

	/**
	 * Return the term which results from renaming the variables in the term
	 * 
	 * @param theVarMapping the map containing variable renaming information
	 * @return the term with the variables renamed
	 */
	protected abstract Term renameVariables(final Map<Variable, Integer> theVarMapping);

	/**
	 * Return the variables in this Term in left-to-right order
	 * 
	 * @return the variables in this Term
	 */
	public abstract List<Variable> getVariables();

	/**
	 * Returns the leaf terms of this term, could contain duplicates
	 * 
	 * @return the leaf terms of this term, could contain duplicates
	 */
	public abstract List<Term> getLeafTerms();

	/**
	 * Return true if this is a term contains functional terms
	 * 
	 * @return true if this is a term contains functional terms
	 */
	public abstract boolean containsFunctionalTerms();

	protected final int getDepth() {
		return mDepth;
	}

	/**
	 * Leaves have depth 0, others 1 plus the deepest argument. f(g(x0), a) has depth 2.
	 */
	protected static int getDepth(final Term theTerm) {
		if (theTerm.getArity() == 0) {
			return 0;
		}

		// Arity is above 0 here, so the loop always replaces this value.
		int aMax = Integer.MIN_VALUE;

		for (int i = 0; i < theTerm.getArity(); i++) {
			int aDepth = getDepth(theTerm.getArgument(i));

			if (aDepth > aMax) {
				aMax = aDepth;
			}
		}

		return 1 + aMax;
	}

	public final String getName() {
		return mName;
	}
	
	public final TermType getType() {
		return mType;
	}
	
	private boolean canEquals(Object theTerm) {
		return theTerm instanceof Term;
	}
	
    @Override
    public boolean equals(Object theObject) {
        if (this == theObject) {
        	return true;
        }
      
        if (theObject instanceof Term) {
        	final Term other = (Term) theObject;
        	// Arguments are not compared here: p(x0) and p(x1) with the same type and name are
        	// equal at this level.
        	return other.canEquals(this) && mType == other.mType  && mName.equals(other.mName);
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
    	// Uses the same fields as equals, so equal terms hash alike.
    	int result = (mType != null ? mType.hashCode() : 0);
    	result = result * 31 + (mName != null ? mName.hashCode() : 0);
    	return result;
    }

}
