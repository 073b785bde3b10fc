package com.selrobex.drasator;

import com.drasator.stark.Values;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.CharMatcher;

/**
 * Percent encode and decode IRIs in order to handle non-ASCII characters in IRIs.
 */
public class PercentEncoding {

  private static final Logger log = LoggerFactory.getLogger(PercentEncoding.class);

  /**
   * The characters that are not targeted for percent-encoding.
   */
  private static final CharMatcher URI_RESERVED_CHARACTER_MATCHER = CharMatcher
    .inRange('a', 'z')
    .or(CharMatcher.inRange('A', 'Z'))
    .or(CharMatcher.inRange('0', '9'))
    .or(CharMatcher.anyOf("-._~"))
    .negate()
    .precomputed();

  /**
   * Negated, this matches what must be encoded. Letters and digits in any script, "-._~" and
   * U+00A0 to U+FFFF stay as they are. Other ASCII characters, such as space, '/' and ':', get
   * encoded.
   */
  private static final CharMatcher IRI_RESERVED_CHARACTER_MATCHER = CharMatcher
    .javaLetterOrDigit()
    .or(CharMatcher.anyOf("-._~"))
    .or(CharMatcher.inRange('\u00A0', '\uFFFF'))
    .negate()
    .precomputed();

  private static final int PERCENT_CODEPOINT = "%".codePointAt(0);

  /**
   * Decodes an encoded IRI. Assumes that percentage encoded characters are encoded as unsigned
   * bytes per UTF-8.
   *
   * @param encodedIri an encoded IRI
   * @return the decoded IRI without percent encodings
   */
  public static String decodeIri(final String encodedIri) {
    int i = encodedIri.indexOf('%');
    if (i == -1)
      return encodedIri; // doesn't have percent-encoding.

    int length = encodedIri.length();

    // Each percent-encoded byte takes three characters, so the UTF-8 bytes of the remaining text
    // are enough to hold the decoded bytes.
    final StringBuilder strBuilder = new StringBuilder(encodedIri.substring(0, i));
    // Decoding works on bytes, so a multi-byte character split over several %XX escapes is joined
    // again before UTF-8 decoding.
    final byte[] bytes = encodedIri.substring(i).getBytes(StandardCharsets.UTF_8);
    int bytesPos = 0;
    int j = i;
    while (j < length) {
      int cp = encodedIri.codePointAt(j);

      // A '%' without two hex digits after it, such as "%G1" or a trailing "%4", is copied
      // literally after a warning.
      if (cp != PERCENT_CODEPOINT || (j > length - 3 || !isHexDigit(encodedIri.charAt(j + 1))
          || !isHexDigit(encodedIri.charAt(j + 2)))) {
        if (cp == PERCENT_CODEPOINT) {
          log.warn("Error decoding an encoded IRI ({}). Expected two hex digits following % character. Found: {}",
            encodedIri,
            encodedIri.substring(j, j + 3 <= length ? j + 3 : length));
        }

        // we are directly appending a text string without % encoding.
        final int cpCharCount = Character.charCount(cp);
        final byte[] cpBytes = encodedIri.substring(j, j + cpCharCount).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(cpBytes, 0, bytes, bytesPos, cpBytes.length);
        bytesPos += cpBytes.length;
        j += cpCharCount;
      } else {
        // we have a percentage encoding. Then we need to decode the two following hexadecimal characters.
        bytes[bytesPos++] = (byte)Integer.parseInt(encodedIri.substring(j + 1, j + 3), 16); // parse a byte
        j += 3;
      }
    }
    // For example, "caf%C3%A9" becomes "café". Invalid UTF-8 sequences become replacement
    // characters rather than raising an error.
    final String decodedSegment = new String(bytes, 0, bytesPos, StandardCharsets.UTF_8);
    return strBuilder.append(decodedSegment).toString();
  }

  private static boolean isHexDigit(final char theCh) {
    return (Character.isDigit(theCh) || ((theCh >= 'A') && (theCh <= 'F'))
        || ((theCh >= 'a') && (theCh <= 'f')));
  }

  /**
   * Percent-encode the characters of the given string that the matcher selects.
   *
   * @param s         an IRI to percent encode
   * @param matcher   a matcher that defines which characters we need to be encoded
   *
   * @return a new percentage-encoded IRI
   */
  private static String encode(final String s, final CharMatcher matcher) {
    final int i = matcher.indexIn(s);
    if (i == -1)
      return s; // does not have any character to percent-encode

    final int length = s.length();

    // Everything before the first character that needs encoding is copied unchanged.
    final StringBuilder strBuilder = new StringBuilder(s.substring(0, i));

    int j = i;
    while (j < length) {
      final int cp = s.codePointAt(j);
      final char c = s.charAt(j);
      final int numChars = Character.charCount(cp);
      // Characters that need no encoding are appended as they are. A supplementary character,
      // stored as two chars, is always encoded, whatever the matcher says.
      if (numChars <= 1 && !matcher.matches(c)) {
        strBuilder.append(c) ;
      } else {
        final byte[] byteSequence = new String(new int[] {cp}, 0, 1)
            .getBytes(StandardCharsets.UTF_8);
        for (final byte b : byteSequence) {
          // Each UTF-8 byte becomes an uppercase %XX. A space becomes %20, and 'é' under encodeUri
          // becomes %C3%A9.
          strBuilder.append(String.format("%%%02X", b));
        }
      }
      j += numChars;
    }
    return strBuilder.toString();
  }

  public static String encodeIri(final String iri) {
    return encode(iri, IRI_RESERVED_CHARACTER_MATCHER);
  }

  public static String encodeUri(final String uri) {
    return encode(uri, URI_RESERVED_CHARACTER_MATCHER);
  }

  /**
   * Similar to {@link PercentEncoding#encodeIri} but it accepts {@code null} values.
   *
   * @param iri an IRI to percent encode (nullable)
   * @return a new percentage-encoded IRI
   */
  public static String encodeNullableIri(final String iri) {
    // Null maps to an empty string, not to null.
    return (iri == null) ? "" : encodeIri(iri);
  }

  /**
   * Check whether the IRI is a valid IRI and does not contain spaces.
   *
   * @param iri an IRI
   *
   * @return {@code true} if {@code iri} is an acceptable IRI
   */
  public static boolean isAcceptableIri(final String iri) {
    // Spaces are rejected here even when Values accepts the IRI.
    return Values.isValid(Values.iri(iri)) && !iri.contains(" ");
  }
}
