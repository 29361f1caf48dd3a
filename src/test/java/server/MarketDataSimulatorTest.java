/*
 * Runs the whole path end to end: CSV exports are written to a temporary folder,
 * MarketDataConverter turns them into the replay files for DATE, and MarketDataSimulator replays
 * them to standard output, which the test captures and compares. The other tests cover a start
 * with no files and the argument checks.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class MarketDataSimulatorTest {

    private static final LocalDate DATE = LocalDate.of( 1999, 1, 4 );

    @TempDir
    Path csvDir;

    @AfterEach
    void deleteReplayFiles() throws IOException {
        // The replay file paths depend only on DATE, not on csvDir, so each test removes them to
        // keep the missing-file test independent of the end-to-end one.
        Files.deleteIfExists( Paths.get( BasePrice.getFilePath( DATE ) ) );
        Files.deleteIfExists( Paths.get( Trade.getFilePath( DATE ) ) );
        // The folder goes last because Files.deleteIfExists refuses a folder that still holds
        // files.
        Files.deleteIfExists( Paths.get( Trade.getFilePath( DATE ) ).getParent() );
    }

    @Test
    @Timeout( 10 )
    void replaysConvertedDayBasePricesFirstThenTradesInFileOrder() throws Exception {
        // The second row is dated three days earlier, so the date filter drops it and only code
        // 1234 gets a base price.
        Path baseCsv = Files.write( csvDir.resolve( "base.csv" ), List.of(
                "id,code,name,currency,date,base_price",
                "1,1234,Alpha,HKD,1999-01-04,12.5",
                "2,5678,Beta,HKD,1999-01-01,3.25" ) );
        // The middle trade has close code 1 and is filtered out, so only two trades reach the
        // replay.
        Path tradeCsv = Files.write( csvDir.resolve( "trade.csv" ), List.of(
                "id,market,code,price,cum_volume,cum_value,close_code,time",
                "1,M,1234,12.5,100,1250,,1999-01-04 09:00:00.250000000",
                "2,M,1234,12.6,300,3770,1,1999-01-04 09:00:00.500000000",
                "3,M,1234,12.75,400,5045,2,1999-01-04 12:00:00.500000000" ) );
        MarketDataConverter.main( new String[] { DATE.toString(), baseCsv.toString(), tradeCsv.toString() } );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut( new PrintStream( out, true ) );
        try {
            // At speed 1 the trade after 12:00 ends within the timeout only if the replay clock
            // jumps to the PM session instead of waiting out the lunch gap.
            MarketDataSimulator.main( new String[] { DATE.toString(), "1", "1" } );
        }
        finally {
            System.setOut( stdout );
        }
        List<String> messages = out.toString().lines().toList();
        // The first sequence number is read from the output rather than fixed, and the rest must
        // count up by one from it.
        int seq = Integer.parseInt( messages.get( 0 ).split( ":" )[ 0 ] );
        // Averages are cum_value over cum_volume: 1250 / 100 = 12.5000 and 5045 / 400 = 12.6125;
        // an empty close code prints 0 and close code 2 prints 1.
        assertEquals( List.of(
                seq + ":B:1234,12.50",
                ( seq + 1 ) + ":T:1234,09:00:00.250000000,12.50,100,12.5000,0",
                ( seq + 2 ) + ":T:1234,12:00:00.500000000,12.75,400,12.6125,1" ), messages );
    }

    @Test
    void missingFilesReachTheErrorHandlerAndSendNothing() throws InterruptedException {
        List<String> messages = new CopyOnWriteArrayList<>();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        MarketDataSimulator simulator = new MarketDataSimulator( DATE, 1, 1, messages::add, errors::add );
        simulator.start();
        assertTrue( messages.isEmpty() );
        assertEquals( 1, errors.size() );
        assertInstanceOf( FileNotFoundException.class, errors.get( 0 ) );
        // A simulator cannot be started twice, even after a run that failed.
        assertThrows( IllegalStateException.class, simulator::start );
    }

    @Test
    void refusesSpeedFactorOrThreadCountBelowOne() {
        assertThrows( IllegalArgumentException.class, () -> new MarketDataSimulator( DATE, 0, 1, null, null ) );
        assertThrows( IllegalArgumentException.class, () -> new MarketDataSimulator( DATE, 1, 0, null, null ) );
    }
}
