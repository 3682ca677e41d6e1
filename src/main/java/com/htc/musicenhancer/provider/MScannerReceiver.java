/*
 * Starts EnhancerService with ACTION_SYNC_MDPROVIDER when the media scanner reports that it has
 * finished scanning the primary external storage directory. Other actions, other paths and
 * broadcasts without data are ignored.
 */
package com.htc.musicenhancer.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.htc.musicenhancer.EnhancerService;
import com.htc.musicenhancer.util.Log;

public class MScannerReceiver extends BroadcastReceiver{
    private static final String TAG="[MScannerReceiver]";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing context, intent or action ends handling without logging.
        if(context==null||intent==null||intent.getAction()==null)return;
        String action = intent.getAction();
        Log.d(TAG, "onReceive: "+action);
        if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            if (intent.getData() != null) {
                String path = intent.getData().getPath();
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Only an exact match with the primary external storage path triggers the sync.
                if (path != null && TextUtils.equals(path, sdcardPath)) {
                    Intent i= new Intent(DownloadStore.ACTION_SYNC_MDPROVIDER);
                    i.setClass(context, EnhancerService.class);
                    context.startService(i);
                }
            }
        }
    }
    
    
}
