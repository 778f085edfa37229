/*
 * Loads every saved favorite question from the local database, not the server, and reports them to
 * the listener.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.BootApp;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.database.FavoriteQuestionDb;

import java.util.ArrayList;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;

public class QuestionListTask extends ApiRequest {
	
	public QuestionListTask(TaskListener listener) {
		super(listener);
	}
	
	private void loadQuestions() {
		ArrayList<QuestioneDto> items = FavoriteQuestionDb.getInstance(BootApp.getContext()).loadAll();
		// Only a null result counts as failure; an empty list is still a success.
		if (items != null) {
			success = true;
			this.items = items;
		} else {
			success = false;
		}
		listener.onTaskDone(this);
	}

	@Override
	public void run() {
		loadQuestions();
	}

}
