/*
 * Turns Firebase Cloud Messaging data messages into local notifications that open a screen in the
 * app. onMessageReceived turns the data map into a JSONObject and passes it to dispatchPayload.
 * dispatchPayload reads the shared fields and switches on a numeric flag from 1 to 10 to pick a
 * handler. Each handler runs only when is_background is not "true". It reads the sender's photo
 * and username from the "user" JSON, reads an id from its own JSON, builds an Intent for the
 * target screen and calls showNotification. showNotification checks the stored notification
 * setting before posting through NotificationHelper. A JSON error inside a handler is swallowed,
 * so that message shows nothing.
 */
package io.mi.ra.kee.ui.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.PersonalNoteActivity;
import io.mi.ra.kee.ui.activity.PersonalNotesActivity;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.game.CuratorActivity;
import io.mi.ra.kee.ui.game.PairingPlayersActivity;
import io.mi.ra.kee.ui.model.Listing;
import io.mi.ra.kee.ui.model.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmPushReceiver extends FirebaseMessagingService {

    private static final String TAG = MyGcmPushReceiver.class.getSimpleName();
    /**
     * Replaced with a new helper each time a notification is actually shown.
     */
    private NotificationHelper notificationHelper;

    private void showNotification(Context ctx, String title, String body, String timestamp, String photoUrl,
            Intent intent) {
        Log.d(TAG, "showNotificationMessage");
        // A setting that was never stored (null) or equals "1" allows the notification; any other
        // value drops it without a trace.
        if (MyApplication.getInstance().getHelper().getNotifStatus() == null){
            notificationHelper = new NotificationHelper(ctx);
        }else if (MyApplication.getInstance().getHelper().getNotifStatus().equals("1")) {
            notificationHelper = new NotificationHelper(ctx);
        }else{
            return;
        }

        // The tapped screen starts in a new task and any existing task for the app is cleared, so
        // it becomes the only screen in the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.notifyWithIntent(title, body, photoUrl, timestamp, intent);
    }

    private void skipPayload(String message){

    }

    /**
     * Handles flag 3 and opens the other user's profile for the username found in the "user" JSON.
     */
    private void processProfileNotification(String title, boolean isBackground, String payload, String body,
            String timestamp) {

        if (isBackground == false) {
            try {
                JSONObject data = new JSONObject(payload);
                User user = new User();
                user.setPhoto(data.getString("photo"));
                user.setUsername(data.getString("username"));


                Listing lst = new Listing(timestamp, 0);

                Intent intent = new Intent(getApplicationContext(), OtherUserProfile.class);
                int[] startingLocation = new int[]{144, 120};
                intent.putExtra("reveal_start_location", startingLocation);
                intent.putExtra("username", data.getString("username"));


                // The shown text is the username, a space, then the message; for example
                // "writer01" and "liked your post" give "writer01 liked your post".
                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);


            } catch (JSONException exp) {


            }

        }
    }

    /**
     * Handles flag 1. post_id is parsed to an int and passed back as a string extra, so "42"
     * becomes 42 and then "42". A non-numeric id throws NumberFormatException, which this catch
     * does not handle; dispatchPayload's generic catch logs it instead.
     */
    private void processPostNotification(String title, boolean isBackground, String payload, String body,
            String timestamp, String data) {

        if (isBackground == false) {
            try {
                JSONObject payloadData = new JSONObject(payload);
                User user = new User();
                user.setPhoto(payloadData.getString("photo"));
                user.setUsername(payloadData.getString("username"));
                Listing lst = new Listing();
                JSONObject msgData = new JSONObject(data);
                // A missing post_id makes getString throw a JSONException, so the empty catch
                // below ends the handler and no notification appears.
                if (msgData.getString("post_id") != null) {
                    int postId = Integer.parseInt(msgData.getString("post_id"));
                    lst.setPostId(postId);
                }
                lst.setOwner(user);
                lst.setTimestamp(timestamp);

                Intent intent = new Intent(getApplicationContext(), UserPost.class);


                intent.putExtra("is_back", "true");
                intent.putExtra("post_id", String.valueOf(lst.getPostId()));
                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);


            } catch (JSONException exp) {


            }

        }
    }


    /**
     * Data message values are strings, so every field is read with getString. title, message,
     * is_background, flag, user and post must all be present; if any is missing, getString throws,
     * the error is logged and nothing is shown. game and personal_note are optional and stay null
     * when absent.
     */
    private void dispatchPayload(JSONObject json) {
        try {
            Log.d(TAG, json.toString());
            String title = json.getString("title");
            String message = json.getString("message");
            // Boolean.valueOf returns true only for "true" in any case; any other text gives
            // false, and the handlers run.
            Boolean isBackground = Boolean.valueOf(json.getString("is_background"));
            String flag = json.getString("flag");
            String payload = json.getString("user");
            // The timestamp is the device's local time when the message arrives, formatted like
            // 2024-01-31 09:05:00 in the default time zone; it does not come from the payload.
            String timestamp = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
            String data = json.getString("post");
            String gameData = null;
            String personalNoteData = null;
            if(json.has("game"))
                gameData = json.getString("game");

            if(json.has("personal_note"))
                personalNoteData = json.getString("personal_note");
            if (flag == null)
                return;
            Log.d(TAG, String.valueOf(flag));
            // A flag that is not a number throws NumberFormatException, which the generic catch
            // logs. A number outside 1 to 10 matches no case, so nothing is shown.
            switch (Integer.parseInt(flag)) {
                case 1:
                    processPostNotification(title, isBackground, payload, message, timestamp,data);
                    break;
                case 2:
                    processReactionNotification(title, isBackground, payload, message, timestamp, data);
                    break;
                case 3:
                    // push notification is specific to user
                    processProfileNotification(title, isBackground, payload, message, timestamp);
                    break;
                case 4:
                    processCommentNotification(title, isBackground, payload, message,  timestamp,data);
                    break;
                case 5:
                    processFeedNotification(title, isBackground, payload, message,  timestamp,data);
                    break;
                case 6:
                    processMentionNotification(title, isBackground, payload, message,  timestamp,data);
                    break;
                case 7:
                    processGameNotification(title, isBackground, payload, message,  timestamp,gameData);
                    break;
                case 8:
                    processCuratorNotification(title, isBackground, payload, message,  timestamp,gameData);
                    break;
                case 9:
                    processPersonalNoteNotification(title, isBackground, payload, message,  timestamp,personalNoteData);
                    break;
                case 10:
                    processPersonalNotesNotification(title, isBackground, payload, message,  timestamp,personalNoteData);
                    break;
            }

        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Handles flag 7 and opens the pairing screen with the game_id from the "game" JSON and
     * is_back set to "true".
     */
    private void processGameNotification(String title, boolean isBackground, String payload, String body,
                                                  String timestamp, String data
                                            ) {
        if (isBackground == false)
        {
            Log.d(TAG, "processQuillnestGame");
            try {
                JSONObject payloadData = new JSONObject(payload);
                User user = new User();
                user.setPhoto(payloadData.getString("photo"));
                user.setUsername(payloadData.getString("username"));
                String gameId = null;
                JSONObject dataObject = new JSONObject(data);
                if (dataObject.getString("game_id") != null)
                {   gameId = dataObject.getString("game_id");
                }

                    Intent intent = new Intent(getApplicationContext(), PairingPlayersActivity.class);
                    intent.putExtra("is_back", "true");
                    intent.putExtra("game_id", gameId);

                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);


            } catch (JSONException exp)
            {


            }

        }
    }

    /**
     * Handles flag 8 and opens the curator screen with the game_id and the tag "show_entry".
     */
    private void processCuratorNotification(String title, boolean isBackground, String payload, String body,
                                                  String timestamp, String data
    ) {
        if (isBackground == false)
        {
            Log.d(TAG, "processQuillnestGame");
            try {
                JSONObject payloadData = new JSONObject(payload);
                User user = new User();
                user.setPhoto(payloadData.getString("photo"));
                user.setUsername(payloadData.getString("username"));
                String gameId = null;
                JSONObject dataObject = new JSONObject(data);
                if (dataObject.getString("game_id") != null)
                {   gameId = dataObject.getString("game_id");
                }

                Intent intent = new Intent(getApplicationContext(), CuratorActivity.class);
                intent.putExtra("game_id", gameId);
                intent.putExtra("tag", "show_entry");

                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);


            } catch (JSONException exp)
            {


            }

        }
    }

    /**
     * Handles flag 9 and opens a single personal note using personal_note_id from the
     * "personal_note" JSON.
     */
    private void processPersonalNoteNotification(String title, boolean isBackground, String payload, String body,
                                            String timestamp, String data
    ) {
        if (isBackground == false)
        {
            Log.d(TAG, "processPersonalNote");
            try {
                JSONObject payloadData = new JSONObject(payload);
                User user = new User();
                user.setPhoto(payloadData.getString("photo"));
                user.setUsername(payloadData.getString("username"));
                String personalNoteId = null;
                JSONObject dataObject = new JSONObject(data);
                if (dataObject.getString("personal_note_id") != null)
                {   personalNoteId = dataObject.getString("personal_note_id");
                }

                Intent intent = new Intent(getApplicationContext(), PersonalNoteActivity.class);
                intent.putExtra("personal_note_id", personalNoteId);


                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);


            } catch (JSONException exp)
            {


            }

        }
    }

    /**
     * Handles flag 10 and opens the personal notes list without extras. The "personal_note" JSON
     * must still parse and hold personal_note_id, or no notification appears.
     */
    private void processPersonalNotesNotification(String title, boolean isBackground, String payload, String body,
                                                String timestamp, String data
    ) {
        if (isBackground == false)
        {
            Log.d(TAG, "processPersonalNote");
            try {
                JSONObject payloadData = new JSONObject(payload);
                User user = new User();
                user.setPhoto(payloadData.getString("photo"));
                user.setUsername(payloadData.getString("username"));
                String personalNoteId = null;
                JSONObject dataObject = new JSONObject(data);
                if (dataObject.getString("personal_note_id") != null)
                {   personalNoteId = dataObject.getString("personal_note_id");
                }

                Intent intent = new Intent(getApplicationContext(), PersonalNotesActivity.class);


                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);


            } catch (JSONException exp)
            {


            }

        }
    }


    /**
     * Handles flag 4: the same post_id parsing and target screen as a post notification.
     */
    private void processCommentNotification(String title, boolean isBackground, String payload, String body,
                                          String timestamp, String data
    ) {
        if (isBackground == false) {
            try {
                JSONObject payloadData = new JSONObject(payload);
                User user = new User();
                user.setPhoto(payloadData.getString("photo"));
                user.setUsername(payloadData.getString("username"));
                Listing lst = new Listing();
                JSONObject msgData = new JSONObject(data);
                if (msgData.getString("post_id") != null) {
                    int postId = Integer.parseInt(msgData.getString("post_id"));
                    lst.setPostId(postId);
                }
                lst.setOwner(user);
                lst.setTimestamp(timestamp);

                Intent intent = new Intent(getApplicationContext(), UserPost.class);

                intent.putExtra("post_id", String.valueOf(lst.getPostId()));
                intent.putExtra("is_back", "true");


                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);


            } catch (JSONException exp) {


            }

        }
    }

    /**
     * Handles flag 2: the same post_id parsing and target screen as a post notification.
     */
    private void processReactionNotification(String title, boolean isBackground, String payload, String body,
            String timestamp,  String data
    ) {
        if (isBackground == false) {
            try {
                JSONObject payloadData = new JSONObject(payload);
                User user = new User();
                user.setPhoto(payloadData.getString("photo"));
                user.setUsername(payloadData.getString("username"));
                Listing lst = new Listing();
                JSONObject msgData = new JSONObject(data);
                if (msgData.getString("post_id") != null) {
                    int postId = Integer.parseInt(msgData.getString("post_id"));
                    lst.setPostId(postId);
                }
                lst.setOwner(user);
                lst.setTimestamp(timestamp);

                Intent intent = new Intent(getApplicationContext(), UserPost.class);


                intent.putExtra("post_id", String.valueOf(lst.getPostId()));
                intent.putExtra("is_back", "true");

                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);


            } catch (JSONException exp) {


            }

        }
    }

    /**
     * Handles flag 5 and opens the main feed without extras. post_id must still be present and
     * numeric for the notification to show.
     */
    private void processFeedNotification(String title, boolean isBackground, String payload, String body,
                                           String timestamp, String data) {

        if (isBackground == false) {
            try {
                JSONObject payloadData = new JSONObject(payload);
                User user = new User();
                user.setPhoto(payloadData.getString("photo"));
                user.setUsername(payloadData.getString("username"));
                Listing lst = new Listing();
                JSONObject msgData = new JSONObject(data);
                if (msgData.getString("post_id") != null) {
                    int postId = Integer.parseInt(msgData.getString("post_id"));
                    lst.setPostId(postId);
                }
                lst.setOwner(user);
                lst.setTimestamp(timestamp);

                Intent intent = new Intent(getApplicationContext(), MainFeed.class);
                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);

            } catch (JSONException exp) {


            }

        }
    }

    /**
     * Handles flag 6 and opens the mentioned post with post_id and is_back set to "true".
     */
    private void processMentionNotification(String title, boolean isBackground, String payload, String body,
                                         String timestamp, String data
    ) {
        if (isBackground == false) {
            try {
                JSONObject payloadData = new JSONObject(payload);
                User user = new User();
                user.setPhoto(payloadData.getString("photo"));
                user.setUsername(payloadData.getString("username"));
                Listing lst = new Listing();
                JSONObject msgData = new JSONObject(data);
                if (msgData.getString("post_id") != null) {
                    int postId = Integer.parseInt(msgData.getString("post_id"));
                    lst.setPostId(postId);
                }
                lst.setOwner(user);
                lst.setTimestamp(timestamp);

                Intent intent = new Intent(getApplicationContext(), UserPost.class);
                intent.putExtra("post_id", String.valueOf(lst.getPostId()));
                intent.putExtra("is_back", "true");



                showNotification(getApplicationContext(), title,
                        user.getUsername() + " " + body, timestamp,
                        user.getPhoto(), intent);




            } catch (JSONException exp) {


            }

        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        if(message == null){
            return;
        }
        // The notification part of a message is handed to skipPayload; only the data map leads to
        // a notification being shown.
        if (message.getNotification() != null) {
            skipPayload(message.getNotification().getBody());
        }
        if(message.getData().size() > 0){
            try {
                // The data map is copied into a JSONObject; any exception while dispatching is
                // dropped here.
                dispatchPayload(new JSONObject(message.getData()));
            } catch (Exception e) {
            }
        }
    }
}
