/*
 * Shows another user's profile: it requires a signed-in user and otherwise hands off to sign-up,
 * binds the views, and builds a three-tab pager of that user's posts grid, posts feed and reposts.
 * When the requested username is the signed-in user's own, it redirects to UserProfile instead.
 * onResume calls loadUser when a reload is due; loadUser fetches the profile JSON with Volley,
 * parseUserInfo turns it into a User (updating badge, verified and notification state as side
 * effects), and loadProfile fills the header and attaches the stat and follow-button click
 * listeners. Follow, unfollow and notification requests share the "FOLLOW" queue tag, and the
 * follow button's own text is the state that decides what a tap does. Every result and error
 * reaches the user through onValue as a snackbar.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import io.mi.ra.kee.DisplayUtils;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.ProfilePagerAdapter;
import io.mi.ra.kee.ui.adapter.TabEntry;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.UnderlinelessUrlSpan;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.model.User;
import io.selnezo.ui.fragment.FeedFragment;
import io.selnezo.ui.fragment.PostsGridFragment;
import io.selnezo.ui.fragment.RepostsFragment;
import io.mi.ra.kee.ui.login.SignUpActivity;
import io.mi.ra.kee.ui.view.RevealBackgroundView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ValueCallback so that onValue is the single place where request callbacks and click
 * handlers show user-facing messages.
 */
public class OtherUserProfile extends ToolbarActivity implements ValueCallback {

    RevealBackgroundView revealBackground;

    private FirebaseAnalytics firebaseAnalytics;
    TabLayout tabLayout;
    ImageView profilePhoto;
    View userDetailsView;
    AppBarLayout appBarLayout;
    CollapsingToolbarLayout collapsingToolbar;
    Button followButton;
    View statsView;
    View profileRootView;
    private ProgressBar progressBar;
    private RelativeLayout notFoundLayout;
    private TextView notFoundText;
    private ImageView notFoundImage;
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
    MenuItem notificationMenuItem;

    private SharedPreferences prefs;
    private Typeface boldTypeface;
    /**
     * Set to 1 when the signed-in user follows this profile, read from is_following after each
     * successful profile load, and used only when choosing the follow button's style and text.
     */
    private int followStatus;
    private String authToken;
    private SharedPreferences.Editor prefsEditor;
    private String profileUrl;
    private String username;
    private String userUpdateUrl = "https://www.poetryapp.example/api/v1/user/update_user";
    private ProgressDialog progressDialog;
    /**
     * True from onCreate until the first loadUser; onResume reloads when it is true or when the
     * intent's username no longer matches the loaded one.
     */
    protected Boolean shouldReload;
    /**
     * Shared by loadProfile, followUser, toggleNotifications and unfollowUser; it holds whichever
     * of those requests was built last.
     */
    private JsonObjectRequest userRequest;
    private ImageView badgeImage;
    private TextView badgeCount;
    /**
     * Holds 1 or 0 parsed from has_badges; any other number leaves the badge views as they were.
     */
    private int hasBadges;
    /**
     * Holds the literal string "true" or "false" from notification_allowed. toggleNotifications
     * flips it after the server confirms, and a confirmed unfollow resets it to "false".
     */
    private String notificationAllowed;
    /**
     * Simple class name, passed to PostsGridFragment.newInstance together with the posts URL.
     */
    private String className=OtherUserProfile.class.getSimpleName();
    /**
     * Set from is_anonymous during parsing; a value of 1 hides the full name even when the profile
     * has one.
     */
    int isAnonymous;


    /**
     * Falls back to sign-up when no user is stored. Otherwise every view is bound before
     * initViews, the pager setup and applyTypeface, because those steps dereference the fields.
     * The profile itself is not fetched here; the first onResume does it through shouldReload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (MyApplication.getInstance().getHelper().getUser() == null) {
            openSignUp();
        } else {
            setContentView(R.layout.activity_other_userprofile);
            revealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
            tabLayout = (TabLayout) findViewById(R.id.tlUserProfileTabs);
            profilePhoto = (ImageView) findViewById(R.id.ivUserProfilePhoto);

            userDetailsView = findViewById(R.id.vUserDetails);
            appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            followButton = (Button) findViewById(R.id.btnFollow);
            statsView = findViewById(R.id.vUserStats);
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

            notFoundImage= (ImageView) findViewById(R.id.item_not_found_image);
            notFoundText=(TextView) findViewById(R.id.item_not_found_text);
            notFoundLayout=(RelativeLayout) findViewById(R.id.item_not_found_layout);
            badgeImage=(ImageView) findViewById(R.id.badge_image);
            badgeCount=(TextView) findViewById(R.id.badge_count);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
            verifiedIcon=(ImageView) findViewById(R.id.imageView);
            // Forces the first onResume to call loadUser.
            shouldReload = true;
            initViews();
            setActionBarTitle("User Profile");
            
            authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
            boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Bold.ttf");
            prefs = getSharedPreferences("PREF-SELNEZO", MODE_PRIVATE);
            prefsEditor = prefs.edit();
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            // On API 16 and below, the app bar, the collapsing toolbar and both of its scrims are
            // painted the flat primary colour.
            if (Build.VERSION.SDK_INT <= 16) {
                int primary = getResources().getColor(R.color.style_color_primary);
                appBarLayout.setBackgroundColor(primary);
                collapsingToolbar.setBackgroundColor(primary);
                collapsingToolbar.setContentScrimColor(primary);
                collapsingToolbar.setStatusBarScrimColor(primary);
            }
        
            setActionBarTitle("");
            username = getIntent().getStringExtra("username");
            if (username != null && MyApplication.getInstance().getHelper().getUser().getUsername() != null) {
                // Opening your own username redirects to UserProfile. The instanceof check stops
                // this redirect from firing when this activity is itself a UserProfile.
                if (username.equals(MyApplication.getInstance().getHelper().getUser().getUsername()) && !(this instanceof UserProfile)){
                    // {144, 120} is a fixed reveal start point, because no tapped view position is
                    // available here.
                    int[] startingLocation = {144, 120};
                    UserProfile.openProfile(startingLocation, this);
                    overridePendingTransition(0, 0);
                    // finish() does not return from onCreate, so the pager and view setup below
                    // still run before the activity goes away.
                    finish();
                }
            }
            
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            pagerTabLayout = (TabLayout) findViewById(R.id.tlUserProfileTabs);
            
            if (viewPager != null) {
                setupPager(viewPager);
            }

            // setupWithViewPager rebuilds the tabs from the adapter, so the tab icons can only be
            // set after it.
            pagerTabLayout.setupWithViewPager(viewPager);
            setupTabIcons();
            // For these two fixed usernames the pager opens on the third tab (reposts), and the
            // tab layout is synced again to that selection.
            if (username != null && (username.equals("teamaccount") || username.equals("officialaccount"))) {
                viewPager.setCurrentItem(2);
                pagerTabLayout.setupWithViewPager(viewPager);
            }
            applyTypeface();
            screenWidth = DisplayUtils.getScreenWidth(this);
            // Screens 480 px wide or narrower get the smaller avatar dimension, applied to both
            // the height and the width of the photo.
            if (screenWidth <= 480) {
                avatarSize = getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size_small);
                profilePhoto.getLayoutParams().height = avatarSize;
                profilePhoto.getLayoutParams().width = avatarSize;
            }
            
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        getMenuInflater().inflate(R.menu.other_user_profile_menu,menu);
        // Kept so that parseUserInfo and the notification handlers can retitle the item. It stays
        // null until the menu has been created, which parseUserInfo checks.
        notificationMenuItem = menu.findItem(R.id.menu_allow_notification);

        return true;
    }



    int screenWidth;
    int avatarSize;
    /**
     * Puts the reveal start point and the username into the intent; the username extra is what
     * loadUser and onResume read back.
     */
    public static void openProfile(int[] startingLocation, Activity startingActivity, String username) {
        Intent intent = new Intent(startingActivity, OtherUserProfile.class);
        intent.putExtra("reveal_start_location", startingLocation);
        intent.putExtra("username", username);
        startingActivity.startActivity(intent);
    }
    
    ViewPager viewPager;
    TabLayout pagerTabLayout;
    
    /**
     * GETs the profile JSON. On success it fills the header and attaches every click listener
     * again; on error it hides the spinner and shows a message. The request skips the cache so the
     * counts are current.
     */
    private void loadProfile(String url) {
        progressBar.setVisibility(View.VISIBLE);
        userRequest=new JsonObjectRequest(Request.Method.GET, url, (String) null, new Response.Listener< JSONObject >() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // parseUserInfo returns null when the server reports an error, after it has
                    // already shown the message, and the header then keeps its previous content. A
                    // JSON or number problem during parsing jumps to the catch below, but the
                    // follow-button styling after the try still runs.
                    User otherUser = parseUserInfo(response);
                    if (otherUser != null) {
                        progressBar.setVisibility(View.GONE);
                        usernameText.setText(StringEscapeUtils.unescapeHtml4(otherUser.getUsername()));
                        Picasso.get().load(otherUser.getPhoto())
                                .placeholder(R.mipmap.placeholder)
                                .fit()
                                .centerCrop()
                                .into(profilePhoto);
                        // The server sends the literal "none" for an empty bio or website.
                        if (!otherUser.getBio().equals("none")) {
                            bioText.setText(StringEscapeUtils.unescapeHtml4(otherUser.getBio()));
                            bioText.setVisibility(View.VISIBLE);
                        } else {
                            bioText.setVisibility(View.GONE);
                        }
                        if (!otherUser.getWebsite().equals("none")) {
                            String website=StringEscapeUtils.unescapeHtml4(otherUser.getWebsite()).toLowerCase();
                            if (website.startsWith("https://") || website.startsWith("http://")) {
                                website = StringEscapeUtils.unescapeHtml4(otherUser.getWebsite());
                            } else {
                                website = "http://" + StringEscapeUtils.unescapeHtml4(otherUser.getWebsite());
                            }
                            websiteText.setVisibility(View.VISIBLE);
                            websiteText.setClickable(true);
                            // The movement method is set before setText, so the TextView stores
                            // the text as a Spannable, which the cast in linkifyText relies on.
                            websiteText.setMovementMethod(LinkMovementMethod.getInstance());
                            // Both the href and the link text are HTML-encoded before
                            // Html.fromHtml, so quotes or angle brackets in the stored value stay
                            // inside the anchor.
                            websiteText.setText(Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(website) + "\">" + TextUtils.htmlEncode(otherUser.getWebsite()) + "</a>"));
                            // Html.fromHtml produces URLSpans, and linkifyText replaces them with
                            // UnderlinelessUrlSpan over the same range.
                            linkifyText(websiteText);
                            websiteText.setLinkTextColor(getResources().getColor(R.color.website_link_color));
                        } else if (otherUser.getWebsite().equals("none")) {
                            websiteText.setVisibility(View.GONE);
                        }
                        if (!otherUser.getFullName().equals("")) {
                            fullnameText.setText(StringEscapeUtils.unescapeHtml4(otherUser.getFullName()));
                            fullnameText.setVisibility(View.VISIBLE);
                        } else {
                            // An empty full name hides the field instead of leaving a blank line.
                            if (otherUser.getFullName().isEmpty() || otherUser.getFullName().equals("")) {
                                fullnameText.setVisibility(View.GONE);
                            }
                        }
                        if (isAnonymous==1){
                            fullnameText.setVisibility(View.GONE);
                        }

                        tabLayout.setVisibility(View.VISIBLE);
                        profileRootView.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        
                        // Counts arrive as strings and are shown exactly as received. The click
                        // listeners below compare this displayed text against "0".
                        postsCountText.setText(otherUser.getPostsCount());
                        followersCountText.setText(otherUser.getFollowersCount());
                        followingCountText.setText(otherUser.getFollowingCount());
                        followStatus = otherUser.getFollowStatus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
		/*
		 * set the view based on the following status
		 * */
                if (username.equals(String.valueOf(MyApplication.getInstance().getHelper().getUser().getUsername()))) {
                    // Your own profile gets an "edit profile" button. That exact text is what the
                    // follow-button listener later dispatches on.
                    followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow_user));
                    followButton.setTextColor(getResources().getColor(R.color.white));
                    followButton.setText("edit profile");
                } else {
                    // If parsing failed, followStatus keeps its value from the last successful
                    // load, so the button reflects that load.
                    if (followStatus == 1) {
                        followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_following));
                        followButton.setTextColor(Color.WHITE);
                        followButton.setText("following");

                    } else {
                        followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow_user));
                        followButton.setTextColor(getResources().getColor(R.color.white));
                        followButton.setText("follow");
                    }
                }
		/*
		 * a convenience onClickListener to jump to all the posts
		 * */
                postsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks the displayed text, so the result follows the last loaded count.
                        if (postsCountText.getText().toString().equals("0")) {
                            onValue("No posts found");
                        } else {
                            // Collapsing the app bar scrolls the posts pager into view instead of
                            // opening another screen.
                            appBarLayout.setExpanded(false);
                        }
                    }
                });
		/*
		 * click listener to show the followers
		 * */
                followersLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (followersCountText.getText().toString().equals("0")) {
                            onValue("No followers found");
                        } else {
                            // The list screen receives the followers endpoint built from the
                            // username, plus a tag for its title.
                            if (username != null) {
                                Intent intent = new Intent(OtherUserProfile.this, UsersListActivity.class);
                                intent.putExtra("url", "https://www.poetryapp.example/api/v1/users/_ID_/followers".replace("_ID_", username));
                                intent.putExtra("tag", "Followers");
                                startActivity(intent);
                            }
                        }
                    }
                });
		/*
		 * click listener to show the following
		 * */
                followingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (followingCountText.getText().toString().equals("0")) {
                            onValue("Not following any user");
                        } else {
                            // Same as followers, but with the following endpoint.
                            if (username != null) {
                                Intent intent = new Intent(OtherUserProfile.this, UsersListActivity.class);
                                intent.putExtra("url", "https://www.poetryapp.example/api/v1/users/_ID_/following".replace("_ID_", username));
                                intent.putExtra("tag", "Following");
                                startActivity(intent);
                            }
                        }
                    }
                });
		/*
		 * click listener to show the books
		 * */
                booksLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (booksCountText.getText().toString().equals("0")) {
                            onValue("Not read any books yet");
                        } else {
                            Intent intent = new Intent(OtherUserProfile.this, BooksActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                // The button is looked up and bound again on each profile response; the new
                // listener replaces the earlier one.
                followButton = (Button) findViewById(R.id.btnFollow);
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button text is the state. "follow" posts a follow, "following" asks
                        // before unfollowing, and "edit profile" opens the editor; any other text
                        // does nothing.
                        if (followButton.getText().toString().equals("follow")) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("Action", "Follow");
                            if (isNetworkAvailable()) {
				        		/*
				        		 * follow tracking
				        		 * */
                                Bundle params2 = new Bundle();
                                params2.putString("medium", "follow");
                                firebaseAnalytics.logEvent("engagement", params2);
                                Bundle followParams = new Bundle();
                                firebaseAnalytics.logEvent("follow", followParams);
                                Bundle params3 = new Bundle();
                                params3.putString("medium", "follow");
                                firebaseAnalytics.logEvent("consumption", params3);
                                // Cancels any queued request tagged "FOLLOW" first, so only the
                                // latest follow-related action stays pending.
                                MyApplication.getInstance().cancelPendingRequests("FOLLOW");
                                followUser("https://www.poetryapp.example/api/v1/users/_ID_/follow".replace("_ID_", username));
                            } else {
                                onValue("No internet connection");
                            }
                        } else if (followButton.getText().toString().equals("edit profile")) {
                            Intent intent = new Intent(OtherUserProfile.this, EditProfileActivity.class);
                            startActivity(intent);
                        } else if (followButton.getText().toString().equals("following")) {
                            if (isNetworkAvailable()) {
                                showUnfollowDialog(username);
                            } else {
                                onValue("No internet connection");
                            }
                        } 
                    }
                });
                expandAppBar();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When a response body exists, a message appears only if the body is JSON with
                // error set to true. Bodies that cannot be decoded or parsed are dropped without a
                // message.
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    if (error.networkResponse != null) { // has some response
                        // get the json and show it in snackbar
                        try {
                            String utf8String = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(utf8String);
                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException jsonException) {

                        }
                    } else {
                        // Without a body, the Volley error subclass chooses the text. Unrecognised
                        // types return without showing anything, so every path that reaches the
                        // null check below has already set a message.
                        String errorMessage = null;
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
                        // show the error of volley
                        if (errorMessage != null) {
                            onValue(errorMessage);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Each retry grows the timeout by the multiplier: 5000 ms, then 5000 + 5000 × 2 = 15000
        // ms, then 15000 + 30000 = 45000 ms, for up to three attempts.
        userRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        userRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(userRequest);

    }

    /**
     * Replaces each URLSpan with an UnderlinelessUrlSpan that has the same URL, start and end.
     * getSpans returns an array copy, so removing spans inside the loop does not disturb the
     * iteration.
     */
    private void linkifyText(TextView websiteText) {
        Spannable sp = (Spannable) websiteText.getText();
        URLSpan[] urls = sp.getSpans(0, sp.length(), URLSpan.class);
        for (URLSpan span : urls) {
            int start = sp.getSpanStart(span);
            int end = sp.getSpanEnd(span);
            sp.removeSpan(span);
            span = new UnderlinelessUrlSpan(span.getURL());
            sp.setSpan(span, start, end, 0);
        }
        // Setting the edited spannable again makes the TextView show the replaced spans.
        websiteText.setText(sp);
    }
    private ProfilePagerAdapter adapter;
    /**
     * Builds the three tabs in a fixed order: a posts grid, a posts feed using the same posts URL,
     * and reposts. setupTabIcons assumes this order by index. The first URL goes through
     * String.valueOf, so a null username there becomes the text "null".
     */
    private void setupPager(ViewPager pager) {
        ArrayList<TabEntry> entries = new ArrayList<>();
        entries.add(new TabEntry(
                "Fragment1",
                PostsGridFragment.newInstance(
                        "https://www.poetryapp.example/api/v1/users/_ID_/posts".replace("_ID_", String.valueOf(username)),className
                )
        ));
        entries.add(new TabEntry(
                "Fragment2",
                FeedFragment.newInstance(
                        "https://www.poetryapp.example/api/v1/users/_ID_/posts".replace("_ID_", username)
                )
        ));
        entries.add(new TabEntry(
                "Fragment3",
                RepostsFragment.newInstance(
                        "https://www.poetryapp.example/api/v1/users/_ID_/reposts".replace("_ID_", username)
                )
        ));
        // The adapter is kept in a field so that loadUser can swap in fragments for a different
        // username.
        adapter = new ProfilePagerAdapter(getSupportFragmentManager(), entries);
        
        pager.setAdapter(adapter);

    }

    /**
     * POSTs a follow with no body. The follow button stays disabled until one of the callbacks
     * runs, so taps during the request do nothing.
     */
    private void followUser(String url) {
        followButton.setEnabled(false);
        userRequest=new JsonObjectRequest(Request.Method.POST, url, new Response.Listener< JSONObject >() {
            @Override
            public void onResponse(JSONObject response) {
                followButton.setEnabled(true);
                try {
                    if (response.getBoolean("error") == false) {
                        // success arrives as a string. Non-numeric text makes Integer.valueOf
                        // throw into the catch, which leaves the button enabled and unchanged.
                        if (Integer.valueOf(response.getString("success")) == 1) {
                            // After a confirmed follow it tells in-process listeners, switches the
                            // button to "following" and shows the follower_count returned by the
                            // server.
                            broadcastFollowChange();
                            followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_following));
                            followButton.setTextColor(Color.WHITE);
                            followButton.setText("following");
                            followersCountText.setText(response.getString("follower_count"));
                        } else {
                            onValue("Something went wrong");
                        }
                    } else {
                        onValue(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                followButton.setEnabled(true);
                if (error != null) {
                    if (error.networkResponse != null) { // has some response
                        // get the json and show it in snackbar
                        try {
                            String utf8String = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(utf8String);
                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException jsonException) {

                        }
                    } else {
                        String errorMessage = null;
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
                        // show the error of volley
                        if (errorMessage != null) {
                            onValue(errorMessage);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // No retries: a follow that times out after 5000 ms is not sent again.
        userRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
        userRequest.setShouldCache(false);
        // The "FOLLOW" tag lets cancelPendingRequests("FOLLOW") drop this request when a newer
        // follow or unfollow starts.
        MyApplication.getInstance().addToRequestQueue(userRequest, "FOLLOW");
    }

    /**
     * POSTs to the notification toggle endpoint without saying whether to turn notifications on or
     * off. The local notificationAllowed string decides which way the menu title and message flip
     * once the server reports success. It disables the follow button and uses the "FOLLOW" tag, so
     * a later follow or unfollow cancels a pending toggle.
     */
    private void toggleNotifications(String url) {
        followButton.setEnabled(false);
        userRequest=new JsonObjectRequest(Request.Method.POST, url, new Response.Listener< JSONObject >() {
            @Override
            public void onResponse(JSONObject response) {
                followButton.setEnabled(true);
                try {
                    if (response.getBoolean("error") == false) {
                        if (Integer.valueOf(response.getString("success")) == 1) {
                            // Worked example: with "true", a confirmed toggle sets the title to
                            // "Turn on Post Notifications" and the state to "false". With any
                            // other value, the reverse happens.
                            if(notificationAllowed.equals("true")){
                                notificationMenuItem.setTitle("Turn on Post Notifications");
                                notificationAllowed="false";
                                onValue("Post notifications turned off");
                            }else {
                                notificationMenuItem.setTitle("Turn off Post Notifications");
                                notificationAllowed="true";
                                onValue("Post notifications turned on");
                            }

                        } else {
                            onValue("Something went wrong");
                        }
                    } else {
                        onValue(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                followButton.setEnabled(true);
                if (error != null) {
                    if (error.networkResponse != null) { // has some response
                        // get the json and show it in snackbar
                        try {
                            String utf8String = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(utf8String);
                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException jsonException) {

                        }
                    } else {
                        String errorMessage = null;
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
                        // show the error of volley
                        if (errorMessage != null) {
                            onValue(errorMessage);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        userRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
        userRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(userRequest, "FOLLOW");
    }

    /**
     * Sends a DELETE to the unfollow endpoint. It has the same button locking, the same success
     * rule and the same zero-retry policy as followUser.
     */
    private void unfollowUser(String url) {
        followButton.setEnabled(false);
        userRequest=new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener< JSONObject >() {
            @Override
            public void onResponse(JSONObject response) {
                followButton.setEnabled(true);
                try {
                    if (response.getBoolean("error") == false) {
                        if (Integer.valueOf(response.getString("success")) == 1) {
                            broadcastFollowChange();
                            followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow_user));
                            followButton.setTextColor(getResources().getColor(R.color.white));
                            followButton.setText("follow");
                            followersCountText.setText(response.getString("follower_count"));
                            // After a confirmed unfollow, the menu switches to notifications-off
                            // locally without sending another request.
                            if(notificationAllowed.equals("true")){
                                notificationMenuItem.setTitle("Turn on Post notifications");
                                notificationAllowed="false";
                            }
                        } else {
                            onValue("Something went wrong");
                        }
                    } else {
                        onValue(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                followButton.setEnabled(true);
                if (error != null) {
                    if (error.networkResponse != null) { // has some response
                        // get the json and show it in snackbar
                        try {
                            String utf8String = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(utf8String);
                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException jsonException) {

                        }
                    } else {
                        String errorMessage = null;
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
                        // show the error of volley
                        if (errorMessage != null) {
                            onValue(errorMessage);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        userRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
        userRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(userRequest, "FOLLOW");
    }

    /**
     * getTabAt uses fixed indexes 0 to 2, so the adapter must supply exactly the three tabs built
     * in setupPager or loadUser.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(R.mipmap.ic_action_grid);
        tabLayout.getTabAt(1).setIcon(R.mipmap.ic_action_list);
        tabLayout.getTabAt(2).setIcon(R.mipmap.ic_profile_reposted);
    }


    /**
     * Reports only whether an active network says it is connected. Requests can still fail, and
     * the error listeners handle that.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * After each confirmed follow or unfollow, sends "userFollow" under the "LocalBroadcast"
     * action to receivers in this process.
     */
    private void broadcastFollowChange() {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "userFollow");
        LocalBroadcastManager.getInstance(OtherUserProfile.this).sendBroadcast(intent);
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes this and every other activity in the task, so
     * pressing back does not return here.
     */
    private void openSignUp() {
        Intent intent = new Intent(this, SignUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /*
	 * function to show the unfollow dialog to check if user really wants to unfollow
	 * */
    public void showUnfollowDialog(String username) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_unfollow);
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);

        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Connectivity is checked again on confirm, because it can change while the dialog
                // is open. The URL is built from the field, not from the method parameter.
                if (isNetworkAvailable()) {
                    MyApplication.getInstance().cancelPendingRequests("FOLLOW");
                    unfollowUser("https://www.poetryapp.example/api/v1/users/_ID_/unfollow".replace("_ID_", OtherUserProfile.this.username));
                } else {
                    onValue("No internet connection");
                }
            }
        });
        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);

        btnReject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a non-cancelable dialog and stores it, so that hideProgress and onPause can dismiss
     * it.
     */
    public void showProgress(String string) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(string);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void applyTypeface() {
        usernameText.setTypeface(boldTypeface);

    }

    /**
     * Reads the username again from the current intent, which onNewIntent may have replaced. It
     * fetches the profile when online and rebuilds the three pager fragments for that username.
     * Clearing shouldReload means onResume reloads again only when the intent's username changes.
     */
    public void loadUser() {
        shouldReload = false;
        username = getIntent().getStringExtra("username");
        // Same self-profile redirect as in onCreate. It is repeated here because onNewIntent can
        // bring in your own username later.
        if (username != null && MyApplication.getInstance().getHelper().getUser().getUsername() != null) {
            if (username.equals(MyApplication.getInstance().getHelper().getUser().getUsername()) && !(this instanceof UserProfile)){
                int[] startingLocation = {144, 120};
                UserProfile.openProfile(startingLocation, this);
                overridePendingTransition(0, 0);
                finish();
            }
        }
        // The user profile endpoint is the users path with the username in place of _ID_.
        profileUrl = "https://www.poetryapp.example/api/v1/users/_ID_".replace("_ID_", username);
        if (isNetworkAvailable()) {
            loadProfile(profileUrl);
        } else {
            progressBar.setVisibility(View.GONE);
            onValue("No internet connection");
            tabLayout.setVisibility(View.VISIBLE);
            profileRootView.setVisibility(View.VISIBLE);
            if (viewPager != null) {
                viewPager.setVisibility(View.VISIBLE);
            }
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerTabLayout = (TabLayout) findViewById(R.id.tlUserProfileTabs);

        if (viewPager != null) {
            ArrayList<TabEntry> entries = new ArrayList<>();
            entries.add(new TabEntry(
                    "Fragment1",
                    PostsGridFragment.newInstance(
                            "https://www.poetryapp.example/api/v1/users/_ID_/posts".replace("_ID_", String.valueOf(username)),
                            className
                    )
            ));
            entries.add(new TabEntry(
                    "Fragment2",
                    FeedFragment.newInstance(
                            "https://www.poetryapp.example/api/v1/users/_ID_/posts".replace("_ID_", username)
                    )
            ));
            entries.add(new TabEntry(
                    "Fragment3",
                    RepostsFragment.newInstance(
                            "https://www.poetryapp.example/api/v1/users/_ID_/reposts".replace("_ID_", username)
                    )
            ));
            // Reuses the adapter from setupPager. Setting it on the pager again makes the pager
            // drop the pages it already holds and build them from the new fragments.
            if(adapter!=null){
                adapter.setFragments(entries);
                adapter.notifyDataSetChanged();
                viewPager.setAdapter(adapter);
            }

            if (username!= null && (username.equals("teamaccount") || username.equals("officialaccount"))) {
                viewPager.setCurrentItem(2);
                pagerTabLayout.setupWithViewPager(viewPager);
            }
        }
        // setupWithViewPager rebuilds the tabs, so setupTabIcons runs right after it to put the
        // icons back.
        pagerTabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
    }

    /**
     * Asks for confirmation first; only the accept button calls blockUser.
     */
    public void showBlockDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);

        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                blockUser();
            }
        });
        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);

        btnReject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a blocking progress dialog and POSTs the block. On success it closes this screen and
     * opens the blocked list. An error flag of true shows a fixed message, and a success value
     * other than 1 leaves the screen open without a message. Retries follow the same 5000, 15000,
     * 45000 ms schedule as loadProfile.
     */
    private void blockUser() {
        showProgress("Please wait");
        String url = "https://www.poetryapp.example/api/v1/users/_ID_/block".replace("_ID_", username);
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgress();
                try {
                    if (response.getBoolean("error") == false) {
                        if (Integer.parseInt(response.optString("success")) == 1) {
                            OtherUserProfile.this.finish();
                            Intent blockIntent = new Intent(OtherUserProfile.this, BlockedListActivity.class);
                            startActivity(blockIntent);
                        }
                    } else {
                        onValue("Something went wrong error = true");
                    }
                } catch (JSONException ex) {
                    onValue(ex.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                if (error != null) {
                    if (error.networkResponse != null) { // has some response
                        // get the json and show it in snackbar
                        try {
                            String utf8String = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(utf8String);
                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException jsonException) {

                        }
                    } else {
                        String errorMessage = null;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Server Error";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Parse error";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }
                        // show the error of volley
                        if (errorMessage != null) {
                            onValue(errorMessage);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        jsObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        jsObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new extras visible to getIntent in onResume and loadUser. This is
        // how a reused instance switches to another username.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_badge:
                Intent intent=new Intent(OtherUserProfile.this,BadgesActivity.class);
                intent.putExtra("username",username);
                startActivity(intent);
                return true;
            case R.id.menu_block:
                showBlockDialog();
                return true;
            case R.id.menu_allow_notification:
                // Toggles post notifications for the displayed username; the handler decides the
                // direction from notificationAllowed.
                toggleNotifications("https://www.poetryapp.example/api/v1/users/_ID_/new_update_notification".replace("_ID_",username));
                return true;
            case R.id.menu_report:
                Intent repintent = new Intent(this, ReportUserActivity.class);
                repintent.putExtra("username",username);
                startActivity(repintent);
                return true;
            case R.id.menu_copy_link:
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies a public profile link made of the site root plus the username, then
                // confirms with a snackbar.
                ClipData clip = ClipData.newPlainText("Example Profile : ", "http://www.poetryapp.example/"+username);
                clipboard.setPrimaryClip(clip);
                onValue("Link copied to clipboard");
                return true;
            case R.id.menu_send_personal_note:
                Intent pIntent = new Intent(this, SendPersonalNoteActivity.class);
                pIntent.putExtra("username",username);
                startActivity(pIntent);
                return true;
            default:return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses any progress dialog and clears the reference, so a later hideProgress call
        // does nothing.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This local shadows the field, so the comparison below checks the intent's username
        // against the one that was last loaded.
        String username = getIntent().getStringExtra("username");

        // Reloads on the first resume, or when the intent now names a different user. With the
        // same username and shouldReload false, for example on returning from a followers list,
        // the fetch is skipped.
        if (shouldReload) {
            loadUser();
        } else if (username != null && this.username != null && username.equals(this.username)) {

        } else {
            loadUser();
        }
    }

    @Override
    public void onValue(String message) {
        // Shows the message as a long snackbar in the coordinator layout and keeps it in the
        // snackbar field.
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }


    public void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Builds a User from the "user" object and, as side effects, updates the badge views, the
     * verified icon, isAnonymous, hasBadges and the notification state. It returns null after
     * showing the server message when error is true. optString returns "" for a missing key, and
     * Integer.parseInt("") throws, so is_following, has_badges, is_anonymous and verified must be
     * numeric strings.
     */
    protected User parseUserInfo(JSONObject responseObject) throws JSONException {
        if (responseObject.getBoolean("error") == false) {
            JSONObject userObject = responseObject.optJSONObject("user");
            User otherUser = new User(
                    userObject.optString("username"),
                    userObject.optString("bio"),
                    userObject.optString("website"),
                    userObject.optString("post_count"),
                    userObject.optString("follower_count"),
                    userObject.optString("following_count"),
                    Integer.parseInt(userObject.optString("is_following")),
                    userObject.optString("photo"));
            otherUser.setFullName(userObject.optString("name"));
            JSONObject badgeObject=userObject.optJSONObject("badge");
            hasBadges=Integer.parseInt(userObject.optString("has_badges"));
            isAnonymous=Integer.parseInt(userObject.optString("is_anonymous"));

            if(hasBadges==1){
                badgeCount.setText(String.valueOf(userObject.optString("badges_count")));
                badgeCount.setVisibility(View.VISIBLE);
                badgeImage.setVisibility(View.VISIBLE);
                // A badge name that matches a bundled drawable once lower-cased is loaded locally.
                // getIdentifier returns 0 when no such drawable exists, and the badge's icon URL
                // is loaded instead.
                Integer resID = 0;
                try {
                    resID = getResources().getIdentifier( badgeObject.optString("name").toLowerCase() , "drawable", getPackageName());
                } catch(Exception e) {}
                if (resID != 0){
                    Picasso.get()
                            .load(getResources().getIdentifier(badgeObject.optString("name").toLowerCase(), "drawable", getPackageName()))
                            .centerCrop()
                            .resize(100, 100)
                            .error(R.color.placeholder_color)
                            .into(badgeImage);

                }else if(resID==0){
                    Picasso.get()
                            .load(badgeObject.optString("icon"))
                            .centerCrop()
                            .resize(100,100)
                            .error(R.color.placeholder_color)
                            .into(badgeImage);

                }
                badgeCount.setVisibility(View.VISIBLE);
                badgeImage.setVisibility(View.VISIBLE);
                // The badge image and the badge count open the same badges screen for this
                // username.
                badgeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(OtherUserProfile.this,BadgesActivity.class);
                        intent.putExtra("username",username);
                        startActivity(intent);
                    }
                });
                badgeCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(OtherUserProfile.this,BadgesActivity.class);
                        intent.putExtra("username",username);
                        startActivity(intent);
                    }
                });

            }else if(hasBadges==0){
                badgeCount.setVisibility(View.GONE);
                badgeImage.setVisibility(View.GONE);
            }
            // Stored as the raw string, so toggleNotifications and unfollowUser can compare it
            // against "true".
            notificationAllowed=userObject.optString("notification_allowed");
            int isVerified=Integer.parseInt(userObject.optString("verified"));
            if(isVerified==1){
                verifiedIcon.setVisibility(View.VISIBLE);
            }else{
                verifiedIcon.setVisibility(View.GONE);
            }
            // The title is set only when the menu already exists; otherwise the item keeps its
            // current title.
            if(notificationAllowed!=null&&notificationMenuItem!=null){
                if(notificationAllowed.equals("true")){
                    notificationMenuItem.setTitle("Turn off Post Notifications");

                }else if(notificationAllowed.equals("false")){
                    notificationMenuItem.setTitle("Turn on Post Notifications");
                }
            }
            return otherUser;
        } else {
            // Show the error message returned by the server
            String message = responseObject.getString("message");
            onValue(message);
        }
        return null;
    }

    /**
     * Expands the app bar after 500 ms through a Handler created on the calling thread. Volley
     * delivers its responses on the main thread, so the expansion also runs there.
     */
    public void expandAppBar() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                appBarLayout.setExpanded(true);
            }
        }, 500);
        return;
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private Snackbar snackbar;
}
