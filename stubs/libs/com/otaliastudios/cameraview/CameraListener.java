/*
 * Part of the CameraView stand-in (see CameraView): hears the pictures it takes.
 */
package com.otaliastudios.cameraview;

public abstract class CameraListener {
    public void onPictureTaken(byte[] jpeg) {
    }
}
