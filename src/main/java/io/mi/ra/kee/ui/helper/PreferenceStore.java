/*
 * Keeps the app's persisted key-value state in one private SharedPreferences file: the signed-in
 * account, service tokens, purchase and subscription markers, first-run flags, cache timestamps,
 * ad and promotion counters, and a list of blocked ids. The constructor opens the file and creates
 * one editor that every setter reuses. Each setter puts its value and commits at once, so a later
 * getter on any instance backed by the same file sees it. Most getters read a string or int by a
 * fixed key, and the indexed variants build the key by appending an int. clear wipes every key,
 * including the one the constructor seeds.
 */
package io.mi.ra.kee.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.Account;

import java.util.ArrayList;

public class PreferenceStore {
    /**
     * Every getter reads through this object, and it reflects each commit made through editor
     * straight away.
     */
    SharedPreferences prefs;
    Context context;
    /**
     * Created once in the constructor and shared by every write. Each write commits immediately,
     * so no puts from one setter are left pending for the next.
     */
    SharedPreferences.Editor editor;
    int count = 0;

    /**
     * Must finish before any getter or setter runs, because this is the only place prefs and
     * editor are assigned.
     */
    public PreferenceStore(Context context) {
        this.context = context;
        // The file name is fixed, so every instance in the process opens the same store and sees
        // the same contents.
        prefs = context.getSharedPreferences("androidhive_gcm", 0); // 0 - for private mode
        editor = prefs.edit();
        // Written on every construction, so any other value stored under auth_api is replaced each
        // time a PreferenceStore is made. resetAuthApi writes the same value.
        editor.putString("auth_api", "YOUR_AUTH_API_KEY");
        // commit writes synchronously. Its boolean result is ignored here and in every setter.
        editor.commit();
    }

    /**
     * Treats the presence of auth_token as the sign that a session exists. The other keys are not
     * checked, so a missing user_name, user_email or user_photo becomes a null field in the
     * Account.
     */
    public Account getUser() {
        // Return user
        if (prefs.getString("auth_token", null) != null) {

            String token = prefs.getString("auth_token", null);

            String name = prefs.getString("user_name", null);

            String user_id = prefs.getString("user_id", null);

            String email = prefs.getString("user_email", null);

            String photo = prefs.getString("user_photo", null);

            // user_id must hold a decimal integer. A missing key passes null to parseInt, and a
            // non-numeric value such as "abc" is rejected too; both throw NumberFormatException,
            // so getUser fails instead of returning null. saveUserSession writes this key through
            // String.valueOf.
            Account user = new Account(token, name, Integer.parseInt(user_id), email, photo);
            return user;
        }
        // No auth_token, as right after clear, means no user.
        return null;
    }

    /**
     * Like every nullable string getter here, the check-then-read returns exactly what
     * getString(key, null) would: the stored value, or null if the key was never written or has
     * been cleared.
     */
    public String getDeviceToken() {
        if (prefs.getString("key_device_token", null) != null)
            return prefs.getString("key_device_token", null);
        return null;
    }

    public String getUserFullName() {
        if (prefs.getString("user_full_name", null) != null)
            return prefs.getString("user_full_name", null);
        return null;
    }

    public String getUserCreatedAt() {
        if (prefs.getString("user_created_at", null) != null)
            return prefs.getString("user_created_at", null);
        return null;
    }

    public String getLanguagePref() {
        if (prefs.getString("languagePref", null) != null)
            return prefs.getString("languagePref", null);
        return null;
    }

    /**
     * Returns the constructor's seeded value unless clear ran after construction. In that case it
     * returns null until resetAuthApi runs or a new instance is created.
     */
    public String getAuthApi() {
        if (prefs.getString("auth_api", null) != null)
            return prefs.getString("auth_api", null);
        return null;
    }

    public String getChatAiToken() {
        if (prefs.getString("key_chat_ai_token", null) != null)
            return prefs.getString("key_chat_ai_token", null);
        return null;
    }

    public String getAiImageToken() {
        if (prefs.getString("key_ai_image_token", null) != null)
            return prefs.getString("key_ai_image_token", null);
        return null;
    }

    public String getVideoToken() {
        if (prefs.getString("key_video_token", null) != null)
            return prefs.getString("key_video_token", null);
        return null;
    }

    /**
     * Like the other string setters, passing null makes putString remove the key, so the matching
     * getter returns null again.
     */
    public void setVideoToken(String videoToken) {
        editor.putString("key_video_token", videoToken);
        editor.commit();
    }

    /**
     * Returns the raw string stored by setPurchasePending, or null if none was stored. Callers
     * must interpret its meaning themselves.
     */
    public String getPurchasePending() {
        if (prefs.getString("purchase_pending", null) != null)
            return prefs.getString("purchase_pending", null);
        return null;
    }

    public String getIsAnonymous() {
        if (prefs.getString("isanonymous", null) != null)
            return prefs.getString("isanonymous", null);
        return null;
    }

    public String getProductId() {
        if (prefs.getString("product_id", null) != null)
            return prefs.getString("product_id", null);
        return null;
    }

    public String getOrderId() {
        if (prefs.getString("order_id", null) != null)
            return prefs.getString("order_id", null);
        return null;
    }

    public String getFirstRunLanguage() {
        if (prefs.getString("first_run_language", null) != null)
            return prefs.getString("first_run_language", null);
        return null;
    }

    public String getFirstRunDesign() {
        if (prefs.getString("first_run_design", null) != null)
            return prefs.getString("first_run_design", null);
        return null;
    }

    public String getFirstRunCompose() {
        if (prefs.getString("first_run_compose", null) != null)
            return prefs.getString("first_run_compose", null);
        return null;
    }

    public String getNewPostStatus() {
        if (prefs.getString("new_post_status", null) != null)
            return prefs.getString("new_post_status", null);
        return null;
    }

    public String getPageViewedStatus() {
        if (prefs.getString("key_page_viewed_status", null) != null)
            return prefs.getString("key_page_viewed_status", null);
        return null;
    }

    public String getNotifStatus() {
        if (prefs.getString("notif_status", null) != null)
            return prefs.getString("notif_status", null);
        return null;
    }

    /**
     * Reads key_update_fcm_token, which is a separate key from key_firebase_token read by
     * getFirebaseToken.
     */
    public String getUpdateFcmToken() {
        if (prefs.getString("key_update_fcm_token", null) != null)
            return prefs.getString("key_update_fcm_token", null);
        return null;
    }

    /**
     * Writes the account fields and also resets notif_id, notificationRead and facebook_connect to
     * "0". Saving a session therefore restarts the counter used by incrementNotifId and
     * getNotifId. All puts go out in the single commit at the end, so the keys change together.
     */
    public void saveUserSession(Account user) {

        editor.putString("auth_token", user.getFirstName());

        editor.putString("user_name", user.getName());
        editor.putString("user_id", String.valueOf(user.getUserId()));
        editor.putString("user_email", String.valueOf(user.getAvatarUrl()));
        editor.putString("user_photo", String.valueOf(user.getEmail()));
        editor.putString("user_full_name", user.getBio());
        // Seeding notif_id here is what lets incrementNotifId work. Before the first save the key
        // is absent, and incrementing does nothing.
        editor.putString("notif_id", "0");
        editor.putString("notificationRead", "0");
        editor.putString("facebook_connect", "0");
        editor.putString("user_created_at", String.valueOf(user.getNickname()));

        editor.commit();
    }

    /**
     * Reads notif_id as text, parses it, adds one and writes it back, so "0" becomes "1" and then
     * "2". If notif_id is absent the method does nothing, and a non-numeric value throws
     * NumberFormatException.
     */
    public void incrementNotifId() {
        if (prefs.getString("notif_id", null) != null) {
            int count = Integer.parseInt(prefs.getString("notif_id", null));
            count = count + 1;
            editor.putString("notif_id", String.valueOf(count));
            editor.apply();
            editor.commit();
        }

    }

    /**
     * Returns 0 when no session has been saved. Throws NumberFormatException if the stored text is
     * not an integer.
     */
    public int getNotifId() {
        if (prefs.getString("notif_id", null) != null)
            return Integer.parseInt(prefs.getString("notif_id", null));
        return 0;
    }

    /**
     * Updates only user_photo, which getUser reads into the Account. The other session keys keep
     * what saveUserSession wrote.
     */
    public void setUserPhoto(String photo) {
        editor.putString("user_photo", photo);
        editor.commit();
    }

    /**
     * Both keys are written in one commit, and getUser reads them back as the Account's name and
     * photo.
     */
    public void setUserNameAndPhoto(String name, String photo) {
        editor.putString("user_name", name);
        editor.putString("user_photo", photo);
        editor.commit();
    }

    /**
     * user_full_name is also written by saveUserSession. This method overwrites only that key,
     * which getUserFullName reads back.
     */
    public void setUserFullName(String fullName) {
        editor.putString("user_full_name", fullName);
        editor.commit();
    }

    public void setFacebookConnect(String facebook_connect) {
        editor.putString("facebook_connect", facebook_connect);
        editor.commit();
    }

    public String getFacebookConnect() {
        if (prefs.getString("facebook_connect", null) != null)
            return prefs.getString("facebook_connect", null);
        return null;
    }

    /**
     * The flag is stored as a string. getIsAnonymous returns null, not a default, until this has
     * been called.
     */
    public void setIsAnonymous(String isAnonymous) {
        editor.putString("isanonymous", isAnonymous);
        editor.commit();
    }

    public void setNewPostStatus(String newPostStatus) {
        editor.putString("new_post_status", newPostStatus);
        editor.commit();
    }

    public void setPageViewedStatus(String pageViewedStatus) {
        editor.putString("key_page_viewed_status", pageViewedStatus);
        editor.commit();
    }

    public void setNotifStatus(String notifStatus) {
        editor.putString("notif_status", notifStatus);
        editor.commit();
    }

    public void setUpdateFcmToken(String updateFcmToken) {
        editor.putString("key_update_fcm_token", updateFcmToken);
        editor.commit();
    }

    public void setFirebaseToken(String firebaseToken) {
        editor.putString("key_firebase_token", firebaseToken);
        editor.commit();
    }

    public String getFirebaseToken() {
        if (prefs.getString("key_firebase_token", null) != null)
            return prefs.getString("key_firebase_token", null);
        return null;
    }

    /**
     * order_id, product_id and key_purchase_token are written in one commit. getOrderId,
     * getProductId and getPurchaseToken read them back one by one.
     */
    public void setPurchaseInfo(String purchaseToken, String orderId, String productId) {
        editor.putString("order_id", orderId);
        editor.putString("product_id", productId);
        editor.putString("key_purchase_token", purchaseToken);
        editor.commit();
    }

    public String getPurchaseToken() {
        if (prefs.getString("key_purchase_token", null) != null)
            return prefs.getString("key_purchase_token", null);
        return null;
    }

    public void setPurchasePending(String purchasePending) {
        editor.putString("purchase_pending", purchasePending);
        editor.commit();
    }

    public void setLanguagePref(String languagePref) {
        editor.putString("languagePref", languagePref);
        editor.commit();
    }

    public void setFirstRunLanguage(String firstRunLanguage) {
        editor.putString("first_run_language", firstRunLanguage);
        editor.commit();
    }

    public void setFirstRunDesign(String firstRunDesign) {
        editor.putString("first_run_design", firstRunDesign);
        editor.commit();
    }

    public void setFirstRunCompose(String firstRunCompose) {
        editor.putString("first_run_compose", firstRunCompose);
        editor.commit();
    }

    public void setFirstRunFeed(String firstRunFeed) {
        editor.putString("first_run_feed", firstRunFeed);
        editor.commit();
    }

    public void setChallengeId(String challengeId) {
        editor.putString("key_challenge_id", challengeId);
        editor.commit();
    }

    public String getChallengeId() {
        if (prefs.getString("key_challenge_id", null) != null)
            return prefs.getString("key_challenge_id", null);
        return null;
    }

    /**
     * Writes the same value the constructor writes, so auth_api is present again after clear has
     * removed it.
     */
    public void resetAuthApi() {
        editor.putString("auth_api", "YOUR_AUTH_API_KEY");
        editor.commit();
    }

    public void setDeviceToken(String deviceToken) {
        editor.putString("key_device_token", deviceToken);
        editor.commit();
    }

    public String getCacheTime() {
        if (prefs.getString("key_cache_time", null) != null)
            return prefs.getString("key_cache_time", null);
        return null;
    }

    /**
     * The cache-time values are strings chosen by callers. Nothing here parses or compares them.
     */
    public void setCacheTime(String cache_time) {
        editor.putString("key_cache_time", cache_time);
        editor.commit();
    }

    public String getCacheTimeProfileGrid() {
        if (prefs.getString("key_cache_time_profile_grid", null) != null)
            return prefs.getString("key_cache_time_profile_grid", null);
        return null;
    }

    public void setCacheTimeProfileGrid(String cache_time_profile_grid) {
        editor.putString("key_cache_time_profile_grid", cache_time_profile_grid);
        editor.commit();
    }

    public String getCacheTimeProfileReposts() {
        if (prefs.getString("key_cache_time_profile_reposts", null) != null)
            return prefs.getString("key_cache_time_profile_reposts", null);
        return null;
    }

    public void setCacheTimeProfileReposts(String cache_time_profile_reposts) {
        editor.putString("key_cache_time_profile_reposts", cache_time_profile_reposts);
        editor.commit();
    }

    public String getCacheTimeNoti() {
        if (prefs.getString("key_cache_time_noti", null) != null)
            return prefs.getString("key_cache_time_noti", null);
        return null;
    }

    public void setCacheTimeNoti(String cache_time_noti) {
        editor.putString("key_cache_time_noti", cache_time_noti);
        editor.commit();
    }

    /**
     * The key is the prefix plus the decimal index, so index 2 reads key_cache_time_2. These keys
     * are separate from key_cache_time, which getCacheTime reads.
     */
    public String getCacheTimeAt(int index) {
        if (prefs.getString("key_cache_time_" + index, null) != null)
            return prefs.getString("key_cache_time_" + index, null);
        return null;
    }

    /**
     * Writes the key that getCacheTimeAt reads for the same index. A negative index gives a key
     * such as key_cache_time_-1.
     */
    public void setCacheTimeAt(String cache_time, int index) {
        editor.putString("key_cache_time_" + index, cache_time);
        editor.commit();
    }

    /**
     * Same scheme with the prefix key_cache_time_profile_grid_, so index 0 maps to
     * key_cache_time_profile_grid_0.
     */
    public String getCacheTimeProfileGridAt(int index) {
        if (prefs.getString("key_cache_time_profile_grid_" + index, null) != null)
            return prefs.getString("key_cache_time_profile_grid_" + index, null);
        return null;
    }

    /**
     * Writes the key that getCacheTimeProfileGridAt reads for the same index.
     */
    public void setCacheTimeProfileGridAt(String cache_time, int index) {
        editor.putString("key_cache_time_profile_grid_" + index, cache_time);
        editor.commit();
    }

    /**
     * Same scheme with the prefix key_cache_time_profile_reposts_. setCacheTimeProfileRepostsAt
     * writes the matching key.
     */
    public String getCacheTimeProfileRepostsAt(int index) {
        if (prefs.getString("key_cache_time_profile_reposts_" + index, null) != null)
            return prefs.getString("key_cache_time_profile_reposts_" + index, null);
        return null;
    }

    public void setCacheTimeProfileRepostsAt(String cache_time, int index) {
        editor.putString("key_cache_time_profile_reposts_" + index, cache_time);
        editor.commit();
    }


    /**
     * Same scheme with the prefix key_cache_time_noti_, so index 1 reads key_cache_time_noti_1.
     */
    public String getCacheTimeNotiAt(int index) {
        if (prefs.getString("key_cache_time_noti_" + index, null) != null)
            return prefs.getString("key_cache_time_noti_" + index, null);
        return null;
    }

    public void setCacheTimeNotiAt(String cache_time, int index) {
        editor.putString("key_cache_time_noti_" + index, cache_time);
        editor.commit();
    }

    public void setCacheChangeFeed(String cache_change_feed) {
        editor.putString("key_cache_change_feed", cache_change_feed);
        editor.commit();
    }

    public void setCacheChangeNoti(String cache_change_noti) {
        editor.putString("key_cache_change_noti", cache_change_noti);
        editor.commit();
    }

    public void setCacheChangeProfilePosts(String cache_change_profile_posts) {
        editor.putString("key_cache_change_profile_posts", cache_change_profile_posts);
        editor.commit();
    }

    public void setCacheChangeProfileReposts(String cache_change_profile_reposts) {
        editor.putString("key_cache_change_profile_reposts", cache_change_profile_reposts);
        editor.commit();
    }

    /**
     * Stored as an int under key_page_viewed_ plus the index, and returns 0 for an index never
     * written. getInt throws ClassCastException if the key holds a value that is not an int.
     */
    public int getPageViewed(int index) {
        return prefs.getInt("key_page_viewed_" + index, 0);
    }

    /**
     * Counterpart of getPageViewed: writes the int for the same key_page_viewed_ plus index key.
     */
    public void setPageViewed(int pageViewed, int index) {
        editor.putInt("key_page_viewed_" + index, pageViewed);
        editor.commit();
    }

    /**
     * 0 doubles as "never set" for this and the other max-id and count getters, so a stored 0 and
     * a missing key read the same.
     */
    public int getMaxDiscoverId() {
        return prefs.getInt("key_max_discover_id", 0);
    }

    public void setMaxDiscoverId(int postId) {
        editor.putInt("key_max_discover_id", postId);
        editor.commit();
    }

    public int getMaxPostId() {
        return prefs.getInt("key_max_post_id", 0);
    }

    /**
     * Overwrites unconditionally. Nothing here compares postId with the stored value, so a smaller
     * id replaces a larger one.
     */
    public void setMaxPostId(int postId) {
        editor.putInt("key_max_post_id", postId);
        editor.commit();
    }

    public int getMaxRepostId() {
        return prefs.getInt("key_max_repost_id", 0);
    }

    public void setMaxRepostId(int repostId) {
        editor.putInt("key_max_repost_id", repostId);
        editor.commit();
    }

    public int getMaxComputedId() {
        return prefs.getInt("key_max_computed_id", 0);
    }

    public void setMaxComputedId(int computedId) {
        editor.putInt("key_max_computed_id", computedId);
        editor.commit();
    }

    public int getPostsCount() {
        return prefs.getInt("key_posts_count", 0);
    }

    public void setPostsCount(int postsCount) {
        editor.putInt("key_posts_count", postsCount);
        editor.commit();
    }

    public String getContacts() {
        if (prefs.getString("key_contacts", null) != null)
            return prefs.getString("key_contacts", null);
        return null;
    }

    /**
     * Stores the whole contacts value as one string, which getContacts returns unchanged.
     */
    public void setContacts(String contacts) {
        editor.putString("key_contacts", contacts);
        editor.commit();
    }

    public String getEventCampaign() {
        if (prefs.getString("key_event_campaign", null) != null)
            return prefs.getString("key_event_campaign", null);
        return null;
    }


    /**
     * Writes three keys in one commit. Only key_event_campaign has a getter in this class.
     */
    public void setEventData(String eventCampaign, String eventType, String eventMedium) {
        editor.putString("key_event_campaign", eventCampaign);
        editor.putString("key_event_type", eventType);
        editor.putString("key_event_medium", eventMedium);
        editor.commit();
    }

    /**
     * key_last_page_viewed is a single int, separate from the indexed key_page_viewed_ entries.
     */
    public void setLastPageViewed(int pageViewed) {
        editor.putInt("key_last_page_viewed", pageViewed);
        editor.commit();
    }

    public int getLastPageViewed() {
        return prefs.getInt("key_last_page_viewed", 0);
    }

    /**
     * Counters like this one are kept as strings. Callers that do arithmetic must parse them and
     * handle the null returned when the key is absent.
     */
    public void setShowFullAdCount(String showFullAdCount) {
        editor.putString("key_show_full_ad_count", showFullAdCount);
        editor.commit();
    }

    public String getShowFullAdCount() {
        if (prefs.getString("key_show_full_ad_count", null) != null)
            return prefs.getString("key_show_full_ad_count", null);
        return null;
    }

    public void setShowFullAdExploreCount(String showFullAdExploreCount) {
        editor.putString("key_show_full_ad_explore_count", showFullAdExploreCount);
        editor.commit();
    }

    public String getShowFullAdExploreCount() {
        if (prefs.getString("key_show_full_ad_explore_count", null) != null)
            return prefs.getString("key_show_full_ad_explore_count", null);
        return null;
    }


    public void setShowFullAdProfileCount(String showFullAdProfileCount) {
        editor.putString("key_show_full_ad_profile_count", showFullAdProfileCount);
        editor.commit();
    }

    public String getShowFullAdProfileCount() {
        if (prefs.getString("key_show_full_ad_profile_count", null) != null)
            return prefs.getString("key_show_full_ad_profile_count", null);
        return null;
    }

    public void setPromotionChanceCount(String promotionChanceCount) {
        editor.putString("key_promotion_chance_count", promotionChanceCount);
        editor.commit();
    }

    public String getPromotionChanceCount() {
        if (prefs.getString("key_promotion_chance_count", null) != null)
            return prefs.getString("key_promotion_chance_count", null);
        return null;
    }

    public void setVideoCounter(String videoCounter) {
        editor.putString("key_video_counter", videoCounter);
        editor.commit();
    }

    public String getVideoCounter() {
        if (prefs.getString("key_video_counter", null) != null)
            return prefs.getString("key_video_counter", null);
        return null;
    }

    public void setSuggestionChanceCount(String suggestionChanceCount) {
        editor.putString("key_suggestion_chance_count", suggestionChanceCount);
        editor.commit();
    }

    public String getSuggestionChanceCount() {
        if (prefs.getString("key_suggestion_chance_count", null) != null)
            return prefs.getString("key_suggestion_chance_count", null);
        return null;
    }

    /**
     * Kept apart from key_subscription_play_status and key_subscription_server_status. Each of the
     * three has its own setter and getter here.
     */
    public void setSubscriptionStatus(String s) {
        editor.putString("key_subscription_status", s);
        editor.commit();
    }

    public String getSubscriptionStatus() {
        if (prefs.getString("key_subscription_status", null) != null)
            return prefs.getString("key_subscription_status", null);
        return null;
    }

    public void setSubscriptionPlayStatus(String s) {
        editor.putString("key_subscription_play_status", s);
        editor.commit();
    }

    public String getSubscriptionPlayStatus() {
        if (prefs.getString("key_subscription_play_status", null) != null)
            return prefs.getString("key_subscription_play_status", null);
        return null;
    }

    public void setAiImageChanceCount(String s) {
        editor.putString("key_ai_image_chance_count", s);
        editor.commit();
    }

    public String getAiImageChanceCount() {
        if (prefs.getString("key_ai_image_chance_count", null) != null)
            return prefs.getString("key_ai_image_chance_count", null);
        return null;
    }

    public void setDesignPromotionChanceCount(String designPromotionChanceCount) {
        editor.putString("key_design_promotion_chance_count", designPromotionChanceCount);
        editor.commit();
    }

    public String getDesignPromotionChanceCount() {
        if (prefs.getString("key_design_promotion_chance_count", null) != null)
            return prefs.getString("key_design_promotion_chance_count", null);
        return null;
    }

    public void setProfilePicRemoved(String profilePicRemoved) {
        editor.putString("key_profile_pic_removed", profilePicRemoved);
        editor.commit();
    }

    public String getProfilePicRemoved() {
        if (prefs.getString("key_profile_pic_removed", null) != null)
            return prefs.getString("key_profile_pic_removed", null);
        return null;
    }

    /**
     * Stores the text as given. Nothing here checks that it is JSON.
     */
    public void setHashMapJson(String hashMapJson) {
        editor.putString("key_hash_map_json", hashMapJson);
        editor.commit();
    }

    public String getHashMapJson() {
        if (prefs.getString("key_hash_map_json", null) != null)
            return prefs.getString("key_hash_map_json", null);
        return null;
    }

    /**
     * Holds the value that getAiImageToken returns. The chance count for the same feature lives
     * under key_ai_image_chance_count.
     */
    public void setAiImageToken(String aiImageToken) {
        editor.putString("key_ai_image_token", aiImageToken);
        editor.commit();
    }

    public String getVideoFeedback() {
        if (prefs.getString("key_video_feedback", null) != null)
            return prefs.getString("key_video_feedback", null);
        return null;
    }

    public void setVideoFeedback(String videoFeedback) {
        editor.putString("key_video_feedback", videoFeedback);
        editor.commit();
    }

    public String getRefreshTime() {
        if (prefs.getString("key_refresh_time", null) != null)
            return prefs.getString("key_refresh_time", null);
        return null;
    }

    public void setRefreshTime(String refreshTime) {
        editor.putString("key_refresh_time", refreshTime);
        editor.commit();
    }

    public void setChatAiToken(String chatAiToken) {
        editor.putString("key_chat_ai_token", chatAiToken);
        editor.commit();
    }

    public void setAutoDesign(String autoDesign) {
        editor.putString("key_auto_design", autoDesign);
        editor.commit();
    }

    /**
     * Removes every key in this preferences file, including auth_api, auth_token and notif_id.
     * Afterwards getUser and getAuthApi return null and incrementNotifId does nothing until those
     * keys are written again.
     */
    public void clear() {
        editor.clear();
        editor.commit();
    }

    public String getAutoDesign() {
        if (prefs.getString("key_auto_design", null) != null)
            return prefs.getString("key_auto_design", null);
        return null;
    }

    public void setTopicSubscribeStatus(String topicSubscribeStatus) {
        editor.putString("key_topic_subscribe_status", topicSubscribeStatus);
        editor.commit();
    }

    public String getSubscriptionServerStatus() {
        if (prefs.getString("key_subscription_server_status", null) != null)
            return prefs.getString("key_subscription_server_status", null);
        return null;
    }

    public void setSubscriptionServerStatus(String s) {
        editor.putString("key_subscription_server_status", s);
        editor.commit();
    }

    /**
     * The text produced by Gson.toJson is stored under key_blocked_ids. getBlockedIds must be
     * able to parse it back.
     */
    public void setBlockedIds(ArrayList<Integer> ids) {
        // For ids [4, 17] this stores the text [4,17]. A null list is serialized by Gson as the
        // text null, which getBlockedIds cannot parse and reads as an empty list.
        String jsonArray = new com.google.gson.Gson().toJson(ids);
        editor.putString("key_blocked_ids", jsonArray);
        editor.commit();
    }

    /**
     * Always returns a list, never null. An absent key gives an empty list.
     */
    public ArrayList<Integer> getBlockedIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        String jsonArray = prefs.getString("key_blocked_ids", null);
        if (jsonArray != null) {
            try {
                org.json.JSONArray array = new org.json.JSONArray(jsonArray);
                for (int i = 0; i < array.length(); i++) {
                    // getInt throws JSONException on a JSON null or a non-numeric element, and the
                    // catch below then ends the loop, so [1,null,3] yields [1].
                    ids.add(array.getInt(i));
                }
            } catch (org.json.JSONException e) {
                // Parse failures are only logged. The ids read before the failure are still
                // returned.
                e.printStackTrace();
            }
        }
        return ids;
    }

}
