package mesc.dvt.SCE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs the server as MATLAB does, with the MATLAB stand-in of stubs/ (GNU Octave) behind /matlab
public class MatlabDVTServerInterfaceTest {

	MatlabDVTServerInterface server;
	int port;

	@Before
	public void startServer() throws Exception {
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

	// GET path?name=value&..., waiting for the server to listen
	String get(String path, String... params) throws Exception {
		StringBuilder url = new StringBuilder("http://localhost:" + port + path);
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		for (int tries = 0; ; tries++) {
			try (InputStream in = new URL(url.toString()).openStream()) {
				return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			} catch (ConnectException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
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
		assertEquals("json", server.getSerializationType());
		assertEquals("sse", server.getServerPostServiceName());
		assertTrue(server.IsServerRunning());
		get("/getNewDVPId");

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
		JsonObject stored = matlab("commandType", "store", "varName", "x", "data", "[1,2,3]");
		assertEquals(0, stored.get("type").getAsInt());
		assertEquals("Store Successful", stored.get("data").getAsString());
		assertEquals(6, result(matlab("commandType", "evaluatePre", "sceCommand", "sum", "args", "[\"x\"]", "retParamCount", "1")).get(0).getAsInt());

		// storeRaw keeps the string as it came
		matlab("commandType", "storeRaw", "varName", "s", "data", "[1,2,3]");
		assertEquals(7, result(matlab("commandType", "evaluatePre", "sceCommand", "numel", "args", "[\"s\"]", "retParamCount", "1")).get(0).getAsInt());

		assertFailure("no params", matlab("commandType", "store", "data", "[1]"));
		assertFailure("no commandType", matlab());
	}

	@Test
	public void callsFunctions() throws Exception {
		JsonArray size = result(matlab("commandType", "evaluatePre", "sceCommand", "size", "args", "[\"ones(2,3)\"]", "retParamCount", "2"));
		assertEquals(2, size.get(0).getAsInt());
		assertEquals(3, size.get(1).getAsInt());
		assertEquals("abcd", result(matlab("commandType", "evaluateNoPre", "sceCommand", "strcat", "args", "[\"ab\",\"cd\"]", "retParamCount", "1")).get(0).getAsString());
		assertEquals("", matlab("commandType", "evaluateNoPre", "sceCommand", "disp", "args", "[\"ab\"]", "retParamCount", "0").get("data").getAsString());

		assertFailure("Method invokation failed", matlab("commandType", "evaluateNoPre", "sceCommand", "noSuchFunction", "args", "[\"ab\"]", "retParamCount", "1"));
		assertFailure("no params", matlab("commandType", "evaluatePre", "args", "[1]", "retParamCount", "1"));
		assertFailure("For input string: \"one\"", matlab("commandType", "evaluatePre", "sceCommand", "sum", "args", "[1]", "retParamCount", "one"));
	}

	static JsonArray result(JsonObject answer) {
		assertEquals(answer.toString(), 0, answer.get("type").getAsInt());
		return JsonParser.parseString(answer.get("data").getAsString()).getAsJsonArray();
	}

	static void assertFailure(String message, JsonObject answer) {
		assertEquals(1, answer.get("type").getAsInt());
		assertEquals(message, answer.get("data").getAsString());
	}
}
