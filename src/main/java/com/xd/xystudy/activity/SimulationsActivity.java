/*
 * Runs a simulated exam. initViews shows a non-cancelable loading dialog and submits a
 * PaperQuestionsTask for page currentPage, with the type and mode from the intent. When the SEQ_11
 * result arrives, handleMessage2 appends the returned questions, builds one QuestionFragment per
 * question and attaches QuestionPagerAdapter to the view pager. The previous and next buttons and
 * the pager's page listener all update currentIndex, and the counter text shows currentIndex + 1
 * over the question count. If the first page fails to load, the activity finishes.
 */
package com.xd.xystudy.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.bean.Questions;
import com.xd.xystudy.fragment.BaseFragment;
import com.xd.xystudy.fragment.QuestionFragment;
import com.xd.xystudy.task.PaperQuestionsTask;
import com.xd.xystudy.timer.DeviceUtil;
import com.xd.xystudy.ui.component.TitleBar;
import com.xd.xystudy.ui.component.TransformViewPager;

import java.util.ArrayList;

/**
 * 模拟考试
 * */
public class SimulationsActivity extends BaseActivity
{
	private ActivityHandler<SimulationsActivity>	messageHandler;

	private String									type;

	/**
	 * Practice mode from the intent, defaulting to 2; sent with the request and given to every
	 * fragment.
	 */
	private int										mode;

	private TextView								counterText;

	private ProgressDialog							progressDialog;

	/**
	 * Page number sent with the request; it starts at 1, and a failure closes the screen only when
	 * it is 1.
	 */
	private int										currentPage	= 1;

	/**
	 * Parallel to questions: entry i is the fragment for question i and is what the adapter
	 * returns for position i.
	 */
	private ArrayList<BaseFragment>					fragments	= new ArrayList<>();

	private ArrayList<QuestioneDto>					questions	= new ArrayList<>();

	/**
	 * Zero-based position of the shown question; the counter displays it plus one.
	 */
	private int										currentIndex;

	public TransformViewPager						viewPager;

	private void initViews()
	{
		messageHandler = new ActivityHandler<SimulationsActivity>(this);
		TitleBar titleBar = (TitleBar) this.findViewById(R.id.online_practice_titlebar);
		titleBar.setDisplayName(getIntent().getStringExtra("title"),TitleBar.TitleBarStyle.back,new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SimulationsActivity.this.finish();
			}
		});
		counterText = (TextView) findViewById(R.id.tx_question_num);
		// Shown until the questions load, since questions is still empty.
		counterText.setText("0/0");
		type = getIntent().getStringExtra("type");
		mode = getIntent().getIntExtra("mode",2);
		viewPager = (TransformViewPager) findViewById(R.id.questions_viewpgaer);
		viewPager.setOnPageChangeListener(new TransformViewPager.PageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Keeps currentIndex in step when the user swipes, so the buttons move from the
				// page actually shown.
				currentIndex = position;
				counterText.setText(String.format("%d/%d",currentIndex + 1,questions.size()));
			}

			@Override
			public void onPageScrolled(int position,float rate,int offset)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
		// Not cancelable; handleMessage2 dismisses it when it handles the SEQ_11 result.
		progressDialog = ProgressDialog.show(this,null,"数据加载中...",false,false);
		PaperQuestionsTask task = new PaperQuestionsTask(this);
		task.resultCode = AppConstants.SEQ_11;
		PaperQuestionsTask.PaperRequest params = new PaperQuestionsTask.PaperRequest();
		params.type = type;
		params.mode = mode;
		params.pageNo = currentPage;
		task.params = params;
		task.submit();
	}

	@Override
	protected void deliverResult(ApiRequest request)
	{
		Message message = new Message();
		message.what = request.resultCode;
		message.obj = request;
		messageHandler.sendMessage(message);
	}

	@Override
	void handleMessage2(BaseActivity activity,Message message)
	{
		super.handleMessage2(activity,message);
		if (message.what == AppConstants.SEQ_11)
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			ApiRequest request = (ApiRequest) message.obj;
			if (request.success)
			{
				// The new questions are appended to the existing list before the fragments are
				// built.
				this.questions.addAll(((Questions) request.items).questions);
				int count = questions.size();
				// Builds one fragment per question in the list and passes the question as the
				// serializable "question" argument, with its "position" and the "mode".
				for (int i = 0; i < count; i++)
				{
					QuestionFragment fragment = new QuestionFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("position",i);
					bundle.putInt("mode",mode);
					bundle.putSerializable("question",questions.get(i));
					fragment.setArguments(bundle);
					this.fragments.add(fragment);
				}
				// Resets to the first question; with 20 questions the counter reads 1/20.
				currentIndex = 0;
				counterText.setText(String.format("%d/%d",currentIndex + 1,count));
				viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));
				// Tablets keep 3 pages on each side of the current one alive, other devices 1.
				if (DeviceUtil.isTablet())
				{
					viewPager.setOffscreenPageLimit(3);
				}
				else
				{
					viewPager.setOffscreenPageLimit(1);
				}
			}
			else
			{
				// An error on page 1 leaves nothing to show, so the activity closes with a long
				// toast.
				if (currentPage == 1)
				{
					this.finish();
					Toast.makeText(this,"题集获取失败,请重试",Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Supplies pages from the fragments list. getCount() returns the fragment count and getItem(int)
	 * returns the fragment at that position.
	 */
	public class QuestionPagerAdapter extends com.xd.xystudy.ui.component.BaseFragmentPagerAdapter
	{
		public QuestionPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container,int position)
		{
			return super.instantiateItem(container,position);
		}
	}

	public void onBtnClick(View view)
	{
		int resId = view.getId();
		if (resId == R.id.pre_question)
		{
			// At index 0 the pager stays put and a toast says this is already the first question;
			// the counter is refreshed after either branch.
			if (currentIndex > 0)
			{
				currentIndex--;
				viewPager.setCurrentItem(currentIndex,true);
			}
			else
			{
				Toast.makeText(this,"已经是第一题",Toast.LENGTH_SHORT).show();
			}
			counterText.setText(String.format("%d/%d",currentIndex + 1,questions.size()));
		}
		else if (resId == R.id.next_question)
		{
			// With an empty list, size() - 1 is -1, so the next button only shows the
			// last-question toast.
			if (currentIndex < questions.size() - 1)
			{
				currentIndex++;
				viewPager.setCurrentItem(currentIndex,true);
			}
			else
			{
				Toast.makeText(this,"已经是最后一题",Toast.LENGTH_SHORT).show();
			}
			counterText.setText(String.format("%d/%d",currentIndex + 1,questions.size()));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_online_practice);
		this.initViews();
	}
}
