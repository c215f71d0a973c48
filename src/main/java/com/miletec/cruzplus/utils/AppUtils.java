/*
 * Static helpers for an Android app: they test device state (connectivity, Bluetooth, GPS,
 * installed packages), show one-button modal dialogs, read and write strings in the default shared
 * preferences, convert between dp and pixels, download a URL to a file, draw a View or a resource
 * image with centered text into bitmaps, and reverse-geocode coordinates to an address line. The
 * methods share no state, and each works only on the Context, resolver or manager passed in.
 * drawTextToBitmap builds on PixelFromDP, and the four-argument download overload forwards to the
 * five-argument one.
 */
package com.miletec.cruzplus.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("WorldReadableFiles")
public class AppUtils {
    private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;

    /**
     * ORs together the connected state of six network types, so the result is true if any one of
     * mobile, Wi-Fi, WiMAX, Bluetooth, Ethernet or VPN reports connected; a type the device lacks
     * gives null info and counts as not connected.
     */
    public static boolean isDataNetworkAvaible(ConnectivityManager mgr) {
        boolean res = false;
        NetworkInfo info = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        res |= (info != null) ? info.isConnected() : false;
        info = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        res |= (info != null) ? info.isConnected() : false;
        info = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        res |= (info != null) ? info.isConnected() : false;
        info = mgr.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
        res |= (info != null) ? info.isConnected() : false;
        info = mgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        res |= (info != null) ? info.isConnected() : false;
        info = mgr.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        res |= (info != null) ? info.isConnected() : false;
        return res;
    }

    /**
     * Returns false both when the device has no adapter and when the adapter is off.
     */
    public static boolean isTurnedOnBluetooth() {
        // Get the default adapter
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return false;
        }
        if (mBluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the allowed location providers string from secure settings and reports whether the GPS
     * provider name appears anywhere in it; indexOf gives -1 when absent, so any non-negative
     * index means enabled.
     */
    public static boolean isTurnedOnGPS(ContentResolver cr) {
        String locs = Settings.Secure.getString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return (0 <= locs.indexOf(LocationManager.GPS_PROVIDER, 0));
    }

    /**
     * Probes with getPackageInfo and treats NameNotFoundException as not installed; the signature
     * flag only widens the returned info, which is discarded.
     */
    public static boolean isPackageInstalled(Context mContext, String mPackageName) {
        try {
            mContext.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_SIGNATURES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the package's versionCode, with -1 as the sentinel for a package that is not
     * installed.
     */
    public static int getPackageVersionCode(Context mContext, String mPackageName) {
        try {
            return mContext.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_SIGNATURES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Shows a non-cancelable dialog with a single OK button, so the back key does not close it; a
     * null title or message leaves that part out. Pressing OK sets the activity's result to
     * RESULT_OK before dismissing.
     */
    public static void showDialog(final Activity activity, String mTitle, String mMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (mTitle != null)
            builder.setTitle(mTitle);
        if (mMessage != null)
            builder.setMessage(mMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.setResult(Activity.RESULT_OK);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same dialog as the three-argument overload, but OK runs runtask on the UI thread before
     * dismissing instead of setting an activity result; runtask must be non-null or the click
     * throws.
     */
    public static void showDialog(final Activity activity, String mTitle, String mMessage, final Runnable runtask) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (mTitle != null)
            builder.setTitle(mTitle);
        if (mMessage != null)
            builder.setMessage(mMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        runtask.run();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Reads a string from the app's default shared preferences, returning mDefault when the key is
     * absent.
     */
    public static String loadLocalProperty(Context mContext, String mKey, String mDefault) {
        SharedPreferences appPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        return appPreference.getString(mKey, mDefault);
    }

    /**
     * Writes one string synchronously with commit, which blocks until the value is persisted;
     * saveLocalProperties batches several keys into one commit.
     */
    @Deprecated
    public static void saveLocalProperty(Context mContext, String mKey, String value) {
        SharedPreferences appPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = appPreference.edit();
        editor.putString(mKey, value);
        editor.commit();
    }

    /**
     * Removes the key with a synchronous commit, which runs even when the key was absent.
     */
    @Deprecated
    public static void removeLocalProperty(Context mContext, String mKey) {
        SharedPreferences appPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = appPreference.edit();
        editor.remove(mKey);
        editor.commit();
    }

    /**
     * Writes only the entries whose value differs from what is stored, comparing against an empty
     * string when a key is missing, and commits once at the end only if something changed. With
     * stored {a:1} and input {a:1, b:2}, only b is put and one commit runs; with input {a:1}
     * nothing is written.
     */
    public static void saveLocalProperties(Context mContext, Map<String, String> maps) {
        Iterator<String> iterator = maps.keySet().iterator();
        boolean isDirty = false;
        SharedPreferences appPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = appPreference.edit();

        while (iterator.hasNext()) {
            String key = iterator.next();
            String val = maps.get(key);

            if (!appPreference.getString(key, "").equals(val)) {
                editor.putString(key, val);
                isDirty = true;
            }
        }
        if (isDirty)
            editor.commit();
    }

    /**
     * Divides pixels by the display density, so 30 px at density 1.5 gives 20.0 dp.
     */
    public static float DPFromPixel(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts dp to pixels through the display metrics and truncates toward zero, so 10.5 dp at
     * density 1.5 (15.75 px) gives 15.
     */
    public static int PixelFromDP(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Forwards with withContainFileNameInUrl set to true.
     */
    public static int simpleFileDownloadFromWeb(Context context, String urlString, String dstFile, boolean useAbsolutePath) {
        return simpleFileDownloadFromWeb(context, urlString, dstFile, useAbsolutePath, true);
    }

    /**
     * Returns 0 on success and -1 on any failure. With useAbsolutePath, dstFile is a filesystem
     * path. Otherwise it is a file name inside the app's files directory, private to the app.
     */
    public static int simpleFileDownloadFromWeb(Context context, String urlString, String dstFile, boolean useAbsolutePath, boolean withContainFileNameInUrl) {
        final int bufferSize = 1024;
        InputStream webStream = null;
        FileOutputStream out = null;
        byte[] buffer = new byte[bufferSize];

        // Copies the stream in 1 KB chunks until read returns -1; any Throwable, from a malformed
        // URL to a failure mid-copy, lands in the catch and yields -1.
        try {
            webStream = (new URL(urlString)).openStream();

            // With useAbsolutePath the stream opens on an arbitrary path, otherwise on a private
            // file through the Context; either way an existing file is overwritten.
            if (useAbsolutePath)
                out = new FileOutputStream(dstFile);
            else if (withContainFileNameInUrl)
                out = context.openFileOutput(dstFile, Context.MODE_PRIVATE);
            else
                out = context.openFileOutput(dstFile, Context.MODE_PRIVATE);
            int n;
            while ((n = webStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Throwable e) {
            // Cleanup runs only if the output was opened, so a failure while opening the URL
            // leaves nothing to delete.
            if (null != out) {
                try {
                    out.close();
                } catch (Exception ignore) {
                }
                // drop the partially written file
                try {
                    new File(dstFile).delete();
                } catch (final Exception ignore) {
                }
            }
            e.printStackTrace();
            return -1;
        } finally {
            // Closes both streams on every path, including after the return in the catch, and
            // ignores close errors.
            if (null != out) {
                try {
                    out.close();
                } catch (Exception ignore) {
                }
            }
            if (null != webStream) {
                try {
                    webStream.close();
                } catch (Exception ignore) {
                }
            }
        }
        return 0;
    }

    /**
     * Draws the view into an ARGB_8888 bitmap of its exact size and saves it as PNG in the app's
     * private files directory, where the quality argument has no effect. The view must already be
     * laid out, since a zero width or height makes createBitmap throw; IO errors propagate to the
     * caller.
     */
    public static void captureScreenTo(Context context, View target, String outputFileName) throws IOException {
        FileOutputStream out = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            target.draw(canvas);
            out = context.openFileOutput(outputFileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Asks the platform geocoder for up to two results and takes the first address line of the
     * first; returns null when no geocoder is present, no result comes back, or the lookup throws
     * IOException.
     */
    public static String getGeoAddress(Context context, double lat, double lng) {
        String address = null;
        Geocoder geocoder = new Geocoder(context);

        try {
            if (Geocoder.isPresent()) {
                List<Address> list = geocoder.getFromLocation(lat, lng, 2);
                if (list.size() > 0) {
                    address = list.get(0).getAddressLine(0);
                }
                // The length check leaves a line that is just the country name unchanged, so the
                // substring never starts past the end.
                if (null != address)
                    if (address.startsWith("대한민국") && address.length() > "대한민국".length()) {
                        // strip the country name and the following separator
                        address = address.substring("대한민국".length() + 1);
                    }
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Returns the first address line of the second result when two come back, else of the first,
     * else null; IO failures are swallowed and give null. Unlike getGeoAddress it neither checks
     * Geocoder.isPresent nor strips a country prefix.
     */
    public static String getGeoRoughAddress(Context context, double lat, double lng) {
        String address = null;

        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> list = geocoder.getFromLocation(lat, lng, 2);

            if (list.size() > 1) address = list.get(1).getAddressLine(0);
            else if (list.size() > 0) address = list.get(0).getAddressLine(0);
        } catch (IOException ignore) {}
        return address;
    }

    /**
     * Decodes the drawable resource, copies it onto a new bitmap of the same size and config, and
     * draws trackerText at the midpoint; textDPSize is converted to pixels first so the text
     * scales with screen density.
     */
    public static Bitmap drawTextToBitmap(Context context, int gresId, String trackerText, int textDPSize, int textColor) {
        int textSize = PixelFromDP(context, textDPSize);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), gresId);

        // resource bitmaps are immutable,
        // so we draw onto a new mutable one
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(bitmap, 0, 0, new Paint());
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        // text size in pixels
        paint.setTextSize(textSize);

        paint.setTextAlign(Paint.Align.CENTER);

        // draw text to the Canvas center
        int x = (mutableBitmap.getWidth()) / 2;
        // drawText treats y as the baseline, so for a 100x60 image the baseline is at y=30 and the
        // glyphs sit above the midline; integer division rounds odd sizes down.
        int y = (mutableBitmap.getHeight()) / 2;

        canvas.drawText(trackerText, x, y, paint);
        return mutableBitmap;
    }
}
