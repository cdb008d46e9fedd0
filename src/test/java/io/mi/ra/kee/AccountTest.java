/*
 * Drives the account screens end to end against the backend that AppHarness starts. Each test
 * registers a user over HTTP, stores that user as the session with signIn, and brings up a screen
 * with Robolectric. It then taps the screen and checks both what it shows and what the server now
 * holds. Answers arrive on the main looper, so each check that depends on one goes through
 * waitFor. Each test registers a username of its own, since the backend started once in
 * startBackend serves every test of the class.
 */
package io.mi.ra.kee;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.mi.ra.kee.ui.activity.DeleteActivity;
import io.mi.ra.kee.ui.activity.DonorBadge;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.NotificationSettingsActivity;
import io.mi.ra.kee.ui.activity.SettingsActivity;
import io.mi.ra.kee.ui.activity.UserProfile;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.SelnezoDbHelper;
import io.mi.ra.kee.ui.login.SignUpActivity;
import io.mi.ra.kee.ui.model.Hashtag;
import io.selnezo.ui.fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs P11 to P14: donations (the billing stand-in answers unpaid), deleting the account, the
 * settings screen and the push-settings screen.
 */
public class AccountTest extends AppHarness {

    @Test
    public void donationsListTheLevelsAndAnUnpaidPurchaseChangesNothing() throws Exception {
        JSONObject me = register("would_be_donor");
        signIn(me);
        DonorBadge donations = Robolectric.buildActivity(DonorBadge.class).setup().get();
        RecyclerView levels = donations.findViewById(R.id.rv);
        // Eight levels must be bound before any row is tapped, and "Reader" on screen shows the
        // level texts are in place.
        waitFor("the levels", () -> shows(donations, "Reader") && levels.getAdapter().getItemCount() == 8);
        assertEquals("Donations", donations.getSupportActionBar().getTitle());
        // No alert exists before the tap, so the alert read just after it can only be the tap's
        // answer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Index 1 is the second row currently laid out, not necessarily adapter position 1; its
        // btnFollow view is what gets tapped.
        levels.getChildAt(1).findViewById(R.id.btnFollow).performClick();
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error: Donation cancelled", shadowOf(answer).getMessage().toString());
        // The server still holds "0" and no badge status was stored locally: an unpaid purchase
        // changes neither side.
        assertEquals("0", get("/api/v1/user/push_notification_details", me).getJSONObject("user").getString("no_ads_purchased"));
        assertNull(MyApplication.getInstance().getHelper().getBadgeStatus());
    }

    @Test
    public void deletingTheAccountWithAReasonRemovesItAndSignsOut() throws Exception {
        JSONObject me = register("leaving_for_good");
        // The account gets a post of its own before it is deleted.
        publish(me, "Last words", "before leaving", "none");
        signIn(me);
        DeleteActivity screen = openDeleteFromSettings();
        waitFor("the reasons", () -> shows(screen, "Privacy concerns"));
        assertEquals("Reason for Account Deletion", screen.getSupportActionBar().getTitle());

        // Adapter position 3 is the fourth reason; the toast below reports it one-based, as
        // "reason 4".
        tapRow(screen.findViewById(R.id.reportList), 3);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // In this dialog the question text sits in the view with id btnGallery, so that is the
        // view read.
        assertTrue(((TextView) confirm.findViewById(R.id.btnGallery)).getText().toString().endsWith("Are you sure you want to delete your account?"));
        confirm.findViewById(R.id.btnAccept).performClick();

        // The stored session is cleared only once the server's answer to the deletion has been
        // handled, so this waits on the looper.
        waitFor("the sign-out", () -> MyApplication.getInstance().getHelper().getUser() == null);
        assertEquals("Account deleted (reason 4)", ShadowToast.getTextOfLatestToast());
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Asked signed out, the server now answers with error true for the deleted username.
        assertTrue(get("/api/v1/users/leaving_for_good", null).getBoolean("error"));
    }

    @Test
    public void notConfirmingTheDeletionKeepsTheAccount() throws Exception {
        JSONObject me = register("staying_after_all");
        signIn(me);
        DeleteActivity screen = openDeleteFromSettings();
        waitFor("the reasons", () -> shows(screen, "Privacy concerns"));
        tapRow(screen.findViewById(R.id.reportList), 0);
        // Rejecting the first reason's confirmation must leave both the server account and the
        // local session in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReject).performClick();
        assertFalse(get("/api/v1/users/staying_after_all", me).getBoolean("error"));
        assertTrue(MyApplication.getInstance().getHelper().getUser() != null);
    }

    @Test
    public void settingsShowTheServersSwitchesAndSendEachToggle() throws Exception {
        JSONObject me = register("switch_flipper");
        // Tag notifications are turned off on the server before sign-in, so the unchecked tags
        // switch can only come from the server's values.
        updateUser(me, "{\"user\":{\"allow_tag_notification\":\"false\"}}");
        signIn(me);
        SettingsActivity host = openSettings();
        // The likes switch turning checked is taken as the sign that the server's values have been
        // applied to the screen.
        waitFor("the server's switches", () -> checked(host, "notifications_likes"));
        assertFalse(checked(host, "notifications_tags"));
        assertTrue(checked(host, "notifications_comments"));
        assertTrue(checked(host, "notifications_general"));
        assertFalse(checked(host, "nsfw"));

        click(host, "notifications_likes");
        // The switch flips at once on the device; the server's confirmation text arrives later,
        // hence the wait.
        assertFalse(checked(host, "notifications_likes"));
        waitFor("the likes answer", () -> shows(host, "Likes Notifications turned off"));
        // The server keeps the flag as the string "0", not as a boolean.
        assertEquals("0", account(me).getString("allow_like_notification"));

        click(host, "nsfw");
        waitFor("the nsfw answer", () -> shows(host, "NSFW Content turned on"));
        assertEquals("1", account(me).getString("allow_nsfw_content"));
    }

    @Test
    public void allNotificationsChoiceIsKeptOnTheDevice() throws Exception {
        signIn(register("all_muter"));
        SettingsActivity host = openSettings();
        assertTrue(checked(host, "notifications_all"));
        click(host, "notifications_all");
        assertFalse(checked(host, "notifications_all"));
        // This switch is read only from the device: the helper stores "0" and no server value is
        // checked.
        assertEquals("0", MyApplication.getInstance().getHelper().getNotifStatus());
    }

    @Test
    public void languagePickerSendsTheChosenLanguages() throws Exception {
        JSONObject me = register("bilingual_reader");
        signIn(me);
        SettingsActivity host = openSettings();
        click(host, host.getString(R.string.action_language_pref));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Pending main-looper work runs before the picker's items are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(picker).clickOnItem(0);
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the answer", () -> shows(host, "This change will be reflected in the Discover section of Explore"));
        // Items 0 and 1 give "English,Hindi", and the same comma-joined text is sent to the server
        // and kept by the helper.
        assertEquals("English,Hindi", account(me).getString("prefered_language"));
        assertEquals("English,Hindi", MyApplication.getInstance().getHelper().getLanguagePref());
    }

    @Test
    public void clearingTheSearchHistoryEmptiesTheRecentSearches() throws Exception {
        signIn(register("history_clearer"));
        // A recent search is written straight into the local database so there is something to
        // clear.
        new SelnezoDbHelper(RuntimeEnvironment.getApplication()).insertItem(new Hashtag("#sea", "sea"));
        SettingsActivity host = openSettings();
        click(host, host.getString(R.string.clear_search_button));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        assertTrue(new SelnezoDbHelper(RuntimeEnvironment.getApplication()).getAllItems().isEmpty());
        assertEquals("Search history cleared", pref(host, host.getString(R.string.clear_search_button)).getSummary().toString());
    }

    @Test
    public void logOutDropsThePushTokenAndReturnsToTheLanding() throws Exception {
        JSONObject me = register("settings_leaver");
        // A device token of "phone-1" is set first, so the empty token after log-out shows it was
        // dropped.
        updateUser(me, "{\"user\":{\"device_token_attributes\":{\"value\":\"phone-1\"}}}");
        signIn(me);
        SettingsActivity host = openSettings();
        click(host, host.getString(R.string.action_logout));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation ends with the account's email, which register builds as username plus
        // "@mail.example".
        assertTrue(((TextView) confirm.findViewById(R.id.btnGallery)).getText().toString().endsWith("settings_leaver@mail.example"));
        confirm.findViewById(R.id.btnAccept).performClick();

        waitFor("the sign-out", () -> MyApplication.getInstance().getHelper().getUser() == null);
        assertEquals("", account(me).getString("device_token"));
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deactivatingHidesTheAccountAndSignsOut() throws Exception {
        JSONObject me = register("break_taker");
        signIn(me);
        SettingsActivity host = openSettings();
        click(host, host.getString(R.string.action_deactivate));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();

        waitFor("the sign-out", () -> MyApplication.getInstance().getHelper().getUser() == null);
        // The lookup is made by a second registered user; the deactivated account answers "User
        // not found".
        assertEquals("User not found", get("/api/v1/users/break_taker", register("break_witness")).getString("message"));
    }

    @Test
    public void deleteOpensTheDeletionScreen() throws Exception {
        signIn(register("delete_looker"));
        SettingsActivity host = openSettings();
        click(host, host.getString(R.string.action_delete));
        // Only the start of the deletion screen is checked; openDeleteFromSettings builds it from
        // this same intent.
        assertEquals(DeleteActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        signIn(register("link_follower"));
        SettingsActivity host = openSettings();
        // Each pair is a preference key and the URI its row must open; "rate" is a literal key,
        // the others come from string resources.
        String[][] links = {
                {host.getString(R.string.manage_subscriptions), "http://play.google.com/store/account/subscriptions"},
                {host.getString(R.string.contact), "https://www.app.example/help"},
                {"rate", "market://details?id=com.example.app"},
                {host.getString(R.string.team_selnezo), "https://www.app.example/community-guidelines"},
                {host.getString(R.string.privacy), "https://www.app.example/privacy-policy"},
                {host.getString(R.string.terms), "https://www.app.example/terms-of-use"},
                {host.getString(R.string.action_licences), "https://www.app.example/licences"},
                {host.getString(R.string.instagram), "https://www.instagram.com/exampleapp/"},
                {host.getString(R.string.facebook_page), "https://www.facebook.com/exampleapp/"},
                {host.getString(R.string.blog), "https://medium.com/@exampleapp"}};
        for (String[] link : links) {
            click(host, link[0]);
            // Each click's started intent is taken off the queue here, so every pass sees only its
            // own link's start.
            Intent page = shadowOf(host).getNextStartedActivity();
            // The key is the assertion message, naming the row that failed.
            assertEquals(link[0], Intent.ACTION_VIEW, page.getAction());
            assertEquals(link[0], Uri.parse(link[1]), page.getData());
        }
    }

    @Test
    public void pushSettingsShowTheServersSwitchesAndSendEachChange() throws Exception {
        JSONObject me = register("push_tuner");
        updateUser(me, "{\"user\":{\"allow_like_notification\":\"false\"}}");
        signIn(me);
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        Switch likes = screen.findViewById(R.id.switch2);
        // switch5 turning checked is taken as the sign that the server's values arrived; likes
        // then shows the false set before sign-in.
        waitFor("the server's switches", () -> ((Switch) screen.findViewById(R.id.switch5)).isChecked());
        assertFalse(likes.isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.switch3)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.switch4)).isChecked());
        assertEquals("Notifications", screen.getSupportActionBar().getTitle());

        likes.performClick();
        // Likes were off, so one tap turns them on and the server then holds "1".
        waitFor("the answer", () -> shows(screen, "Like Notifications turned on"));
        assertEquals("1", account(me).getString("allow_like_notification"));
        // By its answer text, switch4 is the tagging switch; its tap turns tags off, giving "0" on
        // the server.
        screen.findViewById(R.id.switch4).performClick();
        waitFor("the tags answer", () -> shows(screen, "Tagging Notifications turned off"));
        assertEquals("0", account(me).getString("allow_tag_notification"));
    }

    @Test
    public void pushSettingsMasterSwitchAsksFirstAndIsKeptOnTheDevice() throws Exception {
        signIn(register("push_master"));
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        Switch all = screen.findViewById(R.id.switch1);
        assertTrue(all.isChecked());

        all.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The master switch asks before it changes anything.
        assertEquals("Are you sure you want to turn OFF all the push notifications?", ((TextView) ask.findViewById(R.id.dialogText)).getText().toString());
        ask.findViewById(R.id.btnReject).performClick();
        assertTrue(all.isChecked());
        // After a reject, nothing has been written: the switch stays on and the stored status
        // stays null.
        assertNull(MyApplication.getInstance().getHelper().getNotifStatus());

        all.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        assertFalse(all.isChecked());
        // Only an accept turns the switch off and stores "0" on the device.
        assertEquals("0", MyApplication.getInstance().getHelper().getNotifStatus());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Settings as a user opens them: the home feed, its own-profile tab, the profile's "Settings" menu item. */
    private static SettingsActivity openSettings() {
        MainFeed feed = openFeed();
        ((TabLayout) feed.findViewById(R.id.navbar)).getTabAt(4).select();
        // next asserts that the profile was the screen started, and its intent builds the profile
        // so any extras carry over.
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, next(feed, UserProfile.class)).setup().get();
        // Pending main-looper work runs before the toolbar menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        // performIdentifierAction returns false when no item handled the id, which fails here.
        assertTrue(((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0));
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class, next(profile, SettingsActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", host.getSupportActionBar().getTitle());
        return host;
    }

    private static SettingsFragment settings(SettingsActivity host) {
        // The settings fragment is looked up through the platform fragment manager, in the view
        // with id container.
        return (SettingsFragment) host.getFragmentManager().findFragmentById(R.id.container);
    }

    private static Preference pref(SettingsActivity host, String key) {
        // A key with no preference gives null, which fails later at the caller's cast or call.
        return settings(host).findPreference(key);
    }

    private static boolean checked(SettingsActivity host, String key) {
        // Only two-state preferences can be read; any other kind throws ClassCastException here.
        return ((TwoStatePreference) pref(host, key)).isChecked();
    }

    /** A tap on the preference's row of the settings list. */
    private static void click(SettingsActivity host, String key) {
        // android.R.id.list is the list view inside the settings fragment's view that holds one
        // row per preference.
        ListView list = settings(host).getView().findViewById(android.R.id.list);
        Preference target = pref(host, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity: the adapter's items are the Preference objects
            // themselves.
            if (list.getAdapter().getItem(i) == target) {
                // A null view is passed; the position and id are what route the click to the
                // preference.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                // Idling lets work posted by the click run before the caller checks anything.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key whose preference has no row in the list fails the test.
        throw new AssertionError("no row for " + key);
    }

    /** DeleteActivity as the settings screen starts it. */
    private static DeleteActivity openDeleteFromSettings() {
        SettingsActivity host = openSettings();
        click(host, host.getString(R.string.action_delete));
        // The started intent is taken from the settings activity, so a following next on that
        // activity will not see it again.
        return Robolectric.buildActivity(DeleteActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static JSONObject account(JSONObject user) {
        // The "user" object of push_notification_details holds the flags as strings; it is null if
        // the answer has none.
        return get("/api/v1/user/push_notification_details", user).optJSONObject("user");
    }
}
