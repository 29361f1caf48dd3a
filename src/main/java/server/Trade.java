/*
 * Represents one trade update for an instrument: time, price, cumulative volume, VWAP and a
 * session-close flag. Like a base price, it is built from CSV rows or read from fixed 27-byte
 * binary records in a per-date file. Its numbered TRADE message text is fixed at construction, and
 * the simulator sends it when replay time reaches the trade's time.
 */
package server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

class Trade {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern( "HH:mm:ss.SSSSSSSSS" );

    private final String code;
    private final long exTime; // ex-trade time
    private final double price;
    private final double cumVol; // cumulative volume
    private final double vwap;
    private final boolean isClose; // session close trade

    private final String msgBody;

    private Trade( long exTime, String code, double price, double cumVol, double vwap, boolean isClose ) {
        this.exTime = exTime;
        this.code = code;
        this.price = price;
        this.cumVol = cumVol;
        this.vwap = vwap;
        this.isClose = isClose;
        // For example, code 1234 at 09:30:00.5 with price 56.784, volume 1500, VWAP 56.71234 and
        // no close gives 1234,09:30:00.500000000,56.78,1500,56.7123,0 after the sequence number
        // and T key.
        msgBody = Message.makeMessage( MessageType.TRADE, code + "," + LocalTime.ofNanoOfDay( exTime ).format( TIME_FORMAT ) + "," +
                String.format( "%.2f", price ) + "," +
                String.format( "%.0f", cumVol ) + "," +
                String.format( "%.4f", vwap ) + "," +
                ( isClose ? '1' : '0' ) );
    }

    static String getFilePath( LocalDate date ) {
        String fileNameDate = date.format( MarketDataSimulator.FILE_NAME_DATE_FORMAT );
        return "./" + fileNameDate + "/trade" + fileNameDate + ".md";
    }

    static boolean filterCsv( List<String> record ) {
        String closeCodeStr = record.get( 6 );
        // Keeps rows with four-character codes whose close column is empty or 2. Rows with any
        // other close code are dropped.
        return ( record.get( 2 ).length() == 4 &&
                ( closeCodeStr.isEmpty() || closeCodeStr.equals( "2" ) ) );
    }

    static Trade fromCsv( List<String> record ) {
        // Skips the first 11 characters of the timestamp column. The rest must match HH:mm:ss with
        // exactly nine fraction digits, or parsing throws.
        LocalTime exTime = LocalTime.parse( record.get( 7 ).substring( 11 ), TIME_FORMAT );
        String code = record.get( 2 );
        double price = Double.parseDouble( record.get( 3 ) );
        double cumVol = Double.parseDouble( record.get( 4 ) );
        double cumVal = Double.parseDouble( record.get( 5 ) );
        boolean isClose = record.get( 6 ).equals( "2" );
        // VWAP is cumulative value over cumulative volume. A zero volume gives Infinity or NaN
        // rather than an exception.
        return new Trade( exTime.toNanoOfDay(), code, price, cumVol, cumVal / cumVol, isClose );
    }

    // Format: Long (8): ex-time
    //         Short (2): code
    //         Single (4): price
    //         Double (8): cum volume
    //         Single (4): vwap
    //         Boolean (1): session close
    //         = 27 bytes
    static Trade fromBinary( ObjectInputStream ois ) throws IOException {
        // Fields must be read in the same order toBinary writes them; exTime is in nanoseconds of
        // day.
        long exTime = ois.readLong();
        String code = Short.toString( ois.readShort() );
        float price = ois.readFloat();
        double cumVol = ois.readDouble();
        float vwap = ois.readFloat();
        boolean isClose = ois.readBoolean();
        return new Trade( exTime, code, price, cumVol, vwap, isClose );
    }

    // Format: Long (8): ex-time
    //         Short (2): code
    //         Single (4): price
    //         Double (8): cum volume
    //         Single (4): vwap
    //         Boolean (1): session close
    //         = 27 bytes
    void toBinary( ObjectOutputStream oos ) throws IOException {
        oos.writeLong( exTime );
        // The code must parse as a short. Price and VWAP are narrowed to float while volume stays
        // double, so reloaded prices keep only about seven significant digits.
        oos.writeShort( Short.parseShort( code ) );
        oos.writeFloat( ( float ) price );
        oos.writeDouble( cumVol );
        oos.writeFloat( ( float ) vwap );
        oos.writeBoolean( isClose );
    }

    String getMessageBody() {
        return msgBody;
    }

    String getCode() {
        return code;
    }

    double getPrice() {
        return price;
    }

    double getCumVol() {
        return cumVol;
    }

    double getVwap() {
        return vwap;
    }

    long getExTime() {
        return exTime;
    }

    boolean isClose() {
        return isClose;
    }
}
