/*
 * Declares read access to the fields of an xsd date/time value in the same shape as
 * XMLGregorianCalendar, so callers can read the date, time and timezone fields, compare two values
 * and print the lexical form without knowing how an implementation stores them, with unwrap giving
 * the full calendar when its wider API is needed.
 */
package com.drasator.stark;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The fields of an xsd date/time value, in the form of {@link XMLGregorianCalendar} (undefined fields are
 * {@link javax.xml.datatype.DatatypeConstants#FIELD_UNDEFINED}), which implementations may hold packed.
 */
public interface XMLCalendar {

    /**
     * This value as an {@link XMLGregorianCalendar}.
     */
    XMLGregorianCalendar unwrap();

    BigInteger getEon();

    int getYear();

    int getMonth();

    int getDay();

    int getHour();

    int getMinute();

    int getSecond();

    int getMillisecond();

    BigDecimal getFractionalSecond();

    int getTimezone();

    /**
     * Compares with the order of {@link XMLGregorianCalendar#compare}: one of the
     * {@link javax.xml.datatype.DatatypeConstants} LESSER, EQUAL, GREATER or INDETERMINATE.
     */
    int compare(XMLCalendar theOther);

    /**
     * The lexical form of the value.
     */
    String toXMLFormat();
}
