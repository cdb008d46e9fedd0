/*
 * Robolectric tests for the word battles, run against the backend that AppHarness reaches through
 * its register, signIn, get and api helpers. Each test registers fresh players and sets up server
 * state through the API, such as live requests, submitted entries and votes. It then builds the
 * screens and checks their views, the intents they start and the game preferences. The pairing
 * tests depend on an order of calls: the hub's tap starts PairingPlayersActivity, whose start
 * request for SyncService is then picked up by startSync. The poll runs until the opponent shows,
 * and the service is destroyed afterwards. The hub's gauge state lives in two preference files,
 * the hub's own "date" and the "tank" count in SELNEZO_GAME, which savedGauge writes directly.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import io.mi.ra.kee.ui.activity.ChallengeActivity;
import io.mi.ra.kee.ui.activity.LeaderboardActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.game.CuratorActivity;
import io.mi.ra.kee.ui.game.GameActivity;
import io.mi.ra.kee.ui.game.PairingPlayersActivity;
import io.mi.ra.kee.ui.game.SubmitEntryActivity;
import io.mi.ra.kee.ui.helper.SyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs G1 to G5, the word battles: the Creative Arena hub with its daily gauge, requesting a
 * battle and the pairing poll, writing the entry under a countdown, curating finished battles and
 * the trophy leaderboard.
 */
public class BattleTest extends AppHarness {

    @Test
    public void hubShowsAFullGaugeAndOpensItsScreens() throws Exception {
        // A freshly registered player with no gauge saved in this test starts with the full gauge
        // of four battles.
        signIn(register("hub_visitor"));
        GameActivity hub = Robolectric.buildActivity(GameActivity.class).setup().get();
        // gauge compares drawable resource ids, so the check is on the image chosen, not on any
        // text.
        assertEquals(R.drawable.four_battles_remaining, gauge(hub));

        hub.findViewById(R.id.curate_button).performClick();
        // getNextStartedActivity takes the started intents one at a time, so each button's target
        // is read right after its click.
        Intent curate = shadowOf(hub).getNextStartedActivity();
        assertEquals(CuratorActivity.class.getName(), curate.getComponent().getClassName());
        assertEquals("show_entries_list", curate.getStringExtra("tag"));
        hub.findViewById(R.id.leader_button).performClick();
        assertEquals(LeaderboardActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.contest_button).performClick();
        assertEquals(ChallengeActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gaugeShowsTheCountLeftTodayAndLocksAtZero() throws Exception {
        signIn(register("hub_spent"));
        // Today's GMT date with a count of 0 gives the locked image, and the same date with a
        // count of 2 gives the two-left image. Each hub is built after the write, so it reads the
        // new values.
        savedGauge(today(), 0);
        assertEquals(R.drawable.battle_locked, gauge(Robolectric.buildActivity(GameActivity.class).setup().get()));
        savedGauge(today(), 2);
        assertEquals(R.drawable.two_battles_remaining, gauge(Robolectric.buildActivity(GameActivity.class).setup().get()));
    }

    @Test
    public void gaugeRefillsOnANewGmtDay() throws Exception {
        signIn(register("hub_yesterday"));
        // The saved date is not today, so the hub ignores the stored count of 0 and shows the full
        // gauge again.
        savedGauge("20000101", 0);
        assertEquals(R.drawable.four_battles_remaining, gauge(Robolectric.buildActivity(GameActivity.class).setup().get()));
    }

    @Test
    public void battleRequestPairsWithAWaitingPlayerAndTheEntryIsSubmitted() throws Exception {
        // The rival's request is marked live first, so it is already waiting when this player asks
        // for a battle.
        JSONObject rival = register("battle_rival");
        JSONObject me = register("battle_me");
        markLive(rival);
        signIn(me);
        GameActivity hub = Robolectric.buildActivity(GameActivity.class).setup().get();

        PairingPlayersActivity pairing = startPairing(hub);
        // The pairing screen shows the player's own handle before any opponent is found.
        assertTrue(shows(pairing, "@battle_me"));
        // This must come after startPairing, because startSync takes the next service the app
        // asked to start.
        ServiceController<SyncService> sync = startSync();
        waitFor("the opponent", () -> shows(pairing, "@battle_rival"));
        sync.destroy();
        // Once paired, SyncService leaves the count at 3, one battle taken from the full four.
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("SELNEZO_GAME", Context.MODE_PRIVATE).getInt("tank", -1));

        // The pairing screen moves on to the entry screen only after a delay. Idling two seconds
        // of main-looper time lets that start happen before the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent entryIntent = shadowOf(pairing).getNextStartedActivity();
        assertEquals(SubmitEntryActivity.class.getName(), entryIntent.getComponent().getClassName());
        assertTrue(pairing.isFinishing());
        // The live game, fetched as this player, is the reference for the ids that the entry
        // intent has to carry.
        JSONObject live = get("/api/v1/user/live_game", me).getJSONObject("game");
        assertEquals(live.getString("game_id"), entryIntent.getStringExtra("game_id"));
        assertEquals(live.getString("entry_id"), entryIntent.getStringExtra("entry_id"));

        // The entry screen is built from the exact intent the pairing screen started, with its
        // game_id and entry_id.
        SubmitEntryActivity entry = Robolectric.buildActivity(SubmitEntryActivity.class, entryIntent).setup().get();
        assertTrue(shows(entry, live.getString("question")));
        assertTrue(shows(entry, "Time remaining: 0"));
        ((EditText) entry.findViewById(R.id.body)).setText("Salt on the wind");
        // Sending finishes the entry screen and opens MainFeed. waitForStart blocks until that
        // start appears.
        shadowOf(entry).clickMenuItem(R.id.menu_send);
        waitForStart(entry, MainFeed.class);
        assertTrue(entry.isFinishing());
        // The body is read back from the server's game entries, and the second check finds it
        // among the player's posts, which the default entry form publishes.
        assertEquals("Salt on the wind", entryBody(live.getString("game_id"), me, "battle_me"));
        assertTrue(get("/api/v1/users/battle_me/posts", me).toString().contains("Salt on the wind"));

        // One battle played today leaves three on a newly built hub.
        assertEquals(R.drawable.three_battles_remaining, gauge(Robolectric.buildActivity(GameActivity.class).setup().get()));
    }

    @Test
    public void aWaitingPlayerIsPairedOnALaterPoll() throws Exception {
        JSONObject me = register("early_bird");
        signIn(me);
        GameActivity hub = Robolectric.buildActivity(GameActivity.class).setup().get();
        PairingPlayersActivity pairing = startPairing(hub);
        // The counter is registered before the service starts, so polls[0] counts only this test's
        // live-game answers.
        int[] polls = polls();
        ServiceController<SyncService> sync = startSync();
        waitFor("the first poll", () -> polls[0] == 1);
        // After the first answered poll, with nobody waiting, the screen still says it is
        // searching.
        assertTrue(shows(pairing, "Searching..."));

        JSONObject late = register("late_bird");
        // The late player is marked live and fetches the live game, which pairs it with this
        // player's queued request. Ten idle seconds then let the pairing screen's next poll run.
        markLive(late);
        get("/api/v1/user/live_game", late);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the opponent", () -> shows(pairing, "@late_bird"));
        sync.destroy();
    }

    @Test
    public void theWaitingPlayerJoinsFromTheBattleNotice() throws Exception {
        JSONObject me = register("noticed_player");
        JSONObject joiner = register("notice_joiner");
        markLive(me);
        markLive(joiner);
        // This player was marked live before the joiner, so the joiner's live_game fetch returns
        // the game shared with this player.
        String game = get("/api/v1/user/live_game", joiner).getJSONObject("game").getString("game_id");
        signIn(me);
        // as the "game" notice opens it
        Intent notice = new Intent(RuntimeEnvironment.getApplication(), PairingPlayersActivity.class).putExtra("game_id", game);
        // The pairing screen is opened straight from the game id, without the hub, and it still
        // starts the poll service that startSync picks up.
        PairingPlayersActivity pairing = Robolectric.buildActivity(PairingPlayersActivity.class, notice).setup().get();
        ServiceController<SyncService> sync = startSync();
        waitFor("the opponent", () -> shows(pairing, "@notice_joiner"));
        sync.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent entry = shadowOf(pairing).getNextStartedActivity();
        assertEquals(game, entry.getStringExtra("game_id"));
        // The entry id must be this player's own one, read from this player's live game, not the
        // joiner's.
        assertEquals(get("/api/v1/user/live_game", me).getJSONObject("game").getString("entry_id"), entry.getStringExtra("entry_id"));
    }

    @Test
    public void searchGivesUpAfterThirteenPolls() throws Exception {
        JSONObject me = register("lonely_player");
        signIn(me);
        GameActivity hub = Robolectric.buildActivity(GameActivity.class).setup().get();
        PairingPlayersActivity pairing = startPairing(hub);
        int[] polls = polls();
        ServiceController<SyncService> sync = startSync();
        // For polls 1 to 12 the loop waits for the answer, checks that the screen is still
        // searching, and then idles ten seconds to trigger the next poll. After the twelfth idle
        // the thirteenth poll is answered and the screen gives up.
        for (int poll = 1; poll < 13; poll++) {
            int answered = poll;
            waitFor("poll " + poll, () -> polls[0] == answered);
            assertTrue(shows(pairing, "Searching..."));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        waitFor("the search to end", () -> shows(pairing, "Not found"));
        // Exactly 13 polls, so none are sent after "Not found" is shown.
        assertEquals(13, polls[0]);
        sync.destroy();
        // nobody is left waiting for the later tests: a partner takes the queued request
        JSONObject partner = register("lonely_partner");
        markLive(partner);
        get("/api/v1/user/live_game", partner);
    }

    @Test
    public void noBattleIsRequestedWhenTheDayIsUsedUp() throws Exception {
        JSONObject me = register("tired_player");
        // Four API battles use up the full daily four, without going through the hub.
        for (int i = 0; i < 4; i++) {
            battle(register("tired_rival" + i), me, "rival words " + i, "my words " + i);
        }
        signIn(me);
        GameActivity hub = Robolectric.buildActivity(GameActivity.class).setup().get();
        hub.findViewById(R.id.battle).performClick();
        // The refusal comes as a toast, possibly after an asynchronous check, so the test waits
        // for its text. The next line then shows that no pairing screen was started.
        waitFor("the refusal", () -> "No word battles left today. Come back tomorrow!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void anUntickedEntryStaysOffTheFeed() throws Exception {
        JSONObject rival = register("quiet_rival");
        JSONObject me = register("quiet_writer");
        markLive(rival);
        markLive(me);
        JSONObject live = get("/api/v1/user/live_game", me).getJSONObject("game");
        signIn(me);
        // The entry screen is built directly from the live game's ids and its time_left, as the
        // pairing screen would hand them over.
        SubmitEntryActivity entry = Robolectric.buildActivity(SubmitEntryActivity.class, new Intent()
                .putExtra("game_id", live.getString("game_id")).putExtra("entry_id", live.getString("entry_id"))
                .putExtra("timer", live.getString("time_left"))).setup().get();
        // The box starts ticked, so one click unticks it. The entry is still saved to the game but
        // is not published as a post.
        entry.findViewById(R.id.checkbox).performClick();
        ((EditText) entry.findViewById(R.id.body)).setText("Only for the curators");
        shadowOf(entry).clickMenuItem(R.id.menu_send);
        waitForStart(entry, MainFeed.class);
        assertEquals("Only for the curators", entryBody(live.getString("game_id"), me, "quiet_writer"));
        assertFalse(get("/api/v1/users/quiet_writer/posts", me).toString().contains("Only for the curators"));
    }

    @Test
    public void anEmptyEntryIsNotSent() throws Exception {
        JSONObject me = register("blank_writer");
        signIn(me);
        // The ids are placeholders, because the empty check stops before any request. The timer of
        // 3000 runs out within the four seconds idled below.
        SubmitEntryActivity entry = Robolectric.buildActivity(SubmitEntryActivity.class,
                new Intent().putExtra("game_id", "1").putExtra("entry_id", "1").putExtra("timer", "3000")).setup().get();
        shadowOf(entry).clickMenuItem(R.id.menu_send);
        EditText body = entry.findViewById(R.id.body);
        // No dialog appears, which shows that the send never got past the empty-body check.
        assertEquals(entry.getString(R.string.err_msg_body), String.valueOf(body.getError()));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shows(entry, "Time is up!"));
    }

    @Test
    public void curatorVotesForOneEntryOfAFinishedBattle() throws Exception {
        // Ten other finished battles fill the list around the one being curated, which also gives
        // the scroll check below other rows to walk.
        for (int i = 0; i < 10; i++) {
            battle(register("unvoted_a" + i), register("unvoted_b" + i), "unvoted left " + i, "unvoted right " + i);
        }
        String game = battle(register("curated_a"), register("curated_b"), "Waves at dawn", "Stars at dusk");
        JSONObject me = register("curator_one");
        signIn(me);
        CuratorActivity curator = Robolectric.buildActivity(CuratorActivity.class,
                new Intent().putExtra("tag", "show_entries_list")).setup().get();
        waitFor("the battles", () -> shows(curator, "Waves at dawn") && shows(curator, "Stars at dusk"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, curator.getRequestedOrientation());

        View row = curationRow(curator, "Stars at dusk");
        // A battle's two entries may appear in either slot, so the vote buttons are chosen by
        // which slot holds the text.
        boolean first = text(row, R.id.entry_1_body).equals("Stars at dusk");
        ImageButton vote = row.findViewById(first ? R.id.vote_entry_1 : R.id.vote_entry_2);
        ImageButton other = row.findViewById(first ? R.id.vote_entry_2 : R.id.vote_entry_1);
        vote.performClick();
        // The chosen button is tagged "voted", and the other button in the same row is disabled so
        // a second vote cannot be cast.
        assertEquals("voted", vote.getTag());
        assertFalse(other.isEnabled());
        // The vote reaches the server asynchronously. Counts are read per author, and the other
        // entry must stay at 0.
        waitFor("the vote on the server", () -> votes(game, "curated_b") == 1);
        assertEquals(0, votes(game, "curated_a"));

        RecyclerView list = curator.findViewById(R.id.rv);
        int voted = list.getChildAdapterPosition(row);
        // The list is scrolled in steps of 50 pixels, at most 100 steps while it can still scroll
        // down. Every row shown other than the voted one must keep both buttons enabled, which
        // checks that recycled row views do not carry the vote state over.
        for (int i = 0; i < 100 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, 50);
            for (int j = 0; j < list.getChildCount(); j++) {
                View shown = list.getChildAt(j);
                assertTrue(list.getChildAdapterPosition(shown) == voted || (shown.findViewById(R.id.vote_entry_1).isEnabled()
                        && shown.findViewById(R.id.vote_entry_2).isEnabled()));
            }
        }
    }

    @Test
    public void curatorLoadsTheNextPageWithoutRepeats() throws Exception {
        // Eleven battles guarantee more than one page, since the first page holds ten.
        for (int i = 0; i < 11; i++) {
            battle(register("paged_a" + i), register("paged_b" + i), "paged left " + i, "paged right " + i);
        }
        JSONObject me = register("curator_pager");
        signIn(me);
        CuratorActivity curator = Robolectric.buildActivity(CuratorActivity.class,
                new Intent().putExtra("tag", "show_entries_list")).setup().get();
        RecyclerView list = curator.findViewById(R.id.rv);
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // The server's total count of games is the target, because it may include battles from
        // other tests.
        int total = Integer.parseInt(get("/api/v1/games", me).getString("count"));
        // One large scroll reaches the end of the list, which loads the next page. The adapter
        // then holds every game with no repeats.
        list.scrollBy(0, 100_000);
        waitFor("the next page", () -> list.getAdapter().getItemCount() == total);
    }

    @Test
    public void finishedBattleOpensReadOnlyWithAFirstRunQuestion() throws Exception {
        String game = battle(register("shown_a"), register("shown_b"), "Moss on stone", "Rain on glass");
        signIn(register("battle_reader"));
        // The "show_entry" tag opens a single battle by its id, unlike the "show_entries_list" tag
        // used in the curation list.
        Intent intent = new Intent().putExtra("game_id", game).putExtra("tag", "show_entry");
        CuratorActivity battle = Robolectric.buildActivity(CuratorActivity.class, intent).setup().get();
        // On first run, a dialog asks the question in its btnGallery text. It must be accepted
        // before the battle loads.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery)).getText().toString()
                .startsWith("Do you like the word battles?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor("the battle", () -> shows(battle, "Moss on stone") && shows(battle, "Rain on glass"));
        RecyclerView list = battle.findViewById(R.id.rv);
        // The battle opened this way is read-only, so neither vote button is shown.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.vote_entry_1).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.vote_entry_2).getVisibility());

        // Dialogs are cleared so that getLatestDialog reflects only the second opening, which
        // shows no question once the first run is done.
        ShadowDialog.reset();
        Robolectric.buildActivity(CuratorActivity.class, intent).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leaderboardRanksPlayersByTrophies() throws Exception {
        JSONObject champ = register("lead_champ");
        JSONObject second = register("lead_second");
        JSONObject judge = register("lead_judge");
        // The judge's votes give lead_champ two wins and lead_second one.
        vote(battle(champ, register("lead_loser1"), "champ first", "loser first"), "champ first", judge);
        vote(battle(champ, second, "champ again", "second try"), "champ again", judge);
        vote(battle(second, register("lead_loser2"), "second wins", "loser two"), "second wins", judge);
        signIn(judge);
        Activity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        waitFor("the ranking", () -> shows(board, "lead_champ") && shows(board, "lead_second"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, board.getRequestedOrientation());
        RecyclerView list = board.findViewById(R.id.rv);
        // -1 marks a row not yet found. The final check fails unless both rows were seen with the
        // champion above.
        int champRow = -1, secondRow = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.username)).getText().toString();
            String trophies = ((TextView) list.getChildAt(i).findViewById(R.id.trophy_count)).getText().toString();
            if (name.equals("lead_champ")) {
                champRow = i;
                assertEquals("2 trophies", trophies);
            }
            if (name.equals("lead_second")) {
                secondRow = i;
                assertEquals("1 trophies", trophies);
            }
        }
        assertTrue(champRow >= 0 && champRow < secondRow);
    }

    @Test
    public void leaderboardReloadsAfterAFollow() throws Exception {
        JSONObject judge = register("reload_judge");
        signIn(judge);
        Activity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        RecyclerView list = board.findViewById(R.id.rv);
        waitFor("the first load", () -> list.getAdapter() != null);
        JSONObject newcomer = register("reload_newcomer");
        vote(battle(newcomer, register("reload_loser"), "fresh win", "near miss"), "fresh win", judge);
        // The new winner is not on the board loaded earlier, so showing it later proves that a
        // reload happened.
        assertFalse(shows(board, "reload_newcomer"));

        // A local broadcast with the action "LocalBroadcast" and the message "userFollow" makes
        // the board fetch the ranking again.
        LocalBroadcastManager.getInstance(board).sendBroadcast(new Intent("LocalBroadcast").putExtra("message", "userFollow"));
        waitFor("the new ranking", () -> shows(board, "reload_newcomer"));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The shown battle row that holds an entry with this text. */
    private static View curationRow(CuratorActivity curator, String entry) {
        // Only the rows currently attached to the RecyclerView are searched. An entry that is
        // scrolled off the screen is not found, and the search ends in the AssertionError below.
        RecyclerView list = curator.findViewById(R.id.rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.entry_1_body).equals(entry) || text(row, R.id.entry_2_body).equals(entry)) {
                return row;
            }
        }
        throw new AssertionError("no battle with the entry " + entry);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int gauge(GameActivity hub) {
        // Robolectric's shadow records which resource id the drawable was created from, which
        // identifies the gauge image.
        return shadowOf(((ImageView) hub.findViewById(R.id.battle_gauge)).getDrawable()).getCreatedFromResId();
    }

    private static String today() {
        // An eight-digit year-month-day date in GMT, the format and zone the gauge's saved date is
        // compared in.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** The day and count as the hub (in its Activity.getPreferences) and SyncService leave them. */
    private static void savedGauge(String day, int tank) {
        Context app = RuntimeEnvironment.getApplication();
        // Activity.getPreferences names its file after the activity's class name without the
        // package prefix. For a package name such as io.mi.ra.kee, cutting its length plus one for
        // the dot leaves ui.game.GameActivity. commit writes synchronously, so the next hub built
        // sees the values.
        app.getSharedPreferences(GameActivity.class.getName().substring(app.getPackageName().length() + 1), Context.MODE_PRIVATE).edit().putString("date", day).commit();
        app.getSharedPreferences("SELNEZO_GAME", Context.MODE_PRIVATE).edit().putInt("tank", tank).commit();
    }

    /** Taps the hub's battle button and brings up the pairing screen that it starts. */
    private static PairingPlayersActivity startPairing(GameActivity hub) {
        hub.findViewById(R.id.battle).performClick();
        // waitForStart returns the intent the hub started, and the pairing screen is built from it
        // so it gets the same extras.
        return Robolectric.buildActivity(PairingPlayersActivity.class, waitForStart(hub, PairingPlayersActivity.class)).setup().get();
    }

    /** Runs the poll service that the pairing screen asked the system to start. */
    private static ServiceController<SyncService> startSync() {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), start.getComponent().getClassName());
        // create followed by startCommand with flags 0 and start id 1 runs the service the way a
        // system start would.
        return Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
    }

    private static JSONObject markLive(JSONObject player) throws Exception {
        // The user id is placed into the JSON without quotes, so it has to be numeric text.
        return api("POST", "/prod/games/mark-live", player.getString("auth_token"),
                "{\"primary_user_id\": " + player.getString("user_id") + "}");
    }

    private static void submit(JSONObject player, JSONObject live, String body) throws Exception {
        JSONObject game = live.getJSONObject("game");
        // publish_as_post is 0, so entries sent through this helper never appear among the
        // player's posts.
        JSONObject entry = new JSONObject().put("game_id", game.getString("game_id")).put("body", body).put("publish_as_post", 0);
        api("POST", "/api/v1/entries/" + game.getString("entry_id"), player.getString("auth_token"),
                new JSONObject().put("entry", entry).toString());
    }

    /** A battle between two players with both entries in, as their own devices play it: the game id. */
    private static String battle(JSONObject a, JSONObject b, String bodyA, String bodyB) throws Exception {
        // Both players are marked live before either fetches its live game, so the two requests
        // pair with each other. The game id is taken from B's view.
        markLive(a);
        markLive(b);
        JSONObject liveB = get("/api/v1/user/live_game", b);
        JSONObject liveA = get("/api/v1/user/live_game", a);
        submit(a, liveA, bodyA);
        submit(b, liveB, bodyB);
        return liveB.getJSONObject("game").getString("game_id");
    }

    private static void vote(String game, String body, JSONObject judge) throws Exception {
        // The judge votes for every entry in the game whose body matches, sending no request body.
        JSONArray entries = get("/api/v1/user/games/" + game, judge).getJSONObject("game").getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("body").equals(body)) {
                api("POST", "/api/v1/entries/" + entries.getJSONObject(i).getString("entry_id") + "/vote",
                        judge.getString("auth_token"), null);
            }
        }
    }

    private static JSONObject entry(String game, JSONObject viewer, String username) {
        // Checked exceptions are wrapped so that the waitFor lambdas can call this. An
        // AssertionError means the game has no entry by that username.
        try {
            JSONArray entries = get("/api/v1/user/games/" + game, viewer).getJSONObject("game").getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).getString("username").equals(username)) {
                    return entries.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no entry by " + username);
    }

    private static String entryBody(String game, JSONObject viewer, String username) {
        return entry(game, viewer, username).optString("body");
    }

    private static int votes(String game, String username) {
        // Read with a null viewer. A missing votes_count gives an empty string, which parseInt
        // rejects.
        return Integer.parseInt(entry(game, null, username).optString("votes_count"));
    }

    /** A count of the live-game polls answered from now on. */
    private static int[] polls() {
        // A one-element array lets the listener lambda change the count. Every finished request
        // whose URL ends in /user/live_game is counted, and the listener stays on the app's queue
        // for the rest of the run.
        int[] answered = {0};
        MyApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().endsWith("/user/live_game")) {
                answered[0]++;
            }
        });
        return answered;
    }
}
