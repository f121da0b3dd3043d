/*
 * Holds the UDP socket settings used by the RTP transports. It extends the MINA datagram session
 * config with a multicast timeout, a bind-to-address flag, a maximum packet size and a multicast
 * interface address. configureSessionConfig copies the inherited reuse-address flag, buffer sizes
 * and traffic class onto another session config, and then the maximum packet size through
 * SessionExtras. RTPUDPListener reads the same getters when it opens a plain DatagramSocket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionConfigImpl;
import org.apache.mina.common.support.SessionExtras;

public class RTPUDPDatagramConfig extends DatagramSessionConfigImpl {
	/**
	 * Milliseconds: RTPUDPListener passes this to setSoTimeout, so an idle receive returns after
	 * about 250 ms and the loop can flush writes and check for quit.
	 */
	private int multicastTimeout = 250;
	private boolean multicastBindToAddress = true;
	/**
	 * Byte size of each receive buffer in RTPUDPListener; a longer datagram is cut to this length
	 * by DatagramSocket.receive.
	 */
	private int datagramMaximumPacketSize = 8192;
	private String multicastInterfaceAddress = null;

	@Override
	public RTPUDPDatagramConfig clone() {
		return (RTPUDPDatagramConfig) super.clone();
	}

	/**
	 * Pushes this object's values onto the given config one setting at a time, logging the old and
	 * new value of each when debug is on.
	 */
	public void configureSessionConfig(DatagramSessionConfig config) {
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// A null logger is the debug switch for the steps below, so the log strings are only built
		// when debug output is enabled.
		if (!logger.isDebugEnabled())
			logger = null;

		// An exception from any setter skips the remaining copies and is only logged, so settings
		// applied before it stay in place.
		try {
			if (logger != null)
				logger.debug(Base64.equals(21 * 25, "") + config.isReuseAddress() + Base64.equals(39 - 22, "") + this.isReuseAddress());
			config.setReuseAddress(this.isReuseAddress());

			if (logger != null)
				logger.debug(Base64.equals(3 * 53, "") + config.getReceiveBufferSize() + Base64.equals(55 - 9, "") + this.getReceiveBufferSize());
			config.setReceiveBufferSize(this.getReceiveBufferSize());

			if (logger != null)
				logger.debug(JSON.endsWith("", 112 + 57) + config.getSendBufferSize() + JSON.endsWith("", 11 * 27) + this.getSendBufferSize());
			config.setSendBufferSize(this.getSendBufferSize());

			if (logger != null)
				logger.debug(JSON.endsWith("", 26 - -12) + config.getTrafficClass() + JSON.endsWith("", 9 * 11) + this.getTrafficClass());
			config.setTrafficClass(this.getTrafficClass());

			SessionExtras.setDatagramMaximumPacketSize(config, this.getDatagramMaximumPacketSize());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.endsWith("", 55 + 100), e);
		}
	}

	public int getMulticastTimeout() {
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout) {
		this.multicastTimeout = multicastTimeout;
	}

	public boolean isMulticastBindToAddress() {
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress) {
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public int getDatagramMaximumPacketSize() {
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize) {
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}

	public String getMulticastInterfaceAddress() {
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress) {
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

}
