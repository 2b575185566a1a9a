/*
 * Runs the tracking session as one static instance whose event state is read and changed from a
 * single HandlerThread. Public entry points and lifecycle hooks wrap their work in SessionTask
 * objects and post them, so tasks run one at a time in posting order. Events collect in a pending
 * JSON array, are persisted through EventStore when the app goes to the background, and are handed
 * in batches to a separate EventDispatcher thread. That thread reports back through
 * onDispatchFinished or requeueStalledEvents. Activity start and stop calls count visible
 * activities to detect foreground and background transitions.
 */
package de.daltalix.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The central class. Contains all the logic, session start/stop, interaction with lifecycle and
 * config, event creation and dispatching.
 * This class acts as a singleton since the API methods are static. The implementation is serialized
 * via a {@link DispatchThread} which processes {@link SessionTask} objects one after the other.
 */
public final class TrackingSession {
    /**
     * Set once by initIOLSession; until then getInstance throws.
     */
    private static TrackingSession instance;
    /**
     * The running sender thread, or null. While it is set, every new dispatch aborts until a
     * finish or requeue task clears it.
     */
    private Thread dispatchThread;
    /**
     * Count of started activities not yet stopped. It is changed on the caller's thread, not on
     * the dispatch thread.
     */
    private int activityCount;
    /**
     * False after endSession. While it is false, events are not queued and dispatches abort.
     */
    private volatile boolean active;
    /**
     * True until the first return to the foreground, which then checks for stalled events and logs
     * ApplicationStart.
     */
    private boolean firstStart;
    private boolean inBackground;
    /**
     * Taken from the debug flag passed to init; run() consults it before printing a stack trace
     * directly.
     */
    private volatile boolean enabled;
    private DispatchThread worker;
    EventStore storage;
    Context context;
    private ClientConfig config;
    private ModuleGroup modules;
    private SessionObserver extensions;
    private String appKey;
    private String sessionId;
    private String userKey;
    /**
     * Events waiting to be sent, oldest first. Tasks read it and replace it on the dispatch
     * thread.
     */
    private JSONArray pendingEvents;

    /**
     * Posted on the way to the background ahead of the module and extension stop tasks, so the
     * extensions reset before they stop.
     */
    private void clearExtensionCache() {
        post(new SessionTask() {
            @Override
            void execute() {
                extensions.onReset(context);
            }
        });
    }
    /**
     * Runs on the dispatch thread, so events handled by later tasks are checked against the new
     * config.
     */
    private void reloadConfig() {
        post(new SessionTask() {
            @Override
            public void execute() {
                config = ConfigLoader.loadConfig(context);
                Logger.verbose("Using config: " + config.toString());
            }
        });
    }
    /**
     * Starts the session: the dispatch thread, the event store and the config. Called once with
     * the app's key (its offer identifier) before any other method; later calls do nothing.
     */
    public static synchronized void initIOLSession(Context context, String appKey, boolean debug) {
        if (instance != null) {
            return;
        }
        TrackingSession session = new TrackingSession();
        // Only the application context is kept, so the session holds no activity.
        session.context = context.getApplicationContext();
        session.appKey = appKey;
        session.enabled = debug;
        session.active = true;
        session.firstStart = true;
        // Starting in the background makes the first onActivityStarted run the full foreground
        // block.
        session.inBackground = true;
        session.pendingEvents = new JSONArray();
        session.modules = new ModuleGroup();
        // A config is set here, before any task runs, so the first tasks already have one to read.
        session.config = ClientConfig.load(session.context);
        instance = session;
        session.worker = new DispatchThread();
        session.worker.start();
        SessionInitTask init = new SessionInitTask();
        init.session = session;
        // Tasks run in posting order, so tasks posted after this one find storage already set.
        session.post(init);
    }

    /**
     * Throws a RuntimeException when called before initIOLSession.
     */
    static TrackingSession getInstance() {
        if (instance == null) {
            throw new RuntimeException("IOLSession must be initialized with IOLSession.initIOLSession() before any method can be used on IOLSession!");
        }
        return instance;
    }
    public static void trackEvent(AnalyticsEvent event, String category, String comment) {
        // Category and comment pass through sanitizeAndLog before EventTracker receives them.
        EventTracker.logEvent(event, StringSanitizer.sanitizeAndLog(category, "category"), StringSanitizer.sanitizeAndLog(comment, "comment"));
    }
    /**
     * The abstract base class for all tasks to be executed on the DispatchThread.
     * The abstract method {@link #execute()} should be overriden to carry out the actual
     * work to be performed.
     */
    abstract static class SessionTask implements Runnable {
        /**
         * The private constructor limits subclasses to classes declared inside TrackingSession.
         */
        private SessionTask() {
        }

        /**
         * Logs any Exception thrown by {@link #execute()} together with its stack trace.
         */
        @Override
        public void run() {
            try {
                // Catching here keeps one failing task from ending the handler thread, so later
                // tasks still run.
                execute();
            } catch (Exception e) {
                Logger.error("An unexpected Exception has been thrown. Please report the following stacktrace to DaltaLix.\n");
                Logger.error("DaltaLix library version 1.1.5.1(22)\n");
                try {
                    StringWriter errors = new StringWriter();
                    PrintWriter writer = new PrintWriter(errors);
                    e.printStackTrace(writer);
                    writer.close();
                    Logger.error(errors.toString());
                } catch (Exception ex) {
                    // If building the trace text itself fails, the original trace is printed to
                    // standard error, and only in debug mode.
                    if (isEnabled()) {
                        e.printStackTrace();
                    }
                }
            }
        }

        abstract void execute();
    }

    /**
     * Task that creates the event store of the session and checks that the default config file
     * is present.
     */
    static class SessionInitTask extends SessionTask {
        TrackingSession session;

        protected SessionInitTask() {
        }

        @Override
        public void execute() {
            // The store is created on the dispatch thread rather than in initIOLSession.
            session.storage = new EventStore(session.context);

            if (!ClientConfig.hasDefaultConfig(session.context)) {
                // Thrown after storage is set. run() catches and logs it, so the session keeps
                // running.
                throw new RuntimeException("The DaltaLix default config file could not be found! Please make sure you included the DaltaLix Library correctly (see Integration Guide)!");
            }
        }
    }

    /**
     * Every task passes through the one HandlerThread, which fixes the order in which tasks run.
     */
    private synchronized void post(SessionTask task) {
        worker.post(task);
    }
    /**
     * Posts a task that filters the pending events by age and hands them over to a new
     * {@link EventDispatcher} thread.
     *
     * @see EventStore
     */
    private void dispatchEvents(final boolean forced) {
        post(new SessionTask() {
            @Override
            public void execute() {
                // The checks run in this order: terminated session, a dispatch already running, an
                // empty queue, then the batch size rules, which are skipped when forced.
                if (!active) {
                    Logger.debug("Sending events aborted. Reason: IOLSession has been terminated!");
                    return;
                }
                if (dispatchThread != null) {
                    Logger.debug("Sending events aborted! Reason: still running another dispatch process!");
                    return;
                }
                if (pendingEvents.length() == 0) {
                    Logger.debug("Sending events aborted! Reason: no events to send!");
                    return;
                }
                if (!forced) {
                    // With maxBulkEvents 10: 9 events wait; 12 events offline wait; 20 events
                    // offline pass this check because 20 is a multiple of 10, and then stop at the
                    // network check below.
                    if (pendingEvents.length() < config.getMaxBulkEvents()) {
                        Logger.debug(String.format(Locale.getDefault(), "Sending events aborted! Reason: number of collected events(%d) is less than maxBulkEvents(%d)", pendingEvents.length(), config.getMaxBulkEvents()));
                        return;
                    } else if (pendingEvents.length() > config.getMaxBulkEvents() && !NetworkUtils.isNetworkConnected() && (pendingEvents.length() % config.getMaxBulkEvents() != 0)) {
                        Logger.debug("Sending events aborted. Reason: no internet connection!");
                        return;
                    }
                }
                IolStats stats = IolStats.loadStats(context);
                long before = pendingEvents.length();
                // Events older than cacheTtl seconds are dropped before sending, and the dropped
                // count is added to the stats.
                pendingEvents = EventFilter.filterByAge(pendingEvents, config.getCacheTtl());
                long after = pendingEvents.length();
                long delta = before - after;
                if (delta > 0) {
                    stats.addDroppedEvents(delta);
                }
                if (pendingEvents.length() == 0) {
                    Logger.info("Sending events aborted! Reason: no events to send!");
                    return;
                }
                if (!NetworkUtils.isNetworkConnected()) {
                    Logger.debug("Sending events aborted. Reason: no internet connection!");
                    return;
                }
                // The batch moves from the events archive to the sending archive before the
                // thread starts, so restoreEvents can't queue it a second time. If the process
                // dies mid-send, checkStalledEvents finds the archive on the next first start and
                // re-queues it.
                JSONArray pending = pendingEvents;
                pendingEvents = new JSONArray();
                storage.archiveForSending(pending);
                storage.clearEvents();
                // dispatchThread stays set until onDispatchFinished or requeueStalledEvents clears
                // it; until then every dispatch aborts at the check above.
                dispatchThread = new Thread(new EventDispatcher(context, pending));
                dispatchThread.start();
            }
        });
    }

    public static boolean isEnabled() {
        // Returns the debug flag passed to init.
        return getInstance().enabled;
    }

    public static String getSessionId() {
        return getInstance().sessionId;
    }

    public static String getUserKey() {
        return getInstance().readUserKey();
    }

    public static void onActivityStarted() {
        getInstance().handleActivityStart();
    }

    public static void onActivityStopped() {
        getInstance().handleActivityStop();
    }

    public static void startSession() {
        getInstance().handleSessionStart();
    }

    public static void endSession() {
        getInstance().handleSessionEnd();
    }

    public static void flushEvents() {
        // A forced dispatch skips the batch size rules, but it still filters by age and needs a
        // connection.
        getInstance().dispatchEvents(true);
    }
    /**
     * Synchronized only for this read. Nothing ever writes userKey.
     */
    private synchronized String readUserKey() {
        return userKey;
    }

    /**
     * inBackground is true here only after a stop brought the count to 0, or when it starts out
     * true. It then marks a return from the background, and the block below runs once per return.
     */
    private void handleActivityStart() {
        activityCount++;
        if (inBackground) {
            restoreEvents();
            dispatchArchivedEvents();
            Logger.debug("Checking config onActivityStart");
            reloadConfig();
            if (firstStart) {
                firstStart = false;
                // Posted after restoreEvents, so the stalled batch is placed in front of the
                // restored events.
                checkStalledEvents();
                EventTracker.logEvent(Device.ApplicationStart);
            }
            EventTracker.logEvent(Device.ApplicationEnterForeground);
            startModules();
            startExtensions();
        }
        // Set after the block, so a second start while already in the foreground skips it.
        inBackground = false;
    }

    private void handleActivityStop() {
        activityCount--;
        // Only the stop that brings the count to 0 enters the background. An extra stop makes the
        // count negative, and inBackground stays false.
        inBackground = activityCount == 0;
        if (inBackground) {
            clearExtensionCache();
            stopModules();
            stopExtensions();
            EventTracker.logEvent(Device.ApplicationEnterBackground);
            // The dispatch task is posted after the ApplicationEnterBackground event and before
            // archiveEvents. The batch being sent therefore includes that event, and the archive
            // then stores only what the dispatch left behind.
            dispatchEvents(true);
            archiveEvents();
        }
    }

    private void handleSessionStart() {
        post(new SessionTask() {
            @Override
            public void execute() {
                // This only reactivates the session; events cleared by endSession are not
                // restored.
                if (!active) {
                    Logger.info("IOLSession has been restarted.");
                    active = true;
                }
            }
        });
        Logger.debug("Checking config onStartSession");
        reloadConfig();
        dispatchEvents(true);
    }

    private void handleSessionEnd() {
        post(new SessionTask() {
            @Override
            public void execute() {
                if (active){
                    Logger.info("IOLSession has been terminated and " + pendingEvents.length() + " Events have been deleted!");
                }
                // Discards the waiting events both in memory and on disk. A batch already moved to
                // the sending archive is left alone.
                active = false;
                storage.clearEvents();
                pendingEvents = new JSONArray();
            }
        });
    }

    private void checkStalledEvents() {
        post(new SessionTask() {
            @Override
            public void execute() {
                Logger.verbose("Checking for stalled events.");
                if (storage.hasSendingEvents()) {
                    JSONArray events = storage.loadSendingEvents();
                    DebugLog.logInfo("Cached: " + pendingEvents.length() + " events.");
                    Logger.verbose("Reenqueued " + events.length() + " stalled events.");
                    // Stalled events go in front of the events in memory, which keeps the list
                    // oldest first.
                    pendingEvents = JsonArrays.concat(events, pendingEvents);
                    DebugLog.logInfo("Merged: " + pendingEvents.length() + " events.");
                    // Once deleted, these events exist only in memory until archiveEvents or a
                    // dispatch writes them again.
                    storage.clearSendingEvents();
                } else {
                    Logger.verbose("No stalled events found.");
                }
            }
        });
    }

    private void archiveEvents() {
        post(new SessionTask() {
            @Override
            public void execute() {
                DebugLog.logTrace("Archiving events: " + pendingEvents.length() + "\n" + pendingEvents.toString());
                // Overwrites the events archive with the whole in-memory list.
                storage.saveEvents(pendingEvents);
            }
        });
    }

    private void dispatchArchivedEvents() {
        post(new SessionTask() {
            @Override
            public void execute() {
                // Checks only whether the archive holds anything; the events themselves reach
                // memory through restoreEvents, which is posted earlier.
                JSONArray events = storage.loadEvents();
                if (events != null && events.length() > 0) {
                    // flushEvents posts a new task from inside this one, so the dispatch runs
                    // after every task already queued, including those posted by the rest of
                    // handleActivityStart.
                    flushEvents();
                }
            }
        });
    }

    private void restoreEvents() {
        post(new SessionTask() {
            @Override
            public void execute() {
                if (pendingEvents != null && pendingEvents.length() > 0) {
                    Logger.verbose(pendingEvents.length() + " cached events still in memory");
                } else {
                    // Memory wins over disk. The archive is read only when nothing is left in
                    // memory, and it holds no event a sender has taken. readArchive returns an
                    // empty array, never null.
                    pendingEvents = storage.loadEvents();
                    Logger.verbose("Unarchived " + pendingEvents.length() + " cached events");
                }
            }
        });
    }

    private void startModules() {
        post(new SessionTask() {
            @Override
            public void execute() {
                modules.onStart(context);
            }
        });
    }

    private void stopModules() {
        post(new SessionTask() {
            @Override
            public void execute() {
                modules.onStop(context);
            }
        });
    }

    private void startExtensions() {
        post(new SessionTask() {
            @Override
            public void execute() {
                extensions.onStart(context);
            }
        });
    }

    private void stopExtensions() {
        post(new SessionTask() {
            @Override
            public void execute() {
                extensions.onStop(context);
            }
        });
    }
    void applyConfigCode(final ConfigCode code) {
        post(new SessionTask() {
            @Override
            void execute() {
                DebugLog.logInfo("IOLSession starts processing code: " + code);
                // Reset the config expiry date every time a code is processed
                Date expiryDate = ConfigLoader.ExpiryStore.resetExpiry(context);
                Logger.debug(code + ": Resetting config expiration date to " + expiryDate);
                // Then delete or reset config files as required
                if (code == ConfigCode.C3) {
                    Logger.debug(code + ": Deleted current cached config: " + config.getVersion());
                    DebugLog.logInfo(code+ ": Deleted config json\n" + config.toString());
                    ClientConfig.clearCache(context);
                    config = ConfigLoader.loadConfig(context);
                    Logger.debug(code + ": Using config: " + config.getVersion());
                    DebugLog.logInfo(code + ": Config json\n" + config.toString());
                } else if (code == ConfigCode.C2) {
                    Logger.debug(code + ": Deleted current cached config: " + config.getVersion());
                    DebugLog.logInfo(code+ ": Deleted config json\n" + config.toString());
                    ClientConfig.clearCache(context);
                    config = ClientConfig.load(context);
                    Logger.debug(code + ": Using default config: " + config.getVersion());
                    DebugLog.logInfo(code + ": Default config json\n" + config.toString());
                }
            }
        });
    }
    void logEvent(final Event event) {
        post(new SessionTask() {
            @Override
            public void execute() {
                if (!active) {
                    Logger.info(String.format("%s.%s not logged because IOLSession has been terminated.", event.getSource().getCategory(), event.getSource().getName()));
                } else if (!config.isEventActive(event.getSource())) {
                    Logger.logEventDisabled(event);
                } else {
                    pendingEvents.put(event.getJson());
                    Logger.logEventFired(event);
                }
            }
        });
        // Posted after the logging task, so the size check already counts the new event.
        dispatchEvents(false);
    }

    Context getContext() {
        return context;
    }

    String getAppKey() {
        return appKey;
    }

    void onDispatchFinished() {
        post(new SessionTask() {
            @Override
            public void execute() {
                // After a finished send, the sending archive is deleted and dispatchThread is
                // cleared, so the next dispatch can start.
                storage.clearSendingEvents();
                dispatchThread = null;

            }
        });
    }

    void requeueStalledEvents() {
        post(new SessionTask() {
            @Override
            public void execute() {
                if (storage.hasSendingEvents()) {
                    JSONArray archivedEvents = storage.loadSendingEvents();
                    DebugLog.logInfo("Cached: " + pendingEvents.length() + " events.");
                    DebugLog.logInfo("Reenqueued: " + archivedEvents.length() + " events.");
                    // Unlike checkStalledEvents, this writes the merged list to the events archive
                    // immediately, so the batch is on disk again before the sending archive is
                    // deleted.
                    pendingEvents = JsonArrays.concat(archivedEvents, pendingEvents);
                    storage.saveEvents(pendingEvents);
                    DebugLog.logInfo("Merged: " + pendingEvents.length() + " events.");
                    DebugLog.logInfo("Events: " + pendingEvents.toString());
                    storage.clearSendingEvents();
                }
                // Cleared even when no sending archive was found, so later dispatches are not
                // blocked.
                dispatchThread = null;
            }
        });
    }
    /**
     * Wrapper class for the messaging thread. The IOLSession messaging thread is implemented as a
     * Looper thread with its own Handler to which the tasks are posted. This way concurrent
     * execution of task is prevented and the tasks are simply queued by the Handler on the thread's
     * associated MessageQueue.
     *
     * @see SessionTask
     * @see Handler
     */
    private static final class DispatchThread extends HandlerThread {
        /**
         * Set in start from this thread's looper, so post works only after start.
         */
        private Handler handler;

        protected DispatchThread() {
            super("TrackingSession");
        }

        synchronized void post(SessionTask task) {
            handler.post(task);
        }

        @Override
        public void start() {
            try {
                super.start();
                // getLooper waits until the thread has prepared its looper, so the handler is
                // bound to this thread.
                handler = new Handler(getLooper());
            } catch (IllegalThreadStateException ex) {
                Logger.error("Please report the following stacktrace to DaltaLix.\n");
                Logger.error(toString() + " TrackingThread has already been started. This is not intended use and should not happen.\n");
                Logger.error("DaltaLix library version 1.1.5.1(22)\n");
            }
        }

        @Override
        public String toString() {
            // Appends the thread state, for example RUNNABLE, to the text used in log messages.
            return super.toString() + "_STATE[" + getState() + "]";
        }
    }
}
