/*
 * Maps one dialling-code entry in one language to a row through ORMLite. code, name, index, flag
 * and language describe the entry, while hitCount and lastUsedDate are usage counters that callers
 * update through the setters. isShortcut, language and lastUsedDate have setters only, so they are
 * written here but never read back through this class.
 */
package com.telreno.phone.other.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One country of the dialling-code list in one language, with how often and when it was last
 * chosen.
 */
@DatabaseTable
public class CountryCode {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String code;
	@DatabaseField
	private String name;
	@DatabaseField
	private String index;
	@DatabaseField
	private String flag;
	@DatabaseField
	private boolean isShortcut;
	@DatabaseField
	private int language;
	/**
	 * Starts at 0 for a new row; nothing here increments it, so callers must pass the new count to
	 * setHitCount.
	 */
	@DatabaseField
	private int hitCount;
	@DatabaseField
	private Date lastUsedDate;

	public CountryCode() {
	}

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setShortcut(boolean isShortcut) {
		this.isShortcut = isShortcut;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public int getHitCount() {
		return hitCount;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	public void setLastUsedDate(Date lastUsedDate) {
		this.lastUsedDate = lastUsedDate;
	}
}
