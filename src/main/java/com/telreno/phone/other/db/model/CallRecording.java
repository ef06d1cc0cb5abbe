/*
 * Persists call recordings through ORMLite. The library fills the fields when a row is loaded, and
 * this class only exposes them through getters; the id is generated on insert.
 */
package com.telreno.phone.other.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A recorded call of a user: the recording's full path, the dialled number, when and how long
 * (milliseconds).
 */
@DatabaseTable
public class CallRecording {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String recordingFile;
	@DatabaseField
	private String phoneNumber;
	@DatabaseField
	private Date recordingDate;
	@DatabaseField
	private long duration;
	@DatabaseField
	private String username;

	public CallRecording() {
	}

	public int getId() {
		return id;
	}

	public String getRecordingFile() {
		return recordingFile;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Date getRecordingDate() {
		return recordingDate;
	}

	public long getDuration() {
		return duration;
	}
}
