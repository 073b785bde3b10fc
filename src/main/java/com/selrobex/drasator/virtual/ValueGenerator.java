package com.selrobex.drasator.virtual;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * generateValue returns null when the row has no value, and generate returns 0 for the same case.
 */
public interface ValueGenerator {

    /** 
     * Generate a value for the current row in {@code rs}.
     */
    public Value generateValue(RelResult rs) throws SQLException;

    /** 
     * Generate an ID for the current row in {@code rs}.
     */
    public long generate(RelResult rs) throws SQLException;

    /** 
     * Helper interface for generating a java string for supplying into a new literal or IRI.
     */
    public interface StringGenerator {

        /** 
         * Generate a java string for the current row in {@code rs}.
         */
        public String generate(RelResult rs) throws SQLException;

        /**
         * The default -1 means no backing column. LiteralGenerator reads the boolean, dateTime,
         * dateTimeStamp and date datatypes from the result set by this index, so a generator used
         * with those datatypes must override it.
         */
        public default int column() {
            return -1;
        }
    }

    /** 
     * A ValueGenerator that uses a StringGenerator to create an Value that is registered in a MappingDictionary.
     */
    static abstract class AbstractValueGenerator
    implements ValueGenerator
    {
        protected final StringGenerator mGenerator;
        protected final MappingDictionary mDict;
        
        protected AbstractValueGenerator(MappingDictionary theDict,
                                      StringGenerator theGenerator) {
            mGenerator = theGenerator;
            mDict = theDict;
        }

        @Override
        public Value generateValue(RelResult rs) throws SQLException {
            String str = mGenerator.generate(rs);
            // A null string yields a null value, so createValue is never called with null.
            return (str == null) ? null : createValue(str, rs);
        }

        @Override
        public long generate(RelResult rs) throws SQLException {
            Value v = generateValue(rs);
            // A missing value maps to ID 0. Otherwise the value is added to the dictionary and the
            // ID from mDict.add is returned.
            return (v == null) ? 0 : mDict.add(v);
        }

        protected abstract Value createValue(String theStr,
                                                RelResult rs) throws SQLException;

        @Override
        public String toString() {
            return "<" + mGenerator + ">";
        }
    }

    /** 
     * A ValueGenerator that generates a new IRI value for the current row in a resultset.
     */
    static class IRIGenerator extends AbstractValueGenerator {
        public IRIGenerator(MappingDictionary theDict,
                            StringGenerator theGenerator) {
            super(theDict, theGenerator);
        }

        @Override
        protected Value createValue(String theStr, RelResult rs) {
            return Values.iri(theStr);
        }

        public String toString() {
            return "<" + mGenerator + ">";
        }
    }

    /** 
     * A ValueGenerator that generates a new BNode value for the current row in a resultset.
     */
    static class BNodeGenerator extends AbstractValueGenerator {
        public BNodeGenerator(MappingDictionary theDict,
                            StringGenerator theGenerator) {
            super(theDict, theGenerator);
        }

        @Override
        protected Value createValue(String theStr, RelResult rs) {
            return Values.bnode(theStr);
        }

        public String toString() {
            return "_:" + mGenerator;
        }
    }

    /** 
     * A ValueGenerator that generates a new Literal value for the current row in a resultset.
     */
    public static class LiteralGenerator extends AbstractValueGenerator {
        private final VegaSqlDialect mDialect;
        private final ValueGenerator mLangGenerator;
        protected final IRI mDatatype;

        public LiteralGenerator(VegaSqlDialect theDialect,
                                MappingDictionary theDict,
                                StringGenerator theGenerator,
                                ValueGenerator theLangGenerator,
                                IRI theDatatype) {
            super(theDict, theGenerator);
            mDialect = theDialect;
            mLangGenerator = theLangGenerator;
            mDatatype = theDatatype;
        }

        @Override
        protected Value createValue(String theStr, RelResult rs) throws SQLException {
            // A language generator takes precedence over mDatatype. A null language value makes
            // the whole literal null, even when theStr is present.
            if (mLangGenerator != null) {
                Value langLit = mLangGenerator.generateValue(rs);
                if (langLit == null)
                    return null;
                String lang = Value.lex(langLit);
                // The "_NO_LANG_" marker produces a plain literal with no language tag.
                return lang.equals("_NO_LANG_") ? Values.literal(theStr) :
                                                                    Values.literal(theStr, Value.lex(langLit));
            }
            else if (mDatatype.equals(XSD.BOOLEAN)) {
                // The boolean, dateTime, dateTimeStamp and date branches read the column directly
                // and ignore theStr. Here theStr only decides whether a value exists.
                return Values.literal(rs.getBoolean(mGenerator.column()));
            }
            else if (mDatatype.equals(XSD.DOUBLE)) {
                return Values.literal(theStr, XSD.DOUBLE);
            }

            else if (mDatatype.equals(XSD.DATETIME)) {
                Timestamp ts = rs.getTimestamp(mGenerator.column());
                return Values.literal(xmlDateTimeWithoutTrailingZeroes(timestampToXmlCal(ts)), mDatatype);
            }
            else if (mDatatype.equals(Datatype.DATETIMESTAMP.iri())) {
                return mDialect.getDateTimeStamp(rs, mGenerator.column());
            }
            else if (mDatatype.equals(XSD.DATE)) {
                Date d = rs.getDate(mGenerator.column());

                // The Calendar uses the JVM default time zone, and only year, month and day are
                // copied. The resulting literal therefore carries no timezone.
                Calendar aCal = Calendar.getInstance();
                aCal.setTime(d);

                XMLGregorianCalendar aXmlCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
                aXmlCal.setYear(aCal.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so +1 gives the 1-12 range of XML Schema.
                aXmlCal.setMonth(aCal.get(Calendar.MONTH) + 1);
                aXmlCal.setDay(aCal.get(Calendar.DAY_OF_MONTH));

                return Values.literal(aXmlCal, Datatype.DATE);
            }
            else if (mDatatype.equals(XSD.TIME)) {
                // Every space in the string becomes 'T'.
                return Values.literal(theStr.replace(' ','T'), mDatatype);
            }
            else {
                return Values.literal(theStr, mDatatype);
            }
        }

        @Override
        public String toString() {
            return "\"" + mGenerator + "\"" + (mLangGenerator==null
                                            ? "^^<"+mDatatype+">"
                                            : "@"+mLangGenerator);
        }
    }

    /** 
     * Helper static method for converting a timestamp into an XMLGregorianCalendar
     * without a timezone.
     */
    public static XMLGregorianCalendar timestampToXmlCal(Timestamp ts) {
        return timestampToXmlCal(ts, null);
    }

    /** 
     * Helper static method for converting a timestamp into an XMLGregorianCalendar.
     *
     * @param tz   timezone (null=no timezone is set)
     */
    public static XMLGregorianCalendar timestampToXmlCal(Timestamp ts, @Nullable TimeZone tz) {
        Calendar aCal = Calendar.getInstance();
        aCal.setTime(ts);

        XMLGregorianCalendar aXmlCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
        aXmlCal.setYear(aCal.get(Calendar.YEAR));
        aXmlCal.setMonth(aCal.get(Calendar.MONTH) + 1);
        aXmlCal.setDay(aCal.get(Calendar.DAY_OF_MONTH));
        aXmlCal.setHour(aCal.get(Calendar.HOUR_OF_DAY));
        aXmlCal.setMinute(aCal.get(Calendar.MINUTE));
        aXmlCal.setSecond(aCal.get(Calendar.SECOND));
        if (tz != null) {
            // The offset in effect at ts is used, so DST savings are included only while daylight
            // time applies. For example, a raw offset of -5h gives -240 minutes in summer.
            int aOffsetMillis = tz.getOffset(ts.getTime());
            // XMLGregorianCalendar takes the offset in minutes, for example 3,600,000 ms becomes
            // 60.
            aXmlCal.setTimezone(aOffsetMillis / 1000 / 60);
        }

        // With zero nanos no fractional second is set, so toXMLFormat prints none.
        if (ts.getNanos() > 0) {
            // Scale 9 turns nanos into a fraction of a second, for example 500000000 becomes
            // 0.500000000.
            aXmlCal.setFractionalSecond(new BigDecimal(BigInteger.valueOf(ts.getNanos()), 9));
        }
        return aXmlCal;
    }
    
    /** 
     * Helper static method to remove the unnecessary trailing 0's on fractional sections of a DATETIME value.
     */
    public static String xmlDateTimeWithoutTrailingZeroes(XMLGregorianCalendar c) {
        // Only the first match is rewritten. For example, "12:00:00.500000000" becomes
        // "12:00:00.5".
        return c.toXMLFormat().replaceFirst("(\\.\\d*?[1-9])0+(?!\\d)","$1");
    }
}
