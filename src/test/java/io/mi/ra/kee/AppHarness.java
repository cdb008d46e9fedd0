package io.mi.ra.kee;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Paid;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the backend stand-in on a free loopback port with the app's api.base
 * pointed at it, other people's devices acting through the same HTTP API, and waiting for the
 * app's network answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("api.base", backend.base());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        System.clearProperty("api.base");
    }

    /**
     * A device's package has a real install time; Robolectric's is 0 (1970), which the rate nag
     * would read as an install long ago.
     */
    @Before
    public void installedNow() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .firstInstallTime = System.currentTimeMillis();
    }

    /**
     * FileProvider keeps each authority's roots (the cache and files folders) for the whole
     * process, but each test has new folders: an earlier test's roots would refuse this test's files.
     */
    @Before
    public void freshFileProviderRoots() throws Exception {
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Play services keeps the first application's package manager for the whole process
     * (Wrappers) and reads the app's version meta-data once. Each test has a new application:
     * read through an earlier test's manager (by a Play services thread left from that test), the
     * meta-data is missing, and that is kept ("A required meta-data tag ... does not exist") for
     * every later test in the JVM. So the manager is this test's, and the read is done here.
     */
    @Before
    public void freshPlayServicesPackageManager() throws Exception {
        Field single = Class.forName("com.google.android.gms.common.wrappers.Wrappers").getDeclaredField("zzhz");
        Field manager = single.getType().getDeclaredField("zzhy");
        single.setAccessible(true);
        manager.setAccessible(true);
        manager.set(single.get(null), null);
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
    }

    /** One call to the backend as another device would make it; the answer's JSON. */
    protected static JSONObject api(String method, String path, String token, String jsonBody) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.base() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("authapi", "test");
        if (token != null) {
            c.setRequestProperty("authtoken", token);
        }
        if (jsonBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Registers a user through POST authentications; the answer's "user" object. */
    protected static JSONObject register(String username) throws Exception {
        String q = "authentication[username]=" + username + "&authentication[email]=" + username
                + "@mail.example&authentication[uid]=uid-" + username + "&authentication[provider]=google"
                + "&authentication[name]=" + URLEncoder.encode("Name " + username, "UTF-8");
        return api("POST", "/api/v1/authentications?" + q, null, null).getJSONObject("user");
    }

    /** Publishes a post as the given user; the answer's "post" object. */
    protected static JSONObject publish(JSONObject user, String title, String body, String caption) throws Exception {
        JSONObject post = new JSONObject().put("title", title).put("body", body).put("caption", caption)
                .put("text_color", -16777216).put("bg_color", -1).put("text_font", "fonts/Raleway/Raleway-Regular.ttf")
                .put("text_size", 17).put("text_align", 17).put("text_bg_color", 16185078).put("draft", false)
                .put("language", "English");
        return api("POST", "/api/v1/posts", user.getString("auth_token"), new JSONObject().put("post", post).toString())
                .getJSONObject("post");
    }

    /** The user follows this person (by username), as another device would; the answer. */
    protected static JSONObject follow(JSONObject user, String username) throws Exception {
        return api("POST", "/api/v1/users/" + username + "/follow", user.getString("auth_token"), null);
    }

    /** The user likes this post, as another device would; the answer. */
    protected static JSONObject like(JSONObject user, String postId) throws Exception {
        return api("POST", "/api/v1/posts/" + postId + "/like", user.getString("auth_token"), null);
    }

    /** The user reposts this post, as another device would; the answer. */
    protected static JSONObject repost(JSONObject user, String postId) throws Exception {
        return api("POST", "/api/v1/posts/" + postId + "/repostings", user.getString("auth_token"), null);
    }

    /** Changes the user's account through update_user with this JSON body; the answer. */
    protected static JSONObject updateUser(JSONObject user, String jsonBody) throws Exception {
        return api("POST", "/api/v1/user/update_user", user.getString("auth_token"), jsonBody);
    }

    /** Makes this user paid on the stand-in's store (see backend.Paid); the account as login answers it. */
    protected static JSONObject paid(String username, String field, String value) throws Exception {
        return new JSONObject(Paid.set(backend, username, field, value));
    }

    /** A GET as the given user (null: signed out), for conditions to wait on. */
    protected static JSONObject get(String path, JSONObject user) {
        try {
            return api("GET", path, user == null ? null : user.getString("auth_token"), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the session and the purchase flags as a sign-in does, so the app starts signed in as this user. */
    protected static void signIn(JSONObject user) throws Exception {
        MyApplication.getInstance().getHelper().saveUser(new User(user.getString("auth_token"),
                user.getString("username"), Integer.parseInt(user.getString("user_id")),
                user.getString("email"), user.getString("photo")));
        MyApplication.getInstance().getHelper().setDesignPurchase(user.getString("design_feature_allowed"));
        MyApplication.getInstance().getHelper().setNoAds(user.getString("no_ads_purchased"));
    }

    /** Starts the home feed as the launcher does for a stored session, and waits for its first load. */
    protected static MainFeed openFeed() {
        MainFeed feed = Robolectric.buildActivity(MainFeed.class).setup().get();
        SwipeRefreshLayout refresh = feed.findViewById(R.id.swipe_refresh_layout);
        waitFor("the feed's first load", () -> !refresh.isRefreshing());
        return feed;
    }

    /** The shown feed row whose title is this text. */
    protected static View row(Activity feed, String title) {
        View row = shownRow(feed.findViewById(R.id.rvFeed), R.id.title, title::equals);
        if (row == null) {
            throw new AssertionError("no row titled " + title);
        }
        return row;
    }

    /** The shown comment row (of the screen's comments list) whose text contains this. */
    protected static View commentRow(Activity screen, String text) {
        View row = shownRow(screen.findViewById(R.id.rvComments), R.id.tvComment, shown -> shown.contains(text));
        if (row == null) {
            throw new AssertionError("no comment row with " + text);
        }
        return row;
    }

    /** The first shown row of the list whose text view of this id holds a text that matches, or null. */
    protected static View shownRow(RecyclerView list, int textId, java.util.function.Predicate<String> match) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && match.test(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first (on a single post screen, the only) row of the screen's post list. */
    protected static View card(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.rvFeed)).getChildAt(0);
    }

    /** "is_liked/likes_count" as the server holds them for this viewer. */
    protected static String serverLikes(String id, JSONObject viewer) {
        JSONObject post = get("/api/v1/posts/" + id, viewer).optJSONObject("posts");
        return post.optString("is_liked") + "/" + post.optString("likes_count");
    }

    /** Opens the menu of the post in this row (its "more" button); the menu's dialog. */
    protected static android.app.Dialog postMenu(View row) {
        row.findViewById(R.id.btnMore).performClick();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Opens the menu of the shown post row titled so; the menu's dialog. */
    protected static android.app.Dialog postMenu(Activity screen, String title) {
        return postMenu(row(screen, title));
    }

    /** Taps this item of a post's menu, then the accept button of the confirmation that it opens. */
    protected static void confirmMenuItem(android.app.Dialog menu, int item) {
        menu.findViewById(item).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
    }

    /** Connects a Facebook access token to the user's account, as the app's Facebook sign-in does. */
    protected static void connectFacebook(JSONObject user, String accessToken) throws Exception {
        api("POST", "/api/v1/user/new_facebook_connect", user.getString("auth_token"),
                "{\"access_token\":\"" + accessToken + "\"}");
    }

    /** The activity started next from this one, which must be this screen. */
    protected static Intent next(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits until this screen is started from the activity (other starts on the way are passed over). */
    protected static Intent waitForStart(Activity from, Class<?> screen) {
        Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The post editor started next from this activity for this post (edit mode), brought up. */
    protected static Activity openedEditor(Activity from, String id) {
        Intent edit = next(from, NewPostActivityEdit.class);
        assertEquals(id, edit.getStringExtra("post_id"));
        assertEquals("EDIT", edit.getStringExtra("post_type"));
        return Robolectric.buildActivity(NewPostActivityEdit.class, edit).setup().get();
    }

    /** The people list started next from this activity, from a url ending so, brought up until it shows this person. */
    protected static Activity openedUsersList(Activity from, String urlEnd, String person) {
        Intent users = next(from, UsersListActivity.class);
        assertTrue(users.getStringExtra("url").endsWith(urlEnd));
        Activity list = Robolectric.buildActivity(UsersListActivity.class, users).setup().get();
        waitFor("the list with " + person, () -> shows(list, person));
        return list;
    }

    /** A tap on the #tag or @user link of the text view that covers exactly this text. */
    protected static void tapLink(TextView view, String link) {
        android.text.Spanned text = (android.text.Spanned) view.getText();
        for (android.text.style.ClickableSpan span : text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(link)) {
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link " + link + " in " + text);
    }

    /** A finger's tap on the list's row at this adapter position, as a RecyclerItemClickListener reads it. */
    protected static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs the main looper, its clock moving on with real time, until the condition holds
     * (network answers arrive there), at most 10 s.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Whether any shown view of the activity displays this text. */
    protected static boolean shows(Activity activity, String text) {
        return findView(activity.getWindow().getDecorView(), true, view -> holdsText(view, text)) != null;
    }

    /** Whether the view is a text view whose text contains this. */
    protected static boolean holdsText(View view, String text) {
        return view instanceof TextView && ((TextView) view).getText().toString().contains(text);
    }

    /**
     * The first view, this one or below it (depth first), that matches, or null. With shownOnly, a
     * view that is not VISIBLE is passed over together with all below it.
     */
    protected static View findView(View view, boolean shownOnly, java.util.function.Predicate<View> match) {
        if (view == null || shownOnly && view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), shownOnly, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
