/*
 * Answers, for each component named by an enum constant, how many bytes of native memory or heap
 * it gets. Each enum pairs a configuration option name with a reverse lookup, so configuration
 * text maps to constants and constants map back to text.
 */
package com.selrobex.common.memory;

import java.util.Locale;

/**
 * How the memory available to the server is shared between its components: the heap between the dictionary caches,
 * the native memory between the query memory blocks and the storage library, and the storage library's memory between
 * its own parts.
 */
public interface MemoryConfiguration {

    /**
     * Returns the bytes of native memory given to the component.
     */
    long getMemory(NativeComponent theComponent);

    /**
     * Returns the bytes of heap given to the component.
     */
    long getMemory(HeapComponent theComponent);

    /**
     * The users of the heap.
     */
    enum HeapComponent {
        DICT_VALUE_CACHE, DICT_INDEX_CACHE;

        /**
         * Returns the name of the component in the configuration: the lower case name of the constant.
         */
        public String getOption() {
            // Locale.ROOT keeps the name independent of the default locale: DICT_VALUE_CACHE gives
            // dict_value_cache under any locale.
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Returns the component of the given name (in any case), or {@code null}.
         */
        public static HeapComponent getInstance(final String theName) {
            // Matching ignores case but not punctuation. dict_value_cache and DICT_VALUE_CACHE
            // match, while dict-value-cache or null gives null.
            for (HeapComponent aComponent : values()) {
                if (aComponent.name().equalsIgnoreCase(theName)) {
                    return aComponent;
                }
            }
            return null;
        }
    }

    /**
     * The users of the native memory.
     */
    enum NativeComponent {
        QUERY_MEM_BLOCKS, STARROCKS_SIZE;

        /**
         * Same naming and lookup rules as the heap components.
         */
        public String getOption() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static NativeComponent getInstance(final String theName) {
            for (NativeComponent aComponent : values()) {
                if (aComponent.name().equalsIgnoreCase(theName)) {
                    return aComponent;
                }
            }
            return null;
        }
    }

    /**
     * The parts of the storage library's memory.
     */
    enum StarrocksComponent {
        /**
         * These constants have option names and a lookup, but no getMemory overload in this
         * interface.
         */
        MEMTABLE, BLOCK_CACHE, DICT_BLOCK_CACHE, TXN_BLOCK_CACHE, UNTRACKED_MEMORY;

        public String getOption() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static StarrocksComponent getInstance(final String theName) {
            for (StarrocksComponent aComponent : values()) {
                if (aComponent.name().equalsIgnoreCase(theName)) {
                    return aComponent;
                }
            }
            return null;
        }
    }
}
