package com.htc.musicenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void dataFeeDialogIsFoundByItsActionAndShowsItsStrings() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(DialogActivity.ACTION_SHOW_DATA_FEE_WARNING);
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(DialogActivity.class.getName(), ri.activityInfo.name);
        intent.setClassName(app, ri.activityInfo.name);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        DialogActivity a = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        System.out.println("ACTION " + a.getIntent().getAction() + " " + a.getIntent());
        System.out.println("LATEST " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " " + org.robolectric.shadows.ShadowDialog.getShownDialogs());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.data_fee_yes), yes.getText().toString());
    }
}
