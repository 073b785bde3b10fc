/*
 * Turns delimited text rows into RDF statements using a single SMS2 mapping. The public from
 * overloads build a RowSupplier from a file or stream with Commons CSV, parse or generate the
 * mapping text, and bring it to SMS2 (R2RML goes to SMS1, then SMS1 goes to SMS2). They then pair
 * a DelimitedToRdfStream with materialization metadata in a StatementSourceWithMetadata. During
 * parsing, each row fills one reused solution with the row number and column literals, evaluates
 * the binds, and emits a statement for each scan pattern whose terms resolve. CSVParserWrapper
 * reads the first record early to derive a header and replays it, so the rows can be read once
 * only.
 */
package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamBase;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.DelegatingMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.LazySolutionFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.DrasatorMappingSyntaxWriter;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.mapping.MappingGenerator;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.materialization.MaterializationMetadata;
import com.selrobex.drasator.virtual.vega.materialization.StatementSourceWithMetadata;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFParsers;

import eu.optique.api.mapping.impl.InvalidR2RMLMappingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;

public class DelimitedToStatementSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(DelimitedToStatementSource.class);

    /**
     * Builds a row supplier over the file and delegates; a null mappings string makes the mapping
     * be generated from the file's header.
     */
    public static StatementSourceWithMetadata from(String mappings, Path filePath, Properties properties) {
        return from(mappings, createCsvRecordSupplier(filePath, properties), properties);
    }

    /**
     * The stream is wrapped in a BOM-skipping UTF-8 reader before delegating; a null mappings
     * string triggers mapping generation.
     */
    public static StatementSourceWithMetadata from(String mappings, InputStream data, Properties properties) {
        return from(mappings, createCsvRecordSupplier(data, properties), properties);
    }

    /**
     * The header map is available before any row is read, so both mapping generation and the SMS1
     * translation can resolve column names up front.
     */
    public static StatementSourceWithMetadata from(String mappings, DelimitedToStatementSource.RowSupplier rowSupplier, Properties properties) {
        return from(parseMappings(mappings, properties, rowSupplier.getHeaderMap()), rowSupplier);
    }

    /**
     * Brings whatever mapping text is given (null, R2RML, SMS1 or SMS2) to SMS2 and parses it,
     * requiring exactly one CSV or SQL mapping.
     */
    private static Sms2Mapping parseMappings(String mappings, Properties properties, Map<String, Integer> headerMap) {

        // If no mappings are specified use the default mappings generation logic.
        if (mappings == null) {
            mappings = generateMappings(properties, headerMap);
            // Recording SMS2 in the caller's Properties stops the syntax lookup below from
            // treating generated text as another syntax; the passed Properties object is changed
            // as a side effect.
            properties.setProperty("mappings.syntax", VirtualGraphMappingSyntax.SMS2.toString());
        }

        // Absent a mappings.syntax property the text is taken as SMS2.
        VirtualGraphMappingSyntax syntax = VirtualGraphMappingSyntax.get(properties.getProperty(
            "mappings.syntax",VirtualGraphMappingSyntax.SMS2.toString()));

        if(syntax==VirtualGraphMappingSyntax.R2RML) {
            try {
                // R2RML is read as Turtle with language-tag checking turned off; the parsed
                // statements are then rewritten as SMS1 text.
                final Set<Statement> stmts = RDFParsers.read(new ByteArrayInputStream(mappings.getBytes(Charsets.UTF_8)), RDFFormats.TURTLE, Options.of(ParserOptions.VERIFY_LANG, false));

                // The writer is given explicitly defined namespaces.
                final NamespacesImpl aNamespaces = new NamespacesImpl();
                // The writer uses only these prefixes, so the SMS1 output abbreviates the sms and
                // rr vocabularies consistently.
                aNamespaces.add(Namespaces.DEFAULT);
                aNamespaces.add("sms", "tag:drasator:api:mapping:");
                aNamespaces.add("rr", "http://www.w3.org/ns/r2rml#");
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();

                new DrasatorMappingSyntaxWriter().write(stmts, aNamespaces, bos);
                mappings = bos.toString(Charsets.UTF_8);
                // Switching the syntax to SMS1 makes the translated text fall through into the
                // SMS1-to-SMS2 block below.
                syntax = VirtualGraphMappingSyntax.SMS1;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InvalidR2RMLMappingException e) {
                throw new DrasatorException(e);
            }
        }

        if (syntax == VirtualGraphMappingSyntax.SMS1) {
            // Translates SMS1 -> SMS2. When the generated mappings are used, the syntax
            // was set to SMS2 in the first code block above, so no translation is needed.
            final String hashFunction = properties.getProperty("csv.hash.function", "SHA1");
            final DelimitedMappingsTranslator translator = new DelimitedMappingsTranslator(headerMap, hashFunction);
            mappings = translator.convertSmsToSms2(mappings);
        }

        // Only the second element of the parser's result pair, the list of mappings, is used here.
        final List<Sms2Mapping> sms2Mappings = new QueryParserImpl().parseSms2Mappings(mappings, "tag:drasator:api:").second();
        // An empty result also fails this check, so the get(0) below always has an element.
        Preconditions.checkArgument(sms2Mappings.size() == 1, "Multiple mappings prohibited for import");
        final Sms2Mapping m = sms2Mappings.get(0);
        Preconditions.checkState(m.getSourceModel() == Sms2Mapping.Model.CSV || m.getSourceModel() == Sms2Mapping.Model.SQL,
            "CSV or SQL mappings required for delimited import");

        // Lists each variable id with its name in id order, which helps relate mapping variables
        // to columns when debugging.
        if  (LOGGER.isDebugEnabled()){
            m.getVarInfo().getAllVars().stream().sorted().forEach(v -> LOGGER.debug("{} -> {}", v, m.getVarInfo().getName(v)));
        }

        return m;
    }

    /**
     * Builds SMS2 text for the header with MappingGenerator; the sanitized names become variables,
     * so two columns that sanitize to the same name make Collectors.toMap throw
     * IllegalStateException.
     */
    private static String generateMappings(Properties properties, Map<String, Integer> headerMap) {

        // Variables are created directly from the column names, so make them valid variable names.
        final Map<String, Integer> validNamesHeaderMap = 
                headerMap.entrySet()
                         .stream()
                         .collect(Collectors.toMap(e -> PlanVarInfo.Builder.toValidVarName(e.getKey()), 
                                                   Map.Entry::getValue));

        // get key from properties if it is defined
        Set<String> key = getPrimaryKey(properties);

        // no primary key, default to row number
        if (key.isEmpty()) {
            LOGGER.debug("No keys defined in unique.key.sets. Defaulting to row number.");
            key = Collections.singleton("_ROW_NUMBER_");
            // The synthetic column takes the next free index; for header {a=0, b=1} it becomes
            // _ROW_NUMBER_=2, and the row number serves as the subject key.
            validNamesHeaderMap.put("_ROW_NUMBER_", validNamesHeaderMap.size());
        }

        // The column list and the key together describe a one-table schema, and the mapping
        // generator derives triples maps from its default schema.
        final List<String> orderedColumnNames = DelimitedCalciteConfig.getOrderedColumnNames(validNamesHeaderMap);
        final RelBuilderContext relBldCtx = new DelimitedCalciteConfig(orderedColumnNames, key).newRelBldCtx();
        final MappingGenerator mappingGenerator = createMappingGenerator(relBldCtx, properties);
        final SchemaPlus schema = relBldCtx.getConfig().getDefaultSchema();
        final Set<TriplesMap> tm = mappingGenerator.generateTriplesMaps(Collections.singleton(schema));

        // Exactly one table is described, so any other count of triples maps is reported as an
        // error rather than silently picking one.
        Preconditions.checkState(tm.size() == 1,
                          "Expected one generated triples map, found " + tm.size());
        
        // An empty namespace set is passed, so no prefixes come from the serializer's namespaces.
        final DelimitedMappingSerializer serializer = new DelimitedMappingSerializer(tm.iterator().next(), new NamespacesImpl());
        return serializer.serialize();
    }


    /**
     * The base IRI defaults to the api.drasator.com address when "base" is unset; a configured
     * subject class is returned for every (s, t) pair given to the generator.
     */
    private static MappingGenerator createMappingGenerator(final RelBuilderContext relBldCtx, final Properties properties) {
        final boolean percentEncode = VirtualGraphOptions.isPercentEncode(properties);
        final IRI subjectClass = VirtualGraphOptions.getSubjectClass(properties);
        final boolean schemaInIris = VirtualGraphOptions.isSchemaInIris(properties, false);

        return subjectClass == null ? new MappingGenerator(relBldCtx, properties.getProperty("base", "http://api.drasator.com/"), percentEncode, schemaInIris, properties)
                                    : new MappingGenerator(relBldCtx, properties.getProperty("base", "http://api.drasator.com/"), percentEncode, schemaInIris, (s, t) -> subjectClass, properties);
    }


    /**
     * Reads the unique-key property and takes the first key set of the first table, in the maps'
     * iteration order. Missing or empty keys at any level give an empty set. For example, no
     * unique.key.sets gives {""=[]}, then [[]], then [] as the result, and generateMappings falls
     * back to the row number.
     */
    private static Set<String> getPrimaryKey(Properties properties) {
        // only the first key set of the first table is used.
        Map<String, Set<Set<String>>> uniqueKeySets = DataSourceOptions.getUniqueKeySets(properties);

        // if keys are not defined default to ROW_NUMBER to ensure exactly one triples map
        // will be generated.
        if (uniqueKeySets == null || uniqueKeySets.isEmpty()) {
            uniqueKeySets = Collections.singletonMap("", Collections.emptySet());
        }

        Set<Set<String>> keysForTable = uniqueKeySets.values().iterator().next();

        // if keys exist for table, but keys sets are empty, ensure one key
        // set is created that will contain no keys.
        if (keysForTable.isEmpty()) {
            keysForTable = Collections.singleton(Collections.emptySet());
        }

        final Set<String> key = keysForTable.iterator().next();
        // Key names are sanitized the same way as the column names so they match the keys of
        // validNamesHeaderMap.
        return key.stream()
                  .map(PlanVarInfo.Builder::toValidVarName)
                  .collect(Collectors.toSet());
    }

    /**
     * The mapping is resolved against the header once; the stream and the metadata mapper share
     * the same row supplier and resolved mapping.
     */
    public static StatementSourceWithMetadata from(Sms2Mapping m, RowSupplier csvRecordSupplier) {
        final DelimitedDataMapping delimitedDataMapping = DelimitedDataMapping.from(m, csvRecordSupplier.getHeaderMap());
        final RDFStream rdfStream = new DelimitedToRdfStream(csvRecordSupplier, delimitedDataMapping);

        final CsvMetadataMapper csvMetadataMapper = new CsvMetadataMapper(csvRecordSupplier, m, delimitedDataMapping);
        final MaterializationMetadata mm = csvMetadataMapper.getMaterializationMetadata();

        return new StatementSourceWithMetadata(new StatementSources.RDFStreamStatementSource(rdfStream), mm);
    }

    /**
     * Presents the rows as an RDF stream: each record is evaluated against the mapping's scans and
     * the resulting statements are pushed to the handler.
     */
    private static class DelimitedToRdfStream extends RDFStreamBase {

        private final RowSupplier csvRecordSupplier;
        private final DelimitedDataMapping mapping;

        private DelimitedToRdfStream(RowSupplier csvRecordSupplier, DelimitedDataMapping mapping) {
            this.csvRecordSupplier = csvRecordSupplier;
            this.mapping = mapping;
        }

        @Override
        public void parse(RDFHandler handler) throws RDFHandlerException {

            final List<Pair<Integer, Expression>> binds = mapping.getBinds();
            final List<ScanNode> scans = mapping.getScans();
            final int rowNumVar = mapping.rowNumVar;
            final int[] columnToVarMapping = mapping.getColumnToVarMapping();

            // One solution and its ValueSolution view are created once and reused for all rows;
            // the dictionary wraps null and is only passed through to them.
            final MappingDictionary dummy = new DelegatingMappingDictionary(null);
            final Solution soln = new LazySolutionFactory(dummy, mapping.getVars()).newSolution();
            final ValueSolution valueSoln = new ValueSolution(soln, dummy);

            // Counts data records from 1 (a header line is not counted); the value binds the row
            // variable and labels errors.
            int rowNum = 1;

            handler.start();
            // try-with-resources closes the row iterator, which for CSV suppliers closes the
            // parser and its reader, even when a row fails.
            try (CloseableIterator<IntFunction<String>> records = csvRecordSupplier.getRows()) {
                // The lambda adapts the iterator for for-each; it yields the same iterator, so it
                // can be walked only once.
                for (IntFunction<String> record : (Iterable<IntFunction<String>>) () -> records) {

                    // Clearing first keeps values from the previous row from leaking into columns
                    // that are empty or missing in this one.
                    soln.clear();

                    // assign the row number
                    if (rowNumVar != -1) {
                        // A rowNumVar of -1 means the mapping never refers to the row number.
                        soln.setValue(rowNumVar, ValueOrError.Int.of(rowNum).value(), null);
                    }

                    // assign the variables from the columns values
                    for (int col = 0; col < columnToVarMapping.length; col++) {
                        // Entries are variable ids indexed by column position, with -1 for columns
                        // the mapping does not use.
                        int var = columnToVarMapping[col];
                        if (var != -1) {
                            String val = record.apply(col);
                            // if val is null assume the field is missing in this record,
                            // so leave var unbound.
                            if (val != null) {
                                soln.setValue(var, Values.literal(val), null);
                            }
                        }
                    }

                    // compute any bind operations based on variable assigned above
                    for (Pair<Integer, Expression> pair : binds) {
                        int var = pair.first();
                        Expression expr = pair.second();
                        ValueOrError result = expr.evaluate(valueSoln);
                        // if the result is an error, leave var unbound
                        if (!result.isError()) {
                            soln.setValue(var, result.value(), null);
                        }
                    }

                    // generate actual statements
                    for (final ScanNode scan : scans) {
                        // generate statements from the scan
                        generateStatement(scan.getSubject(), scan.getPredicate(), scan.getObject(), valueSoln, handler);
                    }

                    // Incremented only after the whole row is handled, so an exception reports the
                    // record being processed.
                    ++rowNum;
                }
            } catch (RuntimeException e) {
                throw new DrasatorException(e.getClass().getSimpleName() + " occurred processing record "
                                           + rowNum + ": " + e.getMessage(), e);
            } finally {
                handler.end();
            }
        }

        /**
         * Emits a statement only when all three terms evaluate without error, the subject is a
         * Resource and the predicate an IRI; otherwise it emits nothing and returns null.
         */
        private Statement generateStatement(final QueryTerm subj, final QueryTerm pred, final QueryTerm obj, ValueSolution soln, RDFHandler handler) {

            final ValueOrError s = getValue(subj, soln, handler);
            final ValueOrError p = getValue(pred, soln, handler);
            final ValueOrError o = getValue(obj, soln, handler);

            if (!s.isError() && !p.isError() && !o.isError() &&
                s.value() instanceof Resource &&
                p.value() instanceof IRI) {
                Statement stmt = Values.statement((Resource)s.value(), (IRI)p.value(), o.value());
                handler.handle(stmt);
                return stmt;
            }
            else {
                return null;
            }
        }

        /**
         * Constants give their own value and variables are looked up by name in the row's
         * solution. An embedded triple pattern is generated recursively, so its inner statement is
         * also sent to the handler before being used as a term.
         */
        private ValueOrError getValue(final QueryTerm term, ValueSolution soln, RDFHandler handler) {
            if (term instanceof EmbeddedTriplePattern) {
                final EmbeddedTriplePattern pattern = (EmbeddedTriplePattern) term;
                final Statement stmt = generateStatement(pattern.getSubject(), pattern.getPredicate(), pattern.getObject(), soln, handler);
                return ValueOrError.General.of(stmt);
            } else {
                return term.isConstant() ? term.getValue() : soln.get(term.getName());
            }
        }

        /**
         * Identifies the stream by a fixed name; the progress methods below always report zero.
         */
        @Override
        public String getName() {
            return "DELIMITED";
        }

        @Override
        public long bytesRead() {
            return 0;
        }

        @Override
        public long length() {
            return 0;
        }

        @Override
        public long estimatedCount() {
            return 0;
        }
    }

    /**
     * The header maps column names to indexes; each row is a function from column index to value,
     * where null means the field is absent.
     */
    public static interface RowSupplier {

        public Map<String, Integer> getHeaderMap();

        public CloseableIterator<IntFunction<String>> getRows();
    }

    /**
     * getRows hands back the single iterator given to the constructor, so its rows can be read
     * only once in total.
     */
    public static class DefaultRowSupplier implements RowSupplier {

        private final Map<String, Integer> header;
        private final CloseableIterator<IntFunction<String>> rows;

        public DefaultRowSupplier(Map<String, Integer> theHeader, CloseableIterator<IntFunction<String>> theRows) {
            this.header = theHeader;
            this.rows = theRows;
        }

        @Override
        public Map<String, Integer> getHeaderMap() {
            return this.header;
        }

        @Override
        public CloseableIterator<IntFunction<String>> getRows() {
            return this.rows;
        }

    }

    /**
     * Starts from Commons CSV DEFAULT and overrides the delimiter, quote and escape only when the
     * property is present. csv.header defaults to true, so the first line supplies the names. With
     * it false, CSVParserWrapper names columns "0", "1" and so on.
     */
    public static RowSupplier createCsvRecordSupplier(InputStreamReader inputStreamReader, Properties properties) throws IOException {

        CSVFormat format = CSVFormat.DEFAULT;

        if (properties.containsKey("csv.separator")) {
            format = format.withDelimiter(toChar(properties.getProperty("csv.separator")));
        }
        if (properties.containsKey("csv.quote")) {
            format = format.withQuote(toChar(properties.getProperty("csv.quote")));
        }
        if (properties.containsKey("csv.escape")) {
            format = format.withEscape(toChar(properties.getProperty("csv.escape")));
        }
        if (properties.getProperty("csv.header", "true").equalsIgnoreCase("true")) {
            format = format.withHeader();
        }

        // With csv.skip.empty defaulting to true, empty fields become null and so leave their
        // variables unbound.
        final boolean skipEmpty = properties.getProperty("csv.skip.empty", "true").equalsIgnoreCase("true");

        final CSVParserWrapper parser = new CSVParserWrapper(new CSVParser(inputStreamReader, format));

        // One wrapper is reused for every record, so a row function is only valid until the
        // iterator's next call; callers must not keep it.
        final CSVRecordWrapper wrapper = new CSVRecordWrapper(skipEmpty);

        final CloseableIterator<IntFunction<String>> rows = CloseableIterator.transform(parser.getRecords(),  (record) -> {
            wrapper.setRecord(record);
            return wrapper;
        });

        return new DefaultRowSupplier(parser.getHeaderMap(), rows);
    }

    /**
     * The BOM is stripped before decoding as UTF-8; the file stream stays open until the rows
     * iterator is closed, which closes the parser.
     */
    public static RowSupplier createCsvRecordSupplier(Path filePath, Properties properties) {
        try {
            InputStreamReader reader = new InputStreamReader(new BOMInputStream(new FileInputStream(filePath.toFile())), Charsets.UTF_8);
            return createCsvRecordSupplier(reader, properties);
        }
        catch (IOException e) {
            // I/O failures while reading the header or first record surface as DrasatorException.
            throw new DrasatorException(e);
        }
    }

    public static RowSupplier createCsvRecordSupplier(InputStream is, Properties properties) {
        try {
            return createCsvRecordSupplier(new InputStreamReader(new BOMInputStream(is), Charsets.UTF_8), properties);
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Separator, quote and escape values must be exactly one character: ";" passes, while "" or
     * "::" fails with IllegalArgumentException.
     */
    private static char toChar(String value) {
        Preconditions.checkArgument(value.length() == 1, "Expecting a single character but got '%s'", value);
        return value.charAt(0);
    }

    /**
     * A reusable wrapper around a CSVRecord implementing the <code>IntFunction</code> interface.
     *
     */
    public static class CSVRecordWrapper implements IntFunction<String> {

        /**
         * Replaced for each row by setRecord before apply is called.
         */
        private CSVRecord record;
        private final boolean skipEmpty;

        public CSVRecordWrapper(boolean theSkipEmpty) { this.skipEmpty = theSkipEmpty; }

        public void setRecord(CSVRecord theRecord) {
            this.record = theRecord;
        }


        /**
         * For a record with three fields, apply(5) returns null; with skipEmpty true, an empty
         * field also returns null.
         */
        @Override
        public String apply(int column) {
            // a column missing from this record is treated as an absent value
            if (column >= record.size()) {
                return null;
            }
            String result = record.get(column);
            return skipEmpty && result.isEmpty() ? null : result;
        }

    }


    /**
     * Reads the first record eagerly so a header can be derived even when the format defines none,
     * then replays that record as the first item of getRecords.
     */
    static class CSVParserWrapper {

        private final CSVParser mParser;
        private final Iterator<CSVRecord> mIterator;
        private final CSVRecord mFirstRecord;
        private final Map<String, Integer> mHeaderMap;

        private boolean mStarted = false;
        /**
         * Stays true until the buffered first record has been handed out; afterwards calls go
         * straight to the parser's iterator.
         */
        private boolean mAhead = true;

        CSVParserWrapper(CSVParser parser) {
            mParser = parser;
            mIterator = mParser.iterator();

            if (mIterator.hasNext()) {
                mFirstRecord = mIterator.next();
            }
            else {
                mFirstRecord = null;
            }

            Map<String, Integer> headerMap = mParser.getHeaderMap();

            // With no header in the format, names are the positions of the first record, e.g.
            // "x,y,z" gives {"0"=0, "1"=1, "2"=2}; input with no records gives an empty map.
            if (headerMap == null) {
                headerMap = new LinkedHashMap<>();
                if (mFirstRecord != null) {
                    int size = mFirstRecord.size();
                    for (int i = 0; i < size; i++) {
                        headerMap.put(String.valueOf(i), i);
                    }
                }
            }

            mHeaderMap = headerMap;
        }

        Map<String, Integer> getHeaderMap() {
            return mHeaderMap;
        }

        /**
         * Only one call is allowed, because the parser's iterator and the buffered first record
         * cannot be replayed.
         */
        CloseableIterator<CSVRecord> getRecords() {

            if (mStarted) {
                throw new IllegalStateException("getRecords already called");
            }

            mStarted = true;

            return new CloseableIterator<CSVRecord>() {

                @Override
                public void close() {
                    // Closing the parser also closes its reader; an IOException here is only
                    // logged as a warning, so close never throws it.
                    try {
                        mParser.close();
                    }
                    catch (IOException e) {
                        LOGGER.warn("Error closing CSV Parser", e);
                    }
                }

                @Override
                public boolean hasNext() {
                    if (mAhead) {
                        return mFirstRecord != null;
                    }
                    else {
                        return mIterator.hasNext();
                    }
                }

                @Override
                public CSVRecord next() {
                    // The first call returns the buffered record, or throws NoSuchElementException
                    // for empty input; later calls read from the parser.
                    if (mAhead) {
                        if (mFirstRecord == null) {
                            throw new NoSuchElementException();
                        }
                        else {
                            mAhead = false;
                            return mFirstRecord;
                        }
                    }
                    else {
                        return mIterator.next();
                    }
                }

            };

        }
    }
}
