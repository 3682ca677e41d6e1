package com.htc.musicenhancer.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defining contracts for DownloadProvider
 *
 */

public class DownloadStore {
	
	/**
	 * AUTHORITY is declared below but is a compile-time constant, so this concatenation already
	 * sees its value during class initialization.
	 */
	public static final String CONTENT_AUTHORITY_SLASH = "content://" + DownloadStore.AUTHORITY + "/";
	
	public static final String EXTERNAL_DB_FOLDER = "/.htcmusthumbs/com.htc.music.providers.albumarts";
	public static final String ALBUM_ART_FOLDER = EXTERNAL_DB_FOLDER + "/albumarts";
	
	public static final String AUTHORITY = "music";
	
    public static final String IS_UPDATE_CURRENT = "is_update_current";
	public static final String ACTION_UPDATE_CURRENT_ALBUM = "action_update_current_album";
	public static final String ACTION_UPDATE_ALL_ALBUM = "action_update_all_album";
	public static final String ACTION_AUTO_UPDATE_ALBUM = "action_auto_update_album";
	public static final String ACTION_ACTIVITY_ONSTART = "action_activity_on_start";
	public static final String ACTION_DOWNLOAD_FINISH = "action_download_finish";
	public static final String ACTION_COMPLETE_ONE_DOWNLOAD = "action_complete_one_download";
	public static final String ACTION_CANCEL_DOWNLOAD = "action_cancel_download";
	public static final String ACTION_NOTIFICATION_DOWNLOADING = "action_notification_downloading";
	/**
	 * Action that MScannerReceiver sends to EnhancerService once the media scanner finishes on the
	 * primary external storage.
	 */
	public static final String ACTION_SYNC_MDPROVIDER = "action_sync_mdprovider";
	
    public static final String KEY_AUDIO_ID = "audio_id";
    public static final String KEY_ALBUM_ID = "album_id";
    public static final String KEY_ALBUMART_PATH = "albumart_path";
	
    // AlbumArt table
    public static final class AlbumArt implements AlbumArtColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/albumarts";
        public static final String ENTRY_CONTENT_TYPE = "vnd.android.cursor.item/albumart";
        /**
         * The provider never attaches an internal volume, so requests on this URI find no
         * database.
         */
        public static final Uri INTERNAL_CONTENT_URI = getContentUri("internal");
        public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");
        public static final String DEFAULT_SORT_ORDER = ALBUM_KEY;

        public static Uri getContentUri(String volumeName) {
            return Uri.parse("content://" + AUTHORITY + "/" + volumeName + "/albumart");
        }
    }

    /**
     * _id comes from BaseColumns; the other names are the albumart columns created by
     * DownloadProvider.updateDatabase.
     */
    public interface AlbumArtColumns extends BaseColumns {
        public static final String ALBUM_ID = "dl_album_id";
        public static final String ALBUM = "dl_album";
        public static final String ALBUM_KEY = "dl_album_key";
        public static final String DATA = "dl_data";
        public static final String DATA_BACKUP = "dl_data_backup";
        public static final String IS_FAILED = "dl_is_failed";
    }
    
    // Setting
    public static final class DownloadSetting implements SettingColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/none/downloadsetting");
    }
    
    public interface SettingColumns {
        /**
         * Column name in the setting cursor and key in ContentValues; the provider stores the
         * value under a different preference key, autodownload.
         */
        public static final String AUTO_DOWNLOAD = "auto_download";
    }
}
