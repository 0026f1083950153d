/*
 * Queues thumbnail files to fetch from a device and downloads them one at a time over
 * MessageService. putNodeFile adds a file to one of three per-type lists and, if no run is active,
 * calls StartDownload on a new thread. StartDownload pops the newest file of the current type,
 * skips files already on disk, and sends the download command. The receiver then drives each step:
 * a download reply triggers the finish command, and a finish reply retries or reports the file,
 * notifies listeners and starts the next file. isDownload marks an active run, isDownloading marks
 * a file in flight, and gl_listLock guards the lists.
 */
package com.tordenia.wifiavhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.device.DeviceCommand;
import com.service.MessageService;
import com.ui.MessageToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadFileUtil1 {
	
	public static final String BROADCAST_RENEW_LIST ="BROADCAST_RENEW_LIST";
	

	MessageService mService;

	Context mContext;
	
	//下載狀態
	public static final int STAE_OF_NONE = 0;
	public static final int STAE_OF_DONWLOAD_CMD = 1;
	public static final int STAE_OF_DONWLOAD_CMD_RECIVER = 2;
	public static final int STAE_OF_DONWLOAD_FINISH_CMD = 3;
	public static final int STAE_OF_DONWLOAD_FINISH_CMD_RECIVER = 4;
	
	/**
	 * Goes to STAE_OF_DONWLOAD_CMD when a command is sent, then to CMD_RECIVER and FINISH_CMD when
	 * the device replies. It goes to FINISH_CMD_RECIVER when the finish reply arrives, and back to
	 * STAE_OF_NONE when downloadRunnable finds the run ended.
	 */
	private int gl_state = STAE_OF_NONE;
	
	//下載錯誤狀態
	public static final int SERVICE_IS_NULL = 0;
	public static final int LIST_IS_EMPTY = 1;
	public static final int DOWNLOAD_CMD_FAIL =2;
	public static final int DOWNLOAD_CMD_SUCCESS =3;
	public static final int DOWNLOAD_STOP =4;
	public static final int DOWNLOAD_FORCE_STOP =5;
	public static final int DOWNLOAD_INPUT_STOP =6;
	public static final int DOWNLOADING =7;
	public static final int DOWNLOAD__PUT_THUMBNAIL =8;

	/**
	 * Each queue holds single-entry maps keyed "fileobject"; StartDownload takes from the end, so
	 * the file queued last is fetched first.
	 */
	private List<Map<String, Object>> mPicFilesList;
	private List<Map<String, Object>> mProtectFilesList;
	private List<Map<String, Object>> mRecordFilesList;

	/**
	 * While true, putNodeFile starts no run, and StartDownload returns DOWNLOAD_FORCE_STOP without
	 * touching the queues or clearing isDownload.
	 */
	private boolean gl_ForceStop = false;
	
	DeviceCommand cmd = new DeviceCommand();
	
	
	/**
	 * Static, so every instance of the class shares this one lock over its lists.
	 */
	static Lock gl_listLock = new ReentrantLock();
	
	/**
	 * While true, StartDownload returns DOWNLOAD__PUT_THUMBNAIL before sending anything and leaves
	 * isDownload set.
	 */
	private boolean gl_isputThumbnail = false;
	
	/**
	 * The file whose download command was sent last; the receiver and downloadFinishRunnable act
	 * on it.
	 */
	private DownloadObject mDownloadObject = null;
	
	//下載類型
	public static final int PIC_THUMBNAIL = 2;
	public static final int RECORD_THUMBNAIL = 4;
	public static final int PROTECT_THUMBNAIL = 5;
	public static final int TAG_PUT_NODE_DEFAULT = -1;
	
	/**
	 * Chooses the queue StartDownload pops and the folder isFileExist checks; files queued under
	 * another type wait until this is switched.
	 */
	private int gl_currentType = PIC_THUMBNAIL;
	
	private boolean gl_isWait = false;
	/**
	 * True from the moment a file is popped until downloadRunnable clears it (or its command fails
	 * to send), so only one file is in flight.
	 */
	private boolean isDownloading = false;
	
	/**
	 * Starts with no run active and empty queues, and registers the receiver, which stays
	 * registered until unRegisterReceiver is called.
	 */
	public DownloadFileUtil1(MessageService service,Context context){
		this.mService = service;
		this.isDownload = false;
		gl_state = STAE_OF_NONE;
		gl_isWait = false;
		mDownloadObject = null;
		this.mContext = context;
		mPicFilesList = new ArrayList<Map<String, Object>>();
		mProtectFilesList= new ArrayList<Map<String, Object>>();
		mRecordFilesList= new ArrayList<Map<String, Object>>();
		gl_listLock.lock();
		mPicFilesList.clear();
		mProtectFilesList.clear();
		mRecordFilesList.clear();
		gl_listLock.unlock();
		// The same receiver object is registered for both actions; one unregisterReceiver call
		// removes both filters.
		mContext.registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
		mContext.registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
		gl_isputThumbnail = false;
		gl_ForceStop = false;
	}
	
	public void setDownloadThumbnailType(int flag){
		gl_currentType = flag;
	}
	
	public void setPutThumbnailFlag(boolean flag){
		gl_isputThumbnail = flag;
	}
	
	public boolean getPutThumbnailFlag(){
		return gl_isputThumbnail ;
	}
	
	public void setForceStopFlag(boolean flag){
		gl_ForceStop = flag;
	}
	public int getDownloadState(){
		return gl_state ;
	}
		
	/**
	 * Android throws IllegalArgumentException if the receiver is not registered, for example on a
	 * second call.
	 */
	public void unRegisterReceiver(){
		mContext.unregisterReceiver(receiver);
	}
	/**
	 * 下载广播来处理下文件
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions are handled only when the extra "tag" is 1; a missing extra reads as 0
			// and the broadcast is ignored.
			int tag ;
			String action = intent.getAction();
			if(action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")){
				 tag  = intent.getIntExtra("tag", 0);
				 if(tag ==1){
					 gl_state = STAE_OF_DONWLOAD_FINISH_CMD_RECIVER;
					 DownloadObject obj = getCurrentDownloadObject();
					 // A file the device still reports but that is not on disk is retried: the
					 // object goes back on its queue with its count raised.
					 if(obj.getExistInDeviceTag()){
						 if(isFileExist(obj.getFileName()) == false){
							// The count starts at 0, so failures raise it to 1, 2 and 3, and the
							// fourth failure, seeing 3, shows the fail toast and drops the file.
							int count = obj.getDownloadCount();
							if(count >=3){
								 String msg = obj.getFileName()+" "+mContext.getString(R.string.download_fail);
								 MessageToast.toast(mContext, 600, msg);
							}else{
								count++;
								obj.setDownloadCount(count);
								// This pushes the file to the end of its queue, so StartDownload
								// picks this file again next.
								putNodeFile(obj,obj.getFileType());
							}
						}
					 }
					 // The receiver's own thread is not used, because downloadRunnable sleeps.
					 Thread mDownloadThread = new Thread(downloadRunnable);
					 mDownloadThread.start();
					 
					// Sent after every finish reply, success or not, with the object's list index
					// and name so a list can refresh that row.
					Intent mintent = new Intent(BROADCAST_RENEW_LIST);
					mintent.putExtra("position",obj.getIndex());
					mintent.putExtra("filename",obj.getFileName());
					mContext.sendBroadcast(mintent);
					 
				 }
			}else if(action.equals("BROADCAST_DOWNLOAD_FILE")){
				 tag  = intent.getIntExtra("tag", 0);
				 if(tag ==1){
					  Log.d("Allen","DownloadFileUtil1 xxxx");
					 // An error of 0x10f02 marks the current file as absent on the device, so the
					 // finish handler neither retries it nor shows the fail toast.
					 int errorcode = intent.getIntExtra("error",0);
					 if(errorcode == 0x10f02){
						 DownloadObject obj = getCurrentDownloadObject();
						 obj.setExistInDeviceTag(false);
					 }
					 gl_state = STAE_OF_DONWLOAD_CMD_RECIVER;
					 Thread mDownloadThread = new Thread(downloadFinishRunnable);
					 mDownloadThread.start();
					 // Set right after the thread starts, so the state can read FINISH_CMD before
					 // the finish command has actually been sent.
					 gl_state = STAE_OF_DONWLOAD_FINISH_CMD;
				 }
			}
		}
	};
	
	
	
	/**
	 * Setting false stops the run: the next StartDownload returns DOWNLOAD_STOP and
	 * downloadRunnable resets the state to STAE_OF_NONE.
	 */
	public void setDownloadState(boolean state){
		this.isDownload = state;
	}
	public boolean isDownload(){
		return this.isDownload;
	}
	
	/**
	 * True while a run is active; putNodeFile starts a new run only when it is false.
	 */
	boolean isDownload;
	
	/**
	 * Sends the finish command for the given file; null sends nothing.
	 */
	public void downloadFileFinish(DownloadObject downloadobj){
		
		if(downloadobj!=null){
			 mService.send(cmd.DownloadFileFinish(downloadobj.getFileName(), downloadobj.getFileType(),1).toString());
		}
		
	}
	
	/**
	 * Clears isDownloading after a 100 ms pause, then pops the next file if the run is still
	 * active, or else ends the run; an interrupt cuts the pause short and goes on.
	 */
	Runnable downloadRunnable = new Runnable() {

		public void run() {
			if(isDownload() == true){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isDownloading = false;
				StartDownload();
			}else{
				isDownloading = false;
				gl_state = STAE_OF_NONE;
			}
		}
	};
	
	/**
	 * Sends the finish command for mDownloadObject on its own thread, apart from the receiver's.
	 */
	Runnable downloadFinishRunnable = new Runnable() {

		public void run() {
			downloadFileFinish(mDownloadObject);
		}
	};
	/**
	 * The existence check uses the folder of gl_currentType, not of type, and a file already on
	 * disk is not queued.
	 */
	public synchronized void putNodeFile(DownloadObject nodeFile,int type){
		if(isFileExist(nodeFile.getFileName()) == true)return;
		 Map<String, Object> filesMap = new HashMap<String, Object>();
		 filesMap.put("fileobject", nodeFile);
		 gl_listLock.lock();
		 if(type==PROTECT_THUMBNAIL){
				mProtectFilesList.add(filesMap);
		 }else if(type==RECORD_THUMBNAIL){
				mRecordFilesList.add(filesMap);
		 }else{
				mPicFilesList.add(filesMap);
		 }
		 gl_listLock.unlock();
			
		 // With a run active, the file waits on its queue for downloadRunnable to call
		 // StartDownload; otherwise a new run starts on its own thread.
		 if(isDownload == false){
			 setDownloadState(true);
			
			Thread tt =  new Thread(new Runnable() {

				@Override
				public void run() {
					if(gl_ForceStop !=true)
						StartDownload();
				}
			});
			tt.start();
		
		 }
	}
	
	
	/**
	 * Returns one of the status codes above. A missing service, an empty queue or a failed send
	 * clears isDownload, which ends the run.
	 */
	public synchronized int StartDownload(){
		// A file is still in flight, so nothing is popped.
		if(isDownloading)return DOWNLOADING;
		if (isDownload == false) {
			isDownload = false;
			return DOWNLOAD_STOP;
		} else if(mService == null){
			isDownload = false;
			return SERVICE_IS_NULL;
		}else if(gl_currentType == RECORD_THUMBNAIL){
			if(this.mRecordFilesList.isEmpty()){
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}else if(gl_currentType == PROTECT_THUMBNAIL){
			if(this.mProtectFilesList.isEmpty()){
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}else{
			if(this.mPicFilesList.isEmpty()){
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}
	
		// Returns before popping, so the queue is kept for a later call.
		if(gl_isputThumbnail){
			return DOWNLOAD__PUT_THUMBNAIL;
		}
		
		if (gl_ForceStop != true) {
			
			DownloadObject downloadobj = null;
			gl_listLock.lock();
			//跳过本地已存在的文件
			boolean isCheckObject = true;
			// Pops from the end until it finds a file not yet on disk and drops the ones already
			// there; queue [a, b, c] with c on disk loses c, sends b and keeps [a].
			while(isCheckObject){
				if(gl_currentType == RECORD_THUMBNAIL){
					if(this.mRecordFilesList.isEmpty()){
						gl_listLock.unlock();
						isDownload = false;
						return LIST_IS_EMPTY;
					}
					downloadobj = (DownloadObject) this.mRecordFilesList.get(this.mRecordFilesList.size()-1).get("fileobject");
					this.mRecordFilesList.remove(this.mRecordFilesList.size()-1);
				}else if(gl_currentType == PROTECT_THUMBNAIL){
					if(this.mProtectFilesList.isEmpty()){
						gl_listLock.unlock();
						isDownload = false;
						return LIST_IS_EMPTY;
					}
					downloadobj = (DownloadObject) this.mProtectFilesList.get(this.mProtectFilesList.size()-1).get("fileobject");
					this.mProtectFilesList.remove(this.mProtectFilesList.size()-1);
				}else{
					if(this.mPicFilesList.isEmpty()){
						gl_listLock.unlock();
						isDownload = false;
						return LIST_IS_EMPTY;
					}
					downloadobj = (DownloadObject) this.mPicFilesList.get(this.mPicFilesList.size()-1).get("fileobject");
					this.mPicFilesList.remove(this.mPicFilesList.size()-1);
				}
				if(!isFileExist(downloadobj.getFileName())){
					break;
				}
				// The flag is checked again each time a file on disk is dropped.
				if(gl_isputThumbnail){
					gl_listLock.unlock();
					return DOWNLOAD__PUT_THUMBNAIL;
				}
			}
			isDownloading = true;
			gl_listLock.unlock();
			mService.setDownloadFile(downloadobj.getFileName(), false);
			// Tells the service the type code for this file; a type outside the three constants
			// makes no call.
			if (downloadobj.getFileType() == PIC_THUMBNAIL) {
				mService.setDownloadFileType(3);
			} else if(downloadobj.getFileType() == PROTECT_THUMBNAIL){
		    	mService.setDownloadFileType(7);
		    } else if (downloadobj.getFileType() == RECORD_THUMBNAIL) {
		    	mService.setDownloadFileType(4);
		    }
			// Stored before the send so the reply handlers can find it.
			mDownloadObject = downloadobj ;
			
			gl_state = STAE_OF_DONWLOAD_CMD;
			boolean ret = mService.send(cmd.DownloadFile(
					mDownloadObject.getFileName(), 0,
					mDownloadObject.getFileType(),1).toString());
			
			// A failed send ends the run, so the next queued file starts a new one.
			if (!ret) {
				// The popped file is not put back on its queue.
				isDownloading = false;
				isDownload = false;
				return DOWNLOAD_CMD_FAIL;
			} else {
				isDownload = true;
				return DOWNLOAD_CMD_SUCCESS;
			}
		} else {
			return DOWNLOAD_FORCE_STOP;
		}
	}
	
	public DownloadObject getCurrentDownloadObject(){
		return mDownloadObject;
	}
	
	/**
	 * The path comes from the current type's folder, not the file's own type; for any other type
	 * the path is just the file name.
	 */
	private boolean isFileExist(String fileName){
		String path = "";
		switch(gl_currentType){
			case PIC_THUMBNAIL:
				path = MessageService.PIC_THUMBNAILPICTURE_TEMP+"/";
				break;
			case RECORD_THUMBNAIL:
				 path = MessageService.RECORD_THUMBNAILPICTURE_TEMP+"/";
				break;
			case PROTECT_THUMBNAIL:
				 path = MessageService.PROTECT_THUMBNAILPICTURE_TEMP+"/";
				break;
		}
		File f = new File(path+fileName);
		return f.exists();
	}

}
