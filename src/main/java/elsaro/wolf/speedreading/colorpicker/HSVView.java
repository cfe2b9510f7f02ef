/*
 * Horizontal slider bar for one HSV component, chosen by type: 0 hue, 1 saturation, 2 brightness.
 * It holds an HSV array passed in through setColor. On each draw it paints a gradient for its
 * component and moves a separate cursor image to the matching position. The cursor must be set
 * before the first draw, since layoutCursor reads its layout parameters.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class HSVView extends ImageView {

    private Paint paint;
    private Shader shader;
    private ImageView cursor;
    /**
     * Replaced by the array passed to setColor, which is kept by reference and not copied.
     */
    public float[] hsv = new float[]{1.0f, 1.0f, 1.0f};
    public int type;

    public HSVView(Context context) {
        super(context);
    }

    public HSVView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HSVView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setCursor(ImageView cursor) {
        this.cursor = cursor;
    }

    public ImageView getCursor() {
        return cursor;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * invalidate schedules a redraw, so the gradient and cursor follow the new values.
     */
    public void setColor(float... hsv) {
        this.hsv = hsv;
        invalidate();
    }

    /**
     * Returns saturation for type 1 and brightness for any other type.
     */
    public float getValue() {
        if (type == 1)
            return hsv[1];
        else
            return hsv[2];
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutCursor();
        // The hue bar (type 0) relies on its background drawable, so only types 1 and 2 paint over
        // it. The paint is created once and reused, while the shader is rebuilt on every draw
        // because width and color can change.
        if (type != 0) {
            if (paint == null) {
                paint = new Paint();
            }
            // Saturation runs from 0 at the left to 1 at the right, at the current hue and
            // brightness. Brightness does the same at the current hue and saturation.
            if (type == 1) {
                shader = new LinearGradient(0, 0, getMeasuredWidth(), 0, Color.HSVToColor(new float[]{hsv[0], 0, hsv[2]}), Color.HSVToColor(new float[]{hsv[0], 1, hsv[2]}), Shader.TileMode.CLAMP);
            } else if (type == 2) {
                shader = new LinearGradient(0, 0, getMeasuredWidth(), 0, Color.HSVToColor(new float[]{hsv[0], hsv[1], 0}), Color.HSVToColor(new float[]{hsv[0], hsv[1], 1}), Shader.TileMode.CLAMP);
            }
            paint.setShader(shader);
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
        }
    }

    public void layoutCursor() {
        float x;
        // position along the bar; the cursor is then centered on it
        if (type == 0) {
            // For example, hue 180 on a 300-pixel bar gives x = 150.
            x = hsv[0] * getMeasuredWidth() / 360;
            if (hsv[0] == 1f) x = 0;
        } else {
            // For example, saturation or brightness 0.5 on a 300-pixel bar gives x = 150.
            x = hsv[type] * getMeasuredWidth();
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
        // The margins are measured within the parent RelativeLayout, so the bar's own top and left
        // offset the cursor.
        layoutParams.topMargin = (int) (getTop() - Math.floor(cursor.getMeasuredHeight() / 2));
        layoutParams.leftMargin = (int) ((x + getLeft()) - Math.floor(cursor.getMeasuredWidth() / 2));
        cursor.setLayoutParams(layoutParams);
    }
}
