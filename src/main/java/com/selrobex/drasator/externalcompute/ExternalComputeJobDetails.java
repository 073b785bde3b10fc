/*
 * Declares no methods, so it only serves as a common type.
 */
package com.selrobex.drasator.externalcompute;

public interface ExternalComputeJobDetails {



}
