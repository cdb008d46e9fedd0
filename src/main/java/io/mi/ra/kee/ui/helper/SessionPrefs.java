/*
 * Keeps the signed-in user's session, purchase records, first-run flags and feature settings in
 * the private SharedPreferences file "androidhive_gcm", with every value stored as a string. The
 * constructor opens the file and creates one Editor that every setter reuses; each setter puts its
 * keys and commits synchronously, so a later getter on any instance sees the value at once.
 * Getters return the stored string, or null when the key is absent, except getNoAds and
 * getNotificationId, which fall back to "0" and 0. Some keys are written and read under different
 * method names, such as donor_status by setDonorStatus and getBadgeStatus.
 */
package io.mi.ra.kee.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;
import io.mi.ra.kee.ui.model.User;

public class SessionPrefs {

	private String TAG = SessionPrefs.class.getSimpleName();
	/**
	 * Passed to getSharedPreferences; 0 is Context.MODE_PRIVATE, so the file is private to this
	 * app.
	 */
	int mode = 0;
	int defaultMode = 0;

	Context context;
	SharedPreferences sp;
	/**
	 * Created once in the constructor and shared by all setters; puts collect in it until the next
	 * commit or apply writes them.
	 */
	SharedPreferences.Editor spe;

	public SessionPrefs(Context context) {
		this.context = context;
		sp = this.context.getSharedPreferences("androidhive_gcm", mode);
		spe = sp.edit();
		// the API key is rewritten every time the helper is created
		spe.putString("auth_api", "YOUR_AUTH_API_KEY");
		// The commit finishes before the constructor returns, so getAuthApi is non-null right
		// after construction.
		spe.commit();
	}

	public String getUserFullName() {
		// Both reads return the same value, so the result is just the stored name or null; the
		// other getters built this way behave the same.
		if (sp.getString("user_full_name", null) != null) {
			return sp.getString("user_full_name", null);
		}
		return null;
	}

	/**
	 * Stores the user in one commit and resets notif_id, notificationRead and facebook_connect to
	 * "0". After login, getNotificationId therefore starts from 0 and getFacebookConnect reads "0"
	 * until setFacebookConnect changes it.
	 */
	public void saveUser(User user) {
		spe.putString("auth_token", user.getAuthToken());
		spe.putString("user_name", user.getUsername());
		// Stored as decimal text because getUser parses it back with Integer.parseInt; for
		// example, 42 is written as "42" and read back as 42.
		spe.putString("user_id", String.valueOf(user.getUserId()));
		spe.putString("user_email", String.valueOf(user.getEmail()));
		spe.putString("user_photo", String.valueOf(user.getPhoto()));
		spe.putString("user_full_name", user.getFullName());
		spe.putString("notif_id", "0");
		spe.putString("notificationRead", "0");
		spe.putString("facebook_connect", "0");
		spe.commit();
	}

	public void setUserFullName(String fullName) {
		spe.putString("user_full_name", fullName);
		spe.commit();
	}

	public void setUserNameAndPhoto(String username, String photo) {
		spe.putString("user_name", username);
		spe.putString("user_photo", photo);
		spe.commit();
	}

	/**
	 * Uses design_ keys apart from those of savePurchase, so a design purchase leaves the main
	 * purchase's order, product and token as they were.
	 */
	public void saveDesignPurchase(String purchaseToken, String orderId, String productId) {
		spe.putString("design_order_id", orderId);
		spe.putString("design_product_id", productId);
		spe.putString("key_design_purchase_token", purchaseToken);
		spe.commit();
	}

	/**
	 * Reads key_design_purchase, which only setDesignPurchase writes; saveDesignPurchase writes
	 * key_design_purchase_token, a different key.
	 */
	public String getDesignPurchase() {
		if (sp.getString("key_design_purchase", null) != null) {
			return sp.getString("key_design_purchase", null);
		}
		return null;
	}

	public void setDesignPurchase(String designPurchase) {
		spe.putString("key_design_purchase", designPurchase);
		spe.commit();
	}

	/**
	 * Read back by getOrderId, getProductId and getPurchaseToken.
	 */
	public void savePurchase(String purchaseToken, String orderId, String productId) {
		spe.putString("order_id", orderId);
		spe.putString("product_id", productId);
		spe.putString("key_purchase_token", purchaseToken);
		spe.commit();
	}

	public String getFacebookConnect() {
		if (sp.getString("facebook_connect", null) != null) {
			return sp.getString("facebook_connect", null);
		}
		return null;
	}

	public void setNewPostStatus(String status) {
		spe.putString("new_post_status", status);
		spe.commit();
	}

	/**
	 * Each first_run_ getter returns null until its matching setter runs, and again after
	 * clearSession.
	 */
	public String getFirstRunCompose() {
		if (sp.getString("first_run_compose", null) != null) {
			return sp.getString("first_run_compose", null);
		}
		return null;
	}

	public void setNotifStatus(String status) {
		spe.putString("notif_status", status);
		spe.commit();
	}

	public String getFirstRunLanguage() {
		if (sp.getString("first_run_language", null) != null) {
			return sp.getString("first_run_language", null);
		}
		return null;
	}

	public void setFacebookConnect(String connect) {
		spe.putString("facebook_connect", connect);
		spe.commit();
	}

	public String getFirstRunDesign() {
		if (sp.getString("first_run_design", null) != null) {
			return sp.getString("first_run_design", null);
		}
		return null;
	}

	public void setFirstRunCompose(String firstRun) {
		spe.putString("first_run_compose", firstRun);
		spe.commit();
	}

	public String getLanguagePref() {
		if (sp.getString("languagePref", null) != null) {
			return sp.getString("languagePref", null);
		}
		return null;
	}

	public void setFirstRunLanguage(String firstRun) {
		spe.putString("first_run_language", firstRun);
		spe.commit();
	}

	/**
	 * Nothing writes counts_setting, so this returns null and the Discover tab's counts flag stays
	 * off.
	 */
	public String getCountsSetting() {
		return sp.getString("counts_setting", null);
	}

	public String getNotifStatus() {
		if (sp.getString("notif_status", null) != null) {
			return sp.getString("notif_status", null);
		}
		return null;
	}

	public void setFirstRunDesign(String firstRun) {
		spe.putString("first_run_design", firstRun);
		spe.commit();
	}

	/**
	 * Writes the same fixed value as the constructor, which restores auth_api after clearSession
	 * has removed it without building a new instance.
	 */
	public void resetAuthApi() {
		spe.putString("auth_api", "YOUR_AUTH_API_KEY");
		spe.commit();
	}

	public void setLanguagePref(String language) {
		spe.putString("languagePref", language);
		spe.commit();
	}

	/**
	 * Nothing writes anonymous_option, so this returns null and the edit screen offers the
	 * anonymous choice.
	 */
	public String getAnonymousOption() {
		return sp.getString("anonymous_option", null);
	}

	public String getIsAnonymous() {
		if (sp.getString("isanonymous", null) != null) {
			return sp.getString("isanonymous", null);
		}
		return null;
	}

	public void setUserPhoto(String photo) {
		spe.putString("user_photo", photo);
		spe.commit();
	}

	public String getAuthApi() {
		if (sp.getString("auth_api", null) != null) {
			return sp.getString("auth_api", null);
		}
		return null;
	}

	public void setIsAnonymous(String anonymous) {
		spe.putString("isanonymous", anonymous);
		spe.commit();
	}

	/**
	 * Returns null when no auth_token is stored, for example before saveUser or after
	 * clearSession. Otherwise user_id must hold integer text, because Integer.parseInt throws
	 * NumberFormatException on null or non-numeric input. The full name is not passed to the User;
	 * getUserFullName reads it separately.
	 */
	public User getUser() {
		if (sp.getString("auth_token", null) != null) {
			String authToken = sp.getString("auth_token", null);
			String username = sp.getString("user_name", null);
			String userId = sp.getString("user_id", null);
			String email = sp.getString("user_email", null);
			String photo = sp.getString("user_photo", null);
			return new User(authToken, username, Integer.parseInt(userId), email, photo);
		}
		return null;
	}

	/**
	 * The donor flag: "1" once a donation reached the server, "0" while one waits to be resent.
	 */
	public String getBadgeStatus() {
		return sp.getString("donor_status", null);
	}

	/**
	 * Writes donor_status, the key that getBadgeStatus reads.
	 */
	public void setDonorStatus(String status) {
		spe.putString("donor_status", status);
		spe.commit();
	}

	public void setPurchasePending(String pending) {
		spe.putString("purchase_pending", pending);
		spe.commit();
	}

	/**
	 * Does nothing while notif_id is absent, so the counter advances only after saveUser has set
	 * it to "0": "0" becomes "1", then "2". apply queues the write in memory and commit then
	 * writes it synchronously.
	 */
	public void incrementNotificationId() {
		if (sp.getString("notif_id", null) != null) {
			int notifId = Integer.parseInt(sp.getString("notif_id", null)) + 1;
			spe.putString("notif_id", String.valueOf(notifId));
			spe.apply();
			spe.commit();
		}
	}

	public void setContacts(String contacts) {
		spe.putString("key_contacts", contacts);
		spe.commit();
	}

	/**
	 * Returns 0 when notif_id is absent, so callers get 0 both before saveUser and right after it.
	 */
	public int getNotificationId() {
		if (sp.getString("notif_id", null) != null) {
			return Integer.parseInt(sp.getString("notif_id", null));
		}
		return 0;
	}

	public String getUpdateFcmToken() {
		return sp.getString("key_update_fcm_token", null);
	}

	public void setUpdateFcmToken(String updateFcmToken) {
		spe.putString("key_update_fcm_token", updateFcmToken);
		spe.commit();
	}

	public void setDeviceToken(String deviceToken) {
		spe.putString("key_device_token", deviceToken);
		spe.commit();
	}

	/**
	 * Removes every key in the file, not just the user fields: purchases, premium, no-ads and
	 * auth_api go too. After this, getAuthApi returns null until resetAuthApi runs or a new
	 * SessionPrefs is constructed.
	 */
	public void clearSession() {
		spe.clear();
		spe.commit();
	}

	public void setNoAds(String noAds) {
		spe.putString("key_no_ads", noAds);
		spe.commit();
	}

	public String getPurchaseToken() {
		if (sp.getString("key_purchase_token", null) != null) {
			return sp.getString("key_purchase_token", null);
		}
		return null;
	}

	/**
	 * The day (yyyyMMdd) of the AI writing chat's last answered suggestion; null until one is
	 * answered. The chat allows one suggestion a day.
	 */
	public String getLastSuggestionDate() {
		return sp.getString("key_last_suggestion_date", null);
	}

	public void setLastSuggestionDate(String date) {
		spe.putString("key_last_suggestion_date", date);
		spe.commit();
	}

	public void setChatAiToken(String token) {
		spe.putString("key_chat_ai_token", token);
		spe.commit();
	}

	public String getProductId() {
		if (sp.getString("product_id", null) != null) {
			return sp.getString("product_id", null);
		}
		return null;
	}

	/**
	 * The AI chat's premium flag: "1" lets the chat answer. A plan bought in TrialActivity sets it;
	 * until then it stays null (not premium).
	 */
	public String getPremium() {
		return sp.getString("key_premium", null);
	}

	public void setPremium(String premium) {
		spe.putString("key_premium", premium);
		spe.commit();
	}

	public String getChatDate() {
		return sp.getString("key_chat_date", null);
	}

	public void setChatDate(String chatDate) {
		spe.putString("key_chat_date", chatDate);
		spe.commit();
	}

	public void setSuggestionChanceCount(String count) {
		spe.putString("key_suggestion_chance_count", count);
		spe.commit();
	}

	public String getOrderId() {
		if (sp.getString("order_id", null) != null) {
			return sp.getString("order_id", null);
		}
		return null;
	}

	public String getPurchasePending() {
		if (sp.getString("purchase_pending", null) != null) {
			return sp.getString("purchase_pending", null);
		}
		return null;
	}

	public String getContacts() {
		if (sp.getString("key_contacts", null) != null) {
			return sp.getString("key_contacts", null);
		}
		return null;
	}

	public String getDeviceToken() {
		if (sp.getString("key_device_token", null) != null) {
			return sp.getString("key_device_token", null);
		}
		return null;
	}

	/**
	 * Falls back to "0" when key_no_ads was never set or was cleared, where the other getters
	 * return null.
	 */
	public String getNoAds() {
		if (sp.getString("key_no_ads", null) != null) {
			return sp.getString("key_no_ads", null);
		}
		return "0";
	}

	public String getChatAiToken() {
		if (sp.getString("key_chat_ai_token", null) != null) {
			return sp.getString("key_chat_ai_token", null);
		}
		return null;
	}

	/**
	 * Nothing writes repost_setting or boost_enabled, so these return null and the contest tabs
	 * keep repost and boost off.
	 */
	public String getRepostSetting() {
		return sp.getString("repost_setting", null);
	}

	public String getBoostEnabled() {
		return sp.getString("boost_enabled", null);
	}

	public String getSuggestionChanceCount() {
		if (sp.getString("key_suggestion_chance_count", null) != null) {
			return sp.getString("key_suggestion_chance_count", null);
		}
		return null;
	}

}
