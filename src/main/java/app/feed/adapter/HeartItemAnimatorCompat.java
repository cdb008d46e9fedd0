/*
 * Item animator for post rows that plays a like animation when an item is updated with a String
 * payload. recordPreLayoutInformation wraps that string in a HeartPayloadCompat, and animateChange
 * reacts by spinning and bouncing the like button and, for "action_like_image_button", playing a
 * burst over the row. Running sets are kept per holder in two maps, and a holder is reported
 * finished only when it is in neither. Added rows slide up from the bottom of the screen the first
 * time their position is reached.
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
import app.feed.adapter.PostAdapter.PostViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeartItemAnimatorCompat extends androidx.recyclerview.widget.DefaultItemAnimator {

    /**
     * removeAnimations keys the burst set from animateButtonSwap, changeAnimations the
     * spin-and-bounce set; finishIfIdle reads both.
     */
    Map<RecyclerView.ViewHolder, AnimatorSet> removeAnimations = new HashMap<>();
    Map<RecyclerView.ViewHolder, AnimatorSet> changeAnimations = new HashMap<>();
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * Tension 4 makes the bounce overshoot past full size more than the default of 2.
     */
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    /**
     * Counter for animateAdd, raised by one per animated add. Starting at -2, adds at positions 0
     * and 1 animate and leave it at 0; a later add at position 0 does not animate.
     */
    private int lastAnimatedPosition = -2;

    @Override public boolean animateChange(final RecyclerView.ViewHolder oldHolder, final RecyclerView.ViewHolder newHolder,
            RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
        // Any sets still running for this holder are cancelled first, so the new animation does
        // not fight an old one over the same properties.
        cancelAnimations(newHolder);

        if (preInfo instanceof HeartPayloadCompat) {
            final HeartPayloadCompat heartPayload = (HeartPayloadCompat) preInfo;
            // Assumes the holder is a PostViewHolder; another holder type throws
            // ClassCastException.
            PostViewHolder holder = (PostViewHolder)newHolder;

            animateLikeChange(holder);

            if ("action_like_image_button".equals(heartPayload.payload)) {
                animateButtonSwap(holder);
            }
        }
        // False in both branches means RecyclerView makes no runPendingAnimations call for this
        // change; the heart sets were started above.
        return false;
    }

    /**
     * A 300 ms spin runs first, then the X and Y bounces from 0.2 to full scale together for 300
     * ms.
     */
    private void animateLikeChange(final PostViewHolder holder) {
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
               // When the bounce begins, the tag decides which of the two heart images replaces
               // the current one, so the new image shows while it grows.
               if (holder.likeButton.getTag() == Integer.valueOf(R.mipmap.ic_action_heart_outline)) {
                   holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
               }
               else if(holder.likeButton.getTag() == Integer.valueOf(R.mipmap.ic_heart_red))
                {
                   holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
               }
            }

            // The change entry is cleared when the Y bounce ends, the last step of the set, rather
            // than through a listener on the set itself.
            @Override public void onAnimationEnd(Animator animation) {
                changeAnimations.remove(holder);
                finishIfIdle(holder);
            }
        });

        animatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
        animatorSet.start();
        // Registered after start; finishIfIdle will not report this holder while the entry is
        // present.
        changeAnimations.put(holder, animatorSet);
    }

    /**
     * Both overlays appear at one tenth scale. The background grows for 200 ms and fades out
     * between 150 and 350 ms; the icon grows for 300 ms and then shrinks to nothing by 600 ms.
     */
    private void animateButtonSwap(final PostViewHolder holder) {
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
        // The icon's shrink waits for its Y grow animation to finish at 300 ms.
        animatorSet.play(imgScaleDownYAnim).with(imgScaleDownXAnim).after(imgScaleUpYAnim);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                removeAnimations.remove(holder);
                // The overlays are hidden again whether the set ran out or was cancelled, since
                // both reach onAnimationEnd.
                resetButtons(holder);
                finishIfIdle(holder);
            }
        });

        animatorSet.start();
        removeAnimations.put(holder, animatorSet);
    }

    /**
     * Cancelling a set fires its end listeners, which remove the map entries and may report the
     * holder finished.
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
     * Only the last of the running sets to end finds both maps free of the holder, so it alone
     * dispatches the finish.
     */
    private void finishIfIdle(PostViewHolder holder) {
        if (!removeAnimations.containsKey(holder) && !changeAnimations.containsKey(holder)) {
            dispatchAnimationFinished(holder);
        }
    }

    private void resetButtons(PostViewHolder holder) {
        holder.likeBackground.setVisibility(View.INVISIBLE);
        holder.likeIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Returning true keeps the same holder through a change, so the animations run on the row the
     * user sees.
     */
    @Override public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        return true;
    }

    /**
     * The default animator's work for this holder is ended first, then the heart sets are
     * cancelled.
     */
    @Override public void endAnimation(RecyclerView.ViewHolder item) {
        super.endAnimation(item);
        cancelAnimations(item);
    }

    @Override public void endAnimations() {
        super.endAnimations();
        // Burst sets are cancelled, and their end listener hides the overlays.
        for (AnimatorSet animatorSet : removeAnimations.values()) {
            animatorSet.cancel();
        }
        // Spin sets are ended, jumping to their final values; the list copy keeps iteration apart
        // from the removals their listeners make.
        for (AnimatorSet animatorSet : new ArrayList<>(changeAnimations.values())) {
            animatorSet.end();
        }
    }

    @Override public RecyclerView.ItemAnimator.ItemHolderInfo recordPreLayoutInformation(RecyclerView.State state,
            RecyclerView.ViewHolder viewHolder, int changeFlags, List<Object> payloads) {
        // 2 marks an updated item
        if (changeFlags == 2) {
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    // The first String among the payloads becomes the heart marker; without one,
                    // the default info is recorded.
                    return new HeartPayloadCompat((String) payload);
                }
            }
        }
        return super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads);
    }

    @Override public boolean animateAdd(final RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getLayoutPosition();
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition++;

            animateEnter((PostViewHolder) viewHolder);
            return false;
        }
        // Positions not beyond the counter finish straight away without moving.
        dispatchAddFinished(viewHolder);
        return false;
    }

    /**
     * The content starts shifted down by the screen height and eases back to its place over 700
     * ms; the add is reported finished when the slide ends.
     */
    private void animateEnter(final PostViewHolder holder) {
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
     * Marker info whose type tells animateChange to run the heart animation, carrying the payload
     * string.
     */
    public static class HeartPayloadCompat extends RecyclerView.ItemAnimator.ItemHolderInfo {
        public String payload;

        public HeartPayloadCompat(String one) {
            this.payload = one;
        }
    }
}
