// The backend stand-in written for this project: the in-memory state (users, posts, reposts,
// likes, comments, follows, blocks, notes, notifications, reports, games, challenges, templates,
// uploaded media) and the JSON views of users and posts that every answer shares.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final int PAGE = 10;
    static final int DEFAULT_TEXT_BG = 0xF6F6F6;
    static final int BATTLES_PER_DAY = 4;
    static final long BATTLE_MILLIS = 180_000;
    static final Pattern TAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    static final Pattern MENTION = Pattern.compile("@([\\p{L}\\p{N}_.]+)");

    static final class User {
        int id;
        String token, username, name = "", email = "", uid = "", provider = "", bio = "", website = "";
        String referCode = "", language = "", deviceToken = "", facebookToken = "", subscription = "free";
        Integer photoMedia;
        boolean anonymous, verified, designAllowed, noAds, moderator, deactivated;
        final Map<String, Boolean> settings = new LinkedHashMap<>();
        long created = System.currentTimeMillis();
        final List<Long> battleStarts = new ArrayList<>();
        final List<String> donations = new ArrayList<>();
    }

    static final class Post {
        int id, userId, activity;
        String title = "none", body = "none", caption = "none", font = "fonts/Raleway/Raleway-Regular.ttf";
        String language = "", creationToken = "", bgUrl;
        int textColor = -16777216, bgColor = -1, textAlign = 17, textSize = 17, textBgColor = DEFAULT_TEXT_BG;
        int templateId, challengeId;
        boolean draft, templateAlpha, imageAlpha, deleted, tagged;
        Integer bgMedia;
        String[] unsplash = {"", "", "", ""};
        long created = System.currentTimeMillis();
    }

    static final class Repost {
        int id, postId, userId, activity;
        String caption;
        long created = System.currentTimeMillis();
    }

    static final class Comment {
        int id, postId, userId;
        String body;
        long created = System.currentTimeMillis();
    }

    static final class Note {
        int id, senderId, recipientId;
        String subject, body;
        boolean unread = true;
        long created = System.currentTimeMillis();
    }

    static final class Message {
        int id, noteId, userId;
        String body;
        long created = System.currentTimeMillis();
    }

    static final class Notice {
        int id, userId, actorId, postId, gameId, noteId;
        String type, message;
        boolean read;
        long created = System.currentTimeMillis();
    }

    static final class Report {
        int id, postId, reporterId, userId;
        String type, message, status = "open";
        final Map<Integer, Boolean> votes = new LinkedHashMap<>();
        long created = System.currentTimeMillis();
    }

    static final class Game {
        int id;
        String question;
        long started = System.currentTimeMillis();
        final List<Entry> entries = new ArrayList<>();
        boolean completed;
    }

    static final class Entry {
        int id, gameId, userId;
        String body = "";
        boolean submitted;
        final Set<Integer> votes = new LinkedHashSet<>();
    }

    static final class Template {
        int id, textColor, bgColor, textBgColor;
        String name, font;
        boolean paid;
    }

    static final class Challenge {
        int id, ownerId, templateId;
        String title, body, rewards = "";
        boolean closed;
        long created = System.currentTimeMillis();
    }

    static final class Blob {
        final String type;
        final byte[] data;

        Blob(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static final class Video {
        String uid, text = "";
        int userId;
        Integer frame;
        boolean ready;
    }

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
    int nextId = 1, activity = 0;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> byToken = new HashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Repost> reposts = new LinkedHashMap<>();
    /** post id to (user id to the activity number of the like) */
    final Map<Integer, Map<Integer, Integer>> likes = new HashMap<>();
    final Map<Integer, Set<Integer>> following = new HashMap<>();
    final Map<Integer, Set<Integer>> blocks = new HashMap<>();
    /** author id to the users who asked for notifications of the author's new posts */
    final Map<Integer, Set<Integer>> subscribers = new HashMap<>();
    /** post id to (user id to activity number) of boosts and nominations */
    final Map<Integer, Map<Integer, Integer>> nominations = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Note> notes = new LinkedHashMap<>();
    final Map<Integer, Message> messages = new LinkedHashMap<>();
    final Map<Integer, Notice> notices = new LinkedHashMap<>();
    final Map<Integer, Report> reports = new LinkedHashMap<>();
    final Map<Integer, Game> games = new LinkedHashMap<>();
    final Map<Integer, Entry> entries = new HashMap<>();
    final Map<Integer, Template> templates = new LinkedHashMap<>();
    final Map<Integer, Challenge> challenges = new LinkedHashMap<>();
    final Map<Integer, Blob> media = new HashMap<>();
    final Map<String, Video> videos = new HashMap<>();
    final Map<Integer, byte[]> generated = new HashMap<>();
    /** users waiting for a word battle, in the order they asked, with the time they asked */
    final LinkedHashMap<Integer, Long> liveQueue = new LinkedHashMap<>();

    int id() {
        return nextId++;
    }

    /** Keeps uploaded bytes; /media/{id} serves them back. */
    int store(Http.Part part) {
        int id = id();
        media.put(id, new Blob(part.type == null || part.type.isEmpty() ? "image/jpeg" : part.type, part.data));
        return id;
    }

    // ---- users -------------------------------------------------------------------------------

    User newUser(String username, String name, String email, String uid, String provider) {
        User u = new User();
        u.id = id();
        u.token = "tk" + Integer.toHexString(u.id) + "x" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        u.username = username;
        u.name = name == null ? "" : name;
        u.email = email == null ? "" : email;
        u.uid = uid == null ? "" : uid;
        u.provider = provider == null ? "" : provider;
        for (String s : new String[]{"allow_general_notification", "allow_like_notification",
                "allow_comment_notification", "allow_tag_notification"}) u.settings.put(s, true);
        u.settings.put("allow_nsfw_content", false);
        users.put(u.id, u);
        byToken.put(u.token, u);
        return u;
    }

    /** A user by username (any case) or by numeric id; deactivated users stay findable. */
    User user(String key) {
        if (key == null) return null;
        key = key.trim();
        if (key.startsWith("@")) key = key.substring(1);
        for (User u : users.values()) if (u.username.equalsIgnoreCase(key)) return u;
        try {
            return users.get(Integer.parseInt(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    User byLogin(String provider, String uid, String email) {
        for (User u : users.values()) {
            if (!uid.isEmpty() && u.uid.equals(uid) && u.provider.equalsIgnoreCase(provider)) return u;
        }
        if (!email.isEmpty()) {
            for (User u : users.values()) {
                if (u.email.equalsIgnoreCase(email) && u.provider.equalsIgnoreCase(provider)) return u;
            }
        }
        return null;
    }

    Set<Integer> set(Map<Integer, Set<Integer>> m, int key) {
        return m.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    boolean follows(User a, User b) {
        return a != null && b != null && set(following, a.id).contains(b.id);
    }

    boolean blocked(User a, User b) {
        return a != null && b != null && (set(blocks, a.id).contains(b.id) || set(blocks, b.id).contains(a.id));
    }

    List<User> followers(User u) {
        List<User> out = new ArrayList<>();
        for (User x : users.values()) if (!x.deactivated && follows(x, u)) out.add(x);
        return out;
    }

    List<User> followees(User u) {
        List<User> out = new ArrayList<>();
        for (int id : set(following, u.id)) {
            User x = users.get(id);
            if (x != null && !x.deactivated) out.add(x);
        }
        return out;
    }

    // ---- posts -------------------------------------------------------------------------------

    Post post(String id) {
        try {
            Post p = posts.get(Integer.parseInt(id.trim()));
            return p == null || p.deleted ? null : p;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether the viewer may see the post: published (or the viewer's own draft), author active, no block. */
    boolean visible(Post p, User viewer) {
        if (p == null || p.deleted) return false;
        User author = users.get(p.userId);
        if (author == null || author.deactivated) return false;
        boolean own = viewer != null && viewer.id == p.userId;
        if (p.draft && !own) return false;
        // a post that moderators tagged shows only to those who allow such content
        if (p.tagged && !own && (viewer == null || !viewer.settings.get("allow_nsfw_content"))) return false;
        return !blocked(viewer, author);
    }

    List<Post> published() {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) if (!p.deleted && !p.draft) out.add(p);
        out.sort(Comparator.comparingInt((Post p) -> p.id).reversed());
        return out;
    }

    int likeCount(Post p) {
        return likes.getOrDefault(p.id, Map.of()).size();
    }

    boolean liked(Post p, User u) {
        return u != null && likes.getOrDefault(p.id, Map.of()).containsKey(u.id);
    }

    List<Repost> repostsOf(Post p) {
        List<Repost> out = new ArrayList<>();
        for (Repost r : reposts.values()) if (r.postId == p.id && users.containsKey(r.userId)) out.add(r);
        return out;
    }

    int commentCount(Post p) {
        int n = 0;
        for (Comment c : comments.values()) if (c.postId == p.id) n++;
        return n;
    }

    static Set<String> hashtags(Post p) {
        Set<String> tags = new LinkedHashSet<>();
        for (String text : new String[]{p.title, p.body, p.caption}) {
            Matcher m = TAG.matcher(Http.unescape(text));
            while (m.find()) tags.add(m.group(1));
        }
        return tags;
    }

    int score(Post p) {
        return likeCount(p) + 2 * repostsOf(p).size() + commentCount(p)
                + 3 * nominations.getOrDefault(p.id, Map.of()).size();
    }

    void deletePost(Post p) {
        p.deleted = true;
        likes.remove(p.id);
        nominations.remove(p.id);
        reposts.values().removeIf(r -> r.postId == p.id);
        comments.values().removeIf(c -> c.postId == p.id);
    }

    // ---- notifications -----------------------------------------------------------------------

    void notify(User to, User from, String type, String message, int postId, int gameId, int noteId) {
        if (to == null || (from != null && (to.id == from.id || blocked(to, from)))) return;
        Notice n = new Notice();
        n.id = id();
        n.userId = to.id;
        n.actorId = from == null ? to.id : from.id;
        n.type = type;
        n.message = message;
        n.postId = postId;
        n.gameId = gameId;
        n.noteId = noteId;
        notices.put(n.id, n);
    }

    /** Tells each @user named in the text that they were mentioned. */
    void mentions(String text, User from, int postId, String where) {
        Matcher m = MENTION.matcher(Http.unescape(text == null ? "" : text));
        Set<Integer> told = new LinkedHashSet<>();
        while (m.find()) {
            User u = user(m.group(1));
            if (u != null && !u.deactivated && told.add(u.id)) {
                notify(u, from, "mention", "mentioned you in " + where, postId, 0, 0);
            }
        }
    }

    // ---- badges and games --------------------------------------------------------------------

    /** Badge catalogue: name, what earns it, the count it needs, and what is counted. */
    static final String[][] BADGES = {
            {"Quill", "Publish your first post", "1", "posts"},
            {"Writer", "Publish 10 posts", "10", "posts"},
            {"Admired", "Receive 10 likes on your posts", "10", "likes"},
            {"Angel", "Like 25 posts of other writers", "25", "given"},
            {"Critic", "Write 10 comments", "10", "comments"},
            {"Popular", "Reach 10 followers", "10", "followers"},
            {"Champion", "Win a word battle", "1", "trophies"},
    };

    Map<String, Integer> tallies(User u) {
        Map<String, Integer> t = new HashMap<>();
        int postCount = 0, received = 0, given = 0, commentCount = 0;
        for (Post p : posts.values()) {
            if (p.deleted || p.draft || p.userId != u.id) continue;
            postCount++;
            received += likeCount(p);
        }
        for (Map.Entry<Integer, Map<Integer, Integer>> e : likes.entrySet()) {
            Post p = posts.get(e.getKey());
            if (p != null && p.userId != u.id && e.getValue().containsKey(u.id)) given++;
        }
        for (Comment c : comments.values()) if (c.userId == u.id) commentCount++;
        t.put("posts", postCount);
        t.put("likes", received);
        t.put("given", given);
        t.put("comments", commentCount);
        t.put("followers", followers(u).size());
        t.put("trophies", trophies(u));
        return t;
    }

    List<String[]> earnedBadges(User u) {
        Map<String, Integer> t = tallies(u);
        List<String[]> out = new ArrayList<>();
        for (String[] b : BADGES) if (t.get(b[3]) >= Integer.parseInt(b[2])) out.add(b);
        return out;
    }

    int points(User u) {
        Map<String, Integer> t = tallies(u);
        return t.get("posts") * 10 + t.get("likes") * 2 + t.get("given") + t.get("comments") * 2
                + t.get("followers") * 5 + t.get("trophies") * 25;
    }

    /** The entry with more votes in a completed game, or null on a tie. */
    Entry winner(Game g) {
        if (!g.completed || g.entries.size() < 2) return null;
        Entry a = g.entries.get(0), b = g.entries.get(1);
        if (a.votes.size() == b.votes.size()) return null;
        return a.votes.size() > b.votes.size() ? a : b;
    }

    int trophies(User u) {
        int n = 0;
        for (Game g : games.values()) {
            Entry w = winner(g);
            if (w != null && w.userId == u.id) n++;
        }
        return n;
    }

    int battlesLeft(User u, long now) {
        u.battleStarts.removeIf(t -> now - t > 24L * 3600 * 1000);
        return Math.max(0, BATTLES_PER_DAY - u.battleStarts.size());
    }

    /** Ends battles whose time ran out; each player hears that the battle is ready for curators. */
    void settleGames(long now) {
        for (Game g : games.values()) {
            if (g.completed) continue;
            boolean allIn = true;
            for (Entry e : g.entries) allIn &= e.submitted;
            if (allIn || now - g.started > BATTLE_MILLIS + 30_000) {
                g.completed = true;
                for (Entry e : g.entries) {
                    notify(users.get(e.userId), null, "game_completed",
                            "Your word battle \"" + g.question + "\" is over. See how curators vote.", 0, g.id, 0);
                }
            }
        }
    }

    /** A battle prompt taken from the hashtags people use most, else from words in their posts. */
    String battleQuestion() {
        Map<String, Integer> counts = new HashMap<>();
        for (Post p : published()) for (String t : hashtags(p)) counts.merge(t.toLowerCase(Locale.ROOT), 1, Integer::sum);
        if (counts.isEmpty()) {
            for (Post p : published()) {
                for (String w : Http.unescape(p.body + " " + p.title).split("[^\\p{L}]+")) {
                    if (w.length() > 4 && !w.equalsIgnoreCase("none")) counts.merge(w.toLowerCase(Locale.ROOT), 1, Integer::sum);
                }
            }
        }
        String word = "a word you love";
        if (!counts.isEmpty()) {
            List<String> top = new ArrayList<>(counts.keySet());
            top.sort((a, b) -> counts.get(b) - counts.get(a));
            word = "\"" + top.get((games.size()) % Math.min(top.size(), 5)) + "\"";
        }
        return "Write four lines about " + word;
    }

    // ---- views -------------------------------------------------------------------------------

    static String ago(long t) {
        long s = Math.max(0, (System.currentTimeMillis() - t) / 1000);
        if (s < 60) return "just now";
        if (s < 3600) return plural(s / 60, "minute") + " ago";
        if (s < 86400) return plural(s / 3600, "hour") + " ago";
        if (s < 30 * 86400L) return plural(s / 86400, "day") + " ago";
        return new java.text.SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new java.util.Date(t));
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    static String s(Object o) {
        return String.valueOf(o);
    }

    String photo(User u, String base) {
        return u.photoMedia != null ? base + "/media/" + u.photoMedia : base + "/media/avatar/" + u.id + ".png";
    }

    /** The small user object that rides inside posts, comments and notifications. */
    Map<String, Object> userRef(User u, String base) {
        return Json.obj("username", u.username, "user_id", s(u.id), "id", s(u.id),
                "photo", photo(u, base), "name", u.name);
    }

    /** A row of a people list. */
    Map<String, Object> userItem(User u, User viewer, String base, int count) {
        Map<String, Object> m = userRef(u, base);
        m.put("is_following", follows(viewer, u) ? "1" : "0");
        m.put("count", s(count));
        m.put("verified", u.verified ? "1" : "0");
        return m;
    }

    /** The signed-in user's own record, as login and update_user answer it. */
    Map<String, Object> account(User u, String base) {
        Map<String, Object> m = Json.obj("exists", true, "auth_token", u.token, "username", u.username,
                "user_id", s(u.id), "id", s(u.id), "email", u.email, "photo", photo(u, base), "name", u.name,
                "bio", u.bio, "website", u.website, "is_anonymous", u.anonymous ? "1" : "0",
                "design_feature_allowed", u.designAllowed ? "1" : "0", "no_ads_purchased", u.noAds ? "1" : "0",
                "prefered_language", u.language.isEmpty() ? "[]" : u.language,
                "subscription", u.subscription, "provider", u.provider, "device_token", u.deviceToken);
        for (Map.Entry<String, Boolean> e : u.settings.entrySet()) m.put(e.getKey(), e.getValue() ? "1" : "0");
        return m;
    }

    Map<String, Object> profile(User u, User viewer, String base) {
        int postCount = 0;
        for (Post p : posts.values()) if (!p.deleted && !p.draft && p.userId == u.id) postCount++;
        List<String[]> badges = earnedBadges(u);
        Map<String, Object> m = userRef(u, base);
        m.put("bio", u.bio);
        m.put("website", u.website);
        m.put("post_count", s(postCount));
        m.put("follower_count", s(followers(u).size()));
        m.put("following_count", s(followees(u).size()));
        m.put("is_following", follows(viewer, u) ? "1" : "0");
        m.put("has_badges", badges.isEmpty() ? "0" : "1");
        m.put("badges_count", s(badges.size()));
        String[] top = badges.isEmpty() ? BADGES[0] : badges.get(badges.size() - 1);
        m.put("badge", Json.obj("name", top[0], "icon", base + "/media/badge/" + top[0] + ".png"));
        m.put("is_anonymous", u.anonymous ? "1" : "0");
        m.put("verified", u.verified ? "1" : "0");
        m.put("notification_allowed", viewer != null && set(subscribers, u.id).contains(viewer.id) ? "true" : "false");
        m.put("is_blocked", viewer != null && set(blocks, viewer.id).contains(u.id) ? "1" : "0");
        if (viewer == u) {
            // the owner's books: the ones user/drafts lists (built from drafts, so private)
            int books = 0;
            for (Post p : posts.values()) if (!p.deleted && p.draft && p.userId == u.id) books++;
            m.put("books_count", s(books));
        }
        return m;
    }

    String imageUrl(Post p, String base) {
        if (p.bgMedia != null) return base + "/media/" + p.bgMedia;
        if (p.bgUrl != null && !p.bgUrl.isEmpty()) return p.bgUrl.startsWith("/") ? base + p.bgUrl : p.bgUrl;
        return null;
    }

    /**
     * The post object every list and single-post answer uses. Numbers go out as strings. With a
     * repost it describes the reposted post as that repost shows it.
     */
    Map<String, Object> post(Post p, User viewer, Repost rp, String base) {
        User author = users.get(p.userId);
        int commentsCount = commentCount(p);
        boolean repost = rp != null;
        Map<String, Object> m = Json.obj(
                "post_id", s(p.id), "activity_id", s(repost ? rp.activity : p.activity),
                "title", p.title, "body", p.body,
                "caption", repost && rp.caption != null ? rp.caption : p.caption,
                "comment_view_text", commentsCount == 0 ? "" : "View all " + commentsCount + " comments",
                "timestamp", ago(repost ? rp.created : p.created),
                "user", userRef(author, base),
                "text_color", s(p.textColor), "bg_color", s(p.bgColor), "text_align", s(p.textAlign),
                "text_size", s(p.textSize), "text_font", p.font, "text_bg_color", s(p.textBgColor),
                "is_liked", liked(p, viewer) ? "1" : "0",
                "likes_count", s(likeCount(p)), "comments_count", s(commentsCount),
                "reposts_count", s(repostsOf(p).size()),
                "background_image_url", imageUrl(p, base),
                "background_image_id", s(p.bgMedia == null ? 0 : p.bgMedia),
                "language", p.language, "draft", p.draft ? "true" : "false",
                "template_id", s(p.templateId), "template_alpha", s(p.templateAlpha), "challenge_id", s(p.challengeId),
                "is_repost", repost ? "true" : "false", "reposted", repost ? "true" : "false",
                "reposted_by_username", repost ? users.get(rp.userId).username : "",
                "is_boosted", nominations.containsKey(p.id) ? "1" : "0",
                "unsplash_photo", Json.obj("unsplash_id", p.unsplash[0], "photo_link", p.unsplash[1],
                        "photographer_name", p.unsplash[2], "photographer_link", p.unsplash[3]));
        if (repost) m.put("reposting_id", s(rp.id));
        return m;
    }

    /** One page of a list. */
    static <T> List<T> page(List<T> all, int page) {
        int from = page * PAGE;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }
}
