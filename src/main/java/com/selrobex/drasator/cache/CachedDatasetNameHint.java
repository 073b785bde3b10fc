/*
 * Registered query hint named "cached.dataset.name" carrying a string value. create wraps any
 * given value in a BaseHint under that name, and createNone builds the same hint with the value
 * "none".
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.RegisteredHint;

/**
 * <p>
 *     Specifies which named cache should be targeted for a query.
 * </p>
 */
public final class CachedDatasetNameHint extends RegisteredHint.Abstract<String> {

    public static final String NAME = "cached.dataset.name";

    public static final String NONE = "none";

    public CachedDatasetNameHint() {
        super(NAME, "Specifies name of the cached dataset to use");
    }

    @Override
    public Hint<String> create(final String val) {
        return new BaseHint<String>(name(), val);
    }

    /**
     * Package-private; gives the NONE value the same hint name as create.
     */
    Hint<String> createNone() {
        return new BaseHint<>(name(), NONE);
    }
}
