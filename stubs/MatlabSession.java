/*
 * Stand-in for the MATLAB session that loads this library, for the start only (never in the jar).
 * It does MATLAB's part and no more: creates and starts MatlabDVTServerInterface (port from the first
 * argument, else the default), pushes each line read from standard input to every subscribed client,
 * prints each client's answer, and stops the server at the end of input.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import mesc.dvt.SCE.MatlabDVTServerInterface;
import mesc.dvt.messaging.SSEReplyMessage;

public class MatlabSession {

	public static void main(String[] args) throws Exception {
		MatlabDVTServerInterface server = args.length > 0 ? new MatlabDVTServerInterface(Integer.parseInt(args[0])) : new MatlabDVTServerInterface();
		server.StartServer();
		System.out.println("Listening on http://localhost:" + server.serverPort + "/ ; each line typed is pushed to every client, end of input stops");

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = input.readLine()) != null; ) {
			int id = server.sendDataToDVTClient(line);
			System.out.println("pushed message " + id);
			for (int dvpId : MatlabDVTServerInterface.getDvpIds()) {
				SSEReplyMessage reply = server.waitForSSEReply(dvpId, id, 10000);
				System.out.println(reply == null ? "dvp " + dvpId + ": no answer" : "dvp " + dvpId + " answered type " + reply.type + ": " + reply.data);
			}
		}
		server.StopServer();
	}
}
