/*
 * Holds IRI constants for PDF document properties, all built from the namespace string plus a
 * property name, and the Photoshop namespace string.
 */
package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public final class Adobe {

    public static final class PDF {

        private static final PDF INSTANCE = new PDF();

        /**
         * Namespace prefix that each IRI below repeats in full followed by its property name.
         */
        public static final String NS = "http://ns.adobe.com/pdf/1.3/";

        /**
         * Created once at class load through Values.iri, so every use shares the same IRI object.
         */
        public static final IRI PDFVersion = Values.iri("http://ns.adobe.com/pdf/1.3/PDFVersion");

        public static final IRI encrypted = Values.iri("http://ns.adobe.com/pdf/1.3/encrypted");

        public static final IRI charsPerPage = Values.iri("http://ns.adobe.com/pdf/1.3/charsPerPage");

        public static final IRI unmappedUnicodeCharsPerPage = Values.iri("http://ns.adobe.com/pdf/1.3/unmappedUnicodeCharsPerPage");

        public static final IRI hasXFA = Values.iri("http://ns.adobe.com/pdf/1.3/hasXFA");

        public static final IRI hasMarkedContent = Values.iri("http://ns.adobe.com/pdf/1.3/hasMarkedContent");

        public static final IRI hasXMP = Values.iri("http://ns.adobe.com/pdf/1.3/hasXMP");

        public static final IRI totalUnmappedUnicodeChars = Values.iri("http://ns.adobe.com/pdf/1.3/totalUnmappedUnicodeChars");

        public static final IRI hasCollection = Values.iri("http://ns.adobe.com/pdf/1.3/hasCollection");

        public static final IRI num3DAnnotations = Values.iri("http://ns.adobe.com/pdf/1.3/num3DAnnotations");

        public static final IRI containsNonEmbeddedFont = Values.iri("http://ns.adobe.com/pdf/1.3/containsNonEmbeddedFont");

        public static final IRI producer = Values.iri("http://ns.adobe.com/pdf/1.3/producer");

        public static final IRI overallPercentageUnmappedUnicodeChars = Values.iri("http://ns.adobe.com/pdf/1.3/overallPercentageUnmappedUnicodeChars");

        public static final IRI containsDamagedFont = Values.iri("http://ns.adobe.com/pdf/1.3/containsDamagedFont");

    }

    public static final class Photoshop {

        /**
         * Only the namespace string is defined for Photoshop; no property IRIs are built from it.
         */
        public static final String NS = "http://ns.adobe.com/photoshop/1.0/";

    }

}
