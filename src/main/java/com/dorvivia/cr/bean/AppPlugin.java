/*
 * Holder for one row of the plugin table: the constructor takes every column in the order of its
 * parameters, and the getters hand the stored values back unchanged.
 */
package com.dorvivia.cr.bean;

/**
 * 插件表(app_plugs)中的一行
 */
public class AppPlugin {
	private int id;
	private String packageName;
	private int category;
	private int version;
	private int lastVersion;
	private String apkUrl;
	private int updatable;
	private int status;
	private int type;

	public AppPlugin(int id, String packageName, int category, int version,
			int lastVersion, String apkUrl, int updatable, int status, int type) {
		this.id = id;
		this.packageName = packageName;
		this.category = category;
		this.version = version;
		this.lastVersion = lastVersion;
		this.apkUrl = apkUrl;
		this.updatable = updatable;
		this.status = status;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Returns the category column; the getter name adds "Id", but the value is the same stored
	 * int.
	 */
	public int getCategoryId() {
		return category;
	}

	public int getUpdatable() {
		return updatable;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}
}
