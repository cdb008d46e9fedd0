/*
 * Covers what surrounds the feed: the bottom tabs, the options menu, the empty-state buttons, the
 * Facebook friends connect, the push-token upload and the rate nag. Most tests follow one pattern:
 * sign in a new user, open the feed, tap a view or menu item, then use opens to check that the
 * feed's next started intent targets the expected screen and that the screen comes up without
 * finishing. Where a step belongs to the Facebook SDK, MainFeed's private token field and
 * connectFacebook method are reached by reflection. Nag tests count feed starts by calling
 * openFeed repeatedly, or backdate the package's firstInstallTime; push tests read the stored
 * device token back through the API.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import io.mi.ra.kee.ui.activity.ExploreActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.MartActivity;
import io.mi.ra.kee.ui.activity.NewPostActivity;
import io.mi.ra.kee.ui.activity.NotificationActivity;
import io.mi.ra.kee.ui.activity.SearchActivity;
import io.mi.ra.kee.ui.activity.UserProfile;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.game.GameActivity;
import io.mi.ra.kee.ui.gcm.MyInstanceIDListenerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs H6 to H9 around the home feed: the tabs and the menu, the Facebook-friends connect, the
 * push-token upload and the rate / no-ads nag.
 */
public class HomeShellTest extends AppHarness {

    @Test
    public void exploreTabOpensExplore() throws Exception {
        MainFeed feed = signedInFeed("tab_explorer");
        // The tests use tab 1 for explore, 2 for compose, 3 for notifications and 4 for the own
        // profile; tab 0 is never tapped here.
        tab(feed, 1);
        opens(feed, ExploreActivity.class);
    }

    @Test
    public void composeTabOffersANewPostOrTheGames() throws Exception {
        MainFeed feed = signedInFeed("tab_composer");
        tab(feed, 2);
        // The compose tab shows a bottom sheet dialog rather than starting a screen, and both of
        // its entries are tried on that same sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.fragment_history_bottom_sheet_compose_post).performClick();
        opens(feed, NewPostActivity.class);
        sheet.findViewById(R.id.fragment_history_bottom_sheet_word_battle).performClick();
        opens(feed, GameActivity.class);
    }

    @Test
    public void notificationsTabOpensNotifications() throws Exception {
        MainFeed feed = signedInFeed("tab_notified");
        tab(feed, 3);
        opens(feed, NotificationActivity.class);
    }

    @Test
    public void profileTabOpensOwnProfile() throws Exception {
        MainFeed feed = signedInFeed("tab_myself");
        tab(feed, 4);
        Activity profile = opens(feed, UserProfile.class);
        // The profile loads its data after it is created, so the own username is waited for.
        waitFor("the own name", () -> shows(profile, "tab_myself"));
    }

    @Test
    public void tappingTheSelectedTabAgainOpensItsScreenAgain() throws Exception {
        MainFeed feed = signedInFeed("tab_again");
        tab(feed, 1);
        opens(feed, ExploreActivity.class);
        // Selecting a tab that is already selected does not fire onTabSelected, so this second
        // open only happens if the feed also handles the reselect.
        tab(feed, 1);
        opens(feed, ExploreActivity.class);
    }

    @Test
    public void menuOpensSearchTheMagazineAndTheGames() throws Exception {
        MainFeed feed = signedInFeed("menu_user");
        assertTrue(shadowOf(feed).clickMenuItem(R.id.menu_search));
        opens(feed, SearchActivity.class);
        assertTrue(shadowOf(feed).clickMenuItem(R.id.menu_mag));
        // The magazine item opens a web page through an ACTION_VIEW intent rather than an app
        // screen, so the intent is checked directly.
        Intent magazine = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, magazine.getAction());
        assertEquals(Uri.parse("https://www.writeloom.example/pages/digimag"), magazine.getData());
        assertTrue(shadowOf(feed).clickMenuItem(R.id.menu_game));
        opens(feed, GameActivity.class);
    }

    @Test
    public void emptyStateButtonsOpenExploreAndTheComposer() throws Exception {
        MainFeed feed = signedInFeed("empty_buttons");
        // Buttons 1 and 3 open screens; button 2 starts the Facebook login, which
        // findFacebookFriendsStartsFacebooksLogin covers.
        feed.findViewById(R.id.first_time_button1).performClick();
        opens(feed, ExploreActivity.class);
        feed.findViewById(R.id.first_time_button3).performClick();
        opens(feed, NewPostActivity.class);
    }

    /**
     * H7 from the point where Facebook's SDK hands over the user's token (its login screen and
     * Graph call are Facebook's): the token goes to new_facebook_connect, then the friends list.
     */
    @Test
    public void facebookTokenConnectsAndOpensTheFriendsList() throws Exception {
        JSONObject friend = register("fb_friend");
        // fb_friend is connected to Facebook first, so the friends list has someone to show.
        connectFacebook(friend, "fb-friend-token");
        JSONObject me = register("fb_connector");
        signIn(me);
        MainFeed feed = openFeed();

        // Setting the private token and calling connectFacebook directly takes the place of the
        // SDK callback that would normally supply the token.
        Field token = MainFeed.class.getDeclaredField("facebookAccessToken");
        token.setAccessible(true);
        token.set(feed, "fb-user-token");
        Method connect = MainFeed.class.getDeclaredMethod("connectFacebook");
        connect.setAccessible(true);
        connect.invoke(feed);

        // The friends list starts only after the server answers; peek leaves the intent in the
        // queue, so getNextStartedActivity can still take it.
        waitFor("the friends list", () -> shadowOf(feed).peekNextStartedActivity() != null);
        Intent friends = shadowOf(feed).getNextStartedActivity();
        assertEquals(UsersListActivity.class.getName(), friends.getComponent().getClassName());
        // The list screen is generic, so the endpoint it loads is passed as the "url" extra.
        assertTrue(friends.getStringExtra("url").endsWith("/api/v1/user/facebook_friends"));
        Activity list = Robolectric.buildActivity(UsersListActivity.class, friends).setup().get();
        waitFor("the friend in the list", () -> shows(list, "fb_friend"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, list.getRequestedOrientation());
    }

    /** H7's start: the empty feed's button opens Facebook's own login, asking for the friends list too. */
    @Test
    public void findFacebookFriendsStartsFacebooksLogin() throws Exception {
        MainFeed feed = signedInFeed("fb_finder");
        feed.findViewById(R.id.first_time_button2).performClick();
        // The SDK's login is started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult login = shadowOf(feed).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login has to ask for exactly these three permissions, no more and no fewer.
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email", "user_friends")),
                StartJobsTest.facebookPermissions(login.intent));
    }

    @Test
    public void refreshedPushTokenIsUploadedAtTheNextStart() throws Exception {
        JSONObject me = register("push_receiver");
        signIn(me);
        // The service runs once here; the token it leaves under regId in the ah_firebase
        // preferences is read back on the next line.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).getString("regId", null);

        openFeed();
        // The upload runs in the background; waitFor polls until the helper's getUpdateFcmToken
        // returns "0", the flag this test reads as the server's answer.
        waitFor("the upload's answer", () -> "0".equals(MyApplication.getInstance().getHelper().getUpdateFcmToken()));
        assertEquals(token, deviceToken(me));
    }

    @Test
    public void anUploadedPushTokenIsNotSentAgain() throws Exception {
        JSONObject me = register("push_once");
        signIn(me);
        RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).edit().putString("regId", "first-token").commit();
        openFeed();
        waitFor("the upload's answer", () -> "0".equals(MyApplication.getInstance().getHelper().getUpdateFcmToken()));
        assertEquals("first-token", deviceToken(me));

        // A new regId written after the flag turned "0" is not sent on the next start, so the
        // server still holds first-token.
        RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).edit().putString("regId", "unsent-token").commit();
        openFeed();
        assertEquals("first-token", deviceToken(me));
    }

    @Test
    public void rateNagShowsOnTheTenthStartAndItsOkOpensTheStore() throws Exception {
        signIn(register("nag_counted"));
        // Starts 1 to 9 must show no nag; only the tenth openFeed shows it.
        for (int start = 1; start < 10; start++) {
            openFeed();
            assertFalse("nag at start " + start, nagShowing());
        }
        MainFeed tenth = openFeed();
        AlertDialog nag = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(nag.isShowing());
        nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click posts its work to the main looper; idling runs that work before the
        // started screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        opens(tenth, MartActivity.class);

        // After OK has been chosen, the nag stays away on later starts.
        openFeed();
        assertFalse("nag after OK", nagShowing());
    }

    @Test
    public void rateNagShowsAWeekAfterInstall() throws Exception {
        // Eight days is one more than a week, and this user has no earlier starts, so only the
        // install age can bring up the nag.
        installedDaysAgo(8);
        signIn(register("nag_week"));
        MainFeed feed = openFeed();
        assertTrue(nagShowing());
        AlertDialog nag = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(feed.getString(R.string.buy_rta_dialog_message), ((TextView) nag.findViewById(android.R.id.message)).getText().toString());
        // The negative button only dismisses the dialog; nothing is started.
        nag.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nag.isShowing());
    }

    @Test
    public void noAdsBuyerSeesNoBannerAndNoNag() throws Exception {
        installedDaysAgo(8);
        register("nag_paid");
        // The account is signed in through paid with no_ads_purchased set to "1"; even with an
        // install over a week old, the nag stays off and the ad view is hidden.
        signIn(paid("nag_paid", "no_ads_purchased", "1"));
        MainFeed feed = openFeed();
        assertFalse(nagShowing());
        assertEquals(View.GONE, feed.findViewById(R.id.adview).getVisibility());
    }

    private static MainFeed signedInFeed(String name) throws Exception {
        signIn(register(name));
        return openFeed();
    }

    private static void tab(MainFeed feed, int position) {
        TabLayout tabs = feed.findViewById(R.id.navbar);
        // getTabAt returns null for an index outside the tabs, so a bad position fails here with a
        // NullPointerException.
        tabs.getTabAt(position).select();
    }

    /** The screen that the feed started next is this one, and it comes up. */
    private static Activity opens(MainFeed feed, Class<? extends Activity> screen) {
        // Builds the screen from the intent that next returns for it and runs it through setup
        // (create, start, resume); a screen that finishes itself during those steps fails the
        // check below.
        Activity opened = Robolectric.buildActivity(screen, next(feed, screen)).setup().get();
        assertFalse(opened.isFinishing());
        return opened;
    }

    private static boolean nagShowing() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only an AlertDialog counts, so the compose sheet and other dialogs are not taken for the
        // nag, and it must still be showing.
        return latest instanceof AlertDialog && latest.isShowing();
    }

    private static void installedDaysAgo(int days) {
        // The shadow package manager's info for this package is changed in place; for 8 days,
        // firstInstallTime becomes now minus 8 × 86,400,000 = 691,200,000 ms.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .firstInstallTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    private static String deviceToken(JSONObject user) {
        // optString returns "" when the user object has no device_token field.
        return get("/api/v1/user/push_notification_details", user).optJSONObject("user").optString("device_token");
    }
}
