/*
 * Drives the reporting feature end to end through real activities and a live API. Users are
 * registered and posts published through the harness, screens are built with Robolectric and
 * tapped, and each outcome is checked by reading reports back from the API as some other user.
 * Reports reach the suite in two ways: through the report screens, or straight through the file
 * helper. Moderators are made through an admin call before they sign in. Dialog buttons are found
 * by id, and the question each dialog asks is read from btnGallery. Lookups go by a post's or a
 * report's own id, so reports filed by other tests do not get in the way.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.activity.ReportScreenActivity;
import io.mi.ra.kee.ui.activity.ReportUserActivity;
import io.mi.ra.kee.ui.activity.ScreenReportsActivity;
import io.mi.ra.kee.ui.activity.UserPost;
import io.selnezo.ui.fragment.ReportListFragment;
import io.selnezo.ui.fragment.UserVotesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs N6 to N9: reporting a post or a user, the community voting on reports with "my votes",
 * and the moderators' review (accept with delete or tag, reject, close).
 */
public class ReportsTest extends AppHarness {

    @Test
    public void reportingAPostFilesItForTheCommunity() throws Exception {
        // The reporter is someone other than the author, and a third user reads the report back
        // later, because report() only lists what its caller may vote on.
        JSONObject me = register("rep_reader");
        String post = publish(register("rep_author"), "Copied lines", "not mine", "none").getString("post_id");
        signIn(me);
        ReportActivity screen = openReport(post);
        RecyclerView reasons = screen.findViewById(R.id.reportList);
        waitFor("the reasons", () -> shows(screen, "Spam"));

        // Row 1 of the reasons is the one the confirmation then names as Spam; nothing is sent
        // before btnAccept.
        tapRow(reasons, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm, R.id.btnGallery).startsWith("Report this post for \"Spam\"?"));
        confirm.findViewById(R.id.btnAccept).performClick();
        // Accepting sends the report and finishes the screen; waitFor polls because the outcome
        // arrives after the tap returns.
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("Thank you. The report will be reviewed.", ShadowToast.getTextOfLatestToast());

        // A fresh user reads the report back: report() returns the last open report on this post
        // in that user's voting list, and its report_type holds the reason's name as the screen
        // showed it.
        JSONObject filed = report(register("rep_onlooker"), post);
        assertEquals("Spam", filed.getString("report_type"));
    }

    @Test
    public void declinedConfirmationFilesNothing() throws Exception {
        JSONObject me = register("rep_hesitant");
        String post = publish(register("rep_hesitant_author"), "Maybe copied", "unsure", "none").getString("post_id");
        signIn(me);
        ReportActivity screen = openReport(post);
        waitFor("the reasons", () -> shows(screen, "Plagiarism"));

        // Row 0 opens the same confirmation, and btnReject declines it.
        tapRow(screen.findViewById(R.id.reportList), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReject).performClick();
        // Declining only closes the dialog: the screen stays open for another choice and the API
        // holds no report on the post, so report() returns null.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertNull(report(register("rep_hesitant_onlooker"), post));
    }

    @Test
    public void reportingAUserFilesItAgainstThem() throws Exception {
        JSONObject me = register("rep_victim");
        JSONObject troll = register("rep_troll");
        signIn(me);
        // A user report is opened by username alone, with no post_id extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportUserActivity.class).putExtra("username", "rep_troll");
        ReportUserActivity screen = Robolectric.buildActivity(ReportUserActivity.class, intent).setup().get();
        waitFor("the reasons", () -> shows(screen, "Harassment"));
        assertTrue(shows(screen, "Report User"));

        // Row 4 is the reason the dialog names as Harassment; this question quotes @username where
        // the post version says "this post".
        tapRow(screen.findViewById(R.id.reportList), 4);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm, R.id.btnGallery).startsWith("Report @rep_troll for \"Harassment\"?"));
        confirm.findViewById(R.id.btnAccept).performClick();
        waitFor("the screen to close", screen::isFinishing);

        JSONObject onlooker = register("rep_user_onlooker");
        // User reports carry post_id "0" in the API's list, so they are found by that value; if
        // several user reports were open, the last one listed would be returned.
        JSONObject filed = report(onlooker, "0");
        assertEquals("Harassment", filed.getString("report_type"));
        // Looked up by reporting_id in the reported user's own voting list, the report must be
        // absent.
        assertNull("the reported user gets no vote on it", report(troll, filed.getString("reporting_id"), "reporting_id"));

        signIn(onlooker);
        // In the onlooker's community list, the reason text shows the username and tvPostID is
        // hidden, since there is no post to open; the moderators' review list is checked for the
        // same hiding.
        RecyclerView reports = list(Robolectric.buildActivity(ReportScreenActivity.class).setup().get(), ReportListFragment.class);
        // The adapter is set and filled only after loading, so both are checked before rowWith
        // walks the rows.
        waitFor("the reports", () -> reports.getAdapter() != null && reports.getAdapter().getItemCount() > 0);
        View row = rowWith(reports, filed.getString("reporting_id"));
        assertTrue(text(row, R.id.tvReport).endsWith("Reason or link : @rep_troll"));
        assertEquals(View.GONE, row.findViewById(R.id.tvPostID).getVisibility());

        signIn(moderator("rep_user_mod"));
        RecyclerView review = Robolectric.buildActivity(ScreenReportsActivity.class).setup().get().findViewById(R.id.reportList);
        waitFor("the reports to review", () -> review.getAdapter() != null && review.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, rowWith(review, filed.getString("reporting_id")).findViewById(R.id.tvPostID).getVisibility());
    }

    @Test
    public void votesOnReportsAreSentAndListedUnderMyVotes() throws Exception {
        JSONObject reporter = register("rep_filer");
        JSONObject author = register("rep_filed_author");
        // Reason codes go in as strings; the row of the report filed with "2" reads Spam, as
        // checked below.
        String valid = file(reporter, publish(author, "Stolen", "words", "none").getString("post_id"), "2");
        String invalid = file(reporter, publish(author, "Fine", "words", "none").getString("post_id"), "3");
        JSONObject me = register("rep_juror");
        signIn(me);

        ReportScreenActivity screen = Robolectric.buildActivity(ReportScreenActivity.class).setup().get();
        RecyclerView reports = list(screen, ReportListFragment.class);
        waitFor("the reports", () -> reports.getAdapter() != null && reports.getAdapter().getItemCount() > 0);
        // The record line counts the signed-in user's own reports, so a juror who filed none
        // starts at 0 right and 0 wrong.
        assertTrue(shows(screen, "Your reports: 0 right, 0 wrong (5 wrong reports allowed)"));

        View row = rowWith(reports, valid);
        assertTrue(text(row, R.id.tvReport).startsWith("Report type : Spam\nReport ID : " + valid));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvPostID).getVisibility());
        // An upvote asks whether the report is valid and a downvote whether it is invalid; each
        // vote is sent only after btnAccept.
        row.findViewById(R.id.upvote).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure this report is valid?", text(confirm, R.id.btnGallery));
        confirm.findViewById(R.id.btnAccept).performClick();
        waitFor("the vote", () -> "Vote recorded".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the toast makes the next wait see a new "Vote recorded", not the one already
        // shown.
        ShadowToast.reset();
        rowWith(reports, invalid).findViewById(R.id.downvote).performClick();
        assertEquals("Are you sure this report is invalid?", text(ShadowDialog.getLatestDialog(), R.id.btnGallery));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor("the vote", () -> "Vote recorded".equals(ShadowToast.getTextOfLatestToast()));

        // A fresh screen reloads the data; page 1 of its pager holds UserVotesFragment, which
        // lists this user's votes, exactly two here.
        ReportScreenActivity again = Robolectric.buildActivity(ReportScreenActivity.class).setup().get();
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView votes = list(again, UserVotesFragment.class);
        waitFor("my votes", () -> votes.getAdapter() != null && votes.getAdapter().getItemCount() == 2);
        // Each vote's row states which side the user took while the report still waits for a
        // moderator.
        assertEquals("Report ID : " + valid + "\nReport Status : Waiting for moderators (you voted in favour)",
                text(rowWith(votes, valid), R.id.tvReport));
        assertEquals("Report ID : " + invalid + "\nReport Status : Waiting for moderators (you voted against)",
                text(rowWith(votes, invalid), R.id.tvReport));

        // Tapping the post id of a voted report starts UserPost; the shadow hands back the intent
        // without running that activity.
        rowWith(votes, valid).findViewById(R.id.tvPostID).performClick();
        Intent post = shadowOf(again).getNextStartedActivity();
        assertEquals(UserPost.class.getName(), post.getComponent().getClassName());
    }

    @Test
    public void reporterSeesTheModeratorsVerdictsInTheirRecord() throws Exception {
        JSONObject me = register("rep_record");
        JSONObject author = register("rep_record_author");
        String right = file(me, publish(author, "Judged one", "a", "none").getString("post_id"), "1");
        String wrong = file(me, publish(author, "Judged two", "b", "none").getString("post_id"), "1");
        JSONObject mod = moderator("rep_record_mod");
        // The verdicts are given through the API before the reporter signs in, so the screen loads
        // both results at once.
        api("POST", "/api/v1/reportings/" + right + "/accept", mod.getString("auth_token"), "{\"delete_post\":false}");
        api("POST", "/api/v1/reportings/" + wrong + "/reject", mod.getString("auth_token"), "{\"delete_post\":false}");
        signIn(me);

        ReportScreenActivity screen = Robolectric.buildActivity(ReportScreenActivity.class).setup().get();
        // An accepted report counts as right and a rejected one as wrong, while the allowance of 5
        // stays as it was.
        waitFor("the record", () -> shows(screen, "Your reports: 1 right, 1 wrong (5 wrong reports allowed)"));
    }

    @Test
    public void moderatorAcceptsAReportAndDeletesThePost() throws Exception {
        JSONObject author = register("rep_mod_author");
        String post = publish(author, "To delete", "bad", "none").getString("post_id");
        String report = file(register("rep_mod_filer"), post, "4");
        // One juror votes in favour through the API, so the review row reads 1 in favour and 0
        // against.
        api("POST", "/api/v1/reportings/" + report + "/votes", register("rep_mod_juror").getString("auth_token"), "{\"in_favour\":\"1\"}");
        signIn(moderator("rep_mod_one"));

        ScreenReportsActivity screen = Robolectric.buildActivity(ScreenReportsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.reportList);
        waitFor("the reports", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View row = rowWith(list, report);
        assertTrue(text(row, R.id.tvReport).endsWith("1 user(s) voted in favour of the report. 0 user(s) voted against the report."));

        // A moderator's upvote first asks the same validity question, then opens a second dialog
        // whose btnAccept reads Delete post.
        row.findViewById(R.id.upvote).performClick();
        assertEquals("Are you sure this report is valid?", text(ShadowDialog.getLatestDialog(), R.id.btnGallery));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals("Delete post", text(choice, R.id.btnAccept));
        choice.findViewById(R.id.btnAccept).performClick();
        waitFor("the verdict", () -> "Report accepted".equals(ShadowToast.getTextOfLatestToast()));
        // After deletion, even the author's own GET of the post comes back with error set to true.
        assertTrue(get("/api/v1/posts/" + post, author).getBoolean("error"));

        // Voting again on a decided report is refused with a toast; the confirmation still appears
        // first.
        rowWith(list, report).findViewById(R.id.downvote).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor("the refusal", () -> "This report was already accepted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void moderatorCanTagThePostInsteadOfDeletingIt() throws Exception {
        JSONObject author = register("rep_tag_author");
        String post = publish(author, "To tag", "edgy", "none").getString("post_id");
        String report = file(register("rep_tag_filer"), post, "4");
        signIn(moderator("rep_mod_two"));

        ScreenReportsActivity screen = Robolectric.buildActivity(ScreenReportsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.reportList);
        waitFor("the reports", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        rowWith(list, report).findViewById(R.id.upvote).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        // In the second dialog, btnReject accepts the report without deleting: the post stays
        // visible to its author and is hidden from other users.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReject).performClick();
        waitFor("the verdict", () -> "Report accepted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("the author still sees the post", get("/api/v1/posts/" + post, author).getBoolean("error"));
        assertTrue("others no longer do", get("/api/v1/posts/" + post, register("rep_tag_reader")).getBoolean("error"));
    }

    @Test
    public void moderatorRejectsOneReportAndClosesAnother() throws Exception {
        JSONObject filer = register("rep_rc_filer");
        JSONObject author = register("rep_rc_author");
        String post = publish(author, "Innocent", "fine", "none").getString("post_id");
        // Two reports on the same post, with reason codes "2" and "6", so each can take a
        // different verdict.
        String rejected = file(filer, post, "2");
        String closed = file(filer, post, "6");
        signIn(moderator("rep_mod_three"));

        ScreenReportsActivity screen = Robolectric.buildActivity(ScreenReportsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.reportList);
        waitFor("the reports", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        rowWith(list, rejected).findViewById(R.id.downvote).performClick();
        assertEquals("Are you sure this report is invalid?", text(ShadowDialog.getLatestDialog(), R.id.btnGallery));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor("the rejection", () -> "Report rejected".equals(ShadowToast.getTextOfLatestToast()));

        // The close button asks its own question before the report is closed.
        rowWith(list, closed).findViewById(R.id.close).performClick();
        assertEquals("Are you sure this report is to be closed?", text(ShadowDialog.getLatestDialog(), R.id.btnGallery));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor("the closing", () -> "Report closed".equals(ShadowToast.getTextOfLatestToast()));

        // Neither verdict removed the post, and only one of them counted against the filer:
        // wrong_report_count is "1" after one rejection and one closing.
        assertFalse(get("/api/v1/posts/" + post, register("rep_rc_reader")).getBoolean("error"));
        assertEquals("1", get("/api/v1/reportings", filer).getString("wrong_report_count"));
    }

    @Test
    public void reviewIsForModeratorsOnly() throws Exception {
        signIn(register("rep_not_mod"));
        // A non-moderator still gets the screen and its list; the refusal arrives as a toast, so
        // it is waited for.
        Activity screen = Robolectric.buildActivity(ScreenReportsActivity.class).setup().get();
        waitFor("the refusal", () -> "Only moderators review reports".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.reportList) instanceof RecyclerView);
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The report screen as a post's menu opens it, for this post. */
    private static ReportActivity openReport(String post) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("post_id", post);
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    private static JSONObject moderator(String name) throws Exception {
        // The user is registered first, then promoted through the admin endpoint, called with a
        // null token; the returned user object carries the auth_token that signIn and the API
        // calls use.
        register(name);
        return api("POST", "/admin/users/" + name + "?moderator=1", null, null).getJSONObject("user");
    }

    /** Files a report as the given user through the API; its id. */
    private static String file(JSONObject reporter, String post, String reason) throws Exception {
        // The body is wrapped as {"reporting":{"post_id":...,"report_type":...}}; the reply's
        // reporting_id is what rowWith and the verdict endpoints take.
        JSONObject body = new JSONObject().put("reporting", new JSONObject().put("post_id", post).put("report_type", reason));
        return api("POST", "/api/v1/reportings", reporter.getString("auth_token"), body.toString()).getString("reporting_id");
    }

    /** The open report on this post among those the voter may vote on, or null. */
    private static JSONObject report(JSONObject voter, String post) throws Exception {
        return report(voter, post, "post_id");
    }

    private static JSONObject report(JSONObject voter, String value, String key) throws Exception {
        // Scans the voter's whole list and keeps the last match, so with several matching reports
        // the one listed last is returned; no match leaves null, and an entry without the key
        // makes getString throw.
        JSONArray reports = get("/api/v1/reportings", voter).getJSONArray("reports");
        JSONObject found = null;
        for (int i = 0; i < reports.length(); i++) {
            if (reports.getJSONObject(i).getString(key).equals(value)) {
                found = reports.getJSONObject(i);
            }
        }
        return found;
    }

    private static RecyclerView list(ReportScreenActivity screen, Class<? extends Fragment> type) {
        // Both fragments keep their list under the same id, so the fragment type decides which
        // list comes back; a type not among the activity's fragments ends in AssertionError.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(R.id.reportList);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row of this report, scrolled into view. */
    private static View rowWith(RecyclerView list, String id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows exist only once laid out, so each position is scrolled to and the main looper
            // idled before findViewByPosition; a null row is skipped.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.getLayoutManager().findViewByPosition(i);
            // (?s) lets the dot cross the row's newlines, and the id must be followed by a newline
            // or the end, so a search for report 1 does not match "Report ID : 12".
            if (row != null && text(row, R.id.tvReport).matches("(?s).*Report ID : " + id + "(\\n.*)?")) {
                return row;
            }
        }
        throw new AssertionError("no row for report " + id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Dialog and View both have findViewById but no common type that declares it, hence this
     * second overload with the same body.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
