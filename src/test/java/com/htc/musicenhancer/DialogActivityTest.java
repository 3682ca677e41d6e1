package com.htc.musicenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts DialogActivity the way Android would for this intent: resolved by its action. */
    private DialogActivity open(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(DialogActivity.class.getName(), ri.activityInfo.name);
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        // Robolectric's showDialog asks only onCreateDialog(int); the platform asks the
        // onCreateDialog(int, Bundle) that the activity overrides, so the test makes that call.
        AlertDialog dialog = (AlertDialog) activity.onCreateDialog(shadowOf(activity).getLastShownDialogId(), null);
        dialog.show();
        return activity;
    }

    @Test
    public void dataFeeWarningOpensByItsActionWithItsStrings() {
        DialogActivity activity = open(new Intent(DialogActivity.ACTION_SHOW_DATA_FEE_WARNING));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.data_fee_dialog_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.auto_download), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.data_fee_yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.data_fee_no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelNotificationWhileOfflineShowsConnectionFailWithSettingsAndOk() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("com.htc.musicenhancer.action_press_cancel_notif"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.ACTION_SHOW_CONNECTION_FAIL, shown.getAction());

        DialogActivity activity = open(shown);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.connection_fail_dialog_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.connection_fail_dialog_go_to_setting),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        activity = open(shown);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.connection_fail_dialog_ok),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
