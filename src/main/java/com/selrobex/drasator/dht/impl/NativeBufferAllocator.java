package com.selrobex.drasator.dht.impl;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.OSUtil;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Allocator for {@link NativeBuffer} instances of a fixed size within a maximum memory budget.</p>
 */
public class NativeBufferAllocator implements AutoCloseable {

	public static final Logger LOGGER = LoggerFactory.getLogger(NativeBufferAllocator.class);

	/**
	 * The max amount of memory allocated for buffers = value in bytes
	 */
	private final long maxMem;
	private final LongAdder active = new LongAdder();
	private final LongAdder disposed = new LongAdder();
	private final int bufferSize;
	private final long maxCount;
	private final IntFunction<NativeBuffer> allocator;

	public NativeBufferAllocator(long maxMem, int bufferSize, IntFunction<NativeBuffer> allocator) {
		this.maxMem = maxMem;
		this.bufferSize = bufferSize;
		this.allocator = allocator;
		// This is integer division, so memory left over below one buffer is not counted. For
		// example, 1 GiB with 64 KiB buffers gives 16384. A bufferSize of 0 throws
		// ArithmeticException.
		this.maxCount = this.maxMem / this.bufferSize;

		LOGGER.info("NativeBufferAllocator max memory {} max count {}", Memory.readable(maxMem), Numbers.readable(maxCount));
	}

	/**
	 * Allocate a buffer using the configured allocation function
	 */
	public NativeBuffer allocate() {
		// Neither this method nor release checks maxCount, so the active count can pass it.
		active.increment();
		return allocator.apply(bufferSize);
	}

	/**
	 * Release and dispose the given buffer.
	 *
	 * @param buffer a buffer
	 */
	public void release(NativeBuffer buffer) {
		// The counters change before dispose runs, so they are already updated if dispose throws.
		disposed.increment();
		active.decrement();
		buffer.dispose();
	}

	/**
	 * Returns the number of buffers currently allocated and not yet released
	 */
	public long getActiveCount() {
		return active.longValue();
	}

	public long getMaxCount() {
		return maxCount;
	}

	public long getAvailableCount() {
		// This goes negative when more buffers are active than maxCount allows.
		return getMaxCount() - getActiveCount();
	}

	@Override
	public void close() {
		LOGGER.info("Closing {} RSS: {}", this, Memory.readable(OSUtil.getNativeMemory().mResidentMem));
	}

	@Override
	public String toString() {
		final long active = this.active.longValue();
		final long disposed = this.disposed.longValue();

		return "ByteBufferPool{" +
		       "active=" + active +
		       ", disposed=" + disposed +
		       ", maxMem=" + maxMem +
		       ", bufferSize=" + bufferSize +
		       ", maxCount=" + maxCount +
		       '}';
	}
}
