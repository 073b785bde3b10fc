package com.selrobex.common.base;

/**
 * Marks the enums that name the kinds of a {@link Change}.
 */
public interface ChangeType {
}
