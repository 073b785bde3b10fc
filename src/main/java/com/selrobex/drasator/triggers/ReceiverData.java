/*
 * Holds the settings for one trigger receiver: a name, a secret and string attributes such as url.
 * Instances can be created only through Builder, whose build method is package-private. The built
 * object keeps the builder's own map, so attribute calls made on that builder after build also
 * show up in the built object.
 */
package com.selrobex.drasator.triggers;

import java.util.HashMap;
import java.util.Map;

public class ReceiverData {
    private final String mName;
    private final String mSecret;
    private final Map<String, String> mAttributes;

    private ReceiverData(Builder b) {
        mName = b.mName;
        mSecret = b.mSecret;
        mAttributes = b.mAttributes;
    }

    public String getName() {
        return mName;
    }

    public String getSecret() {
        return mSecret;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    /**
     * Returns null for a key that was never set.
     */
    public String attribute(String theKey) {
        return mAttributes.get(theKey);
    }

    /**
     * The type is fixed, so ReceiverFactoryImpl always takes its webhook branch for these objects.
     */
    public String getType() {
        return "webhook";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String mName;
        private String mSecret;

        private final Map<String, String> mAttributes = new HashMap<>();

        public Builder name(String theName) {
            mName = theName;
            return this;
        }

        public Builder secret(String theSecret) {
            mSecret = theSecret;
            return this;
        }

        public Builder attribute(String theKey, String theValue) {
            mAttributes.put(theKey, theValue);
            return this;
        }

        ReceiverData build() {
            return new ReceiverData(this);
        }
    }
}
