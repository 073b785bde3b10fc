/*
 * Serves the HTTP admin of virtual graphs, data sources and compute imports by turning URL
 * segments and JSON bodies into calls on the virtual graph registry. Each entry point reads
 * segment 2 as a name or a reserved word (list, import, import_db) and segment 3 as an operation,
 * then dispatches on the HTTP method. Static helpers turn JSON bodies into strings, Properties or
 * Turtle statement sets. Responses are JSON, Turtle, plain text or an empty OK, and unmatched
 * paths end in ResourceNotFoundException. The registry keys some calls by plain name and others by
 * an IRI built from a fixed prefix and that name.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.virtual.VirtualGraphImportDb;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.externalcompute.VirtualGraphExternalCompute;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.vega.DataSourceQueryService;
import com.selrobex.drasator.virtual.vega.csv.DelimitedToStatementSource;
import com.selrobex.drasator.virtual.vega.json.JsonToStatementSource;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import io.undertow.server.handlers.form.FormData;

/**
 * The administration of virtual graphs (<code>/admin/virtual_graphs/...</code>) and of their data sources
 * (<code>/admin/data_sources/...</code>), through the kernel's virtual graph registry.
 */
final class VirtualEndpoints {

	/**
	 * Combined with a graph name by Values.iri to key registry lookups that take an IRI.
	 */
	private static final String GRAPH_PREFIX = "virtual://";

	/**
	 * Combined with a data source name by Values.iri, as for graphs.
	 */
	private static final String SOURCE_PREFIX = "data-source://";

	private final Kernel mKernel;

	private final VirtualGraphRegistry mRegistry;

	/**
	 * Bound to this kernel and registry; both imports below use it or mCompute, never the server's
	 * own threads.
	 */
	private final VirtualGraphImportDb mImport;

	private final DataSourceQueryService mQueries;

	private final VirtualGraphExternalCompute mCompute;

	VirtualEndpoints(final Kernel theKernel, final VirtualGraphRegistry theRegistry, final DataSourceQueryService theQueries) {
		mKernel = theKernel;
		mRegistry = theRegistry;
		mQueries = theQueries;
		// the import runs in the request's thread, as its user
		mImport = new VirtualGraphImportDb(() -> theKernel, Runnable::run, theRegistry);
		// Same in-thread executor as the import, plus the registry's external compute for running
		// the job.
		mCompute = new VirtualGraphExternalCompute(() -> theKernel, Runnable::run, theRegistry, theRegistry.getExternalCompute());
	}

	/**
	 * The imports of the compute admin (<code>/admin/virtual_graphs_compute/import_db</code> and <code>import</code>):
	 * the mappings are materialized into a named graph of the database by a job on the external compute of
	 * <code>compute_source</code> (a compute data source's name, or its connection properties).
	 */
	void compute(final ServerRequest theRequest) throws Exception {
		// Only POST to import_db or import is served; any other name or method is reported as not
		// found.
		final String aName = theRequest.segment(2);
		if (!theRequest.isPost() || aName == null || !(aName.equals("import_db") || aName.equals("import"))) {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
		final JsonObject aBody = body(theRequest);
		// The JSON options are flattened to Properties, then written in properties-file text
		// because the import APIs take options as a string; store always adds a timestamp comment
		// line, so the string is never empty even with no options.
		final String aOptions = optionsString(properties(aBody.getAsJsonObject("options")));
		if (aName.equals("import_db")) {
			// remove_all is false when the key is absent.
			mCompute.importDb(string(aBody, "db"), string(aBody, "data_source"), aOptions, string(aBody, "mappings"), string(aBody, "named_graph"),
			                  string(aBody, "compute_source"), string(aBody, "partition_column"),
			                  aBody.has("remove_all") && aBody.get("remove_all").getAsBoolean());
		}
		else {
			// Unlike the graphs import, input_file here is a string in the JSON body, not a
			// multipart upload.
			mCompute.importFile(string(aBody, "db"), aOptions, string(aBody, "mappings"), string(aBody, "named_graph"),
			                    string(aBody, "compute_source"), string(aBody, "input_file"));
		}
		theRequest.ok();
	}

	/**
	 * Dispatches /admin/virtual_graphs: POST to the root creates, reserved names run imports or
	 * the listing, and any other name addresses one graph, optionally with an operation in segment
	 * 3.
	 */
	void graphs(final ServerRequest theRequest) throws Exception {
		final String aName = theRequest.segment(2);
		final String aOperation = theRequest.segment(3);

		if (aName == null) {
			if (!theRequest.isPost()) {
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
			}
			// Null name tells addGraph to take the name from the body and treat the call as a
			// create.
			addGraph(body(theRequest), null);
			theRequest.ok();
			return;
		}

		// Reserved words are matched before any graph lookup, so a graph actually named list,
		// import or import_db cannot be addressed here.
		if (aName.equals("import_db")) {
			// copy what the mappings give into a named graph of the database
			final JsonObject aBody = body(theRequest);
			mImport.importDb(string(aBody, "db"), string(aBody, "data_source"), optionsString(properties(aBody.getAsJsonObject("options"))),
			                 string(aBody, "mappings"), string(aBody, "named_graph"),
			                 aBody.has("remove_all") && aBody.get("remove_all").getAsBoolean());
			theRequest.ok();
			return;
		}

		if (aName.equals("import")) {
			// Reads a multipart form, not JSON, so body(theRequest) must not be called first.
			importFile(theRequest);
			theRequest.ok();
			return;
		}

		if (aName.equals("list")) {
			final JsonArray aGraphs = new JsonArray();
			mRegistry.getVirtualGraphInfos().forEach(aInfo -> aGraphs.add(toJson(aInfo)));
			final JsonObject aResult = new JsonObject();
			aResult.add("virtual_graphs", aGraphs);
			theRequest.json(aResult);
			return;
		}

		final IRI aGraph = Values.iri(GRAPH_PREFIX, aName);

		// Without an operation, DELETE answers 204 with no body and PUT replaces the graph named
		// in the path; other methods are not found.
		if (aOperation == null) {
			if (theRequest.isDelete()) {
				// False means no graph had that name, reported as not found rather than as
				// success.
				if (mRegistry.removeGraph(aName)) {
					theRequest.exchange().setStatusCode(204);
					theRequest.exchange().endExchange();
					return;
				}
				throw new ResourceNotFoundException("Virtual graph not found: " + aName);
			}
			if (theRequest.isPut()) {
				addGraph(body(theRequest), aName);
				theRequest.ok();
				return;
			}
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}

		// Checked once here so every operation below can assume the graph exists.
		if (!mRegistry.contains(aGraph)) {
			throw new ResourceNotFoundException("Virtual graph not found: " + aName);
		}

		switch (aOperation) {
			case "info": {
				final JsonObject aResult = new JsonObject();
				aResult.add("info", toJson(mRegistry.getVirtualGraphInfo(aGraph)));
				theRequest.json(aResult);
				return;
			}
			case "online":
				// Like removeGraph, online takes the plain name, while info, options and mappings
				// take the IRI.
				mRegistry.online(aName);
				theRequest.ok();
				return;
			case "options":
				theRequest.json(options(mRegistry.getVirtualGraphOptions(aGraph)));
				return;
			case "mappings":
				theRequest.send(200, RDFFormats.TURTLE.defaultMimeType(), RDFWriters.toString(mRegistry.getMappings(aGraph), RDFFormats.TURTLE));
				return;
			case "mappingsString":
				// Segment 4 picks the text: absent or SMS2 (any case) gives getMappingsSms2 with
				// the default namespaces; any other value gives getOriginalMappingsString.
				final String aSyntax = theRequest.segment(4);
				theRequest.text(aSyntax == null || aSyntax.equalsIgnoreCase("SMS2")
				                ? mRegistry.getMappingsSms2(aGraph, Namespaces.DEFAULT)
				                : mRegistry.getOriginalMappingsString(aName));
				return;
			case "available": {
				final JsonObject aResult = new JsonObject();
				aResult.addProperty("available", mRegistry.getVirtualGraphInfo(aGraph).isAvailable());
				theRequest.json(aResult);
				return;
			}
			default:
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	/**
	 * Dispatches /admin/data_sources the same way as graphs: POST to the root creates, list lists,
	 * and any other name addresses one source.
	 */
	void sources(final ServerRequest theRequest) throws Exception {
		final String aName = theRequest.segment(2);
		final String aOperation = theRequest.segment(3);

		if (aName == null) {
			if (!theRequest.isPost()) {
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
			}
			final JsonObject aBody = body(theRequest);
			// The body must carry name; the three flags differ from the PUT below only in the
			// first, which is true there.
			mRegistry.addDataSource(aBody.get("name").getAsString(), metadata(aBody), properties(aBody.getAsJsonObject("options")), false, false, true);
			theRequest.ok();
			return;
		}

		if (aName.equals("list")) {
			final JsonArray aSources = new JsonArray();
			mRegistry.getDataSourceInfos().forEach(aInfo -> aSources.add(toJson(aInfo)));
			final JsonObject aResult = new JsonObject();
			aResult.add("data_sources", aSources);
			theRequest.json(aResult);
			return;
		}

		final IRI aSource = Values.iri(SOURCE_PREFIX, aName);

		if (aOperation == null) {
			if (theRequest.isDelete()) {
				// The force query flag is passed through to the removal.
				if (mRegistry.removeDataSource(aName, theRequest.flag("force"))) {
					theRequest.exchange().setStatusCode(204);
					theRequest.exchange().endExchange();
					return;
				}
				throw new ResourceNotFoundException("Data source not found: " + aName);
			}
			if (theRequest.isPut()) {
				final JsonObject aBody = body(theRequest);
				final Properties aOptions = properties(aBody.getAsJsonObject("options"));
				// With delta_options the sent options are merged over the stored ones, e.g. stored
				// {a=1, b=2} and sent {b=3} give {a=1, b=3}; aOptions is cleared and refilled so
				// the merged set reaches addDataSource below.
				if (aBody.has("delta_options") && aBody.get("delta_options").getAsBoolean()) {
					// the options sent change those the source has
					final Properties aAll = new Properties();
					aAll.putAll(mRegistry.getDataSourceOptions(aSource));
					aAll.putAll(aOptions);
					aOptions.clear();
					aOptions.putAll(aAll);
				}
				// true as the fourth argument marks a replace, as on PUT; force is false unless
				// the body sets it.
				mRegistry.addDataSource(aName, metadata(aBody), aOptions, true,
				                        aBody.has("force") && aBody.get("force").getAsBoolean(), true);
				// the client sends a shared source's flag back unchanged: only an unshared one is shared
				if (aBody.has("sharable") && aBody.get("sharable").getAsBoolean() && !mRegistry.getDataSourceInfo(aSource).isSharable()) {
					mRegistry.shareDataSource(aName);
				}
				theRequest.ok();
				return;
			}
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}

		switch (aOperation) {
			case "info": {
				final JsonObject aResult = new JsonObject();
				aResult.add("info", toJson(mRegistry.getDataSourceInfo(aSource)));
				theRequest.json(aResult);
				return;
			}
			case "options":
				theRequest.json(options(mRegistry.getDataSourceOptions(aSource)));
				return;
			case "online":
				mRegistry.onlineDataSource(aName);
				theRequest.ok();
				return;
			case "share":
				mRegistry.shareDataSource(aName);
				theRequest.ok();
				return;
			case "metadata":
				// PUT replaces the metadata with the Turtle body; any other method returns it as
				// Turtle.
				if (theRequest.isPut()) {
					mRegistry.replaceDataSourceMetadata(aSource, RDFParsers.read(theRequest.body(), RDFFormats.TURTLE));
					theRequest.ok();
				}
				else {
					theRequest.send(200, RDFFormats.TURTLE.defaultMimeType(), RDFWriters.toString(mRegistry.getDataSourceMetadata(aSource), RDFFormats.TURTLE));
				}
				return;
			case "refresh_metadata":
				// name is optional in the body and passed as null when absent.
				mRegistry.refreshMetadata(aSource, string(body(theRequest), "name"));
				theRequest.ok();
				return;
			case "tables": {
				final JsonArray aTables = new JsonArray();
				// Sent as a bare JSON array, not wrapped in an object as the list responses are.
				for (QualifiedTableName aTable : mRegistry.getDataSourceTables(aSource)) {
					final JsonObject aObj = new JsonObject();
					aObj.addProperty("catalog", aTable.getCatalogName());
					aObj.addProperty("schema", aTable.getSchemaName());
					aObj.addProperty("table_name", aTable.getTableName());
					aTables.add(aObj);
				}
				theRequest.json(aTables);
				return;
			}
			case "test_data_source":
				mRegistry.getDataSource(aSource).test();
				theRequest.ok();
				return;
			case "query": {
				// a native query of the source; its rows as the client reads them
				final JsonObject aBody = body(theRequest);
				// The timeout header is passed as received, null when not sent; the result is
				// serialized whole with Gson.
				final DataSourceQueryResult aResult = mQueries.runQuery(mRegistry.getDataSource(aSource), string(aBody, "query"), theRequest.user(),
				                                                        theRequest.header("timeout"), properties(aBody.getAsJsonObject("options")));
				theRequest.send(200, "application/json", new Gson().toJson(aResult));
				return;
			}
			case "refresh_counts":
				mRegistry.refreshCounts(aSource, string(body(theRequest), "name"));
				theRequest.ok();
				return;
			default:
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	/**
	 * Add (or, with a name, replace) the virtual graph described by the JSON body: <code>name</code>,
	 * <code>db</code>, <code>mappings</code>, <code>options</code>, <code>data_source</code>, <code>metadata</code>.
	 */
	private void addGraph(final JsonObject theBody, final String theName) throws IOException {
		// On PUT the path supplies the name; on POST the body must, and theName != null tells the
		// registry the call is a replace.
		final String aName = theName != null ? theName : theBody.get("name").getAsString();
		final String aDatabase = string(theBody, "db");
		final String aMappings = string(theBody, "mappings");
		final String aOptions = optionsString(properties(theBody.getAsJsonObject("options")));
		final String aDataSource = string(theBody, "data_source");
		final Set<Statement> aMetadata = metadata(theBody);

		// Two registry overloads, with or without a data source name; absent mappings are sent as
		// an empty string.
		if (aDataSource == null) {
			mRegistry.addGraph(aName, aMetadata, aDatabase, aOptions, aMappings == null ? "" : aMappings, theName != null);
		}
		else {
			mRegistry.addGraph(aName, aDataSource, aMetadata, aDatabase, aOptions, aMappings == null ? "" : aMappings, theName != null);
		}
	}

	private static JsonObject body(final ServerRequest theRequest) throws IOException {
		// The body must be a JSON object; malformed JSON or a non-object throws before any
		// registry call.
		return JsonParser.parseString(theRequest.bodyAsString()).getAsJsonObject();
	}

	/**
	 * Imports the CSV or JSON file of the admin's importFile (a multipart body: database, mappings, options,
	 * named_graph, input_file_type, input_file) into the database, in a transaction of the request's user: the
	 * statements its mappings give (for CSV without mappings, those made from the options and the header), in the named
	 * graph if one is given.
	 */
	private void importFile(final ServerRequest theRequest) throws IOException {
		final FormData aForm = theRequest.form();
		// Only input_file is required; mappings may be absent.
		if (aForm == null || aForm.getFirst("input_file") == null) {
			throw new IllegalArgumentException("No file to import was sent");
		}
		final FormData.FormValue aMappings = aForm.getFirst("mappings");
		final String aMappingsString = aMappings == null ? null
		                                                  : new String(read(aMappings), StandardCharsets.UTF_8);
		// Here options come as a properties-file string in the options parameter, defaulting to
		// empty, not as a JSON object.
		final Properties aOptions = PropertiesBuilder.propertiesFromString(theRequest.param("options", ""));
		try (InputStream aInput = new ByteArrayInputStream(read(aForm.getFirst("input_file")))) {
			// Only the exact value JSON selects the JSON reader; anything else, including no type,
			// is read as delimited text with the options.
			final StatementSource aSource = "JSON".equals(theRequest.param("input_file_type"))
			                                ? JsonToStatementSource.from(aMappingsString, aInput).getStatementSource()
			                                : DelimitedToStatementSource.from(aMappingsString, aInput, aOptions).getStatementSource();
			// The connection is closed by try-with-resources; if add throws, commit is skipped and
			// the statements are not committed.
			try (DatabaseConnection aConn = mKernel.getConnection(theRequest.param("database"), com.selrobex.common.base.Options.empty())) {
				aConn.begin();
				// With named_graph the statements are placed in that context; otherwise they keep
				// the context the source gives.
				aConn.add(theRequest.has("named_graph")
				          ? StatementSources.usingContext(aSource, Values.iri(theRequest.param("named_graph")))
				          : aSource);
				aConn.commit();
			}
		}
	}

	/**
	 * A file part is read fully into memory; a plain field is encoded as UTF-8.
	 */
	private static byte[] read(final FormData.FormValue theValue) throws IOException {
		if (theValue.isFileItem()) {
			try (InputStream aInput = theValue.getFileItem().getInputStream()) {
				return aInput.readAllBytes();
			}
		}
		return theValue.getValue().getBytes(StandardCharsets.UTF_8);
	}

	private static String string(final JsonObject theObj, final String theKey) {
		// Absent keys and JSON null both give null; numbers and booleans give their text.
		return theObj.has(theKey) && !theObj.get(theKey).isJsonNull() ? theObj.get(theKey).getAsString() : null;
	}

	private static Set<Statement> metadata(final JsonObject theBody) throws IOException {
		final String aMetadata = string(theBody, "metadata");
		// Null when the body has no metadata; otherwise the text is parsed as Turtle.
		return aMetadata == null ? null : RDFParsers.read(new ByteArrayInputStream(aMetadata.getBytes(StandardCharsets.UTF_8)), RDFFormats.TURTLE);
	}

	private static Properties properties(final JsonObject theOptions) {
		final Properties aProperties = new Properties();
		if (theOptions != null) {
			for (Map.Entry<String, JsonElement> aOption : theOptions.entrySet()) {
				// Primitives keep their text and nested values become JSON text, e.g.
				// {"a":1,"b":{"c":true}} gives a=1 and b={"c":true}; a null options object gives
				// empty Properties.
				aProperties.setProperty(aOption.getKey(), aOption.getValue().isJsonPrimitive() ? aOption.getValue().getAsString() : aOption.getValue().toString());
			}
		}
		return aProperties;
	}

	private static String optionsString(final Properties theProperties) throws IOException {
		final StringWriter aWriter = new StringWriter();
		theProperties.store(aWriter, null);
		return aWriter.toString();
	}

	private static JsonObject options(final Properties theProperties) {
		final JsonObject aOptions = new JsonObject();
		// stringPropertyNames includes keys from the Properties defaults, and the result is
		// wrapped under "options".
		theProperties.stringPropertyNames().forEach(aName -> aOptions.addProperty(aName, theProperties.getProperty(aName)));
		final JsonObject aResult = new JsonObject();
		aResult.add("options", aOptions);
		return aResult;
	}

	private static JsonObject toJson(final VirtualGraphInfo theInfo) {
		final JsonObject aObj = new JsonObject();
		aObj.addProperty("name", theInfo.getName());
		aObj.addProperty("data_source", theInfo.getDataSourceName());
		aObj.addProperty("database", theInfo.getDatabase());
		aObj.addProperty("available", theInfo.isAvailable());
		return aObj;
	}

	private static JsonObject toJson(final DataSourceInfo theInfo) {
		final JsonObject aObj = new JsonObject();
		// The entity name is written as its string form.
		aObj.addProperty("entityName", theInfo.getEntityName().toString());
		aObj.addProperty("sharable", theInfo.isSharable());
		aObj.addProperty("available", theInfo.isAvailable());
		aObj.addProperty("type", theInfo.getType());
		return aObj;
	}
}
