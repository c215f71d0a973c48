/*
 * Shows one recorded trip, or every trip of a list that has a path, as lines with start and end
 * markers on a Google map inside a dialog-style transparent window. onCreate parses the trip data
 * from the intent extras and requests the map asynchronously. onResume builds polylines on a
 * background thread and posts each draw to the UI thread; a draw that arrives before onMapReady is
 * queued in _pendingDraws. onMapReady moves the camera to the passed position and replays the
 * queued draws. Once tiles load, it animates the camera to _bounds, the area covering the drawn
 * points.
 */
package com.miletec.carcloudvms.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.runnable.ExRunnable;
import com.miletec.app.utils.runnable.ExRunnable3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapDialogActivity extends AppCompatActivity implements OnMapReadyCallback {
    protected String TAG = getClass().getName();

    private View _mapWrapper;
    private GoogleMap _gmap;
    /**
     * Start camera target and zoom from the extras; each one is 0 when its extra is missing.
     */
    private Double lati;
    private Double longi;
    private float zoomlevel;
    /**
     * Only one of these two is parsed: _pathdata when _number is a trip number, _drivingdata when
     * _number is -1.
     */
    private JSONArray _pathdata;
    private JSONArray _drivingdata;
    /**
     * Number printed on the arrival marker, or -1 to show all trips.
     */
    private int _number;
    private View _totalLayout;
    /**
     * Duration in milliseconds shared by the slide and color animations.
     */
    private final int ANI_DURATION = 250;

    /**
     * Written on the background thread by onResume and procDrawPath, and read in onMapLoaded; it
     * stays null until a build succeeds.
     */
    LatLngBounds _bounds = null;
    /** Trips worked out before onMapReady; drawn when the map is there. */
    private final List<Runnable> _pendingDraws = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_googlemap_dialog);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);

        _mapWrapper = findViewById(R.id.map_wrapper);
        _totalLayout = findViewById(R.id.layout_outside);

        ((TextView) findViewById(R.id.textview_title)).setText(getString(R.string.activity_main_tripdata));

        Intent i = getIntent();
        _number = i.getIntExtra("number", 0);
        String path = i.getStringExtra("path");
        String total = i.getStringExtra("drivinglist");
        lati = i.getDoubleExtra("lati", 0.0D);
        longi = i.getDoubleExtra("longi", 0.0D);
        zoomlevel = i.getFloatExtra("level", 0.0f);

        try{
            // number -1 means all trips of the list are shown
            if (_number == -1) {
                _drivingdata = new JSONArray(total);
            } else {
                _pathdata = new JSONArray(path);
            }
        }catch(Exception e){
            _pathdata = new JSONArray();
            _drivingdata = new JSONArray();
        }

        MapFragment mapfrag = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfrag);
        // The map arrives later through onMapReady on the main thread, which is why draws may have
        // to wait in _pendingDraws.
        mapfrag.getMapAsync(this);
    }

    /**
     * Leaves through slideToBottom, which finishes the activity when the slide ends.
     */
    private void _finish() {
        slideToBottom(_mapWrapper);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Slides the view down by its own height with an accelerating curve, then finishes with no
     * transition animation.
     */
    private void slideToBottom(View v) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, v.getHeight());
        animate.setDuration(ANI_DURATION);
        animate.setFillAfter(true);
        animate.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        int colorFrom = Color.parseColor("#AA000000");
        int colorTo = Color.TRANSPARENT;
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
            }
        });
        colorAnimation.setDuration(ANI_DURATION);

        v.startAnimation(animate);
        colorAnimation.start();
        v.setVisibility(View.GONE);
    }

    /**
     * Grows the view from half size to full size about its center over 500 ms; fill-after keeps
     * the final scale.
     */
    private void scaleAni(View v) {
        ScaleAnimation myAnim = new ScaleAnimation(
                0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        myAnim.setDuration(500);
        myAnim.setFillAfter(true);
        v.startAnimation(myAnim);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the drawn lines and markers from the map.
        if(_gmap != null)
            _gmap.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scale-in plays on every resume, not only on the first show.
        scaleAni(_mapWrapper);
        // Polylines are built off the UI thread, while addPolyline and markers are posted back to
        // it. This can run before onMapReady; a trip is then kept and drawn by onMapReady.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_number == -1) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (int i = 0; i < _drivingdata.length(); i++) {
                            JSONObject obj = _drivingdata.getJSONObject(i);
                            if (obj.optBoolean("haspath")) {
                                try {
                                    // Numbers run backwards through the list: with 3 trips, index
                                    // 0 is labelled 3 and index 2 is labelled 1. A trip without a
                                    // path still uses up its number.
                                    procDrawPath(obj.getJSONArray("path"), _drivingdata.length() - i, builder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // builder.build() throws IllegalStateException when no point was included,
                        // for example when no trip has a path; it is caught below and _bounds
                        // keeps its value.
                        _bounds = builder.build();
                    } else {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        // In single-trip mode, procDrawPath itself stores the bounds.
                        procDrawPath(_pathdata, _number, builder);
                    }
                } catch (JSONException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the polyline on the calling thread, posts the map work to the UI thread, and then
     * records the bounds gathered so far.
     */
    private void procDrawPath(JSONArray jarray, final int number, LatLngBounds.Builder builder) throws JSONException {
        PolylineOptions polylines = makePolyLine(jarray, builder);
        // The line, raw points and trip number are handed to the runnable through its constructor
        // and read back with getParam, getParam2 and getParam3.
        runOnUiThread(new ExRunnable3<PolylineOptions, JSONArray, Integer>(polylines, jarray, number) {
            @Override
            public void run() {
                PolylineOptions polylines = getParam();
                int number = getParam3();
                JSONArray newdata = getParam2();
                // The check and the queuing both run on the UI thread, as onMapReady does, so a
                // queued draw is replayed once _gmap is set and then takes the drawing branch.
                if(_gmap == null) {
                    _pendingDraws.add(this);
                } else if(polylines != null) {
                    _gmap.addPolyline(polylines);
                    try {
                        addMarker(number, newdata);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Stores the bounds so that onMapLoaded can fit the camera. In all-trips mode each call
        // overwrites _bounds with the running total. With no point included, build() throws
        // IllegalStateException and _bounds keeps its value.
        _bounds = builder.build();
    }

    /**
     * Adds each point whose latitude is above 0 to the line and to the bounds builder. Longitude
     * comes from logi when present, else from longi, and is NaN when both are missing. For
     * example, [{lati:37.5,logi:127.0},{lati:0,logi:0}] gives a one-point line. An empty array
     * returns null.
     */
    public PolylineOptions makePolyLine(JSONArray jarray, LatLngBounds.Builder builder) throws JSONException {
        if(jarray.length() == 0)
            return null;

        PolylineOptions options = new PolylineOptions();
        options.color(getResources().getColor(R.color.color_light_pupple));
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject jobj = jarray.getJSONObject(i);
            if (jobj.getDouble("lati") <= 0)
                continue;

            LatLng m = new LatLng(jobj.getDouble("lati"), jobj.has("logi") ? jobj.getDouble("logi") : jobj.optDouble("longi"));
            options.add(m);
            builder.include(m);
        }
        return options;
    }

    /**
     * Puts a small circle at the first point and a numbered pin at the last; unlike makePolyLine,
     * no points are skipped here.
     */
    public void addMarker(int number, JSONArray jarray) throws JSONException {

        final int totaldata = jarray.length();
        if(totaldata == 0)
            return;

        JSONObject jobj = null;
        LatLng departure = null;
        // The loop ends with jobj holding the last element, which becomes the arrival point.
        for (int i = 0; i < totaldata; i++) {
            jobj = jarray.getJSONObject(i);
            if(i == 0) {
                departure = new LatLng(jobj.getDouble("lati"), jobj.has("logi") ? jobj.getDouble("logi") : jobj.optDouble("longi"));
            }
        }

        LatLng arrival = new LatLng(jobj.getDouble("lati"), jobj.has("logi") ? jobj.getDouble("logi") : jobj.optDouble("longi"));
        String str = String.format("%d", number);
        // Pin icon with the trip number in white at 11 dp.
        Bitmap bitmap_arrival = drawTextToBitmap(this, R.drawable.icon_pin, str, 11, getResources().getColor(R.color.colorWhite));

        // Radius of 5 dp; the bitmap is a square of twice that size with the circle centered at
        // (r, r).
        int circle_radius = PixelFromDP(getApplicationContext(), 5);
        Bitmap bitmap_departure = Bitmap.createBitmap(circle_radius*2, circle_radius*2, Bitmap.Config.ARGB_8888);
        Canvas cv_departure = new Canvas(bitmap_departure);
        Paint paint_departure = new Paint();
        paint_departure.setColor(getResources().getColor(R.color.colorMain));
        cv_departure.drawCircle(circle_radius*2/2, circle_radius*2/2, circle_radius, paint_departure);

        if (_gmap == null)
            return;

        _gmap.addMarker(new MarkerOptions()
                .position(departure)
                .title("주행(" + number + ") 출발")
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap_departure)));
        _gmap.addMarker(new MarkerOptions()
                .position(arrival)
                .title("주행(" + number + ") 도착")
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap_arrival)));
    }

    public static int PixelFromDP(Context context, float dp) {
        // Converts dp to pixels and truncates, so 5 dp at density 2.0 gives 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Copies the drawable into a new bitmap of the same size and config, then draws the text
     * centered horizontally. The font size is converted with the dp unit.
     */
    public static Bitmap drawTextToBitmap(Context gContext, int gResId, String gText, int spFontSize, int fontColor) {
        Resources resources = gContext.getResources();
        int textSize = PixelFromDP(gContext, spFontSize);

        Bitmap source = BitmapFactory.decodeResource(resources, gResId);
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, 0,0, new Paint());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fontColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The vertical middle is used as the text baseline, so the glyphs sit just above the
        // center.
        canvas.drawText(gText, bitmap.getWidth()/2, bitmap.getHeight()/2, paint);

        return bitmap;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _gmap = googleMap;

        // Starts at the passed position and zoom; with no extras, that is 0,0 at zoom 0.
        _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lati, longi), zoomlevel));
        _gmap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The bounds are captured when tiles finish loading; by then the background
                // drawing may or may not have stored them.
                runOnUiThread(new ExRunnable<LatLngBounds>(_bounds) {
                    @Override
                    public void run() {
                        try {
                            // Null field bounds mean no point was ever included, so the camera
                            // stays where onMapReady put it.
                            if (_gmap == null || _bounds == null)
                                return;

                            LatLngBounds bounds = getParam();
                            CameraUpdate cu = null;
                            // When AppHelper.areaBoundsIn reports true for 1000, the camera
                            // centers on the area at zoom 15; otherwise it fits the whole area
                            // with 100 px padding.
                            if (AppHelper.areaBoundsIn(bounds, 1000)) {
                                cu = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15f);
                            } else {
                                cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                            }

                            // Moves over 2000 ms.
                            _gmap.animateCamera(cu, 2000, null);
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        _gmap.getUiSettings().setAllGesturesEnabled(true);
        _gmap.getUiSettings().setZoomControlsEnabled(true);
        // _gmap is set by now, so each queued draw adds its line and markers. The list is then
        // cleared so nothing is drawn twice.
        for (Runnable draw : _pendingDraws)
            draw.run();
        _pendingDraws.clear();
    }
}
