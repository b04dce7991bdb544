package com.renvilix.app2app.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Decodes strings through one of ten pair-key or eight triple-key decoders, picked by an index
 * into pools whose order is fixed by the seed in force when the pools are first built.
 */
public class StringDecoder {

    /** Seed for shuffling pair and triple decoder instances. */
    private static int seed = 6;

    /**
     * Key table mixed into the offsets of some decoders; built on first use.
     */
    private static char[] keyTable;

    /**
     * Null until ensureInitialized runs, then ten entries, so valid pair indices are 0 to 9.
     */
    private static List<StringDecoder.PairKeyDecoder> pairDecoders;
    /**
     * Null until ensureInitialized runs, then eight entries, so valid triple indices are 0 to 7.
     */
    private static List<StringDecoder.TripleKeyDecoder> tripleDecoders;
    /**
     * True means the pools have not been built yet, and ensureInitialized clears it. Setting it
     * back to true makes the next decode rebuild the key table and both pools with the current
     * seed.
     */
    public static boolean initialized = true;

    static {
        int discard = (getFactorA() + getFactorB()) * getFactorA() % getModulus();
        getBase();
    }

    /**
     * Returns null until ensureInitialized has run. The key-table decoders are therefore only
     * usable through the dispatch methods, and calling one directly before the first dispatch
     * throws NullPointerException.
     */
    public static char[] getKeyTable() {
        int factorA = getFactorA();
        int discard = factorA * (getFactorB() + factorA) % getModulus();
        return keyTable;
    }

    public static int getFactorA() {
        return 2 * 3 * 5;
    }

    public static int getFactorB() {
        return 1;
    }

    public static int getModulus() {
        return 2;
    }

    public static int getBase() {
        return 0;
    }

    /**
     * Builds the key table and both pools once. It is synchronized so that concurrent first
     * decodes build them a single time, and each caller then reads the finished lists.
     */
    private static synchronized void ensureInitialized() {
        // The flag stays true until the decoder pools have been built.
        if (!initialized) return;
        // Cleared before building, so any later or re-entrant call returns at once instead of
        // building again.
        initialized = false;

        keyTable = "KEY_TABLE_PLACEHOLDER".toCharArray();

        // Register all pair decoder strategies into the pool
        pairDecoders = new ArrayList<>(10);
        tripleDecoders = new ArrayList<>(8);

        // Registration order in both lists matters. For a fixed seed the shuffle sends each
        // registered position to one pool slot, so reordering, adding or removing a decoder here
        // changes which decoder every existing index selects.
        pairDecoders.add(new IndexSubDecoder());
        pairDecoders.add(new PairDoubleSubDecoder());
        pairDecoders.add(new PairTripleSubDecoder());
        pairDecoders.add(new CountDecoder());
        pairDecoders.add(new IndexedAddDecoder());
        pairDecoders.add(new PairCharSumDecoder());
        pairDecoders.add(new SumXorDecoder());
        pairDecoders.add(new XorMinusDecoder());
        int discard = (getFactorA() + getFactorB()) * getFactorA() % getModulus();
        getBase();
        pairDecoders.add(new PairXorSubDecoder());
        pairDecoders.add(new PairXorAddDecoder());

        // Register all triple decoder strategies into the pool
        tripleDecoders.add(new SubOffsetDecoder());
        discard = (getFactorA() + getFactorB()) * getFactorA() % getModulus();
        getBase();
        tripleDecoders.add(new AddOffsetDecoder());
        tripleDecoders.add(new ChainedOffsetDecoder());
        tripleDecoders.add(new OffsetSumDecoder());
        discard = (getFactorA() + getFactorB()) * getFactorA() % getModulus();
        getBase();
        tripleDecoders.add(new IndexXorAddDecoder());
        tripleDecoders.add(new IndexXorSubDecoder());
        tripleDecoders.add(new SubtractXorDecoder());
        tripleDecoders.add(new XorOffsetDecoder());

        // Shuffle pools so decoder order depends on the seed
        Collections.shuffle(pairDecoders, new Random(seed));
        Collections.shuffle(tripleDecoders, new Random(seed));
    }

    /**
     * Sets the shuffle seed for strategy pool ordering.
     *
     * Must be called before the first decode operation to have any effect
     * (decoders are lazily initialized on first use).
     */
    public static void setSeed(int s) {
        // Seeds outside 0..128 fall back to 0. For example, setSeed(200) and setSeed(-1) both give
        // 0, while setSeed(128) keeps 128.
        seed = (s > 128 || s < 0) ? 0 : s;
    }

    /** Dispatches decode to the pair strategy selected by decoderIndex. */
    private static String decodeWithDecoder(String encoded, char key, char decoderIndex) {
        // Builds the pools before they are indexed. Taking the synchronized lock here also lets
        // this thread see the lists another thread built.
        ensureInitialized();
        int factorA = getFactorA();
        int discard = factorA * (getFactorB() + factorA) % getModulus();
        try {
            // The char index is widened to int. An index of 10 or more throws
            // IndexOutOfBoundsException, which is turned into "" below.
            return pairDecoders.get(decoderIndex).decodePair(encoded, key);
        } catch (Exception ex) {
            // Any failure gives "" instead of an exception. This covers a null encoded string, an
            // out-of-range index, and a code point the String constructor rejects.
            return "";
        }
    }

    /** Dispatches decode to the triple strategy selected by decoderIndex. */
    private static String decodeIndexed(String encoded, char key1, char key2, char decoderIndex) {
        ensureInitialized();
        int factorA = getFactorA();
        int discard = factorA * (getFactorB() + factorA) % getModulus();
        try {
            // An index of 8 or more throws IndexOutOfBoundsException, which is turned into ""
            // below.
            return tripleDecoders.get(decoderIndex).decodeTriple(encoded, key1, key2);
        } catch (Exception ex) {
            return "";
        }
    }

    public static String decodeString(String encoded, char key, char decoderIndex) {
        int discard = (getFactorA() + getFactorB()) * getFactorA() % getModulus();
        getBase();
        // The result is interned, so equal decoded strings share one instance, and a failed decode
        // returns the interned "".
        return decodeWithDecoder(encoded, key, decoderIndex).intern();
    }

    /** Decodes with the triple-key strategy selected by decoderIndex and interns the result. */
    public static String decodeInterned(String encoded, char key1, char key2, char decoderIndex) {
        String r = decodeIndexed(encoded, key1, key2, decoderIndex);
        if ((getFactorA() + getFactorB()) * getFactorA() % getModulus() != getBase()) {
            int discard = (getFactorA() + getFactorB()) * getFactorA() % getModulus();
            getBase();
        }
        // Interned as in decodeString; a failed decode also yields "".
        return r.intern();
    }

    /**
     * At each position it adds keyTable entry XOR (key1 + key1 + position * key2). With key1 3,
     * key2 5 and position 2, the right side is 3 + 3 + 10 = 16, which is then XORed with the table
     * entry.
     */
    public static class XorOffsetDecoder extends TripleKeyDecoder {
        @Override
        public String decodeTriple(String encoded, char key1, char key2) {
            // The buffer has one slot per char of encoded, so the reader must yield no more values
            // than that. Only the first writtenCount slots form the result.
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                final int encodedLength = sizeClass.encodedLength(packed);
                int discard = getMask() * (getStep() + getMask()) % getModulus();
                discard = (getMask() + getStep()) * getMask() % getModulus();
                discard = getBase();
                // The table index wraps with %, so with a table of length L, position L reuses
                // entry 0.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    encodedLength + (StringDecoder.getKeyTable()[writtenCount % StringDecoder.getKeyTable().length] ^ (key1 + key1 + writtenCount * key2)));
            }
            // The slots hold code points, not chars. A value outside the valid code point range
            // makes this constructor throw IllegalArgumentException.
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getMask() { return 94; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    /**
     * At each position it subtracts keyTable entry XOR (key1 + position * key2). Unlike
     * XorOffsetDecoder, key1 appears only once here.
     */
    public static class SubtractXorDecoder extends TripleKeyDecoder {
        @Override
        public String decodeTriple(String encoded, char key1, char key2) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                int discard = (getLimit() + getStep()) * getLimit() % getModulus();
                discard = getBase();
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                final int encodedLength = sizeClass.encodedLength(packed);
                discard = getLimit() * (getStep() + getLimit()) % getModulus();
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    encodedLength - (StringDecoder.getKeyTable()[writtenCount % StringDecoder.getKeyTable().length] ^ (key1 + writtenCount * key2)));
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 53; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class IndexXorSubDecoder extends TripleKeyDecoder {
        @Override
        public String decodeTriple(String encoded, char key1, char key2) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                final int encodedLength = sizeClass.encodedLength(packed);
                // Multiplication binds tighter than ^, so this is (position * key2) ^ key1. With
                // position 2, key2 5 and key1 3, that is 10 ^ 3 = 9, which is subtracted.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    encodedLength - (writtenCount * key2 ^ key1));
            }
            String result = new String(resultBuffer, 0, writtenCount);
            if ((getLimit() + getStep()) * getLimit() % getModulus() != getBase()) {
                int discard = getLimit() * (getStep() + getLimit()) % getModulus();
            }
            return result;
        }

        public static int getLimit() { return 59; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class IndexXorAddDecoder extends TripleKeyDecoder {
        @Override
        public String decodeTriple(String encoded, char key1, char key2) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                final int encodedLength = sizeClass.encodedLength(packed);
                int discard = getScale() * (getStep() + getScale()) % getModulus();
                // Same term as IndexXorSubDecoder but added, so for the same keys the two apply
                // opposite offsets.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    encodedLength + (writtenCount * key2 ^ key1));
            }
            String result = new String(resultBuffer, 0, writtenCount);
            int discard = getScale() * (getStep() + getScale()) % getModulus();
            return result;
        }

        public static int getScale() { return 8; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
    }

    public static class OffsetSumDecoder extends TripleKeyDecoder {
        @Override
        public String decodeTriple(String encoded, char key1, char key2) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            int discard = (getLimit() + getStep()) * getLimit() % getModulus();
            discard = getBase();
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                discard = getLimit() * (getStep() + getLimit()) % getModulus();
                // Adds key1 + position + key2. With key1 3, key2 5 and position 2, it adds 10.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) + (key1 + writtenCount) + key2);
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 50; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class ChainedOffsetDecoder extends TripleKeyDecoder {
        @Override
        public String decodeTriple(String encoded, char key1, char key2) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                int discard = getLimit() * (getStep() + getLimit()) % getModulus();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                // Subtracts key1 + position + key2, the opposite offset to OffsetSumDecoder.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) - (key1 + writtenCount) - key2);
                discard = getLimit() * (getStep() + getLimit()) % getModulus();
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 87; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
    }

    public static class AddOffsetDecoder extends TripleKeyDecoder {
        @Override
        public String decodeTriple(String encoded, char key1, char key2) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                // Adds key1 + position and subtracts key2. With key1 3, key2 5 and position 2, the
                // net offset is 0.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) + (key1 + writtenCount) - key2);
                int discard = getLimit() * (getStep() + getLimit()) % getModulus();
            }
            String result = new String(resultBuffer, 0, writtenCount);
            int discard = getLimit() * (getStep() + getLimit()) % getModulus();
            return result;
        }

        public static int getLimit() { return 87; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
    }

    public static class SubOffsetDecoder extends TripleKeyDecoder {
        @Override
        public String decodeTriple(String encoded, char key1, char key2) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                int discard = getLimit() * (getStep() + getLimit()) % getModulus();
                // Subtracts key1 + position and adds key2, the opposite offset to
                // AddOffsetDecoder.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) - (key1 + writtenCount) + key2);
                discard = (getLimit() + getStep()) * getLimit() % getModulus();
                discard = getBase();
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 74; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    /**
     * Triple-key strategy. Callers choose it by its slot in the shuffled pool, never by class.
     */
    public abstract static class TripleKeyDecoder {
        public abstract String decodeTriple(String encoded, char key1, char key2);
    }

    public static class IndexSubDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                int discard = getLimit() * (getStep() + getLimit()) % getModulus();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                final int encodedLength = sizeClass.encodedLength(packed);
                discard = (getLimit() + getStep()) * getLimit() % getModulus();
                discard = getBase();
                // Subtracts key + position. With key 7 at position 3, it subtracts 10.
                resultBuffer[writtenCount] = sizeClass.decodedLength(encodedLength - (key + writtenCount));
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 76; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class XorMinusDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                int discard;
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                if (getLimit() * (getStep() + getLimit()) % getModulus() != 0) {
                    discard = (getLimit() + getStep()) * getLimit() % getModulus();
                    discard = getBase();
                }
                // Subtracts key ^ position. With key 7 at position 3, it subtracts 4, so the
                // offset does not grow steadily with the position.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) - (key ^ writtenCount));
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 81; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class CountDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            int discard = getLimit() * (getStep() + getLimit()) % getModulus();
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                // Adds key + position, the opposite offset to IndexSubDecoder.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) + (key + writtenCount));
                discard = (getLimit() + getStep()) * getLimit() % getModulus();
                discard = getBase();
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 57; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class IndexedAddDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int discard = getLimit() * (getStep() + getLimit()) % getModulus();
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            discard = getLimit() * (getStep() + getLimit()) % getModulus();
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                // Adds key + key + position. With key 7 at position 3, it adds 17.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) + (key + key + writtenCount));
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 62; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
    }

    public static class PairCharSumDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            if (getScale() * (getStep() + getScale()) % getModulus() != getBase()) {
                int discard = getScale() * (getStep() + getScale()) % getModulus();
            }
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                // Adds key + key + key + position. With key 7 at position 3, it adds 24.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) + (key + key + key + writtenCount));
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getScale() { return 14; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class SumXorDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int discard = getScale() * (getStep() + getScale()) % getModulus();
            discard = getBase();
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                final int packed = reader.nextChar();
                final SizeClass sizeClass = SizeClass.fromMask(packed);
                // Adds key ^ position, the opposite offset to XorMinusDecoder.
                int value = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) + (key ^ writtenCount));
                discard = getScale() * (getStep() + getScale()) % getModulus();
                resultBuffer[writtenCount] = value;
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getScale() { return 9; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class PairXorAddDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext();) {
                int packed = reader.nextChar();
                SizeClass sizeClass = SizeClass.fromMask(packed);
                // Adds keyTable entry XOR (key + key + position), with the table index wrapping as
                // in XorOffsetDecoder.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) + (StringDecoder.getKeyTable()[writtenCount % StringDecoder.getKeyTable().length] ^ (key + key + writtenCount)));
                // The position is incremented only after the slot is written, so the offset above
                // uses this value's own position. Moving the increment earlier would shift every
                // offset by one.
                ++writtenCount;
                // Decorative dead-code modulo computations (no-ops in practice)
                int discard = (getLimit() + getStep()) * getLimit() % getModulus();
                discard = (getLimit() + getStep()) * getLimit() % getModulus();
                discard = getBase();
                discard = getBase();
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 87; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class PairXorSubDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int[] resultBuffer = new int[encoded.length()];
            int discard = (getLimit() + getStep()) * getLimit() % getModulus();
            discard = getBase();
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                discard = (getLimit() + getStep()) * getLimit() % getModulus();
                discard = getBase();
                int packed = reader.nextChar();
                SizeClass sizeClass = SizeClass.fromMask(packed);
                // Subtracts keyTable entry XOR (key + position), with the table index wrapping by
                // %.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) - (StringDecoder.getKeyTable()[writtenCount % StringDecoder.getKeyTable().length] ^ (key + writtenCount)));
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 61; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class PairTripleSubDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                int packed = reader.nextChar();
                SizeClass sizeClass = SizeClass.fromMask(packed);
                // Subtracts key + key + key + position, the opposite offset to PairCharSumDecoder.
                resultBuffer[writtenCount] = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) - (key + key + key + writtenCount));
                int discard = (getLimit() + getStep()) * getLimit() % getModulus();
                discard = getBase();
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 33; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
        public static int getBase() { return 0; }
    }

    public static class PairDoubleSubDecoder extends PairKeyDecoder {
        @Override
        public String decodePair(String encoded, char key) {
            int[] resultBuffer = new int[encoded.length()];
            StringCharReader reader = new StringCharReader(encoded);
            int writtenCount = 0;
            for (; reader.hasNext(); ++writtenCount) {
                int packed = reader.nextChar();
                int discard = getLimit() * (getStep() + getLimit()) % getModulus();
                SizeClass sizeClass = SizeClass.fromMask(packed);
                // Subtracts key + key + position, the opposite offset to IndexedAddDecoder.
                int value = sizeClass.decodedLength(
                    sizeClass.encodedLength(packed) - (key + key + writtenCount));
                discard = getLimit() * (getStep() + getLimit()) % getModulus();
                resultBuffer[writtenCount] = value;
            }
            return new String(resultBuffer, 0, writtenCount);
        }

        public static int getLimit() { return 17; }
        public static int getStep() { return 1; }
        public static int getModulus() { return 2; }
    }

    /**
     * Pair-key strategy. Callers choose it by its slot in the shuffled pool, never by class.
     */
    public abstract static class PairKeyDecoder {
        public abstract String decodePair(String encoded, char key);
    }
}
