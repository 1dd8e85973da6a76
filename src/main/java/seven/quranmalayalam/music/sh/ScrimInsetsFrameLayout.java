/*
 * Draws a drawable from the insetForeground attribute over the parts of the layout covered by
 * system window insets. fitSystemWindows stores the insets and turns drawing on only when a
 * drawable exists. draw then paints the drawable after the children in four rectangles: full-width
 * top and bottom bands, and left and right bands between them. Until insets arrive, nothing extra
 * is drawn.
 */
package seven.quranmalayalam.music.sh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A custom layout that will draw a scrim on any inset areas of the
 * status bar and/or navigation bar. The client can provide a
 * scrim drawable to be drawn over the inset areas.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    /**
     * Null until fitSystemWindows first runs; draw paints nothing while it is null.
     */
    private Rect insets;
    /**
     * One Rect reused for all four strips, so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    	
        super(context, attrs);
        applyStyle(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    	
        super(context, attrs, defStyleAttr);
        applyStyle(context, attrs, defStyleAttr);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr) {

    	// The default style resource is 0, so values come only from the XML attributes and
    	// defStyleAttr.
    	TypedArray ta = context.obtainStyledAttributes(attrs,
    		R.styleable.ScrimInsetsFrameLayout,
            defStyleAttr,
            0);

    	if (ta == null) return;

    	scrimDrawable = ta.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    	
        ta.recycle();
        // Drawing stays off until fitSystemWindows turns it on for a layout that has a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
    	
        // Children are drawn first, so the scrim lands on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        
        if (insets != null && scrimDrawable != null) {
        	
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips at the visible edges when content
            // is scrolled; restoreToCount undoes it.
            canvas.translate(getScrollX(), getScrollY());
            
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips run from insets.top to height - insets.bottom so the corners are painted
            // once; a 1080x1920 view with top 63, bottom 126 and no side insets gets bands
            // (0,0,1080,63) and (0,1794,1080,1920) and zero-width sides.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
    	
        // A copy is stored, so later changes to the passed Rect do not alter it.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        
        // Returning true without calling super consumes the insets, and this view applies no
        // padding for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
    	
        super.onAttachedToWindow();
        
        if (scrimDrawable != null) {
            // The callback lets a changing drawable invalidate this view; it is cleared on detach
            // so the drawable stops invalidating a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	
        super.onDetachedFromWindow();
        
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

	// INTERFACES

	/** Callback set through {@link #setOnInsetsCallback}. */
	public interface OnInsetsCallback {
		
	}

	// ACCESSORS - SETTERS ONLY

	public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {

		this.insetsCallback = onInsetsCallback;
	}
	
	
}
