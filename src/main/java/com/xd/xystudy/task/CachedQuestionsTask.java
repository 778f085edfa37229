/*
 * Loads every stored wrong question from WrongQuestionDb without needing any input, then calls the
 * listener. A non-null list becomes items with success set, and a null result sets success false
 * and leaves items unchanged.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.BootApp;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.database.WrongQuestionDb;

import java.util.ArrayList;

public class CachedQuestionsTask extends ApiRequest {

	public CachedQuestionsTask(TaskListener l) {
		super(l);
	}

	@Override
	public void run() {
		loadCache();
	}
	
	private void loadCache() {
		WrongQuestionDb db = WrongQuestionDb.getInstance(BootApp.getContext());
        ArrayList<QuestioneDto> qlist = db.loadAll();
        if(qlist != null) {
        	this.success = true;
        	this.items = qlist;
        } else {
        	this.success = false;
        }
        this.listener.onTaskDone(this);
	}

}
