/*
 * Writes an evaluation result as a JSON object of id, type and data; DVTSCEJsonServlet uses type 0
 * for success and type 1 for an error.
 */
package mesc.dvt.messaging.JSON;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

import mesc.dvt.messaging.SCEEvalMessage;

public class SCEEvalJsonMessage extends SCEEvalMessage {

	public SCEEvalJsonMessage(int type, String data) {
		super(type, data);
	}

	@Override
	public void writeMessage(Writer out) throws IOException {
		JsonWriter jw = new JsonWriter(out);
		jw.beginObject();
		jw.name("id").value(getId());
		jw.name("type").value(getType());
		jw.name("data").value(getData());
		jw.endObject();
		
	}

}
