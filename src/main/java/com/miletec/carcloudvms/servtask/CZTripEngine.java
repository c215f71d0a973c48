package com.miletec.carcloudvms.servtask;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.miletec.app.utils.JSONHelper;
import com.miletec.cruzplus.serv.CruzplusTranslator;
import com.miletec.scanner.BTClassicConnection;
import com.miletec.scanner.BTSerialConnection;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trip engine fed by the cruzplus OBD device over Bluetooth SPP: after connecting it checks the
 * device (*vid), the access id (*access) and syncs profile and clock; then every sampling pass
 * polls the device (*jnote ...). The device's vems0.drvstart starts and ends trips.
 */
public class CZTripEngine extends DeviceTripEngine<BluetoothDevice> {
    private final BTClassicConnection _conn = new BTClassicConnection();
    private final CruzplusTranslator _trans = new CruzplusTranslator();
    private final Context _appContext;
    private DeviceSynronizeEventListener _syncListener;
    /**
     * Volatile because the sampling thread reads it while connect and disconnect write it.
     */
    private volatile boolean _linked = false;
    private String _pollCmd;
    private String _daddr;
    private String _dname;
    /**
     * Null until the first GPS fix. Until then, positions are written as -1.0.
     */
    private Location _lastLocation;

    private final LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            _lastLocation = location;
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    };

    public CZTripEngine(MainServ.ServiceContext servctx, Context appContext,
                        TripEngineEventListener tripEngineEventListener,
                        DeviceSynronizeEventListener syncListener) {
        super(servctx, tripEngineEventListener);
        _appContext = appContext;
        _syncListener = syncListener;
    }

    public BTSerialConnection getBTSerialConnection() {
        return _conn;
    }

    @Override
    public void connect(BluetoothDevice device, JSONObject params, OnConnectListener<BluetoothDevice> onConnectListener) throws ConnectionException {
        try {
            // onConnect fires here, before the device checks below. A device that then fails them
            // has already been reported.
            _conn.connect(device);
            _daddr = device.getAddress();
            _dname = device.getName();
            if (onConnectListener != null)
                onConnectListener.onConnect(device);

            // "+ <code> <ver>"; CZ3000 answers the older section set
            String vid = _conn.sendRequest("*vid\r");
            // A reply starting with "+" is taken as success for every command in connect.
            if (!vid.startsWith("+"))
                throw new IOException("not a cruzplus device: " + vid);
            // The spaces around CZ3000 make it match a whole token of the reply. The CZ3000 poll
            // set has no vimage, so doSampling skips translation for it.
            _pollCmd = vid.contains(" CZ3000 ") ? "*jnote trip,vp0,vems0,vtms0,vflt,hs\r" : "*jnote trip,vems0,vimage,hs,crmsgs\r";

            // Without an "accessid" param, "*" is sent.
            if (!_conn.sendRequest(String.format("*access %s\r", params.optString("accessid", "*"))).startsWith("+"))
                throw new ConnectionException(ConnectionException.BADACCESSID, "access denied");

            // The translator is reset with rcode 0, seed 0 and the server's vpcode before the
            // profile fetch.
            reinitTranslator(0, 0, getMainServContext().getServerSyncedVehicleProp().optString("vpcode"));
            fetchDP0Synchronized();

            // "+ <time> <odo> ...": a time other than 0 means the device clock needs setting
            String[] qr = _conn.sendRequest("*qrsync\r").split(" ");
            // qr[1] is the device time. Any value but "0" sends the seconds since
            // _baseDateTimeMillis; for example, 90000 ms after the base sends "*synctime 90".
            if (qr.length > 1 && qr[0].equals("+") && !qr[1].equals("0"))
                _conn.sendRequest(String.format("*synctime %d\r", (System.currentTimeMillis() - _baseDateTimeMillis) / 1000));
        } catch (IOException | JSONException e) {
            // On any failure, _linked stays false, so doSampling never polls and disconnect
            // reports nothing.
            throw new ConnectionException(ConnectionException.IOEXCEPTION, e);
        }
        // Fixes every 1 s at any distance, delivered on the sampling looper, the same thread that
        // reads _lastLocation.
        try {
            ((LocationManager) _appContext.getSystemService(Context.LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, _locationListener, getDataSamplingHandler().getLooper());
        } catch (Exception e) {
            e.printStackTrace(); // no location permission or no gps: records go without a position
        }
        // Set last, so sampling starts only after the checks and sync have all passed.
        _linked = true;
    }

    /**
     * A link that was up ends a running trip and reports onDisconnected.
     */
    @Override
    public void disconnect() {
        boolean linked;
        synchronized (this) {
            // Read and clear under the lock. When an IOException in doSampling and an outside call
            // both disconnect, only one sees true and ends the trip and reports once.
            linked = _linked;
            _linked = false;
        }
        _conn.disconnect();
        ((LocationManager) _appContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(_locationListener);
        if (linked && _syncListener != null) {
            if (isTripStarted())
                stopTrip();
            _syncListener.onDisconnected();
        }
    }

    /**
     * The backend is going away: close the link without trip or disconnect events.
     */
    @Override
    public void destroy() {
        // With the listener null, disconnect skips both stopTrip and onDisconnected.
        _syncListener = null;
        super.destroy();
    }

    @Override
    public boolean isConnected() {
        return _conn.isConnected();
    }

    @Override
    public String getDeviceName() {
        return _dname;
    }

    @Override
    public String getDeviceAddr() {
        return _daddr;
    }

    public void reinitTranslator(int rcode, int seed, String sparr) {
        // A negative rcode is clamped to 0.
        _trans.initilize(rcode < 0 ? 0 : rcode, seed, sparr);
    }

    public String translate(String vimage, String crmsgs) throws ParseException {
        return _trans.translate(vimage, crmsgs);
    }

    /**
     * Reads the device profile (dp0) and vehicle profile (vp0, empty when the device has none).
     */
    public void fetchDP0Synchronized() throws IOException, JSONException {
        JSONObject res = _conn.sendJSONRequest("*jnote dp0,vp0\r");
        // A reply without dp0 throws JSONException. A missing vp0 is allowed.
        JSONObject dp0 = res.getJSONObject("dp0");
        JSONObject vp0 = res.has("vp0") ? res.getJSONObject("vp0") : new JSONObject();
        if (_syncListener != null)
            _syncListener.onSynchronized(dp0, vp0);
    }

    /**
     * Polls the device unless the link is down or servstatus comm.silent is 1 (vehicle setup
     * owns the link). True while the vehicle drives, and while a trip runs so its end is seen.
     */
    @Override
    protected boolean doSampling(JSONObject sample, long ts) {
        // Returning false means this pass records no sample.
        if (!_linked || getMainServContext().getServiceStatusProp().optInt("comm.silent") == 1)
            return false;
        try {
            JSONObject raw = _conn.sendJSONRequest(_pollCmd);
            JSONObject vems0 = raw.getJSONObject("vems0");
            // Only trip[1], the device's current trip, is read.
            JSONObject trip = raw.getJSONArray("trip").getJSONObject(1);
            // The copy is made through text, so translated sections added below never land in
            // raw_data.
            JSONObject sensored = new JSONObject(raw.toString());
            if (raw.has("vimage"))
                JSONHelper.softCopy(sensored, new JSONObject(translate(raw.getString("vimage"), raw.getString("crmsgs"))));
            boolean driving = vems0.optInt("drvstart") == 1;
            // Example: a device speed of 1.5 is stored as 1500.0.
            sample.put("raw_data", raw).put("sensored", sensored).put("trip", trip)
                    .put("speed", vems0.optDouble("speed", 0) * 1000).put("drvstart", driving);
            // Sampling continues while a trip runs, so a sample with drvstart 0 is still seen and
            // can end the trip.
            return driving || isTripStarted();
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O error drops the link. disconnect ends a running trip and reports
            // onDisconnected.
            disconnect();
        } catch (Exception e) {
            e.printStackTrace(); // a reply without vems0 or trip[1] is skipped
        }
        return false;
    }

    @Override
    protected void doGeneratingTripStart(String tsid, JSONObject tripdata, JSONObject sample, long ts) {
        super.doGeneratingTripStart(tsid, tripdata, sample, ts);
        // Trip start and end go out at DD_HIGH_PRIVILEGE; updates go at DD_LOW_PRIVILEGE.
        _doGeneratingTripData(DD_HIGH_PRIVILEGE, tripdata, sample);
    }

    @Override
    protected boolean doGeneratingTripUpdate(String tsid, JSONObject tripdata, JSONObject sample, long ts) {
        super.doGeneratingTripUpdate(tsid, tripdata, sample, ts);
        _doGeneratingTripData(DD_LOW_PRIVILEGE, tripdata, sample);
        // Returns this sample's drvstart.
        return sample.optBoolean("drvstart");
    }

    @Override
    protected void doGeneratingTripEnd(String tsid, JSONObject tripdata, JSONObject sample, long ts) {
        super.doGeneratingTripEnd(tsid, tripdata, sample, ts);
        _doGeneratingTripData(DD_HIGH_PRIVILEGE, tripdata, sample);
    }

    /**
     * Trip counters come from the device's current trip (trip[1]): sdst and dist in m, fco in nl.
     * jsondata holds the translated sections at the top, the phone's position as "snapshot" and
     * the sections again as "snapshot_sensored", as the screens and rebuildVehicleImage read them.
     */
    private void _doGeneratingTripData(int privilege, JSONObject tripdata, JSONObject sample) {
        JSONObject trip = sample.optJSONObject("trip");
        JSONObject sensored = sample.optJSONObject("sensored");
        if (trip == null) trip = new JSONObject();
        if (sensored == null) sensored = new JSONObject();
        // Read once, so every field of this record uses the same fix.
        Location loc = _lastLocation;
        try {
            // A missing counter is written as 0 (dist as 0.0). The idlefco, accfco and flags
            // fields are left out when absent.
            tripdata.put("sdst", trip.optLong("sdst")).put("dist", trip.optDouble("dist", 0))
                    .put("sfco", trip.optLong("sfco")).put("fco", trip.optLong("fco"))
                    .put("idlefco", trip.opt("idlefco")).put("accfco", trip.opt("accfco")).put("flags", trip.opt("flags"))
                    .put("speed", sample.optDouble("speed", 0)).put("raw_data", sample.opt("raw_data"));

            JSONObject snapshot = new JSONObject().put("lati", loc != null ? loc.getLatitude() : -1.0)
                    .put("longi", loc != null ? loc.getLongitude() : -1.0).put("alti", loc != null ? loc.getAltitude() : -1.0);
            // jsondata holds the sections at the top level plus "snapshot" and
            // "snapshot_sensored".
            JSONObject jsondata = new JSONObject(sensored.toString()).put("snapshot", snapshot).put("snapshot_sensored", sensored);

            // Starts from a copy of snapshot, so lati, longi and alti are top-level fields. gspeed
            // is Location's m/s times 3600, truncated; 10 m/s gives 36000.
            tripdata.put("drivingdata", new JSONObject(snapshot.toString())
                    .put("privilege", privilege)
                    .put("tsid", tripdata.optString("tsid", null))
                    .put("speed", sample.optDouble("speed", 0))
                    .put("gspeed", loc != null ? (int) (loc.getSpeed() * 3600) : 0)
                    .put("ts", tripdata.optDouble("ts", 0))
                    .put("dist", tripdata.optDouble("dist", 0))
                    .put("fco", tripdata.optLong("fco", 0))
                    .put("timestamp", tripdata.optLong("timestamp"))
                    .put("ddtype", "s")
                    .put("jsondata", jsondata));
        } catch (JSONException e) {
            // A failed put leaves tripdata partly filled.
            e.printStackTrace();
        }
    }
}
