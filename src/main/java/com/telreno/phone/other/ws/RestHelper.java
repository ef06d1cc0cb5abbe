package com.telreno.phone.other.ws;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.http.converter.xml.SimpleXmlHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Builds the clients of the web services. With ignoreCert, https connections accept any server
 * certificate and host name.
 */
public class RestHelper {

	private static final List<MediaType> REPLY_TYPES = Arrays.asList(MediaType.TEXT_XML,
			MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON);

	private static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	public static RestTemplate getRestTemplate(boolean useXml, boolean useJson, final boolean ignoreCert) {
		RestTemplate rest = new RestTemplate();
		List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
		if (useXml) {
			SimpleXmlHttpMessageConverter xml = new SimpleXmlHttpMessageConverter();
			xml.setSupportedMediaTypes(REPLY_TYPES);
			converters.add(xml);
		}
		if (useJson) {
			GsonHttpMessageConverter json = new GsonHttpMessageConverter();
			json.setSupportedMediaTypes(REPLY_TYPES);
			converters.add(json);
		}
		rest.setMessageConverters(converters);
		rest.setRequestFactory(new SimpleClientHttpRequestFactory() {
			@Override
			protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
				super.prepareConnection(connection, httpMethod);
				if (ignoreCert && connection instanceof HttpsURLConnection) {
					((HttpsURLConnection) connection).setSSLSocketFactory(trustAll().getSocketFactory());
					((HttpsURLConnection) connection).setHostnameVerifier(ANY_HOST);
				}
			}
		});
		return rest;
	}

	public static HttpClient getHttpClient(final boolean ignoreCert) {
		final javax.net.ssl.SSLSocketFactory ssl = ignoreCert ? trustAll().getSocketFactory()
				: (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
		// https sockets are layered here rather than through SSLConnectionSocketFactory, whose
		// host-name verifiers clash with the platform's own org.apache.http.conn.ssl classes.
		LayeredConnectionSocketFactory https = new LayeredConnectionSocketFactory() {
			public Socket createSocket(HttpContext context) throws IOException {
				return new Socket();
			}

			public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
					InetSocketAddress local, HttpContext context) throws IOException {
				Socket plain = socket != null ? socket : createSocket(context);
				if (local != null) {
					plain.bind(local);
				}
				plain.connect(remote, timeout);
				return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
			}

			public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
					throws IOException {
				SSLSocket layered = (SSLSocket) ssl.createSocket(socket, target, port, true);
				layered.startHandshake();
				if (!ignoreCert && !HttpsURLConnection.getDefaultHostnameVerifier().verify(target, layered.getSession())) {
					layered.close();
					throw new SSLPeerUnverifiedException("Host name " + target + " not verified");
				}
				return layered;
			}
		};
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", https).build();
		return HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager(registry)).build();
	}

	private static SSLContext trustAll() {
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
			return context;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
