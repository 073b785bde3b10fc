/*
 * Converts values between GraphQL and the SPARQL value model and formats explain results as text.
 * Literals written in a query and variable values become SPARQL values, with ID variables handed
 * to a caller-supplied resolver. Outgoing SPARQL literals become Java objects chosen by the target
 * GraphQL scalar or, failing that, by the literal's datatype. All methods are static and share
 * only the immutable scalar lookup table.
 */
package com.selrobex.drasator.graphql;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import graphql.ExecutionResult;
import graphql.Scalars;
import graphql.language.BooleanValue;
import graphql.language.EnumValue;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.ListType;
import graphql.language.NonNullType;
import graphql.language.StringValue;
import graphql.language.Type;
import graphql.language.TypeName;
import graphql.schema.GraphQLModifiedType;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.primitives.Ints;

public class GraphQLUtil {
    /**
     * Looked up with the exact type passed in, so only the five built-in scalars match; a non-null
     * or list wrapper around one of them finds no entry and falls back to the datatype-based
     * translation.
     */
    private static Map<GraphQLScalarType, Function<Literal, Object>> SCALAR_TRANSLATORS = ImmutableMap
            .<GraphQLScalarType, Function<Literal, Object>>builder()
            .put(Scalars.GraphQLInt, Literal::intValue)
            .put(Scalars.GraphQLBoolean, Literal::booleanValue)
            .put(Scalars.GraphQLFloat, Literal::floatValue)
            .put(Scalars.GraphQLID, Value::lex)
            .put(Scalars.GraphQLString, Value::lex)
            .build();


    public static Value translateGraphQLValue(graphql.language.Value value) {
        if (value instanceof BooleanValue) {
            return Values.literal(((BooleanValue) value).isValue());
        }
        else if (value instanceof IntValue) {
            // Hands on the BigInteger the parser holds for the integer; the float branch below
            // does the same with its BigDecimal.
            return Values.literal(((IntValue) value).getValue());
        }
        else if (value instanceof FloatValue) {
            return Values.literal(((FloatValue) value).getValue());
        }
        else if (value instanceof StringValue) {
            return Values.literal(((StringValue) value).getValue());
        }
        else if (value instanceof EnumValue) {
            // Enum values become IRIs by appending the enum name to a fixed namespace, e.g. enum
            // `RED` gives that namespace followed by `RED`.
            return Values.iri("http://api.vendor.example/" + ((EnumValue) value).getName());
        }
        else {
            // Variable references, lists, objects and null reach this branch; the error carries
            // the node's source location.
            throw GraphQLWrappedException.create(value, "Unsupported value type: " + value);
        }
    }

    /**
     * Translate a GraphQL variable value to a SPARQL value.
     *
     * @param value                the variable value
     * @param type                 type of the variable
     * @param iriResolver a function to resolve an iri using its prefixed IRI
     * @return a SPARQL Value
     */
    public static Value translateVariableValue(Object value,
                                               Type type,
                                               Function<String, Value> iriResolver) {
        // Non-null wrappers are stripped first, so `Int!` and `Int` are handled alike, while a
        // list type throws before the value is read.
        String typeName = getTypeName(type);

        if (typeName.equals(Scalars.GraphQLBoolean.getName())) {
            // The casts assume the Java class that variable coercion produces for each scalar; a
            // value of another class throws ClassCastException.
            return Values.literal(((Boolean) value).booleanValue());
        }
        else if (typeName.equals(Scalars.GraphQLInt.getName())) {
            // Ints are widened to long and tagged with the integer datatype, e.g. 42 becomes an
            // integer literal 42.
            return Values.literal(((Number) value).longValue(), Datatype.INTEGER);
        }
        else if (typeName.equals(Scalars.GraphQLFloat.getName())) {
            return Values.literal(((Number) value).doubleValue());
        }
        else if (typeName.equals(Scalars.GraphQLString.getName())) {
            return Values.literal(value.toString());
        }
        else if (typeName.equals(Scalars.GraphQLID.getName())) {
            String id = value.toString();

            // ID variables are not kept as strings: whatever the caller's resolver returns for the
            // text, such as a prefixed name, is the result.
            return iriResolver.apply(id);
        }
        else {
            throw new IllegalArgumentException("Unsupported value type: " + value);
        }
    }

    /**
     * Recurses through non-null wrappers, e.g. `String!` gives `String`, while `[String]!` reaches
     * the list and throws.
     */
    private static String getTypeName(Type type) {
        if (type instanceof ListType) {
            throw new IllegalArgumentException("List type not supported: " + type);
        }
        else if (type instanceof NonNullType) {
            return getTypeName(((NonNullType) type).getType());
        }
        else if (type instanceof TypeName) {
            return ((TypeName) type).getName();
        }
        else {
            throw new IllegalArgumentException("Unrecognized type: " + type);
        }
    }

    /**
     * Prefers the translator for the declared scalar, e.g. an ID field gets the lexical form even
     * for a numeric literal.
     */
    public static Object translateLiteral(Literal lit, GraphQLType type) {
        Function<Literal, Object> translator = SCALAR_TRANSLATORS.get(type);
        if (translator != null) {
            return translator.apply(lit);
        }
        else {
            return translateLiteral(lit);
        }
    }

    /**
     * Chooses the Java type from the datatype alone; any datatype not listed returns the lexical
     * string.
     */
    public static Object translateLiteral(Literal lit) {
        Datatype dt = lit.datatype();
        switch (dt) {
        case BOOLEAN:
            return Literal.booleanValue(lit);
        case INT:
        case INTEGER:
        case LONG:
        case BYTE:
        case SHORT:
        case NON_POSITIVE_INTEGER:
        case NEGATIVE_INTEGER:
        case NON_NEGATIVE_INTEGER:
        case POSITIVE_INTEGER:
        case UNSIGNED_INT:
        case UNSIGNED_SHORT:
        case UNSIGNED_BYTE:
        case UNSIGNED_LONG:
            // Each integer datatype is read as a long and then clamped to int range, e.g.
            // 5000000000 becomes 2147483647.
            return Ints.saturatedCast(Literal.longValue(lit));
        case DOUBLE:
            return Literal.doubleValue(lit);
        case FLOAT:
            return Literal.floatValue(lit);
        default:
            return Value.lex(lit);
        }
    }

    /**
     * Returns the base type after removing any non-null or list modifiers.
     */
    public static GraphQLType getBaseType(GraphQLType type) {
        // Strips every layer, e.g. `[Int!]!` unwraps non-null, list and non-null, leaving `Int`.
        while (type instanceof GraphQLModifiedType) {
            type = ((GraphQLModifiedType) type).getWrappedType();
        }

        return type;
    }

    /**
     * For a GraphQL query starting with `explain`, format the results as a human readable string.
     *
     *  @param result result of a GraphQL explain query
     */
    public static String formatExplainResult(ExecutionResult result) {
        Map<String, Object> data = result.getData();
        StringBuilder sb = new StringBuilder();
        // Each top-level entry becomes its upper-cased key with a colon, its formatted value and a
        // blank line, in the data map's iteration order.
        data.entrySet().forEach(e -> {
            sb.append(e.getKey().toUpperCase()).append(":").append(System.lineSeparator())
              .append(formatValue(e.getValue())).append(System.lineSeparator())
              .append(System.lineSeparator());
        });

        return sb.toString();
    }

    private static String formatValue(Object obj) {
        if (obj instanceof Map) {
            // Prints one `key -> value` line per entry; nested values use their own toString.
            return Joiner.on(System.lineSeparator()).withKeyValueSeparator(" -> ").join((Map<?,?>) obj);
        }
        else if (obj instanceof JSONObject) {
            Map<String, Object> objMap;
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Re-reads the JSON object through its string form into a map so it prints like
                // any other map.
                objMap = mapper.readValue(obj.toString(), new TypeReference<Map<String,Object>>(){});
            }
            catch (IOException e) {
                // On a parse failure the raw plan is still printed beside the error message, in
                // HashMap order.
                objMap = new HashMap<>();
                objMap.put("error", e.getMessage());
                objMap.put("plan", obj.toString());
            }
            return Joiner.on(System.lineSeparator()).withKeyValueSeparator(" -> ").join(objMap);
        }
        else {
            return obj.toString();
        }
    }
}
