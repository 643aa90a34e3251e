/*
 * Holds one settings row: layout facts fixed at construction, plus a status text and image that
 * the fragment changes later for the cloud and server rows.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

public class SettingsItem {
	private String title = "";
	private int imageResource = 0;
	/**
	 * Full-list index, which the adapter reads to pick row-specific content.
	 */
	private int index = -1;
	private boolean arrowVisible = false;
	private boolean clickable = false;
	private boolean visible = true;
	/**
	 * Stays empty unless updateCloudStatus or updateServerStatus sets it; only rows 12 and 13 get
	 * status values.
	 */
	private String statusText = "";
	private int statusImage = 0;
	/**
	 * 1 marks a header row; any other value renders as a normal row.
	 */
	private int type = 0;
	
	public SettingsItem(String title, int imageResource, int type, int index, boolean arrowVisible, boolean clickable, boolean visible){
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
	public int getIndex(){
		return index;
	}
	public boolean isArrowVisible(){
		return arrowVisible;
	}
	public boolean isClickable(){
		return clickable;
	}
	public void setStatusText(String text){
		statusText = text;
	}
	public String getStatusText(){
		return statusText;
	}
	public void setStatusImage(int drawable){
		statusImage = drawable;
	}
	public int getStatusImage(){
		return statusImage;
	}
}
