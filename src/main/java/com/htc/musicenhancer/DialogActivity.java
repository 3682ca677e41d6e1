/*
 * An activity without a title bar that shows one of two alert dialogs, chosen in onStart by the
 * launching intent's action and built through the managed showDialog/onCreateDialog path. In the
 * data-fee warning, the positive button starts EnhancerService with the launching intent's extras
 * and clears a stored preference flag. Its negative button writes auto_download 0 to the
 * download-settings provider and broadcasts action_cancel_download. In the connection-failure
 * dialog, the positive button opens wireless settings. Every button path finishes the activity,
 * and a shared dismiss listener finishes it when a dialog closes another way.
 */
package com.htc.musicenhancer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.htc.musicenhancer.provider.DownloadStore;
import com.htc.musicenhancer.util.Log;
import com.htc.widget.HtcAlertDialog;

public class DialogActivity extends Activity {
	
	private static final String TAG = "[EnhancerService]";
	
	/**
	 * Intent actions that select the dialog onStart shows. DOWNLOAD_ACTION names the extra holding
	 * the action forwarded to EnhancerService when the user accepts the data-fee warning.
	 */
	public static String ACTION_SHOW_DATA_FEE_WARNING = "action_show_data_fee_warning";
	public static String ACTION_SHOW_CONNECTION_FAIL = "action_show_connection_fail";
	public static String DOWNLOAD_ACTION = "download_action";
	
    /**
     * Ids for the managed-dialog API. onCreateDialog maps each id to its builder, and any other id
     * falls through to the superclass.
     */
    private final int DIALOG_DATA_FEE_WARNING = 1;
    private final int DIALOG_CONNECTION_FAIL = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Dialog Activity onCreate");
		// This must run before setContentView, because Android refuses window-feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	protected void onPause() {
		super.onPause();
	}	

	protected void onResume() {		
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "Dialog Activity onStart");
		
		// This runs on every start, so returning to the activity shows the dialog again, and
		// showDialog reuses the dialog built for that id. An intent with neither action shows
		// nothing and does not finish the activity.
		Intent intent = getIntent();
		String action = intent.getAction();
		
		if (ACTION_SHOW_DATA_FEE_WARNING.equals(action)) {
			showDialog(DIALOG_DATA_FEE_WARNING);
		} else if (ACTION_SHOW_CONNECTION_FAIL.equals(action)) {
			showDialog(DIALOG_CONNECTION_FAIL);
		}
	}

	@Override	
	protected void onStop() {
		super.onStop();
	}
	   
    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
    	final Dialog dialog;
    	
        switch (id) {
        	case DIALOG_DATA_FEE_WARNING: {
        		dialog = createDataFeeWarningDialog();
        		break;
        	}
        	
        	case DIALOG_CONNECTION_FAIL: {
        		dialog = createConnectionFailDialog();
        		break;
        	}
        	
        	default:
        		dialog = super.onCreateDialog(id, args);
        }
        
        return dialog;
    }	
	
    @Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		default:
			// do nothing.
			break;
		}
	}
    
    /**
     * Finishes the activity when a dialog goes away, for example by the back key. The isFinishing
     * check skips a second finish when a button handler has already called it.
     */
    class DismissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (isFinishing() == false) {
            	finish();
            }
		}
    	
    }
    
    class DataFeeWarningDialogClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positive starts the service and stores false for the preference flag. Negative
			// switches auto download off and broadcasts a cancel. Both then finish.
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				startEnhanceService();
				saveFirstDownload(false);
				finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				setAutoUpdateSetting(0);
				cancelDownload();
				finish();
				break;
			default:
				Log.d(TAG, "unknown button clicked. which is = " + which);
				break;
			}
		}
    	
    }
    
    /**
     * Both buttons share one listener that switches on the button id. The dismiss listener covers
     * closing without a button.
     */
    private Dialog createDataFeeWarningDialog() {
        HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.auto_download).setIcon(android.R.drawable.ic_dialog_alert);

        DataFeeWarningDialogClickListener clickListener = new DataFeeWarningDialogClickListener();
        dialogBuilder.setPositiveButton(R.string.data_fee_yes, clickListener);
        dialogBuilder.setNegativeButton(R.string.data_fee_no, clickListener);
        dialogBuilder.setMessage(R.string.data_fee_dialog_msg);
        Dialog dialog = dialogBuilder.create();
        if(dialog != null) {
        	dialog.setOnDismissListener(new DismissListener());
        }
        return dialog;
    }
	
	/**
	 * The int goes as-is into the auto_download column. With no selection, the update applies to
	 * every row the provider matches at that URI.
	 */
	private void setAutoUpdateSetting(int isChecked) {
		Log.d(TAG, "DialogActivity autoUpdateAlbumArt");
		ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("auto_download", isChecked);
        cr.update(DownloadStore.DownloadSetting.CONTENT_URI, values, null, null);
	}
	
    private void startEnhanceService() {
    	Log.d(TAG, "DialogActivity startDownload");
    	
    	// The target action comes from the launching intent's DOWNLOAD_ACTION extra. For the
    	// first-download broadcast, EnhancerReceiver sets it to action_activity_on_start.
    	String action = getIntent().getStringExtra(DOWNLOAD_ACTION);
    	Intent intent = new Intent(action);
    	
    	// Only the auto-update action gets show_data_fee_dialog set to false. The launching
    	// intent's extras are copied afterwards, so a key with the same name there would replace
    	// this value.
    	if("action_auto_update_album".equals(action)) {
    		Log.i(TAG, "startEnhanceService auto update setting");
    		intent.putExtra("show_data_fee_dialog", false);
    	}
    	
    	if(getIntent().getExtras() != null) {
    		intent.putExtras(getIntent().getExtras()); 
    	}
    	
    	// The explicit component sends the intent to EnhancerService, whatever action was
    	// supplied.
    	intent.setClassName("com.htc.musicenhancer", "com.htc.musicenhancer.EnhancerService");

    	startService(intent);
    }
    
    private void cancelDownload() {
    	Intent intent = new Intent("action_cancel_download");
    	sendBroadcast(intent);
    }
    
	/**
	 * Stores the flag under fisrt_download in the private HtcMusicEnhancer preferences. apply
	 * writes to disk asynchronously, so the try only sees failures raised while the change is
	 * queued.
	 */
	private void saveFirstDownload(boolean save) {
		Log.d(TAG, "DialogActivity saveFirstDownload");
		
		SharedPreferences preferences = getSharedPreferences("HtcMusicEnhancer",
        		Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit(); 
        ed.putBoolean("fisrt_download", save);
        try {
        	ed.apply(); 
		} catch (Exception ex) {
			Log.e(TAG, "DialogActivity saveFirstDownload apply ex =  " + ex.getMessage());
		}
	}
	
	class ConnectionFailDialogClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:					
		        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves
		        // it. This activity finishes right after launching it.
		        Intent intentSetting = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		        intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        intentSetting.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		        startActivity(intentSetting);
		        
		        finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				finish();
				break;
			default:
				Log.d(TAG, "unknown button clicked. which is = " + which);
				break;
			}
		}
		
	}
	
    /**
     * Built the same way as the data-fee dialog, differing only in its texts and listener.
     */
    private Dialog createConnectionFailDialog() {
        HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.connection_fail).setIcon(android.R.drawable.ic_dialog_alert);

        ConnectionFailDialogClickListener clickListener = new ConnectionFailDialogClickListener();
        dialogBuilder.setPositiveButton(R.string.connection_fail_dialog_go_to_setting, clickListener);
        dialogBuilder.setNegativeButton(R.string.connection_fail_dialog_ok, clickListener);
        dialogBuilder.setMessage(R.string.connection_fail_dialog_msg);
        Dialog dialog = dialogBuilder.create();
        if(dialog != null) {
        	dialog.setOnDismissListener(new DismissListener());
        }
        return dialog;
    }
}
