/*
 * Provides static helpers for the main screen. They start the app's own service through an
 * explicit intent and copy the sections of a login result into the service's data sets. They also
 * switch and label the bottom slide panel sections, and run the logout flow. Logout is two-step:
 * onMenuLogout counts unsynced trip rows through the remote helper and may offer an upload first.
 * showLogoutDialog then confirms, tells the service to log out and returns to StartupActivity. No
 * mutable state is shared; the trip base time is a constant fixed once at class load.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.app.CZRemoteUIExtendHelper;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.app.utils.ViewHelper;

import java.util.Calendar;

import org.json.JSONObject;

public class MainActivitySupportHelper {

    /**
     * Action name that startService resolves, within this app's own package, into an explicit
     * service intent.
     */
    public static final String service_action_name = "com.miletec.carcloudvms.MOBILE_SERVICE";

    //트립 기준시각 (2000-01-01 00:00:00)
    public static final long TRIPBASE_DATETIME_MILLIS;

    static {
        // Calendar.getInstance uses the device's default time zone, so this base is local midnight
        // on 1 January 2000 (month 0 is January). In UTC it would be 946684800000; in UTC+9 it is
        // 946652400000. set(y,m,d,h,m,s) keeps the current millisecond field, which is why the
        // next line clears it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        TRIPBASE_DATETIME_MILLIS = calendar.getTimeInMillis();
    }

    /**
     * Builds the intent through AppHelper from the action and the caller's package name. A null
     * bundle simply means the service starts without extras.
     */
    public static void startService(Context context, Bundle bundle){

        Intent i = AppHelper.findExplicitServiceIntent(context, service_action_name, context.getPackageName());
        if (bundle != null) {
            i.putExtras(bundle);
        }
        context.startService(i);
    }

    /**
     * Writes each login section as a named data set in the service, in this order. account, user
     * and servcfg are always sent; optJSONObject yields null when a key is missing or is not an
     * object. vehicle is sent only when the key exists. A RemoteException propagates to the
     * caller, and any sections already written stay written.
     */
    public static void updateAuthContextOnService(CZRemoteUIExtendHelper remoteSvcHelper,JSONObject loginCxtRS) throws RemoteException{
        remoteSvcHelper.requestJSONObjectServFun("write_data_set", 0, "account", loginCxtRS.optJSONObject("account"));
        remoteSvcHelper.requestJSONObjectServFun("write_data_set", 0, "user", loginCxtRS.optJSONObject("user"));
        remoteSvcHelper.requestJSONObjectServFun("write_data_set", 0, "servcfg", loginCxtRS.optJSONObject("servcfg"));
        if(loginCxtRS.has("vehicle"))
            remoteSvcHelper.requestJSONObjectServFun("write_data_set", 0, "vehicle", loginCxtRS.optJSONObject("vehicle"));
    }

    /*공통UI*/
    public static void changeUI_BottomSlidePanel_byRunning(Activity activity, boolean running) {

        // Running shows only the driving section. Stopped shows the head and map sections instead.
        // The trip-date section is hidden in both cases.
        if (running) {

            (activity.findViewById(R.id.layout_main_slidepanel_tripdate))
                    .setVisibility(View.GONE);

            (activity.findViewById(R.id.layout_main_slidepanel_driving))
                    .setVisibility(View.VISIBLE);

            (activity.findViewById(R.id.layout_main_slidepanel_head))
                    .setVisibility(View.GONE);
            (activity.findViewById(R.id.layout_main_slidepanel_map))
                    .setVisibility(View.GONE);
        } else {

            (activity.findViewById(R.id.layout_main_slidepanel_tripdate))
                    .setVisibility(View.GONE);

            (activity.findViewById(R.id.layout_main_slidepanel_driving))
                    .setVisibility(View.GONE);

            (activity.findViewById(R.id.layout_main_slidepanel_head))
                    .setVisibility(View.VISIBLE);
            (activity.findViewById(R.id.layout_main_slidepanel_map))
                    .setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the fixed titles, icons, names and units of every slide panel section. The activity's
     * layout must already be set, because each section root is found with activity.findViewById.
     * Each row is then reached by a container id plus a child id inside that root.
     */
    public static void createUI_BottomSlidePanel(Activity activity) {

        // Scratch reference, reassigned for each row's icon.
        ImageView imageView;
        {
            View rootView = activity.findViewById(R.id.layout_main_slidepanel_engine);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.area_title, R.id.title)).setText("엔진");

            imageView = (ImageView) ViewHelper.findViewByID(rootView,R.id.layout_ifco, R.id.image);
            imageView.setImageResource(R.drawable.icon_fuel_consumption);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_ifco, R.id.txt_name)).setText("소모량(vems0)");
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_ifco, R.id.txt_unit)).setText("l/H");

            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_ifco2, R.id.image);
            imageView.setImageResource(R.drawable.icon_coolant);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_ifco2, R.id.txt_name)).setText("소모량(vems1)");
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_ifco2, R.id.txt_unit)).setText("l/H");

            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_cool, R.id.image);
            imageView.setImageResource(R.drawable.icon_coolant);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_cool, R.id.txt_name)).setText(activity.getString(R.string.coolant));
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_cool, R.id.txt_unit)).setText(activity.getString(R.string.unit_c));

            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_atmps, R.id.image);
            imageView.setImageResource(R.drawable.icon_atmps);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_atmps, R.id.txt_name)).setText(activity.getString(R.string.atmps));
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_atmps, R.id.txt_unit)).setText(activity.getString(R.string.unit_kpa));

            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_intmp, R.id.image);
            imageView.setImageResource(R.drawable.icon_intemp);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_intmp, R.id.txt_name)).setText(activity.getString(R.string.intemp));
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_intmp, R.id.txt_unit)).setText(activity.getString(R.string.unit_c));

            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_outtmp, R.id.image);
            imageView.setImageResource(R.drawable.icon_outtemp);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_outtmp, R.id.txt_name)).setText(activity.getString(R.string.outtemp));
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_outtmp, R.id.txt_unit)).setText(activity.getString(R.string.unit_c));

            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_fuelcur, R.id.image);
            imageView.setImageResource(R.drawable.icon_sensor_fuel);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_fuelcur, R.id.txt_name)).setText(activity.getString(R.string.fuelcur));
            ((TextView) ViewHelper.findViewByID(rootView,R.id.layout_fuelcur, R.id.txt_unit)).setText(activity.getString(R.string.fuel_unit));

        }
        {
            View rootView = activity.findViewById(R.id.layout_main_slidepanel_tcu);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.area_title, R.id.title)).setText("변속기");

            // The gear position row hides its unit label instead of setting a unit text.
            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_gearpos, R.id.image);
            imageView.setImageResource(R.drawable.icon_emergency);
            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_gearpos, R.id.txt_name)).setText(activity.getString(R.string.gearpos));
            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_gearpos, R.id.txt_unit)).setVisibility(View.GONE);

            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_missionoil, R.id.image);
            imageView.setImageResource(R.drawable.icon_missionoil);
            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_missionoil, R.id.txt_name)).setText(activity.getString(R.string.missionoil));
            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_missionoil, R.id.txt_unit)).setText(activity.getString(R.string.unit_c));

        }

        {
            View rootView = activity.findViewById(R.id.layout_main_slidepanel_dpf);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.area_title, R.id.title)).setText("DPF");

            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_dpf_temp, R.id.textview_name)).setText(activity.getString(R.string.dpftemp));

            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_dpf_g, R.id.textview_name)).setText(activity.getString(R.string.dpfamount));
            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_dpf_g, R.id.textview_unit)).setText(activity.getString(R.string.unit_g));

            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_dpf_dst, R.id.image);
            imageView.setImageResource(R.drawable.icon_intemp);
            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_dpf_dst, R.id.txt_name)).setText("동작후 주행거리");
            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_dpf_dst, R.id.txt_unit)).setText("㎞");

            imageView = (ImageView)ViewHelper.findViewByID(rootView,R.id.layout_dpf_fluid, R.id.image);
            imageView.setImageResource(R.drawable.icon_intemp);
            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_dpf_fluid, R.id.txt_name)).setText("요소수");
            ((TextView) ViewHelper.findViewByID(rootView, R.id.layout_dpf_fluid, R.id.txt_unit)).setText("%");
        }

        {
            // The battery and tire-pressure sections only receive a title here.
            View rootView = activity.findViewById(R.id.layout_main_slidepanel_battery);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.area_title, R.id.title)).setText("배터리");
        }

        {
            View rootView = activity.findViewById(R.id.layout_main_slidepanel_tpms);
            ((TextView) ViewHelper.findViewByID(rootView,R.id.area_title, R.id.title)).setText("공기압센서");
        }

    }

    //메뉴-로그아웃
    public static void onMenuLogout(final Activity activity, final CZRemoteUIExtendHelper remoteUIHelper) {

        try {
            // Counts tripdata rows still marked synced='n' through the service's SQL bridge. A
            // null result counts as zero. A RemoteException skips every dialog and is only
            // printed.
            JSONObject rs= SQLHelper.runSQLQuerySingle(remoteUIHelper, "select count(*) as cnt from tripdata where synced='n'", new String[]{});

            int cnt = 0;
            if(rs==null)
                cnt = 0;
            else
                cnt=rs.optInt("cnt",0);

            // The dialog is not cancelable, so the user must press a button. Positive continues to
            // the logout confirmation, neutral asks the service to "commitUpload" without logging
            // out, and negative just closes. Upload errors are only printed.
            if(cnt>0){
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle( activity.getString(R.string.dlgtitle_notice))
                        .setCancelable(false)
                        .setMessage(String.format("아직 업로드 되지 않은 기록이 %d 건이 있습니다. 먼저 업로드를 진행하시겠습니까 ? ",cnt))
                        .setPositiveButton("로그아웃", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showLogoutDialog(activity,remoteUIHelper);
                            }

                        })
                        .setNeutralButton("기록업로드", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    remoteUIHelper.requestJSONObjectServFun("commitUpload", 0,null,null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        })
                        .setNegativeButton("취소", null).show();
            }else{
                // With nothing pending, the flow goes straight to the confirmation dialog.
                showLogoutDialog(activity,remoteUIHelper);
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static class StartupRunningException extends Exception {
        public StartupRunningException(String message, Throwable cause) {
            super(message, cause);
        }

        public StartupRunningException(String message) {
            super(message);
        }

        public StartupRunningException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * On OK, the service is told to "logout" first. Only if that call returns does the startup
     * screen open and the current activity finish. Any exception leaves the user on this screen
     * and shows its message in an alert. Cancel only closes the dialog.
     */
    private static void showLogoutDialog(final Activity activity, final CZRemoteUIExtendHelper remoteUIHelper) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle( activity.getString(R.string.dlgtitle_notice))
                .setCancelable(false)
                .setMessage("로그아웃이 이뤄지면 더이상 차량과 자동으로 연결이 되지 않습니다.로그아웃 하시겠습니까?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            remoteUIHelper.requestJSONObjectServFun("logout", 0,null,null);
                            // The startup activity is started before finish() so it replaces this
                            // screen in the task.
                            Intent intent = new Intent(activity, StartupActivity.class);
                            activity.startActivity(intent);
                            activity.finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppHelper.showSafeAlertDialog(activity,activity.getString(R.string.dlgtitle_notice), String.format("%s",e.getMessage()));
                        }
                    }
                })
                .setNegativeButton("취소", null).show();
    }

}
