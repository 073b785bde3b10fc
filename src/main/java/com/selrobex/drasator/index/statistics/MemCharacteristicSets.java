/*
 * Holds LeanCharacteristicSets in a trie and persists them. write stores the set count as a
 * variable-length long, then each set through LeanCharacteristicSetCompressor. read takes the same
 * layout back, clearing the trie first and adding each decoded set.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.common.trie.PrefixTree;
import com.selrobex.common.trie.Trie;

import java.io.IOException;

public class MemCharacteristicSets implements CharacteristicSets<LeanCharacteristicSet>, Persistable {

    private final PrefixTree<LeanCharacteristicSet> mCharSetsTrie = new Trie<>();

    @Override
    public PrefixTree<LeanCharacteristicSet> getTrie() {
        return mCharSetsTrie;
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        LeanCharacteristicSetCompressor aCompressor = new LeanCharacteristicSetCompressor();
        theWriter.writeVLong(mCharSetsTrie.size());
        for (LeanCharacteristicSet aSet : mCharSetsTrie.values()) {
            aCompressor.compressTo(theWriter, aSet);
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        LeanCharacteristicSetCompressor aCompressor = new LeanCharacteristicSetCompressor();
        // The count written first bounds the loop; clearing before loading makes a read replace
        // the current sets rather than extend them.
        long aSize = theReader.readVLong();
        mCharSetsTrie.clear();
        for (int i = 0; i < aSize; i++) {
            add(aCompressor.decompressFrom(theReader));
        }
    }

    @Override
    public void close() {
        mCharSetsTrie.clear();
    }
}
