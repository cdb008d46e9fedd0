/*
 * Robolectric tests of another user's profile, one's own profile and the edit form, together with
 * the screens they start. Each test builds server state through the harness (register, publish,
 * follow, updateUser and raw api calls), signs in a viewer, opens a profile with openProfile or
 * openOwnProfile, which hold until the username is shown and the progress bar is gone, and then
 * taps views or toolbar menu items. Results are read from the screen, from the next started intent
 * through shadowOf, and from the server through serverProfile and serverAccount. Robolectric does
 * not launch started activities by itself, so tests build the next activity from that intent when
 * they need it.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.mi.ra.kee.ui.activity.BadgesActivity;
import io.mi.ra.kee.ui.activity.BlockedListActivity;
import io.mi.ra.kee.ui.activity.BooksActivity;
import io.mi.ra.kee.ui.activity.EditProfileActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.ReportUserActivity;
import io.mi.ra.kee.ui.activity.SendPersonalNoteActivity;
import io.mi.ra.kee.ui.activity.UserProfile;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.app.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs P1 to P4: another user's profile and the actions on it, one's own profile, and editing it.
 */
public class ProfileTest extends AppHarness {

    @Test
    public void anotherUsersProfileShowsCountsBadgeVerifiedMarkAndPostTabs() throws Exception {
        // The author publishes two posts and reposts one by another user, gains one follower, and
        // is set verified through the admin route, which is called without a token.
        JSONObject author = register("prof_author");
        publish(author, "First verse", "one", "none");
        publish(author, "Second verse", "two", "none");
        String borrowed = publish(register("prof_lender"), "Borrowed verse", "three", "none").getString("post_id");
        repost(author, borrowed);
        follow(register("prof_fan"), "prof_author");
        api("POST", "/admin/users/prof_author?verified=1", null, null);
        signIn(register("prof_viewer"));

        OtherUserProfile profile = openProfile("prof_author");
        // "2" and not "3": the repost is not counted among the posts but shows in the third tab.
        assertEquals("2", text(profile, R.id.posts));
        assertEquals("1", text(profile, R.id.followers));
        assertEquals("0", text(profile, R.id.following));
        assertEquals("Name prof_author", text(profile, R.id.fullname));
        // The view expected to be visible once the verified flag is set.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageView).getVisibility());
        assertEquals("1", text(profile, R.id.badge_count));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.badge_image).getVisibility());
        assertEquals("follow", text(profile, R.id.btnFollow));

        TabLayout tabs = profile.findViewById(R.id.tlUserProfileTabs);
        assertEquals(3, tabs.getTabCount());
        // Each of the three tabs must carry an icon.
        for (int i = 0; i < 3; i++) {
            assertTrue(tabs.getTabAt(i).getIcon() != null);
        }
        // The grid tab counts its items through gridSize; the list tab and then the reposts tab
        // are checked by the texts they show.
        waitFor("the grid tab's posts", () -> gridSize(profile) == 2);
        waitFor("the list tab's posts", () -> shows(profile, "First verse") && shows(profile, "Second verse"));
        tabs.getTabAt(2).select();
        waitFor("the reposts tab", () -> shows(profile, "Borrowed verse"));
    }

    @Test
    public void websiteIsLinkedWithAScheme() throws Exception {
        JSONObject plain = register("site_plain");
        // The first website has no scheme, the second has https.
        updateUser(plain,
                "{\"user\":{\"bio\":\"Writes at night\",\"website\":\"poems.example\"}}");
        JSONObject secure = register("site_secure");
        updateUser(secure, "{\"user\":{\"website\":\"https://secure.example/me\"}}");
        signIn(register("site_viewer"));

        OtherUserProfile first = openProfile("site_plain");
        assertEquals("Writes at night", text(first, R.id.bio));
        assertEquals("poems.example", text(first, R.id.website));
        assertEquals("http://poems.example", link(first));
        assertEquals("https://secure.example/me", link(openProfile("site_secure")));
    }

    @Test
    public void anAnonymousUsersFullNameStaysHidden() throws Exception {
        JSONObject hidden = register("anon_writer");
        // The flag is sent as the string "1".
        updateUser(hidden, "{\"user\":{\"is_anonymous\":\"1\"}}");
        signIn(register("anon_viewer"));
        OtherUserProfile profile = openProfile("anon_writer");
        assertEquals(View.GONE, profile.findViewById(R.id.fullname).getVisibility());
    }

    @Test
    public void openingOnesOwnNameOpensTheOwnProfileInstead() throws Exception {
        signIn(register("self_looker"));
        // Opening another-profile with one's own username must finish that activity during setup
        // and start UserProfile instead.
        ActivityController<OtherUserProfile> controller = Robolectric.buildActivity(OtherUserProfile.class, profileIntent("self_looker")).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(UserProfile.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProfileThatBlockedTheViewerIsNotFound() throws Exception {
        JSONObject me = register("blocked_viewer");
        // The block is made with the blocker's token, so the viewer is the one blocked.
        api("POST", "/api/v1/users/blocked_viewer/block", register("blocker_writer").getString("auth_token"), null);
        signIn(me);
        // Built directly rather than through openProfile, whose wait for the username to show
        // would never end here.
        Activity profile = Robolectric.buildActivity(OtherUserProfile.class, profileIntent("blocker_writer")).setup().get();
        waitFor("the server's message", () -> shows(profile, "User not found"));
        // No profile data is filled in: the username text stays empty.
        assertEquals("", text(profile, R.id.username));
    }

    @Test
    public void followAndUnfollowChangeTheButtonTheCountAndTheServer() throws Exception {
        JSONObject me = register("follow_giver");
        register("follow_taker");
        signIn(me);
        OtherUserProfile profile = openProfile("follow_taker");

        // Following changes the button text and the follower count together; the server must then
        // report is_following "1".
        profile.findViewById(R.id.btnFollow).performClick();
        waitFor("following", () -> text(profile, R.id.btnFollow).equals("following") && text(profile, R.id.followers).equals("1"));
        assertEquals("1", serverProfile("follow_taker", me).getString("is_following"));
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_allow_notification));
        waitFor("post notifications on", () -> shows(profile, "Post notifications turned on"));

        // Tapping "following" asks for a confirmation first; accepting it unfollows and also sets
        // the server's notification_allowed back to "false".
        profile.findViewById(R.id.btnFollow).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnAccept).performClick();
        waitFor("follow again", () -> text(profile, R.id.btnFollow).equals("follow") && text(profile, R.id.followers).equals("0"));
        assertEquals("0", serverProfile("follow_taker", me).getString("is_following"));
        assertEquals("false", serverProfile("follow_taker", me).getString("notification_allowed"));
    }

    @Test
    public void cancellingTheUnfollowKeepsFollowing() throws Exception {
        JSONObject me = register("loyal_fan");
        register("loyal_idol");
        follow(me, "loyal_idol");
        signIn(me);
        OtherUserProfile profile = openProfile("loyal_idol");
        assertEquals("following", text(profile, R.id.btnFollow));

        profile.findViewById(R.id.btnFollow).performClick();
        // Rejecting changes nothing, so the state is checked at once, without waiting.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReject).performClick();
        assertEquals("following", text(profile, R.id.btnFollow));
        assertEquals("1", serverProfile("loyal_idol", me).getString("is_following"));
    }

    @Test
    public void menuTurnsPostNotificationsOnAndOff() throws Exception {
        JSONObject me = register("notified_reader");
        register("notifying_poet");
        signIn(me);
        OtherUserProfile profile = openProfile("notifying_poet");

        // The same menu item switches notifications: its title flips between "Turn off" and "Turn
        // on", and the server stores "true" or "false" as strings.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_allow_notification));
        waitFor("turned on", () -> shows(profile, "Post notifications turned on"));
        assertEquals("Turn off Post Notifications", notificationsTitle(profile));
        assertEquals("true", serverProfile("notifying_poet", me).getString("notification_allowed"));

        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_allow_notification));
        waitFor("turned off", () -> shows(profile, "Post notifications turned off"));
        assertEquals("Turn on Post Notifications", notificationsTitle(profile));
        assertEquals("false", serverProfile("notifying_poet", me).getString("notification_allowed"));
    }

    @Test
    public void menuBlockClosesTheProfileAndOpensTheBlockedList() throws Exception {
        JSONObject me = register("block_giver");
        register("block_taker");
        signIn(me);
        OtherUserProfile profile = openProfile("block_taker");

        // The block asks for a confirmation; after accepting, the profile must close, the blocked
        // list must be started, and the server's block list must begin with the blocked user.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_block));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor("the profile to close", profile::isFinishing);
        assertEquals(BlockedListActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals("block_taker", get("/api/v1/user/blocks", me).getJSONArray("users").getJSONObject(0).getString("username"));
    }

    @Test
    public void menuCopiesTheProfileLink() throws Exception {
        signIn(register("link_copier"));
        register("link_owner");
        OtherUserProfile profile = openProfile("link_owner");

        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_copy_link));
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the fixed base address followed by the username.
        assertEquals("http://www.poetryapp.example/link_owner", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor("the message", () -> shows(profile, "Link copied to clipboard"));
    }

    @Test
    public void menuReportsTheUserWithAReason() throws Exception {
        signIn(register("user_reporter"));
        register("reported_user");
        OtherUserProfile profile = openProfile("reported_user");

        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_report));
        // The report menu item starts ReportUserActivity with the username; the test builds that
        // screen itself, taps row index 1, the row expected to be "Spam", and accepts.
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(ReportUserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("reported_user", next.getStringExtra("username"));
        ReportUserActivity report = Robolectric.buildActivity(ReportUserActivity.class, next).setup().get();
        waitFor("the reasons", () -> shows(report, "Spam"));
        tapRow(report.findViewById(R.id.reportList), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor("the report to be filed", report::isFinishing);

        // Reports are read with another freshly registered account. A report on a user is filed
        // with post_id "0", and the loop ORs over every open report because the list may hold
        // others.
        JSONArray open = get("/api/v1/reportings", register("report_juror")).getJSONArray("reports");
        boolean filed = false;
        for (int i = 0; i < open.length(); i++) {
            filed |= open.getJSONObject(i).getString("post_id").equals("0") && open.getJSONObject(i).getString("report_type").equals("Spam");
        }
        assertTrue(filed);
    }

    @Test
    public void menuOpensTheNoteComposerAndTheBadges() throws Exception {
        signIn(register("menu_visitor"));
        publish(register("menu_host"), "A verse", "earns a quill", "none");
        OtherUserProfile profile = openProfile("menu_host");

        // The note composer gets the username and must stay open after setup.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_send_personal_note));
        Intent note = shadowOf(profile).getNextStartedActivity();
        assertEquals(SendPersonalNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("menu_host", note.getStringExtra("username"));
        assertFalse(Robolectric.buildActivity(SendPersonalNoteActivity.class, note).setup().get().isFinishing());

        // The badges screen gets the username and must show the heading, the handle and the Quill
        // badge earned by the published post.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_badge));
        Intent badges = shadowOf(profile).getNextStartedActivity();
        assertEquals(BadgesActivity.class.getName(), badges.getComponent().getClassName());
        assertEquals("menu_host", badges.getStringExtra("username"));
        Activity screen = Robolectric.buildActivity(BadgesActivity.class, badges).setup().get();
        waitFor("the host's badges", () -> shows(screen, "BADGES EARNED BY") && shows(screen, "@menu_host") && shows(screen, "Quill"));
    }

    @Test
    public void countsOpenTheListsOrSayThereIsNothing() throws Exception {
        JSONObject me = register("count_tapper");
        register("count_owner");
        follow(me, "count_owner");
        signIn(me);
        OtherUserProfile profile = openProfile("count_owner");

        // A non-zero count opens UsersListActivity with the followers address and the tag
        // "Followers"; that list must show the viewer who follows.
        profile.findViewById(R.id.linear_layout_followers).performClick();
        Intent followers = shadowOf(profile).getNextStartedActivity();
        assertEquals(UsersListActivity.class.getName(), followers.getComponent().getClassName());
        assertTrue(followers.getStringExtra("url").endsWith("/api/v1/users/count_owner/followers"));
        assertEquals("Followers", followers.getStringExtra("tag"));
        Activity list = Robolectric.buildActivity(UsersListActivity.class, followers).setup().get();
        waitFor("the follower", () -> shows(list, "count_tapper"));

        // The other counts are zero, so tapping them shows a message instead of starting a screen.
        profile.findViewById(R.id.linear_layout_following).performClick();
        waitFor("no following", () -> shows(profile, "Not following any user"));
        profile.findViewById(R.id.linear_layout_posts).performClick();
        waitFor("no posts", () -> shows(profile, "No posts found"));
        // Another user's books are no list that the app can load: the count stays 0.
        profile.findViewById(R.id.linear_layout_books).performClick();
        waitFor("no books", () -> shows(profile, "Not read any books yet"));
        // getNextStartedActivity hands out each started intent once; the followers intent was
        // taken earlier, so null here means none of the zero-count taps started anything.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void ownProfileShowsTheCountsAndLeadsToEditingTheListsAndTheBooks() throws Exception {
        JSONObject me = register("own_profiler");
        updateUser(me, "{\"user\":{\"bio\":\"My bio\",\"website\":\"own.example\"}}");
        publish(me, "My verse", "mine", "none");
        // A draft made through the raw api counts as a book and not as a post: both counts read
        // "1" and BooksActivity lists it.
        api("POST", "/api/v1/posts", me.getString("auth_token"), "{\"post\":{\"title\":\"A draft\",\"body\":\"later\",\"draft\":true}}");
        follow(register("own_follower"), "own_profiler");
        signIn(me);

        UserProfile profile = openOwnProfile();
        assertEquals("1", text(profile, R.id.posts));
        assertEquals("1", text(profile, R.id.followers));
        assertEquals("1", text(profile, R.id.books));
        assertEquals("My bio", text(profile, R.id.bio));
        // On one's own profile the follow button reads "edit profile".
        assertEquals("edit profile", text(profile, R.id.btnFollow));
        // Loading one's own profile also writes bio and website into the "PREF-SELNEZO"
        // preferences.
        assertEquals("My bio", profile.getSharedPreferences("PREF-SELNEZO", 0).getString("bio", null));
        assertEquals("own.example", profile.getSharedPreferences("PREF-SELNEZO", 0).getString("website", null));
        waitFor("the own posts", () -> shows(profile, "My verse"));

        profile.findViewById(R.id.btnFollow).performClick();
        // The button starts EditProfileActivity; the followers count leads to one's own followers
        // list, and the books count to BooksActivity.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.linear_layout_followers).performClick();
        Intent followers = shadowOf(profile).getNextStartedActivity();
        assertTrue(followers.getStringExtra("url").endsWith("/api/v1/users/own_profiler/followers"));
        profile.findViewById(R.id.linear_layout_books).performClick();
        Intent books = shadowOf(profile).getNextStartedActivity();
        assertEquals(BooksActivity.class.getName(), books.getComponent().getClassName());
        Activity shelf = Robolectric.buildActivity(BooksActivity.class, books).setup().get();
        waitFor("the own book", () -> shows(shelf, "A draft"));
    }

    @Test
    public void editProfileSavesBioWebsiteAndAnonymousAndTheProfileShowsThem() throws Exception {
        JSONObject me = register("edit_writer");
        // A website stored as "none" must show as an empty field in the form.
        updateUser(me, "{\"user\":{\"bio\":\"Old bio\",\"website\":\"none\"}}");
        signIn(me);
        // Kept as a controller so the own profile can be paused and stopped while editing and
        // resumed afterwards, to check that it reloads.
        ActivityController<UserProfile> own = Robolectric.buildActivity(UserProfile.class, ownProfileIntent()).setup();
        waitFor("the own profile", () -> text(own.get(), R.id.username).equals("edit_writer"));

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("edit_writer", ((EditText) edit.findViewById(R.id.username)).getText().toString());
        assertEquals("Old bio", ((EditText) edit.findViewById(R.id.bio)).getText().toString());
        assertEquals("", ((EditText) edit.findViewById(R.id.website)).getText().toString());
        ((EditText) edit.findViewById(R.id.bio)).setText("New bio & more");
        ((EditText) edit.findViewById(R.id.website)).setText("www.new.example");
        // The click sets the anonymous checkbox.
        edit.findViewById(R.id.checkbox).performClick();
        // The profile stops before the save and starts again only after it, so the new values must
        // come from a reload on resume.
        own.pause().stop();
        edit.findViewById(R.id.btnSignIn).performClick();

        // The server stores the bio with "&" escaped as "&amp;", while the profile later shows it
        // unescaped.
        waitFor("the saved profile", () -> "New bio &amp; more".equals(serverAccount(me).optString("bio")));
        JSONObject account = serverAccount(me);
        assertEquals("www.new.example", account.getString("website"));
        assertEquals("1", account.getString("is_anonymous"));
        // The save button is expected to stay disabled until the save is done, and then to be
        // enabled again.
        waitFor("the form to unlock", () -> edit.findViewById(R.id.btnSignIn).isEnabled());
        // After the save the session holds the anonymous flag "1" and the photo that the server
        // returns.
        assertEquals("1", MyApplication.getInstance().getHelper().getIsAnonymous());
        assertEquals(account.getString("photo"), MyApplication.getInstance().getHelper().getUser().getPhoto());

        own.start().resume();
        waitFor("the new bio on the profile", () -> text(own.get(), R.id.bio).equals("New bio & more"));
        assertEquals("http://www.new.example", link(own.get()));
        // Being anonymous hides the full name on one's own profile too.
        assertEquals(View.GONE, own.get().findViewById(R.id.fullname).getVisibility());

        // The second form leaves the checkbox alone, and the server must still hold "1", so the
        // form starts from the stored flag.
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.bio)).setText("Only the bio");
        again.findViewById(R.id.btnSignIn).performClick();
        waitFor("the second save", () -> "Only the bio".equals(serverAccount(me).optString("bio")));
        assertEquals("1", serverAccount(me).getString("is_anonymous"));

        // A fresh sign-in stores no anonymous flag: the own profile's load brings it.
        MyApplication.getInstance().getHelper().clearSession();
        // Signing in again after clearing the session; the checkbox must still come up checked,
        // because the own profile's load brings the flag back.
        signIn(me);
        UserProfile fresh = openOwnProfile();
        fresh.findViewById(R.id.btnFollow).performClick();
        // Built from the intent that the fresh profile's button started.
        EditProfileActivity third = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(fresh).getNextStartedActivity()).setup().get();
        assertTrue(((CheckBox) third.findViewById(R.id.checkbox)).isChecked());
        ((EditText) third.findViewById(R.id.website)).setText("www.third.example");
        third.findViewById(R.id.btnSignIn).performClick();
        waitFor("the third save", () -> "www.third.example".equals(serverAccount(me).optString("website")));
        assertEquals("1", serverAccount(me).getString("is_anonymous"));
    }

    @Test
    public void renamingSavesTheNewUsernameInTheSessionAndTheProfile() throws Exception {
        JSONObject me = register("old_name");
        signIn(me);
        ActivityController<UserProfile> own = Robolectric.buildActivity(UserProfile.class, ownProfileIntent()).setup();
        waitFor("the own profile", () -> text(own.get(), R.id.username).equals("old_name"));
        // Stopped before the rename, so that resuming it must reload the new name.
        own.pause().stop();

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.username)).setText("New_Name");
        // Typed letters are lowered at once: "New_Name" becomes "new_name".
        assertEquals("new_name", ((EditText) edit.findViewById(R.id.username)).getText().toString());
        edit.findViewById(R.id.btnSignIn).performClick();
        // The session's user takes the new name, and so does the server's account.
        waitFor("the new name in the session", () -> "new_name".equals(MyApplication.getInstance().getHelper().getUser().getUsername()));
        assertEquals("new_name", serverAccount(me).getString("username"));

        own.start().resume();
        waitFor("the renamed profile", () -> text(own.get(), R.id.username).equals("new_name"));
    }

    @Test
    public void usernameCheckFlagsATakenNameAndClearsItForAFreeOne() throws Exception {
        register("taken_name");
        signIn(register("name_checker"));
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        EditText username = edit.findViewById(R.id.username);

        username.setText("taken_name");
        // A taken name is marked with err_msg_username only after a check, hence the wait; a free
        // name clears the mark.
        waitFor("the taken mark", () -> username.getError() != null
                && username.getError().toString().equals(edit.getString(R.string.err_msg_username)));
        username.setText("free_name_here");
        waitFor("the mark to go", () -> username.getError() == null);
        // "free-" loses the hyphen at once and gets err_msg_username_invalid without any wait.
        username.setText("free-");
        assertEquals("free", username.getText().toString());
        assertEquals(edit.getString(R.string.err_msg_username_invalid), username.getError().toString());
    }

    @Test
    public void anInvalidWebsiteOrShortNameIsRefusedWithoutSending() throws Exception {
        JSONObject me = register("careful_editor");
        signIn(me);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        ((EditText) edit.findViewById(R.id.website)).setText("not a website");
        // An address that is not a website is marked with err_msg_website, and nothing is sent.
        edit.findViewById(R.id.btnSignIn).performClick();
        waitFor("the website mark", () -> ((EditText) edit.findViewById(R.id.website)).getError() != null);
        assertEquals(edit.getString(R.string.err_msg_website), ((EditText) edit.findViewById(R.id.website)).getError().toString());

        ((EditText) edit.findViewById(R.id.website)).setText("");
        ((EditText) edit.findViewById(R.id.username)).setText("short");
        // "short" has five letters, one below the minimum of six, so the username field gets the
        // length mark.
        edit.findViewById(R.id.btnSignIn).performClick();
        waitFor("the length mark", () -> ((EditText) edit.findViewById(R.id.username)).getError() != null
                && ((EditText) edit.findViewById(R.id.username)).getError().toString().equals("Minimum length is 6 characters"));
        // Neither form was sent: the server keeps the registered username and an empty website.
        assertEquals("careful_editor", serverAccount(me).getString("username"));
        assertEquals("", serverAccount(me).getString("website"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The intent that OtherUserProfile.openProfile and the list adapters build. */
    private static Intent profileIntent(String username) {
        // The reveal_start_location pair is passed as it is in the app's own intent.
        return new Intent(RuntimeEnvironment.getApplication(), OtherUserProfile.class)
                .putExtra("reveal_start_location", new int[]{144, 120}).putExtra("username", username);
    }

    private static OtherUserProfile openProfile(String username) {
        // Holds until both the username matches and the progress bar is gone, so the profile data
        // has loaded before any check.
        OtherUserProfile profile = Robolectric.buildActivity(OtherUserProfile.class, profileIntent(username)).setup().get();
        waitFor("the profile of " + username, () -> text(profile, R.id.username).equals(username)
                && profile.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return profile;
    }

    /** The intent that UserProfile.openProfile builds for MainFeed's profile tab. */
    private static Intent ownProfileIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("reveal_start_location", new int[]{144, 120});
    }

    private static UserProfile openOwnProfile() {
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, ownProfileIntent()).setup().get();
        // The expected name is read from the session, so this works after a rename too.
        String name = MyApplication.getInstance().getHelper().getUser().getUsername();
        waitFor("the own profile", () -> text(profile, R.id.username).equals(name)
                && profile.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return profile;
    }

    private static int gridSize(OtherUserProfile profile) {
        // Walks the support fragments, takes the first PostsGridFragment that has a view, and
        // returns its adapter's item count; if there is no such fragment or no adapter yet it
        // returns 0, so the grid check can keep being asked.
        for (androidx.fragment.app.Fragment tab : profile.getSupportFragmentManager().getFragments()) {
            if (tab instanceof io.selnezo.ui.fragment.PostsGridFragment && tab.getView() != null) {
                RecyclerView grid = tab.getView().findViewById(R.id.rv);
                return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
            }
        }
        return 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The address that the website line links to. */
    private static String link(Activity profile) {
        // The website text must be a Spanned with at least one URLSpan; the first span's address
        // is returned, and anything else throws.
        Spanned shown = (Spanned) ((TextView) profile.findViewById(R.id.website)).getText();
        return shown.getSpans(0, shown.length(), URLSpan.class)[0].getURL();
    }

    private static String notificationsTitle(Activity profile) {
        androidx.appcompat.widget.Toolbar toolbar = profile.findViewById(R.id.toolbar);
        // The title is read from the toolbar's menu, so it reflects the item's current text.
        return toolbar.getMenu().findItem(R.id.menu_allow_notification).getTitle().toString();
    }

    private static JSONObject serverProfile(String username, JSONObject viewer) throws Exception {
        // The user object as seen by the given viewer, holding fields such as is_following and
        // notification_allowed.
        return get("/api/v1/users/" + username, viewer).getJSONObject("user");
    }

    private static JSONObject serverAccount(JSONObject user) {
        // The signed-in user's own account from this address, read for bio, website, is_anonymous,
        // photo and username; a missing "user" key gives null.
        return get("/api/v1/user/push_notification_details", user).optJSONObject("user");
    }
}
