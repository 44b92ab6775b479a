/*
 * Watches the app for long main-thread stalls by running a TestLoop on a single background
 * executor and reacting to what it reports through method references given to its constructor.
 * Each loop pass resets the lifecycle observer. The loop's Running and StopCalled states register
 * and unregister that observer, so a pause seen during a check makes that check count as passed. A
 * suspected stall captures a thread dump and forwards it to the caller, and if the stall clears,
 * the same dump goes to the false-ANR callback. A confirmed failure writes the dump to a private
 * file, which getCashedStackTrace reads back and removes, then restarts or kills the process as
 * configured.
 */
package com.lanlevel.anrchecker;

import android.content.Context;
import android.content.Intent;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The AnrChecker provides a class that can be used to detect when the application blocks for a long time (ANR).
 *
 */


public class AnrChecker {
    private final int _checkInterval;
    private final int _checkTimeout;
    private final int _healthPositiveCheckTimeout;
    public final LogLevel _logLevel;
    private int _maxLinesNumberForStackTraceCache;
    private final boolean _useAutoKilling;
    private final boolean _useAutoRestart;
    /**
     * Stays null when no callback was passed in, so every use below checks for null first.
     */
    private CallbackProxy _possibleAnrDetectedCallback;
    private CallbackProxy _falseAnrDetectedCallback;
    /**
     * Dump taken when a stall is first suspected; it is handed to the false-ANR callback and
     * cleared if the stall resolves, otherwise it stays until the next suspicion overwrites it.
     */
    private String _possibleAnrStackTrace;


    private final TestLoop _testLoop;
    private final ExecutorService _executorService;
    private final CheckerLogger _logger;
    private final CheckerLifecycleObserver _lifecycleObserver;
    /**
     * Relative name inside the app's private files directory, shared by writeStackTrace and
     * readStackTrace.
     */
    private static final String CachedAnrStackTraceFileName = "anr_stacktrace.txt";
    /**
     * Stays null until setContext is called; while null, saving and reading the dump are skipped
     * and a restart falls back to killing the process.
     */
    private Context _context = null;

    public AnrChecker(
            int checkInterval,
            int checkTimeout,
            int healthPositiveCheckTimeout,
            int logLevel,
            boolean useAutoKilling,
            boolean useAutoRestart,
            boolean isLogAllThreads,
            int maxLinesNumberForStackTraceCache,
            ICallback onPossibleAnrDetected,
            ICallback falseAnrDetectedCallback) {
        this._checkInterval = checkInterval;
        _checkTimeout = checkTimeout;
        _healthPositiveCheckTimeout = healthPositiveCheckTimeout;
        _maxLinesNumberForStackTraceCache = maxLinesNumberForStackTraceCache;
        this._useAutoKilling = useAutoKilling;
        this._useAutoRestart = useAutoRestart;
        _logLevel = getLogLevelFromInt(logLevel);
        _logger = new CheckerLogger(_logLevel, isLogAllThreads);
        if (onPossibleAnrDetected != null) {
            _possibleAnrDetectedCallback = new CallbackProxy(onPossibleAnrDetected, CallbackProxy.HandlerMode.SaveThread);
        }
        if(falseAnrDetectedCallback != null) {
            _falseAnrDetectedCallback = new CallbackProxy(falseAnrDetectedCallback, CallbackProxy.HandlerMode.SaveThread);
        }
        // One worker thread, so only one loop can run at a time; start() submits the loop only
        // when it is Stopped.
        _executorService = Executors.newSingleThreadExecutor();
        _lifecycleObserver = new CheckerLifecycleObserver();

        // These references let TestLoop call back into this object. Most of them run on the
        // executor thread, but state changes made by stop() or resume() report on the caller's
        // thread.
        Supplier<Boolean> lifecycleStateGetter = _lifecycleObserver::getWasPause;
        SimpleCallback startTestCallback = this::handleTestStarted;
        Consumer<TestLoopState> testLoopStateCallback = this::handleTestLoopState;
        Consumer<Boolean> testResultCallback = this::handleTestResult;
        SimpleCallback handleAnrSituationDetectedCallback = this::handlePossibleAnrDetected;
        SimpleCallback onFalseAnrCallback = this::handleFalseAnrDetected;
        _testLoop = new TestLoop(
                checkInterval,
                checkTimeout,
                healthPositiveCheckTimeout,
                _logger,
                lifecycleStateGetter,
                startTestCallback,
                testLoopStateCallback,
                testResultCallback,
                handleAnrSituationDetectedCallback,
                onFalseAnrCallback);

        _logger.log(LogLevel.Production, "Created");


    }

    /**
     * This method must be called once in main activity.
     * @param context The context of the main activity.
     */
    public void setContext(Context context) {
        this._context = context;
    }

    /**
     * Start the ANR check process.
     */
    public void start() {

        // A loop that is Running or StopCalled is still inside run(), so it is resumed rather than
        // submitted again; resuming from StopCalled cancels the pending stop.
        if (_testLoop.getState() == TestLoopState.Stopped) {
            _logger.log(LogLevel.Production, "Calling start of test cycle");
            _executorService.execute(_testLoop);
        }
        else {
            _logger.log(LogLevel.Production, "Calling resume of test cycle");
            _testLoop.resume();
        }

    }

    /**
     * Stop the ANR check process.
     */
    public void stop() {
        _logger.log(LogLevel.Production, "Calling stop of test cycle");
        _testLoop.stop();
    }

    /**
     * Generates test anr for check the module working correctly.
     */

    public void generateTestAnr() {
        _logger.log(LogLevel.Debug, "Test ANR generation started");
        _logger.log(LogLevel.Debug, "Generating locked thread");
        // The generator is given the loop and runs on the calling thread; nothing is returned, so
        // any outcome arrives later through the handlers below.
        TestAnrGenerator anrGenerator = new TestAnrGenerator(_testLoop);
        anrGenerator.run();
        _logger.log(LogLevel.Debug, "Test ANR is ready. Waiting for report");
    }

    /**
     * Return the cashed stacktrace if it exists in local storage.
     * @return The cashed stacktrace. If no cashed info exists return an empty string.
     */
    public String getCashedStackTrace() {
        // Reading also deletes the file, so a saved dump is returned only once and later calls
        // give an empty string.
        return readStackTrace();
    }

    /**
     * Change the number of strings of the stacktrace to be logged.
     * Use this method if changing of number of strings is necessary in runtime (different than set in ctor).
     * Doesn't affect the testing loop.
     * @param maxLinesNumberForStackTraceCache The max number of strings of the stacktrace to be logged.
     */
    public void setStackTraceMaxLinesNumber(int maxLinesNumberForStackTraceCache) {
        // Only dumps captured after this call are affected, both the one taken on a suspected
        // stall and the one saved on a confirmed failure.
        this._maxLinesNumberForStackTraceCache = maxLinesNumberForStackTraceCache;

    }

    /**
     * Change the strategy of log a stack trace.
     * Pass false if you need a log just stack trace of UI thread.
     * Pass true if you need all threads log.
     * @param isLogAllThreads The bool value for threads logging.
     */
    public void setLogAllThreads(boolean isLogAllThreads) {
        this._logger.setLogAllThreads(isLogAllThreads);
    }


    /**
     * Only 0 selects Debug; for example 1, 7 or -1 all give Production.
     */
    private LogLevel getLogLevelFromInt(int logLevel){
        switch (logLevel){
            case 0:
                return LogLevel.Debug;
            case 1:
                return LogLevel.Production;
            default:
                return LogLevel.Production;
        }
    }

    /**
     * Runs at the start of every pass, so a pause is judged only within the current check.
     */
    private void handleTestStarted() {
        _lifecycleObserver.reset();
    }

    private void handleTestLoopState(TestLoopState state) {
        switch (state) {
            case Running:
                // Stopped needs no case, because the observer was already unregistered when
                // StopCalled was reported.
                _lifecycleObserver.registerLifecycleObserver();
                break;
            case StopCalled:
                _lifecycleObserver.unregisterLifecycleObserver();
                break;
        }


        _logger.log(LogLevel.Debug, "Test loop in state: " + state);
    }

    /**
     * A false result is final: the loop reports it only after the grace wait failed and the app
     * was not paused.
     */
    private void handleTestResult(boolean isSuccess) {
        if (isSuccess){
            _logger.log(LogLevel.Debug, "Anr check passed");
        }
        else {
            _logger.log(LogLevel.Debug, "Anr check failed in timeout " + _checkTimeout + " ms.");
            handleTestFail();
        }
    }

    private void handlePossibleAnrDetected() {
        // Captured before the loop's grace wait, so it shows the threads while the stall is still
        // under way.
        _possibleAnrStackTrace = _logger.getThreadsState(_maxLinesNumberForStackTraceCache);

        if (_possibleAnrDetectedCallback != null) {

            _possibleAnrDetectedCallback.OnCallback(_possibleAnrStackTrace);
        }
    }

    private void handleFalseAnrDetected() {

        if (_falseAnrDetectedCallback != null) {

            // The caller gets the dump from the earlier suspicion, then it is cleared so it cannot
            // be reported again.
            _falseAnrDetectedCallback.OnCallback(_possibleAnrStackTrace);
        }
        _possibleAnrStackTrace = null;

    }


    private void handleTestFail(){
        //get stack trace
        String stackTrace = _logger.getThreadsState(_maxLinesNumberForStackTraceCache);
        //save info


        _logger.log(LogLevel.Debug, stackTrace);

        // The dump is written before the kill or restart; if the order were reversed, the process
        // would end before the file was saved.
        writeStackTrace(stackTrace);
        killOrRestartApp();

    }
    private void writeStackTrace(String stackTrace) {
        if (stackTrace == null) {
            return;
        }
        if (_context == null) {
            _logger.log(LogLevel.Debug, "Context is null");
            return;
        }
        try {
            // Removes any earlier dump so that only the latest failure is kept.
            _context.deleteFile(CachedAnrStackTraceFileName);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(_context.openFileOutput(CachedAnrStackTraceFileName, Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(stackTrace);
            } finally {
                // Closing in finally flushes the writer and releases the file even when the write
                // throws.
                outputStreamWriter.close();
            }
        }
        catch (IOException e) {

            // Errors are only logged, not thrown, so handleTestFail still goes on to kill or
            // restart.
            _logger.logError("Failed to save stacktrace: " + e);

        }
    }

    /**
     * Joins the file's lines with a newline before each one; a file holding "a" and "b" on two
     * lines gives "\na\nb", and an empty file gives "".
     */
    private String readStackTrace() {

        if (_context == null) {

            _logger.log(LogLevel.Debug, "Context is null");
            return "";
        }

        String resStr = "";
        try {
            InputStream inputStream = _context.openFileInput(CachedAnrStackTraceFileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append("\n").append(receiveString);
                }

                inputStream.close();
                resStr = stringBuilder.toString();
            }
            // Deleting after a successful read is what makes the cached dump readable only once.
            _context.deleteFile(CachedAnrStackTraceFileName);
        }
        catch (FileNotFoundException e) {
            // A missing file is the normal case when no failure was saved, and it returns "".
            _logger.log(LogLevel.Debug, "No previous StackTrace.");
        }
        catch (IOException e) {

            _logger.logError("Can not read stacktrace: " + e);

            // An unreadable file is removed so later reads do not hit the same error.
            _context.deleteFile(CachedAnrStackTraceFileName);
        }

        return resStr;
    }

    private void killOrRestartApp() {
        // Restart takes precedence over killing; with both flags off, the app keeps running and
        // the loop carries on.
        if (_useAutoRestart) {
            restartApp();
        } else if (_useAutoKilling) {
            killApp();
        }
    }

    private void killApp() {

        _logger.log(LogLevel.Debug, "App killing");

        // killProcess on its own pid ends the process; System.exit(0) is there in case execution
        // continues past it.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    private void restartApp() {

        _logger.log(LogLevel.Debug, "App restart");

        triggerRebirth(_context);
    }
    /**
     * Without a context no launch intent can be found, so it falls back to a plain kill.
     */
    private void triggerRebirth(Context context) {
        if(context == null){
            _logger.log(LogLevel.Debug, "Context is null");
            killApp();
            return;
        }
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // makeRestartActivityTask builds an intent that starts the launcher activity as the
            // root of a new, cleared task, which the system launches once this process dies.
            final Intent intent = Intent.makeRestartActivityTask(launchIntent.getComponent());
            intent.setPackage(context.getPackageName());
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        }
        // Runs whether or not a launch intent was found, so the current process always ends here.
        killApp();
    }

    /**
     * Logs a debug line through the imported Logger, then starts the activity; a null intent is
     * skipped without error.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
