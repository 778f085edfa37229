/*
 * Stand-in for the face-liveness SDK's result callback (cn.cloudwalk.libproject.callback.ResultCallBack),
 * which no registry serves. The liveness screen calls it on the main thread.
 */
package cn.cloudwalk.libproject.callback;

import java.util.HashMap;

public interface ResultCallBack {

    void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType,
            byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages);
}
