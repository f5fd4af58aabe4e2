/*
 * Checks the imageSelect plugin through PluginHost. GalleryFinal.picked names the file that the
 * gallery or camera is taken to return; then takePhoto or selectPhoto is called, and the plugin's
 * reply is read from host.answers as either a JSON string or the word "error". picture() writes
 * real JPEG files into the activity's files folder, which native graphics mode makes possible.
 */
package com.bm.nfccitycard.third;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cn.finalteam.galleryfinal.GalleryFinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSelectModuleTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Writes a blank JPEG of the given size at quality 90 and returns the file; the caller sets it
     * as GalleryFinal.picked.
     */
    private File picture(String name, int width, int height) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    @Test
    public void takePhotoAnswersTheCompressedFileAndItsBase64() throws Exception {
        GalleryFinal.picked = picture("camera.jpg", 1600, 1200);
        PluginHost host = new PluginHost(activity, "imageSelect");
        host.call("takePhoto", "");
        JSONObject answer = JSON.parseObject((String) host.answers.get(0));
        File file = new File(answer.getString("file"));
        assertTrue(file.getName().endsWith(".png") && file.isFile());
        byte[] png = Base64.decode(answer.getString("base64"), Base64.DEFAULT);
        Bitmap shown = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The 1600 by 1200 picture comes back as an 800 by 600 PNG, half the size on each side.
        // Both the file's extension and the decoded base64 copy are checked.
        assertEquals(800, shown.getWidth());
        assertEquals(600, shown.getHeight());
    }

    @Test
    public void selectPhotoAnswersErrorWithoutAPicture() throws Exception {
        PluginHost host = new PluginHost(activity, "imageSelect");
        GalleryFinal.picked = picture("gallery.jpg", 40, 30);
        // Answers are indexed across all three calls on one host: index 0 is the good pick, index
        // 1 the null pick, and index 2 the empty text file.
        host.call("selectPhoto", "");
        assertTrue(new File(JSON.parseObject((String) host.answers.get(0)).getString("file")).isFile());
        GalleryFinal.picked = null;
        host.call("selectPhoto", "");
        File notAPicture = new File(activity.getFilesDir(), "notes.txt");
        new FileOutputStream(notAPicture).close();
        // A zero-byte file that decodes to no image. It goes through takePhoto, not selectPhoto,
        // and must still be answered with "error".
        GalleryFinal.picked = notAPicture;
        host.call("takePhoto", "");
        assertEquals("error", host.answers.get(1));
        assertEquals("error", host.answers.get(2));
    }
}
