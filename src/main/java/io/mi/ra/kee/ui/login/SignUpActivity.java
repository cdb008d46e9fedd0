/*
 * Runs the sign-in screen. A user already stored in the app helper goes straight to MainFeed.
 * Otherwise a tagline pager and one button open a dialog offering Facebook or Google sign-in.
 * Either provider fills the shared email, name, userId and provider fields, and
 * checkAuthentication sends them to the backend's exists endpoint. A known account is saved
 * through MyApplication's helper and opens MainFeed; an unknown one goes to UsernameActivity with
 * those fields as extras. Both providers' results arrive in onActivityResult, and the firstrun
 * preference decides whether analytics events are logged as sign_up or login.
 */
package io.mi.ra.kee.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import com.appsflyer.AppsFlyerLib;
import com.dd.processbutton.iml.ActionProcessButton;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.adapter.FragmentTabAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.User;
import io.selnezo.ui.fragment.SignupTaglineFragment1;
import io.selnezo.ui.fragment.SignupTaglineFragment2;
import io.selnezo.ui.fragment.SignupTaglineFragment3;
import io.mi.ra.kee.ui.helper.CirclePageIndicator;
import io.mi.ra.kee.ui.helper.RandomHolder;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the OnConnectionFailedListener passed to enableAutoManage in onCreate, so Google client
 * connection failures are delivered to onConnectionFailed.
 */
public class SignUpActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        RandomHolder.Listener {

    /**
     * Created in onCreate and handed every activity result in onActivityResult, which is how the
     * Facebook login callback registered in startFacebookLogin gets to fire.
     */
    CallbackManager callbackManager;

    /**
     * The single entry button also shows the flow's state. Progress 1 marks busy and is paired
     * with disabling, -1 marks failure and is paired with re-enabling, and 100 marks completion
     * when the user continues to UsernameActivity.
     */
    private ActionProcessButton loginButton;

    Typeface typeface;
    ViewPager viewPager;
    CirclePageIndicator pageIndicator;

    /**
     * email, name, provider and userId hold the identity from whichever provider finished last;
     * checkAuthentication and the UsernameActivity extras read them.
     */
    private String email;
    private String name;
    String provider;
    String userId;
    private JSONObject authJson;
    private FirebaseAnalytics analytics;

    private RandomHolder socialLoginHelper;

    GoogleSignInAccount googleAccount;
    GoogleApiClient googleApiClient;

    SharedPreferences prefs = null;
    /**
     * Set to true only when onResume finds the firstrun preference unset; it then selects sign_up
     * over login for every analytics event this instance logs.
     */
    Boolean isNewUser = false;

    /**
     * Fills the pager with three tagline fragments, each built from its own string resource and
     * given an empty tab title, then binds the circle indicator to the pager with the same grey
     * for stroke and fill.
     */
    private void setupViewPager(ViewPager viewPager) {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(SignupTaglineFragment1.newInstance(getResources().getString(R.string.tag_line_first_frament)), "");
        adapter.addFragment(SignupTaglineFragment2.newInstance(getResources().getString(R.string.tag_line_second_frament)), "");
        adapter.addFragment(SignupTaglineFragment3.newInstance(getResources().getString(R.string.tag_line_third_frament)), "");
        viewPager.setAdapter(adapter);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setStrokeColor(getResources().getColor(R.color.grey_color_username));
        pageIndicator.setFillColor(getResources().getColor(R.color.grey_color_username));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before this activity uses any LoginManager or
        // CallbackManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Go to main step if user is logged in

        if (MyApplication.getInstance().getHelper().getUser() != null) {
            Intent i = new Intent(this, MainFeed.class);
            startActivity(i);
            finish();
            return;
        }

        analytics = FirebaseAnalytics.getInstance(this);
        // This private preferences file holds the firstrun flag read in onResume.
        prefs = getSharedPreferences("io.mi.ra.kee", MODE_PRIVATE);

        setContentView(R.layout.activity_signup);
        initViews();

        callbackManager = CallbackManager.Factory.create();

        typeface = Typeface.createFromAsset(getAssets(), "fonts/lato/Lato-Bold.ttf");

        name = "";

        socialLoginHelper = new RandomHolder(this);

        loginButton = (ActionProcessButton) findViewById(R.id.fb_login_button);
        // In ENDLESS mode the button animates indefinitely for any in-progress value instead of
        // showing a percentage.
        loginButton.setMode(ActionProcessButton.Mode.ENDLESS);
        // Set an OnClickListener
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle;

                // The button click is logged under the key method; the provider choice is logged
                // separately under medium in startFacebookLogin and startGoogleSignIn.
                if (isNewUser) {
                    bundle = new Bundle();
                    bundle.putString("method", "signup_button");
                    analytics.logEvent("sign_up", bundle);
                } else {
                    bundle = new Bundle();
                    bundle.putString("method", "login_button");
                    analytics.logEvent("login", bundle);
                }

                // Without an active connection the menu is never shown, and the button goes
                // straight to its error state.
                if (isNetworkAvailable()) {
                    showLoginMenu();
                } else {
                    loginButton.setProgress(-1);
                    loginButton.setEnabled(true);
                    Toast.makeText(SignUpActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }

            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The pager is optional in the layout. When it is absent, the indicator is not bound
        // either.
        if (viewPager != null)
            setupViewPager(viewPager);

        // Requests the email and the account id, so handleGoogleResult can read getEmail and getId
        // for the backend check.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();

        // enableAutoManage connects the client in onStart, disconnects it in onStop and reports
        // failures to onConnectionFailed. signOutGoogle depends on that connection being up.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    private void initViews() {

    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline just
     * like a network that is present but not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMan = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home arrow closes the screen, and the super call still runs afterwards.
        if (android.R.id.home == id) {
            SignUpActivity.this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The default of true means a fresh install takes this branch once. commit() writes
        // synchronously, so a later launch reads false and logs login events.
        if (prefs.getBoolean("firstrun", true)) {
            isNewUser = true;
            // Do first run stuff here then set 'firstrun' as false
            // using the following line to edit/commit prefs
            prefs.edit().putBoolean("firstrun", false).commit();
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the medium, starts a Facebook login asking for public_profile and email, then registers
     * the callback. The result reaches the callback later through callbackManager in
     * onActivityResult, so registering after the login call still catches it.
     */
    public void startFacebookLogin() {
        Bundle bundle;

        if (isNewUser) {
            bundle = new Bundle();
            bundle.putString("medium", "facebook");
            analytics.logEvent("sign_up", bundle);
        } else {
            bundle = new Bundle();
            bundle.putString("medium", "facebook");
            analytics.logEvent("login", bundle);
        }

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The access token drives a Graph me request limited to id, email and
                        // name. The profile comes back asynchronously in onCompleted.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // Set following properties to user

                                        if (object != null) {
                                            loginButton.setProgress(1);
                                            loginButton.setEnabled(false);

                                            provider = "facebook";
                                            // optString yields an empty string for a missing
                                            // field, so an account without a visible email sends
                                            // an empty email to the backend.
                                            email = object.optString("email");
                                            if (object.optString("name") != null)
                                                name = object.optString("name");
                                            userId = object.optString("id");

                                            // This url is url of our backend which we will use to check availability of email and id in backend

                                            String requestUrl = "https://www.app.example/api/v1/authentications/exists";

                                            checkAuthentication(requestUrl, email, provider, name);
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,email,name");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling also logs out, so the next attempt starts with a fresh
                        // Facebook session.
                        loginButton.setProgress(-1);
                        loginButton.setEnabled(true);

                        LoginManager.getInstance().logOut();

                        Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        LoginManager.getInstance().logOut();

                        loginButton.setProgress(-1);
                        loginButton.setEnabled(true);

                        Toast.makeText(getApplicationContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void checkAuthentication(String requestUrl, final String email, final String provider, final String name) {
        Uri uri;
        uri = Uri.parse(requestUrl);
        Uri.Builder builder = uri.buildUpon();

        builder.appendQueryParameter("authentication[email]", email);
        builder.appendQueryParameter("authentication[uid]", userId);
        builder.appendQueryParameter("authentication[provider]", provider);
        String data = "{\"authentication\":{\"email\":" + email + ", \"uid\": " + userId + ", \"provider\": " + provider + " }}";
        try {
            authJson = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A false error flag means user holds an exists field, which is compared as
                    // text. A value other than "true" or "false" matches neither branch.
                    if (!response.getBoolean("error")) {
                        JSONObject userObj = response.getJSONObject("user");
                        if (userObj.getString("exists").equals("true")) {
                            // user_id arrives as text and is parsed to int for the User model. The
                            // raw string also becomes the AppsFlyer customer id below.
                            User user = new User(userObj.getString("auth_token"), userObj.getString("username"), Integer.parseInt(userObj.getString("user_id")), userObj.getString("email"), userObj.getString("photo"));
                            user.setFullName(userObj.getString("name"));
                            MyApplication.getInstance().getHelper().saveUser(user);
                            MyApplication.getInstance().getHelper().setDesignPurchase(userObj.getString("design_feature_allowed"));
                            MyApplication.getInstance().getHelper().setNoAds(userObj.getString("no_ads_purchased"));

                            // An empty JSON array "[]" is stored as the language preference "0";
                            // any other value is stored as received.
                            if (userObj.getString("prefered_language") != null) {
                                if (userObj.getString("prefered_language").equals("[]"))
                                    MyApplication.getInstance().getHelper().setLanguagePref("0");
                                else
                                    MyApplication.getInstance().getHelper().setLanguagePref(userObj.getString("prefered_language"));
                            }

                            AppsFlyerLib.getInstance().setCustomerUserId(userObj.getString("user_id"));

                            // The Facebook and Google sessions are signed out after handing over;
                            // from then on the saved User and its auth_token stand for the
                            // account.
                            Intent i = new Intent(SignUpActivity.this, MainFeed.class);
                            SignUpActivity.this.finish();
                            startActivity(i);
                            LoginManager.getInstance().logOut();
                            signOutGoogle();
                        } else if (userObj.getString("exists").equals("false")) {
                            // An unknown account goes to UsernameActivity with the provider
                            // identity as extras. This activity is not finished, so going back
                            // returns here with the button complete and enabled.
                            Intent intent = new Intent(SignUpActivity.this, UsernameActivity.class);
                            intent.putExtra("email", email);
                            intent.putExtra("provider", provider);
                            intent.putExtra("name", name);
                            intent.putExtra("id", userId);
                            loginButton.setProgress(100);
                            loginButton.setEnabled(true);
                            startActivity(intent);
                            LoginManager.getInstance().logOut();
                            signOutGoogle();
                        }
                    } else {
                        // A true error flag shows the backend's own message text.
                        loginButton.setProgress(-1);
                        loginButton.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing or wrongly typed field anywhere in the response lands here with a
                    // generic retry message.
                    loginButton.setProgress(-1);
                    loginButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loginButton.setProgress(-1);
                loginButton.setEnabled(true);

                LoginManager.getInstance().logOut();
                if (error != null && error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        JSONObject jsonObject = new JSONObject(body);

                        if (!jsonObject.getBoolean("error"))
                            return;

                        Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                    } catch (JSONException e1) {
                        Toast.makeText(getApplicationContext(), "" + e1.toString(), Toast.LENGTH_SHORT).show();
                    } catch (UnsupportedEncodingException e1) {
                        Toast.makeText(getApplicationContext(), "" + e1.toString(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (error instanceof NetworkError || error instanceof ServerError || error instanceof AuthFailureError
                            || error instanceof ParseError || error instanceof NoConnectionError || error instanceof TimeoutError) {
                        showMessage(error.toString());
                    }
                }
            }
        }) {

            // Every request carries the authapi header, read from the app helper when the headers
            // are built.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // Starts with a 5000 ms timeout and allows 2 retries. Volley adds timeout times 2 before
        // each retry, so the three attempts wait 5000, 15000 and 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));

        // Runs on the app-wide request queue; the listeners above receive the outcome.
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Marks the button busy while a dialog without a title offers Facebook and Google. Each choice
     * dismisses the dialog before starting that provider's flow.
     */
    public void showLoginMenu() {
        loginButton.setProgress(1);
        loginButton.setEnabled(false);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.login_menu);
        dialog.setTitle("Sign in with");

        LinearLayout layoutFacebook = (LinearLayout) dialog.findViewById(R.id.layoutFacebook);
        layoutFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startFacebookLogin();
            }
        });

        LinearLayout layoutGoogle = (LinearLayout) dialog.findViewById(R.id.layoutGoogle);
        layoutGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startGoogleSignIn();
            }
        });

        // Runs on every dismissal, including back or a touch outside, so closing the menu without
        // a choice re-enables the button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loginButton.setProgress(-1);
                loginButton.setEnabled(true);
            }
        });

        dialog.show();
    }

    private void startGoogleSignIn() {
        Bundle bundle;

        if (isNewUser) {
            bundle = new Bundle();
            bundle.putString("medium", "google");
            analytics.logEvent("sign_up", bundle);
        } else {
            bundle = new Bundle();
            bundle.putString("medium", "google");
            analytics.logEvent("login", bundle);
        }

        loginButton.setProgress(1);
        loginButton.setEnabled(false);
        // Request code 0 is the value onActivityResult matches to route the result to
        // handleGoogleResult.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);

        if (signInIntent != null)
            startActivityForResult(signInIntent, 0);
        else
            Toast.makeText(this, "Something went wrong. Try again later.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // A missing result intent for request code 0 that was not cancelled is treated as a device
        // without Google sign-in support. Handling still continues below.
        if (intent == null && requestCode == 0 && responseCode != Activity.RESULT_CANCELED)
            Toast.makeText(this, "It appears to us that your device does not support Google sign in. Please try logging in with Facebook.", Toast.LENGTH_SHORT).show();

        // Every result goes to the Facebook manager, which acts only on its own login request.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
        // Cancelled Google results are not passed on to handleGoogleResult.
        if (responseCode != Activity.RESULT_CANCELED) {

            if (requestCode == 0) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                handleGoogleResult(result);
            }
        }
    }

    /**
     * On success, fills the shared identity fields from the Google account and passes them to
     * checkAuthentication, returning before the toast. A failed result signs out and shows a retry
     * message, and a null result only shows a message. name keeps its previous value, initially
     * "", when Google gives no display name.
     */
    private void handleGoogleResult(GoogleSignInResult result) {
        String message;
        if (result != null) {
            if (result.isSuccess()) {
                loginButton.setProgress(1);
                loginButton.setEnabled(false);

                provider = "google";
                googleAccount = result.getSignInAccount();
                email = googleAccount.getEmail();
                if (googleAccount.getDisplayName() != null)
                    name = googleAccount.getDisplayName();
                userId = googleAccount.getId();

                String requestUrl = "https://www.app.example/api/v1/authentications/exists";
                checkAuthentication(requestUrl, email, provider, name);
                return;
            } else {
                loginButton.setProgress(-1);
                loginButton.setEnabled(true);

                signOutGoogle();
                message = "There was some error. Please try again.";
            }
        } else
            message = "Result is null. Please try again";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void signOutGoogle() {
        // Signing out needs a connected client; when the auto-managed client is not connected the
        // call is skipped.
        if (googleApiClient.isConnected())
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {

                }
            });
    }

    /**
     * Back opens the home screen as a new task instead of finishing, so this activity stays in its
     * task rather than closing.
     */
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
}
