/*
 * Loads one learning stage, with its courses and their handouts, for a registration and rule.
 * run() casts params to StageRequest. loadStage sends the registration, stage and rule ids, checks
 * the success flag and hands the reply's "stage" object to parseStage. The result is left in the
 * inherited success, errorNum and items fields before the listener is notified.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.bean.HandoutDto;
import com.xd.xystudy.bean.StageDto;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

public class StageTask extends ApiRequest {
	
	public static class StageRequest {
		public String registerId;
		public String stageId;
		public String ruleId;
	}
	
	public StageTask(TaskListener listener) {
		super(listener);
	}
	
	/**
	 * Copies the stage's own fields as strings, empty when absent, then appends one CoursewareDto
	 * per entry of "list" to stage.courses, a list this method never creates.
	 */
	private StageDto parseStage(JSONObject json) throws JSONException {
		StageDto stage = new StageDto();
		stage.available = json.optString("available");
		stage.businessStageId = json.optString("businessStageId");
		stage.canTest = json.optString("canTest");
		stage.id = json.optString("id");
		stage.learningOrder = json.optString("learningOrder");
		stage.msg = json.optString("msg");
		stage.name = json.optString("name");
		stage.period = json.optString("period");
		stage.stageTestTempId = json.optString("stageTestTempId");
		stage.state = json.optString("state");
		stage.testResult = json.optString("testResult");
		
		JSONArray coursesArray = json.optJSONArray("list");
		// The null check sits in the loop condition, so a stage without a "list" array gets no
		// courses added.
		for (int i = 0; coursesArray != null && i < coursesArray.length(); i++) {
			CoursewareDto course = new CoursewareDto();
			JSONObject courseJson = coursesArray.getJSONObject(i);
			// Here the course id is read from lowercase "id" and the picture from "picurl".
			course.id = courseJson.optString("id");
			course.canTest = courseJson.optString("canTest");
			course.feeStats = courseJson.optString("feeStats");
			// A missing gainPeriod becomes "0".
			course.gainPeriod = courseJson.optString("gainPeriod", "0");
			course.learnedTime = courseJson.optString("learnedTime");
			course.name = courseJson.optString("name");
			course.netUrl = courseJson.optString("netUrl");
			course.period = courseJson.optString("period");
			course.picUrl = courseJson.optString("picurl");
			course.resType = courseJson.optInt("resType");
			course.state = courseJson.optString("state");
			course.testResult = courseJson.optString("testResult");
			course.totalTime = courseJson.optString("totalTime");
			// A "handouts" entry that is not an array of objects throws JSONException, which fails
			// the whole request.
			if (courseJson.has("handouts")) {
				course.handouts = new ArrayList<HandoutDto>();
				JSONArray handoutsArray = courseJson.getJSONArray("handouts");
				for (int j = 0; j < handoutsArray.length(); j++) {
					HandoutDto handout = new HandoutDto();
					JSONObject handoutJson = handoutsArray.getJSONObject(j);
					handout.id = handoutJson.optString("id");
					handout.url = handoutJson.optString("url");
					course.handouts.add(handout);
				}
			}
			stage.courses.add(course);
		}
		
		return stage;
	}
	
	private void loadStage(StageRequest request) {
		try {
			JSONObject params = buildParams();
			params.put("method", "L102");
			params.put("registerId", request.registerId);
			params.put("stageId", request.stageId);
			params.put("ruleId", request.ruleId);
			String args = String.format("params=%s", params.toString());
			final ResponseData result = RequestFactory.requestServer(args);
			if (result == null || result.getData() == null) {
				success = false;
				errorNum = -1;
				errorInfo = String.format("server:%s", result == null ? null : result.getCode());
			} else {
				JSONObject json = new JSONObject(new String(result.getData()));
				/* judge request success or fail */
				if (json.optInt("success") == 0) {
					success = false;
					errorNum = json.optInt("errorcode");
					// On a reported failure the server message is placed in items, and errorInfo
					// is not set on this path.
					items = json.optString("message");
				} else {
					success = true;
					JSONObject stageJson = json.optJSONObject("stage");
					// success is already true here, so a JSONException thrown while parsing is
					// what turns it back to false.
					items = parseStage(stageJson);
				}
			}
		} catch (ClientProtocolException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch (IOException e) {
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
		} finally {
			// Called on every path, so the caller always gets one callback.
			listener.onTaskDone(this);
		}
	}

	@Override
	public void run() {
		loadStage((StageRequest) params);
	}
}
