/*
 * Shows one stage's course list inside a parent MyCourseFragment, filling it from the "datas"
 * argument or, when that is empty, from a CourseListTask (no session token) or a StageTask (logged
 * in). onTaskDone wraps each task result in a Message for the handler, so list updates happen in
 * handleMessage, which picks the branch by resultCode (SEQ_3 or SEQ_6). After each successful
 * load, the list is handed back to the parent through addCoursewares. Course taps and button taps
 * start activities through the parent fragment. Their results come back through
 * handleActivityResult, which adjusts the earned periods of the clicked course or the stage; every
 * change ends in updateStageTestVisibility.
 */
package com.xd.xystudy.fragment;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xd.xystudy.R;
import com.xd.xystudy.activity.HandoutCourseActivity;
import com.xd.xystudy.activity.LoginDialog;
import com.xd.xystudy.activity.OnlinePracticeActivity;
import com.xd.xystudy.activity.OnlinePracticeCourseActivity;
import com.xd.xystudy.activity.VideoCourseActivity;
import com.xd.xystudy.activity.WebPageCourseActivity;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.bean.CurStudyStateDto;
import com.xd.xystudy.bean.StageDto;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.model.RefreshUserEvent;
import com.xd.xystudy.task.CourseListTask;
import com.xd.xystudy.task.StageTask;
import com.xd.xystudy.timer.UserDataCache;
import com.xd.xystudy.ui.component.LoadingController;

import java.util.ArrayList;

/**
 * 我的课程列表
 */
public class MyCourseItemFragment extends BaseFragment implements TaskListener {

	/**
	 * Target of the messages built in onTaskDone.
	 */
	private WeakFragmentHandler<MyCourseItemFragment> handler;

	private LoadingController loadingController;

	/**
	 * type and position come from the arguments and are passed back to the parent together with
	 * the loaded courses.
	 */
	private String type;
	/**
	 * Identifies the stage for both load tasks and for the extras of every activity started from
	 * this list.
	 */
	private String stageId;
	private int position;

	private Context context;

	/**
	 * The single list the adapter and the click handlers index into; loads clear and refill it
	 * instead of replacing it, so those references stay valid.
	 */
	private ArrayList<CoursewareDto> courses;
	private CourseAdapter adapter;

	/**
	 * Required stage time in seconds, taken from the StageDto; it stays 0 until a SEQ_6 result
	 * arrives.
	 */
	private long stagePeriod;
	private ListView listView;
	private TextView stageTestButton;
	/**
	 * Only set by a successful SEQ_6 result, so it stays null when courses came from the arguments
	 * or from CourseListTask.
	 */
	private StageDto stage;
	/**
	 * Index of the last tapped row or practice button; handleActivityResult uses it to know which
	 * course a returning activity belongs to.
	 */
	private int clickedPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_course_item, null, true);

		initViews(view);

		return view;

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onCreateView submits any task, so results always have a handler to
		// go to.
		handler = new WeakFragmentHandler<MyCourseItemFragment>(this);
		courses = new ArrayList<CoursewareDto>();
		// Shared by all rows: a stub image while loading and for an empty URI, cached in memory
		// and on disc.
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_loading_def)
				.showImageForEmptyUri(R.drawable.ic_loading_def).cacheInMemory(true).cacheOnDisc(true).build();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	void handleMessage(BaseFragment fragment, Message msg) {
		super.handleMessage(fragment, msg);

		// SEQ_3 carries a plain course list from CourseListTask.
		if (msg.what == AppConstants.SEQ_3) {
			final ApiRequest request = (ApiRequest) msg.obj;
			if (request.success) {

				loadingController.success();
				if (courses.size() > 0)
					courses.clear();
				courses.addAll((ArrayList<CoursewareDto>) request.items);
				// A fresh adapter is set on each load, and the stage test button is re-evaluated
				// against the new list.
				adapter = new CourseAdapter();
				listView.setAdapter(adapter);
				updateStageTestVisibility();

				// Assumes this fragment is a child of MyCourseFragment; the cast fails otherwise.
				MyCourseFragment parent = (MyCourseFragment) getParentFragment();
				parent.addCoursewares(position, type, courses);

			} else {
				// On failure, retry resubmits the same CourseListTask with the same resultCode, so
				// the retry result lands in this branch again.
				loadingController.fail("数据加载失败,点击重试");
				loadingController.setOnReloadListener(new LoadingController.OnReloadListener() {
					@Override
					public void onReload() {
						loadingController.reload();
						CourseListTask task = new CourseListTask(MyCourseItemFragment.this);
						task.resultCode = AppConstants.SEQ_3;
						task.params = stageId;
						task.submit();
					}
				});
			}
		} else if (msg.what == AppConstants.SEQ_6) {

			// SEQ_6 carries a StageDto holding the stage's courses and required period.
			final ApiRequest request = (ApiRequest) msg.obj;
			if (request.success) {

				loadingController.success();
				if (courses.size() > 0)
					courses.clear();

				stage = (StageDto) request.items;
				// An empty period counts as 0; for example, "3600" gives 3600 seconds.
				stagePeriod = Long.parseLong(TextUtils.isEmpty(stage.period) ? "0" : stage.period);
				courses.addAll(stage.courses);

				adapter = new CourseAdapter();
				listView.setAdapter(adapter);
				updateStageTestVisibility();
				
				MyCourseFragment parent = (MyCourseFragment) getParentFragment();
				parent.addCoursewares(position, type, courses);

			} else {
				loadingController.fail("数据加载失败,点击重试");
				loadingController.setOnReloadListener(new LoadingController.OnReloadListener() {
					@Override
					public void onReload() {
						loadingController.reload();
						StageTask task = new StageTask(MyCourseItemFragment.this);
						task.resultCode = AppConstants.SEQ_6;
						StageTask.StageRequest params = new StageTask.StageRequest();
						// Needs AppConstants.student to be set, since registerId and ruleId are
						// read from it.
						params.registerId = AppConstants.student.registerId;
						params.stageId = stageId;
						params.ruleId = AppConstants.student.ruleId;
						task.params = params;
						task.submit();
					}
				});
			}
		}
	}

	@Override
	public void onTaskDone(ApiRequest request) {
		// The resultCode set on each task before submit is what routes this message in
		// handleMessage.
		Message msg = new Message();
		msg.what = request.resultCode;
		msg.obj = request;
		handler.sendMessage(msg);
	}

	private void initViews(View view) {
		this.context = view.getContext();
		listView = ((ListView) view.findViewById(R.id.item_list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Saved before any activity starts, so the later result can find this course.
				clickedPosition = position;

				CoursewareDto course = courses.get(position);
				// Without a session token, the course and stage are passed to LoginDialog instead
				// of opening the course.
				if (TextUtils.isEmpty(AppConstants.sessionToken)) {
					Intent intent = new Intent(getActivity(), LoginDialog.class);
					intent.putExtra("course", course);
					intent.putExtra("learnstageId", stageId);
					getActivity().startActivity(intent);
				} else {

					// 未激活或未认证用户不能进入课程学习
					AppConstants.student = UserDataCache.getStudentInfo();// 缓存中的学员信息
					// Student and rule are reloaded from UserDataCache on every tap, so the checks
					// below use the cached values.
					AppConstants.rule = UserDataCache.getRuleDto();
					Intent intent = null;
					// When studytype is 2 and activate is empty, a RefreshUserEvent is posted and
					// no course opens.
					if (AppConstants.student != null && TextUtils.isEmpty(AppConstants.student.activate) && AppConstants.rule != null && AppConstants.rule.studytype == 2) {
						EventBus.getDefault().post(new RefreshUserEvent());
					} else if (AppConstants.student != null && AppConstants.student.facePhoto == null && AppConstants.rule != null && TextUtils.isEmpty(AppConstants.student.faceUrl) && ("6".equals(AppConstants.rule.autoVerifyStyle) || "1".equals(AppConstants.rule.autoVerifyStyle) || "4".equals(AppConstants.rule.autoVerifyStyle))) {
						EventBus.getDefault().post(new RefreshUserEvent());
					} else {
						// resType 1 opens video or handout depending on whether handouts is null;
						// 2 opens online practice; 3 opens a web page.
						if (course.resType == 1 && course.handouts == null) {
							intent = new Intent(getActivity(), VideoCourseActivity.class);
						} else if (course.resType == 1 && course.handouts != null) {
							intent = new Intent(getActivity(), HandoutCourseActivity.class);
						} else if (course.resType == 2) {
							intent = new Intent(getActivity(), OnlinePracticeCourseActivity.class);
						} else if (course.resType == 3) {
							intent = new Intent(getActivity(), WebPageCourseActivity.class);
						}

						intent.putExtra("course", course);
						intent.putExtra("learnstageId", stageId);
						// Request code 0 is the one handleActivityResult treats as a course
						// returning with earned time.
						getParentFragment().startActivityForResult(intent, 0);
					}
				}

			}
		});

		loadingController = (LoadingController) view.findViewById(R.id.item_loading);

		stageTestButton = (TextView) view.findViewById(R.id.stage_test);
		// Starts the stage test with type "1" and mode 8 under request code 2; a result code of 1
		// for it marks the stage finished.
		stageTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), OnlinePracticeActivity.class);
				intent.putExtra("type", "1");
				intent.putExtra("title", "阶段测试");
				intent.putExtra("itemId", stageId);
				intent.putExtra("mode", 8);
				getParentFragment().startActivityForResult(intent, 2);

			}
		});

		// The fragment must be created with "type", "position", "stageId" and "datas" arguments;
		// all are read here.
		type = getArguments().getString("type");
		position = getArguments().getInt("position");
		stageId = getArguments().getString("stageId");
		ArrayList<CoursewareDto> datas = (ArrayList<CoursewareDto>) getArguments().getSerializable("datas");
		// A non-empty "datas" shows the list at once without a network request; stage stays null
		// in that case, so the stage test button stays hidden.
		if (datas.size() > 0) {

			loadingController.success();
			if (courses.size() > 0)
				courses.clear();

			courses.addAll(datas);
			adapter = new CourseAdapter();
			listView.setAdapter(adapter);
			updateStageTestVisibility();

		} else {

			// The logged-out path uses CourseListTask; the logged-in path uses StageTask, which
			// also supplies stage data for the stage test.
			if (TextUtils.isEmpty(AppConstants.sessionToken)) {
				CourseListTask task = new CourseListTask(this);
				task.resultCode = AppConstants.SEQ_3;
				task.params = stageId;
				task.submit();
			} else {
				StageTask task = new StageTask(this);
				task.resultCode = AppConstants.SEQ_6;
				StageTask.StageRequest params = new StageTask.StageRequest();
				params.registerId = AppConstants.student.registerId;
				params.stageId = stageId;
				params.ruleId = AppConstants.student.ruleId;
				task.params = params;
				task.submit();
			}
		}

	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Course activity returned with result 1; its "gainPeriod" extra is the time earned.
		if (requestCode == 0 && resultCode == 1) {

			// 每次点击进去播放视频、文档或者在线练习，返回时如果有播放、浏览、答题过，处理学时
			String gainPeriod = data.getStringExtra("gainPeriod");

			CoursewareDto course = courses.get(clickedPosition);

			// With homeworkStatus "1", the value becomes learnedTime, which drives the row's
			// finished shading. With "0", it becomes gainPeriod, mirrored into rule.course so
			// getView can read it.
			if (AppConstants.rule.homeworkStatus.equals("1")) {

				course.learnedTime = gainPeriod;

			} else if (AppConstants.rule.homeworkStatus.equals("0")) {

				course.gainPeriod = gainPeriod;
				if (AppConstants.rule.course != null)
					AppConstants.rule.course.gainPeriod = gainPeriod;

			}

			adapter.notifyDataSetChanged();
			updateStageTestVisibility();

		} else if (requestCode == 1 && resultCode == 1) {

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			updateStageTestVisibility();

		}
		// 在线练习返回时
		else if (requestCode == 2 && resultCode == 2) {
			CoursewareDto course = courses.get(clickedPosition);
			course.state = "已完成";
			course.gainPeriod = course.period;
			if (AppConstants.rule.course != null)
				AppConstants.rule.course.gainPeriod = course.period;

			adapter.notifyDataSetChanged();
			updateStageTestVisibility();
		}
		// 阶段测试返回时
		else if (requestCode == 2 && resultCode == 1) {// 1:代表阶段测试返回时

			stage.state = "已完成";
			// The stage's period is added to finishGainPeriod; for example, "600" added to 1200
			// gives 1800. The parent then refreshes its study state display.
			int addPeriod = Integer.parseInt(TextUtils.isEmpty(stage.period) ? "0" : stage.period);
			CurStudyStateDto curStudyStateDto = AppConstants.rule.curStudyStateDto;
			curStudyStateDto.finishGainPeriod = addPeriod + curStudyStateDto.finishGainPeriod;

			// 更新学习状态
			MyCourseFragment parent = (MyCourseFragment) getParentFragment();
			parent.updateStudyState();
			updateStageTestVisibility();

		}

	}

	/**
	 * 更新阶段测试按钮可见性
	 */
	private void updateStageTestVisibility() {
		// Hidden when logged out or when no rule is loaded.
		if (TextUtils.isEmpty(AppConstants.sessionToken) || AppConstants.rule == null) {// 未登录
			stageTestButton.setVisibility(View.GONE);
			return;
		}

		// Only stageStyle "3" has a stage test; every other style hides the button.
		if (AppConstants.rule.stageStyle.equals("3")) {// stageStyle为3，学习完课程后会有一个阶段测试

			// 当前阶段所有课程学习总学时
			long courseStudysTotalPeriod = 0;
			// Sums gainPeriod in seconds, with empty values counted as 0. For example, "300", ""
			// and "900" give 1200. With stagePeriod 1200 the button then shows, but only once the
			// stage is loaded and its state is "未完成".
			for (int i = 0; i < courses.size(); i++) {
				String period = TextUtils.isEmpty(courses.get(i).gainPeriod) ? "0" : courses.get(i).gainPeriod;
				courseStudysTotalPeriod = courseStudysTotalPeriod + Long.parseLong(period);
			}

			if (courseStudysTotalPeriod >= stagePeriod) {// 学完所有课程后，有阶段测试

				if (stage != null && stage.state.equals("未完成")) {
					stageTestButton.setVisibility(View.VISIBLE);
				} else {
					stageTestButton.setVisibility(View.GONE);
				}

			} else {
				stageTestButton.setVisibility(View.GONE);
			}

		} else {
			stageTestButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads courses directly, so notifyDataSetChanged is enough after courses are edited in place.
	 */
	private class CourseAdapter extends BaseAdapter {
		public int getCount() {
			return courses.size();
		}

		public Object getItem(int position) {
			return courses.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0; clicks are resolved by position instead.
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are inflated once and then reused; the ViewHolder in the tag avoids repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = LinearLayout.inflate(context, R.layout.adapter_my_course_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				viewHolder.name = (TextView) convertView.findViewById(R.id.item_name);
				viewHolder.period = (TextView) convertView.findViewById(R.id.item_period);
				viewHolder.learnedTime = (TextView) convertView.findViewById(R.id.item_learned_time);
				viewHolder.practiceButton = (TextView) convertView.findViewById(R.id.item_course_practice);

				viewHolder.arrow = (ImageView) convertView.findViewById(R.id.item_arrow);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final CoursewareDto courseware = courses.get(position);

			// 规定学时（秒）
			String period = TextUtils.isEmpty(courseware.period) ? "0" : courseware.period;
			long periodSeconds = Long.parseLong(period);
			// 已学学时（秒）
			String learned = TextUtils.isEmpty(courseware.learnedTime) ? "0" : courseware.learnedTime;
			long learnedSeconds = Long.parseLong(learned);
			// A row counts as learned when learned seconds reach the required seconds; for
			// example, period "1800" with learnedTime "1800" gives a grey row. Under
			// homeworkStatus "1", a finished course shows the arrow, and an unfinished one shows
			// the practice button in its place.
			if (periodSeconds <= learnedSeconds) {// 已学完

				convertView.setBackgroundColor(0xffe5e5e5);

				if (AppConstants.rule.homeworkStatus.equals("1")) {

					if (courseware.state.equals("已完成")) {
						viewHolder.arrow.setVisibility(View.VISIBLE);
						viewHolder.practiceButton.setVisibility(View.GONE);
					} else if (courseware.state.equals("未完成")) {
						viewHolder.arrow.setVisibility(View.GONE);
						viewHolder.practiceButton.setVisibility(View.VISIBLE);
					}

				} else if (AppConstants.rule.homeworkStatus.equals("0")) {

					viewHolder.arrow.setVisibility(View.VISIBLE);
					viewHolder.practiceButton.setVisibility(View.GONE);

				}

			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
				viewHolder.arrow.setVisibility(View.VISIBLE);
				viewHolder.practiceButton.setVisibility(View.GONE);
			}

			viewHolder.name.setText(courseware.name);
			// Seconds are shown as whole minutes, rounded down; for example, 1799 shows as 29.
			viewHolder.period.setText(String.format("规定学时:%d分钟", periodSeconds / 60));
			// Logged-out users see neither learned time nor the practice button.
			if (TextUtils.isEmpty(AppConstants.sessionToken)) {
				viewHolder.learnedTime.setVisibility(View.INVISIBLE);
				viewHolder.practiceButton.setVisibility(View.GONE);
			} else {
				viewHolder.learnedTime.setVisibility(View.VISIBLE);

				// 有已学学时，刷新对应的course对象，直接更新列表item
				try {
					// When rule.course is this course and has a non-zero gainPeriod, that value is
					// written into the row's gainPeriod, so the stage total counts it; for
					// example, "900" shows 15 minutes. A null rule.course lands in the catch and
					// falls back to learnedTime.
					long gainPeriod = Long.parseLong(!TextUtils.isEmpty(AppConstants.rule.course.gainPeriod) ? AppConstants.rule.course.gainPeriod
							: "0");
					if (courseware.id != null && courseware.id.equals(AppConstants.rule.course.id) && gainPeriod != 0) {
						courseware.gainPeriod = gainPeriod + "";
						viewHolder.learnedTime.setText(String.format("已学学时:%d分钟", gainPeriod / 60));
					} else {
						viewHolder.learnedTime.setText(String.format("已学学时:%d分钟", learnedSeconds / 60));
					}
				} catch (NullPointerException e) {// AppConstants.rule.course为null
					viewHolder.learnedTime.setText(String.format("已学学时:%d分钟", learnedSeconds / 60));
				}

				
			}

			// The listener is replaced on each bind so the captured position matches the row being
			// shown. Practice starts with type "2" under request code 2, and its result code 2
			// marks this course finished.
			viewHolder.practiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickedPosition = position;

					Intent intent = new Intent(getActivity(), OnlinePracticeActivity.class);
					intent.putExtra("type", "2");
					intent.putExtra("title", "课堂练习");
					intent.putExtra("itemId", courseware.id);
					intent.putExtra("stageId", stageId);
					intent.putExtra("mode", 8);
					getParentFragment().startActivityForResult(intent, 2);
				}
			});
			// picUrl is appended to the study site address.
			ImageLoader.getInstance().displayImage(String.format("%s%s", RequestFactory.serverUrl("http://study.example/"), courseware.picUrl),
					viewHolder.icon, imageOptions);

			return convertView;
		}
	}

	/**
	 * Holds one row's child views so reused rows skip findViewById.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView period;
		TextView learnedTime;
		TextView practiceButton;
		ImageView arrow;
	}

}
