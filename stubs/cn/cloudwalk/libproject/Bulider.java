/*
 * Stand-in for the face-liveness SDK's starter (cn.cloudwalk.libproject.Bulider), which no registry
 * serves. It keeps the settings for the liveness screen and starts it; the licence is passed on unread.
 */
package cn.cloudwalk.libproject;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import cn.cloudwalk.libproject.callback.ResultCallBack;

public class Bulider {

    static ArrayList<Integer> lives;
    static int liveCount;
    static boolean livesRandom;
    static ResultCallBack resultCallBack;

    public Bulider setLicence(String licence) {
        return this;
    }

    public Bulider isResultPage(boolean resultPage) {
        return this;
    }

    public Bulider setLives(ArrayList<Integer> liveList, int execLiveCount, boolean isLivesRandom, boolean isLivesPicReturn, int liveLevel) {
        lives = liveList;
        liveCount = execLiveCount;
        livesRandom = isLivesRandom;
        return this;
    }

    public Bulider setResultCallBack(ResultCallBack callBack) {
        resultCallBack = callBack;
        return this;
    }

    public void startActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }
}
