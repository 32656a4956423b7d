package valneria.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

/** The Apache HTTP client the e-invoice requests use: 10 s to connect, 30 s to read. */
public class HttpClientFactory {

	public static HttpClient createClient() {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(10000)
				.setConnectionRequestTimeout(10000)
				.setSocketTimeout(30000)
				.build();
		return HttpClients.custom().setDefaultRequestConfig(config).build();
	}
}
