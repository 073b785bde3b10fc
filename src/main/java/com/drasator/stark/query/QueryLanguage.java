/*
 * Enumerates the query languages; SPARQL is the only constant.
 */
package com.drasator.stark.query;

/**
 * The languages of queries.
 */
public enum QueryLanguage {
    SPARQL
}
