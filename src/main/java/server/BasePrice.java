/*
 * Holds one instrument's base price. It is built from CSV rows or read from fixed 6-byte binary
 * records in a per-date file, and it builds its numbered BASE_PRICE message text once, when the
 * object is created.
 */
package server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

class BasePrice {

    private final String code;
    private final double basePrice;

    private final String msgBody;

    private BasePrice( String code, double basePrice ) {
        this.code = code;
        this.basePrice = basePrice;
        // The sequence number is taken here, so numbering follows creation order, not send order.
        // For example, code 1234 with price 56.784 gives a body of N:B:1234,56.78.
        msgBody = Message.makeMessage( MessageType.BASE_PRICE, code + "," + String.format( "%.2f", basePrice ) );
    }

    static String getFilePath( LocalDate date ) {
        String fileNameDate = date.format( MarketDataSimulator.FILE_NAME_DATE_FORMAT );
        return "./" + fileNameDate + "/base" + fileNameDate + ".md";
    }

    static boolean filterCsv( List<String> record, LocalDate tradingDate ) {
        // The && short-circuits, so the date column is parsed only for four-character codes. A
        // malformed date in such a row throws.
        return ( record.get( 1 ).length() == 4 && tradingDate.equals( LocalDate.parse( record.get( 4 ), DateTimeFormatter.ISO_DATE ) ) );
    }

    static BasePrice fromCsv( List<String> record ) {
        String code = record.get( 1 );
        double basePrice = Double.parseDouble( record.get( 5 ) );
        return new BasePrice( code, basePrice );
    }

    // Format: Short (2): code
    //         Single (4): base price
    //         = 6 bytes
    static BasePrice fromBinary( ObjectInputStream ois ) throws IOException {
        String code = Short.toString( ois.readShort() );
        float basePrice = ois.readFloat();
        return new BasePrice( code, basePrice );
    }

    // Format: Short (2): code
    //         Single (4): base price
    //         = 6 bytes
    void toBinary( ObjectOutput oos ) throws IOException {
        // The code must be a decimal number within short range, or this throws
        // NumberFormatException. The price is narrowed to float, so a reloaded value keeps only
        // about seven significant digits.
        oos.writeShort( Short.parseShort( code ) );
        oos.writeFloat( ( float ) basePrice );
    }

    String getMessageBody() {
        return msgBody;
    }

    String getCode() {
        return code;
    }

    double getBasePrice() {
        return basePrice;
    }
}
