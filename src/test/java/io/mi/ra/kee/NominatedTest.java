/*
 * Exercises the nominated-posts screen and the ActivityGame banner screen, both built from
 * explicit intents with no extras. nominated publishes a post and then boosts it through the API
 * so that it belongs in the nominated list. openNominated builds the screen and waits for its
 * first load to end by watching the swipe-refresh spinner. Each test then acts through a row's
 * buttons or its post menu and checks the result on screen, in the next started intent, or by
 * reading the post back from the server with get.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.mi.ra.kee.ui.activity.NominatedPostActivity;
import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.game.ActivityGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs G9 and G10, two screens the app itself never starts: the nominated-posts feed with its
 * post actions, and the banner screen.
 */
public class NominatedTest extends AppHarness {

    @Test
    public void nominatedPostsShowAndCanBeLikedAndUnliked() throws Exception {
        JSONObject author = register("nom_author");
        String id = nominated(author, "Worth a look", "a line for the veterans");
        // An ordinary post that is never boosted; it must stay out of the list.
        publish(author, "Not nominated", "stays out", "none");
        signIn(register("nom_reader"));
        NominatedPostActivity screen = openNominated();
        assertTrue(shows(screen, "a line for the veterans"));
        assertTrue(!shows(screen, "Not nominated"));

        row(screen, "Worth a look").findViewById(R.id.btnLike).performClick();
        // The icon tag switches to the red heart at once, before the server's count is polled.
        assertEquals(R.mipmap.ic_heart_red, ((ImageButton) row(screen, "Worth a look").findViewById(R.id.btnLike)).getTag());
        // The count is read back as the author sees it, and must go from none to "1".
        waitFor("the like on the server", () -> likes(id, author).equals("1"));
        // A second tap undoes the like, and the count returns to "0".
        row(screen, "Worth a look").findViewById(R.id.btnLike).performClick();
        waitFor("the unlike on the server", () -> likes(id, author).equals("0"));
    }

    @Test
    public void menuRepostsSomeoneElsesPost() throws Exception {
        JSONObject author = register("nom_reposted");
        String id = nominated(author, "Repost me", "please");
        signIn(register("nom_reposter"));
        NominatedPostActivity screen = openNominated();
        // On someone else's post the menu offers repost, which needs a confirmation before it is
        // sent.
        confirmMenuItem(postMenu(screen, "Repost me"), R.id.btnRepost);
        waitFor("the confirmation", () -> shows(screen, "Post successfully reposted!"));
        // The author's copy of the post counts one repost.
        assertEquals("1", get("/api/v1/posts/" + id, author).getJSONObject("posts").getString("reposts_count"));
    }

    @Test
    public void menuReportsSomeoneElsesPost() throws Exception {
        String id = nominated(register("nom_reported"), "Report me", "copied");
        signIn(register("nom_reporter"));
        NominatedPostActivity screen = openNominated();
        postMenu(screen, "Report me").findViewById(R.id.btnReport).performClick();
        // Reporting does not call the server; it opens ReportActivity with the post's id in
        // "post_id".
        Intent report = next(screen, ReportActivity.class);
        assertEquals(id, report.getStringExtra("post_id"));
    }

    @Test
    public void menuNominatesOwnPostAgain() throws Exception {
        JSONObject me = register("nom_self");
        // The post is already boosted once; the menu's boost asks again through a dialog before it
        // is sent.
        nominated(me, "Boost me", "once more");
        signIn(me);
        NominatedPostActivity screen = openNominated();
        postMenu(screen, "Boost me").findViewById(R.id.btnBoost).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The dialog's message sits in the view with id btnGallery.
        assertTrue(((TextView) confirm.findViewById(R.id.btnGallery)).getText().toString().startsWith("You can nominate your post"));
        confirm.findViewById(R.id.btnAccept).performClick();
        waitFor("the confirmation", () -> shows(screen, "Post successfully nominated!"));
    }

    @Test
    public void menuEditOpensTheEditorWithOwnPost() throws Exception {
        JSONObject me = register("nom_editor");
        String id = nominated(me, "Edit me", "a better line");
        signIn(me);
        NominatedPostActivity screen = openNominated();
        postMenu(screen, "Edit me").findViewById(R.id.btnEdit).performClick();
        // openedEditor supplies the editor started for this post's id, which must be filled with
        // the existing title and body.
        Activity editor = openedEditor(screen, id);
        assertTrue(shows(editor, "Edit me"));
        assertTrue(shows(editor, "a better line"));
    }

    @Test
    public void menuDeletesOwnPost() throws Exception {
        JSONObject me = register("nom_deleter");
        String id = nominated(me, "Delete me", "gone soon");
        signIn(me);
        NominatedPostActivity screen = openNominated();
        // On the owner's own post, the menu entry in the btnReport slot deletes the post.
        confirmMenuItem(postMenu(screen, "Delete me"), R.id.btnReport);
        // Once the post is deleted, looking it up returns an error flag, which optBoolean reads as
        // true.
        waitFor("the deletion on the server", () -> get("/api/v1/posts/" + id, me).optBoolean("error"));
    }

    @Test
    public void shareHandsThePostImageToOtherApps() throws Exception {
        // The fourth argument becomes the post's caption, which the share copies to the clipboard.
        nominated(register("nom_shared"), "Share me", "far and wide", "my caption");
        signIn(register("nom_sharer"));
        // Both storage permissions are granted before the screen opens, so the share can go ahead
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NominatedPostActivity screen = openNominated();
        row(screen, "Share me").findViewById(R.id.btnShare).performClick();
        // The "others" entry of the share dialog hands the post to a system chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_others).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT; it carries the image as a
        // stream and a "Posted by @author" text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Posted by @nom_shared"));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The caption is copied to the clipboard followed by a newline.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("my caption\n"));
    }

    @Test
    public void bannerScreenOpensWithItsBanner() throws Exception {
        signIn(register("banner_viewer"));
        Activity screen = Robolectric.buildActivity(ActivityGame.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityGame.class)).setup().get();
        // The banner view has to exist and be visible even for a user who has not bought no-ads.
        assertNotNull(screen.findViewById(R.id.adview));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adview).getVisibility());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A post its author has nominated for reposting: its id. */
    private static String nominated(JSONObject author, String title, String body, String... caption) throws Exception {
        // Only the first extra argument is used; with none, the caption is "none", as in the other
        // publish calls.
        String id = publish(author, title, body, caption.length > 0 ? caption[0] : "none").getString("post_id");
        // Boosting through the API is what puts the post in the nominated list.
        api("POST", "/api/v1/posts/" + id + "/boost", author.getString("auth_token"), null);
        return id;
    }

    /** The screen as its host would start it (an explicit intent, no extras), with its first page. */
    private static NominatedPostActivity openNominated() {
        NominatedPostActivity screen = Robolectric.buildActivity(NominatedPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NominatedPostActivity.class)).setup().get();
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipe_refresh_layout);
        // Returns right away if no load is running; otherwise it waits until the spinner stops, so
        // rows exist before a test reads them.
        waitFor("the first page", () -> !refresh.isRefreshing());
        return screen;
    }

    private static String likes(String id, JSONObject viewer) {
        // likes_count is read as a string, so the tests compare it with "0" and "1".
        return get("/api/v1/posts/" + id, viewer).optJSONObject("posts").optString("likes_count");
    }
}
