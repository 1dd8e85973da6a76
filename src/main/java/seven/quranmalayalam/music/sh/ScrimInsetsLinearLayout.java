/*
 * Draws a drawable from the insetForeground attribute over the insets areas of a vertical or
 * horizontal LinearLayout, the same way the frame version does. Insets stored by fitSystemWindows
 * enable drawing when a drawable is present. After the children are drawn, draw covers a top and a
 * bottom band across the full width and left and right bands between them. Before any insets are
 * received, draw adds nothing.
 */
package seven.quranmalayalam.music.sh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A custom layout that will draw a scrim on any inset areas of the
 * status bar and/or navigation bar. The client can provide a
 * scrim drawable to be drawn over the inset areas.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    /**
     * Stays null until the first fitSystemWindows call, and draw skips the scrim while it is.
     */
    private Rect insets;
    /**
     * Shared by the four strips so that draw needs no new objects.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    	
        super(context, attrs);
        applyStyle(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    	
        super(context, attrs, defStyleAttr);
        applyStyle(context, attrs, defStyleAttr);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr) {

    	// Default style resource 0 means only the XML attributes and defStyleAttr supply values.
    	TypedArray ta = context.obtainStyledAttributes(attrs,
    		R.styleable.ScrimInsetsFrameLayout, // use the same ones as FrameLayout
            defStyleAttr,
            0);

    	if (ta == null) return;

    	scrimDrawable = ta.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    	
        ta.recycle();
        // Kept off here; fitSystemWindows enables drawing once insets exist and a drawable was
        // found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
    	
        // The scrim is painted after super.draw, so it covers the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        
        if (insets != null && scrimDrawable != null) {
        	
            int sc = canvas.save();
            // The scroll offset is added so the strips stay at the visible edges; the saved count
            // restores the canvas afterwards.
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
            scrimDrawable.setBounds(scrimBounds);
            // Left and right strips stop at the top and bottom bands so corners are not painted
            // twice; for a 720x1280 view with insets left 0, top 48, right 0, bottom 96, the bands
            // are (0,0,720,48) and (0,1184,720,1280) and both sides have zero width.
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
    	
        // The passed Rect is copied, so later edits to it leave the stored insets unchanged.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // true, with no call to super, consumes the insets and applies no padding here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
    	
        super.onAttachedToWindow();
        
        if (scrimDrawable != null) {
            // Registered so the drawable can invalidate this view; removed on detach so a detached
            // view is no longer invalidated by it.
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
