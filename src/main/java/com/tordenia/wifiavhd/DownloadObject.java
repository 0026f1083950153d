/*
 * Holds one file queued for download: its name, thumbnail type, list position, retry count and
 * whether the device still reports it; the download helper reads and updates these while retrying.
 */
package com.tordenia.wifiavhd;

public class DownloadObject {
	
	String mFileName="";
	int mFileType = 0;
	int mDownloadCount = 0;
	boolean mIsExist = false ;
	int mIndex = 0;
	int mTag = 0;
	public DownloadObject(String filename , int fileType){
		this.mFileName = filename ;
		this.mFileType = fileType;
		this.mDownloadCount = 0;
		// A file counts as present on the device until the download helper marks it absent.
		mIsExist = true;
	}
	public DownloadObject(String filename , int fileType,int index){
		this.mFileName = filename ;
		this.mFileType = fileType;
		this.mDownloadCount = 0;
		mIsExist = true;
		this.mIndex = index;
	}
	public String getFileName(){
		return this.mFileName;
	}
	
	public void setExistInDeviceTag(boolean IsFileExistInDevice){
		this.mIsExist = IsFileExistInDevice;
	}
	
	public boolean getExistInDeviceTag(){
		return this.mIsExist;
	}
	
	public int getFileType(){
		return this.mFileType;
	}
	
	public int getTag(){
		return this.mTag;
	}
	
	public int getIndex(){
		return this.mIndex;
	}
	public int getDownloadCount(){
		return mDownloadCount;
	}
	public void setDownloadCount(int downloadCount){
		mDownloadCount = downloadCount ;
	}

}
