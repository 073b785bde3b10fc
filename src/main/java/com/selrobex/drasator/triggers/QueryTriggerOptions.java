/*
 * Holds the query.trigger.enabled option, which is true unless configured otherwise.
 */
package com.selrobex.drasator.triggers;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.DrasatorConfiguration;

public class QueryTriggerOptions {
    public static final Option<Boolean> ENABLED = DrasatorConfiguration.createOption("query.trigger.enabled", Boolean.TRUE);

}
