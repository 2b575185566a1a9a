/*
 * Gates app analytics behind a persisted consent state and forwards events to two sinks, a
 * TrackingSession survey session and Firebase Analytics. The state field mirrors the value stored
 * in AccountDatabase: 0 after deactivate, 1 after activate, and 2 as the initial value, which init
 * and activateIfNeeded turn into 1. init loads the state, switches Firebase collection on or off
 * and tries to start the survey session. The static helpers look up the application's shared
 * instance and route into logEvent, which drops everything while the state is 0, and onResume and
 * onPause start and stop the survey session.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.daltalix.core.AnalyticsEvent;
import de.daltalix.core.TrackingSession;

public class AnalyticsWrapper {
    /**
     * Starts at 2, the same value as an undecided stored state; init replaces it with the stored
     * value.
     */
    private int state = 2;
    private boolean surveyModuleActive = false;
    /**
     * Set only by initSurvey once the survey session exists; every survey-session call checks it
     * first.
     */
    private boolean trackingEnabled = false;
    /**
     * Tracks whether Firebase collection was switched on by init or enableCollection; logEvent
     * sends to Firebase only while it is true.
     */
    private boolean collectionEnabled = false;


    private FirebaseAnalytics firebase = null;


    public AnalyticsWrapper(ComdroidApplication application) {
        this.firebase = application.getAnalytics();
    }

    public void stopSurvey() {
        this.surveyModuleActive = false;
    }

    /**
     * Reports the stop only when consent is not withdrawn and initSurvey has started the survey
     * session; reached from onPause.
     */
    public void pauseTracking() {
        if (this.state != 0) {
            if (this.trackingEnabled) {
                TrackingSession.onActivityStopped();
            }
        }
    }

    /** Sends the collected tracking events now. */
    public void flush() {
        // Does nothing while the state is 0 or before initSurvey has started the survey session.
        if (this.state != 0 && this.trackingEnabled) {
            TrackingSession.flushEvents();
        }
    }

    public void resumeTracking() {
        if (this.state != 0 && this.trackingEnabled) {
            TrackingSession.onActivityStarted();
        }
    }

    /**
     * Acts only when the stored value is 2: it stores 1 and moves the in-memory state to 1.
     * enableCollection runs only if the in-memory state was 0, so when called from init, where the
     * state is 2, Firebase is switched on by init's own state-1 branch instead.
     */
    private void activateIfNeeded(Context context) {
        AccountDatabase accountsDb = new AccountDatabase(context);
        int storedState = accountsDb.getInfoOnline();
        if (storedState == 2) {
            accountsDb.setInfoOnline(1);
            accountsDb.close();
            if (this.state == 0) {
                enableCollection();
            }
            this.state = 1;
            FileLogger.log("AnalyticsWrapper","activate");
            return;
        }
        accountsDb.close();
    }

    private void initSurvey(Activity activity) {
        // For a language code not starting with "de", e.g. "en", surveyModuleActive stays false,
        // so each checkSurvey call tries again.
        if (!SessionManager.languageCode.startsWith("de")) {
            this.surveyModuleActive = false;
            FileLogger.log("AnalyticsWrapper","surveymodule only active in Germany.");
            return;
        }
        FileLogger.log("AnalyticsWrapper","surveymodule active in Germany.");
        boolean wasActive = this.surveyModuleActive;
        this.surveyModuleActive = true;
        // trackingEnabled becomes true only after the session is initialized, and the pause,
        // resume, flush and event paths depend on that order.
        TrackingSession.initIOLSession(activity, activity.getPackageName(), false);
        this.trackingEnabled = true;
    }

    /**
     * Either branch drops the state to 0; only the survey session needs ending here, because
     * deactivate switches Firebase off itself.
     */
    private void disableCollection() {
        if (this.trackingEnabled) {
            this.state = 0;
            TrackingSession.endSession();
        }
        if (this.collectionEnabled) {
            this.state = 0;
        }
    }

    private void enableCollection() {
        if (this.trackingEnabled) {
            this.state = 1;
            TrackingSession.startSession();
        }
        // Firebase collection comes back on, also where init found it switched off
        this.state = 1;
        this.collectionEnabled = true;
        this.firebase.setAnalyticsCollectionEnabled(true);
    }

    /**
     * Returns the wrapper held by the application object. The application must be a
     * ComdroidApplication or the cast throws, while a null activity yields null, which each static
     * helper checks.
     */
    public static AnalyticsWrapper getInstance(Activity activity) {
        if (activity == null) {
            return null;
        }
        AnalyticsWrapper wrapper = null;
        ComdroidApplication app = (ComdroidApplication) activity.getApplication();
        if (app != null) {
            wrapper = app.getDataStore();
        }
        return wrapper;
    }

    public static void onResume(Activity activity) {
        AnalyticsWrapper wrapper = getInstance(activity);
        if (wrapper != null) {
            wrapper.resumeTracking();
        }
    }

    public static void onPause(Activity activity) {
        AnalyticsWrapper wrapper = getInstance(activity);
        if (wrapper != null) {
            wrapper.pauseTracking();
        }
    }

    /**
     * Sends to each enabled sink. The survey session gets every type but DataRefresh; Firebase
     * gets every type but ViewAppeared, as a select_content event whose item_id is a category from
     * the switch. Example: trackGameAction(activity, "buy") arrives as (GameAction, "buy", "") and
     * logs item_id "GameAction", item_name "buy", content_type "".
     */
    private void logEvent(AnalyticsEvent type, String item, String contentType) {
        if (this.state == 0) {
            return;
        }
        if (this.trackingEnabled && type != AnalyticsEvent.DataRefresh) {
            TrackingSession.trackEvent(type, item, contentType);
        }
        if (this.collectionEnabled) {
            String contentItem = "";
            // ViewRefreshed and any type not listed share the "Other" category through the default
            // label.
            switch (type) {
                case DataRefresh:
                    contentItem = "TabChanged";
                    break;
                case ViewAppeared:
                    return;
                case ViewRefreshed:
                default:
                    contentItem = "Other";
                    break;
                case GameAction:
                    contentItem = "GameAction";
                    break;
                case DocumentOpen:
                    contentItem = "WebLink";
                    break;
            }
            Bundle eventInfo = new Bundle();
            eventInfo.putString("item_id", contentItem);
            eventInfo.putString("item_name", item);
            eventInfo.putString("content_type", contentType);
            this.firebase.logEvent("select_content", eventInfo);
        }
    }

    public static void trackGameAction(Activity activity, String item) {
        trackEvent(activity, AnalyticsEvent.GameAction, item);
    }

    /**
     * Calls initSurvey only while the module is not yet active, so calls after a successful start
     * do nothing.
     */
    public void checkSurvey(Activity activity) {
        if (!this.surveyModuleActive) {
            initSurvey(activity);
        }
    }

    public static void trackViewAppeared(Activity activity, String clsName) {
        trackEvent(activity, AnalyticsEvent.ViewAppeared, clsName);
    }

    public static void trackViewRefreshed(Activity activity, String clsName) {
        trackEvent(activity, AnalyticsEvent.ViewRefreshed, clsName);
    }

    /**
     * Loads the stored state and turns an undecided 2 into 1 through activateIfNeeded. In state 1
     * it switches Firebase on and starts the survey check; in any other state it switches Firebase
     * collection off.
     */
    public void init(Activity activity) {
        AccountDatabase accountsDb = new AccountDatabase(activity);
        this.state = accountsDb.getInfoOnline();
        accountsDb.close();
        // activateIfNeeded opens the database again and sets this.state to 1, so the check below
        // sees the new value.
        if (this.state == 2) {
            activateIfNeeded(activity);
        }
        if (this.state == 1) {
            if (!this.collectionEnabled) {
                this.firebase.setAnalyticsCollectionEnabled(true);
                this.collectionEnabled = true;
            }
            checkSurvey(activity);
            FileLogger.log("AnalyticsWrapper","init");
            return;
        }
        this.firebase.setAnalyticsCollectionEnabled(false);
        FileLogger.log("AnalyticsWrapper","init skipped");
    }

    /**
     * Stores 1 unconditionally; enableCollection runs only when the in-memory state was 0, as
     * after deactivate or an init that loaded 0.
     */
    public void activate(Context context) {
        AccountDatabase accountsDb = new AccountDatabase(context);
        accountsDb.setInfoOnline(1);
        accountsDb.close();
        if (this.state == 0) {
            enableCollection();
        }
        this.state = 1;
        FileLogger.log("AnalyticsWrapper","activate");
    }


    private static void trackEvent(Activity activity, AnalyticsEvent type, String item) {
        AnalyticsWrapper instance = getInstance(activity);
        if (instance != null) {
            instance.trackEventItem(type, item);
        }
    }

    /**
     * Stores 0, ends the survey session through disableCollection if the state was above 0, and
     * switches Firebase off even if the state was already 0.
     */
    public void deactivate(Context context) {
        AccountDatabase accountsDb = new AccountDatabase(context);
        accountsDb.setInfoOnline(0);
        accountsDb.close();
        if (this.state > 0) {
            disableCollection();
        }
        this.state = 0;
        this.firebase.setAnalyticsCollectionEnabled(false);
        FileLogger.log("AnalyticsWrapper","deactivate");
    }

    public static void trackWeblink(Activity activity, String url) {
        AnalyticsWrapper wrapper = getInstance(activity);
        if (wrapper != null) {
            wrapper.trackLink(url);
        }
    }

    public static void trackKickweltTransfers(Activity activity) {
        AnalyticsWrapper wrapper = getInstance(activity);
        if (wrapper != null) {
            wrapper.trackKickweltTransfersLink();
        }
    }

    /**
     * Maps a clicked URL to a fixed event name by substring tests in the order written, and the
     * first match wins. Hosts tested together with "news" get a separate name from the same host's
     * other pages. Only the internal-link test is case-sensitive, because it uses startsWith on
     * the original url. Every branch uses DocumentOpen, and url must not be null.
     */
    private void trackLink(String url) {
        AnalyticsEvent type;
        String trackName;
        if (url.toLowerCase().contains("sportal.de") && url.toLowerCase().contains("news")) {
            FileLogger.log("AnalyticsWrapper","click sportal link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkSportal";
        } else if (url.toLowerCase().contains("comunioblog")) {
            FileLogger.log("AnalyticsWrapper","click blog link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkBlog";
        } else if (url.startsWith("http://www.comunio")) {
            FileLogger.log("AnalyticsWrapper","click internal link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkInternal";
        } else if (url.toLowerCase().contains("kickwelt.de")) {
            FileLogger.log("AnalyticsWrapper","click kickwelt link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkKickwelt";
        } else if (url.toLowerCase().contains("whoscored.com")) {
            FileLogger.log("AnalyticsWrapper","click whoscored link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkWhoscored";
        } else if (url.toLowerCase().contains("spox.com") && url.toLowerCase().contains("news")) {
            FileLogger.log("AnalyticsWrapper","click spox news link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkSpox";
        } else if (url.toLowerCase().contains("spox.com")) {
            FileLogger.log("AnalyticsWrapper","click spox link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkOtherSpox";
        } else if (url.toLowerCase().contains("kicker.de")) {
            FileLogger.log("AnalyticsWrapper","click kicker link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkKicker";
        } else if (url.toLowerCase().contains("transfermarkt.de")) {
            FileLogger.log("AnalyticsWrapper","click transfermarkt link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkTransfermarkt";
        } else {
            FileLogger.log("AnalyticsWrapper","click other link " + url);
            type = AnalyticsEvent.DocumentOpen;
            trackName = "WeblinkOther";
        }
        trackEventItem(type, trackName);
    }

    public void trackSportalPreview() {
        trackEventItem(AnalyticsEvent.DocumentOpen, "WeblinkSportalPreview");
    }

    /**
     * The public tracking entry points end here with an empty content type.
     */
    public void trackEventItem(AnalyticsEvent type, String item) {
        logEvent(type, item, "");
    }

    public void trackDataRefresh(String item) {
        logEvent(AnalyticsEvent.DataRefresh, item, "");
    }

    public void trackGameActionItem(String item) {
        logEvent(AnalyticsEvent.GameAction, item, "");
    }

    private void trackKickweltTransfersLink() {
        trackEventItem(AnalyticsEvent.DocumentOpen, "WeblinkKickweltTransfers");
    }
}
