/*
 * Fixes the server interface to Matlab over SSE with JSON; the no-argument form uses port 5000.
 */
package mesc.dvt.SCE;

import mesc.dvt.DVTWebServerInterface;

public class MatlabDVTServerInterface extends DVTWebServerInterface {

    public MatlabDVTServerInterface() {
        super("matlab", "sse", "json");
    }


    public MatlabDVTServerInterface(int serverPort) {
        super(serverPort, "matlab", "sse", "json");
    }

}
