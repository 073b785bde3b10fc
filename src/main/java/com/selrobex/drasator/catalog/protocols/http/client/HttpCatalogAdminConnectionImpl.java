/*
 * Sends catalog administration requests over HTTP. Each method builds a URL under the catalog path
 * with the client taken from the given admin connection, attaches a JSON body where needed, and
 * executes the request. Replies are turned into status, credential-list or connection-test
 * objects. The methods share only that client, keep no other state and need no call order.
 */
package com.selrobex.drasator.catalog.protocols.http.client;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.catalog.CatalogDatabaseStatus;
import com.selrobex.drasator.catalog.CatalogJobStatus;
import com.selrobex.drasator.catalog.CatalogProviderStatus;
import com.selrobex.drasator.catalog.CatalogStatus;
import com.selrobex.drasator.catalog.ConnectionStatus;
import com.selrobex.drasator.catalog.Credentials;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.protocols.http.client.HttpAdminClientImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import shadow.com.google.common.google.common.base.Throwables;

/**
 * HTTP client for catalog administration. Every call maps failures, including missing or mistyped
 * JSON fields, to DrasatorException.
 */
public class HttpCatalogAdminConnectionImpl extends DelegatingAdminConnection implements CatalogAdminConnection {

	protected final HttpAdminClientImpl mClient;
	
	public final static String CATALOG_PATH_COMPONENT = "catalog";
	  
    public final static String CATALOG_RELOAD = "reload";
    public final static String RELOAD_MODEL = "reloadModel";
    public final static String CATALOG_STATUS = "status";
    public final static String CATALOG_ACTIVE = "active";
    public final static String CREDENTIALS = "credentials";
	public final static String JOBS = "jobs";
	public final static String DATABASE = "database";
    
	protected HttpCatalogAdminConnectionImpl(AdminConnectionImpl theConnection) {
		super(theConnection);
		// The constructor fails with ClassCastException unless the connection's client is an
		// HttpAdminClientImpl; every request below goes through this client.
		mClient = (HttpAdminClientImpl) theConnection.getClient();
	}
	
    @Override
	public void reloadCatalog(IRI theProvider) { 
        // The path is catalog/reload, and the body is {"provider": "<provider IRI as text>"}.
        HttpPost req = new HttpPost(mClient.url(CATALOG_PATH_COMPONENT + "/" + CATALOG_RELOAD));
        try {
        	JsonObject jsonBody = new JsonObject();
        	jsonBody.addProperty("provider", theProvider.toString());
            req.setEntity(new StringEntity(jsonBody.toString()));
            req.setHeader("Accept", "application/json");
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
        } catch (Exception e) {
            // Unlike addCredentials, this catch does not rethrow DrasatorException as is, so one
            // raised by execute becomes the cause of a new one.
            throw new DrasatorException(e);
        }
	}   

    @Override
	public void reloadModel() { 
        HttpPost req = new HttpPost(mClient.url(CATALOG_PATH_COMPONENT + "/" + RELOAD_MODEL));
        try {
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
	}
	
    /** 
     * Catalog status
     *
     * @return current status
     */
    
    @Override
    public CatalogStatus getStatus() {
    	HttpGet req = new HttpGet(mClient.url(CATALOG_PATH_COMPONENT + "/" + CATALOG_STATUS));
    	try {
    		HttpResponse aResp = mClient.execute(req);
    		
    		// The reply must be a JSON object; scheduler, started, threads, providers and jobs are
    		// all read as required fields.
    		JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject();
    		
			CatalogStatus result = new CatalogStatus();
			
			result.setScheduler(aResult.get("scheduler").getAsString());
			result.setStartTime(aResult.get("started").getAsString());
			result.setThreadCount(aResult.get("threads").getAsInt());
			
			JsonArray providers = aResult.get("providers").getAsJsonArray();
			// Each provider entry needs name, type, schedule and lastupdate as strings. An empty
			// providers array leaves the provider list empty.
			for (JsonElement provider : providers){
				JsonObject provObj = provider.getAsJsonObject();
				String name = provObj.get("name").getAsString();
				String type = provObj.get("type").getAsString();
				String sched = provObj.get("schedule").getAsString();
				String update = provObj.get("lastupdate").getAsString();
				
				CatalogProviderStatus provStat = new CatalogProviderStatus(name, type, sched, update);
				result.getProviders().add(provStat);
			}

			JsonArray jobs = aResult.get("jobs").getAsJsonArray();
			for (JsonElement job : jobs){
				JsonObject jobObj = job.getAsJsonObject();
				String name = jobObj.get("name").getAsString();
				String group = jobObj.get("group").getAsString();
				String prev = jobObj.get("prev").getAsString();
				String next = jobObj.get("next").getAsString();
				String jobState = jobObj.get("job_state").getAsString();
				String schedState = jobObj.get("schedule_state").getAsString();
				
				// The constructor takes schedule_state before job_state, the reverse of the order
				// they are read in above; keep this order when editing.
				CatalogJobStatus jobStat = new CatalogJobStatus(name, group, prev, next, schedState, jobState);
				result.getJobs().add(jobStat);
			}
			return result;
    	} catch (Exception e) {
            throw new DrasatorException(e);
        }
    }
    
    /** 
     * Catalog database status
     *
     * @return current status
     */
    @Override
    public CatalogDatabaseStatus getDatabaseStatus() { 
    	// The path is catalog/database/status.
    	HttpGet req = new HttpGet(mClient.url(CATALOG_PATH_COMPONENT + "/" + DATABASE + "/status"));
    	try {
    		HttpResponse aResp = mClient.execute(req);
    		
    		JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject();

			CatalogDatabaseStatus status = new CatalogDatabaseStatus();
			// This returns aResult itself, because it is already a JsonObject.
			JsonObject statusObj = aResult.getAsJsonObject();
			status.setDatabaseExists(statusObj.get("catalog_database_exists").getAsBoolean());
			status.setDatabaseName(statusObj.get("catalog_database").getAsString());
			// The catalog_identity string is turned into an IRI; the three fields above are
			// required.
			status.setCatalogIdentity(Values.iri(statusObj.get("catalog_identity").getAsString()));

			// Gson returns null for an absent member, so database_permissions is optional and its
			// absence gives no permissions. For example, ["read","write"] adds two permissions in
			// that order.
			JsonArray permsObj = statusObj.getAsJsonArray("database_permissions");
			if (permsObj != null) {
				for (JsonElement perm : permsObj) {
					status.addPermission(perm.getAsString());
				}
			}

			return status;
    	} catch (Exception e) {
            throw new DrasatorException(e);
        }
    }
    
    /**
     * Store credentials
     */
    @Override
    public String addCredentials(Credentials theCredentials, String theLabel) {
        HttpPost req = new HttpPost(mClient.url("catalog/credentials"));
        try {
        	JsonObject jsonBody = new JsonObject();
        	// Only the username and password entries and the label are sent. Other keys and any
        	// ExternalSecret are not sent, and a missing entry is written as JSON null by Gson.
        	jsonBody.addProperty(Credentials.USERNAME, theCredentials.get(Credentials.USERNAME));
        	jsonBody.addProperty(Credentials.PASSWORD, theCredentials.get(Credentials.PASSWORD));
        	jsonBody.addProperty("label", theLabel);
        	req.setEntity(new StringEntity(jsonBody.toString()));
        	req.setHeader("Content-type", "application/json");
        	req.setHeader("Accept", "application/json");
        	
        	// try-with-resources closes the response after the body has been read as a string.
        	try (CloseableHttpResponse response = mClient.execute(req)){
        		JSONObject aJson =  new JSONObject(EntityUtils.toString(response.getEntity()));
        		// The reply must carry accessKey; org.json throws JSONException if it is absent,
        		// and that is wrapped below.
        		return aJson.getString("accessKey");
        	}
        } catch (Exception e) {
        	// A DrasatorException from the client is rethrown as is, so it is not wrapped twice.
        	Throwables.throwIfInstanceOf(e, DrasatorException.class);
        	throw new DrasatorException(e);
        }

    }

    /** 
     * Remove stored credentials
     */
    
    @Override
    public void removeCredential(UUID theId) {
    	// The path is catalog/credentials/ followed by the UUID's standard text form. The reply is
    	// not read, so the call returns normally unless execute throws.
    	HttpDelete req = new HttpDelete(mClient.url("catalog/credentials/" + theId.toString()));
    	try {
            mClient.execute(req);
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }
    
    /** 
     * List the stored credentials
     */
    
    @Override
    public List<Pair<UUID, String>> listCredentials() { 
    	HttpGet req = new HttpGet(mClient.url("catalog/credentials"));
    	try {
    		HttpResponse aResp = mClient.execute(req);

			// The reply must be a JSON array of objects, each with key and label.
			JsonArray aResult = BaseHttpClient.parseResponseAsJsonArray(aResp);
    		List<Pair<UUID, String>> results = new ArrayList<>();
			for (JsonElement cred : aResult) {
				JsonObject credObj = cred.getAsJsonObject();
				String key = credObj.get("key").getAsString();
				String label = credObj.get("label").getAsString();

				// A key that is not valid UUID text throws IllegalArgumentException, which becomes
				// a DrasatorException. For example, one entry with label "prod" gives a
				// one-element list, and an empty array gives an empty list.
				results.add(Pair.create(UUID.fromString(key), label));
			}
			return results;

		} catch (Exception e) {
            throw new DrasatorException(e);
        }
    }
    
    @Override
    public void runJob(String theJobName) {
        // The path is catalog/jobs/run, and the body is {"jobname": "<name>"}. The reply is not
        // read.
        HttpPost req = new HttpPost(mClient.url("catalog/jobs/run"));
        try {
        	JsonObject jsonBody = new JsonObject();
        	jsonBody.addProperty("jobname", theJobName);

        	req.setEntity(new StringEntity(jsonBody.toString()));
        	req.setHeader("Content-type", "application/json");
        	req.setHeader("Accept", "application/json");
        	mClient.execute(req);
        } catch (Exception e) {
        	Throwables.throwIfInstanceOf(e, DrasatorException.class);
        	throw new DrasatorException(e);
        }
    }
    
	@Override
	public ConnectionStatus getProviderConnectionStatus(Set<Statement> theProperties) {
		HttpPost req = new HttpPost(mClient.url("catalog/providers/test_connection_properties"));
        try {
        	JsonObject jsonBody = new JsonObject();
        	
        	// Each statement's predicate local name becomes a JSON key and its object's lexical
        	// form the value; subjects are ignored. A predicate ending in host with object db1
        	// gives "host": "db1". If two statements share a local name, the later one replaces
        	// the earlier, and Set iteration order decides which is later.
        	for(Statement aStatement: theProperties) {
        		jsonBody.addProperty(aStatement.predicate().localName(), Value.lex(aStatement.object()));
        	}

        	req.setEntity(new StringEntity(jsonBody.toString()));
        	req.setHeader("Content-type", "application/json");
        	req.setHeader("Accept", "application/json");
        	
        	HttpResponse aResp = mClient.execute(req);
			JsonObject respObj = BaseHttpClient.parseResponseAsJsonObject(aResp);
			
			// Both connected and message are required in the reply object.
			boolean connected = respObj.get("connected").getAsBoolean();
			String msg = respObj.get("message").getAsString();
			
			return new ConnectionStatus(connected, msg);
        } catch (Exception e) {
        	Throwables.throwIfInstanceOf(e, DrasatorException.class);
        	throw new DrasatorException(e);

		}
	}
}
