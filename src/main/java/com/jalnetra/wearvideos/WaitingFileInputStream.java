/*
 * Reads a file that another writer is still filling, waiting instead of reporting end of data too
 * early. Each read opens the file if needed and skips to the number of bytes already returned.
 * When the file is missing or currently exhausted it drops the handle, sleeps one second and
 * retries. Once setFileComplete or close has been called, the next end of data is reported as -1.
 * close runs the onClosed hook once so subclasses can clean up.
 */
package com.jalnetra.wearvideos;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * An input stream for a file that will wait if there is no data.
 * <p>
 * Note that this implementation reopens the file and skips to its own read offset each time it waits for more data.
 *
 */
public class WaitingFileInputStream extends InputStream {

    /**
     * Null between attempts; pos counts bytes already returned and is the skip offset on each
     * reopen.
     */
    private FileInputStream in;
    private long pos;
    private String path;
    /**
     * Volatile because setFileComplete and close may run on other threads than the blocked reader.
     */
    private volatile boolean isComplete;
    private volatile boolean isFinished;
    private boolean isClosed;

    public WaitingFileInputStream(String path) {
        this.path = path;
        this.pos = 0;
    }
    
    /**
     * Marks that no more data will be written to the file.
     */
    public void setFileComplete() {
        isComplete = true;
    }
    
    @Override
    public int read() throws IOException {
        int r = -1;
        
        // After the end or a close, -1 is returned at once without touching the file.
        if (!isFinished) {
            openStream();
            r = 0;
            while (true) {
                if (in != null) {
                    r = in.read();
                    if (r != -1) {
                        pos++;
                        break;
                    }
                }
                // Reached at end of data or when the file did not exist; dropping the handle makes
                // the next attempt open afresh and skip to pos.
                closeStream();
                // Example: 10 bytes written, pos is 10, read hits -1, sleeps 1 s, reopens and
                // skips 10 to read newly appended bytes.
                if (!isComplete && !isFinished) {
                    waitForWrite();
                    openStream();
                }
                else {
                    isFinished = true;
                    r = -1;
                    break;
                }
            }
        }
        
        return r;
    }
    
    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }
    
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int r = -1;
        
        if (!isFinished) {
            openStream();
            r = 0;
            while (true) {
                if (in != null) {
                    // A byteCount of 0 yields 0, not -1, so it returns at once without waiting.
                    r = in.read(buffer, byteOffset, byteCount);
                    if (r != -1) {
                        pos += r;
                        break;
                    }
                }
                closeStream();
                if (!isComplete && !isFinished) {
                    waitForWrite();
                    openStream();
                }
                else {
                    isFinished = true;
                    r = -1;
                    break;
                }
            }
        }
        
        return r;
    }
    
    @Override
    public void close() throws IOException {
        // Guarded so onClosed, which may delete the file, runs only once.
        if (!isClosed) {
            isClosed = true;
            isFinished = true;
            closeStream();
            onClosed();
        }
    }
    
    protected void onClosed() {
    }

    private void waitForWrite() throws IOException {
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    private void closeStream() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }

    /**
     * A missing file leaves in null; the read loop then treats it like no data yet and waits.
     */
    private void openStream() throws IOException {
        if (in == null) {
            try {
                in = new FileInputStream(path);
                in.skip(pos);
            }
            catch (FileNotFoundException e) {
            }
        }
    }
}
