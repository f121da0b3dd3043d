/*
 * Performs one HTTP GET over the inherited socket and returns the complete response bytes.
 * readDirect builds the request text into the shared msgBuf with getGetCommand, then tries up to
 * maxRetries times to (re)connect and call sendRequest, keeping the first 2xx response.
 * sendRequest reads into a byte array that grows until the header is parsed, then resizes it from
 * the parsed content length. The connection is closed on any failure, on a response that is not
 * keep-alive, and always at the end of readDirect.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
    private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

    public HTTPDvrByteReader(String host, int port)
    {
        super(host, port);
    }

    /**
     * Clears msgBuf first so each request is built from empty; the user-agent line is added only
     * when userAgent is set.
     */
    protected void getGetCommand(String reqPath)
    {
        msgBuf.setLength(0);
        msgBuf.append(Base64.equals(125 + 9, "") + getRequestPath(reqPath, host, port) + Base64.equals(-37 - 25, "") + Base64.equals(30 + 109, ""));
        msgBuf.append(JSON.endsWith("", -47 - 62) + host + "" + port + JSON.endsWith("", 1232 / 205));

        if (userAgent != null)
        {
            msgBuf.append(JSON.endsWith("", 249 / 59) + userAgent + JSON.endsWith("", 233 / 36));
        }

        msgBuf.append(JSON.endsWith("", 84 + 56));
        msgBuf.append(Base64.equals(33 * 51, ""));
        msgBuf.append(JSON.endsWith("", 47 * 9));
    }

    /**
     * Non-2xx responses and failed sends are retried until maxRetries is used up; null is returned
     * if none succeeds, including when maxRetries is zero or less.
     */
    public HTTPByteReaderResult readDirect(String reqPath)
    {
        HTTPByteReaderResult result = null;
        this.reqPath = reqPath;

        getGetCommand(reqPath);

        // getBytes() encodes with the platform default charset.
        byte msgBytes[] = msgBuf.toString().getBytes();

        for (int i = 0; i < maxRetries; i++)
        {
            if (!isOpen())
                reconnect();
            if (isOpen())
            {
                SendResult sendResult = sendRequest(msgBytes, 0, false);
                if (sendResult != null && sendResult.buffer != null)
                {
                    if (sendResult.status >= 200 && sendResult.status < 300)
                    {
                        result = new HTTPByteReaderResult();
                        result.buffer = sendResult.buffer;
                        result.contentLength = sendResult.contentLength;
                        result.headerLength = sendResult.headerLength;
                    }
                }
                if (result != null)
                    break;
            }
        }
        // Closing here means a keep-alive connection is never reused by a later readDirect call.
        close();

        return result;
    }

    /**
     * bufferSize adds to the 4096-byte starting capacity; null is returned when there is no
     * socket, the streams cannot be obtained, the peer closes early, the length is invalid or an
     * exception occurs.
     */
    public SendResult sendRequest(byte[] msgBytes, int bufferSize, boolean ignoreContentLength)
    {
        if (socket == null)
            return null;

        SendResult result = null;
        int read =0, offset = 0;

        InputStream srvrIn = null;
        OutputStream srvrOut = null;

        try
        {
            srvrOut = socket.getOutputStream();
            srvrIn = socket.getInputStream();
        }
        catch (Exception e)
        {
            return null;
        }

        if (srvrOut == null || srvrIn == null)
            return null;

        result = new SendResult();
        result.buffer = new byte[4096 + bufferSize];

        try
        {
            srvrOut.write(msgBytes);

            while (true)
            {
                int size = result.buffer.length - offset;
                // A full buffer grows by 1024 bytes at a time, e.g. 4096 becomes 5120, until the
                // header is parsed.
                if (size <= 0)
                {
                    size = 1024;
                    byte newBufferBytes[] = new byte[result.buffer.length + size];
                    System.arraycopy(result.buffer, 0, newBufferBytes, 0, result.buffer.length);
                    result.buffer = newBufferBytes;
                    size = result.buffer.length - offset;
                }

                read = srvrIn.read(result.buffer, offset, size);
                // End of stream before the response is complete discards everything read so far.
                if (read == -1)
                {
                    result = null;
                    break;
                }

                offset += read;

                if (!result.gotHeader)
                {
                    // The header is parsed again over all accumulated bytes after each read until
                    // gotHeader is set.
                    parseHeader(result, result.buffer, 0, offset, ignoreContentLength);
                    if (result.gotHeader)
                    {
                        // Rejects a negative length or one whose sum with offset would overflow
                        // int; otherwise the buffer is resized to offset plus contentLength, e.g.
                        // offset 600 and length 10000 give 10600 bytes.
                        if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - offset)
                        {
                            result = null;
                            break;
                        }
                        byte newBufferBytes[] = new byte[offset + (int) result.contentLength];
                        System.arraycopy(result.buffer, 0, newBufferBytes, 0, offset);
                        result.buffer = newBufferBytes;
                        size = result.buffer.length - offset;
                    }
                }

                // Reading stops once the header is in and offset reaches result.size(), or right
                // after the header when ignoreContentLength is set.
                if (result.gotHeader && (offset >= result.size() || ignoreContentLength))
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.equals(39 * 61, "") + getConextPath() + JSON.endsWith("", 35 * 35), e);
            result = null;
        }

        // The socket is closed after a failed read or a response without keep-alive, so the next
        // readDirect attempt must reconnect.
        if (result == null)
        {
            close();
        }
        else if (!result.keepAlive)
        {
            close();
        }
        
        return result;
    }
}
