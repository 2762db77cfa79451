package com.android.http.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of parts.
 */
public interface PartSource {

    /**
     * Gets the length of the PartSource.
     * 
     * @return <code>long</code> The total length of the part.
     */
    public long getLength();

    /**
     * Gets the name of the PartSource.
     * 
     * @return <code>String</code> The name of the part.
     */
    public String getFileName();

    /**
     * Gets a new InputStream for reading this source. This method can be called more than once and should therefore
     * return a new stream every time.
     * 
     * @return <code>InputStream</code> A new stream to read the source.
     * @throws IOException
     *             If an error occurs getting the stream
     */
    public InputStream createInputStream() throws IOException;

}
