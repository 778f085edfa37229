/*
 * Asks the system camera app for a photo, requesting the front camera through an extra, saves the
 * returned bitmap as a JPEG in the xd folder on external storage, and reports the outcome through
 * its result code before finishing.
 */
package com.xd.xystudy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 前置摄像头拍照,存为 xd/yanzheng.jpg。结果码: 1 已保存, RESULT_OK 已取消, 2 拍照失败。
 */
public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launch only on first creation; after a recreate the pending camera result still arrives,
        // so launching again would open a second camera.
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as a cancel, is passed back as RESULT_OK.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_OK);
        } else {
            Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
            File dir = new File(Environment.getExternalStorageDirectory() + "/xd");
            dir.mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(new File(dir, "yanzheng.jpg"));
                // With no bitmap the opened file is closed empty and the result is 2.
                boolean saved = photo != null && photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                setResult(saved ? 1 : 2);
            } catch (Exception e) {
                setResult(2);
            }
        }
        finish();
    }
}
