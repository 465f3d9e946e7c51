/*
 * Serves the app's requests from one in-process HTTP server: account and IoT calls are dispatched
 * on fields of the posted JSON against an in-memory user map, help topics are read from
 * stubs/help_sheet.json, and any other path is refused with 403.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the app's servers (accounts, IoT, help sheet, subscription check, store page, IP lookup): one HTTP server
 * on 127.0.0.1 keeping its state in memory. start() points the app's address settings at it.
 */
public class AppServer {
    private static final String[] PROFILE = {"status", "systemStatus", "mailIDStatus", "mailID",
            "firstName", "lastName", "userName", "gender", "dob", "phNumber"};
    private static final Map<String, JSONObject> users = new HashMap<>();
    private static final SecureRandom rnd = new SecureRandom();
    private static HttpServer server;
    private static int seq;

    public static synchronized int start() {
        if (server == null) {
            try {
                // Port 0, used unless the anduino.port property is set, lets the system pick a
                // free port, which start() then reads back for the address properties.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("anduino.port", 0)), 0);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            server.createContext("/", AppServer::handle);
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("anduino.server", base);
            System.setProperty("anduino.help", base + "/help?topic=");
            System.setProperty("anduino.subscription", base + "/subscription");
            System.setProperty("anduino.store", base + "/store");
            System.setProperty("anduino.ipinfo", base + "/json");
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        users.clear();
    }

    /** The mail code last issued to this user, or null. */
    public static synchronized String codeFor(String userName) {
        JSONObject a = users.get(userName);
        return a == null ? null : a.optString("code", null);
    }

    /** Sets a field of this user's account at the server, e.g. "status" to "I". */
    public static synchronized void setAccount(String userName, String key, String value) throws JSONException {
        users.get(userName).put(key, value);
    }

    /** Drops this user's account at the server. */
    public static synchronized void deleteAccount(String userName) {
        users.remove(userName);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8), out = null;
        try {
            synchronized (AppServer.class) {
                if (path.endsWith("callWebhook.php")) out = account(new JSONObject(body)).toString();
                else if (path.endsWith("iot_activity.php")) out = iot(new JSONObject(body)).toString();
                else if (path.equals("/json"))
                    out = r("status", "success", "query", ex.getRemoteAddress().getAddress().getHostAddress()).toString();
                else if (path.equals("/help"))
                    out = help(query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
            }
        } catch (JSONException e) {
            out = "{\"error\":\"true\",\"message\":\"Bad request\"}";
        }
        byte[] b = out == null ? new byte[0] : out.getBytes(UTF_8);
        // Anything else, the subscription check and the store page included, is refused.
        ex.sendResponseHeaders(out == null ? 403 : 200, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static JSONObject account(JSONObject q) throws JSONException {
        JSONObject d = q.optJSONObject("data");
        String op = d == null ? q.optString("requestType") : q.getJSONObject("system").optString("do");
        if (d == null) d = q;
        else if (d.optString("requestType").equals("create_account")) op = "create_account";
        JSONObject a;
        switch (op) {
            case "CHECKUSERNAME": return taken(find("userName", d.optString("userName")));
            case "CHECKMAILID": return taken(find("mailID", d.optString("mailID")));
            case "CHECKNUMBER": return taken(find("phNumber", d.optString("phNumber")));
            case "create_account":
                String name = d.optString("userName"), mail = d.optString("mailId"), ph = d.optString("phoneNumber");
                if (name.isEmpty() || mail.isEmpty() || d.optString("password").isEmpty())
                    return r("error", "true", "message", "User name, mail and password are needed");
                if (find("userName", name) != null || find("mailID", mail) != null || find("phNumber", ph) != null)
                    return r("error", "true", "message", "User name, mail or phone number already in use");
                users.put(name, r("userName", name, "mailID", mail, "firstName", d.optString("firstName"),
                        "lastName", d.optString("lastName"), "phNumber", ph, "dob", d.optString("dob"),
                        "gender", d.optString("gender").isEmpty() ? "" : d.optString("gender").substring(0, 1),
                        "country", d.optString("country"), "password", d.optString("password"),
                        "status", "A", "systemStatus", "A", "mailIDStatus", "U", "code", code(), "iot", new JSONArray()));
                return r("error", "false", "message", "Account created, a code was sent to " + mail);
            case "LOGIN":
                a = find("userName", d.optString("userName"));
                if (a == null) a = find("mailID", d.optString("userName"));
                String p = d.optString("password");
                // A login passes with either the stored password or its MD5 hex digest; nothing
                // else is checked.
                if (a == null || !(p.equals(a.getString("password")) || p.equals(md5(a.getString("password")))))
                    return r("status", "false", "message", "Username/Email-id or Password incorrect!");
                a.put("sessionID", hex(16));
                JSONObject profile = new JSONObject();
                for (String k : PROFILE) profile.put(k, a.getString(k));
                return r("status", "true", "message", "Logged in", "data",
                        r("profile", profile, "sessionInfo", r("sessionID", a.getString("sessionID"))));
            case "LOGOUT":
                a = users.get(d.optString("userName"));
                if (a != null) a.remove("sessionID");
                return r("status", "true", "message", "Logged out");
            case "SENDMAILOTP":
                a = find("mailID", d.optString("userID"));
                if (a == null) return r("error", "true", "message", "Account error");
                a.put("code", code());
                return r("error", "false", "message", "A code was sent to " + a.getString("mailID"));
            case "verify_account":
                a = users.get(d.optString("userName"));
                if (a == null || !d.optString("verifyCode").equals(a.optString("code", null)))
                    return r("error", "true", "message", "Wrong code");
                a.remove("code");
                a.put("mailIDStatus", "A");
                return r("error", "false", "message", "Account verified");
            case "log_serial_device": return r("error", "false", "message", "OK");
            case "verifyPurchase":
            case "logPurchase":
            // Purchase requests get this fixed answer with data "I" whatever they carry; no
            // purchase is looked at.
            case "newPurchase": return r("error", "false", "message", "No paid subscription", "data", "I");
            default: return r("error", "true", "message", "Unknown request");
        }
    }

    private static JSONObject iot(JSONObject q) throws JSONException {
        String op = q.optString("requestType"), id = q.optString("ID");
        // Only createRoom finds the account by its fingerprint; every other request finds it by
        // userName.
        JSONObject a = op.equals("createRoom") ? find("fingerPrint", q.optString("fingerPrint")) : users.get(q.optString("userName"));
        if (a == null) return r("error", "true", "message", "Account not found");
        JSONArray list = a.getJSONArray("iot");
        JSONObject room = item(list, q.optString(op.equals("createDevice") ? "subId" : "ID"), true);
        switch (op) {
            case "createFingerprint":
                if (!a.has("fingerPrint")) a.put("fingerPrint", hex(16));
                return r("error", "false", "message", "Fingerprint ready", "data", a.getString("fingerPrint"));
            case "fetchIoT": return r("error", "false", "data", list.toString());
            case "fetchStateIoT":
                JSONArray s = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    s.put(r("id", o.get("id"), "status", o.get("status"), "value", o.get("value")));
                }
                return r("error", "false", "data", s.toString());
            case "createRoom":
            case "createDevice":
                boolean isRoom = op.equals("createRoom");
                if (!isRoom && room == null) return r("error", "true", "message", "Room not found");
                String name = q.optString(isRoom ? "deviceName" : "name"), type = q.optString(isRoom ? "type" : "iotType");
                list.put(r("id", String.valueOf(++seq), "name", name, "iot_type", isRoom ? "R" : "D",
                        "description", type, "type_device", q.optString(isRoom ? "deviceType" : "typeDevice", "NA"),
                        "status", "A", "value", "0", "on_state_value", "1", "off_state_value", "0",
                        "sub_id", q.optString(isRoom ? "subid" : "subId"), "access_id", hex(4)));
                return r("error", "false", "message", type + " " + name + " added");
            case "allOFF":
                if (room == null) return r("error", "true", "message", "Room not found");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    // The room itself and each item whose sub_id equals the ID get the new status.
                    if (o == room || o.getString("sub_id").equals(id)) o.put("status", q.optString("status"));
                }
                return r("error", "false", "message", room.getString("name") + (q.optString("status").equals("A") ? " enabled" : " disabled"));
            case "deviceOFF":
                JSONObject dev = item(list, id, false);
                if (dev == null) return r("error", "true", "message", "Device not found");
                dev.put("value", q.optString("value").equals("1") ? "1" : "0");
                return r("error", "false", "message", dev.getString("name") + (dev.getString("value").equals("1") ? " on" : " off"),
                        "data", dev.getString("value"));
            default: return r("error", "true", "message", "Unknown request");
        }
    }

    private static String help(String topic) throws IOException, JSONException {
        JSONArray sheet = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/help_sheet.json")), UTF_8)), rows = new JSONArray();
        for (int i = 0; i < sheet.length(); i++) {
            JSONObject t = sheet.getJSONObject(i);
            if (topic.isEmpty()) rows.put(row(i + 1, t.getString("head"), t.getString("link")));
            else if (topic.equals(t.getString("link"))) {
                JSONArray items = t.getJSONArray("items");
                for (int j = 0; j < items.length(); j++)
                    rows.put(row(j + 1, items.getJSONArray(j).getString(0), items.getJSONArray(j).getString(1)));
            }
        }
        // An unknown topic gives null, so handle answers 403 with an empty body; a match is
        // wrapped as help({"table":{"rows":[...]}}); with each row's cells as id, head and value.
        return rows.length() == 0 ? null : "help(" + r("table", r("rows", rows)) + ");";
    }

    private static JSONObject row(int id, String head, String value) throws JSONException {
        return r("c", new JSONArray().put(r("v", id)).put(r("v", head)).put(r("v", value)));
    }

    private static JSONObject item(JSONArray list, String id, boolean isRoom) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.getString("id").equals(id) && o.getString("iot_type").equals("R") == isRoom) return o;
        }
        return null;
    }

    private static JSONObject find(String key, String value) {
        for (JSONObject a : users.values())
            if (!value.isEmpty() && value.equals(a.optString(key))) return a;
        return null;
    }

    private static JSONObject taken(JSONObject a) throws JSONException {
        return a == null ? r("status", "false", "message", "Available") : r("status", "true", "message", "Already in use");
    }

    private static JSONObject r(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static String code() {
        // Zero-padded to six digits, so a draw of 4217 becomes "004217".
        return String.format("%06d", rnd.nextInt(1000000));
    }

    private static String hex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) s.append(String.format("%02x", rnd.nextInt(256)));
        return s.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder h = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) h.append(String.format("%02x", b));
            return h.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
