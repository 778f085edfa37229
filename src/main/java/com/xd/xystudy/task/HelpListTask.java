/*
 * Loads the help question-and-answer list with request method U102 and hands it to the listener as
 * items. loadHelp sends the base params, checks the success flag and on success passes the
 * helpList array to parseHelps; every failure path sets success false, and the finally block
 * always calls onTaskDone.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.AppSystemHelp;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpListTask extends ApiRequest{

	public HelpListTask(TaskListener listener) {
		super(listener);
	}

	@Override
	public void run() {
		loadHelp();
	}
	
	/**
	 * A null array gives an empty list; each element must be a JSON object or getJSONObject
	 * throws, which loadHelp catches as a failure with errorNum -1.
	 */
	private ArrayList<AppSystemHelp> parseHelps(JSONArray jsonArray) throws JSONException {
		ArrayList<AppSystemHelp> helps = new ArrayList<AppSystemHelp>();
		int size = jsonArray == null ? 0 : jsonArray.length();
		for(int i = 0; i < size; i++) {
			AppSystemHelp help = new AppSystemHelp();
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// Missing question or answer fields become empty strings through optString, so these
			// fields are never null.
			help.question = jsonObject.optString("question");
			help.answer = jsonObject.optString("answer");
			helps.add(help);
		}
		return helps;
	}

	private void loadHelp() {
		JSONObject jsonObject;
		try {
			jsonObject = buildParams();
			jsonObject.put("method", "U102");
			String paramData = jsonObject.toString();// 将json对象转换成字符串
			
			String data = String.format("params=%s", paramData);
			ResponseData responseData = RequestFactory.requestServer(data);
			if(responseData == null || responseData.getData() == null) {
				success = false;
				errorNum = -1;
				errorInfo = String.format("server:%s", responseData == null ? null : responseData.getCode());
			}else {
				jsonObject = new JSONObject(new String(responseData.getData()));
				int suc = jsonObject.optInt("success");
				if(suc == 0) {
					success = false;
					errorNum = jsonObject.optInt("errorcode");
					errorInfo = jsonObject.optString("message");
					this.items = errorInfo;
				}else {
					success = true;
					// optJSONArray returns null when helpList is absent or not an array, so such a
					// reply still succeeds with an empty list.
					this.items = parseHelps(jsonObject.optJSONArray("helpList"));
				}
			}
		} catch(ClientProtocolException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch(IOException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch (AppException e) {
			success = false;
			errorNum = -1;
			 e.printStackTrace();
		} catch (JSONException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		}finally{
			listener.onTaskDone(this);
		}

	}
}
