/*
 * Describes a statement source that duplicates one context's statements into another.
 */
package com.selrobex.common.rdf;

import com.drasator.stark.Resource;

/**
 * A {@link StatementSource} whose statements in one context are also given in another one.
 */
public interface ContextCopyStatementSource extends StatementSource {

    /**
     * Returns the context whose statements are copied.
     */
    Resource getSourceContext();

    /**
     * Returns the context the statements are copied to.
     */
    default Resource getTargetContext() {
        // By default the target is the source's own context from getContext.
        return getContext();
    }
}
