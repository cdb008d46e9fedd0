/*
 * Exercises three areas, each opened straight from an intent: UserPost for one post,
 * CommentsActivity for a post's comments, and the #tag and @user links in captions and comments.
 * Each test seeds users, posts and comments over the API, then signs in and builds the activity
 * with Robolectric. openPost or openComments wait for the first load. The test then acts on views
 * and checks three things: the screen's text, the intents it starts and the server's state. On the
 * single post screen, the post is reached through card(screen), which is looked up again each time
 * it is needed. The comment tests also read the screen's commentList directly, in order.
 */
package io.mi.ra.kee;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.mi.ra.kee.ui.activity.CommentsActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.callouts.RichEditorView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs F1 (the single post screen), F2 (comments) and F6 (the caption's #tag and @user links).
 */
public class PostScreensTest extends AppHarness {

    // ---- F1 single post ---------------------------------------------------------------------

    @Test
    public void singlePostShowsThePostAndLikesAndUnlikesIt() throws Exception {
        JSONObject me = register("single_liker");
        String id = publish(register("single_author"), "One post", "on its own", "a caption").getString("post_id");
        signIn(me);
        // openPost returns only once the card is bound, so the text checks below can run at once.
        UserPost screen = openPost(id);
        assertTrue(shows(screen, "One post"));
        assertTrue(shows(screen, "on its own"));
        assertTrue(shows(screen, "a caption"));
        // The author's username appears on the card along with the title, the body and the
        // caption.
        assertTrue(shows(screen, "single_author"));

        card(screen).findViewById(R.id.btnLike).performClick();
        // The server is waited on first. Once it shows the like as 1/1, the card's count and heart
        // tag are expected to match it already.
        waitFor("the like on the server", () -> serverLikes(id, me).equals("1/1"));
        assertEquals("1", text(card(screen), R.id.txtLike));
        assertEquals(R.mipmap.ic_heart_red, ((ImageButton) card(screen).findViewById(R.id.btnLike)).getTag());

        // A second tap undoes the like. The count is back at 0 once the server's figures read 0/0.
        card(screen).findViewById(R.id.btnLike).performClick();
        waitFor("the unlike on the server", () -> serverLikes(id, me).equals("0/0"));
        assertEquals("0", text(card(screen), R.id.txtLike));
    }

    @Test
    public void aPostThatIsGoneShowsTheServersMessage() throws Exception {
        signIn(register("single_seeker"));
        // The screen is built directly rather than through openPost. openPost waits for one card,
        // and that wait would never end for a post the server does not return.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserPost.class).putExtra("post_id", "987654");
        UserPost screen = Robolectric.buildActivity(UserPost.class, open).setup().get();
        waitFor("the message", () -> shows(screen, "Post not found"));
        // The server's message is shown and the list stays empty, with 0 items.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rvFeed)).getAdapter().getItemCount());
    }

    @Test
    public void aCommentPostedElsewhereUpdatesTheCount() throws Exception {
        JSONObject me = register("single_watcher");
        String id = publish(me, "Watched", "for comments", "none").getString("post_id");
        signIn(me);
        UserPost screen = openPost(id);
        // The comment is sent through the API, outside this screen, so the open screen still shows
        // the old count.
        comment(register("single_chatter"), id, "hello");

        // The app's refresh signal is a local broadcast: action LocalBroadcast, message
        // postComment and the post id. It makes the open screen reload that post's comment count,
        // from 0 to 1.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("LocalBroadcast").putExtra("message", "postComment").putExtra("post_id", id));
        // The null check covers the time when the card may be missing while the screen refreshes.
        waitFor("the new count", () -> card(screen) != null && "1".equals(text(card(screen), R.id.txtComments)));
    }

    @Test
    public void commentsButtonOpensTheCommentsOfThePost() throws Exception {
        JSONObject me = register("single_reader");
        String id = publish(register("single_poet"), "Read me", "and say", "none").getString("post_id");
        signIn(me);
        UserPost screen = openPost(id);

        card(screen).findViewById(R.id.btnComments).performClick();
        // The intent for CommentsActivity carries the post id and user_post no, because
        // single_reader did not write the post.
        Intent comments = next(screen, CommentsActivity.class);
        assertEquals(id, comments.getStringExtra("post_id"));
        assertEquals("no", comments.getStringExtra("user_post"));
    }

    @Test
    public void likesCountOpensTheLikersAndRepostsCountTheReposters() throws Exception {
        JSONObject me = register("single_counter");
        String id = publish(me, "Counted", "by two", "none").getString("post_id");
        like(register("single_fan"), id);
        repost(register("single_echo"), id);
        signIn(me);
        UserPost screen = openPost(id);

        // Both counts are 1, since single_fan liked the post and single_echo reposted it.
        card(screen).findViewById(R.id.txtLike).performClick();
        openedUsersList(screen, "/api/v1/posts/" + id + "/likes", "single_fan");

        card(screen).findViewById(R.id.txtRepost).performClick();
        // Only the url extra is checked for the reposters list. It must end with the post's
        // reposts path.
        Intent reposters = shadowOf(screen).getNextStartedActivity();
        assertTrue(reposters.getStringExtra("url").endsWith("/api/v1/posts/" + id + "/reposts"));
    }

    @Test
    public void menuDeletesOwnPost() throws Exception {
        JSONObject me = register("single_deleter");
        String id = publish(me, "Gone soon", "delete me", "none").getString("post_id");
        signIn(me);
        UserPost screen = openPost(id);

        Dialog menu = postMenu(card(screen));
        // The text helper takes a View, so the dialog's content view is passed as the parent. On
        // the user's own post, the btnReport view reads Delete.
        assertEquals("Delete", text(menu.findViewById(android.R.id.content), R.id.btnReport));
        confirmMenuItem(menu, R.id.btnReport);
        // Unlike the home feed, where the row disappears, this screen stays open and shows POST
        // DELETED.
        waitFor("the deleted state", () -> shows(screen, "POST DELETED"));
        assertTrue(get("/api/v1/posts/" + id, me).getBoolean("error"));
    }

    @Test
    public void menuRepostsSomeoneElsesPost() throws Exception {
        JSONObject me = register("single_reposter");
        String id = publish(register("single_source"), "Worth it", "repost me", "none").getString("post_id");
        signIn(me);
        UserPost screen = openPost(id);

        confirmMenuItem(postMenu(card(screen)), R.id.btnRepost);
        waitFor("the confirmation", () -> shows(screen, "Post successfully reposted!"));
        // After one repost from this screen, the server's reposts_count reads 1.
        assertEquals("1", get("/api/v1/posts/" + id, me).getJSONObject("posts").getString("reposts_count"));
    }

    @Test
    public void menuBoostsOwnPost() throws Exception {
        JSONObject me = register("single_booster");
        String id = publish(me, "Boost it", "please", "none").getString("post_id");
        signIn(me);
        UserPost screen = openPost(id);

        confirmMenuItem(postMenu(card(screen)), R.id.btnBoost);
        waitFor("the confirmation", () -> shows(screen, "Post successfully nominated!"));
        assertEquals("1", get("/api/v1/posts/" + id, me).getJSONObject("posts").getString("is_boosted"));
    }

    @Test
    public void menuEditOpensTheEditorWithThePost() throws Exception {
        JSONObject me = register("single_editor");
        String id = publish(me, "Edit it", "a line", "its caption").getString("post_id");
        signIn(me);
        UserPost screen = openPost(id);

        postMenu(card(screen)).findViewById(R.id.btnEdit).performClick();
        // The editor must be filled from this post's body line and caption.
        Activity editor = openedEditor(screen, id);
        assertTrue(shows(editor, "a line"));
        assertTrue(shows(editor, "its caption"));
    }

    @Test
    public void menuReportsSomeoneElsesPost() throws Exception {
        JSONObject me = register("single_reporter");
        String id = publish(register("single_copier"), "Copied", "words", "none").getString("post_id");
        signIn(me);
        UserPost screen = openPost(id);

        postMenu(card(screen)).findViewById(R.id.btnReport).performClick();
        // The report intent names this post by its id.
        Intent report = next(screen, ReportActivity.class);
        assertEquals(id, report.getStringExtra("post_id"));
    }

    @Test
    public void shareSendsThePostAsAnImage() throws Exception {
        JSONObject me = register("single_sharer");
        String id = publish(register("single_maker"), "Share it", "far", "shared #words").getString("post_id");
        signIn(me);
        UserPost screen = openPost(id);
        // Storage permissions are granted before the tap, so the share path can proceed without
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        card(screen).findViewById(R.id.btnShare).performClick();
        // layout_others in the share dialog is the option that hands the post to the system
        // chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_others).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text begins with the author's username, here single_maker, and not the
        // sharer's.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Posted by @single_maker on Quillnest app."));
    }

    @Test
    public void backFromAPushOpensTheHomeFeed() throws Exception {
        JSONObject me = register("single_pushed");
        String id = publish(me, "Pushed", "open me", "none").getString("post_id");
        signIn(me);
        // is_back true marks the screen as opened from a push. Back then starts MainFeed and
        // finishes this screen.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserPost.class)
                .putExtra("post_id", id).putExtra("is_back", "true");
        UserPost screen = Robolectric.buildActivity(UserPost.class, open).setup().get();
        screen.onBackPressed();
        next(screen, MainFeed.class);
        assertTrue(screen.isFinishing());
    }

    // ---- F2 comments ------------------------------------------------------------------------

    @Test
    public void commentsShowTheNewestPagePageBackAndPostANewComment() throws Exception {
        JSONObject me = register("talk_writer");
        String id = publish(register("talk_author"), "Talked about", "a lot", "none").getString("post_id");
        JSONObject other = register("talk_other");
        // Another user adds twelve comments, remark 1 to remark 12, which is more than the first
        // page holds.
        for (int i = 1; i <= 12; i++) {
            comment(other, id, "remark " + i);
        }
        signIn(me);
        CommentsActivity screen = openComments(id, "no");
        // The first page holds the newest 10, oldest first: remark 3 at index 0 through remark 12
        // at index 9.
        assertEquals(10, screen.commentList.size());
        assertEquals("remark 3", screen.commentList.get(0).getBody());
        assertEquals("remark 12", screen.commentList.get(9).getBody());

        // Load more puts the remaining two at the top, so remark 1 and remark 2 come before remark
        // 3 and the list reaches 12.
        tapLoadMore(screen);
        waitFor("the older comments", () -> screen.commentList.size() == 12);
        assertEquals("remark 1", screen.commentList.get(0).getBody());
        assertEquals("remark 2", screen.commentList.get(1).getBody());
        // A further page has nothing left, and the screen says No more comments.
        tapLoadMore(screen);
        waitFor("the end", () -> shows(screen, "No more comments"));

        RichEditorView editor = screen.findViewById(R.id.etComment);
        // The angle brackets must appear in the row exactly as typed.
        editor.setText("my <own> words");
        screen.findViewById(R.id.btnSendComment).performClick();
        waitFor("the new comment", () -> screen.commentList.size() == 13);
        ((RecyclerView) screen.findViewById(R.id.rvComments)).scrollToPosition(13);
        // A comment row reads as the username, a space, then the body.
        waitFor("the comment at the bottom", () -> shows(screen, "talk_writer my <own> words"));
        // The editor is cleared after a successful send.
        assertEquals("", editor.getText().toString());
        // Page 0 of the server's list ends with the newest comment, which must be this user's.
        JSONArray onServer = get("/api/v1/posts/" + id + "/comments?page=0", me).getJSONArray("comments");
        assertEquals("talk_writer", onServer.getJSONObject(onServer.length() - 1).getString("username"));
        // The 12 earlier comments plus this one give 13.
        assertEquals("13", get("/api/v1/posts/" + id, me).getJSONObject("posts").getString("comments_count"));
    }

    @Test
    public void aCommentOnAPostGoneMeanwhileShowsTheServersMessage() throws Exception {
        JSONObject me = register("talk_late");
        JSONObject author = register("talk_leaver");
        String id = publish(author, "Leaving", "soon", "none").getString("post_id");
        signIn(me);
        CommentsActivity screen = openComments(id, "no");
        // The author deletes the post after the comments screen has loaded, so the send below is
        // for a post that no longer exists.
        api("DELETE", "/api/v1/posts/" + id, author.getString("auth_token"), null);

        ((RichEditorView) screen.findViewById(R.id.etComment)).setText("too late");
        screen.findViewById(R.id.btnSendComment).performClick();
        waitFor("the message", () -> "Post not found".equals(ShadowToast.getTextOfLatestToast()));
        // The failed send adds nothing to the list, which started empty. The send button stays
        // enabled for another try.
        assertEquals(0, screen.commentList.size());
        assertTrue(screen.findViewById(R.id.btnSendComment).isEnabled());
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        JSONObject me = register("talk_silent");
        String id = publish(me, "Quiet", "here", "none").getString("post_id");
        signIn(me);
        // user_post is yes here because the viewer wrote this post.
        CommentsActivity screen = openComments(id, "yes");

        // The editor is still empty when send is tapped.
        screen.findViewById(R.id.btnSendComment).performClick();
        // This condition is true at once; it is used as a short pause before the server's count is
        // read, and a count of 0 shows nothing was sent.
        waitFor("a moment", () -> true);
        assertEquals("0", get("/api/v1/posts/" + id, me).getJSONObject("posts").getString("comments_count"));
    }

    @Test
    public void moreThanTenMentionsAreRefused() throws Exception {
        JSONObject me = register("talk_tagger");
        String id = publish(me, "Tagged", "many", "none").getString("post_id");
        signIn(me);
        CommentsActivity screen = openComments(id, "yes");

        StringBuilder many = new StringBuilder();
        // Eleven mentions, @u0 to @u10, are one over the limit of 10.
        for (int i = 0; i < 11; i++) {
            many.append("@u").append(i).append(' ');
        }
        ((RichEditorView) screen.findViewById(R.id.etComment)).setText(many.toString());
        screen.findViewById(R.id.btnSendComment).performClick();
        // The toast is checked without waiting because the refusal comes on the tap itself. The
        // server's count of 0 confirms no comment was sent.
        assertEquals("You can only tag 10 users", ShadowToast.getTextOfLatestToast());
        assertEquals("0", get("/api/v1/posts/" + id, me).getJSONObject("posts").getString("comments_count"));
    }

    @Test
    public void longPressOnOwnCommentDeletesIt() throws Exception {
        JSONObject me = register("talk_regret");
        String id = publish(register("talk_host"), "Hosted", "talk", "none").getString("post_id");
        comment(me, id, "oops");
        comment(register("talk_guest"), id, "fine words");
        signIn(me);
        CommentsActivity screen = openComments(id, "no");

        // The row is named by its shown text: the username, then the body.
        longPress(screen, "talk_regret oops");
        // On the viewer's own comment, under someone else's post, the action bar offers Delete but
        // not Reply.
        assertFalse(menuShows(screen, "Reply"));
        tapMenu(screen, "Delete");
        waitFor("the row to go", () -> !shows(screen, "oops"));
        // The other comment remains, both in the list and on the server.
        assertEquals(1, screen.commentList.size());
        JSONArray left = get("/api/v1/posts/" + id + "/comments", me).getJSONArray("comments");
        assertEquals(1, left.length());
        assertEquals("fine words", left.getJSONObject(0).getString("body"));
    }

    @Test
    public void longPressOnSomeoneElsesCommentRepliesToThem() throws Exception {
        JSONObject me = register("talk_replier");
        String id = publish(register("talk_owner"), "Replied", "talk", "none").getString("post_id");
        comment(register("talk_asker"), id, "anyone there");
        signIn(me);
        CommentsActivity screen = openComments(id, "no");

        longPress(screen, "talk_asker anyone there");
        // On someone else's comment the viewer may reply but not delete.
        assertFalse(menuShows(screen, "Delete"));
        tapMenu(screen, "Reply");
        // Reply fills the editor with the commenter's handle, with a space on each side.
        assertEquals(" @talk_asker ", ((RichEditorView) screen.findViewById(R.id.etComment)).getText().toString());
    }

    @Test
    public void thePostsOwnerMayDeleteAnyComment() throws Exception {
        JSONObject me = register("talk_moderator");
        String id = publish(me, "Mine", "my rules", "none").getString("post_id");
        comment(register("talk_troll"), id, "rude words");
        signIn(me);
        CommentsActivity screen = openComments(id, "yes");

        longPress(screen, "talk_troll rude words");
        // The post's owner gets both actions, Reply and Delete, on another user's comment.
        assertTrue(menuShows(screen, "Reply"));
        tapMenu(screen, "Delete");
        waitFor("the row to go", () -> !shows(screen, "rude words"));
        // optJSONArray reads the comments array, which must now have length 0.
        assertEquals(0, get("/api/v1/posts/" + id + "/comments", me).optJSONArray("comments").length());
    }

    @Test
    public void typingAMentionSuggestsPeopleAndInsertsTheChoice() throws Exception {
        JSONObject me = register("talk_mentioner");
        register("mentionable_ann");
        String id = publish(me, "Mention", "someone", "none").getString("post_id");
        signIn(me);
        CommentsActivity screen = openComments(id, "yes");
        RichEditorView editor = screen.findViewById(R.id.etComment);

        // Characters go in one at a time at the cursor, as typing would, so the editor sees each
        // change rather than one whole setText.
        for (char c : "hi @mentionab".toCharArray()) {
            editor.getText().insert(editor.getSelectionStart(), String.valueOf(c));
        }
        waitFor("the suggestions", () -> popup() != null && popup().isShowing());
        // The partial handle @mentionab matches the registered mentionable_ann, which is offered
        // with its @ as the first item.
        assertEquals("@mentionable_ann", popup().getListView().getAdapter().getItem(0));
        popup().performItemClick(0);
        // The choice replaces the partial handle and adds a trailing space.
        assertEquals("hi @mentionable_ann ", editor.getText().toString());
    }

    // ---- F6 caption links -------------------------------------------------------------------

    @Test
    public void captionLinksOnTheSinglePostOpenTheTagAndTheProfile() throws Exception {
        JSONObject me = register("link_clicker");
        String id = publish(register("link_author"), "Linked", "post", "about #sunsets with @link_friend").getString("post_id");
        signIn(me);
        UserPost screen = openPost(id);
        TextView caption = card(screen).findViewById(R.id.caption);

        tapLink(caption, "#sunsets");
        Intent tag = next(screen, HashTagActivity.class);
        // The hashtag extra holds the tag without its #.
        assertEquals("sunsets", tag.getStringExtra("hashtag"));

        tapLink(caption, "@link_friend");
        Intent profile = next(screen, OtherUserProfile.class);
        // The username extra holds the name without its @.
        assertEquals("link_friend", profile.getStringExtra("username"));
    }

    @Test
    public void captionLinksOnTheHomeFeedOpenTheTagAndTheProfile() throws Exception {
        JSONObject me = register("link_reader");
        publish(me, "Home linked", "post", "#rain and @link_pal");
        signIn(me);
        MainFeed feed = openFeed();
        TextView caption = row(feed, "Home linked").findViewById(R.id.caption);

        tapLink(caption, "#rain");
        // On the home feed only the extras of the next started intents are checked, in the order
        // of the taps.
        assertEquals("rain", shadowOf(feed).getNextStartedActivity().getStringExtra("hashtag"));
        tapLink(caption, "@link_pal");
        assertEquals("link_pal", shadowOf(feed).getNextStartedActivity().getStringExtra("username"));
    }

    @Test
    public void linksInACommentOpenTheTagAndTheProfile() throws Exception {
        JSONObject me = register("link_talker");
        String id = publish(me, "Comment links", "post", "none").getString("post_id");
        comment(me, id, "see #moon by @link_moon");
        signIn(me);
        CommentsActivity screen = openComments(id, "yes");
        // The links sit in the comment row's tvComment text view.
        TextView text = commentRow(screen, "#moon").findViewById(R.id.tvComment);

        tapLink(text, "#moon");
        assertEquals("moon", shadowOf(screen).getNextStartedActivity().getStringExtra("hashtag"));
        tapLink(text, "@link_moon");
        assertEquals("link_moon", shadowOf(screen).getNextStartedActivity().getStringExtra("username"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Opens the single post as the grids do: post_id and tag extras. */
    private static UserPost openPost(String id) {
        // The tag extra test is passed the way the grids do it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserPost.class)
                .putExtra("post_id", id).putExtra("tag", "test");
        // setup() takes the activity through to resumed and visible before the wait below.
        UserPost screen = Robolectric.buildActivity(UserPost.class, open).setup().get();
        // Exactly one child in rvFeed means the post's card is bound and ready to use.
        waitFor("the post", () -> ((RecyclerView) screen.findViewById(R.id.rvFeed)).getChildCount() == 1);
        return screen;
    }

    /** Opens the comments as the post screens do, and waits for the first page. */
    private static CommentsActivity openComments(String id, String ownPost) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("post_id", id).putExtra("user_post", ownPost).putExtra("arg_drawing_start_location", 100);
        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, open).setup().get();
        // The first page counts as loaded once the list has an adapter and the progress bar is
        // GONE.
        waitFor("the comments", () -> ((RecyclerView) screen.findViewById(R.id.rvComments)).getAdapter() != null
                && screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return screen;
    }

    private static void comment(JSONObject user, String id, String body) throws Exception {
        // The request body is {"comment": {"body": body}}, sent as the given user with their
        // auth_token.
        api("POST", "/api/v1/posts/" + id + "/comments", user.getString("auth_token"),
                new JSONObject().put("comment", new JSONObject().put("body", body)).toString());
    }

    private static void tapLoadMore(CommentsActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rvComments);
        // The header is at position 0. Scrolling there first matters because a view holder is
        // found only for a row that is laid out, so after scrolling down it would be null.
        list.scrollToPosition(0);
        waitFor("the header", () -> list.findViewHolderForAdapterPosition(0) != null);
        // The load-more view is part of the header row at position 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.loadMore).performClick();
    }

    /** Long-presses a comment row and waits for the contextual action bar. */
    private static void longPress(CommentsActivity screen, String start) {
        commentRow(screen, start).performLongClick();
        // Either item shows the bar is up; which one appears depends on who wrote the comment and
        // who wrote the post.
        waitFor("the action bar", () -> menuShows(screen, "Reply") || menuShows(screen, "Delete"));
    }

    /** Whether the contextual action bar shows an item with this title. */
    private static boolean menuShows(Activity screen, String title) {
        // The search covers the window's whole decor view, so it also reaches items of the
        // contextual action bar.
        return find(screen.getWindow().getDecorView(), title) != null;
    }

    private static void tapMenu(Activity screen, String title) {
        View item = find(screen.getWindow().getDecorView(), title);
        // Fails with the title that was not found, instead of a NullPointerException on the click.
        if (item == null) {
            throw new AssertionError("no menu item " + title);
        }
        item.performClick();
    }

    /** The shown text view at or below this view whose text is exactly this, or null. */
    private static View find(View view, String text) {
        // The whole text must match exactly, so Delete does not match a longer label that contains
        // it.
        return findView(view, true, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    private static ListPopupWindow popup() {
        // The mention suggestions are the latest ListPopupWindow the application shadow recorded.
        // The mention test checks for null until one appears.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
    }

    private static String text(View parent, int id) {
        // Text of the TextView with this id under the parent; the cast fails if that id belongs to
        // another kind of view.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
