/*
 * Robolectric end-to-end tests for sign-up, account edits and group switching. They drive the real
 * screens through AppHost, read the app's service context, and read or change the state of the
 * server AppHost runs. Helpers type into EditTexts nested in layout ids, fill and confirm dialogs,
 * and wait by running the app in short steps. shownMessage waits for and dismisses the latest
 * dialog, so each check needs a new dialog. setUp starts AppHost afresh for every test.
 */
package com.miletec.carcloudvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloudvms.ui.AddGroupActivity;
import com.miletec.carcloudvms.ui.ChangeGroupActivity;
import com.miletec.carcloudvms.ui.ModifyAccountActivity;
import com.miletec.carcloudvms.ui.RegUserStep1Activity;
import com.miletec.carcloudvms.ui.RegUserStep2Activity;
import com.miletec.carcloudvms.ui.RegUserStep3Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

/** A5 sign-up, A19 driver account, A20 groups: through the screens, the service and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
        // Clears the JVM-wide default uncaught-exception handler, so a handler set during one test
        // does not carry into the next.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** A5: terms consent, details, group code, register_driver, then auto-login as the new driver. */
    @Test
    public void signUp() throws Exception {
        Activity step1 = openStep1();
        // Next with no consent checked shows the terms-agreement message.
        step1.findViewById(R.id.layout_next).performClick();
        assertEquals(step1.getString(R.string.dlgdesc_agree_tos), shownMessage());
        step1.findViewById(R.id.layout_tos).findViewById(R.id.textview).performClick();
        // follow returns the activity the tap started; the terms page is loaded into its WebView.
        WebView terms = AppHost.follow(5000).findViewById(R.id.webview);
        assertEquals("https://www.vehicle-service.example/app/rules.jsp?kind=tos", shadowOf(terms).getLastLoadedUrl());
        ((CheckBox) step1.findViewById(R.id.checkbox_all)).setChecked(true);
        step1.findViewById(R.id.layout_next).performClick();

        // nanoTime keeps the new id from matching any driver already in the server state.
        String email = "new" + System.nanoTime() + "@example.com";
        Activity step2 = AppHost.reach(RegUserStep2Activity.class, 5000);
        fillStep2(step2, email, "secret99", "secret99", "김철수", "010-2222-3333");
        step2.findViewById(R.id.layout_next).performClick();
        Activity step3 = AppHost.reach(RegUserStep3Activity.class, 20000);
        type(step3, R.id.layout_content, "GND001");
        // Crash collection is taken before the taps, so an uncaught exception from the double tap
        // shows up in the final assert.
        List<Throwable> crashes = RegistrationJobsTest.crashes();
        step3.findViewById(R.id.layout_next).performClick();
        // The second tap must not crash the app while the first request is still open; only
        // crashes are checked for it.
        step3.findViewById(R.id.layout_next).performClick(); // a second tap before the answer

        // A finished sign-up starts the startup screen in auto_login mode; opening it plays the
        // login through to the connecting home screen.
        Intent startup = AppHost.nextStarted(20000);
        assertEquals("auto_login", startup.getStringExtra("startmode"));
        AppHost.open(startup);
        AppHost.reach(ConnectingHomeActivity.class, 20000);
        JSONObject user = AppHost.service._serviceContext.getServerSyncedUserProp();
        assertEquals(email, user.optString("userid"));
        assertEquals("김철수", user.optString("username"));
        // A1 is the account that group code GND001 belongs to in the server state.
        assertEquals("A1", AppHost.service._serviceContext.getServerSyncedAccountProp().optString("accountsid"));
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    /** A5's checks: each consent, each field of step 2, an id already taken, the draft kept a day, the group code. */
    @Test
    public void signUpChecks() throws Exception {
        Activity step1 = openStep1();
        ((CheckBox) step1.findViewById(R.id.layout_tos).findViewById(R.id.checkbox)).setChecked(true);
        step1.findViewById(R.id.layout_next).performClick();
        assertEquals(step1.getString(R.string.dlgdesc_agree_location), shownMessage());
        ((CheckBox) step1.findViewById(R.id.layout_location).findViewById(R.id.checkbox)).setChecked(true);
        step1.findViewById(R.id.layout_next).performClick();

        Activity step2 = AppHost.reach(RegUserStep2Activity.class, 5000);
        // Each row holds id, password, confirmation, name, phone and the expected message, ordered
        // so that each row fails on a single check. For example, "12345" as the password fails the
        // length check, while "secret98" as the confirmation fails only the equality check. The
        // last row uses an id already registered.
        String[][] cases = {
                {"Bad-Mail", "secret99", "secret99", "김", "010", step2.getString(R.string.dlgdesc_check_email)},
                {"a@example.com", "12345", "secret99", "김", "010", step2.getString(R.string.reg_msg_check_passwd)},
                {"a@example.com", "secret99", "12345", "김", "010", step2.getString(R.string.reg_msg_input_passwd_retry)},
                {"a@example.com", "secret99", "secret99", " ", "010", step2.getString(R.string.dlgdesc_notallow_emptyname)},
                {"a@example.com", "secret99", "secret99", "김", "", step2.getString(R.string.dlgdesc_notallow_emptytel)},
                {"a@example.com", "secret99", "secret98", "김", "010", step2.getString(R.string.regdlg_msg_passwdnotequal)},
                {"driver@example.com", "secret99", "secret99", "김", "010", "이미 가입된 아이디 입니다. 다른 아이디를 입력하여주세요."}};
        for (String[] c : cases) {
            // Every case sets all five fields, so no value carries over from the previous row.
            fillStep2(step2, c[0], c[1], c[2], c[3], c[4]);
            step2.findViewById(R.id.layout_next).performClick();
            assertEquals(c[5], shownMessage());
        }
        String email = "draft" + System.nanoTime() + "@example.com";
        fillStep2(step2, email, "secret99", "secret99", "김철수", "010-2222-3333");
        step2.findViewById(R.id.layout_next).performClick();
        Activity step3 = AppHost.reach(RegUserStep3Activity.class, 20000);
        // Next with an empty group code.
        step3.findViewById(R.id.layout_next).performClick();
        assertEquals(step3.getString(R.string.dlgdesc_input_gcode), shownMessage());
        type(step3, R.id.layout_content, "NOSUCH");
        step3.findViewById(R.id.layout_next).performClick();
        assertEquals("등록되지 않은 기업코드입니다. 다시 입력 바랍니다.", shownMessage());

        // Reopening step 2 shows the draft saved when the valid form was submitted.
        Activity again = AppHost.open(new Intent(step1, RegUserStep2Activity.class));
        assertEquals(email, field(again, R.id.layout_id));
        assertEquals("김철수", field(again, R.id.layout_name));
        assertEquals("010-2222-3333", field(again, R.id.layout_phonenum));
        // Back-dating writedate by 25 hours makes the draft older than a day, so a new step 2
        // starts empty; commit writes synchronously, so the next open sees it.
        step1.getSharedPreferences("regtemp", Context.MODE_PRIVATE).edit()
                .putLong("writedate", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        assertEquals("", field(AppHost.open(new Intent(step1, RegUserStep2Activity.class)), R.id.layout_id));
    }

    /** A19: name, phone and password changed through /d/updatedriverinfo, the dashboard header follows; withdraw. */
    @Test
    public void modifyAccount() throws Exception {
        // A fresh driver per test, so edits and the withdrawal do not touch other tests' drivers.
        JSONObject d = driver();
        Activity main = dashboard(d);
        main.findViewById(R.id.nav_item_set_driver).performClick();
        Activity account = AppHost.reach(ModifyAccountActivity.class, 5000);
        ListView rows = account.findViewById(R.id.listview);
        // The rows load asynchronously; rows 1 to 4 are name, phone, password and withdraw.
        assertTrue(until(() -> rows.getCount() == 5));

        JSONObject user = AppHost.service._serviceContext.getServerSyncedUserProp();
        clickRow(rows, 1, "박영희");
        // The service's synced user props take the new name once the server accepts it.
        assertTrue(until(() -> user.optString("username").equals("박영희")));
        clickRow(rows, 2, "010-9999-8888");
        assertTrue(until(() -> user.optString("phone_num").equals("010-9999-8888")));
        // The password row takes the old and the new password; a second dialog then asks for the
        // new one again.
        clickRow(rows, 3, "pass1234", "newpass1");
        confirm("newpass1");
        // d is the same object held in the server state, so the server's change shows up in it
        // directly.
        assertTrue(until(() -> d.optString("passwd").equals("newpass1")));
        assertEquals("박영희", d.getString("username"));
        assertEquals("010-9999-8888", d.getString("phone_num"));

        account.findViewById(R.id.layout_back).performClick();
        // Resuming the dashboard makes its header pick up the changed name.
        AppHost.resume(main);
        assertEquals("박영희", ((TextView) main.findViewById(R.id.txt_header_name)).getText().toString());

        main.findViewById(R.id.nav_item_set_driver).performClick();
        ListView again = AppHost.reach(ModifyAccountActivity.class, 5000).findViewById(R.id.listview);
        assertTrue(until(() -> again.getCount() == 5));
        // Row 4 withdraws the account; the positive button confirms it.
        shadowOf(again).performItemClick(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.reach(LoginboxActivity.class, 10000);
        // Withdrawing finishes the dashboard, clears the session and removes the driver from the
        // server state.
        assertTrue(main.isFinishing());
        assertNull(AppHost.service._serviceContext.getServerSyncedUserProp().optString("usersession", null));
        assertFalse(AppHost.server.state().getJSONArray("drivers").toString().contains(d.getString("userid")));
    }

    /** A19's checks: the old password is checked by the server; empty name, short or unconfirmed new password. */
    @Test
    public void modifyAccountChecks() throws Exception {
        JSONObject d = driver();
        dashboard(d).findViewById(R.id.nav_item_set_driver).performClick();
        Activity account = AppHost.reach(ModifyAccountActivity.class, 5000);
        ListView rows = account.findViewById(R.id.listview);
        assertTrue(until(() -> rows.getCount() == 5));

        // A wrong old password is rejected by the server: its message is shown, and both the
        // password and the session stay.
        clickRow(rows, 3, "wrongpw", "newpass1");
        confirm("newpass1");
        assertTrue(shownMessage().startsWith("wrong password"));
        assertEquals("pass1234", d.getString("passwd"));
        assertTrue(AppHost.service._serviceContext.getServerSyncedUserProp().has("usersession"));
        // A too-short new password is refused on the phone with a local message.
        clickRow(rows, 3, "pass1234", "short");
        assertEquals(account.getString(R.string.account_changepassword_dlgdesc_notallow_size), shownMessage());
        clickRow(rows, 3, "pass1234", "newpass1");
        // A confirmation that differs from the new password is refused.
        confirm("newpass2");
        assertEquals(account.getString(R.string.account_changepassword_dlgdesc_notequals_newpasswd), shownMessage());
        // A blank name is refused, and the server data keeps the old name and password.
        clickRow(rows, 1, " ");
        assertEquals(account.getString(R.string.dlgdesc_notallow_emptyname), shownMessage());
        assertEquals("pass1234", d.getString("passwd"));
        assertEquals("이순신", d.getString("username"));

        // a name change the server refuses (its session ended there) is told, and the list keeps the saved name
        JSONObject sessions = AppHost.server.state().getJSONObject("sessions");
        String sid = AppHost.service._serviceContext.getServerSyncedUserProp().getString("usersession");
        // Removing the session from the server state makes the next request fail; it is put back
        // right after.
        Object session = sessions.remove(sid);
        clickRow(rows, 1, "박영희");
        assertTrue(shownMessage().startsWith("bad session"));
        sessions.put(sid, session);
        clickRow(rows, 2, "010-9999-8888");
        // Once the session is back the phone change goes through, while row 1 still shows the name
        // saved before the refused change.
        assertTrue(until(() -> ((JSONObject) rows.getItemAtPosition(2)).optString("desc").equals("010-9999-8888")));
        assertEquals("이순신", ((JSONObject) rows.getItemAtPosition(1)).optString("desc"));
    }

    /** A20: the driver's accounts listed, a group joined by its code, then a switch to it (re-login). */
    @Test
    public void changeGroup() throws Exception {
        JSONObject d = driver();
        dashboard(d).findViewById(R.id.nav_item_set_group).performClick();
        Activity groups = AppHost.reach(ChangeGroupActivity.class, 5000);
        ListView list = groups.findViewById(R.id.listview);
        // The new driver belongs to one account, A1.
        assertTrue(until(() -> list.getCount() == 1));

        groups.findViewById(R.id.textview_support).performClick();
        Activity add = AppHost.reach(AddGroupActivity.class, 5000);
        // Next with no code shows the group-code error.
        add.findViewById(R.id.txt_next).performClick();
        assertEquals(add.getString(R.string.dlgdesc_error_group_code), shownMessage());
        type(add, R.id.layout_content, "NOSUCH");
        add.findViewById(R.id.txt_next).performClick();
        assertEquals("unknown group code", shownMessage());
        // A code known to the server joins that group, and the add screen finishes itself.
        type(add, R.id.layout_content, "RMB002");
        add.findViewById(R.id.txt_next).performClick();
        assertTrue(until(add::isFinishing));
        // the list reloads on return; its adapter changes only on the UI thread, with the notice the ListView needs
        AppHost.returnResult(add, groups);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20))
            assertEquals(list.getCount(), list.getAdapter().getCount());
        AppHost.resume(groups);
        // After the reload, the joined group is the second row.
        assertTrue(until(() -> list.getCount() == 2));
        assertEquals("라마바운수", ((JSONObject) list.getItemAtPosition(1)).optString("name"));

        shadowOf(list).performItemClick(1);
        // Switching asks for the password; a wrong one gets the server's message, and the right
        // one re-logs in to account A2 as the same user.
        confirm("wrongpw");
        assertEquals("비밀번호가 일치 하지 않습니다.", shownMessage());
        shadowOf(list).performItemClick(1);
        confirm("pass1234");
        AppHost.reach(ConnectingHomeActivity.class, 20000);
        assertEquals("A2", AppHost.service._serviceContext.getServerSyncedAccountProp().optString("accountsid"));
        assertEquals(d.getString("userid"), AppHost.service._serviceContext.getServerSyncedUserProp().optString("userid"));
    }

    /** A driver of group A1 (GND001) in the stand-in server's state, with a manual-tag vehicle, location allowed. */
    static JSONObject driver() throws Exception {
        // nanoTime makes the driver, vehicle and key unique across tests sharing the server state.
        String n = Long.toString(System.nanoTime());
        JSONObject state = AppHost.server.state();
        JSONObject d = new JSONObject().put("usersid", "U" + n).put("userid", "d" + n + "@example.com").put("passwd", "pass1234")
                .put("username", "이순신").put("phone_num", "010-1111-2222").put("email", "d" + n + "@example.com")
                .put("accounts", new JSONArray().put("A1"));
        // The returned object is the one stored in the server state, so tests can read server-side
        // changes from it.
        state.getJSONArray("drivers").put(d);
        state.getJSONArray("vehicles").put(new JSONObject().put("vehicleid", "V" + n).put("usersid", "U" + n).put("accountsid", "A1")
                .put("name", "12가3456").put("vname", "12가3456").put("vpname", "쏘나타").put("vpcode", "HD-SN19-G")
                .put("extratype", "manual-tag").put("dtype", "manual-tag").put("daddr", "none").put("vaccesskey", "k" + n));
        // Fine location is granted so location checks on the way to the dashboard pass.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return d;
    }

    /** Logs the driver in from the login screen up to the dashboard. */
    static Activity dashboard(JSONObject d) throws Exception {
        Activity screen = AppHost.logIn(d.getString("userid"), "pass1234");
        // logIn may already land on MainActivity; otherwise it waits up to 30 s for it.
        return screen instanceof MainActivity ? screen : AppHost.reach(MainActivity.class, 30000);
    }

    static Activity openStep1() throws Exception {
        // Goes from a fresh launch through the login screen's register link to the first sign-up
        // step.
        AppHost.launch();
        Activity login = AppHost.reach(LoginboxActivity.class, 10000);
        login.findViewById(R.id.txt_reg).performClick();
        return AppHost.reach(RegUserStep1Activity.class, 3000);
    }

    static void fillStep2(Activity step2, String id, String pw, String pw2, String name, String tel) {
        // Each field is an EditText with id edittext inside the given layout.
        type(step2, R.id.layout_id, id);
        type(step2, R.id.layout_passwd, pw);
        type(step2, R.id.layout_passwd_confirm, pw2);
        type(step2, R.id.layout_name, name);
        type(step2, R.id.layout_phonenum, tel);
    }

    static void type(Activity a, int layout, String text) {
        ((EditText) a.findViewById(layout).findViewById(R.id.edittext)).setText(text);
    }

    static String field(Activity a, int layout) {
        return ((EditText) a.findViewById(layout).findViewById(R.id.edittext)).getText().toString();
    }

    /** Taps a row of the account list and fills its dialog (one or two fields), then confirms it. */
    static void clickRow(ListView rows, int position, String... values) throws Exception {
        shadowOf(rows).performItemClick(position);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // One value fills the single edittext; two values fill edittext1 and edittext2, as the
        // password row's old and new fields.
        int[] ids = values.length == 1 ? new int[] {R.id.edittext} : new int[] {R.id.edittext1, R.id.edittext2};
        for (int i = 0; i < values.length; i++)
            ((EditText) dlg.findViewById(ids[i])).setText(values[i]);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the app 200 ms so the click's work and any reply are processed.
        AppHost.run(200);
    }

    /** Types into the dialog shown last and confirms it. */
    static void confirm(String value) throws Exception {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.edittext)).setText(value);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
    }

    /** Runs the app until the condition holds (at most 10 s); whether it holds. */
    static boolean until(BooleanSupplier condition) throws Exception {
        // The app runs 100 ms between checks; a condition true at the first check returns at once,
        // and one still false after 10 s returns false.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); AppHost.run(100))
            if (System.currentTimeMillis() > end)
                return false;
        return true;
    }

    /** The message of the dialog the app shows (waited for), which is then dismissed. */
    static String shownMessage() throws Exception {
        // Only a dialog that is still showing counts, so a dialog dismissed by an earlier call
        // does not satisfy the wait.
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed so the next call waits for a new dialog.
        dlg.dismiss();
        return shadowOf(dlg).getMessage().toString();
    }
}
