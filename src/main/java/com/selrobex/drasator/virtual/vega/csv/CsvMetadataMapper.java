/*
 * Builds materialization metadata for delimited data by pairing each plan variable with the header
 * name of the column bound to it. The header map from names to column indexes is inverted and
 * joined with DelimitedDataMapping's column-to-variable array. The result is handed to the base
 * class, which was built with the mapping's binds.
 */
package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.materialization.AbstractMetadataMapper;
import com.selrobex.drasator.virtual.vega.materialization.MaterializationMetadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Builds materialization metadata for a delimited file from its header and the provided SMS mapping.
 */
class CsvMetadataMapper extends AbstractMetadataMapper {

        private final DelimitedToStatementSource.RowSupplier mCsvRecordSupplier;
        private final DelimitedDataMapping mDelimitedDataMapping;

    CsvMetadataMapper(DelimitedToStatementSource.RowSupplier delimitedRecordSupplier,
                                  Sms2Mapping mapping,
                                  DelimitedDataMapping delimitedDataMapping) {
        super(mapping, delimitedDataMapping.getBinds());
        mCsvRecordSupplier = delimitedRecordSupplier;
        mDelimitedDataMapping = delimitedDataMapping;
    }

    MaterializationMetadata getMaterializationMetadata() {
        final int[] columnToVarMapping = mDelimitedDataMapping.getColumnToVarMapping();
        // Inverts the header map to index to name; Collectors.toMap throws IllegalStateException
        // if two names share an index.
        final Map<Integer, String> columnNamesByColumn =
                mCsvRecordSupplier.getHeaderMap()
                                  .entrySet().stream()
                                  .collect(Collectors.toMap(Map.Entry::getValue,
                                                            Map.Entry::getKey));

        final Map<Integer, String> pathNameByVar = new LinkedHashMap<>();

        // For each column c, the variable at columnToVarMapping[c] gets that column's name in
        // column order, e.g. header {a:0, b:1} with mapping [5, 7] gives {5:a, 7:b}.
        IntStream.range(0, columnToVarMapping.length)
                 .forEach(c -> pathNameByVar.put(columnToVarMapping[c], columnNamesByColumn.get(c)));

        return getMaterializationMetadata(pathNameByVar);
    }
}
