/*
 * Adds to a service description one blank node for each supported database platform. Each node
 * carries the platform's enum name and its label, plus whichever of four optional settings are
 * non-null. Every statement goes to the caller's handler as soon as it is built, and nothing is
 * kept between calls.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.protocols.http.server.ServiceDescription;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.function.Consumer;

public class VgPlatformsServiceDescription extends ServiceDescription {

    /**
     * All seven properties share the SPARQL service-description namespace and differ only in local
     * name. A client reading the description must query these exact IRIs.
     */
    public static final IRI SUPPORTS_VG_PLATFORM = Values.iri("http://www.w3.org/ns/sparql-service-description#", "supportsVgPlatform");
    public static final IRI VG_PLATFORM_NAME = Values.iri("http://www.w3.org/ns/sparql-service-description#", "vgPlatformName");
    public static final IRI VG_PLATFORM_LABEL = Values.iri("http://www.w3.org/ns/sparql-service-description#", "vgPlatformLabel");

    public static final IRI VG_DEFAULT_DRIVER_CLASS_NAME = Values.iri("http://www.w3.org/ns/sparql-service-description#", "vgDefaultDriverClassName");
    public static final IRI VG_JDBC_URL_EXAMPLE = Values.iri("http://www.w3.org/ns/sparql-service-description#", "vgJdbcUrlExample");
    public static final IRI VG_VENDOR_CLIENT_DOWNLOAD_URL = Values.iri("http://www.w3.org/ns/sparql-service-description#", "vgVendorClientDownloadUrl");
    public static final IRI VG_VENDOR_CLIENT_DOCUMENTATION_URL = Values.iri("http://www.w3.org/ns/sparql-service-description#", "vgVendorClientDocumentationUrl");


    @Override
    public void generateDescription(final Resource service, final Consumer<Statement> handler) {
        DatabasePlatform.getSupportedPlatforms().forEach((db) -> {
            // A fresh blank node per platform keeps one platform's properties from mixing with
            // another's. The link from the service is emitted first, then name and label, which
            // are written for every platform.
            BNode aSupportedVgBnode = Values.bnode();

            handler.accept(Values.statement(service, SUPPORTS_VG_PLATFORM, aSupportedVgBnode));
            handler.accept(Values.statement(aSupportedVgBnode, VG_PLATFORM_NAME, Values.literal(db.name())));
            handler.accept(Values.statement(aSupportedVgBnode, VG_PLATFORM_LABEL, Values.literal(db.mLabel)));

            // Null settings are skipped rather than written as empty literals. For example, a
            // platform with only a name and a label yields exactly three statements. One with all
            // four optional settings yields seven.
            if (db.mDefaultDriverClassName != null) {
                handler.accept(Values.statement(aSupportedVgBnode, VG_DEFAULT_DRIVER_CLASS_NAME, Values.literal(db.mDefaultDriverClassName)));
            }

            if (db.mJdbcUrlExample != null) {
                handler.accept(Values.statement(aSupportedVgBnode, VG_JDBC_URL_EXAMPLE, Values.literal(db.mJdbcUrlExample)));
            }

            if (db.mVendorClientDownloadUrl != null) {
                handler.accept(Values.statement(aSupportedVgBnode, VG_VENDOR_CLIENT_DOWNLOAD_URL, Values.literal(db.mVendorClientDownloadUrl)));
            }

            if (db.mVendorClientDocumentationUrl != null) {
                handler.accept(Values.statement(aSupportedVgBnode, VG_VENDOR_CLIENT_DOCUMENTATION_URL, Values.literal(db.mVendorClientDocumentationUrl)));
            }
        });
    }
}
