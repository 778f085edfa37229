/*
 * Shows a grid of question numbers built from the "positions" integer list extra and returns the
 * chosen one to the caller. Each cell index matches an index in positions, so a tap maps straight
 * back to the stored 0-based value.
 */
package com.xd.xystudy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.ui.component.TitleBar;

import java.util.ArrayList;

/**
 * 答题卡: lists the unanswered questions (0-based "positions", shown from 1). A pick returns
 * result 1 with its "position"; back returns no result.
 */
public class UnanswerActivity extends BaseActivity {

    private ArrayList<Integer> positions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unanswer);

        TitleBar titleBar = (TitleBar) findViewById(R.id.unanswer_titlebar);
        titleBar.setDisplayName("未答题目", TitleBar.TitleBarStyle.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The extra must be present; iterating a null list below would throw.
        positions = getIntent().getIntegerArrayListExtra("positions");
        ArrayList<String> numbers = new ArrayList<>();
        for (int position : positions) {
            // Shown from 1: position 0 appears as 1, position 4 as 5.
            numbers.add(String.valueOf(position + 1));
        }

        GridView grid = (GridView) findViewById(R.id.unanswer_grid);
        grid.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, numbers));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Returns the stored 0-based value, not the shown number, so a tap on 5 sends
                // position 4.
                setResult(1, new Intent().putExtra("position", positions.get(index)));
                finish();
            }
        });
    }

    /**
     * No requests are sent from this screen, so there is nothing to deliver.
     */
    @Override
    protected void deliverResult(ApiRequest response) {
    }
}
