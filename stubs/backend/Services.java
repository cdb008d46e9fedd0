// The backend stand-in written for this project: the outside services the app calls (the AI
// line writer, Pexels and Unsplash photo search, text-to-speech, the video maker) answered here,
// and the media the server stores or draws itself.
package backend;

import backend.Backend.Call;
import backend.Store.Challenge;
import backend.Store.Template;
import backend.Store.User;
import backend.Store.Video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static backend.Api.def;
import static backend.Api.fail;
import static backend.Api.notFound;
import static backend.Api.ok;
import static backend.Store.s;

final class Services {
    private final Store st;

    Services(Store st) {
        this.st = st;
    }

    void register(Backend b) {
        b.route("GET|POST", "/prod/steve", false, this::speech);
        b.route("GET|POST", "/prod/speech", false, this::speech);
        b.route("GET", "/api/gentext", false, this::gentext);
        b.route("GET", "/v1/search", false, this::pexels);
        b.route("GET", "/photos/random", false, this::unsplashRandom);
        b.route("GET", "/photos/{n}/download", false, c -> Json.obj("url", c.base() + "/media/stock/" + c.var("n") + ".png"));
        b.route("POST", "/mk_production10/postvid", false, this::videoUpload);
        b.route("GET|POST", "/mk_production10/postaud", false, this::videoAudio);
        b.route("GET", "/mk_production10/vidstatus", false, this::videoStatus);
        b.route("GET", "/media/{id}", false, this::media);
        b.route("GET", "/media/{kind}/{name}", false, this::generatedMedia);
    }

    private static final Set<String> SMALL_WORDS = new LinkedHashSet<>(Arrays.asList("a", "an", "the", "of", "in",
            "on", "at", "to", "and", "or", "is", "are", "was", "be", "it", "my", "your", "with", "for", "by", "from",
            "as", "over", "under", "i", "you", "me", "we", "our", "this", "that"));

    /**
     * A few lines built from the words it is given: the words as written, then lines that turn
     * their main words (the longer ones, without small words) around each other.
     */
    private Object gentext(Call c) {
        String str = Http.unescape(def(c.req.get("str"))).trim().replaceAll("\\s+", " ");
        List<String> main = new ArrayList<>();
        for (String w : str.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) {
            if (!w.isEmpty() && !SMALL_WORDS.contains(w) && !main.contains(w)) main.add(w);
        }
        if (main.isEmpty()) {
            return Json.obj("error", true, "success", 0, "message", "No words given",
                    "text", "Give me a few words to start from.");
        }
        String first = main.get(0), last = main.get(main.size() - 1);
        StringBuilder text = new StringBuilder(Character.toUpperCase(str.charAt(0)) + str.substring(1) + ",\n");
        text.append(main.size() == 1 ? "and still the " + first + " stays" : "and the " + last + " remembers the " + first).append(",\n");
        if (main.size() > 2) {
            List<String> rest = new ArrayList<>(main.subList(1, main.size() - 1));
            rest.sort((a, b) -> b.length() - a.length());
            text.append(String.join(" and ", rest.subList(0, Math.min(2, rest.size())))).append(" is all I keep");
        } else {
            text.append("until ").append(first).append(" is all I keep");
        }
        return ok("", "text", text.toString());
    }

    private Map<String, Object> stockPhoto(int i, String base) {
        String[] s = Media.STOCK[i];
        String url = base + "/media/stock/" + i + ".png";
        // Every photo reports 500 by 500 and the same URL for every size, and src carries
        // download_location, an Unsplash field; Pexels gives each photo its real dimensions, a
        // separate URL per size, and also large2x, portrait and landscape keys.
        return Json.obj("id", s(i + 1), "width", 500, "height", 500, "url", url, "photographer", "Stand-in Studio",
                "photographer_url", base + "/photographers/stand-in-studio", "alt", s[0],
                "src", Json.obj("original", url, "large", url, "medium", url, "small", url, "tiny", url,
                        "download_location", base + "/photos/" + i + "/download"));
    }

    /**
     * Matches the query as a plain substring against each stock tag and never reads the
     * Authorization header, while the Pexels search API searches its own library and refuses calls
     * without a key.
     */
    private Object pexels(Call c) {
        String q = def(c.req.get("query")).toLowerCase(Locale.ROOT).trim();
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < Media.STOCK.length; i++) {
            String tag = Media.STOCK[i][0];
            if (!q.isEmpty() && (q.contains(tag) || tag.contains(q))) hits.add(i);
        }
        int per = Math.max(1, Math.min(80, Http.toInt(c.req.get("per_page"), 15)));
        int page = Math.max(1, Http.toInt(c.req.get("page"), 1));
        List<Object> photos = new ArrayList<>();
        for (int k = (page - 1) * per; k < Math.min(hits.size(), page * per); k++) photos.add(stockPhoto(hits.get(k), c.base()));
        // Pexels also answers with next_page when more results follow; this stub leaves it out.
        return Json.obj("total_results", hits.size(), "page", page, "per_page", per, "photos", photos);
    }

    private Object unsplashRandom(Call c) {
        // Ignores every query parameter and needs no Client-ID, whereas Unsplash's random endpoint
        // needs an access key, honours filters such as query and answers an array when count is
        // given.
        int i = (int) (Math.random() * Media.STOCK.length);
        String url = c.base() + "/media/stock/" + i + ".png";
        return Json.obj("id", "stock" + i, "description", Media.STOCK[i][0],
                "user", Json.obj("name", "Stand-in Studio", "username", "standin_studio"),
                "urls", Json.obj("raw", url, "full", url, "regular", url + "?fm=png&w=1080&h=1080", "small", url, "thumb", url),
                "links", Json.obj("html", url, "download", url, "download_location", c.base() + "/photos/" + i + "/download"));
    }

    private Object speech(Call c) {
        String text = Http.unescape(def(c.req.get("str"))).replace("..", ". ");
        int id = st.id();
        st.media.put(id, new Store.Blob("audio/wav", Media.wav(text)));
        return ok("", "url", c.base() + "/media/" + id + ".wav");
    }

    private Object videoUpload(Call c) {
        Http.Part file = c.req.files.get("file");
        if (file == null && !c.req.files.isEmpty()) file = c.req.files.values().iterator().next();
        if (file == null) return Http.Resp.json(400, fail("Send the picture as the file part"));
        Video v = new Video();
        v.uid = "v" + st.id() + Long.toHexString(System.nanoTime() & 0xffffff);
        v.frame = st.store(file);
        User u = c.me != null ? c.me : st.user(c.req.get("username"));
        v.userId = u == null ? 0 : u.id;
        v.text = Http.unescape(def(c.req.get("title")) + " " + def(c.req.get("body")));
        st.videos.put(v.uid, v);
        return ok("Uploaded", "url", c.base() + "/media/video/" + v.uid + ".mp4", "uid", v.uid);
    }

    private Object videoAudio(Call c) {
        Video v = st.videos.get(def(c.req.get("uid")));
        if (v == null) return notFound("Video");
        String str = c.req.get("str");
        if (str != null) v.text = Http.unescape(str);
        v.ready = true;
        return ok("Narration added");
    }

    private Object videoStatus(Call c) {
        Video v = st.videos.get(def(c.req.get("str")));
        if (v == null) return Json.obj("statusCode", 404, "body", "unknown");
        return Json.obj("statusCode", 200, "body", v.ready ? "ready" : "notready");
    }

    private Object media(Call c) {
        String name = c.var("id");
        Store.Blob b = st.media.get(Http.toInt(name.replaceAll("\\..*$", ""), -1));
        if (b == null) return Http.Resp.json(404, notFound("File"));
        return new Http.Resp(200, b.type, b.data);
    }

    private Object generatedMedia(Call c) throws Exception {
        String kind = c.var("kind");
        String name = c.var("name").replaceAll("\\.[A-Za-z0-9]+$", "");
        int n = Http.toInt(name, -1);
        switch (kind) {
            case "avatar": {
                User u = st.users.get(n);
                return png(Media.avatar(u == null ? "?" : u.username));
            }
            case "stock":
                if (n < 0 || n >= Media.STOCK.length) break;
                return png(st.generated.computeIfAbsent(n, k -> Media.stock(k, 500)));
            case "template": {
                Template t = st.templates.get(n);
                if (t == null) break;
                return png(Media.template(t.id, t.bgColor, t.textColor));
            }
            case "badge": {
                for (String[] b : Store.BADGES) if (b[0].equalsIgnoreCase(name)) return png(Media.badge(b[0], false));
                break;
            }
            case "challenge": {
                Challenge ch = st.challenges.get(n);
                if (ch == null) break;
                return png(Media.banner(ch.title));
            }
            case "video": {
                Video v = st.videos.get(name);
                if (v == null) break;
                Store.Blob frame = v.frame == null ? null : st.media.get(v.frame);
                List<String> words = new ArrayList<>();
                for (String w : v.text.split("\\s+")) if (!w.isEmpty() && !w.equalsIgnoreCase("none")) words.add(w);
                return new Http.Resp(200, "video/x-msvideo", Media.video(frame == null ? null : frame.data, words));
            }
            default:
                break;
        }
        return Http.Resp.json(404, notFound("File"));
    }

    private static Http.Resp png(byte[] data) {
        return new Http.Resp(200, "image/png", data);
    }
}
