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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Animates feed rows of any post adapter: a slide-in for new type-1 rows and the like animations
 * driven by the "action_like_*" change payloads. The like views are found in the row by id
 * (btnLike, vBgLike, ivLike); a part whose view the row lacks is skipped. The adapters set the
 * heart icon themselves, so only its motion is animated here.
 */
public class FeedItemAnimator extends DefaultItemAnimator {

    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    /**
     * An entry means a set is still running for that holder. Each set's end listener removes its
     * own entry before checking whether the holder is idle.
     */
    Map<RecyclerView.ViewHolder, AnimatorSet> addAnimators = new HashMap<>();
    Map<RecyclerView.ViewHolder, AnimatorSet> changeAnimators = new HashMap<>();

    private int lastAddPosition = -2;

    /**
     * Carries the first string payload from recordPreLayoutInformation to animateChange.
     */
    public static class PayloadInfo extends RecyclerView.ItemAnimator.ItemHolderInfo {
        public String action;

        public PayloadInfo(String action) {
            this.action = action;
        }
    }

    private void cancelAnimations(RecyclerView.ViewHolder holder) {
        if (addAnimators.containsKey(holder))
            addAnimators.get(holder).cancel();
        if (changeAnimators.containsKey(holder))
            changeAnimators.get(holder).cancel();
    }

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
     * Spins the like button 360° in 300 ms, then scales it from 0.2 to 1 with an overshoot.
     */
    private void animateLike(final RecyclerView.ViewHolder holder) {
        View likeButton = holder.itemView.findViewById(R.id.btnLike);
        if (likeButton == null) {
            return;
        }
        AnimatorSet likeAnimatorSet = new AnimatorSet();

        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(likeButton, "rotation", 0f, 360f);
        rotationAnim.setDuration(300);
        rotationAnim.setInterpolator(accelerateInterpolator);

        ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(likeButton, "scaleX", 0.2f, 1f);
        bounceAnimX.setDuration(300);
        bounceAnimX.setInterpolator(overshootInterpolator);

        ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(likeButton, "scaleY", 0.2f, 1f);
        bounceAnimY.setDuration(300);
        bounceAnimY.setInterpolator(overshootInterpolator);

        likeAnimatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
        likeAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                changeAnimators.remove(holder);
                dispatchIfIdle(holder);
            }
        });
        changeAnimators.put(holder, likeAnimatorSet);
        likeAnimatorSet.start();
    }

    /**
     * The burst over the image: the background circle grows and fades, the heart grows and shrinks.
     * Both views are hidden at the end.
     */
    private void animateLikeBurst(final RecyclerView.ViewHolder holder) {
        final View likeBackground = holder.itemView.findViewById(R.id.vBgLike);
        final View likeIcon = holder.itemView.findViewById(R.id.ivLike);
        if (likeBackground == null || likeIcon == null) {
            return;
        }

        likeBackground.setVisibility(View.INVISIBLE);
        likeIcon.setVisibility(View.VISIBLE);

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

        animatorSet.playTogether(backgroundAnimY, backgroundAnimX, backgroundAnimAlpha, imageAnimScaleUpY, imageAnimScaleUpX);
        animatorSet.play(imageAnimScaleDownY).with(imageAnimScaleDownX).after(imageAnimScaleUpY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                addAnimators.remove(holder);
                likeBackground.setVisibility(View.INVISIBLE);
                likeIcon.setVisibility(View.INVISIBLE);
                dispatchIfIdle(holder);
            }
        });
        addAnimators.put(holder, animatorSet);
        animatorSet.start();
    }

    /**
     * The like and burst sets can run on the same holder at once. The finish is dispatched once,
     * when neither map holds the holder.
     */
    private void dispatchIfIdle(RecyclerView.ViewHolder holder) {
        if (!addAnimators.containsKey(holder) && !changeAnimators.containsKey(holder)) {
            dispatchAnimationFinished(holder);
        }
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getItemViewType() == 1 && viewHolder.getLayoutPosition() > lastAddPosition) {
            lastAddPosition += 1;
            animateSlideIn(viewHolder);
        } else {
            dispatchAddFinished(viewHolder);
        }
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postLayoutInfo) {
        cancelAnimations(newHolder);
        if (preInfo instanceof PayloadInfo) {
            PayloadInfo payloadInfo = (PayloadInfo) preInfo;
            animateLike(newHolder);
            if ("action_like_image_button".equals(payloadInfo.action)) {
                animateLikeBurst(newHolder);
            }
            dispatchIfIdle(newHolder);
            return false;
        }
        return super.animateChange(oldHolder, newHolder, preInfo, postLayoutInfo);
    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        // Keeping the same holder lets the like animation play on the view already on screen.
        return true;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        super.endAnimation(holder);
        cancelAnimations(holder);
    }

    @Override
    public void endAnimations() {
        super.endAnimations();
        for (AnimatorSet animatorSet : new ArrayList<>(addAnimators.values())) {
            animatorSet.cancel();
        }
        for (AnimatorSet animatorSet : new ArrayList<>(changeAnimators.values())) {
            animatorSet.cancel();
        }
    }

    @Override
    public ItemHolderInfo recordPreLayoutInformation(RecyclerView.State state, RecyclerView.ViewHolder viewHolder, int changeFlags, List<Object> payloads) {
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
