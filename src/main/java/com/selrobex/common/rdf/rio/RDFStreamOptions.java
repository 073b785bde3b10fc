package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.SystemUtil;

/**
 * Common options for configuring various {@link RDFStream} implementations
 */
public final class RDFStreamOptions {

	/**
	 * The input size at or above which a multi-threaded reader will be used.
	 * <p>
	 * Note: This only applies to N-triples and N-quads files
	 * </p>
	 */
	public static final Option<Long> MULTI_THREAD_FILE_SIZE = Option.create("stark.io.multi_thread.file.size",
	                                                                        SystemUtil.getPropertyAsLong("stark.io.multi_thread.file.size",
	                                                                        // 10 MB
	                                                                        10 * 1024 * 1024));

	/**
	 * The number of threads to use for a multi-threaded parsing
	 * <p>
	 * Note: This only applies to N-triples and N-quads files
	 * </p>
	 */
	public static final Option<Integer> THREAD_COUNT = Option.create("stark.io.threads", Math.min(4, Runtime.getRuntime().availableProcessors()));

	/**
	 * The maximum number of lines that a reader fetches at once
	 * <p>
	 * Note: This only applies to N-triples and N-quads files
	 * </p>
	 */
	public static final Option<Integer> BATCH_SIZE = Option.create("stark.io.line_batch.size", 10_000);

	/**
	 * The maximum number of entries on the batch queue
	 * <p>
	 * Note: This only applies to N-triples and N-quads files
	 * </p>
	 */
	public static final Option<Integer> QUEUE_SIZE = Option.create("stark.io.line_batch.queue.size", 10);
}
