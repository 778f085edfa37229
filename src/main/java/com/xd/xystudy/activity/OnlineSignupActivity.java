/*
 * Collects an online registration form and submits it as a SubmitRegistrationTask. Name, ID number
 * and phone come from text fields. Province, city and subject are chosen from list dialogs opened
 * by onBtnClick, and each choice is kept in fields that the submit branch reads later. Province
 * names and codes come from the asset citycode/provinces.txt, loaded once and cached; the city
 * list is read again from citycode/<province code>.txt on each city click, so a province must be
 * picked first. deliverResult posts the finished request to activityHandler as a Message, and
 * handleMessage2 closes the progress dialog and shows a toast with the outcome for SEQ_23.
 */
package com.xd.xystudy.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.task.SubmitRegistrationTask;
import com.xd.xystudy.ui.component.TitleBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 在线报名
 */
public class OnlineSignupActivity extends BaseActivity
{
	private ActivityHandler<OnlineSignupActivity>	activityHandler;

	private EditText								nameInput;

	private EditText								idNumInput;

	private EditText								phoneInput;

	private TextView								provinceText;

	private TextView								cityText;

	private TextView								subjectText;

	/**
	 * Maps a province display name to its province code, as read by loadProvinces; null until the
	 * province dialog is first opened.
	 */
	private HashMap<String,String>					provinceCodes;

	private String									selectedProvince;

	/**
	 * Code matching selectedProvince; it names the city asset file and is sent as the province
	 * parameter.
	 */
	private String									provinceCode;

	private String									selectedCity;

	/**
	 * Code matching selectedCity, sent as the city parameter; reset to null whenever a new
	 * province is chosen.
	 */
	private String									cityCode;

	private String									selectedSubject;

	private final String[]							subjects	= {"A1","A2","A3","B1","B2","C1","C2","C3"};

	private ProgressDialog							progressDialog;

	/**
	 * Dialog items built from the provinceCodes keys; a non-null value also marks that the
	 * provinces have already been loaded.
	 */
	private String[]								provinceNames;

	/**
	 * Reads citycode/<provinceCode>.txt as UTF-8 and returns a map from city name to city code. On
	 * an IOException the stack trace is printed and the map built so far is returned, which may be
	 * empty.
	 */
	private HashMap<String,String> loadCities(String provinceCode)
	{
		HashMap<String,String> cities = new HashMap<>();
		AssetManager assetManager = getAssets();

		try
		{
			InputStream inputStream = assetManager.open(String.format("citycode/%s.txt",provinceCode));
			InputStreamReader inputReader = new InputStreamReader(inputStream,"utf-8");
			LineNumberReader reader = new LineNumberReader(inputReader);
			String line;
			do
			{
				line = reader.readLine();
				if (line != null)
				{
					line = line.trim();
					// Each trimmed line is split on single spaces; the second word becomes the key
					// and the first the value, so a line "C N" maps N to C. A later duplicate name
					// overwrites an earlier one.
					String[] words = line.split(" ");
					cities.put(words[1],words[0]);
				}
			}
			while (line != null);
			reader.close();
			inputReader.close();
			inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return cities;
	}

	private void initViews()
	{
		activityHandler = new ActivityHandler<>(this);
		TitleBar titleBar = (TitleBar) this.findViewById(R.id.signup_titlebar);
		titleBar.setDisplayName("在线报名",TitleBar.TitleBarStyle.back,new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				OnlineSignupActivity.this.finish();
			}
		});
		nameInput = (EditText) findViewById(R.id.user_name);
		idNumInput = (EditText) findViewById(R.id.user_idnum);
		phoneInput = (EditText) findViewById(R.id.user_phone);
		provinceText = (TextView) findViewById(R.id.user_province);
		cityText = (TextView) findViewById(R.id.user_city);
		subjectText = (TextView) findViewById(R.id.user_subject);
	}

	/**
	 * Same line format as loadCities, read from citycode/provinces.txt, returning a map from
	 * province name to code.
	 */
	private HashMap<String,String> loadProvinces()
	{
		HashMap<String,String> provinces = new HashMap<>();
		AssetManager assetManager = getAssets();

		try
		{
			InputStream inputStream = assetManager.open("citycode/provinces.txt");
			InputStreamReader inputReader = new InputStreamReader(inputStream,"utf-8");
			LineNumberReader reader = new LineNumberReader(inputReader);
			String line;
			do
			{
				line = reader.readLine();
				if (line != null)
				{
					line = line.trim();
					String[] words = line.split(" ");
					provinces.put(words[1],words[0]);
				}
			}
			while (line != null);
			reader.close();
			inputReader.close();
			inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return provinces;
	}

	@Override
	protected void deliverResult(ApiRequest request)
	{
		// The request's resultCode becomes message.what so handleMessage2 can tell which task
		// finished.
		Message message = new Message();
		message.what = request.resultCode;
		message.obj = request;
		activityHandler.sendMessage(message);
	}

	@Override
	void handleMessage2(BaseActivity activity,Message message)
	{
		super.handleMessage2(activity,message);
		if (message.what == AppConstants.SEQ_23)
		{
			// The dialog opened on submit is not cancelable, so it is closed here; resetting it to
			// null lets a later submit create a fresh one.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			ApiRequest request = (ApiRequest) message.obj;
			if (request.success)
			{
				Toast.makeText(this,"报名成功",Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this,String.format("报名失败:%s",request.errorInfo),Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void onBtnClick(View view)
	{
		int resId = view.getId();
		if (resId == R.id.user_province)
		{
			if (provinceNames == null)
			{
				provinceCodes = loadProvinces();
				Set<Map.Entry<String,String>> entries = provinceCodes.entrySet();
				// Names are copied in HashMap iteration order, which need not match the order of
				// the asset file.
				provinceNames = new String[entries.size()];
				int i = 0;
				for (Map.Entry<String,String> entry : entries)
				{
					provinceNames[i] = entry.getKey();
					i++;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择省份区域");
			builder.setItems(provinceNames,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					selectedProvince = provinceNames[which];
					provinceCode = provinceCodes.get(selectedProvince);
					provinceText.setText(selectedProvince);
					// A city belongs to the province whose file it was read from, so changing the
					// province clears the earlier city choice and its code.
					selectedCity = null;
					cityCode = null;
					cityText.setText("");
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else if (resId == R.id.user_city)
		{
			// provinceCode is set together with selectedProvince, so this check keeps loadCities
			// from being called without a code.
			if (TextUtils.isEmpty(selectedProvince))
			{
				Toast.makeText(this,"请先选择省份",Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Read from assets on every click; the final map and array are captured by the
				// item listener, which looks up the code of the tapped name.
				final HashMap<String,String> cityCodes = loadCities(provinceCode);

				Set<Map.Entry<String,String>> entries = cityCodes.entrySet();

				final String[] cityNames = new String[entries.size()];
				int i = 0;
				for (Map.Entry<String,String> entry : entries)
				{
					cityNames[i] = entry.getKey();
					i++;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("选择市区县");
				builder.setItems(cityNames,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						selectedCity = cityNames[which];
						cityCode = cityCodes.get(selectedCity);
						cityText.setText(selectedCity);
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		}
		else if (resId == R.id.user_subject)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择科目");
			builder.setItems(subjects,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					selectedSubject = subjects[which];
					subjectText.setText(selectedSubject);
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else if (resId == R.id.btn_submit)
		{
			// Checks run in the order name, phone, province, city, subject; the first empty one
			// shows a toast and stops the submit. The ID number is passed as typed, without a
			// check.
			String userName = nameInput.getText().toString();
			if (TextUtils.isEmpty(userName))
			{
				Toast.makeText(this,"姓名不能为空",Toast.LENGTH_SHORT).show();
				return;
			}
			String userIdNum = idNumInput.getText().toString();
			String phoneNumber = phoneInput.getText().toString();
			if (TextUtils.isEmpty(phoneNumber))
			{
				Toast.makeText(this,"联系方式不能为空",Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(selectedProvince))
			{
				Toast.makeText(this,"报考省份不能为空",Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(selectedCity))
			{
				Toast.makeText(this,"报考市区县不能为空",Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(selectedSubject))
			{
				Toast.makeText(this,"报考科目不能为空",Toast.LENGTH_SHORT).show();
				return;
			}
			// Indeterminate is false and cancelable is false, so the user cannot dismiss the
			// dialog while the request runs.
			progressDialog = ProgressDialog.show(this,null,"正在提交请求...",false,false);
			SubmitRegistrationTask task = new SubmitRegistrationTask(this);
			// Tags the result so handleMessage2 recognises it as SEQ_23.
			task.resultCode = AppConstants.SEQ_23;
			SubmitRegistrationTask.RegistrationParams params = new SubmitRegistrationTask.RegistrationParams();
			// Codes, not display names, are sent for city and province; the subject label goes in
			// extra.
			params.city = cityCode;
			params.name = userName;
			params.phone = phoneNumber;
			params.idNumber = userIdNum;
			params.province = provinceCode;
			params.extra = selectedSubject;
			task.params = params;
			task.submit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_online_signup);
		this.initViews();
	}
}
