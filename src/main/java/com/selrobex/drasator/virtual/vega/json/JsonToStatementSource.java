/*
 * Turns JSON data into an RDF statement source with materialization metadata, driven by a mapping
 * text that must hold exactly one JSON-model mapping. The parser is taken from its supplier once,
 * and a stream is built whose emit function walks the JSON as a sequence of top-level objects.
 * Each top-level object gets its own PathBindingStatementGenerator that sends statements to the
 * RDF handler. Metadata comes from the same JsonDataMapping the stream uses.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.ParsedFileToRdfStream;
import com.selrobex.drasator.virtual.vega.materialization.MaterializationMetadata;
import com.selrobex.drasator.virtual.vega.materialization.StatementSourceWithMetadata;
import com.fasterxml.jackson.core.JsonParser;
import com.drasator.stark.io.RDFHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;

public class JsonToStatementSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(JsonToStatementSource.class);

	public static StatementSourceWithMetadata from(String mappings, Path filePath) {
		// The supplier is called straight away in the streaming from, so the file is opened here
		// and a checked IOException surfaces as DrasatorException.
		return from(parseMappings(mappings), () -> {
			try {
				return JacksonConfig.JSON_FACTORY.createParser(filePath.toFile());
			} catch (IOException e) {
				throw new DrasatorException(e);
			}
		});
	}

	public static StatementSourceWithMetadata from(String mappings, InputStream data) {
		return from(parseMappings(mappings), () -> {
			try {
				return JacksonConfig.JSON_FACTORY.createParser(data);
			} catch (IOException e) {
				throw new DrasatorException(e);
			}
		});
	}

	@VisibleForTesting
	static Sms2Mapping parseMappings(String mappings) {
		// Parsed with a fixed base prefix; zero or several mappings fail with
		// IllegalArgumentException, a non-JSON model with IllegalStateException.
		List<Sms2Mapping> sms2Mappings = new QueryParserImpl().parseSms2Mappings(mappings, "tag:drasator:api:").second();
		Preconditions.checkArgument(sms2Mappings.size() == 1, "Multiple mappings prohibited for import");
		Sms2Mapping m = sms2Mappings.get(0);
		Preconditions.checkState(m.getSourceModel() == Sms2Mapping.Model.JSON, "JSON data model required for JSON import");

		if(LOGGER.isDebugEnabled()) {
			// Lists variable ids in ascending order with their names, to help match ids in later
			// debug output.
			m.getVarInfo().getAllVars().stream().sorted().forEach((v) -> LOGGER.debug(v + " -> " + m.getVarInfo().getName(v)));
		}
		return m;
	}

	/**
	 * Streaming API that returns a StatementSource over the JSON read by the supplied parser.
	 */
	public static StatementSourceWithMetadata from(Sms2Mapping m, Supplier<JsonParser> parserSupplier) {
		JsonParser parser = parserSupplier.get();
		// Closing is guarded so that a parser already closed, for example by the traversal at end
		// of input, is not closed again.
		Closeable closeable = () -> {
			if(!parser.isClosed()) {
				parser.close();
			}
		};

		JsonDataMapping jsonDataMapping = JsonDataMapping.from(m);

		// The statement source pairs the lazily run stream with the guarded closeable.
		StatementSources.RDFStreamStatementSource statementSource = new StatementSources.RDFStreamStatementSource(new JsonToRdfStream(parser, jsonDataMapping), closeable);
		JsonMetadataMapper jsonMetadataMapper = new JsonMetadataMapper(m, jsonDataMapping);
		MaterializationMetadata mm = jsonMetadataMapper.getMaterializationMetadata();

		return new StatementSourceWithMetadata(statementSource, mm);
	}

	private static class JsonToRdfStream extends ParsedFileToRdfStream {
		private final JsonParser mJsonParser;

		private JsonToRdfStream(JsonParser jsonParser, JsonDataMapping mapping) {
			super(parseAndEmit(jsonParser, mapping));
			this.mJsonParser = jsonParser;
		}

		private static Consumer<RDFHandler> parseAndEmit(JsonParser jsonParser, JsonDataMapping mapping) {
			// Nothing is read until the stream is given a handler; the traversal then runs to end
			// of input and closes the parser.
			return (rdfHandler) -> {
				JsonTraversal.visitObjectSequence(
					jsonParser,
					BindingJsonHandler::new,
					() -> {
						// A fresh generator with a copy of the dependency graph and a new root
						// bindings node is made for each top-level object, so bindings from one
						// object do not carry into the next.
						PathBindingStatementGenerator pathBinder = new PathBindingStatementGenerator(
							mapping.getPathBindingSpec(),
							mapping.getVarDepGraph().copy(),
							new BindingsNode(null, null),
							rdfHandler::handle
						);
						// Runs before the generator is handed to the traversal, once for each
						// top-level object.
						pathBinder.satisfyNoArgExprs(mapping.getPathBindingSpec().getBoundVars());
						return pathBinder;
					});
			};
		}

		@Override
		public String getName() {
			return "JSON";
		}

		@Override
		public long bytesRead() {
			// Progress is the parser's byte offset, which Jackson reports as -1 when it reads
			// characters rather than bytes.
			return mJsonParser.getCurrentLocation().getByteOffset();
		}

		@Override
		public void close() throws IOException {
			mJsonParser.close();
		}
	}
}
