/*
 * Holds one reply's id, dvpId, type and data in public fields set by the constructor.
 */
package mesc.dvt.messaging;

public class SSEReplyMessage {

    public int id;
    public int dvpId;
    public int type;
    public String data;

    public SSEReplyMessage(int id, int dvpId, int type, String data) {
        this.id = id;
        this.dvpId = dvpId;
        this.type = type;
        this.data = data;
    }

}
