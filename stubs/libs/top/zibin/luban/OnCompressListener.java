/*
 * Small working replacement for Luban 1.1.x (image compression; no registry serves it): what a
 * compression reports back, on the main thread.
 */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
