/*
 * Property keys for where the external compute jar and mappings are uploaded, the jar path, the
 * connector file name, and the Drasator host URL and login.
 */
package com.selrobex.drasator.externalcompute;

/**
 * Interface fields are implicitly public static final, so implementers share these keys as
 * constants.
 */
public interface ExternalComputeResourceProperties {

    /**
     * path where extracted drasator jar needs to be uploaded
     */
    public final String EC_JAR_UPLOAD_PATH = "drasator.external.jar.upload.path";

    public final String EC_MAPPING_UPLOAD_PATH = "drasator.external.mapping.upload.path";

    public final String EC_JAR_PATH = "drasator.external.jar.path";

    public final String DRASATOR_HOST_URL = "drasator.host.url";

    public final String DRASATOR_USER_NAME = "drasator.user.name";

    public final String DRASATOR_USER_PASSWORD = "drasator.user.password";

    public final String EC_SPARK_CONNECTOR_JAR_FILE = "drasator.spark.connector.file.name";
}
