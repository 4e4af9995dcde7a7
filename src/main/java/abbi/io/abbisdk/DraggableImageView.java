/*
 * A marker image that the user drags with one finger to pick a point on screen. It starts centred
 * in a RelativeLayout parent and raised by elevation 4. On each touch event it moves by how far
 * the finger has travelled since the press. It reports the position of its own centre to the
 * PositionListener while dragging, and once more with isDragCompleted set to true when the finger
 * lifts.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

public class DraggableImageView extends AppCompatImageView implements View.OnTouchListener {

    public interface PositionListener{
        public void onPositionChanged(int xPos, int yPos, boolean isDragCompleted);
    }

    /**
     * Screen (raw) coordinates of the finger at ACTION_DOWN; each move is measured against these.
     */
    public float downX;
    public float downY;

    /**
     * View position at ACTION_DOWN, which the finger delta is added to.
     */
    public int startX;
    public int startY;

    public PositionListener positionListener;

    public DraggableImageView(Context context, PositionListener positionListener) {
        super(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        setLayoutParams(params);
        ViewCompat.setElevation(this, 4);
        AssetsCache.getInstance().loadImage(ImageUrls.captureRegionMarker, this);

        setOnTouchListener(this);

        this.positionListener = positionListener;

    }

    /**
     * Uses the current width and height, so the centre is only correct after layout; for example
     * width 40 and x 100 gives setX(80).
     */
    public void setCenterPosition(int x, int y){
        setX(x - getWidth()/2);
        setY(y - getHeight()/2);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // DOWN and MOVE break to the report at the end, which sends false; UP reports true and
        // returns; any other action returns without a report. Example: press at raw x 300 with the
        // view at x 50, then move to raw x 320, gives setX(70).
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are needed because the view moves under the finger, so
                // view-relative coordinates would shift as it is dragged.
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                startX = (int) view.getX();
                startY = (int) view.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                view.setX((int) (startX + (motionEvent.getRawX() - downX)));
                view.setY((int) (startY + (motionEvent.getRawY() - downY)));
                break;
            case MotionEvent.ACTION_UP:
                // The reported point is the centre: left edge plus half the width, and top edge
                // plus half the height.
                positionListener.onPositionChanged((int) view.getX() + view.getWidth()/2, (int) view.getY() + view.getHeight()/2, true);
                return true;
            default:
                return true;
        }
        positionListener.onPositionChanged((int) view.getX() + view.getWidth()/2, (int) view.getY() + view.getHeight()/2, false);
        return true;
    }
}
