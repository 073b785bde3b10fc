package com.selrobex.drasator.index.statistics;

/**
 * A characteristic set: the subjects that have exactly the same set of properties (the signature), with the number
 * of subjects, the number of statements of each property, and how often objects occur with them.
 */
public interface CharacteristicSet {

	/**
	 * @return the properties of the set
	 */
	Signature signature();

	/**
	 * @return the number of subjects in the set
	 */
	long distinctSubjects();

	/**
	 * @return the number of statements of the subjects in the set
	 */
	long statements();

	/**
	 * @return the number of statements of the property for the subjects in the set
	 */
	long propertyCount(long theProperty);

	/**
	 * @return the number of statements with the object among the statements of the subjects in the set, or the
	 *         default if it is not known
	 */
	long objectCount(long theObject, long theDefault);
}
