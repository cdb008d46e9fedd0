package io.mi.ra.kee;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.User;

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
    protected static View row(MainFeed feed, String title) {
        RecyclerView list = feed.findViewById(R.id.rvFeed);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.title);
            if (shown != null && shown.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row titled " + title);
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
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
