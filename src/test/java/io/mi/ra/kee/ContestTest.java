/*
 * Robolectric tests that drive the contest screens the way a user would, then check what the
 * server recorded. Each test first sets up server state through the admin and API helpers
 * (accounts, contests, entries, likes, purchases) and signs a user in. It then builds each
 * activity from the intent the previous screen started, so the chosen contest travels between
 * screens as the "challenge_id" extra. Screens share state through the MyApplication helper and
 * preference store, the "SELNEZO" shared preferences draft, the latest shown dialog, and the main
 * looper. Server data loads asynchronously, so steps that wait for it use waitFor polling or idle
 * the looper before asserting.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.mi.ra.kee.ui.activity.ChallengeActivity;
import io.mi.ra.kee.ui.activity.EntriesListActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.MartActivity;
import io.mi.ra.kee.ui.activity.NewChallengeEntryPublishActivity;
import io.mi.ra.kee.ui.activity.NewEntryActivity;
import io.mi.ra.kee.ui.activity.NewEntryPublishActivity;
import io.mi.ra.kee.ui.activity.StoreActivity;
import io.mi.ra.kee.ui.activity.TrialActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.game.GameActivity;
import io.mi.ra.kee.ui.helper.BillingHelper;
import io.mi.ra.kee.ui.helper.BillingResult;
import io.mi.ra.kee.ui.helper.Purchase;
import io.mi.ra.kee.ui.testAndDelete.FeedFragmentFactory;
import io.mi.ra.kee.ui.testAndDelete.FeedItemCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs G6 to G8, the writing contests: the current contest with its entries and winners tabs and
 * the first-run language prompt; writing, designing and publishing an entry; and the newer entry
 * designer (not started by the app) with its auto-design and post-to-video.
 */
public class ContestTest extends AppHarness {

    @Test
    public void currentContestShowsItsDetailsAndItsEntries() throws Exception {
        String contest = contest(register("cx_host"), "Letters home", "Write to the house you grew up in.",
                "https://rewards.example/letters", 0);
        entry(register("cx_writer"), contest, "Dear porch", "you held our #summers");
        signIn(register("cx_reader"));
        // Marking the language prompt as already answered keeps EntriesListActivity from showing
        // it; the assertNull on the latest dialog below depends on this.
        MyApplication.getInstance().getHelper().setFirstRunLanguage("true");

        Activity challenge = openContest();
        assertTrue(shows(challenge, "Write to the house you grew up in."));
        assertTrue(shows(challenge, "cx_host"));
        // While the contest is still open the winners button stays hidden; the closed-contest test
        // checks the opposite after the admin close call.
        assertEquals(View.GONE, challenge.findViewById(R.id.winners).getVisibility());
        challenge.findViewById(R.id.reward).performClick();
        // getNextStartedActivity removes the intent it returns, so the reward intent has to be
        // taken before the entries click queues the next one.
        Intent reward = shadowOf(challenge).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reward.getAction());
        assertEquals("https://rewards.example/letters", reward.getDataString());

        challenge.findViewById(R.id.entries).performClick();
        Intent list = shadowOf(challenge).getNextStartedActivity();
        assertEquals(EntriesListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(contest, list.getStringExtra("challenge_id"));
        // Building the list screen from the captured intent is what passes the contest id on; a
        // fresh Intent without the extra would load no contest.
        FragmentActivity entries = Robolectric.buildActivity(EntriesListActivity.class, list).setup().get();
        // The feed fills in after a network round trip, so the check polls instead of asserting
        // once.
        waitFor("the entry", () -> shows(tab(entries, FeedFragmentFactory.class), "Dear porch"));
        assertNull(ShadowDialog.getLatestDialog());
        RecyclerView rows = tab(entries, FeedFragmentFactory.class).findViewById(R.id.rvFeed);
        // Tapping the "#summers" span opens the hashtag screen, and the extra holds the tag
        // without its leading '#'.
        tapLink(rows.getChildAt(0).findViewById(R.id.body), "#summers");
        assertEquals("summers", next(entries, HashTagActivity.class).getStringExtra("hashtag"));
    }

    @Test
    public void anEditReloadsTheWritersPostsFromTheServerNotTheCache() throws Exception {
        String contest = contest(register("ce_host"), "Rooftops", "A view from above.", "", 0);
        JSONObject me = register("ce_writer");
        publish(me, "First roof", "tin and rain", "none");
        signIn(me);
        MyApplication.getInstance().getHelper().setFirstRunLanguage("true");
        // The writer has no entry in this contest, so any rows shown come from the writer's posts
        // that the edit broadcast asks for.
        FragmentActivity entries = Robolectric.buildActivity(EntriesListActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), EntriesListActivity.class).putExtra("challenge_id", contest)).setup().get();
        // The list screen listens for a local broadcast with action "LocalBroadcast" and message
        // "postEdit", and reloads the writer's posts when it arrives.
        Intent edited = new Intent("LocalBroadcast").putExtra("message", "postEdit");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(entries).sendBroadcast(edited);
        waitFor("the writer's posts", () -> shows(tab(entries, FeedFragmentFactory.class), "First roof"));

        // This post is created after the first load. It can only appear if the second broadcast
        // fetches from the server again instead of reusing the rows already held.
        publish(me, "Second roof", "slate and moss", "none");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(entries).sendBroadcast(edited);
        waitFor("the new post", () -> shows(tab(entries, FeedFragmentFactory.class), "Second roof"));
    }

    @Test
    public void closedContestShowsItsWinners() throws Exception {
        JSONObject host = register("cw_host");
        String contest = contest(host, "Night trains", "A poem from a sleeper car.", "", 0);
        JSONObject fan = register("cw_fan");
        // Three entries get one like each and the fourth gets none, so the winners tab should
        // reach three rows while the entries tab holds all four.
        like(fan, entry(register("cw_first"), contest, "Berth seven", "rocking north"));
        like(fan, entry(register("cw_second"), contest, "Dining car", "soup in motion"));
        like(register("cw_fan2"), entry(register("cw_third"), contest, "Platform nine", "steam and goodbyes"));
        entry(register("cw_fourth"), contest, "Late ticket", "missed it");
        // Closing through the admin path is the only step that separates this contest from the
        // open one in the first test.
        api("POST", "/admin/challenges/" + contest + "/close", null, null);
        signIn(register("cw_reader"));
        MyApplication.getInstance().getHelper().setFirstRunLanguage("true");

        Activity challenge = openContest();
        // Once the contest is closed, the winners button shows and the reward link is hidden.
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.winners).getVisibility());
        assertEquals(View.GONE, challenge.findViewById(R.id.reward).getVisibility());
        challenge.findViewById(R.id.winners).performClick();
        FragmentActivity entries = Robolectric.buildActivity(EntriesListActivity.class,
                shadowOf(challenge).getNextStartedActivity()).setup().get();
        // The list screen's tabs are found by fragment class: FeedItemCallback holds the winners
        // and FeedFragmentFactory holds every entry.
        View winners = tab(entries, FeedItemCallback.class);
        waitFor("the three winners, most liked first", () -> rows(winners) == 3 && shows(winners, "Berth seven"));
        waitFor("all four entries", () -> rows(tab(entries, FeedFragmentFactory.class)) == 4);
    }

    @Test
    public void firstVisitAsksForLanguagesAndSavesThem() throws Exception {
        String contest = contest(register("cl_host"), "Mother tongue", "A word from home.", "", 0);
        JSONObject me = register("cl_polyglot");
        signIn(me);
        // No first-run language flag is set here, so building the list screen is expected to show
        // the language prompt straight away.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntriesListActivity.class).putExtra("challenge_id", contest);
        EntriesListActivity entries = Robolectric.buildActivity(EntriesListActivity.class, intent).setup().get();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Accepting the prompt stores "true" as the first-run flag and then opens the language
        // picker as an AlertDialog.
        prompt.findViewById(R.id.btnAccept).performClick();
        assertEquals("true", MyApplication.getInstance().getHelper().getFirstRunLanguage());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positions 0 and 23 of the picker list are the items the assertion below expects to be
        // saved as "English,Tamil", in that order.
        picker.getListView().performItemClick(null, 0, 0);
        picker.getListView().performItemClick(null, 23, 23);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the saved languages", () -> "English,Tamil".equals(MyApplication.getInstance().getHelper().getLanguagePref()));
        // The choice goes to the server as well as to local preferences. The account fetched again
        // from the server must carry the same string.
        assertEquals("English,Tamil", account(me).getString("prefered_language"));
        // After saving, the screen finishes and starts itself again for the same contest, so the
        // new languages take effect.
        assertTrue(entries.isFinishing());
        assertEquals(contest, shadowOf(entries).getNextStartedActivity().getStringExtra("challenge_id"));

        // Clearing the recorded dialog means the assertNull that follows sees only dialogs from
        // the second launch, which now finds the flag set.
        ShadowDialog.reset();
        Robolectric.buildActivity(EntriesListActivity.class, intent).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void entryIsWrittenDesignedAndPublishedToTheContest() throws Exception {
        String contest = contest(register("ce_host"), "Small hours", "Write what keeps you up.", "", 0);
        JSONObject me = register("ce_writer");
        signIn(me);
        Activity challenge = openContest();

        // The submit button opens the compose screen, and sending from it opens the design screen
        // with the contest id.
        challenge.findViewById(R.id.btn_submit).performClick();
        Intent compose = shadowOf(challenge).getNextStartedActivity();
        assertEquals(NewEntryActivity.class.getName(), compose.getComponent().getClassName());
        NewEntryActivity writer = Robolectric.buildActivity(NewEntryActivity.class, compose).setup().get();
        ((EditText) writer.findViewById(R.id.title)).setText("Three a.m.");
        ((EditText) writer.findViewById(R.id.body)).setText("The fridge hums a hymn");
        shadowOf(writer).clickMenuItem(R.id.menu_send);
        Intent design = shadowOf(writer).getNextStartedActivity();
        assertEquals(NewEntryPublishActivity.class.getName(), design.getComponent().getClassName());
        assertEquals(contest, design.getStringExtra("challenge_id"));

        NewEntryPublishActivity publisher = Robolectric.buildActivity(NewEntryPublishActivity.class, design).setup().get();
        assertTrue(shows(publisher, "Three a.m."));
        assertTrue(shows(publisher, "The fridge hums a hymn"));
        // The h1 and left-align buttons set the values the server later reports as text_size "38"
        // and text_align "19".
        publisher.findViewById(R.id.h1).performClick();
        publisher.findViewById(R.id.alignLeft).performClick();

        JSONObject post = sendToTheFeed(publisher, contest, "Three a.m.");
        assertEquals("The fridge hums a hymn", post.getString("body"));
        assertEquals("38", post.getString("text_size"));
        assertEquals("19", post.getString("text_align"));
        // Publishing resets the draft title in the "SELNEZO" preferences to "none", so the next
        // compose starts without the old draft.
        assertEquals("none", RuntimeEnvironment.getApplication().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE).getString("title", ""));
    }

    @Test
    public void aTemplateWithAPaidTextBackgroundNeedsTheDesignFeature() throws Exception {
        // The template holds a text background, and the contest created next uses its id, which
        // must parse as an int, as template_id.
        String template = api("POST", "/admin/templates", null,
                "{\"name\":\"Noir\",\"text_color\":-1,\"bg_color\":-16777216,\"text_bg_color\":-16777216}")
                .getJSONObject("template").getString("id");
        String contest = contest(register("cp_host"), "Shadows", "Write in black.", "", Integer.parseInt(template));
        JSONObject me = register("cp_writer");
        signIn(me);
        NewEntryPublishActivity publisher = designScreen("Ink", "on ink");
        // Without the design feature, sending shows an offer. Accepting it opens MartActivity and
        // leaves the design screen open with the draft kept.
        shadowOf(publisher).clickMenuItem(R.id.menu_send);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btnAccept).performClick();
        assertEquals(MartActivity.class.getName(), shadowOf(publisher).getNextStartedActivity().getComponent().getClassName());
        assertFalse(publisher.isFinishing());

        // After the server marks the feature as paid, signing in again with the refreshed account
        // lets the app see the flag before the second send.
        paid("cp_writer", "design_feature_allowed", "1");
        signIn(account(me));
        shadowOf(publisher).clickMenuItem(R.id.menu_send);
        waitForStart(publisher, MainFeed.class);
        // The published entry keeps the template's text background value unchanged.
        assertEquals(String.valueOf(-16777216), contestEntry(contest, "Ink").getString("text_bg_color"));
        assertEquals("on ink", contestEntry(contest, "Ink").getString("body"));
    }

    @Test
    public void anOwnCroppedImageBecomesTheEntrysBackground() throws Exception {
        contest(register("co_host"), "Windows", "What the glass keeps.", "", 0);
        signIn(register("co_writer"));
        NewEntryPublishActivity publisher = designScreen("Frost", "ferns on the pane");
        // Calling the permission result directly with request code 1 and a granted result stands
        // in for the system grant dialog.
        publisher.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        DesignTest.pickAndCrop(publisher);
        ImageView texture = publisher.findViewById(R.id.textureImage);
        // Only a decoded crop gives a BitmapDrawable, so polling on the drawable type waits for
        // the crop to be applied.
        waitFor("the cropped image", () -> texture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void newerDesignerPublishesTheDraftToTheHostsContest() throws Exception {
        String contest = contest(register("cn_host"), "Glass", "Write through a window.", "", 0);
        JSONObject me = register("cn_writer");
        // The title and caption contain newlines, to check that multi-line text survives the trip
        // through the preferences draft to the server.
        NewChallengeEntryPublishActivity designer = newerDesigner(me, contest, "Pane\nglass", "rain draws maps", "#orchard\nsecond caption line");
        Dialog tips = ShadowDialog.getLatestDialog();
        // The newer designer shows a tips dialog on its first run; accepting it stores "true" as
        // the first-run design flag.
        tips.findViewById(R.id.btnAccept).performClick();
        assertEquals("true", MyApplication.getInstance().getPreferenceStore().getFirstRunDesign());
        assertTrue(shows(designer, "Pane"));
        // h2 with left alignment comes out on the server as text_size "34" and text_align "19",
        // against "38" for h1 in the older designer.
        designer.findViewById(R.id.h2).performClick();
        designer.findViewById(R.id.alignLeft).performClick();

        JSONObject post = sendToTheFeed(designer, contest, "Pane\nglass");
        assertEquals("#orchard\nsecond caption line", post.getString("caption"));
        assertEquals("rain draws maps", post.getString("body"));
        assertEquals("34", post.getString("text_size"));
        assertEquals("19", post.getString("text_align"));
        assertEquals("cn_writer", post.getJSONObject("user").getString("username"));
    }

    @Test
    public void autoDesignSetsAPhotoAndAsksBeforeCuttingALongText() throws Exception {
        String contest = contest(register("ca_host"), "Long nights", "Say it all.", "", 0);
        JSONObject me = register("ca_writer");
        paid("ca_writer", "subscription", "emerald_plan_monthly");
        StringBuilder body = new StringBuilder("line 1");
        for (int i = 2; i <= 60; i++) {
            body.append("\nline ").append(i);
        }
        MyApplication.getInstance().getPreferenceStore().setAutoDesign("1"); // the host's "auto-design my posts"
        NewChallengeEntryPublishActivity designer = newerDesigner(me, contest, "Insomnia", body.toString(), "none");
        TextView shown = designer.findViewById(R.id.body);
        // Auto-design loads a photo and switches to the square layout. The body view's line limit
        // dropping below 60 shows that this has happened.
        waitFor("the photo and the square layout", () -> shown.getMaxLines() < 60);

        // Because the text does not fit, sending first shows a confirmation dialog that warns
        // about the cut instead of publishing at once.
        shadowOf(designer).clickMenuItem(R.id.menu_send);
        Dialog cut = ShadowDialog.getLatestDialog();
        assertTrue(shows(cut.getWindow().getDecorView(), "Only the lines that fit the square will be posted."));
        cut.findViewById(R.id.btnAccept).performClick();
        waitForStart(designer, MainFeed.class);
        JSONObject post = contestEntry(contest, "Insomnia");
        assertTrue(post.getString("body").startsWith("line 1\nline 2"));
        assertFalse(post.getString("body").contains("line 60"));
        String photo = post.getJSONObject("unsplash_photo").getString("photo_link");
        // The photo link carries a 500 by 500 size in its query, and fetching it must return a
        // PNG.
        assertTrue(photo, photo.contains("w=500") && photo.contains("h=500"));
        assertEquals("image/png", ((java.net.HttpURLConnection) new java.net.URL(photo).openConnection()).getContentType());
    }

    @Test
    public void postToVideoMakesTheVideoAndDownloadsIt() throws Exception {
        String contest = contest(register("cv_host"), "Reels", "Say it moving.", "", 0);
        JSONObject me = register("cv_writer");
        paid("cv_writer", "subscription", "sapphire_plan_monthly");
        // Storage permissions are granted up front so that the video download is not held back by
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewChallengeEntryPublishActivity designer = newerDesigner(me, contest, "Tide", "comes in", "none");

        // The video menu starts six dialogs in a row, which videoDialogs accepts one by one.
        shadowOf(designer).clickMenuItem(R.id.menu_video);
        videoDialogs();
        DownloadManager downloads = (DownloadManager) designer.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the snapshot waits 2 s for the square layout
        // The download is queued only after the server has made the video, so the check polls for
        // exactly one request.
        waitFor("the video download", () -> shadowOf(downloads).getRequestCount() == 1);
        String video = shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString();
        assertTrue(video.endsWith(".mp4"));
        // The video id is the last path segment without ".mp4". For example, ".../abc.mp4" gives
        // "abc", which is then queried on the status endpoint.
        String uid = video.substring(video.lastIndexOf('/') + 1, video.length() - 4);
        assertEquals("ready", get("/mk_production10/vidstatus?str=" + uid, null).getString("body"));
        // A finished video raises the stored video counter from nothing to "1".
        assertEquals("1", MyApplication.getInstance().getPreferenceStore().getVideoCounter());
    }

    @Test
    public void postToVideoOffersThePlanWithoutSapphire() throws Exception {
        String contest = contest(register("cf_host"), "Stills", "No video here.", "", 0);
        // No plan is marked as paid for this writer, so the video flow ends with a plan offer
        // instead of a download.
        NewChallengeEntryPublishActivity designer = newerDesigner(register("cf_writer"), contest, "Still", "life", "none");
        shadowOf(designer).clickMenuItem(R.id.menu_video);
        videoDialogs();
        // After the six choices, one more dialog offers the plan. Accepting it opens
        // TrialActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        Intent plans = shadowOf(designer).getNextStartedActivity();
        assertEquals(TrialActivity.class.getName(), plans.getComponent().getClassName());

        // The billing success callback is called directly with the sapphire SKU, and it marks the
        // user premium in the helper.
        boughtAsPaid(Robolectric.buildActivity(TrialActivity.class, plans).setup().get(), "sapphire_month");
        assertEquals("1", MyApplication.getInstance().getHelper().getPremium());
        shadowOf(designer).clickMenuItem(R.id.menu_video);
        videoDialogs();
        // With premium set, a second pass through the six choices leaves the video menu item
        // disabled.
        assertFalse(ComposeTest.menu(designer).findItem(R.id.menu_video).isEnabled());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Starts a contest through the stand-in's admin path: its id. */
    private static String contest(JSONObject host, String title, String body, String rewards, int template) throws Exception {
        // Every field the admin endpoint reads is filled in. Tests pass template 0 except the
        // template test, which passes a created template's id.
        JSONObject c = new JSONObject().put("username", host.getString("username")).put("title", title)
                .put("body", body).put("rewards", rewards).put("template_id", template);
        // The contest id comes back as a string; entry and template callers parse it back to an
        // int.
        return api("POST", "/admin/challenges", null, c.toString()).getString("id");
    }

    /** A contest entry as another writer's app publishes it: its post id. */
    private static String entry(JSONObject writer, String contest, String title, String body) throws Exception {
        // The entry is built with fixed design values, so only the title, body and contest differ
        // between entries. The contest id must be numeric for parseInt.
        JSONObject post = new JSONObject().put("title", title).put("body", body).put("caption", "#WritingContest")
                .put("text_color", -16777216).put("bg_color", -1).put("text_font", "fonts/Raleway/Raleway-Regular.ttf")
                .put("text_size", 17).put("text_align", 17).put("text_bg_color", 16185078).put("draft", false)
                .put("language", "English").put("challenge_id", Integer.parseInt(contest));
        // The post is sent with the writer's own auth token, so the entry counts as that writer's
        // post, and the server's post_id is returned.
        return api("POST", "/api/v1/posts", writer.getString("auth_token"), new JSONObject().put("post", post).toString())
                .getJSONObject("post").getString("post_id");
    }

    /** The signed-in account as the server holds it. */
    private static JSONObject account(JSONObject me) throws Exception {
        // The account is read back through the push-notification details endpoint, whose "user"
        // object carries the language, subscription and session fields the tests need.
        return get("/api/v1/user/push_notification_details", me).getJSONObject("user");
    }

    /** Sends the entry from its design screen, which opens the feed and closes; the entry as the server holds it. */
    private static JSONObject sendToTheFeed(Activity designer, String contest, String title) throws Exception {
        // Order matters: the send click, then the MainFeed start, then the finishing check, and
        // only then the server read, so the entry exists before it is looked up.
        shadowOf(designer).clickMenuItem(R.id.menu_send);
        waitForStart(designer, MainFeed.class);
        assertTrue(designer.isFinishing());
        return contestEntry(contest, title);
    }

    private static JSONObject contestEntry(String contest, String title) throws Exception {
        // The entries list is read without a token and scanned in order. The first entry with a
        // matching title is returned, and an AssertionError is raised if none match.
        JSONArray posts = get("/api/v1/challenges/" + contest + "/entries", null).getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("title").equals(title)) {
                return posts.getJSONObject(i);
            }
        }
        throw new AssertionError("no entry titled " + title);
    }

    /** The contest screen as the hub's contest tile opens it, loaded. */
    private static Activity openContest() throws Exception {
        // The hub's contest tile is the route users take, so the contest screen receives whatever
        // intent the hub builds.
        GameActivity hub = Robolectric.buildActivity(GameActivity.class).setup().get();
        hub.findViewById(R.id.contest_button).performClick();
        Activity challenge = Robolectric.buildActivity(ChallengeActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        TextView title = challenge.findViewById(R.id.toolbar_desc);
        // An empty toolbar description means the contest has not loaded yet; waiting for text
        // keeps callers from asserting on a blank screen.
        waitFor("the contest", () -> title.getText().length() > 0);
        return challenge;
    }

    /**
     * The newer designer as its host would start it: signed in (the session in PreferenceStore,
     * with the plan the server holds), the contest chosen, and the draft where the compose screen
     * leaves it.
     */
    private static NewChallengeEntryPublishActivity newerDesigner(JSONObject me, String contest, String title, String body,
            String caption)
            throws Exception {
        signIn(me);
        JSONObject account = account(me);
        // The newer designer reads its session from the preference store, so the server's token,
        // name, id, email and photo are copied into it.
        MyApplication.getInstance().getPreferenceStore().saveUserSession(new app.model.Account(account.getString("auth_token"),
                account.getString("username"), account.getInt("user_id"), account.getString("email"), account.getString("photo")));
        // optString returns "" when the account has no subscription, so the stored status is set
        // only for accounts with a paid plan.
        if (!account.optString("subscription").isEmpty()) {
            MyApplication.getInstance().getPreferenceStore().setSubscriptionStatus(account.getString("subscription"));
        }
        MyApplication.getInstance().getPreferenceStore().setChallengeId(contest);
        // commit writes synchronously, so the draft is in place before the activity reads it
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE).edit()
                .putString("title", title).putString("body", body).putString("caption", caption).putString("language", "English").commit();
        NewChallengeEntryPublishActivity designer = Robolectric.buildActivity(NewChallengeEntryPublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewChallengeEntryPublishActivity.class)).setup().get();
        // Idling the looper for two seconds runs the designer's delayed start-up work before the
        // caller looks at dialogs or views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return designer;
    }

    /**
     * The billing callback as a store that took the payment would call it for this plan; test-only,
     * for the billing stand-in answers unpaid.
     */
    private static void boughtAsPaid(TrialActivity plans, String sku) throws Exception {
        // Purchase's sku field is private and set by reflection, so the callback sees the plan the
        // test names.
        Purchase purchase = new Purchase();
        java.lang.reflect.Field bought = Purchase.class.getDeclaredField("sku");
        bought.setAccessible(true);
        bought.set(purchase, sku);
        // The listener field is declared on StoreActivity but read from a TrialActivity, which
        // works only because TrialActivity inherits that field.
        java.lang.reflect.Field listener = StoreActivity.class.getDeclaredField("purchaseListener");
        listener.setAccessible(true);
        ((BillingHelper.PurchaseListener) listener.get(plans)).onPurchaseFinished(new BillingResult(0, "Purchase successful."), purchase);
    }

    /** Next through the video's six choices (background, audio, pause, narrator, transparency, design). */
    private static void videoDialogs() {
        // Each positive click opens the next dialog. Idling the looper between clicks lets it show
        // before getLatestAlertDialog is called again, and a missing dialog makes the loop fail.
        for (int step = 0; step < 6; step++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The design screen of an entry written from the current contest. */
    private static NewEntryPublishActivity designScreen(String title, String body) throws Exception {
        Activity challenge = openContest();
        // The steps repeat the compose-and-send path of the publishing test, but the caller's
        // title and body are typed in instead of fixed text.
        challenge.findViewById(R.id.btn_submit).performClick();
        NewEntryActivity writer = Robolectric.buildActivity(NewEntryActivity.class, shadowOf(challenge).getNextStartedActivity()).setup().get();
        ((EditText) writer.findViewById(R.id.title)).setText(title);
        ((EditText) writer.findViewById(R.id.body)).setText(body);
        shadowOf(writer).clickMenuItem(R.id.menu_send);
        NewEntryPublishActivity publisher = Robolectric.buildActivity(NewEntryPublishActivity.class,
                shadowOf(writer).getNextStartedActivity()).setup().get();
        // the banner's answer starts the template's background load, which fits the text to the square
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return publisher;
    }

    /** The view of the list screen's tab that holds a fragment of this class. */
    private static View tab(FragmentActivity screen, Class<? extends Fragment> kind) {
        // The first fragment of the class wins, and its view is returned. Finding no such fragment
        // is an assertion failure, not a null.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " tab");
    }

    /** How many rows the tab's list holds. */
    private static int rows(View tab) {
        RecyclerView list = tab.findViewById(R.id.rvFeed);
        // A missing adapter gives -1, not 0, so waits for 3 or 4 rows stay false until the list
        // has been set up.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Whether a view at or below this one (shown or not) holds the text. */
    private static boolean shows(View view, String text) {
        // Passing false to findView means hidden views are searched too, so a match does not prove
        // the text is on screen.
        return findView(view, false, v -> holdsText(v, text)) != null;
    }
}
