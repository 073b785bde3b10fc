package com.selrobex.drasator.entityresolution.http.shared;

/**
 * Constants shared by the client and the server side of the entity resolution protocol. The
 * payload keys are those of {@link com.selrobex.drasator.entityresolution.EntityResolutionConstants},
 * and the endpoint is its ENTITY_RESOLUTION.
 */
public interface EntityResolutionProtocolConstants {
}
