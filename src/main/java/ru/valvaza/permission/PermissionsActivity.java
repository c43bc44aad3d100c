/*
 * Asks the system for the permissions from its intent that are still missing, optionally after an
 * explanatory dialog. It finishes once the system answers or once nothing is missing. While it
 * exists, it publishes itself in CAPSPermissions.window so CAPSPermissions.close can finish it.
 * onDestroy clears that field and the running flag, which lets the next requestPermissions open a
 * new window.
 */
package ru.valvaza.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

import ru.valvaza.capsservice.R;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.SysApiHelper;

/**
 * Окно запроса разрешений, которое открывает CAPSPermissions. Запрашивает у системы те
 * разрешения из EXTRA_PERMISSIONS, которых ещё нет, и закрывается с ответом пользователя.
 */
public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_PREPARE_DIALOG = "prepareDialog";
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CAPSPermissions.window = this;

        // The dialog cannot be cancelled, so the request starts only after OK is pressed.
        if (getIntent().getBooleanExtra(EXTRA_PREPARE_DIALOG, false)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.permissions_prepare)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> request())
                    .show();
        } else {
            request();
        }
    }

    private void request() {
        ArrayList<String> list = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        ArrayList<String> missing = new ArrayList<>();
        if (list != null) {
            for (String permission : list) {
                if (SysApiHelper.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        // Everything is already granted: the window closes at once, without asking the system or
        // counting a request.
        if (missing.isEmpty()) {
            finish();
            return;
        }
        CAPSPermissions.countRequest++;
        CAPSLog.i(PermissionsActivity.class, "Request:" + missing + ", count:" + CAPSPermissions.countRequest);
        SysApiHelper.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both arrays are bounded because the system may return them empty when the request is
        // interrupted.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            CAPSLog.i(PermissionsActivity.class, permissions[i] + ":" + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
        }
        // Closes whatever the answer was; the grants are only logged here.
        finish();
    }

    @Override
    protected void onDestroy() {
        CAPSPermissions.window = null;
        CAPSPermissions.running = false;
        super.onDestroy();
    }
}
