/*
 * Drives the signed-in home feed against the backend at backend.base(): each test sets up users
 * and posts through the server API, signs in, opens MainFeed, then checks rows through the list's
 * views and its adapter's item count. Paging is driven by scrolling the RecyclerView to its last
 * loaded row. Refresh takes two steps in a fixed order: pullDown feeds a drag gesture to the
 * SwipeRefreshLayout, then settleSpinner forces the end of the spinner's animation, which is what
 * reaches the refresh listener. Reloads that other screens ask for are sent as "LocalBroadcast"
 * intents with a "message" and, for single rows, a "post_id". The offline test points the
 * "api.base" system property at a port with no listener and restores it in a finally block, since
 * the property is shared by every later test.
 */
package io.mi.ra.kee;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import io.mi.ra.kee.ui.activity.MainFeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job H1, the home feed: the stand-in's posts, paging, the empty state, pull to refresh and the
 * reloads that other screens ask for through the local broadcast; and the feed's error path.
 */
public class HomeFeedTest extends AppHarness {

    @Test
    public void feedShowsTheStandInsPostsAndPagesOnScroll() throws Exception {
        JSONObject me = register("feed_pager");
        // Twelve posts fill a first page of ten and a second page of two, which the counts below
        // check: 10 at first, then 12 after the scroll.
        for (int i = 1; i <= 12; i++) {
            publish(me, "Tide " + i, "Line " + i, "none");
        }
        signIn(me);
        MainFeed feed = openFeed();
        RecyclerView list = feed.findViewById(R.id.rvFeed);
        // The first page shows the newest posts, so Tide 12 is visible while Tide 1 only turns up
        // after paging.
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(shows(feed, "Tide 12"));
        assertTrue(shows(feed, "Line 12"));

        // Index 9 is the tenth and last loaded row; reaching it asks for the next page, and
        // waitFor polls until the adapter holds all twelve.
        list.scrollToPosition(9);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);
        // Tide 1 is the oldest post and sits at index 11, the last row of the second page.
        list.scrollToPosition(11);
        waitFor("the last post", () -> shows(feed, "Tide 1") && shows(feed, "Line 1"));

        // A thirteenth post, made after both pages loaded, can only show up through a refresh.
        publish(me, "Tide 13", "Line 13", "none");
        list.scrollToPosition(0);
        // A pull is ignored while the list still asks for a page past the end.
        SwipeRefreshLayout pull = feed.findViewById(R.id.swipe_refresh_layout);
        // Waits until the list is back at its top and no load is running, so the pull below starts
        // a new refresh.
        waitFor("the top", () -> !list.canScrollVertically(-1) && !pull.isRefreshing());
        pullDown(pull);
        // The gesture only starts the spinner; ending its animation is what lets the listener
        // fetch.
        settleSpinner(pull);
        // A refresh starts over at one page of ten, dropping the twelve rows loaded before.
        waitFor("the refreshed first page", () -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        // The second page now holds the remaining three posts: 13 in all, ten plus three.
        waitFor("the second page after the refresh", () -> list.getAdapter().getItemCount() == 13);
    }

    @Test
    public void emptyFeedShowsTheEmptyState() throws Exception {
        // A newly registered user has no posts and follows no one, so the feed has no rows and
        // shows the first-time card.
        signIn(register("feed_newcomer"));
        MainFeed feed = openFeed();
        assertEquals(View.VISIBLE, feed.findViewById(R.id.first_time_card).getVisibility());
        assertTrue(shows(feed, "Your feed is empty"));
        assertTrue(shows(feed, "Find Facebook friends"));
    }

    @Test
    public void pullToRefreshShowsPostsMadeSince() throws Exception {
        JSONObject me = register("feed_refresher");
        publish(me, "Before", "first", "none");
        signIn(me);
        MainFeed feed = openFeed();
        // Made after the feed loaded, so the first assert proves the list stays stale until it is
        // refreshed.
        publish(me, "After", "second", "none");
        assertFalse(shows(feed, "After"));

        SwipeRefreshLayout pull = feed.findViewById(R.id.swipe_refresh_layout);
        pullDown(pull);
        // The pull alone already switches the spinner on, before the listener has run.
        assertTrue(pull.isRefreshing());
        settleSpinner(pull);
        waitFor("the new post", () -> shows(feed, "After"));
        // Two rows: "Before" from the first load and "After" from the refresh.
        assertEquals(2, ((RecyclerView) feed.findViewById(R.id.rvFeed)).getAdapter().getItemCount());
    }

    @Test
    public void likeElsewhereIsBroadcastAndTheRowReloadsIt() throws Exception {
        JSONObject me = register("feed_liker");
        JSONObject post = publish(me, "Liked elsewhere", "from the post screen", "none");
        signIn(me);
        MainFeed feed = openFeed();
        // The like goes straight to the server, so the open feed's row still shows the old count
        // until the broadcast below names this post.
        like(me, post.getString("post_id"));

        broadcast(new Intent("LocalBroadcast").putExtra("message", "postLike").putExtra("post_id", post.getString("post_id")));
        waitFor("the new count", () -> "1".equals(((TextView) row(feed, "Liked elsewhere").findViewById(R.id.txtLike)).getText().toString()));
        // The like button's tag holds the icon resource it shows, so comparing it with
        // ic_heart_red checks that the row now shows the post as liked.
        assertEquals(R.mipmap.ic_heart_red, ((ImageButton) row(feed, "Liked elsewhere").findViewById(R.id.btnLike)).getTag());
    }

    @Test
    public void commentElsewhereIsBroadcastAndTheRowReloadsItsCount() throws Exception {
        JSONObject me = register("feed_commenter");
        JSONObject post = publish(me, "Commented elsewhere", "from the comments screen", "none");
        signIn(me);
        MainFeed feed = openFeed();
        // The comment is posted through the API with its text nested as comment.body; the feed
        // only learns of it from the broadcast below.
        api("POST", "/api/v1/posts/" + post.getString("post_id") + "/comments", me.getString("auth_token"),
                new JSONObject().put("comment", new JSONObject().put("body", "a reply")).toString());

        broadcast(new Intent("LocalBroadcast").putExtra("message", "postComment").putExtra("post_id", post.getString("post_id")));
        waitFor("the new count", () -> "1".equals(
                ((TextView) row(feed, "Commented elsewhere").findViewById(R.id.txtComments)).getText().toString()));
    }

    @Test
    public void deletionElsewhereIsBroadcastAndTheRowGoes() throws Exception {
        JSONObject me = register("feed_deleter");
        publish(me, "Kept", "stays", "none");
        JSONObject gone = publish(me, "Deleted elsewhere", "goes", "none");
        // A second user is linked by follow and reposts the post that is about to go, so the
        // deletion covers a post that also has a repost.
        JSONObject fan = register("feed_deleter_fan");
        follow(me, "feed_deleter_fan");
        repost(fan, gone.getString("post_id"));
        signIn(me);
        MainFeed feed = openFeed();

        // The post is never deleted on the server here, so the row's removal comes from the
        // broadcast alone.
        broadcast(new Intent("LocalBroadcast").putExtra("message", "postDeleted").putExtra("post_id", gone.getString("post_id")));
        waitFor("the row to go", () -> !shows(feed, "Deleted elsewhere"));
        assertTrue(shows(feed, "Kept"));
    }

    @Test
    public void repostElsewhereIsBroadcastAndTheFeedReloads() throws Exception {
        JSONObject me = register("feed_reposter");
        JSONObject author = register("feed_author");
        JSONObject post = publish(author, "Worth sharing", "someone else's", "none");
        signIn(me);
        MainFeed feed = openFeed();
        // The repost is made through the API, so the open feed cannot show it yet.
        repost(me, post.getString("post_id"));

        // Unlike the other broadcasts this one carries no post_id, and the whole feed is reloaded
        // to pick up the repost row.
        broadcast(new Intent("LocalBroadcast").putExtra("message", "postRepost"));
        waitFor("the repost in the feed", () -> shows(feed, "Worth sharing") && shows(feed, "feed_reposter reposted"));
    }

    @Test
    public void feedThatCannotReachTheServerShowsTheAppsMessageAndTheRefreshButton() throws Exception {
        JSONObject me = register("feed_offline");
        signIn(me);
        int closed;
        // Port 0 lets the system pick a free port; closing the socket at the end of the try leaves
        // a port where nothing listens, so the feed's requests are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Set after signIn so the sign-in still reaches the real backend; only the feed's requests
        // go to the dead port.
        System.setProperty("api.base", "http://127.0.0.1:" + closed);
        try {
            MainFeed feed = openFeed();
            waitFor("the message", () -> shows(feed, "Network issue"));
            View fab = feed.findViewById(R.id.fab);
            assertEquals(View.VISIBLE, fab.getVisibility());
            // The floating button appears only in the error state; tapping it shows the pull hint
            // rather than retrying at once.
            fab.performClick();
            waitFor("the hint", () -> shows(feed, "Pull down to refresh"));
        } finally {
            // Restored in finally so that a failed assertion still leaves later tests talking to
            // the running backend.
            System.setProperty("api.base", backend.base());
        }
    }

    /** A finger drawn down the list from its top, as a pull to refresh is. */
    private static void pullDown(View list) {
        // Every event shares this down time t; the event times step 10 ms apart from it.
        long t = SystemClock.uptimeMillis();
        // The finger stays at x 100 and moves down from y 10 to y 400, a 390 px drag.
        int[] ys = {10, 60, 200, 400};
        for (int i = 0; i < ys.length; i++) {
            // The first event is ACTION_DOWN and the next three are ACTION_MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 100, ys[i], 0));
        }
        // The gesture ends with ACTION_UP at the last point, 50 ms after t.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /**
     * The end of the spinner's settle animation, which tells the refresh listener. The animation
     * moves on only as frames are drawn, and no frames are drawn here.
     */
    private static void settleSpinner(SwipeRefreshLayout pull) throws Exception {
        // The spinner is found as the one child that has an animation attached after the pull.
        for (int i = 0; i < pull.getChildCount(); i++) {
            View child = pull.getChildAt(i);
            if (child.getAnimation() != null) {
                // View.onAnimationEnd is protected, so it is reached by reflection; Method.invoke
                // dispatches virtually, so an override in the child's own class runs.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
                // Only the first animating child is ended.
                return;
            }
        }
        // Reached when no child is animating, for example when the pull did not start a refresh.
        throw new AssertionError("no spinner animation");
    }

    private static void broadcast(Intent intent) {
        // getInstance on the application returns the same manager that the app's receivers
        // register with; delivery is posted to the main looper, which is why the tests wait with
        // waitFor afterwards.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }
}
