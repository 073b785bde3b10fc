/*
 * Carries a file reference as three strings for the JSON body. The no-argument constructor serves
 * Gson when it reads a body, and the other constructor fills the fields from an RDFFileReference.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;

/**
 * A file on the server's file system sent in place of its contents when data is added: the server reads the file
 * itself. The JSON body is <code>{"file": path, "format": format name, "context": graph}</code>.
 */
public final class FileReferenceOptions extends JsonOptionsObject {

	private String file;

	private String format;

	private String context;

	public FileReferenceOptions() {
	}

	public FileReferenceOptions(final RDFFileReference theReference) {
		// The path is stored in its string form, and the format by name. Format and context stay
		// null when the reference has none.
		file = theReference.get().toString();
		format = theReference.format() == null ? null : theReference.format().name();
		context = theReference.getContext() == null ? null : theReference.getContext().toString();
	}

	public String getFile() {
		return file;
	}

	public String getFormat() {
		return format;
	}

	public String getContext() {
		return context;
	}
}
