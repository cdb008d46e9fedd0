/*
 * Displays a list of posts fetched as JSON from the URL given to newInstance, and carries out the
 * per-post actions: like, unlike, delete, edit, repost, nominate, follow, report, web search and
 * image sharing. Each network action builds a Volley JsonObjectRequest with auth headers and
 * queues it through MyApplication under a tag, so the public entry point can cancel an earlier
 * request of the same kind. Outcomes reach the host activity as text through onValue. Local
 * broadcasts on the "LocalBroadcast" action keep the list in step with other screens. Sharing
 * relies on fields that onOptionSelected fills before the share dialog opens.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.annotation.NonNull;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.CommentsActivity;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.model.Listing;
import io.mi.ra.kee.ui.model.User;
import io.mi.ra.kee.ui.view.PostItemView;
import io.mi.ra.kee.ui.view.TouchTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the post list, its refresh spinner and its floating button, and acts as both
 * the adapter's action listener and the post view's listener. It also implements ValueCallback,
 * and its onValue passes messages up to the host activity rather than handling them here.
 */
public class FeedItemCallback extends Fragment implements 
		SwipeRefreshLayout.OnRefreshListener, ValueCallback,
		WinnerFeedAdapter.OnFeedActionListener, PostItemView.PostItemListener {

	/**
	 * Set to this fragment in onCreateView.
	 */
	private FeedItemCallback currentFragment;

	/**
	 * Captured once in onCreateView and read only by the like and unlike headers; the other
	 * requests read the token from the helper each time they build headers.
	 */
	private String authToken;
	private String username;
	/**
	 * Starts as the "url" argument; the broadcast receiver replaces it with the current user's
	 * posts endpoint after profile, photo or post edits, and refreshFeed reloads whatever it holds
	 * at that moment.
	 */
	private String feedUrl;

	/**
	 * Post id of the item last chosen for sharing, set in onOptionSelected and used to name the
	 * saved gallery file.
	 */
	private String postId;
	private String likesCount;
	private String commentsCount;
	/**
	 * Last like state and count read by updateLikeCount; both are passed straight to the adapter.
	 */
	private int isLiked;
	/**
	 * Unescaped caption of the post being shared, kept here so that onRequestPermissionsResult can
	 * still open the share dialog after the permission prompt returns.
	 */
	private String caption;
	private String attribution;
	private String userId;

	/**
	 * Rebuilt on each successful loadPosts, so code that holds on to an older adapter stops seeing
	 * the current list.
	 */
	public WinnerFeedAdapter adapter;

	private FloatingActionButton fab;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Shared slot reused by several request builders; each call overwrites it, while like, unlike,
	 * boost and repost requests use local variables instead.
	 */
	private JsonObjectRequest request;
	/**
	 * Host activity when it implements ValueCallback, otherwise null; onValue is the only reader.
	 */
	private ValueCallback listener;

	private String tag;

	private FirebaseAnalytics analytics;
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;

	/**
	 * Post view captured in onOptionSelected; all share targets and the gallery save draw this
	 * view, so it must be set before the share dialog is shown.
	 */
	private FrameLayout imageRoot;
	/**
	 * List position recorded in onLikeClicked when the post menu opens; sendDeleteRequest later
	 * removes the adapter item at this position.
	 */
	private int selectedPosition;

	/**
	 * Page that refreshFeed resets currentPage to, and that refreshOrLoadMore treats as a full
	 * reload.
	 */
	private final int startPage = 1;
	private boolean loading = false;
	/**
	 * Replaced by the list that parsePosts returns on each load and then handed to the new
	 * adapter.
	 */
	public List<Listing> posts = new ArrayList<Listing>();
	private int currentPage = 1;

	/**
	 * Set from the helper's boost flag in onCreateView and passed to the adapter constructor.
	 */
	private Boolean showBoostOption = false;

	private String logTag = FeedItemCallback.class.getSimpleName();

	/**
	 * Factory that stores the feed URL and a tag as arguments; onCreateView reads both with
	 * getArguments(), so building the fragment any other way leaves them missing.
	 */
	public static FeedItemCallback newInstance(String url, String tag) {
		FeedItemCallback fragment = new FeedItemCallback();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("tag", tag);
		fragment.setArguments(args);
		return fragment;

	}

	/**
	 * Listener for "LocalBroadcast" intents, registered in onCreateView and unregistered in
	 * onDestroy. It reacts only to the message values tested below. The "postLike" and
	 * "postDeleted" notices that this fragment sends itself match none of these tests, so its own
	 * broadcasts cause no second update here.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			String messageList = intent.getStringExtra("message_list");

			// After an edit to the profile, photo or a post, the feed switches to the signed-in
			// user's posts and reloads; the new URL is kept in feedUrl, so later refreshes stay on
			// it.
			if (message.equals("editProfile") | message.equals("editPhoto") |
					message.equals("postEdit")) {
				userId = MyApplication.getInstance().getHelper().getUser().getUsername();
				feedUrl = "https://www.inkwell.example/api/v1/users/_ID_/posts".replace("_ID_", userId);
				if (isOnline()) {
					loadPosts(feedUrl);
				}
			}

			// Another screen deleted a post, so it is removed from the list by id rather than by
			// position. The extra must parse as an integer, or Integer.valueOf throws.
			if (message.equals("postDeletedUserPost")) {
				String postId = intent.getStringExtra("post_id");
				if (adapter != null) {
					adapter.removeById(Integer.valueOf(postId));
					adapter.notifyDataSetChanged();
				}
			}

			// A comment was added elsewhere. Pending requests tagged USER_POST_LIST are cancelled
			// first, and the post's comment count is then fetched again under that tag. Because
			// like refreshes share the tag, a newer refresh of either kind drops an older one
			// still in flight.
			if (message.equals("postComment")) {
				String postId = intent.getStringExtra("post_id");
				if (isOnline()) {
					MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
					refreshCommentCount("https://www.inkwell.example/api/v1/posts/_ID_".replace("_ID_", postId), postId);
				}
			}

			// The list-level extra is optional, so it is null-checked before comparing; only
			// "postLikeList" triggers a like-count refresh.
			if (messageList != null) {

				if (messageList.equals("postLikeList")) {
					String postId = intent.getStringExtra("post_id");
					if (isOnline()) {
						MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
						refreshLikeCount("https://www.inkwell.example/api/v1/posts/_ID_".replace("_ID_", postId), postId);
					}
				}

			}

		}
	};

	/**
	 * Turns a feed response into Listing objects. If "error" is true, the server message goes to
	 * onValue and an empty list comes back. If "success" is anything other than 1, the list is
	 * empty and no message is shown. Each numeric field is read with optString and then parsed, so
	 * a missing or non-numeric value throws NumberFormatException. That ends the whole parse, and
	 * the caller catches it.
	 */
	private List<Listing> parsePosts(JSONObject response) throws JSONException {
		List<Listing> posts = new ArrayList<Listing>();
		Log.d(logTag, response.toString());
		if (!response.getBoolean("error")) {
			// optString yields an empty string when "success" is absent, and parseInt then throws
			// instead of treating it as zero.
			if (Integer.parseInt(response.optString("success")) == 1) {
				JSONArray array = response.optJSONArray("posts");
				for (int i = 0; i < array.length(); i++) {
					JSONObject data1 = array.optJSONObject(i);
					// Each post carries a nested "user" object; getJSONObject throws if it is
					// missing, which aborts the remaining posts too.
					JSONObject data2 = array.optJSONObject(i).getJSONObject("user");
					User owner = new User(data2.optString("username"),
							Integer.parseInt(data2.optString("user_id")), data2.optString("photo"));
					String repostedBy = data1.optString("reposted");
					Listing item = new Listing(data1.optString("title"),
							data1.optString("body"),
							data1.optString("timestamp"),
							Integer.parseInt(data1.optString("post_id")),
							data1.optString("caption"),
							data1.optString("comment_view_text"),
							owner,
							Integer.parseInt(data1.optString("text_color")),
							Integer.parseInt(data1.optString("bg_color")),
							Integer.parseInt(data1.optString("text_align")),
							Integer.parseInt(data1.optString("text_size")),
							data1.optString("text_font"),
							Integer.parseInt(data1.optString("is_liked")),
							data1.optString("likes_count"),
							data1.optString("comments_count"),
							data1.optString("background_image_url"),
							data1.optString("background_image_id")
					);
					item.setReposted(repostedBy);
					item.setLanguage(data1.optString("language"));
					item.setRepostsCount(data1.optString("reposts_count"));
					// text_bg_color is set after construction and is parsed the same way, so a
					// missing value fails the whole feed.
					item.setTextBgColor(Integer.parseInt(data1.optString("text_bg_color")));
					posts.add(item);
				}
			}
		} else {
			// getString throws if the error response has no "message", and the JSONException
			// propagates to the caller.
			onValue(response.getString("message"));
		}
		return posts;
	}

	/**
	 * Reads "posts" as a single object from a post-detail response and pushes its is_liked and
	 * likes_count into the adapter entry with the matching id, then redraws the list. On an error
	 * flag it only reports the message.
	 */
	private void updateLikeCount(JSONObject response, String postId) throws JSONException {

		if (!response.getBoolean("error")) {
			JSONObject array = response.optJSONObject("posts");
			isLiked = Integer.parseInt(array.optString("is_liked"));
			likesCount = array.optString("likes_count");
			if (likesCount != null) {
				adapter.updateLikeState(Integer.valueOf(postId), likesCount, isLiked);
				adapter.notifyDataSetChanged();
			}
		} else {
			onValue(response.getString("message"));
		}
	}

	/**
	 * Returns false as soon as any permission is not granted. A null context or a null permission
	 * array skips the check and returns true, as does an empty array.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Extracts comments_count from a post-detail response. It returns null when "error" is true,
	 * after passing the message to onValue; refreshCommentCount skips the update on null.
	 */
	private String parseCommentsCount(JSONObject response) throws JSONException {

		String commentsCount = null;

		if (!response.getBoolean("error")) {
			JSONObject array = response.optJSONObject("posts");
			commentsCount = array.optString("comments_count");
		} else {
			onValue(response.getString("message"));
		}
		return commentsCount;
	}

	/**
	 * POSTs a like for postId. When the server answers with error false and success 1, it
	 * broadcasts "postLike" so other screens refresh; any exception while reading the body is only
	 * printed.
	 */
	private void sendLikeRequest(String url, final String postId) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (!response.getBoolean("error")) {
						// getInt throws if "success" is missing or not numeric, and the catch
						// below swallows it, so no broadcast is sent.
						if (response.getInt("success") == 1)
							sendPostLikedBroadcast(postId);
					} else {
						onValue(response.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (posts == null)
					return;
			}
		},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// When the server sent a body, it is read as UTF-8 JSON and its "message"
						// is shown if "error" is true; an unparsable body is ignored silently.
						// With no response body, the Volley error subclass is mapped to a fixed
						// text. Any subclass not listed returns without showing anything.
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				// Both headers are built on each send, so the authapi value comes from the helper
				// at that moment while the token is the one captured in onCreateView.
				params.put("authtoken", authToken);
				params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				return params;
			}
		};
		// Under Volley's DefaultRetryPolicy the first timeout is 5000 ms and up to 2 retries
		// follow, each raising the timeout by timeout × 2.0, which gives 5000, 15000 and then
		// 45000 ms before the error listener runs.
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		request.setShouldCache(false);
		// The "LIKE" tag lets likePost cancel a like still pending before sending a new one.
		MyApplication.getInstance().addToRequestQueue(request, "LIKE");
	}

	/**
	 * Same flow as sendLikeRequest but with DELETE to the unlike endpoint, under the "UNLIKE" tag.
	 * On success it sends the same "postLike" broadcast, so listeners treat like and unlike alike
	 * and fetch the fresh state themselves.
	 */
	private void sendUnlikeRequest(String url, final String postId) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (!response.getBoolean("error")) {
						if (response.getInt("success") == 1)
							sendPostLikedBroadcast(postId);
					} else {
						onValue(response.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (posts == null)
					return;
			}
		},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("authtoken", authToken);
				params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				return params;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");
	}

	/**
	 * Deletes a post after confirmation in showDeleteDialog. On success it reports "Post deleted",
	 * removes the item at selectedPosition rather than looking it up by id, and then broadcasts
	 * "postDeleted" so other screens drop it too.
	 */
	private void sendDeleteRequest(String url, final String postId) {
		request = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (!response.getBoolean("error")) {
						if (Integer.parseInt(response.optString("success")) == 1) {
							onValue("Post deleted");
							// Relies on selectedPosition still pointing at the same row that was
							// chosen when the menu opened; a list reload in between would shift
							// it.
							adapter.removeAt(selectedPosition);
							adapter.notifyDataSetChanged();
							broadcastPostDeleted(postId);
						}
					} else {
						onValue(response.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				// The token is read from the helper's current user on each send, unlike the like
				// requests that use the authToken field.
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				return headers;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		MyApplication.getInstance().addToRequestQueue(request);
	}

	/**
	 * GETs a single post and writes its comment count into the matching adapter item. A null
	 * count, meaning an error response or an exception, leaves the list unchanged.
	 */
	private void refreshCommentCount(String url, final String postId) {

		request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {
					// The result goes into the commentsCount field, so on an exception the value
					// from an earlier refresh stays and is applied again below.
					commentsCount = parseCommentsCount(response);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (commentsCount != null) {
					if (adapter != null) {
						adapter.updateItemText(Integer.valueOf(postId), commentsCount);
						adapter.notifyDataSetChanged();
					}
				}

			}
		},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				return headers;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		request.setShouldCache(false);
		// Shares the USER_POST_LIST tag with refreshLikeCount, which is what the receiver cancels
		// before each refresh.
		MyApplication.getInstance().addToRequestQueue(request, "USER_POST_LIST");

	}

	/**
	 * GETs a single post and hands the response to updateLikeCount; parse failures are only
	 * printed.
	 */
	private void refreshLikeCount(String url, final String postId) {

		request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {
					updateLikeCount(response, postId);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				return headers;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		MyApplication.getInstance().addToRequestQueue(request, "USER_POST_LIST");

	}

	public void onLoadMore(int page) {

	}

	/**
	 * Shows the spinner, hides the floating button, then fetches the feed. On success it parses
	 * the posts and installs a fresh adapter, scroll listener and item animator. On failure it
	 * shows the button again so the user can retry, and reports the error.
	 */
	private void loadPosts(String url) {
		refreshLayout.setRefreshing(true);
		setFabVisibility(View.GONE);
		request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				refreshLayout.setRefreshing(false);
				try {
					// If parsePosts throws, posts keeps its previous contents and the adapter
					// below is rebuilt from them.
					posts = parsePosts(response);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (posts != null) {
					// The fragment is passed both as the adapter's callback and, on the next line,
					// as its action listener, so taps on items come back to the methods of this
					// class.
					adapter = new WinnerFeedAdapter(getActivity(), posts, FeedItemCallback.this, tag, showBoostOption);
					adapter.setActionListener(FeedItemCallback.this);
					recyclerView.setAdapter(adapter);
					// setOnScrollListener replaces only the single legacy listener, so the
					// endless-scroll listener added with addOnScrollListener in onCreateView stays
					// attached.
					recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
						@Override
						public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
							TouchTracker.getInstance().onScrolled(recyclerView, dx, dy);
						}
					});
					recyclerView.setItemAnimator(new NotificationItemAnimator());
				}

			}
		},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Restoring the button on failure is what lets refreshOrLoadMore be
						// triggered again.
						setFabVisibility(View.VISIBLE);
						refreshLayout.setRefreshing(false);
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				return headers;
			}

			@Override
			protected VolleyError parseNetworkError(VolleyError volleyError) {
				return super.parseNetworkError(volleyError);
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		request.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(request);

	}

	/**
	 * True only while attached to an activity and the active network reports connected; a detached
	 * fragment counts as offline.
	 */
	private boolean isOnline() {
		boolean isOnline = false;
		if (getActivity() != null) {
			ConnectivityManager cm = (ConnectivityManager)
					getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				isOnline = true;
			}
		}
		return isOnline;
	}

	/**
	 * Notifies other screens that a post was deleted; this fragment's own receiver ignores
	 * "postDeleted", because it already removed the row itself.
	 */
	private void broadcastPostDeleted(String post_id) {
		Intent intent = new Intent("LocalBroadcast");
		intent.putExtra("message", "postDeleted");
		intent.putExtra("post_id", post_id);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	/**
	 * The "none" list extra makes receivers that check message_list skip their like-list branch,
	 * and this fragment's receiver does nothing with "postLike".
	 */
	private void sendPostLikedBroadcast(String postId) {
		Intent intent = new Intent("LocalBroadcast");
		intent.putExtra("message", "postLike");
		intent.putExtra("message_list", "none");
		intent.putExtra("post_id", postId);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	/**
	 * POSTs a follow request. A success value other than 1 shows a generic message, while a
	 * successful follow shows nothing. A non-numeric success value throws inside the try and is
	 * only printed.
	 */
	private void sendFollowRequest(String url) {
		request = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (!response.getBoolean("error")) {
						int success = Integer.valueOf(response.getString("success"));
						if (success != 1) {
							onValue("Something went wrong");
						}
					} else {
						onValue(response.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				return headers;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		MyApplication.getInstance().addToRequestQueue(request, "FOLLOW");
	}

	/**
	 * DELETE counterpart of sendFollowRequest. It uses the same "FOLLOW" tag, so followUser and
	 * unfollowUser each cancel whichever of the two is still pending.
	 */
	private void sendUnfollowRequest(String url) {
		request = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (!response.getBoolean("error")) {
						int success = Integer.valueOf(response.getString("success"));
						if (success != 1) {
							onValue("Something went wrong");
						}
					} else {
						onValue(response.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				return headers;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		MyApplication.getInstance().addToRequestQueue(request, "FOLLOW");
	}

	/**
	 * Draws imageBitmap onto inBitmap as a watermark with the androidwm_light library and returns
	 * the combined bitmap; no blurring is done despite the name.
	 */
	public Bitmap blurBitmap(Bitmap inBitmap, Bitmap imageBitmap) {

		// The vertical position comes from the height of the base bitmap. For example, a height of
		// 700 gives 1 − 70/700 = 0.9, and a height of 350 gives 0.8. A height of 0 would divide by
		// zero, and the float result would be negative infinity.
		float radius = 1.0f - ((float) 70 / inBitmap.getHeight());
		com.watermark.androidwm_light.bean.WatermarkImage builder = new com.watermark.androidwm_light.bean.WatermarkImage(imageBitmap).setPositionX(0.0).setPositionY(radius).setImageAlpha(500).setSize(0.25);
		return com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), inBitmap).loadWatermarkImage(builder).getWatermark().getOutputImage();
	}

	/**
	 * For post_type 1, which showPostMenu passes for the user's own posts, it opens the delete
	 * confirmation; any other value opens ReportActivity with the id as a string. Offline, it only
	 * reports no connection.
	 */
	@Override
	public void onPostAction(int post_id, int post_type) {

		TouchTracker.getInstance().hideContextMenu();
		if (isOnline()) {
			if (post_type == 1) {
				showDeleteDialog(post_id);
			} else {
				Intent intent = new Intent(getActivity(), ReportActivity.class);
				intent.putExtra("post_id", String.valueOf(post_id));
				startActivity(intent);
			}
		} else {
			onValue("No internet connection");
		}
	}

	/**
	 * Starts the share flow for one post. It records the post's view root, id, attribution and
	 * unescaped caption in fields, tells the user the caption will be on the clipboard, and then
	 * goes through the permission check to the share dialog.
	 */
	@Override
	public void onOptionSelected(int position, View view) {
		String caption = null;
		String username = null;
		Listing item = adapter.findItemById(position);
		imageRoot = null;
		// Clearing imageRoot first means a view without vImageRoot leaves the field null instead
		// of keeping the previous post's view.
		imageRoot = (FrameLayout) view.findViewById(R.id.vImageRoot);
		if (item != null) {
			this.postId = String.valueOf(item.getPostId());
			username = item.getOwner().getUsername();
			caption = item.getCaption();
			attribution = "Posted by @" + username;
		}
		// The server uses the literal "none" for an empty caption, which becomes an empty string;
		// any other caption has its HTML entities decoded for display.
		if (caption.equals("none")) {
			caption = "";
		} else {
			caption = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption);
		}

		onValue("Caption copied to clipboard, paste before sharing.");
		this.caption = caption;
		checkPermissionsAndShare();
	}

	/**
	 * Opens the edit screen for a post the user wrote. Reposted items are refused. Styling and ids
	 * travel as intent extras, all converted to strings except background_image_id and language.
	 */
	@Override
	public void onEditPost(int position, ViewGroup root) {

		TouchTracker.getInstance().hideContextMenu();

		// The argument is the post id that showPostMenu forwarded, looked up with findItemById,
		// not a list index.
		Listing item = adapter.findItemById(position);

		// "true" is the reposted flag that parsePosts stores through setReposted.
		if (item.getReposted().equals("true")) {
			onValue("Reposted post cannot be edited");
		} else {

			String title = null;
			String subtitle = null;
			String url = null;
			String username = null;

			if (item != null) {
				title = item.getTitle();
				subtitle = item.getBody();
				username = item.getOwner().getUsername();
				url = item.getCaption();
			}

			// The text fields travel through the "SELNEZO" preferences rather than the intent.
			// Each commit writes synchronously, so they are stored before the edit screen starts.
			prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
			prefsEditor.commit();
			prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(subtitle));
			prefsEditor.commit();
			prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(url));
			prefsEditor.commit();

			// The edit screen reads these extras together with the "SELNEZO" values committed
			// above, and "EDIT" marks it as an edit rather than a new post.
			Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
			intent.putExtra("post_id", String.valueOf(item.getPostId()));
			intent.putExtra("text_color", String.valueOf(item.getTextColor()));
			intent.putExtra("bg_color", String.valueOf(item.getBgColor()));
			intent.putExtra("text_size", String.valueOf(item.getTextSize()));
			intent.putExtra("text_align", String.valueOf(item.getTextAlign()));
			intent.putExtra("font_type", String.valueOf(item.getTextFont()));
			intent.putExtra("background_image_url", String.valueOf(item.getBackgroundImageUrl()));
			intent.putExtra("background_image_id", item.getBackgroundImageId());
			intent.putExtra("text_bg_color", String.valueOf(item.getTextBgColor()));
			intent.putExtra("language", item.getLanguage());
			intent.putExtra("post_type", "EDIT");
			startActivity(intent);
		}
	}

	/**
	 * Writes the bitmap as a PNG under an app folder in external storage and asks the media
	 * scanner to index it. The outcome goes through onValue: saved, already saved, or an error on
	 * any exception. An existing file with the same name is never overwritten.
	 */
	public void saveImageToGallery(Bitmap bitmap, String filename) {
		String state = "notStored";
		final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Inkwell";
		File dir = new File(path);
		// mkdir creates only this one level; if it fails, the stream below throws and the user
		// sees the error text.
		if (!dir.exists()) {
			dir.mkdir();
		}

		// Names come from the post id, so saving post 42 twice writes "Image-42.png" once and then
		// reports it as already saved.
		File file = new File(dir, filename);
		if (!file.exists()) {
			try {
				FileOutputStream outstr = new FileOutputStream(file);
				// PNG is lossless, so Android ignores the quality value 90.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, outstr);
				outstr.flush();
				outstr.close();

				// From KitKat on, only the new file is scanned; older releases get a media-mounted
				// broadcast for the whole external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(file);
					intent.setData(contentUri);
					getActivity().sendBroadcast(intent);

				} else {

					getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://" + Environment.getExternalStorageDirectory())));

				}
				state = "success";
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (file.exists()) {
			state = "storedAlready";
		}
		String response = (state.equals("success")) ? "Image saved" :
				(state.equals("storedAlready") ? "Image already saved" : "Something went wrong. Please try again later.");
		onValue(response);
	}

	public void setFabVisibility(int visibility) {
		fab.setVisibility(visibility);
	}

	/**
	 * Runs a web search with the post's text to look for copies. Title and body are joined,
	 * skipping whichever is the literal "none". For example, title "Rain" and body "falls softly"
	 * give "Rain falls softly", and title "none" gives just the body. A missing item gives an
	 * empty query.
	 */
	@Override
	public void onSearchClick(int position, ViewGroup root) {

		TouchTracker.getInstance().hideContextMenu();

		String title = null;
		String subtitle = null;
		Listing item = adapter.findItemById(position);

		if (item != null) {
			title = item.getTitle();
			subtitle = item.getBody();
		}

		// Any exception is swallowed, including the one thrown when no app can open the search
		// URL, so the tap then does nothing.
		try {
			if (title != null && subtitle != null) {
				if (title.equals("none")) {
					subtitle = subtitle;
				} else {
					if (subtitle.equals("none")) {
						subtitle = title;
					} else {
						subtitle = title + " " + subtitle;
					}
				}
			} else {
				subtitle = "";
			}
			if (subtitle != null) {
				// Uri.encode percent-escapes spaces and other reserved characters, so the text
				// stays one query string after the hash.
				Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(subtitle));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the other user's profile, animating from the tapped view. The username is read from
	 * that view's username TextView rather than from the adapter.
	 */
	@Override
	public void onProfileClicked(View v) {
		int[] startingLocation = new int[2];
		v.getLocationOnScreen(startingLocation);
		// Moves the x coordinate to the view's horizontal centre; for example, a view at left 100
		// and width 200 starts the animation at x 200.
		startingLocation[0] += v.getWidth() / 2;
		TextView txtUsername = (TextView) v.findViewById(R.id.username);
		String username = txtUsername.getText().toString();
		OtherUserProfile.openProfile(startingLocation, getActivity(), username);
		getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Despite its name, this opens the post menu. It stores the row position for a later delete
	 * and chooses the menu variant by comparing the post owner's id with the signed-in user's id.
	 */
	@Override
	public void onLikeClicked(View v, int item_id, int user_id, int position) {

		selectedPosition = position;
		int userId = MyApplication.getInstance().getHelper().getUser().getUserId();
		boolean userPost = (user_id == userId);
		int viewType;
		if (userPost) {
			viewType = 1;
		} else {
			viewType = 0;
		}

		// The window's root view is handed on so that later actions such as search and edit
		// receive a ViewGroup; they only pass it along.
		ViewGroup root = (ViewGroup) v.getRootView();
		showPostMenu(root, item_id, user_id, position, viewType);
	}

	/**
	 * Opens the comments screen. The "type" argument is what goes into the post_id extra, and
	 * user_post is "yes" only when the given username equals the signed-in user's. Only the
	 * vertical screen position is sent for the opening animation.
	 */
	@Override
	public void onShareClicked(View v, int item_id, int type, String username) {
		String user = null;
		Intent i = new Intent(getActivity(), CommentsActivity.class);
		int[] startingLocation = new int[2];
		v.getLocationOnScreen(startingLocation);
		i.putExtra("arg_drawing_start_location", startingLocation[1]);

		if (username.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
			user = "yes";
		} else {
			user = "no";
		}

		i.putExtra("user_post", user);
		i.putExtra("post_id", String.valueOf(type));
		startActivity(i);
		getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Renders the view into a bitmap, adds the selnezo drawable as a watermark through blurBitmap,
	 * and passes the result to shareImage with the lowercase target key.
	 */
	public void shareViewAsImage(View root, String app) {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		// A translucent fill is painted first (alpha 100 of 255, about 39% opacity) so that
		// transparent parts of the view still come out with a tinted background.
		c.drawARGB(100, 225, 225, 255);
		root.draw(c);
		Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
		bitmap = blurBitmap(bitmap, image);
		shareImage(bitmap, app);
	}

	/**
	 * Builds the per-post menu dialog. isOwn 0 gives the layout with a repost button, and any
	 * other value gives the layout with an edit button. Both layouts must contain btnPlagiarism
	 * and btnReport, because those are looked up after the branch and a missing one would throw on
	 * setOnClickListener.
	 */
	public void showPostMenu(final ViewGroup root, final int postId, final int userId,
	                         final int position, final int isOwn) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (isOwn == 0) {
			dialog.setContentView(R.layout.dialog_view_context_menu);
			Button btnRepost = (Button) dialog.findViewById(R.id.btnRepost);
			btnRepost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onRepostClick(postId, root);
				}
			});

		} else {
			dialog.setContentView(R.layout.dialog_view_context_menu_delete);
			Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit);
			btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onEditPost(postId, root);
				}
			});
		}

		Button btnPlagiarism = (Button) dialog.findViewById(R.id.btnPlagiarism);
		btnPlagiarism.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				onSearchClick(postId, root);
			}
		});

		// The report button goes through onPostAction with isOwn, so on the user's own post it
		// leads to the delete confirmation instead of a report.
		Button btnReport = (Button) dialog.findViewById(R.id.btnReport);
		btnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				onPostAction(postId, isOwn);
			}
		});
		dialog.show();
	}

	/**
	 * All user-facing text in this class ends here. Without a ValueCallback host the messages are
	 * dropped.
	 */
	@Override
	public void onValue(String response) {
		if (listener != null) {
			listener.onValue(response);
		}
	}

	/**
	 * Cancels any pending unlike before sending a new one, so repeated taps leave only the latest
	 * request in the queue; the caption argument is not used.
	 */
	public void unlikePost(String caption, int post_id) {
		MyApplication.getInstance().cancelPendingRequests("UNLIKE");
		String url = "https://www.inkwell.example/api/v1/posts/_ID_/unlike".replace("_ID_", String.valueOf(post_id));
		sendUnlikeRequest(url, String.valueOf(post_id));
	}

	/**
	 * Only stops the spinner; no data is reloaded here. The swipe gesture is disabled in
	 * onCreateView in any case.
	 */
	@Override
	public void onRefresh() {
		final SwipeRefreshLayout mSwipeRefreshLayout =
				refreshLayout;
		mSwipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Empties the current adapter at once, resets the page counter, and reloads from feedUrl when
	 * online. Offline, the floating button stays visible for a retry, and the message is sent only
	 * while attached.
	 */
	public void refreshFeed() {
		if (adapter != null) {
			adapter.clearItems();
		}
		currentPage = startPage;
		if (isOnline()) {
			if (feedUrl != null) {
				loadPosts(feedUrl);
			}
		} else {
			setFabVisibility(View.VISIBLE);
			if (getActivity() != null) {
				onValue("No internet connection");
			}
		}
	}

	/**
	 * Logs three analytics events, engagement and consumption with medium "like" and a bare "like"
	 * event. It then cancels any pending like and sends a new one.
	 */
	public void likePost(int post_id) {
		Bundle params = new Bundle();
		params.putString("medium", "like");
		analytics.logEvent("engagement", params);
		Bundle params2 = new Bundle();
		params2.putString("medium", "like");
		analytics.logEvent("consumption", params2);
		Bundle params3 = new Bundle();
		analytics.logEvent("like", params3);
		MyApplication.getInstance().cancelPendingRequests("LIKE");
		String url = "https://www.inkwell.example/api/v1/posts/_ID_/like".replace("_ID_", String.valueOf(post_id));
		sendLikeRequest(url, String.valueOf(post_id));
	}

	/**
	 * The argument is a post id from showPostMenu; it is looked up in the adapter to get the id
	 * string for the repost confirmation. An id not in the adapter throws a NullPointerException.
	 */
	@Override
	public void onRepostClick(int score, ViewGroup root) {

		TouchTracker.getInstance().hideContextMenu();
		final String id = String.valueOf(adapter.findItemById(score).getPostId());
		showRepostDialog(id);

	}

	/**
	 * Writes the bitmap to the cache file that the share helpers read, then dispatches on a
	 * lowercase key: "whatsapp", "others" or "instagram". Any other key writes the file and
	 * launches nothing. A write failure shows a toast instead.
	 */
	public void shareImage(Bitmap bitmap, String app) {
		boolean saved = false;
		try {
			// All share targets read this one file, images/image.png in the cache directory, so
			// each share replaces the previous image, and the helpers below depend on this write
			// having just succeeded.
			File cachePath = new File(getActivity().getCacheDir(), "images");
			cachePath.mkdirs(); // don't forget to make the directory
			FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (saved) {

			switch (app) {

				case "whatsapp":
					shareToWhatsapp();
					break;

				case "others":
					shareViaChooser();
					break;

				case "instagram":
					shareToInstagram();
					break;

			}

		} else {
			Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the list of users who liked the post, using the count and post id that the row view
	 * displays. A count of 0 only shows a message, and count text that is not a number makes
	 * Integer.valueOf throw.
	 */
	@Override
	public void onRepostClicked(View view) {

		TextView repostView = (TextView) view.findViewById(R.id.txtLike);
		int count = Integer.valueOf(repostView.getText().toString());
		if (count == 0) {
			onValue("no likes");
		} else {
			TextView pid = (TextView) view.findViewById(R.id.post_id);
			String post_id = pid.getText().toString();
			Intent intent = new Intent(getActivity(), UsersListActivity.class);
			String url = "https://www.inkwell.example/api/v1/posts/_ID_/likes".replace("_ID_", String.valueOf(post_id));
			intent.putExtra("url", url);
			intent.putExtra("tag", "Likers");
			startActivity(intent);
		}
	}

	/**
	 * Confirmation dialog for nominating a post. It reuses the logout_dialog layout, whose
	 * btnGallery view holds the description text. Accepting sends boostPost and logs a "boost"
	 * event.
	 */
	public void showBoostDialog(String post_id) {
		final String postId = post_id;
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.logout_dialog);
		TextView description = (TextView) dialog.findViewById(R.id.btnGallery);
		description.setText("You can nominate your post to be considered for reposting by community veterans.\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.");
		Button button = (Button) dialog.findViewById(R.id.btnAccept);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				boostPost(postId);
				Bundle event = new Bundle();
				analytics.logEvent("boost", event);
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
	 * Puts the caption plus a follow line for the signed-in user on the clipboard under the label
	 * "Caption : ", before the image share starts. The app keys here are capitalised, unlike the
	 * lowercase keys in shareImage.
	 */
	public void copyShareCaption(String app, String caption) {

		String copyCaption;
		String message = null;

		switch (app) {

			case "Instagram":
				message = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() +
						" on @inkwellapp\n\n" +
						"#inkwell #poems #poetry " +
						" #writersnetwork #quotes #quote #writersofinstagram #stories #ttt " +
						"#quoteoftheday #writersofig #writersofinkwell  #wordporn #writing #writer ";
				break;

			case "Whatsapp":
				message = "\nFollow my writings on " +
						"www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell ";
				break;

			case "Facebook":
				message = "\nFollow my writings on " +
						"www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell @Inkwell";
				break;

			case "Others":
				message = "\nFollow my writings on " +
						"www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell ";
				break;

			default:
				break;
		}

		copyCaption = "Caption : ";

		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(copyCaption, caption + "\n" + message);
		clipboard.setPrimaryClip(clip);

	}

	/**
	 * The floating button's action: online, it hides the button and reloads when on the first
	 * page, otherwise it asks for the next page. Offline, it keeps the button visible and reports
	 * no connection.
	 */
	public void refreshOrLoadMore() {
		if (isOnline()) {
			setFabVisibility(View.GONE);
			if (currentPage == 1) {
				refreshFeed();
			} else {
				onLoadMore(currentPage);
			}
		} else {
			setFabVisibility(View.VISIBLE);
			onValue("No internet connection");
		}
	}

	/**
	 * Confirms a delete. Connectivity is checked again on accept, because the dialog may have
	 * stayed open while the network changed.
	 */
	public void showDeleteDialog(final int post_id) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.view_dialog_delete);
		Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isOnline()) {
					sendDeleteRequest("https://www.inkwell.example/api/v1/posts/_ID_".replace("_ID_", String.valueOf(post_id)),
							String.valueOf(post_id));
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
	 * Looks up the post by id and opens the nomination dialog; an id that is not in the adapter
	 * throws.
	 */
	@Override
	public void onBoostClick(int position, ViewGroup root) {

		TouchTracker.getInstance().hideContextMenu();
		showBoostDialog(String.valueOf(adapter.findItemById(position).getPostId()));

	}

	/**
	 * Opens the list of users who reposted the post. It reads the repost count and id from the row
	 * view, and a count of 0 only shows a message.
	 */
	@Override
	public void onCommentsClicked(View view) {

		TextView repostView = (TextView) view.findViewById(R.id.txtRepost);
		int count = Integer.valueOf(repostView.getText().toString());

		if (count == 0) {
			onValue("No reposts");
		} else {
			TextView pid = (TextView) view.findViewById(R.id.post_id);
			String post_id = pid.getText().toString();
			Intent intent = new Intent(getActivity(), UsersListActivity.class);
			String url = "https://www.inkwell.example/api/v1/posts/_ID_/reposts".replace("_ID_", String.valueOf(post_id));
			intent.putExtra("url", url);
			intent.putExtra("tag", "Reposts");
			startActivity(intent);
		}
	}

	/**
	 * POSTs a nomination for the post. It shares the "SEND_POST" tag with repostPost, so starting
	 * either one cancels the other if it is still pending. Success 1 shows a confirmation, any
	 * other value a generic error, and a JSON error the generic text.
	 */
	public void boostPost(String post_id) {

		MyApplication.getInstance().cancelPendingRequests("SEND_POST");
		String url = "https://www.inkwell.example/api/v1/posts/_ID_/boost".replace("_ID_", post_id);

		JsonObjectRequest boostRequest = new JsonObjectRequest(Request.Method.POST, url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (!response.getBoolean("error")) {
								String message = "Something went wrong";
								int success = Integer.parseInt(response.getString("success"));
								if (success == 1) {
									message = "Post successfully nominated!";
								}
								onValue(message);
							} else {
								onValue(response.getString("message"));
							}
						} catch (JSONException e) {
							onValue("Something went wrong");
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}

		) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				return headers;
			}
		};
		boostRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		boostRequest.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(boostRequest, "SEND_POST");


	}

	/**
	 * Renders a view onto a bitmap of the same size over the same translucent fill as
	 * shareViewAsImage. A view not yet laid out has zero width or height, and createBitmap throws
	 * for that.
	 */
	public Bitmap captureView(View root) {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.drawARGB(100, 225, 225, 255);
		root.draw(c);
		return bitmap;

	}

	/**
	 * Asks for the read and write storage permissions when either is missing, with request code 1.
	 * Otherwise it opens the share dialog right away using the caption field.
	 */
	public void checkPermissionsAndShare() {
		String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (!hasPermissions(getActivity(), permissions)) {
			requestPermissions(permissions, 1);
		} else {
			showShareDialog(caption);
		}
	}

	/**
	 * Only request code 1 is handled. Only the first result, the read permission, is checked
	 * before the share dialog opens from the saved caption field.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onValue("Permission granted");
					showShareDialog(caption);
				} else {
					// permission denied
					onValue("Permission denied");
				}
			}
		}
	}

	/**
	 * Confirmation dialog for reposting, using the same reused layout as the boost dialog.
	 * Accepting logs engagement, consumption and "repost" analytics events, then sends repostPost.
	 */
	public void showRepostDialog(final String post_id) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.logout_dialog);
		TextView description = (TextView) dialog.findViewById(R.id.btnGallery);
		description.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");
		Button button = (Button) dialog.findViewById(R.id.btnAccept);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Bundle params = new Bundle();
				params.putString("medium", "repost");
				analytics.logEvent("engagement", params);
				Bundle params2 = new Bundle();
				params2.putString("medium", "repost");
				analytics.logEvent("consumption", params2);
				Bundle params3 = new Bundle();
				analytics.logEvent("repost", params3);
				repostPost(post_id);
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
	 * Captures the recorded post view, adds the watermark, and shows it in the Facebook
	 * ShareDialog created in onCreateView. It uses imageRoot directly, so it must follow
	 * onOptionSelected.
	 */
	public void shareToFacebook() {
		View root = imageRoot;

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.drawARGB(100, 225, 225, 255);
		root.draw(c);
		Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
		bitmap = blurBitmap(bitmap, image);

		SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(bitmap)
				.build();
		SharePhotoContent content = new SharePhotoContent.Builder()
				.addPhoto(photo)
				.build();
		shareDialog.show(content);

	}

	/**
	 * Forwards results to the Facebook CallbackManager so the share dialog can complete its
	 * callbacks.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * POSTs a repost under the "SEND_POST" tag, with the same reply handling as boostPost.
	 */
	public void repostPost(String post_id) {

		MyApplication.getInstance().cancelPendingRequests("SEND_POST");
		String url = "https://www.inkwell.example/api/v1/posts/_ID_/repostings".replace("_ID_", post_id);

		JsonObjectRequest boostRequest = new JsonObjectRequest(Request.Method.POST, url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (!response.getBoolean("error")) {
								String message = "Something went wrong";
								int success = Integer.parseInt(response.getString("success"));
								if (success == 1) {
									message = "Post successfully reposted!";
								}
								onValue(message);
							} else {
								onValue(response.getString("message"));
							}
						} catch (JSONException e) {
							onValue("Something went wrong");
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							if (error.networkResponse != null) {
								try {
									String responseBody = new String(error.networkResponse.data, "utf-8");
									JSONObject data = new JSONObject(responseBody);
									boolean isError = data.getBoolean("error");
									if (isError) {
										onValue(data.getString("message"));
									}
								} catch (JSONException e) {
								} catch (UnsupportedEncodingException errorr) {
								}
							} else {
								String message = null;
								if (error instanceof NetworkError) {
									message = "Network issue";
								} else if (error instanceof ServerError) {
									message = "Something went wrong";
								} else if (error instanceof AuthFailureError) {
									message = "Authentication Failure";
								} else if (error instanceof ParseError) {
									message = "Something went wrong";
								} else if (error instanceof NoConnectionError) {
									message = "No internet connection";
								} else if (error instanceof TimeoutError) {
									message = "Timeout";
								} else {
									return;
								}
								onValue(message);
							}
						}
					}
				}

		) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				return headers;
			}
		};
		boostRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
				2,
				2.0f));
		boostRequest.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(boostRequest, "SEND_POST");


	}

	/**
	 * Shares the cached image and promotional text through the system chooser. The FileProvider
	 * authority must match the one declared in the manifest, or getUriForFile throws. The read-URI
	 * flag lets the receiving app open the file.
	 */
	public void shareViaChooser() {
		File root = new File(getActivity().getCacheDir(), "images");
		File fileWithinMyDir = new File(root, "image.png");
		Uri uri = FileProvider.getUriForFile(getActivity(),
				"io.mi.ra.kee.fileprovider", fileWithinMyDir);
		if (uri != null) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			String message = attribution + " on Inkwell app.\n\n";
			intent.putExtra(Intent.EXTRA_TEXT, message + "Join Inkwell - a community for writers, readers and poets." +
					" " +
					"Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uri, getActivity().getContentResolver().getType(uri));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			try {
				startActivity(Intent.createChooser(intent, "Share via"));
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Something went wrong. Please try again later.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Cancels any pending follow or unfollow, then sends a follow for the given user id.
	 */
	public void followUser(String user_id) {
		MyApplication.getInstance().cancelPendingRequests("FOLLOW");
		String url = "https://www.inkwell.example/api/v1/users/_ID_/follow".replace("_ID_", user_id);
		sendFollowRequest(url);
	}

	/**
	 * If the package named in the code has a launch intent, the cached image and text are sent
	 * straight to it. Otherwise its store page is opened.
	 */
	public void shareToWhatsapp() {
		if (getActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null) {
			File root = new File(getActivity().getCacheDir(), "images");
			File fileWithinMyDir = new File(root, "image.png");
			Uri uri = FileProvider.getUriForFile(getActivity(),
					"io.mi.ra.kee.fileprovider", fileWithinMyDir);
			if (uri != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				String message = attribution + " on Inkwell app.\n\n";
				intent.putExtra(Intent.EXTRA_TEXT, message + "Join Inkwell - the most exciting social network for writers, readers and poets. \n\nDownload Inkwell and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, getActivity().getContentResolver().getType(uri));
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setPackage("com.whatsapp");
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Something went wrong. Please try again later.",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("market://details?id=com.whatsapp"));
			startActivity(i);

		}

	}

	/**
	 * Cancels any pending follow or unfollow, then sends an unfollow for the given user id.
	 */
	public void unfollowUser(String user_id) {
		MyApplication.getInstance().cancelPendingRequests("FOLLOW");
		String url = "https://www.inkwell.example/api/v1/users/_ID_/unfollow".replace("_ID_", user_id);
		sendUnfollowRequest(url);
	}

	public void shareToInstagram() {
		if (getActivity().getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null) {
			File root = new File(getActivity().getCacheDir(), "images");
			File fileWithinMyDir = new File(root, "image.png");
			Uri uri = FileProvider.getUriForFile(getActivity(),
					"io.mi.ra.kee.fileprovider", fileWithinMyDir);
			if (uri != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("image/*");
				String message = attribution + " on Inkwell app.\n\n";
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				try {
					startActivity(Intent.createChooser(intent, "Share to"));
				} catch (Exception e) {

				}
			}
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("market://details?id=com.instagram.android"));
			startActivity(i);
		}
	}

	/**
	 * Share dialog for the post recorded by onOptionSelected. Opening it logs a "share" event.
	 * Each option closes the dialog, copies the caption where needed, starts its target and logs a
	 * "share" event with its medium.
	 */
	public void showShareDialog(final String caption) {
		final Dialog shareDialog = new Dialog(getActivity());
		shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shareDialog.setContentView(R.layout.dialog_share);

		Bundle params = new Bundle();
		params.putString("method", "share_button");
		params.putString("content_type", "image");
		analytics.logEvent("share", params);

		final ImageButton btnFacebook = (ImageButton) shareDialog.findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				copyShareCaption("Facebook", caption);
				shareToFacebook();
				Bundle params = new Bundle();
				params.putString("medium", "facebook");
				params.putString("content_type", "image");
				analytics.logEvent("share", params);
			}
		});

		final ImageButton btnInstagram = (ImageButton) shareDialog.findViewById(R.id.btnInstagram);
		btnInstagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				copyShareCaption("Instagram", caption);
				shareViewAsImage(imageRoot, "instagram");
				Bundle params = new Bundle();
				params.putString("medium", "instagram");
				params.putString("content_type", "image");
				analytics.logEvent("share", params);
			}
		});

		final ImageButton btnWhatsapp = (ImageButton) shareDialog.findViewById(R.id.btnWhatsapp);
		btnWhatsapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				copyShareCaption("Whatsapp", caption);
				shareViewAsImage(imageRoot, "whatsapp");
				Bundle params = new Bundle();
				params.putString("medium", "whatsapp");
				params.putString("content_type", "image");
				analytics.logEvent("share", params);
			}
		});

		// Saving to the gallery skips the clipboard step and writes the watermarked image to the
		// file named after postId.
		LinearLayout imageSaveLayout = (LinearLayout) shareDialog.findViewById(R.id.layoutSaveImage);
		imageSaveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				Bitmap bitmap = captureView(imageRoot);
				Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
				bitmap = blurBitmap(bitmap, image);
				saveImageToGallery(bitmap, "Image-" + postId + ".png");
				Bundle params = new Bundle();
				params.putString("medium", "image_gallery");
				params.putString("content_type", "image");
				analytics.logEvent("share", params);
			}
		});

		LinearLayout shareView = (LinearLayout) shareDialog.findViewById(R.id.layout_others);
		shareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				copyShareCaption("Others", caption);
				shareViewAsImage(imageRoot, "others");
				Bundle params = new Bundle();
				params.putString("medium", "others");
				params.putString("content_type", "image");
				analytics.logEvent("share", params);
			}
		});
		shareDialog.show();
	}

	/**
	 * Keeps the host as the message sink only if it implements ValueCallback; otherwise listener
	 * stays null and messages are dropped.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (ValueCallback) context;
		} catch (ClassCastException e) {

		}
	}

	/**
	 * Sets up the Facebook share objects, analytics, the boost flag, the user data from the
	 * helper, the list, the refresh indicator and the receiver. It then starts the first load
	 * after layout. getArguments must hold the "url" and "tag" set by newInstance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(getActivity());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(getActivity());
		analytics = FirebaseAnalytics.getInstance(getActivity());
		currentFragment = this;
		View rootView = inflater.inflate(R.layout.activity_list_view_post_explore, container, false);
		fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		// "1" turns the boost option on and "0" turns it off. A null or any other value leaves it
		// false.
		if (MyApplication.getInstance().getHelper().getBoostEnabled() != null) {
			if (MyApplication.getInstance().getHelper().getBoostEnabled().equals("1")) {
				showBoostOption = true;
			} else {
				if (MyApplication.getInstance().getHelper().getBoostEnabled().equals("0")) {
					showBoostOption = false;
				}
			}
		} else {
			showBoostOption = false;
		}

		authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
		username = MyApplication.getInstance().getHelper().getUser().getUsername();
		feedUrl = getArguments().getString("url");
		tag = getArguments().getString("tag");
		// The "SELNEZO" preferences carry the text fields that onEditPost hands to the edit
		// screen.
		prefs = getActivity().getSharedPreferences("SELNEZO", 0);
		prefsEditor = prefs.edit();
		recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
		final LinearLayoutManager linearLayout = new LinearLayoutManager(getActivity());
		linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayout);
		// Forwards page requests from the endless-scroll listener to this fragment's onLoadMore.
		recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayout) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				FeedItemCallback.this.onLoadMore(page);
			}
		});

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		final SwipeRefreshLayout mSwipeRefreshLayout =
				refreshLayout;
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// Posting to the layout defers the first load until the view is attached, so the spinner
		// set here is actually drawn.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				if (isOnline()) {
					mSwipeRefreshLayout.setRefreshing(true);
					loadPosts(feedUrl);
				} else {
					mSwipeRefreshLayout.setRefreshing(false);
					onValue("No internet connection");
					setFabVisibility(View.VISIBLE);
				}
			}
		});
		mSwipeRefreshLayout.setColorSchemeResources(R.color.style_color_primary);
		// A disabled SwipeRefreshLayout ignores the pull gesture but can still show the spinner,
		// so reloads come only from the floating button and the broadcasts.
		mSwipeRefreshLayout.setEnabled(false);
		// Registered here and removed in onDestroy, so broadcasts can still arrive after the view
		// is destroyed but before the fragment is.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
				new IntentFilter("LocalBroadcast"));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshOrLoadMore();
			}
		});
		return rootView;

	}

	/**
	 * Unregisters the receiver added in onCreateView, then cancels pending requests using the
	 * activity as the tag.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
		MyApplication.getInstance().cancelPendingRequests(getActivity());
	}

	/**
	 * Cancels pending requests using the activity as the tag whenever the fragment pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MyApplication.getInstance().cancelPendingRequests(getActivity());
	}
}
