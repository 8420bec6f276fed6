/*
 * Wraps a REST API on a configurable server behind static methods for checking access, downloading
 * the latest shop configuration and plan, listing and fetching revisions, reading roles, plugins
 * and user settings, and exporting a superplan. All calls share one RestTemplate, set up once in
 * the static block with message converters, an error handler and an Apache HttpClient request
 * factory. The nested configurator builds that factory with gzip handling, Basic authentication
 * and an optional system proxy, and setCredentials swaps in a new one. Each call builds its URL
 * with createApiUrl, and most decode the reply through readObjectFromResponse, which maps status
 * codes to a value or an exception.
 */
package cz.dalteza.inplan.remote;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.remote.common.ConfPlanByteHolder;
import cz.dalteza.inplan.remote.common.ConfPlanMessageConverter;
import cz.dalteza.inplan.remote.common.ExportException;
import cz.dalteza.inplan.remote.common.ExportResult;
import cz.dalteza.inplan.remote.common.ImportException;
import cz.dalteza.inplan.remote.common.SerializingMessageConverter;
import cz.dalteza.inplan.remote.common.SuperplanDescriptorDataHolder;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.ApplicationProperties;
import cz.dalteza.inplan.util.Collections3;
import cz.dalteza.inplan.xml.ShopSerializer;
import cz.dalteza.inplan.xml.SuperplanSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ServerManager {

	private static final Logger log = LoggerFactory.getLogger(ServerManager.class);

	/**
	 * Shared by every request and mutated by setCredentials, so a credentials change takes effect
	 * for all later calls from any thread.
	 */
	private static final RestTemplate REST = new RestTemplate();
	
	/**
	 * Names of JVM system properties read for proxy login, not keys in the application properties.
	 */
	private static final String PROXY_USER_PROPERTY = "proxy.user";
	private static final String PROXY_PASSWORD_PROPERTY = "proxy.password";

	/**
	 * Must be declared above the static block: static initializers run in text order, so moving it
	 * below would leave it null when the block calls it.
	 */
	private static RequestFactoryConfigurator requestFactoryConfigurator = new RequestFactoryConfigurator();

	static {
		final HttpMessageConverter<?> confPlanConverter = new ConfPlanMessageConverter();
		final HttpMessageConverter<?> byteArrayConverter = new ByteArrayHttpMessageConverter();
		final HttpMessageConverter<?> stringConverter = new StringHttpMessageConverter();
		final FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
		final HttpMessageConverter<?> serializingConverter = new SerializingMessageConverter();
		// Converters used for the individual parts of multipart form bodies.
		final List<HttpMessageConverter<?>> partConverters = Arrays.asList(confPlanConverter, byteArrayConverter, stringConverter, serializingConverter);
		formConverter.setPartConverters(partConverters);
		// RestTemplate tries converters in list order, so earlier ones take precedence when
		// several can handle a type; the serializing converter comes last.
		final List<HttpMessageConverter<?>> messageConverters = Arrays.asList(confPlanConverter, byteArrayConverter, stringConverter, formConverter, serializingConverter);
		REST.setMessageConverters(messageConverters);
		// METHOD_FAILURE replies are not treated as errors, so they come back as normal responses
		// and readObjectFromResponse can rethrow the exception carried in their body.
		REST.setErrorHandler(new DefaultResponseErrorHandler() {
			@Override
			protected boolean hasError(HttpStatus statusCode) {
				return !HttpStatus.METHOD_FAILURE.equals(statusCode) && super.hasError(statusCode);
			}
		});

		// Starts with no server credentials; setCredentials replaces this factory once a user logs
		// in.
		REST.setRequestFactory(requestFactoryConfigurator.getAuthenticatedRequestFactory(null, null));
	}
	
	/**
	 * Returns a three-state answer: true on 200, false on 403, and null for any other status or
	 * failure, so callers must handle null.
	 */
	public static Boolean checkAccess() {

		final String uri = createApiUrl("/check-access");
		try {
			ResponseEntity<?> res = REST.getForEntity(uri, Object.class);
			// A success status other than 200, such as 204, is reported as unknown rather than as
			// granted.
			if (res.getStatusCode() != HttpStatus.OK) {
				return null;
			}

			return true;
		} catch (HttpClientErrorException e) {
			if (e.getStatusCode() == HttpStatus.FORBIDDEN) return false;
			
			else return null;
		} catch (Exception e){
			return null;
		}
	}

	public static byte[] loadLatestShopConf() throws ImportException {

		final String uri = createApiUrl("/latest-configuration");
		ResponseEntity<byte[]> response;
		try {
			response = REST
					.getForEntity(uri, byte[].class);
			return response.getBody();
		} catch (ResourceAccessException x) {
			log.error(x.getMessage(), x);
			if (x.getCause() != null) {
				throw new ImportException(x.getCause().getMessage(), x);
			} else {
				throw new ImportException(x.getMessage(), x);
			}
		}
	}

	public static byte[] loadLatestSuperplan() throws ImportException {

		final String uri = createApiUrl("/latest-plan");

		ResponseEntity<byte[]> response;
		try {
			response = REST
					.getForEntity(uri, byte[].class);
			return response.getBody();
		} catch (ResourceAccessException x) {
			log.error(x.getMessage(), x);
			if (x.getCause() != null) {
				throw new ImportException(x.getCause().getMessage(), x);
			} else {
				throw new ImportException(x.getMessage(), x);
			}
		}
	}

	/**
	 * The REST call sits outside the try, so transport errors propagate as RestClientException;
	 * only decoding failures and server-sent exceptions become ImportException.
	 */
	public static long getLatestSuperplanRevision() throws ImportException {

		final String uri = createApiUrl("/latest-plan-revision");

		ResponseEntity<Serializable> response = REST.getForEntity(uri, Serializable.class);
		try {
			// The body is expected to be a Long produced by the serializing converter; any other
			// type raises IllegalStateException and is wrapped.
			return readObjectFromResponse(response, Long.class);
		} catch (Exception x) {
			log.error(x.getMessage(), x);
			throw new ImportException(x.getMessage(), x);
		}
	}

   public static String getServerName() throws ImportException {

      final String uri = createApiUrl("/server-name");

      ResponseEntity<byte[]> response = REST.getForEntity(uri, byte[].class);
      try {
         // Decoded as UTF-8 and only when the status is 200.
         return readStringFromResponse(response);
      } catch (Exception x) {
         log.error(x.getMessage(), x);
          throw new ImportException(x.getMessage(), x);
      }
   }

	public static List<String> getUserRoles() throws HttpClientErrorException, HttpHostConnectException {

		String uri = createApiUrl("/roles");

		try {
			ResponseEntity<Serializable> response = REST.getForEntity(uri, Serializable.class);
			// safeCast narrows the raw deserialized list to String elements.
			return Collections3.safeCast(readObjectFromResponse(response, List.class), String.class);
		} catch (HttpClientErrorException e) {
			throw e;
		} catch (RestClientException e) {
			// A refused connection reaches here as the cause of a wrapping exception and is
			// unwrapped so callers can tell an unreachable server apart from other failures.
			if (e.getCause() instanceof HttpHostConnectException) {
				throw (HttpHostConnectException) e.getCause();
			} else {
				throw new IllegalStateException(e);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return list of revision descriptor data holders, list can be empty
	 */
	public static List<SuperplanDescriptorDataHolder> getRevisions() throws HttpClientErrorException, HttpHostConnectException {

		String uri = createApiUrl("/revisions");

		try {
			ResponseEntity<Serializable> response = REST.getForEntity(uri, Serializable.class);
			return Collections3.safeCast(readObjectFromResponse(response, List.class), SuperplanDescriptorDataHolder.class);
		} catch (HttpClientErrorException e) {
			throw e;
		} catch (RestClientException e) {
			if (e.getCause() instanceof HttpHostConnectException) {
				throw (HttpHostConnectException) e.getCause();
			} else {
				throw new IllegalStateException(e);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return byte[] of revision (zipped configuration and plan)
	 */
	public static byte[] getZippedRevision(long revision, int variant) throws HttpClientErrorException, HttpHostConnectException {

		// Values fill the {revision} and {variant} placeholders of the URL template by name, for
		// example revision 12 and variant 0 give /historical-plan/revision/12?variant=0.
		final Map<String, String> params = new HashMap<>();
		params.put("revision", Long.toString(revision));
		params.put("variant", Integer.toString(variant));
		String uri = createApiUrl("/historical-plan/revision/{revision}?variant={variant}");
		ResponseEntity<byte[]> res = REST.getForEntity(uri, byte[].class, params);
		try {
			return readObjectFromResponse(res, byte[].class);
		} catch (Exception e) {
			// Any read failure, including a server-sent exception, yields null instead of an
			// exception, so callers must check for null.
			log.error("Error reading http response for zipped revision " + revision);
			return null;
		}
	}

	public static byte[] getLatestConfPlanZip() throws ImportException, HttpHostConnectException {

		// Two requests: the revision number first, then that revision's zip with variant 0.
		long rev = getLatestSuperplanRevision();
		return getZippedRevision(rev, 0);
	}

	@Nullable
	public static byte[] getPlugins(@Nonnull final String kind) {
		try {
			// kind is spliced into the path by plain text replacement before the call, and the
			// empty map supplies no template variables.
			final ResponseEntity<byte[]> resp = REST.getForEntity(createApiUrl("/plugins/{kind}".replace("{kind}", kind)), byte[].class, Collections.<String, String>emptyMap());
			return resp.getBody();
		} catch (Exception e) {
			log.warn("Cannot get {} plugins from the server. {}", kind, e.getMessage());
			return null;
		}
	}

	@Nullable
	public static byte[] getUserSettings() {
		try {
			final ResponseEntity<byte[]> resp = REST.getForEntity(createApiUrl("/ui-user-settings"), byte[].class, Collections.<String, String>emptyMap());
			return resp.getBody();
		} catch (Exception e) {
			log.warn("Cannot get user settings from the server. {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Serializes the shop configuration and the whole plan to XML bytes, posts both in one holder
	 * with the force flag in the path, and on success stores the server-assigned revision back
	 * into the superplan.
	 */
	public static ExportResult export(Superplan superplan, boolean force) throws ExportException {

		try {
            log.debug("Storing entities as XML array...");
			byte[] confXml = ShopSerializer.storeToXmlBytes(superplan.getShopConf());
			byte[] planXml = SuperplanSerializer.storeToXmlBytes(superplan);
            log.debug("Configuration length = {}, plan length = {}.", confXml.length, planXml.length);
			final ConfPlanByteHolder holder = new ConfPlanByteHolder(confXml, planXml);
			final Map<String, Boolean> params = new HashMap<>();
			params.put("force", force);

			final ResponseEntity<Serializable> response = REST.postForEntity(createApiUrl("/export/{force}"), holder, Serializable.class, params);
			final ExportResult exportResult = readObjectFromResponse(response, ExportResult.class);
			// Runs only after a 200 reply has been decoded, so a failed export leaves the
			// superplan's revision unchanged.
			superplan.setRevision(exportResult.getRevision());
			return exportResult;
		} catch (Exception x) {
			log.error(x.getMessage(), x);
			throw new ExportException(x);
		}
	}

	private static String readStringFromResponse(ResponseEntity<byte[]> response) throws Exception {

		byte[] array = readObjectFromResponse(response, byte[].class);

		return new String(array, "utf-8");
	}

	/**
	 * 200 returns the body cast to cls; METHOD_FAILURE rethrows the body if it is an Exception
	 * sent by the server, otherwise IllegalStateException; every other status throws
	 * IllegalStateException with the code.
	 */
	private static <E> E readObjectFromResponse(ResponseEntity<? extends Serializable> response, Class<E> cls) throws Exception {

		switch (response.getStatusCode()) {
			case OK:
				log.debug("Reading object from the response body...");
				try {
					// A null body passes the cast and is returned as null.
					return cls.cast(response.getBody());
				} catch (ClassCastException x) {
					log.error("Invalid object type accepted ({}).", response.getBody().getClass()
							.getName());
					throw new IllegalStateException(String.format("Invalid object type accepted: %s", response.getBody().getClass()
							.getName()));
				}
			case METHOD_FAILURE:
				Serializable errorBody = response.getBody();
				if (errorBody instanceof Exception) {
					log.error("Exception accepted: {}", errorBody);
					throw (Exception) errorBody;
				} else {
					log.error("No exception details available.");
					throw new IllegalStateException("No exception details available.");
				}
			default:
				log.warn("Invalid response code {}.", response.getStatusCode().value());
				throw new IllegalStateException(String.format("Invalid response code %d.", response.getStatusCode().value()));
		}
	}

	/**
	 * Normalizes the configured base so the result always has exactly one /api segment: "x/api/"
	 * becomes "x/api", then "x", then "x/api" plus the command, for example "x/api/roles"; bases
	 * "x" and "x/" give the same result.
	 */
	private static String createApiUrl(String command) {
		String prefix = ApplicationProperties.getProperty("server_url");
		// Fails with NullPointerException when server_url is not configured.
		Preconditions.checkNotNull(prefix);
		if (prefix.endsWith("/")) {
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		if (prefix.endsWith("/api")) {
			prefix = prefix.substring(0, prefix.length() - "/api".length());
		}
		return prefix + "/api" + command;
	}

	public static void setCredentials(String username, String password){
		// Builds a whole new HTTP client, so connection pooling restarts and the proxy is detected
		// again.
		REST.setRequestFactory(requestFactoryConfigurator.getAuthenticatedRequestFactory(username, password));
	}


	private static class RequestFactoryConfigurator{

		private static SSLConnectionSocketFactory createSslConnectionSocketFactory() {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				X509TrustManager trustManager = new X509TrustManager(){

					public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
						// No check
					}

					public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
						// No check
					}

					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
				};
				
				sslContext.init(null, new TrustManager[] {trustManager}, null);
				return new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
			} catch (Exception ex) {
				log.error("Cannot create HTTP client that is able to connect to untrusted HTTPS servers.");
				return null;
			}
		}

		private static Proxy detectProxy() {
			// Asks the default ProxySelector to use the operating system's proxy settings before
			// it is queried below.
			System.setProperty("java.net.useSystemProxies", "true");
			
			try {
				// The empty command yields the base API URL, used only to choose a proxy for the
				// server's host.
				final URI baseUri = new URI(createApiUrl(""));
				if (baseUri.getScheme() == null || baseUri.getHost() == null) return null;
				// Only the first proxy the selector offers is considered; a DIRECT entry means no
				// proxy.
				final Proxy proxy = ProxySelector.getDefault().select(baseUri).get(0);
				if (proxy.type() == Proxy.Type.DIRECT) {
					return null;
				} else {
					return proxy;
				}
			} catch (URISyntaxException x) {
				log.warn("Invalid API URL {}", x.getMessage());
				return null;
			} catch (Exception e) {
				log.warn("Cannot determine proxy settings. {}", e.getMessage());
				return null;
			}
		}

		private static HttpRequestInterceptor createGzipRequestInterceptor() {
			return new HttpRequestInterceptor() {
				public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
					// Leaves any explicitly set Accept-Encoding header untouched.
					if (!request.containsHeader("Accept-Encoding")) {
						request.addHeader("Accept-Encoding", "gzip,deflate");
					}
				}
			};
		}

		private static HttpResponseInterceptor createGzipResponseInterceptor() {
			return new HttpResponseInterceptor() {
				public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
					HttpEntity entity = response.getEntity();
					// Checks each element of Content-Encoding and wraps the entity in a
					// decompressing one at the first gzip match, so readers downstream get plain
					// bytes.
					Header ceHeader = entity.getContentEncoding();
					if (ceHeader != null) {
						HeaderElement[] codecs = ceHeader.getElements();
						for (HeaderElement codec : codecs) {
							if (codec.getName().equalsIgnoreCase("gzip")) {
								response.setEntity(new GzipDecompressingEntity(response.getEntity()));
								return;
							}
						}
					}
				}
			};
		}

		private static void configurePlantuneUserCreds(CredentialsProvider credentialsProvider, String username, String password) {

			// Both values must be non-null; with AuthScope.ANY these credentials apply to any host
			// that does not match a more specific scope.
			if (username != null && password != null) {
				credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}
		}

		private static void configureProxyUserCreds(CredentialsProvider credentialsProvider, Proxy proxy) {
			String proxyUser = System.getProperty(PROXY_USER_PROPERTY);
			String proxyPassword = System.getProperty(PROXY_PASSWORD_PROPERTY);
			// Logs only whether a proxy password is set, not its value.
			log.info("Proxy user: {} Proxy pass: {}", proxyUser, (proxyPassword != null));
			try {
				if (proxyUser != null && proxyPassword != null) {
					// Registered under both the host name and the resolved IP address with the
					// port, so the stored credentials match whichever form the client uses for the
					// proxy host.
					InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
					credentialsProvider.setCredentials(new AuthScope(proxyAddress.getHostString(), proxyAddress.getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
							new UsernamePasswordCredentials(proxyUser, proxyPassword));
					credentialsProvider.setCredentials(new AuthScope(proxyAddress.getAddress().getHostAddress(), proxyAddress.getPort(),
							AuthScope.ANY_REALM, AuthScope.ANY_SCHEME), new UsernamePasswordCredentials(proxyUser, proxyPassword));
				}
			} catch (Exception e) {
				// Failures, such as an unresolved proxy address, are logged and leave the server
				// credentials already set in place.
				log.error("Failed to configure proxy credentials.", e);
			}
		}

		protected ClientHttpRequestFactory getAuthenticatedRequestFactory(String username, String password) {

			final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			final DefaultSchemePortResolver schemePortResolver = new DefaultSchemePortResolver();
			// Plain HTTP is always registered; HTTPS is added only when its socket factory could
			// be built, so without it https URLs cannot be opened.
			final RegistryBuilder<ConnectionSocketFactory> regBob = RegistryBuilder.<ConnectionSocketFactory>create().register("http",
					PlainConnectionSocketFactory.getSocketFactory());	
			final SSLConnectionSocketFactory sslCsf = createSslConnectionSocketFactory();
			
			if (sslCsf != null){
				regBob.register("https", sslCsf);
			}
			
			final Registry<ConnectionSocketFactory> sfReg = regBob.build();
			// Basic authentication encodes user names and passwords as UTF-8.
			final Registry<AuthSchemeProvider> authProviders = RegistryBuilder.<AuthSchemeProvider>create().register("Basic", new BasicSchemeFactory(Charsets.UTF_8)).build();

			final HttpClientBuilder clientBuilder = HttpClientBuilder.create();
			clientBuilder.setSchemePortResolver(schemePortResolver);
			clientBuilder.setConnectionManager(new PoolingHttpClientConnectionManager(sfReg));
			// Both interceptors run after the built-in ones, so the request header is added last
			// and the response is decompressed after the client's own processing.
			clientBuilder.addInterceptorLast(createGzipRequestInterceptor());
			clientBuilder.addInterceptorLast(createGzipResponseInterceptor());
			clientBuilder.setDefaultAuthSchemeRegistry(authProviders);
			
			configurePlantuneUserCreds(credentialsProvider, username, password);

			final Proxy proxy = detectProxy();
			if (proxy != null) {
				log.info("Using proxy {}", proxy);
				configureProxyUserCreds(credentialsProvider, proxy);
				// The route planner asks the default ProxySelector per request, so the proxy
				// applies only when one was detected here.
				clientBuilder.setRoutePlanner(new SystemDefaultRoutePlanner(schemePortResolver, ProxySelector.getDefault()));
			}

			// Set after both server and proxy credentials are added, so the client sees the
			// complete provider.
			clientBuilder.setDefaultCredentialsProvider(credentialsProvider);

			return new HttpComponentsClientHttpRequestFactory(clientBuilder.build());
		}
		
	}
}
