/*
 * Holds one stored device's settings: nickname, connection mode flag, P2P name and key, DNS host
 * and port, user name and key, plus an index and a count. The full constructor copies its
 * arguments and sets count to 0. The no-argument constructor sets numbers to 0 and strings to
 * empty, so such an instance has no null fields until a setter stores one.
 */
package com.nordeto.dvrclient;

public class P2PDeviceInfo {
	
	/**
	 * Boxed fields accept null through the setters, so code that unboxes a getter result must
	 * expect a NullPointerException after a null was set.
	 */
	private Integer index;
	private String name;
	/**
	 * Matches the add form's flag: 1 for P2P, 0 for port mapping.
	 */
	private Integer isP2P;
	private String p2pname;
	private String p2pkey;
	private String dnsname;
	private Integer dnsport;
	private String username;
	private String userkey;

	private int count;
	
	public Integer getIndex() {
		return index;
	}
	public void setIndex(Integer index) {
		this.index = index;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getIsP2P() {
		return isP2P;
	}
	public void setIsP2P(Integer isP2P) {
		this.isP2P = isP2P;
	}
	public String getP2pname() {
		return p2pname;
	}
	public void setP2pname(String p2pname) {
		this.p2pname = p2pname;
	}
	public String getP2pkey() {
		return p2pkey;
	}
	public void setP2pkey(String p2pkey) {
		this.p2pkey = p2pkey;
	}
	public String getDnsname() {
		return dnsname;
	}
	public void setDnsname(String dnsname) {
		this.dnsname = dnsname;
	}
	public Integer getDnsport() {
		return dnsport;
	}
	public void setDnsport(Integer dnsport) {
		this.dnsport = dnsport;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUserkey() {
		return userkey;
	}
	public void setUserkey(String userkey) {
		this.userkey = userkey;
	}

	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The int arguments are autoboxed into the Integer fields. The argument order puts isP2P
	 * before name, unlike the field order; the demo activity passes (list size, 1, nickname,
	 * p2pname, ...).
	 */
	public P2PDeviceInfo(int index,int isP2P,String name,String p2pname,String p2pkey,
			String dnsname,int dnsport,String username,String userkey){
		this.index=index;
		this.name=name;
		this.isP2P=isP2P;
		this.p2pname=p2pname;
		this.p2pkey=p2pkey;		
		this.dnsname=dnsname;
		this.dnsport=dnsport;
		this.username=username;
		this.userkey=userkey;
		this.count=0;
	}
	
	/**
	 * Empty strings and zeros rather than nulls, so the getters return usable defaults.
	 */
	public P2PDeviceInfo(){
		this.index=0;
		this.name="";
		this.isP2P=0;
		this.p2pname="";
		this.p2pkey="";		
		this.dnsname="";
		this.dnsport=0;
		this.username="";
		this.userkey="";
		this.count=0;
	}
}
