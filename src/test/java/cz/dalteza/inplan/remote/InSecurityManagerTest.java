package cz.dalteza.inplan.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.dalteza.inplan.remote.common.SerializingMessageConverter;
import cz.dalteza.inplan.util.ApplicationProperties;

class InSecurityManagerTest {

	private static final String ALICE = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));

	/** A server that lets only alice in: 401 asks for credentials, 403 refuses wrong ones. */
	private static void answer(HttpExchange exchange) throws IOException {
		final String auth = exchange.getRequestHeaders().getFirst("Authorization");
		byte[] body = new byte[0];
		int status = 200;
		if (auth == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"plantune\"");
			status = 401;
		} else if (!auth.equals(ALICE)) {
			status = 403;
		} else if (exchange.getRequestURI().getPath().endsWith("/roles")) {
			body = serialize(new ArrayList<>(List.of("PLANNER")));
			exchange.getResponseHeaders().add("Content-Type", SerializingMessageConverter.MEDIA_TYPE.toString());
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static byte[] serialize(Serializable object) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	@Test
	void loginChecksTheCredentialsItIsGiven() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/api/", InSecurityManagerTest::answer);
		server.start();
		try {
			ApplicationProperties.setProperty(ApplicationProperties.SERVER_URL, "http://localhost:" + server.getAddress().getPort());
			assertEquals(InSecurityManager.Access.OK, InSecurityManager.login("alice", "secret"));
			assertTrue(InSecurityManager.hasUserRole("PLANNER"));
			assertEquals(InSecurityManager.Access.DENIED, InSecurityManager.login("mallory", "guess"));
			assertEquals("alice", InSecurityManager.getUsername());
			// alice's session keeps working after the refused login
			assertTrue(ServerManager.checkAccess());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void serializedObjectsOfForeignClassesAreRefused() throws Exception {
		final SerializingMessageConverter converter = new SerializingMessageConverter();
		assertEquals(List.of("PLANNER"), converter.read(Serializable.class, message(serialize(new ArrayList<>(List.of("PLANNER"))))));
		final HttpInputMessage foreign = message(serialize(new URI("http://localhost/")));
		assertThrows(IOException.class, () -> converter.read(Serializable.class, foreign));
	}

	private static HttpInputMessage message(byte[] body) {
		return new HttpInputMessage() {
			@Override
			public InputStream getBody() {
				return new ByteArrayInputStream(body);
			}

			@Override
			public HttpHeaders getHeaders() {
				return new HttpHeaders();
			}
		};
	}
}
