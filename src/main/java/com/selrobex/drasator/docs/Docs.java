package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * <p>Conversions between document names and document IRIs</p>
 */
public final class Docs {

    /**
     * Builds prefix, kb, ':' and the URL-encoded name. For example, kb "db" with name "a b.pdf"
     * gives "tag:drasator:api:docs:db:a+b.pdf".
     */
    public static String docIriString(String theKb, String theDocName) {
        try {
            return String.format("%s%s:%s",
                    "tag:drasator:api:docs:",
                    theKb,
                    URLEncoder.encode(theDocName, StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this cannot be reached.
            throw new AssertionError(e);
        }
    }

    public static String docName(String theKb, IRI theDocIRI) {
        String aKBPath = "tag:drasator:api:docs:" + theKb;
        try {
            // The +1 skips the ':' after kb. The IRI must begin with this exact prefix and kb, and
            // decoding turns '+' back into a space.
            String aDocName = theDocIRI.toString().substring(aKBPath.length() + 1);
            return URLDecoder.decode(aDocName, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
