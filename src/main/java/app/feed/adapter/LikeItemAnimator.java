/*
 * Gives WinnerAdapter rows like feedback and entrance motion: the heart button spins and bounces,
 * an "action_like_image_button" payload adds a burst over the row, and added rows not yet counted
 * slide up from below the screen. A String change payload reaches animateChange through a
 * LikePayload built in recordPreLayoutInformation. fadeAnimations and likeAnimations hold the
 * running sets per holder. End listeners drop their own entry, and dispatchFinishedIfIdle tells
 * RecyclerView the change is done once neither map holds the holder. endAnimation cancels one
 * holder's sets, while endAnimations cancels every burst and runs every like set to its end.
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

import app.ScreenUtils;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.testAndDelete.WinnerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LikeItemAnimator extends androidx.recyclerview.widget.DefaultItemAnimator {

    /**
     * Static interpolators shared by all instances; tension 4 on the overshoot makes the button
     * grow past full size before settling back to 1.
     */
    private final static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private final static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private final static OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    /**
     * Running burst sets per holder; an entry exists from animateLikeBurst until the set's end
     * listener removes it.
     */
    Map<RecyclerView.ViewHolder, AnimatorSet> fadeAnimations = new HashMap<>();
    /**
     * Running like-button sets per holder; the entry goes when the Y bounce finishes.
     */
    Map<RecyclerView.ViewHolder, AnimatorSet> likeAnimations = new HashMap<>();

    /**
     * Compared with the layout position in animateAdd. It begins at -2 and grows by one for each
     * slide, not to the slid position: after rows 0, 1 and 2 slide it is 1, so a later add at
     * position 2 slides once more while position 1 stays still.
     */
    private int lastAnimatedPosition = -2;


    /*
     * Animates like button
     */
    private void animateLike(final WinnerAdapter.WinnerViewHolder holder) {
        AnimatorSet animatorSet = new AnimatorSet();

        // The 300 ms spin runs alone first; the set's play call later puts both bounces after it.
        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(holder.likeButton, "rotation", 0f, 360f);
        rotationAnim.setDuration(300);
        rotationAnim.setInterpolator(accelerateInterpolator);

        ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(holder.likeButton, "scaleX", 0.2f, 1f);
        bounceAnimX.setDuration(300);
        bounceAnimX.setInterpolator(overshootInterpolator);

        ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(holder.likeButton, "scaleY", 0.2f, 1f);
        bounceAnimY.setDuration(300);
        bounceAnimY.setInterpolator(overshootInterpolator);
        // Attached to the Y bounce alone, so the icon swap and the cleanup run once per like
        // instead of twice.
        bounceAnimY.addListener(new AnimatorListenerAdapter() {
            // Fires when the bounce starts, after the spin, so the heart rotates with its old
            // image and springs back showing the other one; a tag that is neither heart changes
            // nothing.
            @Override
            public void onAnimationStart(Animator animation) {
                // Swap the icon first
                if( holder.likeButton.getTag() == Integer.valueOf(R.mipmap.ic_action_heart_outline) )  {
                    holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                } else if( holder.likeButton.getTag() == Integer.valueOf(R.mipmap.ic_heart_red) )  {
                    holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Dropping this entry first lets dispatchFinishedIfIdle see whether a burst is
                // still running for the same holder.
                likeAnimations.remove(holder);
                dispatchFinishedIfIdle(holder);
            }
        });

        // Both scale bounces begin together once the rotation completes, for 600 ms in total.
        animatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
        animatorSet.start();

        // Kept so that cancelRunningAnimations and endAnimations can reach the set.
        likeAnimations.put(holder, animatorSet);
    }

    /*
     * Animates background and icon burst
     */
    private void animateLikeBurst(final WinnerAdapter.WinnerViewHolder holder) {
        // Start values are set before animating, so a burst interrupted earlier does not continue
        // from stale scale or alpha.
        holder.likeBackground.setVisibility(View.INVISIBLE);
        holder.likeIcon.setVisibility(View.VISIBLE);
        holder.likeBackground.setScaleY(.1f);
        holder.likeBackground.setScaleX(.1f);
        holder.likeBackground.setAlpha(1f);
        holder.likeIcon.setScaleY(.1f);
        holder.likeIcon.setScaleX(.1f);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator bgScaleYAnim = ObjectAnimator.ofFloat(holder.likeBackground, "scaleY", .1f, 1f);
        bgScaleYAnim.setDuration(200);
        bgScaleYAnim.setInterpolator(decelerateInterpolator);
        ObjectAnimator bgScaleXAnim = ObjectAnimator.ofFloat(holder.likeBackground, "scaleX", .1f, 1f);
        bgScaleXAnim.setDuration(200);
        bgScaleXAnim.setInterpolator(decelerateInterpolator);
        ObjectAnimator bgAlphaAnim = ObjectAnimator.ofFloat(holder.likeBackground, "alpha", 1f, 0f);
        bgAlphaAnim.setDuration(200);
        bgAlphaAnim.setStartDelay(150);
        bgAlphaAnim.setInterpolator(decelerateInterpolator);

        ObjectAnimator imgScaleUpYAnim = ObjectAnimator.ofFloat(holder.likeIcon, "scaleY", .1f, 1f);
        imgScaleUpYAnim.setDuration(300);
        imgScaleUpYAnim.setInterpolator(decelerateInterpolator);
        ObjectAnimator imgScaleUpXAnim = ObjectAnimator.ofFloat(holder.likeIcon, "scaleX", .1f, 1f);
        imgScaleUpXAnim.setDuration(300);
        imgScaleUpXAnim.setInterpolator(decelerateInterpolator);

        ObjectAnimator imgScaleDownYAnim = ObjectAnimator.ofFloat(holder.likeIcon, "scaleY", 1f, 0f);
        imgScaleDownYAnim.setDuration(300);
        imgScaleDownYAnim.setInterpolator(accelerateInterpolator);
        ObjectAnimator imgScaleDownXAnim = ObjectAnimator.ofFloat(holder.likeIcon, "scaleX", 1f, 0f);
        imgScaleDownXAnim.setDuration(300);
        imgScaleDownXAnim.setInterpolator(accelerateInterpolator);

        // Background scales from 0.1 to 1 in 200 ms and fades from 1 to 0 between 150 and 350 ms,
        // while the icon scales up during the first 300 ms.
        animatorSet.playTogether(bgScaleYAnim, bgScaleXAnim, bgAlphaAnim, imgScaleUpYAnim, imgScaleUpXAnim);
        // Hung on imgScaleUpYAnim, the icon's shrink to 0 runs from 300 to 600 ms, matching the
        // 600 ms of animateLike.
        animatorSet.play(imgScaleDownYAnim).with(imgScaleDownXAnim).after(imgScaleUpYAnim);
        // Set-level listener, so it runs once after all children, and also after a cancel, hiding
        // the overlay views and clearing the entry.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeAnimations.remove(holder);
                hideIcons(holder);
                dispatchFinishedIfIdle(holder);
            }
        });
        animatorSet.start();

        fadeAnimations.put(holder, animatorSet);
    }

    /**
     * Stops this holder's sets in both maps; a cancelled burst runs its end listener, which hides
     * the icons and may report the finish.
     */
    private void cancelRunningAnimations(RecyclerView.ViewHolder viewHolder) {
        if (fadeAnimations.containsKey(viewHolder)) {
            fadeAnimations.get(viewHolder).cancel();
        }
        if (likeAnimations.containsKey(viewHolder)) {
            likeAnimations.get(viewHolder).cancel();
        }
    }

    /**
     * Sends the finish only once the holder is missing from both maps. Example: with like and
     * burst running, whichever ends first finds the other's entry and sends nothing; the second
     * one finds both maps empty for the holder and sends the single finish.
     */
    private void dispatchFinishedIfIdle(WinnerAdapter.WinnerViewHolder holder) {
        boolean hasPendingAnimations = fadeAnimations.containsKey(holder)
                                        || likeAnimations.containsKey(holder);
        if ( ! hasPendingAnimations ) {
            dispatchAnimationFinished(holder);
        }
    }

    /**
     * Used when a burst ends so its overlay views are not left over the row.
     */
    private void hideIcons(WinnerAdapter.WinnerViewHolder viewHolder) {
        viewHolder.likeBackground.setVisibility(View.INVISIBLE);
        viewHolder.likeIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Animates new view appearing from bottom to top
     */
    private void animateEnterSlide(final WinnerAdapter.WinnerViewHolder holder) {
        // Offset is the full screen height, placing the row below the visible area before it
        // moves.
        int yDelta = ScreenUtils.getScreenHeight(holder.itemView.getContext());

        holder.itemView.setTranslationY(yDelta);
        // Moves back to 0 over 700 ms with a decelerate factor of 3; dispatchAddFinished in the
        // end listener closes the add.
        holder.itemView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(3)).setDuration(700).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dispatchAddFinished(holder);
            }
        }).start();
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
        // Clears any running like or burst on this holder so a repeated like starts fresh instead
        // of stacking.
        cancelRunningAnimations(newHolder);

        // Only a LikePayload from recordPreLayoutInformation leads to animation; for any other
        // change info nothing is started here.
        if( preInfo instanceof LikePayload ) {
            LikePayload payload = (LikePayload)preInfo;
            // The cast requires the updated holder to be a WinnerViewHolder.
            WinnerAdapter.WinnerViewHolder likeHolder = (WinnerAdapter.WinnerViewHolder) newHolder;

            animateLike(likeHolder);
            // The burst is added only for this exact string; other strings animate the button
            // alone.
            if( "action_like_image_button".equals(payload.payload) ) {
                animateLikeBurst(likeHolder);
            }
        }
        // False, as the animations already run and no runPendingAnimations call is wanted.
        return false;
    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        // Keeping the same holder for changes means oldHolder and newHolder refer to one row, the
        // one on screen.
        return true;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        // Lets the superclass finish its own work on the item, then cancels this holder's like and
        // burst sets.
        super.endAnimation(item);
        cancelRunningAnimations(item);
    }

    @Override
    public void endAnimations() {
        super.endAnimations();
        // A copy is iterated because each cancel triggers a listener that removes from
        // fadeAnimations during the loop.
        Collection<AnimatorSet> animatorSets = new ArrayList<>(fadeAnimations.values());
        for (AnimatorSet animatorSet : animatorSets) {
            animatorSet.cancel();
        }
        // A like set is run to its end values, so the heart is not left turned or shrunk.
        for (AnimatorSet animatorSet : new ArrayList<>(likeAnimations.values())) {
            animatorSet.end();
        }
    }

    @Override
    public RecyclerView.ItemAnimator.ItemHolderInfo recordPreLayoutInformation(RecyclerView.State state, RecyclerView.ViewHolder viewHolder, int changeFlags, List<Object> payloads) {
        // Only an exact FLAG_CHANGED is matched; other flag combinations go to the superclass. The
        // first String among the payloads is used, e.g. ["action_like_image_button"] yields a
        // LikePayload with that text.
        if( changeFlags == FLAG_CHANGED ) {
            for (Object payload : payloads) {
                if( payload instanceof String ) {
                    // The LikePayload carries no recorded bounds, which stay zero; animateChange
                    // needs only its string.
                    return new LikePayload((String)payload);
                }
            }
        }

        return super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        if( holder.getLayoutPosition() > lastAnimatedPosition ) { // Only animate items not seen before
            lastAnimatedPosition += 1; // Increase position we've seen

            // The cast requires every added holder to be a WinnerViewHolder.
            animateEnterSlide((WinnerAdapter.WinnerViewHolder)holder);
        } else {
            // Rows at or below the counter finish the add immediately, without motion.
            dispatchAddFinished(holder);
        }
        // False, because the slide has already started.
        return false;
    }

    /**
     * Passes the change payload string from recordPreLayoutInformation to animateChange.
     */
    public static class LikePayload extends RecyclerView.ItemAnimator.ItemHolderInfo {
        public String payload;

        public LikePayload(String payload) {
            this.payload = payload;
        }
    }

}
