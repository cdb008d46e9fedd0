/*
 * Checks the share path of a feed post. The share button asks for storage access first, then opens
 * a dialog of targets, and each target produces either a started intent or a saved file. Every
 * test starts from the @Before feed, where one freshly registered user has published one post, and
 * keeps that post's picture view to compare sizes. Tests take the started intent from the
 * activity's shadow, trace its stream back to the cached file and decode it to check the logo.
 * Native graphics mode is what lets the pixel checks read real drawn pixels.
 */
package io.mi.ra.kee;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import io.mi.ra.kee.ui.activity.MainFeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job H5: sharing a post as an image with the app's logo as a watermark. Instagram and WhatsApp
 * are other apps: what is checked is the image and the intent that would go to them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppHarness {

    /**
     * The order matters: the first test expects WRITE_EXTERNAL_STORAGE at index 1 of the request,
     * and the same array is granted and answered.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String name;
    private String postId;
    private MainFeed feed;
    private View picture;

    @Before
    public void feedWithAPostToShare() throws Exception {
        // FileProvider keeps its roots per process; here each test has its own data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The remainder keeps at most six digits, for example sharer_482913, so each test
        // registers a name of its own.
        name = "sharer_" + System.nanoTime() % 1_000_000;
        JSONObject me = register(name);
        postId = publish(me, "Share me", "as a picture", "my #caption").getString("post_id");
        signIn(me);
        feed = openFeed();
        // The shared image must match this view's width and height.
        picture = row(feed, "Share me").findViewById(R.id.vImageRoot);
    }

    @Test
    public void shareAsksForStorageFirstThenOffersTheTargets() {
        row(feed, "Share me").findViewById(R.id.btnShare).performClick();
        waitFor("the hint", () -> shows(feed, "Caption copied to clipboard, paste before sharing."));
        // Without storage access, the tap only requests it and shows the caption hint.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(feed).getLastRequestedPermission().requestedPermissions[1]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The result is delivered by hand with request code 1, after the grant, and the targets
        // dialog opens in response.
        feed.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog targets = ShadowDialog.getLatestDialog();
        assertTrue(targets.isShowing());
        assertNotNull(targets.findViewById(R.id.btnInstagram));
        assertNotNull(targets.findViewById(R.id.layoutSaveImage));
    }

    @Test
    public void shareToOtherAppsSendsTheWatermarkedImageThroughTheChooser() throws Exception {
        shareDialog().findViewById(R.id.layout_others).performClick();

        // For other apps the send intent is wrapped in a chooser, so the SEND action is read from
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Posted by @" + name + " on Writeloom app."));
        assertWatermarked(read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The caption and a follow line are left on the clipboard for the user to paste.
        assertEquals("my #caption\n\nFollow my writings on www.writeloom.example/" + name + " #writeloom ", clipboard());
    }

    @Test
    public void shareToWhatsAppSendsTheImageToWhatsAppItself() throws Exception {
        // The target package must be resolvable before its button is tapped.
        install("com.whatsapp");
        shareDialog().findViewById(R.id.btnWhatsapp).performClick();

        // Here the SEND intent itself is started, bound to the target package, with no chooser
        // around it.
        Intent send = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Posted by @" + name));
        assertWatermarked(read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void shareToInstagramSendsTheImageAndPutsTheCaptionOnTheClipboard() throws Exception {
        install("com.instagram.android");
        shareDialog().findViewById(R.id.btnInstagram).performClick();

        Intent chooser = shadowOf(feed).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertWatermarked(read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(clipboard().startsWith("my #caption\n\nFollow @" + name + " on @writeloomapp"));
    }

    @Test
    public void saveImageWritesTheWatermarkedImageToStorage() throws Exception {
        shareDialog().findViewById(R.id.layoutSaveImage).performClick();

        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        // The saved file's name is built from the post id, under a folder in external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "Writeloom/Image-" + postId + ".png");
        assertWatermarked(decode(saved));
    }

    /** Taps share with the storage permission already granted; the dialog of share targets. */
    private Dialog shareDialog() {
        // Granting first means the tap goes straight to the targets dialog without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        row(feed, "Share me").findViewById(R.id.btnShare).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Puts another app on the device, with the launcher entry that the share code looks for. */
    private void install(String packageName) throws Exception {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // Both steps are needed: the activity must exist and must carry a MAIN/LAUNCHER filter for
        // a launcher query to find it.
        shadowOf(feed.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(feed.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The file that the shared address names through the app's file provider. */
    private Bitmap read(Uri uri) throws Exception {
        File shared = new File(feed.getCacheDir(), "images/image.png");
        // The address must be the provider URI of cache/images/image.png under this authority; the
        // file is then decoded directly, not opened through a resolver.
        assertEquals(FileProvider.getUriForFile(feed, "io.mi.ra.kee.fileprovider", shared), uri);
        return decode(shared);
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] png = Files.readAllBytes(file.toPath());
        // decodeByteArray returns null for bytes that are not an image.
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /**
     * The post's picture as shown, with the logo laid over its bottom left corner: a quarter of
     * the width, its top 70 px above the bottom edge.
     */
    private void assertWatermarked(Bitmap image) {
        assertEquals(picture.getWidth(), image.getWidth());
        assertEquals(picture.getHeight(), image.getHeight());
        Bitmap logo = BitmapFactory.decodeResource(feed.getResources(), R.drawable.selnezo);
        // The sample point follows the layout in the doc: the logo spans the left quarter, so its
        // middle column is width / 8, and a 70 px band reaching the bottom has its middle row at
        // height - 35; for 800 by 600 that is (100, 565).
        int expected = logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2);
        int shown = image.getPixel(image.getWidth() / 8, image.getHeight() - 35);
        // A tolerance of 8 per channel absorbs scaling and compression of the logo's colour.
        assertEquals(Color.red(expected), Color.red(shown), 8);
        assertEquals(Color.green(expected), Color.green(shown), 8);
        assertEquals(Color.blue(expected), Color.blue(shown), 8);
        // The centre must differ from the logo colour by more than 60 in red plus green, which
        // shows the logo does not cover the whole picture.
        int away = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        assertTrue(Math.abs(Color.red(away) - Color.red(expected)) + Math.abs(Color.green(away) - Color.green(expected)) > 60);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) feed.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip as text.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
