/*
 * Checked exception for entity resolution failures, with constructors that take a message, a
 * cause, or both and pass them unchanged to Exception.
 */
package com.selrobex.drasator.entityresolution;

public class EntityResolutionException extends Exception {

    public EntityResolutionException(final String message){
        super(message);
    }

    public EntityResolutionException(final Exception e){
        super(e);
    }

    public EntityResolutionException(final Throwable e){
        super(e);
    }

    public EntityResolutionException(final String message, final Throwable e){
        super(message,e);
    }

}
