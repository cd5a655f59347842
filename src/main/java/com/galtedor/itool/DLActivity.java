/*
 * Downloads one OBB file into the target game's OBB directory with PRDownloader, using one button
 * that starts, pauses and resumes and a second button that cancels. onCreate reads the file URL
 * and file name that MainActivity cached in the "JSON_DATA" preferences, then finds the views,
 * warns when offline, wires the buttons and loads two banner ads. The shared state is
 * ObbDownloadId: the start button asks PRDownloader for that ID's status to choose between pause,
 * resume or a fresh download, and the cancel and error callbacks set it back to 0.
 */
package com.galtedor.itool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galtedor.itools.utils.Utils;

public class DLActivity extends AppCompatActivity {

    ImageView BackBtnObb;
    private AdView mAdView2;
    private AdView mAdView3;

    /**
     * URL and file name are static and reread from preferences on every onCreate; both are empty
     * strings if MainActivity never stored a server response.
     */
    private static String OBB;
    private static String ObbVer;
    private static String dirPath;
    /**
     * Holds the ID returned by PRDownloader.download; it is 0 before the first start and after a
     * cancel or error, so the next click builds a new request.
     */
    int ObbDownloadId;
    Button ObbButton, CancelObb;
    TextView textObbProgress;
    ProgressBar ObbProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obb);

        BackBtnObb = findViewById(R.id.btn_back_obb);

        // initialization start
        dirPath = Environment.getExternalStorageDirectory() + "/Android/obb/com.dts.freefireth";
        // The name "JSON_DATA" and the keys "OBB_VER" and "OBB_LINK" must match what
        // MainActivity.initialize writes from the server JSON.
        SharedPreferences sd = getSharedPreferences("JSON_DATA", MODE_PRIVATE);

        ObbVer = sd.getString("OBB_VER", "");
        OBB = sd.getString("OBB_LINK", "");
        // initialization end

        DownloadControls();
        // Only shows a toast; the buttons are still wired and usable when offline.
        CheckNetwork();
        // Must run after DownloadControls, because it sets listeners on the view fields that
        // DownloadControls assigns.
        onClickListenerObb();
        setup_ads();
        final Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        BackBtnObb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts MainActivity with a plain intent and does not finish this activity.
                Intent intent = new Intent(DLActivity.this, MainActivity.class);
                DLActivity.this.startActivity(intent);
                vibe.vibrate(100);
            }
        });
    }

    /**
     * One AdRequest is built and shared by both banners.
     */
    private void setup_ads() {
        mAdView2 = findViewById(R.id.adView2);
        mAdView3 = findViewById(R.id.adView3);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView2.loadAd(adRequest);
        mAdView3.loadAd(adRequest);
    }

    private void DownloadControls() {
        ObbButton = findViewById(R.id.obbbutton);
        CancelObb = findViewById(R.id.cancelobb);
        textObbProgress = findViewById(R.id.textobbprog);
        ObbProgressBar = findViewById(R.id.obbprogressbar);
    }

    public void onClickListenerObb() {

        ObbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The order of checks matters: RUNNING pauses, PAUSED resumes, and any other
                // status falls through to a new download. Pausing returns before the button is
                // disabled, so it stays clickable for the resume click.
                if (Status.RUNNING == PRDownloader.getStatus(ObbDownloadId)) {
                    PRDownloader.pause(ObbDownloadId);
                    return;
                }

                // The button stays disabled and the bar spins until onStartOrResume re-enables it;
                // this blocks double clicks while the request is starting.
                ObbButton.setEnabled(false);
                ObbProgressBar.setIndeterminate(true);
                ObbProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);

                if (Status.PAUSED == PRDownloader.getStatus(ObbDownloadId)) {
                    PRDownloader.resume(ObbDownloadId);
                    return;
                }

                // Saves the file as dirPath/ObbVer from the URL in OBB. Only the returned ID is
                // kept, so every later pause, resume or cancel goes through ObbDownloadId.
                ObbDownloadId = PRDownloader.download(OBB, dirPath, ObbVer)
                        .build()
                        .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                            @Override
                            public void onStartOrResume() {

                                ObbProgressBar.setIndeterminate(false);
                                ObbButton.setEnabled(true);
                                ObbButton.setText(R.string.pause);
                                CancelObb.setEnabled(true);
                            }
                        })
                        .setOnPauseListener(new OnPauseListener() {
                            @Override
                            public void onPause() {

                                // Only the label changes; the button stays enabled, so the next
                                // click finds PAUSED and resumes.
                                ObbButton.setText(R.string.resume);
                            }
                        })
                        .setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel() {

                                // Returns the screen to its initial state and clears the ID, so
                                // the next click starts from zero.
                                ObbButton.setText(R.string.start);
                                CancelObb.setEnabled(false);
                                ObbProgressBar.setProgress(0);
                                textObbProgress.setText("");
                                ObbDownloadId = 0;
                                ObbProgressBar.setIndeterminate(false);
                            }
                        })
                        .setOnProgressListener(new OnProgressListener() {
                            @Override
                            public void onProgress(Progress progress) {
                                // Multiplies before dividing so integer division keeps precision,
                                // and uses long so large byte counts do not overflow. For example,
                                // 157286400 of 629145600 bytes gives 15728640000 / 629145600 = 25.
                                long progressPercent = progress.currentBytes * 100 / progress.totalBytes;

                                ObbProgressBar.setProgress((int) progressPercent);
                                textObbProgress.setText(Utils.getProgressDisplayLine(progress.currentBytes, progress.totalBytes));
                                ObbProgressBar.setIndeterminate(false);
                            }
                        })
                        .start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {

                                // Both buttons stay disabled after completion, so the same file
                                // cannot be started again while this activity is open.
                                ObbButton.setEnabled(false);
                                CancelObb.setEnabled(false);
                                ObbButton.setText(R.string.completed);
                            }

                            @Override
                            public void onError() {

                                // Resets like cancel, but also re-enables the button so the user
                                // can retry at once.
                                ObbButton.setText(R.string.start);
                                Toast.makeText(getApplicationContext(), getString(R.string.some_error_occurred), Toast.LENGTH_SHORT).show();
                                textObbProgress.setText("");
                                ObbProgressBar.setProgress(0);
                                ObbDownloadId = 0;
                                CancelObb.setEnabled(false);
                                ObbProgressBar.setIndeterminate(false);
                                ObbButton.setEnabled(true);
                            }
                        });
            }
        });

        CancelObb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible reset happens in the onCancel callback, not here.
                PRDownloader.cancel(ObbDownloadId);
            }
        });
    }

    private void CheckNetwork() {
        if (!isInternetAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "No Internet Connection...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when an active network exists and reports connected; a null active network
     * counts as offline.
     */
    private static boolean isInternetAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
}
