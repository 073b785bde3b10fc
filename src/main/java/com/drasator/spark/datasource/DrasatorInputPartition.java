/*
 * Holds the row offset and limit of one slice of a query read; the no-argument form gives offset 0
 * and limit 0, and no preferred hosts are stated.
 */
package com.drasator.spark.datasource;

import org.apache.spark.sql.connector.read.InputPartition;

public class DrasatorInputPartition implements InputPartition {
    private final int offset;
    private final int limit;

    public DrasatorInputPartition() {
        this(0,0);
    }
    public DrasatorInputPartition(int theOffset, int theLimit) {
        offset = theOffset;
        limit = theLimit;
    }
    public int getOffset() {
        return offset;
    }
    public int getLimit() {
        return limit;
    }
    @Override
    public String[] preferredLocations() {
        return new String[0];
    }
}
