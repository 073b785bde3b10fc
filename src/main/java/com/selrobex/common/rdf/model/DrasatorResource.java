/*
 * Abstract, empty serializable base; it fixes only its own serial version id.
 */
package com.selrobex.common.rdf.model;

import java.io.Serializable;

/**
 * Base of the resources of the older model.
 */
@Deprecated
public abstract class DrasatorResource implements Serializable {

	private static final long serialVersionUID = 1L;
}
