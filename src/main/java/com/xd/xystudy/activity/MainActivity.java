/*
 * Hosts the four bottom-tab screens and the account prompts around them. initViews builds the
 * title bar, a top drop-down panel with its shadow, the bottom tab bar and the fragments, and tab
 * changes rewrite the title bar and hide or show fragments through switchFragment. After the first
 * resume and on each RefreshUserEvent, cached student and rule data decide whether to prompt for
 * card activation or for face collection. Network tasks report through deliverResult, which posts
 * to messageHandler so that handleMessage2 acts on each result by its SEQ code, and a successful
 * activation or face upload triggers a background login that refreshes the cached student.
 */
package com.xd.xystudy.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import cn.cloudwalk.libproject.Bulider;
import cn.cloudwalk.libproject.LiveStartActivity;
import cn.cloudwalk.libproject.callback.ResultCallBack;
import cn.cloudwalk.libproject.util.Base64Util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.base.DeviceConfig;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.dialog.ActivateDialog;
import com.xd.xystudy.dialog.MyAlertDilaog;
import com.xd.xystudy.dialog.MyAlertDilaog1;
import com.xd.xystudy.fragment.BaseFragment;
import com.xd.xystudy.fragment.MyCourseFragment;
import com.xd.xystudy.fragment.OnlinePracticeFragment;
import com.xd.xystudy.fragment.SysSettingsFragment;
import com.xd.xystudy.fragment.UserCenterFragment;
import com.xd.xystudy.model.RefreshUserEvent;
import com.xd.xystudy.task.LoginTask;
import com.xd.xystudy.task.PhotoUploadTask;
import com.xd.xystudy.task.RegisterCardTask;
import com.xd.xystudy.task.VersionCheckTask;
import com.xd.xystudy.timer.AppConfig;
import com.xd.xystudy.timer.BitmapUtils;
import com.xd.xystudy.timer.DeviceUtil;
import com.xd.xystudy.timer.LoginPrefs;
import com.xd.xystudy.timer.UserDataCache;
import com.xd.xystudy.ui.component.BottomTabBar;
import com.xd.xystudy.ui.component.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity {


	private BottomTabBar bottomTabBar;
	private TitleBar titleBar;

	/**
	 * Indexed by tab position: 0 courses, 1 practice, 2 user center, 3 settings. switchFragment
	 * and loadCourses rely on this order, and initFragments fills the list.
	 */
	private ArrayList<BaseFragment> fragments;
	private View shadowView, popWindow;
	/**
	 * Category last chosen from the drop-down. onBtnClick compares against it, so choosing the
	 * same category again only closes the panel.
	 */
	private String selectedCategory = "jxjy";
	/**
	 * Lets onResume run refreshUserState on the first resume only.
	 */
	private boolean firstResume = true;

	private ActivityHandler<MainActivity> messageHandler;
	/**
	 * Time of the back press that showed the exit hint. A second press within 2000 ms finishes the
	 * activity.
	 */
	private long lastBackTime = 0;
	private MyAlertDilaog faceCollectDialog;
	private ActivateDialog activateDialog;

	/**
	 * Shared by activation and face upload. handleMessage2 dismisses and clears it when either
	 * result arrives.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Hides from, then adds to into the container the first time it is used or shows it again
	 * after that. Each fragment is therefore created once and keeps its state across tab switches.
	 */
	private void switchFragment(Fragment from, Fragment to) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		if (!to.isAdded()) { // 先判断是否被add过
			transaction.hide(from).add(R.id.main_fragment_container, to)
					.commit();
		} else {
			transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
		}
	}

	/**
	 * info.must picks the reaction: -1 only toasts that the app is current, 0 offers an optional
	 * update and 1 a forced one. Any other value does nothing. The message fills in the current
	 * version, the new version and the update content.
	 */
	private void onVersionChecked(VersionCheckTask.UpdateInfo info) {

		String currentVersion = DeviceUtil.getVersionName(getApplicationContext());
		if (info.must == -1 ) {
			// 不需要

			Toast.makeText(MainActivity.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
		} else {

			if (info.must ==0) {

				showUpdateDialog(String.format("当前版本%s,有新版本%s可更新,%s,是否升级?", currentVersion,info.version,info.content), info.url, info.version,false);
			}else

			if (info.must == 1) {

				// 必须更新
				showUpdateDialog(String.format("当前版本%s,有新版本%s可更新,%s,是否升级?", currentVersion,info.version,info.content), info.url, info.version, true);
			}
		}

	}

	/**
	 * 条目内的切换
	 */
	private void loadCourses(String category) {

		((MyCourseFragment) fragments.get(0)).switchStage(category, false);
	}

	/**
	 * Submits the card code and password with the current student's registerId. The reply comes
	 * back under SEQ_28, where this progress dialog is closed. The dialog is cancelable, so the
	 * user can dismiss it before the reply.
	 */
	private void activateAccount(String cardCode, String password) {

		progressDialog = ProgressDialog.show(MainActivity.this, null,
				"正在激活...", false, true);
		RegisterCardTask task = new RegisterCardTask(this);
		task.resultCode = AppConstants.SEQ_28;
		RegisterCardTask.RegisterCardParams params = new RegisterCardTask.RegisterCardParams();
		params.cardCode = cardCode;
		params.password = password;
		params.registerId = AppConstants.student.registerId;

		task.params = params;
		task.submit();
	}

	/**
	 * The buttons depend on must. A forced update offers quit, which finishes the activity, or
	 * upgrade. An optional update offers later or upgrade. Upgrade starts DoUpdateService with the
	 * download url and shows a toast.
	 */
	private void showUpdateDialog(String msg, final String url,
			final String version,boolean must) {


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Back presses and outside touches cannot close it, so the user has to pick a button.
		builder.setCancelable(false) ;
		builder.setTitle("发现新版本");

		builder.setMessage(msg);

		if (must) {

			builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			builder.setNegativeButton("立即升级", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(MainActivity.this,
							DoUpdateService.class);
					intent.putExtra("url", url);
					startService(intent);

					Toast.makeText(MainActivity.this, "开始更新,通知栏查看下载状态",
							Toast.LENGTH_LONG).show();
				}
			});
		}else{
			
			
			builder.setPositiveButton("以后再说", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});

			builder.setNegativeButton("立即升级", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(MainActivity.this,
							DoUpdateService.class);
					intent.putExtra("url", url);
					startService(intent);

					Toast.makeText(MainActivity.this, "开始更新,通知栏查看下载状态",
							Toast.LENGTH_LONG).show();
				}
			});
		}

		builder.show();

	}

	/**
	 * Needs setContentView to have run, because it looks up views. The handler is created first so
	 * that later task results have a target. The list is created here and filled by initFragments
	 * at the end.
	 */
	private void initViews() {

		messageHandler = new ActivityHandler<>(this);

		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ad_test)
				.showImageForEmptyUri(R.drawable.ad_test).cacheInMemory(true)
				.cacheOnDisc(true).build();
		fragments = new ArrayList<>();

		titleBar = (TitleBar) findViewById(R.id.main_titlebar);

		// This listener toggles the drop-down from the left button and opens the browser from the
		// right one. Tab changes set new title listeners through setDisplayName.
		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v.getId() == R.id.title_btn_left) {

					if (popWindow.getVisibility() == View.INVISIBLE) {

						showPopWindow();
					} else {

						hidePopWindow();
					}

				} else if (v.getId() == R.id.title_btn_right) {
					openBrowser();
				}

			}
		});

		// When a session token exists, the title uses the none style and a listener that reacts
		// only to the right button.
		if (!TextUtils.isEmpty(AppConstants.sessionToken)) {

			titleBar.setDisplayName("星河学堂", TitleBar.TitleBarStyle.none, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (v.getId() == R.id.title_btn_right) {

						openBrowser();
					}

				}
			});
		}

		initShadowView();

		// 下导航条
		bottomTabBar = (BottomTabBar) findViewById(R.id.main_bottombar);
		bottomTabBar.IsScroll(false);

		bottomTabBar.setTextState(0xff949494, 0xff0f79e7);

		// The index given to each tab is what onTabSelected reports, and it must match that tab's
		// position in fragments.
		bottomTabBar.addNavChild("我的课程", 0, R.drawable.ic_bottombar_my_course_n,
				R.drawable.ic_bottombar_my_course_f);
		bottomTabBar.addNavChild("在线练习", 1,
				R.drawable.ic_bottombar_practice_online_n,
				R.drawable.ic_bottombar_practice_online_f);
		bottomTabBar.addNavChild("个人中心", 2,
				R.drawable.ic_bottombar_user_center_n,
				R.drawable.ic_bottombar_user_center_f);
		bottomTabBar.addNavChild("设置", 3, R.drawable.ic_bottombar_settings_n,
				R.drawable.ic_bottombar_settings_f);

		// finishAdd runs with the screen width on every pre-draw pass. Returning true lets each
		// draw go ahead.
		findViewById(R.id.container).getViewTreeObserver()
				.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {

						bottomTabBar.finishAdd(DeviceConfig.screenWidth, 0);

						return true;
					}
				});

		bottomTabBar.setOnNavTabSelectedListener(new BottomTabBar.OnNavTabSelectListener() {
			@Override
			public void onTabSelected(int last, int curr) {

				// Tab 0 shows the menu style only without a session token. Its click listener
				// checks the token again at click time.
				if (curr == 0) {

					titleBar.setDisplayName("星河学堂",
							TextUtils.isEmpty(AppConstants.sessionToken) ? TitleBar.TitleBarStyle.menu
									: TitleBar.TitleBarStyle.none,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									if (TextUtils.isEmpty(AppConstants.sessionToken)) {

										if (v.getId() == R.id.title_btn_left) {

											if (popWindow.getVisibility() == View.INVISIBLE) {

												showPopWindow();
											} else {

												hidePopWindow();
											}

										} else if (v.getId() == R.id.title_btn_right) {
											openBrowser();
										}

									} else {

										if (v.getId() == R.id.title_btn_right) {
											openBrowser();
										}

									}

								}
							});

				} else if (curr == 1) {

					titleBar.setDisplayName("在线练习", TitleBar.TitleBarStyle.none,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									if (v.getId() == R.id.title_btn_right) {
										openBrowser();
									}

								}
							});
				} else if (curr == 2) {

					// The user center needs a login. Without a token the bar is set back to the
					// last tab and LoginActivity opens. The early return skips hidePopWindow and
					// the fragment switch.
					if (TextUtils.isEmpty(AppConstants.sessionToken)) {


						bottomTabBar.setSelected(last, false);
						Intent intent = new Intent(MainActivity.this,LoginActivity.class);
						startActivity(intent);

						return;
					}

					titleBar.setDisplayName("个人中心", TitleBar.TitleBarStyle.none,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (v.getId() == R.id.title_btn_right) {
										openBrowser();
									}

								}
							});
				} else if (curr == 3) {
					titleBar.setDisplayName("设置", TitleBar.TitleBarStyle.none,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									if (v.getId() == R.id.title_btn_right) {
										openBrowser();
									}

								}
							});
				}

				// Every allowed tab change closes the drop-down before swapping fragments.
				hidePopWindow();
				switchFragment(fragments.get(last), fragments.get(curr));
			}
		});

		initFragments();

		showSafetyDialog();
	}

	/**
	 * Receives the result of the liveness screen started by startLive. Only a non-empty bestFace
	 * is used: it is Base64-encoded, whitespace is removed, and it is uploaded. The pass flags and
	 * the other images are not read here.
	 */
	ResultCallBack resultCallBack = new ResultCallBack() {

		@Override
		public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score,
				int resultType, byte[] bestFace, byte[] clippedFace,
				HashMap<Integer, byte[]> liveImages) {

			if (bestFace != null && bestFace.length > 0) {
				String photoString = Base64Util.encode(bestFace);

				collectFace(BitmapUtils.removeWhitespace(photoString));
			}

		}
	};

	

	/**
	 * Uploads the Base64 photo under the student's idNumber. The reply arrives as SEQ_29, whose
	 * handler closes this progress dialog.
	 */
	private void collectFace(String base64) {

		progressDialog = ProgressDialog.show(MainActivity.this, null,
				"正在采集人脸...", false, true);
		PhotoUploadTask task = new PhotoUploadTask(this);
		task.resultCode = AppConstants.SEQ_29;
		PhotoUploadTask.PhotoRequest request = new PhotoUploadTask.PhotoRequest();
		request.idNumber = AppConstants.student.idNumber;
		request.photo = base64;
		task.params = request;
		task.submit();
	}

	/**
	 * Shows a non-cancelable notice dialog with a fade transition, but only when the launching
	 * intent carries the boolean extra dialog set to true.
	 */
	private void showSafetyDialog() {

		boolean show = getIntent().getBooleanExtra("dialog", false);

		if (show) {

			MyAlertDilaog1 dilaog = new MyAlertDilaog1();
			Bundle args = new Bundle();
			args.putString("title", "重要提示");
			args.putString("msg", "为了您和他人的安全，严禁在驾驶中学习。");
			args.putString("btn", "确定");
			dilaog.setArguments(args);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			dilaog.setCancelable(false);
			dilaog.show(transaction, "df");
		}
	}

	/**
	 * A tap on the shadow behind the drop-down closes it.
	 */
	private void initShadowView() {

		popWindow = findViewById(R.id.main_pop_window);
		shadowView = findViewById(R.id.main_shadow);
		shadowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				hidePopWindow();
			}
		});
	}

	/**
	 * Only the first fragment is added at start. The others are added by switchFragment the first
	 * time their tab is chosen. The order of adds here fixes the tab index mapping.
	 */
	private void initFragments() {
		fragments.add(new MyCourseFragment());
		fragments.add(new OnlinePracticeFragment());
		fragments.add(new UserCenterFragment());
		fragments.add(new SysSettingsFragment());

		getSupportFragmentManager().beginTransaction()
				.add(R.id.main_fragment_container, fragments.get(0)).commit();
	}

	/**
	 * 显示抽屉
	 */
	private void showPopWindow() {

		// The shadow and the panel become visible together, and the top-in animation is set on the
		// panel.
		shadowView.setVisibility(View.VISIBLE);
		popWindow.setVisibility(View.VISIBLE);
		popWindow.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.main_pop_window_top_in));

	}

	private void hidePopWindow() {

		// The guard means a call on a closed panel does nothing, so the out animation is not
		// replayed on every tab change.
		if (popWindow.getVisibility() != View.INVISIBLE) {
			shadowView.setVisibility(View.INVISIBLE);
			popWindow.setVisibility(View.INVISIBLE);
			popWindow.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.main_pop_window_top_out));
		}

	}

	/**
	 * 后台更新用户信息
	 */
	private void loadUserInfo() {

		// Logs in again in the background with the saved id number and password. If either is
		// empty, nothing is sent. The SEQ_1 reply replaces the in-memory student and token and
		// saves the student to UserDataCache.
		String idNumber = LoginPrefs.getUserName(getApplicationContext());
		String password = LoginPrefs.getPassword(getApplicationContext());

		if (TextUtils.isEmpty(idNumber) || TextUtils.isEmpty(password))
			return;

		LoginTask task = new LoginTask(this);
		task.resultCode = AppConstants.SEQ_1;
		LoginTask.LoginRequest request = new LoginTask.LoginRequest();
		request.idNumber = idNumber;
		request.password = password;

		task.params = request;
		task.submit();
	}

	private void openBrowser() {
		Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
		startActivity(intent);
	}

	/**
	 * Reloads student and rule from UserDataCache into AppConstants, then shows at most one
	 * prompt. Activation wins when the student has an empty activate value and studytype is 2.
	 * Otherwise face collection is offered when there is no facePhoto and faceUrl is empty and
	 * autoVerifyStyle is 6, 1 or 4. Example: an activated student with an empty faceUrl and style
	 * "1" gets the face dialog.
	 */
	private void refreshUserState() {
		AppConstants.student = UserDataCache.getStudentInfo();
		AppConstants.rule = UserDataCache.getRuleDto();

		if (AppConstants.student != null
				&& TextUtils.isEmpty(AppConstants.student.activate)
				&& AppConstants.rule != null
				&& AppConstants.rule.studytype == 2) {

			showActivateDialog();
		} else if (AppConstants.student != null
				&& AppConstants.student.facePhoto == null
				&& AppConstants.rule != null
				&& TextUtils.isEmpty(AppConstants.student.faceUrl)
				&& ("6".equals(AppConstants.rule.autoVerifyStyle)
						|| "1".equals(AppConstants.rule.autoVerifyStyle) || "4"
							.equals(AppConstants.rule.autoVerifyStyle))) {

			showFaceDialog();
		}
	}

	/**
	 * A visible earlier instance is dismissed first, so repeated refreshes don't stack dialogs.
	 * The new dialog cannot be cancelled, and only a result of 0 starts activation.
	 */
	private void showActivateDialog() {

		if (activateDialog != null && activateDialog.isVisible()) {

			activateDialog.dismiss();
		}

		activateDialog = new ActivateDialog();
		activateDialog.setCancelable(false);
		Bundle args = new Bundle();
		activateDialog.setArguments(args);
		activateDialog.setCallback(new ActivateDialog.ActivateCallback() {
			@Override
			public void onResult(int result, String cardCode, String password) {

				if (result == 0) {

					activateAccount(cardCode, password);
				}

			}
		});
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		activateDialog.show(transaction, "df");
	}

	/**
	 * A visible earlier instance is dismissed first. Only the confirm button starts liveness
	 * detection.
	 */
	private void showFaceDialog() {

		if (faceCollectDialog != null && faceCollectDialog.isVisible()) {

			faceCollectDialog.dismiss();
		}

		faceCollectDialog = new MyAlertDilaog();
		faceCollectDialog.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v.getId() == R.id.btn_confirm) {

					startLive();
				}

			}
		});
		Bundle args = new Bundle();
		args.putString("title", "人脸采集");
		args.putString("msg", "您尚未采集人脸，立即采集？");
		faceCollectDialog.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		faceCollectDialog.show(transaction, "df");
	}

	/**
	 * Starts the liveness activity with the licence, the listed action types and the AppConfig
	 * settings. Its outcome is delivered to resultCallBack.
	 */
	private void startLive() {

		ArrayList<Integer> types = new ArrayList<>();
		types.add(1005);
		types.add(1002);
		types.add(1003);
		types.add(1000);
		types.add(1001);

		new Bulider()
				.setLicence(AppConfig.encodedValue)
				.isResultPage(true)
				.setLives(types, AppConfig.startupMode, true, true,
						AppConfig.configVersion).setResultCallBack(resultCallBack)
				.startActivity(MainActivity.this, LiveStartActivity.class);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Pairs with the unregister in onDestroy. EventBus delivers RefreshUserEvent to
		// onEventMainThread on the main thread.
		de.greenrobot.event.EventBus.getDefault().register(this);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		de.greenrobot.event.EventBus.getDefault().unregister(this);
	}

	/**
	 * Each RefreshUserEvent reruns the cache reload and the prompt checks.
	 */
	public void onEventMainThread(RefreshUserEvent refreshUsermsg) {
		refreshUserState();
	}

	/**
	 * A state extra of loginSuccess restarts the screen: this instance finishes and a new
	 * MainActivity starts, so initViews runs again with the new session token.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String state = intent.getStringExtra("state");
		if ("loginSuccess".equals(state)) {
			finish();
			startActivity(new Intent(MainActivity.this, MainActivity.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// firstResume is cleared after the first resume, so returning from other screens does not
		// prompt again. Later prompts come only through RefreshUserEvent.
		if (firstResume) {

			refreshUserState();
		}

		firstResume = false;


	}

	/**
	 * Wraps the finished request in a Message whose what is the request's resultCode.
	 * messageHandler then passes it to handleMessage2.
	 */
	@Override
	protected void deliverResult(ApiRequest request) {

		Message msg = new Message();
		msg.what = request.resultCode;
		msg.obj = request;
		this.messageHandler.sendMessage(msg);
	}

	/**
	 * After the base handling, dispatches by code: SEQ_26 version check, SEQ_28 activation, SEQ_29
	 * face upload and SEQ_1 background login.
	 */
	@Override
	void handleMessage2(BaseActivity context, Message msg) {
		super.handleMessage2(context, msg);

		if (msg.what == AppConstants.SEQ_26) {
			ApiRequest request = (ApiRequest) msg.obj;
			if (request.success) {
				onVersionChecked((VersionCheckTask.UpdateInfo) request.items);
			} else {
				Toast.makeText(context, "检查更新失败,请重试", Toast.LENGTH_LONG).show();
			}
		}

		if (msg.what == AppConstants.SEQ_28) {

			if (progressDialog != null && progressDialog.isShowing()) {

				progressDialog.dismiss();
				progressDialog = null;
			}
			ApiRequest request = (ApiRequest) msg.obj;
			if (request.success) {

				Toast.makeText(this, "激活成功", Toast.LENGTH_LONG).show();

				// The in-memory student is marked activated at once, and loadUserInfo then fetches
				// the server copy.
				AppConstants.student.activate = "1";
				loadUserInfo();
			} else {
				// Failure text is request.errorNum and request.errorInfo joined by a colon.
				Toast.makeText(this, String.format("%d:%s", request.errorNum,request.errorInfo), Toast.LENGTH_LONG).show();
			}

		}

		if (msg.what == AppConstants.SEQ_29) {

			if (progressDialog != null && progressDialog.isShowing()) {

				progressDialog.dismiss();
				progressDialog = null;
			}
			ApiRequest request = (ApiRequest) msg.obj;
			if (request.success) {

				Toast.makeText(this, "人脸采集成功", Toast.LENGTH_LONG).show();

				// faceUrl gets a non-empty marker, so refreshUserState stops offering face
				// collection before the reload finishes.
				AppConstants.student.faceUrl = "1";
				loadUserInfo();
			} else {
				Toast.makeText(this, String.format("%d:%s", request.errorNum,request.errorInfo), Toast.LENGTH_LONG).show();
			}

		}

		if (msg.what == AppConstants.SEQ_1) {
			ApiRequest request = (ApiRequest) msg.obj;

			if (request.success) {

				// A successful login whose items are null clears the session token and leaves the
				// cache unchanged.
				StudentInfo user = (StudentInfo) request.items;
				AppConstants.student = user;
				AppConstants.sessionToken = user != null ? user.token : null;
				if (user != null) {
					UserDataCache.saveStudentInfo(user);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An open drop-down absorbs the back press.
		if (popWindow.getVisibility() == View.VISIBLE) {
			hidePopWindow();
		} else {

			long currentTime = System.currentTimeMillis();
			// Example: presses at 10000 and 11500 ms exit. Presses at 10000 and 12500 ms only show
			// the hint again and restart the 2000 ms window.
			if (currentTime - lastBackTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				lastBackTime = System.currentTimeMillis();
			} else {

				// The global session token and student are cleared before the activity finishes.
				AppConstants.sessionToken = null;
				AppConstants.student = null;

				finish();
			}

		}
	}

	/**
	 * Handles the three category buttons in the drop-down. A new category is recorded and passed
	 * to the course fragment, while the current one only closes the panel.
	 */
	public void onBtnClick(View view) {
		switch (view.getId()) {
		case R.id.main_popwindow_jxjy:
			if (selectedCategory.equals("jxjy")) {
				hidePopWindow();
				break;
			}
			selectedCategory = "jxjy";
			hidePopWindow();
			loadCourses("jxjy");
			break;
		case R.id.main_popwindow_jsll:
			if (selectedCategory.equals("jsll")) {
				hidePopWindow();
				break;
			}
			selectedCategory = "jsll";
			hidePopWindow();
			loadCourses("jsll");
			break;
		case R.id.main_popwindow_dlaq:
			if (selectedCategory.equals("dlaq")) {
				hidePopWindow();
				break;
			}
			selectedCategory = "dlaq";
			hidePopWindow();
			loadCourses("dlaq");
			break;
		}
	}
}
