package mesc.dvt;

import java.util.AbstractMap;
import java.util.ArrayList;

import mesc.dvt.messaging.SSEReplyMessage;
import mesc.dvt.servlets.DVTEventSourceReplyServlet;
import mesc.dvt.servlets.DVTNewDVTIdServlet;
import mesc.dvt.servlets.DVTSCEJsonServlet;
import mesc.dvt.servlets.sse.DVTEventSourceServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class DVTWebServerInterface {

    Server server;
    ServletHandler handler;
    Thread serverThread;
    boolean serverRunning;

    static String serverPostServiceName;
    String sceName;
    String serializationType;

    public int serverPort;

    // This should be used by default with the defualt server port. Acts as an interface between the DVT and the target sce, sing the designated web service methods over a specified seraliziation method
    public DVTWebServerInterface(String sceName, String serverPostServiceName, String serializationType) {
        this(5000, sceName, serverPostServiceName, serializationType);
    }

    // This should be used by default witht he specified port. Acts as an interface between the DVT and the target sce, sing the designated web service methods over a specified seraliziation method
    public DVTWebServerInterface(int serverPort, String sceName, String serverPostServiceName, String serializationType) {

        this.serverPort = serverPort;
        this.sceName = sceName;
        DVTWebServerInterface.serverPostServiceName = serverPostServiceName;
        this.serializationType = serializationType;

        // Disable logging with jetty server
        Log.setLog(new NoLogging());

        // Create the server and handler
        server = new Server(serverPort);
        handler = new ServletHandler();
        server.setHandler(handler);


        // add Servlets to the handler and build urls
        ArrayList<AbstractMap.SimpleEntry<String, String>> urlList = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
        if ("sse".equals(serverPostServiceName)) {

            handler.addServletWithMapping(DVTEventSourceServlet.class, "/sse");
            handler.addServletWithMapping(DVTEventSourceReplyServlet.class, "/sse-reply");

            urlList.add(new AbstractMap.SimpleEntry<String, String>("sse", "/sse"));
            urlList.add(new AbstractMap.SimpleEntry<String, String>("sse_reply", "/sse-reply"));

        }

        if ("matlab".equals(sceName) && "json".equals(serializationType)) {

            handler.addServletWithMapping(DVTSCEJsonServlet.class, "/matlab");
            urlList.add(new AbstractMap.SimpleEntry<String, String>("url", "/matlab"));

            DVTNewDVTIdServlet.setSceName(sceName);
            DVTSCEJsonServlet.setSCE(sceName);
            DVTSCEJsonServlet.connectSCE();

        }

        // Urls for client SSE interface
        DVTNewDVTIdServlet.setUrls(urlList.toArray(new AbstractMap.SimpleEntry[urlList.size()]));

        // Special SSE servlet
        handler.addServletWithMapping(DVTNewDVTIdServlet.class, "/getNewDVPId");

    }

    // Gets the serialization method in use
    public String getSerializationType() {
        return serializationType;
    }

    // Gets the server post service in use
    public String getServerPostServiceName() {
        return serverPostServiceName;
    }


    // Launches the server. Starts the server in a new thread, also sets IsServerRunning
    public void StartServer() throws Exception {

        try {
            serverRunning = true;
            // Start the server
            serverThread = new Thread() {
                public void run() {
                    try {
                        server.start();
                        server.join();
                    } catch (Exception e) {
                        serverRunning = false;
                    }
                }
            };
            serverThread.start();
        } catch (Exception e) {
            serverRunning = false;
        }

    }

    // Shuts down the server. Sets IsServerRunning
    public void StopServer() throws Exception {

        try {
            server.setGracefulShutdown(1);
            server.stop();
        } catch (Exception e) {
        }
        if ("json".equals(serializationType)) {
            DVTSCEJsonServlet.disconnectSCE();
        }
        System.out.println("Disconnected");
        serverRunning = false;

    }

    // Returns whether the server is running
    public boolean IsServerRunning() {
        return serverRunning;
    }

   // provides an interface to send data directly fromt he java oject
   public int sendDataToDVTClient(String data) {

	   if ("sse".equals(serverPostServiceName)) {
		   return DVTEventSourceServlet.sendDataToDVTClient(data);
	   }

	   return -1;




   }

    // provides an interface to send data directly fromt he java oject
    public int sendDataToDVTClient(String data, int dvpId) {

        if ("sse".equals(serverPostServiceName)) {
            return DVTEventSourceServlet.sendDataToDVTClient(data, dvpId);
        }

        return -1;

    }


    public SSEReplyMessage waitForSSEReply(int dvpId, int id, int timeout) {
        return DVTEventSourceReplyServlet.waitForSSEReply(dvpId, id, timeout);
    }


    public static int getLastDVPId() {

        if ("sse".equals(serverPostServiceName)) {
            return DVTEventSourceServlet.getHighestDVPId();
        }
        return -1;
    }

    public static int[] getDvpIds(){
        return DVTEventSourceServlet.getDvpIds();
    }


    private class NoLogging implements Logger {

        public String getName() {
            return "no";
        }

        public void warn(String msg, Object... args) {
        }

        public void warn(Throwable thrown) {
        }

        public void warn(String msg, Throwable thrown) {
        }

        public void info(String msg, Object... args) {
        }

        public void info(Throwable thrown) {
        }

        public void info(String msg, Throwable thrown) {
        }

        public boolean isDebugEnabled() {
            return false;
        }

        public void setDebugEnabled(boolean enabled) {
            // Not supported
        }

        public void debug(String msg, Object... args) {
        }

        public void debug(Throwable thrown) {
        }

        public void debug(String msg, Throwable thrown) {
        }

        public Logger getLogger(String name) {
            return this;
        }

        public void ignore(Throwable ignored) {
        }
    }

}
