/*
 * Runs a queue of background tasks on its own thread and holds app-wide static state such as the
 * open activities, the current user, user icons and the server client. newTask appends to allTask;
 * the thread started in onCreate polls once a second, passes the head task to doTask, which posts
 * a result message to the main-thread Handler and removes the head. Task 0 uploads each unsynced
 * temporary record through syncUploadRecord. When an upload succeeds, the returned record goes
 * into the main table, the temporary row is deleted and its photo is moved into the photo
 * directory under a name built from the remote id.
 */
package com.prinodor.babybang.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BabybangService extends Service implements Runnable {
	public static int lastActivityId = 0;
	public static ArrayList<Activity> allActivity = new ArrayList<Activity>();
	private static final String TAG = "BabybangService";
	public static UserBean nowuser;
	/*
	 * 存放所有的用户头像
	 */
	public static HashMap<Integer,BitmapDrawable> alluserIcon = new HashMap<Integer,BitmapDrawable>();
	public volatile boolean isrun = true;
	/*
	 * 任务列队
	 */
	public static CopyOnWriteArrayList<Task> allTask = new CopyOnWriteArrayList<Task>();
	public static Babybang babybang;
	/**
	 * Returns the first registered activity whose class name contains n anywhere, e.g. "Main"
	 * matches any class name with "Main" in it, or null if none does.
	 */
	public static Activity getActivityByName(String n){
		for(Activity ac : allActivity){
			if(ac.getClass().getName().indexOf(n) >= 0){
				return ac;
			}
		}
		return null;
	}
	public static void newTask(Task t){
		allTask.add(t);
	}
	private Handler hand = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				// -100 is the failure code doTask sets; other task ids reach this handler but show
				// nothing.
				case -100:
					Toast.makeText(BabybangService.this, (String)msg.obj, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	public void doTask(Task t){
		Message mess = hand.obtainMessage();
		mess.what = t.getTaskID();
		try{
			switch(t.getTaskID()){
				case 0: // 同步提交未同步的记录
					// the stored session, which a login after the service started has replaced
					UserBean userBean = SharedPref.getUserBean(this);
					babybang = new Babybang(userBean.getSid(), userBean.getSkey());
					List<RecordBean> rbList = CommonDataContent.TempBabyRecord.getUnSyncRecords(this);
					if(rbList !=null && rbList.size()>0){
						for(int k = 0; k<rbList.size(); k++){
							syncUploadRecord(rbList.get(k));
						}
						mess.obj = true;
					}
					break;
			}
		}catch(Exception e){
			// Replacing what with -100 turns the result into the failure toast.
			mess.what = -100;
			mess.obj = "同步失败";
			e.printStackTrace();
			Log.e(TAG, "doTask:" + e.getMessage());
		}
		hand.sendMessage(mess);
		// The head is removed whether the task succeeded or failed, so a failing task is not
		// retried.
		allTask.remove(0);
	}
	@Override
	public IBinder onBind(Intent arg0) {
		
		return null;
	}

	@Override
	public void run() {
		try{
			while(isrun){
				// Only this thread runs and removes the head task; newTask adds to the copy-on-write
				// list without waiting for it. The loop polls once a second and stops after
				// onDestroy clears isrun or an exception escapes.
				synchronized (allTask) {
					if(allTask.size()>0){
						Task t = allTask.get(0);
						doTask(t);
					}
				}
				try{
					Thread.sleep(1000);
				}catch (Exception ee){
					ee.printStackTrace();
				}
			}
		}catch(Exception e){
			isrun = false;
		}
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		UserBean userBean = SharedPref.getUserBean(BabybangService.this);
		babybang = new Babybang(userBean.getSid(),
				userBean.getSkey());
		// Set before the worker starts so its loop runs.
		isrun = true;
		Thread t = new Thread(this);
		t.start();
		createPhotoDir();
				
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isrun = false;
	}
	/**
	 * 创建图片根目录
	 */
	private File PHOTO_DIR;
	private void createPhotoDir() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			PHOTO_DIR = new File(Environment.getExternalStorageDirectory() +"/babybang/");
			if(!PHOTO_DIR.exists()){
				PHOTO_DIR.mkdirs();
			}
		} else {
			Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 同步提交记录
	 * 
	 * @param recordBean
	 */
	public void syncUploadRecord(RecordBean recordBean) {

			try {

				int state = recordBean.getState(); 
				// Only records in STATE_INSERT are uploaded; the remote id is cleared first so the
				// server sends back the record it created.
				if (state == RecordBean.STATE_INSERT){
					recordBean.setRemoteId(null);
					JSONObject result = BabybangService.babybang.updateRecord(recordBean);
					if(result.getBoolean("success")){
						RecordBean rb = new RecordBean(result.getJSONObject("data"));
						CommonDataContent.BabyRecord.insert(BabybangService.this, rb);
						CommonDataContent.TempBabyRecord.delete(BabybangService.this, recordBean.getId());
						//把图片存到正确的地方去
						if(!Utils.isBlank(recordBean.getPhotoUrl())){
							File file = new File(recordBean.getPhotoUrl());
							File newFile = new File(PHOTO_DIR, Utils.createPhotoFileName(rb.getRemoteId()));
							if (file.exists()) {
								// An existing target is replaced only when its name differs from
								// the source's name; if the names match, the file is left where it
								// is.
								if(!newFile.exists()){
									file.renameTo(newFile);
								}else{
									if(!file.getName().equals(newFile.getName())){
										newFile.delete();
										file.renameTo(newFile);
									}
								}
								
							}
						}
					}
				} 
			} catch (Exception e) {
				Log.e(TAG, "syncUploadRecord:" + e.getMessage());
			}

	}
}
