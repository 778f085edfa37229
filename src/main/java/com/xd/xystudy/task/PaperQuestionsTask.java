/*
 * Requests one page of questions with method T101, built from a PaperRequest, and hands the result
 * to the listener. fetchPaper sends type, mode and pageNo. parsePaper turns questionList into
 * QuestioneDto entries tagged with the request type, takes the page count from the reply's total
 * and copies testRuleDto when present. On success items is a Questions object; on a refused call
 * it is the server message String; local errors leave it unchanged and set errorNum to -1. The
 * listener is called from a finally block once per fetch.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.OptionDto;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.bean.Questions;
import com.xd.xystudy.bean.TestPaperRuleDto;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one page of an exam paper. The input is a PaperRequest in params. items gets a Questions
 * object, or the server message on failure.
 */
public class PaperQuestionsTask extends ApiRequest {

	public PaperQuestionsTask(TaskListener l) {
		super(l);
	}

	@Override
	public void run() {
		// params must be a PaperRequest, because a failed cast here escapes before fetchPaper, so
		// the listener is not called for that run.
		PaperRequest request = (PaperRequest)this.params;
		this.fetchPaper(request);
	}
	
	public static class PaperRequest {
		public String type;
		/**
		 * mode is 2 unless the caller changes it. Both mode and pageNo are sent as strings.
		 */
		public int mode = 2;
		public int pageNo;
	}
	
	private Questions parsePaper(String type, JSONObject json) throws JSONException {
		// Unlike the stage task, a missing questionList throws, and the fetch reports failure with
		// errorNum -1.
		JSONArray qJsonArray = json.getJSONArray("questionList");
		Questions questions = new Questions();
		// total comes from the reply, not from the list length. So totalPage counts every page of
		// the paper while questionList holds only the requested page.
		int total = json.optInt("total");
		questions.total = total;
		// With 50 per page, a total of 30 gives 1 page, 150 gives 3, and 151 gives 3 plus 1, so 4.
		// A missing total reads as 0 and still gives 1 page.
		if (total / 50 == 0) {
			questions.totalPage = 1;
		} else {
			if (total % 50 == 0) {
				questions.totalPage = total / 50;
			} else {
				questions.totalPage = total / 50 + 1;
			}
		}
		
		int len = qJsonArray.length();
		for (int i = 0; i < len; i++) {
			QuestioneDto qDto = new QuestioneDto();
			JSONObject qJson = qJsonArray.getJSONObject(i);
			// Each question is tagged with the request type as its localType.
			qDto.localType = type;
			qDto.analyse = qJson.optString("analyse");
			qDto.answers = qJson.optString("answers");
			qDto.businesstype = qJson.optString("businesstype");
			qDto.chapter = qJson.optString("chapter");
			qDto.id = qJson.optString("id");
			qDto.imgurl = qJson.optString("imgurl");
			qDto.question = qJson.optString("question");
			qDto.type = qJson.optInt("type");
			// An absent option key gives an empty array, so rawOptions is "[]". An option entry
			// that is not an object throws JSONException and fails the fetch.
			JSONArray optionArray = qJson.has("option") ? qJson.getJSONArray("option") : new JSONArray();
			qDto.rawOptions = optionArray.toString();
			for (int k = 0; k < optionArray.length(); k++) {
				JSONObject oJson = optionArray.getJSONObject(k);
				OptionDto oDto = new OptionDto();
				oDto.choice = oJson.optString("choice");
				oDto.content = oJson.optString("content");
				qDto.options.add(oDto);
			}
			questions.questions.add(qDto);
		}

		// The rule is read from testRuleDto here, while the exam task reads examRule. When it is
		// absent, testPaperRule is not assigned, and any missing rule field reads as 0.
		JSONObject jsonObject = json.optJSONObject("testRuleDto");
		if (jsonObject != null) {
			questions.testPaperRule = new TestPaperRuleDto();
			questions.testPaperRule.judgeAmount = jsonObject
					.optInt("judgeAmount");
			questions.testPaperRule.judgeScore = jsonObject.optInt("judgeScore");
			questions.testPaperRule.multiAmount = jsonObject.optInt("multiAmount");
			questions.testPaperRule.multiScore = jsonObject.optInt("multiScore");
			questions.testPaperRule.passScore = jsonObject.optInt("passScore");
			questions.testPaperRule.singleAmount = jsonObject.optInt("singleAmount");
			questions.testPaperRule.singleScore = jsonObject.optInt("singleScore");
			questions.testPaperRule.totalTime = jsonObject.optInt("totalTime");
		}
		return questions;
	}
	
	private void fetchPaper(PaperRequest request) {
		try {
			JSONObject params = buildParams();
			params.put("method", "T101"); // 获取考试试题
			params.put("type", request.type);
			params.put("mode", "" + request.mode);
			params.put("pageNo", "" + request.pageNo);
			String paramString = String.format("params=%s", params.toString());
			ResponseData data = RequestFactory.requestServer(paramString);
			if(data != null && data.getData() != null) {
				JSONObject json = new JSONObject(new String(data.getData()));
				// A missing success key reads as 0 and counts as a refusal; any other value counts
				// as success.
				int success = json.optInt("success");
				// 0: 失败 ; 1: 成功
				if(success == 0) {
					this.success = false;
					this.errorNum = json.optInt("errorcode");
					this.errorInfo = json.optString("message");
					this.items = this.errorInfo;
				} else {
					this.success = true;
					this.items = this.parsePaper(request.type, json);
				}
			} else {
				this.success = false;
				this.errorNum = -1;
				this.errorInfo = String.format("server:%s", data == null ? null : data.getCode());
			}
		} catch (ClientProtocolException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} catch (IOException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} catch (AppException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} finally {
			this.listener.onTaskDone(this);
		}
	}

}
