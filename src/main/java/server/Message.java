/*
 * Builds message text as sequence number, type key and body. Numbers start at 1 and stay distinct
 * across threads.
 */
package server;

class Message {

    private static int msgSeqNb;

    static String makeMessage( MessageType msgType, String msgBody ) {
        return getMsgSeqNb() + ":" + msgType.getKey() + ":" + msgBody;
    }

    private static synchronized int getMsgSeqNb() {
        return ++msgSeqNb;
    }
}
