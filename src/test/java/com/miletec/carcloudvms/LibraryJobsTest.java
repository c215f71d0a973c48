/*
 * Calls the library's classes directly, the way the app's services and screens call them, one test
 * per area. The web calls go to AppHost's server through a proxied ICruzplusService that answers
 * configuration lookups and records every call. The queue test uses its own SQLite file, and the
 * link tests use an ObdDevice put in Bluetooth range. Callback delivery is checked through Binder
 * callbacks that write into a shared queue; the remote-connection test runs the client on a worker
 * thread while the test thread runs the host. Tests that need the server start AppHost themselves,
 * and tearDown stops it after every test.
 */
package com.miletec.carcloudvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.miletec.app.CZRemoteConnection;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.LocationHelper;
import com.miletec.cruzplus.serv.CZSupportCallbackMsgBroadcastingManager;
import com.miletec.cruzplus.serv.CallbackMsgBroadcastingManager;
import com.miletec.cruzplus.serv.CommHandler;
import com.miletec.cruzplus.serv.DBHelperWraper;
import com.miletec.cruzplus.serv.ICZSupportCallback;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;
import com.miletec.cruzplus.serv.RecordQueue;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.utils.BTEasyDiscoverer;
import com.miletec.cruzplus.utils.PropSet;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethod.InvokeFailException;
import com.miletec.cruzplus.web.CZWebMethod0;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.monstergauge.serv.IMonsterGaugeService;
import com.miletec.monstergauge.serv.MonsterGaugeServiceWrapper;
import com.miletec.scanner.BTClassicConnection;
import com.miletec.scanner.SimpleSOD;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubdevice.ObdDevice;
import stubserver.StubServer;

/** L1-L7: the library's public calls, made as their callers would make them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Runs after every test, including those that never call AppHost.start.
     */
    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** The caller's ICruzplusService: its configuration answers getCfgStringProperty, every call is recorded. */
    static ICruzplusService cruzplusService(Map<String, String> cfg, List<Object[]> calls) {
        // Each call is recorded as its method name and its arguments, with an empty array when
        // there are none, so tests can compare what reached the service.
        return (ICruzplusService) Proxy.newProxyInstance(ICruzplusService.class.getClassLoader(),
                new Class<?>[] {ICruzplusService.class}, (proxy, m, args) -> {
                    calls.add(new Object[] {m.getName(), args == null ? new Object[0] : args});
                    Class<?> r = m.getReturnType();
                    // getCfgStringProperty returns the map's value, null when the key is absent;
                    // String, int, boolean and String[] methods get fixed answers derived from the
                    // method name; any other method gets null, which fails unboxing if it returns
                    // some other primitive.
                    return m.getName().equals("getCfgStringProperty") ? cfg.get(args[0])
                            : r == String.class ? "r:" + m.getName() : r == int.class ? 7 : r == boolean.class ? true
                            : r == String[].class ? new String[] {m.getName()} : null;
                });
    }

    @Test
    public void webMethods() throws Exception { // L3
        // The web calls need AppHost's server, which this test starts itself.
        AppHost.start();
        Map<String, String> cfg = new HashMap<>();
        cfg.put("cfg.query_addr", "api.vms.example");
        ICruzplusService cz = cruzplusService(cfg, new ArrayList<>());

        // The query address comes from cfg.query_addr through getCfgStringProperty; the session
        // returned here is reused for the list calls below.
        JSONObject login = CZWebMethodLib.invokeJSONMethod(cz, "login",
                new JSONObject().put("id", "driver@example.com").put("passwd", "pass1234"));
        String session = login.getString("usersession");
        assertEquals("홍길동", login.getString("username"));
        for (String id : new String[] {"login", "updatepasswd", "list_vehicle", "psdump", "other"}) // credentials and sessions go over TLS
            assertTrue(CZWebMethodLib.getInvokeURL(cz, id), CZWebMethodLib.getInvokeURL(cz, id).startsWith("https://api.vms.example/v1/"));
        try {
            CZWebMethodLib.invokeJSONMethod(cz, "login", new JSONObject().put("id", "driver@example.com").put("passwd", "x"));
            fail("wrong password accepted");
        } catch (InvokeFailException e) {
            // A wrong password fails with error code 2; a bad session below fails with 1.
            assertEquals(2, e.getErrCode());
        }
        cfg.put("cfg.url.accessible", "https://api.vms.example/v1/moved/login.json.jsp"); // the login's address moved: followed
        JSONObject creds = new JSONObject().put("id", "driver@example.com").put("passwd", "pass1234");
        assertEquals("홍길동", CZWebMethodLib.invokeJSONMethod(cz, "login", creds).getString("username"));
        // The two-step call is given login for both method ids, so both steps use the moved
        // address.
        assertEquals("홍길동", CZWebMethodLib.invokeJSONDoubleMethod(cz, "login", "login", creds).getString("username"));

        JSONArray vehicles = AppHost.server.state().getJSONArray("vehicles");
        // V9 joins group A1 without a usersid, and the finally removes the last vehicle again, so
        // nothing else may be appended to the list inside the try.
        vehicles.put(new JSONObject().put("vehicleid", "V9").put("accountsid", "A1").put("name", "12가3456").put("vpname", "쏘나타"));
        try {
            ArrayList<PropSet> out = new ArrayList<>();
            int n = CZWebMethodLib.invokeListMethod(cz, "list_vehicle", session, null, null, out);
            assertEquals(n, out.size());
            // Worked: invokeListMethod returns n and fills out with n entries; V9 was appended
            // last, so it is out.get(n - 1).
            PropSet v9 = out.get(out.size() - 1); // the group's vehicles, the one given last
            assertEquals("V9", v9.getProperty("vehicleid"));
            assertEquals("12가3456", v9.getProperty("name"));
            // The chunk is V9's raw contents entry, its fields separated by CRLF inside the
            // braces; both method classes must return it the same way.
            String url = "https://api.vms.example/v1/mgrvehicle.json.jsp", chunk = "{\r\nvehicleid:V9,\r\nname:12가3456,\r\nvpname:쏘나타\r\n}";
            CZWebMethod0 m0 = new CZWebMethod0().setMethodURL(url).setMethodID("list_vehicle").putParam("usersession", session);
            m0.invoke(); // each contents chunk whole, both braces
            assertEquals(chunk, m0.getResultContents()[n - 1]);
            CZWebMethod m = new CZWebMethod().setMethodURL(url).setMethodID("list_vehicle").putParam("usersession", session);
            m.invoke();
            assertEquals(chunk, m.getResultContents()[n - 1]);
            try {
                CZWebMethodLib.invokeListMethod(cz, "list_vehicle", "no-session", null, null, out);
                fail("bad session listed");
            } catch (InvokeFailException e) {
                assertEquals(1, e.getErrCode());
            }
        } finally {
            vehicles.remove(vehicles.length() - 1);
        }
    }

    @Test
    public void recordQueue() throws Exception { // L4
        // A private database with only the tripdata table the queue writes to; onUpgrade does
        // nothing because the version stays 1.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(AppHost.app(), "records.db", null, 1) {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table tripdata (uid integer primary key autoincrement, tsid text, data text, createdate text)");
            }

            public void onUpgrade(SQLiteDatabase db, int from, int to) {
            }
        };
        // The queue opens and closes the database through this wrapper on each use.
        RecordQueue q = RecordQueue.newInstanceHSRecordQueue(new DBHelperWraper() {
            public SQLiteDatabase openDatabase() {
                return helper.getWritableDatabase();
            }

            public void closeDatabase() {
                helper.close();
            }
        });
        q.add(new JSONObject().put("tsid", "T1").put("dist", 1));
        q.add(new JSONArray().put(new JSONObject().put("tsid", "T2").put("dist", 2)).put(new JSONObject().put("tsid", "T3").put("dist", 3)));
        q.put(new JSONObject().put("tsid", "T2").put("dist", 20)); // updates T2
        q.put(new JSONArray().put(new JSONObject().put("tsid", "T4").put("dist", 4))); // inserts T4
        // Worked: T1, T2 and T3 are added, put updates T2, and put inserts T4, so four records
        // remain.
        assertEquals(4, q.count());

        JSONArray all = new JSONArray();
        // headpop copies up to 10 records into all and returns how many it copied.
        assertEquals(4, q.headpop(10, all));
        Map<String, Integer> dist = new HashMap<>();
        for (int i = 0; i < all.length(); i++)
            dist.put(all.getJSONObject(i).getString("tsid"), all.getJSONObject(i).getInt("dist"));
        // The TreeMap sorts by tsid, so the string doesn't depend on the order the queue returns.
        assertEquals("{T1=1, T2=20, T3=3, T4=4}", new java.util.TreeMap<>(dist).toString());
        StringBuffer sb = new StringBuffer();
        assertEquals(2, q.headpop(2, sb));
        assertEquals(2, new JSONArray(sb.toString()).length());
        // After both headpop calls toString still lists four records, so headpop doesn't take
        // records out of the queue.
        assertEquals(4, new JSONArray(q.toString()).length());

        // Worked: delete(3) removes three of the four records, leaving 1; deleteAll then leaves 0.
        q.delete(3);
        assertEquals(1, q.count());
        q.deleteAll();
        assertEquals(0, q.count());
        q.add(new JSONObject().put("tsid", "T1").put("dist", 1)); // a batch that inserts one record, then updates another
        // Worked: T5 is inserted and T1 updated in one batch, so two records remain and T1 now
        // holds dist 10.
        q.put(new JSONArray().put(new JSONObject().put("tsid", "T5").put("dist", 5)).put(new JSONObject().put("tsid", "T1").put("dist", 10)));
        all = new JSONArray();
        assertEquals(2, q.headpop(10, all));
        assertTrue(all.toString(), all.toString().contains("\"dist\":10"));
    }

    @Test
    public void commHandler() throws Exception { // L1
        // The device gets its address, code and access id, is put in range, and starts driving so
        // it sends vehicle data.
        ObdDevice car = new ObdDevice("00:11:22:33:44:55", "CZ4000", "1234");
        AppBluetooth.inRange(car);
        car.drive();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        List<JSONObject> data = new ArrayList<>();
        // The listener records every event name, collects each vehicle data object, and answers
        // true, 0L or null according to the return type.
        CommHandler.OnCommEventListener listener = (CommHandler.OnCommEventListener) Proxy.newProxyInstance(
                CommHandler.class.getClassLoader(), new Class<?>[] {CommHandler.OnCommEventListener.class}, (proxy, m, args) -> {
                    if (m.getName().equals("onCommVehicleData"))
                        data.add((JSONObject) args[0]);
                    events.add(m.getName());
                    return m.getReturnType() == boolean.class ? true : m.getReturnType() == long.class ? 0L : null;
                });
        // the owner (a service) runs it on a thread of its own, with its device and settings
        HandlerThread comm = new HandlerThread("comm");
        comm.start();
        JSONObject profile = new JSONObject(), vdata = new JSONObject(), status = new JSONObject();
        // profile, vdata and status are passed in empty and filled in place by the handler, which
        // is why they are read directly below.
        CommHandler h = new CommHandler(AppHost.app(), comm.getLooper(), new JSONObject().put("devaddr", car.addr).put("accessid", "1234"),
                profile, vdata, status, new JSONObject().put("cfg.interval_syncdata_onstop", 200), listener);
        // Initialize is queued before connect on the handler's looper, so it runs first.
        h.sendEmptyMessage(CommHandler.COMMPROC_INITIALIZE);
        h.sendEmptyMessage(CommHandler.COMMPROC_START_CONNECT);
        // The handler's delayed steps run only as the host runs, so the loop runs it in 100 ms
        // steps until vehicle data arrives or 20 s pass.
        for (long end = System.currentTimeMillis() + 20000; !events.contains("onCommVehicleData") && System.currentTimeMillis() < end; )
            AppHost.run(100); // its delayed steps run on the host's clock
        // The LinkedHashSet keeps each event's first occurrence in order, so repeated events don't
        // change the checked sequence.
        assertEquals("[onCommStartConnectingMode, onCommTryToConnecting, onCommConnected, onCommEndConnectingMode, onCommLinked, "
                + "onCommAuthorized, onCommSynced, onCommReviseVImage, onCommVehicleData]",
                new ArrayList<>(new LinkedHashSet<>(events)).toString());
        assertEquals(car.serial, status.getString("sta.devserial"));
        assertEquals("CZ4000", status.getString("sta.devcode"));
        assertEquals(car.serial, profile.getString("serial"));
        assertEquals(1, vdata.getInt("drvstart"));
        assertTrue(vdata.getInt("speed") > 0);
        assertTrue(vdata.has("coolant")); // vems1, named in vnames
        assertTrue(h.isCommConnected());
        // destroy disconnects and fires onCommDisconnected before the next check.
        h.destroy();
        assertFalse(h.isCommConnected());
        assertTrue(events.contains("onCommDisconnected"));
        comm.quit();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.startDiscovery(); // already running: the discoverer's stop still ends it
        BTEasyDiscoverer d = new BTEasyDiscoverer(AppHost.app(), adapter, null);
        // startDiscovery returns false here because discovery is already running.
        assertFalse(d.startDiscovery());
        d.stopDiscovery();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void serialLink() throws Exception { // L2
        ObdDevice car = new ObdDevice("00:11:22:33:44:55", "CZ4000", "1234");
        AppBluetooth.inRange(car);
        // A plain classic connection to the device in range, with no handler around it.
        BTClassicConnection c = new BTClassicConnection();
        c.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(car.addr));
        assertEquals("CZ4000", c.getName());
        assertEquals("+ CZ4000 210", c.sendRequest("*vid\r"));
        // The access command with the device's access id is answered with a bare "+".
        assertEquals("+", c.sendRequest("*access 1234\r"));
        assertEquals(car.serial, c.sendJSONRequest("*jnote dp0,vp0\r").getJSONObject("dp0").getString("serial"));
        assertEquals(0, new JSONObject(c.sendRequest("*jnote vems0\r")).getJSONObject("vems0").getInt("drvstart")); // read up to "."
        // Odometer reads come back as "+" followed by the whole-number odometer value.
        assertEquals("+" + (long) car.odometer(), c.sendRequest("*get vodo0.clodo\r"));
        try {
            c.sendJSONRequest("*get vp0.none\r");
            fail("a '-' reply gave JSON");
        } catch (IOException e) {
            // A "-" reply makes sendJSONRequest throw an IOException whose message starts with
            // "bad null return".
            assertTrue(e.getMessage(), e.getMessage().startsWith("bad null return"));
        }
        c.disconnect();
        assertFalse(c.isConnected());
        // The last connected address is kept after disconnect.
        assertEquals(car.addr, c.getLastConnectedAddress());

        String reply = "{\r\"a\":,\r\"b\":1}\r.\r"; // a multi-line reply with an empty value, both ways of asking
        SimpleSOD sod = SimpleSOD.createSOD();
        // The reply is doubled because each of the two calls below reads one copy off the same
        // input stream.
        sod.recycleSOD(new ByteArrayOutputStream(), new ByteArrayInputStream((reply + reply).getBytes()));
        assertEquals(1, new JSONObject(sod.transmitCMD("*jnote a,b\r")).getInt("b"));
        // The raw reply has no value after "a"; the result of writeJSonQuery still parses and
        // gives "a" as an empty string.
        assertEquals("", new JSONObject(sod.writeJSonQuery("*jnote a,b\r")).getString("a"));
    }

    /**
     * A Binder that implements both callback interfaces, so the same objects can be registered
     * with either manager.
     */
    static class Callback extends Binder implements ICruzplusServiceCallback, ICZSupportCallback {
        final String name;
        final BlockingQueue<String> got;

        Callback(String name, BlockingQueue<String> got) {
            this.name = name;
            this.got = got;
        }

        public IBinder asBinder() {
            return this;
        }

        public void messageCallback(int msgType, String message) {
            // Worked: callback a getting type 3 and message x adds "a3x" to the shared queue.
            got.add(name + msgType + message);
        }
    }

    /** The messages the callbacks got within a second, sorted. */
    static String received(BlockingQueue<String> got, int n) throws InterruptedException {
        // Waits up to 1 s for each of n messages; the TreeSet sorts them so delivery order doesn't
        // matter, and drops duplicates.
        TreeSet<String> s = new TreeSet<>();
        for (String m; s.size() < n && (m = got.poll(1, TimeUnit.SECONDS)) != null; )
            s.add(m);
        // One more short poll catches a message that should not have been sent; it is appended
        // after " +" so the caller's equality check fails.
        String extra = got.poll(200, TimeUnit.MILLISECONDS);
        return s + (extra == null ? "" : " +" + extra);
    }

    @Test
    public void callbackFanOutAndWrapper() throws Exception { // L5
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        Callback a = new Callback("a", got), b = new Callback("b", got);

        CallbackMsgBroadcastingManager m = new CallbackMsgBroadcastingManager();
        m.create();
        m.register(a);
        m.register(b);
        m.broadcastMessage(3, "x");
        assertEquals("[a3x, b3x]", received(got, 2));
        // After b is unregistered, only a receives the next broadcast.
        m.unregister(b);
        m.broadcastMessage(4, "y");
        assertEquals("[a4y]", received(got, 1));
        m.destroy();

        CZSupportCallbackMsgBroadcastingManager s = new CZSupportCallbackMsgBroadcastingManager();
        s.create();
        s.register(a);
        s.register(b);
        s.broadcastMessage(5, "z");
        assertEquals("[a5z, b5z]", received(got, 2));
        s.destroy();

        // every call of the wrapper reaches the wrapped service with its arguments, and its answer comes back
        List<Object[]> calls = new ArrayList<>();
        ICruzplusService cz = cruzplusService(new HashMap<>(), calls);
        // The wrapper must hand back the exact service object it was built with.
        MonsterGaugeServiceWrapper w = new MonsterGaugeServiceWrapper(cz);
        assertTrue(w.getICruzplusService() == cz);
        // Every IMonsterGaugeService method except asBinder is called through the wrapper.
        for (Method im : IMonsterGaugeService.class.getMethods()) {
            if (im.getName().equals("asBinder"))
                continue;
            Object[] args = new Object[im.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = im.getParameterTypes()[i];
                // Worked: a method taking an int and a String gets 40 and "p1"; any other
                // parameter type gets callback a.
                args[i] = t == int.class ? 40 + i : t == String.class ? "p" + i : a;
            }
            calls.clear();
            Object ret = im.invoke(w, args);
            // getMethod throws NoSuchMethodException, failing the test, if ICruzplusService has no
            // method with the same name and parameters.
            Method cm = ICruzplusService.class.getMethod(im.getName(), im.getParameterTypes());
            assertEquals(im.getName(), 1, calls.size());
            assertEquals(im.getName(), calls.get(0)[0]);
            assertEquals(im.getName(), Arrays.asList(args), Arrays.asList((Object[]) calls.get(0)[1]));
            Object want = cm.invoke(cz, args);
            // The proxy builds a new String[] on each call, so arrays are compared as lists; other
            // results use equals.
            assertEquals(im.getName(), want instanceof String[] ? Arrays.asList((String[]) want) : want,
                    ret instanceof String[] ? Arrays.asList((String[]) ret) : ret);
        }
    }

    @Test
    public void remoteConnection() throws Exception { // L6
        AppHost.start();
        Application app = AppHost.app();
        // The connection's replies arrive on this thread's looper, not on the worker that waits
        // for them.
        HandlerThread rx = new HandlerThread("rx");
        rx.start();
        // as SmartFirebaseMessagingService opens it: from a worker thread, replies on its own looper
        FutureTask<JSONObject[]> call = new FutureTask<>(() -> {
            // The connection is bound by action and package name; close in finally releases it
            // even when a call throws.
            CZRemoteConnection c = CZRemoteConnection.openCZRemoteConnection(app, AppHost.SERVICE_ACTION, app.getPackageName(), rx.getLooper());
            try {
                c.invokeRemoteJSONObjectFun("write_data_set", 0, "servstatus", new JSONObject().put("probe", "L6"));
                JSONObject status = c.invokeRemoteJSONObjectFun("read_data_set", 0, "servstatus", null);
                JSONObject error = new JSONObject();
                try {
                    // Reading an unknown data set throws RemoteException; its message is kept so
                    // the test thread can check it.
                    c.invokeRemoteJSONObjectFun("read_data_set", 0, "nothing", null);
                } catch (RemoteException e) {
                    error.put("error", e.getMessage());
                }
                return new JSONObject[] {status, error};
            } finally {
                c.close();
            }
        });
        new Thread(call).start();
        // The test thread runs the host in 50 ms steps until the worker finishes or 15 s pass; get
        // then waits at most 1 more second and throws TimeoutException if the task is still not
        // done.
        for (long end = System.currentTimeMillis() + 15000; !call.isDone() && System.currentTimeMillis() < end; )
            AppHost.run(50);
        JSONObject[] res = call.get(1, TimeUnit.SECONDS);
        assertEquals("L6", res[0].getString("probe"));
        // clientscnt counts the connections open at the time of the read, the worker's one here.
        assertEquals(1, res[0].getInt("clientscnt"));
        assertTrue(res[1].optString("error"), res[1].optString("error").startsWith("remote error code:2"));
        rx.quit();
    }


    @Test
    @Config(qualifiers = "hdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appUtils() throws Exception { // L7
        StubServer.start(); // no MainServ: this sandbox (other qualifiers) can't load the translator library again
        Application app = AppHost.app();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every connection type up to TYPE_VPN is reported down, so no type can make the check
        // pass.
        for (int type = 0; type <= ConnectivityManager.TYPE_VPN; type++) // phone without a connection
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        assertFalse(AppUtils.isDataNetworkAvaible(cm));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(AppUtils.isDataNetworkAvaible(cm));

        AppUtils.saveLocalProperty(app, "k", "v");
        assertEquals("v", AppUtils.loadLocalProperty(app, "k", "-"));
        Map<String, String> props = new HashMap<>();
        props.put("k", "w");
        // An empty value reads back as the default, like a removed key.
        props.put("j", "");
        AppUtils.saveLocalProperties(app, props);
        assertEquals("w", AppUtils.loadLocalProperty(app, "k", "-"));
        assertEquals("-", AppUtils.loadLocalProperty(app, "j", "-"));
        AppUtils.removeLocalProperty(app, "k");
        assertEquals("-", AppUtils.loadLocalProperty(app, "k", "-"));

        // Worked: hdpi is 1.5 pixels per dp, so 10 dp is 15 px and 15 px is 10 dp.
        assertEquals(15, AppUtils.PixelFromDP(app, 10));
        assertEquals(10f, AppUtils.DPFromPixel(app, 15), 0.01f);

        // 0 means the file was downloaded and saved under that name in the app's files directory.
        assertEquals(0, AppUtils.simpleFileDownloadFromWeb(app, "https://whois.telematics.example/whois/_vms/A1", "whois.json", false));
        try (Scanner in = new Scanner(app.openFileInput("whois.json"), "UTF-8").useDelimiter("\\A")) {
            assertEquals("https://api.vms.example", new JSONObject(in.next()).getJSONObject("vms").getString("apiURI"));
        }
        // A failed download returns -1 and leaves no file behind.
        assertEquals(-1, AppUtils.simpleFileDownloadFromWeb(app, "https://whois.telematics.example/nothing", "none.json", false));
        assertFalse(new File(app.getFilesDir(), "none.json").exists());
        assertEquals(0, AppUtils.simpleFileDownloadFromWeb(app, "https://whois.telematics.example/whois/_vms/A1", "whois2.json", false, false));

        // The 20 × 10 red view is laid out by hand so capture has a size; native graphics mode
        // makes the saved PNG hold real pixels.
        View view = new View(app);
        view.setBackgroundColor(Color.RED);
        view.layout(0, 0, 20, 10);
        AppUtils.captureScreenTo(app, view, "shot.png");
        assertEquals(Color.RED, BitmapFactory.decodeStream(app.openFileInput("shot.png")).getPixel(5, 5));
        // Coordinates are given with five decimals when no address is found for them.
        assertEquals("위도 37.50000 경도 127.00000", AppUtils.getGeoAddress(app, 37.5, 127));
        assertEquals("대한민국", AppUtils.getGeoAddress(app, 34, 124)); // out at sea: the country only

        Bitmap pin = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_pin);
        // The marked bitmap keeps the pin's size; at least one pixel must differ, which shows the
        // text was drawn.
        Bitmap marked = AppUtils.drawTextToBitmap(app, R.drawable.icon_pin, "12가", 11, Color.RED);
        assertEquals(pin.getWidth(), marked.getWidth());
        assertEquals(pin.getHeight(), marked.getHeight());
        int changed = 0;
        for (int x = 0; x < pin.getWidth(); x++)
            for (int y = 0; y < pin.getHeight(); y++)
                if (pin.getPixel(x, y) != marked.getPixel(x, y))
                    changed++;
        assertNotEquals(0, changed);

        // the app's helpers: a join on a field that holds numbers in B; the phone's last location, from a worker thread
        JSONArray trips = new JSONArray().put(new JSONObject().put("vehicleid", "7"));
        // B holds the key as the number 7 and A as the string "7"; they still match and name is
        // copied into A's row.
        JSONHelper.leftJoinByStringKey(trips, new JSONArray().put(new JSONObject().put("vehicleid", 7).put("name", "12가3456")), "vehicleid");
        assertEquals("12가3456", trips.getJSONObject(0).getString("name"));
        AppHost.locate(37.5665, 126.978);
        // The location is read on a worker thread and must come back within 5 s with the latitude
        // set above.
        FutureTask<Location> last = new FutureTask<>(() -> LocationHelper.getCurrentLocationByFusedAPI(app));
        new Thread(last).start();
        assertEquals(37.5665, last.get(5, TimeUnit.SECONDS).getLatitude(), 1e-9);
    }
}
