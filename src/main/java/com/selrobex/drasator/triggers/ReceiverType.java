/*
 * Two receiver kinds, each holding the lowercase string returned by getType.
 */
package com.selrobex.drasator.triggers;

enum ReceiverType {
    WEBHOOK("webhook"),
    EMAIL("email");

    private final String mType;

    ReceiverType(String theType) {
        mType = theType;
    }

    public String getType() {
        return mType;
    }
}
