package com.selrobex.drasator.triggers;

/**
 * close declares no checked exception, so callers can close a receiver without catching Exception.
 */
public interface TriggerReceiver extends AutoCloseable {
    /**
     * The name of the trigger the receiver is for.
     *
     * @return The name of the trigger bound to the receiver
     */
    String getName();

    /**
     * Whether the receiver is active.
     *
     * @return true if the receiver is active.
     */
    boolean isActive();

    /**
     * Receive the notification.
     *
     * @param theNotification the notification to be received
     */
    void receive(TriggerNotification theNotification);

    /**
     * Cleanup any resources
     */
    @Override
    void close();
}
