/*
 * Lists MongoDB value types; each one carries the spelled name that toString returns and that
 * forName resolves back to a constant.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;

public enum MongoDbType {

    DOUBLE("double"),
    STRING("string"),
    OBJECT_ID("objectId"),
    BOOL("bool"),
    DATE("date"),
    INT("int"),
    LONG("long"),
    DECIMAL("decimal");

    private final String mFormattedName;

    /**
     * The lookup map is built on the first use of forName, once every constant exists;
     * Collectors.toMap would fail initialization if two constants shared a formatted name.
     */
    private static final class TypesByName {
        private static final Map<String, MongoDbType> typesByName =
                Arrays.stream(MongoDbType.values()).collect(Collectors.toMap(MongoDbType::toString,
                                                             Function.identity()));
    }

    MongoDbType(String formattedName) {
        mFormattedName = formattedName;
    }

    /**
     * Matches the formatted name, not the constant name: "objectId" yields OBJECT_ID, while
     * "OBJECT_ID" throws IllegalArgumentException, and null fails the precondition check.
     */
    static MongoDbType forName(String typeName) {
        Preconditions.checkNotNull(typeName);
        final MongoDbType mongoDbType = TypesByName.typesByName.get(typeName);
        if (mongoDbType == null) {
            throw new IllegalArgumentException("Invalid type name: " + typeName);
        }
        return mongoDbType;
    }

    @Override
    public String toString() {
        return mFormattedName;
    }
}
