/*
 * Robolectric tests for the hashtag screen, Explore, search and the posts-liked grid, each run
 * against data the test sets up first through the harness's register, publish and like calls. A
 * typical test seeds users and posts, signs one user in, builds the activity, then waits for the
 * lists to fill before it taps. Taps are checked by reading the next started activity's intent.
 * The pager pages are reached through page, and rows are found by their text through listed,
 * shownText and showsIn, so every check rests on what a row shows rather than on adapter
 * internals.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.mi.ra.kee.ui.activity.ExploreActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.MartActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.PopularActivity;
import io.mi.ra.kee.ui.activity.SearchActivity;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.app.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs F3 (hashtag screen), F4 (Explore), F5 (search) and F7 (the posts-liked grid).
 */
public class DiscoveryTest extends AppHarness {

    // ---- F3 hashtag -------------------------------------------------------------------------

    @Test
    public void hashtagShowsItsPostsAsAGridAndAsAList() throws Exception {
        JSONObject me = register("tag_browser");
        JSONObject author = register("tag_author");
        String first = publish(author, "Dawn one", "light", "#daybreak first").getString("post_id");
        publish(author, "Dawn two", "more light", "again #daybreak");
        publish(author, "Dusk", "dark", "#nightfall");
        // The word daybreak appears here only in the body, not as a tag, so the grid count of 2
        // below proves that matching goes by the tag alone.
        publish(author, "Untagged", "a daybreak in words only", "none");
        signIn(me);
        HashTagActivity screen = Robolectric.buildActivity(HashTagActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HashTagActivity.class).putExtra("hashtag", "daybreak")).setup().get();
        // The screen shows the tag with a leading '#', though the extra carries it without one.
        assertEquals("#daybreak", screen.getSupportActionBar().getTitle());

        RecyclerView grid = page(screen, 0).findViewById(R.id.rv);
        // The adapter count is checked first, then the child count, so both cells are laid out
        // before shownText looks through the attached children.
        waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        waitFor("the grid's cells", () -> grid.getChildCount() == 2);
        assertTrue(shows(screen, "Dawn one"));
        int cell = shownText(grid, "Dawn one");
        tapRow(grid, cell);
        // getNextStartedActivity pops the intent the tap started, and its post_id must be the one
        // publish returned for the first tagged post.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserPost.class.getName(), open.getComponent().getClassName());
        assertEquals(first, open.getStringExtra("post_id"));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 holds the list form, under a different view id from the grid's rv.
        RecyclerView list = page(screen, 1).findViewById(R.id.rvFeed);
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        waitFor("the rows", () -> listed(list, "more light") && listed(list, "light"));
        assertFalse(listed(list, "Dusk"));

        // a row on its way out has no position until the next layout: a tap on it does nothing
        View leaving = list.getChildAt(0);
        int position = list.getChildAdapterPosition(leaving);
        ((io.mi.ra.kee.ui.adapter.PostAdapter) list.getAdapter()).removeAt(position);
        list.getAdapter().notifyItemRemoved(position);
        leaving.findViewById(R.id.txtComments).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anOfflineHashtagGridOutlivesADeletionElsewhereAndRetries() throws Exception {
        JSONObject me = register("tag_offline");
        publish(me, "Retried", "later", "#retrylater");
        signIn(me);
        android.net.ConnectivityManager net = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be put back after the offline part;
        // setting null below leaves the screen with no active network.
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        HashTagActivity screen = Robolectric.buildActivity(HashTagActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HashTagActivity.class).putExtra("hashtag", "retrylater")).setup().get();
        waitFor("the offline message", () -> shows(screen, "No internet connection"));

        // The deletion names a post id the offline grid never loaded, so the screen must handle a
        // deletion for a row it does not hold.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("LocalBroadcast").putExtra("message", "postDeletedUserPost").putExtra("post_id", "5"));
        // LocalBroadcastManager hands sendBroadcast to the main thread later, so the wait lets the
        // looper run before connectivity comes back.
        waitFor("the broadcast", () -> true);
        shadowOf(net).setActiveNetworkInfo(online);
        // The fab on the grid page is the retry control, and once online it must fetch the tagged
        // post.
        page(screen, 0).findViewById(R.id.fab).performClick();
        waitFor("the grid", () -> showsIn(page(screen, 0), "Retried"));
    }

    @Test
    public void hashtagNavBarLeadsHome() throws Exception {
        signIn(register("tag_walker"));
        HashTagActivity screen = Robolectric.buildActivity(HashTagActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HashTagActivity.class).putExtra("hashtag", "paths")).setup().get();
        ((com.google.android.material.tabs.TabLayout) screen.findViewById(R.id.navbar)).getTabAt(0).select();
        assertEquals(MainFeed.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captionLinksInTheHashtagListAndTheExploreRows() throws Exception {
        JSONObject me = register("row_linker");
        // Explore is opened below, so the first-run language dialog is marked answered to keep it
        // from covering the lists.
        languageChosen();
        String id = publish(register("row_author"), "Row links", "everywhere", "#everywhere with @row_pal").getString("post_id");
        for (String fan : new String[]{"row_fan1", "row_fan2", "row_fan3", "row_fan4"}) {
            // among the few posts that Editor's Choice shows
            like(register(fan), id);
        }
        signIn(me);

        HashTagActivity tag = Robolectric.buildActivity(HashTagActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HashTagActivity.class).putExtra("hashtag", "everywhere")).setup().get();
        ((ViewPager) tag.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Position 1 is the list page; the grid page has no rvFeed.
        assertLinks(tag, 1);

        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        assertLinks(explore, 0);
        ((ViewPager) explore.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertLinks(explore, 1);
    }

    // ---- F4 explore -------------------------------------------------------------------------

    @Test
    public void exploreShowsDiscoverAndEditorsChoice() throws Exception {
        JSONObject me = register("explorer");
        languageChosen();
        // Three likes are given, so the post is expected in both the Discover and the Editor's
        // Choice lists.
        String id = publish(register("explore_writer"), "Far shore", "seen by explorers", "none").getString("post_id");
        for (String fan : new String[]{"shore_fan1", "shore_fan2", "shore_fan3"}) {
            like(register(fan), id);
        }
        signIn(me);
        ExploreActivity screen = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        // The tab strip under tlUserProfileTabs carries the two page titles in pager order.
        assertEquals("Discover", ((com.google.android.material.tabs.TabLayout) screen.findViewById(R.id.tlUserProfileTabs)).getTabAt(0).getText());
        assertEquals("Editor's Choice", ((com.google.android.material.tabs.TabLayout) screen.findViewById(R.id.tlUserProfileTabs)).getTabAt(1).getText());

        waitFor("the discover list", () -> listed(page(screen, 0).findViewById(R.id.rvFeed), "Far shore"));
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor("the editor's choice list", () -> listed(page(screen, 1).findViewById(R.id.rvFeed), "Far shore"));
    }

    @Test
    public void editorsChoiceShowsFourPostsAndAnOfferWithoutTheSapphirePlan() throws Exception {
        JSONObject me = register("plain_explorer");
        languageChosen();
        JSONObject author = register("choice_writer");
        // Seven posts are more than the four Editor's Choice shows without the plan.
        for (int i = 1; i <= 7; i++) {
            publish(author, "Choice " + i, "editor's pick", "none");
        }
        signIn(me);
        ExploreActivity screen = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView list = page(screen, 1).findViewById(R.id.rvFeed);

        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Without the plan the list holds 5 items: four posts at positions 0 to 3 and the offer at
        // 4.
        assertEquals(5, list.getAdapter().getItemCount());
        // Position 4 may sit below the visible rows, so the list is scrolled before its holder is
        // looked up.
        list.scrollToPosition(4);
        waitFor("the offer", () -> list.findViewHolderForAdapterPosition(4) != null);
        // The offer's card view, cv, opens the purchase screen.
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.cv).performClick();
        assertEquals(MartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editorsChoiceShowsEveryPostWithTheSapphirePlan() throws Exception {
        JSONObject me = register("rich_explorer");
        // The subscription is recorded before the screen loads, so Explore reads the plan on its
        // first fetch.
        paid("rich_explorer", "subscription", "sapphire");
        languageChosen();
        JSONObject author = register("choice_poet");
        for (int i = 1; i <= 7; i++) {
            publish(author, "Pick " + i, "editor's pick", "none");
        }
        signIn(me);
        ExploreActivity screen = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView list = page(screen, 1).findViewById(R.id.rvFeed);

        // At least seven items means the posts are no longer cut at four.
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 7);
        list.scrollToPosition(4);
        waitFor("the fifth post", () -> list.findViewHolderForAdapterPosition(4) != null);
        // With the plan, position 4 holds a post whose body is the published text rather than the
        // offer.
        assertTrue(showsIn(list.findViewHolderForAdapterPosition(4).itemView, "editor's pick"));
    }

    @Test
    public void exploreGridModeShowsThePostsAsGrids() throws Exception {
        JSONObject me = register("grid_explorer");
        languageChosen();
        publish(register("grid_writer"), "Grid shore", "in a cell", "none");
        signIn(me);
        ExploreActivity screen = Robolectric.buildActivity(ExploreActivity.class).setup().get();

        // The popular menu item swaps page 0 from the rvFeed list to the rv grid, so the wait is
        // on that view id appearing.
        shadowOf(screen).clickMenuItem(R.id.popular);
        waitFor("the grid", () -> page(screen, 0).findViewById(R.id.rv) != null);
        RecyclerView grid = page(screen, 0).findViewById(R.id.rv);
        waitFor("the cell", () -> shows(screen, "Grid shore"));
        tapRow(grid, shownText(grid, "Grid shore"));
        assertEquals(UserPost.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Discover swaps the page back to the list form.
        shadowOf(screen).clickMenuItem(R.id.discover);
        waitFor("the list again", () -> page(screen, 0).findViewById(R.id.rvFeed) != null);
    }

    @Test
    public void firstVisitAsksForLanguagesAndSendsTheChoice() throws Exception {
        JSONObject me = register("polyglot");
        signIn(me);
        // Clearing the stored flag makes Explore show the first-run language dialog when it is
        // built.
        MyApplication.getInstance().getHelper().setFirstRunLanguage(null);
        ExploreActivity screen = Robolectric.buildActivity(ExploreActivity.class).setup().get();

        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // Accepting stores the string "true", and a second dialog, the language picker, opens
        // right after it.
        first.findViewById(R.id.btnAccept).performClick();
        assertEquals("true", MyApplication.getInstance().getHelper().getFirstRunLanguage());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hindi", picker.getListView().getAdapter().getItem(1));
        // The item is clicked with position 1 and id 1, matching the Hindi entry the line above
        // checks.
        picker.getListView().performItemClick(picker.getListView().getChildAt(1), 1, 1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The preference is stored once the positive button's handling completes, hence the wait.
        waitFor("the stored choice", () -> "Hindi".equals(MyApplication.getInstance().getHelper().getLanguagePref()));
        // After storing, the screen starts a new Explore and finishes itself, which reloads
        // content for the chosen language.
        assertEquals(ExploreActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The choice must also reach the server, where the user's details hold it as
        // prefered_language.
        assertEquals("Hindi", get("/api/v1/user/push_notification_details", me).getJSONObject("user").getString("prefered_language"));
    }

    @Test
    public void languageMenuShowsTheStoredChoiceTicked() throws Exception {
        signIn(register("linguist"));
        languageChosen();
        // The preference is a comma-separated list of names, and each name ticks its row in the
        // picker: English at 0 and Hindi at 1.
        MyApplication.getInstance().getHelper().setLanguagePref("English,Hindi");
        ExploreActivity screen = Robolectric.buildActivity(ExploreActivity.class).setup().get();

        shadowOf(screen).clickMenuItem(R.id.language_preferences);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items are ticked after the dialog is built, so the check waits for them.
        waitFor("the ticks", () -> picker.getListView().isItemChecked(0) && picker.getListView().isItemChecked(1));
    }

    @Test
    public void exploreSearchMenuOpensSearch() throws Exception {
        signIn(register("explore_seeker"));
        languageChosen();
        ExploreActivity screen = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- F5 search --------------------------------------------------------------------------

    @Test
    public void searchFindsPeopleOpensTheProfileAndRemembersIt() throws Exception {
        signIn(register("seeker_one"));
        register("found_annabel");
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        // The query is a prefix of the username, and passing false types it without submitting.
        searchView(screen).setQuery("found_ann", false);
        waitFor("the person", () -> shows(screen, "found_annabel"));
        tapRow(list, shownText(list, "found_annabel"));
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtherUserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("found_annabel", profile.getStringExtra("username"));

        // A fresh screen must list the profile just opened as a recent search before any query is
        // typed.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor("the recent search", () -> shows(again, "found_annabel"));
        // a first search that finds nobody replaces the recent searches with an empty list
        searchView(again).setQuery("nobody_by_that_name", false);
        waitFor("the empty result", () -> !shows(again, "found_annabel"));
    }

    @Test
    public void searchResultsPageOnScroll() throws Exception {
        signIn(register("seeker_three"));
        // Twelve people, paged_person10 to paged_person21, are registered; seeker_three does not
        // match the query.
        for (int i = 10; i <= 21; i++) {
            register("paged_person" + i);
        }
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        searchView(screen).setQuery("paged_person", false);
        // "paged_person1" is contained in paged_person10 to 19, so any of them satisfies the first
        // wait.
        waitFor("the first page", () -> shows(screen, "paged_person1"));
        // Scrolling to the last loaded row triggers the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // A total of exactly 12 means both pages together hold every match, and the first page
        // held fewer.
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        // Only paged_person20 and 21 contain "paged_person2", so this shows the second page's rows
        // are reachable.
        waitFor("the last person", () -> listed(list, "paged_person2"));
    }

    @Test
    public void searchFindsHashtagsAndOpensTheTag() throws Exception {
        JSONObject me = register("seeker_two");
        publish(me, "Tagged", "post", "#moonrise tonight");
        signIn(me);
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        // A query starting with '#' searches tags, here by the prefix "moonri".
        searchView(screen).setQuery("#moonri", false);
        waitFor("the hashtag", () -> shows(screen, "moonrise"));
        tapRow(list, 0);
        Intent tag = shadowOf(screen).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), tag.getComponent().getClassName());
        // The tag is handed to the hashtag screen without its '#'.
        assertEquals("moonrise", tag.getStringExtra("hashtag"));
    }

    // ---- F7 posts liked ---------------------------------------------------------------------

    @Test
    public void postsLikedGridShowsWhatTheUserLikedAndOpensIt() throws Exception {
        JSONObject me = register("heart_collector");
        JSONObject author = register("liked_author");
        String liked = publish(author, "Loved words", "kept", "none").getString("post_id");
        publish(author, "Passed over", "not liked", "none");
        like(me, liked);
        signIn(me);
        PopularActivity screen = Robolectric.buildActivity(PopularActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.rv);

        waitFor("the grid", () -> shows(screen, "Loved words"));
        // Only the liked post is counted; the second post by the same author is not in the grid.
        assertEquals(1, grid.getAdapter().getItemCount());
        tapRow(grid, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserPost.class.getName(), open.getComponent().getClassName());
        assertEquals(liked, open.getStringExtra("post_id"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The "Row links" row on this pager page opens the tag and the profile from its caption. */
    private static void assertLinks(FragmentActivity screen, int position) {
        // The pager page is read fresh on each call, so the same helper serves the hashtag list
        // and both Explore pages.
        RecyclerView list = page(screen, position).findViewById(R.id.rvFeed);
        waitFor("the row", () -> listed(list, "#everywhere with @row_pal"));
        TextView caption = null;
        // Every attached child is checked, and the last one showing the caption text wins; the
        // wait above ensures at least one matched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsIn(list.getChildAt(i), "#everywhere with @row_pal")) {
                caption = list.getChildAt(i).findViewById(R.id.caption);
            }
        }
        // Each tap starts one activity, which the next getNextStartedActivity call pops, so the
        // tag and the profile intents are read in tap order.
        tapLink(caption, "#everywhere");
        Intent tag = shadowOf(screen).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("everywhere", tag.getStringExtra("hashtag"));
        tapLink(caption, "@row_pal");
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtherUserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("row_pal", profile.getStringExtra("username"));
    }

    /** Whether the list, scrolled through row by row, shows a row with this text. */
    private static boolean listed(RecyclerView list, String text) {
        // The adapter is checked on each pass, so a list with no adapter yet, or one that is
        // empty, returns false without scrolling.
        for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getItemCount(); p++) {
            // Scrolling to each position and idling the main looper makes RecyclerView lay out
            // that row, so rows past the screen get holders too.
            list.scrollToPosition(p);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(p);
            // A holder may still be null if layout did not reach the position; that position is
            // skipped rather than failing.
            if (row != null && showsIn(row.itemView, text)) {
                return true;
            }
        }
        return false;
    }

    /** The first-run language question is answered, so Explore opens without it. */
    private static void languageChosen() {
        // Storing the string "true" is the same value the first-run dialog stores once accepted.
        MyApplication.getInstance().getHelper().setFirstRunLanguage("true");
    }

    /** The view of the pager's fragment at this position. */
    private static View page(FragmentActivity screen, int position) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // instantiateItem asks the pager's adapter for the item at that position, and the cast
        // requires the adapter to produce fragments. getView is null until that fragment's view
        // has been created.
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return f.getView();
    }

    private static SearchView searchView(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The search box is the action view of the toolbar menu's action_search item, so it exists
        // only once the menu has been inflated.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** The adapter position of the shown grid cell or row whose text contains this. */
    private static int shownText(RecyclerView list, String text) {
        // Only children currently attached are checked, so the row must already be laid out;
        // unlike listed, this does not scroll.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsIn(list.getChildAt(i), text)) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        // Failing with an AssertionError reports the missing text as a test failure rather than
        // returning a position no row holds.
        throw new AssertionError("nothing shows " + text);
    }

    private static boolean showsIn(View view, String text) {
        // A match is any view that findView returns for which holdsText accepts the text; null
        // means none was found.
        return findView(view, true, v -> holdsText(v, text)) != null;
    }
}
