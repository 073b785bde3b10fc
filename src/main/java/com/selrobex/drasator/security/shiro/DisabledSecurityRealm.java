/*
 * Shiro realm for running with security off. Any token authenticates, because its own credentials
 * are echoed back and the allow-all matcher accepts them, and every principal is given the
 * superuser object permission.
 */
package com.selrobex.drasator.security.shiro;

import com.selrobex.drasator.security.ShiroUtils;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public final class DisabledSecurityRealm extends AuthorizingRealm {

    public DisabledSecurityRealm() {
        // The allow-all matcher accepts any credentials, so authentication depends only on this
        // realm returning info.
        super(new AllowAllCredentialsMatcher());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
        SimpleAuthorizationInfo aInfo = new SimpleAuthorizationInfo();
        // No roles are set. The single superuser permission is what grants access wherever a
        // permission is checked.
        aInfo.addObjectPermission(ShiroUtils.SU);
        return aInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {
        // Returns the token's own principal and credentials under realm name "drasator", so the
        // allow-all matcher always sees them as given.
        return new SimpleAuthenticationInfo(token.getPrincipal(), token.getCredentials(), "drasator");
    }
}
