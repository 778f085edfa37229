/*
 * Caches a RuleDto and a StudentInfo as Gson JSON in the default SharedPreferences. init must run
 * before any other method, because every read and write goes through the static prefs field that
 * it sets.
 */
package com.xd.xystudy.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.xd.xystudy.bean.RuleDto;
import com.xd.xystudy.bean.StudentInfo;

public class UserDataCache {
    static SharedPreferences prefs;
    public static RuleDto getRuleDto() {
        Gson gson=new Gson();
        // If nothing has been saved, the stored default is an empty string, and Gson's fromJson
        // returns null for empty input, so the caller gets null.
        String jsonRuleDto=  prefs.getString("RuleDto", "");
        return gson.fromJson(jsonRuleDto,RuleDto.class);
    }

            public static void init(Context ctx) {
                prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            }

    public static void saveRuleDto(RuleDto ruleDto) {
        Gson gson=new Gson();
        String jsonRuleDto=gson.toJson(ruleDto);
        // Commit writes synchronously, so a getRuleDto call made right after this one reads the
        // new JSON.
        prefs.edit().putString("RuleDto", jsonRuleDto).commit();

    }

    public static void saveStudentInfo(StudentInfo info) {
        Gson gson=new Gson();
        String jsonStudentInfo=gson.toJson(info);
        prefs.edit().putString("StudentInfo", jsonStudentInfo).commit();
    }

    public static StudentInfo getStudentInfo() {
        Gson gson=new Gson();
        // Same rule as getRuleDto: if nothing has been saved, the result is null.
        String jsonStudentInfo=prefs.getString("StudentInfo", "");
        return gson.fromJson(jsonStudentInfo,StudentInfo.class);
    }
}
