package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * A hash function (MD5, SHA1, SHA256...).
 */
public interface HashFunction extends Function {
}
