package com.pridelix.schoolbus.utils;

import com.google.gson.Gson;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.BalanceIfonEntity;
import com.pridelix.schoolbus.entity.SchoolBusBindLineEntity;
import com.pridelix.schoolbus.entity.StudentCardInfo;
import com.pridelix.schoolbus.entity.StudentEntity;
import com.pridelix.schoolbus.http.HttpClient;

import java.net.SocketTimeoutException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {
    /**
     * Lazily created single instance returned by getInstance.
     */
    private static HttpUtils httpUtils;
    /**
     * Session key from the last successful login. It stays empty until loginServer gets errorcode
     * 200, and later failed logins do not clear it.
     */
    public  static String mKey ="";

    private HttpUtils() {
    }

    public static HttpUtils getInstance() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        return httpUtils;
    }

    /**
     * GET with no body, parsed straight into the entity. A reply Gson cannot parse is printed and
     * yields null, and a null or empty reply also gives null because Gson returns null for those.
     */
    public BalanceIfonEntity getBalanceInfo(String ip) throws SocketTimeoutException {
        BalanceIfonEntity balanceIfonEntity = null;
        String url = "http://" + ip + Contant.BALANCEINFO_ADDRESS;
        HttpClient httpClient = new HttpClient(url, null, HttpClient.HTTP_TYPE.GET);
        String result = httpClient.postHandler();
        try {
            Gson gson = new Gson();
            balanceIfonEntity = gson.fromJson(result, BalanceIfonEntity.class);
        } catch (Exception e) {
            e.printStackTrace();

        }

        return balanceIfonEntity;

    }

    /**
     * Posts the credentials, device token, phone type and language, and returns the server's
     * errorcode. Any exception, including a timeout, a non-JSON reply or a 200 reply without
     * data.key, returns -1. For example, {"errorcode":200,"data":{"key":"k1"}} sets mKey to "k1"
     * and returns 200, while {"errorcode":401} returns 401 and leaves mKey as it was.
     */
    public int loginServer(String address, String ccode, String phone, String pwd, String reg_token, int phonetype, int language) {
        int errorCode = 200;
        String url = "http://" + address + Contant.LOGIN_ADDRESS;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ccode", ccode);
            jsonObject.put("phone", phone);
            jsonObject.put("password", pwd);
            jsonObject.put("token", reg_token);
            jsonObject.put("phonetype", phonetype);
            jsonObject.put("language", language);
            HttpClient httpClient = new HttpClient(url, jsonObject.toString(), HttpClient.HTTP_TYPE.POST);
            String result = httpClient.postHandler();
            JSONObject json = new JSONObject(result);
            errorCode = json.getInt("errorcode");
            if (errorCode == 200) {
                JSONObject jsonObjectData = json.getJSONObject("data");
                mKey=jsonObjectData.getString("key");

            }

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return errorCode;
    }

    /**
     * 获取验证码
     *
     * @param address
     * @param ccode
     * @param phone
     * @return
     * @throws SocketTimeoutException
     */
    public String getAuthCode(String address, String ccode, String phone) throws SocketTimeoutException {
        int errorCode = 200;
        // The empty string is the failure value, returned when errorcode is not 200 or the reply
        // can't be parsed. A timeout from postHandler propagates instead.
        String authCode = "";
        // The query starts straight after CODE_ADDRESS with no separator added here, and the
        // values go in as given.
        String url = "http://" + address + Contant.CODE_ADDRESS + "ccode=" + ccode + "&phone=" + phone;
        HttpClient httpClient = new HttpClient(url, null, HttpClient.HTTP_TYPE.GET);
        String result = httpClient.postHandler();
        try {
            JSONObject json = new JSONObject(result);
            errorCode = json.getInt("errorcode");
            if (errorCode == 200) {
                JSONObject jsonObjectData = json.getJSONObject("data");
                authCode = jsonObjectData.getString("authcode");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return authCode;
    }

    /**
     * 校验验证码是否正确
     *
     * @param address
     * @param ccode
     * @param phone
     * @param authcode
     * @return
     * @throws SocketTimeoutException
     */
    public boolean verifyCode(String address, String ccode, String phone, String authcode) throws SocketTimeoutException {
        int errorCode = 200;
        // false is returned both when the server reports result false and when errorcode is not
        // 200 or parsing fails.
        boolean result1 = false;
        String url = "http://" + address + Contant.VERIFY_CODE_ADDRESS + "ccode=" + ccode + "&phone=" + phone + "&authcode=" + authcode;
        HttpClient httpClient = new HttpClient(url, null, HttpClient.HTTP_TYPE.GET);
        String result = httpClient.postHandler();

        try {
            JSONObject json = new JSONObject(result);
            errorCode = json.getInt("errorcode");
            if (errorCode == 200) {
                JSONObject jsonObjectData = json.getJSONObject("data");
                result1 = jsonObjectData.getBoolean("result");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result1;
    }

    /**
     * Returns data.result from a 200 reply. Because everything runs inside the try, any other
     * errorcode, a missing field, a parse failure or a timeout returns -1.
     */
    public int userRegister(String address, String ccode, String phone, String pwd, String authcode) {
        String url = "http://" + address + Contant.REGISTER_ADDRESS;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ccode", ccode);
            jsonObject.put("phone", phone);
            jsonObject.put("password", pwd);
            jsonObject.put("authcode", authcode);
            HttpClient httpClient = new HttpClient(url, jsonObject.toString(), HttpClient.HTTP_TYPE.POST);
            String result = httpClient.postHandler();
            JSONObject json = new JSONObject(result);
            int errorCode = json.getInt("errorcode");
            if (errorCode == 200) {
                JSONObject jsonObjectData = json.getJSONObject("data");
                return jsonObjectData.getInt("result");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Identifies the user by session key instead of phone. Returns data.result, or false when
     * errorcode is not 200 or anything throws.
     */
    public boolean changePassword(String address, String key, String password, String newPassword) {
        boolean result = false;
        String url = "http://" + address + Contant.CHANGE_PASSWORD_ADDRESS;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);
            jsonObject.put("oldpassword", password);
            jsonObject.put("newpassword", newPassword);
            HttpClient httpClient = new HttpClient(url, jsonObject.toString(), HttpClient.HTTP_TYPE.POST);
            String result1 = httpClient.postHandler();
            JSONObject json = new JSONObject(result1);
            int errorCode = json.getInt("errorcode");
            if (errorCode == 200) {
                JSONObject jsonObjectData = json.getJSONObject("data");
                result = jsonObjectData.getBoolean("result");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Same request shape and return convention as userRegister, posted to RESET_PASSWORD_ADDRESS.
     */
    public int resetPassword(String address, String ccode, String phone, String pwd, String authcode) {
        String url = "http://" + address + Contant.RESET_PASSWORD_ADDRESS;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ccode", ccode);
            jsonObject.put("phone", phone);
            jsonObject.put("password", pwd);
            jsonObject.put("authcode", authcode);
            HttpClient httpClient = new HttpClient(url, jsonObject.toString(), HttpClient.HTTP_TYPE.POST);
            String result = httpClient.postHandler();
            JSONObject json = new JSONObject(result);
            int errorCode = json.getInt("errorcode");
            if (errorCode == 200) {
                JSONObject jsonObjectData = json.getJSONObject("data");
                return jsonObjectData.getInt("result");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Only index 0 of the returned array is set: data.phone from a 200 reply, otherwise -1.
     */
    public int[] verifyRegisterInfo(String address, String ccode, String phone,String language) throws SocketTimeoutException {
        int errorCode = 200;
        int buspro = -1;
        int schools[] = new int[2];
        String url = "http://" + address + Contant.VERIFY_REGISTER_INFO_ADDRESS + "ccode=" + ccode + "&phone=" + phone;
        HttpClient httpClient = new HttpClient(url, null, HttpClient.HTTP_TYPE.GET);
        String result = httpClient.postHandler();
        try {
            JSONObject json = new JSONObject(result);
            errorCode = json.getInt("errorcode");
            if (errorCode == 200) {
                JSONObject jsonObjectData = json.getJSONObject("data");
                buspro = jsonObjectData.getInt("phone");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        schools[0] = buspro;
        return schools;

    }


    public int[] getConfig(String address, String key) throws SocketTimeoutException {
        int errorCode = 200;
        String url = "http://" + address + Contant.GET_CONFIG_ADDRESS + "key=" + key;
        HttpClient httpClient = new HttpClient(url, null, HttpClient.HTTP_TYPE.GET);
        String result = httpClient.postHandler();
        // Filled as [push, email, sms] from data on a 200 reply.
        int config[] = new int[3];
        try {
            JSONObject json = new JSONObject(result);
            errorCode = json.getInt("errorcode");
            if (errorCode == 200) {
                JSONObject jsonObjectData = json.getJSONObject("data");
                config[0] = jsonObjectData.getInt("push");
                config[1] = jsonObjectData.getInt("email");
                config[2] = jsonObjectData.getInt("sms");
                // Returning here skips the -1 fallback below.
                return config;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on any other errorcode or exception. Every entry is overwritten, so a reply that
        // throws partway, for example after push was read but email is missing, still ends as [-1,
        // -1, -1].
        config[0] = -1;
        config[1] = -1;
        config[2] = -1;
        return config;

    }


    /**
     * Posts only the push setting together with the key. Returns data.result, or false on a
     * non-200 reply or any exception.
     */
    public boolean setConfig(String address, int push, String key) {
        int errorCode = 200;
        boolean result1 = false;
        String url = "http://" + address + Contant.SET_CONFIG_ADDRESS;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("push", push);
            jsonObject.put("key", key);
            HttpClient httpClient = new HttpClient(url, jsonObject.toString(), HttpClient.HTTP_TYPE.POST);
            String result = httpClient.postHandler();
            JSONObject json = new JSONObject(result);
            errorCode = json.getInt("errorcode");
            if (errorCode == 200) {
                JSONObject jsonObjectData = json.getJSONObject("data");
                result1 = jsonObjectData.getBoolean("result");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result1;
    }

    /**
     * Nothing is caught here, so a Gson parse error reaches the caller as an unchecked exception.
     * A null or empty reply yields null.
     */
    public StudentEntity getChildBind(String address, String key) throws SocketTimeoutException {
        String url = "http://" + address + Contant.GET_STUDENT_INFO_ADDRESS + "key=" + key;
        HttpClient httpClient = new HttpClient(url, null, HttpClient.HTTP_TYPE.GET);
        String result = httpClient.postHandler();
        Gson gson = new Gson();
        StudentEntity studentEntities = gson.fromJson(result, StudentEntity.class);
        return studentEntities;

    }

    public SchoolBusBindLineEntity getBindLine(String address, String key, List<Integer> vid) throws SocketTimeoutException {
        String url = "http://" + address + Contant.GET_CAR_TRACK_ADDRESS;
        SchoolBusBindLineEntity scl=null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);
            // new JSONArray(Collection) turns a list such as [3, 7] into the JSON array [3,7]
            // inside the body.
            jsonObject.put("vid", new JSONArray(vid));
            HttpClient httpClient = new HttpClient(url, jsonObject.toString(), HttpClient.HTTP_TYPE.POST);
            String result = httpClient.postHandler();
            Gson gson = new Gson();
           scl = gson.fromJson(result, SchoolBusBindLineEntity.class);
        }catch (SocketTimeoutException e)
        {
            throw e;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return scl;

    }


    /**
     * Same GET-and-Gson pattern as getChildBind, with no exception handling of its own.
     */
    public StudentCardInfo getLastStudentCardInfo(String address, String key) throws SocketTimeoutException {
        String url = "http://" + address + Contant.GET_LAST_CARD_ADDRESS + "key=" + key;
        HttpClient httpClient = new HttpClient(url, null, HttpClient.HTTP_TYPE.GET);
        String result = httpClient.postHandler();
        Gson gson = new Gson();
        StudentCardInfo studentCardInfo = gson.fromJson(result, StudentCardInfo.class);
        return studentCardInfo;

    }


}
