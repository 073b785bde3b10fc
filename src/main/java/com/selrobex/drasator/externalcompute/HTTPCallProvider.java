/*
 * Sends single HTTP requests to the external compute cluster with Apache HttpClient, opening and
 * closing a new client for each call. The passcode overloads of postCall and getCall build a
 * header map with a Bearer token, JSON Accept and Content-type headers and a user agent, then
 * delegate to the header-map overloads. Each method returns the response body as a string on
 * status 200 and otherwise throws ExternalComputeException built from the body. getCall also turns
 * a RESOURCE_DOES_NOT_EXIST error code into a fixed return value.
 */
package com.selrobex.drasator.externalcompute;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for making plain http calls to the external compute cluster.
 */
public class HTTPCallProvider {

    public static final String AUTHORIZATION = "Authorization";
    public static final String BEARER = "Bearer";
    private static final String ACCEPT = "Accept";
    public static final String USER_AGENT = "User-Agent";
    private static final String CONTENT_TYPE = "Content-type";
    /**
     * Compared with the error_code field of GET responses and returned as the result when it
     * matches, so callers test a getCall result against this constant.
     */
    public static final String RESOURCE_DOES_NOT_EXISTS = "RESOURCE_DOES_NOT_EXIST";
    /**
     * JSON field that getCall reads from response bodies.
     */
    private static final String ERROR_CODE = "error_code";

    /**
     * Builds a new map on each call, so callers may change it without affecting other requests;
     * with passcode abc the Authorization value is "Bearer abc".
     */
    private Map<String, String> getHttpMessageHeaders(final String passcode) {

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(AUTHORIZATION, String.format("%s %s", BEARER, passcode));
        headerMap.put(HTTPCallProvider.ACCEPT, "application/json");
        headerMap.put(HTTPCallProvider.CONTENT_TYPE, "application/json");
        headerMap.put(HTTPCallProvider.USER_AGENT, "Drasator/11.1.0");
        return headerMap;
    }

    /**
     *
     * @param url
     * @param passcode
     * @param filePartName
     * @param filePath
     * @param textParts
     * @return
     * @throws ExternalComputeException
     */
    public String postMultiPartFormDataFile(final String url,
                                            final String passcode,
                                            final String filePartName,
                                            final String filePath,
                                            final Map<String, String> textParts) throws ExternalComputeException {

        // try-with-resources closes the client after the response, even when an exception is
        // thrown.
        try(CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            File fileToUse = new File(filePath);
            FileBody data = new FileBody(fileToUse);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Text parts go in first, in the map's iteration order, followed by the file part
            // under filePartName.
            textParts.forEach((k,v) -> {
                builder.addPart(k, new StringBody(v, ContentType.TEXT_PLAIN));
            });

            // adding file
            builder.addPart(filePartName, data);

            // adding headers
            httpPost.setHeader(HTTPCallProvider.AUTHORIZATION, String.format("%s %s", BEARER, passcode));
            httpPost.setHeader(HTTPCallProvider.USER_AGENT, "Drasator/11.1.0");

            // No Content-type header is set on this request, so the multipart entity supplies its
            // own content type with the boundary; a JSON Content-type header would take its place.
            HttpEntity aHttpEntity = builder.build();

            httpPost.setEntity(aHttpEntity);

            try(CloseableHttpResponse response = client.execute(httpPost)) {
                HttpEntity entity = response.getEntity();
                String bodyAsString = EntityUtils.toString(entity);

                // Only 200 counts as success; any other code, including other 2xx codes, raises an
                // exception whose message is the response body.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return bodyAsString;
                }
                throw new ExternalComputeException(bodyAsString);
            }

        } catch (IOException e) {
            // Network and file read failures are wrapped with a fixed upload message; the
            // exception from a non-200 reply is not an IOException and passes through unchanged.
            throw new ExternalComputeException("Unable to upload file to the external compute cluster", e);
        }
    }

    /**
     *
     * @param url
     * @param passcode
     * @param body
     * @return
     */
    public String postCall(final String url,
                           final String passcode,
                           final String body)
            throws ExternalComputeException {

        // Delegates with the default JSON headers built from the passcode.
        return postCall(url, body, getHttpMessageHeaders(passcode));
    }

    /**
     *
     * @param url
     * @param passcode
     * @param params
     * @return
     */
    public String getCall(final String url,
                          final String passcode,
                          final Map<String, String> params)
            throws ExternalComputeException {

        // Delegates with the default headers; params become query parameters of the request.
        return getCall(url, params, getHttpMessageHeaders(passcode));
    }

    /**
     *
     * @param url
     * @param body
     * @param headerMap
     * @return
     * @throws ExternalComputeException
     */
    public String postCall(final String url,
                           final String body,
                           final Map<String, String>  headerMap)
            throws ExternalComputeException{

        try(CloseableHttpClient client = HttpClients.createDefault()) {

            HttpPost httpPost = new HttpPost(url);

            // The body is sent as UTF-8.
            StringEntity stringEntity = new StringEntity(body, "UTF-8");

            httpPost.setEntity(stringEntity);

            // add the headers
            for(Map.Entry<String, String> headerKeyValuePair: headerMap.entrySet()) {
                // setHeader replaces any earlier header of the same name, so each key yields one
                // header.
                httpPost.setHeader(headerKeyValuePair.getKey(), headerKeyValuePair.getValue());
            }


            try(CloseableHttpResponse response = client.execute(httpPost)) {
                HttpEntity entity = response.getEntity();

                String bodyAsString = EntityUtils.toString(entity);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return bodyAsString;
                }

                throw new ExternalComputeException(bodyAsString);

            }

        } catch (IOException e) {
            // Only I/O failures are wrapped here; the exception from a non-200 reply reaches the
            // caller as is.
            throw new ExternalComputeException(e);
        }
    }

    /**
     *
     * @param url
     * @param params
     * @param headerMap
     * @return
     */
    public String getCall(final String url,
                          final Map<String, String> params,
                          final Map<String, String> headerMap) throws ExternalComputeException {

        try(CloseableHttpClient client = HttpClients.createDefault()) {

            HttpGet httpGet = new HttpGet(url);

            // The query is built from url itself, so parameters already in url are kept and params
            // are appended; url "...?a=1" with params {b=2} becomes "...?a=1&b=2".
            URIBuilder uriBuilder = new URIBuilder(url);

            params.forEach((k, v) -> {
                uriBuilder.addParameter(k,v);
            });

            final URI uri = uriBuilder.build();

            // add the headers
            for (Map.Entry<String, String> headerKeyValuePair : headerMap.entrySet()) {
                httpGet.setHeader(headerKeyValuePair.getKey(), headerKeyValuePair.getValue());
            }

            // The URI built above replaces the one given to the HttpGet constructor, which had no
            // params.
            httpGet.setURI(uri);

            try (CloseableHttpResponse response = client.execute(httpGet)) {
                HttpEntity entity = response.getEntity();

                String bodyAsString = EntityUtils.toString(entity);
                // The empty default keeps the later equals checks working when the body is not
                // JSON or has no error_code.
                String errorCode = "";

                // Parsing is attempted on every response, successful or not.
                try {
                    JSONObject jsonObject = new JSONObject(bodyAsString);
                    errorCode = (String) jsonObject.get(ERROR_CODE);
                } catch (JSONException jsonException) {
                   // body carries no error code
                }

                // The error code wins over the status: a 404 whose body has error_code
                // RESOURCE_DOES_NOT_EXIST returns that constant instead of throwing, and so does a
                // 200 carrying it.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || errorCode.equals(RESOURCE_DOES_NOT_EXISTS)) {

                    if (errorCode.equals(RESOURCE_DOES_NOT_EXISTS)) {
                        return RESOURCE_DOES_NOT_EXISTS;
                    }
                    return bodyAsString;
                }

                throw new ExternalComputeException(bodyAsString);

            }

        } catch (IOException | URISyntaxException aE) {
            // A URISyntaxException from an unparsable url is wrapped the same way as I/O failures.
            throw new ExternalComputeException(aE);
        }
    }

    /**
     *
     * @param url
     * @param headerMap
     * @return
     * @throws ExternalComputeException
     */
    public String deleteCall(final String url, final Map<String, String> headerMap) throws ExternalComputeException {

        // No default headers are added, so the caller's map must supply any authorization.
        try(CloseableHttpClient client = HttpClients.createDefault()) {

            HttpDelete httpDelete = new HttpDelete(url);

            // add the headers
            for(Map.Entry<String, String> headerKeyValuePair: headerMap.entrySet()) {
                httpDelete.setHeader(headerKeyValuePair.getKey(), headerKeyValuePair.getValue());
            }


            try(CloseableHttpResponse response = client.execute(httpDelete)) {
                HttpEntity entity = response.getEntity();

                String bodyAsString = EntityUtils.toString(entity);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return bodyAsString;
                }

                throw new ExternalComputeException(bodyAsString);

            }

        } catch (Exception e) {
            // Catching every Exception also catches the non-200 ExternalComputeException above, so
            // that one reaches the caller wrapped once more, with the body in its cause.
            throw new ExternalComputeException(e);
        }
    }
}
