/*
 * Binds a list of Post objects to feed cards and routes taps on them. onCreateViewHolder inflates
 * the card, wraps it in a PostViewHolder and wires the click handlers once per holder;
 * onBindViewHolder then calls bind with the post at that position, which fills text, colours,
 * gravity, font, size, link handling and the background image. Handlers look up the post from the
 * holder's adapter position at tap time, then forward to the OnPostActionListener given to
 * setListener or call methods on the context cast to ListViewPostListStart. Like taps change the
 * post's count and liked flag in place and then ask for a rebind with notifyItemChanged. The list
 * is shared with the caller and grown or emptied by addItems and clearItems.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Post;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.BoldHashTagHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class PostAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

	/**
	 * The constructor replaces this with the caller's list, so addItems and clearItems change that
	 * same list object and the caller sees the change.
	 */
	private List <Post> items = new ArrayList <>();
	/**
	 * setListener must be called before the comment, repost, more, share, profile or count taps,
	 * since their handlers call this directly.
	 */
	private OnPostActionListener listener;

	/**
	 * Keeps the given list and context. The context is later passed to each PostViewHolder and
	 * cast there to Activity, so it must be an Activity.
	 */
	public PostAdapter(Context context, List <Post> items, String Operation, Boolean Key) {
		this.items = items;
		this.context = context;
	}

	/**
	 * Holds one card's views, looked up once in the constructor, plus the Picasso target of the
	 * current background load. Several checks in bind set a value in both branches, so a recycled
	 * holder does not keep the earlier post's labels or visibility.
	 */
	public class PostViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout topFeed;
		public CardView cardView;
		public ImageView profileImage;
		public TextView titleText;
		private ImageButton shareButton;
		public TextView bodyText;
		public TextView timeStampText;
		public TextView usernameText;
		public LinearLayout innerLayout;
		public FrameLayout imageRoot;
		public View likeBackground;
		public ImageView likeIcon;
		public ImageButton audioButton;
		public ImageButton likeButton;
		public ImageButton commentButton;
		private ImageButton repostButton;
		public ImageButton moreButton;
		TextView postIdText, captionText, commentCountText, likeCountText, repostCountText;
		FrameLayout videoFrame;
		private TextView unsplashText;
		LinearLayout unsplashLayout;
		private BoldHashTagHelper linkifier;
		private View rootView;
		Context context;
		private Activity activity;
		Typeface typeface;
		/**
		 * Kept so the previous request can be cancelled when this holder is bound again, so an
		 * earlier post's bitmap does not land on this card's background.
		 */
		private Target picassoTarget;

		public PostViewHolder(View v, Context context) {
			super(v);
			this.context = context;
			// The Activity is needed by the link callback in bind, for openProfile and
			// overridePendingTransition.
			this.activity = (Activity) context;
			rootView = v;

			// Initialize views
			profileImage = (ImageView) v.findViewById(R.id.profile_image);
			cardView = (CardView) v.findViewById(R.id.cv);
			usernameText = (TextView) v.findViewById(R.id.username);
			timeStampText = (TextView) v.findViewById(R.id.time_stamp);
			titleText = (TextView) v.findViewById(R.id.title);
			bodyText = (TextView) v.findViewById(R.id.body);
			commentButton = (ImageButton) v.findViewById(R.id.btnComments);
			moreButton = (ImageButton) v.findViewById(R.id.btnMore);
			likeButton = (ImageButton) v.findViewById(R.id.btnLike);
			imageRoot = (FrameLayout) v.findViewById(R.id.ImageRoot);
			RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.RelativeLayout);
			TextView user_id = (TextView) v.findViewById(R.id.user_id);
			captionText = (TextView) v.findViewById(R.id.caption);
			postIdText = (TextView) v.findViewById(R.id.post_id);
			commentCountText = (TextView) v.findViewById(R.id.txtComments);
			likeCountText = (TextView) v.findViewById(R.id.txtLike);
			videoFrame = (FrameLayout) v.findViewById(R.id.vFrameLayout);
			ImageView ImageView = (ImageView) v.findViewById(R.id.textureImage);
			innerLayout = (LinearLayout) v.findViewById(R.id.linearLayoutInner);
			likeBackground = v.findViewById(R.id.vBgLike);
			likeIcon = (ImageView) v.findViewById(R.id.ivLike);
			repostCountText = (TextView) v.findViewById(R.id.txtRepost);
			audioButton = (ImageButton) v.findViewById(R.id.btnAudio);
			topFeed = (RelativeLayout) v.findViewById(R.id.top_feed);
			unsplashLayout = (LinearLayout) v.findViewById(R.id.layout_unsplash);
			unsplashText = (TextView) v.findViewById(R.id.txtUnsplash);
			repostButton = (ImageButton) v.findViewById(R.id.btnRepost);
			shareButton = (ImageButton) v.findViewById(R.id.btnShare);
		}

		/**
		 * Probes the asset by opening and closing it; if the name cannot be opened, e.g.
		 * "fonts/Unknown.ttf", the Raleway regular asset is used instead. The one resulting
		 * typeface is applied to both title and body.
		 */
		public void loadFont(Context context, String fontName) {
			try {
				context.getAssets().open(fontName).close();
			} catch (IOException e) {
				fontName = "fonts/Raleway/Raleway-Regular.ttf";
			}
			typeface = Typeface.createFromAsset(context.getAssets(), fontName);
			titleText.setTypeface(typeface);
			bodyText.setTypeface(typeface);
		}

		/**
		 * Runs on every bind, including rebinds after a like tap; it makes a new linkifier and a
		 * new Picasso target each time, cancelling the old target's request first.
		 */
		public void bind(final Post post) {
			//avatar
			String image_url = post.getOwner().getEmail();
			// The string from getOwner().getEmail() is loaded as the avatar image URL; the
			// placeholder shows while loading and on error, and fit().centerCrop() scales it to
			// the view's size.
			Picasso.get().load(image_url).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(profileImage);

			// Make the frame at least as tall as the card is wide once it has been laid out
			videoFrame.post(new Runnable() {
				@Override
				public void run() {
					// Posted because getWidth returns 0 until the card has been laid out.
					videoFrame.setMinimumHeight(cardView.getWidth());
					videoFrame.postInvalidate();
				}
			});

			usernameText.setText(StringEscapeUtils.unescapeHtml4(post.getOwner().getName()));

			// is_boosted, parsed as a number, "1" marks a post as sponsored; anything else clears the
			// label left by a previous binding.
			if (post.getSummary().equals("1")) {
				timeStampText.setText("sponsored");
			} else {
				timeStampText.setText("");
			}

			// Unescaped twice so text escaped twice also shows as plain characters, e.g.
			// "&amp;amp;" becomes "&amp;" and then "&".
			titleText.setText(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(post.getGuid())));
			bodyText.setText(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(post.getTitle())));
			captionText.setText(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(post.getContent())));
			// getColor is the value this adapter uses as the post id, as findItemByPostId and the
			// click handlers show.
			postIdText.setText(String.valueOf(post.getColor()));
			likeCountText.setText(post.getFontName());

			// getImageUrl holds the comment count as a decimal string; negative counts show as 0,
			// e.g. "-1" gives "0" and "4" gives "4". A string that is not a number makes
			// Integer.valueOf throw NumberFormatException.
			int mCount = Integer.valueOf(post.getImageUrl());
			if (mCount < 0) {
				commentCountText.setText("0");
			} else {
				commentCountText.setText(String.valueOf(mCount));
			}

			setRepostCount(post.getPreview());
			// getLikes and getTimestamp are used as colour ints, for the image background and for
			// both text colours.
			imageRoot.setBackgroundColor(post.getLikes());
			titleText.setTextColor(post.getTimestamp());
			bodyText.setTextColor(post.getTimestamp());

			// getShares is used as a Gravity value and applied to the image root, the inner
			// layout, the body text and the title, so all four align the same way.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			);
			params.gravity = post.getShares();
			imageRoot.setLayoutParams(params);

			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			params2.gravity = post.getShares();
			innerLayout.setBackgroundColor(post.getViews());
			innerLayout.setLayoutParams(params2);
			bodyText.setGravity(post.getShares());

			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT
			);
			params3.gravity = post.getShares();
			titleText.setLayoutParams(params3);

			// getText names the font asset that loadFont tries first.
			if (context != null) {
				loadFont(context, post.getText());
			}

			int fontIndex = post.getFontIndex();
			// The title is always 7sp larger than the body: fontIndex 14 gives a 21sp title and a
			// 14sp body.
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontIndex + 7));
			bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontIndex);

			// The link colour is passed for both colour arguments and '_' and '.' as the extra
			// characters; the callback handles taps on links in captionText.
			linkifier = BoldHashTagHelper.LinkifierFactory.create(
				context.getResources().getColor(R.color.text_color_link),
				new BoldHashTagHelper.LinkCallback() {
					@Override
					public void onHashTagClicked(String link) {
						// Links starting with '#' do nothing here. An '@' mention opens that
						// profile with every '@' removed, e.g. "@user1" becomes "user1"; any other
						// link is passed to openProfile unchanged.
						if (!link.substring(0, 1).equals("#")) {
							if (link.substring(0, 1).equals("@")) {
								if (link == null) {
									return;
								}

								// getLocationOnScreen gives the card's top-left corner; adding
								// half the width moves x to the card's horizontal centre, the
								// start point passed to openProfile.
								int[] startingLocation = new int[2];
								rootView.getLocationOnScreen(startingLocation);
								startingLocation[0] += rootView.getWidth() / 2;
								OtherUserProfile.openProfile(startingLocation, activity, link.replace("@", ""));
							} else {
								int[] startingLocation = new int[2];
								rootView.getLocationOnScreen(startingLocation);
								startingLocation[0] += rootView.getWidth() / 2;
								OtherUserProfile.openProfile(startingLocation, activity, link);
							}
							// Zero for both animations means no default activity transition plays.
							activity.overridePendingTransition(0, 0);
						}
					}
				},
				context.getResources().getColor(R.color.text_color_link),
				'_',
				'.'
			);
			linkifier.attachTo(captionText);

			if (picassoTarget != null) {
				// Without this, a slow load started for an earlier post could finish later and set
				// that post's image on this card.
				Picasso.get().cancelRequest(picassoTarget);
			}
			picassoTarget = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					// The bitmap replaces the solid colour from getLikes. The placeholder and
					// error drawables go to the empty callbacks, so while loading or on failure
					// the colour stays.
					imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				}
			};

			if (post.getAuthor() != null && !post.getAuthor().getPhotoLink().isEmpty() && post.getAuthor().getPhotoLink() != null) {
				if (!post.getAuthor().getPhotoLink().isEmpty()) {
					// Backslashes are stripped from the link, e.g. "a\/b" becomes "a/b", and the
					// cleaned URL is stored with setCaption, which the credit checks below read.
					Picasso.get().load(post.getAuthor().getPhotoLink().replace("\\", ""))
						.placeholder(R.color.placeholder_color)
						.error(R.color.placeholder_color)
						.into(picassoTarget);
					post.setCaption(post.getAuthor().getPhotoLink().replace("\\", ""));
				}

				// The credit is chosen by a substring of the image URL: Unsplash, then Pexels,
				// then AI images on s3. A URL matching none clears the text.
				if (post.getCaption().contains("unsplash")) {
					// For Unsplash the photographer link is appended after the site's "@" path
					// with the utm string; for Pexels it is used as the whole href.
					unsplashText.setText(Html.fromHtml("<b>Photo by <a href=https://unsplash.com/@" + post.getAuthor().getPhotographerLink() + context.getResources().getString(R.string.utm_link) + ">" + post.getAuthor().getPhotographerName() + "</a> " + " on <a href=" + context.getResources().getString(R.string.unsplash_link) + ">Unsplash" + "</a> </b>"));
				} else if (post.getCaption().contains("pexels")) {
					unsplashText.setText(Html.fromHtml("<b>Photo by <a href=" + post.getAuthor().getPhotographerLink() + context.getResources().getString(R.string.utm_link) + ">" + post.getAuthor().getPhotographerName() + "</a> " + " on <a href=" + context.getResources().getString(R.string.pexels_link) + ">Pexels" + "</a> </b>"));
				} else if (post.getCaption().contains("s3")) {
					SpannableString spannableString = new SpannableString("Photo created by AI");
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
						}
					};
					// The span covers characters 0 to 19, the full length of "Photo created by
					// AI", so the whole label is one clickable span; its onClick has no body.
					spannableString.setSpan(clickableSpan, 0, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					unsplashText.setText(spannableString);
					unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					unsplashText.setText("");
				}
			}

			// Visibility follows the raw photo link, not the cleaned caption: an empty link hides
			// the credit row, any other shows it and makes its links tappable.
			if (post.getAuthor().getPhotoLink().equals("")) {
				unsplashText.setVisibility(View.GONE);
				unsplashLayout.setVisibility(View.GONE);
			} else {
				unsplashText.setVisibility(View.VISIBLE);
				unsplashLayout.setVisibility(View.VISIBLE);
				unsplashText.setClickable(true);
				unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
			}

			// The literal "none" marks a missing title, body or caption; each of these three
			// checks hides the matching view and shows it otherwise.
			if (!post.getGuid().equals("none")) {
				titleText.setVisibility(View.VISIBLE);
			} else {
				titleText.setVisibility(View.GONE);
			}

			if (!post.getTitle().equals("none")) {
				bodyText.setVisibility(View.VISIBLE);
			} else {
				bodyText.setVisibility(View.GONE);
			}

			if (!post.getContent().equals("none")) {
				captionText.setVisibility(View.VISIBLE);
			} else {
				captionText.setVisibility(View.GONE);
			}
		}

		public void setRepostCount(String repostCount) {
			// null, "", "null", "0" or "00" hide the repost button and count; "3" shows both with
			// "3". Any other string that is not a number makes parseInt throw
			// NumberFormatException.
			if (repostCount == null || repostCount.isEmpty() || repostCount.equals("null") || Integer.parseInt(repostCount) == 0) {
				repostButton.setVisibility(View.GONE);
				repostCountText.setVisibility(View.GONE);
			} else {
				repostButton.setVisibility(View.VISIBLE);
				repostCountText.setVisibility(View.VISIBLE);
				repostCountText.setText(repostCount);
			}
		}
	}

	/**
	 * Called once per holder from onCreateViewHolder. Most handlers read getAdapterPosition at tap
	 * time instead of capturing a position, so a reused holder reaches the post it currently
	 * shows.
	 */
	private void setClickListeners(final View itemViewer, final PostViewHolder holder) {
		holder.commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NO_POSITION means the row has no current position in the adapter, e.g. while it
				// is being removed, so the tap is ignored.
				if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
					return;
				}
				// Sends the card's root view, its position, the post id, the owner's name and
				// getHint.
				listener.onCommentClick(
					itemViewer,
					holder.getAdapterPosition(),
					items.get(holder.getAdapterPosition()).getColor(),
					items.get(holder.getAdapterPosition()).getOwner().getName(),
					items.get(holder.getAdapterPosition()).getHint()
				);
			}
		});

		holder.repostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRepostCountClick(itemViewer);
			}
		});

		holder.commentCountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
					return;
				}
				listener.onCommentClick(
					itemViewer,
					holder.getAdapterPosition(),
					items.get(holder.getAdapterPosition()).getColor(),
					items.get(holder.getAdapterPosition()).getOwner().getName(),
					items.get(holder.getAdapterPosition()).getHint()
				);
			}
		});

		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
					return;
				}
				listener.onMoreClick(v, items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
			}
		});

		holder.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
					return;
				}
				// The share callback gets the post id and the card's root view, not the tapped
				// button.
				listener.onShareClick(items.get(holder.getAdapterPosition()).getColor(), itemViewer);
			}
		});

		// Tapping the image only likes a post, it never removes the like
		holder.imageRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read once so every items.get in this handler uses the same index.
				final int position = holder.getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				final String likeCount = items.get(position).getFontName();

				Log.d("onlike_vimageroot", "onlike_vimageroot");
				// getPosition serves as the liked flag: 0 not liked, 1 liked. A first tap notifies
				// the context, which the cast requires to be a ListViewPostListStart, and raises a
				// digit-only count by one, e.g. "12" becomes "13"; a string such as "1.2k" stays
				// as it is. An already liked post is left unchanged.
				if (items.get(position).getPosition() == 0) {
					((ListViewPostListStart) context).onDelayedSignUp(items.get(position).getColor());
					if (likeCount.matches("[0-9]+") && likeCount.length() > 0) {
						int likes = Integer.parseInt(likeCount) + 1;
						items.get(position).setFontName(String.valueOf(likes));
					}
					// The tag records which heart drawable the button should show.
					holder.likeButton.setTag(R.mipmap.ic_heart_red);
					items.get(position).setPosition(1);
				}

				// The payload names the action, but only the two-argument onBindViewHolder is
				// overridden, so RecyclerView runs a full bind, which redraws the count from
				// getFontName.
				notifyItemChanged(position, "action_like_image_button");
			}
		});

		holder.audioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				// A range check instead of NO_POSITION: -1 and any index past the end of the list
				// are both rejected. The context gets the post's guid, body text, content and id.
				if (position >= 0 && position < items.size()) {
					((ListViewPostListStart) context).onSignUpRequested(
						items.get(position).getGuid(),
						items.get(position).getBodyText(),
						items.get(position).getContent(),
						items.get(position).getColor()
					);
				}
			}
		});

		// The like button toggles between liked and not liked
		holder.likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				String likeCount = items.get(position).getFontName();

				// Not liked goes to liked as on the image tap; liked goes back to not liked, the
				// owner's name and the post id go to onDelayedSignUpFeed, and a digit-only count
				// drops by one, e.g. "13" becomes "12" and "0" becomes "-1".
				if (items.get(position).getPosition() == 0) {
					((ListViewPostListStart) context).onDelayedSignUp(items.get(position).getColor());
					if (likeCount.matches("[0-9]+") && likeCount.length() > 0) {
						int likes = Integer.parseInt(likeCount) + 1;
						items.get(position).setFontName(String.valueOf(likes));
					}
					holder.likeButton.setTag(R.mipmap.ic_heart_red);
					items.get(position).setPosition(1);
				} else {
					((ListViewPostListStart) context).onDelayedSignUpFeed(items.get(position).getOwner().getName(), items.get(position).getColor());
					if (likeCount.matches("[0-9]+") && likeCount.length() > 0) {
						int likes = Integer.parseInt(likeCount) - 1;
						items.get(position).setFontName(String.valueOf(likes));
					}
					holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
					items.get(position).setPosition(0);
				}

				// As with the image tap, this payload still leads to a full bind.
				notifyItemChanged(position, "action_like_button_button");
			}
		});

		holder.topFeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Profile, like-count and repost taps pass only the card's root view, with no
				// position or id.
				listener.onProfileClick(itemViewer);
			}
		});

		holder.likeCountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLikesCountClick(itemViewer);
			}
		});

		holder.repostCountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRepostCountClick(itemViewer);
			}
		});
	}

	public void addItems(List <Post> items) {
		// Read before addAll so the range starts at the first new row: with 10 rows and 5 added,
		// rows 10 to 14 are reported as inserted.
		int startPosition = getItemCount();
		this.items.addAll(items);
		notifyItemRangeInserted(startPosition, items.size());
	}

	public void clearItems() {
		items.clear();
		// The whole list is gone, so a full refresh is reported instead of a range.
		notifyDataSetChanged();
	}

	/**
	 * Linear scan returning the first post whose getColor equals postId, or null if none matches;
	 * with duplicate ids the earliest post wins.
	 */
	public Post findItemByPostId(int postId) {
		for (Post item : items) {
			if (item.getColor() == postId) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Implemented by the host to handle card taps; pid and postid carry the getColor value, and v
	 * is the card's root view except in onMoreClick, where it is the tapped button.
	 */
	public interface OnPostActionListener {
		void onCommentClick(View v, int position, int postid, String display_name, String hint);

		void onLikesCountClick(View v);

		void onRepostCountClick(View v);

		void onShareClick(int pid, View v);

		void onMoreClick(View v, int pid, int userID, int position);

		void onProfileClick(View v);
	}

	public void setListener(OnPostActionListener listener) {
		this.listener = listener;
	}

	RecyclerView.Adapter delegateAdapter;
	/**
	 * Set by the constructor and handed to each PostViewHolder created in onCreateViewHolder.
	 */
	public Context context;

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return delegateAdapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		// One type, 1, for every position, so onCreateViewHolder builds a PostViewHolder with
		// listeners for each row and the cast in onBindViewHolder holds.
		return 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		((PostViewHolder) viewHolder).bind(items.get(position));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		switch (viewType) {
			case 0:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main, parent, false);
				return new DefaultViewHolder(view, context);
			case 1:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_editor_choice, parent, false);
				PostViewHolder viewHolder = new PostViewHolder(view, context);
				setClickListeners(view, viewHolder);
				return viewHolder;
			default:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_editor_choice, parent, false);
				PostViewHolder defaultHolder = new PostViewHolder(view, context);
				setClickListeners(view, defaultHolder);
				return defaultHolder;
		}
	}

	class DefaultViewHolder extends RecyclerView.ViewHolder {
		public DefaultViewHolder(View v, Context context) {
			super(v);
		}
	}
}
