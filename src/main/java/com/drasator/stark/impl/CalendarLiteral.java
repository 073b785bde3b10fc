/*
 * Represents an XML date or date-time literal. The value lives either in an XMLGregorianCalendar
 * or, in the nested Inlined subclass, in a packed long whose fields are read through
 * DateTimeInlineUtils. Inlined builds a calendar from that long only the first time unwrap is
 * called. All field getters feed three shared paths. compare hands values with different offsets
 * to the library calendar comparison and otherwise walks the fields from year down to fraction in
 * compareCalendarSameTZ. toXMLFormat picks a pattern from the set fields and renders it through
 * format, and hashCode hashes a UTC label.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.XMLCalendar;
import com.drasator.stark.util.DateTimeInlineUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import shadow.com.google.common.google.common.base.Preconditions;

public class CalendarLiteral implements Literal, XMLCalendar
{
    /**
     * Set by every constructor; Inlined reads it to decide between the date-only and date-time
     * layouts of its packed value.
     */
    protected final Datatype mDatatype;
    /**
     * Not final so Inlined can fill it in lazily from unwrap; it stays null for inlined values
     * until then.
     */
    protected XMLGregorianCalendar mCalendar;
    /**
     * Holds the output of toXMLFormat after the first label call, so later calls skip the
     * formatting work.
     */
    private String mCalendarLabel;

    /**
     * Both arguments go through Preconditions.checkNotNull, so a null argument fails here with the
     * given message rather than later in a getter.
     */
    public CalendarLiteral(final @Nonnull XMLGregorianCalendar theCalendar, final @Nonnull Datatype theDatatype) {
        mCalendar = Preconditions.checkNotNull(theCalendar, "calendar value must be != null");
        mDatatype = Preconditions.checkNotNull(theDatatype, "calendar type must be != null");
    }

    /**
     * Leaves the calendar null and does not check the datatype; only a subclass that answers every
     * getter itself, as Inlined does, can work from this state.
     */
    protected CalendarLiteral(final @Nonnull Datatype theDatatype) {
        mCalendar = null;
        mDatatype = theDatatype;
    }

    @Override
    public XMLGregorianCalendar unwrap()
    {
        return mCalendar;
    }

    @Nonnull
    @Override
    public String label()
    {
        // The label is computed once and cached; the fields it depends on are never changed after
        // construction.
        if(mCalendarLabel == null)
            mCalendarLabel = toXMLFormat();
        return mCalendarLabel;
    }

    @Override
    public String toString()
    {
        return Literal.str(this);
    }

    @Override
    public boolean equals(final Object theObject) {
        // The XMLCalendar branch comes first and catches every CalendarLiteral. Calendar values
        // are equal when compare returns EQUAL, whatever their datatype or offset. For example,
        // 2020-01-01T00:00:00Z equals 2020-01-01T01:00:00+01:00. An INDETERMINATE result counts as
        // unequal.
        if (this == theObject)
            return true;
        else if (theObject instanceof XMLCalendar) {
            XMLCalendar cal = (XMLCalendar) theObject;
            return compare(cal) == 0;
        } else if (theObject instanceof Literal) {
            Literal aLiteral = (Literal) theObject;
            // Non-calendar literals are equal only when both the datatype and the exact label text
            // match.
            return Datatype.datatypesEqual(this, aLiteral) && this.label().equals(aLiteral.label());
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // The label of the value in UTC without trailing zeros in the fraction, so values that
        // compare equal (other offsets, inlined or not) hash alike, and a canonical label hashes
        // like other literals with that label.
        final int aTimezone = getTimezone();
        // A zero or undefined offset needs no shift, so a clone is taken to keep the fraction edit
        // below off the stored calendar. Any other offset is normalized, which yields a new
        // calendar shifted to UTC.
        final XMLGregorianCalendar aCalendar = aTimezone == DatatypeConstants.FIELD_UNDEFINED || aTimezone == 0
                                               ? (XMLGregorianCalendar) unwrap().clone()
                                               : unwrap().normalize();
        final BigDecimal aFraction = aCalendar.getFractionalSecond();
        if (aFraction != null) {
            // A zero fraction is dropped and trailing zeros are stripped. As a result,
            // 12:00:00.500Z and 12:00:00.5Z hash alike, and so do 12:00:00.000Z and 12:00:00Z.
            aCalendar.setFractionalSecond(aFraction.signum() == 0 ? null : aFraction.stripTrailingZeros());
        }
        return Objects.hash(aCalendar.toXMLFormat(), datatype(), datatypeIRI());
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return mDatatype;
    }

    @Override
    public BigInteger getEon() {
        // Each getter of this class reads the wrapped calendar, so it needs the calendar set by
        // the public constructor; Inlined overrides every one of them.
        return mCalendar.getEon();
    }

    @Override
    public int getYear() {
        return mCalendar.getYear();
    }

    @Override
    public int getMonth() {
        return mCalendar.getMonth();
    }

    @Override
    public int getDay() {
        return mCalendar.getDay();
    }

    @Override
    public int getHour() {
        return mCalendar.getHour();
    }

    @Override
    public int getMinute() {
        return mCalendar.getMinute();
    }

    @Override
    public int getSecond() {
        return mCalendar.getSecond();
    }

    @Override
    public int getMillisecond() {
        return mCalendar.getMillisecond();
    }

    @Override
    public BigDecimal getFractionalSecond() {
        return mCalendar.getFractionalSecond();
    }

    @Override
    public int getTimezone() {
        return mCalendar.getTimezone();
    }

    @Override
    public int compare(XMLCalendar r) {
        // Different offsets, including one defined and one undefined, go to
        // XMLGregorianCalendar.compare on the full calendars. Equal offsets allow a plain
        // field-by-field walk.
        if (getTimezone() != r.getTimezone()) {
            return unwrap().compare(r.unwrap());
        }
    
        return compareCalendarSameTZ(this, r);
    }
    
    /**
     * Holds a date or date-time as a single long. The assertion limits it to DATE or DATETIME, and
     * only when assertions are enabled.
     */
    public static class Inlined extends CalendarLiteral {
        private final long mInlinedValue;

        public Inlined(final long theInlinedValue, final @Nonnull Datatype theDatatype) {
            super(theDatatype);
            assert theDatatype == Datatype.DATE || theDatatype == Datatype.DATETIME;
            mInlinedValue = theInlinedValue;
        }

        public long getInlinedValue() {
            return mInlinedValue;
        }

        public XMLGregorianCalendar unwrap() {
            // The calendar is built on the first call and kept in mCalendar, so later calls return
            // the same instance.
            if(mCalendar == null)
            {
                if(mDatatype == Datatype.DATE)
                {
                    mCalendar = Values.DATATYPE_FACTORY.newXMLGregorianCalendarDate(getYear(), getMonth(),
                                                                             getDay(), getTimezone());
                }
                else
                {
                    // The packed millis carry the seconds and the milliseconds together: 12345
                    // gives second 12 and millisecond 345.
                    int milliSeconds = DateTimeInlineUtils.extractMillis(mInlinedValue);
                    /* When there are no fraction of a second, it's represented by
                     * DatatypeConstants.FIELD_UNDEFINED (as an int) to instantiate a new
                     * XMLGregorianCalendar from DATATYPE_FACTORY.
                     */
                    int fractionSec = milliSeconds % 1000;
                    int fs = fractionSec == 0 ? Integer.MIN_VALUE : fractionSec;

                    mCalendar = Values.DATATYPE_FACTORY.newXMLGregorianCalendar(getYear(), getMonth(), getDay(), getHour(),
                                                                         getMinute(),
                                                                         milliSeconds / 1000, fs,
                                                                         getTimezone());
                }
            }
            return mCalendar;
        }

        /**
         * Inlined years always fit in an int, so there is no eon part. compareCalendarSameTZ and
         * format take the null here as "no eon".
         */
        public BigInteger getEon() {
            return null;
        }

        public int getYear() {
            return DateTimeInlineUtils.extractYears(mInlinedValue);
        }

        public int getMonth() {
            return DateTimeInlineUtils.extractMonths(mInlinedValue);
        }

        public int getDay() {
            return DateTimeInlineUtils.extractDays(mInlinedValue);
        }

        public int getHour() {
            // Date values return Integer.MIN_VALUE, which is DatatypeConstants.FIELD_UNDEFINED,
            // for every time field; toXMLFormat's mask then treats the time as unset and picks the
            // date pattern.
            if (mDatatype == Datatype.DATE) {
                return Integer.MIN_VALUE;
            } else {
                return DateTimeInlineUtils.extractHours(mInlinedValue);
            }
        }

        public int getMinute() {
            if (mDatatype == Datatype.DATE) {
                return Integer.MIN_VALUE;
            } else {
                return DateTimeInlineUtils.extractMinutes(mInlinedValue);
            }
        }

        public int getSecond() {
            if (mDatatype == Datatype.DATE) {
                return Integer.MIN_VALUE;
            } else {
                return DateTimeInlineUtils.extractMillis(mInlinedValue) / 1000;
            }
        }

        public int getMillisecond() {
            if (mDatatype == Datatype.DATE) {
                return Integer.MIN_VALUE;
            } else {
                return DateTimeInlineUtils.extractMillis(mInlinedValue) % 1000;
            }
        }

        public BigDecimal getFractionalSecond() {
            int milli = getMillisecond();
            // An undefined millisecond, as for a date, gives no fraction, and zero gives
            // BigDecimal.ZERO. Other values get scale 3, so 5 ms becomes 0.005.
            if (milli == Integer.MIN_VALUE) {
                return null;
            } else if (milli == 0) {
                return BigDecimal.ZERO;
            } else {
                return BigDecimal.valueOf(milli, 3);
            }
        }

        public int getTimezone() {
            return DateTimeInlineUtils.extractTimezone(mInlinedValue);
        }

        public int compare(XMLCalendar r) {
            if (getTimezone() != r.getTimezone()) {
                return unwrap().compare(r.unwrap());
            } else {
                // With equal offsets, two inlined values are ordered by their packed longs
                // directly, taking the numeric order of the packing as the calendar order. A mixed
                // pair takes the field walk instead.
                if (r instanceof Inlined) {
                    return Long.compare(this.mInlinedValue, ((Inlined) r).mInlinedValue);
                } else {
                    return compareCalendarSameTZ(this, r);
                }
            }
        }
    }

    /**
     * Callers pass only unequal values, so there is no EQUAL case. A field set on one side but
     * undefined on the other cannot be ordered. For example, a date's hour against a date-time's
     * hour 10 gives INDETERMINATE.
     */
    private static int compareField(int l, int r) {
        if (l == DatatypeConstants.FIELD_UNDEFINED
                || r == DatatypeConstants.FIELD_UNDEFINED) {
            return DatatypeConstants.INDETERMINATE;
        }
    
        return l < r ? DatatypeConstants.LESSER : DatatypeConstants.GREATER;
    }

    private static int compareField(BigDecimal l, BigDecimal r) {
        // Catches two nulls and the same instance. After that, a missing fraction counts as zero,
        // so no fraction equals 0.000. compareTo ignores scale, so 0.5 and 0.500 compare equal.
        if (l == r) {
            return 0;
        }
        if (l == null) {
            l = BigDecimal.ZERO;
        }
        if (r == null) {
            r = BigDecimal.ZERO;
        }
        return l.compareTo(r);
    }

    /**
     * Needs both offsets equal, which is checked only by an assertion, because the raw fields are
     * compared without any shift to UTC.
     */
    public static int compareCalendarSameTZ(XMLCalendar l, XMLCalendar r) {
        assert l.getTimezone() == r.getTimezone();
        if (l.getEon() != null || r.getEon() != null) {
            return l.getEon() != null ? DatatypeConstants.LESSER : DatatypeConstants.GREATER;
        }
    
        int lField;
        int rField;
    
        // Fields are checked from largest to smallest, and the first one that differs decides the
        // result.
        lField = l.getYear();
        rField = r.getYear();
        if (lField != rField) {
            return compareField(lField, rField);
        }
    
        lField = l.getMonth();
        rField = r.getMonth();
        if (lField != rField) {
            return compareField(lField, rField);
        }
    
        lField = l.getDay();
        rField = r.getDay();
        if (lField != rField) {
            return compareField(lField, rField);
        }
    
        lField = l.getHour();
        rField = r.getHour();
        if (lField != rField) {
            return compareField(lField, rField);
        }
    
        lField = l.getMinute();
        rField = r.getMinute();
        if (lField != rField) {
            return compareField(lField, rField);
        }
    
        lField = l.getSecond();
        rField = r.getSecond();
        if (lField != rField) {
            return compareField(lField, rField);
        }
    
        // Two inlined values compare as whole milliseconds. Otherwise the BigDecimal fractions are
        // used, since a library calendar can hold finer precision than milliseconds.
        if (l instanceof Inlined && r instanceof Inlined) {
            lField = l.getMillisecond();
            rField = r.getMillisecond();
            if (lField != rField) {
                return compareField(lField, rField);
            } else {
                return DatatypeConstants.EQUAL;
            }
        } else {
            // Compare milliseconds & fractional seconds
            BigDecimal lBigDecimal = l.getFractionalSecond();
            BigDecimal rBigDecimal = r.getFractionalSecond();
            return compareField(lBigDecimal, rBigDecimal);
        }
    }

    @Override
    public String toXMLFormat() {
        // Select a format based on the fields that are set
        String formatString = null;
        final int year = getYear();
        final int month = getMonth();
        final int day = getDay();
        // One bit is set per defined field: year 32, month 16, day 8, hour 4, minute 2, second 1.
        // A full date-time gives 0x3f and a plain date gives 0x38.
        final int mask =
                (year != Integer.MIN_VALUE ? (1 << 5) : 0)
                        | (month != Integer.MIN_VALUE ? (1 << 4) : 0)
                        | (day != Integer.MIN_VALUE ? (1 << 3) : 0)
                        | (getHour() != Integer.MIN_VALUE ? (1 << 2) : 0)
                        | (getMinute() != Integer.MIN_VALUE ? (1 << 1) : 0)
                        | (getSecond() != Integer.MIN_VALUE ? 1 : 0);
        if (mask == 0x3f) {
            formatString = "%Y-%M-%DT%h:%m:%s%z";
        } else if (mask == 0x38) {
            formatString = "%Y-%M-%D%z";
        } else if (mask == 0x07) {
            formatString = "%h:%m:%s%z";
        } else if (mask == 0x10) {
            formatString = "--%M--%z";
        } else if (mask == 0x08) {
            formatString = "---%D%z";
        } else if (mask == 0x20) {
            formatString = "%Y%z";
        } else if (mask == 0x30) {
            formatString = "%Y-%M%z";
        } else if (mask == 0x18) {
            formatString = "--%M-%D%z";
        } else if ((mask & 0xf8) == 0x30) {
            formatString = "%Y-%M%z";
        } else if ((mask & 0xf8) == 0x20) {
            formatString = "%Y%z";
        } else if ((mask & 0xf8) == 0x18) {
            formatString = "--%M-%D%z";
        } else if ((mask & 0xf8) == 0x10) {
            formatString = "--%M--%z";
        } else if ((mask & 0xf8) == 0x08) {
            formatString = "---%D%z";
        }
        // Any other combination, such as year and day without month (0x28), matches no pattern and
        // throws.
        if (formatString == null) {
            throw new IllegalStateException(
                    "Invalid set of fields set for an xsd:date or xsd:dateTime literal");
        } else {
            return format(formatString);
        }
    }

    /**
     * Characters other than % are copied as they are, and each % is followed by one letter naming
     * a field. An unknown letter throws InternalError, and a trailing % runs past the end of the
     * pattern. Only the patterns built in toXMLFormat reach this method.
     */
    private String format(final String format) {
        final StringBuilder buf = new StringBuilder();
        int fidx = 0, flen = format.length();
        while (fidx < flen) {
            final char fch = format.charAt(fidx++);
            if (fch != '%') { // not a meta character
                buf.append(fch);
                continue;
            }
            // seen meta character. we don't do error check against the format
            switch (format.charAt(fidx++)) {
                case 'Y':
                    if (getEon() == null) {
                        int absYear = getYear();
                        // A negative year is printed as a minus sign and then the padded
                        // magnitude, so -44 becomes -0044.
                        if (absYear < 0) {
                            buf.append('-');
                            absYear = -getYear();
                        }
                        printNumber(buf, absYear, 4);
                    } else {
                        // When an eon is present, it is added to the year and the sum is printed
                        // through the BigInteger overload.
                        final BigInteger eonAndYear = getEon().add(BigInteger.valueOf(getYear()));
                        printNumber(buf, eonAndYear, 4);
                    }
                    break;
                case 'M':
                    printNumber(buf, getMonth(), 2);
                    break;
                case 'D':
                    printNumber(buf, getDay(), 2);
                    break;
                case 'h':
                    printNumber(buf, getHour(), 2);
                    break;
                case 'm':
                    printNumber(buf, getMinute(), 2);
                    break;
                case 's':
                    printNumber(buf, getSecond(), 2);
                    if (this instanceof Inlined) {
                        int milli = getMillisecond();
                        // An inlined zero millisecond adds no fraction.
                        if (milli > 0) {
                            buf.append(".");
                            // Pad milliseconds with leading zeros to three digits
                            printNumber(buf, milli, 3);
                        }
                    } else {
                        if (getFractionalSecond() != null) {
                            String frac = getFractionalSecond().toPlainString();
                            // toPlainString of 0.25 is "0.25"; dropping its first character leaves
                            // ".25" to follow the seconds.
                            buf.append(frac.substring(1)); //skip the 0
                        }
                    }
                    break;
                case 'z':
                    final int offset = getTimezone();
                    // The offset is in minutes. Zero prints Z, and an undefined offset prints
                    // nothing. Any other value prints a sign, then hours and minutes, so -330
                    // becomes -05:30.
                    if (offset == 0) {
                        buf.append('Z');
                    } else if (offset != DatatypeConstants.FIELD_UNDEFINED) {
                        int offsetValue = offset;
                        if (offset < 0) {
                            buf.append('-');
                            offsetValue *= -1;
                        } else {
                            buf.append('+');
                        }
                        printNumber(buf, offsetValue / 60, 2);
                        buf.append(':');
                        printNumber(buf, offsetValue % 60, 2);
                    }
                    break;
                default:
                    throw new InternalError();
            }
        }
        return buf.toString();
    }


    /**
     * Left-pads with zeros up to nDigits and never truncates, so (7, 2) gives 07 and (2020, 2)
     * gives 2020.
     */
    private static void printNumber(final StringBuilder out, final int number, final int nDigits) {
        final String s = String.valueOf(number);
        out.append("0".repeat(Math.max(0, nDigits - s.length())));
        out.append(s);
    }

    private static void printNumber(final StringBuilder out, final BigInteger number, final int nDigits) {
        final String s = number.toString();
        out.append("0".repeat(Math.max(0, nDigits - s.length())));
        out.append(s);
    }

}
