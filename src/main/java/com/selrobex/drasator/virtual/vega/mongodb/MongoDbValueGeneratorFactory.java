/*
 * Supplies literal generators for MongoDB-backed graphs. For xsd:dateTime and xsd:date they build
 * the literal from the result set's typed column value rather than from the string form. Every
 * other datatype goes to the inherited generator.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

public class MongoDbValueGeneratorFactory extends ValueGeneratorFactory.ValueGeneratorFactoryImpl {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Override
    public ValueGenerator.LiteralGenerator literalGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGenerator.StringGenerator theGenerator, ValueGenerator theLangGenerator, IRI theDatatype) {
        return new ValueGenerator.LiteralGenerator(theDialect, theDict, theGenerator, theLangGenerator, theDatatype) {

            @Override
            protected Value createValue(String theStr, RelResult rs) throws SQLException {
                // The string argument is not used in this branch; the timestamp is converted to an
                // XML calendar in the JVM's default time zone before the literal is made.
                if (mDatatype.equals(XSD.DATETIME)) {
                    Timestamp aTs = rs.getTimestamp(mGenerator.column());
                    return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(ValueGenerator.timestampToXmlCal(aTs, TimeZone.getDefault())), mDatatype);
                }
                else if (mDatatype.equals(XSD.DATE)){
                    Date aDate = rs.getDate(mGenerator.column());
                    // Fields are read in UTC, not in the JVM default zone, and only year, month
                    // and day are set, so the literal carries no time of day or zone.
                    Calendar aCal = Calendar.getInstance(UTC);
                    aCal.setTime(aDate);

                    XMLGregorianCalendar aXmlCal =  Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
                    aXmlCal.setYear(aCal.get(Calendar.YEAR));
                    // Calendar months are zero-based while XML months are one-based, so January
                    // (0) becomes 1.
                    aXmlCal.setMonth(1 + aCal.get(Calendar.MONTH));
                    aXmlCal.setDay(aCal.get(Calendar.DAY_OF_MONTH));

                    return Values.literal(aXmlCal);
                }
                return super.createValue(theStr, rs);
            }
        };
    }
}
