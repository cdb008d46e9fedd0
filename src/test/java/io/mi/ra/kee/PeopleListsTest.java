/*
 * Exercises the people screens against the test server: follower lists with per-row follow buttons
 * and paging, the Facebook friends list and its unlink dialog, the three-tab follow-friends
 * screen, the suggested-users list with its Facebook and invite buttons, the blocked list, the
 * badge grid and the books grid. Tests set up relationships through register, follow, block and
 * connect calls, sign in one viewer, and start each activity with the extras a host would pass.
 * They then either read a row's button text right after a click or poll the server through follows
 * until the change has landed. Row lookups match the shown username exactly. The helper's Facebook
 * connection flag is seeded and read back as the strings "1" and "0".
 */
package io.mi.ra.kee;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

import io.mi.ra.kee.ui.activity.BadgesActivity;
import io.mi.ra.kee.ui.activity.BlockedListActivity;
import io.mi.ra.kee.ui.activity.BooksActivity;
import io.mi.ra.kee.ui.activity.FollowUsersActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.SuggestedUsersListActivity;
import io.mi.ra.kee.ui.activity.UserProfile;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.selnezo.ui.fragment.ContactsInviteFragment;
import io.selnezo.ui.fragment.FacebookFriendsFragment;
import io.selnezo.ui.fragment.SuggestedUsersFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs P5 to P10: the people lists with follow and paging, the follow-friends tabs, suggested
 * users, the blocked list, badges and books.
 */
public class PeopleListsTest extends AppHarness {

    /**
     * Serves both as the list URL that openList passes and as the exact value expected on the
     * Intent that the suggested-users screen starts.
     */
    private static final String FRIENDS = "https://www.inkwell.example/api/v1/user/facebook_friends";

    @Test
    public void followersListFollowsAndUnfollowsFromItsRows() throws Exception {
        JSONObject me = register("list_viewer");
        register("list_owner");
        JSONObject known = register("list_known");
        JSONObject stranger = register("list_stranger");
        // The viewer also follows the owner, so the viewer's own row appears in the list and its
        // hidden button can be checked.
        for (JSONObject fan : new JSONObject[]{known, stranger, me}) {
            follow(fan, "list_owner");
        }
        // Only list_known is followed beforehand, so the two other fans show the two different
        // button states.
        follow(me, "list_known");
        signIn(me);

        // openList returns only after the progress bar is gone, so the first rows are in place.
        UsersListActivity list = openList("https://www.poetryapp.example/api/v1/users/list_owner/followers", "Followers");
        assertEquals("Followers", list.getSupportActionBar().getTitle());
        // The button text reflects the viewer's relation to each fan, and the viewer's own row has
        // no follow button.
        assertEquals("following", button(list.findViewById(R.id.rv), "list_known").getText().toString());
        assertEquals("follow", button(list.findViewById(R.id.rv), "list_stranger").getText().toString());
        assertEquals(View.GONE, button(list.findViewById(R.id.rv), "list_viewer").getVisibility());

        // The label flips at once on the click, before the server has answered. The follow itself
        // is confirmed afterwards by polling.
        button(list.findViewById(R.id.rv), "list_stranger").performClick();
        assertEquals("following", button(list.findViewById(R.id.rv), "list_stranger").getText().toString());
        waitFor("the follow on the server", () -> follows(me, "list_stranger"));
        button(list.findViewById(R.id.rv), "list_known").performClick();
        assertEquals("follow", button(list.findViewById(R.id.rv), "list_known").getText().toString());
        waitFor("the unfollow on the server", () -> !follows(me, "list_known"));
    }

    @Test
    public void aNameInTheListOpensThatProfile() throws Exception {
        JSONObject me = register("name_tapper");
        // A new account follows the viewer, so it appears in the viewer's own followers list.
        follow(register("tapped_name"), "name_tapper");
        signIn(me);
        UsersListActivity list = openList("https://www.poetryapp.example/api/v1/users/name_tapper/followers", "Followers");
        // The tap goes to the row's username view, not to the row as a whole.
        row(list.findViewById(R.id.rv), "tapped_name").findViewById(R.id.username).performClick();
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(OtherUserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("tapped_name", profile.getStringExtra("username"));
    }

    @Test
    public void listLoadsTheNextPageAtItsEnd() throws Exception {
        JSONObject me = register("page_reader");
        register("page_owner");
        // Twelve followers, so the list cannot be completed without loading more than it shows at
        // first.
        for (int i = 0; i < 12; i++) {
            follow(register("page_fan" + i), "page_owner");
        }
        signIn(me);
        UsersListActivity list = openList("https://www.poetryapp.example/api/v1/users/page_owner/followers", "Followers");
        RecyclerView rows = list.findViewById(R.id.rv);
        // Scrolling near the end triggers loading the next page; the wait ends once all twelve
        // fans are in the adapter.
        rows.scrollToPosition(9);
        waitFor("the second page", () -> rows.getAdapter().getItemCount() == 12);
        // After scrolling to the last index, the first fan registered is expected among the shown
        // rows. The later count of twelve shows that reaching the end did not append any rows
        // twice.
        rows.scrollToPosition(11);
        waitFor("the last fan", () -> row(rows, "page_fan0") != null);
        // no page is added twice
        assertEquals(12, rows.getAdapter().getItemCount());
    }

    @Test
    public void facebookFriendsWithoutAConnectionAskToConnectAgain() throws Exception {
        signIn(register("fb_unlinked"));
        // The flag claims a link that the server does not have. The server's reply makes the
        // screen show "Please try again", reset the flag to "0" and offer the linked-accounts menu
        // item again.
        MyApplication.getInstance().getHelper().setFacebookConnect("1");
        UsersListActivity list = openList(FRIENDS, "Facebook Friends");
        waitFor("the message", () -> shows(list, "Please try again"));
        assertEquals("0", MyApplication.getInstance().getHelper().getFacebookConnect());
        assertTrue(((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_linked_accounts).isVisible());
    }

    @Test
    public void facebookFriendsListOffersToUnlinkFacebook() throws Exception {
        JSONObject me = register("fb_linked");
        // Both accounts are connected to Facebook, so each one is the other's friend on the
        // server.
        connectFacebook(me, "fb-linked");
        JSONObject friend = register("fb_pal");
        connectFacebook(friend, "fb-pal");
        signIn(me);
        // The helper flag is set by hand so that the list treats the session as linked.
        MyApplication.getInstance().getHelper().setFacebookConnect("1");
        UsersListActivity list = openList(FRIENDS, "Facebook Friends");
        waitFor("the friend", () -> row(list.findViewById(R.id.rv), "fb_pal") != null);

        // The menu item opens a confirmation dialog, and its accept button carries out the unlink.
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_linked_accounts));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor("the message", () -> shows(list, "Your Facebook account is unlinked"));
        assertEquals("0", MyApplication.getInstance().getHelper().getFacebookConnect());
    }

    @Test
    public void followFriendsShowsThreeTabsAndSuggestsPeopleToFollow() throws Exception {
        JSONObject me = register("tab_friend");
        register("tab_star");
        // Three fans give tab_star followers, so the server has someone to suggest.
        for (int i = 0; i < 3; i++) {
            follow(register("tab_star_fan" + i), "tab_star");
        }
        signIn(me);
        FollowUsersActivity screen = Robolectric.buildActivity(FollowUsersActivity.class).setup().get();
        TabLayout tabs = screen.findViewById(R.id.tlUserProfileTabs);
        assertEquals("Facebook", tabs.getTabAt(0).getText().toString());
        assertEquals("Contacts", tabs.getTabAt(1).getText().toString());
        assertEquals("Suggested", tabs.getTabAt(2).getText().toString());

        // tab returns a fragment only once its view exists, so this wait covers both the
        // fragment's creation and the suggestion's arrival.
        tabs.getTabAt(2).select();
        waitFor("the suggestion", () -> tab(screen, SuggestedUsersFragment.class) != null
                && row(tab(screen, SuggestedUsersFragment.class).getView().findViewById(R.id.friendsList), "tab_star") != null);
        RecyclerView suggested = tab(screen, SuggestedUsersFragment.class).getView().findViewById(R.id.friendsList);
        button(suggested, "tab_star").performClick();
        assertEquals("following", button(suggested, "tab_star").getText().toString());
        waitFor("the follow on the server", () -> follows(me, "tab_star"));
    }

    /**
     * The Facebook tab up to Facebook's own screen, and back out of it (a granted login's token
     * comes from Facebook's servers).
     */
    @Test
    public void facebookTabStartsFacebooksLoginAndHearsItsCancel() throws Exception {
        signIn(register("tab_fb_user"));
        FollowUsersActivity screen = Robolectric.buildActivity(FollowUsersActivity.class).setup().get();
        View connect = tab(screen, FacebookFriendsFragment.class).getView().findViewById(R.id.fb_friends_button);
        assertEquals(View.VISIBLE, connect.getVisibility());

        // The connect button starts Facebook's login screen for a result.
        connect.performClick();
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // StartJobsTest.facebookPermissions reads the requested permissions back out of the login
        // Intent, and they are compared here as a set.
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email", "user_friends")),
                StartJobsTest.facebookPermissions(login.intent));

        // Backing out of Facebook's screen before it answers.
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result produces the "Cancelled" message on the screen.
        waitFor("the cancel message", () -> shows(screen, "Cancelled"));
    }

    /** The Facebook tab from the point where Facebook's SDK hands over the user's token. */
    @Test
    public void facebookTabConnectsTheTokenAndListsFriendsToFollow() throws Exception {
        JSONObject friend = register("tab_fb_pal");
        connectFacebook(friend, "pal-token");
        JSONObject me = register("tab_fb_joiner");
        signIn(me);
        FollowUsersActivity screen = Robolectric.buildActivity(FollowUsersActivity.class).setup().get();
        FacebookFriendsFragment facebook = tab(screen, FacebookFriendsFragment.class);

        // Writing the private token and calling the connect method through reflection skips the
        // SDK login. If either name changes in the fragment, the lookup throws
        // NoSuchFieldException or NoSuchMethodException.
        Field token = FacebookFriendsFragment.class.getDeclaredField("accessToken");
        token.setAccessible(true);
        token.set(facebook, "joiner-token");
        Method connect = FacebookFriendsFragment.class.getDeclaredMethod("postFacebookConnect");
        connect.setAccessible(true);
        connect.invoke(facebook);

        RecyclerView friends = facebook.getView().findViewById(R.id.friendsList);
        waitFor("the friend", () -> row(friends, "tab_fb_pal") != null);
        // The connect button hides once the friends have loaded.
        assertEquals(View.GONE, facebook.getView().findViewById(R.id.fb_friends_button).getVisibility());
        // the connection is remembered once the server has accepted the token
        assertEquals("1", MyApplication.getInstance().getHelper().getFacebookConnect());
        button(friends, "tab_fb_pal").performClick();
        waitFor("the follow on the server", () -> follows(me, "tab_fb_pal"));
    }

    @Test
    public void contactsTabAsksForContactsThenInvitesOneOnWhatsApp() throws Exception {
        // FakeContacts is registered under the contacts authority, so the fragment's contact
        // queries reach it instead of the device's provider.
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
        signIn(register("tab_inviter"));
        FollowUsersActivity screen = Robolectric.buildActivity(FollowUsersActivity.class).setup().get();
        ContactsInviteFragment contacts = tab(screen, ContactsInviteFragment.class);
        // Until the permission is granted, the empty-state text asks the user for access to
        // contacts.
        assertEquals("Allow access to your contacts to invite your friends",
                ((TextView) contacts.getView().findViewById(R.id.item_not_found_text)).getText().toString());

        // The permission request captured here supplies the request code and permission array that
        // are passed back below.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // The permission is granted in the shadow application first, so permission checks made
        // while the result is handled already pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView list = contacts.getView().findViewById(R.id.contactsList);
        waitFor("the contact", () -> row(list, "Ada Reader") != null);

        // The row's invite button starts a send Intent aimed at WhatsApp.
        button(list, "Ada Reader").performClick();
        Intent invite = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("com.whatsapp", invite.getPackage());
        // The jid is the contact's number with its plus sign and spaces removed, followed by the
        // messaging domain.
        assertEquals("15550100@s.whatsapp.net", invite.getStringExtra("jid"));
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi Ada Reader! Join me on "));
    }

    @Test
    public void suggestedUsersListFollowsFromItsRows() throws Exception {
        JSONObject me = register("sugg_viewer");
        register("sugg_star");
        register("sugg_second");
        // Each of the three fans follows both stars, so both are candidates for suggestion.
        for (int i = 0; i < 3; i++) {
            JSONObject fan = register("sugg_star_fan" + i);
            follow(fan, "sugg_star");
            follow(fan, "sugg_second");
        }
        signIn(me);
        SuggestedUsersListActivity screen = openSuggested();
        assertEquals("Suggested Users", screen.getSupportActionBar().getTitle());
        RecyclerView rows = screen.findViewById(R.id.rv);
        waitFor("the star", () -> row(rows, "sugg_star") != null);

        // Clicking the same button twice follows and then unfollows. Each step is confirmed on the
        // server before the next click.
        button(rows, "sugg_star").performClick();
        assertEquals("following", button(rows, "sugg_star").getText().toString());
        waitFor("the follow on the server", () -> follows(me, "sugg_star"));
        button(rows, "sugg_star").performClick();
        waitFor("the unfollow on the server", () -> !follows(me, "sugg_star"));

        // After the unfollow, sugg_star is still a row, so the next click on it follows again.
        waitFor("the second", () -> row(rows, "sugg_second") != null);
        button(rows, "sugg_star").performClick();
        button(rows, "sugg_second").performClick();
        waitFor("both follows on the server", () -> follows(me, "sugg_star") && follows(me, "sugg_second"));
    }

    @Test
    public void suggestedUsersFacebookButtonLogsInFirstAndThenOpensTheFriends() throws Exception {
        signIn(register("sugg_fb_user"));
        SuggestedUsersListActivity screen = openSuggested();

        // With the connection flag unset, the button starts Facebook's login instead of opening
        // the friends list.
        screen.findViewById(R.id.fb_login_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email", "user_friends")),
                StartJobsTest.facebookPermissions(login.intent));

        // Once the flag is "1", the same button opens the people list with the friends URL and
        // title.
        MyApplication.getInstance().getHelper().setFacebookConnect("1");
        screen.findViewById(R.id.fb_login_button).performClick();
        Intent friends = shadowOf(screen).getNextStartedActivity();
        assertEquals(UsersListActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(FRIENDS, friends.getStringExtra("url"));
        assertEquals("Facebook Friends", friends.getStringExtra("tag"));
    }

    @Test
    public void suggestedUsersInviteSharesTheUsersProfileLink() throws Exception {
        signIn(register("sugg_sharer"));
        SuggestedUsersListActivity screen = openSuggested();
        screen.findViewById(R.id.invite_friends_button).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with the invitation line, which carries the sharer's own username.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Follow me on Inkwell : http://www.inkwell.example/sugg_sharer"));
    }

    @Test
    public void blockedListUnblocksFromItsRows() throws Exception {
        JSONObject me = register("unblocker");
        register("blocked_one");
        register("blocked_two");
        // Both blocks are made through the API with the viewer's token, before the screen is
        // built.
        api("POST", "/api/v1/users/blocked_one/block", me.getString("auth_token"), null);
        api("POST", "/api/v1/users/blocked_two/block", me.getString("auth_token"), null);
        signIn(me);

        BlockedListActivity screen = Robolectric.buildActivity(BlockedListActivity.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.rv);
        waitFor("the blocked users", () -> row(rows, "blocked_one") != null && row(rows, "blocked_two") != null);
        assertEquals("Blocked Users", screen.getSupportActionBar().getTitle());
        assertEquals("unblock", button(rows, "blocked_one").getText().toString());

        // Unblocking removes the row from the list and leaves the other blocked user in place. The
        // server's block list then holds just one entry.
        button(rows, "blocked_one").performClick();
        waitFor("the row to go", () -> row(rows, "blocked_one") == null);
        assertTrue(row(rows, "blocked_two") != null);
        assertEquals(1, get("/api/v1/user/blocks", me).getJSONArray("users").length());
        assertEquals("blocked_two", get("/api/v1/user/blocks", me).getJSONArray("users").getJSONObject(0).getString("username"));
    }

    @Test
    public void ownBadgesShowThePointsAndExplainEachBadge() throws Exception {
        JSONObject me = register("badge_owner");
        // The single published post is what the test expects to earn the first badge and ten
        // points.
        publish(me, "A verse", "for a quill", "none");
        signIn(me);
        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        // The badge image turns visible only after the profile has loaded the user's own badge.
        waitFor("the own badge", () -> profile.findViewById(R.id.badge_image).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.badge_image).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals(BadgesActivity.class.getName(), open.getComponent().getClassName());

        BadgesActivity badges = Robolectric.buildActivity(BadgesActivity.class, open).setup().get();
        waitFor("the points", () -> shows(badges, "10 POINTS") && shows(badges, "Quill"));
        assertTrue(shows(badges, "@badge_owner"));
        RecyclerView grid = badges.findViewById(R.id.rv);
        // Tile 0 is unlocked, so its title has no "(Locked)" suffix; tile 1 is locked and shows
        // its requirement.
        tapRow(grid, 0);
        assertEquals("Quill badge", dialogTitle());
        tapRow(grid, 1);
        assertEquals("Writer badge (Locked)", dialogTitle());
        assertEquals("Publish 10 posts", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.badge_info)).getText().toString());
        // Tile 3's dialog has a donate button, and pressing it dismisses the dialog.
        tapRow(grid, 3);
        Dialog donor = ShadowDialog.getLatestDialog();
        assertEquals("Angel badge (Locked)", ((TextView) donor.findViewById(R.id.badge_title)).getText().toString());
        donor.findViewById(R.id.btnDonate).performClick();
        assertFalse(donor.isShowing());
    }

    @Test
    public void booksListsTheOwnBooksAndOpensOne() throws Exception {
        JSONObject me = register("book_reader");
        // The post is created as a draft directly through the API, and its id is kept for the
        // check on the link that is opened.
        String draft = api("POST", "/api/v1/posts", me.getString("auth_token"),
                "{\"post\":{\"title\":\"Shelved\",\"body\":\"a book\",\"draft\":true}}").getJSONObject("post").getString("post_id");
        signIn(me);
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        RecyclerView grid = books.findViewById(R.id.rv);
        waitFor("the book", () -> shows(books, "Shelved"));
        assertEquals("Books Read", books.getSupportActionBar().getTitle());

        // Tapping the book fires a view Intent whose data ends with that post's API path.
        tapRow(grid, 0);
        Intent open = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString().endsWith("/api/v1/posts/" + draft));
    }

    @Test
    public void booksSaysSoWhenThereAreNone() throws Exception {
        signIn(register("no_books"));
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        waitFor("the empty state", () -> shows(books, "No books"));
        // In the empty state, the grid has no child views at all.
        assertNull(((RecyclerView) books.findViewById(R.id.rv)).getChildAt(0));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The phone's contacts as Android's contacts provider answers the phone-number query. */
    public static class FakeContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor is built from the caller's projection, but each row supplies a name and
            // then a number by position. MatrixCursor.addRow throws IllegalArgumentException
            // unless the query asks for exactly two columns in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ada Reader", "+1 555 0100"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods do nothing, because the tests only query this provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens a people list with the extras that the profiles and the feed put on it. */
    private static UsersListActivity openList(String url, String tag) {
        // The url extra tells the list what to load and the tag extra gives its title, as the
        // profiles and the feed pass them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsersListActivity.class)
                .putExtra("url", url).putExtra("tag", tag);
        UsersListActivity list = Robolectric.buildActivity(UsersListActivity.class, intent).setup().get();
        // A hidden progress bar marks the end of the first load, so callers can read rows at once.
        waitFor("the list", () -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return list;
    }

    /** SuggestedUsersListActivity as a host would start it: its url and its title. */
    private static SuggestedUsersListActivity openSuggested() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuggestedUsersListActivity.class)
                .putExtra("url", "https://www.inkwell.example/api/v1/user/suggested_users").putExtra("tag", "Suggested Users");
        SuggestedUsersListActivity screen = Robolectric.buildActivity(SuggestedUsersListActivity.class, intent).setup().get();
        waitFor("the list", () -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(FollowUsersActivity screen, Class<T> type) {
        // Returns the first fragment of the requested type that already has a view. Null while it
        // is not yet created lets callers poll with waitFor.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return (T) f;
            }
        }
        return null;
    }

    /** The shown row of the list whose name is this text, or null. */
    private static View row(RecyclerView list, String name) {
        // Only an exact username match counts, so a name such as "list_known" never matches
        // another user's row.
        return shownRow(list, R.id.username, name::equals);
    }

    private static TextView button(RecyclerView list, String name) {
        // The row must currently be shown; button reads the follow button from within it.
        return row(list, name).findViewById(R.id.btnFollow);
    }

    private static boolean follows(JSONObject viewer, String username) {
        // Reads the user's profile as the given viewer; "1" in is_following means the viewer
        // follows that user.
        return get("/api/v1/users/" + username, viewer).optJSONObject("user").optString("is_following").equals("1");
    }

    private static String dialogTitle() {
        // Reads the title of the latest dialog shown, which in these tests is the last badge tile
        // tapped.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.badge_title)).getText().toString();
    }
}
