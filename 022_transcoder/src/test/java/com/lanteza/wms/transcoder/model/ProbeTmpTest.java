package com.lanteza.wms.transcoder.model;

import org.junit.jupiter.api.Test;

public class ProbeTmpTest
{
	@Test
	public void probe() throws Exception
	{
		try { new LiveStreamTranscoder(); System.out.println("PROBE LST constructed"); } catch (Throwable t) { System.out.println("PROBE LST " + t); }
		try { System.out.println("PROBE NPI " + TranscoderNativeParameterInfo.paramaterMapVideoEncode.keySet()); } catch (Throwable t) { System.out.println("PROBE NPI " + t); }
		try { System.out.println("PROBE createInstance " + new TranscoderSessionNative().createInstance()); } catch (Throwable t) { System.out.println("PROBE createInstance " + t); }
		try { com.lanteza.wms.vhost.VHost v = new com.lanteza.wms.vhost.VHost("_defaultVHost_"); System.out.println("PROBE vhost " + v.getTranscoderVODContext()); } catch (Throwable t) { System.out.println("PROBE vhost " + t); }
		try { new com.lanteza.wms.transcoder.encoder.ServerListenerEncoder().onServerInit(null); Thread.sleep(500); System.out.println("PROBE sle ok"); } catch (Throwable t) { System.out.println("PROBE sle " + t); }
	}
}
