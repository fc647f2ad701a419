/*
 * Wraps a source stream and copies each byte it reads into a temporary file next to the cache
 * file. When the source reports end of stream, the copy is closed. If the copy holds any bytes it
 * is renamed onto the cache file; if it is empty it is deleted. The cache file is therefore
 * replaced only by a download that was read to its end.
 */
package org.un.rss;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.un.mobile.news.MyLog;

public class CacheableInputStream extends InputStream {
    private InputStream source;
    private File file, tempFile = null;
    private OutputStream cache;

    public CacheableInputStream(final InputStream source, final File cacheFile) throws IOException {
        this.source = source;
        this.file = cacheFile;
        // The temporary name is the cache path plus "_". An existing cache file stays untouched
        // while a download is still in progress.
        this.tempFile = new File(cacheFile.getAbsolutePath()+"_");
        cache = new FileOutputStream(tempFile);
    }

    /**
     * Only the single-byte read is overridden. The bulk reads inherited from InputStream call this
     * method, so every byte still passes through the copy.
     */
    public int read() throws IOException {
        int b = source.read();
        if (b!=-1) {
            cache.write(b);
        } else {
            cache.close();
            if (tempFile.length()>0) {
                if (!tempFile.renameTo(file)) {
                    MyLog.e("error while rename " + tempFile.getAbsolutePath() + " to " + file.getAbsolutePath());
                } else {
                    if (MyLog.DEBUG) MyLog.v("cache " + file.getAbsolutePath() + " saved");
                }
            } else {
                tempFile.delete();
            }
        }
        return b;
    }

    /**
     * Closing before end of stream closes the copy but never renames it. A partial download
     * therefore cannot replace the cache file.
     */
    public void close() throws IOException {
        if (source==null) {
            return;
        }
        source.close();
        if (cache == null) {
            return;
        }
        cache.close();
    }

    public final boolean markSupported() {
        return false;
    }
}
