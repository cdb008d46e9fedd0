/*
 * Robolectric tests drive the post designer, its redesign screen and the stock photo picker
 * through their real views, then check both the screen and what the backend stored. Each test
 * registers and signs in its own user, hands the screen its input the way the calling screen
 * would, and acts through clicks, menu items, dialog buttons and faked activity results. Input
 * goes through the SELNEZO preferences for the designer and through an intent for the redesign.
 * Once the screen is finishing, the test reads the user's posts or drafts back over the API. The
 * static helpers below are shared with other tests.
 */
package io.mi.ra.kee;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.FontPaths;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.NewPostPublishActivity;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;
import io.mi.ra.kee.ui.testAndDelete.ImageTemplatesEditFragment;
import io.selnezo.ui.fragment.ImageUploadEditFragment;
import io.selnezo.ui.fragment.PostEditFontFragment;
import io.mi.ra.kee.ui.activity.UnsplashPhotosActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.activity.DraftsActivity;
import io.mi.ra.kee.ui.testAndDelete.ImageTemplatesFragment;
import io.selnezo.ui.fragment.ImageUploadFragment;
import io.selnezo.ui.fragment.PostFontFragment;
import io.selnezo.ui.fragment.TemplatePickerFragment;
import io.selnezo.ui.fragment.TemplatePickerEditFragment;

import static io.mi.ra.kee.ComposeTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Designing posts: the designer's tabs and publish (C4), an own background image (C5), the
 * server's image templates (C6), the redesign of an existing post (C9) and the stock photo picker
 * (C11).
 */
public class DesignTest extends AppHarness {

    // ---- C4 design and publish -----------------------------------------------------------------

    @Test
    public void designTabsStyleThePostThatSendPublishes() throws Exception {
        // A user of its own, so index 0 of this user's post list can only be the post this test
        // publishes.
        JSONObject me = register("c4_designer");
        signIn(me);
        // The title, body, caption and language wait in the preferences before the designer
        // starts, as openDesigner sets them up.
        NewPostPublishActivity designer = openDesigner("Harbour", "Boats asleep", "#sea", "English");

        // Opens the text colour picker; okColour(-1) accepts the offered colour, which the
        // assertion below expects to be Color.RED.
        designer.findViewById(R.id.color_selector_text).performClick();
        okColour(-1);
        // The background picker; swatch 0 is the first cell of its grid, which the assertions
        // expect to be Color.CYAN.
        designer.findViewById(R.id.color_selector_bg).performClick();
        okColour(0);
        // The h3 tab shows the font page; row 2 of its list picks both the font at FontPaths index
        // 2 and, as asserted below, a body size of 32.
        designer.findViewById(R.id.h3).performClick();
        tapRow(page(designer, PostFontFragment.class).findViewById(R.id.rv), 2);
        designer.findViewById(R.id.alignLeftTop).performClick();

        TextView title = designer.findViewById(R.id.title);
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.CYAN, ((ColorDrawable) designer.findViewById(R.id.frameLayoutInner).getBackground()).getColor());
        // getTextSize is in pixels, so dividing by scaledDensity gives sp; rounding absorbs float
        // error, so 32.0 or 31.999 both compare as 32.
        assertEquals(32, Math.round(((TextView) designer.findViewById(R.id.body)).getTextSize()
                / designer.getResources().getDisplayMetrics().scaledDensity));
        assertEquals(Gravity.LEFT | Gravity.TOP, ((FrameLayout.LayoutParams) designer.findViewById(R.id.frameLayoutInner).getLayoutParams()).gravity);

        // Send publishes the styled post; the test then waits until the activity finishes, which
        // happens after the server answers.
        shadowOf(designer).clickMenuItem(R.id.menu_send);
        waitFor("the feed", designer::isFinishing);
        // The finished designer starts the feed with FLAG_ACTIVITY_CLEAR_TOP, which the bit test
        // below checks without caring about any other flags.
        Intent feed = shadowOf(designer).getNextStartedActivity();
        assertEquals(MainFeed.class.getName(), feed.getComponent().getClassName());
        assertTrue((feed.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        JSONObject post = get("/api/v1/users/c4_designer/posts", me).getJSONArray("posts").getJSONObject(0);
        assertEquals("Harbour", post.getString("title"));
        assertEquals("Boats asleep", post.getString("body"));
        // Colours are stored as the decimal string of the signed ARGB int, so Color.RED
        // (0xFFFF0000) is stored as "-65536".
        assertEquals(String.valueOf(Color.RED), post.getString("text_color"));
        assertEquals(String.valueOf(Color.CYAN), post.getString("bg_color"));
        assertEquals("32", post.getString("text_size"));
        assertEquals(FontPaths.fontPaths[2], post.getString("text_font"));
        // Gravity.LEFT | Gravity.TOP is stored as its int value in decimal form.
        assertEquals(String.valueOf(Gravity.LEFT | Gravity.TOP), post.getString("text_align"));
        // After publishing, the body kept in the preferences reads "none".
        assertEquals("none", prefs().getString("body", null));
    }


    @Test
    public void aRandomTemplateStylesThePostAsPreviewed() throws Exception {
        // The user is marked as allowed the paid design features before signing in, so the
        // signed-in user carries design_feature_allowed.
        JSONObject me = designAllowed(register("c4_templater"));
        signIn(me);
        NewPostPublishActivity designer = openDesigner("Pick one", "any look", "none", "English");

        // Row 0 of the template picker; which colours it applies is not fixed here, so they are
        // read from the preview and compared with what the server stored.
        tapRow(page(designer, TemplatePickerFragment.class).findViewById(R.id.rv), 0);
        int textColour = ((TextView) designer.findViewById(R.id.title)).getCurrentTextColor();
        int background = ((ColorDrawable) designer.findViewById(R.id.frameLayoutInner).getBackground()).getColor();
        shadowOf(designer).clickMenuItem(R.id.menu_send);

        waitFor("the feed", designer::isFinishing);
        JSONObject post = get("/api/v1/users/c4_templater/posts", me).getJSONArray("posts").getJSONObject(0);
        assertEquals(String.valueOf(textColour), post.getString("text_color"));
        assertEquals(String.valueOf(background), post.getString("bg_color"));
    }

    /**
     * The first-run flag is not set here, unlike in openDesigner, so the tips dialog is expected
     * to show when the designer starts.
     */
    @Test
    public void designTipsShowOnceAndSaveKeepsADraft() throws Exception {
        JSONObject me = register("c4_saver");
        signIn(me);
        // Written directly instead of through openDesigner, because openDesigner would set the
        // first-run flag and no tips dialog would show.
        prefs().edit().putString("title", "Later").putString("body", "maybe").putString("caption", "none")
                .putString("language", "English").commit();
        NewPostPublishActivity designer = Robolectric.buildActivity(NewPostPublishActivity.class).setup().get();
        // The latest dialog is the tips dialog shown on start; accepting it records "true" as the
        // first-run design value.
        Dialog tips = ShadowDialog.getLatestDialog();
        tips.findViewById(R.id.btnAccept).performClick();
        assertEquals("true", MyApplication.getInstance().getHelper().getFirstRunDesign());

        // Save finishes into the drafts screen; the post appears among the drafts and the
        // published list stays empty.
        shadowOf(designer).clickMenuItem(R.id.menu_save);
        waitFor("the drafts", designer::isFinishing);
        assertEquals(DraftsActivity.class.getName(), shadowOf(designer).getNextStartedActivity().getComponent().getClassName());
        JSONObject draft = get("/api/v1/user/drafts", me).getJSONArray("posts").getJSONObject(0);
        assertEquals("Later", draft.getString("title"));
        assertEquals(0, get("/api/v1/users/c4_saver/posts", me).getJSONArray("posts").length());
    }

    // ---- C5 own background image ---------------------------------------------------------------

    @Test
    public void ownImageIsPickedCroppedSquareAndUploadedWithThePost() throws Exception {
        JSONObject me = register("c5_photographer");
        signIn(me);
        NewPostPublishActivity designer = openDesigner("Still", "water", "none", "English");

        // pickAndCrop answers the permission request, the gallery pick and the crop that follow
        // this click, and returns the crop's bytes.
        page(designer, ImageUploadFragment.class).findViewById(R.id.image_upload_button).performClick();
        byte[] cropped = pickAndCrop(designer);
        ImageView texture = designer.findViewById(R.id.textureImage);
        // Polls until the texture view holds a bitmap, because the cropped image reaches the view
        // only after the result is handled.
        waitFor("the cropped image", () -> texture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The alpha button fades the texture view to an alpha of 0.68, checked with a tolerance of
        // 0.001.
        page(designer, ImageUploadFragment.class).findViewById(R.id.image_alpha_button).performClick();
        assertEquals(0.68f, texture.getAlpha(), 0.001f);

        shadowOf(designer).clickMenuItem(R.id.menu_send);
        waitFor("the feed", designer::isFinishing);
        JSONObject post = get("/api/v1/users/c5_photographer/posts", me).getJSONArray("posts").getJSONObject(0);
        assertEquals("Still", post.getString("title"));
        assertEquals("water", post.getString("body"));
        // The downloaded bytes must equal the crop output exactly, so the upload is checked byte
        // for byte, not by pixels.
        assertTrue(java.util.Arrays.equals(cropped, bytes(post.getString("background_image_url"))));
    }

    @Test
    public void noPickerWithoutStorageAndAFailedCropSaysSo() throws Exception {
        signIn(register("c5_unlucky"));
        NewPostPublishActivity designer = openDesigner("Maybe", "a photo", "none", "English");
        View upload = page(designer, ImageUploadFragment.class).findViewById(R.id.image_upload_button);

        // The first click asks for the storage permissions; no picker is started yet.
        upload.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(designer).getLastRequestedPermission();
        // One denial for each requested permission; the array assumes the request names two.
        designer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        // nextForResult skips permission prompts, so null here means no gallery picker was started
        // after the denial.
        assertEquals(null, nextForResult(designer));

        // With the permissions granted on the application, the next click goes straight to the
        // gallery pick.
        shadowOf(designer.getApplication()).grantPermissions(asked.requestedPermissions);
        upload.performClick();
        ShadowActivity.IntentForResult pick = nextForResult(designer);
        File gallery = new File(designer.getCacheDir(), "gallery.jpg");
        // A 100 by 100 red JPEG in the cache directory stands as the gallery image that the picker
        // returns as a file Uri.
        java.nio.file.Files.write(gallery.toPath(), jpeg(100, 100, java.awt.Color.RED));
        shadowOf(designer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        ShadowActivity.IntentForResult crop = nextForResult(designer);
        // The crop screen answers with Crop.RESULT_ERROR; the designer shows a toast and leaves
        // the texture view empty.
        shadowOf(designer).receiveResult(crop.intent, Crop.RESULT_ERROR, new Intent());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ImageView) designer.findViewById(R.id.textureImage)).getDrawable());
    }

    // ---- C6 image templates --------------------------------------------------------------------

    @Test
    public void imageTemplatePreviewsAndPublishesWithItsBackground() throws Exception {
        // A free template added on the server with text colour -1; its id and image address are
        // checked against the published post.
        JSONObject template = template("Harbour light", false);
        JSONObject me = register("c6_templater");
        signIn(me);
        NewPostPublishActivity designer = openDesigner("Lanterns", "on the quay", "none", "English");
        RecyclerView row = page(designer, ImageTemplatesFragment.class).findViewById(R.id.rv);
        // Waits until the templates page has its adapter and at least one laid-out row, since the
        // list is fetched from the server.
        waitFor("the templates", () -> row.getAdapter() != null && row.getChildCount() > 0);

        // The third colour tab holds the image templates; selecting it shows the square-size
        // toast.
        colorTabs(designer).getTabAt(2).select();
        assertEquals("This configuration will make your post square sized.", ShadowToast.getTextOfLatestToast());
        // position() finds the template's index in the server's list, which is assumed to be the
        // order of the rows.
        tapRow(row, position(template));
        ImageView texture = designer.findViewById(R.id.textureImage);
        waitFor("the template image", () -> texture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The template was created with text_color=-1, which is opaque white (0xFFFFFFFF), and the
        // body text takes that colour.
        assertEquals(-1, ((TextView) designer.findViewById(R.id.body)).getCurrentTextColor());

        shadowOf(designer).clickMenuItem(R.id.menu_send);
        waitFor("the feed", designer::isFinishing);
        JSONObject post = get("/api/v1/users/c6_templater/posts", me).getJSONArray("posts").getJSONObject(0);
        // The post points at the template by id and uses the template's image address as its
        // background.
        assertEquals(template.getString("id"), post.getString("template_id"));
        assertEquals(template.getString("image_url"), post.getString("background_image_url"));
        assertEquals("on the quay", post.getString("body"));
    }


    @Test
    public void aBodyTooLongForTheSquareIsCutOnlyAfterConfirming() throws Exception {
        JSONObject template = template("Long night", false);
        JSONObject me = register("c6_longwinded");
        signIn(me);
        StringBuilder body = new StringBuilder("line 1, none cut");
        for (int i = 2; i <= 60; i++) {
            body.append("\nline ").append(i);
        }
        NewPostPublishActivity designer = openDesigner("none", body.toString(), "none", "English");
        RecyclerView row = page(designer, ImageTemplatesFragment.class).findViewById(R.id.rv);
        waitFor("the templates", () -> row.getAdapter() != null && row.getChildCount() > 0);
        tapRow(row, position(template));
        // Runs the main looper's pending work so that everything queued by the template tap is
        // done before Send.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        shadowOf(designer).clickMenuItem(R.id.menu_send);
        // Send on an overflowing body first shows a confirmation dialog instead of publishing.
        Dialog cut = ShadowDialog.getLatestDialog();
        assertTrue(cut.isShowing());
        // Rejecting keeps the designer open and publishes nothing; Send is pressed again for a
        // fresh dialog.
        cut.findViewById(R.id.btnReject).performClick();
        assertFalse(designer.isFinishing());
        shadowOf(designer).clickMenuItem(R.id.menu_send);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();

        waitFor("the feed", designer::isFinishing);
        String sent = get("/api/v1/users/c6_longwinded/posts", me).getJSONArray("posts").getJSONObject(0).getString("body");
        // The sent body keeps its first lines, is shorter than the original and, once trimmed, is
        // a prefix of it, so the text is cut only at its end.
        assertTrue(sent, sent.startsWith("line 1, none cut\nline 2\n"));
        assertTrue(sent, sent.length() < body.length());
        assertTrue(sent, body.toString().startsWith(sent.trim()));
    }

    // ---- C9 redesign and update ----------------------------------------------------------------

    @Test
    public void redesignUpdatesThePublishedPostAndTellsTheFeeds() throws Exception {
        JSONObject me = register("c9_restyler");
        // Published over the API, not through the designer, so only the redesign is exercised
        // through the screen.
        JSONObject post = publish(me, "Second look", "same words", "none");
        signIn(me);
        // The receiver is registered before the redesign opens, so the update broadcast it sends
        // is caught.
        java.util.List<String> heard = listen();
        NewPostPublishEditActivity redesign = openRedesign(post, "EDIT");
        // In EDIT mode the save-as-draft item is hidden.
        assertFalse(menu(redesign).findItem(R.id.menu_save).isVisible());

        redesign.findViewById(R.id.color_selector_text).performClick();
        okColour(-1);
        // The h5 tab and font row 1 are expected to give size 28 and the font at FontPaths index
        // 1.
        redesign.findViewById(R.id.h5).performClick();
        tapRow(page(redesign, PostEditFontFragment.class).findViewById(R.id.rv), 1);
        redesign.findViewById(R.id.alignCenterBottom).performClick();
        shadowOf(redesign).clickMenuItem(R.id.menu_send);

        waitFor("the update", redesign::isFinishing);
        // Exactly one broadcast, "postEdit" followed by the post's id, in the "message post_id"
        // form that listen() records.
        assertEquals(java.util.Collections.singletonList("postEdit " + post.getString("post_id")), heard);
        JSONObject updated = get("/api/v1/posts/" + post.getString("post_id"), me).getJSONObject("posts");
        assertEquals(String.valueOf(Color.RED), updated.getString("text_color"));
        assertEquals("28", updated.getString("text_size"));
        assertEquals(FontPaths.fontPaths[1], updated.getString("text_font"));
        assertEquals(String.valueOf(Gravity.CENTER | Gravity.BOTTOM), updated.getString("text_align"));
        // The body is not changed by a redesign.
        assertEquals("same words", updated.getString("body"));
    }

    @Test
    public void draftRedesignSavesAsADraftOrPublishes() throws Exception {
        JSONObject me = register("c9_drafter");
        JSONObject draft = ComposeTest.draft(me, "Unfinished", "lines", "none");
        signIn(me);
        // DRAFT mode shows the delete item, which EDIT mode is not checked for.
        NewPostPublishEditActivity redesign = openRedesign(draft, "DRAFT");
        assertTrue(menu(redesign).findItem(R.id.menu_delete).isVisible());
        // Tapping h1 alone changes the size to 38, as the saved draft shows.
        redesign.findViewById(R.id.h1).performClick();
        shadowOf(redesign).clickMenuItem(R.id.menu_save);

        waitFor("the drafts", redesign::isFinishing);
        assertEquals("Draft saved", ShadowToast.getTextOfLatestToast());
        assertEquals(DraftsActivity.class.getName(), shadowOf(redesign).getNextStartedActivity().getComponent().getClassName());
        JSONObject saved = get("/api/v1/user/drafts", me).getJSONArray("posts").getJSONObject(0);
        assertEquals("38", saved.getString("text_size"));

        // The saved draft's JSON opens a second redesign; Send publishes it, so the drafts list
        // empties and the title appears in the modified feed.
        NewPostPublishEditActivity again = openRedesign(saved, "DRAFT");
        shadowOf(again).clickMenuItem(R.id.menu_send);
        waitFor("the post", again::isFinishing);
        assertEquals(0, get("/api/v1/user/drafts", me).getJSONArray("posts").length());
        assertEquals("Unfinished", get("/api/v1/user/modified_feed", me).getJSONArray("posts").getJSONObject(0).getString("title"));
    }

    @Test
    public void aDraftGivenANewImageAndSavedStaysADraft() throws Exception {
        JSONObject me = register("c9_imagedraft");
        JSONObject draft = ComposeTest.draft(me, "Sketch", "with a photo", "none");
        signIn(me);
        NewPostPublishEditActivity redesign = openRedesign(draft, "DRAFT");
        // The image page of the redesign is a separate fragment class from the designer's, so
        // page() is given the edit class.
        page(redesign, ImageUploadEditFragment.class).findViewById(R.id.image_upload_button).performClick();
        byte[] cropped = pickAndCrop(redesign);
        waitFor("the cropped image", () -> ((ImageView) redesign.findViewById(R.id.textureImage)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);

        // Saving a draft with a new crop uploads the crop; the draft's image address serves the
        // same bytes and nothing is published.
        shadowOf(redesign).clickMenuItem(R.id.menu_save);
        waitFor("the drafts", redesign::isFinishing);
        assertEquals(DraftsActivity.class.getName(), shadowOf(redesign).getNextStartedActivity().getComponent().getClassName());
        JSONObject saved = get("/api/v1/user/drafts", me).getJSONArray("posts").getJSONObject(0);
        assertTrue(java.util.Arrays.equals(cropped, bytes(saved.getString("background_image_url"))));
        assertEquals(0, get("/api/v1/users/c9_imagedraft/posts", me).getJSONArray("posts").length());
    }

    @Test
    public void redesignDeletesADraft() throws Exception {
        JSONObject me = register("c9_binner");
        JSONObject draft = ComposeTest.draft(me, "Gone", "soon", "none");
        signIn(me);
        NewPostPublishEditActivity redesign = openRedesign(draft, "DRAFT");

        // Delete asks for confirmation first; accepting removes the draft and shows "Draft
        // deleted".
        shadowOf(redesign).clickMenuItem(R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor("the drafts", redesign::isFinishing);
        assertEquals("Draft deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, get("/api/v1/user/drafts", me).getJSONArray("posts").length());
    }

    @Test
    public void redesignKeepsTheStoredBackgroundImageUntilAColourReplacesIt() throws Exception {
        JSONObject me = register("c9_keeper");
        // A 200 by 200 green JPEG that publishWithImage uploads in the same multipart form the
        // designer uses.
        byte[] image = jpeg(200, 200, java.awt.Color.GREEN);
        JSONObject post = publishWithImage(me, "Framed", "in green", image);
        signIn(me);
        NewPostPublishEditActivity redesign = openRedesign(post, "EDIT");
        // Opening a post with a stored image shows a progress dialog while the image loads.
        assertEquals("Please wait...", shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ImageView texture = redesign.findViewById(R.id.textureImage);
        waitFor("the stored image", () -> texture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The fade button refuses a background image that was already stored and says so in a
        // toast.
        page(redesign, ImageUploadEditFragment.class).findViewById(R.id.image_alpha_button).performClick();
        assertEquals("Fade filter cannot be applied to already set background image", ShadowToast.getTextOfLatestToast());
        shadowOf(redesign).clickMenuItem(R.id.menu_send);
        waitFor("the update", redesign::isFinishing);
        JSONObject kept = get("/api/v1/posts/" + post.getString("post_id"), me).getJSONObject("posts");
        // Sending without changing the image keeps the stored bytes.
        assertTrue(java.util.Arrays.equals(image, bytes(kept.getString("background_image_url"))));

        // The second redesign starts from the post as the server now returns it.
        NewPostPublishEditActivity plain = openRedesign(kept, "EDIT");
        waitFor("the stored image", () -> ((ImageView) plain.findViewById(R.id.textureImage)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
        // Choosing a background colour replaces the image: background_image_id becomes "0" and
        // bg_color holds Color.CYAN as "-16711681".
        plain.findViewById(R.id.color_selector_bg).performClick();
        okColour(0);
        shadowOf(plain).clickMenuItem(R.id.menu_send);
        waitFor("the update", plain::isFinishing);
        JSONObject coloured = get("/api/v1/posts/" + post.getString("post_id"), me).getJSONObject("posts");
        assertEquals("0", coloured.getString("background_image_id"));
        assertEquals(String.valueOf(Color.CYAN), coloured.getString("bg_color"));
    }

    @Test
    public void redesignTakesANewImageOrAnImageTemplate() throws Exception {
        // A paid template, so picking it requires a user allowed the paid design features.
        JSONObject template = template("Quay", true);
        JSONObject me = register("c9_reframer");
        JSONObject post = publish(me, "New frame", "please", "none");
        signIn(me);
        NewPostPublishEditActivity redesign = openRedesign(post, "EDIT");
        page(redesign, ImageUploadEditFragment.class).findViewById(R.id.image_upload_button).performClick();
        byte[] cropped = pickAndCrop(redesign);
        waitFor("the cropped image", () -> ((ImageView) redesign.findViewById(R.id.textureImage)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
        shadowOf(redesign).clickMenuItem(R.id.menu_send);
        waitFor("the update", redesign::isFinishing);
        JSONObject updated = get("/api/v1/posts/" + post.getString("post_id"), me).getJSONObject("posts");
        // A new crop sent through the redesign replaces the post's background with exactly those
        // bytes.
        assertTrue(java.util.Arrays.equals(cropped, bytes(updated.getString("background_image_url"))));

        NewPostPublishEditActivity again = openRedesign(updated, "EDIT");
        RecyclerView row = page(again, ImageTemplatesEditFragment.class).findViewById(R.id.rv);
        waitFor("the templates", () -> row.getAdapter() != null && row.getChildCount() > 0);
        // The edit screen's own templates page is used here; the chosen template's id then becomes
        // the post's template_id.
        tapRow(row, position(template));
        waitFor("the template image", () -> ((ImageView) again.findViewById(R.id.textureImage)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
        shadowOf(again).clickMenuItem(R.id.menu_send);
        waitFor("the update", again::isFinishing);
        assertEquals(template.getString("id"), get("/api/v1/posts/" + post.getString("post_id"), me)
                .getJSONObject("posts").getString("template_id"));

        // A crop that a plain style then replaces is not uploaded.
        JSONObject styled = get("/api/v1/posts/" + post.getString("post_id"), me).getJSONObject("posts");
        // Allowed the paid design features, the user is signed in again so the plain style picker
        // is offered.
        signIn(designAllowed(me));
        NewPostPublishEditActivity restyled = openRedesign(styled, "EDIT");
        page(restyled, ImageUploadEditFragment.class).findViewById(R.id.image_upload_button).performClick();
        byte[] dropped = pickAndCrop(restyled);
        waitFor("the cropped image", () -> ((ImageView) restyled.findViewById(R.id.textureImage)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
        // A plain style picked after the crop replaces it in the preview.
        tapRow(page(restyled, TemplatePickerEditFragment.class).findViewById(R.id.rv), 0);
        shadowOf(restyled).clickMenuItem(R.id.menu_send);
        // Advances main-looper time by three seconds so that delayed work queued by Send runs
        // before the wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        waitFor("the update", restyled::isFinishing);
        String image = get("/api/v1/posts/" + post.getString("post_id"), me).getJSONObject("posts").optString("background_image_url");
        // Fails only if the stored image is a downloadable address serving the dropped crop's
        // bytes.
        assertFalse(image.startsWith("http") && java.util.Arrays.equals(dropped, bytes(image)));
    }

    // ---- C11 stock photos ----------------------------------------------------------------------

    @Test
    public void stockPhotoSearchReturnsTheTappedPhoto() throws Exception {
        signIn(register("c11_picker"));
        // setup() runs the picker through its start, which starts the first photo request.
        UnsplashPhotosActivity picker = Robolectric.buildActivity(UnsplashPhotosActivity.class).setup().get();
        RecyclerView grid = picker.findViewById(R.id.rv);
        waitFor("the photos", () -> settled(picker));

        search(picker, "sea");
        // Searching "sea" is expected to leave exactly one shown photo, whose id text is "2".
        waitFor("the sea photo", () -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1
                && ((TextView) grid.getChildAt(0).findViewById(R.id.photo_id)).getText().toString().equals("2"));

        tapRow(grid, 0);
        // Tapping a photo sets result code 2 and puts the photo's details in the result intent.
        assertEquals(2, shadowOf(picker).getResultCode());
        Intent photo = shadowOf(picker).getResultIntent();
        // Every address in the result is built on the test backend's base, so the picker's
        // requests reach that server.
        assertEquals(backend.base() + "/media/stock/1.png", photo.getStringExtra("BG_LINK"));
        assertEquals("2", photo.getStringExtra("UNSPLASH_ID"));
        assertEquals("Stand-in Studio", photo.getStringExtra("PHOTOGRAPHER_NAME"));
        assertEquals(backend.base() + "/photographers/stand-in-studio", photo.getStringExtra("PHOTOGRAPHER_LINK"));
        assertEquals(backend.base() + "/photos/1/download", photo.getStringExtra("DOWNLOAD_LOCATION"));
        // The picker finishes right after setting its result.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aNewSearchPagesOnFromItsOwnFirstPage() throws Exception {
        signIn(register("c11_browser"));
        UnsplashPhotosActivity picker = Robolectric.buildActivity(UnsplashPhotosActivity.class).setup().get();
        RecyclerView grid = picker.findViewById(R.id.rv);
        waitFor("the photos", () -> settled(picker));
        search(picker, "sky");
        // settled() alone would already pass on the earlier results, so the count of one ties the
        // wait to the "sky" answer.
        waitFor("the sky photo", () -> settled(picker) && grid.getAdapter().getItemCount() == 1);

        search(picker, "nothing like it");
        // An empty answer still brings the load-more row back, and the grid is cleared rather than
        // showing the older results.
        waitFor("the answer", () -> picker.findViewById(R.id.layoutLoadMore).getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getItemCount());

        // This long query is expected to fill two pages, 24 photos in all, before load more is
        // tapped.
        search(picker, "sky sea nature sunset dark pink rain yellow snow pattern travel flower moon texture"
                + " autumn art design bokeh wallpapers blue birds flatlay animals colors");
        waitFor("both pages", () -> settled(picker) && grid.getAdapter().getItemCount() == 24);
        ((android.view.ViewGroup) picker.findViewById(R.id.layoutLoadMore)).getChildAt(0).performClick();
        assertEquals(View.GONE, picker.findViewById(R.id.layoutLoadMore).getVisibility());
    }

    private static void search(UnsplashPhotosActivity picker, String words) {
        // Sets the text, then fires IME_ACTION_SEARCH as the keyboard's search key would; the text
        // must be in place first.
        EditText search = picker.findViewById(R.id.search);
        search.setText(words);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The picker's requests are answered: its grid is filled and the load-more row is back. */
    private static boolean settled(UnsplashPhotosActivity picker) {
        RecyclerView grid = picker.findViewById(R.id.rv);
        // The load-more row being visible is the sign that a request has finished; a filled grid
        // alone could still be the previous answer.
        return grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0
                && picker.findViewById(R.id.layoutLoadMore).getVisibility() == View.VISIBLE;
    }

    // ---- helpers -------------------------------------------------------------------------------

    /**
     * Opens the designer as the compose screen's Send does: the text waits in the SELNEZO
     * preferences, escaped, with the language.
     */
    static NewPostPublishActivity openDesigner(String title, String body, String caption, String language) {
        // commit() writes synchronously, so the designer reads these values during setup().
        prefs().edit().putString("title", title).putString("body", body).putString("caption", caption)
                .putString("language", language).commit();
        // With the first-run design value already "true" the tips dialog does not show, which
        // keeps it from covering the tests.
        MyApplication.getInstance().getHelper().setFirstRunDesign("true");
        return Robolectric.buildActivity(NewPostPublishActivity.class).setup().get();
    }

    /**
     * Opens the redesign as the editor's Send does: the text waits in the SELNEZO preferences,
     * the design and the post's id come as extras.
     */
    static NewPostPublishEditActivity openRedesign(JSONObject post, String type) throws Exception {
        // ComposeTest builds the intent with the design and the post's id as extras, and type
        // picks EDIT or DRAFT mode.
        Intent edit = ComposeTest.editIntent(post, type);
        // setClass points the editor's intent at the redesign screen.
        edit.setClass(org.robolectric.RuntimeEnvironment.getApplication(), NewPostPublishEditActivity.class);
        return Robolectric.buildActivity(NewPostPublishEditActivity.class, edit).setup().get();
    }

    static android.view.Menu menu(Activity screen) {
        return ComposeTest.menu(screen);
    }

    /** The "LocalBroadcast" messages sent from now on, as "message post_id". */
    static java.util.List<String> listen() {
        // Each broadcast adds to this list as it is delivered, so the list grows after it is
        // returned.
        java.util.List<String> heard = new java.util.ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .registerReceiver(new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        // Records the "message" and "post_id" extras as one string joined by a
                        // space.
                        heard.add(intent.getStringExtra("message") + " " + intent.getStringExtra("post_id"));
                    }
                }, new android.content.IntentFilter("LocalBroadcast"));
        return heard;
    }

    /** A post with an uploaded background image, sent as the designer's multipart upload is. */
    static JSONObject publishWithImage(JSONObject user, String title, String body, byte[] image) throws Exception {
        // The boundary separates the parts and must not occur inside any field value or in the
        // image bytes.
        String boundary = "test-boundary";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Each field goes out as post[name]; text_align 17 is Gravity.CENTER (CENTER_HORIZONTAL 1
        // | CENTER_VERTICAL 16).
        String[][] fields = {{"title", title}, {"body", body}, {"caption", "none"}, {"text_color", "-1"},
                {"bg_color", "-2763307"}, {"text_size", "17"}, {"text_align", "17"}, {"text_bg_color", "16185078"},
                {"text_font", "fonts/Raleway/Raleway-Regular.ttf"}, {"draft", "false"}, {"language", "English"}};
        for (String[] f : fields) {
            // Each part is the boundary line, a Content-Disposition header, a blank line, then the
            // value and CRLF.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"post[" + f[0] + "]\"\r\n\r\n"
                    + f[1] + "\r\n").getBytes("UTF-8"));
        }
        // The image goes in the nested background_image_attributes[attachment] field with a
        // filename and an image/jpeg type.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"post[background_image_attributes[attachment]]\";"
                + " filename=\"BG_image.jpeg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        out.write(image);
        // The closing boundary ends with "--", which marks the last part of the form.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.base() + "/api/v1/posts").openConnection();
        c.setRequestMethod("POST");
        // The user's auth_token goes in the authtoken header.
        c.setRequestProperty("authtoken", user.getString("auth_token"));
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setDoOutput(true);
        // Writing the body and then reading the input stream sends the POST; a failing status
        // throws from getInputStream.
        c.getOutputStream().write(out.toByteArray());
        // The server wraps the created post in a "post" object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("post");
    }

    /** The user, allowed the paid design features (as a purchase on the server would). */
    static JSONObject designAllowed(JSONObject user) throws Exception {
        // Sets the flag on the server by username, then mirrors it on the same JSON object, which
        // is returned.
        paid(user.getString("username"), "design_feature_allowed", "1");
        return user.put("design_feature_allowed", "1");
    }

    /** An image template added on the server; the answer's "template". */
    static JSONObject template(String name, boolean paid) throws Exception {
        // The name is URL-encoded, so "Harbour light" is sent as "Harbour+light"; every template
        // made here has text_color -1.
        return api("POST", "/admin/templates?name=" + java.net.URLEncoder.encode(name, "UTF-8") + "&is_paid=" + (paid ? 1 : 0)
                + "&text_color=-1", null, null).getJSONObject("template");
    }

    /** Where the template stands in the templates list. */
    static int position(JSONObject template) throws Exception {
        // The list is fetched without a user; the index is that of the matching id, compared as
        // strings.
        org.json.JSONArray all = get("/api/v1/templates/new_image_templates", null).getJSONArray("templates");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(template.getString("id"))) {
                return i;
            }
        }
        // A template missing from the list fails the test here instead of tapping a wrong row.
        throw new AssertionError("template not listed");
    }

    static com.google.android.material.tabs.TabLayout colorTabs(Activity screen) {
        return screen.findViewById(R.id.colorTabs);
    }

    /**
     * After the image button: grants the storage permission asked for, picks a gallery image
     * and hands back a square crop as android-crop's CropImageActivity would. The crop's bytes.
     */
    static byte[] pickAndCrop(Activity screen) throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // With the permission already granted, for example on a second pick in the same test, no
        // request is pending and this step is skipped.
        if (asked != null) { // not asked again once granted
            shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult pick = nextForResult(screen);
        // The gallery pick is expected under Crop.REQUEST_PICK as a GET_CONTENT intent.
        assertEquals(Crop.REQUEST_PICK, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File gallery = new File(screen.getCacheDir(), "gallery.jpg");
        // A 400 by 300 image, not square, so only the crop step can make the result square.
        java.nio.file.Files.write(gallery.toPath(), jpeg(400, 300, java.awt.Color.ORANGE));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));

        ShadowActivity.IntentForResult crop = nextForResult(screen);
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
        // The defaults 0 and -1 differ, so the check fails when either aspect extra is missing as
        // well as when they are unequal.
        assertEquals(crop.intent.getIntExtra("aspect_x", 0), crop.intent.getIntExtra("aspect_y", -1));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] square = jpeg(300, 300, java.awt.Color.BLUE);
        // The square image is written where the crop intent's output Uri points, as the crop
        // activity would write its result.
        java.nio.file.Files.write(new File(output.getPath()).toPath(), square);
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // The caller compares these bytes with what the server later serves.
        return square;
    }

    /** The next screen started for a result, past the system's permission prompts. */
    static ShadowActivity.IntentForResult nextForResult(Activity screen) {
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        // Permission prompts are started as activities with the REQUEST_PERMISSIONS action, so
        // they are skipped to reach the real next screen or null.
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
            next = shadowOf(screen).getNextStartedActivityForResult();
        }
        return next;
    }

    static byte[] jpeg(int width, int height, java.awt.Color colour) throws Exception {
        // TYPE_INT_RGB has no alpha channel, which the JPEG writer needs.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // JPEG is lossy, so tests compare these exact bytes with the bytes served back, never
        // pixel values.
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The bytes the server serves at this address. */
    static byte[] bytes(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The view of the designer's page of this type. */
    static View page(FragmentActivity screen, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of that type; it is null if the fragment
        // has no view yet.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * In the open colour picker, taps the swatch at this index (-1: keeps the offered colour) and
     * presses ok.
     */
    static void okColour(int swatch) {
        // The colour picker is assumed to be the most recent dialog, opened by the click just
        // before.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (swatch >= 0) {
            ColorPickerView picker = find(dialog.getWindow().getDecorView(), ColorPickerView.class);
            // The swatches are taken as a 12-column grid of square cells over the padded width; a
            // width of 600 with no padding gives cells of 50.
            float cell = (picker.getWidth() - picker.getPaddingLeft() - picker.getPaddingRight()) / 12f;
            // Column swatch % 12 and row swatch / 12 aim at the cell centre; with 50-pixel cells,
            // swatch 0 is (25, 25) and swatch 13 is (75, 75).
            float x = picker.getPaddingLeft() + (swatch % 12 + 0.5f) * cell;
            float y = picker.getPaddingTop() + (swatch / 12 + 0.5f) * cell;
            long t = SystemClock.uptimeMillis();
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // A down and an up 50 ms apart at the same point make a tap.
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the ok click, so the chosen colour is
        // applied before the caller checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The view found in the dialog's tree is cast to the requested type, so the caller gets a
        // typed view.
        return type.cast(findView(view, false, type::isInstance));
    }
}
