// Stand-in for the camera library's (com.priromex.multimedia) camera activity: hosts the set camera fragment and returns its result.
package com.priromex.multimedia.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.priromex.multimedia.settings.CameraSetting;
import com.priromex.multimedia.settings.GlobalSpec;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraSetting setting = GlobalSpec.INSTANCE.getCameraSetting();
        if (setting == null || setting.getCameraFragment() == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, setting.getCameraFragment())
                    .commit();
        }
    }

    /** The stand-in shows the camera alone, without the album and recorder tabs, so there is no tab row to show or hide. */
    public void showHideTableLayout(boolean show) {
    }
}
