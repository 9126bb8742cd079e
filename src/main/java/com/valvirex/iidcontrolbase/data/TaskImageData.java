/*
 * Describes one image element of a task screen: its name and file data, an optional light-variant
 * name and file, the targets for down, up and long presses, and the TaskImage view built for it.
 * setImage stores the view and getImageView reads it back.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskImage;

public class TaskImageData {

    private String name;
	private String longTarget;
	private String downTarget;
	private String upTarget;
	private ExtraFileData fileData;
	
	/**
	 * Alternate name and file kept beside the main pair for the light variant of the image.
	 */
	private String nameLight;
	private ExtraFileData fileDataLight;

	/**
	 * Stays null until setImage is called, so getImageView returns null before the view exists.
	 */
	private TaskImage image;
	
	
	public String getName() {
	    return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getLongTarget() {
	    return longTarget;
	}
	
	public void setLongTarget(String longTarget) {
		this.longTarget = longTarget;
	}
	
	public String getDownTarget() {
	    return downTarget;
	}
	
	public void setDownTarget(String downTarget) {
		this.downTarget = downTarget;
	}
	
	public String getUpTarget() {
	    return upTarget;
	}
	
	public void setUpTarget(String upTarget) {
		this.upTarget = upTarget;
	}
	
	public ExtraFileData getFileData() {
	    return fileData;
	}
	
	public void setFileData(ExtraFileData fileData) {
		this.fileData = fileData;
	}
	
	
	public String getNameLight() {
	    return nameLight;
	}
	
	public void setNameLight(String nameLight) {
		this.nameLight = nameLight;
	}
	
	public ExtraFileData getFileDataLight() {
	    return fileDataLight;
	}
	
	public void setFileDataLight(ExtraFileData fileDataLight) {
		this.fileDataLight = fileDataLight;
	}
	
	public TaskImage getImageView() {
	    return image;
	}
	
	public void setImage(TaskImage image) {
		this.image = image;
	}
}
