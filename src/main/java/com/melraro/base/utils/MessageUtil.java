/*
 * Turns raw server JSON into Android Message objects and merges user and doctor profile JSON into
 * the shared UserInfo held by ApplicationConstants. genMessage reads the "stat" flag and sets what
 * to one of the three result codes. It puts either the payload or an error text in obj. On a
 * payload carrying user info and a token, it also copies id, name, gender, age and token into
 * UserData static fields, passes the token to HttpClientUtil and saves them through
 * UserDataService. The parse methods read the current objects, reuse existing nested ones,
 * overwrite only fields whose keys are present and non-null, then store the result back, so
 * repeated calls merge rather than replace.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.os.Message;

import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ErrorCode;
import com.melraro.base.database.UserData;
import com.melraro.base.database.service.UserDataService;
import com.melraro.base.model.City;
import com.melraro.base.model.DoctorInfo;
import com.melraro.base.model.Hospital;
import com.melraro.base.model.Location;
import com.melraro.base.model.Office;
import com.melraro.base.model.Poffice;
import com.melraro.base.model.Province;
import com.melraro.base.model.Rank;
import com.melraro.base.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler消息解析集合类。
 */
public class MessageUtil {

    /**
     * Put in Message.what when "stat" is true; callers branch on these three codes.
     */
    public final static int RESULT_SUCCESS = 0;

    /**
     * Set when "stat" is false or the body cannot be read as the expected JSON; obj then holds an
     * error string.
     */
    public final static int RESUTL_FAILED = 1;

    /**
     * Set when StringUtil.isNotEmpty rejects the body; obj is left null in that case.
     */
    public final static int RESUTL_FAILED_EMPTY = 2;

    /**
     * Top-level response keys: "stat" holds the boolean outcome, "msg" the error text, "code" the
     * numeric error code and "data" the payload.
     */
    public static String RESPONSE_STATUS = "stat";

    public static String RESPONSE_MESSAGE = "msg";

    public static String RESPONSE_CODE = "code";
    
    public static String RESPONSE_DATA = "data";

    /**
     * Keys inside the data object; userinfo and token must both be non-null, and userinfo must
     * hold a non-null user_id, for genMessage to store login state.
     */
    public static String RESPONSE_TOKEN = "token";

    public static String RESPONSE_USERINFO = "userinfo";

    public static String RESPONSE_USERINFO_USERID = "user_id";


    /**
     * Builds a Message from a response body. For example, {"stat":true,"data":[...]} gives what 0
     * with the JSONArray in obj, and {"stat":true} with no data key gives the whole response
     * object in obj. {"stat":false,"msg":"","code":5} gives what 1 and obj set to
     * ErrorCode.getErrorMsg(5). A data value that is neither an object nor an array leaves obj
     * null.
     */
    public static Message genMessage(String result, Context context) {
        Message msg = new Message();
        if (StringUtil.isNotEmpty(result)) {
            try {
                JSONObject responceObject = new JSONObject(result);
                // getBoolean throws JSONException when "stat" is missing, and the catch below
                // turns that into RESUTL_FAILED.
                boolean status = responceObject.getBoolean(RESPONSE_STATUS);

                if (status) { // 如果请求成功
                    msg.what = RESULT_SUCCESS;

                    if (responceObject.has(RESPONSE_DATA)) {
                        Object dataJsonObject = responceObject.get(RESPONSE_DATA);
                        if (dataJsonObject instanceof JSONObject) {
                            JSONObject dataObject = (JSONObject) dataJsonObject;
                            // Only a payload with both userinfo and token, plus a non-null user_id
                            // inside userinfo, updates the stored login state; any other data
                            // object is passed through without side effects.
                            if (!dataObject.isNull(RESPONSE_USERINFO) && !dataObject.isNull(RESPONSE_TOKEN)) {
                                if (!dataObject.getJSONObject(RESPONSE_USERINFO).isNull(RESPONSE_USERINFO_USERID)) {

                                    // 存储userId
                                    JSONObject userinfoObject = dataObject.optJSONObject("userinfo");
                                    // user_id is read with getString, while realname, gender and
                                    // age use optString and become empty strings when absent.
                                    String userId = userinfoObject.getString("user_id");
                                    String realname = userinfoObject.optString("realname");
                                    userinfoObject.optString("birthday");
                                    String gender = userinfoObject.optString("gender");
                                    String user_age = userinfoObject.optString("age");
                                    // These static UserData fields hold the current session; the
                                    // token is assigned just below.
                                    UserData.userId = userId;
                                    UserData.userRealName = realname;
                                    UserData.user_gender = gender;
                                    UserData.user_age = user_age;
                                    ApplicationConstants.getInstant(context);

                                    // 存储token
                                    if (!dataObject.isNull(RESPONSE_TOKEN)) {
                                        String token = dataObject.getString("token");
                                        // The token goes to HttpClientUtil together with the user
                                        // id before UserData.userToken is set.
                                        HttpClientUtil.setToken(token, userId, context);
                                        UserData.userToken = token;
                                    }
                                    // 缓存至本地数据库中

                                    UserDataService userDataService = new UserDataService(context);
                                    // The map reads token, gender and age back from UserData, so
                                    // it has to be built after those fields are assigned above.
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("user_id", userId);
                                    map.put("user_realname", realname);
                                    map.put("user_token", UserData.userToken);
                                    map.put("user_gender", UserData.user_gender);
                                    map.put("user_age", UserData.user_age);
                                    userDataService.saveData(map);
                                }

                            }
                            // obj gets the data object whether or not the login fields were
                            // present.
                            msg.obj = dataObject;

                        } else if (dataJsonObject instanceof JSONArray) {
                            msg.obj = dataJsonObject;
                        }
                    } else {
                        msg.obj = responceObject;
                    }

                } else { // 如果请求失败
                    msg.what = RESUTL_FAILED;
                    int errorCode = 0;
                    // getString throws when "msg" is absent, so a failure response without that
                    // key ends in the JSONException branch instead of the code lookup.
                    String error = responceObject.getString(RESPONSE_MESSAGE);

                    if (StringUtil.isEmpty(error)) {

                        // Only when msg is empty is the numeric code read and turned into a
                        // message through ErrorCode.
                        errorCode = responceObject.getInt(RESPONSE_CODE);
                        error = ErrorCode.getErrorMsg(errorCode);
                    }
                    msg.obj = error;

                }
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = RESUTL_FAILED;
                // Parse failures report ErrorCode.getErrorMsg(0) followed by a colon and the
                // exception text.
                msg.obj = ErrorCode.getErrorMsg(0) + ":" + e.getMessage();
            } catch (ClassCastException e) {
                e.printStackTrace();
                msg.what = RESUTL_FAILED;
                msg.obj = ErrorCode.getErrorMsg(0) + ":" + e.getMessage();
            }
        } else {
            // 数据为空

            msg.what = RESUTL_FAILED_EMPTY;

        }
        return msg;
    }

    /**
     * 解析个人用户信息
     *
     * @param userObject
     * @param context
     * @throws JSONException
     */
    public static void parseUserInfo(JSONObject userObject, Context context) throws JSONException {
        // Merges userObject into the shared UserInfo, creating one when none is stored; keys that
        // are absent or JSON null leave existing values unchanged.
        ApplicationConstants.getInstant(context);
        UserInfo userInfo = ApplicationConstants.getUserInfo();
        if (userInfo == null) {
            userInfo = new UserInfo();
        }

        // The nested province and city objects are merged into the user's existing Location rather
        // than replacing it.
        if (!userObject.isNull("location")) {
            parseLocation(userObject.getJSONObject("location"), userInfo);
        }
        if (!userObject.isNull("user_id")) {
            userInfo.setUserId(userObject.getString("user_id"));
        }
        if (!userObject.isNull("email")) {
            userInfo.setEmail(userObject.getString("email"));
        }
        if (!userObject.isNull("nickname")) {
            userInfo.setNickName(userObject.getString("nickname"));
        }
        if (!userObject.isNull("telephone")) {
            userInfo.setTelphone(userObject.getString("telephone"));
        }
        if (!userObject.isNull("country")) {
            userInfo.setCountry(userObject.getString("country"));
        }
        if (!userObject.isNull("realname")) {
            userInfo.setRealName(userObject.getString("realname"));
        }
        if (!userObject.isNull("gender")) {
            userInfo.setGender(userObject.getString("gender"));
        }
        if (!userObject.isNull("reg_ip")) {
            userInfo.setRegIp(userObject.getString("reg_ip"));
        }
        if (!userObject.isNull("head")) {
            userInfo.setHead(userObject.getString("head"));
        }
        if (!userObject.isNull("birthday")) {
            userInfo.setBirthday(userObject.getString("birthday"));
        }
        if (!userObject.isNull("balance")) {
            userInfo.setBalance(userObject.getString("balance"));
        }
        // doctorinfo may arrive as an empty array; getString turns it into the text "[]", which is
        // skipped, while any other non-object value makes getJSONObject throw.
        if (!userObject.isNull("doctorinfo")) {
            if (!"[]".equals(userObject.getString("doctorinfo"))) {
                parseDoctorInfo(userObject.getJSONObject("doctorinfo"), userInfo);
            }

        }

        // The merged object is written back so later getUserInfo calls see it.
        ApplicationConstants.setUserInfo(userInfo);
    }

    /**
     * Overload for UserInfo; reuses the existing Location so fields not present in locationObject
     * are kept.
     */
    private static void parseLocation(JSONObject locationObject, UserInfo userInfo) throws JSONException {
        Location location = userInfo.getLocation();
        if (location == null) {
            location = new Location();
        }
        Province province = location.getProvince();
        if (province == null) {
            province = new Province();
        }
        if (!locationObject.isNull("province")) {
            parseProvince(locationObject.getJSONObject("province"), location);
        }

        if (!locationObject.isNull("city")) {
            parseCity(locationObject.getJSONObject("city"), location);
        }

        userInfo.setLocation(location);
    }

    /**
     * Same steps as the UserInfo overload, applied to a hospital's location.
     */
    private static void parseLocation(JSONObject locationObject, Hospital hospital) throws JSONException {
        Location location = hospital.getLocation();
        if (location == null) {
            location = new Location();
        }
        Province province = location.getProvince();
        if (province == null) {
            province = new Province();
        }
        if (!locationObject.isNull("province")) {
            parseProvince(locationObject.getJSONObject("province"), location);
        }

        if (!locationObject.isNull("city")) {
            parseCity(locationObject.getJSONObject("city"), location);
        }

        hospital.setLocation(location);
    }

    /**
     * Copies code and title into the location's Province, creating one only if none exists, then
     * sets it back on the location; parseCity does the same for the City.
     */
    private static void parseProvince(JSONObject provinceJsonObject, Location location) throws JSONException {
        Province province = location.getProvince();
        if (province == null) {
            province = new Province();
        }

        if (!provinceJsonObject.isNull("code")) {
            province.setCode(provinceJsonObject.getString("code"));
        }
        if (!provinceJsonObject.isNull("title")) {
            province.setTitle(provinceJsonObject.getString("title"));
        }
        location.setProvince(province);
    }

    private static void parseCity(JSONObject cityJsonObject, Location location) throws JSONException {
        City city = location.getCity();
        if (city == null) {
            city = new City();
        }
        if (!cityJsonObject.isNull("code")) {
            city.setCode(cityJsonObject.getString("code"));
        }
        if (!cityJsonObject.isNull("title")) {
            city.setTitle(cityJsonObject.getString("title"));
        }
        location.setCity(city);

    }

    /**
     * Merges doctorObject into the DoctorInfo of the given UserInfo and does not itself write to
     * ApplicationConstants. hospital, poffice, office and rank use the same "[]" check as
     * doctorinfo.
     */
    public static void parseDoctorInfo(JSONObject doctorObject, UserInfo userInfo) throws JSONException {
        DoctorInfo doctorInfo = userInfo.getDoctorInfo();
        if (doctorInfo == null) {
            doctorInfo = new DoctorInfo();
        }
        if (!doctorObject.isNull("doctor_id")) {
            doctorInfo.setDoctorId(doctorObject.getString("doctor_id"));
        }
        if (!doctorObject.isNull("user_id")) {
            doctorInfo.setUserId(doctorObject.getString("user_id"));
        }
        if (!doctorObject.isNull("hospital")) {
            if (!"[]".equals(doctorObject.getString("hospital"))) {
                parseHospital(doctorObject.getJSONObject("hospital"), doctorInfo);
            }
        }
        if (!doctorObject.isNull("poffice")) {
            if (!"[]".equals(doctorObject.getString("poffice"))) {
                parsePoffice(doctorObject.getJSONObject("poffice"), doctorInfo);
            }
        }
        if (!doctorObject.isNull("office")) {
            if (!"[]".equals(doctorObject.getString("office"))) {
                parseOffice(doctorObject.getJSONObject("office"), doctorInfo);
            }
        }
        if (!doctorObject.isNull("rank")) {
            if (!"[]".equals(doctorObject.getString("rank"))) {
                parseRank(doctorObject.getJSONObject("rank"), doctorInfo);
            }
        }
        if (!doctorObject.isNull("created_time")) {
            doctorInfo.setCreatedTime(doctorObject.getString("created_time"));
        }
        if (!doctorObject.isNull("is_verified")) {
            doctorInfo.setIsVerified(doctorObject.getString("is_verified"));
        }
        if (!doctorObject.isNull("start_time")) {
            if (StringUtil.isNotEmpty(doctorObject.getString("start_time"))) {
                // Keeps the first five characters, so "08:30:00" becomes "08:30"; a non-empty
                // value shorter than five characters makes substring throw
                // StringIndexOutOfBoundsException, which is not a JSONException.
                doctorInfo.setStartTime(doctorObject.getString("start_time").substring(0, 5));
            }
        }
        if (!doctorObject.isNull("end_time")) {
            if (StringUtil.isNotEmpty(doctorObject.getString("end_time"))) {
                doctorInfo.setEndTime(doctorObject.getString("end_time").substring(0, 5));
            }
        }
        if (!doctorObject.isNull("tel_price_id")) {
            doctorInfo.setTelPriceId(doctorObject.getString("tel_price_id"));
        }
        if (!doctorObject.isNull("talk_price_id")) {
            doctorInfo.setTalkPriceId(doctorObject.getString("talk_price_id"));
        }
        if (!doctorObject.isNull("tel_price")) {
            doctorInfo.setTelPrice(doctorObject.getString("tel_price"));
        }
        if (!doctorObject.isNull("tel_unit")) {
            doctorInfo.setTelUnit(doctorObject.getString("tel_unit"));
        }
        if (!doctorObject.isNull("talk_price")) {
            doctorInfo.setTalkPrice(doctorObject.getString("talk_price"));
        }
        if (!doctorObject.isNull("talk_unit")) {
            doctorInfo.setTalkUnit(doctorObject.getString("talk_unit"));
        }
        if (!doctorObject.isNull("description")) {
            // The description key is stored through setGoodat.
            doctorInfo.setGoodat(doctorObject.getString("description"));
        }
        userInfo.setDoctorInfo(doctorInfo);
    }

    /**
     * The private overloads taking DoctorInfo serve parseDoctorInfo; the public ones of the same
     * name take a Context and work on the shared UserInfo.
     */
    private static void parseHospital(JSONObject hospitalObject, DoctorInfo doctorInfo) throws JSONException {
        Hospital hospital = doctorInfo.getHospital();
        if (hospital == null) {
            hospital = new Hospital();
        }
        if (!hospitalObject.isNull("hospital_id")) {
            hospital.setHospitalId(hospitalObject.getString("hospital_id"));
        }
        if (!hospitalObject.isNull("title")) {
            hospital.setHospital(hospitalObject.getString("title"));
        }
        if (!hospitalObject.isNull("location")) {
            if (!"[]".equals(hospitalObject.getString("location"))) {
                parseLocation(hospitalObject.getJSONObject("location"), hospital);
            }
        }
        doctorInfo.setHospital(hospital);
    }

    private static void parsePoffice(JSONObject pofficeObject, DoctorInfo doctorInfo) throws JSONException {
        Poffice poffice = doctorInfo.getPoffice();
        if (poffice == null) {
            poffice = new Poffice();
        }
        if (!pofficeObject.isNull("id")) {
            poffice.setId(pofficeObject.getString("id"));
        }
        if (!pofficeObject.isNull("title")) {
            poffice.setTitle(pofficeObject.getString("title"));
        }
        doctorInfo.setPoffice(poffice);
    }

    private static void parseOffice(JSONObject officeObject, DoctorInfo doctorInfo) throws JSONException {
        Office office = doctorInfo.getOffice();
        if (office == null) {
            office = new Office();
        }
        if (!officeObject.isNull("id")) {
            office.setId(officeObject.getString("id"));
        }
        if (!officeObject.isNull("title")) {
            office.setTitle(officeObject.getString("title"));
        }
        doctorInfo.setOffice(office);
    }

    private static void parseRank(JSONObject rankObject, DoctorInfo doctorInfo) throws JSONException {
        Rank rank = doctorInfo.getRank();
        if (rank == null) {
            rank = new Rank();
        }
        if (!rankObject.isNull("id")) {
            rank.setId(rankObject.getString("id"));
        }
        if (!rankObject.isNull("title")) {
            rank.setTitle(rankObject.getString("title"));
        }
        doctorInfo.setRank(rank);
    }

    /**
     * Requires ApplicationConstants.getUserInfo to return non-null, for example after
     * parseUserInfo has run; otherwise getDoctorInfo throws NullPointerException. Merges
     * hospitalObject into the stored doctor's hospital and writes the whole UserInfo back.
     */
    public static void parseHospital(JSONObject hospitalObject, Context context) throws JSONException {
        ApplicationConstants.getInstant(context);
        UserInfo userInfo = ApplicationConstants.getUserInfo();
        DoctorInfo doctorInfo = userInfo.getDoctorInfo();
        if (doctorInfo == null) {
            doctorInfo = new DoctorInfo();
        }
        Hospital hospital = doctorInfo.getHospital();
        if (hospital == null) {
            hospital = new Hospital();
        }
        if (!hospitalObject.isNull("hospital_id")) {
            hospital.setHospitalId(hospitalObject.getString("hospital_id"));
        }
        if (!hospitalObject.isNull("title")) {
            hospital.setHospital(hospitalObject.getString("title"));
        }
        if (!hospitalObject.isNull("location")) {
            if (!"[]".equals(hospitalObject.getString("location"))) {
                parseLocation(hospitalObject.getJSONObject("location"), hospital);
            }
        }
        doctorInfo.setHospital(hospital);

        // The UserInfo is fetched again and its DoctorInfo replaced, which also attaches a
        // DoctorInfo newly created above.
        UserInfo oldInfo = ApplicationConstants.getUserInfo();
        oldInfo.setDoctorInfo(doctorInfo);
        ApplicationConstants.setUserInfo(oldInfo);
    }

    /**
     * Same read-merge-write steps as parseHospital(JSONObject, Context), here for the poffice id
     * and title.
     */
    public static void parsePoffice(JSONObject pofficeObject, Context context) throws JSONException {
        ApplicationConstants.getInstant(context);
        UserInfo userInfo = ApplicationConstants.getUserInfo();
        DoctorInfo doctorInfo = userInfo.getDoctorInfo();
        if (doctorInfo == null) {
            doctorInfo = new DoctorInfo();
        }

        Poffice poffice = doctorInfo.getPoffice();
        if (poffice == null) {
            poffice = new Poffice();
        }
        if (!pofficeObject.isNull("id")) {
            poffice.setId(pofficeObject.getString("id"));
        }
        if (!pofficeObject.isNull("title")) {
            poffice.setTitle(pofficeObject.getString("title"));
        }
        doctorInfo.setPoffice(poffice);

        UserInfo oldInfo = ApplicationConstants.getUserInfo();
        oldInfo.setDoctorInfo(doctorInfo);
        ApplicationConstants.setUserInfo(oldInfo);

    }

    /**
     * Same read-merge-write steps, for the office id and title, with the same non-null UserInfo
     * precondition.
     */
    public static void parseOffice(JSONObject officeObject, Context context) throws JSONException {
        ApplicationConstants.getInstant(context);
        UserInfo userInfo = ApplicationConstants.getUserInfo();
        DoctorInfo doctorInfo = userInfo.getDoctorInfo();
        if (doctorInfo == null) {
            doctorInfo = new DoctorInfo();
        }
        Office office = doctorInfo.getOffice();
        if (office == null) {
            office = new Office();
        }
        if (!officeObject.isNull("id")) {
            office.setId(officeObject.getString("id"));
        }
        if (!officeObject.isNull("title")) {
            office.setTitle(officeObject.getString("title"));
        }
        doctorInfo.setOffice(office);

        UserInfo oldInfo = ApplicationConstants.getUserInfo();
        oldInfo.setDoctorInfo(doctorInfo);
        ApplicationConstants.setUserInfo(oldInfo);

    }

    /**
     * Same read-merge-write steps, for the rank id and title, with the same non-null UserInfo
     * precondition.
     */
    public static void parseRank(JSONObject rankObject, Context context) throws JSONException {
        ApplicationConstants.getInstant(context);
        UserInfo userInfo = ApplicationConstants.getUserInfo();
        DoctorInfo doctorInfo = userInfo.getDoctorInfo();
        if (doctorInfo == null) {
            doctorInfo = new DoctorInfo();
        }
        Rank rank = doctorInfo.getRank();
        if (rank == null) {
            rank = new Rank();
        }
        if (!rankObject.isNull("id")) {
            rank.setId(rankObject.getString("id"));
        }
        if (!rankObject.isNull("title")) {
            rank.setTitle(rankObject.getString("title"));
        }
        doctorInfo.setRank(rank);

        UserInfo oldInfo = ApplicationConstants.getUserInfo();
        oldInfo.setDoctorInfo(doctorInfo);
        ApplicationConstants.setUserInfo(oldInfo);

    }

}
