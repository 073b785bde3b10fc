package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.metadata.Metadata;

import shadow.com.google.common.google.common.base.Objects;

/**
 * Metadata options that are being encoded into JSON and combined with the metadata properties to be used for setting/validation.
 */
@Deprecated
public final class MetadataOptions extends JsonOptionsObject {

	private Metadata mMetaContainer;

	public MetadataOptions(Metadata theMetadata) {
		mMetaContainer = theMetadata;
	}
	
	public Metadata getMetadata() {
		return mMetaContainer;
	}
	
	/**
	 * Equality and the hash depend only on the wrapped Metadata, so two wrappers around equal
	 * metadata are equal.
	 */
	public boolean equals(Object theObj) {
		if(theObj == null)
			return false;
		if(theObj == this)
			return true;
		if(theObj instanceof MetadataOptions) {
			return mMetaContainer.equals( ((MetadataOptions)theObj).getMetadata() );
		}
		return false;
	}
	
	public int hashCode() {
		return Objects.hashCode(mMetaContainer);
	}
	
	public String toString() {
		return mMetaContainer.toString();
	}
}
