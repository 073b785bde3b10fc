/*
 * Turns receiver settings into a trigger receiver; declared never to return null.
 */
package com.selrobex.drasator.triggers;

import javax.annotation.Nonnull;

public interface ReceiverFactory {
    @Nonnull
    TriggerReceiver create(ReceiverData data);
}
