/*
 * A full-screen layout whose clickToFinish view closes the activity on the first tap, showing
 * again the screen beneath; as a BaseActivity it also closes on logout.
 */
package sg.com.gartetec.mtcs.activity;

import android.os.Bundle;
import android.view.View;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.R;

/**
 * Shown after a scanning screen has been idle; a tap anywhere closes it.
 */
public class ScreenSaverActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_saver);

        findViewById(R.id.clickToFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
