/*
 * Offers practice modes for one question type, which comes with a title from the launching intent,
 * and starts OnlinePracticeActivity for the tapped mode. Each mode button carries a tag
 * "name/mode". Modes 4 and 5 first require at least one favorite or wrong question stored for this
 * type in FavoriteQuestionDb or WrongQuestionDb; otherwise a toast is shown and nothing starts.
 */
package com.xd.xystudy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.database.FavoriteQuestionDb;
import com.xd.xystudy.database.WrongQuestionDb;
import com.xd.xystudy.ui.component.TitleBar;

/**
 * 选择练习模式, 收藏题目和错题模式需先有题目
 */
public class QuestionTypeActivity extends BaseActivity
{
	private ActivityHandler<QuestionTypeActivity> activityHandler;

	private TitleBar								titleBar;

	/**
	 * Type string from the intent; used for the database counts and passed on to the practice
	 * screen.
	 */
	private String									type;

	private void initViews()
	{
		activityHandler = new ActivityHandler<>(this);
		titleBar = (TitleBar) findViewById(R.id.question_type_titlebar);
		type = getIntent().getStringExtra("type");
		titleBar.setDisplayName(getIntent().getStringExtra("title"),TitleBar.TitleBarStyle.back,new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				QuestionTypeActivity.this.finish();
			}
		});
	}

	@Override
	protected void deliverResult(ApiRequest request)
	{
		Message message = new Message();
		message.what = request.resultCode;
		message.obj = request;
		activityHandler.sendMessage(message);
	}

	@Override
	void handleMessage2(BaseActivity activity,Message message)
	{
		super.handleMessage2(activity,message);
	}

	public void onBtnClick(View view)
	{
		// Views without a tag are ignored.
		if (view.getTag() != null)
		{
			// 标签格式: 名称/模式
			String tag = (String) view.getTag();
			String[] values = tag.split("/");
			// The part after "/" is parsed as the mode number; for a tag "Review/4" this is 4,
			// which triggers the favorites check.
			if (Integer.parseInt(values[1]) == 4)
			{
				if (FavoriteQuestionDb.getInstance(getApplicationContext()).countByLocalType(type) <= 0)
				{
					Toast.makeText(this,String.format("%s暂未收藏题目",getIntent().getStringExtra("title")),Toast.LENGTH_SHORT).show();
					return;
				}
			}
			else if (Integer.parseInt(values[1]) == 5)
			{
				if (WrongQuestionDb.getInstance(getApplicationContext()).countByLocalType(type) <= 0)
				{
					Toast.makeText(this,String.format("%s暂无错题",getIntent().getStringExtra("title")),Toast.LENGTH_SHORT).show();
					return;
				}
			}
			Intent intent = new Intent(this,OnlinePracticeActivity.class);
			intent.putExtra("type",type);
			// The new title is the incoming title followed by the name part of the tag.
			intent.putExtra("title",String.format("%s%s",getIntent().getStringExtra("title"),values[0]));
			intent.putExtra("mode",Integer.parseInt(values[1]));
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_question_type);
		this.initViews();
	}
}
