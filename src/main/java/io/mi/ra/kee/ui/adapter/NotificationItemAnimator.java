/*
 * Animates RecyclerView rows: added rows of view type 1 slide up into place, and change
 * notifications that carry a String payload play like animations instead of the default change
 * animation. recordPreLayoutInformation wraps that payload in a PayloadInfo, and animateChange
 * reads it back to choose the animations. Running AnimatorSets are tracked per holder in two maps.
 * Each end listener removes its own entry and then calls dispatchIfIdle, so
 * dispatchAnimationFinished is sent only once both maps are clear for that holder.
 */
package io.mi.ra.kee.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import io.mi.ra.kee.R;
import io.mi.ra.kee.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationItemAnimator extends DefaultItemAnimator {

    /**
     * Shared by all holders; the overshoot tension of 4 gives the like button's bounce.
     */
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    /**
     * A holder has an entry only while its set is running; the end listeners remove it, and
     * cancelAnimations and endAnimations stop the set early.
     */
    Map<RecyclerView.ViewHolder, AnimatorSet> addAnimators = new HashMap<>();
    Map<RecyclerView.ViewHolder, AnimatorSet> changeAnimators = new HashMap<>();

    /**
     * Rises by exactly one per slide-in whatever the position; positions 0, 1, 2 added in order
     * move it from -2 to -1, 0, 1, and each passes the greater-than check.
     */
    private int lastAddPosition = -2;

    /**
     * Carries the change payload string from recordPreLayoutInformation to animateChange.
     */
    public static class PayloadInfo extends RecyclerView.ItemAnimator.ItemHolderInfo {
        public String action;
        public PayloadInfo(String action) {
            this.action = action;
        }
    }

    /**
     * Cancelling a set fires its end listener, which removes the map entry and may send the
     * finished signal for the holder.
     */
    private void cancelAnimations(RecyclerView.ViewHolder holder) {
        if (addAnimators.containsKey(holder))
            addAnimators.get(holder).cancel();
        if (changeAnimators.containsKey(holder))
            changeAnimators.get(holder).cancel();
    }

    /**
     * The row starts shifted down by the slide distance and eases back to 0 over 700 ms;
     * add-finished is sent only when that ends.
     */
    private void animateSlideIn(final RecyclerView.ViewHolder holder) {
        int translation = Utils.getSlideDistance(holder.itemView.getContext());
        holder.itemView.setTranslationY(translation);
        holder.itemView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(3.f)).setDuration(700)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dispatchAddFinished(holder);
                    }
                }).start();
    }

    /**
     * With no btnLike in the row nothing is registered, so the dispatchIfIdle call in
     * animateChange can finish the change straight away.
     */
    private void animateLike(final RecyclerView.ViewHolder holder) {
        final View likeButton = holder.itemView.findViewById(R.id.btnLike);
        if (likeButton == null) return;
        AnimatorSet likeAnimatorSet = new AnimatorSet();

        final ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(likeButton, "rotation", 0f, 360f);
        rotationAnim.setDuration(300);
        rotationAnim.setInterpolator(accelerateInterpolator);

        final ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(likeButton, "scaleX", 0.2f, 1f);
        bounceAnimX.setDuration(300);
        bounceAnimX.setInterpolator(overshootInterpolator);

        final ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(likeButton, "scaleY", 0.2f, 1f);
        bounceAnimY.setDuration(300);
        bounceAnimY.setInterpolator(overshootInterpolator);
        likeAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The adapters set the icon and tag for the new state before they notify. These
                // checks compare boxed ids by identity, so they do not match and the icon stays.
                if (likeButton.getTag() == Integer.valueOf(R.mipmap.ic_action_heart_outline)) {
                    ((android.widget.ImageView) likeButton).setImageResource(R.mipmap.ic_heart_red);
                } else if (likeButton.getTag() == Integer.valueOf(R.mipmap.ic_heart_red)){
                    ((android.widget.ImageView) likeButton).setImageResource(R.mipmap.ic_action_heart_outline);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The entry is removed before dispatchIfIdle, otherwise the check would still see
                // this holder as animating.
                changeAnimators.remove(holder);
                dispatchIfIdle(holder);
            }
        });

        // X and Y scale start together once the rotation ends. The listener is on the set, so
        // it also marks the end of the whole set.
        likeAnimatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
        likeAnimatorSet.start();
        // Registered after start; cancelAnimations can only stop the set once it is in this map.
        changeAnimators.put(holder, likeAnimatorSet);
    }

    /**
     * Both like views are made visible and shrunk to 0.1 before the set starts, so each run begins
     * from the same state.
     */
    private void animateLikeBurst(final RecyclerView.ViewHolder holder) {

        final View likeBackground = holder.itemView.findViewById(R.id.vBgLike);
        final View likeIcon = holder.itemView.findViewById(R.id.ivLike);
        if (likeBackground == null || likeIcon == null) return;
        likeBackground.setVisibility(View.VISIBLE);
        likeIcon.setVisibility(View.VISIBLE);

        //Set Up Initial State For Animation
        likeBackground.setScaleY(0.1f);
        likeBackground.setScaleX(0.1f);
        likeBackground.setAlpha(1f);
        likeIcon.setScaleY(0.1f);
        likeIcon.setScaleX(0.1f);


        AnimatorSet animatorSet = new AnimatorSet();


        ObjectAnimator backgroundAnimY = ObjectAnimator.ofFloat(likeBackground, "scaleY", 0.1f, 1f);
        backgroundAnimY.setDuration(200);
        backgroundAnimY.setInterpolator(decelerateInterpolator);
        ObjectAnimator backgroundAnimX = ObjectAnimator.ofFloat(likeBackground, "scaleX", 0.1f, 1f);
        backgroundAnimX.setDuration(200);
        backgroundAnimX.setInterpolator(decelerateInterpolator);
        ObjectAnimator backgroundAnimAlpha = ObjectAnimator.ofFloat(likeBackground, "alpha", 1f, 0f);
        backgroundAnimAlpha.setDuration(200);
        backgroundAnimAlpha.setStartDelay(150);
        backgroundAnimAlpha.setInterpolator(decelerateInterpolator);


        ObjectAnimator imageAnimScaleUpY = ObjectAnimator.ofFloat(likeIcon, "scaleY", 0.1f, 1f);
        imageAnimScaleUpY.setDuration(300);
        imageAnimScaleUpY.setInterpolator(decelerateInterpolator);
        ObjectAnimator imageAnimScaleUpX = ObjectAnimator.ofFloat(likeIcon, "scaleX", 0.1f, 1f);
        imageAnimScaleUpX.setDuration(300);
        imageAnimScaleUpX.setInterpolator(decelerateInterpolator);


        ObjectAnimator imageAnimScaleDownY = ObjectAnimator.ofFloat(likeIcon, "scaleY", 1f, 0f);
        imageAnimScaleDownY.setDuration(300);
        imageAnimScaleDownY.setInterpolator(accelerateInterpolator);
        ObjectAnimator imageAnimScaleDownX = ObjectAnimator.ofFloat(likeIcon, "scaleX", 1f, 0f);
        imageAnimScaleDownX.setDuration(300);
        imageAnimScaleDownX.setInterpolator(accelerateInterpolator);


        // Timeline: the background grows for 200 ms and fades from 150 ms to 350 ms, while the
        // icon grows for 300 ms and then shrinks from 300 ms to 600 ms.
        animatorSet.playTogether(backgroundAnimY, backgroundAnimX, backgroundAnimAlpha, imageAnimScaleUpY, imageAnimScaleUpX);
        animatorSet.play(imageAnimScaleDownY).with(imageAnimScaleDownX).after(imageAnimScaleUpY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The views are hidden before the finished check so the row is back at rest when
                // the holder is released.
                addAnimators.remove(holder);
                hideLikeViews(holder);
                dispatchIfIdle(holder);
            }
        });
        animatorSet.start();

        addAnimators.put(holder, animatorSet);
    }

    /**
     * If a like and a burst run together, the first to end still finds the other's entry, and only
     * the second one sends the finished signal.
     */
    private void dispatchIfIdle(RecyclerView.ViewHolder holder) {
        if (!addAnimators.containsKey(holder) && !changeAnimators.containsKey(holder)) {
            //not currently animating
            dispatchAnimationFinished(holder);
        }
    }

    /**
     * INVISIBLE keeps the views' layout space, so hiding them does not shift the row.
     */
    private void hideLikeViews(RecyclerView.ViewHolder holder) {
        holder.itemView.findViewById(R.id.vBgLike).setVisibility(View.INVISIBLE);
        holder.itemView.findViewById(R.id.ivLike).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder viewHolder) {
        // Only view type 1 rows beyond lastAddPosition slide in; every other add is reported
        // finished at once.
        if (viewHolder.getItemViewType() == 1 && viewHolder.getLayoutPosition() > lastAddPosition) {
            lastAddPosition += 1;
            animateSlideIn(viewHolder);
        } else {
            dispatchAddFinished(viewHolder);
        }
        // Returning false tells RecyclerView that no later runPendingAnimations call is needed,
        // since the animation starts here.
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postLayoutInfo) {
        // Running sets are cancelled first, so a second like during a running animation restarts
        // it instead of overlapping.
        cancelAnimations(newHolder);
        if (preInfo instanceof PayloadInfo) {
            PayloadInfo payloadInfo = (PayloadInfo) preInfo;
            RecyclerView.ViewHolder holder = newHolder;
            animateLike(holder);
            // The burst plays only for this payload; any other String payload gets just the button
            // spin.
            if ("action_like_image_button".equals(payloadInfo.action)) {
                animateLikeBurst(holder);
            }
            dispatchIfIdle(holder);
            return false;
        }
        // Changes without a String payload fall back to DefaultItemAnimator's change animation.
        return super.animateChange(oldHolder, newHolder, preInfo, postLayoutInfo);
    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        // Always reusing the holder makes oldHolder and newHolder the same, so the like views
        // animate in place.
        return true;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        super.endAnimation(holder);
        // Cancelling also ends the like sets through their listeners, which clear the map entries.
        cancelAnimations(holder);
    }

    @Override
    public void endAnimations() {
        super.endAnimations();
        // The values are copied first because cancel runs end listeners that remove entries from
        // the map being looped over.
        for (AnimatorSet animatorSet : new java.util.ArrayList<>(addAnimators.values())) {
            animatorSet.cancel();
        }
        for (AnimatorSet animatorSet : new java.util.ArrayList<>(changeAnimators.values())) {
            animatorSet.cancel();
        }
    }

    @Override
    public ItemHolderInfo recordPreLayoutInformation(RecyclerView.State state, RecyclerView.ViewHolder viewHolder, int changeFlags, List<Object> payloads) {
        // Only an exact FLAG_CHANGED is checked, and the first String payload wins; for example
        // notifyItemChanged(pos, "action_like_image_button") becomes a PayloadInfo with that
        // action.
        if (changeFlags == FLAG_CHANGED) {
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    return new PayloadInfo((String) payload);
                }
            }
        }
        return super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads);
    }

}
