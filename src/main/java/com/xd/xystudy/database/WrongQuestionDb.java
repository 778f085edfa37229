package com.xd.xystudy.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.OptionDto;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.timer.TimeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps wrongly answered questions in table wrong_questions of the shared XIDIAN_DATABASE file,
 * one set per owner key.
 */
public class WrongQuestionDb extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "XIDIAN_DATABASE";

    private final String CREATE_TABLE_SQL = String.format("create table if not exists %s (" +
                    "id integer primary key autoincrement , " +
                    "registerId text, " +
                    "localtype text, " +
                    "qid text, " +
                    "businesstype text, " +
                    "chapter text, " +
                    "type text, " +
                    "analyse text, " +
                    "imgurl text, " +
                    "question text, " +
                    "answers text, " +
                    "rawOptions text, " +
                    "date text" +
                    ")",
            "wrong_questions");
    private static WrongQuestionDb instance;
    /**
     * Lazily builds one helper per process. Only the first call's context is used.
     */
    public static WrongQuestionDb getInstance(Context context) {
        if (null == instance) {
            instance = new WrongQuestionDb(context);
        }
        return instance;
    }

    private WrongQuestionDb(Context context)
    {
        // This helper and FavoriteQuestionDb open the same database file at version 1, and
        // onCreate is empty. onCreate runs only for whichever helper first opens a new file, so
        // the wrong_questions table is created here with "if not exists".
        super(context, DATABASE_NAME, null, 1);
        createTable(getReadableDatabase());
    }
    /**
     * Empty, because wrong_questions is created by createTable from the constructor instead.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Empty, so raising the version passed to super runs no migration of wrong_questions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    public ArrayList<QuestioneDto> loadAll() {
        ArrayList<QuestioneDto> data = new ArrayList<QuestioneDto>();
        SQLiteDatabase db = getReadableDatabase();
        // Rows are scoped per owner key. With an empty session token the key is "guest", otherwise
        // the student's registerId, so a guest's wrong questions stay separate from a logged-in
        // student's. Newest rows come first.
        Cursor cursor = db.query("wrong_questions", null, "registerId = ?",
                new String[] {(TextUtils.isEmpty(AppConstants.sessionToken)?"guest": AppConstants.student.registerId)},
                null,
                null,
                "date desc");
        // A row whose rawOptions is not a JSON array is skipped. Any other exception in this loop
        // ends the load silently and returns the rows mapped so far.
        try {
            while (cursor.moveToNext()) {
                QuestioneDto question = new QuestioneDto();
                question.id = cursor.getString(cursor.getColumnIndex("qid"));
                question.localType = cursor.getString(cursor.getColumnIndex("localtype"));
                question.analyse = cursor.getString(cursor.getColumnIndex("analyse"));
                question.answers = cursor.getString(cursor.getColumnIndex("answers"));
                question.businesstype = cursor.getString(cursor.getColumnIndex("businesstype"));
                question.chapter = cursor.getString(cursor.getColumnIndex("chapter"));
                question.imgurl = cursor.getString(cursor.getColumnIndex("imgurl"));
                question.question = cursor.getString(cursor.getColumnIndex("question"));
                question.rawOptions = cursor.getString(cursor.getColumnIndex("rawOptions"));
                // The type column has text affinity, and getInt converts the stored text back to a
                // number.
                question.type = cursor.getInt(cursor.getColumnIndex("type"));

                //解析选项
                try {
                    JSONArray jsonArray = new JSONArray(question.rawOptions);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        OptionDto option = new OptionDto();
                        // optString yields "" for a missing key, so an option without choice or
                        // content is still added.
                        option.choice = obj.optString("choice");
                        option.content = obj.optString("content");

                        question.options.add(option);
                    }
                } catch (Exception e) {
                    // A row whose options cannot be read is skipped; the rows after it still load.
                    e.printStackTrace();
                    continue;
                }

                data.add(question);
            }
        } catch (Exception e) {
            // The finally block still closes the cursor and the connection before this return
            // completes.
            return data;
        } finally {
            if (null != cursor) {
                cursor.close();
            }

            // Closes the connection; the next get*Database call reopens it.
            db.close();
        }
        return data;
    }

    public void createTable(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE_SQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts without looking for an existing row. No column is unique, so recording the same qid
     * twice leaves two rows, and both count toward countAll.
     */
    public void addQuestion(QuestioneDto question) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("registerId", TextUtils.isEmpty(AppConstants.sessionToken)?"guest": AppConstants.student.registerId);
        values.put("localtype", question.localType);
        values.put("qid", question.id);
        values.put("businesstype", question.businesstype);
        values.put("chapter", question.chapter);
        values.put("type", question.type);
        values.put("analyse", question.analyse);
        values.put("imgurl", question.imgurl);
        values.put("question", question.question);
        values.put("answers", question.answers);
        values.put("rawOptions", question.rawOptions);
        // The value is stored in a text column, so "date desc" compares strings. Timestamps with
        // the same number of digits still sort as their numbers do.
        values.put("date", TimeUtils.getCurrentTimeMillis());
        db.insert("wrong_questions", null, values);
        db.close();
    }

    /**
     * Removes every row with this qid for the current owner, whatever its localtype, including
     * duplicates.
     */
    public void removeQuestion(String qid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("wrong_questions", "registerId = ? and qid = ?",
                new String[]{TextUtils.isEmpty(AppConstants.sessionToken)?"guest": AppConstants.student.registerId,
                qid});
    }

    /**
     * Same as addQuestion, except localtype comes from the argument instead of question.localType.
     */
    public void addQuestionWithLocalType(String localType, QuestioneDto question) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("registerId", TextUtils.isEmpty(AppConstants.sessionToken)?"guest": AppConstants.student.registerId);
        values.put("localtype", localType);
        values.put("qid", question.id);
        values.put("businesstype", question.businesstype);
        values.put("chapter", question.chapter);
        values.put("type", question.type);
        values.put("analyse", question.analyse);
        values.put("imgurl", question.imgurl);
        values.put("question", question.question);
        values.put("answers", question.answers);
        values.put("rawOptions", question.rawOptions);
        values.put("date", TimeUtils.getCurrentTimeMillis());
        db.insert("wrong_questions", null, values);
        db.close();
    }

    /**
     * Deletes only rows in this localtype. The same qid saved under another localtype is kept.
     */
    public void removeQuestionWithLocalType(String localType, String qid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("wrong_questions", "registerId = ? and localtype = ? and qid = ?",
                new String[]{TextUtils.isEmpty(AppConstants.sessionToken)?"guest": AppConstants.student.registerId,localType,
                        qid});
    }

    public long countAll() {
        SQLiteDatabase db = getReadableDatabase();
        long count = 0;
        SQLiteStatement countStatement = db.compileStatement(String.format("Select count(*) from %s where registerId = ?;",
                "wrong_questions"));
        // String.valueOf turns a null registerId into the text "null", because bindString rejects
        // a null argument.
        countStatement.bindString(1, String.valueOf(TextUtils.isEmpty(AppConstants.sessionToken)?"guest": AppConstants.student.registerId));
        try {
            count = countStatement.simpleQueryForLong();
        } finally {
            countStatement.close();
            db.close();
        }
        return count;
    }

    public boolean containsQuestion(String qid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("wrong_questions", new String[] {"qid"}, "registerId = ? and qid = ?", new String[] {
                        TextUtils.isEmpty(AppConstants.sessionToken) ? "guest" : AppConstants
                                .student
                                .registerId,
                        qid},
                null, null, null);
        // True when at least one row matches, so duplicate rows still give true.
        boolean found = cursor.moveToNext();
        cursor.close();
        db.close();
        return found;
    }

    public boolean containsQuestionWithLocalType(String localType, String qid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("wrong_questions", new String[] {"qid"}, "registerId = ? and localtype = ? and qid = ?", new String[] {
                        TextUtils.isEmpty(AppConstants.sessionToken) ?
                                "guest" : AppConstants
                                .student
                                .registerId,
                        localType,
                        qid},
                null, null, null);
        boolean found = cursor.moveToNext();
        cursor.close();
        db.close();
        return found;
    }

    /**
     * Same mapping as loadAll, filtered to one localtype.
     */
    public ArrayList<QuestioneDto> loadByLocalType(String localType) {
        ArrayList<QuestioneDto> data = new ArrayList<QuestioneDto>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("wrong_questions", null, "registerId = ? and localtype = ?", new String[] {
                        TextUtils.isEmpty(AppConstants.sessionToken) ?
                                "guest" : AppConstants
                                .student
                                .registerId,
                        localType},
                null, null,
                "date desc");
        try {
            while (cursor.moveToNext()) {
                QuestioneDto question = new QuestioneDto();
                question.id = cursor.getString(cursor.getColumnIndex("qid"));
                question.localType = cursor.getString(cursor.getColumnIndex("localtype"));
                question.analyse = cursor.getString(cursor.getColumnIndex("analyse"));
                question.answers = cursor.getString(cursor.getColumnIndex("answers"));
                question.businesstype = cursor.getString(cursor.getColumnIndex("businesstype"));
                question.chapter = cursor.getString(cursor.getColumnIndex("chapter"));
                question.imgurl = cursor.getString(cursor.getColumnIndex("imgurl"));
                question.question = cursor.getString(cursor.getColumnIndex("question"));
                question.rawOptions = cursor.getString(cursor.getColumnIndex("rawOptions"));
                question.type = cursor.getInt(cursor.getColumnIndex("type"));

                //解析选项
                try {
                    JSONArray jsonArray = new JSONArray(question.rawOptions);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        OptionDto option = new OptionDto();
                        option.choice = obj.optString("choice");
                        option.content = obj.optString("content");

                        question.options.add(option);
                    }
                } catch (Exception e) {
                    // A row whose options cannot be read is skipped; the rows after it still load.
                    e.printStackTrace();
                    continue;
                }

                data.add(question);
            }
        } catch (Exception e) {
            return data;
        } finally {
            if (null != cursor) {
                cursor.close();
            }

            db.close();
        }
        return data;
    }

    public long countByLocalType(String localType) {
        SQLiteDatabase db = getReadableDatabase();
        long count = 0;
        SQLiteStatement countStatement = db.compileStatement(String.format("Select count(*) from %s where registerId = ? and localtype = ?;",
                "wrong_questions"));
        countStatement.bindString(1, String.valueOf(TextUtils.isEmpty(AppConstants.sessionToken) ?
                        "guest" : AppConstants
                        .student
                        .registerId));
        // A null localType is bound as the text "null" and so matches no row saved with a null
        // localtype.
        countStatement.bindString(2, String.valueOf(localType));
        try {
            count = countStatement.simpleQueryForLong();
        } finally {
            countStatement.close();
            db.close();
        }
        return count;
    }
}
