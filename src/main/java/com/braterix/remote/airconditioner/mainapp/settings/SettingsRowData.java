/*
 * Carries the row-type constant the adapter switches on, plus a row model with the same
 * constructor shape as SettingsItem but fewer accessors.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

public class SettingsRowData {
	/**
	 * Type value that makes the adapter draw a header row; it must stay below the adapter's view
	 * type count of 2.
	 */
	public static final int SETTINGS_HEADER_ROW = 1;

	private String title = "";
	private int imageResource = 0;
	private int index = -1;
	private boolean arrowVisible = false;
	private boolean clickable = false;
	private boolean visible = true;
	private String statusText = "";
	private int statusImage = 0;
	private int type = 0;
	
	public SettingsRowData(String title, int imageResource, int type, int index, boolean arrowVisible, boolean clickable, boolean visible){
		this.title = title;
		this.type = type;
		this.imageResource = imageResource;
		this.index = index;
		this.arrowVisible = arrowVisible;
		this.clickable = clickable;
		this.visible = visible;
	}

	public String getTitle(){
		return title;
	}
	public int getType(){
		return type;
	}
	public int getImageResource(){
		return imageResource;
	}
	public boolean isArrowVisible(){
		return arrowVisible;
	}
	public boolean isClickable(){
		return clickable;
	}
}
