/*
 * Lists the files of one directory on external storage in a grid and a list that share one backing
 * list, and lets the user open, rename or delete them. onCreate reads the "type" and "filePath"
 * extras. getFileDirectory then fills filesList, names and paths in step and builds fresh adapters
 * over filesList. Clicks look up paths by position, so the three lists must keep the same length
 * and order. Rename and delete act on the file and its thumbnail, then refresh by re-listing
 * rootPath or by removing the row from all three lists. A full wake lock is held from onStart to
 * onStop.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.player.PlayerActivity;
import com.squareup.picasso.Picasso;
import com.tordenia.wifiavhd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManagerActivity extends Activity{
	
	/**
	 * Row data for both adapters. Each map holds "image" (a drawable id) and "text" (the display
	 * name). Rows for real files also hold "path" and "thumbnailpath"; the ".." row holds only the
	 * first two.
	 */
	private List<Map<String, Object>> filesList;
	private List<String> names;// 文件名
	/**
	 * Parallel to filesList by index. paths gives the target for a clicked position, including the
	 * parent directory for the ".." row.
	 */
	private List<String> paths;// 路径
	/**
	 * The ".." row is left out only for this directory. A successful rename re-lists this
	 * directory, not the one currently shown.
	 */
	private String rootPath = "";// 根目录
	
	private ListView listView;
	
	/**
	 * Indexed as 0 for a directory or "..", 1 for a video file and 2 for a picture file.
	 */
	private int[] fileImg = { R.drawable.directory, 
			R.drawable.def_video_img, 
			R.drawable.def_photo_img };
	
	GridView gridView;
	
	/**
	 * Content type from the "type" extra. It picks the title, the fallback icons, and whether a
	 * thumbnail path is derived from the file name or deleted along with the file.
	 */
	private String gl_type;
	
	private String download_path = Environment.getExternalStorageDirectory() + "/WIFICAMDIR";
	private String filename = "";
	FileOutputStream output = null;
	private  ImageView mImageNoData;
	
	/**
	 * Non-null only between acquireWakeLock and releaseWakeLock. Clearing it lets the next onStart
	 * create and acquire a new lock.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	private SimpleAdapter simpleAdapter_grid;
	private SimpleAdapter simpleAdapter;
	
	/**
	 * FULL_WAKE_LOCK keeps the screen and CPU on while the activity is visible. The null check
	 * stops a second acquire if onStart runs again while a lock is still held.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager;
			mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass()
			        .getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Releases only a lock that is held and then drops it, so a repeated call does nothing.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    acquireWakeLock();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    releaseWakeLock();
	    gl_isLoadImage = false;
	}
	
	boolean gl_isLoadImage = false;
	private void LoadImage(){
		if(filesList != null){
			gl_isLoadImage = true;
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					for(int i = 0; i < filesList.size() && gl_isLoadImage; i++){
						Map<String, Object> filesMap = new HashMap<String, Object>();
						if(gl_type.equals("picture")){
							filesMap.put("bitmap", BitmapFactory.decodeResource(getResources(), R.drawable.def_photo_img));
							filesMap.put("thumbnailPath", filesList.get(i).get("path"));
						}else if(gl_type.equals("record")){
							String[] tmpPathArray = ((String) filesList.get(i).get("path")).split("/");
							String thumbnailName = "";
							if(tmpPathArray[tmpPathArray.length -1].contains(".avi")){
								thumbnailName =  tmpPathArray[tmpPathArray.length -1].replace("avi", "jpg");
							}else if(tmpPathArray[tmpPathArray.length -1].contains(".mp4")){
								thumbnailName =  tmpPathArray[tmpPathArray.length -1].replace("mp4", "jpg");
							}
							String finalPath = "";
							for(int j = 0; j < tmpPathArray.length -1; j++){
								finalPath += tmpPathArray[j] + "/";
							}
							finalPath = finalPath + "thumbnail/" + thumbnailName;
							Log.d("Devon", "final path =" + finalPath);
							filesMap.put("thumbnailPath", finalPath);
						}else if(gl_type.equals("protect")){
							String[] tmpPathArray = ((String) filesList.get(i).get("path")).split("/");
							String thumbnailName =  tmpPathArray[tmpPathArray.length -1].replace("avi", "jpg");
							String finalPath = "";
							for(int j = 0; j < tmpPathArray.length -1; j++){
								finalPath += tmpPathArray[j] + "/";
							}
							finalPath = finalPath + "thumbnail/" + thumbnailName;
							Log.d("Devon", "final path =" + finalPath);
							filesMap.put("thumbnailPath", finalPath);
						}
					}
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							simpleAdapter_grid.notifyDataSetChanged();
						}
					});
					
				}
			});
			t.start();
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    System.gc();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file_manager);
		
		// init must come first: it sets gl_type, filesList, listView and mImageNoData, and
		// getFileDirectory uses all of them.
		init();
		
		// Created after init and before the first listing. getFileDirectory clears these lists, so
		// they must exist by then.
		names = new ArrayList<String>();
		paths = new ArrayList<String>();
		rootPath = Environment.getExternalStorageDirectory() + "/Smarp cam";
		try{
			// Without the extra the default above stays.
			if(getIntent().hasExtra("filePath"))
				rootPath = getIntent().getStringExtra("filePath");
		}catch(Exception e){
			
		}
		// First listing. Because the path equals rootPath, no ".." row is added.
		getFileDirectory(rootPath);
		
		// Acts on paths at the clicked position. A readable directory, including the ".." row's
		// parent, is listed in place. An .avi or .mp4 opens VideoViewDemo under "path", and a .jpg
		// opens PhotoShowActivity under "filename". Unreadable entries and other files do nothing.
		// The extension checks use contains on the whole path.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = new File(paths.get(position));
				if (file.canRead()) {
					if (file.isDirectory()) {
						getFileDirectory(paths.get(position));
					}else{
						if(paths.get(position).contains(".avi")
								|| paths.get(position).contains(".mp4")){
							Intent intent = new Intent(FileManagerActivity.this, VideoViewDemo.class);
							intent.putExtra("path", paths.get(position));
							startActivity(intent);
						}else if(paths.get(position).contains(".jpg")){
							Intent i = new Intent(FileManagerActivity.this,PhotoShowActivity.class);
							i.putExtra("filename", paths.get(position));
							startActivity(i);
						}
					}
				}
			}
		});
		
		// Returning true consumes the long press, so the ordinary click handler does not also
		// fire.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				openOptionDialog(position);
				return true;
			}
		});
		
		// In list mode a long press goes straight to renaming, with no option dialog.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				openRenameDialog(getString(R.string.rename), "", position);
				return true;
			}
		});
		
		// Unlike the grid, an .avi opens PlayerActivity under the "playFile" extra, and .mp4 files
		// are not matched here.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = new File(paths.get(position));
				if (file.canRead()) {
					if (file.isDirectory()) {
						getFileDirectory(paths.get(position));
					}else{
						if(paths.get(position).contains(".avi")){
							Intent intent = new Intent(FileManagerActivity.this, PlayerActivity.class);
							intent.putExtra("playFile", paths.get(position));
							startActivity(intent);
						}else if(paths.get(position).contains(".jpg")){
							Intent i = new Intent(FileManagerActivity.this,PhotoShowActivity.class);
							i.putExtra("filename", paths.get(position));
							startActivity(i);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Three-button chooser for one row: the positive button renames, the neutral button deletes
	 * using the row's "path" entry, and the negative button closes. Touches outside the dialog do
	 * not close it.
	 */
	private void openOptionDialog(final int position){
		final CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(R.string.select_mode_title);
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
		TextView txt_select_mode = (TextView) choose_view.findViewById(R.id.text_message);
		txt_select_mode.setText(R.string.select_mode_message);
		
		builder.setView(choose_view);
		builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openRenameDialog(getString(R.string.rename), "", position);
			}
		});
		
		builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteRecordFile(filesList.get(position).get("path").toString(), position);
			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		builder.show().setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Pre-fills the edit box with the clicked file's name minus its extension. On OK the entry is
	 * checked in order: an unchanged name, an existing file of exactly the typed text under the
	 * type's SMARP CAM folder, then a blank entry. Each of these shows the same toast. Otherwise
	 * renameFile runs and keeps the old extension.
	 */
	private void openRenameDialog(String title, String message, final int position){
		Log.d("devon", "openRenameDialog position =" + position);
		final String filePath = paths.get(position);
		View choose_view = getLayoutInflater().inflate(R.layout.rename_dialog, null);
		final EditText edt_rename = (EditText) choose_view.findViewById(R.id.edt_rename);
		edt_rename.setFilters(new InputFilter[]{new EmojiFilter(FileManagerActivity.this)});
		final String[] tmpSplit = filePath.split("/");
		// The name is split at the last dot. "a.b.avi" gives "a.b" in the edit box, and ".avi" is
		// passed back as the extension; a name without a dot has none.
		final String fileName = tmpSplit[tmpSplit.length -1];
		final int dot = fileName.contains(".") ? fileName.lastIndexOf('.') : fileName.length();
		final String[] tmpSplitName = {fileName.substring(0, dot), fileName.substring(dot)};
		edt_rename.setText(tmpSplitName[0]);
		
		final CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		
		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(tmpSplitName[0].equals(edt_rename.getText().toString())){
	    			Toast.makeText(FileManagerActivity.this,
	    					getString(R.string.please_input_another_name),
	    					Toast.LENGTH_SHORT).show();
	    		}else{
	    			File tmpNewNameFile = new File(Environment.getExternalStorageDirectory()
	    					+ "/SMARP CAM/" + gl_type + "/" + edt_rename.getText().toString());
	    			if(tmpNewNameFile.exists()){
	    				Toast.makeText(FileManagerActivity.this,
	    						getString(R.string.please_input_another_name),
		    					Toast.LENGTH_SHORT).show();
	    			}else if(edt_rename.getText().toString().trim().equals("")){
	    				Toast.makeText(FileManagerActivity.this,
	    						getString(R.string.please_input_another_name),
		    					Toast.LENGTH_SHORT).show();
	    			}else{
	    				// tmpSplitName[1] carries the extension, including its dot, so the file
	    				// keeps its type. For example, "REC001.avi" renamed to "trip" becomes
	    				// "trip.avi".
	    				boolean res = renameFile(gl_type, tmpSplitName[0], 
		    					edt_rename.getText().toString(), tmpSplitName[1],
		    					filePath);
		    			if(res){
		    				Toast.makeText(FileManagerActivity.this,
		    						getString(R.string.rename_success),
			    					Toast.LENGTH_SHORT).show();
		    				// Re-listing rebuilds all rows, so the new name and its thumbnail path
		    				// appear in both views.
		    				getFileDirectory(rootPath);
		    			}else{
		    				Toast.makeText(FileManagerActivity.this,
		    						getString(R.string.rename_fail),
			    					Toast.LENGTH_SHORT).show();
		    			}
	    			}
	    		}
			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Rebuilds the parent directory from the path segments. File collapses the repeated slashes
	 * the loop produces, so "/sd/x/A.avi" yields the directory /sd/x. It renames
	 * oldName+secondName to newName+secondName there. Only if that succeeds does it rename
	 * oldName.jpg to newName.jpg in the type's thumbnail folder. Returns false when the directory
	 * or source is missing, when the target already exists, or when renameTo fails.
	 */
	public static boolean renameFile(String pathType, String oldName, String newName, String secondName, String path) {
		Log.d("Devon", "path 1=" + Environment.getExternalStorageDirectory() + "/SMARP CAM/" + pathType);
		String[] tmpPathName = path.split("/");
		String finalPath = "/";
		for(int i = 0; i < tmpPathName.length -1; i++){
			finalPath += "/" + tmpPathName[i];
		}
		Log.d("Devon", "path 2=" + finalPath);
        File dir = new File(finalPath);
        File thumbnailDir = new File(Environment.getExternalStorageDirectory()
				+ "/SMARP CAM/" + pathType + "/thumbnail/");
        boolean res = false;
        if (dir.exists()) {
            //重命名文件
            File from = new File(dir, oldName + secondName);
            File thumFrom = new File(thumbnailDir, oldName + ".jpg");
            File to = new File(dir, newName + secondName);
            File thumto = new File(thumbnailDir, newName + ".jpg");
            // The target check comes first, so an existing file is never overwritten, even when
            // the source is missing.
            if (to.exists()) {
            	res = false;
            } else if (from.exists()) {
                res = from.renameTo(to);
                if(thumbnailDir.exists() &&
                		res){//重命名缩略图
                	// The thumbnail rename result does not affect res. The call's success depends
                	// only on the main file.
                	thumFrom.renameTo(thumto);
                }
            }
        }
        return res;
    }
	
	/**
	 * Reads the type, sets the title, wires the back icon to finish, and creates filesList. names
	 * and paths are created later in onCreate.
	 */
	private void init(){
		
		gridView = (GridView)findViewById(R.id.gridView);
		
		TextView title_text = (TextView)findViewById(R.id.title_text);
		try{
			// Without a "type", extras or none, the default is "record".
			gl_type = getIntent().getExtras().getString("type", "record");
			
		}catch(Exception e){
			gl_type = "record";
		}
		// Any type not named here, "protect" included, gets the protect title.
		if(gl_type.equals("record")){
			title_text.setText(getString(R.string.phone_record_file));
		}else if(gl_type.equals("picture")){
			title_text.setText(getString(R.string.phone_photo_file));
		}else if(gl_type.equals("phone_record")){
			title_text.setText(getString(R.string.image));
		}else{
			title_text.setText(getString(R.string.phone_protect_file));
		}
		ImageView title_icon = (ImageView)findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		filesList = new ArrayList<Map<String, Object>>();
		listView = (ListView)findViewById(R.id.listView);
		mImageNoData = (ImageView) findViewById(R.id.image_no_data);
	}
	
    /**
     * 浏览文件目录
     * @param filePath 当前目录路径
     */
    private void getFileDirectory(String filePath) {

    	// Rebuilds all three lists from scratch. The no-data image is shown first and hidden as
    	// soon as any row is added.
    	filesList.clear();
    	
    	if(mImageNoData != null){
        	mImageNoData.setVisibility(View.VISIBLE);
        }
        names.clear();// 清空，防止重复将上次的数据写入
        paths.clear();
        // A null path or a missing directory leaves the lists empty, and the adapters are not
        // rebuilt.
        if (filePath != null){
        	File file = new File(filePath); // 当前目录文件
        	if (file.exists()) {
        		// listFiles returns null for a non-directory or on an I/O error. Arrays.sort then
        		// throws, and the empty catch absorbs it. Otherwise File's natural order sorts
        		// rows by path name.
        		File[] files = file.listFiles();// 列出当前目录的所有文件
        		
        		try{
            		Arrays.sort(files);
            		Log.d("Devon", "sort00000000");
            	}catch(Exception e){}
        		
        		// Compared as plain strings, so a differently spelled path to the root, such as
        		// one with a trailing slash, still gets a ".." row.
        		if (!filePath.equals(rootPath)) { // 判断是否为根目录
        			Map<String, Object> filesMap = new HashMap<String, Object>();
        			names.add("..");
        			paths.add(new File(filePath).getParent());
        			filesMap.put("image", fileImg[0]);
        			filesMap.put("text", "..");
        			filesList.add(filesMap);
        			if(mImageNoData != null){
        	        	mImageNoData.setVisibility(View.GONE);
        	        }
        		}
        		
        		if(files!=null){
        			// Only entries that are files become rows. Subdirectories below the shown
        			// directory are not listed.
        			for (int i = 0; i < files.length; i++) {
        				getFolderSize(files[i]);
                	
        				if (files[i].isFile()) {
        					Map<String, Object> filesMap = new HashMap<String, Object>();
        					names.add(files[i].getName());
        					paths.add(files[i].getPath());
        					if (files[i].isDirectory()) {
        						filesMap.put("image", fileImg[0]);
        					}else if(files[i].isFile()) {
        						if(gl_type.equals("picture"))
        							filesMap.put("image", fileImg[2]);
        						else
        							filesMap.put("image", fileImg[1]);
        					}
        					
        					filesMap.put("text", files[i].getName());
        					filesMap.put("path", files[i].getPath());
        					
        					String tmpThumPath = files[i].getParent();
        					// Video thumbnails sit in a "thumbnail" folder beside the video. For
        					// example, /x/REC001.avi maps to /x/thumbnail/REC001.jpg. Only the
        					// extension is replaced, as renameFile names the thumbnail.
        					if(gl_type.equals("record")
        							|| gl_type.equals("protect")
        							|| gl_type.equals("phone_record")){
        						if(files[i].getName().endsWith(".avi")){
        							tmpThumPath += ("/" + "thumbnail/" + files[i].getName().replaceAll("\\.avi$", ".jpg"));
        						}else if(files[i].getName().endsWith(".mp4")){
        							tmpThumPath += ("/" + "thumbnail/" + files[i].getName().replaceAll("\\.mp4$", ".jpg"));
        						}
        					}else{
        						// For pictures the file itself serves as its thumbnail.
        						tmpThumPath += ("/" + files[i].getName());
        					}
        					
	            			filesMap.put("thumbnailpath",tmpThumPath);
	            			
	            			filesList.add(filesMap);
	            			if(mImageNoData != null){
	            	        	mImageNoData.setVisibility(View.GONE);
	            	        }
        				}
        			}
        		}
        		
        		
        		
            	DisplayMetrics metrics = new DisplayMetrics();    
            	getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int widthPixels= metrics.widthPixels;
               
                // The grid rows bind "image" and "text". getView then loads the thumbnail at
                // "thumbnailpath", resized to 320 by 180, when that file exists. Otherwise it
                // loads the type's fallback drawable. Picasso loads off the main thread and
                // replaces any earlier request for a recycled ImageView.
                simpleAdapter_grid = new SimpleAdapter(this, 
                		filesList,
                		R.layout.item_grid_view_phone_file,
                		new String[] {"image","text"},
                		new int[] {
           					R.id.img_phone_file,
           					R.id.txt_file_name}){
					@Override
					public View getView(int position , View convertView ,ViewGroup parent){
						View v =super.getView(position , convertView , parent);
						TextView txt_file_name=(TextView)v.findViewById(R.id.txt_file_name);
						
						ImageView img_phone_file=(ImageView)v.findViewById(R.id.img_phone_file);
						
						txt_file_name.setText((String) filesList.get(position).get("text"));
						File f = new File((String) filesList.get(position).get("thumbnailpath"));
						if(f.exists()){
							Picasso.with(FileManagerActivity.this)
							.load(f)
							.resize(320, 180)
							.into(img_phone_file);
						}else{
							int tmpRes;
							if(gl_type.equals("picture"))
								tmpRes = R.drawable.def_photo_img;
							else
								tmpRes = R.drawable.def_video_img;
							
							Picasso.with(FileManagerActivity.this)
							.load(tmpRes)
							.into(img_phone_file);
						}
						
						return v;
					}
                };
                
                // The list rows bind the same two keys over the same filesList. Each row adds a
                // delete button tied to its position.
                simpleAdapter = new SimpleAdapter(this, 
                		filesList,
                		R.layout.file_list_adapter,
                		new String[] {"image","text"},
                		new int[] {
           					R.id.image,
           					R.id.text}){
					@Override
					public View getView(final int position , View convertView ,ViewGroup parent){
						View v =super.getView(position , convertView , parent);
						ImageView b=(ImageView)v.findViewById(R.id.del_btn);
						TextView tv = (TextView)v.findViewById(R.id.text); 
						// The delete button is shown only for rows whose name contains ".avi" or
						// ".jpg"; a recycled row hides it for the others.
						if(tv.getText().toString().contains(".avi")
								|| tv.getText().toString().contains(".jpg")){
							b.setVisibility(View.VISIBLE);
						}else{
							b.setVisibility(View.GONE);
						}
						// The listener captures this row's position. Since rows are re-created
						// with new listeners after each change, a deleted row's index is not
						// reused stale.
						b.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								deleteRecordFile(filesList.get(position).get("path").toString(), position);
							}
						});
						
						return v;
					}
                };
                
        		// Both views get new adapters on every listing. The previous adapters are dropped
        		// even though they share the same filesList object.
        		listView.setAdapter(simpleAdapter);
				gridView.setAdapter(simpleAdapter_grid);
			}
		}
    }
    
    /**
     * 获取指定文件夹内所有文件大小的和
     * @param file file
     * @return size
     */
    public static long getFolderSize(File file) {

        // Sums lengths recursively; a plain file returns its own length. For example, a folder
        // holding 10- and 20-byte files and a subfolder with a 5-byte file gives 35.
        long size = 0;
        if(file.isDirectory()){
        	File[] fileList = file.listFiles();
        	for (File f : fileList) {
        		if (f.isDirectory()) {
        			size += getFolderSize(f);
        		} else {
        			size +=  f.length();
        		}
        	}
        } else{
        	size = file.length();
        }
        return size;
    }
    
	private static Bitmap small(Bitmap bitmap) {  
	    if(bitmap==null) {  
	        return null;  
	    }  
	      
	    Matrix matrix = new Matrix();  
	    matrix.postScale(0.5f, 0.5f); //长和宽放大缩小的比例  
	    return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);  
	} 

	private int percent(int diliverNum, int queryMailNum){
		int reportPercent = 0;
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(0);
		String tmpResult = numberFormat.format((float)diliverNum/queryMailNum*100);
		reportPercent = Integer.valueOf(tmpResult);
		return reportPercent;
	}
	
	/**
	 * Deletes the file and, except for pictures, whose thumbnail is the file itself, the thumbnail
	 * at the row's "thumbnailpath". Rows are removed only when the file existed at the time of the
	 * call.
	 */
	private void deleteRecordFile(String filePath, int position){
		File file = new File(filePath);
		if (file.exists()) {
			// 表明文件存在
			if(!gl_type.equals("picture")){
				String tmpThumbPath = (String) filesList.get(position).get("thumbnailpath");
				File f = new File(tmpThumbPath);
				if(f.exists()){
					f.delete();
				}
				
			}
			file.delete();
			// Removing the same position from all three lists keeps them aligned for later clicks.
			// Both adapters share filesList, so both are notified.
			filesList.remove(position);
			paths.remove(position);
			names.remove(position);
			simpleAdapter_grid.notifyDataSetChanged();
			simpleAdapter.notifyDataSetChanged();
		}
	}
}
