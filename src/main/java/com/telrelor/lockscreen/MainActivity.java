/*
 * Entry screen. It starts LockScreenService when that is not running, then routes the user: stored
 * credentials open ProfileActivity and end this screen, and otherwise the consent layout or the
 * location permission flow is shown. Login and signup screens are started with request code 9999,
 * and a result of 1 from them closes this screen. Consent is stored as "agreed" in the "telrelor"
 * preferences by agreeClick or AgreeDialogListener, and both then continue with
 * startupCheckPermission. That method asks through a dialog and requestPermission, and
 * onRequestPermissionsResult enables GPS once fine location is granted.
 */
package com.telrelor.lockscreen;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the permission batch in requestPermission, checked in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_GPS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The service is started before any login check, so it runs whether or not a user is
        // logged in.
        startService();

        setContentView(R.layout.activity_main);

        setTheme(R.style.AppTheme);

        SharedPreferences prefs = getSharedPreferences("telrelor", MODE_PRIVATE);

        String code = prefs.getString("code", "");
        String user = prefs.getString("user", "");
        boolean agreed = prefs.getBoolean("agreed", false);

        // Both values must be non-empty; LoginActivity writes them together after a successful
        // login.
        if (code.length() > 0 && user.length() > 0) {
            startActivity(new Intent(MainActivity.this, ProfileActivity.class));
            finish();
            return;
        }
        else {
            // On the first run the consent layout is shown; agreeing continues to the permission
            // check.
            if (!agreed)
                getUserConsent();
            else startupCheckPermission();
        }

        String phone = prefs.getString("phone", "");
        // A stored phone of at least 11 characters opens LoginActivity. This is reached only
        // when not logged in.
        if (phone != null && phone.length() >= 11) {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivityForResult(intent, 9999);
        }

        getWindow().setStatusBarColor(getResources().getColor(R.color.white));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Only fine location is checked. When it is already granted, location_enabled is set without
     * calling enableGPS, which only the permission result below does; otherwise a dialog's OK
     * button starts the request.
     */
    void startupCheckPermission() {
        if (checkPermission())
            location_enabled = true;
        else {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme);

            dlgAlert.setTitle(getString(R.string.app_name));
            dlgAlert.setMessage(getString(R.string.permission_prompt));
            dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestPermission();
                }
            });
            dlgAlert.show();
        }
    }

    /**
     * myAction comes from a string resource parsed as an int, so a non-numeric value throws
     * NumberFormatException here. Value 1 on Android O and later uses startForegroundService,
     * which requires the service to call startForeground soon; its onCreate does this through
     * beginForeground.
     */
    public void startService() {
        if (!isMyServiceRunning(LockScreenService.class)) {
            Intent intent = new Intent(MainActivity.this, LockScreenService.class);

            int what = Integer.parseInt(getString(R.string.myAction));

            intent.putExtra("myAction", what);

            boolean startFront = (what == 1);
            if (startFront && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                ContextCompat.startForegroundService(this, intent);
            else
                startService(intent);
        }

    }

    /**
     * Passes the typed phone so LoginActivity skips the SIM lookup.
     */
    public void loginClick(View view) {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);

        EditText phoneText = (EditText)findViewById(R.id.phone_input);
        intent.putExtra("phone", phoneText.getText().toString());

        startActivityForResult(intent, 9999);
    }

    public void signupClick(View view) {
        Intent intent = new Intent(MainActivity.this, SignupActivity.class);

        EditText editText = (EditText)findViewById(R.id.phone_input);
        intent.putExtra("phone", editText.getText().toString());

        startActivityForResult(intent, 9999);
    }

    /**
     * No phone extra, so LoginActivity fills the field from the SIM.
     */
    public void newLoginClick(View view) {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivityForResult(intent, 9999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 9999 is shared by the login and signup screens; result 1 closes this screen
        // too.
        if (requestCode == 9999 && resultCode == 1) finish();
    }

    /**
     * Set once fine location is known to be granted, either at startup or after the request.
     */
    boolean location_enabled = false;

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {

        // Five permissions are asked in one request, but only grantResults[0], fine location, is
        // checked in the result.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

        ActivityCompat.requestPermissions(this, permissions, REQUEST_GPS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_GPS) {
            if (grantResults.length > 0) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LockScreenApplication application = (LockScreenApplication)getApplication();
                    application.enableGPS();
                    location_enabled = true;
                }
            }
        }
    }

    /**
     * Matches both the class name and this package among running services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && service.service.getPackageName().equals(getPackageName())) {
                Log.i ("isMyServiceRunning?", true+"" + service.service.getPackageName());
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", false+"");
        return false;
    }

    public void agreementClick(View view) {
        startActivity(new Intent(MainActivity.this, AgreementActivity.class));
    }

    public void privacyClick(View view) {
        Intent intent = new Intent(MainActivity.this, AgreementActivity.class);
        intent.putExtra("privacy", 1);
        startActivity(intent);
    }

    /**
     * Stores consent synchronously, continues to the permission check, then hides the consent
     * layout.
     */
    public void agreeClick(View view) {

        SharedPreferences prefs = getSharedPreferences("telrelor", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("agreed", true);
        editor.commit();

        startupCheckPermission();

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.agree_layout);
        layout.setVisibility(View.INVISIBLE);
    }

    /**
     * Declining consent closes the screen without storing anything, so consent is asked again on
     * the next launch.
     */
    public void disagreeClick(View view) {
        finish();
    }

    public void getUserConsent() {

        RelativeLayout l = (RelativeLayout)findViewById(R.id.agree_layout);
        l.setVisibility(View.VISIBLE);
    }
}
