/*
 * Robolectric tests for the notifications screen and the push receiver. The first group signs
 * users in against the harness backend and builds NotificationActivity. It creates follows, likes
 * and personal notes through the API, then checks the rows, paging, refresh, empty and failure
 * states, the reports entry and the bottom tabs. The second group feeds MyGcmPushReceiver
 * data-message intents built by message() and inspects what the shadow NotificationManager holds.
 * The offline test swaps the shared backend field and the api.base property, and restores both in
 * a finally block so later tests keep talking to the original server.
 */
package io.mi.ra.kee;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.List;

import backend.Backend;
import io.mi.ra.kee.ui.activity.ExploreActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.NewPostActivity;
import io.mi.ra.kee.ui.activity.NotificationActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.PersonalNoteActivity;
import io.mi.ra.kee.ui.activity.PersonalNotesActivity;
import io.mi.ra.kee.ui.activity.ReportScreenActivity;
import io.mi.ra.kee.ui.activity.ScreenReportsActivity;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.activity.UserProfile;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.game.CuratorActivity;
import io.mi.ra.kee.ui.game.GameActivity;
import io.mi.ra.kee.ui.game.PairingPlayersActivity;
import io.mi.ra.kee.ui.gcm.MyGcmPushReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job N1, the notifications list with its bottom tabs and the entry to the reports, and job N10,
 * push messages turned into system notifications.
 */
public class NotificationsTest extends AppHarness {

    /**
     * A second user makes one notification of each kind (follow, like, personal note) for the
     * owner, and the owner signs in only after those actions so the screen loads the owner's list.
     */
    @Test
    public void listShowsWhatHappenedAndEachRowOpensItsScreen() throws Exception {
        JSONObject me = register("bell_owner");
        JSONObject fan = register("bell_fan");
        String post = publish(me, "Bell post", "ring", "none").getString("post_id");
        follow(fan, "bell_owner");
        like(fan, post);
        // The personal note is sent straight through the API with the fan's token; its id is kept
        // to compare with the extra on the screen the row opens.
        String note = api("POST", "/api/v1/personal_notes", fan.getString("auth_token"),
                "{\"personal_note\":{\"subject\":\"Hi\",\"body\":\"there\",\"username\":\"bell_owner\"}}")
                .getJSONObject("personal_note").getString("personal_note_id");
        signIn(me);

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitFor("the notifications", () -> shows(screen, "bell_fan started following you")
                && shows(screen, "bell_fan liked your post") && shows(screen, "bell_fan sent you a personal note"));
        // Guards against the actor's name being printed twice in a row's text.
        assertFalse(shows(screen, "bell_fan bell_fan"));

        // The like row's open_post button should start UserPost carrying the liked post's id.
        row(screen, "liked your post").findViewById(R.id.open_post).performClick();
        Intent opened = next(screen, UserPost.class);
        assertEquals(post, opened.getStringExtra("post_id"));

        row(screen, "sent you a personal note").findViewById(R.id.open_post).performClick();
        assertEquals(note, next(screen, PersonalNoteActivity.class).getStringExtra("personal_note_id"));

        // Follow rows hide open_post, so the avatar is the only way tested to reach the follower's
        // profile.
        View follow = row(screen, "started following you");
        assertEquals(View.GONE, follow.findViewById(R.id.open_post).getVisibility());
        follow.findViewById(R.id.ivUserAvatar).performClick();
        assertEquals("bell_fan", next(screen, OtherUserProfile.class).getStringExtra("username"));

        // Fetched after the screen loaded: each returned notification must now have is_read "1".
        JSONArray seen = get("/api/v1/notifications", me).getJSONArray("notifications");
        for (int i = 0; i < seen.length(); i++) {
            assertEquals("1", seen.getJSONObject(i).getString("is_read"));
        }
    }

    /**
     * Twelve likes give twelve notifications; the first load holds 10, and scrolling to position
     * 9, the last loaded row, must fetch the remaining 2, making 10 + 2 = 12.
     */
    @Test
    public void listPagesOnScroll() throws Exception {
        JSONObject me = register("bell_paged");
        JSONObject fan = register("bell_pager");
        for (int i = 1; i <= 12; i++) {
            String post = publish(me, "Paged " + i, "line", "none").getString("post_id");
            like(fan, post);
        }
        signIn(me);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv);
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);
    }

    /**
     * The follow is created after the screen already shows the empty state, so only a reload
     * through onRefresh can bring the new row in and remove the empty message.
     */
    @Test
    public void refreshShowsWhatHappenedSince() throws Exception {
        JSONObject me = register("bell_refresh");
        signIn(me);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitFor("the empty state", () -> shows(screen, "No new notifications"));

        follow(register("bell_refresh_fan"), "bell_refresh");
        screen.onRefresh();
        waitFor("the new follower", () -> shows(screen, "bell_refresh_fan started following you"));
        assertFalse(shows(screen, "No new notifications"));
    }

    @Test
    public void noNotificationsShowTheEmptyState() throws Exception {
        signIn(register("bell_quiet"));
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitFor("the empty state", () -> shows(screen, "No new notifications"));
    }

    @Test
    public void unreachableServerShowsTheMessageAndTheRetryButtonLoads() throws Exception {
        signIn(register("bell_offline"));
        // Port 0 makes the OS pick a free port. The socket closes at the end of the try block,
        // leaving a port where connections are refused, and api.base is pointed there.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("api.base", "http://127.0.0.1:" + closed);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Both the failure title and its detail must appear before the retry button is checked.
        waitFor("the failure", () -> shows(screen, "Could Not Load") && shows(screen, "Network issue"));
        View retry = screen.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // the server comes back where the app was looking for it
        Backend first = backend;
        // A new backend is started on the very port api.base already names, while the original is
        // held in first so it can be put back.
        backend = Backend.start(closed);
        try {
            // The account is registered again on the backend now at that port and signed in with
            // the returned object before retry is pressed.
            JSONObject me = register("bell_offline");
            follow(register("bell_offline_fan"), "bell_offline");
            signIn(me);
            retry.performClick();
            waitFor("the notification", () -> shows(screen, "started following you"));
            assertFalse(shows(screen, "Could Not Load"));
        } finally {
            backend.stop();
            backend = first;
            System.setProperty("api.base", backend.base());
        }
    }

    /**
     * The same toolbar item, menu_search, opens ReportScreenActivity for an ordinary user and
     * ScreenReportsActivity for a moderator. The test waits until the item is visible before
     * clicking it.
     */
    @Test
    public void reportsEntryOpensVotingForUsersAndReviewForModerators() throws Exception {
        signIn(register("bell_voter"));
        NotificationActivity voter = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitFor("the reports entry", () -> reportsItem(voter).isVisible());
        assertTrue(shadowOf(voter).clickMenuItem(R.id.menu_search));
        next(voter, ReportScreenActivity.class);

        register("bell_moderator");
        // The admin endpoint is called with no token and moderator=1; the user object it returns
        // is what gets signed in.
        signIn(api("POST", "/admin/users/bell_moderator?moderator=1", null, null).getJSONObject("user"));
        NotificationActivity moderator = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitFor("the reports entry", () -> reportsItem(moderator).isVisible());
        assertTrue(shadowOf(moderator).clickMenuItem(R.id.menu_search));
        next(moderator, ScreenReportsActivity.class);
    }

    /**
     * The screen opens with tab 3 selected. Tabs 0, 1 and 4 start MainFeed, ExploreActivity and
     * UserProfile, while tab 2 opens a bottom sheet instead of a screen.
     */
    @Test
    public void bottomTabsLeadToTheOtherScreens() throws Exception {
        signIn(register("bell_tabs"));
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        TabLayout tabs = screen.findViewById(R.id.navbar);
        assertEquals(3, tabs.getSelectedTabPosition());

        tabs.getTabAt(0).select();
        next(screen, MainFeed.class);
        tabs.getTabAt(1).select();
        next(screen, ExploreActivity.class);
        tabs.getTabAt(4).select();
        next(screen, UserProfile.class);
        tabs.getTabAt(2).select();
        // The latest dialog is taken as the sheet, and both of its buttons are clicked on that
        // same instance.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.fragment_history_bottom_sheet_compose_post).performClick();
        next(screen, NewPostActivity.class);
        sheet.findViewById(R.id.fragment_history_bottom_sheet_word_battle).performClick();
        next(screen, GameActivity.class);
    }

    // ---- N10: push messages ------------------------------------------------------------------

    @Test
    public void eachPushFlagPostsANotificationOpeningItsScreen() throws Exception {
        signIn(register("push_reader"));
        // Each row holds the flag, the expected screen class, the extra to check (null when none
        // is checked) and its expected value. The values 41, 77, 99 and push_sender match what
        // message() puts in the post, game, personal_note and user JSON.
        Object[][] flags = {
                {"1", UserPost.class, "post_id", "41"}, {"2", UserPost.class, "post_id", "41"},
                {"3", OtherUserProfile.class, "username", "push_sender"}, {"4", UserPost.class, "post_id", "41"},
                {"5", MainFeed.class, null, null}, {"6", UserPost.class, "post_id", "41"},
                {"7", PairingPlayersActivity.class, "game_id", "77"}, {"8", CuratorActivity.class, "game_id", "77"},
                {"9", PersonalNoteActivity.class, "personal_note_id", "99"}, {"10", PersonalNotesActivity.class, null, null}};
        for (Object[] f : flags) {
            // Clearing first lets each flag expect exactly one posted notification.
            manager().cancelAll();
            push(message(f[0].toString(), "false"));
            List<Notification> posted = shadowOf(manager()).getAllNotifications();
            assertEquals("flag " + f[0], 1, posted.size());
            Notification n = posted.get(0);
            // The title is used as sent; the text is the sender's username, a space and the
            // message, e.g. "push_sender" + " " + "did something 3".
            assertEquals("Title " + f[0], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("push_sender did something " + f[0], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The intent saved in the PendingIntent shows which component a tap would start and
            // with which extras.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals("flag " + f[0], ((Class<?>) f[1]).getName(), tap.getComponent().getClassName());
            if (f[2] != null) {
                assertEquals("flag " + f[0], f[3], tap.getStringExtra(f[2].toString()));
            }
        }
    }

    /**
     * The message contains &quot; entities that must reach the notification text as real double
     * quotes. The title, which has a percent sign, must pass through unchanged. The tap intent
     * must also carry is_back "true".
     */
    @Test
    public void pushNotificationCarriesTheCommentAsItsText() throws Exception {
        signIn(register("push_escaped"));
        manager().cancelAll();
        Intent msg = message("4", "false");
        msg.putExtra("message", "said &quot;lovely&quot; about your post");
        msg.putExtra("title", "50% off today");
        push(msg);
        Notification n = shadowOf(manager()).getAllNotifications().get(0);
        assertEquals("50% off today", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("push_sender said \"lovely\" about your post", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("true", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("is_back"));
    }

    /**
     * is_background "true" posts nothing, notification status "0" mutes pushes, and setting it
     * back to "1" makes the same push post exactly one notification. That last step also leaves
     * pushes switched on afterwards.
     */
    @Test
    public void backgroundMessagesAndSwitchedOffPushesPostNothing() throws Exception {
        signIn(register("push_muted"));
        manager().cancelAll();
        push(message("1", "true"));
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());

        MyApplication.getInstance().getHelper().setNotifStatus("0");
        push(message("1", "false"));
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());

        MyApplication.getInstance().getHelper().setNotifStatus("1");
        push(message("1", "false"));
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static View row(NotificationActivity screen, String text) {
        // Finds the list row whose tvNotification text contains the fragment. A missing row raises
        // an AssertionError naming that text, so the failure message says which row was absent.
        View row = shownRow(screen.findViewById(R.id.rv), R.id.tvNotification, shown -> shown.contains(text));
        if (row == null) {
            throw new AssertionError("no row with " + text);
        }
        return row;
    }

    /**
     * The reports entry is the toolbar menu item with id menu_search.
     */
    private static android.view.MenuItem reportsItem(NotificationActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A data message as the push service sends it: every value a string, the objects as JSON text. */
    private static Intent message(String flag, String background) {
        // The intent targets MyGcmPushReceiver so it can be handed to buildService. Every extra is
        // a string, with user, post, game and personal_note given as JSON text.
        return new Intent(RuntimeEnvironment.getApplication(), MyGcmPushReceiver.class)
                .putExtra("title", "Title " + flag)
                .putExtra("message", "did something " + flag)
                .putExtra("is_background", background)
                .putExtra("flag", flag)
                .putExtra("user", "{\"username\":\"push_sender\",\"photo\":\"https://example.org/p.png\"}")
                .putExtra("post", "{\"post_id\":\"41\"}")
                .putExtra("game", "{\"game_id\":\"77\"}")
                .putExtra("personal_note", "{\"personal_note_id\":\"99\"}");
    }

    private static void push(Intent message) {
        // create() runs onCreate and startCommand(0, 1) delivers the intent with flags 0 and start
        // id 1. The assertions made right after push() rely on the notification having been posted
        // by the time this call returns.
        Robolectric.buildService(MyGcmPushReceiver.class, message).create().startCommand(0, 1);
    }
}
