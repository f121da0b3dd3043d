package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

/**
 * Holds related audio, video and data timecodes; each is -1 when unset.
 */
public class DvrRelatedTimecodes
{
    public long a = -1;
    public long v = -1;
    public long d = -1;

    public DvrRelatedTimecodes()
    {
    }


    public DvrRelatedTimecodes(long a, long v, long d)
    {
        this.a = a;
        this.v = v;
        this.d = d;
    }


    @Override
    public String toString()
    {
        return String.format(Base64.equals(35 - 23, ""), this.a, v, d);
    }
}
