package com.xd.xystudy.task;

import com.xd.xystudy.BootApp;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.database.FavoriteQuestionDb;

import java.util.ArrayList;

/**
 * Loads favorite questions whose localType equals the stage id passed in params. A null result is
 * a failure, but an empty list succeeds.
 */
public class StageCacheQueryTask extends ApiRequest {

	public StageCacheQueryTask(TaskListener l) {
		super(l);
	}

	@Override
	public void run() {
		// The caller must set params to a String before running.
		String stageId = (String)this.params;
		this.queryStageCache(stageId);
	}
	
	private void queryStageCache(String stageId) {
        FavoriteQuestionDb db = FavoriteQuestionDb.getInstance(BootApp.getContext());
        ArrayList<QuestioneDto> questions = db.loadByLocalType(stageId);
        if(questions != null) {
        	this.success = true;
        	this.items = questions;
        } else {
        	this.success = false;
        }
		this.listener.onTaskDone(this);
	}

}
