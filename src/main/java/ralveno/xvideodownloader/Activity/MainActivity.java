/*
 * Launcher screen whose whole content is one button built in code; tapping it starts the Main
 * activity through an explicit intent.
 */
package ralveno.xvideodownloader.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import ralveno.xvideodownloader.Main;

/** The launcher screen: its one button opens the download manager. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout resource is used: the button is created here and set as the entire content
        // view at the end of onCreate.
        Button openButton = new Button(this);
        openButton.setText("Download Manager");
        openButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // MainActivity.this is needed because a bare this inside the anonymous listener is
                // the listener, not a Context.
                startActivity(new Intent(MainActivity.this, Main.class));
            }
        });
        setContentView(openButton);
    }
}
