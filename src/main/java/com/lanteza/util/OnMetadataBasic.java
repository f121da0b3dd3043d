package com.lanteza.util;

/**
 * The common onMetaData values of a stream (see FLVUtils.getOnMetadataData): strings for the
 * descriptive items, doubles for the numbers.
 */
public class OnMetadataBasic
{
	/**
	 * Fields not set keep the Java defaults, null for strings and 0.0 for numbers, so a missing
	 * number cannot be told from zero.
	 */
	public String author;
	public String copyright;
	public String description;
	public String keywords;
	public String rating;
	public String title;
	public String presetname;
	public String creationdate;
	public String videodevice;
	public double framerate;
	public double width;
	public double height;
	public double displayWidth;
	public double displayHeight;
	public double frameWidth;
	public double frameHeight;
	public String videocodecid;
	public double videodatarate;
	public double avclevel;
	public double avcprofile;
	public double videokeyframe_frequency;
	public String audiodevice;
	public double audiosamplerate;
	public double audiochannels;
	public double audioinputvolume;
	public String audiocodecid;
	public double audiodatarate;
}
