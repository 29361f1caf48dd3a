/*
 * Checks the converter's record filters and trade message format by calling the BasePrice and
 * Trade CSV helpers directly on hand-built records instead of files.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class MarketDataConverterTest {

    @Test
    void keepsBasePricesOfTheDayWithFourCharacterCodes() {
        LocalDate date = LocalDate.of( 1999, 1, 4 );
        assertTrue( BasePrice.filterCsv( List.of( "1", "1234", "Alpha", "HKD", "1999-01-04", "12.5" ), date ) );
        assertFalse( BasePrice.filterCsv( List.of( "1", "1234", "Alpha", "HKD", "1999-01-05", "12.5" ), date ) );
        assertFalse( BasePrice.filterCsv( List.of( "1", "12345", "Alpha", "HKD", "1999-01-04", "12.5" ), date ) );
    }

    @Test
    void keepsTradesWithNoCloseCodeOrTheSessionClose() {
        assertTrue( Trade.filterCsv( trade( "" ) ) );
        assertTrue( Trade.filterCsv( trade( "2" ) ) );
        assertFalse( Trade.filterCsv( trade( "1" ) ) );
        // Splitting with limit 3 drops the sequence number and type but keeps the colons inside
        // the time; 12.5000 is cum_value over cum_volume, 1250 / 100, and close code 2 becomes the
        // final flag 1.
        assertEquals( "1234,09:00:00.250000000,12.50,100,12.5000,1", Trade.fromCsv( trade( "2" ) ).getMessageBody().split( ":", 3 )[ 2 ] );
    }

    private static List<String> trade( String closeCode ) {
        return List.of( "1", "M", "1234", "12.5", "100", "1250", closeCode, "1999-01-04 09:00:00.250000000" );
    }
}
