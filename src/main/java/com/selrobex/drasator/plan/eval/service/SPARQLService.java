/*
 * Evaluates SPARQL SERVICE clauses by sending plan-node bodies as SPARQL over HTTP to any http or
 * https endpoint, then turning each response into a solution iterator. createQuery builds a
 * SparqlServiceQuery that carries the caller's credentials, a cached cardinality and a result
 * limit. Its estimateCardinality probes the endpoint's explain resource; a successful answer marks
 * the endpoint as Drasator, which changes the preferred Accept types and enables remote
 * cancellation. Each batch evaluation rewrites the body with the batch bindings and an optional
 * limit. SparqlHttpRequest then renders that body, sends it by GET or POST depending on its
 * length, adds Basic authorization and parses the reply according to the query type.
 * SparqlServiceQueryBuilder copies a query's state and resets the cached cardinality whenever the
 * body or the service term changes.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationUtil;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.SPARQLUtil.QueryType;
import com.selrobex.common.rdf.query.TuplesAsPathQueryResult;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanParser;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.HandleCardinalityHints;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.security.PasswordFile;
import com.drasator.stark.IRI;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.io.AsyncGraphQueryResult;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultParsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * Implementation of the SPARQL 1.1 Query and SPARQL 1.1 Federated Query specification for Drasator and non-Drasator (i.e.
 * any open endpoint URL).
 *
 */
public final class SPARQLService extends SingleQueryService<BatchingJoinArgServiceQuery> {
   private static final Logger LOGGER = LoggerFactory.getLogger(SPARQLService.class);

   /**
    * Passed into every SparqlServiceCredentials this service creates; getAuthorization consults it
    * before the session user's credentials and skips it when it is null.
    */
   private final PasswordFile mPwdFile;
   /**
    * Result limit given to each query made by the shorter createQuery overload; the test
    * constructor sets NO_RESULT_LIMIT, which makes queries ignore the limit in their options.
    */
   private final long mResultLimit;

   /**
    * Maximum query length to send with GET requests. Longer queries are sent via POST.
    */
   public static final int HTTP_GET_MAX_LENGTH = 2048;

   /**
    * Formats accepted when reading responses to select queries
    */
   private static final List<QueryResultFormat> SELECT_FORMATS = ImmutableList.of(QueryResultFormats.JSON, QueryResultFormats.XML,
                                                                                  QueryResultFormats.CSV, QueryResultFormats.TSV, QueryResultFormats.BINARY);

   /**
    * Format accepted when reading responses to graph queries
    */
   private static final RDFFormat GRAPH_FORMAT = RDFFormats.TRIG;

   /**
    * The configured limit is read through intValue, so the option value is narrowed to int before
    * being stored as a long.
    */
   @Inject
   public SPARQLService(@Named("service.pwdfile") PasswordFile thePwdFile, final DrasatorConfiguration theConfiguration) {
      mPwdFile = thePwdFile;
      mResultLimit = theConfiguration.get(DrasatorConfiguration.SPARQL_SERVICE_RESULT_LIMIT).intValue();
   }

   /**
    * Queries created through this constructor carry NO_RESULT_LIMIT, so getResultLimit and
    * evaluateBatch never read a limit from options or context.
    */
   @VisibleForTesting
   public SPARQLService(PasswordFile thePwdFile) {
      mPwdFile = thePwdFile;
      mResultLimit = NO_RESULT_LIMIT;
   }

   @Override
   public boolean canEvaluate(IRI theIri) {
      return theIri.toString().matches("^http[s]?://.*");
   }

   @Override
   public boolean answersSparqlQueries() {
      return true;
   }

   @Override
   public SparqlServiceQuery createQuery(IRI theServiceIRI, PlanNode theQuery, ExecutionContext theExecCxt) {
      // Defaults to a SELECT query bounded by the service-wide limit.
      return createQuery(theServiceIRI, theQuery, theExecCxt, SPARQLUtil.QueryType.SELECT, mResultLimit);
   }

   @Override
   public SparqlServiceQuery createQuery(IRI theServiceIRI, PlanNode theQuery, ExecutionContext theExecCxt,
                                         SPARQLUtil.QueryType type, final long theConfiguredLimit) {
      // Credentials come from the Shiro subject bound to the current thread; with no subject,
      // principal or session they stay null, and only the password file can then authorize
      // requests.
      Subject subject = ThreadContext.getSubject();
      String username = subject != null && subject.getPrincipal() != null ? subject.getPrincipal().toString() : null;
      // getSession(false) only looks for an existing session and creates none; the password is the
      // session attribute stored under that key.
      String password = subject != null && subject.getSession(false) != null ? (String) subject.getSession().getAttribute("PASSWORD_SESSION_KEY") : null;
      // With isDrasator false and cardinality UNKNOWN, the first estimateCardinality call probes
      // the endpoint.
      return new SparqlServiceQuery(theServiceIRI, theQuery,
                                    type, new SparqlServiceCredentials(mPwdFile, username, password),
                                    Cardinality.UNKNOWN, theConfiguredLimit, false, theExecCxt.getPlan().getVarInfo());
   }

   @Override
   public boolean respectsNamedGraphSecurity() {
      return false;
   }

   /**
    * Estimate the cardinality of a SERVICE call to Drasator
    */
   public static Cardinality estimateCardinalityDrasatorService(IRI theServiceIRI, PlanNode thePlanNode,
                                                               PlanVarInfo thePlanVarInfo,
                                                               SparqlServiceCredentials theCredentials)
         throws IOException, OperatorException {
      // drop the trailing slash before looking for the last component
      String aServiceIRIStr = theServiceIRI.toString();
      aServiceIRIStr = aServiceIRIStr.charAt(aServiceIRIStr.length() - 1) == '/' ?
                       aServiceIRIStr.substring(0, aServiceIRIStr.length() - 1) : aServiceIRIStr;

      // update endpoint to be `<drasator host>/explain`
      int endIdx = aServiceIRIStr.lastIndexOf("/") + 1;
      String aExplainServiceString = theServiceIRI.toString().substring(0, endIdx) + "explain";

      // try-with-resources closes the response on every path, including the OperatorException for
      // a non-200 status and any parse failure.
      try (CloseableHttpResponse aResponse = SparqlHttpRequest.explain(aExplainServiceString, thePlanNode, thePlanVarInfo, theCredentials)) {
         // if everything is ok, we should get 200 OK
         int aResponseCode = aResponse.getStatusLine().getStatusCode();
         LOGGER.debug("Requested plan using /explain for SPARQL service {}", theServiceIRI);
         if (aResponseCode != HttpStatus.SC_OK) {
            throw new OperatorException("Could not obtain query plan from SERVICE " + theServiceIRI);
         }
         HttpEntity aExplainResults = aResponse.getEntity();
         // Uses the charset of the response Content-Type, falling back to HttpClient's default
         // content type when the response declares none.
         Charset aResponseCharset = ContentType.getOrDefault(aExplainResults).getCharset();
         String aExplainText = EntityUtils.toString(aExplainResults, aResponseCharset);
         try {
            // Only the cardinality is read from the explain text; a parse failure is logged with
            // the full text and rethrown as OperatorException, which estimateCardinality catches
            // to fall back to the generic estimate.
            return new PlanParser().parsePlanCardinality(aExplainText);
         }
         catch (Exception e) {
            LOGGER.info("Could not parse query plan cardinality:\n{}", aExplainText);
            throw new OperatorException(e);
         }
      }
   }

   /**
    * Utilities for making and handling SERVICE HTTP requests
    */
   public static class SparqlHttpRequest {

      /**
       * Provides an ordered list of accepted MIME types which favors Drasator binary results when {@code isDrasator} is
       * {@code true} or otherwise favors SPARQL results.
       *
       * @param queryType the query type
       * @param isDrasator flag that should be true if sending header to Drasator
       * @return accept header MIME type string
       */
      private static String getAcceptHeader(QueryType queryType, boolean isDrasator) {
         // graph results are always read in a single format, no preference encoded
         switch (queryType) {
            // Graph-shaped query types ask only for GRAPH_FORMAT because getSolutionFromResponse
            // parses these bodies in that format whatever the response declares.
            case DESCRIBE:
            case VALIDATE:
            case GRAPH:
               return GRAPH_FORMAT.defaultMimeType();
            default:
               // Decides for each MIME type whether it gets the higher quality value; the
               // substring tested depends on whether the endpoint is already known to be Drasator.
               Function<String, Boolean> formatDecision;
               if (isDrasator) {
                  formatDecision = theFormat -> theFormat.contains("binary");
               }
               else {
                  formatDecision = theFormat -> theFormat.contains("sparql");
               }
               // For a non-Drasator endpoint, each select format whose MIME type contains "sparql"
               // gets q=0.9 and the rest get q=0.8. For Drasator the same rule applies to types
               // containing "binary". Entries are joined with ", " in SELECT_FORMATS order.
               return SELECT_FORMATS.stream()
                                    .map(FileFormat::defaultMimeType)
                                    .map(theAccept -> String.format("%s;q=%s",
                                                                    theAccept,
                                                                    formatDecision.apply(theAccept) ? "0.9" : "0.8"))
                                    .collect(Collectors.joining(", "));
         }
      }

      /**
       * Sends the rendered query and returns the open response, which the caller must close; theId
       * becomes the request's id parameter and is also the key cancelQuery uses on a Drasator
       * endpoint.
       */
      public static CloseableHttpResponse execute(String theId,
                                                  String theService,
                                                  PlanVarInfo thePlanVarInfo,
                                                  PlanNode thePlanNode,
                                                  QueryType theQueryType,
                                                  SparqlServiceCredentials sparqlServiceCredentials,
                                                  CancelCheck theCancelCheck,
                                                  boolean isDrasator) throws IOException {
         String theQueryStr = getQueryString(thePlanVarInfo, thePlanNode, theQueryType);
         // Length is measured on the unencoded query: 2048 characters still go by GET, 2049 go by
         // POST.
         HttpUriRequest aRequest = theQueryStr.length() > HTTP_GET_MAX_LENGTH
                                   ? post(theId, theService, theQueryStr)
                                   : get(theId, theService, theQueryStr);

         String acceptHeader = getAcceptHeader(theQueryType, isDrasator);
         aRequest.setHeader(HttpHeaders.ACCEPT, acceptHeader);
         aRequest.setHeader("Chunked", "true");

         LOGGER.debug("Execute request against {} with Accept Header '{}' for query:\n {}",
                      theService, acceptHeader, theQueryStr);

         // A null value means neither the password file nor the session credentials apply to this
         // endpoint, so no Authorization header is set.
         String aUserPwd = getAuthorization(theService, sparqlServiceCredentials);
         if (aUserPwd != null) {
            aRequest.setHeader(HttpHeaders.AUTHORIZATION, aUserPwd);
         }

         // external endpoints are not asked to cancel the query
         Runnable aKillProcess = () -> {};

         // the client is closed if the request fails
         Callable<CloseableHttpResponse> aHttpQuery = () -> {
            // A new client is built per request and configured from JVM system properties such as
            // proxy settings; on success it is not closed here, only the returned response is
            // handed back.
            CloseableHttpClient aClient = HttpClientBuilder.create()
                  .useSystemProperties()
                  .build();
            try {
               return aClient.execute(aRequest);
            }
            catch (Exception e) {
               AutoCloser.close(aClient);
               throw e;
            }
         };

         if (isDrasator) {
            // Only a Drasator endpoint is sent a cancel request. It uses the same id that travels
            // as the "id" request parameter, so both must carry theId.
            aKillProcess = () -> cancelQuery(theId, theService, sparqlServiceCredentials);
         }

         // A null result from monitorAsync is treated as a request that produced no response,
         // either through cancellation or some other failure.
         CloseableHttpResponse aResponse = CancellationUtil.monitorAsync(aHttpQuery, aKillProcess, theCancelCheck);
         if (aResponse == null) {
            // report a cancellation if there was one
            theCancelCheck.check();
            throw new IllegalStateException("SERVICE call failed for a reason other than cancellation");
         }
         return aResponse;
      }

      private static void cancelQuery(String queryId, String queryEndpoint, SparqlServiceCredentials credentials) {
         URI uri = URI.create(queryEndpoint);
         String cancelEndpoint = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "") +
               "/admin/processes/" + queryId;

         HttpDelete post = new HttpDelete(URI.create(cancelEndpoint));
         // Authorization is computed for the query endpoint, not the cancel URL, so the same
         // password file entry as the original request applies.
         String pwd = getAuthorization(queryEndpoint, credentials);
         if (pwd != null) {
            post.setHeader(HttpHeaders.AUTHORIZATION, pwd);
         }
         post.addHeader(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));
         // Client and response are closed at once, and any failure is only logged, so a failed
         // cancel never raises an error in the cancelling thread.
         try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
            HttpClientUtils.closeQuietly(client.execute(post));
         }
         catch (Exception e) {
            LOGGER.info("Failed to cancel a SPARQL SERVICE query against {}", queryEndpoint, e);
         }
      }

      public static CloseableHttpResponse explain(String theService, PlanNode thePlanNode, PlanVarInfo thePlanVarInfo,
                                                  SparqlServiceCredentials sparqlServiceCredentials) throws IOException {
         // The explain request always renders a SELECT; estimateCardinality calls it only for
         // SELECT queries.
         String aQueryStr = getQueryString(thePlanVarInfo, thePlanNode, QueryType.SELECT);

         HttpPost aPost = new HttpPost(theService);
         // The query is the raw POST body with type application/sparql-query in UTF-8, and
         // text/plain is requested because PlanParser reads the plan as text.
         StringEntity aEntity = new StringEntity(aQueryStr, ContentType.create("application/sparql-query", Charsets.UTF_8.name()));
         aPost.setEntity(aEntity);
         aPost.setHeader(HttpHeaders.ACCEPT, "text/plain");

         String aUserPwd = getAuthorization(theService, sparqlServiceCredentials);
         if (aUserPwd != null) {
            aPost.setHeader(HttpHeaders.AUTHORIZATION, aUserPwd);
         }

         // As in execute, the client is closed only when execute throws; otherwise the caller
         // closes the returned response.
         CloseableHttpClient aClient = HttpClientBuilder.create()
                                                        .useSystemProperties()
                                                        .build();
         try {
            return aClient.execute(aPost);
         }
         catch (Exception e) {
            aClient.close();
            throw e;
         }
      }

      /**
       * Builds a Basic header value from base64 of 'user:password', or returns null when no
       * credentials apply to theService.
       */
      private static String getAuthorization(String theService, SparqlServiceCredentials sparqlServiceCredentials) {
         String aUserPwd = null;

         // Password file entries, looked up by the service URI, take precedence over the session
         // user's credentials.
         if (sparqlServiceCredentials.getPwdFile() != null) {
            Optional<PasswordAuthentication> aAuth = sparqlServiceCredentials.getPwdFile().getCredentials(URI.create(theService), null);
            if (aAuth.isPresent()) {
               PasswordAuthentication aPasswdAuth = aAuth.get();
               aUserPwd = "Basic " + Strings2.base64Encode((aPasswdAuth.getUserName()+":"+new String(aPasswdAuth.getPassword())).getBytes());
            }
         }

         // Session credentials are used only when both user name and password are present and the
         // credentials' allowed check accepts this service URI.
         if (aUserPwd == null &&
             sparqlServiceCredentials.getUserName() != null && sparqlServiceCredentials.getPassword() != null &&
             (sparqlServiceCredentials.allowed(theService))) {
            aUserPwd = "Basic " + Strings2.base64Encode((sparqlServiceCredentials.getUserName()+":"+sparqlServiceCredentials.getPassword()).getBytes());
         }

         return aUserPwd;
      }

      /** Makes a POST request to a SPARQL endpoint */
      private static HttpUriRequest post(String theId, String theService, String theQueryStr) {
         // The id travels in the same form body as the query, so the endpoint sees the same id
         // that cancelQuery later puts in the cancel URL.
         HttpPost aPost = new HttpPost(theService);
         UrlEncodedFormEntity aEntity =
               new UrlEncodedFormEntity(ImmutableList.of(new BasicNameValuePair("id", theId),
                                                         new BasicNameValuePair("query", theQueryStr)),
                                        Charsets.UTF_8);
         aPost.setEntity(aEntity);
         return aPost;
      }

      /** Makes a GET request to a SPARQL endpoint */
      private static HttpUriRequest get(String theId, String theService, String theQueryStr) {
         // Both parameters are URL-encoded and appended after '?', with the service URI as the
         // base of the request URL.
         String aURLStr = theService + "?query=" + Strings2.urlEncode(theQueryStr)
                          + "&id=" + Strings2.urlEncode(theId);
         return new HttpGet(aURLStr);
      }

      private static String getQueryString(PlanVarInfo theVarInfo, PlanNode thePlanNode, QueryType theQueryType) {
         // Variable info is derived from the plan node when the caller passes none.
         PlanVarInfo aPlanVarInfo = theVarInfo == null ? PlanVarInfo.create(thePlanNode) : theVarInfo;
         String aQueryString;

         // SELECT bodies go through the canonical renderer, which needs no Plan; other types are
         // wrapped in a Plan over the default dataset so the renderer can emit the matching query
         // form.
         if (theQueryType == QueryType.SELECT) {
            aQueryString = SPARQLRenderer.renderSelectCanonically(thePlanNode, QueryDataset.DEFAULT, aPlanVarInfo, false);
         }
         else {
            aQueryString = SPARQLRenderer.render(Plan.create(thePlanNode, QueryDataset.DEFAULT, aPlanVarInfo), theQueryType);
         }
         LOGGER.trace("# Rendered SPARQL query:\n" + aQueryString);
         return aQueryString;
      }

      /**
       * Create an appropriate {@link SolutionIterator} for the given data, query type, and
       * query context
       *
       * @param theResponse  the response from the second datasource
       * @param theContext   the query context from the first Drasator datasource
       * @param theQueryType the query type of the serialized body
       * @return iterator over query results
       * @throws Exception if something goes wrong
       */
      public static SolutionIterator<Solution> getSolutionFromResponse(final CloseableHttpResponse theResponse,
                                                                       final ExecutionContext theContext,
                                                                       final PlanVarInfo theVarInfo,
                                                                       final PlanNode theServiceBody,
                                                                       final int theBatchSize,
                                                                       final QueryType theQueryType) throws Exception {
         // On success the stream and response are closed by the parser's completion callback; if
         // setting up a parser fails, the catch block closes them before rethrowing.
         final InputStream aServiceResults = theResponse.getEntity().getContent();
         // The Content-Type selects the parser only for select and path results; graph results
         // ignore it.
         final String aResultMime = theResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE).getValue();
         SelectResultsToSolutionIterator aData;
         try {
            switch (theQueryType) {
               case GRAPH:
               case DESCRIBE:
               case VALIDATE:
                  // The Accept header named only GRAPH_FORMAT for these types, so the body is
                  // parsed in that format with lax parser settings and read in batches of
                  // theBatchSize on the daemon executor.
                  RDFParser parser = RDFParsers.forFormat(GRAPH_FORMAT).get();
                  GraphQueryResult graphResult = new AsyncGraphQueryResult(aServiceResults,
                                                                           parser,
                                                                           ParserConfigs.lax(),
                                                                           DaemonExecutor.get(),
                                                                           theBatchSize,
                                                                           theContext.getMonitor(),
                                                                           (complete) -> AutoCloser.close(quiet(theResponse),
                                                                                                          quiet(aServiceResults)),
                                                                           QueryExecutionFailure::new);
                  return new GraphResultsToSolutionIterator(theContext, graphResult, theVarInfo);
               case PATH:
                  // Path results arrive as select tuples. The body must contain a PathPlanNode,
                  // whose start and end variables shape the paths; if none is found, the Optional
                  // get throws and the catch block closes the response.
                  SelectQueryResult tupleResult = getSelectResultsFromResponse(theResponse, theContext, theBatchSize);
                  TuplesAsPathQueryResult pathsResult = new TuplesAsPathQueryResult(tupleResult);
                  return PathQueryResultsToPathsSolutionIterator.withStartAndEndVars(theContext,
                                                                                     (PathPlanNode) PlanNodes.find(theServiceBody, n -> n instanceof PathPlanNode).get(),
                                                                                     pathsResult,
                                                                                     theVarInfo);
               default:
                  // An unknown or unsupported MIME type falls back to the XML results parser; on
                  // completion the callback closes the stream and then the response.
                  aData = new SelectResultsToSolutionIterator(theContext,
                                                              QueryResultParsers.readSelectAsync(aServiceResults,
                                                                                                 DrasatorExecutor.get(),
                                                                                                 QueryResultFormats.selectFormats()
                                                                                                                   .forMime(aResultMime)
                                                                                                                   .orElse(QueryResultFormats.XML),
                                                                                                 theBatchSize, theContext.getMonitor(),
                                                                                                 (complete) -> AutoCloser.close(quiet(aServiceResults),
                                                                                                                                quiet(theResponse)),
                                                                                                 QueryExecutionFailure::new),
                                                              theVarInfo,
                                                              theServiceBody.getAllVars());
                  break;
            }

            return aData;
         }
         catch (Throwable e) {
            // cleanup in error conditions, but not if the iterator gets returned to be closed by the caller
            AutoCloser.close(e::addSuppressed, theResponse, aServiceResults);
            // Failures while closing are attached to e as suppressed exceptions, so the original
            // error is the one rethrown.
            throw e;
         }
      }

      /**
       * Create an appropriate {@link SelectQueryResult} for the given response and query context
       *
       * @param theResponse  the response from the second datasource
       * @param theExecCtx   the query context from the first Drasator datasource
       * @return tuple result
       */
      public static SelectQueryResult getSelectResultsFromResponse(final CloseableHttpResponse theResponse,
                                                                   final ExecutionContext theExecCtx,
                                                                   final int theBatchSize) throws Exception {
         final InputStream aServiceResults = theResponse.getEntity().getContent();
         final String aResultMime = theResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE).getValue();
         try {
            // Same select parsing as the default branch of getSolutionFromResponse, returned as a
            // raw tuple result for the path case.
            return QueryResultParsers.readSelectAsync(aServiceResults,
                                                      DrasatorExecutor.get(),
                                                      QueryResultFormats.selectFormats()
                                                                        .forMime(aResultMime)
                                                                        .orElse(QueryResultFormats.XML),
                                                      theBatchSize,
                                                      theExecCtx.getMonitor(),
                                                      (complete) -> AutoCloser.close(quiet(theResponse),
                                                                                     quiet(aServiceResults)),
                                                      QueryExecutionFailure::new);
         }
         catch (Throwable e) {
            try {
               // Here a failure while closing is only logged, and the original exception is
               // rethrown.
               AutoCloser.close(theResponse, aServiceResults);
            }
            catch (Exception ex) {
               LOGGER.warn("Failed to close response stream during error handling", ex);
            }
            throw e;
         }
      }

      private static AutoCloseable quiet(AutoCloseable closeable) {
         // Wraps a resource so a close failure is logged instead of thrown, which keeps one
         // failing resource from making the completion callback throw.
         return () -> {
            try {
               closeable.close();
            }
            catch (Exception e) {
               LOGGER.warn("Unexpected error closing HTTP response for a SERVICE query", e);
            }
         };
      }

      /**
       * Attempts to make a GET request (with optional HTTP Basic authentication) to the SPARQL endpoint URL provided
       * and if a valid RDF response is received, assume that the SPARQL endpoint is valid.
       *
       * This method uses the http properties defined in the System properties to create the proxy settings for execution.
       * @param sparqlEndpointURL  the SPARQL endpoint URL
       * @param theUserName        the username for the SPARQL endpoint. May be null
       * @param thePassword        the password for the SPARQL endpoint. May be null
       * @return <tt>true</tt> if there is a SPARQL endpoint.
       */
      public static boolean validSparqlEndpoint(final String sparqlEndpointURL, final String theUserName,
            final String thePassword) {
         try {
            // An endpoint counts as valid only when it answers 200 with a body that parses as RDF;
            // any exception, including the DrasatorException for another status, yields false.
            HttpClient aClient = HttpClientBuilder.create()
                  .useSystemProperties()
                  .build();

            HttpGet getReq = new HttpGet(sparqlEndpointURL);
            getReq.setHeader(HttpHeaders.ACCEPT, RDFFormats.TURTLE.defaultMimeType());

            // Basic authorization is sent only when both the user name and the password are
            // non-empty.
            if (!Strings.isNullOrEmpty(theUserName) && !Strings.isNullOrEmpty(thePassword)) {
               String aUserPwd = "Basic " + Strings2.base64Encode((theUserName+":"+thePassword).getBytes());
               getReq.setHeader(HttpHeaders.AUTHORIZATION, aUserPwd);
            }

            HttpResponse theResponse = aClient.execute(getReq);
            final int statusCode = theResponse.getStatusLine().getStatusCode();
            if (statusCode != 200) {
               throw new DrasatorException("Error connecting to SPARQL endpoint: " + sparqlEndpointURL);
            }

            final Header contentType = theResponse.getEntity().getContentType();
            // assume turtle if no content type is found
            final RDFFormat fmt = contentType == null ? RDFFormats.TURTLE : RDFFormats.forMime(contentType.getValue()).orElse(RDFFormats.TURTLE);

            // The parsed result is discarded; the method only needs the parse to succeed.
            RDFParsers.read(theResponse.getEntity().getContent(), fmt);

            return true;
         }
         catch (Exception ex) {
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Unable to validate SPARQL service: " + sparqlEndpointURL, ex);
            }
            return false;
         }
      }
   }

   /**
    * Runs one SERVICE clause against a remote endpoint in batches of bindings, caching its
    * cardinality estimate in mCardinality and whether the endpoint is Drasator in mIsDrasator.
    */
   public static class SparqlServiceQuery extends BatchingJoinArgServiceQuery {
      /**
       * Credentials as created; a host passthrough regex from options or context is applied to a
       * copy at each use, never stored here.
       */
      private final SparqlServiceCredentials mServiceCredentials;
      /**
       * Not final: estimateCardinality sets it once the endpoint answers /explain, or when the
       * query type needs Drasator formats. It selects Drasator-preferred Accept types and remote
       * cancellation.
       */
      private boolean mIsDrasator;
      /**
       * A positive value comes from the SPARQL batch hint; -1 means the configured batch size is
       * read from the context at evaluation.
       */
      private final int mBatchSize;
      /**
       * NO_RESULT_LIMIT disables limits for this query whatever the options say; any other value
       * lets options or context supply the actual limit.
       */
      private final long mResultLimit;
      private final PlanVarInfo mPlanVarInfo;
      /**
       * Fixed at creation; it drives how the body is rendered, which Accept header is sent and how
       * the response is parsed.
       */
      private final QueryType mQueryType;

      public SparqlServiceQuery(IRI theServiceIri,
                                PlanNode theBody,
                                QueryType theQueryType,
                                SparqlServiceCredentials sparqlServiceCredentials,
                                Cardinality theCardinality,
                                final long theResultLimit,
                                boolean theIsDrasator,
                                PlanVarInfo thePlanVarInfo) {
         super(theServiceIri, theBody);
         mServiceCredentials = sparqlServiceCredentials;
         mCardinality = theCardinality;
         mResultLimit = theResultLimit;
         // Starts false for queries made by createQuery; toBuilder carries the current value into
         // rebuilt queries.
         mIsDrasator = theIsDrasator;
         mQueryType = theQueryType;
         mPlanVarInfo = thePlanVarInfo;

         // Only a hint node can carry the batch hint, and -1 is returned when the hint is absent.
         if (theBody instanceof HintNode) {
            mBatchSize = Hints.getHintValue((HintNode) theBody, CoreHints.SPARQL_BATCH, -1);
         }
         else {
            mBatchSize = -1;
         }

         // the body is sent to the endpoint as SPARQL
         mOptions.set(ServiceQueryOptions.SPARQL_BODY, true);
      }
      /**
       * When mResultLimit is NO_RESULT_LIMIT the options are not read at all; otherwise the limit
       * is whatever SPARQL_SERVICE_RESULT_LIMIT holds in options, not the stored value.
       */
      private long getResultLimit(Options options) {
         // the configured limit applies unless result limits are disabled for this query
         return mResultLimit == NO_RESULT_LIMIT
                ? mResultLimit : options.get(DrasatorConfiguration.SPARQL_SERVICE_RESULT_LIMIT);
      }

      @Override
      public Cardinality estimateCardinality(ConnectableConnection conn, Options options) {
         final long aConfigLimit = getResultLimit(options);
         // A verified cardinality hint replaces the estimate on every call, even when a value is
         // already cached.
         if (options != null && options.get(HandleCardinalityHints.CARDINALITY_HINT).isVerified()) {
            mCardinality = options.get(HandleCardinalityHints.CARDINALITY_HINT);
         }
         else if (!mCardinality.isKnown()) {
            // look for cardinality directly; if it is not a Drasator endpoint, it will fail
            if (mQueryType != QueryType.SELECT) {
               // graph, path, etc. services require Drasator to read appropriate data
               // formats across the wire
               mIsDrasator = true;
               // Non-SELECT types skip the explain request and use the inherited estimate.
               mCardinality = super.estimateCardinality(conn, options);
            }
            else {
               try {
                  // The explain request needs a projected SELECT, so a body that is not a
                  // projection is wrapped to project all its variables, matching what
                  // evaluateBatch sends.
                  PlanNode aBodyPlanNode = (body() instanceof ProjectionPlanNode)
                                           ? body()
                                           : PlanNodes.projection(Projection.project(body().getAllVars()), body());

                  // The limit is added so the endpoint estimates the same bounded query that
                  // evaluateBatch would send.
                  aBodyPlanNode = addLimitForRequest(aBodyPlanNode, aConfigLimit);

                  SparqlServiceCredentials aCredentials = mServiceCredentials;
                  String aRegex = options != null
                                  ? options.get(DrasatorConfiguration.SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX)
                                  : null;
                  // Credentials without an explicit passthrough setting take the host regex from
                  // options, just as evaluateBatch takes it from the context.
                  if (!aCredentials.passthroughSpecified() && aRegex != null) {
                     aCredentials = aCredentials.withAllowedHosts(aRegex);
                  }

                  mCardinality = estimateCardinalityDrasatorService(mServiceIri, aBodyPlanNode, mPlanVarInfo, aCredentials);
                  assert mCardinality.isKnown();
                  // The estimate becomes MOSTLY_ACCURATE unless the body itself has a LIMIT slice
                  // and the configured limit is below NO_RESULT_LIMIT; only in that case is the
                  // parsed accuracy kept.
                  if (!((body() instanceof SlicePlanNode) && ((SlicePlanNode) body()).hasLimit()) ||
                      aConfigLimit >= NO_RESULT_LIMIT) {
                     mCardinality = Cardinality.of(mCardinality.value(), Accuracy.MOSTLY_ACCURATE);
                  }
                  // A successful /explain marks the endpoint as Drasator. Later requests then
                  // prefer binary results and can be cancelled remotely.
                  mIsDrasator = true;
               }
               catch (Exception e) {
                  // Any failure, including a non-Drasator endpoint rejecting /explain, falls back
                  // to the generic estimate and leaves mIsDrasator unchanged.
                  mCardinality = super.estimateCardinality(conn, options);
               }
            }
         }
         // Every path, including the hint, is capped by the configured limit on return, while
         // mCardinality itself keeps the uncapped value.
         return accountForConfiguredLimit(mCardinality, options);
      }

      @Override
      public Cardinality estimateJoinCardinality(ConnectableConnection conn, Options options, PlanNode joined) {
         // Join estimates from the superclass get the same configured-limit cap.
         return accountForConfiguredLimit(super.estimateJoinCardinality(conn, options, joined), options);
      }

      /**
       * The cardinality that includes the configured limit size as upper bound.
       */
      private Cardinality accountForConfiguredLimit(Cardinality theEstimation, Options theOptions) {
         // Example: with limit 1000, an estimate of 5000 becomes 1000 with PROBABLY_ACCURATE and
         // an estimate of 200 is returned unchanged; a negative limit never caps.
         final long aConfigLimit = getResultLimit(theOptions);
         return aConfigLimit >= 0 && theEstimation.value() > aConfigLimit
                ? Cardinality.of(aConfigLimit, Accuracy.PROBABLY_ACCURATE)
                : theEstimation;
      }

      @Override
      public SolutionIterator<Solution> evaluateBatch(ExecutionContext execCxt,
                                                      ValuesPlanNode batch,
                                                      final PlanVarInfo varInfo) {
         assert !batch.getBindings().isEmpty() : "Empty batch does not return solutions and does not need to be evaluated";

         PlanNode body = getOriginalBody();
         // if the body is a projection, attach the batches definitions in its scope since that will give the
         // most compact form of the service body being sent to the other data source
         if (body instanceof ProjectionPlanNode) {
            ProjectionPlanNode node = (ProjectionPlanNode) body;
            // The batch VALUES may move inside the projection only when the projection's argument
            // binds every batch variable and the projection keeps them all, so the join variables
            // stay visible in the results.
            if (node.getArg().getAllVars().containsAll(batch.getVars()) &&
                node.getProjection().getProjectedVariables().containsAll(batch.getVars())) {
               mCurrBatchBody = node.toBuilder()
                                    .arg(PlanNodes.scopeOf(node.getArg(), batch))
                                    .build();

               return evaluateBatch(execCxt, varInfo);
            }
         }

         // Otherwise the whole body, projection included, is scoped under the batch bindings.
         mCurrBatchBody = PlanNodes.scopeOf(batch, body);

         return evaluateBatch(execCxt, varInfo);
      }

      @Override
      protected SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext,
                                                         PlanVarInfo theVarInfo) {
         // Same rule as getResultLimit, except that the limit is read from the execution context.
         final long aConfigLimit = mResultLimit == NO_RESULT_LIMIT
                                   ? mResultLimit : theContext.get(DrasatorConfiguration.SPARQL_SERVICE_RESULT_LIMIT);
         // A limit of zero can produce no rows, so no request is sent.
         if (aConfigLimit == 0) {
            return SolutionIterator.empty();
         }
         try {
            // The trailing slash is stripped from the URI that is used both for the request and
            // for any cancellation.
            String aServiceUri = Strings2.withoutTrailingSlash(serviceTerm().getValue().stringValue());
            // The batch hint wins when positive; otherwise the configured batch size sets how many
            // results the parsers read at a time.
            final int aBatchSize = mBatchSize > 0 ? mBatchSize
                                                  : theContext.get(DrasatorConfiguration.SPARQL_SERVICE_BATCH_SIZE);
            LOGGER.debug("Executing SPARQL service {}, result batch size: {}, configured limit: {}",
                         aServiceUri, aBatchSize,
                         aConfigLimit != NO_RESULT_LIMIT ? aConfigLimit : "none");

            SparqlServiceCredentials aCredentials = mServiceCredentials;
            String regex = theContext.get(DrasatorConfiguration.SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX);
            if (!aCredentials.passthroughSpecified() && regex != null) {
               aCredentials = aCredentials.withAllowedHosts(regex);
            }
            // Non-SELECT bodies are sent as they are, since only a SELECT needs an explicit
            // projection.
            PlanNode aBodyPlanNode = (body() instanceof ProjectionPlanNode || mQueryType != QueryType.SELECT)
                                     ? body() : PlanNodes.projection(Projection.project(body().getAllVars()), body());
            aBodyPlanNode = addLimitForRequest(aBodyPlanNode, aConfigLimit);
            final SparqlServiceCredentials aCreds = aCredentials;
            // A new random id for every batch request identifies this query for remote
            // cancellation.
            final String aId = UUID.randomUUID().toString();
            final CloseableHttpResponse aResponse =
                  SparqlHttpRequest.execute(aId, aServiceUri, theVarInfo, aBodyPlanNode,
                                            mQueryType, aCreds, theContext.getMonitor(), mIsDrasator);

            // Any status other than 200, including other 2xx codes, closes the response and
            // throws.
            if (aResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
               closeResponseAndThrow(aResponse);
            }
            // From here the response is closed by the parsers' completion callbacks, or by
            // getSolutionFromResponse if building the iterator fails.
            final SolutionIterator<Solution> aResults = SparqlHttpRequest.getSolutionFromResponse(aResponse,
                                                                                                  theContext,
                                                                                                  theVarInfo,
                                                                                                  body(),
                                                                                                  aBatchSize,
                                                                                                  mQueryType);

            if (aConfigLimit <= 0) {
               // a negative limit means the results are not limited
               return aResults;
            }
            else {
               // The request body already carries a slice bounded by aConfigLimit; the client-side
               // limit also stops reading after that many rows if the endpoint returns more.
               return SolutionIterator.of(CloseableIterator.limit(aResults, aConfigLimit));
            }
         }
         catch (Exception e) {
            // OperatorExceptions, including those from closeResponseAndThrow, pass through
            // unchanged; any other exception is wrapped.
            Throwables.throwIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
         }
      }

      /**
       * Always throws; the body is read before the response is closed, because it cannot be read
       * afterwards.
       */
      private static void closeResponseAndThrow(CloseableHttpResponse aResponse) {
         int aResponseCode = aResponse.getStatusLine().getStatusCode();
         String msg = null;
         try {
            if (aResponse.getEntity() != null) {
               msg = EntityUtils.toString(aResponse.getEntity(), Charsets.UTF_8);
            }
         }
         catch (Exception e) {
            LOGGER.warn("Error reading SPARQL Service response", e);
         }
         try {
            aResponse.close();
         }
         catch (IOException theException) {
            LOGGER.info("Error closing the SPARQL Service response", theException);
         }
         // include the start of the response body in the error if there is one
         if (!Strings.isNullOrEmpty(msg)) {
            msg = msg.trim();
            // Example: a 500 response whose body is '  Query timed out\n' gives the message 'Query
            // timed out'; after trimming, a body longer than 128 characters is cut to its first
            // 128.
            msg = msg.substring(0, Math.min(128, msg.length()));
            throw new OperatorException(String.format("SERVICE evaluation returned HTTP response code %d. Response message '%s'", aResponseCode, msg));
         }
         else {
            throw new OperatorException(String.format("SERVICE evaluation returned HTTP response code %d", aResponseCode));
         }
      }

      /**
       * The query type is fixed through the builder constructor, so a rebuilt query always keeps
       * it.
       */
      @Override
      public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
         // The cached cardinality and mIsDrasator are carried over. body() is set while the new
         // builder has no body yet, so that call does not reset the cardinality.
         return new SparqlServiceQueryBuilder(mQueryType)
               .credentials(mServiceCredentials)
               .cardinality(mCardinality)
               .resultLimit(mResultLimit)
               .drasator(mIsDrasator)
               .planVarInfo(mPlanVarInfo)
               .serviceTerm(serviceTerm())
               .body(body());
      }

      /**
       * Adds a limit to the SERVICE query body, if needed
       */
      private PlanNode addLimitForRequest(PlanNode thePlanNode, long theLimit) {
         // Example: a body with LIMIT 5000 and theLimit 1000 becomes the same slice with its
         // offset and LIMIT 1000, while LIMIT 500 is kept. A slice with only an offset counts as
         // no limit and is wrapped below.
         if (thePlanNode instanceof SlicePlanNode && ((SlicePlanNode) thePlanNode).hasLimit()) {
            SlicePlanNode slicePlanNode = (SlicePlanNode) thePlanNode;
            long limitInBody = slicePlanNode.getLimit();
            if (limitInBody > theLimit) {
               return PlanNodes.slice(((SlicePlanNode) thePlanNode).getArg(), slicePlanNode.getOffset(), theLimit);
            }
            else {
               return thePlanNode;
            }
         }

         // A node without a limit is wrapped in a slice with offset 0 only when theLimit is below
         // NO_RESULT_LIMIT.
         return theLimit < NO_RESULT_LIMIT ? PlanNodes.slice(thePlanNode, 0, theLimit) : thePlanNode;
      }
   }

   /**
    * Expose a builder for the {@link SparqlServiceQuery} that can carry in it credentials that need to be used when
    * executing service calls.
    */
   private static class SparqlServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
      private SparqlServiceCredentials mServiceCredentials;
      /**
       * Starts UNKNOWN, so a query built without an explicit cardinality makes its next
       * estimateCardinality call probe the endpoint again.
       */
      private Cardinality mCardinality = Cardinality.UNKNOWN;
      private long mResultLimit;
      private boolean mIsDrasator;
      private PlanVarInfo mPlanVarInfo;
      private final QueryType mQueryType;

      public SparqlServiceQueryBuilder(QueryType theQueryType) {
         mQueryType = theQueryType;
      }

      @Override
      public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary,
                                                                                       UnaryOperator<Constant> mapping,
                                                                                       boolean performValidation) {
         // The service term must be a Constant; the mapping gives its replacement.
         QueryTerm newService = mapping.apply((Constant) mServiceTerm);

         // the SERVICE term changed, we need to ask the data source if we're a Drasator one or not
         if (!newService.equals(mServiceTerm)) {
            mIsDrasator = false;
         }

         // Cardinality is reset in every case, since replaced constants in the body can change the
         // estimate too; the service term is set before the new body.
         return cardinality(Cardinality.UNKNOWN)
               .serviceTerm(newService)
               .body(replaceBodyConstants(dictionary, mapping, true));
      }

      @Override
      public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
         // Setting the first body keeps the cardinality, which lets toBuilder carry a cached value
         // into the new query.
         if (mBody != null && !mBody.equals(body)) {
            // changing the body reset cardinality as we'll need to recompute this
            mCardinality = Cardinality.UNKNOWN;
         }
         mBody = body;
         return this;
      }

      @Override
      public SparqlServiceQuery build() {
         // The service term's value must be an IRI; PlanVarInfo is derived from the body when none
         // was set.
         return new SparqlServiceQuery((IRI) mServiceTerm.getValue().value(),
                                       mBody, mQueryType,
                                       mServiceCredentials, mCardinality, mResultLimit, mIsDrasator,
                                       mPlanVarInfo == null ? PlanVarInfo.create(mBody) : mPlanVarInfo);
      }

      public SparqlServiceQueryBuilder credentials(SparqlServiceCredentials theCredentials) {
         mServiceCredentials = theCredentials;
         return this;
      }

      public SparqlServiceQueryBuilder cardinality(Cardinality theCardinality) {
         mCardinality = theCardinality;
         return this;
      }

      public SparqlServiceQueryBuilder planVarInfo(PlanVarInfo thePlanVarInfo) {
         mPlanVarInfo = thePlanVarInfo;
         return this;
      }

      SparqlServiceQueryBuilder resultLimit(final long limit) {
         mResultLimit = limit;
         return this;
      }

      /**
       * replaceConstants clears this flag directly when the service term changes, so a rebuilt
       * query for a new endpoint starts as non-Drasator.
       */
      public SparqlServiceQueryBuilder drasator(boolean isDrasator) {
         mIsDrasator = isDrasator;
         return this;
      }
   }
}
