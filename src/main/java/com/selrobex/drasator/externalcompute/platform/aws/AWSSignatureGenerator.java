/*
 * Builds AWS Signature Version 4 (HMAC-SHA256) headers for requests to the emr-serverless service.
 * getHTTPMessageHeaders takes one UTC timestamp and hashes the payload. It then assembles the
 * canonical headers, canonical request and string to sign, and derives a signing key by chained
 * HMACs. It returns the Authorization header with the five signed header values. The helpers
 * produce uppercase hex, which is lowercased wherever it enters the signature.
 */
package com.selrobex.drasator.externalcompute.platform.aws;

import com.selrobex.common.base.Strings2;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AWSSignatureGenerator {

    private static final String AUTHORIZATION = "Authorization";
    private static final String AWS4_HMAC_SIGNATURE = "AWS4-HMAC-SHA256";
    private static final String DATE = "X-Amz-Date";
    private static final String SESSION_TOKEN = "X-Amz-Security-Token";
    private static final String CONTENT_TYPE = "Content-type";
    private static final String USER_AGENT = "User-Agent";
    private static final String SERVICE = "emr-serverless";
    private static final String AWS4_REQUEST = "aws4_request";
    private static final String HOST = "Host";
    private static final String AMZ_CONTENT_SHA256 = "X-Amz-Content-Sha256";
    public static final String RESOURCE_DOES_NOT_EXISTS = "RESOURCE_DOES_NOT_EXIST";

    /**
     * Get the AWS4-HMAC headers that will be modified and used by the HTTP message for sending to EMR Serverless
     * @param method The endpoint method
     * @param url The given URL
     * @param region The AWS Region
     * @param accessKey The AWS Access Key
     * @param secretKey The AWS Secret Key
     * @param sessionToken The AWS Session Token
     * @param payload The HTTP message body
     * @return Will return a Map with the required HTTP headers including the Authorization header.
     */
    public static Map<String, String> getHTTPMessageHeaders(String method, URL url, String region, String accessKey,
                                                            String secretKey, String sessionToken, String payload)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {

        // One instant feeds both amzDate and dateStamp, so the timestamp header and the scope date
        // cannot disagree across midnight UTC.
        ZonedDateTime zdt = ZonedDateTime.now(ZoneOffset.UTC);
        DateTimeFormatter dtf1 = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
        String amzDate = zdt.format(dtf1);
        DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyyMMdd");
        String dateStamp = zdt.format(dtf2);
        // Lowercase names in alphabetical order, separated by semicolons, as SigV4 requires; it
        // must name exactly the headers in canonicalHeaders and in the returned map, or the server
        // computes a different signature.
        String signedHeaders = "content-type;host;x-amz-content-sha256;x-amz-date;x-amz-security-token";

        String host = url.getHost();
        // Each line is name:value plus a newline, in the same order as signedHeaders; the payload
        // hash and token here must equal the values later put in headerMap.
        String canonicalHeaders = new StringBuilder()
                .append("content-type:")
                .append("application/x-amz-json-1.1")
                .append("\n")
                .append("host:")
                .append(host)
                .append("\n")
                .append("x-amz-content-sha256:")
                .append(getSHA256(payload).toLowerCase())
                .append("\n")
                .append("x-amz-date:")
                .append(amzDate)
                .append("\n")
                .append("x-amz-security-token:")
                .append(sessionToken)
                .append("\n")
                .toString();

        // Has the form dateStamp/region/emr-serverless/aws4_request; with region us-east-1 it ends
        // in /us-east-1/emr-serverless/aws4_request.
        String credentialScope = new StringBuilder()
                .append(dateStamp)
                .append("/").append(region)
                .append("/").append(SERVICE)
                .append("/").append(AWS4_REQUEST)
                .toString();

        // Lines are method, URL path, an empty query string, the canonical headers (their trailing
        // newline plus this one leaves a blank line), the signed header list and the payload hash.
        String canonicalRequest = new StringBuilder()
                .append(method).append("\n")
                .append(url.getPath()).append("\n")
                .append("\n")
                .append(canonicalHeaders).append("\n")
                .append(signedHeaders).append("\n")
                .append(getSHA256(payload).toLowerCase())
                .toString();

        String hashedCanonicalRequest = getSHA256(canonicalRequest);

        String stringToSign = new StringBuilder()
                .append(AWS4_HMAC_SIGNATURE).append("\n")
                .append(amzDate).append("\n")
                .append(credentialScope).append("\n")
                .append(hashedCanonicalRequest.toLowerCase())
                .toString();

        // The signing key comes from HMAC chaining: "AWS4" plus the secret keys the date, and each
        // result keys the next of region, service and aws4_request.
        byte[] kSecret = ("AWS4" + secretKey).getBytes("UTF8");
        byte[] kDate = hmacSHA256(dateStamp, kSecret);
        byte[] kRegion = hmacSHA256(region, kDate);
        byte[] kService = hmacSHA256(SERVICE, kRegion);
        byte[] kSigning = hmacSHA256(AWS4_REQUEST, kService);

        // The 32-byte HMAC becomes 64 lowercase hex characters.
        String signature = bytesToHex(hmacSHA256(stringToSign, kSigning)).toLowerCase();

        String authorizationHeader = new StringBuilder()
                .append(AWS4_HMAC_SIGNATURE).append(" ")
                .append("Credential=").append(accessKey).append("/").append(credentialScope)
                .append(", SignedHeaders=").append(signedHeaders)
                .append(", Signature=").append(signature)
                .toString();

        // The keys use mixed-case header names; HTTP compares header names case-insensitively, so
        // they still match the lowercase names that were signed.
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(AUTHORIZATION, authorizationHeader);
        headerMap.put(CONTENT_TYPE, "application/x-amz-json-1.1");
        headerMap.put(HOST, host);
        headerMap.put(AMZ_CONTENT_SHA256, getSHA256(payload).toLowerCase());
        headerMap.put(DATE, amzDate);
        headerMap.put(SESSION_TOKEN, sessionToken);

        return headerMap;
    }

    /**
     * Builds key=urlEncodedValue pairs, sorts them as whole strings and joins them with &; {b=2,
     * a=1} gives a=1&b=2. Keys are not encoded.
     */
    private static String getCanonicalQueryString(Map<String, String> params) {
        List<String> queryList = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            queryList.add(entry.getKey() + "=" + Strings2.urlEncode(entry.getValue()));
        }
        Collections.sort(queryList);
        return String.join("&", queryList);
    }

    /**
     * Creates a new Mac per call, keyed with the given bytes, over the UTF-8 bytes of data; it
     * returns the raw 32-byte MAC.
     */
    private static byte[] hmacSHA256(String data, byte[] key) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        String algorithm="HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        SecretKeySpec spec = new SecretKeySpec(key, algorithm);
        mac.init(spec);
        return mac.doFinal(data.getBytes("UTF8"));
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 uppercase hex characters, hence the toLowerCase
     * at each use.
     */
    private static String getSHA256(String data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(data.getBytes("UTF-8"));
        return bytesToHex(hash);
    }

    /**
     * Each byte becomes two uppercase hex digits; -1 formats as FF, because Formatter treats a
     * negative Byte as unsigned for %X.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) result.append(String.format("%02X", b));
        return result.toString();
    }
}
