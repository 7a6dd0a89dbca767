/*
 * Carries the logged-in user's identity, two tokens with expiry times, shop and branch addresses,
 * and organisation fields. CreateFromJson fills it from a login reply and also copies every reply
 * key into BaseApplication.mapParameters. loadPreferences and savePreferences persist only a
 * subset of the fields under login_-prefixed keys. checkAppToken and checkUaaToken judge token
 * lifetime, allowing for the gap between the server and device clocks recorded at parse time, and
 * replaceUrl puts identity fields into URL templates.
 */
package com.solbemex.login;

import android.content.SharedPreferences;

import com.solbemex.common.BaseApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户登录的数据
 *
 */
public class LoginEntity{
/*	
	replaceUrl 可替换的占位符：
	   stuid      当前用户在教育中心的ID 					如{stuid}
	   psncode    当前用户人资编号 							如{psncode}
	   fenyuanurl 当前用户所属网点							如{fenyuanurl}
	   gwid       当前用户所属组织							如{gwid}
	   zyid       当前用户当前职业							如{zyid}
*/
	public static final int AUTH_TYPE_CPOC =1;
	public static final int AUTH_TYPE_TVBOX = 2;
	public int authtype;  //登录类型默认为1是教育中心
	public String stuid; //用户所属人的编号
	public String idnum; //实名认证的身份证号
	public String uname; //用户的名称
	public String phone; //用户绑定的手机号
	public String psncode;   //用户的人资编号
	public String token;     //用户最后登录的时候的验证码
	/**
	 * Held in milliseconds; CreateFromJson converts it from seconds.
	 */
	public Date   token_expire; //验证码过期
	public String uaa_token;     //UAA认证后的用户最后登录的时候的验证码
	public Date   uaa_token_expire; //UAA token有效期

	public String fenyuan;
	public String fenyuanurl;  //分渠地址
	public String xtid;  //商铺ID
	public String xturl; //商铺的URL地址，也是服务登录的能力的接口地址
	public String xtinterface; //新宁商城接口地址
	public String xthome; //新宁商城首页
	public String xthomedebug;//新宁商城首页调试

	//人资4对应的新增属性
	public String gwid; //当前人员当前岗位ID
	public String zyid; //当前人员当前职业ID
	public String rylb; //0普通人员  1管理人员
	public String right;//权限
	public boolean islogin; //是否已经登录
	/**
	 * system_time is the device clock and server_time the server's reported clock when a reply is
	 * parsed; their difference is the skew the token checks add.
	 */
	public Date   system_time; //本地登录此系统时间
	public Date   server_time; //复制的服务器时间

	public LoginEntity(){
		authtype = AUTH_TYPE_CPOC;
		stuid = "";
		idnum = "";
		uname = "";
		phone = "";
		psncode = "";
		token = ""; //用户最后登录的时候的验证码
		// Both expiries start at construction time, so a fresh entity's tokens fail a check with
		// any non-negative margin.
		token_expire = new Date(); //验证码过期
		uaa_token = ""; //uaa用户最后登录的时候的验证码
		uaa_token_expire = new Date(); //uaa验证码过期

		fenyuan = "";
		fenyuanurl = "";
		xtid = "";
		xturl = "" ;
		xtinterface = "" ;
		xthome = "" ;
		xthomedebug = "" ;
		gwid = "";
		zyid = "";
		rylb = "";
		right = "";
		system_time = new Date();
		server_time = new Date();
		islogin = false;
	}
	public static LoginEntity CreateFromJson(JSONObject joLogin){
		LoginEntity entity = new LoginEntity();
		try {
			entity.authtype = joLogin.optInt("authtype", AUTH_TYPE_CPOC);
			entity.stuid = joLogin.optString("stuid","");
			// The name comes from stuname in the reply, not from uname.
			entity.uname = joLogin.optString("stuname","");
			entity.idnum = joLogin.optString("idnum","");
			entity.phone = joLogin.optString("phone","");
			entity.token = joLogin.optString("app_token",""); //用户最后登录的时候的验证码
			// An absent expiry defaults to now plus 8 days in seconds (3600*24*8 = 691200); the
			// ×1000 below turns seconds into milliseconds for Date.
			long unix_time_expire  = joLogin.optLong("app_token_expire",(System.currentTimeMillis()/1000+3600*24*8)); //验证码过期,默认为8天
			entity.token_expire.setTime( unix_time_expire*1000);
			entity.uaa_token = joLogin.optString("uaa_token",""); //uaa用户最后登录的时候的验证码
			unix_time_expire  = joLogin.optLong("uaa_token_expire",(System.currentTimeMillis()/1000+3600*24*8)); //uaa验证码过期
			entity.uaa_token_expire.setTime( unix_time_expire*1000);
			entity.xtid    = joLogin.optString("xtid","");
			entity.xturl   = joLogin.optString("xturl","");
			entity.xtinterface   = joLogin.optString("xtinterface","");
			// xthome and xthomedebug default to home_new and debug_new rather than to empty text.
			entity.xthome   = joLogin.optString("xthome","home_new");
			entity.xthomedebug   = joLogin.optString("xthomedebug","debug_new");

			entity.psncode = joLogin.optString("psncode","");
			entity.fenyuan = joLogin.optString("fenyuan","");
			entity.fenyuanurl = joLogin.optString("fenyuanurl","");
			entity.gwid    = joLogin.optString("gwid","");
			entity.zyid    = joLogin.optString("zyid","");
			entity.rylb    = joLogin.optString("rylb","");
			entity.right   = joLogin.optString("right","");
			entity.system_time.setTime(System.currentTimeMillis());
			// servertime is in seconds; when it is absent it equals device time, which makes the
			// skew zero.
			long unix_time=	joLogin.optLong("servertime", System.currentTimeMillis()/1000);
			entity.server_time.setTime(unix_time*1000);
			// Every top-level key, not only those read above, goes into the shared parameter map
			// as text. Any exception here or above makes the method return null instead of a
			// partly filled entity.
			Iterator<String> iterator = joLogin.keys();
			while(iterator.hasNext()){
				String key = iterator.next();
				String value = joLogin.getString(key);
				BaseApplication.mapParameters.put(key,value);
			}
			return entity;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public LoginEntity(LoginEntity item){
		this.authtype = item.authtype;
		this.stuid= item.stuid;
		this.idnum= item.idnum;
		this.uname= item.uname;
		this.phone= item.phone;
		this.psncode= item.psncode;
		this.token= item.token;
		// Date and map fields are assigned by reference, so the copy and the original share those
		// objects.
		this.token_expire= item.token_expire;

		this.uaa_token= item.uaa_token;
		this.uaa_token_expire= item.uaa_token_expire;

		this.fenyuan= item.fenyuan;
		this.fenyuanurl= item.fenyuanurl;
		this.xtid= item.xtid;
		this.xturl = item.xturl;
		this.xtinterface = item.xtinterface;
		this.xthome = item.xthome;
		this.xthomedebug = item.xthomedebug;
		this.gwid   = item.gwid;
		this.zyid   = item.zyid;
		this.rylb   = item.rylb;
		this.right   = item.right;
		this.islogin = item.islogin ;
        this.extraParams = item.extraParams;

		this.system_time = item.system_time;
		this.server_time = item.server_time;
	}
	public boolean checkAppToken(long time){
	    // Compares the remaining life in ms with the required margin time, and if that is short
	    // adds the stored server-minus-device offset. Example: 300000 ms left, time 600000, and a
	    // server 600000 ms ahead of the device at parse time gives 900000 > 600000, so true.
	    long expire = token_expire.getTime()-System.currentTimeMillis();
		if(expire>time) return true;
		expire =expire+ server_time.getTime()-system_time.getTime();
		return expire>time;
	}

	public boolean checkUaaToken(long time){
		// Same rule as checkAppToken, applied to the UAA token expiry.
		long expire = uaa_token_expire.getTime()-System.currentTimeMillis();
		if(expire>time) return true;
		expire =expire+ server_time.getTime()-system_time.getTime();
		return expire>time;
	}

	public boolean isLogin(){return islogin;}
	public void setLogin(boolean login ){islogin=login;}
	//判断是否有效
	public boolean isValid(){
		// Valid means a non-empty stuid; islogin and the tokens are not consulted.
		return !stuid.isEmpty();
	}
	//保存和读取登录资料
	public boolean loadPreferences(SharedPreferences sp) {
		// Restores only authtype, stuid, uname, phone, token and psncode; every other field keeps
		// its current value, so token_expire stays as constructed.
		authtype = sp.getInt("login_authtype",AUTH_TYPE_CPOC);
		stuid   = sp.getString("login_stuid",  "");
		uname   = sp.getString("login_uname",  "");
		phone   = sp.getString("login_phone",  "");
		token   = sp.getString("login_token",  "");
		psncode = sp.getString("login_psncode","");
		return true;
	}
	//针对不同的地址转换地址
	public String replaceUrl(String baseUrl){
		// Replaces each placeholder wherever it occurs, e.g. base/{stuid}/{zyid} with stuid 42 and
		// zyid 7 becomes base/42/7; placeholders not listed here are left unchanged.
		return baseUrl.replace("{stuid}", stuid).replace("{psncode}", psncode)
				.replace("{fenyuanurl}", fenyuanurl)
				.replace("{gwid}", gwid)
				.replace("{zyid}", zyid);
	}
	//保存登录资料
	public boolean savePreferences(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("login_authtype", authtype);
		editor.putString("login_stuid", stuid);
		editor.putString("login_uname",uname);
		editor.putString("login_phone",phone);
		editor.putString("login_token",token);
		editor.putString("login_psncode",psncode);
		// Writes synchronously the same subset loadPreferences reads, and returns true whatever
		// commit reports.
		editor.commit();
		return true;
	}
	//针对不同的服务请求同步参数
	public Map<String,String> extraParams = new HashMap<String, String>();
	public void syncParameters(){

	}

}
