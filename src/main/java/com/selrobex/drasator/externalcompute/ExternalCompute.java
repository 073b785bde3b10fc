package com.selrobex.drasator.externalcompute;

/**
 * Interface defines contract to get the {@link ExternalComputeProvider} instance
 */
public interface ExternalCompute {

	/**
	 * returns {@link ExternalComputeProvider} instance for the given type
	 * @param externalComputeProviderType
	 * @return {@link ExternalComputeProvider} instance
	 */
	public ExternalComputeProvider getExternalComputeProvider(ExternalComputeProviderType externalComputeProviderType)
			throws ExternalComputeException;

}
