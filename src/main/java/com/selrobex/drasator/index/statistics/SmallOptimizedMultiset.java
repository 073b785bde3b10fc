package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.procedures.LongProcedure;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

/**
 * Multiset optimized for small sets of items. Items are kept in a plain list until the threshold is reached, after which
 * they are moved into the backing sketch:
 * 
 * <ul>
 * <li>counting, computing the size in bytes, finishing and writing convert the items in {@link #mObjects} into {@link #mMultiset}
 * and drop the list
 * <li>reading drops the list of objects and creates the sketch from the read data
 * </ul>
 * 
 * @param <S> the type of backing sketch
 */
class SmallOptimizedMultiset<S extends ApproximateLongMultiset> implements ApproximateLongMultiset {

	private S mMultiset; // not final for read operation
	private final Supplier<S> mFactory;

	private LongArrayList mObjects;
	private final int mThreshold;

	SmallOptimizedMultiset(Supplier<S> theFactory, int theThreshold) {
		this.mFactory = theFactory;
		this.mThreshold = theThreshold;
		this.mObjects = new LongArrayList();
	}

	SmallOptimizedMultiset(S theMultiset) {
		// Wraps an existing sketch. There is no list, so every add goes straight to it, and read
		// refills this same instance.
		this.mFactory = () -> theMultiset;
		this.mMultiset = theMultiset;
		this.mThreshold = -1;
		this.mObjects = null;
	}

	S getMultiset() {
		return mMultiset;
	}

	void forEach(LongConsumer theConsumer) {
		// Only meaningful while items are still in the list; once the sketch exists there is
		// nothing left to iterate.
		assert mMultiset == null : "The approximate multiset is already created so iteration over individual objects is no longer possible";

		if (mObjects != null) {
			mObjects.forEach((LongProcedure) theConsumer::accept);
		}
	}

	@Override
	public void add(long theObject) {
		if (mObjects != null) {
			// With threshold 128, the 129th add converts the 128 listed items and then adds the
			// new one to the sketch.
			if (mObjects.size() >= mThreshold) {
				createSketch();
				mMultiset.add(theObject);
			} else {
				mObjects.add(theObject);
			}
		} else {
			mMultiset.add(theObject);
		}
	}

	@Override
	public void add(long theObject, long theMultiplicity) {
		if (mObjects != null) {
			// Converts when the list would reach the threshold: with threshold 128, 120 listed
			// items and multiplicity 8 go to the sketch.
			if (mObjects.size() >= mThreshold - theMultiplicity) {
				createSketch();
				mMultiset.add(theObject, theMultiplicity);
			} else {
				for (int i = 0; i < theMultiplicity; ++i) {
					mObjects.add(theObject);
				}
			}
		} else {
			mMultiset.add(theObject, theMultiplicity);
		}
	}

	@Override
	public long count(long theObject, long theDefault) {
		// Counting converts the list irreversibly.
		createSketch();
		return mMultiset.count(theObject, theDefault);
	}

	@Override
	public long size() {
		// Before conversion this counts list entries, duplicates included.
		return mMultiset != null ? mMultiset.size() : mObjects.size();
	}

	@Override
	public int sizeInBytes() {
		// the size in bytes does not behave as the size of list because the internal sketch must be created
		createSketch();
		return mMultiset.sizeInBytes();
	}

	@Override
	public void clear() {
		if (mObjects != null) {
			mObjects.clear();
		}
		if (mMultiset != null) {
			mMultiset.clear();
		}
	}

	@Override
	public void finish(long distinctObjects) {
		// the list is moved into the sketch before finishing
		createSketch();
		mMultiset.finish(distinctObjects);
	}

	@Override
	public void write(ByteWriter theWriter) throws IOException {
		// the items are always serialized as the sketch
		createSketch();
		mMultiset.write(theWriter);
	}

	@Override
	public void read(ByteReader theReader) throws IOException {
		mObjects = null; // fresh object since we are reading
		mMultiset = mFactory.get();
		mMultiset.read(theReader);
	}

	/**
	 * Idempotent: the sketch is created once and the list is drained once.
	 */
	private void createSketch() {
		if (mMultiset == null) {
			mMultiset = mFactory.get();
		}
		if (mObjects != null) {
			mObjects.forEach((LongProcedure) mMultiset::add);
			mObjects = null; // after creating sketch from the list, delete list since it won't be used
		}
	}
}
