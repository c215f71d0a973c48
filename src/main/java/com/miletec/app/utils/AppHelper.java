/*
 * Static Android helpers for resolving explicit service intents, colouring and padding around the
 * status bar, showing dialogs and toasts from any thread, locking screen orientation, reading and
 * writing small text files, checking runtime permissions and connectivity, and reverse geocoding.
 * The dialog helpers all follow one pattern. Work is posted to the UI thread through runOnUiThread
 * or a main-looper Handler, and the calling thread waits on a shared holder object until the UI
 * side stores the dialog or the pressed button. showSafeAlertDialog and showSafeProgressDialog
 * wait with a timeout and may return null. showSyncedAlertDialog waits without a timeout and must
 * run off the UI thread. The other helpers keep no state between calls.
 */
package com.miletec.app.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLngBounds;
import com.miletec.app.utils.runnable.ExRunnable;
import com.miletec.app.utils.runnable.ExRunnable2;
import com.miletec.app.utils.runnable.ExRunnable3;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and nested helper types, so there is no instance state to set up.
 */
public class AppHelper {

    /**
     * Returns the first resolved intent when packageName is null, otherwise the first whose
     * component package equals packageName, and null when nothing resolves or no package matches.
     * Index 0 is safe because queryServiceIntents returns null rather than an empty array. Every
     * intent it builds has a component set, so getComponent() is non-null here.
     */
    public static Intent findExplicitServiceIntent(Context context, String serviceIntentName, String packageName) {
        final Intent[] serviceIntents = queryServiceIntents(context, serviceIntentName);
        if (serviceIntents != null) {
            if (packageName == null)
                return serviceIntents[0];
            else {
                for (int i = 0; i < serviceIntents.length; i++) {
                    if (serviceIntents[i].getComponent().getPackageName().equals(packageName)) {
                        return serviceIntents[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves the implicit action through PackageManager and turns each ResolveInfo into an
     * explicit intent that names the service's package and class. For example, two apps exporting
     * the action yield two intents, in the order PackageManager listed them.
     */
    public static Intent[] queryServiceIntents(Context context, String serviceIntentName) {
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentServices(new Intent(serviceIntentName), 0);
        if (list == null)
            return null;
        final int size = list.size();
        if (size == 0)
            return null;
        final List<Intent> list2 = new ArrayList<>();
        try {
            for (int i = 0; i < size; i++) {
                final ResolveInfo info = list.get(i);
                final String pkName = info.serviceInfo.packageName;
                final String svcName = info.serviceInfo.name;
                list2.add(new Intent().setComponent(new ComponentName(pkName, svcName)));
            }
            final Intent[] intents = new Intent[list2.size()];
            list2.toArray(intents);
            return intents;
        } finally {
            list2.clear();
            list.clear();
        }
    }

    /**
     * Looks up groupId under convertView and then childId under that group, returning null if the
     * group is absent. The nested lookup picks the right child when the same child id occurs in
     * several groups.
     */
    public static View findViewByID(View convertView, int groupId, int childId) {
        View view = convertView.findViewById(groupId);
        if ( view == null ) return null;
        else return view.findViewById(childId);
    }

    /**
     * Changes only the translucent-status bit and leaves the other window flags as they are. The
     * edited attributes take effect only once they are written back with setAttributes.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(boolean on, Activity activity) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * <p>
     * Colors the status bar: directly on lollipop(5.0) or higher,
     * through a translucent status bar and a tint view on kitkat(4.4).
     * </p>
     */
    @SuppressLint("NewApi")
    public static void setNotificationBarColor(Activity activity, int colorResID) {
        // setStatusBarColor works only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and
        // FLAG_TRANSLUCENT_STATUS is cleared, hence the two flag calls before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.setStatusBarColor( ContextCompat.getColor(activity, colorResID ) );
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus( true, activity );
            SystemBarTintManager tintmgr = new SystemBarTintManager(activity);
            tintmgr.setStatusBarTintEnabled( true );
            // The colour resource id is resolved to a colour first, as in the Lollipop branch.
            tintmgr.setStatusBarTintColor( ContextCompat.getColor(activity, colorResID ) );
            tintmgr.setStatusBarAlpha( 200 );
        }
    }

    /**
     * Pads baseView by the insets that SystemBarTintManager reports. The top inset includes the
     * action bar because of the true argument, and the right and bottom insets clear the
     * navigation bar. Left padding is set to zero, which replaces any padding the view already
     * had.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setInsertPadding(Activity activity, View baseView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tmgr = new SystemBarTintManager(activity);
            SystemBarTintManager.SystemBarConfig config = tmgr.getConfig();
            baseView.setPadding( 0, config.getPixelInsetTop(true), config.getPixelInsetRight(), config.getPixelInsetBottom() );
        }
    }

    /**
     * An anonymous subclass reads _param in onClick, so the listener carries its value as a field
     * rather than capturing it.
     */
    private static abstract class DialogOnClickListener<T> implements DialogInterface.OnClickListener {
        protected T _param;
        public DialogOnClickListener(T param) { this._param = param; }
    }

    /**
     * Records whether the UI thread has already signalled. The waiter checks it under the object's
     * monitor before calling wait, so a notify that comes first is not missed.
     */
    public static class SyncStatusObj {
        private boolean _notified = false;
        public SyncStatusObj(boolean init) { this._notified = init; }
        public SyncStatusObj() {}
        public void changeNotifyStatus(boolean value) { this._notified = value; }
        public boolean notifyStatus() {
            return this._notified;
        }
    }

    /**
     * Pairs a slot filled in later (the first, settable) with a fixed second value. The dialog
     * helpers also use it as the monitor the caller waits on.
     */
    protected static class ObjHolder<T, T2> {
        private T _param;
        private T2 _param2;
        public ObjHolder(T param, T2 param2) { this._param = param; this._param2 = param2; }
        public T getParam() { return this._param; }
        public T2 getParam2() { return this._param2; }
        public void setParam(T param) { this._param = param; }
    }

    /**
     * Builds the dialog without showing it. It is not cancelable, so only a button closes it. With
     * a null okbtntext the positive label falls back to the platform OK string, and the negative
     * button is added only when cancelbtntext is non-null. Each button runs its Runnable, then
     * sets RESULT_OK or RESULT_CANCELED when ctx is an Activity, then dismisses.
     */
    private static AlertDialog _buildAlertDialog(final Context ctx, final String title,
                                                 final String text, final String okbtntext,
                                                 final Runnable runnable,
                                                 final String cancelbtntext, final Runnable cancelrunnable) {

        AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
        if ( title != null ) builder.setTitle( title );
        if ( text != null   ) builder.setMessage( text );
        builder.setCancelable(false);
        builder.setPositiveButton( okbtntext != null ? okbtntext : ctx.getResources().getText(android.R.string.ok),
                new DialogOnClickListener<Runnable>(runnable) {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if ( this._param != null ) this._param.run();
                        // setResult only records the value returned when this activity finishes;
                        // it does not finish it.
                        if ( ctx instanceof Activity )
                            ((Activity)ctx).setResult(Activity.RESULT_OK);
                        dialog.dismiss();
                    } } );
        if ( cancelbtntext != null ) {
            builder.setNegativeButton( cancelbtntext,
                    new DialogOnClickListener<Runnable>(cancelrunnable) {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if ( this._param != null ) this._param.run();
                            if ( ctx instanceof Activity )
                                ( (Activity)ctx ).setResult( Activity.RESULT_CANCELED );
                            dialog.dismiss();
                        } } );
        }

        return builder.create();
    }

    /**
     * OK-only message dialog with no callback, for callers that don't need the dialog reference.
     */
    public static void showSafeAlertDialog(final Activity activity,
                                           final String title, final String text) {
        showSafeAlertDialog(activity, title, text, null);
    }

    public static AlertDialog showSafeAlertDialog(final Activity activity,
                                                  final String title,
                                                  final String text,
                                                  final Runnable runnable) {
        // Passes null as the OK label, so the platform OK string is used and no cancel button is
        // added.
        return showSafeAlertDialog(activity, title, text, null, runnable, null, null);
    }

    @AnyThread
    public static AlertDialog showSafeAlertDialog(final Activity activity,
                                                  final String title,
                                                  final String text,
                                                  final Runnable runnable,
                                                  final String cancelbtntext,
                                                  final Runnable cancelrunnable) {
        // A null okbtntext gives the default OK label.
        return showSafeAlertDialog( activity, title, text, null, runnable, cancelbtntext, cancelrunnable );
    }

    /**
     * Posts building and showing to the UI thread, then waits up to 2000 ms for the dialog
     * reference. On the UI thread, runOnUiThread runs the runnable at once, so the holder is
     * already filled and no wait happens. From a worker thread, the method returns null if the UI
     * thread has not built the dialog within 2 seconds, and the dialog is still shown later. A
     * null activity returns null at once.
     */
    @AnyThread
    public static AlertDialog showSafeAlertDialog(final Activity activity,
                                                  final String title,
                                                  final String text,
                                                  final String okbtntext,
                                                  final Runnable runnable,
                                                  final String cancelbtntext,
                                                  final Runnable cancelrunnable) {

        if ( activity == null ) return null;
        final ObjHolder<AlertDialog, Activity> holder = new ObjHolder<>( null, activity );
        // Both callbacks go in as the runnable's constructor arguments and are read back with
        // getParam2 and getParam3 inside run.
        activity.runOnUiThread( new ExRunnable3<ObjHolder<AlertDialog, Activity>, Runnable, Runnable>(holder, runnable, cancelrunnable) {
            @Override
            public void run() {
                final ObjHolder<AlertDialog, Activity> holder_ = getParam();
                Runnable runnable1 = getParam2();
                Runnable runnable2 = getParam3();
                AlertDialog alertDialog = _buildAlertDialog( activity, title, text,
                        okbtntext,
                        runnable1,
                        cancelbtntext,
                        runnable2 );
                // The reference is stored and the waiter woken before show(), so the caller gets
                // the dialog even if show() then throws.
                holder_.setParam( alertDialog );
                synchronized (holder_) {
                    holder_.notify();
                }
                // show() can throw, for example when the activity's window is no longer valid. The
                // exception is printed and the dialog stays unshown.
                try {
                    alertDialog.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } );

        try {
            synchronized ( holder ) {
                // The null check under the lock skips the wait when the dialog is already stored,
                // and wait(2000) caps the delay when the notify never comes.
                if (holder.getParam() == null) holder.wait(2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return holder.getParam();
    }

    /**
     * Shows a modal dialog and blocks the caller until a button is pressed, returning that
     * button's code. The OK button is always added; the cancel and medium buttons are added only
     * when their labels are non-null.
     */
    @WorkerThread
    public static int showSyncedAlertDialog(final Activity activity,
                                            final String title,
                                            final String text,
                                            final String okbtntext,
                                            final String cancelbtntext,
                                            final String mediumbtntext) {


        // statusObj is both the lock and the answered flag, and intholder carries the button code
        // back to the waiting thread. The code starts at 0.
        final SyncStatusObj statusObj = new SyncStatusObj();
        final IntValueHolder intholder = new IntValueHolder(0);

        //one click listener shared by all buttons
        final DialogOnClickListener<ObjHolder<SyncStatusObj, IntValueHolder>> syncedDialogClickLsn =
                new DialogOnClickListener< ObjHolder<SyncStatusObj, IntValueHolder> >(
                        new ObjHolder<SyncStatusObj, IntValueHolder>(statusObj, intholder)) {
                    // Dismisses the dialog, then under statusObj's lock stores the code, sets the
                    // flag and wakes the waiter. Any button other than positive or neutral maps to
                    // 0.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final ObjHolder<SyncStatusObj, IntValueHolder> holder_ = this._param;
                        final SyncStatusObj o = holder_.getParam();
                        synchronized (o) {
                            //0 : cancel, 1 : ok, 2 : medium
                            if ( which == AlertDialog.BUTTON_POSITIVE )
                                holder_.getParam2().set( 1 );
                            else if ( which == AlertDialog.BUTTON_NEUTRAL )
                                holder_.getParam2().set( 2 );
                            else
                                holder_.getParam2().set( 0 );

                            // The flag is set before notify, so a caller that has not reached wait
                            // yet sees it and returns without blocking.
                            o.changeNotifyStatus( true );
                            o.notify();
                        }
                    }
                };

        // The shared listener is passed in as the runnable's parameter and read back with
        // getParam.
        activity.runOnUiThread( new ExRunnable( syncedDialogClickLsn ) {
            DialogOnClickListener<ObjHolder<SyncStatusObj, IntValueHolder> >  _lsnobj;
            @Override
            public void run() {
                _lsnobj = (DialogOnClickListener<ObjHolder<SyncStatusObj, IntValueHolder> >)getParam();
                AlertDialog.Builder builder = new AlertDialog.Builder( activity )
                        .setTitle( title )
                        .setMessage( text )
                        .setCancelable( false )
                        .setPositiveButton( okbtntext, _lsnobj );
                // Absent optional buttons are never added, so for example a two-button call can
                // only return 1 or 0.
                if ( cancelbtntext != null )
                    builder.setNegativeButton( cancelbtntext, _lsnobj );
                if ( mediumbtntext != null )
                    builder.setNeutralButton( mediumbtntext, _lsnobj );
                AlertDialog alertDialog = builder.create();
                try {
                    alertDialog.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // No button can be pressed on a dialog that isn't shown: the waiter gets 0 (cancel).
                    _lsnobj.onClick( alertDialog, AlertDialog.BUTTON_NEGATIVE );
                }
            }
        } );

        // Blocks the calling thread until a button is pressed or the dialog fails to show, with no
        // timeout. Calling this on the UI thread would block the thread that must show and
        // dispatch the dialog.
        synchronized ( statusObj ) {
            // Checking the flag under the same lock prevents waiting for a notify that already
            // happened. An interrupted wait is swallowed and falls through to return the stored
            // code, which is 0 if no button was pressed.
            if ( !statusObj.notifyStatus() ) {
                try { statusObj.wait(); } catch (Exception e) { }
            }
        }

        return intholder.value();
    }

    /**
     * Shows an OK-only dialog; the result is 1 when OK is pressed and 0 when the dialog fails to
     * show.
     */
    @WorkerThread
    public static int showSyncedAlertDialog(final Activity activity, final String title, final String text) {
        return showSyncedAlertDialog( activity, title, text,
                activity.getString( android.R.string.ok ), null, null );
    }

    /**
     * Uses the same hand-off as showSafeAlertDialog but with a 3000 ms limit, and shows an
     * indeterminate spinner that cannot be cancelled by the user. Keep the returned dialog and
     * close it with cancelSafeDialog. The result is null for a null activity or when the UI thread
     * misses the time limit.
     */
    public static ProgressDialog showSafeProgressDialog(Activity activity, String text) {
        if (activity == null ) return null;
        final ObjHolder<ProgressDialog, Context> holder = new ObjHolder<>(null, activity );
        activity.runOnUiThread( new ExRunnable2<ObjHolder<ProgressDialog, Context>, String>(holder, text) {
            @Override
            public void run() {
                final ObjHolder<ProgressDialog, Context> holder_ = getParam();
                ProgressDialog dialog = new ProgressDialog( holder_.getParam2() );
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setMessage(getParam2());
                // Stored and notified before show(), so the caller gets the reference without
                // waiting for the dialog to appear.
                holder_.setParam( dialog );
                synchronized ( holder_ ) {
                    holder_.notify();
                }
                dialog.show();
            }
        } );

        try {
            synchronized (holder) {
                if ( holder.getParam() == null) holder.wait(3000);
            }
        }
        catch (Exception e) {e.printStackTrace();}

        return holder.getParam();
    }

    /**
     * Closes the dialog on the UI thread, so it can be called from any thread. A ProgressDialog is
     * dismissed, while other dialogs are cancelled, which also fires any cancel listener.
     * Exceptions are printed and swallowed.
     */
    public static void cancelSafeDialog(Activity activity, final DialogInterface di) {
        if ( activity == null || di == null ) return;
        activity.runOnUiThread( new ExRunnable<DialogInterface>( di ) {
            @Override
            public void run() {
                try {
                    final DialogInterface di_ = getParam();
                    if ( di_ instanceof ProgressDialog )
                        ((ProgressDialog)di_).dismiss();
                    else
                        di_.cancel();
                }
                catch ( Exception e ){ e.printStackTrace(); }
            }
        } );
    }

    /**
     * Shows the toast on the UI thread. Any duration other than LENGTH_SHORT becomes LENGTH_LONG:
     * 0 gives short, while 1 or 3000 give long, so custom millisecond values are never used.
     */
    public static void showSafeToast(final Activity activity, String text, final int duration/*Toast.XXXX*/) {
        if ( activity == null ) return;
        activity.runOnUiThread( new ExRunnable3<Context, String, Integer>(activity, text, Integer.valueOf(duration)) {
            @Override
            public void run() {
                if ( getParam() != null )
                    Toast.makeText(getParam(), getParam2(), (getParam3().intValue() == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)).show();
            }
        } );
    }

    /**
     * Takes any Context rather than an Activity. On the main looper the toast is shown at once; on
     * another thread it is posted to a new Handler on the main looper. Durations map as in
     * showSafeToast. Only the posted path skips a null context.
     */
    public static void postToast(final Context ctx, final String text, final int duration) {
        if ( Looper.myLooper() != Looper.getMainLooper() ) {
            Handler uiHandler = new Handler( Looper.getMainLooper() );
            uiHandler.post( new ExRunnable3<Context, String, Integer>( ctx, text, Integer.valueOf( duration ) ) {
                @Override
                public void run() {
                    if ( getParam() != null )
                        Toast.makeText( getParam(), getParam2(),
                                ( getParam3().intValue() == Toast.LENGTH_SHORT ) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ).show();
                }
            } );
        }
        else Toast.makeText( ctx, text, duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only if a running process named exactly appPackageName has
     * IMPORTANCE_FOREGROUND. A process with a suffixed name, such as a separate service process,
     * does not match. A null process list gives false.
     */
    public static boolean isAppOnForeground(Context context, String appPackageName){
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if ( appProcesses == null) return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(appPackageName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Locks the activity to its current physical orientation. The condition is true on devices
     * whose natural orientation is landscape (landscape at rotation 0 or 180, or portrait at 90 or
     * 270), and there the rotation-to-orientation mapping is shifted by 90 degrees. For example, a
     * landscape-natural tablet at ROTATION_90 is in portrait and is locked to REVERSE_PORTRAIT. A
     * portrait-natural phone at ROTATION_90 takes the else branch and is locked to LANDSCAPE.
     */
    public static void lockScreenOrientation(Activity a) {

        final WindowManager windowManager = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
        final Configuration configuration = a.getResources().getConfiguration();
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        //앱의 디폴트 화면회전 방향
        //현재 장치의 회전 방향
        //사용할 수 있는 회전 방향 set
        if ( ( configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                ( rotation == Surface.ROTATION_0 ||
                        rotation == Surface.ROTATION_180 ) ) ||
                ( configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
                        ( rotation == Surface.ROTATION_90 ||
                                rotation == Surface.ROTATION_270 ) ) ) {
            switch ( rotation ) {
                case Surface.ROTATION_0:
                    a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                    break;
                case Surface.ROTATION_90:
                    a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                    break;
                case Surface.ROTATION_180:
                    a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
                    break;
                case Surface.ROTATION_270:
                    a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                    break;
            }
        }
        else {
            switch ( rotation ) {
                case Surface.ROTATION_0:
                    a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                    break;
                case Surface.ROTATION_90:
                    a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                    break;
                case Surface.ROTATION_180:
                    a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                    break;
                case Surface.ROTATION_270:
                    a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
                    break;
            }
        }
    }

    /**
     * Replaces whatever orientation was requested, including one declared for the activity, with
     * UNSPECIFIED so the system chooses again.
     */
    public static void unlockScreenOrientation(Activity a) {
        a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
    }


    /**
     * Reads an entire file from the app's private storage in 1024-char chunks using the platform
     * default charset. An empty file gives "". A missing file makes openFileInput throw, and that
     * exception reaches the caller.
     */
    public static String readTextFileFromLocalStorage(final Context ctx, final String fileName) throws IOException {
        InputStream ins = null;
        InputStreamReader reader = null;
        StringBuilder strbuilder = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            ins = ctx.openFileInput( fileName );
            reader = new InputStreamReader( ins );
            int nextLen = 0;
            // At end of stream read returns -1, which ends the loop.
            while ( ( nextLen = reader.read( buffer ) ) > 0 )
                strbuilder.append( buffer, 0, nextLen );
            return strbuilder.toString();
        }
        finally {
            // If openFileInput threw, reader is still null. The exception from reader.close() is
            // absorbed by the empty catch, so the original IOException still propagates.
            if( ins != null )
                try{ ins.close(); }
                catch(Exception e){}
            try{ reader.close(); }
            catch(Exception e){}
            // toString has already copied the content, so clearing the builder does not change the
            // returned string.
            strbuilder.setLength(0);
        }
    }

    /**
     * Writes text with MODE_PRIVATE, which replaces any existing content of the file, using the
     * platform default charset. Open or write failures propagate to the caller.
     */
    public static void saveTextFileInLocalStorage(final Context ctx,
                                                  final String fileName,
                                                  final String text) throws IOException {
        OutputStream outs = null;
        OutputStreamWriter writer = null;
        try {
            outs = ctx.openFileOutput( fileName, Context.MODE_PRIVATE );
            writer = new OutputStreamWriter( outs );
            writer.write( text );
            writer.flush();
        }
        finally {
            // The writer was flushed before this point, so closing the underlying stream first
            // loses no buffered text. Close errors are ignored.
            if( outs != null )
                try{ outs.close(); }
                catch(Exception e){}
            try{ writer.close(); }
            catch(Exception e){}
        }
    }

    /**
     * Works like readTextFileFromLocalStorage but reads a path relative to the APK's assets folder
     * through AssetManager. A missing asset throws to the caller.
     */
    public static String readTextFileFromAssets(final Context ctx, final String assetsPathName) throws IOException {
        AssetManager amgr = ctx.getAssets();
        InputStream ins = null;
        InputStreamReader reader = null;
        StringBuilder strbuilder = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            ins = amgr.open( assetsPathName );
            reader = new InputStreamReader( ins );
            int nextLen = 0;
            while ( ( nextLen = reader.read( buffer ) ) > 0 )
                strbuilder.append( buffer, 0, nextLen );
            return strbuilder.toString();
        }
        finally {
            if( ins != null )
                try{ ins.close(); }
                catch(Exception e){}
            try{ reader.close(); }
            catch(Exception e){}
            strbuilder.setLength(0);
        }
    }

    /**
     * Sleeps for whatever remains of minsleepTime, in milliseconds, so an operation takes at least
     * that long. For example, min 500 with 120 spent sleeps 380, and with 600 spent it does not
     * sleep. An interrupt ends the sleep early without notice.
     */
    public static void minSpacingSleep(long minsleepTime, long time_spent) {
        if ( minsleepTime > time_spent )
            try { Thread.sleep( minsleepTime - time_spent ); }
            catch (Exception e) {}
    }

    /**
     * Returns true when every permission is already granted, including for an empty array.
     * Otherwise it requests only the missing ones and returns false. The answer arrives in the
     * activity's onRequestPermissionsResult with reqcode, where isAllPermisionResultGranted can
     * check it.
     */
    public static boolean checkPermissionsAndOpenDialogActivity(final String[] permissions, final Activity activity, int reqcode) {
        final ArrayList<String> list = new ArrayList<>();
        for ( int i = 0; i < permissions.length; i++ ) {
            if ( ContextCompat.checkSelfPermission( activity, permissions[i] ) != PackageManager.PERMISSION_GRANTED )
                list.add( permissions[i] );
        }

        if ( list.size() == 0 ) return true;

        String[] pers = new String[ list.size() ];
        list.toArray( pers );
        ActivityCompat.requestPermissions( activity, pers, reqcode );
        return false;
    }

    /**
     * A null or empty result counts as not granted, which also covers a permission request that
     * was interrupted and delivered empty arrays.
     */
    public static boolean isAllPermisionResultGranted(int[] grantedRes) {
        if ( grantedRes == null || grantedRes.length == 0 ) return false;
        for ( int i = 0; i < grantedRes.length; i++ )
            if ( grantedRes[i] != PackageManager.PERMISSION_GRANTED ) return false;
        return true;
    }

    /**
     * Uses the platform's status_bar_height dimension when it exists. Otherwise it falls back to
     * 24 dp on Marshmallow and later, or 25 dp before, scaled by density and rounded up. For
     * example, 24 × 2.75 = 66.0 gives 66 px, and 25 × 1.5 = 37.5 gives 38 px.
     */
    public static int getStatusBarHeight(Context ctx) {
        final Resources res = ctx.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if ( resourceId > 0 )
            return res.getDimensionPixelSize( resourceId );
        else //return HEIGHT MIN
            return (int) Math.ceil( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25 )
                    * res.getDisplayMetrics().density);
    }


    /**
     * Same check as checkPermissionsAndOpenDialogActivity but never requests anything. It works
     * with any Context and returns true for an empty array.
     */
    public static boolean checkPermissions(String[] perarray, Context ctx) {
        final ArrayList<String> list = new ArrayList<>();
        for ( int i = 0; i < perarray.length; i++ ) {
            if ( ContextCompat.checkSelfPermission( ctx, perarray[i] ) != PackageManager.PERMISSION_GRANTED )
                list.add( perarray[i] );
        }

        if ( list.size() == 0 ) return true;
        return false;
    }


    ///////////////     NETWORK

    public static boolean isDataNetworkAvaible( ConnectivityManager mgr ) {
        // True if any of mobile, Wi-Fi, WiMAX, Bluetooth, VPN or Ethernet reports connected. A
        // type the device lacks returns null info and counts as not connected.
        boolean bisdata_network = false;
        NetworkInfo netinfo = mgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
        boolean bMobile = netinfo != null ? netinfo.isConnected() : false;
        netinfo = mgr.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

        boolean bWifi = netinfo != null ? netinfo.isConnected() : false;
        netinfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX );

        boolean bWiMax = netinfo != null ? netinfo.isConnected() : false;
        netinfo = mgr.getNetworkInfo( ConnectivityManager.TYPE_BLUETOOTH );

        boolean bBLE = netinfo != null ? netinfo.isConnected() : false;
        netinfo = mgr.getNetworkInfo( ConnectivityManager.TYPE_VPN );

        boolean bVpn = netinfo != null ? netinfo.isConnected() : false;
        netinfo = mgr.getNetworkInfo( ConnectivityManager.TYPE_ETHERNET );

        boolean bEthernet = netinfo != null ? netinfo.isConnected() : false;
        if ( bWifi || bMobile || bWiMax || bBLE || bVpn || bEthernet )
            bisdata_network = true;
        return bisdata_network;
    }

    /**
     * Returns a ConnectivityManager TYPE_* constant for the active network, for example TYPE_WIFI
     * (1), or -1 when no network is active.
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ( networkInfo != null )
            return networkInfo.getType();
        return -1;
    }

    /**
     * Reverse geocodes up to two results. When two come back it uses the second result's first
     * address line, otherwise the first result's. getFromLocation blocks on the lookup, so call
     * this from a worker thread. It returns null with no geocoder, no results, an IOException, or
     * coordinates out of range.
     */
    public static String getGeoRoughAddress(Context ctx, double lat, double lng) {
        if ( !Geocoder.isPresent() ) return null; //no geo decoder present!
        Geocoder geoCoder = new Geocoder( ctx );
        try {
            List<Address> addressList = geoCoder.getFromLocation( lat, lng, 2 );
            String recvVal = null;
            if ( addressList.size() > 1 )
                recvVal = addressList.get( 1 ).getAddressLine( 0 );
            else if ( addressList.size() > 0 )
                recvVal = addressList.get( 0 ).getAddressLine( 0 );
            // The literal prefix is four characters long, and substring(5) also drops the one
            // character that follows it.
            if ( recvVal != null && recvVal.startsWith("대한민국") )
                recvVal = recvVal.substring(5);
            return recvVal;
        } catch ( IOException | IllegalArgumentException e )
        { return null; }
    }


    /**
     * Measures the diagonal from the southwest to the northeast corner in metres and returns true
     * only when it is strictly shorter than distanceMeter. For example, an 1800 m diagonal with
     * 2000 gives true, and exactly 2000 gives false.
     */
    public static boolean areaBoundsIn(LatLngBounds mapBounds, int distanceMeter) {
        float[] result = new float[1];
        Location.distanceBetween( mapBounds.southwest.latitude,
                mapBounds.southwest.longitude,
                mapBounds.northeast.latitude,
                mapBounds.northeast.longitude,
                result );
        return result[0] < (float)distanceMeter ? true : false;
    }

    /**
     * Keeps the screen on only while this window is visible; it needs no wake-lock permission.
     * clearScreenON removes the flag.
     */
    @MainThread
    public static void makeScreenON(Activity activity) {
        activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    @MainThread
    public static void clearScreenON(Activity activity) {
        // Clearing the flag lets the normal screen timeout apply again to this window.
        activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

}
