/*
 * Robolectric tests that drive UserPostStory against the server: each test creates users and posts
 * through the harness, signs in the viewer, opens the screen through open() with a post_id extra,
 * and then taps views inside the post's card. open() sets up the activity and holds until the feed
 * RecyclerView has exactly one child, so every later card() lookup finds the post. Results are
 * checked in three places: the card's own views, the server's like counts from serverLikes, and a
 * local broadcast that the screen sends out after a like.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.mi.ra.kee.ui.activity.CommentsActivity;
import io.mi.ra.kee.ui.activity.UserPostStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job F8: the single post on the newer backend (UserPostStory, /prod/...), which nothing in the
 * app starts: it is opened as a host would open it, with the post_id extra.
 */
public class PostStoryTest extends AppHarness {

    @Test
    public void storyShowsThePostAndLikesAndUnlikesIt() throws Exception {
        // The viewer and the author are separate accounts; of the author only the id of the
        // published post is kept.
        JSONObject me = register("story_liker");
        String id = publish(register("story_author"), "Story post", "newer backend", "its caption").getString("post_id");
        signIn(me);
        UserPostStory screen = open(id);
        assertTrue(shows(screen, "Story post"));
        assertTrue(shows(screen, "newer backend"));
        assertTrue(shows(screen, "its caption"));
        assertTrue(shows(screen, "story_author"));
        // Filled by onReceive with "message post_id" strings, so the later check can look for the
        // exact entry "postLike <id>".
        List<String> liked = new ArrayList<>();
        // Registered on the screen's LocalBroadcastManager for the action "LocalBroadcast" after
        // the screen has loaded, so only broadcasts sent from here on are collected.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                liked.add(intent.getStringExtra("message") + " " + intent.getStringExtra("post_id"));
            }
        }, new IntentFilter("LocalBroadcast"));

        // The first tap likes the post: the count text must become "1" and the button's tag must
        // hold the red heart's resource id, so the heart state is checked by comparing ids rather
        // than images.
        card(screen).findViewById(R.id.btnLike).performClick();
        waitFor("the red heart", () -> text(screen, R.id.txtLike).equals("1"));
        assertEquals(R.mipmap.ic_heart_red, ((ImageButton) card(screen).findViewById(R.id.btnLike)).getTag());
        // serverLikes is compared as a whole string; after the unlike at the end of the test both
        // halves must read 0 again.
        waitFor("the like on the server", () -> serverLikes(id, me).equals("1/1"));
        waitFor("the news for other screens", () -> liked.contains("postLike " + id));

        // A second tap on the same button undoes the like, on screen and on the server.
        card(screen).findViewById(R.id.btnLike).performClick();
        waitFor("the empty heart", () -> text(screen, R.id.txtLike).equals("0"));
        waitFor("the unlike on the server", () -> serverLikes(id, me).equals("0/0"));
    }

    @Test
    public void aLikeOnAPostGoneMeanwhileShowsTheServersMessage() throws Exception {
        JSONObject me = register("story_late");
        JSONObject author = register("story_gone");
        String id = publish(author, "Story leaving", "now", "none").getString("post_id");
        signIn(me);
        UserPostStory screen = open(id);
        // The post is deleted on the server after the screen has loaded it, so the card is still
        // shown while the server no longer knows the post, and the like tap must bring back the
        // server's "Post not found" text.
        api("DELETE", "/api/v1/posts/" + id, author.getString("auth_token"), null);

        card(screen).findViewById(R.id.btnLike).performClick();
        waitFor("the message", () -> shows(screen, "Post not found"));
    }

    @Test
    public void tappingTheImageLikesButNeverUnlikes() throws Exception {
        JSONObject me = register("story_tapper");
        String id = publish(register("story_painter"), "Tap story", "on the picture", "none").getString("post_id");
        // The viewer likes the first post beforehand, so a tap on its picture must leave that like
        // in place, while the same tap on the second post must add one.
        like(me, id);
        String other = publish(register("story_painter2"), "Tap story 2", "on the picture", "none").getString("post_id");
        signIn(me);

        // Both screens stay alive side by side; each card() call reads from the activity it is
        // given.
        UserPostStory liked = open(id);
        card(liked).findViewById(R.id.vImageRoot).performClick();
        UserPostStory fresh = open(other);
        card(fresh).findViewById(R.id.vImageRoot).performClick();
        waitFor("the like on the server", () -> serverLikes(other, me).equals("1/1"));
        // Checked after the wait on the other post: the already liked post still reads "1/1", so
        // the picture tap did not unlike it.
        assertEquals("1/1", serverLikes(id, me));
    }

    @Test
    public void menuDeletesOwnPostOnTheNewerBackend() throws Exception {
        JSONObject me = register("story_deleter");
        String id = publish(me, "Story gone", "soon", "none").getString("post_id");
        signIn(me);
        UserPostStory screen = open(id);

        // On one's own post the menu item with the id btnReport is the one confirmed here; the
        // expected result is the deleted state on screen and an error from the server for that
        // post.
        confirmMenuItem(postMenu(card(screen)), R.id.btnReport);
        waitFor("the deleted state", () -> shows(screen, "POST DELETED"));
        // Fetching a deleted post still answers with JSON, whose "error" field must be true.
        assertTrue(get("/api/v1/posts/" + id, me).getBoolean("error"));
    }

    @Test
    public void menuRepostsAndNominatesSomeoneElsesPost() throws Exception {
        JSONObject me = register("story_fan");
        String id = publish(register("story_star"), "Story star", "shine", "none").getString("post_id");
        signIn(me);
        UserPostStory screen = open(id);

        // The post belongs to another user, so the menu offers repost and nominate; the repost is
        // confirmed and then the server's reposts_count must read "1".
        confirmMenuItem(postMenu(card(screen)), R.id.btnRepost);
        waitFor("the repost", () -> shows(screen, "Post successfully reposted!"));
        assertEquals("1", get("/api/v1/posts/" + id, me).getJSONObject("posts").getString("reposts_count"));

        // Nominate is clicked straight on the menu view, without confirmMenuItem, and the server's
        // is_boosted field must then read "1".
        postMenu(card(screen)).findViewById(R.id.btnNominate).performClick();
        waitFor("the nomination", () -> shows(screen, "Post successfully nominated!"));
        assertEquals("1", get("/api/v1/posts/" + id, me).getJSONObject("posts").getString("is_boosted"));
    }

    @Test
    public void countsOpenTheNewerBackendsListsAndCommentsTheCommentsScreen() throws Exception {
        JSONObject me = register("story_counter");
        String id = publish(me, "Story counted", "liked", "none").getString("post_id");
        like(register("story_liker2"), id);
        signIn(me);
        UserPostStory screen = open(id);

        // Tapping the like count must open the users list for the /prod/likes address of this
        // post, with the other user who liked it in it.
        card(screen).findViewById(R.id.txtLike).performClick();
        openedUsersList(screen, "/prod/likes?post_id=" + id, "story_liker2");

        card(screen).findViewById(R.id.btnComments).performClick();
        // The comments button must start CommentsActivity with the post id and the user_post extra
        // set to "yes".
        Intent comments = next(screen, CommentsActivity.class);
        assertEquals(id, comments.getStringExtra("post_id"));
        assertEquals("yes", comments.getStringExtra("user_post"));
    }

    private static UserPostStory open(String id) {
        // The post_id extra is the only input the screen gets.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserPostStory.class).putExtra("post_id", id);
        // setup() runs the activity through create, start and resume before the wait for the card.
        UserPostStory screen = Robolectric.buildActivity(UserPostStory.class, open).setup().get();
        // Exactly one child: the screen shows a single post, and card() relies on it being loaded.
        waitFor("the post", () -> ((RecyclerView) screen.findViewById(R.id.rvFeed)).getChildCount() == 1);
        return screen;
    }

    private static String text(Activity screen, int id) {
        // The view is looked up inside the post's card, not in the whole activity.
        return ((TextView) card(screen).findViewById(id)).getText().toString();
    }
}
