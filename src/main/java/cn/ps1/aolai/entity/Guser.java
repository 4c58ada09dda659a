/*
 * Holds only constant strings: a key, a table name and the column aliases used to refer to user
 * records.
 */
package cn.ps1.aolai.entity;

/**
 * DB-用户信息
 */
public class Guser {
	public static final String KEY = "guser";
	public static final String TABLE = "GUSER";
	public static final String ID = "guserId";
	public static final String NAME = "userName";
	public static final String PWD = "guserPwd";
	public static final String MOBI = "userMobi";
	public static final String MAIL = "userMail";
}
