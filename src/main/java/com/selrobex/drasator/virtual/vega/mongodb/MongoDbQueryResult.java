/*
 * Turns a MongoDB cursor of documents into rows by reading each projected path from every
 * document, and gives typed getters that convert BSON values, chiefly dates, to JDBC types. Rows
 * are built lazily as the result is iterated, and closing the iterator closes the cursor.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.virtual.vega.ObjectArrayQueryResult;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.mongodb.client.MongoCursor;
import com.drasator.stark.Values;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.bson.Document;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterators;

public class MongoDbQueryResult extends ObjectArrayQueryResult {

    public MongoDbQueryResult(CloseableIterator<Object[]> iterator) {
        super(iterator);
    }

    @Override
    public Boolean getBoolean(int col) {
        // Only Boolean values pass; any other value raises ClassCastException naming the column.
        Object val = getField(col);
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        else {
            throw new ClassCastException("Expected java.lang.Boolean for columnIndex " + col + ". Found: " +
                                         val.getClass().getSimpleName());
        }
    }

    @Override
    public Timestamp getTimestamp(int col) {
        Object val = getField(col);
        Timestamp aTimestamp;
        // Any java.util.Date, including BSON dates, becomes a Timestamp with the same epoch
        // milliseconds.
        if (val instanceof Timestamp) {
            aTimestamp = (Timestamp) val;
        }
        else if (val instanceof Date) {
            aTimestamp = new Timestamp(((Date) val).getTime());
        }
        else {
            throw new ClassCastException("Expected java.util.Date for columnIndex " + col + ". Found: " +
                                         val.getClass().getSimpleName());
        }
        return aTimestamp;
    }

    @Override
    public java.sql.Date getDate(int col) {
        Object val = getField(col);
        java.sql.Date aDate;
        if (val instanceof java.sql.Date) {
            aDate = (java.sql.Date) val;
        }
        else if (val instanceof Date) {
            aDate = new java.sql.Date(((Date) val).getTime());
        }
        else {
            throw new ClassCastException("Expected java.util.Date for columnIndex " + col + ". Found: " +
                                         val.getClass().getSimpleName());
        }
        return aDate;
    }

    @Override
    public String getString(int col) {
        Object val = getField(col);
        if (val instanceof String) {
            return (String) val;
        }
        else if (val instanceof Date) {
            // Formatting in UTC makes the label independent of the JVM default zone; the cast to
            // GregorianCalendar relies on the calendar this returns for Locale.US.
            Calendar aCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            aCalendar.setTime((Date) val);
            return Values.literal((GregorianCalendar) aCalendar).label();
        }
        else {
            // Null stays null; numbers, ObjectIds and other values use toString.
            return (val != null) ? val.toString() : null;
        }
    }

    /**
     * Descends only while more path remains and the value is a Document; an ARRAY_ELEMENT_OBJECT
     * after a name is skipped, so [a, ARRAY_ELEMENT_OBJECT, b] reads doc.a.b, and a non-Document
     * value is returned even if path remains.
     */
    private static Object getField(Object doc, ImmutableList<PathElement> path) {
        if (doc == null) {
            return null;
        }
        Object val = ((Document) doc).get(path.get(0).getName());
        if (path.size() > 1 && val instanceof Document) {
            int nextPathElement = path.get(1).equals(PathElement.NullPathElement.ARRAY_ELEMENT_OBJECT) ? 2 : 1;
            return getField(val, path.subList(nextPathElement, path.size()));
        }
        else {
            return val;
        }
    }

    /**
     * Row columns follow the order of the PathRef list, and closing the returned result closes the
     * cursor.
     */
    public static MongoDbQueryResult create(MongoCursor<Document> iterator, List<PathRef> mFieldNames) {
        Function<Document, Object[]> docToObjArray = doc -> {
            Object[] arr = new Object[mFieldNames.size()];
            IntStream.range(0, mFieldNames.size())
                .forEach(i -> {
                    PathRef path = mFieldNames.get(i);
                    arr[i] = getField(doc, path.getPath());
                });
            return arr;
        };
        return new MongoDbQueryResult(CloseableIterator.toCloseable(Iterators.transform(iterator, docToObjArray),
                                                                    iterator::close));
    }

}
