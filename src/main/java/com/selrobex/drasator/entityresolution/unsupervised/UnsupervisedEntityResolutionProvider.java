package com.selrobex.drasator.entityresolution.unsupervised;

import com.selrobex.drasator.entityresolution.EntityResolutionProvider;

/**
 * a {@link EntityResolutionProvider} for
 * unsupervised entity resolution
 */
public interface UnsupervisedEntityResolutionProvider extends EntityResolutionProvider {
}
