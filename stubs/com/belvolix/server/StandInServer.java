/*
 * Stand-in for the Belvolix web service (https://www.belvolix.com), which can't be reached here.
 * A small in-memory server on the JDK's com.sun.net.httpserver that serves the requests the app
 * makes: sign-in, user info and goal diffs, goals with their datapoints,
 * adding, editing and deleting points, device tokens, graph refresh and graph images. Users, goals
 * and points are seeded from stubs/standin-seed.json (or -Dbelvolix.seed); the seed's dates are
 * moved from its "asof" day to today. Computed goal fields (losedate, rates, summaries, dueby)
 * come from the seed as they are, and graphs are a plain placeholder PNG.
 * Run: main() (port from -Dbelvolix.base_url); tests call ensureRunning().
 */
package com.belvolix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves every request from static, in-memory state under one class-wide lock: handle merges query
 * and form-body parameters (body wins) and passes them to serve, which answers graph images
 * without a token, issues a random token at sign-in and requires that token on every other route.
 * Goal routes are split by the GOAL pattern; each point change goes through setPoint, then touch
 * stamps goal and user with tick()'s strictly rising seconds and recompute re-sorts points by
 * timestamp. A repeated requestid per user is refused. The server starts once per JVM: a
 * BindException in ensureRunning counts as already running.
 */
public class StandInServer {
    /* The placeholder signing key of NetworkUtilities.APIV1_BEEDROID_SIGNING_KEY */
    private static final String SIGNING_KEY = "YOUR_BEEDROID_SIGNING_KEY";
    private static final Pattern GOAL = Pattern.compile(
            "/api/v1/users/([^/]+)/goals/([^/]+?)(\\.json|/refresh_graph\\.json|/datapoints\\.json|/datapoints/([^/]+?)(?:\\.json)?)");
    private static final Pattern GRAPH = Pattern.compile("/graphs/([^/]+)/([^/]+?)(?:-thumb)?\\.png");

    private static final Map<String, JSONObject> users = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Set<String> requestIds = new HashSet<>();
    private static String base;
    private static long clock, lastId;
    private static byte[] png;
    private static boolean started;

    private record Reply(int status, Object body) {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Server stand-in serving " + base);
    }

    public static synchronized void ensureRunning() {
        if (started)
            return;
        try {
            start();
        } catch (BindException e) {
            // Already served by the stand-in of an earlier Robolectric sandbox of this JVM
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        started = true;
    }

    private static void start() throws Exception {
        base = System.getProperty("belvolix.base_url", "http://127.0.0.1:18765");
        URI uri = URI.create(base);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        load(System.getProperty("belvolix.seed", "stubs/standin-seed.json"));
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[400 * 300];
        Arrays.fill(pixels, 0xe8f0f8);
        img.setRGB(0, 0, 400, 300, pixels, 0, 400);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        png = out.toByteArray();
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    private static void load(String file) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), UTF_8));
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject u = seedUsers.getJSONObject(i);
            ZoneId zone = ZoneId.of(u.getString("timezone"));
            long days = ChronoUnit.DAYS.between(LocalDate.parse(seed.getString("asof")), LocalDate.now(zone));
            u.put("updated_at", shift(u.getLong("updated_at"), zone, days));
            JSONArray goals = u.getJSONArray("goals");
            for (int j = 0; j < goals.length(); j++) {
                JSONObject g = goals.getJSONObject(j);
                for (String key : new String[] { "losedate", "initday", "updated_at" })
                    g.put(key, shift(g.getLong(key), zone, days));
                JSONArray mathishard = g.getJSONArray("mathishard");
                mathishard.put(0, shift(mathishard.getLong(0), zone, days));
                JSONObject dueby = g.optJSONObject("dueby");
                if (dueby != null) {
                    JSONObject moved = new JSONObject();
                    for (Iterator<String> it = dueby.keys(); it.hasNext();) {
                        String day = it.next();
                        moved.put(LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE).plusDays(days)
                                .format(DateTimeFormatter.BASIC_ISO_DATE), dueby.get(day));
                    }
                    g.put("dueby", moved);
                }
                g.put("graph_url", base + "/graphs/" + u.getString("username") + "/" + g.getString("slug") + ".png");
                JSONArray points = g.getJSONArray("datapoints");
                for (int k = 0; k < points.length(); k++) {
                    JSONObject pt = points.getJSONObject(k);
                    setPoint(u, pt.put("id", String.format("%024x", ++lastId)), shift(pt.getLong("timestamp"), zone, days),
                            pt.getDouble("value"), pt.getString("comment"), g.getLong("updated_at"));
                }
                recompute(g);
            }
            users.put(u.getString("username"), u);
        }
    }

    /* Moves a time by whole days in the user's zone, keeping its wall-clock time */
    private static long shift(long time, ZoneId zone, long days) {
        return Instant.ofEpochSecond(time).atZone(zone).plusDays(days).toEpochSecond();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        params.putAll(form(body));
        Reply reply;
        try {
            synchronized (StandInServer.class) {
                reply = serve(ex.getRequestMethod(), ex.getRequestURI().getPath(), params, body);
            }
        } catch (Exception e) {
            reply = new Reply(500, e.toString());
        }
        byte[] bytes = reply.body instanceof byte[] ? (byte[]) reply.body : String.valueOf(reply.body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.body instanceof byte[] ? "image/png" : "application/json");
        ex.sendResponseHeaders(reply.status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Reply serve(String method, String path, Map<String, String> p, String body) throws Exception {
        Matcher m = GRAPH.matcher(path);
        if (m.matches())
            return goal(users.get(m.group(1)), m.group(2)) != null ? new Reply(200, png) : new Reply(404, errors("Not found"));
        if (path.equals("/api/private/sign_in.json") && method.equals("POST")) {
            JSONObject u = users.get(p.get("user[login]"));
            if (u == null)
                return new Reply(401, errors("No user with that username"));
            if (!u.getString("password").equals(p.get("user[password]")))
                return new Reply(401, errors("Incorrect password"));
            String token = UUID.randomUUID().toString();
            tokens.put(token, u.getString("username"));
            return new Reply(200, new JSONObject(u, new String[] { "username", "email" }).put("access_token", token));
        }
        String user = tokens.get(p.get("access_token"));
        if (user == null)
            return new Reply(401, errors("Invalid access token"));
        JSONObject u = users.get(user);
        if (path.equals("/api/v1/users/me.json") && method.equals("GET"))
            return new Reply(200, userInfo(u, p));
        if (path.equals("/api/private/device_tokens.json") && method.equals("POST"))
            return signed(body, p.get("beedroid_token")) ? new Reply(201, new JSONObject().put("device_token", p.get("device_token")))
                    : new Reply(401, errors("Invalid signature"));
        m = GOAL.matcher(path);
        if (!m.matches())
            return new Reply(404, errors("Not found"));
        if (!m.group(1).equals(user))
            return new Reply(401, errors("Not your goal"));
        JSONObject g = goal(u, m.group(2));
        if (g == null)
            return new Reply(404, errors("No goal " + m.group(2)));
        JSONArray points = g.getJSONArray("datapoints");
        int index = m.group(4) == null ? -1 : find(points, m.group(4));
        switch (method + " " + m.group(3).replaceFirst("^/datapoints/.*", "/datapoints/id")) {
        case "GET .json":
            return new Reply(200, goalJson(g, "true".equals(p.get("datapoints")),
                    Long.parseLong(p.getOrDefault("diff_since", "0")), Integer.parseInt(p.getOrDefault("datapoints_count", "0"))));
        case "GET /refresh_graph.json":
            return new Reply(200, "true");
        case "POST /datapoints.json":
            if (p.get("requestid") != null && !requestIds.add(user + "/" + p.get("requestid")))
                return new Reply(200, new JSONObject().put("errors", "Duplicate request"));
            JSONObject added = new JSONObject().put("id", String.format("%024x", ++lastId)).put("requestid", p.get("requestid"));
            points.put(added);
            return new Reply(200, changePoint(u, g, added, p));
        case "PUT /datapoints/id":
            if (index < 0)
                return new Reply(404, errors("No datapoint " + m.group(4)));
            return new Reply(200, changePoint(u, g, points.getJSONObject(index), p));
        case "DELETE /datapoints/id":
            if (index < 0)
                return new Reply(404, errors("No datapoint " + m.group(4)));
            JSONObject deleted = (JSONObject) points.remove(index);
            touch(u, g, tick());
            return new Reply(200, deleted);
        default:
            return new Reply(404, errors("Not found"));
        }
    }

    /* Without diff_since: the slugs of all goals; with it: the goals changed since then, skinny or with their changed points */
    private static JSONObject userInfo(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject info = new JSONObject(u, new String[] { "username", "email", "timezone", "deadbeat", "updated_at" });
        JSONArray goals = u.getJSONArray("goals"), list = new JSONArray();
        for (int i = 0; i < goals.length(); i++) {
            JSONObject g = goals.getJSONObject(i);
            if (!p.containsKey("diff_since"))
                list.put(g.getString("slug"));
            else if (g.getLong("updated_at") >= Long.parseLong(p.get("diff_since")))
                list.put("true".equals(p.get("skinny")) ? new JSONObject(g, new String[] { "slug", "updated_at" })
                        : goalJson(g, true, Long.parseLong(p.get("diff_since")), 0));
        }
        return info.put("goals", list).put("deleted_goals", new JSONArray());
    }

    /* The goal, with its points changed since diffSince (the newest count of them, if count > 0) */
    private static JSONObject goalJson(JSONObject g, boolean withPoints, long diffSince, int count) throws JSONException {
        JSONObject out = new JSONObject(g.toString());
        JSONArray all = g.getJSONArray("datapoints"), points = new JSONArray();
        for (int i = count > 0 ? Math.max(0, all.length() - count) : 0; withPoints && i < all.length(); i++)
            if (all.getJSONObject(i).getLong("updated_at") >= diffSince)
                points.put(all.getJSONObject(i));
        return out.put("datapoints", points);
    }

    private static JSONObject changePoint(JSONObject u, JSONObject g, JSONObject pt, Map<String, String> p) throws JSONException {
        long now = tick();
        setPoint(u, pt, Long.parseLong(p.get("timestamp")), Double.parseDouble(p.get("value")), p.getOrDefault("comment", ""), now);
        touch(u, g, now);
        return pt;
    }

    private static void setPoint(JSONObject u, JSONObject pt, long timestamp, double value, String comment, long updatedAt)
            throws JSONException {
        String daystamp = Instant.ofEpochSecond(timestamp).atZone(ZoneId.of(u.getString("timezone"))).toLocalDate()
                .format(DateTimeFormatter.BASIC_ISO_DATE);
        pt.put("timestamp", timestamp).put("value", value).put("comment", comment).put("daystamp", daystamp)
                .put("updated_at", updatedAt).put("canonical", daystamp.substring(6) + " " + JSONObject.numberToString(value)
                        + (comment.isEmpty() ? "" : " \"" + comment + "\""));
    }

    /* A point changed: the goal and the user are updated now */
    private static void touch(JSONObject u, JSONObject g, long now) throws JSONException {
        g.put("updated_at", now);
        u.put("updated_at", now);
        recompute(g);
    }

    /* Sorts the points by time and sets numpts, curval (kyoom: the sum, else the last value) and lastday */
    private static void recompute(JSONObject g) throws JSONException {
        JSONArray points = g.getJSONArray("datapoints");
        List<JSONObject> list = new ArrayList<>();
        double sum = 0;
        for (int i = 0; i < points.length(); i++) {
            list.add(points.getJSONObject(i));
            sum += points.getJSONObject(i).getDouble("value");
        }
        list.sort(Comparator.comparingLong(pt -> pt.optLong("timestamp")));
        g.put("datapoints", new JSONArray(list)).put("numpts", list.size());
        if (!list.isEmpty()) {
            JSONObject last = list.get(list.size() - 1);
            g.put("curval", g.getBoolean("kyoom") ? sum : last.getDouble("value")).put("lastday", last.getLong("timestamp"));
        }
    }

    /* Seconds now, one later than the last change at least, so a diff_since after one change sees the next */
    private static long tick() {
        return clock = Math.max(clock + 1, Instant.now().getEpochSecond());
    }

    /* The signature of NetworkUtilities.signParamsAPI: HMAC-SHA1 of the other parameters, sorted by name */
    private static boolean signed(String body, String token) throws Exception {
        List<String> pairs = new ArrayList<>(Arrays.asList(body.split("&")));
        pairs.removeIf(pair -> pair.startsWith("beedroid_token="));
        pairs.sort(Comparator.comparing(pair -> pair.split("=")[0]));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(), "HmacSHA1"));
        byte[] digest = mac.doFinal(String.join("&", pairs).replace("%3A", ":").getBytes());
        return Base64.getEncoder().encodeToString(digest).equals(token);
    }

    private static JSONObject goal(JSONObject u, String slug) throws JSONException {
        JSONArray goals = u == null ? new JSONArray() : u.getJSONArray("goals");
        for (int i = 0; i < goals.length(); i++)
            if (goals.getJSONObject(i).getString("slug").equals(slug))
                return goals.getJSONObject(i);
        return null;
    }

    private static int find(JSONArray points, String id) throws JSONException {
        for (int i = 0; i < points.length(); i++)
            if (points.getJSONObject(i).getString("id").equals(id))
                return i;
        return -1;
    }

    private static JSONObject errors(String message) throws JSONException {
        return new JSONObject().put("errors", new JSONObject().put("message", message));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return params;
    }
}
