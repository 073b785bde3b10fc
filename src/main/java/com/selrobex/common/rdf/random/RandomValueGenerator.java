/*
 * Draws random RDF values (IRIs, blank nodes, and typed or language-tagged literals) from a single
 * seeded Random, so every random choice, string and number follows the seed. Each draw first takes
 * a float in [0,1) and compares it against cumulative probability thresholds to pick a kind. It
 * then builds the value from the length ranges and namespaces held in fields. The statement
 * generator reuses this Random through nextInt and the IRI and resource methods, so both draw from
 * one shared sequence.
 */
package com.selrobex.common.rdf.random;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * <p>Generator of random values.
 * The generator can be initialized with a random seed, and configuration parameters
 * for the length of generated literals and URIs, as well as the probability for each
 * type of value.
 * </p>
 */
public class RandomValueGenerator extends UnmodifiableIterator<Value> {

    private final Random random;

    private int minLiteralLength = 4;

    private int maxLiteralLength = 32;

    private int minLocalNameLength = 4;

    private int maxLocalNameLength = 10;

    private int minBnodeLength = 4;

    private int maxBnodeLength = 10;

    /**
     * When true, blank nodes come from Values.bnode() and the bnode length range is ignored.
     */
    private boolean builtinBnode = true;

    private float literalProbability = 0.5f;

    private float bnodeProbability = 0.05f;

    private float intProbability = 0.2f;

    private float floatProbability = 0.1f;

    private float doubleProbability = 0.1f;

    private float dateProbability = 0.1f;

    private float langStringProbability = 0.1f;

    /**
     * One year taken as 365 days, 31,536,000,000 milliseconds; random dates fall within this
     * distance of now.
     */
    private final long year = TimeUnit.DAYS.toMillis(365);

    /**
     * Base instant in epoch milliseconds for random dates; it is the seed, which the time-based
     * constructor takes from the current time.
     */
    private long now;

    private final String[] nameSpaces;

    private static final Locale[] LOCALES = Locale.getAvailableLocales();

    public RandomValueGenerator() {
        this(1);
    }

    public RandomValueGenerator(final int theNumberOfNamespaces) {
        this(System.currentTimeMillis(), theNumberOfNamespaces);
    }

    public RandomValueGenerator(final long theRandomSeed, final int theNameSpaceCount) {
        this(theRandomSeed, createNamespaces(theNameSpaceCount));
    }

    private static String[] createNamespaces(final int theNameSpaceCount) {
        String[] nameSpaces = new String[theNameSpaceCount];
        for (int i = 0; i < nameSpaces.length; i++) {
            // Namespaces differ only by index and end with '#', so random local names are appended
            // directly.
            nameSpaces[i] = "http://vendor.example/test/ns" + i + '#';
        }
        return nameSpaces;
    }

    public RandomValueGenerator(final long theRandomSeed, final String[] theNamespaces) {
        random = new Random(theRandomSeed);
        this.nameSpaces = theNamespaces;
        // Dates centre on the seed value, so a seed of 0 gives dates within a year of the epoch.
        now = theRandomSeed;
    }

    public String[] getNameSpaces() {
        return nameSpaces;
    }

    public boolean hasNext() {
        return true;
    }

    public Value next() {
        // Thresholds are cumulative. With the defaults 0.5 and 0.05, f below 0.5 gives a literal,
        // f from 0.5 up to 0.55 a blank node, and the remaining 0.45 an IRI.
        float f = random.nextFloat();
        if (f < literalProbability) {
            return nextLiteral();
        }
        else if (f < literalProbability + bnodeProbability) {
            return nextBnode();
        }
        else {
            return nextURI();
        }
    }

    public Resource nextResource() {
        float f = random.nextFloat();
        // Only the blank-node share applies here, since literals are never resources; the rest
        // goes to IRIs.
        if (f < bnodeProbability) {
            return nextBnode();
        }
        else {
            return nextURI();
        }
    }

    public Literal nextLiteral() {
        float f = random.nextFloat();
        int length;

        // Each branch subtracts its share from f and stops once f goes negative. With the
        // defaults, f = 0.45 leaves 0.25, 0.15, 0.05 and then -0.05, so a date is chosen.
        if ((f -= intProbability) < 0) {
            // Integer values lie in 0..999999.
            return Values.literal(random.nextInt(1000000), Datatype.INTEGER);
        }
        else if ((f -= floatProbability) < 0) {
            return Values.literal(random.nextFloat());
        }
        else if ((f -= doubleProbability) < 0) {
            return Values.literal(random.nextDouble());
        }
        else if ((f -= dateProbability) < 0) {
            GregorianCalendar cal = new GregorianCalendar();
            // Picks an instant within one year on either side of now, bounds included.
            cal.setTimeInMillis(randomLong(now - year, now + year));
            return Values.literal(cal);
        }
        else {
            // The length is drawn before the language check, so both string kinds consume this
            // draw. By default the remaining 0.5 splits into 0.1 tagged and 0.4 plain strings.
            length = randomInt(minLiteralLength, maxLiteralLength);
            if ((f -= langStringProbability) < 0) {
                // The tag comes from a uniformly chosen installed locale.
                String lang = LOCALES[random.nextInt(LOCALES.length)].toLanguageTag();
                return Values.literal(randomString(length), lang);
            }

            return nextString(length);
        }
    }

    public Literal nextString(final int theLength) {
        return Values.literal(randomString(theLength));
    }

    public IRI nextURI() {
        int length = randomInt(minLocalNameLength, maxLocalNameLength);
        String localName  = randomString(length);
        // Needs at least one namespace, since nextInt rejects a bound of 0.
        String nameSpace = nameSpaces[random.nextInt(nameSpaces.length)];
        return Values.iri(nameSpace + localName);
    }

    public BNode nextBnode() {
        if (builtinBnode) {
            return Values.bnode();
        }
        else {
            int length = randomInt(minBnodeLength, maxBnodeLength);
            return Values.bnode(randomString(length));
        }
    }

    private String randomString(final int theLength) {
        // With start and end 0 and letters and digits enabled, the library picks from its default
        // character range and keeps only letters and digits. It uses this Random, so the text
        // follows the seed.
        return RandomStringUtils.random(theLength, 0, 0, true, true, null, random);
    }

    private int randomInt(final int theMin, final int theMax) {
        // Both ends are inclusive: min 4 and max 10 give a range of 7 and results from 4 to 10. If
        // max is below min, nextInt rejects the bound.
        int range = theMax - theMin + 1;
        return random.nextInt(range) + theMin;
    }

    private long randomLong(final long theMin, final long theMax) {
        long range = theMax - theMin + 1;
        // floorMod keeps the offset in [0, range) even when nextLong is negative, so the result
        // stays between min and max.
        return Math.floorMod(random.nextLong(), range) + theMin;
    }

    public void setSeed(final long theSeed) {
        // Resets both the sequence and the date base, so the random choices repeat as they would
        // from a fresh generator with this seed.
        random.setSeed(theSeed);
        this.now = theSeed;
    }

    public float nextFloat() {
        return random.nextFloat();
    }

    public int nextInt(final int bound) {
        return random.nextInt(bound);
    }

    public boolean nextBoolean() {
        return random.nextBoolean();
    }

    public int getMinLiteralLength() {
        return minLiteralLength;
    }

    public void setMinLiteralLength(final int minLiteralLength) {
        this.minLiteralLength = minLiteralLength;
    }

    public int getMaxLiteralLength() {
        return maxLiteralLength;
    }

    public void setMaxLiteralLength(final int maxLiteralLength) {
        this.maxLiteralLength = maxLiteralLength;
    }

    public int getMinLocalNameLength() {
        return minLocalNameLength;
    }

    public void setMinLocalNameLength(final int minLocalNameLength) {
        this.minLocalNameLength = minLocalNameLength;
    }

    public int getMaxLocalNameLength() {
        return maxLocalNameLength;
    }

    public void setMaxLocalNameLength(final int maxLocalNameLength) {
        this.maxLocalNameLength = maxLocalNameLength;
    }

    public int getMinBnodeLength() {
        return minBnodeLength;
    }

    public void setMinBnodeLength(final int minBnodeLength) {
        this.minBnodeLength = minBnodeLength;
    }

    public int getMaxBnodeLength() {
        return maxBnodeLength;
    }

    public void setMaxBnodeLength(final int maxBnodeLength) {
        this.maxBnodeLength = maxBnodeLength;
    }

    public boolean isBuiltinBnode() {
        return builtinBnode;
    }

    public void setBuiltinBnode(final boolean builtinBnode) {
        this.builtinBnode = builtinBnode;
    }

    public float getLiteralProbability() { return literalProbability; }

    public float getBnodeProbability() {
        return bnodeProbability;
    }

    public float getURIProbability() {
        // The IRI share is not stored; it is whatever the literal and blank-node shares leave.
        return 1 - bnodeProbability - literalProbability;
    }

    public void setValueProbability(final float uriProbability, final float bnodeProbability, final float literalProbability) {
        // uriProbability is only checked in this sum and never stored, so the IRI share stays
        // derived.
        Preconditions.checkArgument(uriProbability + bnodeProbability + literalProbability == 1.0f, "Sum of probabilities should be equal to 1");
        this.literalProbability = literalProbability;
        this.bnodeProbability = bnodeProbability;
    }

    public void setLiteralProbability(float stringProbability, float langStringProbability, float intProbability, float floatProbability, float doubleProbability, float dateProbability) {
        float f = stringProbability + langStringProbability + intProbability + floatProbability + doubleProbability + dateProbability;
        // Allows a rounding tolerance of 0.00001. stringProbability is not stored;
        // getStringProbability later derives it as the remainder.
        Preconditions.checkArgument(Math.abs(f - 1.0f) <= 0.00001f, "Sum of probabilities should be equal to 1");
        this.intProbability = intProbability;
        this.floatProbability = floatProbability;
        this.doubleProbability = doubleProbability;
        this.dateProbability = dateProbability;
        this.langStringProbability = langStringProbability;
    }

    public float getIntProbability() {
        return intProbability;
    }

    public float getFloatProbability() {
        return floatProbability;
    }

    public float getDoubleProbability() {
        return doubleProbability;
    }

    public float getDateProbability() {
        return dateProbability;
    }

    public float getLangStringProbability() {
        return langStringProbability;
    }

    public float getStringProbability() {
        // Plain strings take whatever share the other five literal kinds leave.
        return 1 - (langStringProbability + intProbability + floatProbability + doubleProbability + dateProbability);
    }

    public static void main(String[] theArgs) {
        RandomValueGenerator gen = new RandomValueGenerator(3);
        // Set directly on the field, which raises the blank-node share to 0.1 and leaves 0.4 for
        // IRIs.
        gen.bnodeProbability = 0.1f;
        for (int i = 0; i < 100; i++) {
            System.out.println(gen.next());
        }
    }
}
