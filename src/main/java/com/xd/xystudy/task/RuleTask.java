/*
 * Fetches a student's learning rule for one registration and builds a RuleDto holding the current
 * stage id, the study status and the current course. run() casts params to RuleRequest. loadRule
 * sends the registration and rule ids, checks the reply's success flag and passes the whole
 * top-level reply to parseRule. The outcome sits in the inherited success, errorNum, errorInfo and
 * items fields before the listener is called from finally.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.bean.CurStudyStateDto;
import com.xd.xystudy.bean.HandoutDto;
import com.xd.xystudy.bean.RuleDto;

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

public class RuleTask extends ApiRequest {
	
	public static class RuleRequest {
		public String registerId;
		public String ruleId;
	}
	
	public RuleTask(TaskListener listener) {
		super(listener);
	}
	
	/**
	 * Reads from the top-level reply object itself; the status and course blocks are optional, and
	 * each is built only when it is present as a JSON object.
	 */
	private RuleDto parseRule(JSONObject ruleJson) throws JSONException {
		RuleDto rule = new RuleDto();
		// optInt gives 0 when "learnstageId" is missing or not numeric.
		rule.learnStatgeId = ruleJson.optInt("learnstageId");
		JSONObject curStudyStatasJson = ruleJson.optJSONObject("stuStatus");
		// Without "stuStatus", curStudyStateDto is left as RuleDto built it.
		if (curStudyStatasJson != null) {
			rule.curStudyStateDto = new CurStudyStateDto();
			rule.curStudyStateDto.gainPeriod = curStudyStatasJson.optString("gainPeriod");
			rule.curStudyStateDto.lastStudyCId = curStudyStatasJson.optString("lastStudyCId");
			rule.curStudyStateDto.lastStudyCourse = curStudyStatasJson.optString("lastStudyCourse");
			rule.curStudyStateDto.name = curStudyStatasJson.optString("name");
			rule.curStudyStateDto.stage = curStudyStatasJson.optString("stage");
			rule.curStudyStateDto.stageId = curStudyStatasJson.optString("stageId");
			rule.curStudyStateDto.studyTime = curStudyStatasJson.optString("studyTime");
			// A missing finishGainPeriod reads as 0, while the other status fields become empty
			// strings.
			rule.curStudyStateDto.finishGainPeriod = curStudyStatasJson.optInt("finishGainPeriod");
		}
		JSONObject courseJson = ruleJson.optJSONObject("courseDto");
		if (courseJson != null) {
			rule.course = new CoursewareDto();
			rule.course.id = courseJson.optString("Id");
			rule.course.canTest = courseJson.optString("canTest");
			rule.course.feeStats = courseJson.optString("feeStats");
			// Unlike the course list and stage parsers, gainPeriod has no "0" default here, so a
			// missing value becomes an empty string.
			rule.course.gainPeriod = courseJson.optString("gainPeriod");
			rule.course.learnedTime = courseJson.optString("learnedTime");
			rule.course.name = courseJson.optString("name");
			rule.course.netUrl = courseJson.optString("netUrl");
			rule.course.period = courseJson.optString("period");
			// This parser reads the picture from "picUrl" with a capital U, and keys are
			// case-sensitive.
			rule.course.picUrl = courseJson.optString("picUrl");
			rule.course.resType = courseJson.optInt("resType");
			rule.course.state = courseJson.optString("state");
			rule.course.testResult = courseJson.optString("testResult");
			rule.course.totalTime = courseJson.optString("totalTime");
			if (courseJson.has("handouts")) {
				rule.course.handouts = new ArrayList<HandoutDto>();
				// getJSONArray throws JSONException if "handouts" is present but not an array;
				// loadRule catches it and reports failure.
				JSONArray handoutsArray = courseJson.getJSONArray("handouts");
				for (int i = 0; i < handoutsArray.length(); i++) {
					HandoutDto handout = new HandoutDto();
					JSONObject handoutJson = handoutsArray.getJSONObject(i);
					handout.id = handoutJson.optString("id");
					handout.url = handoutJson.optString("url");
					rule.course.handouts.add(handout);
				}
			}
		}
		return rule;
	}
	
	private void loadRule(RuleRequest request) {
		try {
			JSONObject params = buildParams();
			params.put("method", "L105");
			params.put("registerId", request.registerId);
			params.put("ruleId", request.ruleId);
			String args = String.format("params=%s", params.toString());
			final ResponseData result = RequestFactory.requestServer(args);
			if (result == null || result.getData() == null) {
				success = false;
				errorNum = -1;
				errorInfo = String.format("server:%s", result == null ? null : result.getCode());
			} else {
				JSONObject json = new JSONObject(new String(result.getData()));
				// judge request success or fail
				if (json.optInt("success") == 0) {
					success = false;
					errorNum = json.optInt("errorcode");
					errorInfo = json.optString("message");
				} else {
					// success is set first; a JSONException from parseRule sends control to the
					// catch below, which sets it back to false.
					success = true;
					items = parseRule(json);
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
			listener.onTaskDone(this);
		}
	}

	@Override
	public void run() {
		loadRule((RuleRequest) params);
	}
}
