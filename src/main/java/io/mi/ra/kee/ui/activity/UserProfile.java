package io.mi.ra.kee.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.appbar.AppBarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import io.mi.ra.kee.DisplayUtils;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.ProfilePagerAdapter;
import io.mi.ra.kee.ui.adapter.TabEntry;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.UnderlinelessUrlSpan;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.login.SignUpActivity;
import io.mi.ra.kee.ui.model.User;
import io.selnezo.ui.fragment.FeedFragment;
import io.selnezo.ui.fragment.PostsGridFragment;
import io.selnezo.ui.fragment.RepostsFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's own profile, shown the way OtherUserProfile shows another user's, for
 * getUser().getName(): counts, badge, verified mark, and the grid, list and reposts tabs. Its
 * button opens EditProfileActivity. Every load stores the profile's "bio" and "website" in
 * PREF-SELNEZO, where EditProfileActivity reads them, and an "editProfile" or "bioUpdated"
 * broadcast loads the profile again.
 */
public class UserProfile extends ToolbarActivity implements ValueCallback {

    TabLayout tabLayout;
    ViewPager viewPager;
    ImageView profilePhoto;
    AppBarLayout appBarLayout;
    Button editButton;
    View profileRootView;
    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    private ImageView verifiedIcon;

    TextView usernameText;
    TextView fullnameText;
    TextView bioText;
    TextView websiteText;

    TextView postsCountText;
    TextView followersCountText;
    TextView followingCountText;
    TextView booksCountText;

    LinearLayout postsLayout;
    LinearLayout followersLayout;
    LinearLayout followingLayout;
    LinearLayout booksLayout;

    private ImageView badgeImage;
    private TextView badgeCount;
    private SharedPreferences.Editor prefsEditor;
    private String username;
    private ProfilePagerAdapter adapter;
    private Snackbar snackbar;
    private String className = UserProfile.class.getSimpleName();
    private boolean shouldReload;
    int isAnonymous;

    /**
     * EditProfileActivity sends "editProfile" after a username change and "bioUpdated" after any
     * other saved change. Both load the profile again when this screen resumes, because the tabs
     * may have to be rebuilt and fragment transactions cannot run while the screen is stopped.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if ("editProfile".equals(message) || "bioUpdated".equals(message)) {
                shouldReload = true;
            }
        }
    };

    /**
     * Opens the signed-in user's profile. The start location goes into "reveal_start_location",
     * as OtherUserProfile.openProfile does.
     */
    public static void openProfile(int[] startingLocation, Activity startingActivity) {
        Intent intent = new Intent(startingActivity, UserProfile.class);
        intent.putExtra("reveal_start_location", startingLocation);
        startingActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a signed-in user, sign-up opens instead.
        if (MyApplication.getInstance().getHelper().getUser() == null) {
            openSignUp();
            return;
        }
        setContentView(R.layout.activity_other_userprofile);
        tabLayout = (TabLayout) findViewById(R.id.tlUserProfileTabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        profilePhoto = (ImageView) findViewById(R.id.ivUserProfilePhoto);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        editButton = (Button) findViewById(R.id.btnFollow);
        profileRootView = findViewById(R.id.vUserProfileRoot);
        usernameText = (TextView) findViewById(R.id.username);
        fullnameText = (TextView) findViewById(R.id.fullname);
        bioText = (TextView) findViewById(R.id.bio);
        websiteText = (TextView) findViewById(R.id.website);

        postsCountText = (TextView) findViewById(R.id.posts);
        followersCountText = (TextView) findViewById(R.id.followers);
        followingCountText = (TextView) findViewById(R.id.following);
        booksCountText = (TextView) findViewById(R.id.books);

        postsLayout = (LinearLayout) findViewById(R.id.linear_layout_posts);
        followersLayout = (LinearLayout) findViewById(R.id.linear_layout_followers);
        followingLayout = (LinearLayout) findViewById(R.id.linear_layout_following);
        booksLayout = (LinearLayout) findViewById(R.id.linear_layout_books);

        badgeImage = (ImageView) findViewById(R.id.badge_image);
        badgeCount = (TextView) findViewById(R.id.badge_count);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        verifiedIcon = (ImageView) findViewById(R.id.imageView);
        setActionBarTitle("");

        prefsEditor = getSharedPreferences("PREF-SELNEZO", MODE_PRIVATE).edit();
        usernameText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Bold.ttf"));
        // On screens 480 px wide or less the avatar switches to the small size.
        if (DisplayUtils.getScreenWidth(this) <= 480) {
            int avatarSize = getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size_small);
            profilePhoto.getLayoutParams().height = avatarSize;
            profilePhoto.getLayoutParams().width = avatarSize;
        }
        setClickListeners();

        username = MyApplication.getInstance().getHelper().getUser().getName();
        adapter = new ProfilePagerAdapter(getSupportFragmentManager(), tabEntries(username));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("LocalBroadcast"));
        // The first onResume loads the profile.
        shouldReload = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldReload) {
            shouldReload = false;
            loadUser();
        }
    }

    /**
     * The same three tabs as OtherUserProfile: posts grid, posts list and reposts.
     */
    private ArrayList<TabEntry> tabEntries(String name) {
        ArrayList<TabEntry> entries = new ArrayList<>();
        entries.add(new TabEntry("Fragment1",
                PostsGridFragment.newInstance("https://www.poetryapp.example/api/v1/users/_ID_/posts".replace("_ID_", name), className)));
        entries.add(new TabEntry("Fragment2",
                FeedFragment.newInstance("https://www.poetryapp.example/api/v1/users/_ID_/posts".replace("_ID_", name))));
        entries.add(new TabEntry("Fragment3",
                RepostsFragment.newInstance("https://www.poetryapp.example/api/v1/users/_ID_/reposts".replace("_ID_", name))));
        return entries;
    }

    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(R.mipmap.ic_action_grid);
        tabLayout.getTabAt(1).setIcon(R.mipmap.ic_action_list);
        tabLayout.getTabAt(2).setIcon(R.mipmap.ic_profile_reposted);
    }

    /**
     * Loads the profile of the name now stored for the signed-in user. When that name has changed
     * (a username edit), the tabs are rebuilt for it first.
     */
    public void loadUser() {
        String name = MyApplication.getInstance().getHelper().getUser().getName();
        if (!name.equals(username)) {
            username = name;
            adapter.setFragments(tabEntries(username));
            adapter.notifyDataSetChanged();
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
            setupTabIcons();
        }
        if (isNetworkAvailable()) {
            loadProfile("https://www.poetryapp.example/api/v1/users/_ID_".replace("_ID_", username));
        } else {
            progressBar.setVisibility(View.GONE);
            onValue("No internet connection");
            tabLayout.setVisibility(View.VISIBLE);
            profileRootView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The count and button listeners read the username at click time, so they stay right after a
     * username change.
     */
    private void setClickListeners() {
        postsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (postsCountText.getText().toString().equals("0")) {
                    onValue("No posts found");
                } else {
                    appBarLayout.setExpanded(false);
                }
            }
        });
        followersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (followersCountText.getText().toString().equals("0")) {
                    onValue("No followers found");
                } else {
                    Intent intent = new Intent(UserProfile.this, UsersListActivity.class);
                    intent.putExtra("url", "https://www.poetryapp.example/api/v1/users/_ID_/followers".replace("_ID_", username));
                    intent.putExtra("tag", "Followers");
                    startActivity(intent);
                }
            }
        });
        followingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (followingCountText.getText().toString().equals("0")) {
                    onValue("Not following any user");
                } else {
                    Intent intent = new Intent(UserProfile.this, UsersListActivity.class);
                    intent.putExtra("url", "https://www.poetryapp.example/api/v1/users/_ID_/following".replace("_ID_", username));
                    intent.putExtra("tag", "Following");
                    startActivity(intent);
                }
            }
        });
        booksLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (booksCountText.getText().toString().equals("0")) {
                    onValue("Not read any books yet");
                } else {
                    startActivity(new Intent(UserProfile.this, BooksActivity.class));
                }
            }
        });
        // On your own profile the button is the edit-profile path.
        editButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow_user));
        editButton.setTextColor(getResources().getColor(R.color.white));
        editButton.setText("edit profile");
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserProfile.this, EditProfileActivity.class));
            }
        });
        View.OnClickListener openBadges = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserProfile.this, BadgesActivity.class);
                intent.putExtra("username", username);
                startActivity(intent);
            }
        };
        badgeImage.setOnClickListener(openBadges);
        badgeCount.setOnClickListener(openBadges);
    }

    private void loadProfile(String url) {
        progressBar.setVisibility(View.VISIBLE);
        JsonObjectRequest userRequest = new JsonObjectRequest(Request.Method.GET, url, (String) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    User me = parseUserInfo(response);
                    if (me != null) {
                        showUser(me);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                expandAppBar();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String utf8String = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(utf8String);
                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException jsonException) {

                        }
                    } else {
                        String errorMessage;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }
                        onValue(errorMessage);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getUserId());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        userRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        userRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(userRequest);
    }

    /**
     * Fills the views as OtherUserProfile does and stores the raw bio and website, "none" when
     * unset, for EditProfileActivity.
     */
    private void showUser(User me) {
        prefsEditor.putString("bio", me.getPhone());
        prefsEditor.putString("website", me.getCity());
        prefsEditor.commit();

        usernameText.setText(StringEscapeUtils.unescapeHtml4(me.getName()));
        Picasso.get().load(me.getEmail())
                .placeholder(R.mipmap.placeholder)
                .fit()
                .centerCrop()
                .into(profilePhoto);
        if (!me.getPhone().equals("none")) {
            bioText.setText(StringEscapeUtils.unescapeHtml4(me.getPhone()));
            bioText.setVisibility(View.VISIBLE);
        } else {
            bioText.setVisibility(View.GONE);
        }
        if (!me.getCity().equals("none")) {
            String website = StringEscapeUtils.unescapeHtml4(me.getCity());
            if (!website.toLowerCase().startsWith("https://") && !website.toLowerCase().startsWith("http://")) {
                website = "http://" + website;
            }
            websiteText.setVisibility(View.VISIBLE);
            websiteText.setClickable(true);
            // The movement method comes before the text, so getText() is a Spannable for
            // linkifyText.
            websiteText.setMovementMethod(LinkMovementMethod.getInstance());
            websiteText.setText(Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(website) + "\">" + TextUtils.htmlEncode(me.getCity()) + "</a>"));
            linkifyText(websiteText);
            websiteText.setLinkTextColor(getResources().getColor(R.color.website_link_color));
        } else {
            websiteText.setVisibility(View.GONE);
        }
        // The full name is hidden when empty and on anonymous accounts.
        if (!me.getBio().equals("") && isAnonymous != 1) {
            fullnameText.setText(StringEscapeUtils.unescapeHtml4(me.getBio()));
            fullnameText.setVisibility(View.VISIBLE);
        } else {
            fullnameText.setVisibility(View.GONE);
        }

        tabLayout.setVisibility(View.VISIBLE);
        profileRootView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);

        postsCountText.setText(me.getCountry());
        followersCountText.setText(me.getAddress());
        followingCountText.setText(me.getWebsite());
    }

    private void linkifyText(TextView textView) {
        Spannable sp = (Spannable) textView.getText();
        URLSpan[] urls = sp.getSpans(0, sp.length(), URLSpan.class);
        for (URLSpan span : urls) {
            int start = sp.getSpanStart(span);
            int end = sp.getSpanEnd(span);
            sp.removeSpan(span);
            sp.setSpan(new UnderlinelessUrlSpan(span.getURL()), start, end, 0);
        }
        textView.setText(sp);
    }

    /**
     * Parses the same "user" object as OtherUserProfile into the same User fields (bio in phone,
     * website in city, the three counts in country, address and website, photo in email, the full
     * name in bio), and sets the badge, verified mark, books count and isAnonymous. Returns null,
     * after showing the server's message, when "error" is true.
     */
    private User parseUserInfo(JSONObject responseObject) throws JSONException {
        if (responseObject.getBoolean("error") == false) {
            JSONObject userObject = responseObject.optJSONObject("user");
            User me = new User(
                    userObject.optString("username"),
                    userObject.optString("bio"),
                    userObject.optString("website"),
                    userObject.optString("post_count"),
                    userObject.optString("follower_count"),
                    userObject.optString("following_count"),
                    0,
                    userObject.optString("photo"));
            me.setBio(userObject.optString("name"));
            isAnonymous = Integer.parseInt(userObject.optString("is_anonymous"));
            booksCountText.setText(userObject.optString("books_count", "0"));

            if (Integer.parseInt(userObject.optString("has_badges")) == 1) {
                JSONObject badgeObject = userObject.optJSONObject("badge");
                badgeCount.setText(userObject.optString("badges_count"));
                badgeCount.setVisibility(View.VISIBLE);
                badgeImage.setVisibility(View.VISIBLE);
                // A bundled drawable named after the badge comes first, then the badge's icon URL.
                int resID = getResources().getIdentifier(badgeObject.optString("name").toLowerCase(), "drawable", getPackageName());
                if (resID != 0) {
                    Picasso.get().load(resID).centerCrop().resize(100, 100).error(R.color.placeholder_color).into(badgeImage);
                } else {
                    Picasso.get().load(badgeObject.optString("icon")).centerCrop().resize(100, 100).error(R.color.placeholder_color).into(badgeImage);
                }
            } else {
                badgeCount.setVisibility(View.GONE);
                badgeImage.setVisibility(View.GONE);
            }
            if (Integer.parseInt(userObject.optString("verified")) == 1) {
                verifiedIcon.setVisibility(View.VISIBLE);
            } else {
                verifiedIcon.setVisibility(View.GONE);
            }
            return me;
        } else {
            onValue(responseObject.getString("message"));
        }
        return null;
    }

    public void expandAppBar() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appBarLayout.setExpanded(true);
            }
        }, 500);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void openSignUp() {
        Intent intent = new Intent(this, SignUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onValue(String message) {
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        MyApplication.getInstance().cancelPendingRequests(this);
    }
}
