/*
 * Defines fixed memory-split profiles, each giving a percentage for every heap, native and
 * Starrocks component. A profile turns into a MemoryConfiguration through withAvailableMemory,
 * whose getMemory takes the component's share of the native or heap byte budget. Each enum
 * constant is a single shared instance, and setRatios overwrites its maps in place. Such changes
 * are seen by every later caller, including configurations built before the change, because they
 * read the maps at lookup time. Each group's percentages are checked to total at most 100, both at
 * enum initialisation and after each setRatios call.
 */
package com.selrobex.common.memory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.selrobex.common.memory.MemoryConfiguration.HeapComponent;
import com.selrobex.common.memory.MemoryConfiguration.NativeComponent;
import com.selrobex.common.memory.MemoryConfiguration.StarrocksComponent;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Sets;

import static com.selrobex.common.memory.MemoryConfiguration.HeapComponent.DICT_INDEX_CACHE;
import static com.selrobex.common.memory.MemoryConfiguration.HeapComponent.DICT_VALUE_CACHE;
import static com.selrobex.common.memory.MemoryConfiguration.NativeComponent.QUERY_MEM_BLOCKS;
import static com.selrobex.common.memory.MemoryConfiguration.NativeComponent.STARROCKS_SIZE;
import static com.selrobex.common.memory.MemoryConfiguration.StarrocksComponent.BLOCK_CACHE;
import static com.selrobex.common.memory.MemoryConfiguration.StarrocksComponent.DICT_BLOCK_CACHE;
import static com.selrobex.common.memory.MemoryConfiguration.StarrocksComponent.MEMTABLE;
import static com.selrobex.common.memory.MemoryConfiguration.StarrocksComponent.TXN_BLOCK_CACHE;
import static com.selrobex.common.memory.MemoryConfiguration.StarrocksComponent.UNTRACKED_MEMORY;

public enum PredefinedMemoryRatio {

    /**
     * In every profile each group totals exactly 100. For example, the Starrocks split here is
     * 20+30+15+10+25.
     */
    READ_OPTIMIZED(
            mutableMap(HeapComponent.class, DICT_VALUE_CACHE, 80, DICT_INDEX_CACHE, 20),
            mutableMap(NativeComponent.class, QUERY_MEM_BLOCKS, 30, STARROCKS_SIZE, 70),
            mutableMap(StarrocksComponent.class, MEMTABLE, 20, BLOCK_CACHE, 30, DICT_BLOCK_CACHE, 15, TXN_BLOCK_CACHE, 10, UNTRACKED_MEMORY, 25)
    ),
    DEFAULT(
            mutableMap(HeapComponent.class, DICT_VALUE_CACHE, 50, DICT_INDEX_CACHE, 50),
            mutableMap(NativeComponent.class, QUERY_MEM_BLOCKS, 30, STARROCKS_SIZE, 70),
            mutableMap(StarrocksComponent.class, MEMTABLE, 40, BLOCK_CACHE, 20, DICT_BLOCK_CACHE, 10,TXN_BLOCK_CACHE, 5, UNTRACKED_MEMORY, 25)
    ),
    WRITE_OPTIMIZED(mutableMap(HeapComponent.class, DICT_VALUE_CACHE, 20, DICT_INDEX_CACHE, 80),
            mutableMap(NativeComponent.class, QUERY_MEM_BLOCKS, 20, STARROCKS_SIZE, 80),
            mutableMap(StarrocksComponent.class, MEMTABLE, 40, BLOCK_CACHE, 15, DICT_BLOCK_CACHE, 10, TXN_BLOCK_CACHE, 10, UNTRACKED_MEMORY, 25)
    ),
    /**
     * A zero share is valid: getMemory then yields 0 bytes for that component.
     */
    BULK_LOAD(
            mutableMap(HeapComponent.class, DICT_VALUE_CACHE, 0, DICT_INDEX_CACHE, 100),
            mutableMap(NativeComponent.class, QUERY_MEM_BLOCKS, 0, STARROCKS_SIZE, 100),
            mutableMap(StarrocksComponent.class, MEMTABLE, 1, BLOCK_CACHE, 0, DICT_BLOCK_CACHE,3,TXN_BLOCK_CACHE,0, UNTRACKED_MEMORY, 96)
    );

    /**
     * These maps are mutable HashMaps so that setRatios can replace entries. The getters hand out
     * immutable snapshots instead.
     */
    private final Map<HeapComponent, Integer> heapComponents;
    private final Map<NativeComponent, Integer> nativeComponents;
    private final Map<StarrocksComponent, Integer> starrocksRatios;

    /**
     * Validation runs before the maps are stored. A profile that fails it throws during enum
     * initialisation, so the whole enum becomes unusable.
     */
    PredefinedMemoryRatio(Map<HeapComponent, Integer> heapComponents, Map<NativeComponent, Integer> nativeComponents, Map<StarrocksComponent, Integer> starrocksComponents) {
        validateComponent(heapComponents, HeapComponent.values().length, "heap");
        validateComponent(nativeComponents, NativeComponent.values().length, "native");
        validateComponent(starrocksComponents, StarrocksComponent.values().length, "starrocks");

        this.heapComponents = heapComponents;
        this.nativeComponents = nativeComponents;
        this.starrocksRatios = starrocksComponents;
    }

    /**
     * The keys are enum constants and cannot repeat, so a size equal to the constant count means
     * every constant has an entry. The sum check then applies on top of that.
     */
    private <T extends Enum<T>> void validateComponent(Map<T, Integer> theComponents, int theValuesNum, String theMnemonic) {

        Preconditions.checkArgument(theComponents.size() == theValuesNum, "Settings missing for some " + theMnemonic + " components: %s",
                Sets.difference(theComponents.keySet(), Sets.newHashSet(theComponents.values())));

        validate(theComponents, theMnemonic);
    }

    /**
     * Building an EnumMap first requires every key to belong to clazz. Copying it into a HashMap
     * gives a mutable map for setRatios.
     */
    private static <K extends Enum<K>> Map<K, Integer> mutableMap(Class<K> clazz, K k1, Integer v1, K k2, Integer v2) {
        EnumMap<K, Integer> map = new EnumMap<>(clazz);
        map.put(k1, v1);
        map.put(k2, v2);
        return new HashMap<>(map);
    }

    private static <K extends Enum<K>> Map<K, Integer> mutableMap(Class<K> clazz,
                                                                  K k1, Integer v1,
                                                                  K k2, Integer v2,
                                                                  K k3, Integer v3,
                                                                  K k4, Integer v4,
                                                                  K k5, Integer v5) {
        EnumMap<K, Integer> map = new EnumMap<>(clazz);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        return new HashMap<>(map);
    }

    /**
     * The argument order is native first, then heap, and it is passed through unchanged to the
     * private constructor.
     */
    public MemoryConfiguration withAvailableMemory(long nativeMem, long heapMem){
        return new RatioMemoryConfiguration(this, nativeMem, heapMem);
    }

    /**
     * The copy is a snapshot, so later setRatios calls do not change a map already returned.
     */
    public ImmutableMap<StarrocksComponent, Integer> getStarrocksRatios() {
        return ImmutableMap.copyOf(starrocksRatios);
    }

    public ImmutableMap<HeapComponent, Integer> getHeapRatios() {
        return ImmutableMap.copyOf(heapComponents);
    }

    public ImmutableMap<NativeComponent, Integer> getNativeRatios() {
        return ImmutableMap.copyOf(nativeComponents);
    }

    /**
     * Each JSON key is tried against all three component groups. Where a group's getInstance
     * returns null, that group skips the entry. Validation runs only after every entry has been
     * applied, so it checks the combined totals.
     */
    public void setRatios(Map<String, Object> theJsonMap) {
        for (Map.Entry<String, Object> aEntry : theJsonMap.entrySet()) {
            StarrocksComponent aRatioStatus = StarrocksComponent.getInstance(aEntry.getKey());
            if (aRatioStatus != null) {
                // The value is parsed through its string form and truncated. For example, 12.7 or
                // "12.7" stores 12.
                starrocksRatios.put(aRatioStatus, Float.valueOf(String.valueOf(aEntry.getValue())).intValue());
            }

            HeapComponent aHeapComponent = HeapComponent.getInstance(aEntry.getKey());
            if (aHeapComponent != null) {
                heapComponents.put(aHeapComponent, Float.valueOf(String.valueOf(aEntry.getValue())).intValue());
            }

            NativeComponent aNativeComponent = NativeComponent.getInstance(aEntry.getKey());
            if (aNativeComponent != null) {
                nativeComponents.put(aNativeComponent, Float.valueOf(String.valueOf(aEntry.getValue())).intValue());
            }
        }

        validate(starrocksRatios, "Starrocks component");
        validate(heapComponents, "Heap component");
        validate(nativeComponents, "Native component");
    }

    /**
     * Sums as double and allows totals below 100, so part of a budget may be left unassigned. A
     * total of 101 raises IllegalArgumentException.
     */
    private <T> void validate(Map<T, Integer> theComponentConfig, String theComponent) {
        double totalHeapMemory = theComponentConfig.values().stream().mapToDouble(Integer::intValue).sum();
        Preconditions.checkArgument(totalHeapMemory <= 100, "Invalid memory settings for " + theComponent + " components: %s", theComponentConfig);
    }

    @Override
    public String toString() {
        // The map is a HashMap, so the order of the listed entries is unspecified. Keys are
        // prefixed by group, such as "Heap." followed by the component's option name.
        Map<String, String> aResultMap = new HashMap<>();
        for (Map.Entry<HeapComponent, Integer> aEntry : this.heapComponents.entrySet()) {
            aResultMap.put("Heap." + aEntry.getKey().getOption(), String.valueOf(aEntry.getValue()));
        }

        for (Map.Entry<NativeComponent, Integer> aEntry : this.nativeComponents.entrySet()) {
            aResultMap.put("Native." + aEntry.getKey().getOption(), String.valueOf(aEntry.getValue()));
        }

        for (Map.Entry<StarrocksComponent, Integer> aEntry : this.starrocksRatios.entrySet()) {
            aResultMap.put("Starrocks." + aEntry.getKey().getOption(), String.valueOf(aEntry.getValue()));
        }
        // super.toString() on an enum returns the constant's name, so the output looks like
        // DEFAULT{...}.
        return super.toString() + aResultMap.toString();
    }

    /**
     * Holds a reference to the profile rather than a copy of its percentages, so each lookup uses
     * the profile's current ratios.
     */
    private static class RatioMemoryConfiguration implements MemoryConfiguration {

        private final PredefinedMemoryRatio mode;

        private final long heapMem;
        private final long nativeMem;

        private RatioMemoryConfiguration(PredefinedMemoryRatio theMode, long theNativeMem, long theHeapMem) {
            this.mode = theMode;
            this.heapMem = theHeapMem;
            // A negative native budget becomes 0, so every native component gets 0 bytes. The heap
            // budget is stored as given.
            this.nativeMem = theNativeMem < 0 ? 0 : theNativeMem;
        }

        @Override
        public long getMemory(NativeComponent component) {
            // The Integer percentage is widened to long before multiplying, and the division
            // truncates. With a 70 share of 1,000,000 bytes the result is 700,000. With a 30 share
            // of 999 bytes the result is 29970/100 = 299.
            return (mode.nativeComponents.get(component) * nativeMem) / 100;
        }

        @Override
        public long getMemory(HeapComponent component) {
            return (mode.heapComponents.get(component) * heapMem) / 100;
        }
    }
}
