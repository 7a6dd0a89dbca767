/*
 * Holds the stuid, ID number, name and phone of the student bound to this device and persists them
 * in SharedPreferences under bind_-prefixed keys.
 */
package com.solbemex.login;

import android.content.SharedPreferences;

/**
 * 绑定授权的教育中心的数据，该学生是手机端登录的
 * 用户
 */
public class LoginBindEntity {
	public String stuid; //该手机绑定的教育中心学生ID
	public String idnum; //授权用户的身份证
	public String uname; //授权用户的姓名
	public String phone; //授权用户绑定手机号
	public LoginBindEntity(){
		stuid = "";
		idnum = "";
		uname = "";
		phone = "";
	}
	public void bind(String stuid,String idnum,String uname,String phone){
		this.stuid = stuid;
		this.idnum = idnum;
		this.uname = uname;
		this.phone = phone;
	}
	public boolean isBind(){
		// Null and empty both count as unbound; idnum and phone are not checked.
		return uname!=null&&stuid!=null&&!uname.isEmpty()&&!stuid.isEmpty();
	}
	public LoginBindEntity(LoginBindEntity item){
		this.stuid = item.stuid;
		this.idnum = item.idnum;
		this.uname = item.uname;
		this.phone = item.phone;
	}
	public LoginBindEntity(String stuid,String idnum,String uname,String phone){
		this.stuid = stuid;
		this.idnum = idnum;
		this.uname = uname;
		this.phone = phone;
	}
	public boolean loadPreferences(SharedPreferences sp) {
		// Missing keys become empty strings, so a first run loads an unbound entity.
		stuid  = sp.getString("bind_stuid", "");
		idnum  = sp.getString("bind_idnum", "");
		uname  = sp.getString("bind_uname", "");
		phone  = sp.getString("bind_phone", "");
		return true;
	}

	public boolean savePreferences(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("bind_stuid", stuid);
		editor.putString("bind_idnum", idnum);
		editor.putString("bind_uname", uname);
		editor.putString("bind_phone", phone);
		// commit writes synchronously on the calling thread, and true is returned whatever commit
		// reports.
		editor.commit();
		return true;
	}


}
