package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * Adds or removes the RDF read from streams or files through a connection.
 */
public interface IO {

	/**
	 * Set the format of the data read from streams
	 */
	IO format(RDFFormat theFormat) throws DrasatorException;

	/**
	 * Read the data of the stream, in the format set with {@link #format(RDFFormat)}
	 */
	IO stream(InputStream theStream) throws DrasatorException;

	/**
	 * Set the graph the data read goes to
	 */
	IO context(Resource theContext);

	/**
	 * Read the data of the file; the format is taken from the file name unless set
	 */
	IO file(Path theFile) throws DrasatorException;

	/**
	 * Let the server read the files itself instead of sending their contents
	 */
	IO serverSide();
}
