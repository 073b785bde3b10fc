/*
 * A constant that starts with only a dictionary index and resolves its value through Mappings on
 * the first getValue call, then caches it in mValue.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;

public class LazyValueConstant extends ConstantImpl {
	
	protected final MappingDictionary mDictionary;
	
	public LazyValueConstant(final long theIndex, final MappingDictionary theDictionary) {
		super(theIndex);
		mDictionary = theDictionary;
	}
	
	private LazyValueConstant(final LazyValueConstant theConstant) {
		super(theConstant.getValue(), theConstant.getIndex());
		mDictionary = theConstant.mDictionary;
	}
	
	@Override
	public ValueOrError getValue() {
		if (mValue == null) {
			mValue = ValueOrError.General.of(Mappings.getValue(mIndex, mDictionary));
		}
		return mValue;
	}
	
	@Override
	public Constant copy() {
		// A constant whose value is already resolved is copied as a plain ConstantImpl; otherwise
		// the copy stays lazy and shares the dictionary.
		return mValue != null ? new ConstantImpl(mValue, mIndex) : new LazyValueConstant(this);
	}
}
