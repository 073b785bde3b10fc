package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.server.DrasatorConnectionException;

import java.net.ConnectException;

import javax.annotation.Nonnull;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
import org.apache.http.protocol.HttpContext;

/**
 * <p>
 * Abstraction for a Drasator HTTP client.
 * </p>
 */
public interface Client extends AutoCloseable {

    /**
     * Close this client and free its resources.
     */
    @Override
    void close();

    /**
     * Connect using the specified credentials and return any options returned with a successful
     * authentication from the server.
     *
     * @return the options from the server
     * @throws DrasatorException if the client couldn't connect
     */
    Options connect(Credentials theCredentials) throws DrasatorException;

    /**
     * Connect using the specified username and password and return any options returned with a
     * successful authentication from the server.
     *
     * @return the options from the server
     * @throws DrasatorException if the client couldn't connect
     */
    Options connect(String theUsername, char[] thePassword) throws DrasatorException;

    /**
     * Returns the {@link HttpContext} for this client.
     *
     * @return the http context
     */
    HttpContext context();

    /**
     * Returns the URL for this connected client
     *
     * @return the url
     */
    String url(String thePath);

    /**
     * Execute the HTTP request using this client's {@link HttpContext}, see {@link #context()}.
     * The {@link Client} retains no ownership of the returned {@link HttpResponse}; It should be
     * {@link ApacheHttp.HttpResponses#close closed} by the caller when it is no longer being used.
     *
     * @see ApacheHttp.HttpResponses#close(HttpResponse)
     */
    HttpResponse execute(HttpRequest theRequest);

    /**
     * If the exception has a cause that is a {@link DrasatorException}, it will return that cause. If it is a
     * {@link ConnectException}, it will return {@link DrasatorConnectionException} with the cause
     * of the {@link ConnectException}. If it is none of these, it will wrap the cause in
     * {@link DrasatorException}.
     *
     * @return the identified {@link DrasatorException}.
     */
    @Nonnull
    static DrasatorException toDrasatorException(Exception theException) {
        // A null message means the wrapped exception has no message of its own.
        return toDrasatorException(null, theException);
    }

    /**
     * If the exception has a cause that is a {@link DrasatorException}, it will return that cause. If it is a
     * {@link ConnectException}, it will return {@link DrasatorConnectionException} with the cause
     * of the {@link ConnectException}. If it is none of these, it will wrap the cause in
     * {@link DrasatorException} with the specified message.
     *
     * @return the identified {@link DrasatorException}.
     */
    @Nonnull
    static DrasatorException toDrasatorException(final String theMsg, final Exception theException) {
        // Walks the cause chain. The first DrasatorException found wins, whether it is theException
        // itself or a cause, unless a connection failure appears as a cause first. Only causes are
        // checked for connection failures, so a ConnectException passed in directly is wrapped as
        // a plain DrasatorException.
        Throwable e = theException;
        while (e != null && !(e instanceof DrasatorException)) {
            if (e.getCause() instanceof DrasatorException) {
                return (DrasatorException) e.getCause();
            }
            else if (e.getCause() instanceof ConnectException || (e.getCause() != null && e.getCause()
                                                                                           .getClass()
                                                                                           .getSimpleName()
                                                                                           .contains("HttpHostConnectException"))) {

                return theMsg != null ? new DrasatorConnectionException(theMsg, e.getCause()) : new DrasatorConnectionException(e.getCause());
            }
            e = e.getCause();
        }

        // e is non-null here only when the loop stopped on a DrasatorException.
        if (e != null) {
            return (DrasatorException) e;
        }
        else {
            // No DrasatorException or connection failure was found, so the original exception is
            // wrapped, with the message if one was given.
            return theMsg != null ? new DrasatorException(theMsg, theException) : new DrasatorException(theException);
        }
    }

}
