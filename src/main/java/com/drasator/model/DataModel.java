package com.drasator.model;

import com.drasator.stark.Statement;

import shadow.com.google.common.google.common.annotations.Beta;

/**
 * An abstract model of the data contained in a Drasator database.
 */
public interface DataModel {
	
	/**
	 * Creates a new data model builder.
	 * 
	 * @return	a new data model builder.
	 */
	public static DataModelBuilder builder() {
		// Each call returns a new builder with no types or statements.
		return new DataModelBuilderImpl();
	}
	
	/**
	 * Returns the statements used to create this data model.
	 * 
	 * @return	the statements used to create this data model.
	 */
	@Beta
	Iterable<Statement> getStatements();
	
	/**
	 * Returns all the types in this data model.
	 * 
	 * @return	all the types in this data model.
	 */
	Iterable<Type> getTypes();
	
	/**
	 * Returns the type associated with the provided name, or null, if no such type is known.
	 * 
	 * @param theName	The IRI name of the type we're searching for.
	 * @return		The type associated with the name, or null, if not available.
	 */
	Type getType(String theName);
	
	

}
