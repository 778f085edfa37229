/*
 * The course home screen: a status strip with one action, an advertisement banner, and a tab bar
 * paired with a pager of stage pages. Guests, meaning an empty session token, get rolling messages
 * and the "jxjy" stage list. Logged-in students get their study rule (SEQ_4), which fills the
 * pages from the rule's stages and then requests progress (SEQ_5); progress is merged into the
 * shared AppConstants.rule and drives the status strip. Every task reports through onTaskDone,
 * which passes the request to the weak handler so handleMessage can branch on resultCode. Stage
 * lists are cached per type in stageMap, and currentPage tracks the page shown so activity results
 * can reach it.
 */
package com.xd.xystudy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.activity.HandoutCourseActivity;
import com.xd.xystudy.activity.OnlinePracticeActivity;
import com.xd.xystudy.activity.OnlinePracticeCourseActivity;
import com.xd.xystudy.activity.OnlineSignupActivity;
import com.xd.xystudy.activity.VideoCourseActivity;
import com.xd.xystudy.activity.WebPageCourseActivity;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.base.DeviceConfig;
import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.bean.IdNameDto;
import com.xd.xystudy.bean.MessageDto;
import com.xd.xystudy.bean.RuleDto;
import com.xd.xystudy.bean.TotalLessonDto;
import com.xd.xystudy.task.AdTask;
import com.xd.xystudy.task.MessageTask;
import com.xd.xystudy.task.QueryStageListTask;
import com.xd.xystudy.task.RuleTask;
import com.xd.xystudy.task.StudyRuleTask;
import com.xd.xystudy.timer.UserDataCache;
import com.xd.xystudy.ui.component.BannerImageLoader;
import com.xd.xystudy.ui.component.BaseFragmentPagerAdapter;
import com.xd.xystudy.ui.component.LoadingController;
import com.xd.xystudy.ui.component.NavTabBar;
import com.xd.xystudy.ui.component.TransformViewPager;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyCourseFragment extends BaseFragment implements TaskListener{
	
	/**
	 * Pager pages, in the same order as the tab labels; rebuilt every time a stage list is shown.
	 */
	private ArrayList<BaseFragment> fragments;
	/**
	 * Stage lists keyed by type: the type string sent with a SEQ_2 query, or "user" for the
	 * logged-in student's rule stages; switchStage reuses an entry instead of querying again.
	 */
	private Map<String, ArrayList<IdNameDto>> stageMap;

	private Banner adBanner;

	/*
	 * 学习页面的相关资源属性
	 */
	private TextView welcomeText;
	private TextView stateText;
	private TextView tologinText;
	private View noticeView;
	
	/**
	 * 课程相关、类型、阶段
	 */
	private TransformViewPager viewPager;
	private LoadingController loadingController;
	private WeakFragmentHandler<MyCourseFragment> messageHandler;
	private NavTabBar navTabBar;
	/**
	 * Same object as AppConstants.rule once SEQ_4 succeeds, so the SEQ_5 merge into the global
	 * also shows through this field.
	 */
	private RuleDto 		rule;
	/**
	 * Only a SEQ_2 result whose params equal this value rebuilds the pages; results for other
	 * types are only cached.
	 */
	private String 			currentType = "jxjy";
	/**
	 * Index of the pager page on screen; onActivityResult uses it to pick which page gets a
	 * result.
	 */
	private int				currentPage;
	
	/**
	 * 界面显示状态
	 * @param state
	 */
	private void showStateTab(int state){
		// State 0 is sign-up for guests, 1 is continue learning, 2 is the final test and 3 is
		// finished with a click that does nothing; any other value leaves the text and listener
		// unchanged.
		if (state==0) {
			tologinText.setText("学驾报名");
			noticeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), OnlineSignupActivity.class);
					startActivity(intent);
				}});
		}else if (state==1) {
			tologinText.setText("继续学习");
			noticeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = null;
					// Before the rule has arrived, or with no course, the click does nothing.
					if (AppConstants.rule != null && AppConstants.rule.course != null){
						CoursewareDto course = AppConstants.rule.course;
						if (TextUtils.isEmpty(course.id)){
							Toast.makeText(getActivity(), "获取课件信息失败", Toast.LENGTH_SHORT).show();
							return;
						}
						// Picks the screen from resType: 1 without handouts opens the video
						// screen, 1 with handouts the handout reader, 2 online practice, 3 a web
						// page.
						if (course.resType == 1 && course.handouts == null)
							intent = new Intent(getActivity(), VideoCourseActivity.class);
						else if (course.resType ==1 && course.handouts != null)
							intent = new Intent(getActivity(), HandoutCourseActivity.class);
						else if (course.resType ==2 )
							intent = new Intent(getActivity(), OnlinePracticeCourseActivity.class);
						else if (course.resType ==3 )
							intent = new Intent(getActivity(), WebPageCourseActivity.class);
						
						intent.putExtra("course", course);
						// Concatenating with an empty string sends the stage id as a String extra.
						intent.putExtra("learnstageId", ""+AppConstants.rule.learnStatgeId);
						// Request code 1 is matched in onActivityResult to add study time and
						// store the returned gainPeriod.
						startActivityForResult(intent, 1);
					}}
			});
		}else if (state==2){
			tologinText.setText("结业测试");
			noticeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), OnlinePracticeActivity.class);
					intent.putExtra("type", "0");
					intent.putExtra("title", "结业测试");
					intent.putExtra("itemId", (String)null);
					intent.putExtra("mode", 8);
					// Request code 2: results 1 and 2 are passed to the current page, and result 3
					// marks the lesson completed.
					startActivityForResult(intent, 2);
				}});
		}else if (state==3){
			tologinText.setText("已结业");
			noticeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}});
		}
	}
	
	/**
	 * 初始化控件
	 * @param view
	 */
	private void initViews(View view){
		// A stub drawable is shown while loading and also for an empty URI.
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_ad_loading_def)
				.showImageForEmptyUri(R.drawable.ic_ad_loading_def).cacheInMemory(true).cacheOnDisc(true).build();
		viewPager = (TransformViewPager)view.findViewById(R.id.my_course_view_pager);
		loadingController = (LoadingController)view.findViewById(R.id.my_course_loading);
		navTabBar = (NavTabBar)view.findViewById(R.id.my_course_navtab);
		// The tab bar and pager stay in sync: picking a tab moves the pager, and a page change
		// updates currentPage and the selected tab.
		navTabBar.setOnNavTabSelectedListener(new NavTabBar.OnNavTabSelectedListener() {
			@Override
			public void onTabSelected(int index) {
				viewPager.setCurrentItem(index);
			}});
		viewPager.setOnPageChangeListener(new TransformViewPager.PageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				navTabBar.setSelected(position, false);
			}
			
			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		welcomeText 	= (TextView)view.findViewById(R.id.loginstate_des1);
		stateText   	= (TextView)view.findViewById(R.id.loginstate_des2);
		tologinText 	= (TextView)view.findViewById(R.id.tologin_des);
		noticeView 		= view.findViewById(R.id.notice_to_login);
		adBanner		= (Banner)view.findViewById(R.id.my_course_ad);	
		
		// An empty session token means no student is logged in; the other branch reads
		// AppConstants.student, so it must be set whenever a token exists.
		if (TextUtils.isEmpty(AppConstants.sessionToken)){
			showStateTab(0);
		
			//查询滚动消息
			MessageTask messageTask = new MessageTask(this);
			// Each task's resultCode chooses the branch of handleMessage that handles its
			// response.
			messageTask.resultCode = AppConstants.SEQ_24;
			messageTask.submit();
			//查询课程学习阶段
			QueryStageListTask stageListTask = new QueryStageListTask(this);
			stageListTask.resultCode = AppConstants.SEQ_2;
			// "jxjy" equals the initial currentType, so this response is shown once it arrives,
			// not only cached.
			stageListTask.params = "jxjy";
			stageListTask.submit();
		}else{
			showStateTab(1);
			StudyRuleTask studyRuleTask = new StudyRuleTask(this);
			studyRuleTask.resultCode = AppConstants.SEQ_4;
			StudyRuleTask.RuleRequest ruleRequest = new StudyRuleTask.RuleRequest();
			ruleRequest.registerId = AppConstants.student.registerId;
			ruleRequest.ruleId   = AppConstants.student.ruleId;
			studyRuleTask.params = ruleRequest;
			studyRuleTask.submit();
			welcomeText.setText(String.format("学员:%s,欢迎回来", AppConstants.student.name));
		}	
		
		//获取广告列表
		AdTask adTask = new AdTask(this);
		// Ads are requested whether or not a student is logged in.
		adTask.resultCode = AppConstants.SEQ_25;
		adTask.submit();
	}

	/**
	 * ***************************************************************************************
	 * viewPager的适配器
	 */	
	class CoursePagerAdapter extends BaseFragmentPagerAdapter{

		public CoursePagerAdapter(FragmentManager fm) {
			super(fm);
			// The pager starts a new adapter on its first page without calling onPageSelected.
			currentPage = 0;
		}

		@Override
		public int getCount() {
			// Count and items are read from the shared fragments list at call time, which is why
			// each rebuild installs a fresh adapter.
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}
	
	/**
	 * ***************************************************************************************
	 * 根据学员规则状态,更新用户状态
	 */	
	public void updateStudyState(){
		// A missing rule or an empty token falls back to the sign-up state.
		if (AppConstants.rule ==null || TextUtils.isEmpty(AppConstants.sessionToken)){	//用户未登陆
			showStateTab(0);
			return;
		}
		// Only totalHoursStyle "4" changes the state here; other styles keep whatever state is
		// already shown.
		if (AppConstants.rule.totalHoursStyle.equals("4")){
			TotalLessonDto lesson = AppConstants.rule.lesson;
			// Example: finishGainPeriod "12" with a total of 12 reaches the completion check,
			// where "未完成" shows the final test (2) and "已完成" shows finished (3); 11 shows continue
			// learning (1). A non-numeric value throws NumberFormatException.
			if (Integer.valueOf(AppConstants.rule.curStudyStateDto.finishGainPeriod)  >= lesson.getTotalPeriod()){
				if (lesson.getState().equals("未完成"))	{
					showStateTab(2);
				}else if (lesson.getState().equals("已完成")){
					showStateTab(3);
				}
			}else{
				showStateTab(1);
			}
		}
	}	
	
	/**
	 * ***************************************************************************************
	 * 添加其他的 课件数据
	 */	
	public void addCoursewares(int position, String type, ArrayList<CoursewareDto> coursewareDtos){
		// The type must already be in stageMap and position must be inside its list, or this
		// throws.
		stageMap.get(type).get(position).coursewareDtos.addAll(coursewareDtos);
	}

	@Override
	void handleMessage(BaseFragment fragment, Message msg){
		super.handleMessage(fragment, msg);
		
		if (msg.what == AppConstants.SEQ_2){
			ApiRequest request = (ApiRequest)msg.obj;
			if (request.success){
				ArrayList<IdNameDto> datas = (ArrayList<IdNameDto>)request.items;
				if (datas != null && datas.size() > 0){		//保存本地所有的数据
					// The list is cached under the type sent as the query parameter; an empty or
					// null list is not cached and shows a failure message.
					stageMap.put((String)request.params, datas);
				}else {			//返回的结果为空
					loadingController.fail("暂无数据,请稍候重试");
					return;
				}
				// A late response for a type the user has already left is kept in the cache but
				// does not replace the pages.
				if (currentType.equals(request.params)){	//处理当前显示的数据
					loadingController.success();
					navTabBar.reset();		
					if (fragments.size() > 0) fragments.clear();
					//向课程状态中添加课程阶段标签,并显示第一个界面
					for (int index=0; index<datas.size();index++){
						IdNameDto value = datas.get(index);
						navTabBar.addNavChildText(value.name, R.drawable.divider_my_course_stage);
						//创建显示分页对象
						MyCourseItemFragment itemFragment = new MyCourseItemFragment();
						Bundle args = new Bundle();
						args.putInt("position", index);
						args.putString("type", (String)request.params);
						args.putString("stageId", value.id);
						args.putSerializable("datas", value.coursewareDtos);
						itemFragment.setArguments(args);
						fragments.add(itemFragment);
					}
					if (fragments.size() > 0){
						// A new adapter is needed because the fragments list was rebuilt; with no
						// stages, the old adapter stays.
						viewPager.setAdapter(new CoursePagerAdapter(getChildFragmentManager()));
						viewPager.setOffscreenPageLimit(1);
					}
					// Closes the tab bar for the current screen width after all labels are added.
					navTabBar.finishAdd(DeviceConfig.screenWidth, 0);
				}
			}else {			//获取阶段列表失败
				// The retry builds a new query with the failed request's resultCode and params, so
				// it comes back through this same branch for the same type.
				loadingController.fail("数据加载失败,点击重试");
				loadingController.setOnReloadListener(new LoadingController.OnReloadListener() {
					@Override
					public void onReload() {
						loadingController.reload();
						QueryStageListTask stageListTask = new QueryStageListTask(MyCourseFragment.this);
						stageListTask.resultCode = request.resultCode;
						stageListTask.params = request.params;
						stageListTask.submit();
					}
					
				});
				return;
			}
		}else if (msg.what == AppConstants.SEQ_4){		//获取学生的学习规则
			ApiRequest request = (ApiRequest)msg.obj;
			if (request.success){
				// The rule becomes global and is cached locally before its stages are used.
				rule =  (RuleDto)request.items;
				AppConstants.rule = rule;
				if (rule != null) {
					UserDataCache.saveRuleDto(rule);
				}
				ArrayList<IdNameDto> datas = rule.stages;
				if (datas != null && datas.size() > 0){
					// The student's own stages are cached under the fixed key "user", separate
					// from the type-keyed public lists.
					this.stageMap.put("user", datas);
					//处理加载的数据
					loadingController.success();
					navTabBar.reset();		
					if (fragments.size() > 0) fragments.clear();
					//向课程状态中添加课程阶段标签,并显示第一个界面
					for (int index=0; index<datas.size();index++){
						IdNameDto value = datas.get(index);
						navTabBar.addNavChildText(value.name, R.drawable.divider_my_course_stage);
						
						//创建显示分页对象
						MyCourseItemFragment itemFragment = new MyCourseItemFragment();
						Bundle args = new Bundle();
						args.putInt("position", index);
						args.putString("type", "user");
						args.putString("stageId", value.id);
						args.putSerializable("datas", value.coursewareDtos);
						itemFragment.setArguments(args);
						fragments.add(itemFragment);
					}
					if (fragments.size() > 0){
						viewPager.setAdapter(new CoursePagerAdapter(getChildFragmentManager()));
						viewPager.setOffscreenPageLimit(1);
					}
					navTabBar.finishAdd(DeviceConfig.screenWidth, 0);
				}else {			//返回的结果为空
					loadingController.fail("暂无数据,请稍候重试");
				}
				
				//获取学员当前的学习状态
				RuleTask ruleTask = new RuleTask(this);
				ruleTask.resultCode = AppConstants.SEQ_5;
				RuleTask.RuleRequest ruleRequest = new RuleTask.RuleRequest();
				ruleRequest.registerId = AppConstants.student.registerId;
				ruleRequest.ruleId     = AppConstants.student.ruleId;
				ruleTask.params = ruleRequest;
				ruleTask.submit();
			}else {			//获取学习规则失败
				loadingController.fail("数据加载失败,点击重试");
				loadingController.setOnReloadListener(new LoadingController.OnReloadListener() {
					@Override
					public void onReload() {
						loadingController.reload();
						StudyRuleTask studyRuleTask = new StudyRuleTask(MyCourseFragment.this);
						// The retry reuses the failed request's code and parameters, so a
						// successful retry also goes on to the progress query.
						studyRuleTask.resultCode = request.resultCode;
						studyRuleTask.params = request.params;
						studyRuleTask.submit();
					}
					
				});
				return;
			}
		}else if (msg.what == AppConstants.SEQ_5){		//获取学生的学习进度
			ApiRequest request = (ApiRequest)msg.obj;
			if (request.success){
				RuleDto dto = (RuleDto)request.items;
				
				// Only these three fields are merged into the global rule; stages and lesson stay
				// as loaded by SEQ_4.
				AppConstants.rule.learnStatgeId	= dto.learnStatgeId;
				AppConstants.rule.curStudyStateDto = dto.curStudyStateDto;
				AppConstants.rule.course = dto.course;
				
				if (rule.curStudyStateDto !=null){
					int studyTime = Integer.parseInt(AppConstants.rule.curStudyStateDto.studyTime);
					// studyTime is treated as seconds: 5400 becomes 1 hour (5400/3600) and 30
					// minutes ((5400%3600)/60).
					stateText.setText(String.format("已学学时:%d时%d分", studyTime/3600, (studyTime%3600)/60));	
					//更新学习状态
					updateStudyState();
				}
			}else{
				Toast.makeText(getActivity(), "学员当前学习状态获取失败", Toast.LENGTH_SHORT).show();
			}
		}else if (msg.what == AppConstants.SEQ_24){			//获取滚动消息
			ApiRequest request = (ApiRequest)msg.obj;
			if (request.success){
				MessageDto messageDto =(MessageDto)request.items;
				// msgOne replaces the welcome text; msgTwo is used only when msgOne is empty.
				if (!TextUtils.isEmpty(messageDto.msgOne))
					welcomeText.setText(messageDto.msgOne);
				else if (!TextUtils.isEmpty(messageDto.msgTwo))
					stateText.setText(messageDto.msgTwo);
			}	
		}else if (msg.what == AppConstants.SEQ_25){			//获取广告消息
			ApiRequest request = (ApiRequest)msg.obj;
			if (request.success){
				// The payload is a JSON array string whose elements are read as strings for the
				// banner.
				String adString = (String)request.items;
				try {
					final JSONArray jarray = new JSONArray(adString);
					// An empty array leaves the banner unstarted, and a parse error is only
					// logged.
					if (jarray.length() > 0){
						List<String> adList = new ArrayList<String>();
						for (int i=0; i<jarray.length(); i++){
							adList.add(jarray.getString(i));
						}
						adBanner.setImages(adList).setImageLoader(new BannerImageLoader()).start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 阶段切换
	 * @param type
	 */
	public void switchStage(String type, boolean force){
		// Set before any query, so a pending or new SEQ_2 response for this type is shown when it
		// arrives.
		currentType = type;
		// Queries when forced or when nothing is cached yet; otherwise the pages are rebuilt at
		// once from the cache.
		if (force || stageMap.get(type) == null ){	//第一次加载,或者强制加载
			loadingController.reload();
			//申请阶段数据
			QueryStageListTask stageListTask = new QueryStageListTask(this);
			stageListTask.resultCode = AppConstants.SEQ_2;
			stageListTask.params = type;
			stageListTask.submit();
		}else {
			ArrayList<IdNameDto> datas = stageMap.get(type);
			//处理加载的数据
			navTabBar.reset();		
			if (fragments.size() > 0) {
				fragments.clear();
			}
			//向课程状态中添加课程阶段标签,并显示第一个界面
			for (int index=0; index<datas.size();index++){
				IdNameDto value = datas.get(index);
				navTabBar.addNavChildText(value.name, R.drawable.divider_my_course_stage);
				
				//创建显示分页对象
				MyCourseItemFragment itemFragment = new MyCourseItemFragment();
				Bundle args = new Bundle();
				args.putInt("position", index);
				args.putString("type", type);
				args.putString("stageId", value.id);
				args.putSerializable("datas", value.coursewareDtos);
				itemFragment.setArguments(args);
				fragments.add(itemFragment);
			}
			if (fragments.size() > 0){
				viewPager.setAdapter(new CoursePagerAdapter(getChildFragmentManager()));
				// Pages rebuilt from the cache keep up to 3 neighbours alive, where the handler
				// branches keep 1.
				viewPager.setOffscreenPageLimit(3);
			}
			navTabBar.finishAdd(DeviceConfig.screenWidth, 0);
		}
	}
	
	/**
	 * 创建fragment页面的相关信息
	 */
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Handler, page list and cache are created here, before onCreateView starts the tasks
		// whose callbacks use them.
		messageHandler = new WeakFragmentHandler<MyCourseFragment>(this);
		fragments = new ArrayList<BaseFragment>();
		this.stageMap 	= new HashMap<String,ArrayList<IdNameDto>>();
	}
	
	/**
	 * 任务完成后回调函数
	 */
	public void onTaskDone(ApiRequest request) {
		// Wraps the finished request in a Message whose what is its resultCode, so handleMessage
		// can route it; the handler keeps only a weak reference to this fragment.
		Message msg = new Message();
		msg.what = request.resultCode;
		msg.obj  = request;
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * 创建对应的页面
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_my_course, null, true);
		initViews(view);
		
		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * 处理返回信息
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//退出结果回调页面时,更新学习时间
		if (requestCode == 0 && resultCode == 1){
			if (AppConstants.rule.curStudyStateDto !=null ){
				//更新用户的本地数据
				int studyTime =Integer.parseInt(AppConstants.rule.curStudyStateDto.studyTime);
				studyTime +=data.getIntExtra("addPeriod", 0);
				AppConstants.rule.curStudyStateDto.studyTime = ""+studyTime;
				stateText.setText(String.format("已学学时:%d时%d分", studyTime/3600, (studyTime%3600)/60));
			}
			//向子页面反馈,当前数据
			fragments.get(currentPage).handleActivityResult(requestCode, resultCode, data);
		}else if (requestCode==1 && resultCode == 1){	//在线学习回调,更新当前页面的其他数据
			//学时
			if (AppConstants.rule.curStudyStateDto !=null ){
				//更新用户的本地数据
				int studyTime =Integer.parseInt(AppConstants.rule.curStudyStateDto.studyTime);
				studyTime +=data.getIntExtra("addPeriod", 0);
				AppConstants.rule.curStudyStateDto.studyTime = ""+studyTime;
				
				//课时
				String gainPeriod = data.getStringExtra("gainPeriod");
				// gainPeriod is copied from the result onto the global current course, and is null
				// when the extra is absent.
				AppConstants.rule.course.gainPeriod = gainPeriod;
				
				stateText.setText(String.format("已学学时:%d时%d分", studyTime/3600, (studyTime%3600)/60));
			}			
			// Results for the course started from the status strip go to every page, not only the
			// one on screen.
			for (BaseFragment fragment : fragments)
				fragment.handleActivityResult(requestCode, resultCode, data);
		}else if (requestCode==2 && (resultCode==2 || resultCode == 1)){		//练习测试回调
			fragments.get(currentPage).handleActivityResult(requestCode, resultCode, data);
		}else if (requestCode==2 && resultCode ==3){					//结业考试通过
			// A passed final test marks the lesson completed locally; the state is then
			// recomputed, and when the finished periods reach the total the strip shows "已结业".
			AppConstants.rule.lesson.setState("已完成");
			updateStudyState();
		}
	}	
}
