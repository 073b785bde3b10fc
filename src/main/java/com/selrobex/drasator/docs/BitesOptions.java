package com.selrobex.drasator.docs;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

import java.io.File;

/**
 * <p>Options for controlling document storage and extraction</p>
 */
public class BitesOptions implements MetaPropertyProvider {

    /**
     * Key for DOCS_PATH. The default "docs" is relative to the database directory, while S3 needs
     * an absolute path starting with the bucket.
     */
    private static final String PROPERTY_DOCS_PATH = "docs.path";

    /**
     * Key for DOCS_S3_PROTOCOL. The default is HTTPS; HTTP turns off TLS.
     */
    private static final String PROPERTY_DOCS_S3_PROTOCOL = "docs.s3.protocol";

    private static final String PROPERTY_DOCS_FILESYSTEM_URI = "docs.filesystem.uri";

    /**
     * Comma-separated extractor names used when a request names none; the default is "tika".
     */
    private static final String PROPERTY_DOCS_DEFAULT_RDF_EXTRACTORS = "docs.default.rdf.extractors";

    /**
     * Same form as the RDF list, but for text extraction; the default is also "tika".
     */
    private static final String PROPERTY_DOCS_DEFAULT_TEXT_EXTRACTORS = "docs.default.text.extractors";

    /**
     * Shared by NLP_MODELS and DOCS_OPENNLP_MODELS_PATH, so both read one setting. Only the config
     * property is writable while online.
     */
    private static final String PROPERTY_DOCS_NLP_MODELS = "docs.opennlp.models.path";

    /**
     * Typed as File with a null default, whereas the config property defaults to an empty string.
     */
    public static final Option<File> NLP_MODELS = Option.create(PROPERTY_DOCS_NLP_MODELS, (File) null);

    /**
     * The filesystem URI indicating which provider to use for document storage, e.g. local storage (file:///),
     * Amazon S3 (s3:///) or no document storage (none).
     */
    public static final ConfigProperty<String> DOCS_FILESYSTEM_URI =
            MetaProperty.config(PROPERTY_DOCS_FILESYSTEM_URI, "file:///")
                    .database()
                    .readable()
                    .writable()
                    .creatable()
                    .category("BITES")
                    .label("Filesystem URI")
                    .description("A URI indicating which FileSystem provider to use for document storage. In addition to local storage (file:///), documents can be stored on Amazon S3 (s3:///) or document storage can be disabled altogether (none)")
                    .build();

    /**
     * When storing documents on S3 via {@link #DOCS_FILESYSTEM_URI}, the protocol to use to transmit document files.
     * <ul>
     * <li>HTTPS (default)</li>
     * <li>HTTP</li>
     * </ul>
     */
    public static final ConfigProperty<String> DOCS_S3_PROTOCOL =
        MetaProperty.config(PROPERTY_DOCS_S3_PROTOCOL, "HTTPS")
            .database()
            .readable()
            .writable()
            .creatable()
            .category("BITES")
            .label("S3 Protocol")
            .description("Protocol used when storing unstructured text documents on S3 (and compatible) stores. Can be set to HTTP to disable TLS/SSL")
            .build();

    /**
     * The path under which to store documents. A relative path will use the database directory. Absolute paths specify the path
     * on the FileSystem or as the path for a given bucket on S3 (if using S3, the first element of the path *must* be the bucket name)
     */
    public static final ConfigProperty<String> DOCS_PATH =
        MetaProperty.config(PROPERTY_DOCS_PATH, "docs")
            .database()
            .readable()
            .writable()
            .creatable()
            .category("BITES")
            .label("Path")
            .description("The path under which documents will be stored. A relative path is relative " +
                         "to the database directory. S3 storage should specify an absolute path with the bucket name " +
                         "as the first part of the path")
            .build();

    /**
     * The names of the RDF extractors to run when adding a new document when the extractor configuration option is not
     * given. These should be a comma-separated list of registered extractor names
     */
    public static final ConfigProperty<String> DOCS_DEFAULT_RDF_EXTRACTORS =
        MetaProperty.config(PROPERTY_DOCS_DEFAULT_RDF_EXTRACTORS, "tika")
            .database()
            .readable()
            .writable()
            .creatable()
            .category("BITES")
            .label("RDF Extractors")
            .description("Comma-separated list of names of RDF extractors to use when processing documents when no RDF extractor names are given. Built-in extractors include tika, text, entities, linked and dictionary. See the docs for instructions to create your own.")
            .build();

    /**
     * The names of the text extractors to run when getting the text of a document when the extractor configuration option is not
     * given. These should be a comma-separated list of registered extractor names
     */
    public static final ConfigProperty<String> DOCS_DEFAULT_TEXT_EXTRACTORS =
        MetaProperty.config(PROPERTY_DOCS_DEFAULT_TEXT_EXTRACTORS, "tika")
            .database()
            .readable()
            .writable()
            .creatable()
            .category("BITES")
            .label("Text Extractors")
            .description("Comma-separated list of names of text extractors to use when processing documents when no text extractor names are given. See the docs to create your own.")
            .build();

    /**
     * The directory where the OpenNLP models are located.
     */
    public static final ConfigProperty<String> DOCS_OPENNLP_MODELS_PATH =
        MetaProperty.config(PROPERTY_DOCS_NLP_MODELS, "")
            .database()
            .readable()
            .writable()
            .creatable()
            .writableWhileOnline()
            .category("BITES")
            .label("OpenNLP Models Path")
            .description("The directory where OpenNLP models are located")
            .build();

}
