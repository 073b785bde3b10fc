package com.selrobex.drasator.db;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;

/**
 * A component whose storage can be optimized (vacuumed, compacted, statistics recomputed) when its database is.
 */
public interface Optimizable {

	/**
	 * @param theOptions the optimization options
	 * @param theAlive   the liveness of the optimization
	 */
	void optimize(Metadata theOptions, Liveness theAlive) throws Exception;
}
