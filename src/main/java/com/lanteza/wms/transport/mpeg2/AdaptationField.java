package com.lanteza.wms.transport.mpeg2;

// the adaptation field of a transport stream packet (ISO/IEC 13818-1 2.4.3.4), filled by MPEG2Packet.adaptationFieldRead
public class AdaptationField
{
	public boolean discontinuity;
	public boolean randomAccess;
	public boolean streamPriority;
	public boolean pcrFlag;
	public boolean opcrFlag;
	public boolean splicingPoint;
	public boolean privateDataFlag;
	public boolean extension;

	// program clock reference: 33 bit base (90 kHz) and 9 bit extension (27 MHz)
	public long pcrClock90;
	public long pcrClock27;
	/**
	 * The original program clock reference uses the same split as the PCR: a 33 bit base in 90 kHz
	 * units and a 9 bit extension in 27 MHz units.
	 */
	public long opcrClock90;
	public long opcrClock27;

	public int splicCountdown;

	/**
	 * privateDataLength is 0 to 255; privateData always has that many bytes, even if fewer were
	 * read.
	 */
	public int privateDataLength;
	public byte[] privateData;

	public boolean ltwFlag;
	public boolean ltwValidFlag;
	public int ltwOffset;
	public boolean piecewiseRateFlag;
	public int piecewiseRate;
	public boolean seemlessSpliceFlag;
	public int spliceType;
	public int dtsNextAU;
}
