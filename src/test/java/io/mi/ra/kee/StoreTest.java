/*
 * Checks, under Robolectric against the test backend, that a non-default text background in the
 * post designer requires the paid design feature. Each test registers its own user and signs in,
 * then usually builds a designer with the picker's text background applied and presses send. It
 * then checks the offer dialog, the toast, the purchase flag held by the app helper, and the posts
 * the backend lists for that user. The store (MartActivity) and plans (TrialActivity) screens are
 * driven to a purchase attempt, which always ends with the cancellation toast.
 */
package io.mi.ra.kee;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.mi.ra.kee.ui.activity.MartActivity;
import io.mi.ra.kee.ui.activity.NewPostPublishActivity;
import io.mi.ra.kee.ui.activity.TrialActivity;
import io.mi.ra.kee.ui.app.MyApplication;

import static io.mi.ra.kee.DesignTest.designAllowed;
import static io.mi.ra.kee.DesignTest.okColour;
import static io.mi.ra.kee.DesignTest.openDesigner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paid design and plans (C7): the designer's text background asks for the design feature, the
 * store (MartActivity) and the plans (TrialActivity) go through the billing stand-in, which answers
 * unpaid, so a purchase never unlocks anything.
 */
public class StoreTest extends AppHarness {

    /**
     * Colour the picker's text background yields once confirmed. Because the high bit is set the
     * int is negative, so String.valueOf gives "-1862300789", the text_bg_color the paid test
     * expects.
     */
    private static final int PICKER_TEXT_BACKGROUND = 0x90FF8B8B;
    /**
     * Exact toast text that both the store and the plans purchase attempts are compared against.
     */
    private static final String CANCELLED = "Purchase cancelled: billing is not available.";

    @Test
    public void textBackgroundWithoutTheFeatureAsksToBuyItInTheStore() throws Exception {
        // A username unique to this test keeps the post lists read back later free of other tests'
        // posts.
        JSONObject me = register("c7_unpaid");
        signIn(me);
        NewPostPublishActivity designer = designerWithTextBackground();

        // Without the feature, pressing send only raises the offer dialog; the zero post count at
        // the end proves nothing was sent.
        shadowOf(designer).clickMenuItem(R.id.menu_send);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offers(offer));
        // Accepting records an intent rather than opening the store, so the test builds
        // MartActivity from that intent itself.
        offer.findViewById(R.id.btnAccept).performClick();
        Intent store = shadowOf(designer).getNextStartedActivity();
        assertEquals(MartActivity.class.getName(), store.getComponent().getClassName());

        MartActivity mart = Robolectric.buildActivity(MartActivity.class, store).setup().get();
        mart.findViewById(R.id.btn_buy_design).performClick();
        assertEquals(CANCELLED, ShadowToast.getTextOfLatestToast());
        // The flag is still "0" after the failed purchase, so the second send must raise the offer
        // again.
        assertEquals("0", MyApplication.getInstance().getHelper().getDesignPurchase());
        shadowOf(designer).clickMenuItem(R.id.menu_send);
        assertTrue(offers(ShadowDialog.getLatestDialog()));
        assertEquals(0, get("/api/v1/users/c7_unpaid/posts", me).getJSONArray("posts").length());
    }

    @Test
    public void decliningDropsTheTextBackgroundAndThePostGoesOut() throws Exception {
        JSONObject me = register("c7_decliner");
        signIn(me);
        NewPostPublishActivity designer = designerWithTextBackground();

        shadowOf(designer).clickMenuItem(R.id.menu_send);
        // Rejecting the offer resets the inner layout to 0xF6F6F6 (16185078), the value the
        // backend must then store.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReject).performClick();
        assertEquals(0xF6F6F6, background(designer.findViewById(R.id.linearLayoutInner)));
        // With the default background restored the send goes through; waitFor polls until the
        // designer finishes, which the test treats as published.
        shadowOf(designer).clickMenuItem(R.id.menu_send);

        waitFor("the feed", designer::isFinishing);
        // Index 0 is safe because this user has published exactly one post.
        JSONObject post = get("/api/v1/users/c7_decliner/posts", me).getJSONArray("posts").getJSONObject(0);
        assertEquals(String.valueOf(0xF6F6F6), post.getString("text_bg_color"));
    }

    @Test
    public void aUserWithTheFeaturePublishesTheTextBackground() throws Exception {
        // The account returned by designAllowed is the one signed in, so it carries the design
        // feature.
        JSONObject me = designAllowed(register("c7_paid"));
        signIn(me);
        NewPostPublishActivity designer = designerWithTextBackground();

        shadowOf(designer).clickMenuItem(R.id.menu_send);
        waitFor("the feed", designer::isFinishing);
        JSONObject post = get("/api/v1/users/c7_paid/posts", me).getJSONArray("posts").getJSONObject(0);
        assertEquals(String.valueOf(PICKER_TEXT_BACKGROUND), post.getString("text_bg_color"));
    }

    @Test
    public void theServersRefusalLocksTheFeatureSoTheNextSendAsksToBuy() throws Exception {
        JSONObject me = register("c7_revoked");
        signIn(me);
        // The local flag claims a purchase the server account lacks, so the app sends the
        // background and the server refuses it.
        MyApplication.getInstance().getHelper().setDesignPurchase("1");
        NewPostPublishActivity designer = designerWithTextBackground();

        shadowOf(designer).clickMenuItem(R.id.menu_send);
        // The app drops the flag to "0" on the refusal; the test waits for that and then reads the
        // server's message from the toast.
        waitFor("the refusal", () -> "0".equals(MyApplication.getInstance().getHelper().getDesignPurchase()));
        assertEquals("Design features are locked. Unlock them in the store to use a text background.",
                ShadowToast.getTextOfLatestToast());
        // A refused post leaves the designer open.
        assertFalse(designer.isFinishing());

        // Clears the recorded dialogs so that getLatestDialog can only return one raised by the
        // second send.
        ShadowDialog.reset();
        shadowOf(designer).clickMenuItem(R.id.menu_send);
        assertTrue(offers(ShadowDialog.getLatestDialog()));
        assertEquals(0, get("/api/v1/users/c7_revoked/posts", me).getJSONArray("posts").length());
    }

    @Test
    public void colourTabsStoreButtonMakesTheOffer() throws Exception {
        signIn(register("c7_curious"));
        // No text background is picked here, so the offer comes from the colour tab's store button
        // alone.
        NewPostPublishActivity designer = openDesigner("Just", "looking", "none", "English");
        designer.findViewById(R.id.design_purchase).performClick();
        assertTrue(offers(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        assertEquals(MartActivity.class.getName(), shadowOf(designer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plansShowMonthlyOrYearlyPricesAndSubscribingEndsCancelled() throws Exception {
        signIn(register("c7_planner"));
        TrialActivity trial = Robolectric.buildActivity(TrialActivity.class).setup().get();
        // The plans screen opens on monthly prices.
        assertTrue(shows(trial, "$2.99"));
        trial.findViewById(R.id.btn_yearly).performClick();
        // Idling the main looper runs the queued view updates before the price text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(trial, "$29.99"));
        ((ViewPager) trial.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(trial, "$99.99"));

        trial.findViewById(R.id.btn_subscribe).performClick();
        assertEquals(CANCELLED, ShadowToast.getTextOfLatestToast());
        // A null next activity shows that subscribing opened nothing.
        assertNull(shadowOf(trial).getNextStartedActivity());
    }

    /** The designer with the colour tab's text background picked (its offered colour). */
    private static NewPostPublishActivity designerWithTextBackground() {
        NewPostPublishActivity designer = openDesigner("Boxed", "words on a card", "none", "English");
        designer.findViewById(R.id.color_selector_card).performClick();
        // Confirms the colour picker; the assertion below checks its colour reached the inner
        // layout.
        okColour(-1);
        assertEquals(PICKER_TEXT_BACKGROUND, background(designer.findViewById(R.id.linearLayoutInner)));
        return designer;
    }

    /**
     * Assumes a ColorDrawable background; any other drawable throws ClassCastException.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * A dialog that has been dismissed gives false even if its text matches, so an old offer
     * cannot pass for a new one.
     */
    private static boolean offers(Dialog dialog) {
        return dialog.isShowing() && holds(dialog.getWindow().getDecorView(), "Text backgrounds are a premium design feature");
    }

    private static boolean holds(View view, String text) {
        return findView(view, false, v -> holdsText(v, text)) != null;
    }
}
