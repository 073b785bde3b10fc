/*
 * Sends compute-based virtual graph imports to the server as JSON POST requests. The constructor
 * takes an admin connection, keeps it as the delegate for all other admin calls, and pulls out its
 * HTTP client. Each import method then builds a JsonObject from its arguments and posts it through
 * that client to a fixed virtual_graphs_compute path.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.protocols.http.JSON;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualAdminProtocolConsts;
import com.selrobex.drasator.virtual.api.admin.ComputeAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.http.entity.ContentType;

public class HttpComputeAdminConnectionImpl extends DelegatingAdminConnection implements ComputeAdminConnection, VirtualAdminProtocolConsts {
	protected final HttpAdminClientImpl mClient;
  public static final ContentType TEXT_PLAIN_UTF_8 = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), StandardCharsets.UTF_8);
  public static final ContentType MAPPING_SMS2 = ContentType.create("application/mapping+sms", StandardCharsets.UTF_8);

	/**
	 * The connection's client must be an HttpAdminClientImpl; any other client type makes the cast
	 * throw ClassCastException here, before any import can be attempted.
	 */
	protected HttpComputeAdminConnectionImpl(final AdminConnectionImpl theConnection) {
		super(theConnection);
		mClient = (HttpAdminClientImpl) theConnection.getClient();
	}

	@Override
	public void importGraph(String theDatabase, @Nullable String theDataSource, Properties theProps, String theMappings, String theNamedGraph, String thePartitionColumn, String theComputeSource, boolean theRemoveAll) {
		JsonObject payload = new JsonObject();
    payload.addProperty("db", theDatabase);
    // A null data source is still written, as a JSON null, since Gson's addProperty stores
    // JsonNull for a null String, whereas a null partition column is left out of the payload
    // entirely.
    payload.addProperty("data_source", theDataSource);
    payload.add("options", JSON.toJson(theProps));
    payload.addProperty("mappings", theMappings);
    payload.addProperty("named_graph", theNamedGraph);
    payload.addProperty("compute_source", theComputeSource);
    payload.addProperty("remove_all", theRemoveAll);
    if (thePartitionColumn != null) {
      payload.addProperty("partition_column", thePartitionColumn);
    }
		mClient.executeHttpPost("virtual_graphs_compute/import_db", payload);
	}

  @Override
  public void importFile(String theDatabase, String theComputeSource, Properties theProps, String theMappings, String theNamedGraph, VirtualGraphAdminConnection.InputFileType fileType, String theInputFile) {
    // the interface's order; its vgName names the compute source (a compute data source, or its properties)
    JsonObject payload = new JsonObject();
    payload.addProperty("db", theDatabase);
    payload.add("options", JSON.toJson(theProps));
    payload.addProperty("mappings", theMappings);
    payload.addProperty("named_graph", theNamedGraph);
    payload.addProperty("compute_source", theComputeSource);
    payload.addProperty("input_file", theInputFile);
    // The file type is sent as its enum constant name, so a null fileType throws
    // NullPointerException before anything is posted.
    payload.addProperty("input_file_type", fileType.name());
    mClient.executeHttpPost("virtual_graphs_compute/import", payload);
  }

}
