/*
 * Drives three screens with Robolectric, each started the way an outside host would start it: the
 * writing-suggestion chat that allows one suggestion a day, the signed-out preview feed of
 * nominated posts, and the category grid that leads through a results screen to a hashtag screen.
 * Each test builds its own accounts and posts through the inherited harness calls and signs in
 * where a session is needed. It then builds the activity and either idles the main looper or polls
 * a condition until the screen or the server reaches the expected state. The chat tests seed and
 * read back the last-suggestion stamp held by the application's helper and compare it with TODAY.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.login.SignUpActivity;
import io.mi.ra.kee.ui.testAndDelete.ChatAIActivity;
import io.mi.ra.kee.ui.testAndDelete.HashTagListActivity;
import io.mi.ra.kee.ui.testAndDelete.HashTagResultsActivity;
import io.mi.ra.kee.ui.testAndDelete.ImageStoreActivity;
import io.mi.ra.kee.ui.testAndDelete.ListViewPostListStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs V1 to V3, the other versions' screens that nothing in the app starts: the AI writing chat,
 * the guest preview feed and the category grid, each started as the host would.
 */
public class OtherVersionsTest extends AppHarness {

    /**
     * Computed once, when the class loads, in the default time zone. It uses the same eight-digit
     * year-month-day pattern as the stamp that the chat tests read back from the helper.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    // ---- V1: AI writing chat --------------------------------------------------------------------

    @Test
    public void aiChatGivesOneSuggestionAndThenRefusesASecondThatDay() throws Exception {
        // Each test uses a fresh account, signed in before the chat is built, so the screen starts
        // with that session and its helper stamp begins unset.
        signIn(register("ai_asker"));
        ChatAIActivity chat = Robolectric.buildActivity(ChatAIActivity.class).setup().get();
        // The greeting is already there right after setup, before any question is sent.
        assertTrue(chatShows(chat, "Would you like a suggestion?"));

        // The listener must be registered before the question is sent; otherwise the suggestion
        // request would finish without being recorded.
        java.util.List<String> sent = new java.util.ArrayList<>();
        MyApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> sent.add(request.getUrl()));
        ask(chat, "The quiet river at night");
        // The reply follows the words of the question, so a phrase built from "river" or "night"
        // identifies this particular answer.
        waitFor("the suggestion", () -> chatShows(chat, "and the night remembers the quiet"));
        // the token and the user's text go out encrypted
        assertTrue(sent.toString(), sent.stream().anyMatch(url -> url.startsWith("https://") && url.contains("/api/gentext")));
        // Only a suggestion that arrives writes the stamp. The later tests check that refusals and
        // failed answers leave it unset.
        assertEquals(TODAY, MyApplication.getInstance().getHelper().getLastSuggestionDate());

        // The second question of the day gets the refusal right after ask idles the looper. The
        // next assertion shows that no second suggestion was fetched for it.
        ask(chat, "Morning light on the hills");
        assertTrue(chatShows(chat, "you can only ask me one suggestion per day"));
        assertFalse(chatShows(chat, "remembers the morning"));
    }

    @Test
    public void aSuggestionAskedEarlierTodayIsRefusedOnTheNextVisit() throws Exception {
        signIn(register("ai_returning"));
        // Seeding today's stamp before the chat is built stands for a suggestion taken on an
        // earlier visit the same day.
        MyApplication.getInstance().getHelper().setLastSuggestionDate(TODAY);
        ChatAIActivity chat = Robolectric.buildActivity(ChatAIActivity.class).setup().get();
        ask(chat, "Stars above the sleeping town");
        assertTrue(chatShows(chat, "you can only ask me one suggestion per day"));
    }

    @Test
    public void aSuggestionFromAnEarlierDayDoesNotBlockToday() throws Exception {
        signIn(register("ai_yesterday"));
        // Any stamp that differs from TODAY counts as an earlier day, so the limit does not apply.
        MyApplication.getInstance().getHelper().setLastSuggestionDate("20000101");
        ChatAIActivity chat = Robolectric.buildActivity(ChatAIActivity.class).setup().get();
        ask(chat, "Autumn leaves");
        waitFor("the suggestion", () -> chatShows(chat, "and the leaves remembers the autumn"));
        // The old stamp is overwritten with today's once the new suggestion arrives.
        assertEquals(TODAY, MyApplication.getInstance().getHelper().getLastSuggestionDate());
    }

    @Test
    public void tooManyWordsOrSpecialCharactersAreRefusedWithoutUsingTheDaysSuggestion() throws Exception {
        signIn(register("ai_wordy"));
        ChatAIActivity chat = Robolectric.buildActivity(ChatAIActivity.class).setup().get();
        // Eleven words trip the word-count refusal.
        ask(chat, "one two three four five six seven eight nine ten eleven");
        assertTrue(chatShows(chat, "that's too many words"));
        // The comma and the exclamation mark trip the special-character refusal.
        ask(chat, "hello, world!");
        assertTrue(chatShows(chat, "I don't understand special characters"));
        // Null shows that neither refusal wrote a stamp for this new account.
        assertNull(MyApplication.getInstance().getHelper().getLastSuggestionDate());
    }

    @Test
    public void aFailedSuggestionDoesNotUseUpTheDay() throws Exception {
        signIn(register("ai_small_words"));
        ChatAIActivity chat = Robolectric.buildActivity(ChatAIActivity.class).setup().get();
        // Only short function words are sent, so the writer asks for more words. Because that
        // answer counts as a failure, no stamp is written.
        ask(chat, "the and of");
        waitFor("the writer's answer", () -> chatShows(chat, "Give me a few words to start from."));
        assertNull(MyApplication.getInstance().getHelper().getLastSuggestionDate());
    }

    @Test
    public void longPressCopiesTheSuggestionWithoutTheHelpersName() throws Exception {
        signIn(register("ai_copier"));
        ChatAIActivity chat = Robolectric.buildActivity(ChatAIActivity.class).setup().get();
        ask(chat, "Winter garden");
        waitFor("the suggestion", () -> chatShows(chat, "and the garden remembers the winter"));
        View row = chatRow(chat, "and the garden remembers the winter");
        // The long-press handler is called directly with the laid-out row and position 0. True
        // means the event was consumed.
        assertTrue(chat.onItemLongClick(row, 0));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The clip holds the question, a comma and a newline, and then the suggestion.
        assertTrue(copied, copied.contains("Winter garden,\nand the garden remembers the winter"));
        // The handle of the reply's author is left out of the copied text.
        assertFalse(copied, copied.contains("@quill_helper"));
    }

    @Test
    public void noAdsBuyerSeesNoBannerInTheChat() throws Exception {
        // The account has to exist before paid can attach the no-ads purchase flag to it. Signing
        // in with paid's result gives the chat a session that carries the flag.
        register("ai_paid");
        signIn(paid("ai_paid", "no_ads_purchased", "1"));
        ChatAIActivity paid = Robolectric.buildActivity(ChatAIActivity.class).setup().get();
        assertEquals(View.GONE, paid.findViewById(R.id.adview).getVisibility());

        // A second, unpaid session in the same test sees the banner, which shows that banner
        // visibility follows the current session.
        signIn(register("ai_free"));
        ChatAIActivity free = Robolectric.buildActivity(ChatAIActivity.class).setup().get();
        assertEquals(View.VISIBLE, free.findViewById(R.id.adview).getVisibility());
    }

    // ---- V2: guest preview feed -----------------------------------------------------------------

    @Test
    public void guestSeesEditorsChoiceAndALikeSendsToSignUp() throws Exception {
        // The post is nominated before the preview is built, so it is already in the editor's
        // choice when the feed loads.
        JSONObject post = chosenPost("choice_writer", "Chosen words");

        ListViewPostListStart guest = Robolectric.buildActivity(ListViewPostListStart.class).setup().get();
        waitFor("the chosen post", () -> shows(guest, "Chosen words"));
        assertTrue(shows(guest, "choice_writer"));
        assertTrue(shows(guest, "sponsored"));

        // A guest's like does not navigate straight away.
        row(guest, "Chosen words").findViewById(R.id.btnLike).performClick();
        assertNull(shadowOf(guest).getNextStartedActivity());
        // Advancing the main looper by two seconds runs the delayed hand-off to sign-up, after
        // which the preview finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(SignUpActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());
        // The unauthenticated read shows that the guest's tap recorded no like: the count is still
        // "0".
        assertEquals("0", get("/api/v1/posts/" + post.getString("post_id"), null).getJSONObject("posts").getString("likes_count"));
    }

    @Test
    public void guestCommentTapGoesToSignUpAtOnce() throws Exception {
        chosenPost("choice_commented", "Talk about it");
        ListViewPostListStart guest = Robolectric.buildActivity(ListViewPostListStart.class).setup().get();
        waitFor("the chosen post", () -> shows(guest, "Talk about it"));
        // A comment tap, unlike a like, starts sign-up without any delay.
        row(guest, "Talk about it").findViewById(R.id.btnComments).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());
    }

    @Test
    public void offlineGuestGetsARetryButtonThatLoadsOnceOnline() throws Exception {
        chosenPost("choice_retried", "Worth the wait");
        // The current network info is saved before it is cleared, so the connection can be
        // restored later in the test.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the preview starts in its offline state and shows the retry
        // button.
        shadowOf(network).setActiveNetworkInfo(null);

        ListViewPostListStart guest = Robolectric.buildActivity(ListViewPostListStart.class).setup().get();
        // Idling runs the posted startup work, so the button's visibility has settled before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.fab).getVisibility());
        // The connection is restored before the retry is tapped; otherwise the reload would find
        // the preview still offline.
        shadowOf(network).setActiveNetworkInfo(online);
        guest.findViewById(R.id.fab).performClick();
        waitFor("the chosen post", () -> shows(guest, "Worth the wait"));
        assertEquals(View.GONE, guest.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void guestMenuOpensSignUpAndKeepsThePreview() {
        ListViewPostListStart guest = Robolectric.buildActivity(ListViewPostListStart.class).setup().get();
        // True means the menu item was handled. Sign-up starts but the preview stays open, unlike
        // after the like and comment taps.
        assertTrue(shadowOf(guest).clickMenuItem(R.id.menu_add_users));
        assertEquals(SignUpActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertFalse(guest.isFinishing());
    }

    @Test
    public void aStoredSessionSkipsThePreviewForTheFeed() throws Exception {
        signIn(register("choice_member"));
        // Only create() is run, because the redirect to the feed and the finish already happen in
        // onCreate when a session is stored.
        Activity guest = Robolectric.buildActivity(ListViewPostListStart.class).create().get();
        assertEquals(MainFeed.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());
    }

    // ---- V3: category grid ----------------------------------------------------------------------

    @Test
    public void categoryGridLeadsThroughTheResultsToTheHashtagScreen() throws Exception {
        // A post tagged #Poetry gives the hashtag screen at the end of the chain something to
        // show.
        publish(register("poet_writer"), "Verses at dawn", "Lines", "#Poetry");
        ImageStoreActivity store = Robolectric.buildActivity(ImageStoreActivity.class).setup().get();
        assertTrue(shows(store, "Nature"));
        // The tap starts the results screen; the Intent is captured so it can be replayed.
        tap(store, "Poetry");
        Intent results = shadowOf(store).getNextStartedActivity();
        assertEquals(HashTagResultsActivity.class.getName(), results.getComponent().getClassName());

        // The results screen is built from the captured Intent, so it receives exactly the extras
        // the grid put on it.
        HashTagResultsActivity category = Robolectric.buildActivity(HashTagResultsActivity.class, results).setup().get();
        assertEquals("Poetry", category.getSupportActionBar().getTitle().toString());
        tap(category, "Poetry");
        Intent hashtag = shadowOf(category).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), hashtag.getComponent().getClassName());
        // The hashtag extra is the bare name, without the "#" that the hashtag screen later adds
        // to its title.
        assertEquals("Poetry", hashtag.getStringExtra("hashtag"));

        // The grid and the results screen work without a session; a reader is signed in only
        // before the hashtag screen, which loads the posts.
        signIn(register("poet_reader"));
        HashTagActivity tag = Robolectric.buildActivity(HashTagActivity.class, hashtag).setup().get();
        assertEquals("#Poetry", tag.getSupportActionBar().getTitle().toString());
        waitFor("the tagged post", () -> shows(tag, "Verses at dawn"));
    }

    @Test
    public void hashtagListOpensTheTappedTag() {
        // The Intent is built by hand here, and its "hashtag" extra becomes the list's title.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HashTagListActivity.class).putExtra("hashtag", "Topics");
        HashTagListActivity list = Robolectric.buildActivity(HashTagListActivity.class, start).setup().get();
        assertEquals("Topics", list.getSupportActionBar().getTitle().toString());
        tap(list, "Travel");
        Intent hashtag = shadowOf(list).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), hashtag.getComponent().getClassName());
        assertEquals("Travel", hashtag.getStringExtra("hashtag"));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** A post by this new writer that another user has nominated, so that it is in the editor's choice. */
    private static JSONObject chosenPost(String writer, String title) throws Exception {
        // The writer publishes the post, and a second account derived from the writer's name (for
        // example "choice_writer_fan") boosts it. Each call therefore needs a writer name that has
        // not been used before.
        JSONObject post = publish(register(writer), title, "A body worth reading", "#chosen");
        api("POST", "/api/v1/posts/" + post.getString("post_id") + "/boost", register(writer + "_fan").getString("auth_token"), null);
        return post;
    }

    private static void ask(ChatAIActivity chat, String words) {
        ((EditText) chat.findViewById(R.id.etComment)).setText(words);
        chat.findViewById(R.id.btnSendComment).performClick();
        // Idling the main looper delivers the local replies and refusals before ask returns;
        // answers that come from the network still need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the chat's last rows show this text (the list is scrolled to its end first). */
    private static boolean chatShows(ChatAIActivity chat, String text) {
        // chatRow fails with an AssertionError when no row matches. Turning that into false lets
        // waitFor poll this method.
        try {
            chatRow(chat, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static View chatRow(ChatAIActivity chat, String text) {
        RecyclerView list = chat.findViewById(R.id.rvComments);
        // The list scrolls to its last index: with four items, that is position 3.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Measuring and laying out at the current size makes the scroll take effect at once, so
        // the last rows exist as child views for commentRow to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return commentRow(chat, text);
    }

    /** A finger's tap on the grid tile named this. */
    private static void tap(Activity screen, String name) {
        RecyclerView grid = screen.findViewById(R.id.rv);
        // The tile's name view has to equal the given name exactly; a partial match is not enough.
        View tile = shownRow(grid, R.id.name, name::equals);
        if (tile == null) {
            throw new AssertionError("no tile named " + name);
        }
        // The child's adapter position is what tapRow needs in order to click the tile.
        tapRow(grid, grid.getChildAdapterPosition(tile));
    }
}
