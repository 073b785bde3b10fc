/*
 * Holds collision lists in memory as a list of long lists and stores them in a single binary file.
 * persist writes the dictionary magic number, the version, a hasher id byte from version 4 on, and
 * the list count. It then writes each list as its length followed by its longs. read parses the
 * same layout back and rejects other magic numbers or versions above 4. A map built fresh starts
 * with one empty list, so elementCount is 1 and size is 0.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.cursors.ObjectCursor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Iterators;

public class DiskCollisionMap implements CollisionMap {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskCollisionMap.class);

    /**
     * File versions from 4 on carry a one-byte hasher id after the version.
     */
    private static final int VERSION_WITH_CONFIGURABLE_HASH = 4;

    private final int version;

    /**
     * Each element is one collision list; get() takes an index into this outer list.
     */
    private final ObjectArrayList<LongArrayList> mCollisionMap;

    private final Path mCollisionFile;

    private final int hasherId;

    public DiskCollisionMap(int version, Path mCollisionFile, int theHasherId) {
        this(version, new ObjectArrayList<>(), mCollisionFile, theHasherId);
        mCollisionMap.add(new LongArrayList());
    }

    public DiskCollisionMap(int theVersion, ObjectArrayList<LongArrayList> theCollisionMap, Path theCollisionFile, int theHasherId) {
        this.version = theVersion;
        mCollisionMap = theCollisionMap;
        mCollisionFile = theCollisionFile;
        hasherId = theHasherId;
    }

    @Override
    public int hasherId() {
        return hasherId;
    }

    @Override
    public int version() {
        return version;
    }

    @Override
    public void persist(int hasherId) throws IOException {
        // The byte written is the hasherId argument, not the field; writeByte keeps only its low 8
        // bits, and read sign-extends the byte back.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(mCollisionFile)))) {
            out.writeInt(HashDictionary.MAGIC);
            out.writeInt(version);
            if (version >= VERSION_WITH_CONFIGURABLE_HASH) {
                out.writeByte(hasherId);
            }
            out.writeInt(mCollisionMap.size());
            for (ObjectCursor<LongArrayList> cursor : mCollisionMap) {
                LongArrayList list = cursor.value;
                // Only elementsCount entries of the backing buffer are written, not its spare
                // capacity.
                out.writeInt(list.elementsCount);
                for (int i = 0; i < list.elementsCount; i++) {
                    long element = list.buffer[i];
                    out.writeLong(element);
                }
            }
        }
    }

    @Override
    public int size() {
        // Total ids across all lists, whereas elementCount counts the lists themselves.
        int size = 0;
        for (ObjectCursor<LongArrayList> cursor : mCollisionMap) {
            size += cursor.value.elementsCount;
        }
        return size;
    }

    @Override
    public int elementCount() {
        return mCollisionMap.elementsCount;
    }

    @Override
    public void add(LongArrayList theCollisionList) {
        mCollisionMap.add(theCollisionList);
    }

    @Override
    public LongArrayList get(int theCollisionIndex) {
        return mCollisionMap.get(theCollisionIndex);
    }

    @Override
    public Iterator<LongArrayList> iterator() {
        Iterator<ObjectCursor<LongArrayList>> aIterator = mCollisionMap.iterator();
        // Unwraps HPPC cursors so callers see the lists directly.
        return Iterators.transform(aIterator, (input) -> input.value);
    }

    public static DiskCollisionMap read(final Path theCollisionFile) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(theCollisionFile)))) {
            int magic = in.readInt();
            if (magic != HashDictionary.MAGIC) {
                throw new IllegalArgumentException("Invalid dictionary file, magic number does not match: " + magic);
            }
            int version = in.readInt();
            if (version > 4) {
                throw new IllegalArgumentException("Invalid dictionary file, unsupported version: " + version);
            }
            // Files older than version 4 have no hasher byte and get -128 instead.
            int hasherId = -128;
            if (version >= VERSION_WITH_CONFIGURABLE_HASH) {
                hasherId = in.readByte();
            }
            int collisionMapSize = in.readInt();
            LOGGER.debug("Read Collision count {}", collisionMapSize);
            ObjectArrayList<LongArrayList> mCollisionMap = new ObjectArrayList<>(collisionMapSize);
            for (int i = 0; i < collisionMapSize; i++) {
                int listSize = in.readInt();
                LongArrayList list = new LongArrayList(listSize);
                for (int j = 0; j < listSize; j++) {
                    // The buffer is filled directly, and elementsCount is set after the loop; the
                    // constructor sized the list for listSize entries.
                    list.buffer[j] = in.readLong();
                }
                list.elementsCount = listSize;
                mCollisionMap.add(list);
            }
            LOGGER.debug("Collision map {}", mCollisionMap);
            return new DiskCollisionMap(version, mCollisionMap, theCollisionFile, hasherId);
        } catch (Exception e) {
            // Every failure here, including the magic and version checks, is rethrown as an
            // IOException that carries only the message text.
            throw new IOException("Invalid dictionary file: " + e.getMessage());
        }
    }
}
