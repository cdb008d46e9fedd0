/*
 * Custom item animator for feed rows that plays a like animation when an item is updated with a
 * String payload. recordPreLayoutInformation turns such an update into a HeartPayload, and
 * animateChange then rotates and bounces the like button, adding a grow-and-fade burst over the
 * row when the payload is "action_like_image_button". Each running set is stored per holder in one
 * of two maps; its end listener removes that entry and dispatchAnimationFinished is sent only once
 * the holder is in neither map. animateAdd slides newly reached rows up from the bottom of the
 * screen.
 */
package app.feed.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.R;

import app.ScreenUtils;
import app.feed.adapter.FeedAdapter.FeedViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeartItemAnimator2 extends androidx.recyclerview.widget.DefaultItemAnimator {

    /**
     * Despite its name this map holds the burst set from animateButtonSwap, while changeAnimations
     * holds the rotate-and-bounce set; finishIfIdle checks both before reporting the holder
     * finished.
     */
    Map<RecyclerView.ViewHolder, AnimatorSet> removeAnimations = new HashMap<>();
    Map<RecyclerView.ViewHolder, AnimatorSet> changeAnimations = new HashMap<>();
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * A tension of 4 overshoots past full size further than the default of 2 before settling.
     */
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    /**
     * animateAdd raises this by one per animated add, whatever the position. From -2, an add at
     * position 0 animates and sets it to -1, one at 1 animates and sets 0; a later add at position
     * 0 fails 0 > 0 and finishes at once.
     */
    private int lastAnimatedPosition = -2;

    @Override public boolean animateChange(final RecyclerView.ViewHolder oldHolder, final RecyclerView.ViewHolder newHolder,
            RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
        // Cancelling fires each old set's end listener, which clears its map entry, so the new
        // sets start from a clean state for this holder.
        cancelAnimations(newHolder);

        // Only a HeartPayload built from a String payload triggers animation here. Any other
        // change goes to the superclass.
        if (preInfo instanceof HeartPayload) {
            final HeartPayload heartPayload = (HeartPayload) preInfo;
            // The cast assumes every updated holder with a heart payload is a FeedViewHolder; any
            // other type throws ClassCastException.
            FeedViewHolder holder = (FeedViewHolder)newHolder;

            animateLikeChange(holder);

            if ("action_like_image_button".equals(heartPayload.payload)) {
                animateButtonSwap(holder);
            }
            // False tells RecyclerView that no runPendingAnimations call is needed, because the
            // sets were already started above.
            return false;
        }
        // Changes without a heart payload get the default cross-fade.
        return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
    }

    /**
     * Rotation runs 300 ms first, then both scale bounces run together for 300 ms, about 600 ms in
     * all.
     */
    private void animateLikeChange(final FeedViewHolder holder) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(holder.likeButton, "rotation", 0f, 360f);
        rotationAnim.setDuration(300);
        rotationAnim.setInterpolator(accelerateInterpolator);

        ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(holder.likeButton, "scaleX", 0.2f, 1f);
        bounceAnimX.setDuration(300);
        bounceAnimX.setInterpolator(overshootInterpolator);

        ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(holder.likeButton, "scaleY", 0.2f, 1f);
        bounceAnimY.setDuration(300);
        bounceAnimY.setInterpolator(overshootInterpolator);
        bounceAnimY.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
               // The image swap happens when the bounce starts, so the new heart appears while
               // growing from 0.2 scale; the current tag decides which of the two images is shown
               // next.
               if (holder.likeButton.getTag() == Integer.valueOf(R.mipmap.ic_action_heart_outline)) {
                   holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
               }
               else if(holder.likeButton.getTag() == Integer.valueOf(R.mipmap.ic_heart_red))
                {
                   holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
               }
            }
        });

        animatorSet.addListener(new AnimatorListenerAdapter() {
            // The set's end also fires when it is cancelled, so its end is where the entry is cleared.
            @Override public void onAnimationEnd(Animator animation) {
                changeAnimations.remove(holder);
                finishIfIdle(holder);
            }
        });

        animatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
        animatorSet.start();
        // The set goes into the map after start, and finishIfIdle cannot report the holder until
        // this entry is gone again.
        changeAnimations.put(holder, animatorSet);
    }

    /**
     * Shows the background and icon overlays at one tenth size. The background grows over 200 ms
     * and fades from 150 to 350 ms; the icon grows over 300 ms, then shrinks to zero from 300 to
     * 600 ms, after which both overlays are hidden.
     */
    private void animateButtonSwap(final FeedViewHolder holder) {
        holder.likeBackground.setVisibility(View.VISIBLE);
        holder.likeIcon.setVisibility(View.VISIBLE);
        holder.likeBackground.setScaleY(0.1f);
        holder.likeBackground.setScaleX(0.1f);
        holder.likeBackground.setAlpha(1f);
        holder.likeIcon.setScaleY(0.1f);
        holder.likeIcon.setScaleX(0.1f);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator bgScaleYAnim = ObjectAnimator.ofFloat(holder.likeBackground, "scaleY", 0.1f, 1f);
        bgScaleYAnim.setDuration(200);
        bgScaleYAnim.setInterpolator(decelerateInterpolator);
        ObjectAnimator bgScaleXAnim = ObjectAnimator.ofFloat(holder.likeBackground, "scaleX", 0.1f, 1f);
        bgScaleXAnim.setDuration(200);
        bgScaleXAnim.setInterpolator(decelerateInterpolator);
        ObjectAnimator bgAlphaAnim = ObjectAnimator.ofFloat(holder.likeBackground, "alpha", 1f, 0f);
        bgAlphaAnim.setDuration(200);
        bgAlphaAnim.setStartDelay(150);
        bgAlphaAnim.setInterpolator(decelerateInterpolator);

        ObjectAnimator imgScaleUpYAnim = ObjectAnimator.ofFloat(holder.likeIcon, "scaleY", 0.1f, 1f);
        imgScaleUpYAnim.setDuration(300);
        imgScaleUpYAnim.setInterpolator(decelerateInterpolator);
        ObjectAnimator imgScaleUpXAnim = ObjectAnimator.ofFloat(holder.likeIcon, "scaleX", 0.1f, 1f);
        imgScaleUpXAnim.setDuration(300);
        imgScaleUpXAnim.setInterpolator(decelerateInterpolator);

        ObjectAnimator imgScaleDownYAnim = ObjectAnimator.ofFloat(holder.likeIcon, "scaleY", 1f, 0f);
        imgScaleDownYAnim.setDuration(300);
        imgScaleDownYAnim.setInterpolator(accelerateInterpolator);
        ObjectAnimator imgScaleDownXAnim = ObjectAnimator.ofFloat(holder.likeIcon, "scaleX", 1f, 0f);
        imgScaleDownXAnim.setDuration(300);
        imgScaleDownXAnim.setInterpolator(accelerateInterpolator);

        animatorSet.playTogether(bgScaleYAnim, bgScaleXAnim, bgAlphaAnim, imgScaleUpYAnim, imgScaleUpXAnim);
        // The shrink is chained to the Y grow animation, so it starts when that one ends at 300
        // ms.
        animatorSet.play(imgScaleDownYAnim).with(imgScaleDownXAnim).after(imgScaleUpYAnim);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                removeAnimations.remove(holder);
                // Hiding the overlays here also covers a cancelled set, since cancel fires
                // onAnimationEnd too.
                resetButtons(holder);
                finishIfIdle(holder);
            }
        });

        animatorSet.start();
        removeAnimations.put(holder, animatorSet);
    }

    /**
     * Called before new animations start and from endAnimation; each cancel removes the entry
     * through that set's own end listener.
     */
    private void cancelAnimations(RecyclerView.ViewHolder viewHolder) {
        if (removeAnimations.containsKey(viewHolder)) {
            removeAnimations.get(viewHolder).cancel();
        }
        if (changeAnimations.containsKey(viewHolder)) {
            changeAnimations.get(viewHolder).cancel();
        }
    }

    /**
     * With both sets running, the first to end finds the other still in its map and does nothing;
     * the later one dispatches, so RecyclerView hears of the holder once.
     */
    private void finishIfIdle(FeedViewHolder holder) {
        if (!removeAnimations.containsKey(holder) && !changeAnimations.containsKey(holder)) {
            dispatchAnimationFinished(holder);
        }
    }

    private void resetButtons(FeedViewHolder holder) {
        holder.likeBackground.setVisibility(View.INVISIBLE);
        holder.likeIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Returning true makes RecyclerView reuse the same holder for a change, so the heart animation
     * plays on the visible row instead of on a cross-faded copy.
     */
    @Override public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        return true;
    }

    @Override public void endAnimation(RecyclerView.ViewHolder item) {
        super.endAnimation(item);
        cancelAnimations(item);
    }

    @Override public void endAnimations() {
        super.endAnimations();
        // The values are copied into a list because each cancel fires an end listener that removes
        // from the map, which would break iteration over the live collection.
        for (AnimatorSet animatorSet : new ArrayList<>(removeAnimations.values())) {
            animatorSet.cancel();
        }
        for (AnimatorSet animatorSet : new ArrayList<>(changeAnimations.values())) {
            // Change sets are ended, not cancelled, so the like button jumps to its final rotation
            // and scale; their end listener still clears the map.
            animatorSet.end();
        }
    }

    @Override public RecyclerView.ItemAnimator.ItemHolderInfo recordPreLayoutInformation(RecyclerView.State state,
            RecyclerView.ViewHolder viewHolder, int changeFlags, List<Object> payloads) {
        // 2 marks an updated item
        if (changeFlags == 2) {
            // The first String payload wins; payloads of other types are skipped, and the default
            // info is recorded when none is a String.
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    return new HeartPayload((String) payload);
                }
            }
        }
        return super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads);
    }

    @Override public boolean animateAdd(final RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getLayoutPosition();
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition++;

            animateEnter((FeedViewHolder) viewHolder);
            return false;
        }
        // Rows at or below the counter are reported finished at once without moving.
        dispatchAddFinished(viewHolder);
        return false;
    }

    /**
     * The content starts one full screen height below its place and slides back to zero over 700
     * ms with a strong (factor 3) deceleration; the add is reported finished when the slide ends.
     */
    private void animateEnter(final FeedViewHolder holder) {
        int screenHeight = ScreenUtils.getScreenHeight(holder.contentView.getContext());
        holder.contentView.setTranslationY(screenHeight);
        holder.contentView.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator(3.f))
                .setDuration(700)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        dispatchAddFinished(holder);
                    }
                })
                .start();
    }

    /**
     * Carries the String payload from recordPreLayoutInformation to animateChange, where its type
     * selects the heart path.
     */
    public static class HeartPayload extends RecyclerView.ItemAnimator.ItemHolderInfo {
        public String payload;

        public HeartPayload(String one) {
            this.payload = one;
        }
    }
}
