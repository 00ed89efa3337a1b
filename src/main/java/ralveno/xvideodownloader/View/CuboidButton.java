package ralveno.xvideodownloader.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The button of the app's dialogs. */
public class CuboidButton extends Button {

    public CuboidButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
