// Stand-in for the game server and the other hosts the app contacts (the real ones can't be had
// here). It holds a small in-memory game seeded from stubs/game.json and answers the app's
// requests in the shapes its parsers read: the game scripts over TLS on 127.0.0.1:443, and the
// plain-HTTP fetches (images, about pages, team list, feeds) on :80. stubs/hosts maps the app's
// host names to 127.0.0.1; stubs/standin.p12 holds the certificate and is the trust store.
package de.pelnevan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {
    private static final int COMPUTER = 1;
    private static final String[] TACTICS = {"4-4-2", "3-4-3", "3-5-2", "4-3-3", "4-5-1", "3-6-1", "4-2-4", "5-3-2", "5-4-1", "3-3-4", "4-6-0", "5-2-3"};
    private static GameServer instance;

    /** While true the tracking collector answers 503, as an unreachable collector would. */
    public volatile boolean collectorDown;

    /** Every request body the app sent, by script (or path), for checks of what the app sends. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<Integer, String> clubs = new LinkedHashMap<>();
    private final Map<Integer, Community> communities = new LinkedHashMap<>();
    private final Map<Integer, Manager> managers = new LinkedHashMap<>();
    private final Map<Integer, Tradable> players = new LinkedHashMap<>();
    private final Map<Integer, String> market = new LinkedHashMap<>();
    private final Map<Long, Offer> offers = new LinkedHashMap<>();
    private final List<Transfer> transfers = new ArrayList<>();
    private final List<News> news = new ArrayList<>();
    private final List<Matchday> matchdays = new ArrayList<>();
    private final List<JSONObject> trackedBatches = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private int currentEvent;
    private long nextId = 20000;

    static final class Community { int id; String name, type, password, nextSeason; }
    static final class Manager {
        int id, community, budget, points, tactic;
        String username, password, fullname, type, domain = "classic.comunio.com";
        boolean leader;
        final Set<Integer> starters = new HashSet<>(), substitutes = new HashSet<>(), nextSeason = new HashSet<>(), watchlist = new HashSet<>();
        final Set<Integer> notifications = new HashSet<>();
        final Map<Integer, int[]> tips = new HashMap<>();
    }
    static final class Tradable { int id, club, value, points, owner, lastPoints, askingPrice; String name, position, status; }
    static final class Offer {
        long id; int player, from, to, price; String status = "pending", date; boolean exchange;
        final List<Integer> demanded = new ArrayList<>(), offered = new ArrayList<>();
    }
    static final class Transfer { int id, from, to, player; String date, status; }
    static final class News {
        long id; int community, recipient, sender; String from, title, message, date;
        final List<News> comments = new ArrayList<>();
        String pollQuestion, pollEnd; final List<String> options = new ArrayList<>(); final Map<Integer, Integer> votes = new HashMap<>();
    }
    static final class Matchday { int eventId; String event, date; final List<Game> games = new ArrayList<>(); }
    static final class Game { int id, home, guest, homeGoals, guestGoals; String kickoff; boolean started; }

    private GameServer() {
    }

    /** Starts the stand-in once per JVM (TLS on 443, HTTP on 80) and returns it. */
    public static synchronized GameServer start() throws Exception {
        if (instance != null) {
            return instance;
        }
        GameServer server = new GameServer();
        server.reset();
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", server::handle);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", server::handle);
        http.start();
        instance = server;
        return server;
    }

    /** Starts a new game from stubs/game.json. */
    public synchronized void reset() throws IOException, JSONException {
        clubs.clear(); communities.clear(); managers.clear(); players.clear(); market.clear(); offers.clear();
        transfers.clear(); news.clear(); matchdays.clear(); requests.clear(); trackedBatches.clear(); pushTokens.clear();
        collectorDown = false;
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/game.json")), StandardCharsets.UTF_8));
        for (JSONArray c : rows(seed, "clubs")) clubs.put(c.getInt(0), c.getString(1));
        for (JSONArray c : rows(seed, "communities")) {
            Community co = new Community();
            co.id = c.getInt(0); co.name = c.getString(1); co.type = c.getString(2); co.password = c.getString(3); co.nextSeason = c.getString(4);
            communities.put(co.id, co);
        }
        for (JSONArray m : rows(seed, "managers")) {
            Manager ma = new Manager();
            ma.id = m.getInt(0); ma.username = m.getString(1); ma.password = m.getString(2); ma.fullname = m.getString(3);
            ma.type = m.getString(4); ma.leader = m.getBoolean(5); ma.budget = m.getInt(6); ma.community = m.getInt(7); ma.points = m.getInt(8);
            managers.put(ma.id, ma);
        }
        for (JSONArray p : rows(seed, "players")) {
            Tradable t = new Tradable();
            t.id = p.getInt(0); t.name = p.getString(1); t.club = p.getInt(2); t.position = p.getString(3); t.value = p.getInt(4);
            t.points = p.getInt(5); t.status = p.getString(6); t.owner = p.getInt(7); t.lastPoints = p.getInt(8);
            players.put(t.id, t);
        }
        for (Manager m : managers.values()) {
            startingLineup(m);
            for (int n = 1; n <= 12; n++) m.notifications.add(n);
        }
        for (JSONArray l : rows(seed, "market")) market.put(l.getInt(0), l.getString(1));
        for (JSONArray o : rows(seed, "offers")) {
            Offer of = new Offer();
            of.id = o.getLong(0); of.player = o.getInt(1); of.from = o.getInt(2); of.to = o.getInt(3); of.price = o.getInt(4); of.date = "2018-08-21";
            offers.put(of.id, of);
        }
        for (JSONArray n : rows(seed, "news")) {
            News ne = new News();
            ne.id = n.getLong(0); ne.from = n.getString(1); ne.title = n.getString(2); ne.message = n.getString(3);
            ne.community = 501; ne.date = "2018-08-20T10:00:00+02:00";
            if (!n.isNull(4)) {
                JSONArray poll = n.getJSONArray(4);
                ne.pollQuestion = poll.getString(0);
                for (int i = 1; i < poll.length(); i++) ne.options.add(poll.getString(i));
            }
            news.add(ne);
        }
        JSONArray days = seed.getJSONArray("matchdays");
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            Matchday md = new Matchday();
            md.eventId = d.getInt("eventid"); md.event = d.getString("event"); md.date = d.getString("date");
            for (JSONArray g : rows(d, "games")) {
                Game ga = new Game();
                ga.id = g.getInt(0); ga.home = g.getInt(1); ga.guest = g.getInt(2); ga.homeGoals = g.getInt(3); ga.guestGoals = g.getInt(4);
                ga.kickoff = g.getString(5); ga.started = g.getBoolean(6);
                md.games.add(ga);
            }
            matchdays.add(md);
        }
        currentEvent = seed.getInt("currentEvent");
        for (JSONArray t : rows(seed, "transfers")) {
            Transfer tr = new Transfer();
            tr.id = t.getInt(0); tr.from = t.getInt(1); tr.to = t.getInt(2); tr.player = t.getInt(3); tr.date = t.getString(4); tr.status = t.getString(5);
            transfers.add(tr);
        }
    }

    private static List<JSONArray> rows(JSONObject o, String key) throws JSONException {
        List<JSONArray> out = new ArrayList<>();
        JSONArray a = o.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONArray(i));
        return out;
    }

    /** A manager's lineup for the 4-4-2: the first players of each position start, the next one per position sits on the bench. */
    private void startingLineup(Manager m) {
        m.starters.clear(); m.substitutes.clear(); m.tactic = 0;
        int[] need = {1, 4, 4, 2};
        String[] pos = {"keeper", "defender", "midfielder", "striker"};
        for (int i = 0; i < pos.length; i++) {
            int taken = 0;
            for (Tradable t : squad(m.id)) {
                if (!t.position.equals(pos[i])) continue;
                if (taken < need[i]) m.starters.add(t.id);
                else if (taken == need[i]) m.substitutes.add(t.id);
                taken++;
            }
        }
    }

    private List<Tradable> squad(int owner) {
        List<Tradable> out = new ArrayList<>();
        for (Tradable t : players.values()) if (t.owner == owner) out.add(t);
        return out;
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            byte[] body = readBody(ex.getRequestBody());
            String query = ex.getRequestURI().getRawQuery();
            byte[] reply;
            String type = "application/json; charset=utf-8";
            String script = path.substring(path.lastIndexOf('/') + 1).replaceFirst("^(de|es)_", "");
            if (path.endsWith(".php") && (host.startsWith("server-a") || host.startsWith("server-b"))) {
                String text = new String(body, StandardCharsets.UTF_8);
                requests.add(script + " " + text);
                reply = game(script, new JSONObject(text)).toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("collector.example") && collectorDown) {
                ex.sendResponseHeaders(503, -1);
                return;
            } else if (host.equals("collector.example")) {
                requests.add(path + " " + new String(body, StandardCharsets.UTF_8));
                reply = collect(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("tracking.example")) {
                requests.add(host + path + " " + new String(body, StandardCharsets.UTF_8));
                reply = ok().toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("images.example") && path.endsWith("mtime.dat")) {
                requests.add(host + path);
                // the images' times (id, seconds), one record each; the answer comes in two
                // packets a moment apart, as a longer one does over a network
                ByteArrayOutputStream records = new ByteArrayOutputStream();
                java.io.DataOutputStream times = new java.io.DataOutputStream(records);
                synchronized (this) {
                    for (int id : players.keySet()) {
                        times.writeInt(id);
                        times.writeInt(1534752000);
                    }
                }
                ex.sendResponseHeaders(200, 0);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(records.toByteArray(), 0, 8);
                    out.flush();
                    Thread.sleep(100);
                    out.write(records.toByteArray(), 8, records.size() - 8);
                }
                return;
            } else if (host.equals("config.tracker.example")) {
                requests.add(path + " " + new String(body, StandardCharsets.UTF_8));
                reply = trackerConfig().getBytes(StandardCharsets.UTF_8);
            } else {
                requests.add(host + path);
                Object[] page = page(host, path, query == null ? "" : query);
                if (page == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                type = (String) page[0];
                reply = (byte[]) page[1];
            }
            ex.getResponseHeaders().set("Content-Type", type);
            // like a real server, it compresses the answer for a client that asks for gzip
            if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(packed)) {
                    gz.write(reply);
                }
                reply = packed.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The app gzips its bodies without saying so: unpack them when they start with the gzip magic. */
    private static byte[] readBody(InputStream in) throws IOException {
        byte[] raw = in.readAllBytes();
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            return new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        }
        return raw;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("error", text);
    }

    // ---------------------------------------------------------------- game scripts

    private synchronized JSONObject game(String script, JSONObject req) throws JSONException {
        Manager me = managers.get(req.optInt("cid"));
        switch (script) {
            case "alogin4.php": return login(req);
            case "aregister.php": return register(req, me);
            case "ajson3.php":
                if (me == null) return error("not logged in");
                return action(req.getString("method"), req.get("action"), me);
            case "amarket3.php": return me == null ? error("not logged in") : marketReply(me);
            case "alineup4.php": return me == null ? error("not logged in") : lineupReply(req.has("oid") ? managers.get(req.getInt("oid")) : me, me);
            case "asearch.php": return me == null ? error("not logged in") : search(req.getJSONArray("search").getJSONObject(2), me);
            case "awatchlist3.php": return me == null ? error("not logged in") : watchlist(req, me);
            case "aplayerinfo.php": return me == null ? error("not logged in") : playerInfo(players.get(req.getInt("playerid")), me);
            case "aleaderboard2.php": return me == null ? error("not logged in") : leaderboards(me);
            case "anews3.php": return me == null ? error("not logged in") : newsReply(me);
            case "amatchgrades2.php": return matchGrades(req.optJSONArray("matches"));
            case "apredictiongame.php": return me == null ? error("not logged in") : (req.has("teamid") ? predictionStandings(me) : predictionSchedule(req.optInt("prevdays"), req.optInt("nextdays"), me));
            case "apush.php":
                pushTokens.put(req.getString("token"), req.getJSONArray("accounts").toString());
                return ok();
            default: return error("unknown script " + script);
        }
    }

    private Manager byName(String username) {
        for (Manager m : managers.values()) if (m.username.equalsIgnoreCase(username)) return m;
        return null;
    }

    private JSONObject login(JSONObject req) throws JSONException {
        Manager m = byName(req.getString("nic").replace("&amp;", "&"));
        if (m == null || !m.password.equals(req.getString("pas").replace("&amp;", "&"))) {
            return error("Wrong username or password");
        }
        m.domain = req.optString("dom", m.domain);
        return loginReply(m);
    }

    private JSONObject loginReply(Manager m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("userid", String.valueOf(m.id));
        Community c = communities.get(m.community);
        if (c != null) {
            o.put("teamid", String.valueOf(c.id));
            o.put("teamname", c.name);
        }
        o.put("fullname", m.fullname);
        o.put("budget", String.valueOf(m.budget));
        o.put("playertype", m.type);
        o.put("leader", String.valueOf(m.leader));
        o.put("adservice", "1");
        o.put("adservice_de", "1");
        o.put("adservice_es", "2");
        o.put("announce", "0001Welcome to the new season!");
        if (c != null) o.put("community", communityJson(c));
        return o;
    }

    private JSONObject communityJson(Community c) throws JSONException {
        return new JSONObject().put("id", String.valueOf(c.id)).put("name", c.name).put("type", c.type)
                .put("next_season", c.nextSeason).put("tradablechange", "true").put("substitutes", "true")
                .put("creditfactor", "CREDIT_FACTOR_STATIC").put("new_members", "NEW_MEMBERS_40_MILLION");
    }

    private JSONObject register(JSONObject req, Manager me) throws JSONException {
        String method = req.getString("method");
        JSONObject a = req.getJSONObject("action");
        switch (method) {
            case "registerNewUser": {
                if (byName(a.getString("username")) != null) return error("Username already taken");
                Manager m = new Manager();
                m.id = (int) nextId++;
                m.username = a.getString("username"); m.password = a.getString("password");
                m.fullname = (a.optString("name") + " " + a.optString("surname")).trim();
                m.type = ""; m.budget = 40000000; m.community = 0;
                m.domain = req.optString("domain", m.domain);
                managers.put(m.id, m);
                return loginReply(m);
            }
            case "createNewCommunity": {
                for (Community c : communities.values()) if (c.name.equalsIgnoreCase(a.getString("name"))) return error("name already used");
                Community c = new Community();
                c.id = (int) nextId++; c.name = a.getString("name"); c.type = a.optString("type", "open");
                c.password = a.optString("password", ""); c.nextSeason = "KEEP_ALL";
                communities.put(c.id, c);
                return new JSONObject().put("communityid", c.id);
            }
            case "searchCommunities": {
                JSONArray found = new JSONArray();
                for (Community c : communities.values()) {
                    if (c.name.toLowerCase(Locale.ROOT).contains(a.getString("searchterm").toLowerCase(Locale.ROOT)) && found.length() < a.optInt("maxresults", 20)) {
                        found.put(new JSONObject().put("id", c.id).put("name", c.name).put("type", c.type).put("players", members(c.id).size()));
                    }
                }
                return found.length() == 0 ? error("No community found") : new JSONObject().put("communities", found);
            }
            case "assignToCommunity": {
                Community c = communities.get(a.getInt("communityid"));
                if (me == null || c == null) return error("Community not found");
                if (!c.password.isEmpty() && !c.password.equals(a.optString("password"))) return error("Wrong community password");
                return join(me, c);
            }
            case "assignToRandomCommunity": {
                if (me == null) return error("not logged in");
                for (Community c : communities.values()) if (c.type.equals("open")) return join(me, c);
                return error("No open community");
            }
            default: return error("unknown method " + method);
        }
    }

    private List<Manager> members(int community) {
        List<Manager> out = new ArrayList<>();
        for (Manager m : managers.values()) if (m.community == community) out.add(m);
        return out;
    }

    /** A new member gets a squad of the computer's players. */
    private JSONObject join(Manager me, Community c) throws JSONException {
        me.community = c.id;
        if (squad(me.id).isEmpty()) {
            int n = 0;
            for (Tradable t : players.values()) {
                if (t.owner == COMPUTER && n < 4) { t.owner = me.id; market.remove(t.id); n++; }
            }
            startingLineup(me);
        }
        return ok();
    }

    private JSONObject action(String method, Object body, Manager me) throws JSONException {
        JSONObject a = body instanceof JSONObject ? (JSONObject) body : null;
        JSONArray arr = body instanceof JSONArray ? (JSONArray) body : null;
        switch (method) {
            case "saveLineup": return saveLineup(a, me);
            case "setNextSeasonCandidates":
                me.nextSeason.clear();
                JSONArray ids = arr.getJSONArray(1);
                for (int i = 0; i < ids.length(); i++) me.nextSeason.add(ids.getInt(i));
                return ok();
            case "newOffer": {
                Tradable t = players.get(a.getInt("playerid"));
                if (t == null || !market.containsKey(t.id)) return error("PLAYER_NOT_ON_MARKET");
                return newOffer(me, t, a.getInt("price"));
            }
            case "directOffer": {
                Tradable t = players.get(a.getInt("playerid"));
                if (t == null || t.owner == me.id) return error("Player not found");
                return newOffer(me, t, a.getInt("price"));
            }
            case "addTransferPlayer": {
                Tradable t = players.get(a.getInt("playerid"));
                if (t == null || t.owner != me.id) return error("Player not found");
                if (market.containsKey(t.id)) return error("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT");
                if (!acceptedOffers(t.id).isEmpty()) return error("TRADABLE_HAS_ACCEPTED_OFFER_HINT");
                market.put(t.id, today());
                t.askingPrice = a.optInt("price");
                return ok();
            }
            case "deleteTransferPlayer": {
                Tradable t = players.get(a.getInt("playerid"));
                if (t == null || t.owner != me.id || market.remove(t.id) == null) return error("Player not on the market");
                return ok();
            }
            case "changeOffer": {
                Offer o = offers.get(a.getLong("offerid"));
                if (o == null || o.from != me.id || !o.status.equals("pending")) return error("Offer not found");
                o.price = Integer.parseInt(a.getString("price").replace(".", ""));
                return ok();
            }
            case "deleteOffer": return offerState(a.getLong("offerid"), me, true, "cancelled");
            case "acceptOffer": return acceptOffer(a.getLong("offerid"), me);
            case "declineOffer": return offerState(a.getLong("offerid"), me, false, "declined");
            case "calculateOffers": return calculateOffers(a.getJSONArray("offers"), me);
            case "cancelTransfer": {
                if (!me.leader) return error("Only the community leader may cancel transfers");
                for (Transfer t : transfers) {
                    if (t.id == a.getInt("transferid")) { t.status = "cancelled"; return ok(); }
                }
                return error("Transfer not found");
            }
            case "setPenalty": {
                if (!me.leader) return error("Only the community leader may book penalties");
                Manager to = managers.get(a.getInt("userid_to"));
                if (to == null || to.community != me.community) return error("Manager not found");
                to.budget += a.getInt("amount");
                News n = addNews(me, me.community, 0, "Penalty/Bonus for " + to.fullname, a.getInt("amount") + ": " + a.getString("reason"));
                n.from = "Computer";
                return ok();
            }
            case "setCommunitySettings": {
                Community c = communities.get(a.getInt("communityid"));
                if (!me.leader || c == null || c.id != me.community) return error("Only the community leader may change settings");
                c.nextSeason = a.getJSONObject("settings").getString("next_season");
                return ok();
            }
            case "getCommunitySettings": {
                Community c = communities.get(me.community);
                return c == null ? error("Community not found") : communityJson(c);
            }
            case "getHistoryTransfers": {
                JSONArray list = new JSONArray();
                for (Transfer t : transfers) {
                    boolean inCommunity = (managers.containsKey(t.to) && managers.get(t.to).community == a.getInt("teamid"))
                            || (managers.containsKey(t.from) && managers.get(t.from).community == a.getInt("teamid"));
                    if (!inCommunity) continue;
                    list.put(new JSONObject().put("transferId", String.valueOf(t.id)).put("fromUserId", String.valueOf(t.from))
                            .put("fromUsername", name(t.from)).put("toUserId", String.valueOf(t.to)).put("toUsername", name(t.to))
                            .put("date", t.date).put("playerId", String.valueOf(t.player)).put("playerName", players.get(t.player).name)
                            .put("status", t.status));
                }
                return new JSONObject().put("status", "OK").put("transfers", list);
            }
            case "getCurrentGames": return gamesReply(matchday(currentEvent));
            case "getGamesByEventId": return gamesReply(matchday(a.getInt("eventid")));
            case "setPrediction": {
                Game g = game(a.getInt("predictionid"));
                if (g == null) return error("Match not found");
                if (g.started) return error("The match has already started");
                me.tips.put(g.id, new int[]{a.getInt("predictionhome"), a.getInt("predictionguest")});
                return ok();
            }
            case "setNews": {
                News n = addNews(me, me.community, 0, a.getString("title"), a.getString("message"));
                JSONObject poll = a.optJSONObject("poll");
                if (poll != null) {
                    n.pollQuestion = poll.getString("description");
                    n.pollEnd = poll.optString("endTime", null);
                    JSONArray opts = poll.getJSONArray("options");
                    for (int i = 0; i < opts.length(); i++) n.options.add(opts.getJSONObject(i).getString("description"));
                }
                return ok();
            }
            case "setPrivateNews": {
                Manager to = managers.get(Integer.parseInt(a.getString("userid_to")));
                if (to == null) return error("Recipient not found");
                addNews(me, me.community, to.id, a.getString("title"), a.getString("message"));
                return ok();
            }
            case "createComment": {
                News n = findNews(arr.getLong(1));
                if (n == null) return error("News not found");
                News c = new News();
                c.id = nextId++; c.sender = me.id; c.from = me.fullname; c.message = escape(arr.getString(0)); c.title = ""; c.date = now();
                n.comments.add(c);
                return new JSONObject().put("status", "OK");
            }
            case "vote": {
                News n = findNews(arr.getLong(0));
                if (n == null || n.pollQuestion == null) return error("Poll not found");
                int option = arr.getInt(2);
                if (option < 1 || option > n.options.size()) return error("Option not found");
                n.votes.put(me.id, option);
                return ok();
            }
            case "getMobileNotification": {
                JSONObject on = new JSONObject();
                for (int n : me.notifications) on.put("n" + n, n);
                return new JSONObject().put("notifications", on);
            }
            case "setMobileNotification": {
                me.notifications.clear();
                for (String s : a.getString("notificationsids").split(",")) if (!s.trim().isEmpty()) me.notifications.add(Integer.parseInt(s.trim()));
                return ok();
            }
            default: return error("unknown method " + method);
        }
    }

    private String name(int managerId) {
        return managerId == COMPUTER ? "Computer" : managers.containsKey(managerId) ? managers.get(managerId).fullname : "";
    }

    private News addNews(Manager from, int community, int recipient, String title, String message) {
        News n = new News();
        n.id = nextId++; n.sender = from.id; n.from = from.fullname; n.community = community; n.recipient = recipient;
        n.title = title; n.message = escape(message); n.date = now();
        news.add(0, n);
        return n;
    }

    private News findNews(long id) {
        for (News n : news) if (n.id == id) return n;
        return null;
    }

    private static String escape(String html) {
        return html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static int recommendedPrice(Tradable t) {
        return t.value + t.value / 10;
    }

    private JSONObject newOffer(Manager me, Tradable t, int price) throws JSONException {
        if (price <= 0) return error("Enter an offer above 0");
        if (t.owner == COMPUTER && price < Math.min(t.value, recommendedPrice(t))) return error("Offer too low");
        if (price > me.budget) return error("Not enough money");
        Offer o = new Offer();
        o.id = nextId++; o.player = t.id; o.from = me.id; o.to = t.owner; o.price = price; o.date = today();
        offers.put(o.id, o);
        return ok();
    }

    private List<Offer> acceptedOffers(int player) {
        List<Offer> out = new ArrayList<>();
        for (Offer o : offers.values()) if (o.player == player && o.status.equals("accepted")) out.add(o);
        return out;
    }

    private JSONObject offerState(long id, Manager me, boolean own, String status) throws JSONException {
        Offer o = offers.get(id);
        if (o == null || !o.status.equals("pending") || (own ? o.from : o.to) != me.id) return error("Offer not found");
        o.status = status;
        return ok();
    }

    /** The seller accepts: players and money change hands and the transfer is booked. */
    private JSONObject acceptOffer(long id, Manager me) throws JSONException {
        Offer o = offers.get(id);
        if (o == null || !o.status.equals("pending") || o.to != me.id) return error("Offer not found");
        Manager buyer = managers.get(o.from);
        if (buyer.budget < o.price) return error("The buyer cannot afford this offer");
        List<Integer> toBuyer = new ArrayList<>(o.demanded);
        if (!o.exchange) toBuyer.add(o.player);
        for (int p : toBuyer) { players.get(p).owner = buyer.id; market.remove(p); book(me.id, buyer.id, p); }
        for (int p : o.offered) { players.get(p).owner = me.id; market.remove(p); book(buyer.id, me.id, p); }
        buyer.budget -= o.price;
        me.budget += o.price;
        o.status = "accepted";
        for (Offer other : offers.values()) {
            if (other != o && other.status.equals("pending") && toBuyer.contains(other.player)) other.status = "declined";
        }
        startingLineup(me);
        startingLineup(buyer);
        return ok();
    }

    private void book(int from, int to, int player) {
        Transfer t = new Transfer();
        t.id = (int) nextId++; t.from = from; t.to = to; t.player = player; t.date = today(); t.status = "processed";
        transfers.add(t);
    }

    private JSONObject calculateOffers(JSONArray list, Manager me) throws JSONException {
        JSONArray response = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            String type = e.getString("type");
            if (type.equals("ACCEPT")) {
                JSONObject r = acceptOffer(e.getLong("offerid"), me);
                response.put(r.has("error") ? new JSONObject().put("status", "error").put("message", r.getString("error")) : ok());
                continue;
            }
            Offer o = type.equals("CHANGE") ? offers.get(e.getLong("offerid")) : new Offer();
            if (o == null || (type.equals("CHANGE") && o.from != me.id)) {
                response.put(new JSONObject().put("status", "error").put("message", "Offer not found"));
                continue;
            }
            o.demanded.clear(); o.offered.clear();
            JSONArray demanded = e.getJSONArray("tradables_demanded"), offered = e.getJSONArray("tradables_offered");
            for (int k = 0; k < demanded.length(); k++) o.demanded.add(demanded.getInt(k));
            for (int k = 0; k < offered.length(); k++) o.offered.add(offered.getInt(k));
            if (o.demanded.isEmpty()) {
                response.put(new JSONObject().put("status", "error").put("message", "Add at least one player"));
                continue;
            }
            o.exchange = true; o.from = me.id; o.to = players.get(o.demanded.get(0)).owner; o.player = o.demanded.get(0);
            o.price = e.getInt("price"); o.date = today();
            if (o.id == 0) { o.id = nextId++; offers.put(o.id, o); }
            response.put(ok());
        }
        return new JSONObject().put("status", "OK").put("response", response);
    }

    // ---------------------------------------------------------------- players and lineups

    private JSONObject playerJson(Tradable t, Manager viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", String.valueOf(t.id)).put("name", t.name).put("clubid", String.valueOf(t.club)).put("club", clubs.get(t.club))
                .put("position", t.position).put("quotedprice", String.valueOf(t.value))
                .put("recommendedprice", String.valueOf(recommendedPrice(t))).put("points", String.valueOf(t.points))
                .put("ownerid", String.valueOf(t.owner)).put("owner", name(t.owner)).put("status", t.status)
                .put("last_points", String.valueOf(t.lastPoints)).put("onexchangemarket", market.containsKey(t.id) ? 1 : 0)
                .put("isonwatchlist", String.valueOf(viewer.watchlist.contains(t.id)))
                .put("hasAcceptedOffer", String.valueOf(!acceptedOffers(t.id).isEmpty()));
        if (!t.status.equals("ACTIVE")) o.put("status_info", t.status.toLowerCase(Locale.ROOT) + " since matchday 10");
        if (market.containsKey(t.id)) o.put("date", market.get(t.id));
        return o;
    }

    private JSONObject offerJson(Offer o, Manager viewer) throws JSONException {
        JSONObject j = playerJson(players.get(o.player), viewer);
        j.put("offerid", String.valueOf(o.id)).put("price", String.valueOf(o.price)).put("fromuserid", String.valueOf(o.from))
                .put("fromusername", name(o.from)).put("touserid", String.valueOf(o.to)).put("tousername", name(o.to))
                .put("datecreated", o.date).put("offerstatus", o.status).put("offer_type", o.exchange ? "exchange" : "offer");
        if (o.exchange) {
            JSONArray d = new JSONArray(), f = new JSONArray();
            for (int p : o.demanded) d.put(playerJson(players.get(p), viewer));
            for (int p : o.offered) f.put(playerJson(players.get(p), viewer));
            j.put("tradablesDemanded", d).put("tradablesOffered", f);
        }
        return j;
    }

    private static JSONObject list(JSONArray players) throws JSONException {
        return new JSONObject().put("status", "OK").put("players", players);
    }

    private boolean sameCommunity(int owner, Manager viewer) {
        return owner == COMPUTER || (managers.containsKey(owner) && managers.get(owner).community == viewer.community);
    }

    private JSONObject marketReply(Manager me) throws JSONException {
        JSONArray listed = new JSONArray(), current = new JSONArray(), past = new JSONArray();
        for (int id : market.keySet()) {
            Tradable t = players.get(id);
            if (sameCommunity(t.owner, me)) listed.put(t.askingPrice <= 0 ? playerJson(t, me) : playerJson(t, me).put("price", String.valueOf(t.askingPrice)));
        }
        for (Offer o : offers.values()) {
            if (o.from != me.id && o.to != me.id) continue;
            (o.status.equals("pending") ? current : past).put(offerJson(o, me));
        }
        return new JSONObject().put("transferPlayers", list(listed)).put("currentOffers", list(current))
                .put("historicOffers", list(past)).put("historicOffers2", list(new JSONArray()));
    }

    private JSONObject lineupReply(Manager owner, Manager viewer) throws JSONException {
        if (owner == null) return new JSONObject().put("ownPlayers", error("Manager not found"));
        JSONArray squad = new JSONArray(), lineup = new JSONArray();
        for (Tradable t : squad(owner.id)) {
            squad.put(playerJson(t, viewer));
            lineup.put(new JSONObject().put("id", String.valueOf(t.id))
                    .put("inlineup", owner.starters.contains(t.id) ? "true" : owner.substitutes.contains(t.id) ? "substitute" : "false")
                    .put("last_points", String.valueOf(t.lastPoints)).put("nextseason", String.valueOf(owner.nextSeason.contains(t.id))));
        }
        return new JSONObject().put("ownPlayers", list(squad)).put("ownSquad", list(lineup).put("tactic", owner.tactic));
    }

    private JSONObject saveLineup(JSONObject a, Manager me) throws JSONException {
        int tactic = a.getInt("tactic");
        String[] lines = TACTICS[tactic].split("-");
        int[] need = {1, Integer.parseInt(lines[0]), Integer.parseInt(lines[1]), Integer.parseInt(lines[2])};
        String[] pos = {"keeper", "defender", "midfielder", "striker"};
        Set<Integer> starters = new HashSet<>();
        JSONObject slots = a.getJSONObject("lineup");
        for (Iterator<?> it = slots.keys(); it.hasNext(); ) {
            Tradable t = players.get(Integer.parseInt(slots.getString((String) it.next())));
            if (t == null || t.owner != me.id) return new JSONObject().put("status", "error").put("error", "Player not in your squad");
            starters.add(t.id);
        }
        for (int i = 0; i < pos.length; i++) {
            int n = 0;
            for (int id : starters) if (players.get(id).position.equals(pos[i])) n++;
            if (n > need[i]) return new JSONObject().put("status", "error").put("error", "Too many players for " + TACTICS[tactic]);
        }
        Set<Integer> subs = new HashSet<>();
        JSONObject s = a.optJSONObject("substitutes");
        if (s != null) for (Iterator<?> it = s.keys(); it.hasNext(); ) subs.add(Integer.parseInt(s.getString((String) it.next())));
        me.starters.clear(); me.starters.addAll(starters);
        me.substitutes.clear(); me.substitutes.addAll(subs);
        me.tactic = tactic;
        return new JSONObject().put("status", "OK");
    }

    private JSONObject search(JSONObject f, Manager me) throws JSONException {
        List<Tradable> found = new ArrayList<>();
        for (Tradable t : players.values()) {
            if (!sameCommunity(t.owner, me) && t.owner != COMPUTER) continue;
            if (!t.name.toLowerCase(Locale.ROOT).contains(f.optString("name").toLowerCase(Locale.ROOT))) continue;
            if (f.has("clubId") && t.club != f.getInt("clubId")) continue;
            if (f.has("position") && !t.position.equals(f.getString("position"))) continue;
            if (f.has("status") && !t.status.equals(f.getString("status"))) continue;
            if (f.has("ownerId") && t.owner != f.getInt("ownerId")) continue;
            if (f.has("marketvalueMin") && t.value < f.getInt("marketvalueMin")) continue;
            if (f.has("marketvalueMax") && t.value > f.getInt("marketvalueMax")) continue;
            if (f.has("pointsMin") && t.points < f.getInt("pointsMin")) continue;
            if (f.has("pointsMax") && t.points > f.getInt("pointsMax")) continue;
            found.add(t);
        }
        JSONArray order = f.optJSONArray("order");
        String column = order == null ? "name" : order.getString(0);
        found.sort((x, y) -> column.equals("quote") ? Integer.compare(x.value, y.value) : column.equals("points") ? Integer.compare(x.points, y.points)
                : column.equals("type") ? x.position.compareTo(y.position) : x.name.compareToIgnoreCase(y.name));
        if (order != null && order.getString(1).equals("DESC")) Collections.reverse(found);
        JSONArray items = new JSONArray();
        for (Tradable t : found) items.put(playerJson(t, me).put("price", String.valueOf(t.value)));
        return new JSONObject().put("status", "ok").put("items", items);
    }

    private JSONObject watchlist(JSONObject req, Manager me) throws JSONException {
        String met = req.getString("met");
        if (!met.equals("get")) {
            JSONArray ids = req.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                int id = ids.getInt(i);
                if (met.equals("put")) me.watchlist.add(id); else me.watchlist.remove(id);
            }
            return ok();
        }
        JSONArray list = new JSONArray();
        for (int id : me.watchlist) list.put(playerJson(players.get(id), me));
        return new JSONObject().put("status", "ok").put("players", list);
    }

    private JSONObject playerInfo(Tradable t, Manager me) throws JSONException {
        if (t == null) return new JSONObject().put("info", new JSONObject().put("status", "error"));
        JSONObject info = new JSONObject().put("name", t.name).put("pos", t.position).put("price", String.valueOf(t.value))
                .put("club_id", String.valueOf(t.club)).put("points", String.valueOf(t.points)).put("recommendedprice", String.valueOf(recommendedPrice(t)))
                .put("ownerName", name(t.owner)).put("ownerId", String.valueOf(t.owner)).put("status", t.status)
                .put("last_points", String.valueOf(t.lastPoints)).put("playerOnExchangemarket", String.valueOf(market.containsKey(t.id)))
                .put("isAcceptingOffer", String.valueOf(t.owner != me.id)).put("transfermarkt", "http://www.transfermarkt.de/" + t.name.toLowerCase(Locale.ROOT));
        for (Offer o : offers.values()) {
            if (o.player == t.id && o.from == me.id && o.status.equals("pending")) info.put("hasOwnOffer", "true").put("offerid", String.valueOf(o.id));
        }
        JSONArray stats = new JSONArray();
        for (Matchday md : matchdays) {
            if (md.eventId >= currentEvent) continue;
            for (Game g : md.games) {
                if (g.started && (g.home == t.club || g.guest == t.club)) {
                    stats.put(new JSONObject().put("gameday", md.eventId).put("points", t.lastPoints)
                            .put("grade", String.valueOf(Math.max(1.0, 4.0 - t.lastPoints / 4.0))));
                }
            }
        }
        return new JSONObject().put("info", new JSONObject().put("status", "ok").put("playerinfo", info))
                .put("stats", new JSONObject().put("status", "ok").put("playerstats", stats));
    }

    // ---------------------------------------------------------------- boards, news, games

    private int livePoints(Manager m) {
        int sum = 0;
        for (int id : m.starters) sum += players.get(id).lastPoints;
        return sum;
    }

    private JSONObject leaderboards(Manager me) throws JSONException {
        List<Manager> board = members(me.community);
        board.sort((x, y) -> Integer.compare(y.points, x.points));
        JSONArray total = new JSONArray(), live = new JSONArray();
        for (int i = 0; i < board.size(); i++) {
            Manager m = board.get(i);
            int value = 0;
            for (Tradable t : squad(m.id)) value += t.value;
            total.put(new JSONObject().put("num", String.valueOf(i + 1)).put("id", String.valueOf(m.id)).put("username", m.fullname)
                    .put("points", String.valueOf(m.points)).put("teamscore", String.valueOf(value))
                    .put("lastpoints", String.valueOf(livePoints(m))).put("type", m.type));
            JSONArray events = new JSONArray();
            for (int id : m.starters) {
                Tradable t = players.get(id);
                events.put(new JSONObject().put("eventplayerid", String.valueOf(t.id)).put("eventplayer", t.name)
                        .put("lastPoints", String.valueOf(t.lastPoints)).put("starter", "true").put("eventname", "points"));
            }
            live.put(new JSONObject().put("id", String.valueOf(m.id)).put("username", m.fullname).put("points", String.valueOf(m.points))
                    .put("livepoints", String.valueOf(livePoints(m))).put("events", events));
        }
        return new JSONObject().put("totalScore", new JSONObject().put("status", "ok").put("scoreitems", total))
                .put("liveScore", new JSONObject().put("status", "ok").put("playeritem", live));
    }

    private JSONObject newsJson(News n, Manager me) throws JSONException {
        JSONObject o = new JSONObject().put("newsid", String.valueOf(n.id)).put("date", n.date).put("from", n.from)
                .put("title", n.title).put("message", n.message);
        JSONArray comments = new JSONArray();
        for (News c : n.comments) comments.put(newsJson(c, me));
        o.put("comments", comments);
        if (n.pollQuestion != null) {
            JSONArray options = new JSONArray();
            for (int i = 0; i < n.options.size(); i++) {
                int votes = 0;
                for (int v : n.votes.values()) if (v == i + 1) votes++;
                options.put(new JSONObject().put("index", i + 1).put("votes", votes).put("description", n.options.get(i)));
            }
            JSONObject poll = new JSONObject().put("description", n.pollQuestion).put("locked", "0")
                    .put("ownVote", n.votes.containsKey(me.id) ? n.votes.get(me.id) : 0).put("options", options);
            if (n.pollEnd != null) poll.put("endTime", n.pollEnd);
            o.put("poll", poll);
        }
        return o;
    }

    private JSONObject newsReply(Manager me) throws JSONException {
        JSONArray items = new JSONArray();
        for (News n : news) {
            if (n.community != me.community) continue;
            if (n.recipient != 0 && n.recipient != me.id && n.sender != me.id) continue;
            items.put(newsJson(n, me));
        }
        return new JSONObject().put("status", "ok").put("newsitems", items);
    }

    private Matchday matchday(int eventId) {
        for (Matchday md : matchdays) if (md.eventId == eventId) return md;
        return null;
    }

    private Game game(int id) {
        for (Matchday md : matchdays) for (Game g : md.games) if (g.id == id) return g;
        return null;
    }

    private JSONObject gamesReply(Matchday md) throws JSONException {
        if (md == null) return new JSONObject().put("status", "nok");
        int i = matchdays.indexOf(md);
        JSONObject info = new JSONObject().put("eventid", String.valueOf(md.eventId)).put("event", md.event).put("date", md.date)
                .put("prev", String.valueOf(i > 0 ? matchdays.get(i - 1).eventId : 0))
                .put("next", String.valueOf(i + 1 < matchdays.size() ? matchdays.get(i + 1).eventId : 0));
        JSONObject games = new JSONObject();
        for (int k = 0; k < md.games.size(); k++) {
            Game g = md.games.get(k);
            games.put(String.valueOf(k), new JSONObject().put("id", String.valueOf(g.id)).put("matchdaykey", String.valueOf(md.eventId))
                    .put("home_id", String.valueOf(g.home)).put("home_name", clubs.get(g.home)).put("home_goals", String.valueOf(g.homeGoals))
                    .put("guest_id", String.valueOf(g.guest)).put("guest_name", clubs.get(g.guest)).put("guest_goals", String.valueOf(g.guestGoals))
                    .put("kickoff", g.kickoff).put("grades", String.valueOf(g.started)).put("started", String.valueOf(g.started)));
        }
        return new JSONObject().put("status", "OK").put("eventinfos", new JSONArray().put(info)).put("nextgames", games);
    }

    /** Points of a tip: 3 for the exact score, 2 for the goal difference, 1 for the tendency. */
    private static int tipPoints(Game g, int[] tip) {
        if (tip == null || !g.started || g.homeGoals < 0) return 0;
        if (tip[0] == g.homeGoals && tip[1] == g.guestGoals) return 3;
        if (tip[0] - tip[1] == g.homeGoals - g.guestGoals) return 2;
        return Integer.signum(tip[0] - tip[1]) == Integer.signum(g.homeGoals - g.guestGoals) ? 1 : 0;
    }

    private JSONObject matchGrades(JSONArray matches) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; matches != null && i < matches.length(); i++) {
            Game g = game(matches.getInt(i));
            if (g == null) continue;
            JSONArray leaders = new JSONArray(), tippers = new JSONArray();
            for (Tradable t : players.values()) {
                if ((t.club == g.home || t.club == g.guest) && t.lastPoints >= 8) {
                    leaders.put(new JSONObject().put("id", String.valueOf(t.id)).put("name", t.name).put("points", String.valueOf(t.lastPoints)));
                }
            }
            for (Manager m : managers.values()) {
                if (m.tips.containsKey(g.id)) {
                    tippers.put(new JSONObject().put("id", String.valueOf(m.id)).put("name", m.fullname).put("points", String.valueOf(tipPoints(g, m.tips.get(g.id)))));
                }
            }
            out.put(String.valueOf(g.id), new JSONArray().put(leaders).put(tippers));
        }
        return out;
    }

    private JSONObject predictionStandings(Manager me) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        Matchday last = matchday(currentEvent);
        for (Manager m : members(me.community)) {
            int total = 0, exact = 0, tendency = 0, difference = 0, tipped = 0, matches = 0, lastTotal = 0, lastExact = 0, lastTend = 0, lastDiff = 0, lastTipped = 0;
            for (Matchday md : matchdays) {
                for (Game g : md.games) {
                    if (!g.started) continue;
                    matches++;
                    int p = tipPoints(g, m.tips.get(g.id));
                    total += p; exact += p == 3 ? 1 : 0; difference += p == 2 ? 1 : 0; tendency += p == 1 ? 1 : 0; tipped += m.tips.containsKey(g.id) ? 1 : 0;
                    if (md == last) {
                        lastTotal += p; lastExact += p == 3 ? 1 : 0; lastDiff += p == 2 ? 1 : 0; lastTend += p == 1 ? 1 : 0; lastTipped += m.tips.containsKey(g.id) ? 1 : 0;
                    }
                }
            }
            int lastMatches = 0;
            for (Game g : last.games) if (g.started) lastMatches++;
            list.add(new JSONObject().put("playerid", m.id).put("name", m.fullname).put("totalPoints", total).put("exactlyRight", exact)
                    .put("tendenceRight", tendency).put("predictedCount", tipped).put("unpredictedCount", matches - tipped).put("matchesCount", matches)
                    .put("totalPoints_lastMatchday", lastTotal).put("exactlyRight_lastMatchday", lastExact).put("tendenceRight_lastMatchday", lastTend)
                    .put("predictedCount_lastMatchday", lastTipped).put("unpredictedCount_lastMatchday", lastMatches - lastTipped)
                    .put("matchesCount_lastMatchday", lastMatches).put("differenceRight", difference).put("differenceRight_lastMatchday", lastDiff)
                    .put("badgesInfo", new JSONArray()));
        }
        list.sort((x, y) -> Integer.compare(y.optInt("totalPoints"), x.optInt("totalPoints")));
        return new JSONObject().put("players", new JSONArray(list));
    }

    private JSONObject predictionSchedule(int prevDays, int nextDays, Manager me) throws JSONException {
        JSONArray prev = new JSONArray(), next = new JSONArray();
        for (Matchday md : matchdays) {
            JSONArray games = new JSONArray();
            for (Game g : md.games) {
                int[] tip = me.tips.get(g.id);
                games.put(new JSONObject().put("match_id", g.id).put("gameday", md.eventId).put("home_id", g.home).put("guest_id", g.guest)
                        .put("home", clubs.get(g.home)).put("guest", clubs.get(g.guest)).put("kickoff", String.valueOf(g.started))
                        .put("dateTimeISO", g.kickoff).put("odd1", "2.0").put("oddx", "3.0").put("odd2", "3.5")
                        .put("home_goals", g.homeGoals).put("guest_goals", g.guestGoals).put("points", tipPoints(g, tip))
                        .put("hometip", tip == null ? -1 : tip[0]).put("guesttip", tip == null ? -1 : tip[1]));
            }
            JSONObject day = new JSONObject().put("event_id", md.eventId).put("event", md.event).put("matches", games);
            // the current matchday always, and the given numbers of matchdays before and after it
            if (md.eventId < currentEvent && md.eventId >= currentEvent - prevDays) prev.put(day);
            else if (md.eventId >= currentEvent && md.eventId <= currentEvent + nextDays) next.put(day);
        }
        return new JSONObject().put("prev", new JSONObject().put("status", "ok").put("matchdays", prev))
                .put("next", new JSONObject().put("status", "ok").put("matchdays", next));
    }

    // ---------------------------------------------------------------- other hosts

    /** Keeps a batch of the tracking SDK's events (the body is ae=base64(gzip(json))). */
    private String collect(String body) throws Exception {
        String ae = java.net.URLDecoder.decode(body.replaceFirst("^ae=", ""), "UTF-8");
        byte[] json = new GZIPInputStream(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(ae))).readAllBytes();
        synchronized (this) {
            trackedBatches.add(new JSONObject(new String(json, StandardCharsets.UTF_8)));
        }
        return "{\"status\":[\"N3\"]}";
    }

    /** The player leaves the market (sold elsewhere by its owner). */
    public synchronized void takeOffMarket(int playerId) {
        market.remove(playerId);
    }

    /** A match ends with the given score (results come in as the matchday is played). */
    public synchronized void finishGame(int matchId, int homeGoals, int guestGoals) {
        Game g = game(matchId);
        g.homeGoals = homeGoals;
        g.guestGoals = guestGoals;
        g.started = true;
    }

    /** The event batches the tracking SDK has sent. */
    public synchronized List<JSONObject> trackedBatches() {
        return new ArrayList<>(trackedBatches);
    }

    /** The push tokens registered, with the accounts (JSON) registered for each. */
    public synchronized Map<String, String> pushTokens() {
        return new HashMap<>(pushTokens);
    }

    private static String trackerConfig() throws JSONException {
        JSONObject active = new JSONObject();
        active.put("view", new JSONArray().put("appeared").put("disappeared").put("refreshed"));
        active.put("game", new JSONArray().put("action"));
        active.put("document", new JSONArray().put("open"));
        active.put("application", new JSONArray().put("start").put("enterForeground").put("enterBackground"));
        return new JSONObject().put("formatVersion", "1.0.0").put("configTtl", 86400)
                .put("configuration", new JSONObject().put("configVersion", "standin-1").put("cache", 86400)
                        .put("maxBulkEvents", 5).put("activeEvents", active)).toString();
    }

    private static byte[] image(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String rss(String title, String[][] items) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>")
                .append(title).append("</title>");
        for (String[] i : items) {
            String item = "<item><title>" + i[0] + "</title><link>" + i[1] + "</link><pubDate>"
                    + "Mon, 20 Aug 2018 10:00:00 +0200</pubDate><dc:creator>Redaktion</dc:creator><description>"
                    + i[2] + "</description></item>";
            // an item may lack a tag, named by its fourth entry
            s.append(i.length > 3 ? item.replaceAll("<" + i[3] + ">[^<]*</" + i[3] + ">", "") : item);
        }
        return s.append("</channel></rss>").toString();
    }

    private Object[] page(String host, String path, String query) throws Exception {
        String html = "text/html; charset=utf-8";
        if (path.endsWith(".jpg") || path.endsWith(".gif") || path.contains("clubImg.phtml") || path.contains("getImg.phtml") || path.contains("/logo")) {
            return new Object[]{"image/png", image(0x2e7d32)};
        }
        if (host.equals("server.example") && path.endsWith("xabout.php")) {
            String text = query.contains("p=dse") ? "Privacy statement: this app stores your accounts on this device only."
                    : "About: a manager for your fantasy football community.";
            return new Object[]{html, ("<html><body><div id=\"content\"><p>" + text + "</p><a href=\"http://www.comunio.de/infos/contact\">contact</a></div><div id=\"footer\">footer</div></body></html>").getBytes(StandardCharsets.UTF_8)};
        }
        if (path.endsWith("demo.phtml") || path.endsWith("rules.phtml")) {
            return new Object[]{html, "<html><body><div id=\"content\">Rules of the game</div><div id=\"footer\"></div></body></html>".getBytes(StandardCharsets.UTF_8)};
        }
        if (host.equals("dataserver.example") && path.endsWith("xgetteams.php")) {
            JSONArray teams = new JSONArray();
            synchronized (this) {
                for (Map.Entry<Integer, String> c : clubs.entrySet()) teams.put(new JSONObject().put("id", c.getKey()).put("name", c.getValue()).put("url", ""));
            }
            return new Object[]{"application/json", teams.toString().getBytes(StandardCharsets.UTF_8)};
        }
        if (host.equals("blog.comunio.de")) {
            return new Object[]{"text/xml", rss("Blog", new String[][]{{"Matchday preview", "http://comunioblog.de/preview", "Who to line up this weekend."},
                    {"Transfer tips", "http://comunioblog.de/tips", "Bargains on the market."},
                    {"Readers' letters", "http://comunioblog.de/letters", "Sent in, with no author named.", "dc:creator"}}).getBytes(StandardCharsets.UTF_8)};
        }
        if (host.equals("www.kickwelt.de")) {
            boolean rumours = path.endsWith("_tg.php");
            return new Object[]{"text/xml", rss("Kickwelt", new String[][]{{rumours ? "Rumour: striker to leave" : "Cup draw", "http://www.kickwelt.de/news/1", "Kickwelt"},
                    {"Ticker", "http://www.kickwelt.de/ticker", "Kickwelt", "pubDate"}}).getBytes(StandardCharsets.UTF_8)};
        }
        return null;
    }
}
