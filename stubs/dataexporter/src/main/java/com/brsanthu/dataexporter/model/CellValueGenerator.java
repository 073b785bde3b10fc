package com.brsanthu.dataexporter.model;

/**
 * Computes the value of a cell of a column that generates its own data (e.g. a row number).
 */
public interface CellValueGenerator {

    Object generateCellValue(CellDetails theCellDetails);
}
