// Stands in for Restlet's org.restlet.ext.simple.HttpsServerHelper (small replacement, see stubs/org-restlet): serves HTTPS on the JDK's com.sun.net.httpserver.
package org.restlet.ext.simple;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.util.Series;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * HTTPS server. The key store comes from the server context's parameters keystorePath, keystorePassword, keystoreType,
 * keyPassword, keyManagerAlgorithm, sslProtocol, enabledCipherSuites and enabledProtocols (space separated);
 * without keystorePath the JVM's default SSL context is used.
 */
public class HttpsServerHelper extends HttpServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}

	@Override
	public List<Protocol> getProtocols()
	{
		return Collections.singletonList(Protocol.HTTPS);
	}

	@Override
	protected String getScheme()
	{
		return "https";
	}

	private static String[] split(String value)
	{
		return (value == null || value.trim().isEmpty()) ? null : value.trim().split("\\s+");
	}

	protected SSLContext createSslContext(Series<Parameter> params) throws Exception
	{
		String keystorePath = params.getFirstValue("keystorePath");
		if (keystorePath == null || keystorePath.isEmpty())
			return SSLContext.getDefault();

		String keystorePassword = params.getFirstValue("keystorePassword", "");
		String keyPassword = params.getFirstValue("keyPassword", keystorePassword);
		KeyStore keyStore = KeyStore.getInstance(params.getFirstValue("keystoreType", KeyStore.getDefaultType()));
		try (InputStream in = new FileInputStream(keystorePath))
		{
			keyStore.load(in, keystorePassword.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(params.getFirstValue("keyManagerAlgorithm", KeyManagerFactory.getDefaultAlgorithm()));
		kmf.init(keyStore, keyPassword.toCharArray());
		SSLContext sslContext = SSLContext.getInstance(params.getFirstValue("sslProtocol", "TLS"));
		sslContext.init(kmf.getKeyManagers(), null, null);
		return sslContext;
	}

	@Override
	protected HttpServer createHttpServer(InetSocketAddress address) throws Exception
	{
		Series<Parameter> params = getHelped().getContext().getParameters();
		SSLContext sslContext = createSslContext(params);
		final String[] cipherSuites = split(params.getFirstValue("enabledCipherSuites"));
		final String[] protocols = split(params.getFirstValue("enabledProtocols"));

		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext)
		{
			@Override
			public void configure(HttpsParameters httpsParams)
			{
				SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
				if (cipherSuites != null)
					sslParams.setCipherSuites(cipherSuites);
				if (protocols != null)
					sslParams.setProtocols(protocols);
				httpsParams.setSSLParameters(sslParams);
			}
		});
		return server;
	}
}
