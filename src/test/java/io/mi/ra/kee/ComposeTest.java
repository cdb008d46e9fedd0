/*
 * Robolectric tests for writing, editing and listing posts and drafts against the backend that
 * AppHarness reaches. The compose and edit screens hand text to the design screens partly through
 * the "SELNEZO" preferences (caption, language, title) and partly through intents. The tests
 * therefore check both the preferences and the started intents. Drafts and published posts are
 * made through the posts API by the draft and publish helpers. editIntent fills the same
 * preferences and extras that the feed and drafts screens set, so the editor can be opened without
 * them. The tag buttons append fixed hashtags to the caption, such as #love for tag2, #nature for
 * tag1, #travel for tag3 and #life for tag4.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import io.mi.ra.kee.ui.Chat.ChatActivity;
import io.mi.ra.kee.ui.activity.DraftsActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.NewPostActivity;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.NewPostPublishActivity;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.callouts.RichEditorView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Writing posts: compose (C1), @mentions (C2), save a draft (C3), edit a draft, post or repost
 * text and delete a draft (C8), and the drafts list (C10).
 */
public class ComposeTest extends AppHarness {

    // ---- C1 compose ----------------------------------------------------------------------------

    @Test
    public void composeHandsTheWrittenPostToTheDesigner() throws Exception {
        signIn(register("c1_writer"));
        // openCompose sets the first-run flag, so no tips dialog covers the screen.
        NewPostActivity compose = openCompose();

        type(compose, R.id.title, "Morning");
        type(compose, R.id.body, "Light on the water");
        type(compose, R.id.caption, "for the early ones");
        // tag2 adds "#love". tag9 is clicked twice, which toggles it off again, so only "#love" is
        // added after the typed caption.
        compose.findViewById(R.id.tag2).performClick();
        compose.findViewById(R.id.tag9).performClick();
        compose.findViewById(R.id.tag9).performClick();
        pickLanguage(compose, "French");
        // Sending starts the designer and hands over the caption and language through preferences,
        // not as extras.
        shadowOf(compose).clickMenuItem(R.id.menu_send);

        Intent design = shadowOf(compose).getNextStartedActivity();
        assertEquals(NewPostPublishActivity.class.getName(), design.getComponent().getClassName());
        assertEquals("for the early ones  #love ", prefs().getString("caption", null));
        assertEquals("French", prefs().getString("language", null));
        Activity designer = Robolectric.buildActivity(NewPostPublishActivity.class, design).setup().get();
        assertTrue(shows(designer, "Morning"));
        assertTrue(shows(designer, "Light on the water"));
    }

    @Test
    public void firstRunTipsShowOnceAndUnfinishedTextComesBack() throws Exception {
        signIn(register("c1_returner"));
        // This screen is built without openCompose, so the first-run tips appear. Once they are
        // accepted they are not shown again.
        ActivityController<NewPostActivity> first = Robolectric.buildActivity(NewPostActivity.class).setup();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        tips.findViewById(R.id.btnAccept).performClick();
        type(first.get(), R.id.title, "Half a thought");
        type(first.get(), R.id.body, "to be continued");
        first.get().findViewById(R.id.tag1).performClick();
        // Pausing, stopping and destroying the screen is what keeps the unfinished title, body and
        // tag for the next opening.
        first.pause().stop().destroy();

        ShadowDialog.reset();
        NewPostActivity again = Robolectric.buildActivity(NewPostActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Half a thought", text(again, R.id.title));
        assertEquals("to be continued", text(again, R.id.body));
        // The tag1 choice comes back as "#nature" in the caption.
        assertEquals("#nature", text(again, R.id.caption).trim());
    }

    @Test
    public void sendNeedsATitleOrBodyALanguageAndAtMostTenMentions() throws Exception {
        signIn(register("c1_careless"));
        NewPostActivity compose = openCompose();

        // The checks run in order and each failure stops the send: first an empty title and body,
        // then no language, then more than ten mentions.
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        assertEquals(compose.getString(R.string.err_msg_body), ((EditText) compose.findViewById(R.id.body)).getError().toString());

        type(compose, R.id.body, "words");
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        assertEquals("language required", ((MaterialBetterSpinner) compose.findViewById(R.id.spinner)).getError().toString());

        pickLanguage(compose, "English");
        // Eleven @mentions is one over the limit of ten.
        type(compose, R.id.caption, "@a1 @a2 @a3 @a4 @a5 @a6 @a7 @a8 @a9 @a10 @a11");
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        assertEquals("You can only tag 10 users", ShadowToast.getTextOfLatestToast());
        // None of the three failed sends started a screen.
        assertNull(shadowOf(compose).getNextStartedActivity());
    }

    @Test
    public void authorshipBoxSignsTheBodyOrMarksAnUnknownWriter() throws Exception {
        signIn(register("c1_signer"));
        NewPostActivity compose = openCompose();
        type(compose, R.id.body, "mine");
        CheckBox box = compose.findViewById(R.id.checkbox);

        box.performClick();
        assertEquals("mine\n\u00a9c1_signer", text(compose, R.id.body));
        box.performClick();
        assertEquals("mine", text(compose, R.id.body).trim());
        assertEquals("By unknown writer", text(compose, R.id.caption).trim());
    }

    @Test
    public void chatCardAddsTheChosenLinesOnce() throws Exception {
        signIn(register("c1_chatter"));
        NewPostActivity compose = openCompose();
        type(compose, R.id.body, "first line");

        compose.findViewById(R.id.cv_chat_ai).performClick();
        Intent chat = shadowOf(compose).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        Intent lines = new Intent().putExtra("addtobody", "second line").putExtra("addtocaption", "#night");
        // The same chat result arrives twice, yet the line and the caption tag are added only
        // once.
        shadowOf(compose).receiveResult(chat, Activity.RESULT_OK, lines);
        shadowOf(compose).receiveResult(chat, Activity.RESULT_OK, lines);

        assertEquals("first line\nsecond line", text(compose, R.id.body));
        assertEquals("#night", text(compose, R.id.caption).trim());
    }

    // ---- C2 mentions ---------------------------------------------------------------------------

    @Test
    public void typingAMentionSuggestsPeopleAndInsertsTheChoice() throws Exception {
        register("mentioned_ann");
        signIn(register("c2_writer"));
        NewPostActivity compose = openCompose();
        RichEditorView caption = compose.findViewById(R.id.caption);

        // Setting the start text and moving the cursor to the end before appending makes the
        // partial handle look like text typed at the cursor.
        caption.setText("thanks ");
        caption.setSelection(caption.length());
        caption.getText().append("@mentioned_a");
        // The popup is filled asynchronously. The wait ends when it shows exactly one suggestion,
        // the user registered above.
        waitFor("the suggestion", () -> {
            ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
            return popup != null && popup.isShowing() && popup.getListView().getAdapter().getCount() == 1;
        });
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals("@mentioned_ann", popup.getListView().getAdapter().getItem(0).toString());
        popup.performItemClick(0);

        // Choosing the suggestion replaces the partial handle with the full one plus a trailing
        // space, and the popup closes.
        assertEquals("thanks @mentioned_ann ", caption.getText().toString());
        assertFalse(popup.isShowing());
    }

    // ---- C3 save a draft -----------------------------------------------------------------------

    @Test
    public void saveKeepsTheDraftOnTheServerAndOpensTheDrafts() throws Exception {
        JSONObject me = register("c3_saver");
        signIn(me);
        NewPostActivity compose = openCompose();
        type(compose, R.id.title, "Not yet");
        type(compose, R.id.body, "almost there");
        compose.findViewById(R.id.tag2).performClick();
        pickLanguage(compose, "English");

        // Saving stores the draft on the server, finishes the compose screen and opens the drafts.
        // The title preference is then reset to "none".
        shadowOf(compose).clickMenuItem(R.id.menu_save);
        waitFor("the drafts screen", () -> compose.isFinishing());
        Intent drafts = shadowOf(compose).getNextStartedActivity();
        assertEquals(DraftsActivity.class.getName(), drafts.getComponent().getClassName());
        JSONObject draft = get("/api/v1/user/drafts", me).getJSONArray("posts").getJSONObject(0);
        assertEquals("Not yet", draft.getString("title"));
        assertEquals("almost there", draft.getString("body"));
        assertEquals("#love", draft.getString("caption").trim());
        assertEquals("none", prefs().getString("title", null));

        DraftsActivity list = Robolectric.buildActivity(DraftsActivity.class, drafts).setup().get();
        waitFor("the draft in the grid", () -> shows(list, "Not yet"));
        // A saved draft does not appear in the user's feed.
        assertEquals(0, get("/api/v1/user/modified_feed", me).getJSONArray("posts").length());
    }

    // ---- C8 edit a draft, post or repost; delete a draft ---------------------------------------

    @Test
    public void tappedDraftOpensTheEditorWhichHandsTheNewTextToTheRedesign() throws Exception {
        JSONObject me = register("c8_drafter");
        String id = draft(me, "Old title", "old words", "none").getString("post_id");
        signIn(me);
        DraftsActivity list = openDrafts();
        waitFor("the draft", () -> shows(list, "Old title"));

        // Tapping a draft row opens the editor with post type DRAFT and the draft's id. The row's
        // text comes through preferences, as editIntent shows for the other tests.
        tapRow(list.findViewById(R.id.rv), 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals("DRAFT", edit.getStringExtra("post_type"));
        assertEquals(id, edit.getStringExtra("post_id"));
        NewPostActivityEdit editor = Robolectric.buildActivity(NewPostActivityEdit.class, edit).setup().get();
        assertEquals("old words", text(editor, R.id.body));
        type(editor, R.id.body, "new words");
        editor.findViewById(R.id.tag3).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_send);

        // Sending a DRAFT edit goes to the redesign screen with the same id and type, not straight
        // to the server.
        Intent design = shadowOf(editor).getNextStartedActivity();
        assertEquals(NewPostPublishEditActivity.class.getName(), design.getComponent().getClassName());
        assertEquals(id, design.getStringExtra("post_id"));
        assertEquals("DRAFT", design.getStringExtra("post_type"));
        // The stored caption of "none" is not kept. Only tag3's "#travel" remains.
        assertEquals("#travel", prefs().getString("caption", null).trim());
        Activity redesign = Robolectric.buildActivity(NewPostPublishEditActivity.class, design).setup().get();
        assertTrue(shows(redesign, "new words"));
    }

    @Test
    public void repostSendsTheCaptionTheUserTyped() throws Exception {
        JSONObject author = register("c8_author");
        JSONObject post = publish(author, "Worth sharing", "a line", "none");
        JSONObject me = register("c8_reposter");
        signIn(me);
        // In REPOST mode the title cannot be edited.
        NewPostActivityEdit editor = Robolectric.buildActivity(NewPostActivityEdit.class, editIntent(post, "REPOST")).setup().get();
        assertFalse(editor.findViewById(R.id.title).isFocusable());

        type(editor, R.id.caption, "so true");
        editor.findViewById(R.id.tag4).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_send);

        // Unlike a draft edit, a repost is sent straight away: the editor finishes, opens the
        // feed, and the repost appears with the typed caption plus tag4's "#life".
        waitFor("the feed", () -> editor.isFinishing());
        assertEquals(MainFeed.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        JSONObject repost = get("/api/v1/users/c8_reposter/reposts", me).getJSONArray("posts").getJSONObject(0);
        assertEquals(post.getString("post_id"), repost.getString("post_id"));
        assertEquals("so true  #life", repost.getString("caption").trim());
    }

    @Test
    public void deletingADraftRemovesItAndReturnsToTheDrafts() throws Exception {
        JSONObject me = register("c8_deleter");
        JSONObject draft = draft(me, "Scrap", "this one", "none");
        signIn(me);
        NewPostActivityEdit editor = Robolectric.buildActivity(NewPostActivityEdit.class, editIntent(draft, "DRAFT")).setup().get();

        // Deleting asks for confirmation in a dialog, whose btnGallery text holds the question.
        // Only the accept button goes on to delete.
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to discard this draft?", ((TextView) confirm.findViewById(R.id.btnGallery)).getText().toString());
        confirm.findViewById(R.id.btnAccept).performClick();

        waitFor("the drafts screen", () -> editor.isFinishing());
        assertEquals("Draft deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(DraftsActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // The server no longer lists any draft for the user.
        assertEquals(0, get("/api/v1/user/drafts", me).getJSONArray("posts").length());
    }

    @Test
    public void editMenuOffersDeleteOnlyForDrafts() throws Exception {
        JSONObject me = register("c8_menus");
        JSONObject post = publish(me, "Out there", "already", "none");
        signIn(me);
        NewPostActivityEdit editor = Robolectric.buildActivity(NewPostActivityEdit.class, editIntent(post, "EDIT")).setup().get();
        // For an EDIT of a published post, both delete and save are hidden from the toolbar menu.
        android.view.Menu menu = menu(editor);
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
        assertFalse(menu.findItem(R.id.menu_save).isVisible());

        type(editor, R.id.title, "");
        // A body of only a space counts as empty, so with no title the send is refused.
        type(editor, R.id.body, " ");
        shadowOf(editor).clickMenuItem(R.id.menu_send);
        assertEquals(editor.getString(R.string.err_msg_body), ((EditText) editor.findViewById(R.id.body)).getError().toString());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    // ---- C10 drafts ----------------------------------------------------------------------------

    @Test
    public void draftsPageOnScrollAndReloadWhenADraftChanges() throws Exception {
        JSONObject me = register("c10_hoarder");
        // 35 drafts make three full pages of ten and a last page of five.
        for (int i = 1; i <= 35; i++) {
            draft(me, "Draft " + i, "words " + i, "none");
        }
        signIn(me);
        DraftsActivity list = openDrafts();
        RecyclerView grid = list.findViewById(R.id.rv);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // pages of ten load while the end of the grid is within five rows of the screen
        waitFor("three pages", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 30);
        // The newest draft, "Draft 35", is among the first page loaded.
        assertTrue(shows(list, "Draft 35"));

        // Scrolling to position 29 brings the end near enough to load the last five. Position 34
        // then shows the oldest draft, "Draft 1".
        grid.scrollToPosition(29);
        waitFor("the last page", () -> grid.getAdapter().getItemCount() == 35);
        grid.scrollToPosition(34);
        assertTrue(shows(list, "Draft 1"));

        draft(me, "Draft 36", "late", "none");
        grid.scrollToPosition(0);
        // The "postEdit" broadcast makes the grid reload from the top, which picks up the draft
        // made after the first load.
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent("LocalBroadcast").putExtra("message", "postEdit"));
        waitFor("the reload", () -> shows(list, "Draft 36"));
    }

    @Test
    public void noDraftsSaysSo() throws Exception {
        signIn(register("c10_empty"));
        DraftsActivity list = openDrafts();
        waitFor("the empty view", () -> shows(list, "No drafts"));
    }

    @Test
    public void aFailedLoadOffersARetry() throws Exception {
        JSONObject me = register("c10_retry");
        draft(me, "Kept", "safe", "none");
        signIn(me);
        // A stale token is saved so that the first load fails. signIn restores a valid user before
        // the retry button is tapped.
        MyApplication.getInstance().getHelper().saveUser(new io.mi.ra.kee.ui.model.User("stale-token", "c10_retry", 0, "", ""));
        DraftsActivity list = openDrafts();
        waitFor("the retry button", () -> shows(list, "Could Not Load") && list.findViewById(R.id.fab).getVisibility() == android.view.View.VISIBLE);

        signIn(me);
        list.findViewById(R.id.fab).performClick();
        waitFor("the draft", () -> shows(list, "Kept"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Opens the compose screen as the feed's compose button does, past the first-run tips. */
    static NewPostActivity openCompose() {
        // The flag is stored as the string "true", not as a boolean.
        MyApplication.getInstance().getHelper().setFirstRunCompose("true");
        return Robolectric.buildActivity(NewPostActivity.class).setup().get();
    }

    /** The options menu as the toolbar holds it. */
    static android.view.Menu menu(Activity screen) {
        // The main looper is idled so the toolbar menu is inflated and its visibility is set
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static DraftsActivity openDrafts() {
        return Robolectric.buildActivity(DraftsActivity.class).setup().get();
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. These are the same "SELNEZO" preferences the screens use to hand
        // text between them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SELNEZO", 0);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the language list and taps the language, as the user does. */
    static void pickLanguage(Activity screen, String language) {
        MaterialBetterSpinner spinner = screen.findViewById(R.id.spinner);
        // The spinner's popup list must be shown before one of its items can be clicked.
        spinner.showDropDown();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> languages = (ArrayAdapter<String>) spinner.getAdapter();
        // The position is looked up in the spinner's own adapter, so the click picks the row
        // holding that language. A language missing from the list gives -1.
        popup.performItemClick(languages.getPosition(language));
    }

    /** A draft saved earlier by this user, through the posts API. */
    static JSONObject draft(JSONObject user, String title, String body, String caption) throws Exception {
        // The design fields have fixed values. draft set to true keeps the post out of the
        // published posts.
        JSONObject post = new JSONObject().put("title", title).put("body", body).put("caption", caption)
                .put("text_color", -16777216).put("bg_color", -1).put("text_font", "fonts/Raleway/Raleway-Regular.ttf")
                .put("text_size", 17).put("text_align", 17).put("text_bg_color", 16185078).put("draft", true)
                .put("language", "English");
        return api("POST", "/api/v1/posts", user.getString("auth_token"), new JSONObject().put("post", post).toString())
                .getJSONObject("post");
    }

    /**
     * The editor's intent as the feed's and the drafts' callers build it: the text goes through
     * the SELNEZO preferences, the design as extras.
     */
    static Intent editIntent(JSONObject post, String type) throws Exception {
        // commit writes synchronously, so the editor built right after reads this text.
        prefs().edit().putString("title", post.getString("title")).putString("body", post.getString("body"))
                .putString("caption", post.getString("caption")).commit();
        // background_image_url is read with optString because a post may not have it, while every
        // other field must be present.
        return new Intent(RuntimeEnvironment.getApplication(), NewPostActivityEdit.class)
                .putExtra("post_id", post.getString("post_id"))
                .putExtra("text_color", post.getString("text_color"))
                .putExtra("bg_color", post.getString("bg_color"))
                .putExtra("text_size", post.getString("text_size"))
                .putExtra("text_align", post.getString("text_align"))
                .putExtra("font_type", post.getString("text_font"))
                .putExtra("background_image_url", post.optString("background_image_url"))
                .putExtra("background_image_id", post.getString("background_image_id"))
                .putExtra("text_bg_color", post.getString("text_bg_color"))
                .putExtra("language", post.getString("language"))
                .putExtra("post_type", type);
    }
}
