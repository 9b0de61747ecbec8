/*
 * Drives CameraPickerActivity under Robolectric with native graphics, from the camera preview,
 * through taking or picking a picture, to posting it for recognition. Before each test, camera 0
 * is registered with sensor orientation 90, the active network is marked validated and the
 * activity is built through setup. Each test also subscribes to StartOcrEvent on the RxBus so the
 * posted picture bytes can be inspected. A shot is simulated by clicking the take button and
 * handing a generated JPEG to the preview's onPictureTaken, and recognition results are fed back
 * by posting StartOcrResult on the same bus. Background work is awaited by polling while idling
 * the main looper.
 */
package com.iflytek.wordcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.iflytek.wordcard.camera.CameraPreview;
import com.iflytek.wordcard.event.StartOcrEvent;
import com.iflytek.wordcard.event.StartOcrResult;
import com.iflytek.wordcard.utils.RxBus;
import com.iflytek.wordcard.view.CameraPickerNoContentDialog;
import com.linchaolong.android.imagepicker.cropper.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPickerActivityTest {

    private ActivityController<CameraPickerActivity> controller;
    private CameraPickerActivity activity;
    /**
     * Filled by the bus subscription and used to check what was, or was not, posted.
     */
    private final List<StartOcrEvent> events = new ArrayList<>();
    private Disposable subscription;

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        setNetwork(true);
        controller = Robolectric.buildActivity(CameraPickerActivity.class).setup();
        activity = controller.get();
        // Subscribed after setup and disposed in tearDown, so events from other tests do not land
        // in this list.
        subscription = RxBus.getInstance().ofEventType(StartOcrEvent.class).subscribe(events::add);
    }

    @After
    public void tearDown() {
        subscription.dispose();
    }

    private void setNetwork(boolean validated) {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            // Leaving this capability out is how the no-network case is produced.
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid red fill so the result decodes as a real JPEG of the given size.
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1500 times at 20 ms, about 30 seconds, idling the main looper each time so
        // results posted from background threads run; the final assert fails if the condition
        // never held.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private CameraPreview preview() {
        FrameLayout frame = (FrameLayout) v(R.id.cameraFrame);
        // Exactly one child is required, so an extra preview left in the frame fails here.
        assertEquals(1, frame.getChildCount());
        return (CameraPreview) frame.getChildAt(0);
    }

    private Bitmap shown() {
        BitmapDrawable d = (BitmapDrawable) ((CropImageView) v(R.id.takeImg)).getDrawable();
        // Null when the crop view has no image.
        return d == null ? null : d.getBitmap();
    }

    /** The camera driver hands back a 300x200 JPEG; the screen turns it upright into the frame. */
    private void takePhoto() {
        CameraPreview preview = preview();
        v(R.id.cameraTakeBtn).performClick();
        // The bytes are handed straight to the callback; this 300x200 shot is what the screen then
        // shows.
        preview.onPictureTaken(jpeg(300, 200), preview.getCameraInstance());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void takenPhotoShowsAndRotateAndRetakeWork() {
        assertEquals(View.GONE, v(R.id.takeImg).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.cameraTakeBtn).getVisibility());
        CameraPreview preview = preview();

        takePhoto();
        assertEquals(View.VISIBLE, v(R.id.takeImg).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.takeDoneLayout).getVisibility());
        assertEquals(View.GONE, v(R.id.cameraTakeBtn).getVisibility());
        Bitmap photo = shown();
        FrameLayout frame = (FrameLayout) v(R.id.cameraFrame);
        // The shown photo matches the frame exactly in both dimensions, regardless of the 300x200
        // source.
        assertEquals(frame.getWidth(), photo.getWidth());
        assertEquals(frame.getHeight(), photo.getHeight());

        v(R.id.imgRotate).performClick();
        // A quarter turn swaps width and height.
        assertEquals(photo.getHeight(), shown().getWidth());
        assertEquals(photo.getWidth(), shown().getHeight());

        // The preview is stopped first, so previewing after retake shows that retake restarted it.
        preview.getCameraInstance().stopPreview();
        v(R.id.takeDoneRePlayBtn).performClick();
        assertEquals(View.GONE, v(R.id.takeImg).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.cameraTakeBtn).getVisibility());
        assertTrue(shadowOf(preview.getCameraInstance()).isPreviewing());
    }

    @Test
    public void confirmPostsCroppedBytesAndResultsAreHandled() throws Exception {
        takePhoto();
        Bitmap photo = shown();
        v(R.id.takeDoneSureBtn).performClick();
        // The loading layout shows at once, before any event is posted.
        assertEquals(View.VISIBLE, v(R.id.loadingLayout).getVisibility());
        await(() -> !events.isEmpty());
        byte[] data = events.get(0).getData();
        Bitmap sent = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The crop removes a tenth of each side by integer division, then the scale caps the
        // longer side at 480 and never enlarges. For example, a 1000x600 photo crops to 800x480,
        // scales by 480/800 = 0.6 and is sent as 480x288.
        int cw = photo.getWidth() - 2 * (photo.getWidth() / 10);
        int ch = photo.getHeight() - 2 * (photo.getHeight() / 10);
        float scale = Math.min(1f, 480f / Math.max(cw, ch));
        assertEquals((int) (cw * scale), sent.getWidth());
        assertEquals((int) (ch * scale), sent.getHeight());

        // 0: nothing recognised, the dialog shows and the user can confirm again
        RxBus.getInstance().postEvent(new StartOcrResult(0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be the no-content dialog, and it must be showing.
        assertTrue(dialog instanceof CameraPickerNoContentDialog && dialog.isShowing());
        assertEquals(View.GONE, v(R.id.loadingLayout).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.takeDoneLayout).getVisibility());
        dialog.findViewById(R.id.noContentOk).performClick();
        assertFalse(dialog.isShowing());

        // another status: the network toast
        RxBus.getInstance().postEvent(new StartOcrResult(-1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("好像没有网咯哦", ShadowToast.getTextOfLatestToast());
        // A failure status keeps the screen open.
        assertFalse(activity.isFinishing());

        // 1: done, the screen closes
        RxBus.getInstance().postEvent(new StartOcrResult(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmWithoutNetworkShowsToastAndPostsNothing() throws Exception {
        takePhoto();
        // The network is dropped after the shot but before confirm.
        setNetwork(false);
        v(R.id.takeDoneSureBtn).performClick();
        // The short sleep and idle give background work time to post; nothing may have been
        // posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("好像没有网咯哦", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
        assertEquals(View.VISIBLE, v(R.id.takeDoneLayout).getVisibility());
    }

    @Test
    public void confirmWithNoCroppedPictureShowsConfirmAgain() throws Exception {
        takePhoto();
        ((CropImageView) v(R.id.takeImg)).setImageBitmap(null);
        v(R.id.takeDoneSureBtn).performClick();
        // Loading must hide again, and the done layout stays so the user can try again.
        await(() -> v(R.id.loadingLayout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, v(R.id.takeDoneLayout).getVisibility());
        assertTrue(events.isEmpty());
    }

    @Test
    public void pickedImageShowsAndPauseLeavesOnePreview() throws Exception {
        Camera first = preview().getCameraInstance();
        // Pause and resume must release the first camera and open a new one; preview() also
        // asserts that only one preview stays in the frame.
        controller.pause().resume();
        assertTrue(shadowOf(first).isReleased());
        assertNotNull(preview().getCameraInstance());

        Uri uri = Uri.parse("content://media/external/images/1");
        // The content resolver will serve this JPEG for the URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(120, 80)));
        v(R.id.img_btn).performClick();
        // img_btn starts a pick-for-result intent, which the test then answers with the URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> v(R.id.takeDoneLayout).getVisibility() == View.VISIBLE);
        // A picked image keeps its 120x80 size, unlike camera shots, which are sized to the frame.
        assertEquals(120, shown().getWidth());
        assertEquals(80, shown().getHeight());
    }

    @Test
    public void previewTurnsBySensorAngle() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 270;
        // Replaces the orientation registered in setUp; resume reopens the camera with it.
        ShadowCamera.addCameraInfo(0, info);
        controller.pause().resume();
        assertEquals(270, shadowOf(preview().getCameraInstance()).getDisplayOrientation());
    }

    @Test
    public void undecodableShotRestartsPreviewAndNextShotShows() {
        Camera camera = preview().getCameraInstance();
        camera.stopPreview(); // a real camera stops its preview on takePicture
        v(R.id.cameraTakeBtn).performClick(); // the shadow camera hands back empty bytes
        // After empty bytes, the screen restarts the preview instead of showing a picture.
        assertTrue(shadowOf(camera).isPreviewing());
        takePhoto();
        assertEquals(View.VISIBLE, v(R.id.takeImg).getVisibility());
    }

    @Test
    public void loadingTextHasDarkTranslucentBackdrop() {
        int bg = ((ColorDrawable) v(R.id.loadingLayout).getBackground()).getColor();
        // Alpha must lie from 0x80 to 0xFE, so at least half opaque but never solid, and the
        // colour channels must sum below 0x40, keeping the backdrop near black.
        assertTrue(Color.alpha(bg) >= 0x80 && Color.alpha(bg) < 0xFF && Color.red(bg) + Color.green(bg) + Color.blue(bg) < 0x40);
    }
}
