package com.drasator.model;

import com.drasator.stark.Statement;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * A builder interface for a {@link DataModel}.
 */
public interface DataModelBuilder {
	
	/**
	 * Shared name, label and description handling for types and properties.
	 */
	public static interface TermBuilder {
		/**
		 * Returns the name associated with the entity being built.
		 * 
		 * @return	the name of the entity
		 */
		String getName();
		
		/**
		 * Appends to the labels; returns the builder for chaining.
		 */
		TermBuilder addLabel(String label);
		
		List<String> labels();
		
		/**
		 * Passing null clears the description in the default implementation.
		 */
		TermBuilder description(String desc);
		
		Optional<String> description();		
	}
	
	/**
	 * Interface for creating properties for the type.
	 */
	public static interface TypeBuilder extends TermBuilder {

		/**
		 * Creates a new property associated with the type being built.
		 * 
		 * @param theName	The name of the property.
		 * @return		a property builder to be used for building out the property.
		 */
		PropertyBuilder newProperty(String theName);

		/**
		 * Add a new 'supertype' to type.  Equivalent to rdfs:subClassOf.
		 */
		TypeBuilder addSuper(String superType);

	}

	/**
	 * Interface used for creating instances of a {@link Property}.
	 */
	public static interface PropertyBuilder extends TermBuilder {

		/**
		 * Sets the "range" of the property being built.
		 * 
		 * @param theRange	the name of the range of the property
		 * @return			a reference to the builder, for chaining.
		 */
		PropertyBuilder range(String theRange);
		
		/**
		 * Empty until range(String) has been called.
		 */
		Optional<Type> range();		
		
		/**
		 * Sets the "min cardinality" of the property being built.
		 * 
		 * @param min	the min value
		 * @return			a reference to the builder, for chaining.
		 */
		PropertyBuilder minCardinality(int min);
		
		/**
		 * Empty until minCardinality(int) has been called.
		 */
		OptionalInt minCardinality();
		
		/**
		 * Sets the "max cardinality" of the property being built.
		 * 
		 * @param max	the max value
		 * @return			a reference to the builder, for chaining.
		 */
		PropertyBuilder maxCardinality(int max);
		
		/**
		 * Empty until maxCardinality(int) has been called.
		 */
		OptionalInt maxCardinality();
	}
	
	/**
	 * Creates a new reference of the provided type.
	 * 
	 * @param name	The name of the type
	 * 
	 * @return		a type builder used to further define the type.
	 */
	TypeBuilder newDatatype(String name);
	
	/**
	 * Creates a new reference of the provided class.
	 * 
	 * @param name	The name of the class.
	 * 
	 * @return		a type builder used to further define the type.
	 */
	TypeBuilder newClass(String name);
	
	/**
	 * Creates a model from the set of entities programmed.
	 * 
	 * @return	Creates a new model instance.
	 */
	DataModel build();
	
	/**
	 * Add a statement to the list of statements which may be used later to build a data model.
	 * 
	 * @param statement	the statement to be added.
	 */
	void addStatement(Statement statement);	
}
