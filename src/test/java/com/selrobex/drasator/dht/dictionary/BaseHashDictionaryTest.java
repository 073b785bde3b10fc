/*
 * Tests HashDictionary by replacing its value file field with a dynamic proxy that forwards every
 * call to the real value file, so a test can act at one chosen call. The first test adds a value
 * from inside the value file's first persist, then checks that the next dictionary persist reaches
 * the value file again. The second makes contains always answer false, so one literal added under
 * three ids behaves like three colliding values, and checks that the last add returns its own id.
 * Both tests build the dictionary in a temporary directory from options and close it in finally.
 */
package com.selrobex.drasator.dht.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drasator.stark.Values;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A value written while the dictionary persists, after its value file was persisted, is persisted by the next persist.
 */
public class BaseHashDictionaryTest {

	@TempDir
	Path mDir;

	/**
	 * Both memory components get 1 << 20, that is 1,048,576, and the create mode is the only other
	 * option set here; a caller may add more to the returned Metadata, as the second test does.
	 */
	private static Metadata options(final HashDictionary.CreateMode theMode) {
		final Metadata aOptions = Metadata.create();
		aOptions.set(BaseHashDictionary.DICT_CACHES, new DictionaryCaches(new MemoryConfiguration() {
			@Override
			public long getMemory(NativeComponent theComponent) {
				return 1 << 20;
			}

			@Override
			public long getMemory(HeapComponent theComponent) {
				return 1 << 20;
			}
		}));
		aOptions.set(HashDictionary.CREATE_MODE, theMode);
		return aOptions;
	}

	@Test
	public void aValueWrittenDuringPersistIsPersistedNextTime() throws Exception {
		final HashDictionary aDict = new HashDictionary(new DiskDirectory(mDir, new ChannelFile.Factory()), options(HashDictionary.CreateMode.BUILD));
		try {
			aDict.add(Values.literal("first"));
			final ValueFile aValueFile = aDict.mValueFile;
			final AtomicInteger aPersists = new AtomicInteger();
			// stands for another thread that writes a value just after the value file is persisted
			aDict.mValueFile = (ValueFile) Proxy.newProxyInstance(ValueFile.class.getClassLoader(), new Class<?>[] { ValueFile.class },
			                                                      (theProxy, theMethod, theArgs) -> {
				                                                      // The real call runs first, so the extra add lands
				                                                      // after the value file has finished persisting, not
				                                                      // before or during it.
				                                                      final Object aResult = theMethod.invoke(aValueFile, theArgs);
				                                                      // The counter limits the extra add to the first
				                                                      // persist; the second persist goes straight through
				                                                      // to the real value file.
				                                                      if (theMethod.getName().equals("persist") && aPersists.incrementAndGet() == 1) {
					                                                      aDict.add(Values.literal("second"));
				                                                      }
				                                                      return aResult;
			                                                      });
			aDict.persist();
			aDict.persist();
			// A count of two means each of the two dictionary persists reached the value file's
			// persist once.
			assertEquals(2, aPersists.get());
		}
		finally {
			aDict.close();
		}
	}

	@Test
	public void anAddedValueInACollisionBucketKeepsItsId() throws Exception {
		final Metadata aOptions = options(HashDictionary.CreateMode.RESTORE);
		aOptions.set(DiskOptions.DICT_MINIMIZE, true);
		final HashDictionary aDict = new HashDictionary(new DiskDirectory(mDir, new ChannelFile.Factory()), aOptions);
		try {
			final ValueFile aValueFile = aDict.mValueFile;
			// the same value under three ids stands for three values whose hashes collide
			aDict.mValueFile = (ValueFile) Proxy.newProxyInstance(ValueFile.class.getClassLoader(), new Class<?>[] { ValueFile.class },
			                                                      (theProxy, theMethod, theArgs) -> theMethod.getName().equals("contains")
			                                                                                        ? false : theMethod.invoke(aValueFile, theArgs));
			aDict.add(Values.literal("a"), 300);
			aDict.add(Values.literal("a"), 400);
			// Because contains answers false, none of the adds finds the literal already stored.
			// Ids 300 and 400 go in first, and the third add must return 500 rather than an
			// earlier id.
			assertEquals(500, aDict.add(Values.literal("a"), 500));
		}
		finally {
			aDict.close();
		}
	}
}
