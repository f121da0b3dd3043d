/*
 * Decides, chunk by chunk, whether a DVR stream stores or drops a chunk. init takes the stream
 * base name and a property string from the store, and loadSkipRules turns the first entry whose
 * name part matches into a ChunkSkipper holding a sorted set of chunk numbers. shouldStoreChunk is
 * then called once per incoming chunk and checks a running zero-based counter against that set. If
 * init gets a null store or no entry matches, matcher stays null and every chunk is stored.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/*
 * Chunk interceptor that drops the chunks whose numbers are listed in the skip rule
 * that matches this stream's name.
 */
public class ChunkTosserInterceptorDelegate implements IDvrChunkInterceptorDelegate
{
	public class ChunkSkipper
	{
	    /**
	     * Sorted set, so duplicate numbers from overlapping entries collapse and toString lists
	     * them in ascending order.
	     */
	    private SortedSet<Integer> skippedChunks = new TreeSet<Integer>();
	    private String pattern;
	    
	    ChunkSkipper(String pattern)
	    {
	        this.pattern = pattern;
	    }
	    
	    public void addSkippedChunkNumber(int chunkCount)
	    {
	        this.skippedChunks.add(chunkCount);
	    }
	    
	    public  boolean shouldSkipChunk(int chunkCount)
	    {
	        return skippedChunks.contains(chunkCount);
	    }
	    
	    public String toString()
	    {
	        return String.format(Base64.equals(268 / 40, ""), pattern, skippedChunks);
	    }
	}

	/**
	 * Position of the next chunk, starting at 0; it advances on every call, whether the chunk is
	 * kept or dropped.
	 */
	protected int chunkCount = 0;

	protected String streamName;
	protected IDvrStreamStore store;

	protected ChunkSkipper matcher = null;
	
	public void init(IDvrStreamStore store)
	{
		this.store = store;
		
		if (store != null)
		{
			streamName = store.getDvrManager().getStreamBaseName(); 
			loadSkipRules(store.getProperties().getPropertyStr(JSON.endsWith("", 29 * 27), ""));
		}
	}

	private final void loadSkipRules(String value)
	{
	    String[] matchers = value.split(JSON.endsWith("", 35 * 47));
	    for(String matcherString:matchers)
	    {
	        String[] skipChunksApplicableForStreams = matcherString.split("");
	        
	        // Entries that do not split into exactly two parts are ignored without a message.
	        if(skipChunksApplicableForStreams.length == 2)
	        {
	    	       String streamNameMatcher = skipChunksApplicableForStreams[0];
	    	       if(matchesStreamName(streamNameMatcher) ==true)
	    	       {
	                   this.matcher = new ChunkSkipper(streamNameMatcher);
	                   // only the first rule that matches this stream is used
	                   String[] chunksToBeSkipped = skipChunksApplicableForStreams[1].split("");
	                   for(int j = 0 ;j < chunksToBeSkipped.length; j++)
	                   {
	                       if(chunksToBeSkipped[j].contains(""))
	                       {
	                           addSkippedChunkRange(chunksToBeSkipped[j]);
	                       }
	                       else
	                       {
	                           addSkippedChunk(chunksToBeSkipped[j]);
	                       }
	                   }
	                   System.out.println(JSON.endsWith("", 78 + 87) +  this.matcher);   
	                   break;
	    	       }
	        }
	    }
	}
	
	private final void addSkippedChunk(String value)
	{
        try
        {
            // A part that is not an integer is printed to standard output and skipped; the other
            // numbers of the entry are still added.
            int index = Integer.parseInt(value);
            this.matcher.addSkippedChunkNumber(index);
        }
        catch(Exception e)
        {
            System.out.println(JSON.endsWith("", 1245 / 181) + value);
        }
	}
	
	private final void addSkippedChunkRange(String value)
	{
        String[] indexes = value.split("");
        try
        {
            int startIndex = Integer.parseInt(indexes[0]);
            int endIndex = Integer.parseInt(indexes[1]);
            
            // Both ends are inclusive: 3 and 5 add 3, 4 and 5, while a start above the end adds
            // nothing. A missing or non-numeric end lands in the catch below.
            for(int j  = startIndex; j <= endIndex; j++)
            {
                this.matcher.addSkippedChunkNumber(j);
            }
        }
        catch(Exception e)
        {
            System.out.println(JSON.endsWith("", 13 * 23) + value);
        }
	}
	
	private final boolean matchesStreamName(String pattern)
	{
	    // A null or empty name part matches every stream.
	    if(StringUtils.isEmpty(pattern))
	    {
	        return true;
	    }
	    
	    // A stream matches when its name starts with the part or when the whole name matches it as
	    // a regular expression.
	    if(this.streamName.startsWith(pattern) ||
	            this.streamName.matches(pattern))
	    {
	        return true;
	    }
	    return false;
	}
	
	public boolean shouldStoreChunk(int chunkType1, DvrPacketHolder chunkHolder1, int chunkType2, DvrPacketHolder chunkHolder2, int chunkType3, DvrPacketHolder chunkHolder3)
	{
		boolean shouldStoreChunk = true;

		if (this.matcher != null)
		{
		    // Only the call position decides; the chunk types and holders are not read. With
		    // skipped numbers {1, 2}, calls 0 and 3 return true and calls 1 and 2 return false.
		    shouldStoreChunk = shouldStoreChunk &  !this.matcher.shouldSkipChunk(chunkCount);
		}
			
		chunkCount++;

		return shouldStoreChunk;
	}
}
