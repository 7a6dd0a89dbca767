/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding and Base64, and parses JSON replies from
 * the service. The mode constants index the parallel keys and vectors tables, so querySecurityKey
 * and querySecurityVector turn a mode into the key and IV that the encrypt and decrypt methods
 * use. The parse methods read an outcome from rtncode/rtnmsg into a ServiceRequestResult, and the
 * StringBuffer parse_result also tries code/message. fetch_result and decrypt_result pull out the
 * result field, and decrypt_result decrypts it first. Failures are printed or swallowed and mostly
 * come back as null.
 */
package com.alvilix.common.rpc;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRequestHelper {
  /**
   * Indexed by the SECURITY_KEY_* constants and kept in step with vectors; index 0 is null, so
   * SECURITY_KEY_NONE yields no key.
   */
  public final static String[] keys = {null, "PLACEHOLDER_KEY1", "PLACEHOLDER_KEY2", "", "PLACEHOLDER_KEY4"};
  public final static String[] vectors = {null, "PLACEHOLDER_IV01", "PLACEHOLDER_IV02", "", "PLACEHOLDER_IV04"};

  public static final int SECURITY_KEY_NONE = 0;
  public static final int SECURITY_KEY_ALVILIX = 1;
  public static final int SECURITY_KEY_CPOC = 2;
  public static final int SECURITY_KEY_RESULT = 3;
  public static final int SECURITY_KEY_CONFIG = 4;

  public class JsonResult
  {
    public int rtncode;
    public String rtnmsg;

    public JsonResult(int rtncode, String rtnmsg) {
      this.rtncode = rtncode;
      this.rtnmsg = rtnmsg;
    }

    @Override
    public String toString() {
      return "JsonResult{" +
        "rtncode='" + rtncode + '\'' +
        ", rtnmsg=" + rtnmsg +
        '}';
    }
  }

  public final static String querySecurityKey(int security)
  {
    // The bounds check covers indices 0 to 4 inclusive; for example, mode 2 returns keys[2], while
    // mode 5 or -1 returns null.
    if( security>=SECURITY_KEY_NONE && security<=SECURITY_KEY_CONFIG )
    {
      return keys[security];
    }
    return null;
  }
  public final static String querySecurityVector(int security)
  {
    if( security>=SECURITY_KEY_NONE && security<=SECURITY_KEY_CONFIG )
    {
      return vectors[security];
    }
    return null;
  }
  // AES CBC/PKCS5Padding
  public final static String decryptParam(String svr, int mode)
  {
    String key = querySecurityKey(mode);
    String vector = querySecurityVector(mode);
    // A null key or IV, as for SECURITY_KEY_NONE or an out-of-range mode, returns null before any
    // cipher work.
    if( key == null || vector == null )
      return null;
    return decryptParam(svr, key, vector);
  }
  public final static String decryptParam(String svr, String key, String vector)
  {
    try
    {
      // The key is taken as ASCII bytes but the IV with the platform default charset. Any failure,
      // such as bad Base64, wrong padding or a key of invalid AES length, is swallowed and gives
      // null.
      byte[] raw = key.getBytes("ASCII");
      SecretKeySpec spec = new SecretKeySpec(raw, "AES");
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(vector.getBytes()));
      byte[] original = cipher.doFinal(Base64.decode( svr, Base64.NO_WRAP));
      return new String(original, "utf-8");
    }
    catch (Exception e)
    {
    }
    return null;
  }

  // AES CBC/PKCS5Padding
  public final static String encryptParam(String param, int mode, int timestamp)
  {
    String key = querySecurityKey(mode);
    String vector = querySecurityVector(mode);
    // An out-of-range mode gives a null key and so null; vector is not checked here, and a null
    // one fails inside the try and also gives null.
    return encryptParam(param, key, vector, timestamp);
  }
  public final static String encryptParam(String param, String key, String vector, int timestamp)
  {
    byte[] cipherText;

    // timestamp 1 prefixes epoch milliseconds and 2 a local yyyy-MM-dd HH:mm:ss time, each
    // followed by ###, so "a" becomes "<millis>###a"; any other value sends param as is.
    if (timestamp == 1)
      param = String.valueOf(System.currentTimeMillis()) + "###" + param;
    else if (timestamp == 2) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      param = dateFormat.format(new Date()) + "###" + param;
    }
    if( key == null )
      return null;

    try
    {
      Cipher cipher;
      // Only keys of 16 characters are accepted; any other length returns null.
      if (key.length() != 16)
        return null;

      // 加密
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      byte[] raw = key.getBytes();
      SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(vector.getBytes()));
      cipherText = cipher.doFinal(param.getBytes("utf-8"));

      return Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }
  /**
   * Same cipher path as encryptParam but never adds a timestamp prefix.
   */
  public final static String encryptParamRaw(String param, String key, String vector)
  {
    byte[] cipherText;

      if( key == null )
      return null;

    try
    {
      Cipher cipher;
      if (key.length() != 16)
        return null;

      // 加密
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      byte[] raw = key.getBytes();
      SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(vector.getBytes()));
      cipherText = cipher.doFinal(param.getBytes("utf-8"));

      return Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }
  public final static String getMD5String(String strSource)
  {
    String strMD5 = "";

    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      md.update(strSource.getBytes("UTF-8"));
      byte[] result = md.digest();

      // Returns the 16-byte digest as Base64 (24 characters with padding), not hex; on a caught
      // exception it returns the empty string.
      strMD5 = Base64.encodeToString(result, Base64.NO_WRAP);
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }

    return strMD5;
  }
  /**
   * Tries rtncode/rtnmsg first and falls back to code/message; for example,
   * {"code":0,"message":"ok"} fails the first lookup and yields code 0 with "ok". Returns null
   * only if both fail.
   */
  public final static ServiceRequestResult parse_result(StringBuffer sb)
  {
    try {
      JSONObject json = new JSONObject(sb.toString());
      return new ServiceRequestResult(json.getInt("rtncode"), json.getString("rtnmsg"));
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      JSONObject json = new JSONObject(sb.toString());
      return new ServiceRequestResult(json.getInt("code"), json.getString("message"));
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }
  public final static StringBuffer fetch_result(StringBuffer sb)
  {
    try
    {
      JSONObject json = new JSONObject(sb.toString());
      // Returns null if the text is not JSON or has no result key, unlike the String overload,
      // which returns its input.
      return new StringBuffer( json.getString("result"));
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }

  public final static StringBuffer decrypt_result(StringBuffer sb, int mode)
  {
    // 获取密钥和向量
    String key = querySecurityKey(mode);
    String vector = querySecurityVector(mode);

    try {
      JSONObject json = new JSONObject(sb.toString());
      String svr = json.getString("result");

      // A mode with no key makes key.getBytes throw, which is caught and gives null.
      byte[] raw = key.getBytes("ASCII");
      SecretKeySpec spec = new SecretKeySpec(raw, "AES");
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(vector.getBytes()));
      byte[] original = cipher.doFinal(Base64.decode( svr, Base64.NO_WRAP));

      return new StringBuffer( new String(original, "utf-8"));
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }
  public final static ServiceRequestResult parse_result_gson(StringBuffer sb)
  {
    try {
      Gson gs = new Gson();
      // Gson fills fields by name, so only rtncode and rtnmsg are read; a null or empty body makes
      // fromJson return null, and the dereference lands in the catch.
      JsonResult result = gs.fromJson(sb.toString(), JsonResult.class);
      return new ServiceRequestResult(result.rtncode, result.rtnmsg);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public static final String fetch_result(String ret)
  {
    try
    {
      JSONObject json = new JSONObject(ret);
      return json.getString("result");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // On failure the original text is returned, so callers cannot tell a bad reply from a bare
    // result string.
    return ret;
  }

  public static final ServiceRequestResult parse_result(String ret)
  {
    try
    {
      JSONObject json = new JSONObject(ret);

      return new ServiceRequestResult( json.getInt("rtncode"), json.getString("rtnmsg") );
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }

  public static final String decrypt_result(String ret, int mode)
  {
    // 获取密钥和向量
    String key = querySecurityKey(mode);
    String vector = querySecurityVector(mode);

    try {
      JSONObject json = new JSONObject(ret);
      String svr = json.getString("result");

      // Returns null if decryption fails, but the empty string if the JSON cannot be read or lacks
      // result.
      return decryptParam(svr, key, vector);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return "";
  }

  public static final ServiceRequestResult parse_result_gson(String ret)
  {
    try
    {

      Gson gs = new Gson();
      JsonResult result = gs.fromJson( ret, JsonResult.class);
      return new ServiceRequestResult(result.rtncode, result.rtnmsg);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }
}
