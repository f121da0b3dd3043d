/*
 * Assembles the program map table for a single program from sections arriving on its PMT PID.
 * monitorStart registers a new MPEG2SectionAssembler with the MPTS for that PID and adds this
 * object as its listener. headerNotify keeps only sections whose table id and extension match the
 * program. buildTable turns the collected sections into a ProgramMapTable and reports it to the
 * listener. monitorStop reverses the registration.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT = null;
	public int PID = -1;
	public int programNo = -1;
	public IMPEG2StreamListener listener = null;
	protected boolean deliverSection = false;
	
	private MPEG2MPTS mpts = null;
	private MPEG2SectionAssembler sectionAssembler = null;
    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	public MPEG2PMTAssembler()
	{
	}

	@Override
	public void adaptationHeader(AdaptationField aaf)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(aaf);
	}
	
	@Override
	public boolean tableExist()
	{
		return PMT != null;
	}
	
	@Override
	public int tableVersion()
	{
		return (PMT != null) ? PMT.version : -1;
	}

	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		boolean collect = false;
		// Table id 0x02 is a PMT section, and its table id extension carries the program number.
		if (section.getTableID() == 0x2	&& section.getTableIDExtension() == programNo)
			collect = super.headerNotify(section);
		return collect;
	}
	
	@Override
	public void buildTable()
	{
		try
		{
			// If the constructor throws IllegalArgumentException, sections and the earlier PMT are
			// kept. PMT is set only after pmtAvailable returns.
			ProgramMapTable pmt = new ProgramMapTable(sections);
			sections = null;
			listener.pmtAvailable(pmt);
			PMT = pmt;
		}
		catch (IllegalArgumentException iae)
		{
            if (logThrottle.doLog())
                WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 879 / 167), iae);
		}
	}

	public void monitorStart(ProgramAssociationTable.ProgramEntry pe, IMPEG2StreamListener listener, MPEG2MPTS mpts)
	{
		if (listener != null)
		{
			// Monitoring the same PID and program again is a no-op and keeps the current table.
			if (pe.pmtPID == PID && pe.programNo == programNo)
				return;

			// Any earlier PID's subscription is released before the state is reset.
			if(sectionAssembler != null)
				monitorStop();
			
			PMT = null;
			sections = null;
			PID = pe.pmtPID;
			programNo = pe.programNo;
			listener.logInfo(getShortClassName() + JSON.endsWith("", -59 - -1) + PID + JSON.endsWith("", 43 * 47) + programNo);
			this.sectionAssembler = new MPEG2SectionAssembler();
			this.sectionAssembler.setHeaderLengthMin(8);
			this.sectionAssembler.listeners.add(this);
			this.listener = listener;
			this.mpts = mpts;
			this.mpts.startStream(PID, sectionAssembler);
		}
	}

	public void monitorStop()
	{
		// A null listener means monitoring is off, so a second call does nothing.
		if (listener != null)
		{
			listener.logInfo(getShortClassName() + Base64.equals(23 * 47, ""));
			listener = null;
			mpts.stopStream(PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			mpts = null;
		}
	}
}
