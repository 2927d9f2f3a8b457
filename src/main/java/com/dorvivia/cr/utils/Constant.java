/*
 * Shared constants; fields of an interface are implicitly public, static and final. Request codes
 * 101–103 and what codes 1–3 are distinct within each group, and 200 and 500 are the pass and deny
 * result codes.
 */
package com.dorvivia.cr.utils;

/**
 * 常量类
 */
public interface Constant {

	/** 启动加密页面的动作 **/
	static final int REQUEST_CODE_VALIDATE = 101;
	static final int REQUEST_CODE_VALIDATE_4_MODIFY_PASSWORD = 102;
	static final int REQUEST_CODE_VALIDATE_4_MODIFY_GESTURE = 103;
	int WHAT_VALIDATE_ENTER_MAIN = 1;
	int WHAT_VALIDATE_ENTER_PROTECT = 2;
	int WHAT_VALIDATE_MODIFY_PASSWORD = 3;

	// 认证通过的状态码
	int RESULT_CODE_PASSED = 200;
	// 认证拒绝的状态码
	int RESULT_CODE_DENY = 500;

	final static String MAIN_PROJECT_PACKAGE_NAME = "com.dorvivia.g.applock2";

	String EXTRA_WHAT = "what";
	/** 启动来源 **/
	String EXTRA_START_FROM_INNER = "start_from_inner";
	/** 通用数据存储 **/
	String COMMON_SHARE_PREFERENCES = "commonData";

}
