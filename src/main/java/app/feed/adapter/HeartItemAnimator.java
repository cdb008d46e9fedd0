/*
 * Animates rows of a RepostAdapter list: the heart button spins and bounces on a like, a burst can
 * play over the row, and new rows slide up into place. When an item change carries only
 * FLAG_CHANGED and a String payload, recordPreLayoutInformation wraps that string in a
 * HeartPayload, and animateChange reads it to start animateLike and, for
 * "action_like_image_button", animateLikeBurst as well. Each running set is stored per holder in
 * fadeAnimations or likeAnimations. Its end listener removes that entry and calls
 * dispatchFinishedIfIdle, which reports the change finished only once both maps are clear.
 * animateAdd uses lastAnimatedPosition to choose which added rows slide in.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeartItemAnimator extends androidx.recyclerview.widget.DefaultItemAnimator {

    /**
     * Shared by every instance; the overshoot tension of 4 makes the bounce in animateLike pass
     * beyond full size before it settles at 1.
     */
    private final static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private final static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private final static OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    /**
     * Burst sets from animateLikeBurst, keyed by holder; while an entry is present,
     * dispatchFinishedIfIdle holds back the finish report for that holder.
     */
    Map<RecyclerView.ViewHolder, AnimatorSet> fadeAnimations = new HashMap<>();
    /**
     * Like-button sets from animateLike, keyed by holder; an entry is removed when its Y bounce
     * ends.
     */
    Map<RecyclerView.ViewHolder, AnimatorSet> likeAnimations = new HashMap<>();

    /**
     * Counter that animateAdd compares against; it starts at -2 and rises by one per slide rather
     * than jumping to the slid position. After rows 0, 1 and 2 slide in it is 1, so a later add at
     * position 2 slides again while position 1 does not.
     */
    private int lastAnimatedPosition = -2;


    /*
     * Animates like button
     */
    private void animateLike(final RepostAdapter.RepostViewHolder holder) {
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
        // The listener sits on the Y bounce only, so the image swap and the map cleanup each
        // happen once, not once per scale animator.
        bounceAnimY.addListener(new AnimatorListenerAdapter() {
            // Runs when the bounce begins, after the rotation, so the heart turns with its old
            // image and grows back with the other one; a tag matching neither heart leaves the
            // image as it is.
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
                // This set's entry is removed before dispatchFinishedIfIdle is asked, so a burst
                // still listed in fadeAnimations holds the report back until it ends as well.
                likeAnimations.remove(holder);
                dispatchFinishedIfIdle(holder);
            }
        });

        // The two scale bounces start together only after the 300 ms rotation finishes, so the
        // whole set lasts 600 ms.
        animatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
        animatorSet.start();

        // Stored so that cancelRunningAnimations and endAnimations can find this set later.
        likeAnimations.put(holder, animatorSet);
    }

    /*
     * Animates background and icon burst
     */
    private void animateLikeBurst(final RepostAdapter.RepostViewHolder holder) {
        // Resets both burst views to their start values, so a burst cut short earlier does not
        // resume from its last scale or alpha.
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

        // The background grows from 0.1 to 1 over 200 ms while its alpha falls from 1 to 0 between
        // 150 and 350 ms; the icon grows over the first 300 ms.
        animatorSet.playTogether(bgScaleYAnim, bgScaleXAnim, bgAlphaAnim, imgScaleUpYAnim, imgScaleUpXAnim);
        // Chaining to imgScaleUpYAnim, which starts at 0, makes the icon shrink to 0 between 300
        // and 600 ms, so the burst ends at 600 ms like animateLike.
        animatorSet.play(imgScaleDownYAnim).with(imgScaleDownXAnim).after(imgScaleUpYAnim);
        // The listener is on the whole set, so it fires once after the last child; it also runs
        // when the set is cancelled, which hides the icons and drops the entry.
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
     * Cancels whatever sets this holder has in either map; cancelling the burst set fires its end
     * listener, which hides the icons and may dispatch the finish.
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
     * Reports the finish only when neither map has an entry for the holder. Example: like and
     * burst both start; when the like set ends first its entry goes but the burst entry remains,
     * so nothing is sent, and the burst's end then finds both maps clear and dispatches once.
     */
    private void dispatchFinishedIfIdle(RepostAdapter.RepostViewHolder holder) {
        boolean hasPendingAnimations = fadeAnimations.containsKey(holder)
                                        || likeAnimations.containsKey(holder);
        if ( ! hasPendingAnimations ) {
            dispatchAnimationFinished(holder);
        }
    }

    /**
     * Called at the end of a burst so the overlay views do not stay over the row.
     */
    private void hideIcons(RepostAdapter.RepostViewHolder viewHolder) {
        viewHolder.likeBackground.setVisibility(View.INVISIBLE);
        viewHolder.likeIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Animates new view appearing from bottom to top
     */
    private void animateEnterSlide(final RepostAdapter.RepostViewHolder holder) {
        // The row starts one full screen height below its place, so it slides in from off-screen.
        int yDelta = ScreenUtils.getScreenHeight(holder.itemView.getContext());

        holder.itemView.setTranslationY(yDelta);
        // Decelerates with factor 3 over 700 ms; the end listener calls dispatchAddFinished so
        // RecyclerView knows the add is done.
        holder.itemView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(3)).setDuration(700).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dispatchAddFinished(holder);
            }
        }).start();
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
        // Earlier like and burst sets for this holder are cancelled first, so a quick second like
        // restarts the animations instead of overlapping them.
        cancelRunningAnimations(newHolder);

        // Only a HeartPayload from recordPreLayoutInformation starts the like; any other change
        // info is reported finished at once, and the superclass change animation is not used.
        if( preInfo instanceof HeartPayload ) {
            HeartPayload payload = (HeartPayload)preInfo;
            // The cast requires the updated holder to be a RepostViewHolder.
            RepostAdapter.RepostViewHolder likeHolder = (RepostAdapter.RepostViewHolder) newHolder;

            animateLike(likeHolder);
            // Only this payload string adds the burst; any other string gives the button animation
            // alone.
            if( "action_like_image_button".equals(payload.payload) ) {
                animateLikeBurst(likeHolder);
            }
        } else {
            dispatchAnimationFinished(newHolder);
        }
        // False, because everything is already running and RecyclerView need not call
        // runPendingAnimations for it.
        return false;
    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        // True makes RecyclerView keep the same holder for a change, so the like animations run on
        // the row already on screen.
        return true;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        // The superclass ends its own animations for the item first; this holder's like and burst
        // sets are then cancelled.
        super.endAnimation(item);
        cancelRunningAnimations(item);
    }

    @Override
    public void endAnimations() {
        super.endAnimations();
        // Values are copied first because cancelling fires end listeners that remove entries from
        // fadeAnimations, which would disturb iteration over the live map.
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
        // Exact comparison: a change reported with any other flag alongside FLAG_CHANGED goes to
        // the superclass. The first String payload wins, e.g. payloads
        // ["action_like_image_button"] give a HeartPayload carrying that string.
        if( changeFlags == FLAG_CHANGED ) {
            for (Object payload : payloads) {
                if( payload instanceof String ) {
                    // The HeartPayload is not filled from the holder, so its bounds keep their
                    // zero defaults; animateChange reads only the string.
                    return new HeartPayload((String)payload);
                }
            }
        }

        return super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        if( holder.getLayoutPosition() > lastAnimatedPosition ) { // Only animate items not seen before
            lastAnimatedPosition += 1; // Increase position we've seen

            // The cast requires every added holder to be a RepostViewHolder.
            animateEnterSlide((RepostAdapter.RepostViewHolder)holder);
        } else {
            // Rows already counted are reported finished at once, without moving.
            dispatchAddFinished(holder);
        }
        // False, since the slide is already running and no pending work is queued.
        return false;
    }

    /**
     * Carries the change payload string from recordPreLayoutInformation to animateChange.
     */
    public static class HeartPayload extends RecyclerView.ItemAnimator.ItemHolderInfo {
        public String payload;

        public HeartPayload(String payload) {
            this.payload = payload;
        }
    }

}
