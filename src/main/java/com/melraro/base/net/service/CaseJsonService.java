/*
 * Wraps the server's case-record endpoints: each public method builds a relative path, and for
 * most calls a parameter map, sends it through the shared NetRequestService and turns the JSON
 * reply into models, a raw data object or a boolean. Every method returns null or false when the
 * reply is empty or cannot be parsed; most also treat a false "stat" flag as failure before
 * reading "data". The needShowCach flag held by the instance goes with every request, so
 * setNeedShowCach affects all later calls. No reply is kept between calls.
 */
package com.melraro.base.net.service;

import android.content.Context;

import com.melraro.base.model.CategoryOfCase;
import com.melraro.base.model.MyCase;
import com.melraro.base.model.RecordOfCase;
import com.melraro.base.model.SearchSickness;
import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.URLEncodUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseJsonService {

    public static final String TAG = "CaseJsonService";

    /**
     * Created once from the constructor's Context and used by every request method below.
     */
    private NetRequestService mNetRequestService;

    /**
     * Forwarded as the last argument of every requestData call on this instance; defaults to
     * false.
     */
    private boolean needShowCach = false;

    public CaseJsonService(Context context){
        mNetRequestService = new NetRequestService(context);
    }

    public void setNeedShowCach(boolean needShowCach) {
        this.needShowCach = needShowCach;
    }

    /**
     * 获取我的病历列表
     */
    public ArrayList<MyCase> getMycaseList(int page) {
        // Paging size is fixed at 20, so page=2 gives "anamnesis/case/list?page=2&size=20".
        StringBuilder urlStr = new StringBuilder("anamnesis/case/list?").append("page=").append(page).append("&size=20");

        String str = mNetRequestService.requestData("GET", urlStr.toString(), null,needShowCach);
        LogUtil.d(TAG, "我的病历列表==str is " + str);
        ArrayList<MyCase> myCaseList = null;
        // The do/while(false) runs once and lets each failed check break straight to the return:
        // null means no usable reply, while a list, possibly empty, means stat was true and data
        // was present.
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject json = new JSONObject(str);
                // optBoolean yields false when "stat" is missing or not a boolean, so such replies
                // take the failure path too.
                boolean flag = json.optBoolean("stat");
                if (!flag) {
                    break;
                }

                JSONObject obj = json.optJSONObject("data");
                if (obj == null) {
                    break;
                }

                JSONArray listArray = obj.optJSONArray("list");

                myCaseList = new ArrayList<>();
                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject jsoObj = listArray.optJSONObject(i);
                    MyCase myCase = new MyCase();
                    // Each element of data.list becomes one MyCase; the opt getters give "" for
                    // absent strings and 0 for absent ints, so a missing age reads as 0.
                    myCase.case_id = jsoObj.optString("case_id");
                    myCase.user_id = jsoObj.optString("user_id");
                    myCase.title = jsoObj.optString("title");
                    myCase.name = jsoObj.optString("name");
                    myCase.gender = jsoObj.optInt("gender");
                    myCase.age = jsoObj.optInt("age");
                    myCase.birthday = jsoObj.optString("birthday");
                    myCase.created_time = jsoObj.optString("created_time");
                    myCaseList.add(myCase);
                }

            } catch (JSONException e) {
                // Only the JSONObject constructor can throw inside the try, so a body that fails
                // to parse leaves the result null.
                e.printStackTrace();
            }
        } while (false);
        return myCaseList;
    }

    /**
     * 获取搜索病例结果列表
     */
    public ArrayList<SearchSickness> getSearchSickness(String keyword) {
        // Unlike the other query strings in this class, the keyword is passed through
        // URLEncodUtil.getEncodeStr before being appended after "keyword=".
        StringBuilder urlStr = new StringBuilder("search/sickness?").append("keyword=").append(URLEncodUtil.getEncodeStr(keyword));

        String str = mNetRequestService.requestData("GET", urlStr.toString(), null,needShowCach);
        ArrayList<SearchSickness> searchList = null;
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject json = new JSONObject(str);
                boolean flag = json.optBoolean("stat");
                if (!flag) {
                    break;
                }

                JSONObject obj = json.optJSONObject("data");
                if (obj == null) {
                    break;
                }

                JSONArray listArray = obj.optJSONArray("list");

                searchList = new ArrayList<>();
                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject jsoObj = listArray.optJSONObject(i);
                    SearchSickness search = new SearchSickness();

                    // Only id, title, pinyin and short_pinyin are copied from each search hit;
                    // other keys in the element are ignored.
                    search.id = jsoObj.optInt("id");
                    search.title = jsoObj.optString("title");
                    search.pinyin = jsoObj.optString("pinyin");
                    search.short_pinyin = jsoObj.optString("short_pinyin");

                    searchList.add(search);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return searchList;
    }

    /**
     * 生成病历，并得到生成的病历信息
     */
    public JSONObject getCaseInfo(String title) {

        // Creates a case on the server with the given title sent as a POST parameter; the caller
        // reads the new case from the returned data object.
        String urlStr = "anamnesis/case/add";
        Map<String, String> param = new HashMap<>();
        param.put("title", title);
        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        JSONObject json = null;
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                boolean flag = obj.optBoolean("stat");
                if (!flag) {
                    break;
                }

                // After a true stat, the data object is returned as is, or null when "data" is
                // absent or not an object.
                json = obj.optJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return json;
    }

    /**
     * 更新病历信息
     */
    public boolean case_update(String title, int case_id) {

        String urlStr = "anamnesis/case/update";
        Map<String, String> param = new HashMap<>();
        param.put("title", title);
        // The int id is sent as its decimal text, so 42 becomes "42".
        param.put("case_id", case_id + "");
        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        boolean flag = false;
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                // The result is the server's stat value itself, so false covers an empty reply, an
                // unparsable body and a refusal alike.
                flag = obj.optBoolean("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return flag;
    }

    /**
     * 获得病历详细信息
     */
    public JSONObject getCaseDetailInfo(String case_id) {

        String urlStr = "anamnesis/case/caseinfo";
        Map<String, String> param = new HashMap<>();
        param.put("case_id", case_id);
        // Here the id goes in the parameter map even though the method is GET; how the map is sent
        // is left to requestData.
        String str = mNetRequestService.requestData("GET", urlStr, param,needShowCach);
        JSONObject json = null;
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                boolean flag = obj.optBoolean("stat");
                if (!flag) {
                    break;
                }

                json = obj.optJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return json;
    }

    /**
     * 病历中的所有就诊记录
     */
    public ArrayList<RecordOfCase> getRecordOfCaseList(int case_id) {

        String urlStr = "anamnesis/case/recordofcase";
        Map<String, String> param = new HashMap<>();
        param.put("case_id", case_id + "");
        String str = mNetRequestService.requestData("GET", urlStr, param,needShowCach);
        ArrayList<RecordOfCase> recordList = null;
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }

            try {
                JSONObject json = new JSONObject(str);
                boolean flag = json.optBoolean("stat");
                if (!flag) {
                    break;
                }
                // For this endpoint "data" is itself the array of records rather than an object
                // holding a list.
                JSONArray obj = json.optJSONArray("data");
                if (obj == null) {
                    break;
                }
                recordList = new ArrayList<>();
                for (int i = 0; i < obj.length(); i++) {
                    JSONObject jsoObj = obj.optJSONObject(i);
                    RecordOfCase caseRecord = new RecordOfCase();
                    // Ids and is_delete are read as ints and the two times as strings; absent keys
                    // become 0 or "".
                    caseRecord.record_id = jsoObj.optInt("record_id");
                    caseRecord.case_id = jsoObj.optInt("case_id");
                    caseRecord.cat_id = jsoObj.optInt("cat_id");
                    caseRecord.user_id = jsoObj.optInt("user_id");
                    caseRecord.time = jsoObj.optString("time");
                    caseRecord.is_delete = jsoObj.optInt("is_delete");
                    caseRecord.created_time = jsoObj.optString("created_time");
                    caseRecord.catname = jsoObj.optString("catname");
                    recordList.add(caseRecord);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } while (false);

        return recordList;
    }

    /**
     * 病历某个分类全部记录（精简）
     */
    public JSONObject getListofrecordCase(String record_id) {

        JSONObject json = null;
        String urlStr = "anamnesis/category/listofrecord";
        Map<String, String> param = new HashMap<>();
        // Appending "" to a String leaves it as is, except that a null id is sent as the text
        // "null".
        param.put("record_id", record_id + "");
        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                // No stat check here: any parsable reply returns its data object, or null when
                // "data" is absent or not an object.
                json = obj.optJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return json;
    }

    /**
     * 删除病例
     */
    public boolean delItemOfCase(String case_id) {

        String urlStr = "anamnesis/case/delete";
        Map<String, String> param = new HashMap<>();
        param.put("case_id", case_id + "");
        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        boolean flag = false;
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                flag = obj.optBoolean("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return flag;
    }

    /**
     * 删除记录
     */
    public boolean delItemOfCaserecord(String record_id) {

        String urlStr = "anamnesis/category/deleterecord";
        Map<String, String> param = new HashMap<>();
        param.put("record_id", record_id + "");
        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        boolean flag = false;
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                flag = obj.optBoolean("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return flag;
    }

    /**
     * 删除病例类型record里抹一条数据单项（flex 数据单项）
     */
    public boolean delItemRecordOfCae(int id, int record_id) {

        // Both ids go in the query string, so id=5 and record_id=9 give
        // "anamnesis/category/deleteflex?id=5&record_id=9".
        String urlStr = "anamnesis/category/deleteflex?"
                + "id=" + id + "&"
                + "record_id=" + record_id;

        String str = mNetRequestService.requestData("GET", urlStr, null,needShowCach);
        boolean flag = false;
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                flag = obj.optBoolean("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return flag;
    }

    /**
     * 获得某分类所有查询项
     */
    public ArrayList<CategoryOfCase> getListcategoryOfCase(int cat_id, String name) {

        String urlStr = "anamnesis/category/listcategory";
        Map<String, String> param = new HashMap<>();
        param.put("cat_id", cat_id + "");
        // The name parameter is sent alongside cat_id in the POST form.
        param.put("name", name);

        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        LogUtil.d(TAG, "获得病历所有分类==str is " + str);
        ArrayList<CategoryOfCase> categoryList = null;

        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject json = new JSONObject(str);
                Boolean flag = json.optBoolean("stat");
                if (!flag) {
                    break;
                }
                // "data" is read as an array of categories, and each entry's cat_id, name and
                // is_delete are copied into one CategoryOfCase.
                JSONArray obj = json.optJSONArray("data");
                categoryList = new ArrayList<>();
                for (int i = 0; i < obj.length(); i++) {
                    JSONObject jsoObj = obj.optJSONObject(i);
                    CategoryOfCase category = new CategoryOfCase();
                    category.cat_id = jsoObj.optInt("cat_id");
                    category.name = jsoObj.optString("name");
                    category.is_delete = jsoObj.optInt("is_delete");
                    categoryList.add(category);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return categoryList;
    }

    /**
     * 添加记录
     */
    public JSONObject addRecordOfCase(int case_id, int cat_id) {

        JSONObject obj = null;
        String urlStr = "anamnesis/category/addrecord";
        Map<String, String> param = new HashMap<>();
        param.put("case_id", case_id + "");
        param.put("cat_id", cat_id + "");

        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject json = new JSONObject(str);
                // As in getListofrecordCase, stat is not examined: a parsable reply yields its
                // data object or null.
                obj = json.optJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return obj;
    }

    /**
     * 给病历记录里面某一项进行赋值
     */
    public boolean updateText(String record_id, String field, String fieldValue) {

        String urlStr = "anamnesis/category/updatefield";
        Map<String, String> param = new HashMap<>();
        param.put("record_id", record_id);
        param.put("field", field);
        // The field name is sent twice, once as the value of "field" and once as the key for the
        // new value, so field "height" with value "170" posts field=height and height=170; because
        // map keys are unique, a field named "record_id" or "field" would replace that entry.
        param.put(field, fieldValue);
        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        boolean flag = false;
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                flag = obj.optBoolean("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return flag;
    }
}
