/*
 * Drives the in-app web page screen through Robolectric: opening it from the login screen's
 * forgotten-password link, the page's JSApp bridge functions (alert, open_web, close_web, call,
 * export), and which origins get location and the bridge. AppHost.start and AppHost.stop bracket
 * each test. Every bridge call goes through js, which calls the page's registered bridge object
 * the way the page's script would and then runs the looper so that dialogs, toasts and activity
 * starts exist before the asserts. The export test writes a workbook under external storage and
 * reads it back with Apache POI to check the cells and formulas.
 */
package com.miletec.carcloudvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.miletec.carcloudvms.ui.WebViewActivity;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** A6 and A16: WebViewActivity's page and its JSApp bridge, and the trip log export. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void pageAndBridge() throws Exception {
        AppHost.launch();
        // The second argument is the wait in milliseconds, so the login screen may take up to
        // 15000 ms to come up after launch.
        LoginboxActivity login = AppHost.reach(LoginboxActivity.class, 15000);
        login.findViewById(R.id.txt_forgot).performClick();
        WebViewActivity web = AppHost.reach(WebViewActivity.class, 5000);
        WebView page = web.findViewById(R.id.webview);
        // The forgotten-password link must open the web screen with the login screen's
        // find-id/password string as its title and the lost page as its first load.
        assertEquals(login.getString(R.string.loginbox_find_idpw), ((TextView) web.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("https://www.fleetportal.example/app/lost.jsp", shadowOf(page).getLastLoadedUrl());
        // The asserted user agent suffix is what the page sees when it runs inside the app.
        assertTrue(page.getSettings().getUserAgentString().endsWith("JSApp"));

        // Bridge parameters are a JSON string; alert shows its message field in a native alert
        // dialog.
        js(web, "alert", "{\"message\":\"메일을 보냈습니다.\"}");
        assertEquals("메일을 보냈습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // location and the bridge are for the page's own site; a site reached by a link gets neither
        Map<String, Boolean> located = new HashMap<>();
        // Both origins go to the chrome client's geolocation prompt, and the callback records each
        // origin's allow flag, so the map must end with true for the page's own site and false for
        // the partner site.
        for (String origin : new String[] {"https://www.fleetportal.example/", "https://www.partner.example/"})
            shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> located.put(o, allow));
        assertEquals(true, located.get("https://www.fleetportal.example/"));
        assertEquals(false, located.get("https://www.partner.example/"));
        // Once the partner site is loaded, an alert from it must show no new dialog: the latest
        // dialog still holds the earlier message.
        page.loadUrl("https://www.partner.example/notice.jsp");
        js(web, "alert", "{\"message\":\"안내\"}");
        assertEquals("메일을 보냈습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // open_web with refresh: the page opened closes itself (close_web), and this page loads its url again
        page.loadUrl("https://www.fleetportal.example/app/lost2.jsp");
        // refresh:1 marks the opened page as one whose closing reloads this page; the new screen
        // takes its title from the title field.
        js(web, "open_web", "{\"url\":\"https://www.fleetportal.example/app/terms.jsp\",\"title\":\"약관\",\"refresh\":1}");
        WebViewActivity terms = AppHost.reach(WebViewActivity.class, 5000);
        assertEquals("약관", ((TextView) terms.findViewById(R.id.textview_title)).getText().toString());
        js(terms, "close_web", null);
        assertTrue(terms.isFinishing());
        // Hands the closed page's result back to the first screen; the expected URL is the one
        // that screen opened with, not lost2.jsp loaded just before, so the refresh reloads its
        // starting URL.
        AppHost.returnResult(terms, web);
        assertEquals("https://www.fleetportal.example/app/lost.jsp", shadowOf(page).getLastLoadedUrl());

        // call: asks for CALL_PHONE first; once granted, the next call opens the dialer
        js(web, "call", "{\"phone\":\"0212345678\"}");
        // Without CALL_PHONE the first call only asks for the permission.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        js(web, "call", "{\"phone\":\"0212345678\"}");
        // After the grant, the same call starts ACTION_DIAL with a tel: URI built from the phone
        // field.
        Intent dial = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0212345678"), dial.getData());
    }

    @Test
    public void exportTripLog() throws Exception {
        // A driver and a vehicle are created and logged in through StartupJobsTest's helpers; the
        // sheet header asserted below is expected to carry their data.
        String id = StartupJobsTest.driver("A1");
        StartupJobsTest.vehicle(id);
        AppHost.logIn(id, StartupJobsTest.PW);
        // the trip log page, opened in WebViewActivity, sends its trips to the bridge's export
        Activity web = AppHost.open(new Intent(AppHost.app(), WebViewActivity.class)
                .putExtra("params", "{\"url\":\"https://vss.vms.example/d/triplog.jsp\",\"title\":\"운행일지\"}"));
        // Gives the page 500 ms to load before the bridge is called.
        AppHost.run(500);
        // Two trips in the range; sdst and dist are in metres, so the first trip, 87400000 +
        // 12500, must become 87400.0 and 87412.5 km in the sheet, and the second trip has no
        // groupname.
        String trips = new JSONObject().put("startdate", "2024-01-01").put("enddate", "2024-01-31").put("data", new JSONArray()
                .put(new JSONObject().put("startdate", "2024-01-02 08:10:00").put("groupname", "영업팀").put("sdst", 87400000).put("dist", 12500))
                .put(new JSONObject().put("startdate", "2024-01-03 18:00:00").put("sdst", 87412500).put("dist", 7500))).toString();
        // The file name is a fixed prefix plus the start and end dates of the range, inside the
        // Carcloudvms folder of external storage.
        File xls = new File(Environment.getExternalStorageDirectory(), "Carcloudvms/국세청운행일지_2024-01-01_2024-01-31.xls");
        // the first export asks for the storage permission; once granted, the next one writes the file
        js(web, "export", trips);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(xls.exists());
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a file where the folder goes: nothing can be saved, the user is told so and nothing is offered for sharing
        File folder = xls.getParentFile();
        // A plain file with the folder's name blocks creating the folder, which forces the save to
        // fail.
        assertTrue(folder.createNewFile());
        js(web, "export", trips);
        assertEquals(xls.getAbsolutePath() + "에 저장하지 못했습니다.", ShadowToast.getTextOfLatestToast());
        Intent none = shadowOf(AppHost.app()).getNextStartedActivity();
        // Either nothing was started or what was started is not a share chooser.
        assertTrue(none == null || !Intent.ACTION_CHOOSER.equals(none.getAction()));
        // With the blocking file gone, the third export can create the folder and write the
        // workbook.
        assertTrue(folder.delete());
        js(web, "export", trips);
        AppHost.run(100);

        try (FileInputStream in = new FileInputStream(xls)) {
            Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
            // Row 0 holds the range as "start ~ end" in column 2 and the company in column 8; row
            // 5 holds the model and the plate.
            assertEquals("2024-01-01 ~ 2024-01-31", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("가나다물류", sheet.getRow(0).getCell(8).getStringCellValue());
            assertEquals("쏘나타", sheet.getRow(5).getCell(0).getStringCellValue());
            assertEquals("12가3456", sheet.getRow(5).getCell(2).getStringCellValue());
            // Trips start at row 11: columns 3 and 4 are the start and end odometer in km,
            // 87400000 / 1000 and (87400000 + 12500) / 1000, and column 7 the distance, 12500 /
            // 1000 = 12.5.
            Row first = sheet.getRow(11);
            assertEquals("2024-01-02 08:10:00", first.getCell(0).getStringCellValue());
            assertEquals("영업팀", first.getCell(1).getStringCellValue());
            assertEquals("김기사", first.getCell(2).getStringCellValue());
            assertEquals(87400.0, first.getCell(3).getNumericCellValue(), 1e-6);
            assertEquals(87412.5, first.getCell(4).getNumericCellValue(), 1e-6);
            assertEquals(12.5, first.getCell(7).getNumericCellValue(), 1e-6);
            // Row 14 holds formulas rather than values: a column sum over rows 5 to 13 and a ratio
            // of two totals in that row.
            assertEquals("SUM(F5:F13)", sheet.getRow(14).getCell(3).getCellFormula());
            assertEquals("G15/D15", sheet.getRow(14).getCell(8).getCellFormula());
        }
        assertEquals(xls.getAbsolutePath() + "에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        // On success the file is offered through a chooser wrapping ACTION_SEND, whose stream is a
        // content URI under the app's file provider excel path with the file name URI-encoded.
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://com.miletec.carcloudvms.fileprovider/excel/" + Uri.encode(xls.getName()),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** Calls the page's bridge, window.JSApp.call(function, params), as the page's script does. */
    static void js(Activity web, String function, String params) throws Exception {
        // Finds the object the screen registered on its WebView under the name JSApp.
        Object bridge = shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("JSApp");
        // call is looked up on the object's runtime class, so the test needs no compile-time type
        // for the bridge; setAccessible lets invoke work even when that class is not public.
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, function, params);
        // Runs 100 ms of looper time so the work the bridge posts is done before the caller
        // asserts.
        AppHost.run(100);
    }
}
