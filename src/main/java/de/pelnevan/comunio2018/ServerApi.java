/*
 * Acts as the app's single client for a game server: login and registration, lineups, the transfer
 * market and offers, news, leaderboards, prediction games, watchlists and communities. Most
 * methods build a JSON request carrying the device uid and the user's id ("cid"). They post it
 * gzip-compressed through openConnection or openSecureConnection to one of two base addresses
 * chosen at login, then read the reply as one string and hand it to a parser. Results land in
 * SessionManager fields, and many of those act as caches that a loader fills only while they are
 * null. Call init before register or login, and login before most other calls, because they check
 * loggedIn first.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.SparseIntArray;

import de.pelnevan.comunio2018.data.PredictionStandingsParser;
import de.pelnevan.comunio2018.data.Match;
import de.pelnevan.comunio2018.data.Matchday;
import de.pelnevan.comunio2018.data.MatchdaysParser;
import de.pelnevan.comunio2018.content.NotificationSettings;
import de.pelnevan.comunio2018.content.Poll;
import de.pelnevan.comunio2018.content.ScheduleList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller shares one session. The request methods write loggedIn,
 * lastResult, lastMessage and timedOut, and callers read them after a call returns. No thread is
 * started here, so each request blocks the calling thread until a reply or a timeout.
 */
public class ServerApi {
    /**
     * Holds the last server error or status text for the methods that report through it, such as
     * vote, saveLineup and login. init and login clear it.
     */
    public static String lastMessage = "";

    /**
     * Created by init when it is still null. No code here uses its instance methods.
     */
    public static ServerRegistry serverHelper;
    /**
     * Set again whenever a server is selected. Both server branches assign the same value.
     */
    public static String imageBaseUrl = "http://images.example/img";

    /**
     * Base of every request address; a request appends an optional locale prefix and a script
     * name. selectServer and selectNextServer replace it.
     */
    private static String baseUrl = "http://server-a.example/";
    /**
     * Lets login retry once on the other server after a failure. It is cleared by the first
     * failure and set again only by resetServer.
     */
    private static boolean firstLoginAttempt = true;
    /**
     * -1 means no server has been chosen yet, which makes login call selectServer; 0 and 1 pick
     * one of the two base addresses.
     */
    private static int serverIndex = -1;
    /**
     * Device id that saveAccountState reads from AccountDatabase and that is sent as "uid".
     * register calls init when it is still null.
     */
    private static String uid;
    /**
     * Sent in the User-Agent header. It stays "unknown" until readAppVersion or reloginAll reads
     * the package version.
     */
    private static String appVersion = "unknown";
    /**
     * Outcome of the last sendActionRaw call, which the thin action wrappers return after calling
     * sendAction.
     */
    private static boolean lastResult = true;

    /**
     * Gate for most loaders and actions. Only a successful login or register sets it, and many
     * failure paths clear it, such as exceptions, failed parses and connection errors.
     */
    public static boolean loggedIn;
    /**
     * Set by both connection methods on an IOException. login and reloginAll stop early when they
     * see it set.
     */
    public static boolean timedOut;
    /**
     * Resets the session, makes sure uid is loaded, picks a random server and posts
     * registerNewUser to aregister.php over the TLS connection. LoginParser fills a fresh
     * AccountInfo from the reply. A userId still 0 after parsing counts as failure: the user is
     * dropped and the parser's error returned. Otherwise domain, username and password are kept on
     * the user, loggedIn is set and "ok" is returned.
     */
    public static String register(Context currentContext, String domain, String nic,
                                String password, String name, String surname, String email) {

        SessionManager.resetSession();

        if (uid == null) init(currentContext);

        // An empty surname is sent as a single space, so the request never carries an empty
        // surname field.
        if(surname.length() == 0) surname = " ";
        String data;

        // Always picks a random server, even when one was chosen before.
        selectServer();

        String met = "registerNewUser";
        JSONObject body = new JSONObject();
        putOptional(body, "name", name);
        putOptional(body, "surname", surname);
        putOptional(body, "email", email);
        putOptional(body, "username", nic);
        putOptional(body, "msisdn", "00000000000000");
        putOptional(body, "password", password);

        // The new AccountInfo has to exist before buildAction, which returns null when there is no
        // current user.
        SessionManager.currentUser = new AccountInfo();
        JSONObject request = buildAction(met, body);
        // domain sits at the top level of the request, next to uid, cid, action and method, not
        // inside the action body.
        putOptional(request, "domain", domain);

        LoginParser loginParser = new LoginParser();

        data = streamToString(openSecureConnection(request.toString(), "aregister.php"));
        loginParser.parseLogin(SessionManager.currentUser, data);

        boolean wasOK = (SessionManager.currentUser.userId != 0);
        if (!wasOK) {
            loggedIn = false;
            SessionManager.currentUser = null;
            FileLogger.log("comparser", "register fails: " + loginParser.getError());
            return loginParser.getError();
        }

        SessionManager.currentUser.domain = domain;
        SessionManager.currentUser.username = nic;
        SessionManager.currentUser.password = password;
        loggedIn = true;
        FileLogger.log("comparser", "register okay: " + domain + " " + nic);
        return "ok";

    }

    /**
     * Reads the whole reply into one string. readLine drops line terminators, so a reply of the
     * two lines "ab" and "cd" becomes "abcd". A null reader, from a non-200 status or a connection
     * error, yields "", and a read error returns whatever was read up to that point.
     */
    private static String streamToString(InputStreamReader inputStream) {

        if (inputStream == null) {
            FileLogger.log("comparser", "stream is null for StreamString");
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(inputStream);
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            FileLogger.log("comparser", "error parsing stream");
        }

        return stringBuilder.toString();
    }

    /**
     * The order of replacements matters. The tag-specific entity forms and the BBCode markers are
     * matched before the generic &lt; and &gt; are decoded, and &amp; is decoded last, so
     * "&amp;lt;" becomes "&lt;" rather than "<". The patterns are regexes, but none of them
     * contain special characters.
     */
    public static String unescapeHtml(String in) {
        // Example: "&lt;p&gt;Hi&amp;co&lt;/p&gt;" first becomes "<p>Hi&amp;co</p>", then "&amp;"
        // turns into "&", and the last two steps strip the tags, leaving "Hi&co". A raw newline
        // becomes "<br />".
        if (in == null) return null;

        in = in
                .replaceAll("&lt;b&gt;", "<b>")
                .replaceAll("&lt;/b&gt;", "</b>")
                .replaceAll("&lt;br /&gt;", "<br />")
                .replaceAll("&quot;", "\"")
                .replaceAll("&nbsp;", "")
                .replaceAll("&lt;! BBCode Quote Start &gt;", "<i>")
                .replaceAll("&lt;! BBCode Quote End &gt;", "</i><br />")

                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("\n", "<br />")
                .replaceAll("&amp;", "&")

                .replaceAll("<p>", "")
                .replaceAll("</p>", "");

        return in;
    }





    /**
     * Posts an action to the general ajson3.php script and returns "" on success or an error text;
     * see sendActionRaw.
     */
    private static <T> String sendAction(String method, T bodyData) {
        return sendActionRaw(method, bodyData, false, "ajson3.php");
    }

    /**
     * Same as sendAction but for another script; the community calls use it with aregister.php.
     */
    private static <T> String sendActionToScript(String method, T bodyData, String fileName) {
        return sendActionRaw(method, bodyData, false, fileName);
    }

    /**
     * Wraps bodyData as "action" together with uid, cid and method, posts it and reads the reply.
     * Returns "" with lastResult true when status is "ok" in any case, or whenever ignoreReturn is
     * set. Returns the "error" text with lastResult false when the reply has one. In every other
     * case it returns a generic message with lastResult false: not logged in, no user, an
     * exception, or a status other than ok.
     */
    private static <T> String sendActionRaw(String method, T bodyData, boolean ignoreReturn, String filename) {
        String result = "";
        if (loggedIn && SessionManager.currentUser != null) {
            // Cleared up front so that every exit other than the two success returns reports
            // failure.
            lastResult = false;

            try {
                JSONObject requestData = new JSONObject();
                requestData.put("uid", uid);
                requestData.put("cid", SessionManager.currentUser.userId);
                requestData.put("action", bodyData);
                requestData.put("method", method);
                String stResult = streamToString(openConnection(requestData.toString(), filename));

                // With ignoreReturn the reply is not examined, so the call counts as successful
                // whatever the server answered.
                if (ignoreReturn) {
                    lastResult = true;
                    return "";
                }

                // An empty string from a failed connection makes this throw, and the catch below
                // turns that into a logout.
                JSONObject respData = new JSONObject(stResult);
                if (respData.has("status")) {
                    String status = respData.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        lastResult = true;
                        return "";
                    }
                } else if (respData.has("error")) {
                    result = respData.getString("error");
                    lastResult = false;
                    return result;
                }


            } catch (Exception e) {
                // Any exception, including an unparsable reply, clears loggedIn, so later calls
                // stop until the next login.
                FileLogger.log("comparser", "exception: " + e.getMessage());
                loggedIn = false;
            }
        }


        // Reached when not logged in, when there is no current user, after an exception, or when
        // the status is not ok.
        lastResult = false;
        result = "internal error. please try to log back in.";
        return result;
    }

    /**
     * On success, the new community id is stored in communityId, the title in communityName and
     * the password in communityPassword. An empty password creates an "open" community and is
     * not sent.
     */
    public static String createCommunity(String title, String password) {

        String met = "createNewCommunity";
        JSONObject body = new JSONObject();
        putOptional(body, "name", title);

        String mode;
        if (password.length() == 0)
            mode = "open";
        else {
            mode = "closed";
            putOptional(body, "password", password);
        }
        putOptional(body, "type", mode);


        // Like register, this goes over the TLS connection to aregister.php with domain at the top
        // level.
        JSONObject request = buildAction(met, body);
        if (request == null) return "error creating community.";
        putOptional(request, "domain", SessionManager.currentUser.domain);
        String data = streamToString(openSecureConnection(request.toString(), "aregister.php"));

        try {
            JSONObject respData = new JSONObject(data);
            if (respData.has("error")) {
                String errormsg = respData.getString("error");
                // A server error resets communityId to 0, so the user has no community id
                // afterwards.
                SessionManager.currentUser.communityId = 0;
                return errormsg;
            }
            // A reply without "communityid" throws JSONException and ends in the generic error,
            // leaving the user's community fields unchanged.
            int newCommunityId = respData.getInt("communityid");
            SessionManager.currentUser.communityId = newCommunityId;
            SessionManager.currentUser.communityName = title;
            SessionManager.currentUser.communityPassword = password;
            return "";
        } catch (JSONException e) {
        }
        return "error creating community.";
    }

    /**
     * A missing current user is replaced by a placeholder that carries only the domain, so
     * buildAction has a user to read from. The results are stored in communities, and cleared on
     * error.
     */
    public static String searchCommunities(String currentDomain, String query, int maxResults) {

        String met = "searchCommunities";
        JSONObject data = new JSONObject();
        putOptional(data, "searchterm", query);
        putOptional(data, "maxresults", maxResults);
        if (SessionManager.currentUser == null) {
            SessionManager.currentUser = new AccountInfo();
            SessionManager.currentUser.domain = currentDomain;
        }

        JSONObject request = buildAction(met, data);
        putOptional(request, "domain", SessionManager.currentUser.domain);
        String result = streamToString(openSecureConnection(request.toString(), "aregister.php"));
        // On a parser error, communities is set to null and the parser's message is returned;
        // otherwise the parsed list replaces it.
        CommunitiesParser parser = new CommunitiesParser();
        parser.parseCommunities(result);
        if (parser.hasError()) {
            FileLogger.log("comparser", "error in SearchCommunities");
            SessionManager.communities = null;
            return parser.getErrorMessage();
        }
        SessionManager.communities = parser.getCommunities();
        return "ok";
    }

    /**
     * Restores the state of a first start: the next login picks a random server and may retry once
     * on failure.
     */
    public static void resetServer() {
        serverIndex = -1;
        firstLoginAttempt = true;
    }

    /**
     * The market is loaded first because the lineup merge at the end takes the offers from
     * transferPlayers.
     */
    public static void loadManagerLineup(int receiverId) {

        if (!loggedIn) return;

        loadMarket();

        FileLogger.log("comparser", "GetLineupOfManager");
        // The parser is built with receiverId; the same id is later passed to mergeNewPlayers.
        PlayerJsonParser parser = new PlayerJsonParser(receiverId);

        JSONObject requestData = newRequestObject();
        if (requestData == null) return;

        // oid selects whose lineup is fetched; uid and cid come from newRequestObject.
        putOptional(requestData, "oid", receiverId);
        String data = streamToString(openConnection(requestData.toString(), "alineup4.php"));
        // The ownPlayers and ownSquad sections both come from this one reply, so a single request
        // serves both parsers.
        parser.parseJsonResponse("ownPlayers", data, true);


        // Only a failed ownPlayers parse logs out; the result of the squad parse is not checked.
        if (parser.isParseFailed()) {
            loggedIn = false;
            FileLogger.log("fail getLineup");
            return;
        }

        SessionManager.managerPlayers = parser.getPlayers();
        PlayerJsonParser squadParser = new PlayerJsonParser(receiverId);
        squadParser.parseJsonResponse("ownSquad", data, true);

        // New players are merged under receiverId, then squad data updates them, and market flags
        // are copied from liveEvents, which loadLeaderboards fills.
        SessionManager.mergeNewPlayers(SessionManager.managerPlayers, receiverId, false);
        SessionManager.mergeUpdates(SessionManager.managerPlayers, squadParser.getPlayers());
        SessionManager.copyMarketFlags(SessionManager.managerPlayers, SessionManager.liveEvents);
    }

    /**
     * Clears the session. With clearAll it also removes the stored auto-login choice and sets
     * autoLoginId to -1. The analytics event is sent in both cases, and loggedIn is cleared last.
     */
    public static void logout(Activity activity, boolean clearAll) {

        SessionManager.resetSession();
        if (clearAll) {
            AccountDatabase database = new AccountDatabase(activity);
            SessionManager.autoLoginId = -1;
            database.clearAutoLogin();
            database.closeConnection();
        }

        AnalyticsWrapper.trackGameAction(activity, "aLogout");

        loggedIn = false;
    }

    /**
     * Prepares static state before any request: the registry, the cache path, uid and the account
     * list through saveAccountState, and the region. A uid already set on entry means static state
     * survived from an earlier init.
     */
    public static void init(Context currentContext) {

        if (serverHelper == null) serverHelper = new ServerRegistry();

        SessionManager.initCachePath(currentContext);
        saveAccountState(currentContext);
        SessionManager.updateRegion();

        if (uid != null) {
            FileLogger.log("comparser", "we are being restarted.");
        }

        lastMessage = "";


    }

    /**
     * Fetches seven days of quotes for one player, and PlayerInfoParser writes them into p. A
     * player whose resolved id is 0 is skipped. A reply without status OK or without "quotes"
     * changes nothing and keeps the session, while a parser error or an unparsable reply logs out.
     */
    public static void loadPlayerQuotes(Player p) {


        if (!loggedIn) return;

        int pid = p.resolveId();
        if (pid == 0) return;

        JSONObject param = new JSONObject();
        putOptional(param, "playerid", pid);
        putOptional(param, "days", 7);

        // buildAction returns null without a current user, so nothing is sent in that case.
        JSONObject requestData = buildAction("getPlayerQuotes", param);
        if (requestData == null) return;

        String data = streamToString(openConnection(requestData.toString(), "ajson3.php"));

        PlayerInfoParser parser = new PlayerInfoParser(p);
        try {
            JSONObject respData = new JSONObject(data);
            if (respData.has("status") && respData.getString("status").equalsIgnoreCase("OK")) {
                if (respData.has("quotes")) {
                    JSONArray quotes = respData.getJSONArray("quotes");
                    parser.parseAll(quotes);
                    if (parser.hasError()) {
                        FileLogger.log("comparser", "fail: GetPlayerQuotes");
                        loggedIn = false;
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            FileLogger.log("comparser", "fail: GetPlayerQuotes");
            loggedIn = false;
            return;
        }
    }


    /**
     * Requests grades for one matchday, and MatchGradesParser stores them in md. Any exception,
     * including an empty or unparsable reply or a missing current user, logs out.
     */
    public static void loadMatchGrades(Matchday md) {

        if (!loggedIn) return;

        try {

            JSONArray match_data = new JSONArray();
            JSONObject requestData;

            // Only the first match with grades is requested. If there is none, an empty array is sent.
            for (Match match : md.matches) {
                if (match.hasGrades) {
                    match_data.put(match.matchId);
                    break;
                }
            }

            requestData = new JSONObject();

            // This script takes "matches" at the top level instead of the action and method
            // wrapper.
            try {
                requestData.put("uid", uid);
                requestData.put("cid", SessionManager.currentUser.userId);
                requestData.put("matches", match_data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String data = streamToString(openConnection(requestData.toString(), "amatchgrades2.php"));

            JSONObject parsedData = new JSONObject(data);
            MatchGradesParser parser = new MatchGradesParser();
            parser.parseGrades(parsedData, md);

        } catch (Exception e) {
            FileLogger.log("comparser", e.getMessage());
            loggedIn = false;
        }
    }

    /**
     * Zero or negative numeric filters and empty strings are left out of the search. A limit of 0
     * becomes 40, and the results are taken from offset 0. Without a current user, nothing is sent
     * and searchResults is left unchanged.
     */
    public static void searchPlayers(String name, int clubid, int minmv, int maxmv, int minpt, int maxpt,
                                     String position, int ownerid, String pstatus, String order,
                                     String order_column, int limit) {

        if (!loggedIn) return;

        try {

            JSONArray search_data;
            JSONObject search_terms;

            JSONObject requestData;
            int tid = 0;
            int userId = 0;
            if (SessionManager.currentUser != null) {

                tid = SessionManager.currentUser.communityId;
                userId = SessionManager.currentUser.userId;

                requestData = new JSONObject();

                search_data = new JSONArray();
                try {
                    // The search payload is a positional array holding the user id, the community
                    // id and then the terms object, in that order.
                    search_data.put(userId);
                    search_data.put(tid);
                    search_terms = new JSONObject();
                    // name is always sent, even when empty, unlike the other filters.
                    search_terms.put("name", name);
                    if (clubid > 0) search_terms.put("clubId", clubid);
                    if (minmv > 0) search_terms.put("marketvalueMin", minmv);
                    if (maxmv > 0) search_terms.put("marketvalueMax", maxmv);
                    if (minpt > 0) search_terms.put("pointsMin", minpt);
                    if (maxpt > 0) search_terms.put("pointsMax", maxpt);
                    if (position.length() > 0) search_terms.put("position", position);
                    if (ownerid > 0) search_terms.put("ownerId", ownerid);
                    if (pstatus.length() > 0) search_terms.put("status", pstatus);

                    JSONArray order_terms = new JSONArray();
                    // Without an order column the results are ordered by name ascending, and order
                    // is ignored. Example: order_column "points" with order "DESC" sends
                    // ["points","DESC"].
                    if (order_column.length() > 0) {
                        order_terms.put(order_column);
                        order_terms.put(order);
                    } else {
                        order_terms.put("name");
                        order_terms.put("ASC");
                    }
                    search_terms.put("order", order_terms);

                    // Example: a limit of 0 sends [0,40] and a limit of 20 sends [0,20]; a
                    // negative limit is sent unchanged.
                    if (limit==0) limit = 40;
                    JSONArray limit_terms = new JSONArray();
                    limit_terms.put(0);
                    limit_terms.put(limit);
                    search_terms.put("limit", limit_terms);

                    search_data.put(search_terms);

                    requestData.put("uid", uid);
                    requestData.put("cid", userId);
                    requestData.put("search", search_data);
                } catch (JSONException e) {
                    // JSON errors here are only logged, and the request is still sent with
                    // whatever was filled in.
                    FileLogger.log("comparser", "searchPlayers: " + e.getMessage());
                    e.printStackTrace();
                }

                String raw = streamToString(openConnection(requestData.toString(), "asearch.php"));
                FileLogger.log("comparser", "search team id " + tid);

                // The parser is built with 1 and set to use quoted prices before any result is
                // parsed.
                PlayerJsonParser parser = new PlayerJsonParser(1);
                parser.useQuotedPrice = true;

                JSONObject respData = new JSONObject(raw);
                // searchResults is replaced only after a complete successful parse. Any other
                // reply leaves an empty list, and an exception also logs out.
                if (respData.has("status") && respData.getString("status").equalsIgnoreCase("ok")
                        && respData.has("items")) {
                    JSONArray items = respData.getJSONArray("items");
                    parser.parseArray(items, true);
                    if (!parser.isParseFailed()) {
                        SessionManager.searchResults = parser.getPlayers();
                        return;
                    }
                }

                SessionManager.searchResults = new ArrayList<>();
                FileLogger.log("comparser", "fail: searchPlayers, empty result?");


            }
        } catch (Exception e) {
            SessionManager.searchResults = new ArrayList<>();
            FileLogger.log("comparser", "searchPlayers: " + e.getMessage());
            e.printStackTrace();
            loggedIn = false;
        }

    }

    /**
     * Puts a value and swallows JSONException. With org.json a null value removes the key, so a
     * null field is simply not sent, and a NaN or infinite double is dropped without notice.
     */
    private static <T> void putOptional(JSONObject body, String key, T value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Loads the current user's lineup from alineup4.php. With loadOwn, the ownPlayers section
     * replaces playerPool and is merged as the user's own players. In both modes the ownSquad
     * section then updates playerPool and applies the tactic. Without loadOwn, the request omits
     * "own" and only the existing playerPool is updated.
     */
    private static void loadLineup(boolean loadOwn) {

        if (!loggedIn) return;

        try {
            PlayerJsonParser parser = new PlayerJsonParser();
            JSONObject requestData;

            requestData = new JSONObject();

            try {
                requestData.put("uid", uid);
                requestData.put("cid", SessionManager.currentUser.userId);
                if (loadOwn) {
                    // The flag is sent as the string "true", not as a JSON boolean.
                    requestData.put("own", "true");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String data = streamToString(openConnection(requestData.toString(), "alineup4.php"));

            if (loadOwn) {
                parser.parseJsonResponse("ownPlayers", data, true);
                if (parser.isParseFailed()) {
                    loggedIn = false;
                    FileLogger.log("fail getLineup");
                    return;
                }

                // sortMode 0 and keepOrder are set for the merge that follows, and keepOrder is
                // reset right after it.
                Player.sortMode = 0;
                Player.keepOrder = true;
                SessionManager.playerPool = parser.getPlayers();
                SessionManager.mergeNewPlayers(SessionManager.playerPool, SessionManager.currentUser.userId, true);
                Player.keepOrder = false;
            }

            FileLogger.log("comparser", "GetLineup");

            PlayerJsonParser squadParser = new PlayerJsonParser();
            squadParser.parseJsonResponse("ownSquad", data, true);

            if (squadParser.isParseFailed()) {
                loggedIn = false;
                FileLogger.log("fail getLineup");
                return;
            }

            FileLogger.log("comparser", "GetLineup finish");
            // With loadOwn false, playerPool comes from an earlier call and is updated as it
            // stands.
            SessionManager.mergeUpdates(SessionManager.playerPool, squadParser.getPlayers());
            squadParser.applyTactic();
            return;

        } catch (Exception e) {
            FileLogger.log("comparser", e.getMessage());
            loggedIn = false;
        }
    }

    /**
     * Fetches matchdays for the prediction game, sending the two arguments as prevdays and
     * nextdays. Returns false without a request when logged out, when the schedule is dirty, or
     * when there is no current user. Also returns false when parsing fails.
     */
    public static boolean loadPredictionGame(int oldestMatchDate, int youngestMatchDate) {
        if (!loggedIn || SessionManager.schedule.dirty) return false;

        // dirty is set before the request and never cleared in this method, so while it stays set
        // each later call returns false at once.
        SessionManager.schedule.dirty = true;

        JSONObject data = newRequestObject();
        if (data==null) return false;

        putOptional(data, "prevdays", oldestMatchDate);
        putOptional(data, "nextdays", youngestMatchDate);

        String raw = streamToString(openConnection(data.toString(), "apredictiongame.php"));
        MatchdaysParser parser = new MatchdaysParser();
        parser.parse(raw);
        if (parser.hasFailed()) return false;
        ScheduleList schedule = parser.getMatchdays();

        // Every fetched matchday is marked pending before it is merged into the session schedule.
        for (Matchday md : schedule) {
            md.pending = true;
        }

        // Sorting first puts equal matchdays next to each other, so removeConsecutiveDuplicates
        // can drop the repeats; linkNeighbors then runs on the final order.
        Collections.sort(schedule);
        schedule.removeConsecutiveDuplicates();
        schedule.linkNeighbors();

        SessionManager.schedule.mergeFrom(schedule);
        // True when at least one matchday remained after deduplication.
        return !schedule.isEmpty();
    }

    /**
     * resultData.name receives "" on success or the server's error text, and the return value is
     * lastResult.
     */
    public static boolean setPrediction(int matchId, int homeGoals, int awayGoals, final FilterOption resultData) {

        if (SessionManager.currentUser == null) return false;
        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        putOptional(r, "predictionhome", homeGoals);
        putOptional(r, "predictionguest", awayGoals);
        putOptional(r, "predictionid", matchId);

        resultData.name = sendAction("setPrediction", r);

        return lastResult;
    }

    /**
     * Clears the news cache, so the next loadNews fetches again and can show the new entry.
     */
    public static boolean setPenalty(int receiverId, int penalty, String reason, final FilterOption resultData) {
        if (SessionManager.currentUser == null) return false;
        JSONObject r = new JSONObject();
        putOptional(r, "userid_to", receiverId);
        putOptional(r, "userid_from", SessionManager.currentUser.userId);
        putOptional(r, "amount", penalty);
        putOptional(r, "teamid", SessionManager.currentUser.communityId);
        putOptional(r, "reason", reason);

        resultData.name = sendAction("setPenalty", r);
        SessionManager.newsEntries = null;
        return lastResult;
    }

    /**
     * Clears transferPlayers, so the next loadMarket fetches the market again.
     */
    public static boolean deleteTransferPlayer(int playerId, final FilterOption resultData) {
        if (SessionManager.currentUser == null) return false;
        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        putOptional(r, "playerid", playerId);

        resultData.name = sendAction("deleteTransferPlayer", r);
        SessionManager.transferPlayers = null;
        return lastResult;
    }

    public static boolean addTransferPlayer(int playerId, String price, final FilterOption resultData) {
        if (SessionManager.currentUser == null) return false;
        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        putOptional(r, "playerid", playerId);

        // A price that is not a plain integer, such as "1.5" or "", is sent as 0.
        int iPrice = parseIntSafe(price);
        putOptional(r, "price", iPrice);
        resultData.name = sendAction("addTransferPlayer", r);
        SessionManager.transferPlayers = null;

        // These three server codes disable resultData and return false whatever lastResult says;
        // any other error falls through to lastResult.
        if (resultData.name.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT")==0) {
            resultData.enabled = false;
            return false;
        } else if (resultData.name.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT")==0) {
            resultData.enabled = false;
            return false;
        } else if (resultData.name.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT")==0) {
            resultData.enabled = false;
            return false;
        }

        return lastResult;
    }

    /**
     * The news cache is dropped before the login check, so it is cleared even when no vote is
     * sent. The body is a positional array of news id, user id and option index.
     */
    public static boolean vote(long newsId, int newsIndex) {
        SessionManager.newsEntries = null;
        if (!loggedIn || SessionManager.currentUser == null) return false;

        JSONArray r = new JSONArray();
        r.put(newsId);
        r.put(SessionManager.currentUser.userId);
        r.put(newsIndex);
        lastMessage = sendAction("vote", r);
        return lastResult;
    }

    public static boolean deleteOffer(long offerId, final FilterOption resultData) {
        SessionManager.watchlistPlayers = null;
        // No price is sent, because sendOfferAction leaves out a price of 0.
        return sendOfferAction("deleteOffer", offerId, 0, resultData);
    }

    public static boolean changeOffer(long offerId, String price, final FilterOption resultData) {
        SessionManager.watchlistPlayers = null;
        // A price that does not parse becomes 0, which sendOfferAction then leaves out of the
        // request.
        int iPrice = parseIntSafe(price);
        return sendOfferAction("changeOffer", offerId, iPrice, resultData);
    }


    /**
     * Sends the lineup as a map of SparseIntArray keys to values, one substitute per position
     * present, and the formation index. On status OK it reloads the squad and returns true.
     * Otherwise lastMessage holds the error and the method returns false. When not logged in, the
     * previous lastResult is returned unchanged.
     */
    public static boolean saveLineup(SparseIntArray playerIds,
                                     HashMap<Player.PlayerPosition, Integer> substitutePlayers, String formation) {
        if (!loggedIn) return lastResult;

        try {
            JSONObject setLineupRequestData = new JSONObject();

            JSONObject lineup = new JSONObject();

            // Keys and values both go as strings; for example key 3 with value 1234 becomes
            // "3":"1234".
            for (int index = 0; index < playerIds.size(); index++) {
                lineup.put(Integer.toString(playerIds.keyAt(index)),
                        Integer.toString(playerIds.valueAt(index)));
            }

            JSONObject substitutes = new JSONObject();
            // A position missing from the map is left out of substitutes.
            if (substitutePlayers.containsKey(Player.PlayerPosition.str)) {
                substitutes.put("striker", Integer.toString(substitutePlayers.get(
                        Player.PlayerPosition.str)));
            }
            if (substitutePlayers.containsKey(Player.PlayerPosition.mid)) {
                substitutes.put("midfielder", Integer.toString(substitutePlayers.get(
                        Player.PlayerPosition.mid)));
            }
            if (substitutePlayers.containsKey(Player.PlayerPosition.def)) {
                substitutes.put("defender", Integer.toString(substitutePlayers.get(
                        Player.PlayerPosition.def)));
            }
            if (substitutePlayers.containsKey(Player.PlayerPosition.goal)) {
                substitutes.put("keeper", Integer.toString(substitutePlayers.get(
                        Player.PlayerPosition.goal)));
            }

            // The tactic is sent as the formation's index from ActivityChooseFromList, not as the
            // formation text.
            int tactic = ActivityChooseFromList.indexOfFormation(formation);

            setLineupRequestData.put("userId", Integer.toString(SessionManager.currentUser.userId));
            setLineupRequestData.put("lineup", lineup);
            setLineupRequestData.put("substitutes", substitutes);
            setLineupRequestData.put("tactic", tactic);

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("uid", uid);
                jsonData.put("cid", SessionManager.currentUser.userId);
                jsonData.put("action", setLineupRequestData);
                jsonData.put("method", "saveLineup");
            } catch (JSONException e) {
                e.printStackTrace();
                lastMessage = "session expired, please try again";
                lastResult = false;
                return lastResult;
            }

            String data = streamToString(openConnection(jsonData.toString(), "ajson3.php"));

            JSONObject respData = new JSONObject(data);
            if (respData.has("status") && respData.getString("status").equalsIgnoreCase("OK")) {
                // reloadLineup calls loadLineup(false), which refreshes playerPool without
                // replacing it. lastResult is not updated on this path.
                reloadLineup();
            } else {
                lastMessage = "unknown error while saving lineup, please try again!";
                if (respData.has("error")) {
                    lastMessage = respData.getString("error");
                }
                lastResult = false;
                return lastResult;
            }

            return true;

        } catch (Exception e) {
            // An exception, such as an unparsable reply or a missing current user, reports failure
            // and logs out.
            lastResult = false;
            lastMessage = "an unhandled exception occured while setting lineup.";
            FileLogger.log("comparser", e.getMessage());
            loggedIn = false;
        }
        return lastResult;
    }

    public static boolean setMobileNotification(NotificationSettings settings) {
        if (SessionManager.currentUser == null) return false;
        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        // The settings travel as one CSV string. The returned text, "" on success, is kept in
        // lastMessage and logged.
        putOptional(r, "notificationsids", settings.toCsv());

        lastMessage = sendAction("setMobileNotification", r);
        FileLogger.log("comparser", lastMessage);
        return lastResult;
    }

    /** Registers the push token for the stored accounts (a JSON array) with the game server. */
    public static boolean registerPushDevice(String token, String accountsJson) {
        try {
            JSONObject r = new JSONObject();
            // No cid is sent and loggedIn is not checked, so this works without a logged-in user.
            r.put("uid", uid);
            r.put("token", token);
            // An accountsJson that is not a JSON array, or a reply that is not JSON, ends in false
            // through the catch.
            r.put("accounts", new JSONArray(accountsJson));
            String reply = streamToString(openConnection(r.toString(), "apush.php"));
            return new JSONObject(reply).optString("status").equalsIgnoreCase("ok");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Shared body of newOffer and directOffer. It sends the player id and price under the given
     * action and clears transferPlayers, so the market reloads.
     */
    private static boolean setPlayerPrice(String action, int spPid, int price, final FilterOption resultData) {
        if (SessionManager.currentUser == null) return false;

        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        putOptional(r, "playerid", spPid);
        putOptional(r, "price", price);

        resultData.name = sendAction(action, r);
        SessionManager.transferPlayers = null;
        return lastResult;
    }

    /**
     * Shared body of the offer actions. A price of 0 is left out, so accept, decline and delete
     * send only the user id and the offer id.
     */
    private static boolean sendOfferAction(String action, long offerId, int price, final FilterOption resultData) {
        if (SessionManager.currentUser == null) return false;

        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        putOptional(r, "offerid", offerId);
        if (price != 0) putOptional(r, "price", price);

        resultData.name = sendAction(action, r);
        SessionManager.transferPlayers = null;
        return lastResult;
    }

    /**
     * Posts news as setNews, with an optional poll. polldata is cast to Poll, and its question and
     * option texts pass through toUtf8 like the title and message.
     */
    public static boolean publishNews(String title, String message, Object polldata) {
        if (SessionManager.currentUser == null) return false;

        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        putOptional(r, "title", toUtf8(title));
        putOptional(r, "message", toUtf8(message));

        if (polldata != null) {
            Poll poll = (Poll) polldata;

            JSONObject poll_data = new JSONObject();
            try {
                poll_data.put("description", toUtf8(poll.getQuestion()));
                poll_data.put("locked", false);
                // An empty end date leaves out endTime, so the poll is sent without an end time.
                if (poll.getEndDate().length() > 0) poll_data.put("endTime", poll.getEndDate());

                JSONArray options = new JSONArray();
                for (int i = 0; i < poll.getOptionCount(); i++) {
                    JSONObject option = new JSONObject();
                    option.put("description", toUtf8(poll.getOption(i).text));
                    options.put(option);
                }
                poll_data.put("options", options);
            } catch (JSONException ex) {
            }
            // A JSON error while the poll was built is ignored, and the partly filled poll is
            // still attached.
            putOptional(r, "poll", poll_data);
        }

        // The returned text is dropped, so callers learn the outcome only from the boolean.
        sendAction("setNews", r);
        SessionManager.newsEntries = null;
        return lastResult;
    }

    /**
     * The body is [userId, [candidate ids...]]. Because ignoreReturn is set, resultData.name
     * becomes "" and the result is true whenever a logged-in user sent it.
     */
    public static boolean saveNextSeasonCandidates(Vector<Integer> nextSeasonCandidates, final FilterOption resultData) {
        if (!loggedIn || SessionManager.currentUser == null) return false;

        JSONArray action_parameters = new JSONArray();
        action_parameters.put(SessionManager.currentUser.userId);
        JSONArray candidates = new JSONArray();
        for (Integer i : nextSeasonCandidates) {
            candidates.put(i);
        }
        action_parameters.put(candidates);
        resultData.name = sendActionRaw("setNextSeasonCandidates", action_parameters, true, "ajson3.php");

        SessionManager.newsEntries = null;
        return lastResult;
    }

    /**
     * Sends a comment whose contents the caller builds as a JSON array. Returns true only for
     * status OK; any other reply clears lastMessage and returns false, and an exception also logs
     * out.
     */
    public static boolean createComment(JSONArray array) {
        if (loggedIn && SessionManager.currentUser != null) {
            try {
                // The user id is appended to the caller's own array, so that array is changed in
                // place.
                array.put(SessionManager.currentUser.userId);

                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("uid", uid);
                    jsonData.put("cid", SessionManager.currentUser.userId);
                    jsonData.put("action", array);

                    jsonData.put("method", "createComment");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String data = streamToString(openConnection(jsonData.toString(), "ajson3.php"));
                JSONObject respData = new JSONObject(data);

                // The news cache is cleared whatever the status, as soon as the reply parsed as
                // JSON.
                SessionManager.newsEntries = null;
                if (respData.has("status") && respData.getString("status").equalsIgnoreCase("OK")) {
                    return true;
                }
                lastMessage = "";
            } catch (Exception e) {
                FileLogger.log("comparser", e.getMessage());
                loggedIn = false;
                return false;
            }

        }

        return false;
    }

    public static boolean calculateOffers(JSONObject jsonData, FilterOption resultData) {
        if (!loggedIn || SessionManager.currentUser == null) return false;

        try {
            JSONObject request = new JSONObject();
            try {
                request.put("uid", uid);
                request.put("cid", SessionManager.currentUser.userId);
                request.put("action", jsonData);
                request.put("method", "calculateOffers");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String data = streamToString(openConnection(request.toString(), "ajson3.php"));

            JSONObject respData = new JSONObject(data);

            // Both caches are dropped before the status is checked, so the market and watchlist
            // reload even after an error.
            SessionManager.transferPlayers = null;
            SessionManager.watchlistPlayers = null;
            if (respData.has("status") && respData.getString("status").equalsIgnoreCase("OK")) {
                // The outer status only says that the request was handled. The first entry of
                // "response" carries the result, and its "message" is passed back when its status
                // is error.
                JSONObject result = respData.getJSONArray("response").getJSONObject(0);
                if (result.has("status") && result.getString("status").equalsIgnoreCase("error")) {
                    String msg = result.getString("message");
                    resultData.name = msg;
                    return false;
                }
                return true;
            } else {
                resultData.name = "unknown error processing exchange offer";
                return false;
            }
        } catch (Exception e) {
            FileLogger.log("comparser", e.getMessage());
            loggedIn = false;
        }

        return false;
    }

    /**
     * Puts players on the watchlist or removes them by id, as "put" or "del". The watchlist cache
     * is cleared first. An exception here is only logged, and loggedIn is kept.
     */
    public static boolean addToWatchlist(boolean add, ArrayList<Player> players) {
        if (!loggedIn) return false;
        SessionManager.watchlistPlayers = null;

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("uid", uid);
            jsonData.put("cid", SessionManager.currentUser.userId);
            jsonData.put("met", add ? "put" : "del");

            ArrayList<Integer> idList = new ArrayList<Integer>();
            for (Player p : players) {
                idList.add(p.playerId);
            }
            jsonData.put("ids", new JSONArray(idList));

            String data = streamToString(openConnection(jsonData.toString(), "awatchlist3.php"));

            JSONObject respData = new JSONObject(data);
            if (respData.has("status") && respData.getString("status").equalsIgnoreCase("ok")) {
                FileLogger.log("comparser", "addToWatchlist ok", 2);
                return true;
            } else {
                FileLogger.log("comparser", "addToWatchlist Error fail");
                return false;
            }
        } catch (Exception e) {
            FileLogger.log("comparser", "exception: " + e.getMessage());
        }

        return false;
    }

    /**
     * Posts data gzip-compressed to baseUrl, plus a locale prefix and the script name. It returns
     * a UTF-8 reader over the reply for status 200, and null otherwise. Example: with isGermanSite
     * true and "ajson3.php", the address ends in "de_ajson3.php", and a leading http is switched
     * to https.
     */
    private static InputStreamReader openConnection(String data, String filename) {
        String sData = data;

        String locale = "";
        if (SessionManager.isGermanSite())
            locale = "de_";
        else if (SessionManager.isSpanishSite())
            locale = "es_";

        String cURL = (baseUrl + locale + filename).replaceFirst("^http://", "https://");
        FileLogger.log("comparser", "request: " + locale + filename);
        HttpURLConnection urlConnection;

        try {
            URL url = new URL(cURL);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("User-Agent", "comdroid18 (Android) Version " + appVersion);
            // The connection gets 45 s to connect and 30 s per read; a timeout arrives as an
            // IOException below.
            urlConnection.setConnectTimeout(45000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml");

            // The JSON text is encoded with the platform default charset and gzip-compressed.
            // Closing out writes the gzip trailer and closes the connection's output stream before
            // the response code is read.
            BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(urlConnection.getOutputStream()), 8192);
            out.write(sData.getBytes());
            out.close();


            urlConnection.getOutputStream().close();

            // Only 200 returns a reader. Any other status returns null, which streamToString turns
            // into "", and that then fails JSON parsing in callers.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
            } else {
                FileLogger.log("comparser", "Response code: " + responseCode);
                FileLogger.log("comparser", "data: " + sData);
                return null;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            // Any IOException, whether a timeout or not, sets timedOut and logs out.
            timedOut = true;
            loggedIn = false;
            FileLogger.log("comparser", "TIMEOUT");
            return null;
        }

        // Reached only after MalformedURLException. A 200 reply returns above without resetting
        // timedOut.
        timedOut = false;
        return null;
    }

    /**
     * Encodes to UTF-8 bytes and decodes them with the platform default charset. Where that
     * default is UTF-8, the text comes back unchanged. If UTF-8 were unsupported, the input would
     * be returned as is.
     */
    public static String toUtf8(String input) {
        String result = input;
        try {
            result = new String(input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * Builds the standard wrapper of uid, cid, action body and method name. Returns null without a
     * current user or on a JSON error, so callers must check the result before calling toString.
     */
    private static <T> JSONObject buildAction(String method, T data) {
        if (SessionManager.currentUser == null) return null;

        try {
            JSONObject request = new JSONObject();
            request.put("uid", uid);
            request.put("cid", SessionManager.currentUser.userId);
            request.put("action", data);
            request.put("method", method);
            return request;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The news list acts as a cache. A non-null newsEntries skips the request, which is why
     * the posting methods reset it to null.
     */
    public static void loadNews() {
        if (!loggedIn || SessionManager.newsEntries != null || SessionManager.currentUser == null) return;

        JSONObject requestData = newRequestObject();
        if (requestData==null) {
            loggedIn = false;
            return;
        }

        // Only the first 40 entries are requested.
        putOptional(requestData, "start", 0);
        putOptional(requestData, "limit", 40);

        NewsParser parser = new NewsParser();
        String data = streamToString(openConnection(requestData.toString(), "anews3.php"));
        parser.parse(data);

        // A parser error logs out and leaves the cache null, so the next call tries again.
        if (parser.hasError()) {
            loggedIn = false;
            return;
        }

        SessionManager.newsEntries = parser.getNewsItems();
    }

    /**
     * The community id comes from the argument, not from the current user. A failed parse sets
     * transferHistory to null.
     */
    public static void loadTransferHistory(int communityId) {
        if (!loggedIn) return;

        JSONObject jsonData = new JSONObject();
        JSONObject action = new JSONObject();
        try {
            jsonData.put("uid", uid);
            jsonData.put("cid", SessionManager.currentUser.userId);
            action.put("teamid", communityId);

            jsonData.put("action", action);
            jsonData.put("method", "getHistoryTransfers");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = streamToString(openConnection(jsonData.toString(), "ajson3.php"));

        TransferJsonParser parser = new TransferJsonParser();
        parser.parseTransfers(data, false);

        if (parser.hasFailed()) {
            FileLogger.log("comparser", "fail: GetTransferHistory");
            SessionManager.transferHistory = null;
            return;
        }

        SessionManager.transferHistory = parser.getTransfers();
    }


    /**
     * Reads the device uid and stores the current user as an account if there is one. Then it
     * refreshes the account list and the auto-login id from the database and closes the connection
     * before returning.
     */
    public static void saveAccountState(Context currentContext) {

        AccountDatabase database = new AccountDatabase((currentContext));
        uid = database.getUniqueId();
        if (SessionManager.currentUser != null) {
            database.findOrAddAccount(SessionManager.currentUser);
        }
        SessionManager.userList = database.getAllAccounts();
        SessionManager.autoLoginId = database.getAutoLoginId();
        database.closeConnection();
    }

    /**
     * Fills playerBase from two reply sections, "info" and "stats", each with its own status.
     * Failures are only logged and do not clear loggedIn.
     */
    public static void loadPlayerInfo(Player playerBase) {
        if (!loggedIn) return;

        String data;
        PlayerInfoParser parser = new PlayerInfoParser(playerBase);

        int pid = playerBase.resolveId();
        if (pid == 0) return;

        if (SessionManager.currentUser == null) return;

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("uid", uid);
            requestData.put("cid", SessionManager.currentUser.userId);
            requestData.put("playerid", pid);
            requestData.put("teamid", SessionManager.currentUser.communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        data = streamToString(openConnection(requestData.toString(), "aplayerinfo.php"));

        try {
            JSONObject respData = new JSONObject(data);
            if (respData.has("info")) {
                JSONObject info = respData.getJSONObject("info");
                if (info.has("status") && info.getString("status").equalsIgnoreCase("ok") && info.has("playerinfo")) {
                    JSONObject playerinfo = info.getJSONObject("playerinfo");
                    parser.parseObject(playerinfo);
                    if (parser.hasError()) {
                        FileLogger.log("comparser", "fail: GetPlayerInfo");
                        return;
                    }
                }
            }
            if (respData.has("stats")) {
                JSONObject stats = respData.getJSONObject("stats");
                if (stats.has("status") && stats.getString("status").equalsIgnoreCase("ok")) {
                    // status is removed so that parseObject sees only the stat fields.
                    stats.remove("status");
                    parser.parseObject(stats);
                    if (parser.hasError()) {
                        FileLogger.log("comparser", "fail: getPlayerStats");
                        return;
                    }
                }
            }

        } catch (Exception e) {
            FileLogger.log("comparser", e.getMessage());
        }

    }

    /**
     * The rule number is sent as its name from AccountInfo.ruleToName under settings.next_season,
     * along with the user name.
     */
    public static boolean setCommunitySettings(int nextSeasonRule, final FilterOption resultData) {
        if (SessionManager.currentUser == null) return false;

        JSONObject r = new JSONObject();
        putOptional(r, "communityid", SessionManager.currentUser.communityId);
        JSONObject settings = new JSONObject();
        String nextSeasonTransferMode = AccountInfo.ruleToName(nextSeasonRule);
        putOptional(settings, "next_season", nextSeasonTransferMode);
        putOptional(r, "settings", settings);
        putOptional(r, "userName", SessionManager.currentUser.username);

        resultData.name = sendAction("setCommunitySettings", r);
        return lastResult;
    }

    /**
     * A non-empty resultData.name after the call means an error text or the generic failure
     * message, and it disables the option and returns false. Only a successful offer clears the
     * watchlist cache.
     */
    public static boolean newOffer(int spPid, String price, final FilterOption resultData) {
        int iPrice = parseIntSafe(price);
        setPlayerPrice("newOffer", spPid, iPrice, resultData);
        if (resultData.name.length() > 0) {
            resultData.enabled = false;
            return false;
        }
        SessionManager.watchlistPlayers = null;
        return lastResult;
    }

    public static boolean acceptOffer(long offerId, final FilterOption resultData) {
        // Accepts an offer by id; no price is sent, and the market cache is cleared.
        return sendOfferAction("acceptOffer", offerId, 0, resultData);
    }

    /**
     * receiverId is sent as its toString() text, so any object whose text is the user id works.
     */
    public static boolean sendPrivateNews(String title, String message, Object receiverId) {
        if (SessionManager.currentUser == null) return false;

        JSONObject r = new JSONObject();
        putOptional(r, "userid_from", SessionManager.currentUser.userId);
        putOptional(r, "userid_to", receiverId.toString());
        putOptional(r, "title", toUtf8(title));
        putOptional(r, "message", toUtf8(message));

        sendAction("setPrivateNews", r);
        SessionManager.newsEntries = null;
        return lastResult;
    }

    /**
     * Returns 0 for text that is not a base-10 int, including "", null, "12.5" and values above
     * 2147483647.
     */
    private static int parseIntSafe(String price) {
        int iPrice;
        try {
            iPrice = Integer.parseInt(price);
        } catch (NumberFormatException e) {
            iPrice = 0;
        }
        return iPrice;
    }

    /**
     * Same request as openConnection, but made on an HttpsURLConnection with its own TLS context.
     * login, register, reloginAll and the community search and creation use it.
     */
    private static InputStreamReader openSecureConnection(String data, String filename) {
        String cURL;
        String localeDir = "";

        if (SessionManager.isGermanSite()) {
            localeDir = "de_";
        } else if (SessionManager.isSpanishSite()) {
            localeDir = "es_";
        }

        FileLogger.log("comparser", "request: " + localeDir + filename);

        try {
            String address = baseUrl;
            address += localeDir;
            address += filename;

            // Unlike openConnection, this replaces the first "http" anywhere in the address, not
            // just a leading scheme.
            address = address.replaceFirst("http", "https");
            cURL = address;

            URL url = new URL(cURL);

            HttpsURLConnection urlConnection;

            // The cast relies on the address being https after the replace above.
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setRequestProperty("User-Agent", "comdroid18 (Android) Version " + appVersion);
            urlConnection.setConnectTimeout(45000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml");

            // Passing null key and trust managers makes the context use the platform defaults. A
            // new context is built for each request.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());

            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(urlConnection.getOutputStream()), 8192);
            out.write(data.getBytes());
            out.close();

            urlConnection.getOutputStream().close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
            } else {
                FileLogger.log("comparser", "Response code: " + responseCode);
                // request carries credentials, so only its size is logged
                FileLogger.log("comparser", "data length: " + data.length());
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            timedOut = true;
            loggedIn = false;
            e.printStackTrace();
            FileLogger.log("comparser", "TIMEOUT");
            return null;
        } catch (NoSuchAlgorithmException e) {
            // A missing TLS algorithm or a key setup failure falls through to return null with
            // timedOut false, the same as a malformed address.
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        timedOut = false;
        return null;
    }

    /**
     * Stores versionName in appVersion for the User-Agent. If the lookup fails, the old value
     * stays and is returned.
     */
    public static String readAppVersion(Context currentContext) {
        try {
            PackageInfo info = currentContext.getPackageManager().getPackageInfo(
                    currentContext.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.log("comparser", "can not determine version");
        }

        return appVersion;
    }

    /**
     * Runs only when transferPlayers is null, so setting it to null forces a reload. Offers in both
     * history sections are split by whether offerTeamId equals the current user id.
     */
    public static void loadMarket() {

        // loggedIn is not checked here; refreshLineup and loadManagerLineup check it before they
        // call this.
        if (SessionManager.transferPlayers != null) return;

        try {
            String raw;

            JSONObject requestData = new JSONObject();
            try {
                requestData.put("uid", uid);
                requestData.put("cid", SessionManager.currentUser.userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PlayerJsonParser parser = new PlayerJsonParser();
            raw = streamToString(openConnection(requestData.toString(), "amarket3.php"));
            parser.parseJsonResponse("transferPlayers", raw, true);

            // A failed parse is only logged. Whatever the parser returns is still stored, so the
            // cache counts as loaded.
            if (parser.isParseFailed()) {
                FileLogger.log("comparser", "fail: getTransferPlayers");
            }

            SessionManager.transferPlayers = parser.getPlayers();
            SessionManager.markOnExchangeMarket(SessionManager.transferPlayers);
            FileLogger.log("comparser", "got players on market");

            // Both offer lists are rebuilt from scratch on each load before the history sections
            // are sorted into them.
            SessionManager.offersToMe = new ArrayList<Player>();
            SessionManager.myOffers = new ArrayList<Player>();

            PlayerJsonParser offersParser = new PlayerJsonParser();
            offersParser.parseJsonResponse("currentOffers", raw, false);
            // Current offers are merged into the user's own players before player details are
            // synced.
            SessionManager.mergeOwnPlayers(offersParser.getPlayers());
            FileLogger.log("comparser", "got offers from user");

            SessionManager.syncPlayerDetails();

            PlayerJsonParser historyParser = new PlayerJsonParser();
            historyParser.parseJsonResponse("historicOffers", raw, false);

            // Example: with user id 42, an entry whose offerTeamId is 42 goes to myOffers and
            // every other entry to offersToMe. Without a current user, all entries go to
            // offersToMe.
            if (SessionManager.currentUser != null) {
                for (Player p : historyParser.getPlayers()) {
                    if (p.offerTeamId == SessionManager.currentUser.userId) {
                        SessionManager.myOffers.add(p);
                    } else {
                        SessionManager.offersToMe.add(p);
                    }
                }
            } else {
                SessionManager.offersToMe.addAll(historyParser.getPlayers());
            }

            // The second history section is split by the same rule and appended after the first.
            PlayerJsonParser olderHistoryParser = new PlayerJsonParser();
            olderHistoryParser.parseJsonResponse("historicOffers2", raw, false);

            if (SessionManager.currentUser != null) {
                for (Player p : olderHistoryParser.getPlayers()) {
                    if (p.offerTeamId == SessionManager.currentUser.userId) {
                        SessionManager.myOffers.add(p);
                    } else {
                        SessionManager.offersToMe.add(p);
                    }
                }
            } else {
                SessionManager.offersToMe.addAll(olderHistoryParser.getPlayers());
            }

            FileLogger.log("comparser", "Offers to user: " + SessionManager.offersToMe.size());

            SessionManager.renumberPlayerIndexes();

        } catch (Exception e) {
            FileLogger.log("comparser", "GetMarket: " + e.getMessage());
            e.printStackTrace();
            loggedIn = false;
        }

    }

    /**
     * The id argument is sent as "transferid". The server's reply text is dropped and only
     * lastResult is returned.
     */
    public static boolean cancelTransfer(int playerId) {
        if (SessionManager.currentUser == null) return false;
        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        putOptional(r, "transferid", playerId);
        sendAction("cancelTransfer", r);
        return lastResult;
    }

    public static boolean directOffer(int spPid, String price, final FilterOption resultData) {
        // The watchlist cache is cleared before sending, whatever the outcome.
        SessionManager.watchlistPlayers = null;
        int iPrice = parseIntSafe(price);
        return setPlayerPrice("directOffer", spPid, iPrice, resultData);
    }

    public static boolean declineOffer(long offerId, final FilterOption resultData) {
        return sendOfferAction("declineOffer", offerId, 0, resultData);
    }

    /**
     * Returns the games of one event, links included. It returns null when not logged in, on a
     * non-OK status, or on an exception, and the exception also logs out. The returned matchday is
     * tagged with the event id.
     */
    public static Matchday loadGamesByEvent(int currentEventId) {

        if (!loggedIn) return null;
        try {

            JSONObject subData = new JSONObject();
            subData.put("eventid", currentEventId);
            subData.put("withlinks", 1);

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("uid", uid);
                jsonData.put("cid", SessionManager.currentUser.userId);
                jsonData.put("action", subData);
                jsonData.put("method", "getGamesByEventId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String raw = streamToString(openConnection(jsonData.toString(), "ajson3.php"));

            JSONObject respData = new JSONObject(raw);
            if (respData.has("status") && respData.getString("status").equalsIgnoreCase("OK")) {
                GamesParser parser = new GamesParser();
                parser.parseResponse(respData, false);
                lastMessage = "";
                // return final result
                Matchday md = parser.getGameData();
                md.eventId = currentEventId;
                return md;
            }

        } catch (Exception e) {
            FileLogger.log("comparser", e.getMessage());
            loggedIn = false;
            return null;
        }

        return null;
    }

    /**
     * The market is loaded before the lineup, and the lineup is fetched only while playerPool is
     * null.
     */
    public static void refreshLineup() {
        if (loggedIn) {
            loadMarket();
            if (SessionManager.playerPool == null) {
                loadLineup(true);
            }
        }
    }

    /**
     * Logs the current user in over the TLS connection. It prepares a storage directory for the
     * user's domain, picks a server, sends the credentials and lets LoginParser fill currentUser.
     * A userId of 0 means failure. The first failure retries once on the other server; later
     * failures put the parser's error into lastMessage.
     */
    public static void login(Context currentContext) {
        timedOut = false;
        lastMessage = "";

        if (SessionManager.currentUser == null) return;

        // Cached files for each domain go in their own directory under cachePath.
        SessionManager.storageDir = new File(SessionManager.cachePath + SessionManager.currentUser.domain);
        if (!SessionManager.storageDir.exists()) SessionManager.storageDir.mkdirs();

        String met = "login";
        String data = "";

        if (SessionManager.currentUser.domain == null || SessionManager.currentUser.username == null) return;
        if (SessionManager.currentUser.password == null) return;

        // The first login picks a random server, and each later call, the retry below included,
        // switches to the other one. Example: a random pick of 1 is followed by 0 on the retry.
        if (serverIndex == -1) {
            selectServer();
        } else {
            selectNextServer();
        }

        // The domain's game gives the sport type.
        int sportType = ServerRegistry.sportTypeOf(SessionManager.currentUser.domain);

        SessionManager.sportType = sportType;

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("uid", uid);
            requestData.put("dom", SessionManager.currentUser.domain);
            requestData.put("met", met);
            // Ampersands in the username and password are sent as &amp;, so the server-side
            // decoding has to expect this form.
            requestData.put("nic", SessionManager.currentUser.username.replaceAll("&", "&amp;"));
            requestData.put("pas", SessionManager.currentUser.password.replaceAll("&", "&amp;"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // get app version
        readAppVersion(currentContext);

        // The version was read just above, so the User-Agent of this login request carries it.
        try {
            LoginParser loginParser = new LoginParser();

            // the request holds the password, so it is not logged as a whole
            FileLogger.log("comparser", "login request for domain " + SessionManager.currentUser.domain);

            data = streamToString(openSecureConnection(requestData.toString(), "alogin4.php"));
            loginParser.parseLogin(SessionManager.currentUser, data);





            // updateRegion runs before the timeout check, so it runs on every path that reached
            // the request.
            SessionManager.updateRegion();

            // On a timeout the method returns without setting lastMessage; openSecureConnection
            // has already cleared loggedIn.
            if (timedOut) return;

            boolean success = (SessionManager.currentUser.userId != 0);

            if (!success) {
                loggedIn = false;
                FileLogger.log("comparser", "login fails: " + loginParser.getError());
                // An error starting with "Login is currently limited" suppresses the retry, so its
                // text reaches lastMessage at once.
                if (loginParser.getError().startsWith("Login is currently limited")) {
                    firstLoginAttempt = false;
                }
                if (firstLoginAttempt) {
                    firstLoginAttempt = false;
                    // The recursive call sees serverIndex set and switches servers.
                    // firstLoginAttempt is false by then, so there is at most one retry until
                    // resetServer is called.
                    login(currentContext);
                } else {
                    lastMessage = loginParser.getError();
                }
                return;
            }

            // For level 0, the server's user id is stored with the local account.
            if (SessionManager.currentUser.level==0) {
                AccountDatabase database = new AccountDatabase(currentContext);
                database.setAccountUserId(SessionManager.currentUser.accountId, SessionManager.currentUser.userId);
                FileLogger.log("comparser", "YAY "+SessionManager.currentUser.accountId+" "+SessionManager.currentUser.userId);
                database.close();
            }

            // An adService other than -1 overrides the region that updateRegion set above.
            if (SessionManager.currentUser.adService != -1) {
                SessionManager.region = SessionManager.currentUser.adService;
            }

            loggedIn = true;
            FileLogger.log("comparser", SessionManager.currentUser.toString());
        } catch (Exception e) {
            FileLogger.log("comparser", "LOGIN: "+e.getMessage());
            e.printStackTrace();
            loggedIn = false;
        }
    }

    /**
     * Fetches the notification settings and parses them with NotificationSettings.parse; when the
     * connection fails, parse receives "". loggedIn is not checked here.
     */
    public static NotificationSettings loadNotification(Context currentContext) {

        JSONObject parameters = new JSONObject();
        putOptional(parameters, "userid", SessionManager.currentUser.userId);
        JSONObject request = buildAction("getMobileNotification", parameters);
        if (request == null) return null;

        String response = streamToString(openConnection(request.toString(), "ajson3.php"));
        return NotificationSettings.parse(response);
    }

    /**
     * Loads total and live scores from one reply, and only when logged in and no leaderboard is
     * cached. The total list is stored even after a failed parse, so the cache counts as loaded.
     * Managers are ranked after both sections have been read.
     */
    public static void loadLeaderboards() {

        if (!loggedIn || SessionManager.leaderboard != null) return;

        try {
            String raw;

            JSONObject requestData = new JSONObject();
            try {
                requestData.put("uid", uid);
                requestData.put("cid", SessionManager.currentUser.userId);
                requestData.put("tid", SessionManager.currentUser.communityId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LeaderboardParser totalParser = new LeaderboardParser();
            raw = streamToString(openConnection(requestData.toString(), "aleaderboard2.php"));
            FileLogger.log("boardParser", raw);
            // totalScore items sit under "scoreitems" and liveScore items under "playeritem". The
            // final flag differs between the two calls and is passed to the parser as given.
            totalParser.parseResponse("totalScore", "scoreitems", raw, true);

            if (totalParser.isParseFailed()) {
                FileLogger.log("comparser", "fail: getTotalScore");
            }

            SessionManager.leaderboard = totalParser.getManagers();
            FileLogger.log("comparser", "got total score");

            LeaderboardParser liveParser = new LeaderboardParser();
            liveParser.parseResponse("liveScore", "playeritem", raw, false);
            SessionManager.liveLeaderboard = liveParser.getManagers();
            // liveEvents also feeds copyMarketFlags in loadManagerLineup.
            SessionManager.liveEvents = liveParser.getEvents();

            FileLogger.log("comparser", "got live score: " + SessionManager.liveEvents.size());
            LeaderboardParser.rankManagers(SessionManager.leaderboard);

        } catch (Exception e) {
            FileLogger.log("comparser", "GetLeaderboards: " + e.getMessage());
            e.printStackTrace();
            loggedIn = false;
        }

    }

    /**
     * Returns the current games of the user's community, links included. It returns null when not
     * logged in, on a non-OK status, or on an exception, and the exception also logs out.
     */
    public static Matchday loadCurrentGames() {

        if (!loggedIn) return null;
        try {

            JSONObject subData = new JSONObject();
            subData.put("teamid", SessionManager.currentUser.communityId);
            subData.put("withlinks", 1);

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("uid", uid);
                jsonData.put("cid", SessionManager.currentUser.userId);
                jsonData.put("action", subData);
                jsonData.put("method", "getCurrentGames");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String raw = streamToString(openConnection(jsonData.toString(), "ajson3.php"));

            JSONObject respData = new JSONObject(raw);
            if (respData.has("status") && respData.getString("status").equalsIgnoreCase("OK")) {
                GamesParser parser = new GamesParser();
                parser.parseResponse(respData, false);
                lastMessage = "";
                // return final result
                return parser.getGameData();
            }

        } catch (Exception e) {
            FileLogger.log("comparser", e.getMessage());
            loggedIn = false;
            return null;
        }

        return null;
    }

    /**
     * Logs in every stored account with "noextra" set, without making any of them current. It
     * returns the list with each userId filled, or 0 where the login failed. It uses whichever
     * server is already selected. A timeout stops the loop and returns the list as it stands,
     * while other exceptions only skip that account.
     */
    public static ArrayList<AccountInfo> reloginAll(Context currentContext) {

        AccountDatabase database = new AccountDatabase(currentContext);
        ArrayList<AccountInfo> accountList = database.getAllAccounts();
        database.closeConnection();
        if (accountList == null) return null;

        for (AccountInfo acc : accountList) {

            timedOut = false;
            lastMessage = "";

            String met = "login";

            JSONObject requestData = new JSONObject();
            try {
                requestData.put("uid", uid);
                requestData.put("dom", acc.domain);
                requestData.put("met", met);
                requestData.put("noextra", "yes");
                requestData.put("nic", acc.username.replaceAll("&", "&amp;"));
                requestData.put("pas", acc.password.replaceAll("&", "&amp;"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                appVersion = currentContext.getPackageManager().getPackageInfo(
                        currentContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                FileLogger.log("comparser", "can not determine version");
            }

            try {
                LoginParser loginParser = new LoginParser();

                // Reset first, so an account whose login fails ends with userId 0 rather than an
                // old id.
                acc.userId = 0;
                loginParser.parseLogin(acc, streamToString(openSecureConnection(requestData.toString(), "alogin4.php")));

                if (timedOut) return accountList;

                FileLogger.log("comparser", "login id: " + acc.userId);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return accountList;
    }

    /**
     * The locked flag stops a second request while one runs. It is set before sending and
     * cleared once the answer is in, also when parsing fails.
     */
    public static boolean loadPredictionTeam() {
        if (!loggedIn || SessionManager.schedule.locked || SessionManager.predictionStandings != null) return false;

        JSONObject requestData = newRequestObject();
        if (requestData==null) return false;

        // teamid selects the community; the same script also serves loadPredictionGame.
        putOptional(requestData, "teamid", SessionManager.currentUser.communityId);

        SessionManager.schedule.locked = true;
        PredictionStandingsParser parser = new PredictionStandingsParser();
        String data = streamToString(openConnection(requestData.toString(), "apredictiongame.php"));
        parser.parse(data);
        SessionManager.schedule.locked = false;
        if (parser.hasFailed()) return false;
        // A non-null predictionStandings makes later calls return false, so setting it to null
        // forces a reload.
        SessionManager.predictionStandings = parser.getStandings();
        return true;
    }

    /**
     * Cached like the market: it runs only while watchlistPlayers is null, and the offer and
     * watchlist actions reset it. A reply without status ok or without players keeps the cache
     * null and the session. A parse failure or an exception logs out.
     */
    public static void loadWatchlist() {
        if (!loggedIn) return;
        if (SessionManager.watchlistPlayers != null) return;

        try {
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("uid", uid);
                requestData.put("cid", SessionManager.currentUser.userId);
                requestData.put("met", "get");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String data = streamToString(openConnection(requestData.toString(), "awatchlist3.php"));
            FileLogger.log("comparser", "GetWatchlist");
            JSONObject respData = new JSONObject(data);
            if (respData.has("status") &&
                    respData.getString("status").equalsIgnoreCase("ok") &&
                    respData.has("players")) {
                JSONArray players = respData.getJSONArray("players");
                PlayerJsonParser parser = new PlayerJsonParser();
                parser.parseArray(players, true);
                if (parser.isParseFailed()) {
                    loggedIn = false;
                    FileLogger.log("fail getWatchlist");
                    return;
                }
                FileLogger.log("comparser", "getWatchlist finish");
                SessionManager.watchlistPlayers = parser.getPlayers();
            }

        } catch (Exception e) {
            FileLogger.log("comparser", e.getMessage());
            loggedIn = false;
        }
    }

    /**
     * Joins the community stored in currentUser, with its password, through aregister.php.
     * sendActionRaw sends only when logged in, so this needs a completed login or register first.
     */
    public static boolean assignToCommunity() {
        if (SessionManager.currentUser == null) return false;

        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        putOptional(r, "communityid", SessionManager.currentUser.communityId);
        putOptional(r, "password", SessionManager.currentUser.communityPassword);
        putOptional(r, "domain", SessionManager.currentUser.domain);

        lastMessage = sendActionToScript("assignToCommunity", r, "aregister.php");
        return lastResult;
    }

    /**
     * The server picks the community itself, and the reply text goes to lastMessage.
     */
    public static boolean assignToRandomCommunity() {
        if (SessionManager.currentUser == null) return false;

        JSONObject r = new JSONObject();
        putOptional(r, "userid", SessionManager.currentUser.userId);
        putOptional(r, "domain", SessionManager.currentUser.domain);

        lastMessage = sendActionToScript("assignToRandomCommunity", r, "aregister.php");
        return lastResult;
    }

    /**
     * LoginParser.parseCommunityLogin fills currentUser's community fields from the reply. A null
     * request, which means no current user, logs out.
     */
    public static void loadCommunitySettings() {
        if (loggedIn) {
            JSONObject parameters = new JSONObject();
            putOptional(parameters, "userid", SessionManager.currentUser.userId);
            putOptional(parameters, "communityid", SessionManager.currentUser.communityId);

            JSONObject request = buildAction("getCommunitySettings", parameters);
            if (request != null) {
                String ret = streamToString(openConnection(request.toString(), "ajson3.php"));
                LoginParser parser = new LoginParser();
                parser.parseCommunityLogin(SessionManager.currentUser, ret);
            } else {
                loggedIn = false;
            }
        }
    }

    /**
     * Picks one of the two servers at random, and only the third nextInt value is used. r % 2
     * gives -1 for an odd negative number, which maps to 1: -7 gives 1, while 6 and -6 give 0. The
     * base address and the image address are set together.
     */
    private static void selectServer() {
        Random rand = new Random();
        int r = rand.nextInt();
        r = rand.nextInt();
        r = rand.nextInt();
        serverIndex = r % 2;
        if (serverIndex < 0) serverIndex = 1;

        if (serverIndex == 0) {
            baseUrl = "http://server-a.example/";
            imageBaseUrl = "http://images.example/img";
            FileLogger.log("comparser", "using server A");
        } else {
            baseUrl = "http://server-b.example/";
            imageBaseUrl = "http://images.example/img";
            FileLogger.log("comparser", "using server B");
        }

    }

    /**
     * Toggles between the two servers: 0 becomes 1 and 1 becomes 0.
     */
    private static void selectNextServer() {
        serverIndex++;
        serverIndex %= 2;
        if (serverIndex == 0) {
            baseUrl = "http://server-a.example/";
            imageBaseUrl = "http://images.example/img";
            FileLogger.log("comparser", "selectnext: server A");
        } else {
            baseUrl = "http://server-b.example/";
            imageBaseUrl = "http://images.example/img";
            FileLogger.log("comparser", "selectnext: server B");
        }
    }

    /**
     * Refreshes only the squad part of the lineup and keeps playerPool.
     */
    private static void reloadLineup() {
        loadLineup(false);
    }

    /**
     * Starts a request holding only uid and cid, and callers add their fields at the top level.
     * Returns null without a current user.
     */
    private static JSONObject newRequestObject() {
        if (SessionManager.currentUser == null) return null;

        JSONObject result;
        try {
            result = new JSONObject();
            result.put("uid", uid);
            result.put("cid", SessionManager.currentUser.userId);
            return result;
        } catch (JSONException e) {
        }
        return null;

    }
}
