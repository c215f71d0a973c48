// Stand-in for the web servers the app calls: the fleet portal (www.fleetportal.example), the fleet and vehicle services
// (www.fleet-service.example, www.vehicle-service.example), the whois server (whois.telematics.example), the VMS API and
// the VSS host that the whois answer names (api.vms.example, vss.vms.example), and the CruzPlus web methods of
// cruzplus.web.CZWebMethodLib and CZWebMethod (login, list_vehicle). It listens on 127.0.0.1:443 (TLS, with the key pair
// the build makes at target/stub-server.p12) and on 127.0.0.1:80, and answers from state kept in memory, loaded at start
// from stubs/server/data.json (paths relative to the project's root, the working directory of tests and of its main).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler, Closeable {
    static final String[] LEVELS = {"mfcode", "mdcode", "mfyear", "clcode", "fuelcode"};
    static final String[] TYPES = {"mfcodes", "mdcodes", "mfyears", "clcodes", "fuelcodes"};
    static final String VIN_COMMAND = "*get vp0.vin";
    private final JSONObject state;
    private final HttpServer http, https;

    /** Starts the server with its start data and returns it; one that runs (in any class loader) is closed first. */
    public static synchronized StubServer start() throws IOException {
        Properties sys = System.getProperties();
        Object running = sys.get(StubServer.class.getName());
        if (running instanceof Closeable) ((Closeable) running).close();
        StubServer server = new StubServer();
        sys.put(StubServer.class.getName(), server);
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in server listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
    }

    /** The state the answers come from (groups, drivers, vehicles, sessions, trips, ...), as in data.json. */
    public JSONObject state() {
        return state;
    }

    private StubServer() throws IOException {
        try {
            state = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/stub-server.p12")) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // the address stubs/hosts gives the servers' names (127.0.0.1)
            InetAddress addr = InetAddress.getByName("www.fleetportal.example");
            HttpsServer s = HttpsServer.create(new InetSocketAddress(addr, 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https = s;
            http = HttpServer.create(new InetSocketAddress(addr, 80), 0);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this);
            s.start();
        }
    }

    public void close() {
        http.stop(0);
        https.stop(0);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath().trim(); // the upload's URL ends in a space
        String out = null;
        try {
            JSONObject p = params(ex.getRequestURI().getRawQuery(), body);
            out = path.startsWith("/vss/") ? vss(body) : path.startsWith("/v1/") ? cruzplus(path, p) : ascii(answer(path, p));
        } catch (JSONException e) {
            out = "{\"rescode\":2,\"resdesc\":" + JSONObject.quote("bad parameter: " + e.getMessage()) + "}";
        } catch (Exception e) {
            e.printStackTrace();
        }
        b = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(out == null ? 404 : 200, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** Form fields (and the query's); CZWebMethodLib posts raw JSON text or "reqparam={k:v,\r\n...}", CZWebMethod "reqparam={...}". */
    static JSONObject params(String query, String body) throws Exception {
        if (body.startsWith("{")) return new JSONObject(body);
        if (body.startsWith("reqparam={\"")) return new JSONObject(body.substring(9));
        JSONObject p = new JSONObject();
        if (body.startsWith("reqparam=")) {
            for (String kv : body.substring(body.indexOf('{') + 1, body.indexOf('}')).split(",\r?\n")) {
                int i = kv.indexOf(':');
                if (i > 0) p.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
            }
            return p;
        }
        for (String kv : ((query == null ? "" : query) + "&" + body).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return p;
    }

    JSONObject answer(String path, JSONObject p) throws Exception {
        JSONObject d, g, v, s;
        if (path.startsWith("/whois/_vms/")) {
            g = find("groups", "accountsid", path.substring(12));
            return g == null ? reply(3, "unknown account") : reply(0, "ok").put("vms", state.getJSONObject("whois"));
        }
        switch (path) {
            case "/api/vms/myaccounts":
                d = find("drivers", "userid", p.optString("id"));
                if (d == null || !d.optString("passwd").equals(p.optString("passwd")))
                    return reply(2, "unknown id or wrong password");
                return reply(0, "ok").put("resdata", accounts(d));
            case "/api/vms/myaccounts_onlogin":
                d = find("drivers", "usersid", p.optString("driversid"));
                return d == null ? reply(2, "unknown driver") : reply(0, "ok").put("resdata", accounts(d));
            case "/api/whoisByRegCode":
                g = find("groups", "regcode", p.optString("regcode"));
                return g == null ? reply(3, "unknown group code") : reply(0, "ok").put("data", account(g));
            case "/api/check_driver_reginfo":
                return taken(p.optString("id"), p.optString("email")) ? reply(2, "id taken") : reply(0, "ok");
            case "/api/register_driver":
                g = find("groups", "regcode", p.optString("regcode"));
                if (g == null) return reply(3, "unknown group code");
                if (taken(p.optString("login_id"), p.optString("email"))) return reply(2, "e-mail taken");
                d = new JSONObject().put("usersid", next("U")).put("userid", p.optString("login_id"))
                        .put("passwd", p.optString("login_pw"))
                        .put("username", URLDecoder.decode(p.optString("name"), "UTF-8")) // sent percent-encoded
                        .put("phone_num", p.optString("tel")).put("email", p.optString("email"))
                        .put("accounts", new JSONArray().put(g.get("accountsid")));
                state.getJSONArray("drivers").put(d);
                return reply(0, "ok").put("data", new JSONObject().put("accountsid", g.get("accountsid")).put("usersid", d.get("usersid")));
            case "/api/add_driver_othergroup":
                g = find("groups", "regcode", p.optString("regcode"));
                d = find("drivers", "userid", p.optString("login_id"));
                if (g == null) return reply(3, "unknown group code");
                if (d == null) return reply(2, "unknown driver");
                if (!has(d.getJSONArray("accounts"), g.get("accountsid")))
                    d.getJSONArray("accounts").put(g.get("accountsid"));
                return reply(0, "ok").put("data", account(g));
            case "/d/authorize":
                String sid = p.optString("sessionid", null);
                if (sid == null) {
                    d = find("drivers", "userid", p.optString("login_id"));
                    if (d == null || !d.optString("passwd").equals(p.optString("login_passwd")))
                        return reply(3, "unknown id or wrong password");
                    if (!has(d.getJSONArray("accounts"), p.optString("accountsid")))
                        return reply(2, "not a driver of this account");
                    d.putOpt("push_token", new JSONObject(p.optString("login_params", "{}")).optString("push_token", null));
                    sid = session(d, p.optString("accountsid"));
                }
                s = state.getJSONObject("sessions").optJSONObject(sid);
                if (s == null || !s.optString("accountsid").equals(p.optString("accountsid"))) return reply(1, "bad session");
                d = find("drivers", "usersid", s.get("usersid"));
                JSONObject data = new JSONObject().put("user", user(d, sid))
                        .put("account", account(find("groups", "accountsid", s.get("accountsid"))))
                        .put("userstatus", new JSONObject());
                for (JSONObject u : list("vehicles"))
                    if (s.get("usersid").equals(u.opt("usersid")) && s.get("accountsid").equals(u.opt("accountsid")))
                        data.put("vehicle", u);
                return reply(0, "ok").put("data", data);
            case "/d/query_vcodeset": // the picker's URL carries no session
                int depth = Arrays.asList(TYPES).indexOf(p.optString("type"));
                JSONArray rows = new JSONArray();
                g = depth <= 0 ? null : walk(p, depth);
                for (JSONObject n : list(depth == 0 ? state.getJSONArray("codes") : g == null ? null : g.optJSONArray("items")))
                    rows.put(new JSONObject().put("name", n.get("name")).put("name_kr", n.get("name")).put(LEVELS[depth], n.get("code")));
                return reply(0, "ok").put("data", rows);
        }
        s = state.getJSONObject("sessions").optJSONObject(p.optString("sessionid"));
        if (s == null) return path.startsWith("/d/") ? reply(1, "bad session") : null;
        d = find("drivers", "usersid", s.get("usersid"));
        switch (path) {
            case "/d/accessible":
                return reply(0, "ok");
            case "/d/update_push_token":
                d.put("push_token", p.opt("push_token"));
                return reply(0, "ok");
            case "/d/updatedriverinfo":
                if (p.has("newname")) d.put("username", p.getString("newname"));
                if (p.has("newphone")) d.put("phone_num", p.getString("newphone"));
                if (p.has("newpasswd")) {
                    if (!d.optString("passwd").equals(p.optString("oldpasswd"))) return reply(2, "wrong password");
                    d.put("passwd", p.getString("newpasswd"));
                }
                return reply(0, "ok").put("data", new JSONObject().put("user", user(d, p.getString("sessionid"))));
            case "/d/terminate":
                JSONArray drivers = state.getJSONArray("drivers");
                for (int i = drivers.length() - 1; i >= 0; i--)
                    if (drivers.getJSONObject(i) == d) drivers.remove(i);
                JSONObject sessions = state.getJSONObject("sessions");
                for (String k : keys(sessions))
                    if (d.get("usersid").equals(sessions.getJSONObject(k).get("usersid"))) sessions.remove(k);
                return reply(0, "ok").put("data", new JSONObject().put("resdata", 0));
            case "/d/available_devices":
                JSONArray devices = new JSONArray();
                for (JSONObject dev : list(find("groups", "accountsid", s.get("accountsid")).optJSONArray("devices")))
                    devices.put(new JSONObject().put("devicesid", dev.get("devicesid")).put("addr", dev.get("addr")));
                return reply(0, "ok").put("data", new JSONObject().put("devices", devices));
            case "/d/register_vehicle":
                v = new JSONObject(p.getString("regparams")).put("vehicleid", next("V"));
                state.getJSONArray("vehicles").put(vehicle(v, s));
                return reply(0, "ok");
            case "/d/update_vehicle":
                v = find("vehicles", "vehicleid", p.optString("vehicleid"));
                if (v == null) return reply(2, "unknown vehicle");
                JSONObject reg = new JSONObject(p.getString("regparams"));
                for (String k : keys(reg)) v.put(k, reg.get(k));
                vehicle(v, s);
                return reply(0, "ok");
            case "/d/detatchDriverFromVehicle":
                v = find("vehicles", "vehicleid", p.optString("vehicleid"));
                if (v == null) return reply(2, "unknown vehicle");
                v.remove("usersid");
                return reply(0, "ok");
            case "/d/findvpcode":
                g = walk(p, LEVELS.length);
                return g == null ? reply(3, "no vehicle code") : reply(0, "ok").put("data", new JSONObject().put("vpcode", g.get("vpcode")));
            case "/d/query_vcodeset_by_vpcode":
                JSONObject set = new JSONObject();
                return leaf(state.getJSONArray("codes"), 0, p.optString("vpcode"), set) == null
                        ? reply(3, "unknown vehicle code") : reply(0, "ok").put("data", set);
            case "/d/scanscript":
                return reply(0, "ok").put("data", new JSONObject().put("result", "# read the VIN\n" + VIN_COMMAND + "\n"));
            case "/d/setupscript": // the scan result is lines of "command\r" and its reply
                String vin = null;
                String[] lines = p.optString("data").split("\n");
                for (int i = 0; i + 1 < lines.length; i++)
                    if (lines[i].trim().equals(VIN_COMMAND) && lines[i + 1].startsWith("+")) vin = lines[i + 1].substring(1).trim();
                state.getJSONObject("vins").putOpt(p.optString("dserial"), vin);
                return reply(0, "ok").put("data", new JSONObject().putOpt("vin", vin).put("vcsid", p.optString("setupsession"))
                        .put("vscript", "*set vp0.vpcode " + p.optString("vpcode") + "\n").put("vexscript", ""));
            case "/d/upload_tripdata2":
                JSONObject up = new JSONObject(p.getString("params"));
                JSONObject trips = state.getJSONObject("trips").optJSONObject(up.optString("vehicleid"));
                if (trips == null) state.getJSONObject("trips").put(up.optString("vehicleid"), trips = new JSONObject());
                for (JSONObject t : list(up.getJSONArray("tripdata"))) {
                    JSONObject old = trips.optJSONObject(t.optString("tsid"));
                    JSONArray dd = old == null ? new JSONArray() : old.getJSONArray("drivingdata");
                    for (JSONObject row : list(t.optJSONArray("drivingdata"))) dd.put(row.put("tsid", t.optString("tsid")));
                    trips.put(t.optString("tsid"), t.put("drivingdata", dd));
                }
                return reply(0, "ok");
            case "/d/tripdata":
                JSONArray found = new JSONArray();
                for (JSONObject t : trips(p.optString("vehicleid"))) {
                    String day = t.optString("startdate") + "          ";
                    if (day.substring(0, 10).compareTo(p.optString("from_date")) >= 0 && day.substring(0, 10).compareTo(p.optString("to_date")) <= 0) {
                        JSONObject c = new JSONObject(t.toString());
                        c.remove("drivingdata");
                        found.put(c);
                    }
                }
                return reply(0, "ok").put("data", found);
            case "/d/vehicleimage":
                v = find("vehicles", "vehicleid", p.optString("vehicleid"));
                if (v == null) return reply(3, "unknown vehicle");
                JSONObject img = new JSONObject().put("vin", v.optString("vin")).put("trip_odo", v.optLong("base_mileage"));
                List<JSONObject> l = trips(v.getString("vehicleid"));
                if (!l.isEmpty()) {
                    JSONObject t = l.get(l.size() - 1);
                    JSONArray dd = t.getJSONArray("drivingdata");
                    img.put("trip_odo", t.optLong("sdst") + (long) t.optDouble("dist", 0)).put("drivingdate", t.optString("startdate"));
                    if (dd.length() > 0) {
                        JSONObject last = dd.getJSONObject(dd.length() - 1);
                        img.put("drivingdate", last.optString("drivingdate"))
                                .put("snapshot_sensored", new JSONObject(last.optString("jsondata", "{}")));
                    }
                }
                return reply(0, "ok").put("data", img);
        }
        return null;
    }

    /** Fills in what the app reads of a vehicle from its registration fields, and gives it to the session's driver. */
    JSONObject vehicle(JSONObject v, JSONObject s) throws JSONException {
        JSONObject dev = find("groups", "accountsid", s.get("accountsid"));
        dev = find(dev.optJSONArray("devices"), "addr", v.opt("daddr"));
        JSONObject leaf = leaf(state.getJSONArray("codes"), 0, v.optString("vpcode"), new JSONObject());
        for (JSONObject u : list("vehicles"))
            if (s.get("usersid").equals(u.opt("usersid")) && s.get("accountsid").equals(u.opt("accountsid"))) u.remove("usersid");
        v.put("accountsid", s.get("accountsid")).put("usersid", s.get("usersid")).put("extratype", v.opt("dtype"))
                .put("extraid", v.opt("daddr")).put("vname", v.opt("name")).put("vehiclename", v.opt("name"))
                .put("devserial", v.optString("devserial", v.optString("dserial"))).put("devicesid", dev == null ? null : dev.opt("devicesid"))
                .put("vssaddr", state.getJSONObject("whois").opt("vmshost"))
                .put("vspec", new JSONObject().put("spec", new JSONObject().putOpt("ftnk_capacity", leaf == null ? null : leaf.opt("ftnk_capacity"))));
        if (v.optString("vin").isEmpty()) v.putOpt("vin", state.getJSONObject("vins").opt(v.optString("devserial")));
        if (!v.has("vaccesskey")) v.put("vaccesskey", UUID.randomUUID().toString());
        if (!v.has("vsskey")) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            v.put("vsskey", Base64.getEncoder().encodeToString(key));
        }
        return v;
    }

    /** VssHelper's channel: a Base64 AES/ECB body under the vehicle's vsskey, answered in plain JSON. */
    String vss(String body) throws Exception {
        byte[] enc = Base64.getDecoder().decode(body.trim());
        for (JSONObject v : list("vehicles")) {
            JSONObject req;
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(v.getString("vsskey")), "AES"));
                req = new JSONObject(new String(c.doFinal(enc), StandardCharsets.UTF_8));
            } catch (Exception e) {
                continue; // another vehicle's key
            }
            if (!"drivingdata".equals(req.optString("reqid"))) return reply(2, "unknown reqid").toString();
            String tsids = req.getJSONObject("params").optJSONArray("tsids").toString();
            JSONArray rows = new JSONArray();
            for (JSONObject t : trips(v.getString("vehicleid")))
                if (tsids.contains(JSONObject.quote(t.optString("tsid"))))
                    for (JSONObject row : list(t.getJSONArray("drivingdata"))) rows.put(row);
            return ascii(reply(0, "ok").put("drivingdata", rows));
        }
        return reply(2, "unknown key").toString();
    }

    /** CZWebMethodLib's methods: login (JSON), list_vehicle (list, "resparam={...}\r\ncontents={...},{...}"), moved ones. */
    String cruzplus(String path, JSONObject p) throws JSONException {
        if (path.startsWith("/v1/moved/")) // a method that moved: the caller is sent to its address
            return new JSONObject().put("redirect", "https://api.vms.example/v1/" + path.substring(10)).toString();
        if (path.equals("/v1/login.json.jsp") && p.optString("reqid").equals("login")) {
            JSONObject d = find("drivers", "userid", p.optString("id"));
            if (d == null || !d.optString("passwd").equals(p.optString("passwd")))
                return ascii(reply(2, "unknown id or wrong password"));
            return ascii(reply(0, "ok").put("usersession", session(d, d.getJSONArray("accounts").get(0))).put("username", d.get("username")));
        }
        if (path.equals("/v1/mgrvehicle.json.jsp") && p.optString("reqid").equals("list_vehicle")) {
            JSONObject s = state.getJSONObject("sessions").optJSONObject(p.optString("usersession"));
            if (s == null) return "resparam={\r\nrescode:1,\r\nresdesc:bad session,\r\nctype:none\r\n}";
            StringBuilder sb = new StringBuilder("resparam={\r\nrescode:0,\r\nresdesc:ok,\r\nctype:multiple\r\n}\r\ncontents=");
            String sep = "";
            for (JSONObject v : list("vehicles"))
                if (s.get("accountsid").equals(v.opt("accountsid"))) {
                    sb.append(sep).append("{\r\nvehicleid:").append(v.opt("vehicleid")).append(",\r\nname:").append(v.opt("name"))
                            .append(",\r\nvpname:").append(v.opt("vpname")).append("\r\n}");
                    sep = ",";
                }
            return sb.toString();
        }
        return null;
    }

    static JSONObject reply(int rescode, String resdesc) throws JSONException {
        return new JSONObject().put("rescode", rescode).put("resdesc", resdesc);
    }

    /** JSON text with non-ASCII characters escaped, so the client's platform charset doesn't matter. */
    static String ascii(JSONObject o) {
        if (o == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char c : o.toString().toCharArray()) sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return sb.toString();
    }

    String next(String prefix) throws JSONException {
        state.put("seq", state.getInt("seq") + 1);
        return prefix + state.getInt("seq");
    }

    String session(JSONObject driver, Object accountsid) throws JSONException {
        String sid = UUID.randomUUID().toString();
        state.getJSONObject("sessions").put(sid, new JSONObject().put("usersid", driver.get("usersid")).put("accountsid", accountsid));
        return sid;
    }

    static JSONObject user(JSONObject driver, String sid) throws JSONException {
        JSONObject u = new JSONObject(driver.toString());
        u.remove("passwd");
        u.remove("accounts");
        return u.put("usersession", sid);
    }

    static JSONObject account(JSONObject g) throws JSONException {
        return new JSONObject().put("accountsid", g.get("accountsid")).put("name", g.get("name")).put("vmsid", g.get("vmsid"));
    }

    JSONArray accounts(JSONObject driver) throws JSONException {
        JSONArray a = new JSONArray(), ids = driver.getJSONArray("accounts");
        for (int i = 0; i < ids.length(); i++) a.put(account(find("groups", "accountsid", ids.get(i))));
        return a;
    }

    boolean taken(String id, String email) {
        for (JSONObject d : list("drivers"))
            if (d.optString("userid").equals(id) || d.optString("email").equals(email)) return true;
        return false;
    }

    /** The code node the first n of mfcode, mdcode, mfyear, clcode, fuelcode lead to. */
    JSONObject walk(JSONObject p, int n) throws JSONException {
        JSONArray items = state.getJSONArray("codes");
        JSONObject node = null;
        for (int i = 0; i < n; i++) {
            node = find(items, "code", p.optString(LEVELS[i]));
            if (node == null) return null;
            items = node.optJSONArray("items");
        }
        return node;
    }

    /** The leaf holding vpcode; puts each level's code and name (*_desc) into out on the way back. */
    static JSONObject leaf(JSONArray items, int level, String vpcode, JSONObject out) throws JSONException {
        for (JSONObject n : list(items)) {
            JSONObject found = level == LEVELS.length - 1 ? (vpcode.equals(n.optString("vpcode")) ? n : null)
                    : leaf(n.optJSONArray("items"), level + 1, vpcode, out);
            if (found != null) {
                out.put(LEVELS[level], n.get("code")).put(LEVELS[level] + "_desc", n.get("name"));
                return found;
            }
        }
        return null;
    }

    List<JSONObject> trips(String vehicleid) {
        List<JSONObject> l = new ArrayList<>();
        JSONObject trips = state.optJSONObject("trips").optJSONObject(vehicleid);
        if (trips != null) for (String k : keys(trips)) l.add(trips.optJSONObject(k));
        l.sort(Comparator.comparing(t -> t.optString("startdate")));
        return l;
    }

    JSONObject find(String list, String key, Object value) {
        return find(state.optJSONArray(list), key, value);
    }

    static JSONObject find(JSONArray a, String key, Object value) {
        for (JSONObject o : list(a))
            if (o != null && value != null && value.equals(o.opt(key))) return o;
        return null;
    }

    static boolean has(JSONArray a, Object value) {
        for (int i = 0; i < a.length(); i++)
            if (a.opt(i).equals(value)) return true;
        return false;
    }

    List<JSONObject> list(String name) {
        return list(state.optJSONArray(name));
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) l.add(it.next());
        return l;
    }
}
