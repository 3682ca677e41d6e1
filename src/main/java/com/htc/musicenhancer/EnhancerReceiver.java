/*
 * Handles three broadcast actions. A start-music broadcast opens the playback viewer. A
 * first-download broadcast shows DialogActivity's data-fee warning. A cancel-notification
 * broadcast shows the connection-failure dialog when EnhancerUtils reports a failed connection,
 * and otherwise restarts EnhancerService with action_activity_on_start. Any other action is
 * ignored.
 */
package com.htc.musicenhancer;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.musicenhancer.util.EnhancerUtils;
import com.htc.musicenhancer.util.Log;

public class EnhancerReceiver extends BroadcastReceiver {
	
	private static final String TAG = "[EnhancerReceiver]";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "DownloadAlbumArtReceiver onReceive");
		if ("action_start_music_activity".equals(intent.getAction())) {
			Log.i(TAG, "Received ACTION_START_MUSIC_ACTIVITY");

			Intent i = new Intent("com.htc.music.PLAYBACK_VIEWER");
			// NEW_TASK is needed because a receiver's context has no activity task. Each
			// startActivity catches ActivityNotFoundException, so a missing target is only logged.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Music activity not found.");
			}
		} else if ("com.htc.musicenhancer.action_first_download".equals(intent.getAction())) {
			Log.i(TAG, "Received ACTION_FIRST_AUTO_DOWNLOAD");
			
			Intent i = new Intent(DialogActivity.ACTION_SHOW_DATA_FEE_WARNING);
			// Accepting the dialog later starts EnhancerService with this action, because
			// DialogActivity forwards the value of DOWNLOAD_ACTION.
			i.putExtra(DialogActivity.DOWNLOAD_ACTION, "action_activity_on_start");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "dialog activity not found.");
			}
		} else if ("com.htc.musicenhancer.action_press_cancel_notif".equals(intent.getAction())) {
			Log.i(TAG, "Received ACTION_PRESS_CANCEL_NOTIF");
			if(EnhancerUtils.isConnectionFail(context)) {
				Intent i = new Intent(DialogActivity.ACTION_SHOW_CONNECTION_FAIL);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				try {
					context.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "dialog activity not found.");
				}
			} else {
				// The explicit class name sends this intent to EnhancerService inside this app.
				Intent startDownload = new Intent("action_activity_on_start");
				startDownload.setClassName(context, EnhancerService.class.getName());
				context.startService(startDownload);
			}
		}
	}
}
