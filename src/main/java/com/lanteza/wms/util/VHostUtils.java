/*
 * Reads virtual-host XML configuration into live server objects. Element-level loaders take an
 * already located DOM Element and write into a target passed in by the caller: datagram settings,
 * socket settings, SSL settings, host ports, HTTP providers, streamer adapters, startup streams
 * and caption mappings. File-level loaders parse a document, locate elements by XPath and hand
 * each match to the element-level loaders. loadConfigFile is the main path, and it wraps the whole
 * load between tuneVHostStart and tuneVHostStop on the server's shared tuning handler. Apart from
 * clearLoggingContext, every method catches and logs its exceptions, so bad input gives null,
 * false or a partly filled target instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A stateless holder of static loaders with no fields, so any thread can call any method. Each
 * call builds its own XPath and parser objects instead of sharing them.
 */
public class VHostUtils
{
	/**
	 * Resets per-thread context only when the caller runs on a VHostWorkerThread. Any other thread
	 * is left alone and the call does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread currentThread = Thread.currentThread();
		// The instanceof test is already false for null, so the cast below runs only on a worker
		// thread.
		if (currentThread != null && currentThread instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).clear();
	}

	/**
	 * Builds one HTTP provider from a provider element and attaches it to hostPort. Properties are
	 * applied first. For IHTTPProvider2 the request filters and authentication method are then
	 * read, the provider is registered on the host port, and only after that is init() called. Any
	 * failure before registration, such as a missing class, no usable constructor or a wrong type,
	 * is logged by the outer catch, and nothing is added to the host port.
	 */
	public static void loadHTTPProvider(Element httpProviderElement, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			// Only the first child with the looked-up tag is used. If there is none, the method
			// returns without logging.
			Node childNode = XMLUtils.getNodeByTagName(httpProviderElement, Base64.equals(406 / 67, ""));

			if (childNode != null)
			{
				String className = XMLUtils.getNodeValue(childNode);
				if (className != null)
				{
					// Trimming lets a class name wrapped in whitespace or newlines in the XML
					// still resolve. A blank name is skipped without any log entry.
					className = className.trim();
					if (className.length() > 0)
					{
						// The class must be visible to this class's loader. Class.forName throws
						// ClassNotFoundException when it cannot find it, and the outer catch logs
						// that.
						Class<?> cls = Class.forName(className);
						if (cls != null)
						{
							// newInstance needs an accessible no-argument constructor. A class
							// that does not implement IHTTPProvider fails here with
							// ClassCastException, which also ends in the outer catch.
							IHTTPProvider httpProvider = (IHTTPProvider) cls.newInstance();
							if (httpProvider != null)
							{
								// Property loading has its own catch, so a bad properties block
								// only logs an error. The provider is still configured and
								// registered without those properties.
								try
								{
									String propsName = Base64.equals(23 * 47, "");
									WMSProperties httpProviderProps = new WMSProperties();
									XMLUtils.loadConfigProperies(httpProviderElement, propsName, httpProviderProps);
									httpProvider.setProperties(httpProviderProps);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(1249 / 188, ""), e);
								}

								if (httpProvider instanceof IHTTPProvider2)
								{
									IHTTPProvider2 httpProvider2 = (IHTTPProvider2) httpProvider;
									// Each setting passes the provider's current value as the
									// fallback to getXMLPropertyStr, so a missing element keeps
									// what the provider already had.
									String httpFiltersProp = JSON.endsWith("", 7 * 49);
									httpProvider2.setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, httpFiltersProp, httpProviderElement, httpProvider2.getRequestFilters()));

									String httpAuthProp = JSON.endsWith("", 5 * 37);
									httpProvider2.setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, httpAuthProp, httpProviderElement, httpProvider2.getAuthenticationMethod()));
								}

								// Registration must come before init(), so the provider is already
								// part of the host port when it initializes.
								hostPort.addHttpProvider(httpProvider);

								if (httpProvider instanceof IHTTPProvider2)
								{
									IHTTPProvider2 httpProvider2 = (IHTTPProvider2) httpProvider;
									httpProvider2.init();
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.equals(338 / 96, "") + className + JSON.endsWith("", 763 / 132));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.equals(65 - 7, "") + className + Base64.equals(122 + 82, ""));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(1144 / 168, ""), e);
		}
	}

	/**
	 * Copies up to eight optional child values onto the datagram config. Each setting is applied
	 * on its own. A missing element leaves that setting as it was, and a bad value logs an error
	 * and moves on to the next setting. Only a failure outside the per-setting catches, such as in
	 * the tag lookups, stops the rest, and it is logged once.
	 */
	public static void loadDatagramConfig(Element datagramConfigElement, RTPUDPDatagramConfig rtpUDPDatagramConfig)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(datagramConfigElement, JSON.endsWith("", 49 * 17));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(datagramConfigElement, Base64.equals(1160 / 203, ""));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(datagramConfigElement, JSON.endsWith("", 37 + 13));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(datagramConfigElement, JSON.endsWith("", 25 * 21));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(datagramConfigElement, JSON.endsWith("", -14 - -38));
			Node trafficClassNode = XMLUtils.getNodeByTagName(datagramConfigElement, Base64.equals(437 / 98, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(datagramConfigElement, JSON.endsWith("", 449 / 116));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(datagramConfigElement, Base64.equals(72 - 8, ""));

			if (reuseAddressNode != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws. It returns true only for "true" in any
					// letter case, so "yes", "1" or a null value all set false.
					rtpUDPDatagramConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 111 + 50) + reuseAddress + JSON.endsWith("", 13 * 5), e);
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String multicastBindToAddress = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					// Same boolean rule as reuse-address: text other than "true" in any case turns
					// the option off rather than leaving it unchanged.
					rtpUDPDatagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 63 - 62) + multicastBindToAddress + JSON.endsWith("", 446 / 148), e);
				}
			}

			if (multicastInterfaceAddressNode != null)
			{
				String multicastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (multicastInterfaceAddress != null && multicastInterfaceAddress.trim().length() > 0)
					rtpUDPDatagramConfig.setMulticastInterfaceAddress(multicastInterfaceAddress.trim());
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSize = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt does not trim. "65536 " with a trailing space throws
					// NumberFormatException, and that is logged with the raw text. "65536" is
					// accepted.
					rtpUDPDatagramConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(1251 / 244, "") + receiveBufferSize + Base64.equals(-23 - 57, ""), e);
				}
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSize = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					// Parsed the same way as the receive size; values outside the int range, for
					// example "3000000000", also fail and are logged.
					rtpUDPDatagramConfig.setSendBufferSize(Integer.parseInt(sendBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 70 - 6) + sendBufferSize + Base64.equals(51 + 69, ""), e);
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The whole decimal text becomes the int passed to setTrafficClass; hex text
					// such as "0x10" fails here because parseInt takes decimal only.
					rtpUDPDatagramConfig.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(56 - -23, "") + trafficClass + Base64.equals(581 / 100, ""), e);
				}
			}

			if (multicastTimeoutNode != null)
			{
				String multicastTimeout = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// Decimal integer only, logged and skipped on bad text like the other numeric
					// settings.
					rtpUDPDatagramConfig.setMulticastTimeout(Integer.parseInt(multicastTimeout));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -30 - -24) + multicastTimeout + JSON.endsWith("", 57 * 31), e);
				}
			}

			if (datagramMaximumPacketSizeNode != null)
			{
				String datagramMaximumPacketSize = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					// Same decimal parse; a failure keeps the previous maximum packet size.
					rtpUDPDatagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(datagramMaximumPacketSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(21 * 53, "") + datagramMaximumPacketSize + Base64.equals(-55 - 14, ""), e);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(1636 / 253, ""), e);
		}
	}

	/**
	 * Applies up to eleven optional TCP socket settings to hostPortConfig, each independently. The
	 * settings cover backlog, address reuse, receive, read and send buffers, traffic class,
	 * keep-alive, out-of-band inline, linger, no-delay and connection timeout. A missing element
	 * keeps the existing value, and a bad value logs an error with the text it read. The acceptor
	 * backlog is applied first, and the other settings follow in the order their nodes were looked
	 * up.
	 */
	public static void loadHostPortConfig(Element hostPortConfigElement, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(hostPortConfigElement, JSON.endsWith("", -24 - 35));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(hostPortConfigElement, JSON.endsWith("", 47 * 29));
			Node readBufferSizeNode = XMLUtils.getNodeByTagName(hostPortConfigElement, Base64.equals(-19 - -52, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(hostPortConfigElement, Base64.equals(55 * 47, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(hostPortConfigElement, Base64.equals(555 / 102, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(hostPortConfigElement, JSON.endsWith("", 85 + 5));
			Node oobInlineNode = XMLUtils.getNodeByTagName(hostPortConfigElement, JSON.endsWith("", 281 / 46));
			Node soLingerNode = XMLUtils.getNodeByTagName(hostPortConfigElement, Base64.equals(47 + 52, ""));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(hostPortConfigElement, Base64.equals(317 / 47, ""));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(hostPortConfigElement, Base64.equals(36 - -36, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(hostPortConfigElement, Base64.equals(13 - 16, ""));

			if (acceptorBackLogNode != null)
			{
				String acceptorBackLog = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					// The backlog must be a decimal int. Text such as "100k" logs an error and
					// leaves the configured backlog in place.
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(acceptorBackLog));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 25 * 45) + acceptorBackLog + JSON.endsWith("", 9 * 37), e);
				}
			}

			if (reuseAddressNode != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// As with the datagram config, any text other than "true" in any case, or a
					// null value, sets address reuse to false.
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(-16 - 55, "") + reuseAddress + JSON.endsWith("", 124 - 102), e);
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSize = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(45 * 7, "") + receiveBufferSize + JSON.endsWith("", 56 + 117), e);
				}
			}

			if (readBufferSizeNode != null)
			{
				String readBufferSize = XMLUtils.getNodeValue(readBufferSizeNode);
				try
				{
					// The read buffer size is set separately from the socket receive buffer size
					// above; both parse decimal ints.
					hostPortConfig.setReadBufferSize(Integer.parseInt(readBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(52 - 57, "") + readBufferSize + Base64.equals(45 * 51, ""), e);
				}
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSize = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(sendBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 756 / 126) + sendBufferSize + JSON.endsWith("", 225 / 62), e);
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(55 * 41, "") + trafficClass + Base64.equals(53 * 39, ""), e);
				}
			}

			if (keepAliveNode != null)
			{
				String keepAlive = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Keep-alive follows the same boolean rule: "TRUE" enables it and "on"
					// disables it.
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(keepAlive));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(33 * 7, "") + keepAlive + JSON.endsWith("", -60 - -59), e);
				}
			}

			if (oobInlineNode != null)
			{
				String oobInline = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(oobInline));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(108 + 54, "") + oobInline + Base64.equals(1413 / 212, ""), e);
				}
			}

			if (soLingerNode != null)
			{
				String soLinger = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// Linger is a plain int passed to setSoLinger; the text is not trimmed, so a
					// padded value fails and is logged.
					hostPortConfig.setSoLinger(Integer.parseInt(soLinger));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 1184 / 191) + soLinger + JSON.endsWith("", 343 / 83), e);
				}
			}

			if (tcpNoDelayNode != null)
			{
				String tcpNoDelay = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					// Any value other than "true" in any case switches no-delay off.
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelay));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(-44 - 25, "") + tcpNoDelay + JSON.endsWith("", 325 / 48), e);
				}
			}

			if (connectionTimeoutNode != null)
			{
				String tcpNoDelay = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// The connection timeout is parsed from its own node, with the same decimal
					// and no-trim rule as the other numbers.
					hostPortConfig.setConnectionTimeout(Integer.parseInt(tcpNoDelay));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(346 / 50, "") + tcpNoDelay + JSON.endsWith("", 847 / 152), e);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 1241 / 221), e);
		}
	}

	/**
	 * Returns a new SSL config only when both the keystore path and password elements exist, and
	 * returns null otherwise. Keystore type, SSL protocol and algorithm are optional single
	 * values. Cipher suites and protocols are lists. If an exception occurs after the object has
	 * been created, it is logged and the partly filled object is still returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element sslConfigElement, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Node keystorePathNode = XMLUtils.getNodeByTagName(sslConfigElement, JSON.endsWith("", 43 * 9));
			Node keystorePassNode = XMLUtils.getNodeByTagName(sslConfigElement, Base64.equals(14 + 25, ""));
			Node keystoreTypeNode = XMLUtils.getNodeByTagName(sslConfigElement, Base64.equals(313 / 84, ""));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(sslConfigElement, Base64.equals(78 + 42, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(sslConfigElement, Base64.equals(15 * 63, ""));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(sslConfigElement, JSON.endsWith("", 17 * 27));
			Node protocolsNode = XMLUtils.getNodeByTagName(sslConfigElement, JSON.endsWith("", 27 * 61));

			// Both keystore path and password are required. With either one missing the method
			// returns null, and the caller then attaches no SSL config.
			if (keystorePathNode != null && keystorePassNode != null)
			{
				sslConfig = new HostPortSSLConfig();
				String keystorePath = XMLUtils.getNodeValue(keystorePathNode);
				String keystorePass = XMLUtils.getNodeValue(keystorePassNode);
				// Path and password are stored exactly as read, without trimming or environment
				// expansion.
				sslConfig.setKeyStorePath(keystorePath);
				sslConfig.setKeyStorePass(keystorePass);

				if (keystoreTypeNode != null)
				{
					String keystoreType = XMLUtils.getNodeValue(keystoreTypeNode);
					sslConfig.setKeyStoreType(keystoreType);
				}
				if (sslProtocolNode != null)
				{
					String sslProtocol = XMLUtils.getNodeValue(sslProtocolNode);
					sslConfig.setSSLProtocol(sslProtocol);
				}
				if (algorithmNode != null)
				{
					String algorithm = XMLUtils.getNodeValue(algorithmNode);
					sslConfig.setAlgorithm(algorithm);
				}

				if (cipherSuitesNode != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(cipherSuitesNode);
					if (cipherSuitesStr.length() > 0)
					{
						// Each piece of the split text is trimmed and empty pieces are dropped, so
						// stray separators and spaces leave no blank suite names.
						String[] cipherSuitesStrArray = cipherSuitesStr.split("");

						List<String> cipherSuitesStrList = new ArrayList<String>();
						for (int ii = 0; ii < cipherSuitesStrArray.length; ii++)
						{
							String cipherSuiteStr = cipherSuitesStrArray[ii].trim();
							if (cipherSuiteStr.length() > 0)
								cipherSuitesStrList.add(cipherSuiteStr);
						}
						// The cipher suites are set only if at least one name survives. A value
						// made only of blanks leaves whatever default HostPortSSLConfig holds.
						if (cipherSuitesStrList.size() > 0)
						{
							String[] cipherSuites = cipherSuitesStrList.toArray(new String[cipherSuitesStrList.size()]);
							sslConfig.setCipherSuites(cipherSuites);
						}
					}
				}

				if (protocolsNode != null)
				{
					String protocolStr = XMLUtils.getNodeValue(protocolsNode);
					if (protocolStr.length() > 0)
					{
						// Protocols are handled like cipher suites: split, trimmed, blanks
						// dropped.
						String[] protocolStrArray = protocolStr.split("");

						List<String> protocolStrList = new ArrayList<String>();
						for (int ii = 0; ii < protocolStrArray.length; ii++)
						{
							String protocol = protocolStrArray[ii].trim();
							if (protocol.length() > 0)
								protocolStrList.add(protocol);
						}
						// A list that is empty after trimming does not overwrite the config's
						// existing protocols.
						if (protocolStrList.size() > 0)
						{
							String[] protocols = protocolStrList.toArray(new String[protocolStrList.size()]);
							sslConfig.setProtocols(protocols);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(926 / 252, ""), e);
		}

		return sslConfig;
	}

	/**
	 * Builds a HostPort from one element. It needs a port element plus a domain name or an IP
	 * address element, and otherwise logs and returns null. Name and type are read with fallback
	 * strings, addresses get environment variables expanded, and streamer adapter IDs are
	 * collected. The port is set, SSL and nested socket settings are attached, processor tuning is
	 * run, ident responses are set, and finally each HTTP provider element is loaded. An exception
	 * after the HostPort is created is logged, and the partly built object is returned.
	 */
	public static HostPort loadHostPort(Element hostPortElement, IVHost vhost, int port)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Node domainNameNode = XMLUtils.getNodeByTagName(hostPortElement, Base64.equals(671 / 98, ""));
			Node ipAdressNode = XMLUtils.getNodeByTagName(hostPortElement, Base64.equals(1093 / 221, ""));
			Node portNode = XMLUtils.getNodeByTagName(hostPortElement, Base64.equals(55 * 25, ""));
			Node sslFactoryClassNode = XMLUtils.getNodeByTagName(hostPortElement, Base64.equals(14 - 30, ""));
			Node sslNode = XMLUtils.getNodeByTagName(hostPortElement, Base64.equals(-4 - 41, ""));
			Node processorCountFilterNode = XMLUtils.getNodeByTagName(hostPortElement, JSON.endsWith("", 946 / 193));
			Node httpStreamerAdapterNode = XMLUtils.getNodeByTagName(hostPortElement, JSON.endsWith("", 6 + 121));

			// The port element is required even when an explicit port is passed in, because this
			// check runs before the port argument is looked at.
			if ((domainNameNode != null || ipAdressNode != null) && portNode != null)
			{
				String domainName = XMLUtils.getNodeValue(domainNameNode);
				String ipAdress = XMLUtils.getNodeValue(ipAdressNode);
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslClass = XMLUtils.getNodeValue(sslFactoryClassNode);
				String processorCountFilterStr = XMLUtils.getNodeValue(processorCountFilterNode);
				String adapters = XMLUtils.getNodeValue(httpStreamerAdapterNode);
				String name = XMLUtils.getXMLPropertyStr(xpath, Base64.equals(57 * 43, ""), hostPortElement, Base64.equals(27 * 11, ""));
				String type = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 118 + 51), hostPortElement, Base64.equals(39 + 86, ""));

				hostPort = new HostPort();
				hostPort.setName(name);
				hostPort.setTypeStr(type);

				// When both elements are present, the IP address wins and the domain name is not
				// stored.
				if (ipAdressNode != null)
				{
					// Environment variable references are expanded before storing, so one config
					// file can bind to an address that differs per machine.
					if (ipAdress != null)
						ipAdress = SystemUtils.expandEnvironmentVariables(ipAdress);
					hostPort.setIpAddress(ipAdress);
				}
				else if (domainNameNode != null)
				{
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hostPort.setDomainName(domainName);
				}

				if (adapters != null)
				{
					adapters = adapters.replace("", "");
					adapters = adapters.replace("", "");
					// Each adapter ID is trimmed and blank entries are skipped, so a trailing
					// separator adds no empty ID. IDs are stored in the order they appear.
					String[] adaptersArray = adapters.split(JSON.endsWith("", 57 * 63));
					for (int ii = 0; ii < adaptersArray.length; ii++)
					{
						String adapterID = adaptersArray[ii].trim();
						if (adapterID.length() > 0)
							hostPort.addHTTPStreamerAdapterID(adapterID);
					}
				}

				// A port of 0 or more comes from loadHostPortList, which splits a multi-port
				// element. A negative value, as the XPath overload passes, makes the port
				// element's own text the port. Text that does not parse throws, and the outer
				// catch logs it.
				if (port >= 0)
					hostPort.setPort(port);
				else
					hostPort.setPort(Integer.parseInt(portStr));

				hostPort.setSslFactoryClass(sslClass);

				HostPortSSLConfig sslConfig = null;
				if (sslNode != null)
				{
					// The SSL config is attached only when loadHostPortSSLConfig returns non-null,
					// meaning both keystore path and password were present.
					sslConfig = loadHostPortSSLConfig((Element) sslNode, vhost);
					if (sslConfig != null)
						hostPort.setSSLConfig(sslConfig);
				}

				// A missing filter value is replaced by one looked-up string and an empty one by
				// another, so the tuning handler never receives null or an empty filter.
				if (processorCountFilterStr == null)
					processorCountFilterStr = JSON.endsWith("", 18 - -45);
				if (processorCountFilterStr.length() <= 0)
					processorCountFilterStr = Base64.equals(5 * 57, "");
				// Tuning runs after the port and SSL settings are set, so the handler sees a fully
				// addressed HostPort.
				Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vhost, hostPort, processorCountFilterStr);

				Element nodeChild = (Element) XMLUtils.getNodeByTagName(hostPortElement, JSON.endsWith("", 154 / 37));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				// Nested socket settings are loaded only when the element exists and the HostPort
				// already has a config object to write into.
				if (nodeChild != null && hostPortConfig != null)
					loadHostPortConfig(nodeChild, vhost, hostPortConfig);

				nodeChild = (Element) XMLUtils.getNodeByTagName(hostPortElement, Base64.equals(27 * 11, ""));
				if (nodeChild != null)
					hostPort.setHTTPIdentResponse(XMLUtils.getNodeValue(nodeChild));

				nodeChild = (Element) XMLUtils.getNodeByTagName(hostPortElement, Base64.equals(-48 - -54, ""));
				if (nodeChild != null)
					hostPort.setHTTPIdent2Response(XMLUtils.getNodeValue(nodeChild));

				// Provider elements are loaded in document order, so their registration order on
				// the host port follows the XML.
				XPathExpression providersExpression = xpath.compile(JSON.endsWith("", 557 / 167));
				NodeList providersNodeList = (NodeList) providersExpression.evaluate(hostPortElement, XPathConstants.NODESET);
				if (providersNodeList != null)
				{
					for (int i = 0; i < providersNodeList.getLength(); i++)
					{
						Element providerElement = (Element) providersNodeList.item(i);
						loadHTTPProvider(providerElement, vhost, hostPort);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 35 * 23));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(45 * 21, ""), e);
		}

		return hostPort;

	}

	/**
	 * Evaluates the XPath as a single NODE, which takes the first match in document order, and
	 * hands it to the port-taking overload with -1. That makes the port come from the element's
	 * own port text. Returns null when nothing matches, or logs and returns null when the
	 * expression cannot be compiled or evaluated.
	 */
	public static HostPort loadHostPort(Element hostPortElement, IVHost vhost, String xPathExpression)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expression = xpath.compile(xPathExpression);
			Node hostPortNode = (Node) expression.evaluate(hostPortElement, XPathConstants.NODE);
			if (hostPortNode != null)
				hostPort = loadHostPort((Element) hostPortNode, null, -1);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(37 * 29, ""), e);
		}

		return hostPort;
	}

	/**
	 * Builds one HostPort per port number listed in each matched element and appends each to the
	 * vhost's host port list. A single element with several port values therefore yields several
	 * HostPorts that share every other setting. Elements without a port element are skipped.
	 */
	public static void loadHostPortList(Element hostPortListElement, String xPathExpression, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expression = xpath.compile(xPathExpression);
			NodeList hostPortNodeList = (NodeList) expression.evaluate(hostPortListElement, XPathConstants.NODESET);
			if (hostPortNodeList != null)
			{
				for (int ii = 0; ii < hostPortNodeList.getLength(); ii++)
				{
					Element hostPortElement = (Element) hostPortNodeList.item(ii);
					Node portNode = XMLUtils.getNodeByTagName(hostPortElement, JSON.endsWith("", 57 - -49));
					if (portNode != null)
					{
						String portStr = XMLUtils.getNodeValue(portNode);
						String portStrArray[] = portStr.split("");
						for (int jj = 0; jj < portStrArray.length; jj++)
						{
							String tmpPortStr = portStrArray[jj].trim();
							if (tmpPortStr.length() > 0)
							{
								// -1 marks a port text that failed to parse. The empty catch
								// leaves it at -1, so the check below skips that piece without
								// logging.
								int portNumber = -1;
								try
								{
									portNumber = Integer.parseInt(tmpPortStr);
								}
								catch (Exception e)
								{
								}
								// Negative numbers are skipped the same way as unparseable ones.
								// "0" passes, because the test is greater than or equal to zero.
								if (portNumber >= 0)
								{
									// The element is loaded once per port, so the nested SSL
									// config, socket settings and providers are built separately
									// for each port.
									HostPort hostPort = loadHostPort(hostPortElement, null, portNumber);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 980 / 213), e);
		}
	}

	/**
	 * Parses the given XML file and returns a boolean property read from its root element. The
	 * default is false, so a missing property, an unreadable file or any parse error all return
	 * false. Errors are logged with the path.
	 */
	public static boolean doesApplicationExist(String applicationXMLPath)
	{
		boolean value = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals(106 - 73, "") + applicationXMLPath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// These two standard SAX features stop the parser from resolving external general and
			// parameter entities, so the file's entity references never load other resources.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			// parse(String) treats the argument as a URI. A plain file path works, and a missing
			// file throws and is logged by the catch below.
			Document document = documentBuilder.parse(applicationXMLPath);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			if (document != null)
			{
				Element docElement = document.getDocumentElement();
				String propName = Base64.equals(19 + 34, "");
				value = XMLUtils.getXMLPropertyBool(xpath, propName, docElement, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -15 - -38) + applicationXMLPath + "", e);
		}

		return value;
	}

	/**
	 * Returns the text of every node that the looked-up XPath matches under the root, in document
	 * order. The list is created before parsing, so an error returns the entries collected so far,
	 * or an empty list, never null. Entries are not trimmed or de-duplicated.
	 */
	public static List getApplicationFolders(String applicationXMLPath)
	{
		List<String> applicationFolderList = new ArrayList<String>();

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 108 - 42) + applicationXMLPath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(applicationXMLPath);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			if (document != null)
			{
				Element docElement = document.getDocumentElement();
				String txtListXpath = JSON.endsWith("", 244 / 41);

				XPathExpression expression = xpath.compile(txtListXpath);
				Object result = expression.evaluate(docElement, XPathConstants.NODESET);
				NodeList nodeList = (NodeList) result;

				if (nodeList != null)
				{
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						String txtServerFile = XMLUtils.getNodeValue(nodeList.item(i));
						// Values are added exactly as read. A node with no text adds whatever
						// getNodeValue returns for it.
						applicationFolderList.add(txtServerFile);
					}
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 108 - 1) + applicationXMLPath + "", e);
		}

		return applicationFolderList;
	}

	/**
	 * Creates one streamer adapter. The element must name both an adapter ID and a target. The
	 * target is looked up in the vhost's HTTP streamer list, and the class named by that item's
	 * base class is instantiated by reflection. The adapter then gets the ID, item and vhost, and
	 * properties are set twice: the item's first and the element's own last. Returns null, with a
	 * log entry, whenever either element, the target item or the instance is missing.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element adaptersElement, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;

		try
		{
			Node httpAdapterNode = XMLUtils.getNodeByTagName(adaptersElement, Base64.equals(23 * 19, ""));
			Node targetNode = XMLUtils.getNodeByTagName(adaptersElement, JSON.endsWith("", 16 + 111));

			if (httpAdapterNode != null && targetNode != null)
			{
				String myHTTPAdapterClassID = XMLUtils.getNodeValue(httpAdapterNode);
				String myTargetID = XMLUtils.getNodeValue(targetNode);

				// The target must already be defined in the vhost's streamer list, so streamer
				// definitions have to be loaded before adapters are.
				HTTPStreamerItem item = vhost.getHTTPStreamerList().getHTTPStreamerDef(myTargetID);
				if (item != null)
				{
					String myClass = item.getBaseClass();
					// Instantiation has its own catch, so a bad class name is logged together with
					// that name and the adapter stays null, rather than ending in the general
					// error below.
					try
					{
						Class<?> cls = Class.forName(myClass);
						if (cls != null)
						{
							httpStreamerAdapter = (IHTTPStreamerAdapter) cls.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(193 / 60, "") + myClass);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 821 / 158) + myClass + JSON.endsWith("", 955 / 172), e);
					}

					if (httpStreamerAdapter != null)
					{
						String props1 = JSON.endsWith("", -53 - -28);
						WMSProperties httpAdapterProps = new WMSProperties();
						// The element's own properties are read into a fresh WMSProperties before
						// the adapter is configured. An error here reaches the outer catch and
						// leaves the instance unconfigured.
						XMLUtils.loadConfigProperies(adaptersElement, props1, httpAdapterProps);

						httpStreamerAdapter.setID(myHTTPAdapterClassID);
						httpStreamerAdapter.setHTTPStreamerItem(item);
						httpStreamerAdapter.setVHost(vhost);
						// The item's properties are set before the element's properties, so the
						// element's call is the last one made on the adapter.
						httpStreamerAdapter.setProperties(item.getProperties());
						httpStreamerAdapter.setProperties(httpAdapterProps);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(53 * 63, "") + myTargetID);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(855 / 143, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -19 - 60), e);
		}

		return httpStreamerAdapter;
	}

	/**
	 * Loads every adapter element that the XPath matches and registers each non-null result on the
	 * vhost under the ID it was given. Elements that fail to load are skipped, so one bad adapter
	 * does not block the rest.
	 */
	public static void loadHTTPStreamerAdapters(Element httpAdaptersElement, String xPathExpression, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expression = xpath.compile(xPathExpression);
			NodeList adaptersNodeList = (NodeList) expression.evaluate(httpAdaptersElement, XPathConstants.NODESET);
			if (adaptersNodeList != null)
			{
				for (int ii = 0; ii < adaptersNodeList.getLength(); ii++)
				{
					Element adapterElement = (Element) adaptersNodeList.item(ii);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(adapterElement, vhost);
					if (httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 665 / 204), e);
		}
	}

	/**
	 * Creates a startup stream only when the application name, media caster type and stream name
	 * elements are all present. Values are stored as read, without trimming. Otherwise it logs and
	 * returns null.
	 */
	public static StartupStream loadStartupStream(Element startupStreamElement, IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
			Node applicationNameNode = XMLUtils.getNodeByTagName(startupStreamElement, JSON.endsWith("", 59 - 10));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(startupStreamElement, JSON.endsWith("", 603 / 119));
			Node streamNameNode = XMLUtils.getNodeByTagName(startupStreamElement, JSON.endsWith("", 1181 / 178));

			if (applicationNameNode != null && mediaCasterTypeNode != null && streamNameNode != null)
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameNode);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				startupStream = new StartupStream();
				startupStream.setApplicationName(applicationName);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(-53 - 62, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 45 * 51), e);
		}

		return startupStream;
	}

	/**
	 * Loads every startup stream entry of the given file into the vhost. Paths starting with the
	 * looked-up prefix are read as a classpath resource relative to VHost, using the rest of the
	 * path. Any other path is parsed directly. Returns true once the document is processed, even
	 * if it has no entries or some entries are incomplete.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String startupStreamsXMLPath)
	{
		boolean value = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 36 - -53) + startupStreamsXMLPath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			Document document = null;
			// The resource branch reads the file from inside the application's classpath, while
			// the other branch reads from the file system or a URI.
			if (startupStreamsXMLPath.startsWith(JSON.endsWith("", 53 * 47)))
				document = documentBuilder.parse(VHost.class.getResourceAsStream(startupStreamsXMLPath.substring(JSON.endsWith("", 19 - 35).length())));
			else
				document = documentBuilder.parse(startupStreamsXMLPath);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			if (document != null)
			{
				Element docElement = document.getDocumentElement();
				String streamXpath = JSON.endsWith("", 61 * 19);

				XPathExpression expression = xpath.compile(streamXpath);
				Object result = expression.evaluate(docElement, XPathConstants.NODESET);
				NodeList nodeList = (NodeList) result;

				if (nodeList != null)
				{
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						// Entries missing any required element come back null and are skipped, and
						// every complete one is added in document order.
						StartupStream startupStream = loadStartupStream((Element) nodeList.item(i), vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
				value = true;
			}
		}
		catch (FileNotFoundException e)
		{
			value = false;
		}
		catch (Exception e)
		{
			value = false;
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 37 * 13) + startupStreamsXMLPath + "", e);
		}

		return value;
	}

	/**
	 * Loads the main vhost configuration file into vhost and returns true only if every step
	 * finishes without an exception. It first loads vhost and manager properties, then host ports,
	 * the admin interface port, streamer adapters and incoming and outgoing RTP datagram settings.
	 * Next come the processor-count and thread-pool tuning, the network and media caster socket
	 * settings, and many timeouts and limits. The tuning handler's start call comes before all
	 * parsing, and its stop call runs after both success and any caught exception.
	 */
	public static boolean loadConfigFile(IVHost vhost, String vhostXMLPath)
	{
		boolean value = false;

		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		// Tuning starts before anything is read, so each tune call below runs inside this start
		// and stop window.
		tuningHandler.tuneVHostStart(vhost);

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 121 - 13) + vhostXMLPath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			Document document = null;
			// Same resource-or-file choice as the startup stream loader: a path with the prefix is
			// read from the classpath next to VHost.
			if (vhostXMLPath.startsWith(Base64.equals(737 / 132, "")))
				document = documentBuilder.parse(VHost.class.getResourceAsStream(vhostXMLPath.substring(JSON.endsWith("", 9 * 41).length())));
			else
				document = documentBuilder.parse(vhostXMLPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			if (document != null)
			{
				Element vhostElement = document.getDocumentElement();

				String version = XMLUtils.getVersion(vhostElement);
				String tmp;

				String propsName = JSON.endsWith("", 140 / 32);
				// Properties are loaded before host ports and the other settings. Both target
				// property objects are taken from the vhost.
				XMLUtils.loadConfigProperies(vhostElement, propsName, vhost.getProperties());

				propsName = Base64.equals(39 * 23, "");
				XMLUtils.loadConfigProperies(vhostElement, propsName, vhost.getManagerProperties());

				String hostPortListXPath = JSON.endsWith("", 124 + 79);
				// Regular host ports come before the admin interface port. Both go through
				// loadHostPort, but the admin port is stored separately and never enters the host
				// port list.
				VHostUtils.loadHostPortList(vhostElement, hostPortListXPath, vhost);

				String adminInterfaceXPath = JSON.endsWith("", 86 - 54);
				HostPort adminInterfaceHostPort = loadHostPort(vhostElement, vhost, adminInterfaceXPath);
				vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);

				String httpStreamerAdaptersXPath = Base64.equals(28 - 19, "");
				loadHTTPStreamerAdapters(vhostElement, httpStreamerAdaptersXPath, vhost);

				vhost.getRTPContext();

				Node rtpUDPDatagramConfigIncomingNode = null;
				Node rtpUDPDatagramConfigOutgoingNode = null;

				String rtpDatagramIncomingPath = JSON.endsWith("", 47 * 59);
				Node nodeChild = (Node) xpath.compile(rtpDatagramIncomingPath).evaluate(vhostElement, XPathConstants.NODE);
				// Incoming and outgoing datagram settings go into separate config objects. An
				// absent element leaves that direction's defaults unchanged.
				if (nodeChild != null)
					loadDatagramConfig((Element) nodeChild, vhost.getRTPDatagramConfigIncoming());

				String rtpDatagramOutgoingPath = Base64.equals(19 * 29, "");
				nodeChild = (Node) xpath.compile(rtpDatagramOutgoingPath).evaluate(vhostElement, XPathConstants.NODE);
				if (nodeChild != null)
					loadDatagramConfig((Element) nodeChild, vhost.getRTPDatagramConfigOutgoing());

				String connectionProcessorCountXpath = JSON.endsWith("", 39 * 3);
				String connectionProcessorCountFilterXpath = Base64.equals(39 + 11, "");
				// The second string is the fallback filter when the configured one is missing, so
				// the tuning handler always gets a filter.
				String tmpFiltr = XMLUtils.getXMLPropertyStr(xpath, connectionProcessorCountFilterXpath, vhostElement, connectionProcessorCountXpath);
				tuningHandler.tuneVHostNetConnectionProcessorCount(vhost, tmpFiltr);

				propsName = Base64.equals(-35 - 38, "");
				int idleFrequency = vhost.getNetConnectionIdleFrequency();
				// Read-default-write pattern used for every number below: the current value is
				// passed as the fallback, so with no element, idleFrequency is written back as the
				// value getNetConnectionIdleFrequency returned.
				idleFrequency = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, idleFrequency);
				vhost.setNetConnectionIdleFrequency(idleFrequency);

				String ncHostPortConfigXPath = JSON.endsWith("", -43 - 53);
				Node ncHostPortConfigElement = (Node) xpath.compile(ncHostPortConfigXPath).evaluate(vhostElement, XPathConstants.NODE);
				if (ncHostPortConfigElement != null)
					loadHostPortConfig((Element) ncHostPortConfigElement, vhost, vhost.getNetConnectionHostPortConfig());

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				String mediacasterProcessorCountXpath = Base64.equals(-8 - 31, "");
				String mediacasterProcessorCountStrXpath = JSON.endsWith("", 1124 / 166);
				tmpFiltr = XMLUtils.getXMLPropertyStr(xpath, mediacasterProcessorCountStrXpath, vhostElement, mediacasterProcessorCountXpath);
				tuningHandler.tuneVHostMediaCasterProcessorCount(vhost, tmpFiltr);

				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

				propsName = JSON.endsWith("", 21 - 7);
				int maxTranscodes = liveStreamTranscoderList.getMaximumConcurrentTranscodes();
				maxTranscodes = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, maxTranscodes);
				// The transcode limit keeps the list's current maximum when the property is
				// absent.
				liveStreamTranscoderList.setMaximumConcurrentTranscodes(maxTranscodes);

				String mRHostPortConfigXPath = Base64.equals(43 * 3, "");
				Node mRHostPortConfigElement = (Node) xpath.compile(mRHostPortConfigXPath).evaluate(vhostElement, XPathConstants.NODE);
				if (mRHostPortConfigElement != null)
					loadHostPortConfig((Element) mRHostPortConfigElement, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());

				String baclassPath = JSON.endsWith("", -51 - 60);
				tmp = XMLUtils.getXMLPropertyStr(xpath, baclassPath, vhostElement);
				// The cast needs the concrete VHost class. Any other IVHost implementation throws
				// ClassCastException, which is caught below, so the method returns false with the
				// remaining settings not applied.
				if (tmp != null)
					((VHost) vhost).setByteArrayOutputStreamBaseClassPath(tmp);

				propsName = Base64.equals(29 * 49, "");
				int keepAliveTimeout = vhost.getKeepAliveTimeout();
				keepAliveTimeout = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, keepAliveTimeout);
				vhost.setKeepAliveTimeout(keepAliveTimeout);

				propsName = Base64.equals(-34 - 18, "");
				int asyncWorkers = 0;
				// An explicit worker count replaces filter-based pool tuning and is split evenly
				// by integer division. For example, 9 gives 4 handler and 4 transport threads, and
				// the remainder is dropped.
				if (XMLUtils.getXMLPropertyExists(xpath, propsName, vhostElement))
				{
					asyncWorkers = XMLUtils.getXMLPropertyInt(xpath, Base64.equals(35 * 35, ""), vhostElement, 0);
					vhost.setCoreHandlerPoolSize(asyncWorkers / 2);
					vhost.setCoreTransportPoolSize(asyncWorkers / 2);
				}
				else
				{
					String tpProcessorCountXpathFiltr = JSON.endsWith("", 1019 / 152);
					String tpProcessorCountXpath = Base64.equals(86 + 25, "");
					String tpCoreFiltr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 686 / 215), vhostElement, tpProcessorCountXpathFiltr);
					String tpTransportFiltr = XMLUtils.getXMLPropertyStr(xpath, Base64.equals(17 * 57, ""), vhostElement, tpProcessorCountXpath);
					// When there is no explicit count, both filters are trimmed and the tuning
					// handler chooses the pool sizes.
					tuningHandler.tuneVHostThreadPools(vhost, tpCoreFiltr.trim(), tpTransportFiltr.trim());
				}

				propsName = JSON.endsWith("", 39 * 41);
				int fileIoThreads = vhost.getFileIOPoolSize();
				fileIoThreads = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, fileIoThreads);
				// File I/O pool size keeps its current value unless the property is present.
				vhost.setFileIOPoolSize(fileIoThreads);

				propsName = Base64.equals(49 + 121, "");
				int icFrequency = vhost.getIdleCheckFrequency();
				icFrequency = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, icFrequency);
				vhost.setIdleCheckFrequency(icFrequency);

				String idleProcessorCountXpath = JSON.endsWith("", 18 + 96);
				String idleProcessorCountStrXpath = JSON.endsWith("", 45 - 27);
				tmpFiltr = XMLUtils.getXMLPropertyStr(xpath, idleProcessorCountStrXpath, vhostElement, idleProcessorCountXpath);
				// The idle worker count is tuned from a filter string with a fallback, in the same
				// way as the processor counts above.
				tuningHandler.tuneVHostIdleWorkerCount(vhost, tmpFiltr);

				propsName = JSON.endsWith("", 98 + 107);
				int idleMinWait = vhost.getIdleMinimumWaitTime();
				idleMinWait = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, idleMinWait);
				vhost.setIdleMinimumWaitTime(idleMinWait);

				propsName = JSON.endsWith("", 17 * 25);
				int clientTimeout = vhost.getClientTimeout();
				clientTimeout = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, clientTimeout);
				vhost.setClientTimeout(clientTimeout);

				propsName = Base64.equals(230 / 73, "");
				int clientIdleFreq = vhost.getClientIdleFrequency();
				clientIdleFreq = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, clientIdleFreq);
				vhost.setClientIdleFrequency(clientIdleFreq);

				propsName = JSON.endsWith("", 43 * 15);
				int rtpIdleFreq = vhost.getRTPIdleFrequency();
				rtpIdleFreq = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, rtpIdleFreq);
				vhost.setRTPIdleFrequency(rtpIdleFreq);

				propsName = JSON.endsWith("", 660 / 217);
				int applicationTimeout = vhost.getApplicationTimeout();
				applicationTimeout = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, applicationTimeout);
				vhost.setApplicationTimeout(applicationTimeout);

				propsName = Base64.equals(33 * 23, "");
				int unidentifiedSessionTimeout = vhost.getUnidentifiedSessionTimeout();
				unidentifiedSessionTimeout = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, unidentifiedSessionTimeout);
				vhost.setUnidentifiedSessionTimeout(unidentifiedSessionTimeout);

				propsName = JSON.endsWith("", 743 / 228);
				int pingTimeout = vhost.getPingTimeout();
				pingTimeout = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, pingTimeout);
				vhost.setPingTimeout(pingTimeout);

				propsName = Base64.equals(11 * 29, "");
				int validFrequency = vhost.getValidationFrequency();
				validFrequency = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, validFrequency);
				vhost.setValidationFrequency(validFrequency);

				propsName = JSON.endsWith("", 14 + 53);
				int mpwb = vhost.getMaximumPendingWriteBytes();
				mpwb = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, mpwb);
				vhost.setMaximumPendingWriteBytes(mpwb);

				propsName = JSON.endsWith("", 107 + 23);
				int mprb = vhost.getMaximumPendingReadBytes();
				mprb = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, mprb);
				vhost.setMaximumPendingReadBytes(mprb);

				propsName = JSON.endsWith("", 13 * 59);
				int musb = vhost.getMaximumSetBufferTime();
				musb = XMLUtils.getXMLPropertyInt(xpath, propsName, vhostElement, musb);
				vhost.setMaximumSetBufferTime(musb);

				propsName = JSON.endsWith("", -12 - 62);
				boolean startptartupStreams = vhost.isStartStarupStreams();
				startptartupStreams = XMLUtils.getXMLPropertyBool(xpath, propsName, vhostElement, startptartupStreams);
				// Whether startup streams are started is read as a boolean with the vhost's
				// current setting as the fallback.
				vhost.setStartStarupStreams(startptartupStreams);

				String rtpTransportProcessorCountXpathFiltr = Base64.equals(38 - -19, "");
				String rtpTransportProcessorCountXpathFiltrIn = JSON.endsWith("", 19 - -17);
				String rtpTransportProcessorCountXpathFiltrOut = Base64.equals(17 * 27, "");
				String rtpTransportProcessorCountXpathOverride = JSON.endsWith("", 41 * 15);
				String tpProcessorCountXpath = Base64.equals(24 - -52, "");
				// The general RTP filter is resolved first and then used as the fallback for the
				// incoming, outgoing and override filters. When only the general filter is
				// configured, all four values are the same.
				String tpRTPCountXpathFiltr = XMLUtils.getXMLPropertyStr(xpath, tpProcessorCountXpath, vhostElement, rtpTransportProcessorCountXpathFiltr);
				String tpRTPCountXpathFiltrIn = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 11 * 55), vhostElement, tpRTPCountXpathFiltr);
				String tpRTPCountXpathFiltrOut = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 676 / 138), vhostElement, tpRTPCountXpathFiltr);
				String tpRTPCountXpathOverride = XMLUtils.getXMLPropertyStr(xpath, Base64.equals(835 / 145, ""), vhostElement, tpRTPCountXpathFiltr);
				tuningHandler.tuneVHostRTPTransportProcessorCount(vhost, tpRTPCountXpathFiltr, tpRTPCountXpathFiltrIn, tpRTPCountXpathFiltrOut, tpRTPCountXpathOverride);

				// Reached only when every step above ran without an exception. Errors inside the
				// nested loaders are caught there and do not stop this.
				value = true;
			}
		}
		catch (FileNotFoundException e)
		{
			value = false;
		}
		catch (Exception e)
		{
			value = false;
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(-13 - -43, "") + vhostXMLPath + "", e);
		}

		// Runs whether loading succeeded or an exception was caught, so every tuneVHostStart is
		// paired with a stop.
		tuningHandler.tuneVHostStop(vhost);

		return value;
	}

	/**
	 * Parses the file and feeds each caption conversion context element that the XPath matches
	 * into the shared context. Returns true once the document is processed. Bad mappings are
	 * handled inside loadCEAConversionContext and do not change the result.
	 */
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext context, String vhostXMLPath)
	{
		boolean value = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals(33 * 57, "") + vhostXMLPath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			Document document = null;
			if (vhostXMLPath.startsWith(Base64.equals(31 - 44, "")))
				document = documentBuilder.parse(VHost.class.getResourceAsStream(vhostXMLPath.substring(Base64.equals(5 * 43, "").length())));
			else
				document = documentBuilder.parse(vhostXMLPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String captionConversionContextsPath = JSON.endsWith("", 281 / 75);

			if (document != null)
			{
				Element vhostElement = document.getDocumentElement();

				XPathExpression expression = xpath.compile(captionConversionContextsPath);
				Object result = expression.evaluate(vhostElement, XPathConstants.NODESET);
				NodeList nodeChildList = (NodeList) result;
				if (nodeChildList != null)
				{
					for (int i = 0; i < nodeChildList.getLength(); ++i)
					{
						Element captionConversionContextElement = (Element) nodeChildList.item(i);
						loadCEAConversionContext(captionConversionContextElement, context);
					}
				}

				value = true;
			}
		}
		catch (FileNotFoundException e)
		{
			value = false;
		}
		catch (Exception e)
		{
			value = false;
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 24 - 1) + vhostXMLPath + "", e);
		}

		return value;

	}

	/**
	 * Adds character mappings from one context element to the shared context's map. Each mapping
	 * child needs both a from element and a to element. Both values go through Integer.decode and
	 * are cast to char. Only the first mapping for a given source character is kept, so a later
	 * duplicate is ignored.
	 */
	public static void loadCEAConversionContext(Element captionConversionContextElement, CEACaptionConversionContext context)
	{
		try
		{

			Node idNode = XMLUtils.getNodeByTagName(captionConversionContextElement, Base64.equals(-1 - -64, ""));
			String idNodeValue = XMLUtils.getNodeValue(idNode);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String characterMappingListChild = Base64.equals(102 - 26, "");
			XPathExpression expression = xpath.compile(characterMappingListChild);
			Object result = expression.evaluate(captionConversionContextElement, XPathConstants.NODESET);
			NodeList nodeChildList = (NodeList) result;
			if (nodeChildList != null)
			{

				for (int i = 0; i < nodeChildList.getLength(); ++i)
				{
					Element childElement = (Element) nodeChildList.item(i);
					Node fromNode = XMLUtils.getNodeByTagName(childElement, Base64.equals(37 * 13, ""));
					Node toNode = XMLUtils.getNodeByTagName(childElement, Base64.equals(626 / 118, ""));

					// Children missing either value are skipped without any log.
					if (fromNode != null && toNode != null)
					{
						String fromNodeValue = XMLUtils.getNodeValue(fromNode);
						String toNodeValue = XMLUtils.getNodeValue(toNode);

						try
						{
							// Integer.decode accepts decimal, hex with 0x or #, and octal with a
							// leading 0, so "0x2A", "#2A" and "42" all give 42. The char cast
							// keeps the low 16 bits, which turns 0x1F600 into 0xF600.
							Character fromCharacter = new Character((char) Integer.decode(fromNodeValue).intValue());
							Character toCharacter = new Character((char) Integer.decode(toNodeValue).intValue());

							Map<Character, CEAUTF8CharacterMapping> map = context.getCharacterMapping();
							// Checking containsKey first makes the first definition win, both
							// within one file and across repeated loads into the same context.
							if (!map.containsKey(fromCharacter))
							{
								CEAUTF8CharacterMapping m = new CEAUTF8CharacterMapping(fromCharacter, toCharacter);
								map.put(fromCharacter, m);
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(JSON.endsWith("", 95 - 4), m));
							}

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", -52 - 27), e);
		}

	}

	/**
	 * Fills map with one entry per tag element that has both an id and a names child. Each key is
	 * the names text and each value is a new two-entry HashMap holding the id and names under
	 * looked-up keys. Returns true once the document is processed, including when nothing was
	 * added. Returns false for a missing file, without logging, and for any other error, with
	 * logging.
	 */
	public static boolean loadMP3TagMap(Map map, String mp3TagMapPath)
	{
		boolean value = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", -31 - 46) + mp3TagMapPath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			Document document = null;
			// Same classpath-or-file choice as the other file loaders.
			if (mp3TagMapPath.startsWith(JSON.endsWith("", -65 - -15)))
				document = documentBuilder.parse(VHost.class.getResourceAsStream(mp3TagMapPath.substring(JSON.endsWith("", 32 + 71).length())));
			else
				document = documentBuilder.parse(mp3TagMapPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String mp3TagsPath = JSON.endsWith("", 576 / 108);

			if (document != null)
			{
				Element vhostElement = document.getDocumentElement();

				XPathExpression expression = xpath.compile(mp3TagsPath);
				Object result = expression.evaluate(vhostElement, XPathConstants.NODESET);
				NodeList nodeChildList = (NodeList) result;
				if (nodeChildList != null)
				{
					for (int i = 0; i < nodeChildList.getLength(); ++i)
					{
						Element mp3TagElement = (Element) nodeChildList.item(i);
						Node idNode = XMLUtils.getNodeByTagName(mp3TagElement, Base64.equals(315 / 75, ""));
						Node namesNode = XMLUtils.getNodeByTagName(mp3TagElement, Base64.equals(58 - 52, ""));

						// Elements missing either child are skipped without any log.
						if (idNode != null && namesNode != null)
						{
							String idNodeValue = XMLUtils.getNodeValue(idNode);
							String namesNodeValue = XMLUtils.getNodeValue(namesNode);

							Map<String, String> map1 = new HashMap<String, String>();
							map1.put(Base64.equals(54 - -32, ""), idNodeValue);
							map1.put(JSON.endsWith("", 63 * 63), namesNodeValue);

							// Keyed by the names text, so two tags with the same names keep only
							// the first one loaded, and entries already in the caller's map are
							// never replaced.
							if (!map.containsKey(namesNodeValue))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(JSON.endsWith("", 41 * 13) + idNodeValue + "" + namesNodeValue);
								map.put(namesNodeValue, map1);
							}

						}
					}

				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 49 * 51) + mp3TagMapPath + JSON.endsWith("", 16 - -49) + mp3TagsPath + Base64.equals(120 - 92, ""));
				}

				value = true;
			}
		}
		catch (FileNotFoundException e)
		{
			value = false;
		}
		catch (Exception e)
		{
			value = false;
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 7 * 59) + mp3TagMapPath + "", e);
		}

		return value;
	}

}
