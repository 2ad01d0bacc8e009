/*
 * Runs a backup or restore session for a bound client. The init methods show a lock screen, set
 * the sync status flag in a provider and switch airplane mode on. backup and restore then
 * broadcast a start request for each package on a worker thread. BMReceiver records each package's
 * reported result code, and getProgress folds those codes into a percentage or a negative error.
 * The end methods put airplane mode back, clear the flag and close the lock screen, and a restore
 * also reboots. Calls are expected in the order init, then backup or restore, then end, and the
 * per-package map and list are shared by the worker thread, the receiver and getProgress.
 */
package com.htc.android.psclient;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.util.Log;

import com.android.internal.telephony.PhoneStateIntentReceiver;
import com.htc.util.backup.PCSyncStatusProviderUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupManager extends Service{

	private final String TAG = "BackupManager";
	
	private final int TIMEOUT = 30 * 1000;
	private final int STOP_TIMER = 0;

	private final int CREATE_DIR = 1;

	/**
	 * Code stored for a package when its start request is sent; it stays there until a report
	 * arrives.
	 */
	private final int PKG_START = 0;
	/**
	 * Code stored when a package reports a non-negative result; getProgress counts only these
	 * toward the percentage.
	 */
	private final int PKG_SUCCESS = 100;
	
	/**
	 * Run by reboot() at the end of a restore.
	 */
	private final String REBOOT_COMMAND = "/system/xbin/su 0 /system/bin/reboot";

    /**
     * Lets clients in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        BackupManager getService() {
            return BackupManager.this;
        }    
    }
       
    /**
     * Filled from the temp_folder resource array; only element 0 is used, as the root of the
     * [root]/[model]/[package] layout.
     */
    private String[] mWorkingFolder;
    
    /**
     * Maps model name to a table of category id to an ArrayList of package names. Lookups use a
     * lowercased model and category id, so keys in the XML have to be lowercase to match.
     */
    private Hashtable<String, Hashtable> mModelCatHt = new Hashtable<String, Hashtable>();

    /**
     * Packages requested in the current run; the receiver ignores reports for any package not
     * listed here.
     */
    private ArrayList mInProcPkgList = new ArrayList();
    /**
     * Package name to PKG_START, PKG_SUCCESS or the negative code a package reported.
     */
    private Hashtable<String, Integer> mProcResultMap = new Hashtable<String, Integer>();
    private Timer mTimer;

    private boolean ifTimeout = false;
    private boolean ifReceiveResponse = false;
    private boolean ifBRSuccess = false;

    private BMReceiver mResultReceiver = new BMReceiver(); 
      
    /**
     * Lowercased model property, used both as the map key and as the model folder name.
     */
    private String mModel = "";
    /**
     * Either a percentage from 0 to 100 or a negative error code; once negative, getProgress
     * returns it unchanged.
     */
    private int mProgress = 0;
    private boolean inProcess = false;
    /**
     * Airplane state before init; the end methods switch airplane mode off only when this was
     * false.
     */
    private boolean orginalAirplaneModeOn = false;
    
    /**
     * Volatile because the handler writes it on the main thread while setAirplaneModeOn polls it
     * from another thread.
     */
    private volatile boolean isAirplaneModeOn = false;
    private static final int EVENT_SERVICE_STATE_CHANGED = 3;
    private PhoneStateIntentReceiver mPhoneStateReceiver;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate(){
        super.onCreate();
        mWorkingFolder = this.getResources().getStringArray(R.array.temp_folder);
        // The category map has to be parsed before any backup call looks up mModel in it.
        parseDevCategoryMap();
        mModel = getModel();
        Log.d(TAG, "Model=" + mModel);
        // The receiver reports service-state changes through handler; that is the only thing that
        // updates isAirplaneModeOn.
        mPhoneStateReceiver = new PhoneStateIntentReceiver(this, handler);
        mPhoneStateReceiver.notifyServiceState(EVENT_SERVICE_STATE_CHANGED);
        mPhoneStateReceiver.registerIntent();
        registerReceiver();
    }
    
    @Override
	public IBinder onBind(Intent intent){
    		Log.i(TAG, "onBind()");
			return mBinder;
	}

    @Override
	public void onDestroy(){
	    Log.i(TAG, "onDestroy()");
	    // Undoes both registrations made in onCreate.
	    mPhoneStateReceiver.unregisterIntent();
	    unregisterReceiver(mResultReceiver);
	    super.onDestroy();
	}
	    
	private void registerReceiver(){
	    IntentFilter filter = new IntentFilter();
	    String actBackupReport = "com.htc.android.pcsync.BACKUP_REPORT";
	    String actRestoreReport = "com.htc.android.pcsync.RESTORE_REPORT";
	    
	    filter.addAction(actBackupReport);
	    filter.addAction(actRestoreReport);
	    
	    // only the backup apps, which hold the report permission, are heard
	    registerReceiver(mResultReceiver, filter, "com.htc.android.psclient.permission.BACKUP_REPORT", null);	    	
	}
	
	/**
	 * Recursively deletes the whole working root and then creates [root]/[model], so any earlier
	 * backup data is lost. It returns false when storage is not mounted, when the root still
	 * exists after deletion, or when the model folder cannot be created.
	 */
	private boolean createWorkingFolder() {
	    boolean createOk = false;
	    
		if( ifSDcardExist() ) {
			String workFolderName = mWorkingFolder[0];
			boolean deleteOk;
			File workFolder = new File(workFolderName);
			if(workFolder.exists()){
			    deleteFolder(workFolderName);
			}
			// deleteFolder returns nothing, so success is judged by checking whether the folder
			// still exists.
			if(!workFolder.exists()){
			    deleteOk = true;    
			}else{
			    deleteOk = false;
			}
			
			if(!deleteOk){
			    Log.e(TAG,"Delete existing working folder fail!");
			    return deleteOk;
			}
			
			workFolderName = mWorkingFolder[0] + File.separator + mModel ;  // [working folder]/[model]
			File modelFolder = new File(workFolderName);
			// The result of mkdirs is ignored and existence is checked instead, so a folder that
			// already exists also counts as success.
			modelFolder.mkdirs();
			createOk = modelFolder.exists();
			if( createOk ){
				Log.i(TAG, "Create Working Folder OK. Path=" + workFolderName);
				createOk = true;
			} else {
				Log.e(TAG, "Create Working Folder Fail! Path=" + workFolderName );
			}			
		}
		return createOk;
	} 
	
	/**
	 * Creates [root]/[model]/[pkg] without emptying it; this relies on createWorkingFolder having
	 * wiped the root first.
	 */
	private boolean createPackageFolder( String pkgName ){
	    boolean createOk = false;
	    
	    if( ifSDcardExist() ){
	        String apFolderName = mWorkingFolder[0] + File.separator + mModel + File.separator + pkgName;
	        File apFolder = new File( apFolderName );
	        apFolder.mkdirs();
	        createOk = apFolder.exists();
	        if( createOk ){
	            Log.i(TAG, "Create Package Folder OK. Path=" + apFolderName);
	            createOk = true;
	        } else {
	            Log.e(TAG, "Create Package Folder Fail! Path=" + apFolderName );
	        }
	    }
	    return createOk;
	}
	
	private boolean ifSDcardExist() {
	    boolean ifSdcardReady;
        String status = Environment.getExternalStorageState();
 
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        if( Environment.MEDIA_MOUNTED.equals(status))
        	ifSdcardReady = true;
        else
        	ifSdcardReady = false;
        
        return ifSdcardReady;
	}
	
	
	/* Backup Start */
	
	
	public boolean initBackup(){
	    
	    // initBackup resets the run state, rebuilds the working folder, shows the lock screen,
	    // sets the status flag and starts turning airplane mode on. It returns false, with no lock
	    // screen shown, when storage is missing or the folder cannot be made.
	    boolean initOk = false;
        inProcess = true;
        Log.i(TAG, "> initBackup()");

	    // Fresh objects keep results from a previous run out of getProgress.
	    mProcResultMap = new Hashtable<String, Integer>();
	    mInProcPkgList = new ArrayList();
	    mProgress = 0;

	    inProcess = false;
	    isAirplaneModeOn = false;

	    if( ifSDcardExist() ){   // exist
	        if( createWorkingFolder() )
	        {
	            initOk = true;
	        }else{
	            initOk = false;
	            Log.e(TAG, "Create Working Folder Fail!");
	        }
	    } else {
            initOk = false;
            Log.e(TAG, "SD Card Not Exist!");
	    }
	    if(!initOk)
	    {
	        return initOk;
	    }
	    
	    startLockScreen(BackupRestoreLockScreen.BRTYPE_BACKUP);
	    // waiting for lock screen created
	    try{
	        // Blocks the caller for two seconds so the lock screen activity can come up before the
	        // session continues.
	        Thread.sleep(2000);
	    }catch(InterruptedException e){}
	    
	    setBRInProgress(true);
	    
        orginalAirplaneModeOn = isAirplaneModeOn();	        
        Log.d(TAG, "Current Fly Mode:" + orginalAirplaneModeOn);
        if(!orginalAirplaneModeOn){
            Log.d(TAG, "Turn On Fly Mode.");
            // setAirplaneModeOn blocks until the service state changes, so it runs on its own
            // thread; initBackup returns without waiting for the mode to switch.
            Thread th = new Thread(new Runnable() {
                public void run() {
                    setAirplaneModeOn(true);
                }
            }, "SetAirplaneModeThread");
            th.start();
        }

        initOk = true;
        
        Log.i(TAG, "< initBackup()");
        
        return initOk;
	}
	
	/**
	 * Returns true at once; the real outcome is only visible through getProgress.
	 */
	public boolean backup(final String categoryId){
	    Thread th = new Thread(new Runnable(){
	        public void run(){
	            executeBackup( categoryId );
	        }
	    },"BackupThread");
	        
	    th.start();

	    return true;
	}

	/**
	 * Looks up the model's categories and then the package list for categoryId. For each package
	 * it records PKG_START, creates its folder and broadcasts START_BACKUP with that folder and
	 * the package name. On failure it stores a negative code in mProgress instead.
	 */
	private void executeBackup(String categoryId){
	    Log.i(TAG, "> executeBackup()");
	    
	    ifBRSuccess = false;

	    Hashtable catPkgHt =  mModelCatHt.get(mModel);
	    if(catPkgHt == null){
	        mProgress = -100;  // model undefine !
	        return;
	    }
	    
	    // The id is lowercased to match the map keys.
	    if(!catPkgHt.containsKey(categoryId.toLowerCase())){
	        Log.e(TAG, "Category ID Undefine: " + categoryId);
            mProgress = -200;  // category id undefine
            return;    	        
	    }else{
	        mProgress = 0;    // in process
	        ArrayList pkgList = (ArrayList) catPkgHt.get(categoryId.toLowerCase());
            // Every package is checked first, so nothing is broadcast when any one of them is
            // missing.
            if(!checkAllPkgExist(pkgList)){
                Log.e(TAG, "Application Not Exist.");
                mProgress = -200;
                return;
            }
            
            for(int i = 0; i < pkgList.size(); i++){
                String pkgName = (String) pkgList.get(i);
                mInProcPkgList.add(pkgName);
                mProcResultMap.put( pkgName, new Integer(PKG_START) );
                // Packages earlier in the list have already been broadcast when this fails; -2000
                // then stays in mProgress because getProgress skips recomputing while it is
                // negative.
                if( !createPackageFolder(pkgName) ){
                    mProgress = -2000;  // create package dir fail.
                    return;
                }
                
                Intent intent = new Intent();
                intent.setAction("com.htc.android.pcsync.START_BACKUP");
                intent.putExtra("WORKING_FOLDER", mWorkingFolder[0] + File.separator
                        + mModel + File.separator + pkgName);
                intent.putExtra("PKG_NAME", pkgName);
                sendBroadcast(intent);
                Log.d(TAG, "Broadcast BackupAction. PackageName=" + pkgName);
            }
	    }	
	    
	    Log.i(TAG, "< executeBackup()");
	}

	/**
	 * getApplicationInfo throws for the first package that is not installed, which ends the loop;
	 * pkg still holds that name for the log. An empty list returns true.
	 */
	private boolean checkAllPkgExist(ArrayList pkgList){
      PackageManager pm = getPackageManager();
      String pkg = "";
      boolean ifAllExist;
      try{
      	  for(Object i : pkgList){
      	      pkg = (String)i;
              pm.getApplicationInfo( pkg, 0);
      	  }
          ifAllExist = true;
      }catch(PackageManager.NameNotFoundException e){
          Log.e(TAG, "Application Not Found: " + pkg );
          ifAllExist = false;
      }
      
      return ifAllExist;
	}
	
	/**
	 * Puts airplane mode back on a separate thread without waiting, clears the status flag and
	 * closes the lock screen; it always returns true.
	 */
	public boolean endBackup(){
	    boolean processResult = true;
	    Log.i(TAG, "> endBackup()");
	    
	    inProcess = false;
	    
	    if(!orginalAirplaneModeOn){
	        Thread th = new Thread (new Runnable(){
	            public void run(){
	                setAirplaneModeOn(false);
	            }
	        });
	        th.start();
	    }

	    setBRInProgress(false);
	    closeLockScreen();

        Log.i(TAG, "< endBackup()");
	    return processResult;
	}
	
	/* Restore Start */
	public boolean initRestore(){
	    // initRestore works like initBackup, but it neither checks storage nor wipes the working
	    // folder, because restore reads what is already there; it also skips the lock-screen wait.
	    boolean initOk = true;

        Log.i(TAG, "> initRestore()");

        mProcResultMap = new Hashtable<String, Integer>();
        mInProcPkgList = new ArrayList();
    
        mProgress = 0;
    
        inProcess = false;
        isAirplaneModeOn = false;
        
        startLockScreen(BackupRestoreLockScreen.BRTYPE_RESTORE);

        setBRInProgress(true);
            
        orginalAirplaneModeOn = isAirplaneModeOn();       
        Log.d(TAG, "Current Fly Mode:" + orginalAirplaneModeOn);
        if(!orginalAirplaneModeOn){
            Log.d(TAG, "Turn On Fly Mode.");
            Thread th = new Thread(new Runnable() {
                public void run() {
                    setAirplaneModeOn(true);
                }
            });
            th.start();
        }
        Log.i(TAG, "< initRestore()");
	    
	    return initOk;
	}

	public boolean restore(final String categoryId){
        Thread th = new Thread(new Runnable(){
            public void run(){
                executeRestore( categoryId );
            }
        },"RestoreThread");
            
        th.start();

        return true;

    }

	/**
	 * executeRestore expects exactly one model folder under the root, and its name becomes
	 * restoreModel, which can differ from the current device model. Each entry in that folder is
	 * taken as a package folder that must contain exactly one version folder, and its name is
	 * passed along with the START_RESTORE broadcast.
	 */
	private void executeRestore(String categoryId){
        Log.i(TAG, "> executeRestore()");

	    ifBRSuccess = false;

        File workingFolder = new File(mWorkingFolder[0]);
        if(!workingFolder.exists()){   // check root of working folder
            Log.e(TAG, "Restore Working Folder Not Exist:" + mWorkingFolder[0]);
            mProgress = -2010;
            return;
        }
        
        String restoreModel;
        File modelFolder;
        String[] subFile = workingFolder.list();
        
        // This amounts to length == 1; an empty root or several model folders gives -2020.
        if((subFile.length > 0) && (subFile.length <= 1)){    // check model folder
	        restoreModel = subFile[0];
	        Log.d(TAG, "Restore Model:" + restoreModel);
	        modelFolder = new File(mWorkingFolder[0] +
	                File.separator + restoreModel);
        }else{
            Log.e(TAG, "Get Model Folder Fail!");
            mProgress = -2020;
            return;
    	}
        
        String restoreVersion;
        
        String[] pkgList = modelFolder.list();
        // The progress is reset only after the model folder has been accepted.
        mProgress = 0;
	    
        for(int i = 0; i < pkgList.length; i++){
            String pkgName = pkgList[i];
            mInProcPkgList.add(pkgName);
            mProcResultMap.put(pkgName, new Integer(PKG_START));
            File pkgFolder = new File(mWorkingFolder[0] + File.separator
                    + restoreModel + File.separator + pkgName);
            String[] versionFolder = pkgFolder.list();
            if((versionFolder.length > 0) && (versionFolder.length <= 1)){    // check version folder
                restoreVersion = versionFolder[0];
                Log.d(TAG, "Restore Version:" + restoreVersion);

                Intent intent = new Intent();
                intent.setAction("com.htc.android.pcsync.START_RESTORE");
                intent.putExtra("WORKING_FOLDER", mWorkingFolder[0] + File.separator
                        + restoreModel + File.separator + pkgName);
                intent.putExtra("PKG_NAME", pkgName);
                intent.putExtra("RESTORE_MODEL", restoreModel);
                intent.putExtra("RESTORE_VERSION", restoreVersion);
                sendBroadcast(intent);
                Log.d(TAG, "Broadcast RestoreAction. PackageName=" + pkgName);
            }else{
                Log.e(TAG, "Get Version Folder Fail!");
                // This package stays at PKG_START while the loop goes on with the others, and the
                // overall progress keeps reading -2030.
                mProgress = -2030;
            }
        }
        
        Log.i(TAG, "< executeRestore()");
    }
	
	/**
	 * Does the same as endBackup, then reboots the device through the su command; reboot blocks
	 * until that command returns.
	 */
	public boolean endRestore(){
	    boolean processResult = true;

	    Log.i(TAG, "> endBackup()");
        inProcess = false;
            
        if(!orginalAirplaneModeOn){
            Thread th = new Thread (new Runnable(){
                public void run(){
                    setAirplaneModeOn(false);
                }
            });
            th.start();
        }

        setBRInProgress(false);
        closeLockScreen();
        reboot();
        Log.i(TAG, "< endBackup()");
	    return processResult;
	}
	
	/**
	 * getProgress recomputes only while mProgress is not negative. For example, with 4 packages
	 * where 3 are at 100 and 1 is at 0, the result is 3/4*100 = 75. The first negative code found
	 * becomes mProgress and is returned from then on. Hashtable enumeration order is unspecified,
	 * so when several packages fail, which code gets reported is not fixed.
	 */
	public String getProgress(){
	    int size;
	    float p;
	    Log.d(TAG, ">getProgress()");
	    
	    if(mProgress >= 0){
    	    Enumeration<String> e = mProcResultMap.keys();
    	    
    	    size = mProcResultMap.size();
    	    boolean anyFail = false;
    	    int okCnt = 0;
    	    while(e.hasMoreElements()){
        	    String pkgName = e.nextElement();
        	    Integer rtnCode = mProcResultMap.get(pkgName);
        	    
        	    if(rtnCode.intValue() == PKG_SUCCESS){
        	        okCnt++;
        	    }else if(rtnCode.intValue() < 0){
        	        anyFail = true;
        	        mProgress = rtnCode;
        	        break;
        	    }
        	}
    	    
    	    if(!anyFail){
                // With an empty map this is 0f/0, which is NaN, and casting NaN to int gives 0.
                p = (float)((float)okCnt/size * 100.0);
                mProgress = (int)p;	        
    	    }
    	    Log.d(TAG, "<getProgress() \n Progress=" + mProgress);
    	    
	    }
	    return Integer.toString( mProgress );	
	}

	/**
	 * Runs on the main thread. A report with no RETURN_CODE defaults to 0 and counts as success.
	 * Any action other than the backup report is labelled restore, since only the two report
	 * actions are registered.
	 */
	private class BMReceiver extends BroadcastReceiver{	    
	    @Override
	    public void onReceive(Context context, Intent intent){
	        String action = intent.getAction();
	        String pkgName = intent.getStringExtra("PKG_NAME");
	        String act;

	        int rtnCode = intent.getIntExtra("RETURN_CODE", 0);
	     
	        if(action.equals("com.htc.android.pcsync.BACKUP_REPORT")){
	            act = "backup";
	        }else{
	            act = "restore";
	        }
	        
	        Log.d(TAG, "Receive Report! package=" + pkgName + " action="
	                + action + " ReturnCode=" +rtnCode);
	        
	        if(mInProcPkgList.contains(pkgName)){
    	        if(rtnCode < 0){
    	            Log.d(TAG, "Package=" + pkgName + " " + act + " fail!");
    	            mProcResultMap.put(pkgName, new Integer(rtnCode));
    	        }else{
    	            Log.d(TAG, "Package=" + pkgName + " " + act + " success!");
    	            mProcResultMap.put(pkgName, new Integer(PKG_SUCCESS));    // success
    	        }	            
	        }
	    }
	}
	
	/**
	 * Walks the XML as a state machine. A model tag takes its first attribute as the name and
	 * starts a new category table. A category tag takes its first attribute as the id and starts a
	 * new package list, and a package tag's following text is added to that list. Closing tags
	 * store copies into the table and into mModelCatHt. A parse error is logged, and models
	 * already stored stay in the map.
	 */
	private void parseDevCategoryMap(){
        try{
  	        int eventType;
	          XmlPullParser xpp = getResources().getXml(R.xml.dev_category_map);
	          
	          Hashtable tmpCatPkgListHt = new Hashtable();
	          String model = "" , category = "";
	          ArrayList tmpPkgList = new ArrayList();
  
	          eventType = xpp.getEventType();
	          
	          while(eventType != XmlPullParser.END_DOCUMENT) {	              
	              if(eventType == XmlPullParser.START_TAG) {
                  String tag = xpp.getName();
                  if(tag.equals("model")){
                      model = xpp.getAttributeValue(0);
                      category = "";
                      tmpCatPkgListHt = new Hashtable();
                  }else if(tag.equals("category")) {
                      category = xpp.getAttributeValue(0);
                      tmpPkgList = new ArrayList();
                  }else if(tag.equals("package")){
                      // This moves to the text event; the loop's own next() then moves past it.
                      eventType = xpp.next();
                      String pkgName = xpp.getText();
                      tmpPkgList.add(pkgName);
                  }
                  } else if(eventType==XmlPullParser.END_TAG) {
                      String tag = xpp.getName();
                      if(tag.equals("category")){
                          ArrayList pkgList = new ArrayList();
                          pkgList = (ArrayList)tmpPkgList.clone();
                          tmpCatPkgListHt.put(category, pkgList);
                      }else if(tag.equals("model")){
                          Hashtable catPkgListHt = new Hashtable();
                          catPkgListHt = (Hashtable)tmpCatPkgListHt.clone();
                          mModelCatHt.put(model, catPkgListHt);
                      }
                  }
	              
	              eventType = xpp.next(); 
	            }
  	      }catch(XmlPullParserException e){
  	          Log.e(TAG, getExceptionStack(e));
  	      }catch(FileNotFoundException e){
  	          Log.e(TAG, getExceptionStack(e));
          }catch(IOException e){
              Log.e(TAG, getExceptionStack(e));
          }	      
	  }

    private String getModel(){
        // Lowercased so it matches the map keys; a missing property gives "unknown".
        return SystemProperties.get("ro.product.model", "Unknown").toLowerCase();
	}
	
	private void reboot(){
        try
        {
            Log.d(TAG, "Rebooting...");			        
            // waitFor blocks the calling thread until the command exits; any exception is only
            // logged.
            Process p=Runtime.getRuntime().exec(REBOOT_COMMAND);			        
            int rtncode;
            rtncode = p.waitFor();			        
            Log.d(TAG, "Reboot Return Code=" + rtncode);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Reboot Fail! " );
            ex.printStackTrace();
        }
	}
	
	private void startLockScreen(int type) {
	    Intent i = new Intent();
	    // Names the activity explicitly and passes the backup or restore type in the type extra.
	    i.setClassName(this, "com.htc.android.psclient.BackupRestoreLockScreen");
	    i.putExtra("type", type);
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(i);
	}
	
	private void closeLockScreen(){
	    Intent i = new Intent();
	    // The service holds no reference to the lock screen activity, so closing it is requested
	    // by broadcast.
	    i.setAction("com.htc.android.pcsync.CLOSE_CLOCK_SCREEN");
	    sendBroadcast(i);
	}
	
	/**
	 * Writes the setting, broadcasts the change with a state extra, then polls once a second until
	 * the service-state callback sets isAirplaneModeOn to match. That callback arrives through
	 * handler on the main looper, so calling this on the main thread would never return.
	 */
	private void setAirplaneModeOn(boolean enabling){
        Settings.System.putInt(getContentResolver(), 
                Settings.System.AIRPLANE_MODE_ON, enabling ? 1 : 0);
        
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabling);
        sendBroadcast(intent);
        // wait until the service state reports the new mode
        while(isAirplaneModeOn != enabling){
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){}	   
        }
        Log.d(TAG, "Set Fly Mode:" + enabling);
	}
	
	private boolean isAirplaneModeOn(){
        // Reads the stored setting rather than the radio state; it is used to record the original
        // mode.
        return Settings.System.getInt(getContentResolver(), 
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

    /**
     * Created during service construction, so it handles messages on the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what){
            case EVENT_SERVICE_STATE_CHANGED:
                onAirplaneModeChanged();
                break;
            case STOP_TIMER:
                mTimer.cancel();
                Log.i(TAG, "Backup AP return, Cancel Timer.");
                break;
            default:
                break;
            }
        }
    };

    private void onAirplaneModeChanged(){
        Log.d(TAG, "AirplaneModeChanged()");
        ServiceState serviceState = mPhoneStateReceiver.getServiceState();
        
        // Airplane mode is inferred from the radio being powered off, so any other power-off also
        // reads as on.
        isAirplaneModeOn =(serviceState.getState()== ServiceState.STATE_POWER_OFF);

        Log.d(TAG, "isAirplaneModeOn=" + isAirplaneModeOn);
    }

    /**
     * Stores status 1 for a running session and 0 otherwise. If the provider has no rows it
     * inserts one; if it has rows, every row is updated.
     */
    private void setBRInProgress(boolean isRun){
        
        int status;
        if(isRun){
            status = 1;
        }else{
            status = 0;
        }
        
        final ContentResolver resolver = getContentResolver();
                
        final Cursor cursor = resolver.query(PCSyncStatusProviderUtil.CONTENT_URI, null, null, null, null);

        final ContentValues values = new ContentValues();
        
        values.put("status", Integer.valueOf(status));
        
        if (cursor.getCount() == 0 ) {
            resolver.insert(PCSyncStatusProviderUtil.CONTENT_URI, values);
        } else {
            resolver.update(PCSyncStatusProviderUtil.CONTENT_URI, values, null, null);
        }
                
         cursor.close();	        
    }


	/**
	 * Deletes depth first so each directory is already empty when it is removed; failures are
	 * ignored and callers check existence afterwards.
	 */
	private void deleteFolder(String filepath){
		File delFolder = new File(filepath);
		if(!delFolder.exists()){
			return;
		}
		
		if(delFolder.isDirectory()){
			String[] subFiles = delFolder.list();
			for(String subfile : subFiles){
				String absFileStr = filepath + File.separator + subfile;					
				deleteFolder(absFileStr);
			}
			delFolder.delete();			
		}else{
			delFolder.delete();
		}		
	}

	/**
	 * Turns the stack trace into a string so it can be passed to Log.e.
	 */
	private String getExceptionStack(Exception ex){
		String exceptionStack = null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		exceptionStack = sw.toString();
		return exceptionStack;
	}
}
