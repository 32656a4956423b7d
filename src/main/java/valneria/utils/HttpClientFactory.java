package valneria.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/** The Apache HTTP client the e-invoice requests use: 10 s to connect, 30 s to read. */
public class HttpClientFactory {

	public static HttpClient createClient() {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(10000)
				.setConnectionRequestTimeout(10000)
				.setSocketTimeout(30000)
				.build();
		// With its own connection manager the builder leaves SSLConnectionSocketFactory alone: that
		// class fails to load where the platform's older org.apache.http.conn.ssl classes come first.
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new TlsSocketFactory())
						.build());
		return HttpClients.custom().setDefaultRequestConfig(config).setConnectionManager(connections).build();
	}

	/** https over the platform's default TLS socket factory, with host name checking. */
	private static class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket plain = super.connectSocket(timeout, socket, host, remote, local, context);
			return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket tls = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters params = tls.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(params);
			tls.startHandshake();
			return tls;
		}
	}
}
