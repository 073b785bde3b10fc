/*
 * Builds and implements quads of four long ids (x, y, z, context), where a context of -1 means the
 * quad has none. create picks, from the values' ranges, an immutable layout that stores some
 * fields as ints; every layout's getters still return longs, so callers read the same values back.
 * The immutable layouts share AbstractQuadImpl's ordering, hashing and equality. These rely only
 * on getters, so quads of different layouts with equal ids are equal. MutableQuadImpl repeats the
 * same formulas on its own fields, so mutable and immutable quads compare and hash alike.
 */
package com.selrobex.drasator.index;

import shadow.com.google.common.google.common.primitives.Ints;
import shadow.com.google.common.google.common.primitives.Longs;

public final class Quads {

    public static MutableQuad mutable(final long theX, final long theY, final long theZ, long theContext) {
        return new MutableQuadImpl(theX, theY, theZ, theContext);
    }

    public static MutableQuad mutable(final long theX, final long theY, final long theZ) {
        return new MutableQuadImpl(theX, theY, theZ, -1);
    }

    /**
     * Example: create(5, 10, 20) passes every bound and gives IntNoContextQuadImpl. create(5, 10,
     * 1L << 40) fails the z bound and gives IntPredicateNoContextQuadImpl, with x and z kept as
     * longs. create(5, 1L << 40, 3) gives LongNoContextQuadImpl.
     */
    public static Quad create(final long theX, final long theY, final long theZ) {
        //could check for SPO here and other places
        if (theY < Integer.MAX_VALUE) {
            // Bounds are strict, so a z equal to Integer.MIN_VALUE or Integer.MAX_VALUE, or an x
            // of Integer.MAX_VALUE, keeps the long fields.
            boolean allInts = (theZ > Integer.MIN_VALUE && theZ < Integer.MAX_VALUE) && theX < Integer.MAX_VALUE;
            return allInts ? new IntNoContextQuadImpl(theX, theY, theZ)
                           : new IntPredicateNoContextQuadImpl(theX, theY, theZ);
        }
        else {
            return new LongNoContextQuadImpl(theX,theY,theZ);
        }
    }

    public static Quad create(final long theX, final long theY, final long theZ, long theContext) {
        // A context of -1 goes to the three-argument factory, so such quads use a layout with no
        // context field and still report -1.
        if (theContext == -1L) {
            return create(theX, theY, theZ);
        }
        if (theY < Integer.MAX_VALUE) {
            boolean allInts = (theZ > Integer.MIN_VALUE && theZ < Integer.MAX_VALUE) &&
                              theX < Integer.MAX_VALUE && theContext < Integer.MAX_VALUE;
            // The context has already passed the allInts bound above before Ints.checkedCast
            // narrows it for IntQuadImpl.
            return allInts ? new IntQuadImpl(theX, theY, theZ, Ints.checkedCast(theContext))
                           : new IntPredicateQuadImpl(theX, theY, theZ, theContext);
        }
        else {
            return new LongQuadImpl(theX,theY,theZ, theContext);
        }
    }

    /**
     * Subclasses supply only getters and copy; the behaviour below is defined once in terms of
     * those getters.
     */
    public abstract static class AbstractQuadImpl implements Quad {
        @Override
        public final boolean hasContext() {
            return getContext() != -1L;
        }

        @Override
        public int compareTo(Quad o) {
            if (o == null) {
                return 1;
            }

            int comp = Longs.compare(getX(), o.getX());

            if (comp == 0) {
                comp = Longs.compare(getY(), o.getY());

                if (comp == 0) {
                    comp = Longs.compare(getZ(), o.getZ());

                    if (comp == 0) {
                        comp = Longs.compare(getContext(), o.getContext());
                    }
                }
            }

            return comp;
        }

        @Override
        public int hashCode() {
            // Each field's hash is shifted by a different amount before XOR, so swapping two
            // equal-hash fields usually changes the result.
            return (Longs.hashCode(getContext()) >> 2)
                   ^ (Longs.hashCode(getX()) >> 1)
                   ^ (Longs.hashCode(getY()))
                   ^ (Longs.hashCode(getZ()) << 1);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            // Any Quad is accepted, whatever its layout or mutability, and is compared through its
            // getters.
            if (obj instanceof Quad) {
                Quad o = (Quad) obj;
                return getX() == o.getX() && getY() == o.getY() &&
                       getZ() == o.getZ() && getContext() == o.getContext();
            }
            return false;
        }

        @Override
        public String toString() {
            return "(" + getX() + ", " + getY() + ", " + getZ()  + "){" + getContext() + "}";
        }
    }

    /**
     * Used when y is at least Integer.MAX_VALUE; its context is fixed at -1 and never stored.
     */
    private static class LongNoContextQuadImpl extends AbstractQuadImpl {
        private final long mX,mY,mZ;
        private LongNoContextQuadImpl(long x, long y, long z) {
            mX = x;
            mY = y;
            mZ = z;
        }
        @Override
        public final long getX() {
            return mX;
        }

        @Override
        public final long getY() {
            return mY;
        }

        @Override
        public final long getZ() {
            return mZ;
        }

        @Override
        public long getContext() {
            return -1L;
        }

        /**
         * Returns a new instance holding the same three values.
         */
        @Override
        public Quad copy() {
            return new LongNoContextQuadImpl(mX, mY, mZ);
        }
    }

    private static class LongQuadImpl extends AbstractQuadImpl {
        private final long mX,mY,mZ,mContext;
        private LongQuadImpl(long x, long y, long z, long c) {
            mX = x;
            mY = y;
            mZ = z;
            mContext = c;
        }

        @Override
        public final long getContext() {
            return mContext;
        }

        @Override
        public final long getX() {
            return mX;
        }

        @Override
        public final long getY() {
            return mY;
        }

        @Override
        public final long getZ() {
            return mZ;
        }

        /**
         * The covariant return type lets callers keep the concrete type without a cast.
         */
        @Override
        public LongQuadImpl copy() {
            return new LongQuadImpl(mX, mY, mZ, mContext);
        }
    }

    /**
     * Chosen by create when y is below Integer.MAX_VALUE but x or z failed the int bounds.
     */
    private static class IntPredicateNoContextQuadImpl extends AbstractQuadImpl {
        private final long mX,mZ;
        private final int mY;

        private IntPredicateNoContextQuadImpl(long x, long y, long z) {
            mX = x;
            // The narrowing cast relies on create having checked y against Integer.MAX_VALUE.
            mY = (int) y;
            mZ = z;
        }

        @Override
        public final long getX() {
            return mX;
        }

        @Override
        public final long getY() {
            return mY;
        }

        @Override
        public final long getZ() {
            return mZ;
        }

        @Override
        public long getContext() {
            return -1L;
        }

        @Override
        public Quad copy() {
            // The int y widens back to long when passed, so the copy holds the same value.
            return new IntPredicateNoContextQuadImpl(mX, mY, mZ);
        }
    }

    private static class IntPredicateQuadImpl extends AbstractQuadImpl {
        private final long mX,mZ,mContext;
        private final int mY;

        private IntPredicateQuadImpl(long x, long y, long z, long c) {
            mX = x;
            mY = (int) y;
            mZ = z;
            mContext = c;
        }

        @Override
        public final long getContext() {
            return mContext;
        }

        @Override
        public final long getX() {
            return mX;
        }

        @Override
        public final long getY() {
            return mY;
        }

        @Override
        public final long getZ() {
            return mZ;
        }

        @Override
        public Quad copy() {
            return new IntPredicateQuadImpl(mX, mY, mZ, mContext);
        }
    }

    /**
     * Holds all three ids as ints; create uses it only after checking the int bounds.
     */
    private static class IntNoContextQuadImpl extends AbstractQuadImpl {
        private final int mX,mY,mZ;

        private IntNoContextQuadImpl(long x, long y, long z) {
            mX = (int) x;
            mY = (int) y;
            mZ = (int) z;
        }

        @Override
        public final long getX() {
            return mX;
        }

        @Override
        public final long getY() {
            return mY;
        }

        @Override
        public final long getZ() {
            return mZ;
        }

        @Override
        public long getContext() {
            return -1L;
        }

        @Override
        public Quad copy() {
            return new IntNoContextQuadImpl(mX, mY, mZ);
        }
    }

    /**
     * The four-field counterpart of IntNoContextQuadImpl, used when the context also fits the int
     * bounds.
     */
    private static class IntQuadImpl extends AbstractQuadImpl {

        private final int mX,mY,mZ,mContext;

        private IntQuadImpl(long x, long y, long z, long c) {
            mX = (int) x;
            mY = (int) y;
            mZ = (int) z;
            // On the create path the context has already gone through Ints.checkedCast, so this
            // cast keeps its value.
            mContext = (int) c;
        }

        @Override
        public final long getX() {
            return mX;
        }

        @Override
        public final long getY() {
            return mY;
        }

        @Override
        public final long getZ() {
            return mZ;
        }

        @Override
        public final long getContext() {
            return mContext;
        }

        @Override
        public Quad copy() {
            return new IntQuadImpl(mX, mY, mZ, mContext);
        }
    }

    /**
     * Every field can be changed, so one instance can be reused across reads; copy returns an
     * independent snapshot.
     */
    private final static class MutableQuadImpl implements MutableQuad, MutableSupportsContext {
        private long mX, mY, mZ, mContext;

        public MutableQuadImpl(long x, long y, long z, long c) {
            mX = x;
            mY = y;
            mZ = z;
            mContext = c;
        }

        public MutableQuadImpl(long x, long y, long z) {
            this(x, y, z, -1);
        }

        /**
         * Takes all four values from any Quad, including its context of -1 if it has none.
         */
        public MutableQuadImpl(Quad quad) {
            this(quad.getX(), quad.getY(), quad.getZ(), quad.getContext());
        }

        @Override
        public final long getX() {
            return mX;
        }

        @Override
        public void setX(final long theX) {
            mX = theX;
        }

        @Override
        public final long getY() {
            return mY;
        }

        @Override
        public void setY(final long theY) {
            mY = theY;
        }

        /**
         * Sets all four fields in one call, so no partly updated state is seen between separate
         * setter calls.
         */
        @Override
        public final void set(long x, long y, long z, long ctx) {
            mX = x;
            mY = y;
            mZ = z;
            mContext = ctx;
        }

        @Override
        public final long getZ() {
            return mZ;
        }

        @Override
        public void setZ(final long theZ) {
            mZ = theZ;
        }

        @Override
        public final long getContext() {
            return mContext;
        }

        @Override
        public void setContext(final long theContext) {
            mContext = theContext;
        }

        @Override
        public final boolean hasContext() {
            // Reads the field directly; the rule is the same as AbstractQuadImpl's hasContext.
            return mContext != -1L;
        }

        /**
         * Same null handling and field order as AbstractQuadImpl.compareTo, so mutable and
         * immutable quads sort together.
         */
        @Override
        public int compareTo(Quad o) {
            if (o == null) {
                return 1;
            }

            int comp = Longs.compare(getX(), o.getX());

            if (comp == 0) {
                comp = Longs.compare(getY(), o.getY());

                if (comp == 0) {
                    comp = Longs.compare(getZ(), o.getZ());

                    if (comp == 0) {
                        comp = Longs.compare(getContext(), o.getContext());
                    }
                }
            }

            return comp;
        }

        @Override
        public MutableQuadImpl copy() {
            return new MutableQuadImpl(mX, mY, mZ, mContext);
        }

        /**
         * Matches AbstractQuadImpl's formula, so equal quads hash alike. Changing a field changes
         * the hash, so a quad should not be modified while held as a hash key.
         */
        @Override
        public int hashCode() {
            return (Longs.hashCode(mContext) >> 2)
                    ^ (Longs.hashCode(mX) >> 1)
                    ^ (Longs.hashCode(mY))
                    ^ (Longs.hashCode(mZ) << 1);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (obj instanceof Quad) {
                Quad o = (Quad) obj;
                // Compares its own fields with the other quad's getters, which matches
                // AbstractQuadImpl.equals in both directions.
                return mX == o.getX() && mY == o.getY() && mZ == o.getZ() && mContext == o.getContext();
            }
            return false;
        }

        @Override
        public String toString() {
            return "(" + getX() + ", " + getY() + ", " + getZ()  + "){" + getContext() + "}";
        }
    }
}
