/*
 * Stand-in for GalleryFinal's camera and gallery pickers (a device and its user): no picker
 * screen runs; the photo taken or picked is the file that `picked` names, which a test or run
 * sets. With none, the picker answers a failure.
 */
package cn.finalteam.galleryfinal;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class GalleryFinal {
    public static File picked;

    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    /**
     * The callback runs before openCamera returns, using the picked file; the real GalleryFinal
     * opens a camera screen and answers only after the user finishes.
     */
    public static void openCamera(int requestCode, OnHanlderResultCallback callback) {
        answer(requestCode, callback);
    }

    public static void openGallerySingle(int requestCode, OnHanlderResultCallback callback) {
        answer(requestCode, callback);
    }

    private static void answer(int requestCode, OnHanlderResultCallback callback) {
        if (picked == null || !picked.isFile()) {
            callback.onHanlderFailure(requestCode, "no photo");
        } else {
            callback.onHanlderSuccess(requestCode, Collections.singletonList(new PhotoInfo(picked.getPath())));
        }
    }
}
