/*
 * Converts between exceptions from the database and query layers and string error codes, for the
 * inherited parsing hooks of SkeletonErrorParser. A code is accepted only by its two-letter
 * category prefix. The enum's constants are then used in both directions: applies recognises a
 * thrown exception, and toThrowable rebuilds an exception of the same kind from a message. Each
 * formatted code is fixed when the constants are created and never changes.
 */
package com.selrobex.drasator.server;

import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.drasator.DatabaseActionConflictException;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.query.InvalidQueryType;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.UnknownQuery;

public class DatabaseErrorParser extends SkeletonErrorParser {

  /**
   * Category prefix for database-level codes; each formatted code begins with its constant's
   * prefix, and that prefix is all that canBeParsed checks.
   */
  public static final String DATABASE_PREFIX = "0D";

  public static final String QUERY_EXECUTION_PREFIX = "QE";

  public DatabaseErrorParser() {
  
  }
  
  @Override
  protected boolean canBeParsed(String theErrorCode) {
    // Only the prefix is checked, so a code built from QE and 0PE passes, and so does any string
    // that merely starts with 0D or QE; a null code throws NullPointerException.
    return theErrorCode.startsWith(DATABASE_PREFIX) || theErrorCode.startsWith(QUERY_EXECUTION_PREFIX);
  }
  
  @Override
  protected Throwable toThrowable(ErrorCode thePec, String theErrorMsg) {
    // The cast requires a code taken from getErrorCodes; any other ErrorCode implementation throws
    // ClassCastException here and in codeMatches.
    return ((DatabaseErrorCode)thePec).toThrowable(theErrorMsg);
  }
  
  @Override
  protected boolean codeMatches(ErrorCode thePec, Throwable theT) {
    return ((DatabaseErrorCode)thePec).applies(theT);
  }
  
  @Override
  protected ErrorCode[] getErrorCodes() {
    // values() returns the constants in declaration order, so a caller that tests them in that
    // order stops at the first applies that matches; because instanceof also matches subclasses, a
    // broad type placed early would hide narrower types declared after it.
    return DatabaseErrorCode.values();
  }
  
  /**
   * Each constant pairs an instanceof test with a factory that rebuilds the exception from its
   * message text alone, so the rebuilt exception carries only that message.
   */
  public enum DatabaseErrorCode implements ErrorCode {
    /**
     * The only constant with CRITICAL severity; every other one is an OPERATION_FAILURE.
     */
    DATABASE_CONSISTENCY_EXCEPTION(DATABASE_PREFIX, "0CE", Severity.CRITICAL) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof DatabaseConsistencyException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new DatabaseConsistencyException(theErrorMsg);
      }
    },
    /**
     * The suffix 001 is also used by UNKNOWN_QUERY_EXCEPTION; only the prefixes 0D and QE keep
     * their formatted codes apart.
     */
    UNKNOWN_DATABASE_EXCEPTION(DATABASE_PREFIX, "001", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof DatabaseException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new DatabaseException(theErrorMsg);
      }
    },
    DATABASE_EXISTS(DATABASE_PREFIX, "0DE", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof DatabaseExistsException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new DatabaseExistsException(theErrorMsg);
      }
    },
    DATABASE_CONFLICT(DATABASE_PREFIX, "0DC", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof DatabaseActionConflictException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new DatabaseActionConflictException(theErrorMsg, null);
      }
    },
    INVALID_CONFIGURATION(DATABASE_PREFIX, "ICC", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof InvalidConfigurationException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new InvalidConfigurationException(theErrorMsg);
      }
    },
    INVALID_DATABASE_NAME(DATABASE_PREFIX, "IDN", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof InvalidDatabaseNameException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new InvalidDatabaseNameException(theErrorMsg);
      }
    },
    INVALID_DATABASE_STATE(DATABASE_PREFIX, "IDS", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof InvalidDatabaseStateException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new InvalidDatabaseStateException(theErrorMsg);
      }
    },
    DATABASE_UNKNOWN(DATABASE_PREFIX, "0DU", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof UnknownDatabaseException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new UnknownDatabaseException(theErrorMsg);
      }
    },
    TRANSACTION_UNKNOWN(DATABASE_PREFIX, "0TU", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof UnknownTransactionException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new UnknownTransactionException(theErrorMsg);
      }
    },
    UNKNOWN_QUERY_EXCEPTION(QUERY_EXECUTION_PREFIX, "001", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof UnknownQuery;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new UnknownQuery(theErrorMsg);
      }
    },
    FUNCTION_EXISTS(QUERY_EXECUTION_PREFIX, "0FE", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof FunctionExistsException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new FunctionExistsException(theErrorMsg);
      }
    },
    FUNCTION_NOT_FOUND(QUERY_EXECUTION_PREFIX, "FNF", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof FunctionNotFoundException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new FunctionNotFoundException(theErrorMsg);
      }
    },
    OPERATION_NOT_SUPPORTED(QUERY_EXECUTION_PREFIX, "ONS", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof OperationNotSupportedException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new OperationNotSupportedException(theErrorMsg);
      }
    },
    QUERY_EXISTS(QUERY_EXECUTION_PREFIX, "0QE", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof QueryExistsException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new QueryExistsException(theErrorMsg);
      }
    },
    QUERY_NOT_FOUND(QUERY_EXECUTION_PREFIX, "QNF", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof QueryNotFoundException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new QueryNotFoundException(theErrorMsg);
      }
    },
    INVALID_QUERY_TYPE(QUERY_EXECUTION_PREFIX, "IQT", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof InvalidQueryType;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new InvalidQueryType(theErrorMsg);
      }
    },
    MALFORMED_QUERY(QUERY_EXECUTION_PREFIX, "MAQ", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof MalformedQuery;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new MalformedQuery(theErrorMsg);
      }
    },
    INVALID_RDF(QUERY_EXECUTION_PREFIX, "IVR", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof InvalidRDF;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new InvalidRDF(theErrorMsg);
      }

    },
    PARSE_EXCEPTION(QUERY_EXECUTION_PREFIX, "0PE", Severity.OPERATION_FAILURE) {
      @Override
      boolean applies(Throwable theT) {
        return theT instanceof ParseException;
      }
      
      @Override
      Throwable toThrowable(String theErrorMsg) {
        return new ParseException(theErrorMsg);
      }
    };
    
    /**
     * The formatted code is precomputed as prefix, three-character code, then the severity's
     * encoded string; for example INVALID_RDF becomes QE, then IVR, then the encoded form of
     * OPERATION_FAILURE.
     */
    DatabaseErrorCode(String theTypePrefix, String theCode, Severity theSeverity) {
      typePrefix = theTypePrefix;
      formattedCode = theTypePrefix + theCode + theSeverity.getEncodedString();
      severity = theSeverity;
    }

    @Override
    public String getFormattedString() {
      return formattedCode;
    }
    
    @Override
    public Severity getSeverity() {
      return severity;
    }
    
    @Override
    public String getCategory() {
      // The category is the bare prefix, not the full formatted code.
      return typePrefix;
    }
    
    /**
     * Every implementation uses instanceof, so subclasses also match and a null throwable matches
     * none of them.
     */
    abstract boolean applies(Throwable theT);
    abstract Throwable toThrowable(String theErrorMsg);
    
    private final String typePrefix;
    private final String formattedCode;
    private final Severity severity;
  }
}
