/*
 * Shows the current challenge fetched from the server: the owner's photo and username, an optional
 * image, the body, and Entries, Winners and Reward buttons. onCreate binds the views, sets up ads,
 * then calls fetchChallenge, whose success callback passes the JSON to parseChallenge. That method
 * fills the views and stores the challenge id, owner name, reward link and template fields in
 * instance fields. Those fields stay null until a successful parse, and the submit, username and
 * photo listeners read them when tapped, so an early tap passes null extras or does nothing.
 * Failures hide the challenge card and submit text and report through a Snackbar.
 */
package io.mi.ra.kee.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import androidx.cardview.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.BadgeItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeActivity extends ToolbarActivity {

  /**
   * Anchor for every Snackbar made in showSnackbar; it is bound in onCreate before the fetch
   * starts, so the error callbacks can use it.
   */
  private  CoordinatorLayout coordinatorLayout;
  private Snackbar snackbar;
  private TextView toolbarTitle, toolbarDesc, descriptionText;
  ImageView photo;
  ImageView challengeImage;
  private TextView submitText;
  private Button entriesButton, winnersButton, rewardButton;
  private String challengeUrl;
  private JsonObjectRequest challengeRequest;
  private CardView challengeCard;
  /**
   * Receives parseChallenge's return value, which is the list that method creates empty at its
   * start; the parsed data itself goes into the views and the fields below.
   */
  private List<BadgeItem> entries;
  /**
   * Set from the response "id" and passed as "challenge_id" to the entries list and to the
   * new-entry screen; null until a parse with success 1.
   */
  private String challengeId;
  /**
   * Owner's username from the response; the username and photo listeners use it to choose between
   * the own and other profile screens, and do nothing while it is null.
   */
  private String ownerUsername;
  /**
   * Reward link from the response; when it is empty the Reward button is not made visible,
   * otherwise a tap opens it as a URI with ACTION_VIEW.
   */
  private String rewards;

  private TextView usernameText;
  /**
   * This field and the four below it, plus templateId, come from the response's "template" object
   * and "template_id" and are forwarded unchanged as extras to NewEntryActivity when the submit
   * text is tapped.
   */
  String textColor;
  String bgColor;
  String fontType;
  String backgroundImageUrl;
  String textBgColor;
  String templateId;
  private AdView adView;

  /**
   * Set in onCreate from the helper's no-ads flag: "1" makes it true and hides the ad view, while
   * "0", null or any other value leave it false.
   */
  private Boolean adsDisabled = false;

  SharedPreferences prefs;
  SharedPreferences.Editor prefsEditor;

  /**
   * Applies a challenge response to the screen. An "error" of true hides the card and submit text
   * and shows the server "message"; otherwise only a "success" of 1 updates anything, so
   * "success":"0" leaves the views as laid out. A missing "error", "user" or "template" key throws
   * JSONException, and a missing or non-numeric "success" or "winner" throws NumberFormatException
   * because optString yields an empty string; fetchChallenge catches both and hides the card.
   */
  private List<BadgeItem> parseChallenge(JSONObject response) throws JSONException {
    List<BadgeItem> itemList = new ArrayList<>();

    boolean hasError = response.getBoolean("error");

    if (!hasError) {
      int success = Integer.parseInt(response.optString("success"));
      if(success == 1) {
        Log.d("Challenge_Details",response.toString());

        toolbarDesc.setText(response.optString("title"));

        JSONObject user = response.getJSONObject("user");

        // The placeholder is shown while the photo loads and again if the load fails; fit and
        // centerCrop scale the image to the view's measured size.
        Picasso.get().load(user.optString("photo"))
            .placeholder(R.mipmap.placeholder)
            .error(R.mipmap.placeholder)
            .fit()
            .centerCrop()
            .into(photo);
        usernameText.setText(user.optString("username"));
        ownerUsername = user.optString("username");

        // An empty "image_url" hides the challenge image instead of loading it; GONE also removes
        // its space from the layout.
        if(!response.optString("image_url").isEmpty()){

          Picasso.get().load(response.optString("image_url"))
              .placeholder(R.mipmap.placeholder)
              .error(R.mipmap.placeholder)
              .fit()
              .centerCrop()
              .into(challengeImage);

        }else{
          challengeImage.setVisibility(View.GONE);
        }
        descriptionText.setText(response.optString("body"));

        challengeId = response.optString("id");

        JSONObject template = response.getJSONObject("template");
        textColor = template.optString("text_color");
        textBgColor = template.optString("text_bg_color");
        fontType = template.optString("text_font");
        backgroundImageUrl = template.optString("image_url");
        bgColor = template.optString("bg_color");
        rewards = response.optString("rewards");
        templateId = response.optString("template_id");

        // The Winners button is made visible only when "winner" parses to 1; any other number
        // leaves its visibility as it was.
        if(Integer.parseInt(response.optString("winner")) == 1){
          winnersButton.setVisibility(View.VISIBLE);
        }
        if(!rewards.isEmpty()){
          rewardButton.setVisibility(View.VISIBLE);
        }

        // Winners and Entries open the same list screen with the same challenge id. These
        // listeners are attached only after a successful parse, so before that tapping either
        // button starts nothing.
        winnersButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(ChallengeActivity.this,EntriesListActivity.class);
            intent.putExtra("challenge_id",String.valueOf(challengeId));
            startActivity(intent);
          }
        });

        entriesButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(ChallengeActivity.this,EntriesListActivity.class);
            intent.putExtra("challenge_id",String.valueOf(challengeId));
            startActivity(intent);
          }
        });

        rewardButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            if(!rewards.isEmpty()){
              // The reward text is opened as a URI by whatever app handles ACTION_VIEW for it.
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rewards));
              startActivity(intent);
            }
          }
        });

      }
    }
    else {
      // The error branch hides the same two views as the failure paths in fetchChallenge before
      // showing the server's message.
      challengeCard.setVisibility(View.GONE);
      submitText.setVisibility(View.GONE);
      showSnackbar(response.getString("message"));
    }
    return itemList;
  }

  /**
   * Sends an authenticated GET for the challenge. A successful response goes through
   * parseChallenge, any exception thrown there hides the card and submit text, and transport or
   * HTTP failures go to the error listener.
   */
  private void fetchChallenge(String url) {
    challengeRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          entries = parseChallenge(response);
        } catch (Exception e) {
          challengeCard.setVisibility(View.GONE);
          submitText.setVisibility(View.GONE);
          e.printStackTrace();
        }
        List<BadgeItem> list = entries;
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // Both views are hidden before any check, so even a null error leaves the screen without
        // the card.
        challengeCard.setVisibility(View.GONE);
        submitText.setVisibility(View.GONE);
        if (error == null) {
          return;
        }

        // The body is expected to be JSON with "error" and "message". A body that is not JSON, or
        // lacks those keys, shows a generic message.
        if (error.networkResponse != null) {
          String body = null;
          try {
            body = new String(error.networkResponse.data, "utf-8");
            JSONObject jsonObject = new JSONObject(body);
            boolean hasError = jsonObject.getBoolean("error");
            if (hasError) {
              showSnackbar(jsonObject.getString("message"));
            }
          } catch (JSONException | UnsupportedEncodingException e) {
            showSnackbar("Something went wrong");
          }
        } else if (error instanceof NetworkError) {
          showSnackbar("Network issue");
        } else if (error instanceof ServerError) {
          showSnackbar("Something went wrong");
        } else if (error instanceof AuthFailureError) {
          showSnackbar("Authentication Failure");
        } else if (error instanceof ParseError) {
          showSnackbar("Something went wrong");
        } else if (error instanceof NoConnectionError) {
          showSnackbar("No internet connection");
        } else if (error instanceof TimeoutError) {
          showSnackbar("Timeout");
        }
      }
    }) {
      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
        headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
        return headers;
      }
    };

    // Adding request to request queue
    challengeRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
    // Caching is off, so each fetch goes to the server rather than reusing a stored response.
    challengeRequest.setShouldCache(false);
    MyApplication.getInstance().addToRequestQueue(challengeRequest);
  }

  /**
   * Creates a new long Snackbar on each call and keeps only the latest in the field; it needs
   * coordinatorLayout, so it must not run before onCreate binds it.
   */
  public void showSnackbar(String message) {
    snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
    snackbar.show();
  }

  /**
   * Binds views and fonts, sets up ads and the no-ads flag, starts the challenge fetch, then
   * attaches the submit and profile listeners. Every view used by parseChallenge and the error
   * listener is bound before fetchChallenge is called.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_challenge);

    enableBackNavigation();

    setActionBarTitle("");

    coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
    toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
    toolbarDesc = (TextView) findViewById(R.id.toolbar_desc);
    descriptionText = (TextView) findViewById(R.id.challenge_description);
    photo = (ImageView) findViewById(R.id.photo);
    challengeImage = (ImageView) findViewById(R.id.challenge_image);
    challengeCard = (CardView) findViewById(R.id.challenge_card);

    usernameText = (TextView) findViewById(R.id.username);

    toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/montserrat/Montserrat-Regular.otf"));
    toolbarDesc.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway/Raleway-Regular.ttf"));
    descriptionText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway/Raleway-Regular.ttf"));

    submitText = (TextView) findViewById(R.id.btn_submit);
    entriesButton = (Button) findViewById(R.id.entries);
    winnersButton = (Button) findViewById(R.id.winners);
    rewardButton = (Button) findViewById(R.id.reward);

    // The ad is requested before the no-ads flag is read, so with ads disabled it is still loaded
    // and only its view is hidden.
    MobileAds.initialize(this, getString(R.string.admob_app_id));
    adView = (AdView) findViewById(R.id.adview);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    prefs = getSharedPreferences("SELNEZO_CHALLENGE", MODE_PRIVATE);
    prefsEditor = prefs.edit();

    if(MyApplication.getInstance().getHelper().getNoAds() != null) {
      if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
        adsDisabled = true;
        if(adView != null) {
          adView.setVisibility(View.GONE);
        }

      } else {
        if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
          adsDisabled = false;
        }
      }
    }else{
      adsDisabled = false;
    }

    MobileAds.initialize(this, getString(R.string.admob_app_id));

    // No challenge id is sent; the server chooses which challenge comes back.
    challengeUrl = "https://www.versehub.example/api/v1/challenges/current";
    fetchChallenge(challengeUrl);

    // Passes the challenge id and the template styling to the entry editor; before a successful
    // parse these extras are null.
    submitText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent intent = new Intent(ChallengeActivity.this, NewEntryActivity.class);
        intent.putExtra("challenge_id",challengeId);

        intent.putExtra("text_color",textColor);
        intent.putExtra("bg_color",bgColor);
        intent.putExtra("font_type",fontType);
        intent.putExtra("background_image_url",backgroundImageUrl);
        intent.putExtra("text_bg_color",textBgColor);
        intent.putExtra("template_id",templateId);
        startActivity(intent);
      }
    });

    usernameText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The same fixed pair is passed under revealKey to whichever profile screen opens.
        int[] revealStart = new int[]{144, 120};
        if(ownerUsername != null){
          Intent intent;
          // String.valueOf turns a null stored username into the text "null" before comparing. A
          // match opens the user's own profile without a username extra; otherwise the owner's
          // name goes to OtherUserProfile.
          if(ownerUsername.equals(String.valueOf(MyApplication.getInstance().getHelper().getUser().getUsername()))){
            intent = new Intent(ChallengeActivity.this,UserProfile.class);
            intent.putExtra(revealKey, revealStart);
          }else{
            intent = new Intent(ChallengeActivity.this,OtherUserProfile.class);
            intent.putExtra(revealKey, revealStart);
            intent.putExtra("username",ownerUsername);
          }
          startActivity(intent);
        }
      }
    });
    // Tapping the owner's photo behaves exactly like tapping the username.
    photo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int[] revealStart = new int[]{144, 120};
        if(ownerUsername != null){
          Intent intent;
          if(ownerUsername.equals(String.valueOf(MyApplication.getInstance().getHelper().getUser().getUsername()))){
            intent = new Intent(ChallengeActivity.this,UserProfile.class);
            intent.putExtra(revealKey, revealStart);
          }else{
            intent = new Intent(ChallengeActivity.this,OtherUserProfile.class);
            intent.putExtra(revealKey, revealStart);
            intent.putExtra("username",ownerUsername);
          }
          startActivity(intent);
        }

      }
    });

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Hands this activity to the application's cancelPendingRequests when the screen is destroyed.
    MyApplication.getInstance().cancelPendingRequests(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Extra key for the reveal start pair; as an instance field it is set when the activity is
   * constructed, before any listener can read it.
   */
  public final String revealKey = "reveal_start_location";

}
