/*
 * Hands out names not returned before, using one set shared by strings, IRIs and resources, so
 * each result differs from all earlier ones.
 */
package com.selrobex.drasator.virtual.vega;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.HashSet;
import java.util.Set;

import org.apache.calcite.sql.validate.SqlValidatorUtil;

public class Uniquifier {

    /**
     * Names already issued; Calcite's uniquify adds each result here.
     */
    private final Set<String> used = new HashSet<>();

    public String uniquify(String s) {
        return SqlValidatorUtil.uniquify(s, used, RelUtil.SUGGESTER);
    }

    public IRI uniquify(IRI iri) {
        return Values.iri(SqlValidatorUtil.uniquify(iri.toString(), used, RelUtil.SUGGESTER));
    }

    public Resource uniquify(Resource resource) {
        return Values.resource(SqlValidatorUtil.uniquify(resource.toString(), used, RelUtil.SUGGESTER));
    }
}
