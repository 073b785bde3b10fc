/*
 * Declares four query hints used to steer external-compute materialization: a compute data-source
 * name, inline compute properties, a partition column and cache-target details. Each one passes
 * its dotted name and a description to RegisteredHint.Abstract, and its create method wraps the
 * raw string value in a BaseHint under that name. TargetCacheDetails is a serializable bean
 * describing the database a cache is written to.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Base64;

public class VirtualGraphExternalComputeHints {
    public static final ExternalComputeName EXTERNAL_COMPUTE_NAME = new ExternalComputeName();
    public static final ExternalComputePartitionColumn EXTERNAL_COMPUTE_PARTITION_COLUMN = new ExternalComputePartitionColumn();
    public static final ExternalComputeCacheTargetDetails EXTERNAL_COMPUTE_CACHE_TARGET_DETAILS = new ExternalComputeCacheTargetDetails();
    public static final ExternalComputeProperties EXTERNAL_COMPUTE_PROPS = new ExternalComputeProperties();

    public final static class ExternalComputeName extends RegisteredHint.Abstract<String> {
        /**
         * The name of the hint
         */
        private static final String NAME = "external.compute.name";

        public ExternalComputeName() {
            super(NAME, "Use external compute for vg materialization");
        }

        /**
         * No parsing or validation happens here, so any string, including an empty one, becomes
         * the hint value.
         */
        @Override
        public Hint<String> create(String value) throws InvalidHintValue {
            return new BaseHint<String>(NAME, value);
        }
    }

    public final static class ExternalComputePartitionColumn extends RegisteredHint.Abstract<String> {
        /**
         * The name of the hint
         */
        private static final String NAME = "external.compute.partition.column";

        public ExternalComputePartitionColumn() {
            super(NAME, "Use partition columns for external vg materialization");
        }

        @Override
        public Hint<String> create(String value) throws InvalidHintValue {
            return new BaseHint<String>(NAME, value);
        }
    }

    public final static class ExternalComputeProperties extends RegisteredHint.Abstract<String> {
        /**
         * The name of the hint
         */
        private static final String NAME = "external.compute.props";

        public ExternalComputeProperties() {
            super(NAME, "Use external compute properties for vg materialization");
        }

        @Override
        public Hint<String> create(String value) throws InvalidHintValue {
            return new BaseHint<String>(NAME, value);
        }
    }

    public final static class ExternalComputeCacheTargetDetails extends RegisteredHint.Abstract<String> {
        /**
         * The name of the hint
         */
        private static final String NAME = "external.compute.cache.target";

        /**
         * Bean for the cache target: host, credentials, port, database and cache name. The getters
         * and setters are the only way to reach the password, which is held encoded.
         */
        public static class TargetCacheDetails implements Serializable {
            private String host;
            private String userName;
            private String password;
            /**
             * Used whenever no port has been set, or when setPort received -1.
             */
            private int port = 5820;
            private String targetDatabase;
            private String cacheTargetName;

            public String getHost() {
                return host;
            }

            public void setHost(String theHost) {
                this.host = theHost;
            }

            public String getUserName() {
                return userName;
            }

            public void setUserName(String theUserName) {
                this.userName = theUserName;
            }

            public String getPassword() {
                // Reverses setPassword: decodes the stored Base64 text and builds a String from
                // the bytes with the platform default charset.
                byte[] decodedPassword = Base64.getDecoder().decode(password);
                return new String(decodedPassword);
            }

            public void setPassword(String thePassword) {
                // Stores the Base64 text of the password's default-charset bytes, not the raw
                // string. For example, "ab" is stored as "YWI=".
                this.password = Base64.getEncoder().encodeToString(thePassword.getBytes());
            }

            public int getPort() {
                return port;
            }

            public void setPort(int thePort) {
                // -1 means "not given", so it leaves the current port (5820 unless set earlier)
                // unchanged.
                if (thePort != -1) {
                    this.port = thePort;
                }
            }

            public String getTargetDatabase() {
                return targetDatabase;
            }

            public void setTargetDatabase(String theTargetDatabase) {
                this.targetDatabase = theTargetDatabase;
            }

            public String getCacheTargetName() {
                return cacheTargetName;
            }

            public void setCacheTargetName(String theCacheTargetName) {
                this.cacheTargetName = theCacheTargetName;
            }

            @JsonIgnore
            public String getHostUrl() {
                return String.format("http://%s:%s", host, port);
            }
        }

        public ExternalComputeCacheTargetDetails() {
            super(NAME, "Cache target details for VG cache creation process using external compute");
        }

        @Override
        public Hint<String> create(String value) throws InvalidHintValue {
            return new BaseHint<String>(NAME, value);
        }
    }
}
