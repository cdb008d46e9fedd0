// The backend stand-in written for this project: every path the app calls, mapped to work on the
// in-memory Store. Paths match whatever the host. Answers carry what the callers read: error
// (boolean), success (1/0; the code reads it both as a number and as a string), message, and the
// named objects, with numbers inside objects sent as strings.
package backend;

import backend.Backend.Call;
import backend.Store.Challenge;
import backend.Store.Comment;
import backend.Store.Entry;
import backend.Store.Game;
import backend.Store.Message;
import backend.Store.Note;
import backend.Store.Notice;
import backend.Store.Post;
import backend.Store.Report;
import backend.Store.Repost;
import backend.Store.Template;
import backend.Store.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import static backend.Store.s;

final class Api {
    private static final String[][] DELETION_REASONS = {
            {"1", "I have another account"}, {"2", "I get too many notifications"}, {"3", "I don't find it useful"},
            {"4", "Privacy concerns"}, {"5", "Something else"}};
    private static final String[][] REPORT_REASONS = {
            {"1", "Plagiarism"}, {"2", "Spam"}, {"3", "Hate speech"}, {"4", "Nudity or sexual content"},
            {"5", "Harassment"}, {"6", "Something else"}};
    private static final int MAX_WRONG_REPORTS = 5;
    /** How long a battle request waits for a second player (the app polls for about two minutes). */
    private static final long QUEUE_MILLIS = 150_000;
    private static final String[] DONOR_LEVELS = {"Reader", "Fan", "Friend", "Patron", "Muse", "Benefactor", "Guardian", "Legend"};

    private final Store st;

    Api(Store st) {
        this.st = st;
    }

    // ---- answers -----------------------------------------------------------------------------

    static Map<String, Object> ok(String message, Object... kv) {
        Map<String, Object> m = Json.obj("error", false, "success", 1, "message", message);
        m.putAll(Json.obj(kv));
        return m;
    }

    static Map<String, Object> fail(String message, Object... kv) {
        Map<String, Object> m = Json.obj("error", true, "success", 0, "message", message, "count", "0");
        m.putAll(Json.obj(kv));
        return m;
    }

    /** A list answer: success is 1 when the page holds items, 0 when there is nothing (more). */
    static Map<String, Object> list(String key, List<?> items, int total, String whenEmpty, Object... kv) {
        Map<String, Object> m = Json.obj("error", false, "success", items.isEmpty() ? 0 : 1,
                "message", items.isEmpty() ? whenEmpty : "", key, items, "count", s(total));
        m.putAll(Json.obj(kv));
        return m;
    }

    /** A post as it sits in a list: itself, or a repost of it (then r is set). */
    private static final class Item {
        final Post p;
        final Repost r;
        final int activity;

        Item(Post p, Repost r, int activity) {
            this.p = p;
            this.r = r;
            this.activity = activity;
        }
    }

    private static List<Item> items(List<Post> posts) {
        List<Item> out = new ArrayList<>();
        for (Post p : posts) out.add(new Item(p, null, p.activity));
        return out;
    }

    /** One page of posts, honouring page, max_id, max_activity_id and page_id. */
    private Map<String, Object> posts(Call c, List<Item> all) {
        int maxId = Http.toInt(c.req.get("max_id"), 0);
        int maxActivity = Http.toInt(c.req.get("max_activity_id"), 0);
        int pageId = Http.toInt(c.req.get("page_id"), 0);
        List<Item> kept = new ArrayList<>();
        for (Item i : all) {
            if (!st.visible(i.p, c.me)) continue;
            User reposter = i.r == null ? null : st.users.get(i.r.userId);
            if (i.r != null && (reposter == null || reposter.deactivated || st.blocked(c.me, reposter))) continue;
            if (maxActivity > 0 && i.activity > maxActivity) continue;
            if (maxId > 0 && i.r == null && i.p.id > maxId) continue;
            kept.add(i);
        }
        List<Item> page = Store.page(kept, c.req.page());
        if (pageId > 0) {
            // the /prod family pages by the id of the last post it holds
            int at = -1;
            for (int k = 0; k < kept.size(); k++) if (kept.get(k).p.id == pageId) at = k;
            List<Item> rest = new ArrayList<>();
            for (int k = 0; k < kept.size(); k++) {
                if (at >= 0 ? k > at : kept.get(k).p.id < pageId) rest.add(kept.get(k));
            }
            page = Store.page(rest, 0);
        }
        List<Object> out = new ArrayList<>();
        for (Item i : page) {
            Map<String, Object> m = st.post(i.p, c.me, i.r, c.base());
            m.put("activity_id", s(i.activity));
            out.add(m);
        }
        return list("posts", out, kept.size(), "No more posts to show",
                "is_sapphire_user", c.me != null && c.me.subscription.contains("sapphire"));
    }

    private Map<String, Object> users(Call c, List<User> all, Map<Integer, Integer> counts, Object... kv) {
        List<User> kept = new ArrayList<>();
        for (User u : all) if (u != null && !u.deactivated && !st.blocked(c.me, u)) kept.add(u);
        List<User> page = Store.page(kept, c.req.page());
        int pageId = Http.toInt(c.req.get("page_id"), 0);
        if (pageId > 0) {
            int at = kept.indexOf(st.users.get(pageId));
            page = Store.page(new ArrayList<>(kept.subList(at + 1, kept.size())), 0);
        }
        List<Object> out = new ArrayList<>();
        for (User u : page) out.add(st.userItem(u, c.me, c.base(), counts == null ? 1 : counts.getOrDefault(u.id, 1)));
        return list("users", out, kept.size(), "No users to show", kv);
    }

    static Map<String, Object> notFound(String what) {
        return fail(what + " not found");
    }

    // ---- routes ------------------------------------------------------------------------------

    void register(Backend b) {
        String v1 = "/api/v1";
        // sign-in
        b.route("GET", v1 + "/authentications/exists", false, this::exists);
        b.route("POST", v1 + "/authentications", false, this::authenticate);
        b.route("GET", v1 + "/users/username_exists", false, this::usernameExists);
        // people
        b.route("GET", v1 + "/users/search", false, this::searchUsers);
        b.route("GET", v1 + "/hashtags/search", false, this::searchHashtags);
        b.route("GET", v1 + "/users/{u}", false, this::profile);
        b.route("POST|PUT", v1 + "/users/{u}/follow", true, c -> follow(c, c.var("u"), true));
        b.route("POST|DELETE", v1 + "/users/{u}/unfollow", true, c -> follow(c, c.var("u"), false));
        b.route("POST", v1 + "/users/{u}/block", true, c -> block(c, true));
        b.route("POST|DELETE", v1 + "/users/{u}/unblock", true, c -> block(c, false));
        b.route("POST", v1 + "/users/{u}/new_update_notification", true, this::subscribe);
        b.route("GET", v1 + "/users/{u}/posts", false, this::userPosts);
        b.route("GET", v1 + "/users/{u}/reposts", false, this::userReposts);
        b.route("GET", v1 + "/users/{u}/followers", false, c -> people(c, true));
        b.route("GET", v1 + "/users/{u}/following", false, c -> people(c, false));
        b.route("GET", v1 + "/users/{u}/badges", false, c -> badges(c, st.user(c.var("u"))));
        b.route("POST", v1 + "/users/{u}/report", true, c -> report(c, null, st.user(c.var("u"))));
        b.route("POST", v1 + "/users/{u}/reportings", true, c -> report(c, null, st.user(c.var("u"))));
        // the signed-in user
        b.route("GET", v1 + "/user/modified_feed", true, this::feed);
        b.route("GET", v1 + "/user/likes", true, this::likedPosts);
        b.route("GET", v1 + "/user/drafts", true, this::drafts);
        b.route("GET", v1 + "/user/blocks", true, this::blockedUsers);
        b.route("GET", v1 + "/user/badges", true, c -> badges(c, c.me));
        b.route("GET", v1 + "/user/facebook_friends", true, this::facebookFriends);
        b.route("GET", v1 + "/user/suggested_users", true, this::suggestedUsers);
        b.route("POST", v1 + "/user/new_facebook_connect", true, this::facebookConnect);
        b.route("POST|PUT|PATCH", v1 + "/user/update_user", true, this::updateUser);
        b.route("GET", v1 + "/user/push_notification_details", true, c -> ok("", "user", st.account(c.me, c.base())));
        b.route("POST|PUT", v1 + "/user/deactivate", true, this::deactivate);
        b.route("POST|DELETE", v1 + "/user/delete", true, this::deleteAccount);
        b.route("GET", v1 + "/deletion_reasons", false, c -> ok("", "deletion_reasons", reasons(DELETION_REASONS)));
        b.route("GET", v1 + "/user/personal_notes", true, this::notes);
        b.route("GET", v1 + "/user/live_game", true, this::liveGame);
        b.route("GET", v1 + "/user/games/{id}", false, this::game);
        b.route("GET", v1 + "/user/votes", true, this::myVotes);
        b.route("GET", v1 + "/user/review_reportings", true, this::reviewReports);
        b.route("GET", v1 + "/notifications", true, this::notifications);
        b.route("GET", v1 + "/donor_levels", false, c -> {
            List<Object> levels = new ArrayList<>();
            for (int i = 0; i < DONOR_LEVELS.length; i++) levels.add(Json.obj("name", DONOR_LEVELS[i], "sku", "level" + (i + 1)));
            return ok("", "levels", levels);
        });
        b.route("POST", v1 + "/donations", true, this::donate);
        // posts
        b.route("POST", v1 + "/posts", true, this::createPost);
        b.route("GET", v1 + "/posts/explore", false, c -> posts(c, items(explore(c.me, false))));
        b.route("GET", v1 + "/posts/personalised_explore", false, c -> posts(c, items(explore(c.me, true))));
        b.route("GET", v1 + "/posts/search", false, c -> posts(c, items(searchPosts(c, "#" + def(c.req.get("search.q", "q", "hashtag"))))));
        b.route("GET", v1 + "/posts/{id}", false, this::showPost);
        b.route("DELETE", v1 + "/posts/{id}", true, c -> deletePost(c, c.var("id")));
        b.route("POST|PUT|PATCH", v1 + "/posts/{id}/update_post", true, this::updatePost);
        b.route("POST", v1 + "/posts/{id}/like", true, c -> like(c, c.var("id"), true));
        b.route("POST|DELETE", v1 + "/posts/{id}/unlike", true, c -> like(c, c.var("id"), false));
        b.route("GET", v1 + "/posts/{id}/likes", false, c -> likers(c, c.var("id")));
        b.route("GET", v1 + "/posts/{id}/reposts", false, c -> reposters(c, c.var("id")));
        b.route("POST", v1 + "/posts/{id}/repostings", true, c -> repost(c, c.var("id"), false));
        b.route("DELETE", v1 + "/posts/{id}/repostings", true, c -> unrepost(c, c.var("id")));
        b.route("POST", v1 + "/posts/{id}/repostings/create_with_nomination", true, c -> repost(c, c.var("id"), true));
        b.route("POST", v1 + "/posts/{id}/boost", true, c -> nominate(c, c.var("id")));
        b.route("GET", v1 + "/posts/{id}/comments", false, this::comments);
        b.route("POST", v1 + "/posts/{id}/comments", true, this::addComment);
        b.route("DELETE", v1 + "/posts/{id}/comments/{cid}", true, this::deleteComment);
        b.route("POST", v1 + "/posts/{id}/report", true, c -> report(c, st.post(c.var("id")), null));
        b.route("POST", v1 + "/posts/{id}/reportings", true, c -> report(c, st.post(c.var("id")), null));
        b.route("GET", v1 + "/boost_nominations", true, this::nominated);
        // personal notes
        b.route("POST", v1 + "/personal_notes", true, this::sendNote);
        b.route("GET", v1 + "/personal_notes/{id}", true, this::note);
        b.route("GET", v1 + "/personal_notes/{id}/messages", true, this::noteMessages);
        b.route("POST", v1 + "/personal_notes/{id}/messages", true, this::addMessage);
        b.route("DELETE", v1 + "/personal_notes/{id}/messages/{mid}", true, this::deleteMessage);
        // reports
        b.route("GET", v1 + "/report_reasons", false, c -> ok("", "reasons", reasons(REPORT_REASONS)));
        b.route("GET", v1 + "/reportings", true, this::reportsToVote);
        b.route("POST", v1 + "/reportings", true, c -> report(c, st.post(s(c.req.field("reporting", "post_id"))),
                st.user(c.req.field("reporting", "username"))));
        b.route("POST", v1 + "/reportings/{id}/vote", true, this::voteReport);
        b.route("POST", v1 + "/reportings/{id}/votes", true, this::voteReport);
        b.route("POST", v1 + "/reportings/{id}/{verdict}", true, this::judgeReport);
        // games and contests
        b.route("GET", v1 + "/games", true, this::gamesToCurate);
        b.route("GET", v1 + "/games/leaderboard", false, this::leaderboard);
        b.route("POST|PUT", v1 + "/entries/{id}", true, this::submitEntry);
        b.route("POST", v1 + "/entries/{id}/vote", true, this::voteEntry);
        b.route("GET", v1 + "/challenges/current", false, this::currentChallenge);
        b.route("GET", v1 + "/challenges/{id}/entries", false, c -> posts(c, items(challengeEntries(c.var("id")))));
        b.route("GET", v1 + "/challenges/{id}/winners", false, c -> posts(c, items(winners(c.var("id")))));
        b.route("GET", v1 + "/templates/new_image_templates", false, this::templates);

        // the /prod family (the newer backend of the same app)
        b.route("GET", "/prod/viewpost", false, c -> showPost(c, c.req.get("post_id")));
        b.route("POST", "/prod/likes", true, c -> like(c, c.req.get("post_id"), true));
        b.route("GET", "/prod/likes", false, c -> likers(c, c.req.get("post_id")));
        b.route("POST|DELETE", "/prod/unlike", true, c -> like(c, c.req.get("post_id"), false));
        b.route("POST", "/prod/reposts", true, c -> repost(c, c.req.get("post_id"), false));
        b.route("POST", "/prod/repost", true, c -> repost(c, c.req.get("post_id"), false));
        b.route("GET", "/prod/reposts-count", false, c -> reposters(c, c.req.get("post_id")));
        b.route("POST|DELETE", "/prod/reposts/delete", true, c -> unrepost(c, c.req.get("post_id")));
        b.route("POST|DELETE", "/prod/posts/delete-post", true, c -> deletePost(c, c.req.get("post_id")));
        b.route("POST", "/prod/nominate-pod", true, c -> nominate(c, c.req.get("post_id")));
        b.route("POST", "/prod/boost-nomination", true, c -> nominate(c, c.req.get("post_id")));
        b.route("GET", "/prod/posts", false, this::prodPosts);
        b.route("POST", "/prod/posts", true, this::createPost);
        b.route("GET", "/prod/search-post", false,
                c -> posts(c, items(searchPosts(c, c.req.get("search.q", "q", "query", "search", "hashtag")))));
        b.route("GET", "/prod/search/username", false, this::searchUsers);
        b.route("GET", "/prod/search/hashtags", false, this::searchHashtags);
        b.route("GET", "/prod/challenges/entries", false,
                c -> posts(c, items(challengeEntries(c.req.get("challenge_id", "id")))));
        b.route("POST", "/prod/challenges/entries", true, this::createPost);
        b.route("GET", "/prod/challenges/winners", false, c -> posts(c, items(winners(c.req.get("challenge_id", "id")))));
        b.route("POST", "/prod/follow", true, c -> follow(c, c.req.get("secondary_user_id", "username"), true));
        b.route("POST|DELETE", "/prod/unfollow", true, c -> follow(c, c.req.get("secondary_user_id", "username"), false));
        b.route("GET|POST", "/prod/suggested-users", true, this::suggestedUsers);
        b.route("GET|POST", "/prod/user-profile", false, this::prodProfile);
        b.route("POST|PUT", "/prod/edit-profile", true, this::updateUser);
        b.route("POST", "/prod/logout", true, c -> {
            c.me.deviceToken = "";
            return ok("Logged out");
        });
        b.route("POST", "/prod/deactivate", true, this::deactivate);
        b.route("POST", "/prod/games/mark-live", true, this::markLive);
        b.route("GET", "/{file}", false, this::cachedFeed);
        new Services(st).register(b);

        // set-up that the app has no screen for (contests, templates, moderators)
        b.route("POST", "/admin/templates", false, c -> ok("Template added", "template", template(addTemplate(c.req), c.base())));
        b.route("POST", "/admin/challenges", false, this::addChallenge);
        b.route("POST", "/admin/challenges/{id}/close", false, this::closeChallenge);
        b.route("POST", "/admin/users/{u}", false, this::adminUser);
    }

    // ---- sign-in -----------------------------------------------------------------------------

    private Object exists(Call c) {
        String provider = def(c.req.field("authentication", "provider"));
        String uid = def(c.req.field("authentication", "uid"));
        String email = def(c.req.field("authentication", "email"));
        User u = st.byLogin(provider, uid, email);
        if (u == null) {
            return ok("Choose a username", "user", Json.obj("exists", false, "email", email, "uid", uid,
                    "provider", provider));
        }
        u.deactivated = false;
        return ok("Welcome back", "user", st.account(u, c.base()));
    }

    private Object authenticate(Call c) {
        String provider = def(c.req.field("authentication", "provider"));
        String uid = def(c.req.field("authentication", "uid"));
        String email = def(c.req.field("authentication", "email"));
        User known = st.byLogin(provider, uid, email);
        if (known != null && !uid.isEmpty()) {
            known.deactivated = false;
            return ok("Welcome back", "user", st.account(known, c.base()));
        }
        String username = Http.unescape(def(c.req.field("authentication", "username"))).trim();
        String problem = usernameProblem(username, null);
        if (problem != null) return fail(problem);
        User u = st.newUser(username, c.req.field("authentication", "name"), email, uid, provider);
        u.referCode = def(c.req.field("authentication", "refer_code"));
        User referrer = st.user(u.referCode);
        if (referrer != null && referrer != u) {
            st.notify(referrer, u, "follow", "joined with your invitation", 0, 0, 0);
        }
        return ok("Account created", "user", st.account(u, c.base()));
    }

    private String usernameProblem(String username, User self) {
        if (username.isEmpty()) return "Please choose a username";
        if (!username.matches("[A-Za-z0-9_.]{1,30}")) return "A username may use letters, digits, '_' and '.' only";
        User other = st.user(username);
        if (other != null && other != self && other.username.equalsIgnoreCase(username)) return "Username already taken";
        return null;
    }

    private Object usernameExists(Call c) {
        String name = Http.unescape(def(c.req.field("user", "username"))).trim();
        User other = st.user(name);
        boolean taken = other != null && other.username.equalsIgnoreCase(name) && other != c.me;
        return Json.obj("error", false, "success", taken ? "1" : "0",
                "message", taken ? "Username already taken" : "Username available");
    }

    // ---- people ------------------------------------------------------------------------------

    private Object searchUsers(Call c) {
        String q = def(c.req.get("search.q", "q", "username", "query")).replace("@", "").trim().toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u.username.toLowerCase(Locale.ROOT).contains(q) || u.name.toLowerCase(Locale.ROOT).contains(q)) found.add(u);
        }
        found.sort(Comparator.comparing((User u) -> !u.username.toLowerCase(Locale.ROOT).startsWith(q))
                .thenComparing(u -> u.username.toLowerCase(Locale.ROOT)));
        return users(c, found, null);
    }

    private Object searchHashtags(Call c) {
        String q = def(c.req.get("search.q", "q", "hashtag", "query")).replace("#", "").trim().toLowerCase(Locale.ROOT);
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Post p : st.published()) {
            if (!st.visible(p, c.me)) continue;
            for (String t : Store.hashtags(p)) {
                String key = t.toLowerCase(Locale.ROOT);
                if (!key.contains(q)) continue;
                names.putIfAbsent(key, t);
                counts.merge(key, 1, Integer::sum);
            }
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort((a, b) -> counts.get(b) - counts.get(a) != 0 ? counts.get(b) - counts.get(a) : a.compareTo(b));
        List<Object> out = new ArrayList<>();
        for (String k : Store.page(keys, c.req.page())) {
            out.add(Json.obj("name", names.get(k), "value", k, "hashtag", "#" + names.get(k),
                    "color", Media.colorFor(k), "posts_count", s(counts.get(k))));
        }
        return list("hashtags", out, keys.size(), "No hashtags found");
    }

    private Object profile(Call c) {
        User u = st.user(c.var("u"));
        if (u == null || u.deactivated || (c.me != null && st.set(st.blocks, u.id).contains(c.me.id))) {
            return notFound("User");
        }
        return ok("", "user", st.profile(u, c.me, c.base()));
    }

    private Object prodProfile(Call c) {
        User u = c.req.get("username") != null ? st.user(c.req.get("username")) : c.me;
        if (u == null || u.deactivated) return notFound("User");
        return ok("", "user", st.profile(u, c.me, c.base()));
    }

    private Object follow(Call c, String key, boolean on) {
        User u = st.user(key);
        if (u == null || u.deactivated) return notFound("User");
        if (u == c.me) return fail("You cannot follow yourself");
        if (on) {
            if (st.blocked(c.me, u)) return fail("You cannot follow this user");
            if (st.set(st.following, c.me.id).add(u.id)) {
                st.notify(u, c.me, "follow", "started following you", 0, 0, 0);
            }
        } else {
            st.set(st.following, c.me.id).remove(u.id);
            st.set(st.subscribers, u.id).remove(c.me.id);
        }
        return ok(on ? "Following " + u.username : "Unfollowed " + u.username,
                "follower_count", s(st.followers(u).size()), "is_following", on ? "1" : "0");
    }

    private Object block(Call c, boolean on) {
        User u = st.user(c.var("u"));
        if (u == null) return notFound("User");
        if (u == c.me) return fail("You cannot block yourself");
        if (on) {
            st.set(st.blocks, c.me.id).add(u.id);
            st.set(st.following, c.me.id).remove(u.id);
            st.set(st.following, u.id).remove(c.me.id);
            st.set(st.subscribers, u.id).remove(c.me.id);
            st.set(st.subscribers, c.me.id).remove(u.id);
        } else {
            st.set(st.blocks, c.me.id).remove(u.id);
        }
        return ok(on ? u.username + " blocked" : u.username + " unblocked");
    }

    private Object subscribe(Call c) {
        User u = st.user(c.var("u"));
        if (u == null || u.deactivated) return notFound("User");
        if (u == c.me) return fail("These are your own posts");
        Set<Integer> subs = st.set(st.subscribers, u.id);
        boolean on = subs.add(c.me.id);
        if (!on) subs.remove(c.me.id);
        return ok(on ? "Post notifications turned on" : "Post notifications turned off",
                "notification_allowed", on ? "true" : "false");
    }

    private Object userPosts(Call c) {
        User u = st.user(c.var("u"));
        if (u == null || u.deactivated) return notFound("User");
        List<Post> mine = new ArrayList<>();
        for (Post p : st.published()) if (p.userId == u.id) mine.add(p);
        return posts(c, items(mine));
    }

    private Object userReposts(Call c) {
        User u = st.user(c.var("u"));
        if (u == null || u.deactivated) return notFound("User");
        List<Item> out = new ArrayList<>();
        for (Repost r : st.reposts.values()) if (r.userId == u.id) out.add(new Item(st.posts.get(r.postId), r, r.activity));
        out.sort((a, b) -> b.activity - a.activity);
        return posts(c, out);
    }

    private Object people(Call c, boolean followers) {
        User u = st.user(c.var("u"));
        if (u == null || u.deactivated) return notFound("User");
        List<User> list = followers ? st.followers(u) : st.followees(u);
        Collections.reverse(list);
        return users(c, list, null);
    }

    private Object badges(Call c, User u) {
        if (u == null || u.deactivated) return notFound("User");
        Map<String, Integer> t = st.tallies(u);
        List<Object> out = new ArrayList<>();
        int level = 0;
        for (String[] b : Store.BADGES) {
            level++;
            boolean earned = t.get(b[3]) >= Integer.parseInt(b[2]);
            out.add(Json.obj("name", b[0], "information", b[1], "icon", c.base() + "/media/badge/" + b[0] + ".png",
                    "level", s(level), "locked", earned ? "0" : "1",
                    "progress", s(Math.min(t.get(b[3]), Integer.parseInt(b[2]))) + "/" + b[2]));
        }
        return ok("", "badges", out, "points_total", s(st.points(u)), "username", u.username);
    }

    // ---- the signed-in user -------------------------------------------------------------------

    private Object feed(Call c) {
        Set<Integer> circle = new LinkedHashSet<>(st.set(st.following, c.me.id));
        circle.add(c.me.id);
        List<Item> out = new ArrayList<>();
        for (Post p : st.published()) if (circle.contains(p.userId)) out.add(new Item(p, null, p.activity));
        for (Repost r : st.reposts.values()) {
            if (circle.contains(r.userId)) out.add(new Item(st.posts.get(r.postId), r, r.activity));
        }
        out.sort((a, b) -> b.activity - a.activity);
        return posts(c, out);
    }

    private Object likedPosts(Call c) {
        List<Item> out = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, Integer>> e : st.likes.entrySet()) {
            Integer at = e.getValue().get(c.me.id);
            Post p = st.posts.get(e.getKey());
            if (at != null && p != null) out.add(new Item(p, null, at));
        }
        out.sort((a, b) -> b.activity - a.activity);
        return posts(c, out);
    }

    private Object drafts(Call c) {
        List<Post> mine = new ArrayList<>();
        for (Post p : st.posts.values()) if (!p.deleted && p.draft && p.userId == c.me.id) mine.add(p);
        mine.sort((a, b) -> b.id - a.id);
        List<Post> page = Store.page(mine, c.req.page());
        List<Object> posts = new ArrayList<>();
        List<Object> books = new ArrayList<>();
        for (Post p : page) {
            posts.add(st.post(p, c.me, null, c.base()));
            String image = st.imageUrl(p, c.base());
            books.add(Json.obj("title", p.title.equals("none") ? Http.unescape(p.body) : p.title,
                    "image", image != null ? image : c.base() + "/media/stock/" + (p.id % Media.STOCK.length) + ".png",
                    "book_link", c.base() + "/api/v1/posts/" + p.id));
        }
        Map<String, Object> m = list("posts", posts, mine.size(), "No drafts yet");
        m.put("books", books);
        return m;
    }

    private Object blockedUsers(Call c) {
        List<User> out = new ArrayList<>();
        for (int id : st.set(st.blocks, c.me.id)) {
            User u = st.users.get(id);
            if (u != null && !u.deactivated) out.add(u);
        }
        Collections.reverse(out);
        List<Object> rows = new ArrayList<>();
        for (User u : Store.page(out, c.req.page())) rows.add(st.userItem(u, c.me, c.base(), 1));
        return list("users", rows, out.size(), "You have not blocked anyone");
    }

    private Object facebookFriends(Call c) {
        if (c.me.facebookToken.isEmpty()) {
            return Json.obj("error", false, "success", 0, "message", "Connect Facebook first", "token_expired", "1",
                    "count", "0", "users", List.of());
        }
        List<User> friends = new ArrayList<>();
        for (User u : st.users.values()) if (u != c.me && !u.facebookToken.isEmpty()) friends.add(u);
        return users(c, friends, null, "token_expired", "0");
    }

    private Object suggestedUsers(Call c) {
        List<User> out = new ArrayList<>();
        for (User u : st.users.values()) if (u != c.me && !st.follows(c.me, u)) out.add(u);
        out.sort((a, b) -> st.followers(b).size() - st.followers(a).size());
        return users(c, out, null);
    }

    private Object facebookConnect(Call c) {
        String token = c.req.get("access_token", "user.access_token");
        if (token == null || token.trim().isEmpty()) return fail("No Facebook access token was sent");
        c.me.facebookToken = token.trim();
        return ok("Facebook connected");
    }

    private Object updateUser(Call c) {
        User u = c.me;
        String username = c.req.field("user", "username");
        if (username != null) {
            username = Http.unescape(username).trim();
            String problem = usernameProblem(username, u);
            if (problem != null) return fail(problem);
            u.username = username;
        }
        String v;
        if ((v = c.req.field("user", "name")) != null) u.name = v;
        if ((v = c.req.field("user", "bio")) != null) u.bio = v;
        if ((v = c.req.field("user", "website")) != null) u.website = v;
        if ((v = c.req.field("user", "is_anonymous")) != null) u.anonymous = Http.truthy(v);
        if ((v = c.req.get("user.prefered_language_placeholder", "user.prefered_language",
                "prefered_language_placeholder", "prefered_language")) != null) u.language = v.trim();
        for (String key : new ArrayList<>(u.settings.keySet())) {
            if ((v = c.req.field("user", key)) != null) u.settings.put(key, Http.truthy(v));
        }
        if ((v = c.req.get("user.adult", "user.nsfw", "adult", "nsfw")) != null) u.settings.put("allow_nsfw_content", Http.truthy(v));
        if ((v = c.req.field("user", "device_token_attributes.value")) != null) u.deviceToken = v;
        if (Http.truthy(c.req.field("user", "device_token_attributes._destroy"))) u.deviceToken = "";
        for (Map.Entry<String, Http.Part> f : c.req.files.entrySet()) {
            if (f.getKey().contains("photo") || f.getKey().contains("avatar") || f.getKey().contains("image")) {
                u.photoMedia = st.store(f.getValue());
            }
        }
        return ok("Profile updated", "user", st.account(u, c.base()));
    }

    private Object deactivate(Call c) {
        c.me.deactivated = true;
        st.liveQueue.remove(c.me.id);
        return ok("Account deactivated. Sign in again to come back.");
    }

    private Object deleteAccount(Call c) {
        User u = c.me;
        String reason = c.req.field("user", "deletion_reason_id");
        for (Post p : st.posts.values()) if (p.userId == u.id) st.deletePost(p);
        st.reposts.values().removeIf(r -> r.userId == u.id);
        st.comments.values().removeIf(x -> x.userId == u.id);
        for (Map<Integer, Integer> l : st.likes.values()) l.remove(u.id);
        for (Set<Integer> f : st.following.values()) f.remove(u.id);
        st.following.remove(u.id);
        st.notices.values().removeIf(n -> n.userId == u.id || n.actorId == u.id);
        st.liveQueue.remove(u.id);
        st.byToken.remove(u.token);
        st.users.remove(u.id);
        return ok("Account deleted" + (reason == null ? "" : " (reason " + reason + ")"));
    }

    /** Records a purchase receipt. */
    private Object donate(Call c) {
        String product = c.req.get("receipt.dump_data.productId", "productId");
        String order = c.req.get("receipt.dump_data.orderId", "orderId");
        if (product == null || order == null) return fail("The receipt is incomplete");
        c.me.donations.add(product + ":" + order);
        return ok("Thank you for your support!", "user", st.account(c.me, c.base()));
    }

    private static List<Object> reasons(String[][] table) {
        List<Object> out = new ArrayList<>();
        for (String[] r : table) out.add(Json.obj("id", r[0], "name", r[1]));
        return out;
    }

    private Object notifications(Call c) {
        List<Notice> mine = new ArrayList<>();
        for (Notice n : st.notices.values()) if (n.userId == c.me.id && st.users.containsKey(n.actorId)) mine.add(n);
        mine.sort((a, b) -> b.id - a.id);
        List<Object> out = new ArrayList<>();
        for (Notice n : Store.page(mine, c.req.page())) {
            Map<String, Object> m = Json.obj("notification_id", s(n.id), "is_read", n.read ? "1" : "0",
                    "message", n.message, "type", n.type, "timestamp", Store.ago(n.created),
                    "user", st.userRef(st.users.get(n.actorId), c.base()), "post", Json.obj("post_id", s(n.postId)));
            if (n.gameId != 0) m.put("game", Json.obj("game_id", s(n.gameId)));
            if (n.noteId != 0) m.put("personal_note", Json.obj("personal_note_id", s(n.noteId)));
            out.add(m);
            n.read = true;
        }
        return list("notifications", out, mine.size(), "No notifications yet",
                "reporting_allowed", c.me.moderator ? "2" : "1");
    }

    // ---- posts -------------------------------------------------------------------------------

    private List<Post> explore(User me, boolean personal) {
        List<Post> out = new ArrayList<>();
        List<String> langs = new ArrayList<>();
        if (personal && me != null && !me.language.isEmpty()) {
            for (String l : me.language.split("[,\\[\\]\"]")) if (!l.trim().isEmpty()) langs.add(l.trim().toLowerCase(Locale.ROOT));
        }
        for (Post p : st.published()) {
            if (personal && me != null && p.userId == me.id) continue;
            if (!langs.isEmpty() && !p.language.isEmpty() && !langs.contains(p.language.toLowerCase(Locale.ROOT))) continue;
            out.add(p);
        }
        if (!personal) out.sort((a, b) -> st.score(b) != st.score(a) ? st.score(b) - st.score(a) : b.id - a.id);
        return out;
    }

    private List<Post> searchPosts(Call c, String q) {
        q = Http.unescape(def(q)).trim();
        boolean tagOnly = q.startsWith("#");
        String key = q.replace("#", "").toLowerCase(Locale.ROOT);
        List<Post> out = new ArrayList<>();
        if (key.isEmpty()) return out;
        for (Post p : st.published()) {
            boolean hit = false;
            for (String t : Store.hashtags(p)) hit |= t.equalsIgnoreCase(key);
            if (!hit && !tagOnly) {
                hit = Http.unescape(p.title + " " + p.body + " " + p.caption).toLowerCase(Locale.ROOT).contains(key);
            }
            if (hit) out.add(p);
        }
        return out;
    }

    private Object prodPosts(Call c) {
        String who = c.req.get("username", "user_id", "secondary_user_id");
        if (who != null) {
            User u = st.user(who);
            if (u == null) return notFound("User");
            List<Post> mine = new ArrayList<>();
            for (Post p : st.published()) if (p.userId == u.id) mine.add(p);
            return posts(c, items(mine));
        }
        return c.me != null ? feed(c) : posts(c, items(explore(null, false)));
    }

    private Object showPost(Call c) {
        return showPost(c, c.var("id"));
    }

    private Object showPost(Call c, String id) {
        Post p = st.post(def(id));
        if (!st.visible(p, c.me)) return notFound("Post");
        return ok("", "posts", st.post(p, c.me, null, c.base()));
    }

    /** Creates a post from a JSON body, a form or a multipart upload (also drafts and contest entries). */
    private Object createPost(Call c) {
        String token = c.req.field("post", "creation_token");
        if (token != null && !token.isEmpty() && !token.equals("0")) {
            for (Post p : st.posts.values()) {
                if (p.userId == c.me.id && token.equals(p.creationToken) && !p.deleted) {
                    return ok("Post already saved", "post", postResult(c, p), "design_feature_error", 0);
                }
            }
        }
        Post p = new Post();
        p.userId = c.me.id;
        p.creationToken = def(token);
        String problem = apply(c, p, true);
        if (problem != null) return fail(problem, "design_feature_error", problem.startsWith("Design") ? 1 : 0);
        p.id = st.id();
        st.posts.put(p.id, p);
        if (!p.draft) publish(c.me, p);
        return ok(p.draft ? "Draft saved" : "Post published", "post", postResult(c, p), "design_feature_error", 0);
    }

    private Map<String, Object> postResult(Call c, Post p) {
        Map<String, Object> m = st.post(p, c.me, null, c.base());
        m.put("success", "1");
        return m;
    }

    private void publish(User author, Post p) {
        p.activity = ++st.activity;
        p.created = System.currentTimeMillis();
        st.mentions(p.caption + " " + p.body + " " + p.title, author, p.id, "a post");
        for (int id : st.set(st.subscribers, author.id)) {
            st.notify(st.users.get(id), author, "post", "published a new post", p.id, 0, 0);
        }
    }

    /**
     * Copies the post fields of the request onto p. Returns a problem to report, or null. Only
     * fields present are changed, so an edit may send part of a post.
     */
    private String apply(Call c, Post p, boolean creating) {
        Http r = c.req;
        String title = r.field("post", "title"), body = r.field("post", "body");
        if (creating && blank(title) && blank(body)) return "Write a title or a few lines first";
        int textBg = Http.toInt(r.field("post", "text_bg_color"), p.textBgColor);
        int template = Http.toInt(r.field("post", "template_id"), p.templateId);
        if (r.has("post", "text_bg_color") && textBg != Store.DEFAULT_TEXT_BG && template == 0 && !c.me.designAllowed
                && !c.me.subscription.matches(".*(ruby|basic|emerald|sapphire).*")) { // a paid plan includes them
            return "Design features are locked. Unlock them in the store to use a text background.";
        }
        String v;
        if (title != null) p.title = title.isEmpty() ? "none" : title;
        if (body != null) p.body = body.isEmpty() ? "none" : body;
        if ((v = r.field("post", "caption")) != null) p.caption = v.isEmpty() ? "none" : v;
        if ((v = r.field("post", "text_font")) != null && !v.isEmpty()) p.font = Http.unescape(v);
        if ((v = r.field("post", "language")) != null) p.language = v;
        p.textColor = Http.toInt(r.field("post", "text_color"), p.textColor);
        p.bgColor = Http.toInt(r.field("post", "bg_color"), p.bgColor);
        p.textAlign = Http.toInt(r.field("post", "text_align"), p.textAlign);
        p.textSize = Http.toInt(r.field("post", "text_size"), p.textSize);
        p.textBgColor = textBg;
        p.templateId = template;
        p.challengeId = Http.toInt(r.field("post", "challenge_id"), p.challengeId);
        if ((v = r.field("post", "template_alpha")) != null) p.templateAlpha = Http.truthy(v);
        if ((v = r.field("post", "background_image_attributes.alpha")) != null) p.imageAlpha = Http.truthy(v);
        if (creating || r.has("post", "draft")) {
            boolean draft = Http.truthy(r.field("post", "draft"));
            if (p.draft && !draft && !creating) {
                p.draft = false;
                publish(c.me, p);
            }
            p.draft = draft;
        }
        if (p.challengeId != 0 && !st.challenges.containsKey(p.challengeId)) p.challengeId = 0;
        Http.Part upload = null;
        for (Map.Entry<String, Http.Part> f : r.files.entrySet()) {
            if (f.getKey().endsWith("attachment") || f.getKey().equals("file") || upload == null) upload = f.getValue();
        }
        if (Http.truthy(r.field("post", "background_image_attributes._destroy"))) {
            p.bgMedia = null;
            p.bgUrl = null;
        }
        if (upload != null && upload.data.length > 0) {
            p.bgMedia = st.store(upload);
            p.bgUrl = null;
        } else if ((v = r.field("post", "unsplash_photo_attributes.photo_link")) != null && !v.isEmpty()) {
            p.bgUrl = v;
            p.bgMedia = null;
            p.unsplash = new String[]{def(r.field("post", "unsplash_photo_attributes.unsplash_id")), v,
                    def(r.field("post", "unsplash_photo_attributes.photographer_name")),
                    def(r.field("post", "unsplash_photo_attributes.photographer_link"))};
        } else if (creating && p.templateId != 0 && st.templates.containsKey(p.templateId)) {
            p.bgUrl = "/media/template/" + p.templateId + ".png";
        }
        return null;
    }

    private Object updatePost(Call c) {
        Post p = st.post(c.var("id"));
        if (p == null) return notFound("Post");
        if (p.userId != c.me.id) return fail("You can only edit your own posts");
        String problem = apply(c, p, false);
        if (problem != null) return fail(problem, "design_feature_error", problem.startsWith("Design") ? 1 : 0);
        return ok(p.draft ? "Draft saved" : "Post updated", "post", postResult(c, p), "design_feature_error", 0);
    }

    private Object deletePost(Call c, String id) {
        Post p = st.post(def(id));
        if (p == null) return notFound("Post");
        if (p.userId != c.me.id && !c.me.moderator) return fail("You can only delete your own posts");
        st.deletePost(p);
        return ok(p.draft ? "Draft deleted" : "Post deleted", "post_id", s(p.id));
    }

    private Object like(Call c, String id, boolean on) {
        Post p = st.post(def(id));
        if (!st.visible(p, c.me) || p.draft) return notFound("Post");
        Map<Integer, Integer> l = st.likes.computeIfAbsent(p.id, k -> new LinkedHashMap<>());
        if (on && !l.containsKey(c.me.id)) {
            l.put(c.me.id, ++st.activity);
            st.notify(st.users.get(p.userId), c.me, "like", "liked your post", p.id, 0, 0);
        } else if (!on) {
            l.remove(c.me.id);
        }
        return ok(on ? "Liked" : "Unliked", "likes_count", s(l.size()), "is_liked", on ? "1" : "0");
    }

    private Object likers(Call c, String id) {
        Post p = st.post(def(id));
        if (!st.visible(p, c.me)) return fail("Post not found", "count", "0");
        List<User> out = new ArrayList<>();
        List<Map.Entry<Integer, Integer>> l = new ArrayList<>(st.likes.getOrDefault(p.id, Map.of()).entrySet());
        l.sort((a, b) -> b.getValue() - a.getValue());
        for (Map.Entry<Integer, Integer> e : l) out.add(st.users.get(e.getKey()));
        return users(c, out, null);
    }

    private Object reposters(Call c, String id) {
        Post p = st.post(def(id));
        if (!st.visible(p, c.me)) return fail("Post not found", "count", "0");
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        List<Repost> rs = st.repostsOf(p);
        Collections.reverse(rs);
        for (Repost r : rs) counts.merge(r.userId, 1, Integer::sum);
        List<User> out = new ArrayList<>();
        for (int uid : counts.keySet()) out.add(st.users.get(uid));
        return users(c, out, counts);
    }

    private Object repost(Call c, String id, boolean nominate) {
        Post p = st.post(def(id));
        if (!st.visible(p, c.me) || p.draft) return notFound("Post");
        if (nominate) nominations(p).putIfAbsent(c.me.id, ++st.activity);
        if (p.userId == c.me.id) {
            return nominate ? ok("Post successfully nominated!") : fail("You cannot repost your own post");
        }
        for (Repost r : st.reposts.values()) {
            if (r.postId == p.id && r.userId == c.me.id) {
                return nominate ? ok("Post successfully nominated!") : fail("You have already reposted this post");
            }
        }
        Repost r = new Repost();
        r.id = st.id();
        r.postId = p.id;
        r.userId = c.me.id;
        r.activity = ++st.activity;
        String caption = c.req.field("post", "caption");
        if (caption != null && !caption.isEmpty() && !caption.equals("none")) r.caption = caption;
        st.reposts.put(r.id, r);
        st.notify(st.users.get(p.userId), c.me, "repost", "reposted your post", p.id, 0, 0);
        if (r.caption != null) st.mentions(r.caption, c.me, p.id, "a repost");
        return ok("Post successfully reposted!", "reposting_id", s(r.id), "reposts_count", s(st.repostsOf(p).size()));
    }

    private Object unrepost(Call c, String id) {
        Post p = st.post(def(id));
        if (p == null) return notFound("Post");
        boolean removed = st.reposts.values().removeIf(r -> r.postId == p.id && r.userId == c.me.id);
        return removed ? ok("Repost removed", "reposts_count", s(st.repostsOf(p).size()))
                : fail("You have not reposted this post");
    }

    private Map<Integer, Integer> nominations(Post p) {
        return st.nominations.computeIfAbsent(p.id, k -> new LinkedHashMap<>());
    }

    private Object nominate(Call c, String id) {
        Post p = st.post(def(id));
        if (!st.visible(p, c.me) || p.draft) return notFound("Post");
        Map<Integer, Integer> n = nominations(p);
        if (n.containsKey(c.me.id)) return fail("You have already nominated this post");
        n.put(c.me.id, ++st.activity);
        return ok("Post successfully nominated!", "nominations_count", s(n.size()));
    }

    private Object nominated(Call c) {
        return posts(c, nominatedItems());
    }

    private Map<String, Object> comment(Comment x, String base) {
        Map<String, Object> m = st.userRef(st.users.get(x.userId), base);
        m.put("body", x.body);
        m.put("time_stamp", Store.ago(x.created));
        m.put("timestamp", Store.ago(x.created));
        m.put("comment_id", s(x.id));
        m.put("post_id", s(x.postId));
        return m;
    }

    private Object comments(Call c) {
        Post p = st.post(c.var("id"));
        if (!st.visible(p, c.me)) return notFound("Post");
        List<Comment> all = new ArrayList<>();
        for (Comment x : st.comments.values()) {
            if (x.postId == p.id && !st.blocked(c.me, st.users.get(x.userId))) all.add(x);
        }
        // Page 0 holds the newest comments, each page oldest first: the screen shows a page with
        // its newest comment at the bottom and puts each further (older) page above it.
        Collections.reverse(all);
        List<Comment> page = Store.page(all, c.req.page());
        Collections.reverse(page);
        List<Object> out = new ArrayList<>();
        for (Comment x : page) out.add(comment(x, c.base()));
        return list("comments", out, all.size(), "No more comments");
    }

    private Object addComment(Call c) {
        Post p = st.post(c.var("id"));
        if (!st.visible(p, c.me) || p.draft) return notFound("Post");
        String body = c.req.field("comment", "body");
        if (body == null || body.trim().isEmpty()) return fail("Write a comment first");
        Comment x = new Comment();
        x.id = st.id();
        x.postId = p.id;
        x.userId = c.me.id;
        x.body = body.trim();
        st.comments.put(x.id, x);
        st.notify(st.users.get(p.userId), c.me, "comment",
                "commented: " + Http.unescape(x.body), p.id, 0, 0);
        st.mentions(x.body, c.me, p.id, "a comment");
        return ok("Comment added", "comment", comment(x, c.base()), "comments_count", s(st.commentCount(p)));
    }

    private Object deleteComment(Call c) {
        Comment x = st.comments.get(Http.toInt(c.var("cid"), -1));
        Post p = st.post(c.var("id"));
        if (x == null || p == null || x.postId != p.id) return notFound("Comment");
        if (x.userId != c.me.id && p.userId != c.me.id) return fail("You can only delete your own comments");
        st.comments.remove(x.id);
        return ok("Comment deleted", "comments_count", s(st.commentCount(p)));
    }

    // ---- personal notes ----------------------------------------------------------------------

    private Map<String, Object> noteItem(Note n, String base) {
        return Json.obj("personal_note_id", s(n.id), "subject", n.subject, "body", n.body,
                "timestamp", Store.ago(n.created), "is_read", n.unread ? "0" : "1",
                "sender", st.userRef(st.users.get(n.senderId), base),
                "recipient", st.userRef(st.users.get(n.recipientId), base));
    }

    private boolean inNote(Note n, User u) {
        return n != null && u != null && (n.senderId == u.id || n.recipientId == u.id)
                && st.users.containsKey(n.senderId) && st.users.containsKey(n.recipientId);
    }

    private long lastActivity(Note n) {
        long t = n.created;
        for (Message m : st.messages.values()) if (m.noteId == n.id) t = Math.max(t, m.created);
        return t;
    }

    private Object notes(Call c) {
        List<Note> mine = new ArrayList<>();
        int unread = 0;
        for (Note n : st.notes.values()) {
            if (!inNote(n, c.me)) continue;
            mine.add(n);
            if (n.recipientId == c.me.id && n.unread) unread++;
        }
        mine.sort((a, b) -> Long.compare(lastActivity(b), lastActivity(a)) != 0
                ? Long.compare(lastActivity(b), lastActivity(a)) : b.id - a.id);
        List<Object> out = new ArrayList<>();
        for (Note n : Store.page(mine, c.req.page())) out.add(noteItem(n, c.base()));
        return list("personal_notes", out, mine.size(), "No personal notes yet",
                "additional_personal_notes", s(unread));
    }

    private Object sendNote(Call c) {
        User to = st.user(c.req.field("personal_note", "username"));
        if (to == null || to.deactivated) return notFound("User");
        if (to == c.me) return fail("You cannot send a note to yourself");
        if (st.blocked(c.me, to)) return fail("You cannot send a note to this user");
        String subject = def(c.req.field("personal_note", "subject")).trim();
        String body = def(c.req.field("personal_note", "body")).trim();
        if (body.isEmpty()) return fail("Write your note first");
        Note n = new Note();
        n.id = st.id();
        n.senderId = c.me.id;
        n.recipientId = to.id;
        n.subject = subject;
        n.body = body;
        st.notes.put(n.id, n);
        st.notify(to, c.me, "personal_note", "sent you a personal note", 0, 0, n.id);
        Map<String, Object> result = noteItem(n, c.base());
        result.put("success", "1");
        return ok("Note sent", "personal_note", result);
    }

    private Map<String, Object> message(Message m, String base) {
        Map<String, Object> o = st.userRef(st.users.get(m.userId), base);
        o.put("body", m.body);
        o.put("time_stamp", Store.ago(m.created));
        o.put("timestamp", Store.ago(m.created));
        o.put("message_id", s(m.id));
        return o;
    }

    /** Messages of a note by page, newest page first, each page in the order they were written. */
    private List<Object> messagePage(Note n, int page, String base) {
        List<Message> all = new ArrayList<>();
        for (Message m : st.messages.values()) {
            if (m.noteId == n.id && st.users.containsKey(m.userId)) all.add(m);
        }
        Collections.reverse(all);
        List<Message> slice = Store.page(all, page);
        Collections.reverse(slice);
        List<Object> out = new ArrayList<>();
        for (Message m : slice) out.add(message(m, base));
        return out;
    }

    private Object note(Call c) {
        Note n = st.notes.get(Http.toInt(c.var("id"), -1));
        if (!inNote(n, c.me)) return notFound("Note");
        if (n.recipientId == c.me.id) n.unread = false;
        Map<String, Object> m = noteItem(n, c.base());
        m.putAll(Json.obj("error", false, "success", 1, "message", "", "messages", messagePage(n, c.req.page(), c.base())));
        return m;
    }

    private Object noteMessages(Call c) {
        Note n = st.notes.get(Http.toInt(c.var("id"), -1));
        if (!inNote(n, c.me)) return notFound("Note");
        List<Object> page = messagePage(n, c.req.page(), c.base());
        return list("messages", page, page.size(), "No older messages");
    }

    private Object addMessage(Call c) {
        Note n = st.notes.get(Http.toInt(c.var("id"), -1));
        if (!inNote(n, c.me)) return notFound("Note");
        String body = c.req.field("message", "body");
        if (body == null || body.trim().isEmpty()) return fail("Write a message first");
        User other = st.users.get(n.senderId == c.me.id ? n.recipientId : n.senderId);
        if (st.blocked(c.me, other)) return fail("You cannot write to this user");
        Message m = new Message();
        m.id = st.id();
        m.noteId = n.id;
        m.userId = c.me.id;
        m.body = body.trim();
        st.messages.put(m.id, m);
        if (n.recipientId == other.id) n.unread = true;
        st.notify(other, c.me, "personal_note", "replied to your personal note", 0, 0, n.id);
        st.mentions(m.body, c.me, 0, "a personal note");
        // on success "message" carries the new message itself, as the caller reads it
        return Json.obj("error", false, "success", 1, "message", message(m, c.base()));
    }

    private Object deleteMessage(Call c) {
        Message m = st.messages.get(Http.toInt(c.var("mid"), -1));
        if (m == null || m.noteId != Http.toInt(c.var("id"), -1)) return notFound("Message");
        if (m.userId != c.me.id) return fail("You can only delete your own messages");
        st.messages.remove(m.id);
        return ok("Message deleted");
    }

    // ---- reports -----------------------------------------------------------------------------

    private Object report(Call c, Post p, User u) {
        if (p == null && u == null) return notFound("Post");
        if (p != null && p.userId == c.me.id || u == c.me) return fail("You cannot report yourself");
        String type = c.req.get("reporting.report_type", "report_type", "reporting.reason", "reason",
                "reporting.reason_id", "reason_id", "reporting.type", "type");
        String name = type;
        for (String[] r : REPORT_REASONS) if (r[0].equals(type)) name = r[1];
        Report r = new Report();
        r.id = st.id();
        r.postId = p == null ? 0 : p.id;
        r.userId = p != null ? p.userId : u.id;
        r.reporterId = c.me.id;
        r.type = name == null || name.isEmpty() ? "Other" : name;
        r.message = def(c.req.get("reporting.message", "message", "reporting.link", "link"));
        st.reports.put(r.id, r);
        return ok("Thank you. The report will be reviewed.", "reporting_id", s(r.id));
    }

    private Map<String, Object> reportItem(Report r) {
        int yes = 0, no = 0;
        for (boolean v : r.votes.values()) if (v) yes++; else no++;
        return Json.obj("reporting_id", s(r.id), "message", r.message, "report_type", r.type,
                "post_id", s(r.postId), "positive_votes_count", s(yes), "negative_votes_count", s(no),
                "status", r.status);
    }

    private Object reportsToVote(Call c) {
        List<Report> open = new ArrayList<>();
        int right = 0, wrong = 0;
        for (Report r : st.reports.values()) {
            if (r.reporterId == c.me.id) {
                if (r.status.equals("accepted")) right++;
                if (r.status.equals("rejected")) wrong++;
                continue;
            }
            if (r.status.equals("open") && r.userId != c.me.id && !r.votes.containsKey(c.me.id)) open.add(r);
        }
        List<Object> out = new ArrayList<>();
        for (Report r : Store.page(open, c.req.page())) out.add(reportItem(r));
        return list("reports", out, open.size(), "No reports to vote on", "wrong_report_count", s(wrong),
                "right_report_count", s(right), "max_wrong_reports_count_allowed", s(MAX_WRONG_REPORTS));
    }

    private Object voteReport(Call c) {
        Report r = st.reports.get(Http.toInt(c.var("id"), -1));
        if (r == null) return notFound("Report");
        if (!r.status.equals("open")) return fail("This report is closed");
        if (r.reporterId == c.me.id || r.userId == c.me.id) return fail("You cannot vote on this report");
        r.votes.put(c.me.id, Http.truthy(c.req.get("in_favour", "vote.in_favour")));
        return ok("Vote recorded");
    }

    private Object myVotes(Call c) {
        List<Report> voted = new ArrayList<>();
        for (Report r : st.reports.values()) if (r.votes.containsKey(c.me.id)) voted.add(r);
        Collections.reverse(voted);
        List<Object> out = new ArrayList<>();
        for (Report r : Store.page(voted, c.req.page())) {
            boolean inFavour = r.votes.get(c.me.id);
            String status;
            switch (r.status) {
                case "accepted": status = inFavour ? "Report accepted: your vote was right" : "Report accepted: your vote was wrong"; break;
                case "rejected": status = inFavour ? "Report rejected: your vote was wrong" : "Report rejected: your vote was right"; break;
                case "closed": status = "Report closed"; break;
                default: status = "Waiting for moderators (you voted " + (inFavour ? "in favour" : "against") + ")";
            }
            Map<String, Object> m = reportItem(r);
            m.put("status_message", status);
            out.add(m);
        }
        return list("votes", out, voted.size(), "You have not voted yet");
    }

    private Object reviewReports(Call c) {
        if (!c.me.moderator) return fail("Only moderators review reports");
        List<Report> open = new ArrayList<>();
        for (Report r : st.reports.values()) if (r.status.equals("open")) open.add(r);
        List<Object> out = new ArrayList<>();
        for (Report r : Store.page(open, c.req.page())) out.add(reportItem(r));
        return list("votes", out, open.size(), "No reports to review");
    }

    private Object judgeReport(Call c) {
        String verdict = c.var("verdict");
        if (!Arrays.asList("accept", "reject", "close").contains(verdict)) return notFound("Action");
        if (!c.me.moderator) return fail("Only moderators review reports");
        Report r = st.reports.get(Http.toInt(c.var("id"), -1));
        if (r == null) return notFound("Report");
        if (!r.status.equals("open")) return fail("This report was already " + r.status);
        r.status = verdict.equals("accept") ? "accepted" : verdict.equals("reject") ? "rejected" : "closed";
        Post p = st.posts.get(r.postId);
        if (verdict.equals("accept") && p != null && !p.deleted) {
            if (Http.truthy(c.req.get("delete_post"))) st.deletePost(p);
            else p.tagged = true;
        }
        return ok("Report " + r.status);
    }

    // ---- games -------------------------------------------------------------------------------

    private Game activeGame(User u) {
        for (Game g : st.games.values()) {
            if (g.completed) continue;
            for (Entry e : g.entries) if (e.userId == u.id && !e.submitted) return g;
        }
        return null;
    }

    private Object markLive(Call c) {
        long now = System.currentTimeMillis();
        st.settleGames(now);
        if (activeGame(c.me) != null) return ok("You are in a battle");
        if (st.battlesLeft(c.me, now) == 0) return fail("No word battles left today. Come back tomorrow!");
        st.liveQueue.put(c.me.id, now);
        return ok("Looking for a player");
    }

    private Object liveGame(Call c) {
        long now = System.currentTimeMillis();
        st.settleGames(now);
        Game g = activeGame(c.me);
        st.liveQueue.values().removeIf(t -> now - t > QUEUE_MILLIS);
        if (g == null && st.liveQueue.containsKey(c.me.id)) {
            for (int other : st.liveQueue.keySet()) {
                User o = st.users.get(other);
                if (other == c.me.id || o == null || o.deactivated || st.blocked(c.me, o)) continue;
                g = new Game();
                g.id = st.id();
                g.question = st.battleQuestion();
                for (User player : new User[]{o, c.me}) {
                    Entry e = new Entry();
                    e.id = st.id();
                    e.gameId = g.id;
                    e.userId = player.id;
                    g.entries.add(e);
                    st.entries.put(e.id, e);
                    st.liveQueue.remove(player.id);
                    player.battleStarts.add(now);
                }
                st.games.put(g.id, g);
                st.notify(o, c.me, "game", "joined your word battle", 0, g.id, 0);
                break;
            }
        }
        String left = s(st.battlesLeft(c.me, now));
        if (g == null) {
            return Json.obj("error", false, "success", 0, "games_left", left,
                    "message", st.liveQueue.containsKey(c.me.id) ? "Looking for a player" : "Tap battle to find a player");
        }
        Entry mine = null;
        User opponent = c.me;
        for (Entry e : g.entries) {
            if (e.userId == c.me.id) mine = e;
            else opponent = st.users.getOrDefault(e.userId, c.me);
        }
        long leftMs = Math.max(0, Store.BATTLE_MILLIS - (now - g.started));
        return ok("Player found", "games_left", left,
                "game", Json.obj("question", g.question, "game_id", s(g.id), "entry_id", s(mine.id), "time_left", s(leftMs)),
                "player", Json.obj("photo", st.photo(opponent, c.base()), "username", opponent.username,
                        "user_id", s(opponent.id)));
    }

    private Map<String, Object> gameItem(Game g) {
        List<Object> es = new ArrayList<>();
        for (Entry e : g.entries) {
            User u = st.users.get(e.userId);
            es.add(Json.obj("entry_id", s(e.id), "body", e.submitted ? e.body : "",
                    "username", u == null ? "" : u.username, "votes_count", s(e.votes.size())));
        }
        Entry w = st.winner(g);
        return Json.obj("game_id", s(g.id), "question", g.question, "entries", es,
                "completed", g.completed ? "1" : "0", "winner_entry_id", w == null ? "0" : s(w.id));
    }

    private Object gamesToCurate(Call c) {
        st.settleGames(System.currentTimeMillis());
        List<Game> open = new ArrayList<>();
        for (Game g : st.games.values()) {
            if (!g.completed) continue;
            boolean eligible = true;
            int submitted = 0;
            for (Entry e : g.entries) {
                if (e.userId == c.me.id || e.votes.contains(c.me.id)) eligible = false;
                if (e.submitted) submitted++;
            }
            if (eligible && submitted == g.entries.size()) open.add(g);
        }
        Collections.reverse(open);
        List<Object> out = new ArrayList<>();
        for (Game g : Store.page(open, c.req.page())) out.add(gameItem(g));
        return list("games", out, open.size(), "No battles to curate right now");
    }

    private Object game(Call c) {
        st.settleGames(System.currentTimeMillis());
        Game g = st.games.get(Http.toInt(c.var("id"), -1));
        if (g == null) return notFound("Battle");
        return ok("", "game", gameItem(g));
    }

    private Object submitEntry(Call c) {
        long now = System.currentTimeMillis();
        Entry e = st.entries.get(Http.toInt(c.var("id"), -1));
        if (e == null) return notFound("Entry");
        if (e.userId != c.me.id) return fail("This is not your entry");
        Game g = st.games.get(e.gameId);
        if (e.submitted) return fail("You have already submitted this entry");
        if (g.completed || now - g.started > Store.BATTLE_MILLIS + 30_000) return fail("Time is up for this battle");
        String body = def(c.req.field("entry", "body")).trim();
        if (body.isEmpty()) return fail("Write your entry first");
        e.body = body;
        e.submitted = true;
        if (Http.truthy(c.req.field("entry", "publish_as_post"))) {
            Post p = new Post();
            p.id = st.id();
            p.userId = c.me.id;
            p.title = Http.unescape(g.question).replace("\"", "");
            p.body = body;
            p.caption = "#wordbattle";
            st.posts.put(p.id, p);
            publish(c.me, p);
        }
        st.settleGames(now);
        return ok("Entry submitted", "entry", Json.obj("success", "1", "entry_id", s(e.id), "game_id", s(g.id)));
    }

    private Object voteEntry(Call c) {
        Entry e = st.entries.get(Http.toInt(c.var("id"), -1));
        if (e == null) return notFound("Entry");
        Game g = st.games.get(e.gameId);
        for (Entry x : g.entries) {
            if (x.userId == c.me.id) return fail("You cannot vote in your own battle");
            if (x.votes.contains(c.me.id)) return fail("You have already voted in this battle");
        }
        if (!g.completed || !e.submitted) return fail("This battle is still going on");
        e.votes.add(c.me.id);
        return ok("Vote recorded", "votes_count", s(e.votes.size()));
    }

    private Object leaderboard(Call c) {
        st.settleGames(System.currentTimeMillis());
        List<User> all = new ArrayList<>();
        for (User u : st.users.values()) if (!u.deactivated && st.trophies(u) > 0) all.add(u);
        all.sort((a, b) -> st.trophies(b) != st.trophies(a) ? st.trophies(b) - st.trophies(a) : a.id - b.id);
        List<Object> out = new ArrayList<>();
        for (User u : Store.page(all, c.req.page())) {
            Map<String, Object> m = st.userRef(u, c.base());
            m.put("trophies_count", s(st.trophies(u)));
            out.add(m);
        }
        return list("users", out, all.size(), "No battles have been won yet");
    }

    // ---- contests and templates --------------------------------------------------------------

    private Map<String, Object> template(Template t, String base) {
        return Json.obj("id", s(t.id), "name", t.name, "image_url", base + "/media/template/" + t.id + ".png",
                "text_color", s(t.textColor), "bg_color", s(t.bgColor), "text_font", t.font,
                "text_bg_color", s(t.textBgColor), "is_paid", t.paid ? "1" : "0");
    }

    private Object templates(Call c) {
        List<Template> all = new ArrayList<>(st.templates.values());
        List<Object> out = new ArrayList<>();
        for (Template t : Store.page(all, c.req.page())) out.add(template(t, c.base()));
        return list("templates", out, all.size(), "No more templates");
    }

    private Object currentChallenge(Call c) {
        Challenge ch = null;
        for (Challenge x : st.challenges.values()) ch = x;
        if (ch == null) return fail("No contest is running right now. Check back soon!");
        User owner = st.users.get(ch.ownerId);
        Template t = st.templates.get(ch.templateId);
        Map<String, Object> tpl = t == null
                ? Json.obj("text_color", s(-16777216), "text_bg_color", s(Store.DEFAULT_TEXT_BG),
                "text_font", "fonts/Raleway/Raleway-Regular.ttf", "image_url", "", "bg_color", s(-1))
                : template(t, c.base());
        return ok("", "id", s(ch.id), "title", ch.title, "body", ch.body,
                "image_url", c.base() + "/media/challenge/" + ch.id + ".png", "rewards", ch.rewards,
                "template_id", s(ch.templateId), "winner", ch.closed ? "1" : "0",
                "entries_count", s(challengeEntries(s(ch.id)).size()),
                "user", owner == null ? Json.obj("username", "", "photo", c.base() + "/media/avatar/0.png")
                        : st.userRef(owner, c.base()), "template", tpl);
    }

    private List<Post> challengeEntries(String id) {
        List<Post> out = new ArrayList<>();
        Challenge ch = null;
        if (id == null) {
            for (Challenge x : st.challenges.values()) ch = x;
        } else {
            ch = st.challenges.get(Http.toInt(id, -1));
        }
        if (ch == null) return out;
        for (Post p : st.published()) if (p.challengeId == ch.id) out.add(p);
        return out;
    }

    private List<Post> winners(String id) {
        Challenge ch = null;
        if (id == null) {
            for (Challenge x : st.challenges.values()) if (x.closed) ch = x;
        } else {
            ch = st.challenges.get(Http.toInt(id, -1));
        }
        if (ch == null || !ch.closed) return new ArrayList<>();
        List<Post> entries = challengeEntries(s(ch.id));
        entries.sort((a, b) -> st.likeCount(b) != st.likeCount(a) ? st.likeCount(b) - st.likeCount(a) : a.id - b.id);
        return new ArrayList<>(entries.subList(0, Math.min(3, entries.size())));
    }

    /** The cached feed files: editor_choice_N.json (nominated posts), explore_english_N.json, output_EN.json. */
    private Object cachedFeed(Call c) {
        Matcher m = java.util.regex.Pattern.compile("(editor_choice_|explore_english_|output_EN)(\\d*)\\.json")
                .matcher(c.var("file"));
        if (!m.matches()) return Http.Resp.json(404, fail("Not found: " + c.req.path));
        List<Post> all = new ArrayList<>();
        if (m.group(1).equals("editor_choice_")) for (Item i : nominatedItems()) all.add(i.p);
        if (all.isEmpty()) all = explore(null, false);
        all.removeIf(p -> !st.visible(p, null));
        int page = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
        List<Object> out = new ArrayList<>();
        for (Post p : Store.page(all, page)) out.add(st.post(p, null, null, c.base()));
        return list("posts", out, all.size(), "No more posts", "is_sapphire_user", false);
    }

    private List<Item> nominatedItems() {
        List<Item> out = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, Integer>> e : st.nominations.entrySet()) {
            Post p = st.posts.get(e.getKey());
            if (p != null && !p.deleted && !e.getValue().isEmpty()) out.add(new Item(p, null, Collections.max(e.getValue().values())));
        }
        out.sort((a, b) -> b.activity - a.activity);
        return out;
    }

    // ---- set-up ------------------------------------------------------------------------------

    private Template addTemplate(Http r) {
        Template t = new Template();
        t.id = st.id();
        t.name = def(r.get("name", "template.name"));
        if (t.name.isEmpty()) t.name = "Template " + t.id;
        t.textColor = Http.toInt(r.get("text_color", "template.text_color"), -1);
        t.bgColor = Http.toInt(r.get("bg_color", "template.bg_color"), 0xFF2C3E50);
        t.textBgColor = Http.toInt(r.get("text_bg_color", "template.text_bg_color"), Store.DEFAULT_TEXT_BG);
        t.font = def(r.get("text_font", "template.text_font"));
        if (t.font.isEmpty()) t.font = "fonts/Raleway/Raleway-Regular.ttf";
        t.paid = Http.truthy(r.get("is_paid", "template.is_paid"));
        st.templates.put(t.id, t);
        return t;
    }

    private Object addChallenge(Call c) {
        User owner = st.user(c.req.get("username"));
        if (owner == null) return fail("Name an existing user as the contest host (username)");
        Challenge ch = new Challenge();
        ch.id = st.id();
        ch.ownerId = owner.id;
        ch.title = def(c.req.get("title"));
        ch.body = def(c.req.get("body"));
        ch.rewards = def(c.req.get("rewards"));
        ch.templateId = Http.toInt(c.req.get("template_id"), 0);
        if (ch.title.isEmpty()) return fail("A contest needs a title");
        st.challenges.put(ch.id, ch);
        return ok("Contest started", "id", s(ch.id));
    }

    private Object closeChallenge(Call c) {
        Challenge ch = st.challenges.get(Http.toInt(c.var("id"), -1));
        if (ch == null) return notFound("Contest");
        ch.closed = true;
        for (Post p : winners(s(ch.id))) {
            st.notify(st.users.get(p.userId), st.users.get(ch.ownerId), "contest",
                    "Your entry won the contest \"" + ch.title + "\"", p.id, 0, 0);
        }
        return ok("Contest closed");
    }

    private Object adminUser(Call c) {
        User u = st.user(c.var("u"));
        if (u == null) return notFound("User");
        String v;
        if ((v = c.req.get("moderator")) != null) u.moderator = Http.truthy(v);
        if ((v = c.req.get("verified")) != null) u.verified = Http.truthy(v);
        return ok("User updated", "user", st.account(u, c.base()));
    }

    static void seed(Store st) {
        User host = st.newUser("contest_host", "Contest Host", "host@example.org", "seed-host", "seed");
        host.verified = true;
        String[][] tpl = {{"Dusk", "-1", "-13421773"}, {"Meadow", "-16777216", "-5374161"},
                {"Ink", "-1", "-16777216"}, {"Blush", "-12303292", "-81700"}};
        Template first = null;
        for (String[] t : tpl) {
            Template x = new Template();
            x.id = st.id();
            x.name = t[0];
            x.textColor = Integer.parseInt(t[1]);
            x.bgColor = Integer.parseInt(t[2]);
            x.textBgColor = Store.DEFAULT_TEXT_BG;
            x.font = "fonts/Raleway/Raleway-Regular.ttf";
            x.paid = t[0].equals("Ink");
            st.templates.put(x.id, x);
            if (first == null) first = x;
        }
        Challenge ch = new Challenge();
        ch.id = st.id();
        ch.ownerId = host.id;
        ch.title = "Letters to the sea";
        ch.body = "Write a short letter to the sea. Entries close when the host ends the contest.";
        ch.templateId = first.id;
        st.challenges.put(ch.id, ch);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || s.trim().equals("none");
    }

    static String def(String s) {
        return s == null ? "" : s;
    }
}
