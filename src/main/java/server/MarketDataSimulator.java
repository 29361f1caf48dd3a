/*
 * Replays one day's recorded market data at a chosen speed. load reads base prices and then trades
 * from per-date binary files; all base prices are sent first, and each trade is released when a
 * scaled clock reaches its time. Replay time is elapsed wall time multiplied by the speed factor,
 * and it restarts at each session's opening time. A fixed thread pool delivers the messages to the
 * listener, while one scheduler thread logs the replay time and last delay every two seconds.
 * start may be called once and blocks until the run ends.
 */
package server;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class MarketDataSimulator {

    public static final DateTimeFormatter FILE_NAME_DATE_FORMAT = DateTimeFormatter.ofPattern( "yyyyMMdd" );
    private static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern( "HH:mm:ss" );

    /**
     * Nanoseconds per millisecond, used to turn currentDelayNs into milliseconds when logging.
     */
    private static final long ONE_MS = 1_000_000L;
    private static final long ONE_SEC = ONE_MS * 1_000;
    /**
     * This is the sleep between clock checks while waiting for the next trade. A trade is released
     * roughly a millisecond of wall time late at most, which is speedFactor milliseconds of replay
     * time.
     */
    private static final long SIM_TIME_TICK_MS = 1;

    private final LocalDate replayDate;
    private final int speedFactor;

    private final Consumer<String> listener;
    private final Consumer<Throwable> errorHandler;
    private final ScheduledExecutorService scheduledExecutorService;
    private final ExecutorService executorService;

    private Thread thread;

    private List<BasePrice> basePrices;
    private List<Trade> trades;

    private MarketSession currentSession;
    /**
     * Replay time of day in nanoseconds. It is advanced by updateSimulatorTime on the simulator
     * thread and read by the sending and logging threads.
     */
    private long currentReplayTimeNs;
    /**
     * Replay time minus the trade's own time, taken when a pool thread has finished sending that
     * trade. It stays zero until the first trade goes out.
     */
    private long currentDelayNs;

    /**
     * The nanoTime at which the current session's replay began. Zero means not yet anchored, so
     * the next clock update anchors it to now.
     */
    private long sessionStartWallTimeNs;
    private long sessionStartTimeNs;

    public MarketDataSimulator( LocalDate replayDate, int speedFactor, int nbThreads, Consumer<String> listener, Consumer<Throwable> errorHandler ) {
        if ( speedFactor < 1 ) {
            throw new IllegalArgumentException( "Speed factor must be >= 1" );
        }
        if ( nbThreads < 1 ) {
            throw new IllegalArgumentException( "Nb threads must be >= 1" );
        }
        this.replayDate = replayDate;
        this.speedFactor = speedFactor;
        this.listener = listener;
        this.errorHandler = errorHandler;
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        this.executorService = Executors.newFixedThreadPool( nbThreads );
        // The estimate assumes five hours of replayed trading and uses integer division; at speed
        // 10 it logs 1800 sec.
        Logger.getAnonymousLogger()
                .info( "Market data simulator initialized for date " + replayDate + " at "
                        + speedFactor + "x speed, with " + nbThreads + " threads." +
                        " Estimated replay duration: " + 5 * 3600 / speedFactor + " sec" );
    }

    /**
     * Arguments: DATE (yyyy-MM-dd) SPEED_FACTOR NB_THREADS. Prints each message on a line of its
     * own to standard output.
     */
    public static void main( String[] args ) throws InterruptedException {
        // Missing arguments throw ArrayIndexOutOfBoundsException, and a bad date or number throws
        // a parse exception before anything starts.
        new MarketDataSimulator( LocalDate.parse( args[ 0 ] ), Integer.parseInt( args[ 1 ] ), Integer.parseInt( args[ 2 ] ),
                System.out::println, Throwable::printStackTrace ).start();
    }

    public void start() throws InterruptedException {
        // A second call throws even after the first run has ended, because thread is never
        // cleared.
        if ( thread != null ) {
            throw new IllegalStateException( "Simulator already started" );
        }
        // The replay runs on its own named thread, but join makes start return only after loading,
        // sending and the pool shutdown have finished.
        thread = new Thread( this::run, "Market simulator" );
        thread.start();
        thread.join();
    }

    private void run() {

        try {
            load();
            Logger.getAnonymousLogger()
                    .info( "Market data simulator: started" );
            sendBasePrices();
            simulateTrades();
        }
        catch ( Throwable e ) {
            // Any failure in loading or replay, including unchecked errors, goes to the error
            // handler instead of escaping the thread.
            errorHandler.accept( e );
        }
        finally {
            try {
                // Shutdown lets queued messages finish. Waiting up to 60 seconds gives tasks still
                // in the pool time to reach the listener before the end is logged.
                executorService.shutdown();
                executorService.awaitTermination( 60, TimeUnit.SECONDS );
            }
            catch ( InterruptedException e ) {
                errorHandler.accept( e );
            }
            Logger.getAnonymousLogger()
                    .info( "Market data simulator: simulation terminated" );
        }
    }

    void sendBasePrices() {
        for ( BasePrice basePrice : basePrices ) {
            sendBasePrice( basePrice );
        }
    }

    void simulateTrades() throws InterruptedException {
        try {
            // Logs from the scheduler thread every two seconds, starting two seconds in.
            scheduledExecutorService.scheduleAtFixedRate( this::logReplayTime, 2, 2, TimeUnit.SECONDS );
            // The AM session anchors the clock now, so replay starts at 09:00 whatever the first
            // trade's time.
            onSessionStart( MarketSession.AM );
            for ( Trade trade : trades ) {
                // This is checked only while in AM, so the switch happens once, at the first trade
                // stamped after noon. The clock then jumps to 12:30, so trades between noon and
                // 12:30 go out at once.
                if ( currentSession == MarketSession.AM && MarketSession.isPm( trade.getExTime() ) ) {
                    onSessionStart( MarketSession.PM );
                }
                // Trades are expected in time order. The wait only moves forward, so a trade
                // stamped before the current replay time is sent without delay.
                waitUntilTime( trade.getExTime() );
                sendTrade( trade );
            }
        }
        finally {
            scheduledExecutorService.shutdown();
            // One last log after the loop reports the final replay time and delay, since the
            // scheduled logging has just been stopped.
            logReplayTime();
        }
    }

    void onSessionStart( MarketSession session ) {
        currentSession = session;
        sessionStartTimeNs = session.getStartTime();
        // Clearing the anchor makes updateSimulatorTime restart the wall clock at this moment, so
        // replay time resumes from the session's start time.
        sessionStartWallTimeNs = 0;
        updateSimulatorTime();
        Logger.getAnonymousLogger()
                .info( "Market data simulator: " + session + " session started (" + LocalTime.ofNanoOfDay( currentReplayTimeNs ) + ")" );
    }

    private void sendBasePrice( BasePrice basePrice ) {
        // The message text was built at load time, so the pool only hands it to the listener.
        executorService.execute( () -> sendMessage( basePrice.getMessageBody() ) );
    }

    private void sendTrade( Trade trade ) {
        executorService.execute( () -> {
            sendMessage( trade.getMessageBody() );
            // The delay is computed after the listener returns, so it includes the listener's own
            // time. currentReplayTimeNs may also have advanced since the trade was released.
            currentDelayNs = currentReplayTimeNs - trade.getExTime();
        } );
    }

    private void sendMessage( String msgBody ) {
        listener.accept( msgBody );
    }

    private void updateSimulatorTime() {
        long nowNs = System.nanoTime();
        if ( sessionStartWallTimeNs == 0 ) {
            sessionStartWallTimeNs = nowNs;
        }
        // For example, at speed 60, two seconds of wall time after the AM anchor gives 09:00 plus
        // 120 seconds, which is 09:02:00.
        currentReplayTimeNs = sessionStartTimeNs + speedFactor * ( nowNs - sessionStartWallTimeNs );
    }

    void waitUntilTime( long untilTimeNs ) throws InterruptedException {
        // When the target is already reached, this returns without reading the clock, so trades
        // sharing one time are sent back to back.
        if ( currentReplayTimeNs < untilTimeNs ) {
            updateSimulatorTime();
            // Polls in 1 ms sleeps until replay time reaches the target. An interrupt ends the
            // wait with InterruptedException.
            while ( currentReplayTimeNs < untilTimeNs ) {
                Thread.sleep( SIM_TIME_TICK_MS );
                updateSimulatorTime();
            }
        }
    }

    private void logReplayTime() {
        Logger.getAnonymousLogger()
                .info( "Market data simulator: replay time = " + LocalTime.ofNanoOfDay( currentReplayTimeNs ).format( LOG_TIME_FORMAT ) + " (message processing delay = " + currentDelayNs / ONE_MS + " ms)" );
    }

    void load() throws IOException {
        Logger.getAnonymousLogger()
                .info( "Market data simulator: loading ..." );
        // Base prices must load first. Messages are numbered when built, so this order gives base
        // prices the lowest sequence numbers, matching their being sent first.
        loadBaseprices();
        loadTrades();
        Logger.getAnonymousLogger()
                .info( "Market data simulator: loaded." );
    }

    private void loadBaseprices() throws IOException {
        basePrices = new ArrayList<>( 1000 );
        // ObjectInputStream reads a stream header on open, so the file must have been written
        // through ObjectOutputStream. A missing file throws here.
        try ( ObjectInputStream ois = new ObjectInputStream( new FileInputStream( BasePrice.getFilePath( replayDate ) ) ) ) {
            boolean eof = false;
            while ( !eof ) {
                try {
                    // Reading stops at the first EOFException. A record cut off partway also ends
                    // the loop there and is dropped.
                    basePrices.add( BasePrice.fromBinary( ois ) );
                }
                catch ( EOFException e ) {
                    eof = true;
                }
            }
        }
    }

    private void loadTrades() throws IOException {
        // This is the same read-until-EOF loop as for base prices, with 27-byte trade records.
        trades = new ArrayList<>( 100_000 );
        try ( ObjectInputStream ois = new ObjectInputStream( new FileInputStream( Trade.getFilePath( replayDate ) ) ) ) {
            boolean eof = false;
            while ( !eof ) {
                try {
                    trades.add( Trade.fromBinary( ois ) );
                }
                catch ( EOFException e ) {
                    eof = true;
                }
            }
        }
    }
}
