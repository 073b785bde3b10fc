/*
 * Supplies the ContextCount codecs: two DataCompressor variants and a key-value IO helper for an
 * aggregate store. Both compressors write each element as a flag byte, a VLong count and, only
 * when a context is present, a VLong context. They encode every element on its own even when a
 * previous one is given, so the sorted and unsorted forms produce the same bytes. ContextIO
 * instead stores the context as an 8-byte unsigned key and takes the count from outside the key.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.MutableContextCount;
import com.selrobex.drasator.index.disk.rocks.AggregateRocksIO;
import com.selrobex.drasator.index.disk.rocks.Encoder;

import java.io.IOException;

/**
 * <p>Factory methods for {@link DataCompressor} implementations suitable for compressing {@link ContextCount} elements.</p>
 * 
 */
public class ContextCompressors {
    
    /**
     * Returns a compressor capable of compressing and decompressing
     * {@code Cindex} elements 
     * 
     * @return a {@code Cindex} compressor
     */
    public static UnsortedDataCompressor<ContextCount> unsorted() {
        return new UnsortedCindexCompressor();
    }

    /**
     * Returns a compressor capable of compressing and decompressing
     * {@code Cindex} elements 
     * 
     * @return a {@code Cindex} compressor
     */
    public static SortedDataCompressor<ContextCount> sorted() {
        return new SortedCindexCompressor();
    }
    
    public static AggregateRocksIO<ContextCount> io() {
    	return ContextIO.INSTANCE;
    }
    
    public static Encoder<ContextCount> encoder() {
    	throw new UnsupportedOperationException("IMPLEMENT");
    }
    
    private static class ContextIO implements AggregateRocksIO<ContextCount> {
    	
    	/**
    	 * A single stateless instance is shared by every io() caller.
    	 */
    	static final ContextIO INSTANCE = new ContextIO();
    		
		@Override
		public int keySize(ContextCount element) throws IOException {
			// Fixed at 8 bytes whatever the element, matching what writeKey writes.
			return Long.BYTES;
		}

		@Override
		public int writeKey(ContextCount element, byte[] key, int offset) throws IOException {
			Serializers.UNSIGNED_LONG.serialize(element.getContext(), key, offset);
			// Returns the offset just past the key so callers can append further bytes.
			return offset + Long.BYTES;
		}

		@Override
		public ContextCount read(final byte[] elementKey,
                                 final int keyOffset,
                                 final int keyLen,
                                 final long count,
                                 final ContextCount oldElement) throws IOException {
			
			long ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
			
            // A mutable old element is overwritten in place and returned, so a caller that passes
            // back the previous result avoids a new object per read; any other old element,
            // including null, yields a fresh mutable count.
            if (oldElement instanceof MutableContextCount) {
                ((MutableContextCount) oldElement).setContext(ctx);
                ((MutableContextCount) oldElement).setCount(count);

                return oldElement;
            }

			return ContextCounts.mutable(count, ctx);
		}       
    }

	/**
     * Abstract compressor for {@link com.selrobex.drasator.index.ContextCount}s
     */
    private abstract static class ContextCountCompressor extends AbstractDataCompressor<ContextCount> {

        /**
         * Flag values marking whether a context VLong follows the count; decoding treats any byte
         * other than HAS_CONTEXT as having no context.
         */
        private static final byte HAS_CONTEXT = (byte)6;
        private static final byte NO_CONTEXT = (byte)7;

        @Override
        protected ContextCount[] array(int theSize) {
            return new ContextCount[theSize];
        }

        @Override
        protected void compressTo(ByteWriter writer, ContextCount theCurrent) throws IOException {
            writer.writeByte(theCurrent.hasContext() ? HAS_CONTEXT : NO_CONTEXT);
            writer.writeVLong(theCurrent.getCount());
            if (theCurrent.hasContext()) {
                writer.writeVLong(theCurrent.getContext());
            }
        }

        @Override
        protected ContextCount decompressFrom(ByteReader reader) throws IOException {
            if (reader.readByte() == HAS_CONTEXT) {
                // Java evaluates arguments left to right, so the first VLong read is the count and
                // the second the context, matching the write order.
                return ContextCounts.create(reader.readVLong(), reader.readVLong());
            }
            else {
                // The missing context is passed as -1L: a count of 5 without context is stored as
                // flag 7 then VLong 5, and decoding passes 5 and -1L to ContextCounts.create.
                return ContextCounts.create(reader.readVLong(), -1L);
            }
        }

        @Override
        public int uncompressedSize() {
            // 24 bytes; being known rather than UNKNOWN, it lets tree pages using these
            // compressors enter the page cache.
            return 6 * Integer.BYTES;
        }

        @Override
        public int compressedMinSize() {
            // With a minimum of 2 and a maximum of 24, the presizing in
            // AbstractDataCompressor.decompress assumes 4 bytes per element.
            return 2;
        }

        @Override
        public int compressedMaxSize() {
            return uncompressedSize();
        }
    }

    private static class UnsortedCindexCompressor extends ContextCountCompressor implements UnsortedDataCompressor<ContextCount> {

        @Override
        protected void compressTo(ByteWriter writer, ContextCount thePrevious, ContextCount theCurrent) throws IOException {
            // The previous element is ignored, so each element stays self-contained and decodable
            // without the one before it.
            compressTo(writer, theCurrent);
        }

        @Override
        protected ContextCount decompressFrom(ByteReader reader, ContextCount thePrevious) throws IOException {
            return decompressFrom(reader);
        }
    }

    private static class SortedCindexCompressor extends ContextCountCompressor implements SortedDataCompressor<ContextCount> {

        @Override
        protected void compressTo(ByteWriter writer, ContextCount thePrevious, ContextCount theCurrent) throws IOException {
            // Ignores the previous element just as the unsorted form does, so both compressors
            // emit identical bytes.
            compressTo(writer, theCurrent);
        }

        @Override
        protected ContextCount decompressFrom(ByteReader reader, ContextCount thePrevious) throws IOException {
            return decompressFrom(reader);
        }
    }
}
