/*
 * Holds R2RML vocabulary constants and a map from SQL type names to XSD datatype IRIs. In that
 * map, all integer widths map to xsd:integer; FLOAT, REAL, DOUBLE and DECIMAL all map to
 * xsd:double; character and binary types map to xsd:string. NULL and ANY also map to xsd:string,
 * every interval type maps to xsd:duration, and the timestamp with local time zone maps to
 * xsd:dateTimeStamp, unlike the plain timestamp, which maps to xsd:dateTime. SQL types left out of
 * the map have no entry, so a lookup for them returns null.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import org.apache.calcite.sql.type.SqlTypeName;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * R2RML vocabulary and SQL to XSD type mappings.
 */
public class R2RMLUtils {
    // SqlType->Xsd DataType Conversion Reference
    public static final ImmutableMap<SqlTypeName, IRI> SQL_TO_XSD_TYPES = new ImmutableMap.Builder<SqlTypeName, IRI>()
            .put(SqlTypeName.TINYINT, Datatype.INTEGER.iri())
            .put(SqlTypeName.SMALLINT, Datatype.INTEGER.iri())
            .put(SqlTypeName.INTEGER, Datatype.INTEGER.iri())
            .put(SqlTypeName.BIGINT, Datatype.INTEGER.iri())

            .put(SqlTypeName.FLOAT, Datatype.DOUBLE.iri())
            .put(SqlTypeName.REAL, Datatype.DOUBLE.iri())
            .put(SqlTypeName.DOUBLE, Datatype.DOUBLE.iri())
            .put(SqlTypeName.DECIMAL, Datatype.DOUBLE.iri())

            .put(SqlTypeName.CHAR, Datatype.STRING.iri())
            .put(SqlTypeName.VARCHAR, Datatype.STRING.iri())
            .put(SqlTypeName.BINARY, Datatype.STRING.iri())
            .put(SqlTypeName.VARBINARY, Datatype.STRING.iri())

            .put(SqlTypeName.DATE, Datatype.DATE.iri())
            .put(SqlTypeName.TIME, Datatype.TIME.iri())
            .put(SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE, Datatype.TIME.iri())

            .put(SqlTypeName.TIMESTAMP, Datatype.DATETIME.iri())
            .put(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE, Datatype.DATETIMESTAMP.iri())

            .put(SqlTypeName.BOOLEAN, Datatype.BOOLEAN.iri())

            .put(SqlTypeName.NULL, Datatype.STRING.iri())
            .put(SqlTypeName.ANY, Datatype.STRING.iri())

            .put(SqlTypeName.INTERVAL_YEAR, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_YEAR_MONTH, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_MONTH, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_DAY, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_DAY_HOUR, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_DAY_MINUTE, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_DAY_SECOND, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_HOUR, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_HOUR_MINUTE, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_HOUR_SECOND, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_MINUTE, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_MINUTE_SECOND, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_SECOND, Datatype.DURATION.iri())

            .build();

    /**
     * IRI constants for R2RML classes, properties and term types. Most are built from the
     * namespace and a local name.
     */
    public static class RR {
        /**
         * Namespace prefix shared by every constant below except the three tag IRIs and AnyUri.
         */
        public static final String NS = "http://www.w3.org/ns/r2rml#";

        /**
         * These three use a Drasator tag namespace, not the R2RML namespace.
         */
        public static final IRI triplesMapId        = Values.iri("tag:drasator:api:", "r2rml:triplesMapId");
        public static final IRI triplesMapParentId  = Values.iri("tag:drasator:api:", "r2rml:triplesMapParentId");
        /**
         * Differs from the lower-case constant property below in case and in namespace.
         */
        public static final IRI Constant            = Values.iri("tag:drasator:api:", "r2rml:Constant");

        /**
         * rr:IRI is the default type for template term maps and the only type accepted in
         * predicate position.
         */
        public static final IRI IRI                 = Values.iri(NS, "IRI");
        public static final IRI Literal             = Values.iri(NS, "Literal");
        public static final IRI BlankNode           = Values.iri(NS, "BlankNode");
        /**
         * Type that the builder rejects in object position.
         */
        public static final IRI Statement           = Values.iri(NS, "Statement");
        /**
         * The XSD anyURI datatype, not an IRI in the R2RML namespace.
         */
        public static final IRI AnyUri              = Datatype.ANYURI.iri();

        /**
         * Triples map class and the properties naming its logical table source.
         */
        public static final IRI TriplesMap          = Values.iri(NS, "TriplesMap");
        public static final IRI logicalTable        = Values.iri(NS, "logicalTable");
        public static final IRI sqlQuery            = Values.iri(NS, "sqlQuery");
        public static final IRI tableName           = Values.iri(NS, "tableName");
        public static final IRI sqlVersion          = Values.iri(NS, "sqlVersion");

        /**
         * Properties for the parts of a triple and its graph.
         */
        public static final IRI subject             = Values.iri(NS, "subject");
        public static final IRI predicate           = Values.iri(NS, "predicate");
        public static final IRI object              = Values.iri(NS, "object");
        public static final IRI graph               = Values.iri(NS, "graph");

        /**
         * Properties that link a triples map to its subject map and predicate-object maps.
         */
        public static final IRI predicateObjectMap  = Values.iri(NS, "predicateObjectMap");
        public static final IRI subjectMap          = Values.iri(NS, "subjectMap");

        /**
         * Properties that attach predicate, object and graph maps, plus the parent triples map of
         * a referencing object map.
         */
        public static final IRI predicateMap        = Values.iri(NS, "predicateMap");
        public static final IRI objectMap           = Values.iri(NS, "objectMap");
        public static final IRI graphMap            = Values.iri(NS, "graphMap");
        public static final IRI parentTriplesMap    = Values.iri(NS, "parentTriplesMap");
        public static final IRI inverseExpression   = Values.iri(NS, "inverseExpression");
        /**
         * Properties that say where a term map gets its value: a column, a constant, a template or
         * an expression.
         */
        public static final IRI column              = Values.iri(NS, "column");
        public static final IRI constant            = Values.iri(NS, "constant");
        public static final IRI template            = Values.iri(NS, "template");
        public static final IRI expression          = Values.iri(NS, "expression");

        /**
         * Term map properties for term type, datatype and language.
         */
        public static final IRI termType            = Values.iri(NS, "termType");
        public static final IRI datatype            = Values.iri(NS, "datatype");
        public static final IRI language            = Values.iri(NS, "language");
        /**
         * Named with a trailing underscore because class is a Java keyword.
         */
        public static final IRI class_              = Values.iri(NS, "class");

        // Ref Object Map
        public static final IRI joinCondition       = Values.iri(NS, "joinCondition");
        /**
         * Names of the child and parent columns inside a join condition.
         */
        public static final IRI child               = Values.iri(NS, "child");
        public static final IRI parent              = Values.iri(NS, "parent");

        /**
         * Property IRI for the local name allowLeftJoin.
         */
        public static final IRI allowLeftJoin = Values.iri(NS, "allowLeftJoin");

        /**
         * These class IRIs are built from one concatenated string instead of namespace and local
         * name.
         */
        public static final IRI SubjectMap = Values.iri(NS + "SubjectMap");
        public static final IRI PredicateObjectMap = Values.iri(NS + "PredicateObjectMap");
        public static final IRI PredicateMap = Values.iri(NS + "PredicateMap");
        public static final IRI ObjectMap = Values.iri(NS + "ObjectMap");
        public static final IRI TermMap = Values.iri(NS + "TermMap");
        public static final IRI LogicalTable = Values.iri(NS + "LogicalTable");
    }
}
