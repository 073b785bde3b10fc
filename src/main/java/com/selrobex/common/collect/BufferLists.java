/*
 * Provides array-backed buffers whose elements sit in slots 0 to size-1 of one array. Fixed
 * buffers never reallocate, limited buffers grow the array up to a maximum, and there are sorted
 * variants of both. The sorted variants keep sorted and unique flags plus the comparator of the
 * last sort. Plain appends clear them, sort sets sorted, and filterDuplicates sets unique. Only
 * while both flags hold do add and addAll insert in order through SortedInsert instead of
 * appending.
 */
package com.selrobex.common.collect;

import com.selrobex.common.primitives.ArrayUtil;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.PeekingIterator;

public class BufferLists {
	/**
	 * The array is allocated at full capacity at once, so add reports full when theMaxSize
	 * elements are held and never reallocates.
	 */
	public static <T> BufferList<T> fixed(int theMaxSize) {
		return new FixedBufferList<T>(theMaxSize, theMaxSize);
	}
	
	private static void assertInitialSize(int theInitSize, int theMaxSize) {
		if (theInitSize > theMaxSize) {
			throw new IllegalArgumentException(
					String.format("Initial size (%d) should be less than or equal to max size (%d)", theInitSize, theMaxSize));
		}
	}

	public static <T> BufferList<T> limited(int theInitSize, int theMaxSize) {
		assertInitialSize(theInitSize, theMaxSize);
		return theInitSize == theMaxSize ? fixed(theMaxSize) : new LimitedBufferList<T>(theInitSize, theMaxSize);
	}
	
	public static <T> BufferList<T> unlimited(int theInitSize) {
		return new LimitedBufferList<T>(theInitSize, Integer.MAX_VALUE);
	}
	
	public static <T> BufferList<T> fixed(T... theArray) {
		// The caller's array becomes the backing store as is and counts as already full, so size()
		// equals theArray.length.
		return new FixedBufferList<T>(theArray, theArray.length, theArray.length);
	}
	
	public static <T> BufferList<T> fixedEmpty(T[] theArray) {
		return new FixedBufferList<T>(theArray, 0, theArray.length);
	}
	
	public static <T> BufferList<T> limited(T[] theArray, int theMaxSize) {
		return new LimitedBufferList<T>(theArray, theArray.length, theMaxSize);
	}

	public static <T> BufferList<T> limitedWithExpectedSize(int theExpectedSize) {
		return limitedWithExpectedSize(theExpectedSize, 1 << 20);
	}

	public static <T> BufferList<T> limitedWithExpectedSize(int theExpectedSize, int maxSize) {
		// The initial size is raised to at least 256 and capped at maxSize. Expected 10 gives 256,
		// and expected 2,000,000 with the default maximum of 1,048,576 gives 1,048,576 and so a
		// fixed buffer.
		int minSize = Math.min(Math.max(theExpectedSize, 256), maxSize);
		return limited(minSize, maxSize);
	}

	public static <T> ExtendedBufferList<T> sortedLimited(int theExpectedSize) {
		int maxSize = 1 << 20;
		int minSize = Math.min(Math.max(theExpectedSize, 256), maxSize);
		return minSize == maxSize ? new SortedFixedBufferList<>(minSize, maxSize) : new SortedLimitedBufferList<>(minSize, maxSize);
	}

	public static <T> ExtendedBufferList<T> sortedUnlimited(int theInitSize) {
		return new SortedLimitedBufferList<>(theInitSize, Integer.MAX_VALUE);
	}
	
	public static <T> BufferList<T> unlimited(T[] theArray) {
		return new LimitedBufferList<T>(theArray, theArray.length, Integer.MAX_VALUE);
	}
	
	private static class FixedBufferList<T> extends AbstractCollection<T> implements BufferList<T> {
		protected T[] data;
		protected int size; 
		protected final int maxSize;
		
		public FixedBufferList(int initSize, int maxSize) {
			this(ArrayUtil.<T>newArray(initSize), 0, maxSize);
		}
		
		public FixedBufferList(T[] data, int currSize, int maxSize) {
			this.data = data;
			this.size = currSize;
			this.maxSize = maxSize;
		}

		public T getAt(int index) {
			return data[index];
		}

		public boolean add(T element) {
			// Returns true as soon as the last array slot is filled; an add after that throws
			// ArrayIndexOutOfBoundsException.
			data[size++] = element;
			return size == data.length;
		}
		
		public boolean addAll(BufferList<T> buffer) {
			// Copies only the first buffer.size() slots of the other buffer's backing array; if
			// they do not fit after size, System.arraycopy throws IndexOutOfBoundsException.
			System.arraycopy(buffer.array(), 0, data, size, buffer.size());
			size += buffer.size();
			return size == data.length;
		}
		
		public boolean isEmpty() {
			return size == 0;
		}
		
		public boolean isFull() {
			return size == maxSize;
		}
		
		public void clear() {
			size = 0;
		}

		public void truncate(int newSize) {
			size = newSize;
		}

		public int size() {
			return size;
		}
		
		public int capacity() {
			return maxSize;
		}
		
		@SuppressWarnings("unchecked")
		public <E extends T> E [] array() {
			// Returns the backing array itself, which can be longer than size(); only indexes
			// below size() hold this buffer's elements.
			return (E[])data;
		}
		
		public PeekingIterator<T> iterator() {
			return ArrayUtil.iterator(data, 0, size);
		}

		public BufferList<T> sort(Comparator<? super T> theComparator) {
			ArrayUtil.sort(data, 0, size, theComparator);
			return this;
		}
		
		public Object[] toArray() {
			return Arrays.copyOf(data, size);
		}
		
		@Override
		public String toString() {  
			final int limit = 1000;
			StringBuilder sb = new StringBuilder();
			sb.append("BufferList(").append(size).append(")[");
			Joiner.on(",").appendTo(sb, Iterators.limit(iterator(), limit));
			if (size > limit) {
				sb.append(",...");
			}
			sb.append("]");
			return sb.toString();
		}
	}
	
	private static class LimitedBufferList<T> extends FixedBufferList<T> {
		public LimitedBufferList(int initSize, int maxSize) {
			super(initSize, maxSize);
		}
		
		public LimitedBufferList(T[] data, int currSize, int maxSize) {
			super(data, currSize, maxSize);
		}
		
		public boolean add(T element) {
			// Grows only when the array is full and maxSize is not yet reached, and reports full
			// against maxSize, since the current array may still grow.
			if (size == data.length && size < maxSize) {
				data = ArrayUtil.increaseSize(data);
			}
			data[size++] = element;
			return size == maxSize;
		}

		public boolean addAll(BufferList<T> buffer) {
			final int newSize = size + buffer.size();
			// The array is enlarged only when the combined size needs more room and stays within
			// maxSize; otherwise the copy goes into the current array.
			if (newSize > data.length && newSize <= maxSize) {
				data = ArrayUtil.ensureSize(data, newSize);
			}
			System.arraycopy(buffer.array(), 0, data, size, buffer.size());
			size += buffer.size();
			return size == maxSize;
		}
	}

	private static class SortedInsert {
		/**
		 * Searches the sorted slots 0 to size-1 with comparator; a non-negative result means an
		 * equal element exists, so nothing changes and false is returned.
		 */
		static <T> boolean one(T[] data, int size, T element, Comparator<? super T> comparator) {
			int pos = ArrayUtil.search(data, element, 0, size, comparator);
			if (pos >= 0) {
				return false;
			}
			pos = ArrayUtil.normalizeAfter(pos);
			// Shifts the tail right by one to open slot pos, so data needs a free slot at index
			// size; the caller raises its count on true.
			if (pos < size) {
				System.arraycopy(data, pos, data, pos + 1, size - pos);
			}
			data[pos] = element;
			return true;
		}

		static <T> int many(T[] data, int size, T[] elements, int elementSize, Comparator<? super T> comparator) {
			int added = 0;
			for (int i = 0; i < elementSize; i++) {
				// Skips an element equal to its predecessor in the input, and one() rejects
				// elements already present. For example, data [1, 3] with elements [2, 2, 3] adds
				// one 2 and returns 1.
				if (i > 0 && comparator.compare(elements[i], elements[i - 1]) == 0) {
					continue;
				}
				if (one(data, size, elements[i], comparator)) {
					size++;
					added++;
				}
			}
			return added;
		}
	}

	private static class SortedFixedBufferList<T> extends FixedBufferList<T> implements ExtendedBufferList<T> {
		/**
		 * Comparator of the last sort, used for in-order insertion and unique iteration; null
		 * until sort is called, and reset by any plain append.
		 */
		protected Comparator<? super T> lastComparator;
		protected boolean sorted = true;
		protected boolean unique = true;

		private static final int LARGE_ADD_COEFFICIENT = 100;
		private static final long LARGE_SORTED_BUFFER = 1 << 13;

		public SortedFixedBufferList(int initSize, int maxSize) {
			super(initSize, maxSize);
		}

		@Override
		public boolean add(T element) {
			// Once a sorted, duplicate-free buffer holds at least 8192 (1 << 13) elements, new
			// elements are inserted in order. Other buffers just append and drop both flags.
			if (sorted && unique && size >= LARGE_SORTED_BUFFER) {
				// Reached only after sort and then filterDuplicates, because every plain append
				// clears both flags; an element already present is dropped.
				if (SortedInsert.one(data, size, element, lastComparator)) {
					size++;
				}
				return size == data.length;
			}
			unique = false;
			sorted = false;
			lastComparator = null;
			return super.add(element);
		}

		@Override
		public boolean addAll(BufferList<T> buffer) {
			// Merges in order only when the buffer is duplicate-free and the incoming buffer is at
			// most 1/100 of the current size; for example, 10,000 held elements accept up to 100
			// this way. Otherwise the elements are appended and the buffer is marked unsorted.
			if (sorted && unique && buffer.size() * LARGE_ADD_COEFFICIENT <= size) {
				size += SortedInsert.many(data, size, buffer.array(), buffer.size(), lastComparator);
				return size == data.length;
			}
			sorted = false;
			unique = false;
			lastComparator = null;
			return super.addAll(buffer);
		}

		public ExtendedBufferList<T> sort(Comparator<? super T> theComparator) {
			// Comparators are matched by reference, so an equal but distinct comparator still
			// causes a full sort.
			if (sorted && theComparator == lastComparator) {
				return this;
			}
			lastComparator = theComparator;
			sorted = true;
			// Sorting keeps duplicates, so unique is cleared after a fresh sort.
			unique = false;
			return (ExtendedBufferList<T>) super.sort(theComparator);
		}

		@Override
		public void filterDuplicates() {
			if (unique) {
				return;
			}
			if (!sorted && size > 0) {
				throw new IllegalStateException("The buffer list must be sorted first");
			}
			// removeDuplicates returns the number of elements kept, which becomes the new size.
			final int newSize = ArrayUtil.removeDuplicates(data, size);
			unique = true;
			truncate(newSize);
		}

		@Override
		public PeekingIterator<T> uniqueIterator() {
			if (unique || size == 0) {
				return iterator();
			}
			if (!sorted && size > 0) {
				throw new IllegalStateException("The buffer list must be sorted first");
			}
			return SortedIterators.uniqueIterator(iterator(), lastComparator);
		}
	}

	private static class SortedLimitedBufferList<T> extends SortedFixedBufferList<T> {
		public SortedLimitedBufferList(int initSize, int maxSize) {
			super(initSize, maxSize);
		}

		@Override
		public boolean add(T element) {
			// Growing before super.add gives both the sorted insert and the plain append a free
			// slot at index size.
			if (size == data.length && size < maxSize) {
				data = ArrayUtil.increaseSize(data);
			}
			super.add(element);
			// super.add compares against the current array length, so its result is replaced by a
			// check against maxSize.
			return size == maxSize;
		}

		@Override
		public boolean addAll(BufferList<T> buffer) {
			final int newSize = size + buffer.size();
			if (newSize > data.length && newSize <= maxSize) {
				data = ArrayUtil.ensureSize(data, newSize);
			}
			super.addAll(buffer);
			return size == maxSize;
		}
	}

	public static <T> List<T> asJavaList(BufferList<T> buffer) {
		// A fixed-size view over the backing array, trimmed to the size at the time of the call;
		// set() writes through, and elements added later are not visible.
		return Arrays.asList(buffer.<T>array()).subList(0, buffer.size());
	}
}
