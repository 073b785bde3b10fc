/*
 * Callback interface that receives the paths of a paths query result one at a time through
 * handlePath.
 */
package com.selrobex.common.rdf.query.resultio;

import com.selrobex.common.rdf.query.Path;

/**
 * Writes the paths of a paths query result.
 */
public interface PathQueryResultWriter {

	void handlePath(Path thePath);
}
