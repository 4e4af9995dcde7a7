/*
 * Builds its screen in code rather than from a layout resource: a vertical LinearLayout with a
 * name field above a Continue button, each view given one of the fixed ids below.
 */
package abbi.io.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** The example's one screen: a few views that campaigns can target. */
public class MainActivity extends Activity {

    /**
     * The ids are constants, so the field and the button carry the same id on each launch and a
     * captured element's viewId keeps matching them.
     */
    public static final int BUTTON_ID = 0x7f0a1001;
    public static final int FIELD_ID = 0x7f0a1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Example");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText field = new EditText(this);
        field.setId(FIELD_ID);
        field.setHint("Your name");
        Button button = new Button(this);
        button.setId(BUTTON_ID);
        button.setText("Continue");
        layout.addView(field);
        layout.addView(button);
        setContentView(layout);
    }
}
