/*
 * Keeps two HPPC maps in step: a forward map from int keys to values and an inverse from each
 * value to a key. Only the forward map defines equality, hashing and printing. put writes both
 * maps, and every read other than inverse goes to the forward map.
 */
package com.selrobex.common.hppc;

import java.util.Objects;

import com.carrotsearch.hppc.IntContainer;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;

/**
 * A map between ints and objects, readable in both directions: the {@link #inverse()} maps each value back to the key
 * it was last put under. Putting a value under a new key keeps its old key (several keys may map to one value, as the
 * embeddings of plan.util.BGPEmbeddings map view variables, and as PlanVarInfo's builder, which numbers a variable
 * by the size of the map, adds a name again).
 */
public final class IntObjectBiMap<V> {

    private final IntObjectHashMap<V> mMap = new IntObjectHashMap<>();

    private final ObjectIntHashMap<V> mInverse = new ObjectIntHashMap<>();

    public IntObjectBiMap() {
    }

    /**
     * Copies the entries of both maps, so the two bimaps change independently afterwards.
     */
    public IntObjectBiMap(final IntObjectBiMap<V> theOther) {
        mMap.putAll(theOther.mMap);
        mInverse.putAll(theOther.mInverse);
    }

    /**
     * Maps the key to the value, replacing the key's old value; the inverse maps the value to this key.
     *
     * @return the old value of the key, or {@code null}
     */
    public V put(final int theKey, final V theValue) {
        final V aOld = mMap.put(theKey, theValue);
        // The old value's inverse entry is dropped only if it still points to this key; the
        // default theKey - 1 never equals theKey, so an old value missing from the inverse is left
        // alone. Example: after put(1, x) and put(2, x), the inverse maps x to 2; put(1, z) then
        // keeps x to 2 and adds z to 1.
        if (aOld != null && !Objects.equals(aOld, theValue) && mInverse.getOrDefault(aOld, theKey - 1) == theKey) {
            mInverse.remove(aOld);
        }
        // Putting a value again only rewrites its inverse entry with this key.
        mInverse.put(theValue, theKey);
        return aOld;
    }

    public V get(final int theKey) {
        return mMap.get(theKey);
    }

    public boolean containsKey(final int theKey) {
        return mMap.containsKey(theKey);
    }

    public int size() {
        return mMap.size();
    }

    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    public IntContainer keys() {
        return mMap.keys();
    }

    /**
     * Returns the map from the values to their keys; it must not be changed.
     */
    public ObjectIntMap<V> inverse() {
        // This is the live inverse, so writing to it would break its pairing with the forward map.
        return mInverse;
    }

    public <T extends IntObjectProcedure<? super V>> T forEach(final T theProcedure) {
        return mMap.forEach(theProcedure);
    }

    @Override
    public boolean equals(final Object theObj) {
        return theObj == this || (theObj instanceof IntObjectBiMap && mMap.equals(((IntObjectBiMap<?>) theObj).mMap));
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
