/*
 * Main menu that fetches a JSON config from a server on creation and caches selected fields in
 * "JSON_DATA" preferences, which DLActivity reads. It also opens an update link when the reported
 * app version is not "1". The buttons rename the game's OBB directory to a backup name and back,
 * open DLActivity or ToolActivity behind a one-second progress dialog, launch the game if it is
 * installed, or end the process. The request object and its listener live in static fields that
 * initialize sets and initializeLogic uses, so Server must call them in that order.
 */
package com.galtedor.itool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtedor.itools.RequestNetwork;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    Button BackupObb, RestoreObb, GetObb, OpenGame;
    private AdView mAdView;
    ImageView ExitApp;
    TextView TutorialVideo;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Static, so every Server call replaces the request and listener for all instances.
     */
    private static RequestNetwork requestNetwork;
    private static RequestNetwork.RequestListener requestListener;
    private ProgressDialog pDialog;
    /**
     * Replaced by each parsed response; it is only read inside the listener.
     */
    private static HashMap<String, Object> hashmap = new HashMap<>();

    public static void Server(final Context _context, Activity thisActivity) {
        initialize(_context, thisActivity);
        initializeLogic();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the layout is set, so getDialog never returns null once onCreate has run.
        pDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseMessaging.getInstance().subscribeToTopic("notification");

        Init();
        // The request runs asynchronously; its response may arrive after the permission prompt
        // below has appeared.
        Server(this, MainActivity.this);
        StorageInit();
        onClickListenerMenu();
        setup_ads();
    }

    private void setup_ads() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void StorageInit() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!checkPermission()) {
                requestPermission();
            }
        }
    }

    /**
     * The listener captures the given activity and uses it both for preferences and to start the
     * update intent.
     */
    public static void initialize(final Context _context, Activity activity) {
        requestNetwork = new RequestNetwork(activity);
        requestListener = new RequestNetwork.RequestListener() {
            @Override
            public void onResponse(String tag, String response) {
                try {
                    // Gson reads untyped JSON numbers as Double, so a numeric value such as 1
                    // would be stored by toString as "1.0". Only JSON strings are stored exactly.
                    hashmap = new Gson().fromJson(response, new TypeToken<HashMap<String, Object>>(){}.getType());

                    SharedPreferences.Editor spe = activity.getSharedPreferences("JSON_DATA", Context.MODE_PRIVATE).edit();
                    // A missing key makes get return null, and toString then throws; a malformed
                    // or empty response fails the same way. The catch returns before apply, so no
                    // key from that response is saved and the earlier cached values stay.
                    spe.putString("OBB_VER", hashmap.get("OBBVER").toString());
                    spe.putString("OBB_LINK", hashmap.get("OBB").toString());
                    spe.putString("ANT_VER", hashmap.get("ANTVER").toString());
                    spe.putString("ANT_ONL", hashmap.get("ANT_ON").toString());
                    spe.putString("ANT_OFFL", hashmap.get("ANT_OFF").toString());
                    spe.putString("TUT_LINK", hashmap.get("TUTOL").toString());
                    spe.putString("STAT_TEXT", hashmap.get("STATUS").toString());
                    spe.putString("APP_VERS", hashmap.get("APP_VER").toString());
                    spe.putString("GPL_LINK", hashmap.get("GPLAY").toString());
                    spe.apply();
                } catch (RuntimeException e) {
                    return;
                }

                // The values are read back from preferences instead of the map; apply updates the
                // in-memory copy at once, so the new values are visible here.
                SharedPreferences sharedPreferences = activity.getSharedPreferences("JSON_DATA", Context.MODE_PRIVATE);
                String AppVerUpdate = sharedPreferences.getString("APP_VERS", "");
                String AppUpdateLink = sharedPreferences.getString("GPL_LINK", "");

                // Any value other than the string "1", including an empty one, opens GPL_LINK in a
                // viewer. For example, "2" or "1.0" both trigger the update toast.
                if(!"1".equals(AppVerUpdate)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdateLink));
                    activity.startActivity(intent);
                    Toast.makeText(activity, "New Update Available!", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onErrorResponse(String tag, String message) {
            }
        };
    }

    private static void initializeLogic() {
        // The URL comes from the system property itool.server when it is set, otherwise from the
        // built-in default.
        requestNetwork.startRequestNetwork("GET", System.getProperty("itool.server", "https://pastebin.com/raw/EXAMPLE0"), "", requestListener);
    }

    private void Init() {
        BackupObb = findViewById(R.id.backup);
        RestoreObb = findViewById(R.id.restore);
        GetObb = findViewById(R.id.get_obb);
        OpenGame = findViewById(R.id.open_game);
        ExitApp = findViewById(R.id.exit_app);
        TutorialVideo = findViewById(R.id.footer_text);
    }

    public void onClickListenerMenu() {
        final Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Backup renames the whole OBB directory to a sibling name. renameTo returns false, for
        // example when the source directory does not exist, and the toast reports that result.
        BackupObb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File obb_file = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dts.freefireth");
                File backup_obb_file = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dts.freefireth123");
                boolean done = obb_file.renameTo(backup_obb_file);
                Toast.makeText(v.getContext(), done ? "Backup Done" : "Backup Failed",Toast.LENGTH_SHORT).show();
                vibe.vibrate(100);
            }
        });

        // The reverse of backup; it fails if no backup directory exists.
        RestoreObb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File restore_backup_file = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dts.freefireth123");
                File obb_file_restore = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dts.freefireth");
                boolean done = restore_backup_file.renameTo(obb_file_restore);
                Toast.makeText(v.getContext(), done ? "Restore Done" : "Restore Failed",Toast.LENGTH_SHORT).show();
                vibe.vibrate(100);
            }
        });

        GetObb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(!isInternetAvailableCheck(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "No Internet Connection...", Toast.LENGTH_LONG).show();
                }
                else {
                    // The dialog is shown immediately, and the posted runnable starts the next
                    // screen one second later and then dismisses it.
                    if(getDialog() != null) {
                        getDialog().setMessage("Connecting, Please Wait...");
                        getDialog().show();
                    }
                    // The no-argument Handler binds to the current thread's looper, which is the
                    // main thread inside a click listener, so the runnable can touch the UI.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, DLActivity.class);
                            Toast.makeText(view.getContext(), "Download Center..",Toast.LENGTH_SHORT).show();
                            MainActivity.this.startActivity(intent);
                            getDialog().dismiss();
                        }
                    }, 1000);
                }
                vibe.vibrate(100);
            }
        });

        OpenGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameAct();
                vibe.vibrate(100);
            }
        });

        ExitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the whole process at once instead of finishing the activity stack.
                QuitAct();
            }
        });

        TutorialVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(!isInternetAvailableCheck(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "No Internet Connection...", Toast.LENGTH_LONG).show();
                }
                else {
                    if(getDialog() != null) {
                        getDialog().setMessage("Connecting, Please Wait...");
                        getDialog().show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, ToolActivity.class);
                            Toast.makeText(v.getContext(), "Miscellaneous Center..",Toast.LENGTH_SHORT).show();
                            MainActivity.this.startActivity(intent);
                            getDialog().dismiss();
                        }
                    }, 1000);
                }
                vibe.vibrate(100);
            }
        });
    }

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the user denied the permission before, only a toast is shown and no request is made;
     * otherwise the system dialog opens with request code 1.
     */
    private void requestPermission(){
        if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(MainActivity.this, "Read and Write Storage Permission Is Required To Make This App Work. Please allow this permission in app settings.", Toast.LENGTH_LONG).show();
        }
        else {
            ActivityCompat.requestPermissions(MainActivity.this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 matches the request made in requestPermission.
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0) {
                    int permissionWriteStorage = grantResults[0];
                }
                break;
        }
    }

    /**
     * Scans every installed application linearly and compares package names exactly.
     */
    public boolean isPackageExisted(String targetPackage){
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage)) {
                return true;
            }
        }
        return false;
    }

    private void QuitAct() {
        System.exit(0);
    }

    private void GameAct() {
        if(isPackageExisted("com.dts.freefireth")) {
            // getLaunchIntentForPackage is called only after the package is found installed, and
            // its result is copied into a new Intent.
            startActivity(new Intent(getPackageManager().getLaunchIntentForPackage("com.dts.freefireth")));
            Toast.makeText(getApplicationContext(), "Opening Free Fire...", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "Free Fire Not Installed!!", Toast.LENGTH_SHORT).show();
        }
    }

    private ProgressDialog getDialog() {
        return pDialog;
    }

    private static boolean isInternetAvailableCheck(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

}
