/*
 * Exercises view-building rules with no SDK started. A parsed style with right and bottom offsets
 * becomes left and top margins inside a parent's size. A text shadow with show false leaves no
 * shadow radius. The onboarding list adapter fills its progress text with zero percent when it has
 * no elements.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** The rules a campaign's views are built by: where a styled element is placed, its text effects, and the onboarding list's progress. */
@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rightAndBottomMarginsPlaceTheElementInsideItsParent() throws Exception {
        WidgetStyle style = ViewStyleParser.parseStyle(new JSONObject()
                .put("width", "100px").put("height", "40px").put("right", "10px").put("bottom", "20px"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        PromotionViewFactory2.applyPositioning(new View(context), params, new RelativeLayout.LayoutParams(1000, 800), style);
        // Worked numbers: a parent 1000 wide, an element 100 wide and a right offset of 10 give a
        // left margin of 890; a parent 800 high, an element 40 high and a bottom offset of 20 give
        // a top margin of 740.
        assertEquals(1000 - 100 - 10, params.leftMargin);
        assertEquals(800 - 40 - 20, params.topMargin);
    }

    @Test
    public void textShadowThatIsNotShownLeavesTheTextPlain() throws Exception {
        WidgetStyle style = ViewStyleParser.parseStyle(new JSONObject().put("text-shadow", new JSONObject().put("show", false)));
        TextView text = new TextView(context);
        PromotionViewFactory2.applyTextEffects(text, new RelativeLayout.LayoutParams(1000, 800), style);
        assertEquals(0f, text.getShadowRadius(), 0f);
    }

    @Test
    public void onboardingListWithoutGoalsOrColoursShowsZeroPercent() throws Exception {
        TextView text = new TextView(context);
        // The progressBar options turn on both the bar and its text; with an empty element list
        // and null arguments, the adapter is expected to write the text into the given TextView
        // during construction.
        new ProgressListAdapter(context, new ArrayList<ElementData>(), null, new RelativeLayout.LayoutParams(1000, 800), null,
                text, new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal), new JSONObject().put("progressBar", new JSONObject().put("show", true).put("showText", true)));
        assertEquals("Completed 0%", text.getText().toString());
    }
}
