/*
 * Practice-screen base activity; its API result callback, deliverResult, does nothing.
 */
package com.xd.xystudy.activity;

import com.xd.xystudy.api.ApiRequest;

public class BasePracticeActivity extends BaseActivity {
    @Override
    protected void deliverResult(ApiRequest request) {

    }
}
