/*
 * Splits one output stream into many named byte streams for a backup, then rebuilds them as a
 * directory backup on the receiving side. PipedBackupSink announces each new key once with a
 * NEW_KEY record, which holds a marker byte, an int id and the key name in modified UTF. After
 * that, every write to that key's stream becomes a PACKET record: marker, int id, int length, then
 * the payload. createBackup ends the stream with a single 0x04 byte and closes it. receive copies
 * the whole input first, then replays the records into files of a temporary directory, routing
 * each payload by its id.
 */
package com.selrobex.drasator.util.backup;

import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.io.Files2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Path;
import java.util.Map;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.io.ByteArrayDataOutput;
import shadow.com.google.common.google.common.io.ByteSink;
import shadow.com.google.common.google.common.io.ByteStreams;
import shadow.com.google.common.google.common.io.Closer;

public final class StreamingBackups {

    private static final byte NEW_KEY = 0x24; // $

    private static final byte PACKET = 0x40; // @

    private static byte[] EMPTY = new byte[]{};

    /**
     * Throwing here stops the class from being instantiated, even through reflection.
     */
    private StreamingBackups() {
        throw new AssertionError();
    }

    /**
     * Piped streams need the reader and the writer on different threads, so receive on the
     * matching PipedInputStream must run apart from the thread feeding this sink.
     */
    static PipedBackupSink send(final PipedInputStream theStream) throws IOException {
        return new PipedBackupSink(theStream);
    }

    public static Backup.BackupSink send(final OutputStream theOut) {
        return new PipedBackupSink(theOut);
    }

    static Backup receive(final InputStream theStream) throws IOException {

        final Path aDir = Files2.createTempDir();

        final Backup.BackupSink aSink = Backups.toDirectory(aDir.toFile());

        final Map<Integer, OutputStream> aByteSinks = Maps.newHashMap();

        // Stream the input onto disk so we don't fill up memory.

        int aType;

        // The copy reads until end of stream, so no record is parsed until the sender has closed
        // its side; createBackup does that after writing the end marker.
        try (ByteSourceOutputStream aOut = ByteSourceOutputStream.deleteOnClose(10 * 1024 * 1024)) {

            ByteStreams.copy(theStream, aOut);

            // The Closer owns every per-key output stream, so all files are closed before
            // fromDirectory reads the directory.
            try (Closer aCloser = Closer.create();
                 DataInputStream aInput = new DataInputStream(aOut.asByteSource().openBufferedStream())) {

                // 0x04 is the end-of-transmission marker
                while((aType = aInput.read()) != -1 && aType != 0x04) {

                    switch (aType) {
                        case NEW_KEY:
                            // A repeated id is rejected, so each id maps to exactly one file.
                            int aKeyId = aInput.readInt();
                            if (!aByteSinks.containsKey(aKeyId)) {

                                String aName = aInput.readUTF();
                                Path aBase = aDir.toAbsolutePath().normalize();
                                // Names are resolved against the temp directory, so "a/b" is
                                // accepted but "../x" normalizes outside it and is refused.
                                if (!aBase.resolve(aName).normalize().startsWith(aBase)) {
                                    throw new IllegalStateException(String.format("Invalid key name: %s", aName));
                                }
                                OutputStream aCurrent = aCloser.register(aSink.get(aName).openBufferedStream());
                                aByteSinks.put(aKeyId, aCurrent);

                                aCurrent.write(EMPTY);
                            }
                            else {
                                throw new IllegalStateException(String.format("ByteSink for key %d already created!", aKeyId));
                            }

                            break;
                        case PACKET:
                            // The id must have been announced by an earlier NEW_KEY record,
                            // because PACKET records carry no name.
                            int aId = aInput.readInt();

                            int aSize = aInput.readInt();

                            OutputStream aCurrent = aByteSinks.get(aId);

                            // The limit keeps the copy from reading into the next record's marker
                            // byte.
                            ByteStreams.copy(ByteStreams.limit(aInput, aSize), aCurrent);

                            break;
                        default:
                            throw new IllegalStateException("Packet type not recognized " + aType);
                    }
                }
            }
        }

        return Backups.fromDirectory(aDir.toFile());
    }

    /**
     * Sender half of the format: it hands out one multiplexed sink per key, and all of them write
     * into the same shared stream.
     */
    static final class PipedBackupSink implements Backup.BackupSink {

        private final Map<String, ByteSink> mSinks = Maps.newHashMap();

        private final OutputStream mOutPipe;

        /**
         * Ids start at 1 and increase with each new key, and they are never reused.
         */
        private int mCount = 1;

        private boolean mIsCreated = false;

        private byte[] mEOT = new byte[]{0x04};

        private PipedBackupSink(PipedInputStream theInputStream) throws IOException {
            mOutPipe = new PipedOutputStream(theInputStream);
        }

        public PipedBackupSink(final OutputStream theOut) {
            mOutPipe = theOut;
        }

        /**
         * A first get("a") writes 0x24, then 00 00 00 01, then 00 01 'a' (writeUTF puts a two-byte
         * length before the text). A later get("a") returns the cached sink and writes nothing.
         */
        @Override
        public ByteSink get(final String theKey) throws IOException {
            if (mSinks.containsKey(theKey)) {
                return mSinks.get(theKey);
            }

            final int aId = mCount++;

            // Write a new key packet
            ByteArrayDataOutput aData = ByteStreams.newDataOutput();

            aData.write(NEW_KEY);
            aData.writeInt(aId);
            aData.writeUTF(theKey);

            byte[] aBytes = aData.toByteArray();

            // The record is built in memory and written with one call, so its bytes stay
            // contiguous in the shared stream.
            mOutPipe.write(aBytes);

            ByteSink aSink = new MultiplexedByteSink(aId, mOutPipe);
            mSinks.put(theKey, aSink);
            return aSink;
        }

        @Override
        public Backup createBackup() throws IOException {
            Preconditions.checkState(!mIsCreated, "Backup already created!");

            mIsCreated = true;

            // Signify end of backup and close
            try {
                mOutPipe.write(mEOT);
                mOutPipe.flush();
            }
            finally {
                // The close runs even if the marker write fails, so the reader still sees end of
                // stream.
                mOutPipe.close();
            }

            return null;
        }

        @Override
        public File getTarget() {
            throw new UnsupportedOperationException("Unsupported");
        }

        @Override
        public String getTargetLocation() {
            return null;
        }
    }

    /**
     * openStream hands back the same stream every time. Guava's write helpers close the stream
     * they open, and NoCloseOutputStream makes that close harmless.
     */
    private static final class MultiplexedByteSink extends ByteSink {

        private final MultiplexedOutputStream mOutputStream;

        private MultiplexedByteSink(final int theId, final OutputStream theOutputStream) throws IOException {
            mOutputStream = new MultiplexedOutputStream(theId, theOutputStream);
        }

        @Override
        public OutputStream openStream() throws IOException {
            return mOutputStream;
        }
    }

    /**
     * close is ignored so per-key users can't close the shared stream; doClose closes the wrapped
     * stream itself.
     */
    private static class NoCloseOutputStream extends FilterOutputStream {
        public NoCloseOutputStream(final OutputStream theOut) {
            super(theOut);
        }

        @Override
        public void close() throws IOException {
            // Do nothing
        }

        public void doClose() throws IOException {
            out.close();
        }
    }

    private static final class MultiplexedOutputStream extends NoCloseOutputStream {

        private final byte[] mBuf = new byte[1];

        private final int mId;

        public MultiplexedOutputStream(final int theId, final OutputStream theOut) {
            super(theOut);
            mId = theId;
        }

        /**
         * FilterOutputStream would otherwise send array writes through write(int) one byte at a
         * time, which here would mean one packet per byte.
         */
        @Override
        public void write(byte[] theBytes) throws IOException {
            write(theBytes, 0, theBytes.length);
        }

        @Override
        public void write(byte[] theBytes, int theOffset, int theLength) throws IOException {
            out.write(PACKET);

            writeInt(mId);
            int aSize = theLength;
            writeInt(aSize);

            out.write(theBytes, theOffset, theLength);
        }

        @Override
        public void write(int theByte) throws IOException {
            mBuf[0] = (byte) theByte;
            write(mBuf, 0, 1);
        }

        /**
         * Big-endian order, matching the DataInputStream.readInt calls in receive.
         */
        private void writeInt(int theInt) throws IOException {
            out.write((theInt >>> 24) & 0xFF);
            out.write((theInt >>> 16) & 0xFF);
            out.write((theInt >>> 8) & 0xFF);
            out.write((theInt) & 0xFF);
        }
    }
}
