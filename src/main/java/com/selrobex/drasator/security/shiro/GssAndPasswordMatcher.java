/*
 * Chooses the credentials check by token type. Username/password tokens go to the bcrypt matcher,
 * Kerberos tokens pass without any comparison, and any other token type is refused with a warning.
 */
package com.selrobex.drasator.security.shiro;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.drasator.security.krb5.Krb5AuthenticationToken;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the BCryptCredentialsMatcher for username tokens, or skips
 * credentials for GSS.
 */
public class GssAndPasswordMatcher implements CredentialsMatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(GssAndPasswordMatcher.class);

    private final BCryptCredentialsMatcher mBCryptMatcher;
    /**
     * Constructor
     */
    public GssAndPasswordMatcher(MetricRegistry theMetricRegistry) {
        // The bcrypt matcher and its match cache live as long as this matcher does.
        mBCryptMatcher = new BCryptCredentialsMatcher(theMetricRegistry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doCredentialsMatch(final AuthenticationToken token, final AuthenticationInfo info) {
        LOGGER.debug("Comparing creds {} {}", token.getPrincipal(), info.getPrincipals());
        // UsernamePasswordToken is tested first, so a token that is both kinds goes through
        // bcrypt.
        if (token instanceof UsernamePasswordToken) {
            return mBCryptMatcher.doCredentialsMatch(token, info);
        }
        else if (token instanceof Krb5AuthenticationToken) {
            return true;
        }
        else {
            // Unknown token types fail rather than pass.
            LOGGER.warn("The token {} is not a known class", token.getClass().getName());
            return false;
        }
    }


}
