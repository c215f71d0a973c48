// Stand-in for the Bluetooth OBD device of the bt-obd vehicles (the cruzplus device the app calls "몬스터게이지", *vid code
// CZ4000) that the app reaches over an RFCOMM serial link (SPP). It answers the text protocol the code speaks
// (servtask.CZTripEngine, BackendApp/BackendAppSupportHelper device setup, cruzplus.serv.CommHandler): a command ends in
// "\r", a reply line ends in "\r"; a JSON reply is one line starting with "{" followed by a line ".". Its answers come
// from a small simulated vehicle (odometer, speed, rpm, fuel) that drives while drive() is on and stands after park().
// It is plain Java: the host's part hands it the two streams of the link (serve).
package stubdevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ObdDevice {
    public final String addr, name, serial;
    private final String lockcode;
    private final long poweredOn = System.currentTimeMillis();
    private long clockSetAt, clockSetTo = -1; // device clock: seconds since 2000-01-01, unset until *synctime
    private final JSONObject vp0 = new JSONObject(); // vehicle profile the setup scripts write (*set vp0.x v)

    // the vehicle the device is plugged into
    private final String vin = "KMHE341DBKA000001";
    private boolean driving;
    private long last = poweredOn;
    private double odometer = 48215300, fuelTotal = 0, tank = 42, speed, rpm, fuelRate, coolant = 20; // m, nl, l, km/h, nl/s, C
    private JSONObject trip = trip(0), prevTrip = tripNow(); // trip[1] the current or last one, trip[0] the one before

    public ObdDevice(String addr, String name, String lockcode) {
        this.addr = addr;
        this.name = name;
        this.lockcode = lockcode;
        this.serial = "SN" + addr.replace(":", "").substring(6);
    }

    /** Engine on and off we go: starts a trip on the device. */
    public synchronized void drive() {
        update();
        if (!driving) {
            prevTrip = tripNow();
            trip = trip(clock());
        }
        driving = true;
        update();
    }

    /** Stops and turns the engine off: the trip on the device ends. */
    public synchronized void park() {
        update();
        driving = false;
        update();
    }

    public synchronized double odometer() {
        update();
        return odometer;
    }

    /** Serves one link on a thread of its own: reads commands from in and answers on out until the link closes. */
    public void serve(final InputStream in, final OutputStream out) {
        Thread t = new Thread("obd device " + addr) {
            public void run() {
                ByteArrayOutputStream cmd = new ByteArrayOutputStream();
                try {
                    for (int c; (c = in.read()) != -1; ) {
                        if (c == '\n')
                            continue;
                        if (c != '\r') {
                            cmd.write(c);
                            continue;
                        }
                        String reply = answer(new String(cmd.toByteArray(), StandardCharsets.US_ASCII).trim());
                        cmd.reset();
                        out.write(reply.getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                } catch (IOException e) {
                    // the app closed the link
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** The reply lines to one command. */
    synchronized String answer(String cmd) {
        update();
        String[] w = cmd.split(" +", 3);
        try {
            switch (w[0]) {
                case "*vid":
                    return "+ CZ4000 210\r";
                case "*access": // the lock code opens the device; anything else is refused with its serial
                    return w.length > 1 && w[1].equals(lockcode) ? "+\r" : "-[" + serial + "]\r";
                case "*qrsync": // "+ <time> <odo> <x>": the time is not set yet until *synctime
                    return "+ " + (clockSetTo < 0 ? 1 : 0) + " 0 0\r";
                case "*synctime":
                    clockSetTo = Long.parseLong(w[1]);
                    clockSetAt = System.currentTimeMillis();
                    return "+\r";
                case "*jnote":
                    JSONObject o = new JSONObject();
                    for (String s : (w.length > 1 ? w[1] : "").split(","))
                        o.putOpt(s, section(s));
                    if (o.has("vems0"))
                        o.put("vnames", new JSONArray().put("vems1").put("vems2")).put("vems1", section("vems1")).put("vems2", section("vems2"));
                    return o + "\r.\r";
                case "*get": // *get <section>.<key>
                    Object sec = section(w[1].substring(0, w[1].indexOf('.')));
                    Object v = sec instanceof JSONObject ? ((JSONObject) sec).opt(w[1].substring(w[1].indexOf('.') + 1)) : null;
                    return v == null ? "-\r" : "+" + v + "\r";
                case "*set": // only the vehicle profile is written
                    if (!w[1].startsWith("vp0."))
                        return "-\r";
                    vp0.put(w[1].substring(4), w.length > 2 ? w[2] : "");
                    return "+\r";
                case "*clr_call":
                case "*nop":
                case "*rstodo":
                    return "+\r";
            }
        } catch (RuntimeException | JSONException e) {
            // a command without its arguments
        }
        return "-\r";
    }

    /** A section of the device's data, as *jnote and *get read it (null for one it has not). */
    Object section(String s) throws JSONException {
        switch (s) {
            case "dp0":
                return new JSONObject().put("dname", "CZ4000").put("serial", serial).put("ver", 210).put("ctimesec", clock());
            case "vp0":
                return new JSONObject(vp0.toString()).put("vin", vin);
            case "vodo0":
                return new JSONObject().put("clodo", (long) odometer);
            case "trip":
                return new JSONArray().put(prevTrip).put(tripNow());
            case "trip2":
                return new JSONObject().put("sts", trip.getLong("sts"));
            case "vems0":
                return new JSONObject().put("drvstart", driving ? 1 : 0).put("speed", Math.round(speed)).put("rpm", Math.round(rpm))
                        .put("fco100ms", Math.round(fuelRate / 10));
            case "vems1":
                return new JSONObject().put("coolant", Math.round(coolant * 10) / 10.0).put("int_atmp", 24.0).put("at_ps", 101.3)
                        .put("fco100ms", Math.round(fuelRate / 10));
            case "vems2":
                return new JSONObject().put("ftnk_cur", Math.round(tank * 10) / 10.0).put("bsize", 60)
                        .put("bvol", rpm > 0 ? 14.2 : 12.6).put("bcurt", rpm > 0 ? 8.5 : -0.4);
            case "vimage": // the raw image the app's translator reads: speed, rpm and odometer in hex
                return String.format("%02x%04x%08x", (int) speed, (int) rpm, (long) odometer / 100);
            case "crmsgs":
                return "";
        }
        return null;
    }

    /** A trip starting now (m, nl). */
    private JSONObject trip(long sts) {
        try {
            return new JSONObject().put("sts", sts).put("sdst", (long) odometer).put("sfco", (long) fuelTotal)
                    .put("idlefco", 0).put("accfco", 0).put("flags", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current trip with its distance and fuel so far. */
    private JSONObject tripNow() {
        try {
            return new JSONObject(trip.toString()).put("dist", (long) odometer - trip.getLong("sdst"))
                    .put("fco", (long) fuelTotal - trip.getLong("sfco"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Device clock in seconds since 2000-01-01 (local): counts from power-on until set. */
    private long clock() {
        long now = System.currentTimeMillis();
        return clockSetTo < 0 ? (now - poweredOn) / 1000 : clockSetTo + (now - clockSetAt) / 1000;
    }

    /** Moves the vehicle on to now: speed wanders between 40 and 80 km/h while driving, fuel at 0.8 l/h idle plus speed/12. */
    private void update() {
        long now = System.currentTimeMillis();
        double dt = (now - last) / 1000.0;
        last = now;
        speed = driving ? 60 + 20 * Math.sin(now / 10000.0) : 0;
        rpm = driving ? 700 + speed * 30 : 0;
        fuelRate = driving ? (0.8 + speed / 12) * 1e9 / 3600 : 0;
        coolant = driving ? Math.min(90, coolant + dt * 2) : Math.max(20, coolant - dt / 10);
        odometer += speed / 3.6 * dt;
        fuelTotal += fuelRate * dt;
        tank -= fuelRate * dt / 1e9;
    }
}
