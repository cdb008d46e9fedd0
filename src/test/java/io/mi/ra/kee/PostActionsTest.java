/*
 * Drives the home feed through Robolectric while checking the server as well. Each test first
 * registers users and posts through the API, then signs in and opens MainFeed. It then acts on one
 * post's row or on that row's menu, and checks both the row's views and what the server reports.
 * Rows are found by post title, so each test publishes a post with a title of its own. Screens
 * that an action would open are mostly checked as the next started intent rather than run; the
 * report screen is the one that is also built, to see its reasons load.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.ReportActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs H2 to H4 on the home feed's rows: like and unlike, the post menu (repost, boost, delete,
 * edit, report, web search) and the likers and reposters lists.
 */
public class PostActionsTest extends AppHarness {

    @Test
    public void likeAndUnlikeChangeTheCountTheHeartAndTheServer() throws Exception {
        JSONObject me = register("heart_giver");
        String id = publish(me, "Heart me", "twice", "none").getString("post_id");
        signIn(me);
        MainFeed feed = openFeed();

        // The heart is checked through the button's tag (see heart()). The server's like figures,
        // as serverLikes reports them, must read 1/1 as well.
        row(feed, "Heart me").findViewById(R.id.btnLike).performClick();
        waitFor("the red heart", () -> likes(feed, "Heart me").equals("1") && heart(feed, "Heart me") == R.mipmap.ic_heart_red);
        waitFor("the like on the server", () -> serverLikes(id, me).equals("1/1"));

        // A second tap on the same button undoes the like: the count, the icon and the server's
        // figures all return to zero.
        row(feed, "Heart me").findViewById(R.id.btnLike).performClick();
        waitFor("the empty heart", () -> likes(feed, "Heart me").equals("0")
                && heart(feed, "Heart me") == R.mipmap.ic_action_heart_outline);
        waitFor("the unlike on the server", () -> serverLikes(id, me).equals("0/0"));
    }

    @Test
    public void tappingThePostImageLikesIt() throws Exception {
        JSONObject me = register("image_tapper");
        String id = publish(me, "Tap me", "on the image", "none").getString("post_id");
        signIn(me);
        MainFeed feed = openFeed();

        // The image area vImageRoot is itself a like target; one tap there gives the same result
        // as the heart button.
        row(feed, "Tap me").findViewById(R.id.vImageRoot).performClick();
        waitFor("the red heart", () -> likes(feed, "Tap me").equals("1") && heart(feed, "Tap me") == R.mipmap.ic_heart_red);
        waitFor("the like on the server", () -> serverLikes(id, me).equals("1/1"));
    }

    @Test
    public void menuRepostsSomeoneElsesPost() throws Exception {
        JSONObject me = register("menu_reposter");
        // The author is followed first so that their post reaches this user's feed.
        String id = publish(followed(me, "menu_author1"), "Their words", "worth a repost", "none").getString("post_id");
        signIn(me);
        MainFeed feed = openFeed();

        postMenu(feed, "Their words").findViewById(R.id.btnRepost).performClick();
        // Repost asks for confirmation in a dialog. Its prompt sits in the view with id
        // btnGallery, and btnAccept confirms it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.btnGallery)).getText().toString().startsWith("Recommend this post"));
        confirm.findViewById(R.id.btnAccept).performClick();
        waitFor("the confirmation", () -> shows(feed, "Post successfully reposted!"));
        // After one repost, the server's reposts_count reads 1; the value is compared as a string.
        assertEquals("1", get("/api/v1/posts/" + id, me).getJSONObject("posts").getString("reposts_count"));
    }

    @Test
    public void menuBoostsOwnPost() throws Exception {
        JSONObject me = register("menu_booster");
        String id = publish(me, "Boost me", "to the veterans", "none").getString("post_id");
        signIn(me);
        MainFeed feed = openFeed();

        // confirmMenuItem gets both the menu and the item to confirm. Afterwards the server
        // reports is_boosted as 1.
        confirmMenuItem(postMenu(feed, "Boost me"), R.id.btnBoost);
        waitFor("the confirmation", () -> shows(feed, "Post successfully nominated!"));
        assertEquals("1", get("/api/v1/posts/" + id, me).getJSONObject("posts").getString("is_boosted"));
    }

    @Test
    public void menuDeletesOwnPost() throws Exception {
        JSONObject me = register("menu_deleter");
        String id = publish(me, "Delete me", "gone soon", "none").getString("post_id");
        signIn(me);
        MainFeed feed = openFeed();

        Dialog menu = postMenu(feed, "Delete me");
        // On the user's own post the btnReport view is labelled Delete. The same view deletes here
        // and opens the report screen on someone else's post.
        assertEquals("Delete", ((TextView) menu.findViewById(R.id.btnReport)).getText().toString());
        confirmMenuItem(menu, R.id.btnReport);
        // Success shows as a toast and the row leaves the feed. After that, fetching the post from
        // the server answers with error true.
        waitFor("the row to go", () -> "Post deleted".equals(ShadowToast.getTextOfLatestToast()) && !shows(feed, "Delete me"));
        assertTrue(get("/api/v1/posts/" + id, me).getBoolean("error"));
    }

    @Test
    public void menuEditOpensTheEditorWithThePost() throws Exception {
        JSONObject me = register("menu_editor");
        String id = publish(me, "Edit me", "a better line", "my caption").getString("post_id");
        signIn(me);
        MainFeed feed = openFeed();

        postMenu(feed, "Edit me").findViewById(R.id.btnEdit).performClick();
        // The editor must be filled from the post: the title, the body and the caption each
        // appear.
        Activity editor = openedEditor(feed, id);
        assertTrue(shows(editor, "Edit me"));
        assertTrue(shows(editor, "a better line"));
        assertTrue(shows(editor, "my caption"));
    }

    @Test
    public void menuReportOpensTheReportScreenForSomeoneElsesPost() throws Exception {
        JSONObject me = register("menu_reporter");
        String id = publish(followed(me, "menu_author2"), "Report me", "copied words", "none").getString("post_id");
        signIn(me);
        MainFeed feed = openFeed();

        postMenu(feed, "Report me").findViewById(R.id.btnReport).performClick();
        // The report intent carries the post id. The screen is then built from that same intent,
        // to see its reasons, such as Plagiarism, load.
        Intent report = next(feed, ReportActivity.class);
        assertEquals(id, report.getStringExtra("post_id"));
        Activity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        waitFor("the reasons", () -> shows(screen, "Plagiarism"));
    }

    @Test
    public void menuSearchesTheWebForThePostsText() throws Exception {
        JSONObject me = register("menu_searcher");
        publish(me, "Search me", "is this mine", "none");
        signIn(me);
        MainFeed feed = openFeed();

        postMenu(feed, "Search me").findViewById(R.id.btnPlagiarism).performClick();
        // Web search starts the system ACTION_WEB_SEARCH intent, not an app screen.
        Intent search = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The query joins title and body with one space: Search me and is this mine give Search me
        // is this mine. The caption none is left out.
        assertEquals("Search me is this mine", search.getStringExtra("query"));
    }

    @Test
    public void likesCountOpensTheLikersList() throws Exception {
        JSONObject me = register("liked_writer");
        String id = publish(me, "Liked post", "by a fan", "none").getString("post_id");
        // Another user likes the post, so the likers list has someone to show.
        like(register("a_fan"), id);
        signIn(me);
        MainFeed feed = openFeed();

        row(feed, "Liked post").findViewById(R.id.txtLike).performClick();
        // Tapping the count must open the users list for the post's likes endpoint, and a_fan must
        // be in it.
        openedUsersList(feed, "/api/v1/posts/" + id + "/likes", "a_fan");
    }

    @Test
    public void repostsCountOpensTheRepostersList() throws Exception {
        JSONObject me = register("reposted_writer");
        String id = publish(me, "Reposted post", "by a reader", "none").getString("post_id");
        repost(register("a_reader"), id);
        signIn(me);
        MainFeed feed = openFeed();

        TextView count = row(feed, "Reposted post").findViewById(R.id.txtRepost);
        // One repost by a_reader gives a count of 1 before the tap.
        assertEquals("1", count.getText().toString());
        count.performClick();
        openedUsersList(feed, "/api/v1/posts/" + id + "/reposts", "a_reader");
    }

    @Test
    public void aPostWithoutLikesSaysSoInsteadOfOpeningTheList() throws Exception {
        JSONObject me = register("unliked_writer");
        publish(me, "Quiet post", "no likes yet", "none");
        signIn(me);
        MainFeed feed = openFeed();

        // With a count of zero the tap shows No likes instead. The null next intent proves no list
        // was started.
        row(feed, "Quiet post").findViewById(R.id.txtLike).performClick();
        waitFor("the message", () -> shows(feed, "No likes"));
        assertNull(shadowOf(feed).getNextStartedActivity());
    }

    /** Registers someone whom the user follows, so that their posts come into the user's feed. */
    private static JSONObject followed(JSONObject me, String name) throws Exception {
        JSONObject author = register(name);
        follow(me, name);
        return author;
    }

    /**
     * The like count as the row shows it, such as 0 or 1.
     */
    private static String likes(MainFeed feed, String title) {
        return ((TextView) row(feed, title).findViewById(R.id.txtLike)).getText().toString();
    }

    /**
     * The mipmap id the row keeps in the like button's tag. The tests compare it with ic_heart_red
     * or ic_action_heart_outline to tell which heart is shown.
     */
    private static int heart(MainFeed feed, String title) {
        return (Integer) ((ImageButton) row(feed, title).findViewById(R.id.btnLike)).getTag();
    }
}
