/*
 * Converts a DataModel into a GraphQL schema. Each type that is neither a datatype nor builtin
 * becomes an object type, exposed as a same-named field of QueryType. It has a non-null iri ID
 * field plus one field per property, inherited ones included. Names go through one formatter that
 * tries the prefixed qname form, or else a cleaned local name with a numeric suffix, and fallback
 * names carry an IRI directive holding the source name. The naming state lives in instance fields,
 * so concurrent writes on one instance would share it.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.PrefixMapping;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelWriter;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.model.NameFormatters;
import com.drasator.model.Property;
import com.drasator.model.Type;
import com.drasator.stark.Datatype;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import graphql.Scalars;
import graphql.language.StringValue;
import graphql.schema.GraphQLAppliedDirective;
import graphql.schema.GraphQLAppliedDirectiveArgument;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLOutputType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLTypeReference;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

public class GraphQLDataModelWriter implements DataModelWriter {

    /**
     * GraphQL name syntax: a letter or underscore, then letters, digits or underscores; for
     * example 1a and a-b both fail.
     */
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("[_A-Za-z][_0-9A-Za-z]*");

    /**
     * Filled from the NAMESPACES option on each write and only added to, so prefixes from earlier
     * calls on the same instance remain.
     */
    private PrefixMapping prefixes = new PrefixMapping();

    /**
     * Names already taken by object types across the whole schema; write seeds it with the ID
     * scalar's name so no type can take it.
     */
    private Set<String> typeNames = Sets.newHashSet();

    /**
     * Cache keyed by source name, shared by types and fields, holding the latest formatting made
     * for that name.
     */
    private Map<String, FormattedName> formattedNames = Maps.newHashMap();

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.GRAPHQL;
    }

    /**
     * Builds a GraphQL schema for {@code model} using the given {@code options}.
     */
    public GraphQLSchema write(DataModel model, Options options) {
        options.get(DataModelWriterOptions.NAMESPACES).forEach(ns -> prefixes.setMapping(ns.prefix(), ns.iri()));
        // Cleared before any formatting so names reserved for a previous model cannot push this
        // model's names onto suffixes.
        typeNames.clear();
        formattedNames.clear();
        typeNames.add(Scalars.GraphQLID.getName());

        GraphQLObjectType.Builder queryType = GraphQLObjectType.newObject().name("QueryType");

        for (Type entity : model.getTypes()) {
            // Datatypes and builtins get no object type; as property ranges they map to scalars in
            // outputType.
            if (entity.isDatatype() || entity.isBuiltin()) {
                continue;
            }
            GraphQLObjectType type = createObjectType(entity);
            if (type != null) {
                queryType.field(GraphQLFieldDefinition.newFieldDefinition()
                                                      .name(type.getName())
                                                      .type(type));
            }
        }
        return GraphQLSchema.newSchema().query(queryType).withSchemaDirective(DrasatorDirectives.SchemaDirectives.IRI)
                            .additionalDirective(DrasatorDirectives.SchemaDirectives.IRI)
                            .additionalDirectives(DrasatorDirectives.ALL)
                            .build();
    }

    @Override
    public void write(OutputStream out, DataModel model, Options options) {
        GraphQLSchema schema = write(model, options);
        PrintStream ps = (out instanceof PrintStream) ? ((PrintStream) out) : new PrintStream(out);
        ps.println(GraphQLSchemas.write(schema));
    }

    private GraphQLObjectType createObjectType(Type cls) {
        FormattedName name = formatName(cls);
        // The iri field comes first, and addFields reserves the name iri so no property field can
        // clash with it.
        GraphQLObjectType.Builder builder = GraphQLObjectType.newObject()
                                                             .name(name.formatted)
                                                             .withAppliedDirectives(name.createDirectives())
                                                             .field(GraphQLFieldDefinition.newFieldDefinition()
                                                                                          .name("iri")
                                                                                          .type(GraphQLNonNull.nonNull(Scalars.GraphQLID)));
        // A fresh set per object type records property names already added, so a property
        // redeclared in a super is emitted once.
        addFields(builder, cls, Sets.newHashSet());
        return builder.build();
    }

    private void addFields(GraphQLObjectType.Builder builder, Type cls, Set<String> properties) {
        // One used-name set starting with iri is shared by every level of the walk.
        addFields(builder, cls, properties, Sets.newHashSet("iri"));
    }

    /**
     * Visits the type's own properties, then each super depth-first; with one shared properties
     * set, a subclass's declaration of a name wins over its supers'.
     */
    private void addFields(GraphQLObjectType.Builder builder, Type cls, Set<String> properties, Set<String> usedNames) {
        for (Property prop : cls.getProperties()) {
            if (properties.add(prop.getName())) {
                addField(builder, prop, usedNames);
            }
        }
        for (Type sup : cls.getSupers()) {
            addFields(builder, sup, properties, usedNames);
        }
    }

    private void addField(GraphQLObjectType.Builder builder, Property prop, Set<String> fields) {
        // Formatted against this object type's used names only, so two types may each have a field
        // with the same GraphQL name.
        FormattedName fieldName = formatName(prop.getName(), fields);
        // A property with no range becomes an ID field.
        GraphQLOutputType range = prop.getRange().map(this::outputType).orElse(Scalars.GraphQLID);
        // An absent max cardinality defaults to 2, so only an explicit max of 0 or 1 gives a
        // single value; max 1 gives String, no max gives [String].
        if (prop.getMaxCardinality().orElse(2) > 1) {
            range = GraphQLList.list(range);
        }
        // Applied after the list wrap, so a required multi-valued property becomes [T]!, a
        // non-null list whose items may be null.
        if (prop.getMinCardinality().orElse(0) > 0) {
            range = GraphQLNonNull.nonNull(range);
        }
        builder.field(GraphQLFieldDefinition.newFieldDefinition()
                                            .name(fieldName.formatted)
                                            .withAppliedDirectives(fieldName.createDirectives())
                                            .type(range));
    }

    private FormattedName formatName(Type type) {
        return formatName(type.getName(), typeNames);
    }

    /**
     * Results are cached by the original name across types and fields. A repeated type name returns
     * its first formatting; a repeated field name does so only if that formatting is free in the set.
     */
    private FormattedName formatName(String name, Set<String> usedNames) {
        // A cached type name is reused outright, since one type is referenced from many ranges. A
        // cached field name is reused only if add succeeds, which also reserves it in this type;
        // otherwise it is formatted again and the cache entry replaced.
        FormattedName result = formattedNames.get(name);
        if (result != null && (usedNames == typeNames || usedNames.add(result.formatted))) {
            return result;
        }
        boolean requiresDirective = false;
        // When the qname differs from the source name, an empty prefix is dropped and any other
        // prefix is joined with an underscore, so foaf:Person becomes foaf_Person and :Person
        // becomes Person.
        String formattedName = prefixes.qname(name, false);
        if (!name.equals(formattedName)) {
            if (formattedName.startsWith(":")) {
                formattedName = formattedName.substring(1); // Remove leading ':' from the qname if there is no prefix
            } else {
                formattedName = formattedName.replaceFirst(":", "_");
            }
        }
        // Fallback when the qname form is empty, illegal or already used: take the local name,
        // strip characters outside _0-9A-Za-z, and put an underscore before a leading digit, so
        // 3d-model becomes _3dmodel.
        if (!isValidName(formattedName, usedNames)) {
            requiresDirective = true;
            formattedName = NameFormatters.localname().apply(name);
            formattedName = formattedName.replaceAll("[^_0-9A-Za-z]", ""); // Remove all illegal characters
            if (Character.isDigit(formattedName.charAt(0))) {
                formattedName = '_' + formattedName;
            }
            // Checks only the syntax, against an empty set, since clashes are settled by the
            // suffix loop below.
            Preconditions.checkState(isValidName(formattedName, ImmutableSet.of()));
            String baseName = formattedName;
            // Suffixes start at 0 and count up until free: with Person taken the result is
            // Person0, or Person1 if that is taken too.
            int i = 0;
            while (usedNames.contains(formattedName)) {
                formattedName = baseName + i;
                ++i;
            }
        }
        // Reserved in the given set and cached under the source name, replacing any earlier entry
        // for it.
        usedNames.add(formattedName);
        result = new FormattedName(name, formattedName, requiresDirective);
        formattedNames.put(name, result);
        return result;
    }

    private boolean isValidName(String name, Set<String> usedNames) {
        return !Strings.isEmpty(name)
                && !usedNames.contains(name)
                && VALID_NAME_PATTERN.matcher(name)
                                     .matches();
    }

    private GraphQLOutputType outputType(Type type) {
        if (type.isDatatype()) {
            return datatype(type);
        }
        // A range of owl:Thing becomes an ID instead of a type reference.
        if (type.getName().equals(Value.lex(OWL.THING))) {
            return Scalars.GraphQLID;
        }
        // Formatting here reserves the type's name, and createObjectType for that type later
        // reuses the cached entry, so reference and definition share one name.
        return new GraphQLTypeReference(formatName(type).formatted);
    }

    /**
     * Maps the datatype by its IRI: boolean to Boolean, double and float to Float, the integer
     * family to Int, and every other datatype to String.
     */
    private GraphQLOutputType datatype(Type type) {
        Datatype dt = Datatype.of(Values.iri(type.getName()));
        switch (dt) {
            case BOOLEAN:
                return Scalars.GraphQLBoolean;
            case DOUBLE:
                return Scalars.GraphQLFloat;
            case FLOAT:
                return Scalars.GraphQLFloat;
            case BYTE:
            case SHORT:
            case UNSIGNED_SHORT:
            case UNSIGNED_BYTE:
            case INT:
            case INTEGER:
            case NON_POSITIVE_INTEGER:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case UNSIGNED_INT:
            case UNSIGNED_LONG:
            case LONG:
                return Scalars.GraphQLInt;
            default:
                return Scalars.GraphQLString;
        }
    }

    /**
     * Pairs a source name with its GraphQL name; the source name is kept for the IRI directive.
     */
    private static class FormattedName {

        private final String name;

        private final String formatted;

        private final boolean requiresDirective;

        private FormattedName(String name, String formatted, boolean requiresDirective) {
            this.name = name;
            this.formatted = formatted;
            this.requiresDirective = requiresDirective;
        }

        /**
         * Only fallback names get the directive; a name taken from the qname form needs none.
         */
        private GraphQLAppliedDirective[] createDirectives() {
            if (requiresDirective) {
                return new GraphQLAppliedDirective[]{createDirective()};
            } else {
                return new GraphQLAppliedDirective[0];
            }
        }

        /**
         * Builds the IRI directive with one String argument named value, holding the unformatted
         * source name.
         */
        private GraphQLAppliedDirective createDirective() {
            return GraphQLAppliedDirective.newDirective()
                                          .name(DrasatorDirectives.SchemaDirectives.IRI.getName())
                                          .argument(GraphQLAppliedDirectiveArgument.newArgument()
                                                                                   .name("value")
                                                                                   .type(Scalars.GraphQLString)
                                                                                   .valueLiteral(new StringValue(name))
                                                                                   .build())
                                          .build();
        }
    }
}
