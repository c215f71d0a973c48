package com.miletec.carcloudvms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.miletec.carcloudvms.servtask.MainServ;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer;

/**
 * The host's part: what Android does for the app and Robolectric does not. It starts the stand-in server, creates
 * MainServ and hands its binder to every bind of the MOBILE_SERVICE action, launches the manifest's launcher activity
 * and follows the activities that the app starts.
 */
public final class AppHost {
    public static final String SERVICE_ACTION = "com.miletec.carcloudvms.MOBILE_SERVICE";

    public static StubServer server;
    public static MainServ service;
    private static ServiceController<MainServ> serviceController;
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stand-in server up, MainServ created and bound to the service action; alarms go off when due; sounds play;
     * external storage mounted.
     */
    public static void start() throws Exception {
        // Drops startService intents left by an earlier test; otherwise run() would deliver them
        // to the new MainServ.
        Starts.started.clear();
        server = StubServer.start();
        // Alarms fire as soon as they are set and due, with no test triggering them.
        ShadowAlarmManager.setAutoSchedule(true);
        // Every sound reports a 300 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // create() only: onStartCommand is not called here. Starts arrive later through run() or
        // startService.
        serviceController = Robolectric.buildService(MainServ.class, new Intent(SERVICE_ACTION)).create();
        service = serviceController.get();
        // onBind is called once, and its binder answers every bind to MainServ's component.
        IBinder binder = service.onBind(new Intent(SERVICE_ACTION));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MainServ.class), binder);
    }

    public static void stop() {
        // Null when start() did not get this far; stop then only clears state.
        if (serviceController != null)
            serviceController.destroy();
        serviceController = null;
        service = null;
        screens.clear();
    }

    /**
     * Android's part of a service start the app asked for: creates the service unless it runs (MainServ then bound to
     * the service action again) and hands it the intent.
     */
    public static Service startService(Intent intent) throws Exception {
        // The intent must name a component; without one this throws a NullPointerException.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // A running MainServ gets the intent on its existing instance, with no second create and
        // no rebind.
        if (cls == MainServ.class && service != null)
            return serviceController.withIntent(intent).startCommand(0, 0).get();
        ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
        if (cls == MainServ.class) {
            serviceController = (ServiceController<MainServ>) c;
            service = serviceController.get();
            // Binds now reach the new instance.
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MainServ.class), service.onBind(intent));
        }
        return c.startCommand(0, 0).get();
    }

    /** Runs the app until it starts a service (at most timeoutMs) and starts it (startService); null when none. */
    public static Service followService(long timeoutMs) throws Exception {
        // The body runs at least once, so a timeout of 0 still checks once and runs the app for 50
        // ms.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            Intent next = shadowOf(app()).getNextStartedService();
            if (next != null)
                return startService(next);
            run(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The phone at (lat, lng), as the host gives it: location permitted by the user, GPS on, the fix through LocationManager. */
    public static void locate(double lat, double lng) {
        // Both permissions are granted, so whichever one the app checks passes.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Both clocks are set to now, so the fix reads as current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The MAIN/LAUNCHER activity of the manifest, created and resumed. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // The first launcher activity; this throws when the manifest declares none.
        ResolveInfo ri = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app(), ri.activityInfo.name);
        return open(main);
    }

    /** Opens the activity an intent names, as Android would. */
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        screens.put(c.get(), c);
        return c.get();
    }

    /** Brings a screen back to the front, as Android does when the screens opened over it finish. */
    public static void resume(Activity screen) throws InterruptedException {
        // Throws a NullPointerException for a screen not opened through open().
        screens.get(screen).pause().stop().restart().resume();
        run(300);
    }

    /** Lets the app's threads and the main looper run for the given time; MainServ gets the app's startService intents. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Only MainServ starts are delivered, always with startId 1; others are taken off the
            // list and dropped. While no service exists, starts wait.
            for (Intent started; service != null && (started = Starts.next()) != null; )
                if (MainServ.class.getName().equals(started.getComponent().getClassName()))
                    service.onStartCommand(started, 0, 1);
            // Each pass advances the main looper by 50 ms but takes at least 20 ms of real time.
            // For example, run(500) makes at most 25 passes, so up to 1250 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Runs what is already due without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a finished screen's result to the screen that started it for one, as Android does. */
    public static void returnResult(Activity from, Activity to) {
        // Robolectric matches the pending request by intent, so from's own intent must be the one
        // `to` started.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Runs the app until it starts an activity (at most timeoutMs), and returns that start's intent, or null. */
    public static Intent nextStarted(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            // Consumes the intent, so each start is returned only once.
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null)
                return next;
            run(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Logs in as a user would: from the launcher to the login screen, id and password typed, login pressed, then
     * follows the screens the app opens until it rests, and returns the screen it shows.
     */
    public static Activity logIn(String id, String passwd) throws Exception {
        Activity screen = launch();
        // No overall limit: a null from follow just loops again.
        while (!(screen instanceof LoginboxActivity))
            screen = follow(10000);
        ((EditText) screen.findViewById(R.id.editview_email)).setText(id);
        ((EditText) screen.findViewById(R.id.editview_password)).setText(passwd);
        screen.findViewById(R.id.btn_login).performClick();
        return settle(screen);
    }

    /** Follows the screens the app opens until one of the given class opens (an AssertionError after timeoutMs). */
    public static <T extends Activity> T reach(Class<T> cls, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        String seen = "";
        while (System.currentTimeMillis() < end) {
            // Passes the remaining time, so the whole search stays near timeoutMs.
            Activity next = follow(end - System.currentTimeMillis());
            if (next == null)
                break;
            if (cls.isInstance(next))
                return cls.cast(next);
            seen += " " + next.getClass().getSimpleName();
        }
        throw new AssertionError(cls.getSimpleName() + " not reached; opened:" + seen);
    }

    /** Follows the screens the app opens until none is opened for a while; returns the last one. */
    public static Activity settle(Activity screen) throws Exception {
        // Ends once 8 s go by with no new activity start.
        for (Activity next; (next = follow(8000)) != null; )
            screen = next;
        return screen;
    }

    /**
     * Runs the app until it starts an activity, opens it, and returns it (null when none is started in time). Screens
     * of the system (the permission dialog, a chooser) are passed over.
     */
    public static Activity follow(long timeoutMs) throws Exception {
        Intent next = nextStarted(timeoutMs);
        // Implicit intents (no component) are skipped, and each skip waits up to a fresh
        // timeoutMs.
        while (next != null && next.getComponent() == null)
            next = nextStarted(timeoutMs);
        return next == null ? null : open(next);
    }

    /** startService as Android does it, kept apart from binds (Robolectric lists both as started); run() delivers them. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Starts extends ShadowContextImpl {
        /**
         * Synchronized because the app's threads may call startService while run() drains the
         * list.
         */
        static final List<Intent> started = Collections.synchronizedList(new ArrayList<>());

        static Intent next() {
            // The lock covers isEmpty and remove together.
            synchronized (started) {
                return started.isEmpty() ? null : started.remove(0);
            }
        }

        @Implementation
        protected ComponentName startService(Intent service) {
            started.add(service);
            // super still records the start, so getNextStartedService (used by followService) sees
            // it too.
            return super.startService(service);
        }
    }

    /** The phone's geocoder: for a position, an address line that names it, or the country only out at sea west of
     *  longitude 125 (Robolectric's knows no addresses). */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.KOREA);
            // Locale.US keeps '.' as the decimal point. For example, (37.5, 127.0) gives a line
            // ending in "37.50000" and "127.00000".
            address.setAddressLine(0, lng < 125 ? "대한민국" : String.format(Locale.US, "대한민국 위도 %.5f 경도 %.5f", lat, lng));
            return Collections.singletonList(address);
        }
    }
}
