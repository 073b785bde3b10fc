/*
 * Writes a byte buffer to a file through a FileOutputStream by filling in the output hooks of
 * AbstractFileWriter: write, flush, close, fsync, length, seek and truncate. Length, seek and
 * truncate go through the stream's FileChannel and turn any IOException into an unchecked one with
 * Utilities.rethrow, while the other hooks let IOException through. setOutput opens the file,
 * replacing any existing contents, and hands the stream to the inherited setOutput.
 */
package com.selrobex.memory.file.impl;

import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DefaultFileWriter extends AbstractFileWriter<FileOutputStream> {

    public DefaultFileWriter(int theBufferSize, long maxFileLength, long theSyncChunkSize) {
        super(theBufferSize, maxFileLength, theSyncChunkSize);
    }


    @Override
    public void setOutput( File theOutput ) throws FileNotFoundException {
        setOutput(new FileOutputStream(theOutput));
    }

    @Override
    protected long outPutLength( FileOutputStream theOut ) {
        try {
            return output.getChannel().size();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    protected void flushOutput() throws IOException {
        output.flush();
    }

    @Override
    protected void writeOutput() throws IOException {
        // Only the first position bytes of the inherited buffer are written.
        output.write(buffer, 0, position);
    }

    @Override
    protected void closeOutput() throws IOException {
        output.close();
    }

    @Override
    protected void syncOutput() throws IOException {
        output.getFD().sync();
    }

    @Override
    protected void moveToPosition( long thePosition ) {
        try {
            output.getChannel().position(thePosition);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void truncate(long theActualSize) {
        try {
            output.getChannel().truncate(theActualSize);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }
}
