/*
 * Covers starting the app and getting a session: the landing screen, sign-in through Google and
 * Facebook results, registering a username, and logout. Each sign-in path is checked on two sides:
 * the activity the screen starts next, and the user stored in the application's helper, which must
 * stay null on each refused or cancelled path. Sign-in results are built here and handed to
 * onActivityResult directly. The Facebook test also runs Facebook's own activity up to its
 * cancellation. Outcomes that arrive after a tap are awaited with waitFor.
 */
package io.mi.ra.kee;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookActivity;
import com.facebook.internal.WebDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.login.SignUpActivity;
import io.mi.ra.kee.ui.login.UsernameActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs S1 to S5: the process start, the landing, sign-in, registration and logout. */
public class StartJobsTest extends AppHarness {

    @Test
    public void landingShowsThreeTaglinesAndTheSignInButton() {
        Activity landing = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The tagline pager holds exactly three pages.
        assertEquals(3, ((ViewPager) landing.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(shows(landing, "Write short posts and set them on images."));
        assertTrue(shows(landing, "Sign in"));
    }

    @Test
    public void storedSessionGoesStraightToTheFeed() throws Exception {
        signIn(register("stored_user"));
        // Android skips onStart/onResume of an activity that finishes in onCreate.
        Activity landing = Robolectric.buildActivity(SignUpActivity.class).create().get();
        // The stored session sends the landing straight to MainFeed, and the landing finishes
        // itself.
        assertEquals(MainFeed.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(landing.isFinishing());
    }

    @Test
    public void googleSignInOfAKnownUserSavesItAndOpensTheFeed() throws Exception {
        JSONObject known = register("known_google");
        SignUpActivity landing = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The built account is delivered as the sign-in result with request code 0; this Google id
        // belongs to an existing user, so the stored token must be the one register returned.
        landing.onActivityResult(0, Activity.RESULT_OK, googleResult("uid-known_google", "known_google@mail.example"));
        waitFor("the session", () -> MyApplication.getInstance().getHelper().getUser() != null);
        assertEquals(known.getString("auth_token"), MyApplication.getInstance().getHelper().getUser().getAuthToken());
        assertEquals(MainFeed.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInOfANewUserOpensTheUsernameScreen() throws Exception {
        SignUpActivity landing = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        landing.onActivityResult(0, Activity.RESULT_OK, googleResult("uid-newcomer", "newcomer@mail.example"));
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can take
        // it on the next line.
        waitFor("the username screen", () -> shadowOf(landing).peekNextStartedActivity() != null);
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(UsernameActivity.class.getName(), next.getComponent().getClassName());
        // The email and id travel to the username screen as extras, and no session exists until a
        // username is registered.
        assertEquals("newcomer@mail.example", next.getStringExtra("email"));
        assertEquals("uid-newcomer", next.getStringExtra("id"));
        assertNull(MyApplication.getInstance().getHelper().getUser());
    }

    @Test
    public void registeringAFreeUsernameSignsInAndOpensTheFeed() {
        UsernameActivity screen = usernameScreen("fresh@mail.example", "uid-fresh");
        ((EditText) screen.findViewById(R.id.username)).setText("fresh_writer");
        // A source must be picked, or registration stops with a toast, as a later test shows.
        pickSource(screen);
        screen.findViewById(R.id.btnSignIn).performClick();
        waitFor("the session", () -> MyApplication.getInstance().getHelper().getUser() != null);
        assertEquals("fresh_writer", MyApplication.getInstance().getHelper().getUser().getUsername());
        assertEquals(MainFeed.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTakenUsernameIsMarkedWhileTyping() throws Exception {
        register("taken_name");
        UsernameActivity screen = usernameScreen("other@mail.example", "uid-other");
        EditText field = screen.findViewById(R.id.username);
        field.setText("taken_name");
        // The taken mark appears while typing, without pressing sign in, and only once the name
        // check returns, hence the wait.
        waitFor("the taken mark", () -> field.getError() != null);
        assertEquals(screen.getString(R.string.err_msg_username), field.getError().toString());
    }

    @Test
    public void aMalformedUsernameIsRefusedWithItsOwnMessage() {
        UsernameActivity screen = usernameScreen("digits@mail.example", "uid-digits");
        EditText field = screen.findViewById(R.id.username);
        field.setText("123456");
        pickSource(screen);
        screen.findViewById(R.id.btnSignIn).performClick();
        // Waits for this exact message, not for any error on the field.
        waitFor("the refusal", () -> field.getError() != null
                && field.getError().toString().equals(screen.getString(R.string.err_msg_username_numeric)));
        assertNull(MyApplication.getInstance().getHelper().getUser());
    }

    @Test
    public void registeringWithoutASourceAsksForIt() {
        UsernameActivity screen = usernameScreen("nosource@mail.example", "uid-nosource");
        ((EditText) screen.findViewById(R.id.username)).setText("no_source");
        screen.findViewById(R.id.btnSignIn).performClick();
        waitFor("the question", () -> "Please tell us how did you hear about us".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(MyApplication.getInstance().getHelper().getUser());
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToTheLanding() throws Exception {
        signIn(register("leaving_user"));
        MyApplication.getInstance().logout();
        assertNull(MyApplication.getInstance().getHelper().getUser());
        // logout starts the landing from the application, so the intent is read from the
        // application's shadow, not from an activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
    }

    /** S3's Facebook path up to Facebook's own screen, with the two permissions the app asks for. */
    @Test
    public void continueWithFacebookStartsFacebooksLoginForProfileAndEmail() throws Exception {
        SignUpActivity landing = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ShadowActivity.IntentForResult login = continueWithFacebook(landing);
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // Exactly these two permissions are asked for; comparing as sets ignores their order.
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email")), facebookPermissions(login.intent));
    }

    /**
     * Backing out of Facebook's own login (its web dialog) reaches the app's onCancel. A granted
     * login goes on to Facebook's Graph API (graph.facebook.com), which no test here can reach.
     */
    @Test
    public void backingOutOfFacebooksLoginSaysCancelledAndLeavesSignInOpen() throws Exception {
        // INTERNET is a normal permission, granted at install on a device; Facebook's web login checks it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        SignUpActivity landing = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ShadowActivity.IntentForResult login = continueWithFacebook(landing);
        ActivityController<FacebookActivity> facebook = Robolectric.buildActivity(FacebookActivity.class, login.intent);
        // The calling activity is set before setup runs onCreate, so the activity has a caller to
        // return its result to.
        shadowOf(facebook.get()).setCallingActivity(landing.getComponentName());
        facebook.setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
        // Cancelling the web dialog is the user backing out; idling the looper lets the
        // cancellation go on to finish the activity.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(facebook.get().isFinishing());

        // The activity's result is passed back by hand, with the original request code.
        landing.onActivityResult(login.requestCode, shadowOf(facebook.get()).getResultCode(), shadowOf(facebook.get()).getResultIntent());
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        // The button is enabled again, so the user can try once more.
        assertTrue(landing.findViewById(R.id.fb_login_button).isEnabled());
        assertNull(MyApplication.getInstance().getHelper().getUser());
    }

    private static ShadowActivity.IntentForResult continueWithFacebook(SignUpActivity landing) {
        // The button opens a dialog, and its Facebook row starts Facebook's activity for a result,
        // which the shadow hands back here.
        landing.findViewById(R.id.fb_login_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutFacebook).performClick();
        return shadowOf(landing).getNextStartedActivityForResult();
    }

    /** The permissions of the login request that Facebook's activity is started with. */
    @SuppressWarnings("unchecked")
    static Set<String> facebookPermissions(Intent login) throws Exception {
        // The request sits in a bundle extra under this key; getPermissions is called by
        // reflection, with setAccessible so its access level does not block the call.
        Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        return (Set<String>) permissions.invoke(request);
    }

    private static UsernameActivity usernameScreen(String email, String uid) {
        // Carries the extras a Google sign-in passes on: email, id, display name and provider.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsernameActivity.class)
                .putExtra("email", email).putExtra("id", uid).putExtra("name", "A Writer").putExtra("provider", "google");
        return Robolectric.buildActivity(UsernameActivity.class, intent).setup().get();
    }

    private static void pickSource(UsernameActivity screen) {
        // Any one source satisfies the check; Google search is the one used here.
        RadioButton source = screen.findViewById(R.id.radiobutton_google_search);
        source.performClick();
    }

    /** The result intent of Google's sign-in screen, as the real SDK reads it. */
    private static Intent googleResult(String id, String email) throws Exception {
        // The account is built from its JSON form, with an expiry of Long.MAX_VALUE / 2, far
        // beyond any clock, and an empty list of granted scopes.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", id).put("email", email)
                .put("displayName", "A Writer").put("expirationTime", String.valueOf(Long.MAX_VALUE / 2))
                .put("obfuscatedIdentifier", id).put("grantedScopes", new org.json.JSONArray()).toString());
        // The account and a success status go under the extra keys that the sign-in result is read
        // from.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
