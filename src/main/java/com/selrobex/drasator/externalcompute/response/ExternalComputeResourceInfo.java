/*
 * Empty marker type implemented by the job and run info holders.
 */
package com.selrobex.drasator.externalcompute.response;

public interface ExternalComputeResourceInfo {
}
