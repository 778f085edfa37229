/*
 * Lets the user continue as a guest or log in as a student, and always finishes itself afterwards.
 * Guest login reads the "course" CoursewareDto from the launching intent. It opens the course
 * screen that matches the course's resType and handouts, passing on the course and "learnstageId".
 * Student login opens LoginActivity. deliverResult does nothing because no task is submitted here.
 */
package com.xd.xystudy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.bean.CoursewareDto;

/**
 * 登录对话框
 *
 */
public class LoginDialog extends BaseActivity {

    @Override
    protected void deliverResult(ApiRequest request) {
    }

    /**
     * 点击事件
     */
    public void onBtnClick(View v) {
        switch (v.getId()) {
            case R.id.guest_login:// 游客登录
                CoursewareDto course = (CoursewareDto) getIntent().getSerializableExtra("course");
                Intent intent = null;
                // resType 1 is split by handouts: null opens the video screen, non-null opens the
                // handout screen. resType 2 opens online practice, and 3 opens the web page
                // screen.
                if (course.resType == 1 && course.handouts == null) {// 视频课件
                    intent = new Intent(this, VideoCourseActivity.class);
                } else if (course.resType == 1 && course.handouts!=null) {// 讲义课件
                    intent = new Intent(this, HandoutCourseActivity.class);
                } else if (course.resType == 2) {// 在线练习
                    intent = new Intent(this, OnlinePracticeCourseActivity.class);
                } else if (course.resType == 3) {// 网页课件
                    intent = new Intent(this, WebPageCourseActivity.class);
                }
                intent.putExtra("course", course);
                intent.putExtra("learnstageId", getIntent().getStringExtra("learnstageId"));
                startActivity(intent);
                // Finishing means that pressing back from the course screen skips this dialog.
                finish();
                break;
            case R.id.student_login:// 学员登录
                Intent intent1 = new Intent(this, LoginActivity.class);
                startActivity(intent1);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login1);
    }
}
