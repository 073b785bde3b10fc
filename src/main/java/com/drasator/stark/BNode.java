package com.drasator.stark;

import javax.annotation.Nonnull;

/**
 * A blank node, identified by its id.
 */
public interface BNode extends Resource {

    /**
     * The id of the blank node (without the leading {@code _:}).
     */
    @Nonnull
    String id();
}
