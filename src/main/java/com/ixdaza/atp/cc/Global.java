/*
 * Holds one process-wide instance, created when the class loads. Its fields carry the signed-in
 * member's profile, the location coordinates, the update check results and a pending action passed
 * between screens. Every value is a plain field behind a getter and setter with no locking, so the
 * last writer wins; MyReceiver, for one, raises messageCnt from a push broadcast. Fields start as
 * "" or "0", so getters return non-null text unless a caller sets null.
 */
package com.ixdaza.atp.cc;

/**
 * 全局会话状态：登录会员的资料、定位坐标、版本信息和页面间的动作
 */
public class Global {
	/**
	 * Eager creation means getInstance never returns null and needs no lazy check.
	 */
	private static Global instance = new Global();

	private String userId = "";
	private String cookiemeber = "";
	private String name = "";
	private String head = "";
	/**
	 * Numeric-looking values such as integral, sex, order and isStudent are kept as strings and
	 * default to "0".
	 */
	private String integral = "0";
	private String birth = "";
	private String mail = "";
	private String tel = "";
	private String sex = "0";
	private String province = "";
	private String city = "";
	private String area = "";
	private String address = "";
	private String active = "";
	private String order = "0";
	private String isStudent = "0";
	/**
	 * coor1 and coor2 are the two location coordinates, stored as text and empty until a fix is
	 * written.
	 */
	private String coor1 = "";
	private String coor2 = "";
	private String globalAction = "";
	/**
	 * The unread message count, which MyReceiver raises by one for each received notification
	 * without a title.
	 */
	private int messageCnt = 0;
	private int imageScale = 0;
	/**
	 * The server version as text, "0" until set, kept next to the download address and notes for a
	 * newer package.
	 */
	private String serverVersion = "0";
	private String newApkUrl = "";
	private String updateInfo = "";

	public static Global getInstance() {
		return instance;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCookiemeber() {
		return cookiemeber;
	}

	public void setCookiemeber(String cookiemeber) {
		this.cookiemeber = cookiemeber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getIntegral() {
		return integral;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getIsStudent() {
		return isStudent;
	}

	public void setIsStudent(String isStudent) {
		this.isStudent = isStudent;
	}

	public String getCoor1() {
		return coor1;
	}

	public void setCoor1(String coor1) {
		this.coor1 = coor1;
	}

	public String getCoor2() {
		return coor2;
	}

	public void setCoor2(String coor2) {
		this.coor2 = coor2;
	}

	public String getGlobalAction() {
		return globalAction;
	}

	public void setGlobalAction(String globalAction) {
		this.globalAction = globalAction;
	}

	public int getMessageCnt() {
		return messageCnt;
	}

	public void setMessageCnt(int messageCnt) {
		this.messageCnt = messageCnt;
	}

	public void setImageScale(int imageScale) {
		this.imageScale = imageScale;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getNewApkUrl() {
		return newApkUrl;
	}

	public void setNewApkUrl(String newApkUrl) {
		this.newApkUrl = newApkUrl;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}
}
