package com.selrobex.drasator.index.statistics;

import java.util.function.BiConsumer;

import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;

/**
 * A statistics computation that can also be fed the quads while an index is being written, instead of reading the
 * index afterwards.
 */
interface StreamingStatisticsComputation<T> extends StatisticsComputation<T> {

	/**
	 * Register the listeners of the computation for the ternary orders whose quads they need; the result is reported
	 * once all the quads were written.
	 */
	void startStreaming(BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget);
}
