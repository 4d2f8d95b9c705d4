/*
 * Starts a real MatlabDVTServerInterface on a free port before each test and stops it after, then
 * drives it over HTTP. It covers the id servlet, /matlab commands answered through the
 * Octave-backed MATLAB class, the /sse event stream and /sse-reply answers. The helpers build
 * query URLs, read bodies as text or JSON, and check an answer's type (0 success, 1 failure) and
 * data. Subscriptions are kept in static state that outlives a single test, so the tests use their
 * own dvpIds and compare counts against a value taken first.
 */
package mesc.dvt.SCE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mesc.dvt.messaging.SSEReplyMessage;
import mesc.dvt.messaging.JSON.SSEJsonMessage;
import mesc.dvt.servlets.sse.DVTEventSourceServlet;
import mesc.dvt.servlets.sse.DVTEventSourceServlet.DVTEventSource;

// Runs the server as MATLAB does, with the MATLAB stand-in of stubs/ (GNU Octave) behind /matlab
public class MatlabDVTServerInterfaceTest {

	MatlabDVTServerInterface server;
	int port;

	@Before
	public void startServer() throws Exception {
		// Port 0 asks the OS for a free port; the socket is closed at once so the server can bind
		// that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new MatlabDVTServerInterface(port);
		server.StartServer();
	}

	@After
	public void stopServer() throws Exception {
		server.StopServer();
	}

	// opens path?name=value&..., waiting for the server to listen
	HttpURLConnection open(String accept, String path, String... params) throws Exception {
		StringBuilder url = new StringBuilder("http://localhost:" + port + path);
		// Params come as name, value pairs, and only the values are URL-encoded; for example
		// ("dvpId", "990") gives "?dvpId=990".
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// getResponseCode forces the connection; a refused one is retried 100 ms apart for 51
		// attempts in all (about 5 s) while the server starts, and other errors propagate at once.
		for (int tries = 0; ; tries++) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setRequestProperty("Accept", accept);
			connection.setReadTimeout(5000);
			try {
				connection.getResponseCode();
				return connection;
			} catch (ConnectException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	String get(String path, String... params) throws Exception {
		try (InputStream in = open("*/*", path, params).getInputStream()) {
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// body, and an empty body gives "".
			Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return body.hasNext() ? body.next() : "";
		}
	}

	JsonObject getJson(String path, String... params) throws Exception {
		return JsonParser.parseString(get(path, params)).getAsJsonObject();
	}

	JsonObject matlab(String... params) throws Exception {
		return getJson("/matlab", params);
	}

	@Test
	public void startsAndStops() throws Exception {
		assertTrue(server.IsServerRunning());
		get("/getNewDVPId");

		// Once stopped, a plain connection must be refused, and the ConnectException is the
		// passing case.
		server.StopServer();
		assertFalse(server.IsServerRunning());
		try {
			new URL("http://localhost:" + port + "/getNewDVPId").openStream().close();
			fail("server still answers");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void givesEachClientANewDvpId() throws Exception {
		JsonObject first = getJson("/getNewDVPId");
		JsonObject second = getJson("/getNewDVPId");
		assertNotEquals(first.get("dvpId"), second.get("dvpId"));
		assertEquals("matlab", second.get("sceName").getAsString());
		assertEquals("/sse", second.get("sse").getAsString());
		assertEquals("/sse-reply", second.get("sse_reply").getAsString());
		assertEquals("/matlab", second.get("url").getAsString());
	}

	@Test
	public void storesVariables() throws Exception {
		// Storing the JSON text "[1,2,3]" and summing x gives 1+2+3=6, so store parsed it into a
		// numeric array.
		JsonObject stored = matlab("commandType", "store", "varName", "x", "data", "[1,2,3]");
		assertEquals(0, stored.get("type").getAsInt());
		assertEquals("Store Successful", stored.get("data").getAsString());
		assertEquals(6, result(matlab("commandType", "evaluatePre", "sceCommand", "sum", "args", "[\"x\"]", "retParamCount", "1")).get(0).getAsInt());

		// storeRaw keeps the string as it came
		matlab("commandType", "storeRaw", "varName", "s", "data", "[1,2,3]");
		// The raw string "[1,2,3]" has 7 characters, so numel gives 7.
		assertEquals(7, result(matlab("commandType", "evaluatePre", "sceCommand", "numel", "args", "[\"s\"]", "retParamCount", "1")).get(0).getAsInt());

		assertFailure("no params", matlab("commandType", "store", "data", "[1]"));
		assertFailure("no commandType", matlab());
	}

	@Test
	public void callsFunctions() throws Exception {
		// Asking for two return values of size(ones(2,3)) gives the array [2,3].
		JsonArray size = result(matlab("commandType", "evaluatePre", "sceCommand", "size", "args", "[\"ones(2,3)\"]", "retParamCount", "2"));
		assertEquals(2, size.get(0).getAsInt());
		assertEquals(3, size.get(1).getAsInt());
		assertEquals("abcd", result(matlab("commandType", "evaluateNoPre", "sceCommand", "strcat", "args", "[\"ab\",\"cd\"]", "retParamCount", "1")).get(0).getAsString());
		// With retParamCount 0 the command runs, but the data is an empty string.
		assertEquals("", matlab("commandType", "evaluateNoPre", "sceCommand", "disp", "args", "[\"ab\"]", "retParamCount", "0").get("data").getAsString());

		assertFailure("Method invokation failed", matlab("commandType", "evaluateNoPre", "sceCommand", "noSuchFunction", "args", "[\"ab\"]", "retParamCount", "1"));
		assertFailure("no params", matlab("commandType", "evaluatePre", "args", "[1]", "retParamCount", "1"));
		// A retParamCount that is not an integer fails number parsing, and the parser's message is
		// returned as the failure data.
		assertFailure("For input string: \"one\"", matlab("commandType", "evaluatePre", "sceCommand", "sum", "args", "[1]", "retParamCount", "one"));
	}

	HttpURLConnection subscribe(int dvpId) throws Exception {
		HttpURLConnection events = open("text/event-stream", "/sse", "dvpId", String.valueOf(dvpId));
		assertEquals(HttpURLConnection.HTTP_OK, events.getResponseCode());
		Thread.sleep(100);		// the servlet opens its emitter just after it has sent the headers
		return events;
	}

	/**
	 * Skips the blank lines between events, then expects one "data:" line whose JSON fields come
	 * in the order id, dvpId, data.
	 */
	static void assertEvent(int id, int dvpId, String data, BufferedReader events) throws IOException {
		String line = events.readLine();
		while (line.isEmpty()) {
			line = events.readLine();
		}
		assertEquals("data: {\"id\":" + id + ",\"dvpId\":" + dvpId + ",\"data\":\"" + data + "\"}", line);
	}

	static BufferedReader reader(HttpURLConnection events) throws IOException {
		return new BufferedReader(new InputStreamReader(events.getInputStream(), StandardCharsets.UTF_8));
	}

	static boolean subscribed(int dvpId) {
		return Arrays.stream(MatlabDVTServerInterface.getDvpIds()).anyMatch(id -> id == dvpId);
	}

	@Test
	public void subscribesClients() throws Exception {
		// Subscribing 990 twice adds one entry, not two.
		int before = MatlabDVTServerInterface.getDvpIds().length;
		HttpURLConnection first = subscribe(990);
		HttpURLConnection again = subscribe(990);
		assertEquals(before + 1, MatlabDVTServerInterface.getDvpIds().length);
		assertTrue(subscribed(990));
		assertEquals(990, MatlabDVTServerInterface.getLastDVPId());

		// no subscription without a numeric dvpId
		assertEquals(HttpURLConnection.HTTP_UNAVAILABLE, open("text/event-stream", "/sse", "dvpId", "one").getResponseCode());
		assertEquals(HttpURLConnection.HTTP_UNAVAILABLE, open("text/event-stream", "/sse").getResponseCode());
		assertEquals(before + 1, MatlabDVTServerInterface.getDvpIds().length);

		// the older connection's close, at its next heartbeat, leaves the newer one subscribed
		first.disconnect();
		// Waits long enough for a heartbeat to find the first connection closed before checking
		// that 990 is still served by the newer one.
		Thread.sleep(11000);
		assertTrue(subscribed(990));
		assertEvent(server.sendDataToDVTClient("still here", 990), 990, "still here", reader(again));

		// a closed client is removed at the next heartbeat
		again.disconnect();
		// Polls every 100 ms, for up to 15 s, until the heartbeat drops the closed client.
		for (int waited = 0; subscribed(990) && waited < 150; waited++) {
			Thread.sleep(100);
		}
		assertFalse(subscribed(990));
	}

	@Test
	public void pushesDataToClients() throws Exception {
		BufferedReader first = reader(subscribe(911));
		BufferedReader second = reader(subscribe(912));
		// Without a dvpId the message goes to every subscriber, and both events carry the one id
		// returned.
		int id = server.sendDataToDVTClient("to all");
		assertEvent(id, 911, "to all", first);
		assertEvent(id, 912, "to all", second);

		int toSecond = server.sendDataToDVTClient("to one", 912);
		assertEvent(toSecond, 912, "to one", second);
		// The next event 911 reads is "next", so "to one" was never sent to it.
		int next = server.sendDataToDVTClient("next");
		assertEvent(next, 911, "next", first);

		// a message keeps its own id when another is made before it is written
		SSEJsonMessage message = new SSEJsonMessage("one", 911);
		SSEJsonMessage other = new SSEJsonMessage("other", 911);
		assertNotEquals(message.getId(), other.getId());

		// a client whose connection is not open yet: the push fails, not the host's call
		DVTEventSource opening = new DVTEventSource(913);
		DVTEventSourceServlet.addEventSource(opening);
		assertEquals(-1, server.sendDataToDVTClient("too soon", 913));
		DVTEventSourceServlet.removeEventSource(opening);
	}

	@Test
	public void waitsForClientAnswers() throws Exception {
		get("/sse-reply", "id", "5001", "dvpId", "921", "type", "0", "data", "done");
		SSEReplyMessage reply = server.waitForSSEReply(921, 5001, 2000);
		assertEquals(0, reply.type);
		assertEquals("done", reply.data);

		// an answer of another client is not this one's; the wait ends at its timeout
		get("/sse-reply", "id", "5002", "dvpId", "922", "type", "0", "data", "other");
		long start = System.currentTimeMillis();
		// A reply with the same id but another dvpId does not match, so the wait returns null
		// after 500 ms; the 5000 ms bound checks that it did not hang.
		assertNull(server.waitForSSEReply(921, 5002, 500));
		assertTrue(System.currentTimeMillis() - start < 5000);

		// A non-numeric id makes the reply servlet answer with a body starting "{exception:".
		assertTrue(get("/sse-reply", "id", "x", "dvpId", "921", "type", "0", "data", "y").startsWith("{exception:"));
	}

	static JsonArray result(JsonObject answer) {
		// The whole answer is the assert message, so a failure shows it; on success the data is a
		// JSON array held as a string and parsed here.
		assertEquals(answer.toString(), 0, answer.get("type").getAsInt());
		return JsonParser.parseString(answer.get("data").getAsString()).getAsJsonArray();
	}

	static void assertFailure(String message, JsonObject answer) {
		// Failures carry type 1 and the error message as data.
		assertEquals(1, answer.get("type").getAsInt());
		assertEquals(message, answer.get("data").getAsString());
	}
}
