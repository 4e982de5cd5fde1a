package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera device (stubs/, see README): a Robolectric shadow that answers the
 * four-argument Camera.takePicture, which Robolectric leaves silent, with a JPEG of a plain
 * 640x480 frame in the colour set in {@link #frame}. Tests and the start example register it
 * with @Config(shadows = CameraDevice.class) and give the device a camera with
 * ShadowCamera.addCameraInfo.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {

    /** The colour of the next pictures; a test that needs another face sets another one. */
    public static Color frame = Color.LIGHT_GRAY;

    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture(), camera);
        }
    }

    private static byte[] picture() {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(frame);
        graphics.fillRect(0, 0, 640, 480);
        graphics.dispose();
        ByteArrayOutputStream jpegBytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpegBytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return jpegBytes.toByteArray();
    }
}
