package com.alvilix.player;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One courseware to play, as the resource server describes it, passed to the players in a Bundle.
 * Types: 1 video, 2 audio, 3 document, 4 image, 5 web. position and totaltime are in ms; coverage
 * is the PlayerCoverage string of coveragecount segments.
 */
public class PlayerEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Video profiles with their display names, from the lowest resolution up. */
	public static final String[][] VIDEO_PROFILES = {
			{"LD", "流畅"}, {"SD", "标清"}, {"HD", "高清"}, {"FHD", "超清"}};

	public int appid;
	public String courseid;
	public int type;
	public String name;
	public int position;
	public HashMap<String, Object> external;
	public String coverage;
	public String path;
	public String extname;
	public String profile;
	public String profiles;
	public String classid;
	public String coverurl;
	public int totaltime;
	public int coveragecount;

	public PlayerEntity(int appid, String courseid, int type, String name, int position,
			HashMap<String, Object> external, String coverage, String path, String extname,
			String profile, String profiles, String classid, String coverurl) {
		this.appid = appid;
		this.courseid = courseid;
		this.type = type;
		this.name = name;
		this.position = position;
		this.external = external;
		this.coverage = coverage;
		this.path = path;
		this.extname = extname;
		this.profile = profile;
		this.profiles = profiles;
		this.classid = classid;
		this.coverurl = coverurl;
		this.coveragecount = 100;
	}

	/** True for a video resolution profile of the resource's formats list (case-insensitive). */
	public static boolean isVideoProfile(String profile) {
		for (String[] p : VIDEO_PROFILES) {
			if (p[0].equalsIgnoreCase(profile.trim())) {
				return true;
			}
		}
		return false;
	}

	/** The display name of a video profile; any other text is returned as it is. */
	public static String translateResolutionName(String profile) {
		for (String[] p : VIDEO_PROFILES) {
			if (p[0].equalsIgnoreCase(profile.trim())) {
				return p[1];
			}
		}
		return profile;
	}
}
