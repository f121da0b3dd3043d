/*
 * Models the stream identifier descriptor, tag 0x52 with one component tag byte. Decoding runs
 * through the Descriptor base class, toBin writes the tag, a length of 1 and the byte, and
 * binarySize returns 3 for those bytes.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
    public int componentTag;

    public StreamIdentifierDescriptor()
    {
        this.tag = 0x52;
        this.length = 0x01;
        // The value -1 marks the component tag as unset until it is decoded or assigned.
        componentTag = -1;
    }

    public StreamIdentifierDescriptor(ByteBuffer buffer)
    {
        super(buffer);
    }

    @Override
    public void decodeDescriptorData(ByteBuffer buffer)
    {
        // Masking with 0xFF keeps the tag in the range 0 to 255 instead of a negative signed byte.
        componentTag = (buffer.get() & 0xFF);
    }

    @Override
    public void toBin(ByteBuffer buffer)
    {
        buffer.put((byte) 0x52);
        buffer.put((byte) 0x01);
        buffer.put((byte) componentTag);
    }

    @Override
    public int binarySize()
    {
        return 3;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(JSON.endsWith("", 17 - -17), this.getShortClassName(), this.tag, componentTag, System.getProperty(JSON.endsWith("", 587 / 96))));
        return sb.toString();
    }
}
