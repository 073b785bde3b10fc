/*
 * Chooses the receiver implementation from the settings' type string. Webhook settings become a
 * WebHookReceiver that also receives the injected service password file. Email and every other
 * type are rejected with IllegalArgumentException, so callers get either a receiver or an
 * exception.
 */
package com.selrobex.drasator.triggers;

import com.selrobex.drasator.security.PasswordFile;

import javax.annotation.Nonnull;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

@Singleton
class ReceiverFactoryImpl implements ReceiverFactory {
    private final PasswordFile mPasswordFile;

    @Inject
    public ReceiverFactoryImpl(@Named("service.pwdfile") PasswordFile thePwdFile) {
        mPasswordFile = thePwdFile;
    }

    @Override
    @Nonnull
    public TriggerReceiver create(ReceiverData data) {
        String type = data.getType();

        if (ReceiverType.WEBHOOK.getType().equals(type)) {
            return new WebHookReceiver(data, mPasswordFile);
        }

        // Email is a recognised type, but it is rejected with its own message, not the
        // unknown-type one.
        if (ReceiverType.EMAIL.getType().equals(type)) {
            throw new IllegalArgumentException("Email receiver is not supported yet");
        }

        throw new IllegalArgumentException("Unknown receiver type: " + type);
    }
}
