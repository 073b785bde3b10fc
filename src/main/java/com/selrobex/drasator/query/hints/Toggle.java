/*
 * Holds just the two constants ON and OFF, for hints whose value is a switch.
 */
package com.selrobex.drasator.query.hints;

/**
 * The value of a hint that turns something on or off.
 */
public enum Toggle {
	ON,
	OFF
}
