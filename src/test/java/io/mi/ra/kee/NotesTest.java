/*
 * Tests personal notes across four screens: the inbox PersonalNotesActivity, a thread
 * PersonalNoteActivity, the composer SendPersonalNoteActivity, and the AI ChatActivity that
 * NewPostActivity starts for a result. Notes and thread messages are created through the API with
 * note and message, screens are built with Robolectric from the intents the app would use, and
 * results are checked both on screen and against the server. Private fields of the thread and of
 * RichEditorView are read by reflection to reach the action mode, the delete item and the mention
 * popup. The chat's premium flag and daily usage live in the "androidhive_gcm" shared preferences,
 * which premium and chatUse write before a chat is built, because the chat reads them.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.lang.reflect.Field;

import io.mi.ra.kee.ui.Chat.ChatActivity;
import io.mi.ra.kee.ui.activity.MartActivity;
import io.mi.ra.kee.ui.activity.NewPostActivity;
import io.mi.ra.kee.ui.activity.PersonalNoteActivity;
import io.mi.ra.kee.ui.activity.PersonalNotesActivity;
import io.mi.ra.kee.ui.activity.SendPersonalNoteActivity;
import io.mi.ra.kee.ui.callouts.RichEditorView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs N2 to N5: the personal notes inbox, a note's thread (messages, @mentions, posting,
 * deleting one's own, older messages), writing a note, and the AI line suggestions that go back
 * into the new post.
 */
public class NotesTest extends AppHarness {

    @Test
    public void inboxListsNotesWithTheOtherPersonAndOpensTheThread() throws Exception {
        JSONObject me = register("inbox_owner");
        register("inbox_friend");
        // The incoming note's id is kept to check the intent that opens its thread.
        String incoming = note(register("inbox_writer"), "inbox_owner", "Letters", "From the coast");
        // An outgoing note, so the inbox holds one note in each direction.
        note(me, "inbox_friend", "Reply soon", "Thinking of you");
        signIn(me);

        PersonalNotesActivity inbox = Robolectric.buildActivity(PersonalNotesActivity.class).setup().get();
        waitFor("the notes", () -> shows(inbox, "Letters") && shows(inbox, "Reply soon"));
        assertTrue(shows(inbox, "@inbox_writer"));
        assertTrue("a note I sent names its recipient", shows(inbox, "@inbox_friend"));
        // Only the incoming note counts as unread; the one the user sent does not.
        assertTrue(shows(inbox, "You have 1 new unread personal note(s)"));

        RecyclerView list = inbox.findViewById(R.id.rv);
        // The row is found by its text view R.id.text, and its adapter position is used for the
        // tap.
        int row = position(list, "Letters");
        tapRow(list, row);
        Intent thread = shadowOf(inbox).getNextStartedActivity();
        assertEquals(PersonalNoteActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(incoming, thread.getStringExtra("personal_note_id"));
        Activity opened = Robolectric.buildActivity(PersonalNoteActivity.class, thread).setup().get();
        waitFor("the note", () -> shows(opened, "From the coast"));
        // Opening the thread marks the note as read, so the server's count of additional notes
        // drops to "0".
        assertEquals("0", get("/api/v1/user/personal_notes", me).getString("additional_personal_notes"));
    }

    @Test
    public void unreadNotesButtonOffersThePremiumStore() throws Exception {
        JSONObject me = register("inbox_unread");
        note(register("inbox_unread_from"), "inbox_unread", "Unread", "Still waiting");
        signIn(me);
        PersonalNotesActivity inbox = Robolectric.buildActivity(PersonalNotesActivity.class).setup().get();
        waitFor("the unread count", () -> shows(inbox, "You have 1 new unread personal note(s)"));

        // The unread-count line also works as a button that leads through the Go Premium dialog to
        // MartActivity.
        inbox.findViewById(R.id.additional_personal_notes).performClick();
        Dialog premium = ShadowDialog.getLatestDialog();
        assertEquals("Go Premium", ((TextView) premium.findViewById(R.id.txtTitle)).getText().toString());
        premium.findViewById(R.id.btnAccept).performClick();
        assertEquals(MartActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyInboxSaysSo() throws Exception {
        signIn(register("inbox_empty"));
        PersonalNotesActivity inbox = Robolectric.buildActivity(PersonalNotesActivity.class).setup().get();
        waitFor("the empty state", () -> shows(inbox, "No Personal Notes"));
        // With no notes, the unread line is hidden as well.
        assertEquals(View.GONE, inbox.findViewById(R.id.additional_personal_notes).getVisibility());
    }

    @Test
    public void inboxPagesOnScrollAndReloadsWhenAPostIsEdited() throws Exception {
        JSONObject me = register("inbox_busy");
        // Twelve notes from twelve newly registered senders fill a first page of ten and a second
        // page of two.
        for (int i = 1; i <= 12; i++) {
            note(register("inbox_busy_from" + i), "inbox_busy", "Note " + i, "body " + i);
        }
        signIn(me);
        PersonalNotesActivity inbox = Robolectric.buildActivity(PersonalNotesActivity.class).setup().get();
        RecyclerView list = inbox.findViewById(R.id.rv);
        // The adapter is set only after the first answer, so it is checked for null before its
        // count is read.
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        // The oldest note's sender shows up at index 11, the last row.
        waitFor("the oldest note", () -> shows(inbox, "@inbox_busy_from1"));

        // A thirteenth note that reaches the open inbox after both pages have loaded.
        note(register("inbox_busy_late"), "inbox_busy", "Late note", "just now");
        // A postEdit broadcast makes the inbox reload from the first page.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(inbox)
                .sendBroadcast(new Intent("LocalBroadcast").putExtra("message", "postEdit"));
        list.scrollToPosition(0);
        // After the reload there are ten rows again, out of 13 notes, with the late note among
        // them.
        waitFor("the new note on top", () -> list.getAdapter().getItemCount() == 10 && shows(inbox, "Late note"));
    }

    @Test
    public void threadShowsTheNoteAndPostsAReply() throws Exception {
        JSONObject me = register("thread_owner");
        JSONObject writer = register("thread_writer");
        String id = note(writer, "thread_owner", "Harbour", "Meet me by the water");
        message(writer, id, "Are you coming?");
        signIn(me);

        PersonalNoteActivity thread = openThread(id);
        waitFor("the thread", () -> shows(thread, "Harbour") && shows(thread, "Meet me by the water")
                && shows(thread, "thread_writer Are you coming?"));

        ((EditText) thread.findViewById(R.id.etComment)).setText("On my way \\");
        // The reply ends in a backslash, which must come through unchanged in both the row and the
        // stored body.
        thread.findViewById(R.id.btnSendComment).performClick();
        // Thread rows show the sender's username followed by the message text.
        waitFor("the reply in the thread", () -> shows(thread, "thread_owner On my way \\"));
        // After sending, the input is cleared.
        assertEquals("", ((EditText) thread.findViewById(R.id.etComment)).getText().toString());
        JSONArray messages = get("/api/v1/personal_notes/" + id, writer).getJSONArray("messages");
        // The reply is stored as the last message of the thread.
        assertEquals("On my way \\", messages.getJSONObject(messages.length() - 1).getString("body"));
    }

    @Test
    public void emptyReplyIsNotSent() throws Exception {
        JSONObject me = register("thread_silent");
        String id = note(register("thread_silent_from"), "thread_silent", "Quiet", "Say nothing");
        signIn(me);
        PersonalNoteActivity thread = openThread(id);
        waitFor("the note", () -> shows(thread, "Say nothing"));

        thread.findViewById(R.id.btnSendComment).performClick();
        // Runs pending main-thread work, so any request the tap queued is sent before the server
        // is checked.
        idle();
        // Tapping send with an empty input leaves the thread with no messages.
        assertEquals(0, get("/api/v1/personal_notes/" + id, me).getJSONArray("messages").length());
    }

    @Test
    public void mentionSuggestionsComeFromTheServerAndTheMentionedUserIsTold() throws Exception {
        JSONObject me = register("thread_mentioner");
        JSONObject friend = register("mention_friend");
        String id = note(register("thread_mention_from"), "thread_mentioner", "Who else", "Bring someone");
        signIn(me);
        PersonalNoteActivity thread = openThread(id);
        waitFor("the note", () -> shows(thread, "Bring someone"));

        RichEditorView editor = thread.findViewById(R.id.etComment);
        // The partial mention is appended to an emptied editor, so the text ends in "@mention_fr",
        // the prefix the suggestions are looked up for.
        editor.setText("");
        editor.append("Ask @mention_fr");
        ListPopupWindow popup = suggestions(editor);
        // The suggestions come from the server, so the popup is polled until it shows.
        waitFor("the suggestions", popup::isShowing);
        assertEquals("@mention_friend", popup.getListView().getAdapter().getItem(0));
        popup.performItemClick(0);
        // Picking a suggestion replaces the prefix with the full handle and adds a trailing space.
        assertEquals("Ask @mention_friend ", editor.getText().toString());

        thread.findViewById(R.id.btnSendComment).performClick();
        waitFor("the reply", () -> shows(thread, "thread_mentioner Ask @mention_friend"));
        // The mentioned user's first notification carries the mention message.
        assertTrue(get("/api/v1/notifications", friend).getJSONArray("notifications").getJSONObject(0)
                .getString("message").equals("mentioned you in a personal note"));
    }

    @Test
    public void ownMessageCanBeDeletedAndOthersCannot() throws Exception {
        JSONObject me = register("thread_deleter");
        JSONObject writer = register("thread_deleter_from");
        String id = note(writer, "thread_deleter", "Oops", "Typo ahead");
        message(writer, id, "Their words");
        message(me, id, "My typo");
        signIn(me);
        PersonalNoteActivity thread = openThread(id);
        waitFor("the messages", () -> shows(thread, "My typo") && shows(thread, "Their words"));

        // A long press opens the action mode; on someone else's message the delete item is hidden.
        commentRow(thread, "Their words").performLongClick();
        assertFalse(deleteItem(thread).isVisible());
        // The action mode is closed before the next long press.
        finishActionMode(thread);

        commentRow(thread, "My typo").performLongClick();
        assertTrue(deleteItem(thread).isVisible());
        // The delete item is clicked as a view, since the action mode's menu is shown in the
        // window.
        thread.findViewById(R.id.menu_delete).performClick();
        waitFor("the row to go", () -> !shows(thread, "My typo"));
        assertTrue(shows(thread, "Their words"));
        JSONArray left = get("/api/v1/personal_notes/" + id, me).getJSONArray("messages");
        // Only the other person's message is left on the server.
        assertEquals(1, left.length());
        assertEquals("Their words", left.getJSONObject(0).getString("body"));
    }

    @Test
    public void olderMessagesLoadAboveUntilThereAreNoMore() throws Exception {
        JSONObject me = register("thread_long");
        JSONObject writer = register("thread_long_from");
        String id = note(writer, "thread_long", "Saga", "A long exchange");
        for (int i = 1; i <= 12; i++) {
            // Twelve messages: the odd lines come from the writer and the even lines from the
            // user.
            message(i % 2 == 0 ? me : writer, id, "Line " + i);
        }
        signIn(me);
        PersonalNoteActivity thread = openThread(id);
        RecyclerView list = thread.findViewById(R.id.rvComments);
        waitFor("the newest page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);

        list.scrollToPosition(0);
        // Idling lets the layout bind position 0; findViewByPosition returns null for a row that
        // has not been laid out.
        idle();
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.loadMore).performClick();
        waitFor("the older messages", () -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(1);
        idle();
        assertTrue(shows(thread, "Line 1"));

        list.scrollToPosition(0);
        idle();
        TextView loadMore = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.loadMore);
        loadMore.performClick();
        // A second tap finds nothing older; the label changes and the count stays at 13.
        waitFor("the end of the thread", () -> loadMore.getText().toString().equals("No more comments"));
        assertEquals(13, list.getAdapter().getItemCount());
    }

    @Test
    public void writingANoteSendsItAndCloses() throws Exception {
        JSONObject me = register("note_sender");
        JSONObject to = register("note_receiver");
        signIn(me);
        SendPersonalNoteActivity compose = openComposer("note_receiver");

        ((EditText) compose.findViewById(R.id.title)).setText("Tea & poems");
        ((EditText) compose.findViewById(R.id.body)).setText("Sunday at five?");
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(compose).clickMenuItem(R.id.menu_send));
        waitFor("the screen to close", compose::isFinishing);
        assertEquals("Personal note sent to @note_receiver", ShadowToast.getTextOfLatestToast());

        JSONObject received = get("/api/v1/user/personal_notes", to).getJSONArray("personal_notes").getJSONObject(0);
        // The server returns the subject with & escaped as &amp;, while the body comes back as it
        // was sent.
        assertEquals("Tea &amp; poems", received.getString("subject"));
        assertEquals("Sunday at five?", received.getString("body"));
        assertEquals("note_sender", received.getJSONObject("sender").getString("username"));
    }

    @Test
    public void noteWithoutSubjectIsNotSent() throws Exception {
        JSONObject me = register("note_hasty");
        JSONObject to = register("note_hasty_to");
        signIn(me);
        SendPersonalNoteActivity compose = openComposer("note_hasty_to");

        ((EditText) compose.findViewById(R.id.body)).setText("No subject");
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        idle();
        // The error is set on the body field even though the subject is the empty one.
        assertEquals("Enter subject and body of your personal note", ((EditText) compose.findViewById(R.id.body)).getError().toString());
        assertFalse(compose.isFinishing());
        assertEquals(0, get("/api/v1/user/personal_notes", to).getJSONArray("personal_notes").length());
    }

    @Test
    public void noteTheServerRefusesShowsItsMessage() throws Exception {
        JSONObject me = register("note_blocked");
        JSONObject to = register("note_blocker");
        // The recipient blocks the sender first, so the server refuses the note.
        api("POST", "/api/v1/users/note_blocked/block", to.getString("auth_token"), null);
        signIn(me);
        SendPersonalNoteActivity compose = openComposer("note_blocker");

        ((EditText) compose.findViewById(R.id.title)).setText("Hello");
        ((EditText) compose.findViewById(R.id.body)).setText("Again");
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        // ProgressDialog is itself an AlertDialog, so it is excluded to wait for the error dialog
        // rather than the sending spinner.
        waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals("You cannot send a note to this user",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void aiSuggestionGoesIntoTheNewPost() throws Exception {
        signIn(register("ai_writer"));
        // The flag is written before NewPostActivity and the chat are built.
        premium();
        NewPostActivity post = Robolectric.buildActivity(NewPostActivity.class).setup().get();
        post.findViewById(R.id.cv_chat_ai).performClick();
        // The chat is started for a result, so its intent is read from the for-result queue.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(ChatActivity.class.getName(), asked.intent.getComponent().getClassName());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, asked.intent).setup().get();
        // Collects the URL of every finished request on the app's Volley queue.
        java.util.List<String> sent = new java.util.ArrayList<>();
        io.mi.ra.kee.ui.app.MyApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> sent.add(request.getUrl()));
        say(chat, "moon over quiet water");
        waitFor("the suggested line", () -> shows(chat, "Moon over quiet water,\nand the water remembers the moon"));
        // the token and the user's text go out encrypted
        assertTrue(sent.toString(), sent.stream().anyMatch(url -> url.startsWith("https://") && url.contains("/api/gentext")));
        // "Use this line" finishes the chat with RESULT_OK, returning the line as "addtobody" and
        // the caption as "addtocaption".
        button(chat, "Use this line").performClick();
        assertTrue(chat.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        Intent result = shadowOf(chat).getResultIntent();
        assertTrue(result.getStringExtra("addtobody").startsWith("Moon over quiet water,\nand the water remembers the moon"));
        assertEquals("Powered by AI", result.getStringExtra("addtocaption"));

        // The result is handed back with the original request intent, which runs the post's
        // onActivityResult.
        shadowOf(post).receiveResult(asked.intent, Activity.RESULT_OK, result);
        assertTrue(((EditText) post.findViewById(R.id.body)).getText().toString().contains("and the water remembers the moon"));
        assertTrue(((EditText) post.findViewById(R.id.caption)).getText().toString().contains("Powered by AI"));
    }

    @Test
    public void aiChatAsksForPremiumAndKeepsTheRules() throws Exception {
        signIn(register("ai_free"));
        // Built without the premium flag and with no intent extras.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // A valid two-word line gets the premium answer.
        say(chat, "moon over water");
        waitFor("the premium answer", () -> shows(chat, chat.getString(R.string.chat_error_message_premium)));
        // Eleven words are refused with the length answer.
        say(chat, "one two three four five six seven eight nine ten eleven");
        waitFor("the length answer", () -> shows(chat, chat.getString(R.string.chat_error_message_too_long)));
        // A comma is refused with the special-character answer.
        say(chat, "moon, water");
        waitFor("the special-character answer", () -> shows(chat, chat.getString(R.string.chat_error_message_special_char)));
    }

    @Test
    public void aiChatGivesElevenSuggestionsADayAndNewOnesTheNextDay() throws Exception {
        signIn(register("ai_daily"));
        premium();
        // The chat stores the day as yyyyMMdd, so today's date is written in the same form.
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // A count of 10 for today leaves exactly one more suggestion.
        chatUse(today, "10");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        say(chat, "first wave");
        // Suggestions start with the input capitalised and followed by a comma.
        waitFor("the eleventh suggestion", () -> shows(chat, "First wave,"));
        say(chat, "second wave");
        // With 11 used today, the next request gets the limit answer.
        waitFor("the limit", () -> shows(chat, chat.getString(R.string.chat_error_message_chances)));

        // An earlier day stored with the count at 11: since the day differs, suggestions are
        // available again, and the two below both succeed.
        chatUse("20000101", "11");
        ChatActivity nextDay = Robolectric.buildActivity(ChatActivity.class).setup().get();
        say(nextDay, "third wave");
        waitFor("a suggestion on a new day", () -> shows(nextDay, "Third wave,"));
        say(nextDay, "fourth wave");
        waitFor("another one", () -> shows(nextDay, "Fourth wave,"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static String note(JSONObject from, String to, String subject, String body) throws Exception {
        // The note is nested under "personal_note" with its subject, body and the recipient's
        // username.
        JSONObject note = new JSONObject().put("personal_note",
                new JSONObject().put("subject", subject).put("body", body).put("username", to));
        // The server's answer carries the new note's id under personal_note.personal_note_id.
        return api("POST", "/api/v1/personal_notes", from.getString("auth_token"), note.toString())
                .getJSONObject("personal_note").getString("personal_note_id");
    }

    private static void message(JSONObject from, String noteId, String body) throws Exception {
        // A message is nested under "message" with its body, posted to the note's messages path.
        api("POST", "/api/v1/personal_notes/" + noteId + "/messages", from.getString("auth_token"),
                new JSONObject().put("message", new JSONObject().put("body", body)).toString());
    }

    /** The note composer as a profile opens it, addressed to this username. */
    private static SendPersonalNoteActivity openComposer(String to) {
        // The composer takes its recipient from the "username" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPersonalNoteActivity.class)
                .putExtra("username", to);
        return Robolectric.buildActivity(SendPersonalNoteActivity.class, intent).setup().get();
    }

    private static PersonalNoteActivity openThread(String id) {
        // The thread screen takes its note from the "personal_note_id" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalNoteActivity.class)
                .putExtra("personal_note_id", id);
        return Robolectric.buildActivity(PersonalNoteActivity.class, intent).setup().get();
    }

    private static int position(RecyclerView list, String text) {
        // Looks only at rows that are currently bound; a row scrolled out of view is not found.
        View row = shownRow(list, R.id.text, text::equals);
        if (row == null) {
            throw new AssertionError("no row with " + text);
        }
        // The position is the adapter's, as the tap helper expects.
        return list.getChildAdapterPosition(row);
    }

    private static android.view.MenuItem deleteItem(PersonalNoteActivity thread) throws Exception {
        // The delete item is kept in the private field deleteMenuItem, whose visibility the tests
        // check.
        return (android.view.MenuItem) field(thread, "deleteMenuItem");
    }

    /**
     * Finishes the action mode held in the private actionMode field, then idles so the menu is
     * torn down before the next long press.
     */
    private static void finishActionMode(PersonalNoteActivity thread) throws Exception {
        ((androidx.appcompat.view.ActionMode) field(thread, "actionMode")).finish();
        idle();
    }

    private static ListPopupWindow suggestions(RichEditorView editor) throws Exception {
        // The mention popup is a private field of RichEditorView.
        Field f = RichEditorView.class.getDeclaredField("suggestionsPopup");
        f.setAccessible(true);
        return (ListPopupWindow) f.get(editor);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so fields declared in a
        // superclass are not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The chat's premium flag as a purchase would store it; nothing in the app writes it. */
    private static void premium() {
        // The value "1" is the one the chat takes as premium.
        RuntimeEnvironment.getApplication().getSharedPreferences("androidhive_gcm", 0).edit()
                .putString("key_premium", "1").commit();
    }

    /** The day and count of AI suggestions used, as the chat stores them. */
    private static void chatUse(String day, String count) {
        // Both values are strings, the day as yyyyMMdd and the count as a number.
        RuntimeEnvironment.getApplication().getSharedPreferences("androidhive_gcm", 0).edit()
                .putString("key_chat_date", day).putString("key_suggestion_chance_count", count).commit();
    }

    private static void say(ChatActivity chat, String text) {
        // The input is the first EditText found inside the chat view.
        EditText input = findInput(chat.findViewById(R.id.chat_view));
        input.setText(text);
        // Send is found by its label anywhere in the window.
        button(chat, "Send").performClick();
    }

    private static EditText findInput(View view) {
        return (EditText) findView(view, false, v -> v instanceof EditText);
    }

    private static Button button(Activity activity, String label) {
        Button found = findButton(activity.getWindow().getDecorView(), label);
        // Fails with the label rather than returning null, so a missing button shows up by name.
        if (found == null) {
            throw new AssertionError("no button " + label);
        }
        return found;
    }

    private static Button findButton(View view, String label) {
        return (Button) findView(view, false, v -> v instanceof Button && ((Button) v).getText().toString().equals(label));
    }

    private static void idle() {
        // Runs every message queued on the main looper, including the ones that requests post.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
