/*
 * Stand-in for the face-liveness SDK's liveness screen (cn.cloudwalk.libproject.LiveStartActivity),
 * which no registry serves. In place of the camera it lists the actions asked and, on "开始检测", takes
 * the best-face picture from the image file named by the system property cloudwalk.face (else a plain
 * drawn face), hands it as JPEG to the Bulider's callback and closes. Back closes with no result.
 */
package cn.cloudwalk.libproject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.cloudwalk.libproject.callback.ResultCallBack;

public class LiveStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Integer> actions = new ArrayList<Integer>();
        if (Bulider.lives != null) {
            actions.addAll(Bulider.lives);
        }
        if (Bulider.livesRandom) {
            Collections.shuffle(actions);
        }
        if (Bulider.liveCount > 0 && Bulider.liveCount < actions.size()) {
            actions = actions.subList(0, Bulider.liveCount);
        }
        StringBuilder text = new StringBuilder("请正对屏幕，依次完成：");
        for (int action : actions) {
            text.append("\n").append(actionName(action));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tip = new TextView(this);
        tip.setText(text);
        layout.addView(tip);
        Button start = new Button(this);
        start.setText("开始检测");
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handResult();
            }
        });
        layout.addView(start);
        setContentView(layout);
    }

    private static String actionName(int action) {
        switch (action) {
            case 1000:
                return "向左转头";
            case 1001:
                return "向右转头";
            case 1002:
                return "抬头";
            case 1003:
                return "低头";
            case 1005:
                return "张嘴";
            default:
                return "动作" + action;
        }
    }

    private void handResult() {
        String path = System.getProperty("cloudwalk.face");
        Bitmap face = path == null ? null : BitmapFactory.decodeFile(path);
        if (face == null) {
            face = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(face);
            canvas.drawColor(Color.LTGRAY);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.DKGRAY);
            canvas.drawOval(new RectF(60, 60, 180, 220), paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, out);

        ResultCallBack callBack = Bulider.resultCallBack;
        Bulider.resultCallBack = null;
        if (callBack != null) {
            callBack.result(true, false, null, 0, 0, out.toByteArray(), null, null);
        }
        finish();
    }
}
