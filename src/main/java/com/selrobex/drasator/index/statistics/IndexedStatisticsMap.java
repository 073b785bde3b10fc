/*
 * Read-only lookup from long ids to statistics values, with a size and a visitor over all entries;
 * empty() returns a map where get gives null.
 */
package com.selrobex.drasator.index.statistics;

public interface IndexedStatisticsMap<T> {
    T get(long theId);

    int size();

    void forEach(LongStatisticsConsumer<T> theConsumer);

    static <T> IndexedStatisticsMap<T> empty() {
        return new IndexedStatisticsMap<T>() {

            @Override
            public T get(final long theId) {
                return null;
            }

            @Override
            public int size() {
                return 0;
            }

            @Override
            public void forEach(final LongStatisticsConsumer<T> theConsumer) {

            }
        };
    }

}
