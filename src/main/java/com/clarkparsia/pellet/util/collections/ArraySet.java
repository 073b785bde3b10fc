/*
 * Provides a Set whose elements sit in a List in insertion order; add rejects duplicates by a
 * linear equals scan, while iteration and size come straight from the list.
 */
package com.clarkparsia.pellet.util.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Set backed by a list; uniqueness is checked on insertion.
 */
public class ArraySet<T> extends AbstractSet<T> implements Set<T>
{
	/**
	 * Shared instance over an empty Guava immutable list, so add on it throws
	 * UnsupportedOperationException whenever contains finds no match.
	 */
	private static final ArraySet<Object> EMPTY = new ArraySet<>( ImmutableList.of() );
	
	public static <T> ArraySet<T> empty() {
		return (ArraySet<T>) EMPTY;
	}
	
	/**
	 * A Set's elements are copied as they are; any other iterable goes through a HashSet first so
	 * duplicates collapse, losing the source order.
	 */
	public static <T> ArraySet<T> immutable(Iterable<T> src) {
		if (src instanceof Set) 
			return new ArraySet<>( Lists.newArrayList( ((Set<T>)src) ) );
		else
			return new ArraySet<>( Lists.newArrayList( Sets.newHashSet( src ) ) );
	}

	private final List<T> data;

	public ArraySet() {
		this( Lists.<T>newArrayList() );
	}
	
	private ArraySet(List<T> dat) {
		data = dat;
	}

	@Override
	public boolean add(T t) {
		if (data.contains( t ))
			return false;
		else
			return data.add( t );
	}

	@Override
	public Iterator<T> iterator() {
		return data.iterator();
	}

	@Override
	public int size() {
		return data.size();
	}	
}
