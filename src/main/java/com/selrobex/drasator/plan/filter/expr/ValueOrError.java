package com.selrobex.drasator.plan.filter.expr;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.Objects;

import javax.xml.datatype.XMLGregorianCalendar;

import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Represents the result of a value expression evaluation, which may be a value or an error.
 */
public interface ValueOrError {
    /**
     * Returns {@code true} if this represents an evaluation error, or {@code false} if it has a valid value
     *
     * @return
     */
    default boolean isError() {
        // Only the error variants override this, so a result that carries a value never needs to.
        return false;
    }

    /**
     * Returns the string value of this
     * @return
     */
    default String stringValue() {
        // An error type that does not override this would throw here, because its value() throws.
        return value().toString();
    }

    /**
     * Returns the literal evaluation result, or throws an exception if this represents an error
     * @return
     */
    Value value();

    /**
     * Returns this value or {@code theElse} if this represents an error
     * @param theElse
     * @return
     */
    default Value orElse(Value theElse) {
        // isError is checked first so value() is never called on an error, since every error
        // variant throws from value().
        return isError() ? theElse : value();
    }

    /**
     * Represents a TypeError
     */
    interface TypeError extends ValueOrError {
        @Override
        default boolean isError() {
            return true;
        }

        @Override
        default Value value() {
            // AbstractFunction.evaluate catches IllegalArgumentException and returns Error, so
            // calling value() on an error argument inside a function turns into an error result.
            throw new IllegalArgumentException("TypeError does not have a value");
        }

        /**
         * Declared abstract again so each TypeError must supply its own text. The inherited
         * default would call value() and throw.
         */
        @Override
        String stringValue();
    }

    /**
     * The lambda implements stringValue, the only abstract method left on TypeError.
     * AbstractFunction returns this shared instance for a wrong arity, an error argument or an
     * IllegalArgumentException.
     */
    TypeError Error = () -> "ERROR";

    /**
     * Represents the boolean values
     */
    enum Boolean implements ValueOrError {
        /**
         * The result of evaluating the value as true
         */
        True {
            @Override
            public ValueOrError.Boolean neg() {
                return False;
            }

            @Override
            public boolean isTrue() {
                return true;
            }

            @Override
            public String stringValue() {
                return "true";
            }

            @Override
            public Value value() {
                return BooleanLiteral.TRUE;
            }
        },
        /**
         * The result of evaluating the value as false
         */
        False {
            @Override
            public ValueOrError.Boolean neg() {
                return True;
            }

            @Override
            public boolean isTrue() {
                return false;
            }

            @Override
            public String stringValue() {
                return "false";
            }

            @Override
            public Value value() {
                return BooleanLiteral.FALSE;
            }
        },
        /**
         * The value expression was malformed and the value could not be determined.
         */
        Error {
            @Override
            public ValueOrError.Boolean neg() {
                // Negating an undetermined result stays undetermined, so Error maps to itself.
                return this;
            }

            @Override
            public boolean isTrue() {
                // Error is neither true nor false. Callers have to test isTrue and isFalse
                // separately, because both are false for Error.
                return false;
            }

            @Override
            public boolean isError() {
                return true;
            }

            @Override
            public String stringValue() {
                return "error";
            }

            @Override
            public Value value() {
                throw new IllegalArgumentException();
            }
        };

        public abstract ValueOrError.Boolean neg();

        /**
         * Returns true if this evalueates to boolean true, otherwise false (error or false value)
         *
         * @return {@code true} if this represents {@code true}
         */
        public abstract boolean isTrue();

        /**
         * Returns true if this evaluates to boolean false, otherwise false (error or true value)
         *
         * @return {@code true} if this represents {@code false}
         */
        public boolean isFalse() {
            // The isError test is needed because Error.isTrue() is also false. Without it, Error
            // would count as false.
            return !isTrue() && !isError();
        }

        public static Boolean of(boolean theValue) {
            return theValue ? True : False;
        }
    }

    /**
     * Represents an integer value result
     */
    class Int implements ValueOrError {
        /**
         * The value
         */
        private final long mValue;

        /**
         * Stores a long but the factory accepts only an int. A value outside int range fails later
         * in intValue.
         */
        protected Int(long theValue) {
            mValue = theValue;
        }


        /**
         * Creates a new {@link Int}
         * @param theValue an int
         * @return
         */
        public static ValueOrError.Int of(int theValue) {
            return new ValueOrError.Int(theValue);
        }

        /**
         * Returns the int value for the {@code theValue}
         * @param theValue
         * @return
         */
        public static ValueOrError.Int normalize(int theValue) {
            // Maps a comparison-style result to its sign and reuses the shared constants, e.g. 42
            // gives One, -7 gives MinusOne and 0 gives Zero.
            if (theValue == 0) {
                return ValueOrError.Zero;
            } else if (theValue < 0) {
                return ValueOrError.MinusOne;
            } else {
                return ValueOrError.One;
            }
        }

        public int intValue() {
            // Ints.checkedCast throws IllegalArgumentException when mValue lies outside int range.
            // value() and stringValue fail the same way.
            return Ints.checkedCast(mValue);
        }

        public long longValue() {
            return mValue;
        }

        @Override
        public Literal value() {
            // Built from intValue rather than the field, so the Error override makes this throw as
            // well.
            return Values.literal(intValue(), Datatype.INTEGER);
        }

        @Override
        public String stringValue() {
            return String.valueOf(value());
        }

        /**
         * Holds 0 only to satisfy the constructor. intValue throws, so value() and stringValue
         * throw too.
         */
        public static final Int Error = new Int(0) {
            public int intValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };
   }

   /**
    * Shared instances returned by Int.normalize.
    */
   public static final Int MinusOne = new Int(-1);
   public static final Int One = new Int(1);
   public static final Int Zero = new Int(0);

    /**
     * Represents an float value result
     */
    class Float implements ValueOrError {

        /**
         * The value
         */
        private final float mValue;

        private Float(float theValue) {
            mValue = theValue;
        }

        /**
         * Creates a new {@link Float}
         *
         * @param theValue a float
         * @return
         */
        public static ValueOrError.Float of(float theValue) {
            return new ValueOrError.Float(theValue);
        }

        public float floatValue() {
            return mValue;
        }

        @Override
        public Value value() {
            return Values.literal(floatValue());
        }

        @Override
        public String stringValue() {
            return String.valueOf(value());
        }

        /**
         * floatValue throws, so value() and stringValue throw as well.
         */
        public static final Float Error = new Float(0) {
            public float floatValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };
    }

    /**
     * Represents an double value result
     */
    class Double implements ValueOrError {

        /**
         * The value
         */
        private final double mValue;

        private Double(double theValue) {
            mValue = theValue;
        }

        /**
         * Creates a new {@link Double}
         *
         * @param theValue a double
         * @return
         */
        public static ValueOrError.Double of(double theValue) {
            return new ValueOrError.Double(theValue);
        }

        public double doubleValue() {
            return mValue;
        }

        @Override
        public Value value() {
            return Values.literal(doubleValue());
        }

        @Override
        public String stringValue() {
            return String.valueOf(value());
        }

        /**
         * doubleValue throws, so value() and stringValue throw as well.
         */
        public static final Double Error = new Double(0) {
            public double doubleValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };
    }

    /**
     * Base class for results wrapping a raw value
     */
    abstract class BaseValue<T> implements ValueOrError {
        private final T mValue;

        BaseValue(T theValue) {
            mValue = theValue;
        }

        public T rawValue() {
            return mValue;
        }

        @Override
        public String toString() {
            // On an Error subclass this throws, because stringValue reaches rawValue through
            // value().
            return stringValue();
        }

        @Override
        public boolean equals(Object atheO) {
            if (this == atheO) return true;
            // Class identity is compared, so an anonymous Error instance never equals a regular
            // instance of the same wrapper.
            if (atheO == null || getClass() != atheO.getClass()) return false;
            BaseValue<?> athat = (BaseValue<?>) atheO;
            // Reads the field directly rather than rawValue(), so comparing an Error instance does
            // not throw.
            return Objects.equals(mValue, athat.mValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mValue);
        }
    }

    /**
     * Represents a dynamic value type, which could be anything.
     */
    class General extends BaseValue<Value> {
        private General(Value theValue) {
            super(theValue);
        }

        @Override
        public Value value() {
            return rawValue();
        }

        public static ValueOrError of(Value theValue) {
            // A null is mapped to the shared TypeError, which is why this returns ValueOrError
            // rather than General.
            return theValue == null ? Error : new General(theValue);
        }
    }

    class BigDecimal extends BaseValue<java.math.BigDecimal> {
        private BigDecimal(java.math.BigDecimal theValue) {
            super(theValue);
        }

        public static ValueOrError.BigDecimal of(java.math.BigDecimal theValue) {
            // Unlike General.of, a null is wrapped as it is and is not mapped to Error.
            return new BigDecimal(theValue);
        }

        @Override
        public Value value() {
            return Values.literal(rawValue());
        }


        /**
         * Carries a null raw value. rawValue throws, so value(), stringValue and toString throw,
         * while equals and hashCode still work from the field.
         */
        public static final BigDecimal Error = new BigDecimal(null) {
            public java.math.BigDecimal rawValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };

    }

    class Calendar extends BaseValue<XMLGregorianCalendar> {
        private Calendar(XMLGregorianCalendar theValue) {
            super(theValue);
        }

        @Override
        public Value value() {
            return Values.literal(rawValue());
        }

        public static ValueOrError.Calendar of(XMLGregorianCalendar theValue) {
            return new Calendar(theValue);
        }

        /**
         * Same scheme as BigDecimal.Error: a null raw value, and rawValue throws.
         */
        public static final ValueOrError.Calendar Error = new Calendar(null) {
            public XMLGregorianCalendar rawValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };
    }

    class Duration extends ValueOrError.BaseValue<javax.xml.datatype.Duration> {
        private Duration(javax.xml.datatype.Duration theValue) {
            super(theValue);
        }

        @Override
        public Value value() {
            return Values.literal(rawValue());
        }

        public static ValueOrError.Duration of(javax.xml.datatype.Duration theValue) {
            return new Duration(theValue);
        }

        /**
         * Same scheme as BigDecimal.Error: a null raw value, and rawValue throws.
         */
        public static final Duration Error = new Duration(null) {
            public javax.xml.datatype.Duration rawValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };
    }
}
