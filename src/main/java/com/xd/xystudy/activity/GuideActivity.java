/*
 * Shows the guide layout and, on a tap of its start button, opens MainActivity with the boolean
 * extra dialog set to true, then finishes so back does not return here.
 */
package com.xd.xystudy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.xd.xystudy.R;

/**
 * 引导页:首次启动时显示,按钮进入主界面
 */
public class GuideActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent mainActivity = new Intent(GuideActivity.this,MainActivity.class);
				mainActivity.putExtra("dialog",true);
				startActivity(mainActivity);
				finish();
			}
		});
	}
}
