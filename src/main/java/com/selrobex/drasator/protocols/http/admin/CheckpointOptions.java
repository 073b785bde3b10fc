/*
 * Declares the named options a client sends to create, list and restore checkpoints. Each Option
 * is created from one of the private dotted checkpoint property names together with a value of its
 * type. That value is an empty string for the text options and false for the two restore flags.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.common.base.Option;

/**
 * CheckpointOptions for extracting legacy options settings from the client side for creation checkpoint, listing checkpoints and
 * restoring from checkpoint.
 */
public class CheckpointOptions {
	
	private static final String PROPERTY_CHECKPOINT_OPERATION = "checkpoint.operation";
	private static final String PROPERTY_CHECKPOINT_CREATE_MESSAGE = "checkpoint.create.message";
	private static final String PROPERTY_CHECKPOINT_RESTORE_CHECKPOINT = "checkpoint.restore.checkpoint";
	private static final String PROPERTY_CHECKPOINT_RESTORE_TRANSACTIONS = "checkpoint.restore.transactions";
	private static final String PROPERTY_CHECKPOINT_RESTORE_NAMING = "checkpoint.restore.naming";
	private static final String PROPERTY_CHECKPOINT_TXID = "checkpoint.txid";
	
	/**
	 * Keeping the property names in private constants means each dotted key is written once, and
	 * only these Option objects expose it.
	 */
	public static final Option<String> CHECKPOINT_OPERATION = Option.create(PROPERTY_CHECKPOINT_OPERATION, "");
	public static final Option<String> CHECKPOINT_CREATE_MESSAGE = Option.create(PROPERTY_CHECKPOINT_CREATE_MESSAGE, "");
	public static final Option<String> CHECKPOINT_RESTORE_CHECKPOINT = Option.create(PROPERTY_CHECKPOINT_RESTORE_CHECKPOINT, "");
	public static final Option<Boolean> CHECKPOINT_RESTORE_TRANSACTIONS = Option.create(PROPERTY_CHECKPOINT_RESTORE_TRANSACTIONS, false);
	public static final Option<Boolean> CHECKPOINT_RESTORE_NAMING = Option.create(PROPERTY_CHECKPOINT_RESTORE_NAMING, false);
	public static final Option<String> CHECKPOINT_TXID = Option.create(PROPERTY_CHECKPOINT_TXID, "");
}
