/*
 * Formats RDF values as text for a word-wrapped export column, using a Turtle value writer for
 * literals and IRIs. Statements are rendered recursively as a braced triple, prefixed by their
 * context when it is not the default graph.
 */
package com.selrobex.common.rdf.query;

import com.brsanthu.dataexporter.model.CellDetails;
import com.selrobex.common.dataexporter.WordWrapStringColumn;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

public class RDFValueColumn extends WordWrapStringColumn {

	private final TurtleValueWriter mValueWriter;

	public RDFValueColumn(String name, TurtleValueWriter theValueWriter) {
		super(name);
		this.mValueWriter = theValueWriter;
	}

	@Override
	public String format(CellDetails cellDetails) {
		return format(cellDetails.getCellValue());
	}

	public String format(Object value) {
		if (value instanceof Literal) {
			return mValueWriter.write((Literal) value);
		}
		else if (value instanceof IRI) {
			String str = mValueWriter.write((IRI) value);
			// A written IRI that starts with an angle bracket has its first and last characters
			// stripped, so <a:b> becomes a:b; any other written form is returned unchanged.
			if (str.charAt(0) == '<') {
				return str.substring(1, str.length() - 1);
			}
			else {
				return str;
			}
		}
		else if (value instanceof Statement) {
			Statement stmt = (Statement) value;
			String str = String.format("{ %s %s %s }", format(stmt.subject()), format(stmt.predicate()), format(stmt.object()));
			// The context is also formatted recursively, so a named graph IRI appears without
			// brackets before the braces.
			if (!Values.isDefaultGraph(stmt.context())) {
				str = format(stmt.context()) + " " + str;
			}
			return str;
		}
		else {
			// Any other value falls back to toString; a null cell value reaches this branch and
			// throws NullPointerException.
			return value.toString();
		}
	}
}
