/*
 * Shows a screen with a status line and two buttons, filled from the "JSON_DATA" shared
 * preferences that MainActivityTest expects MainActivity to write from its config. The tutorial
 * button opens the stored TUT_LINK with ACTION_VIEW. The back icon starts MainActivity and then
 * vibrates for 100 ms.
 */
package com.galtedor.itool;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ToolActivity extends AppCompatActivity {

    ImageView BackBtnTool;
    Button TutorialButton;
    TextView StatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool);

        BackBtnTool = findViewById(R.id.btn_back_tool);
        TutorialButton = findViewById(R.id.tutorial);
        StatusText = findViewById(R.id.stat_text);

        // Both reads fall back to an empty string when no config has been stored yet, so the
        // status line then starts blank.
        SharedPreferences sd = getSharedPreferences("JSON_DATA", MODE_PRIVATE);
        final String TutLink = sd.getString("TUT_LINK", "");
        StatusText.setText(sd.getString("STAT_TEXT", ""));
        final Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        TutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TutLink is read once in onCreate, so a link stored later takes effect only when
                // this screen is created again.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TutLink)));
            }
        });

        BackBtnTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ToolActivity.this, MainActivity.class);
                ToolActivity.this.startActivity(intent);
                vibe.vibrate(100);
            }
        });
    }
}
