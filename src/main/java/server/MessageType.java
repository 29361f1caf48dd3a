/*
 * Maps each message kind to the one-character key placed in the message text.
 */
package server;

public enum MessageType {

    BASE_PRICE('B'),
    TRADE('T');

    private final char key;

    MessageType( char key ) {
        this.key = key;
    }

    public char getKey() {
        return key;
    }
}
