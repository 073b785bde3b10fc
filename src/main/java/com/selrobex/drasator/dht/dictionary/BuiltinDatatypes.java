/*
 * Gives each supported Datatype a fixed byte code from 0 to 43 and maps codes back to datatypes.
 * The reverse table is filled once at class load from getIndex, so both directions agree;
 * datatypes without a code get -1 and no table slot.
 */
package com.selrobex.drasator.dht.dictionary;

import com.drasator.stark.Datatype;

import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Ordering;

public class BuiltinDatatypes {

  /**
   * Indexed by code; slots with no datatype stay null.
   */
  private static final Datatype[] DATATYPES;
  /**
   * Starts at 0 and becomes the code of Datatype.BOOLEAN, 10, when the static block runs.
   */
  public static byte BOOLEAN = 0;

  static {
    // Largest code over all datatypes; the -1 of uncoded ones does not raise it, so with codes up
    // to 43 the table gets 44 slots.
    final byte max = Ordering.natural().max(Stream.of(Datatype.values()).map(BuiltinDatatypes::getIndex).iterator());
    DATATYPES = new Datatype[max + 1];
    for (Datatype datatype : Datatype.values()) {
      final byte index = getIndex(datatype);
      // Skips datatypes that getIndex maps to -1.
      if (index >= 0) {
        DATATYPES[index] = datatype;    
      }
    }
    BOOLEAN = getIndex(Datatype.BOOLEAN);
  }

  /**
   * Datatypes not listed fall through the switch to -1; a null argument makes the switch throw
   * NullPointerException.
   */
  public static byte getIndex(Datatype datatype) {
    switch (datatype) {
      case DURATION:          return 0;
      case DATETIME:          return 1;
      case TIME:              return 2;
      case DATE:              return 3;
      case GYEARMONTH:        return 4;
      case GYEAR:             return 5;
      case GMONTHDAY:         return 6;
      case GDAY:              return 7;
      case GMONTH:            return 8;
  
      case STRING:            return 9;
      case BOOLEAN:           return 10;
      case BASE64BINARY:      return 11;
      case HEXBINARY:         return 12;
      case FLOAT:             return 13;
      case DECIMAL:           return 14;
      case DOUBLE:            return 15;
      case ANYURI:            return 16;
      case QNAME:             return 17;
      case NOTATION:          return 18;
  
      case NORMALIZEDSTRING:  return 19;
      case TOKEN:             return 20;
      case LANGUAGE:          return 21;
      case NMTOKEN:           return 22;
      case NMTOKENS:          return 23;
      case NAME:              return 24;
      case NCNAME:            return 25;
      case ID:                return 26;
      case IDREF:             return 27;
      case IDREFS:            return 28;
      case ENTITY:            return 29;
      case ENTITIES:          return 30;
      case INTEGER:           return 31;
      case LONG:              return 32;
      case INT:               return 33;
      case SHORT:             return 34;
      case BYTE:              return 35;
      case NON_POSITIVE_INTEGER: return 36;
      case NEGATIVE_INTEGER:  return 37;
      case NON_NEGATIVE_INTEGER: return 38;
      case POSITIVE_INTEGER:  return 39;
      case UNSIGNED_LONG:     return 40;
      case UNSIGNED_INT:      return 41;
      case UNSIGNED_SHORT:    return 42;
      case UNSIGNED_BYTE:     return 43;
    }
    return -1;
  }

  /**
   * A code outside the table, -1 included, throws ArrayIndexOutOfBoundsException.
   */
  public static Datatype getDatatype(int index) {
    return DATATYPES[index];
  }
}
