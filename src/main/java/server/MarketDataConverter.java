package server;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Turns one day's base price and trade CSV exports into the binary files that
 * MarketDataSimulator replays.
 */
public class MarketDataConverter {

    private interface RecordWriter {
        void write( List<String> record, ObjectOutputStream oos ) throws IOException;
    }

    /**
     * Arguments: DATE (yyyy-MM-dd) BASE_CSV TRADE_CSV.
     */
    public static void main( String[] args ) throws IOException {
        LocalDate date = LocalDate.parse( args[ 0 ] );
        // FileOutputStream does not create missing directories, so the per-date directory must
        // exist before either binary file is opened.
        Files.createDirectories( Paths.get( BasePrice.getFilePath( date ) ).getParent() );
        convert( args[ 1 ], BasePrice.getFilePath( date ), record -> BasePrice.filterCsv( record, date ),
                ( record, oos ) -> BasePrice.fromCsv( record ).toBinary( oos ) );
        convert( args[ 2 ], Trade.getFilePath( date ), Trade::filterCsv,
                ( record, oos ) -> Trade.fromCsv( record ).toBinary( oos ) );
    }

    /**
     * Writes the kept records in file order; the first line of the CSV file is a header row.
     */
    private static void convert( String csvPath, String binaryPath, Predicate<List<String>> filter, RecordWriter writer ) throws IOException {
        // CSVFormat.DEFAULT does not treat the first line as a header, so it comes back as an
        // ordinary record and is skipped below.
        try ( CSVParser csv = CSVFormat.DEFAULT.parse( Files.newBufferedReader( Paths.get( csvPath ) ) );
              ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( binaryPath ) ) ) {
            for ( CSVRecord csvRecord : csv ) {
                List<String> record = csvRecord.toList();
                // Record numbers start at 1, so this drops only the header row. The filter sees
                // data rows only.
                if ( csvRecord.getRecordNumber() > 1 && filter.test( record ) ) {
                    writer.write( record, oos );
                }
            }
        }
    }
}
