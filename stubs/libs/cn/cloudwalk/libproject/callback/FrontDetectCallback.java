/*
 * Stand-in for the Cloudwalk face-check SDK: how the liveness screen reports its outcome.
 */
package cn.cloudwalk.libproject.callback;

public interface FrontDetectCallback {
    void onLivenessSuccess(byte[] bestFace, String bestFaceId, byte[] nextFace, String nextFaceId, byte[] permit);

    void onLivenessFail(int errorCode);

    void onLivenessCancel();
}
