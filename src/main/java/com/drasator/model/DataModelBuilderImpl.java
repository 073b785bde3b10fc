/*
 * Collects types, properties and statements, then turns them into a DataModel. Types are kept by
 * name, so asking twice for the same name returns the same builder, and each builder edits its
 * type or property object directly. A type's datatype-or-class status is tri-state while building.
 * An unknown status is settled by the first call that needs it, and a contradiction fails with
 * IllegalArgumentException. build copies the statement set but exposes the types through Guava's
 * live transformValues view over the same map. As a result, types added or edited after build
 * still show in the built model.
 */
package com.drasator.model;

import com.selrobex.common.base.Bool;
import com.drasator.stark.Statement;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A default implementation of a {@link DataModelBuilder}.
 */
public class DataModelBuilderImpl implements DataModelBuilder {

	/**
	 * A set, so adding the same statement twice keeps one copy.
	 */
	private final Set<Statement> statements = Sets.newHashSet();
	
	/**
	 * Keyed by type name. Datatypes, classes, supertypes and property ranges all share this map,
	 * so one name always refers to one type object.
	 */
	private final Map<String, TypeBuilderImpl>	types;

	public DataModelBuilderImpl() {
		types = Maps.newHashMap();
	}

	@Override
	public DataModel build() {
		// Statements are copied, so later addStatement calls do not reach this model. Types are a
		// view over the builder's map and its mutable TypeImpl objects, so type changes do.
		return new DataModelImpl(
			Sets.newHashSet(statements),
				Maps.transformValues(types, 
		                             typeImpl -> typeImpl.type));
	}
		
	@Override
	public void addStatement(Statement statement) {
		statements.add(statement);
	}

	@Override
	public DataModelBuilder.TypeBuilder newDatatype(String name) {
		return newType(name, Bool.TRUE);
	}

	@Override
	public DataModelBuilder.TypeBuilder newClass(String name) {
		return newType(name, Bool.FALSE);
	}

	/**
	 * An existing type only has its status checked, or set if it was unknown. A new type whose
	 * status is unknown becomes a datatype if its name is a builtin datatype. Otherwise it stays
	 * unknown, and its TypeImpl starts as a class, since isTrue() is false. For example,
	 * range("Person") creates Person as unknown, and a later newClass("Person") settles it as a
	 * class. After newDatatype("Person"), newClass("Person") throws.
	 */
	private TypeBuilderImpl newType(String name, Bool isDatatype) {
		TypeBuilderImpl type = this.types.get(name);

		if (type != null) {
			if (isDatatype.isKnown()) {
				type.assertDatatype(isDatatype.isTrue());
			}
		}
		else {
			if (!isDatatype.isKnown() && Type.isBuiltinDatatype(name)) {
				isDatatype = Bool.TRUE;
			}

			type = new TypeBuilderImpl(name, isDatatype);

			types.put(name, type);
		}		

		return type;
	}

	public String toString() {
		return types.size() + " types " +  statements.size() + " statements";
	}
	
	/**
	 * Label and description methods write straight into the term being built. labels() returns the
	 * term's own mutable list, not a copy.
	 */
	private static abstract class TermBuilderImpl implements TermBuilder {
		
		protected abstract TermImpl term();

		@Override
		public String getName() {
			return term().getName();
		}

		@Override
		public TermBuilder addLabel(String label) {
			term().labels.add(label);
			return this;
		}

		@Override
		public List<String> labels() {
			return term().getLabels();
		}

		@Override
		public TermBuilder description(String desc) {
			// A null description clears it to empty rather than storing null.
			term().description = Optional.ofNullable(desc);
			return this;
		}

		@Override
		public Optional<String> description() {
			return term().getDescription();
		}
	}
	
	/**
	 * Default implementation of a type builder.
	 */
	private class TypeBuilderImpl extends TermBuilderImpl implements DataModelBuilder.TypeBuilder {
		private TypeImpl	type;
		/**
		 * Tri-state status. The TypeImpl flag is only a boolean, so unknown shows there as false.
		 */
		private Bool		isDatatype;
		private Map<String, PropertyBuilderImpl>
								properties;

		private TypeBuilderImpl(String name, Bool isDatatype) {
			this.type = new TypeImpl(name, isDatatype.isTrue());
			this.isDatatype = isDatatype;
			this.properties = Maps.newHashMap();
		}
		
		@Override
		protected TermImpl term() {
			return type;
		}

		private void assertClass() {
			assertDatatype(false);
		}

		/**
		 * A known status must match the requested one, or checkArgument throws
		 * IllegalArgumentException naming the type. An unknown status is fixed to the request, and
		 * the TypeImpl flag is updated to match.
		 */
		private void assertDatatype(boolean isDatatype) {
			if (this.isDatatype.isKnown()) {
				Preconditions.checkArgument(this.isDatatype.isTrue() == isDatatype, "Type cannot be both a class and datatype: " + getName());
			}
			else {
				this.isDatatype = Bool.valueOf(isDatatype);
				this.type.datatype = isDatatype;
			}
		}

		@Override
		public PropertyBuilderImpl newProperty(String name) {
			assertClass();

			PropertyBuilderImpl builder = properties.get(name);
			if (builder == null) {
				builder = new PropertyBuilderImpl(name, type);

				properties.put(name, builder);

				type.properties.add(builder.property);
			}

			return builder;
		}

		@Override
		public DataModelBuilder.TypeBuilder addSuper(String superType) {
			assertClass();

			type.supers.add(newType(superType, Bool.FALSE).type);
			return this;
		}
	}

	/**
	 * Default implementation of the {@link PropertyBuilder} interface
	 */
	private class PropertyBuilderImpl extends TermBuilderImpl implements DataModelBuilder.PropertyBuilder {
		private PropertyImpl	property;

		private PropertyBuilderImpl(String name, Type domain) {
			// The domain is the TypeImpl of the builder that created this property.
			property = new PropertyImpl(name, domain);
		}

		@Override
		protected TermImpl term() {
			return property;
		}

		@Override
		public DataModelBuilder.PropertyBuilder range(String type) {
			property.range = Optional.of(newType(type, Bool.UNKNOWN).type);
			return this;
		}

		@Override
		public Optional<Type> range() {
			return property.getRange();
		}

		@Override
		public DataModelBuilder.PropertyBuilder minCardinality(int cardinality) {
			property.minCardinality = OptionalInt.of(cardinality);
			return this;
		}

		@Override
		public OptionalInt minCardinality() {
			return property.minCardinality;
		}

		@Override
		public DataModelBuilder.PropertyBuilder maxCardinality(int cardinality) {
			property.maxCardinality = OptionalInt.of(cardinality);
			return this;
		}
		
		@Override
		public OptionalInt maxCardinality() {
			return property.maxCardinality;
		}		
	}

	/**
	 * Labels and description are written by the enclosing builders, which reach these private
	 * fields directly.
	 */
	private static abstract class TermImpl implements Term {
		protected final String name;
		private List<String> labels = Lists.newArrayList();
		private Optional<String> description = Optional.empty();
		
		public TermImpl(String theName) {
			this.name = theName;
		}
		
		public String getName() {
			return name;
		}

		@Override
		public List<String> getLabels() {
			return labels;
		}		
		
		@Override
		public Optional<String> getDescription() {
			return description;
		}		
	}
	
	private static class TypeImpl extends TermImpl implements Type {
		private boolean				datatype = false;
		private Set<Property>		properties = Sets.newHashSet();
		private Set<Type>			supers = Sets.newHashSet();

		public TypeImpl(String theName, boolean isDatatype) {
			super(theName);
			this.datatype = isDatatype;
		}

		public boolean isDatatype() {
			return datatype;
		}

		public boolean isClass() {
			return !isDatatype();
		}

		public Set<Property> getProperties() {
			return properties;
		}

		public Set<Type> getSupers() {
			return supers;
		}

		/**
		 * Compares status, name, supertypes and properties. hashCode uses only the final name, so
		 * a type's hash stays the same while its sets are still being filled, and equal types
		 * always share a name.
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			final TypeImpl that = (TypeImpl) obj;
			return datatype == that.datatype && Objects.equals(name, that.name) && Objects.equals(supers, that.supers) && Objects.equals(properties, that.properties);
		}

		public int hashCode() {
			return name.hashCode();
		}

		/**
		 * A datatype prints on one line. A class prints its header, its supertypes if any, then
		 * one tab-indented line per property, for example "Class <A> extends <B>" followed by
		 * "\t<p>".
		 */
		public String toString() {
			if (datatype) {
				return "Datatype <" + name + ">";
			}

			String str = "Class <" + name + ">";

			if (!supers.isEmpty()) {
				str += " extends <" + Joiner.on(">, <").join(supers) + ">";
			}

			str += "\n";

			if (!properties.isEmpty()) {
				str += ("\t" + Joiner.on("\n\t").join(properties) + "\n");
			}
			return str;
		}
	}

	/**
	 * A default implementation of a {@link Property}
	 */
	public static class PropertyImpl extends TermImpl implements Property {
		private final Type	domain;
		private Optional<Type> range = Optional.empty();
		private OptionalInt minCardinality = OptionalInt.empty();
		private OptionalInt maxCardinality = OptionalInt.empty();

		public PropertyImpl(String name, Type domain) {
			super(name);
			this.domain = domain;			
		}

		public String getName() { 
			return name; 
		}

		public Type getDomain() { 
			return domain; 
		}

		public Optional<Type> getRange() {
			return range;
		}

		/**
		 * Returns the minimum occurance cardinality of the property.
		 * 
		 * @return	the minimum occurance cardinality of the property.
		 */
		public OptionalInt getMinCardinality() {
			return minCardinality;
		}

		/**
		 * Returns the maximum occurance cardinality of the property.
		 * 
		 * @return	the maximum occurance cardinality of the property.
		 */
		public OptionalInt getMaxCardinality() {
			return maxCardinality;
		}
		
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			final PropertyImpl that = (PropertyImpl) obj;
			// Domain and range are compared by name only. Comparing them with TypeImpl.equals
			// would compare their properties and reach this method again.
			return	Objects.equals(name, that.name) && 
					(domain == null ? that.domain == null : that.domain != null && Objects.equals(domain.getName(), that.domain.getName())) &&
					Objects.equals(range.map(Type::getName), that.range.map(Type::getName)) && 
					Objects.equals(minCardinality, that.minCardinality) && 
					Objects.equals(maxCardinality, that.maxCardinality);
		}

		public int hashCode() {
			return name.hashCode();
		}

		/**
		 * A cardinality bracket appears only if at least one bound is set, and a missing bound is
		 * left blank. For example, min 0 and max 1 with range int give "<p>[0..1] <int>", and only
		 * a max of 1 gives "<p>[..1]".
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder("<" + name + ">");

			if (getMinCardinality().isPresent() || getMaxCardinality().isPresent()) {
				sb.append("[");

				getMinCardinality().ifPresent(sb::append);

				
				sb.append("..");

				getMaxCardinality().ifPresent(sb::append);

				sb.append("]");
			}

			if (range.isPresent()) {
				sb.append(" <").append(range.get().getName()).append(">");
			}

			return sb.toString();
		}
	}
	
	/**
	 * A default data model class.
	 */
	private static class DataModelImpl implements DataModel {

		private final Set<Statement> statements;		
		private final Map<String, Type>	types;

		public DataModelImpl(Set<Statement> theStatements, Map<String, Type> theEntities) {
			statements = theStatements;
			types = theEntities;
		}
		
		@Override
		public Iterable<Statement> getStatements() {
			return statements;
		}

		@Override
		public Iterable<Type> getTypes() {
			return types.values();
		}

		@Override
		public Type getType(String name) {
			return types.get(name);
		}
		
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			final DataModelImpl that = (DataModelImpl) obj;
			// Models are equal when their name-to-type maps are equal. hashCode hashes only the
			// key set, which equal maps always share.
			return Objects.equals(types, that.types);
		}

		public int hashCode() {
			return types.keySet().hashCode();
		}

		public String toString() {
			return "DefaultDataModel{\n" + Joiner.on('\n').join(types.values()) + "}";
		}		
	}
}
