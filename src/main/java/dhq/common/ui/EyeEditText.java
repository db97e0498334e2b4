/*
 * Extends EditText so that an end compound drawable, such as an eye toggle, shows only while the
 * field has text, and taps on it go to a registered callback. init captures the start and end
 * drawables from the layout once. setImageVisible then re-applies the start drawable together with
 * either the saved end drawable or none. The icon is refreshed on focus changes, on edits made
 * while focused, and when setRightDrawable swaps the end drawable.
 */
package dhq.common.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EyeEditText extends EditText implements TextWatcher {


    public EyeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public EyeEditText(Context context) {
        this(context, null);
    }

    public EyeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * These are captured in init, and setImageVisible always re-applies them, so drawables set by
     * other means are replaced on the next refresh.
     */
    private Drawable leftDrawable = null;
    private Drawable endDrawable = null;
    private void init() {
        // Relative order is start, top, end, bottom, so indexes 0 and 2 are the start and end
        // slots. Top and bottom are not kept and are dropped by the first setImageVisible call.
        Drawable draw[] = getCompoundDrawablesRelative();
        leftDrawable = draw[0];
        endDrawable = draw[2];



        int gravity;
        // Direction comes from the resource configuration here, while onLayout uses the view's
        // resolved layout direction.
        boolean isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (isRtl) {
            gravity = Gravity.END;
        } else {
            gravity = Gravity.START;
        }
        gravity |= Gravity.CENTER_VERTICAL;
        setGravity(gravity);

        // Hides the end drawable at construction when the initial text is empty.
        setImageVisible(getText().length() > 0);
        addTextChangedListener(this);
    }


    /**
     * Mirrors the focus state set in onFocusChanged; onTextChanged only updates the icon while
     * this is true.
     */
    private boolean hasFocus = false;

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {

        // Left and right drawables are centered on half a text line. Example: line height 40 and a
        // 24x24 icon give bounds (0, 8, 24, 32), while an icon with no intrinsic size falls back
        // to 50x50, giving (0, -5, 50, 45).
        int centerInText = this.getLineHeight() / 2;

        if (left != null) {
            int width = left.getIntrinsicWidth() > 0 ? left.getIntrinsicWidth() : 50;
            int height = left.getIntrinsicHeight() > 0 ? left.getIntrinsicHeight() : 50;
            left.setBounds(0, centerInText - height / 2, width, centerInText + height / 2);
        }

        if (right != null) {
            int width = right.getIntrinsicWidth() > 0 ? right.getIntrinsicWidth() : 50;
            int height = right.getIntrinsicHeight() > 0 ? right.getIntrinsicHeight() : 50;
            right.setBounds(0, centerInText - height / 2, width, centerInText + height / 2);
        }

        // Top and bottom drawables keep their own size, falling back to 100x100 when none is
        // reported.
        if (top != null) {
            final int width = top.getIntrinsicWidth() > 0 ? top.getIntrinsicWidth() : 100;
            final int height = top.getIntrinsicHeight() > 0 ?  top.getIntrinsicHeight() : 100;
            top.setBounds(0, 0, width, height);
        }

        if (bottom != null) {
            int width = bottom.getIntrinsicWidth() > 0 ? bottom.getIntrinsicWidth() : 100;
            int height = bottom.getIntrinsicHeight() > 0 ?  bottom.getIntrinsicHeight() : 100;
            bottom.setBounds(0, 0, width, height);
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        hasFocus = focused;
        // Re-evaluates here because edits made while unfocused are ignored by onTextChanged.
        setImageVisible(getText().length() > 0);
    }

    /**
     * The start drawable is always kept and the top and bottom slots are always cleared; only the
     * end slot depends on visible.
     */
    protected void setImageVisible(boolean visible) {
        if (visible) {
            setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawable, null, endDrawable, null);
        } else {
            setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawable, null, null, null);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (hasFocus) {
            setImageVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // With no end drawable showing, because the text is empty or none is configured, there
            // is nothing to hit-test.
            if (getCompoundDrawablesRelative()[2] == null) {
                return super.onTouchEvent(event);
            }


            // The end drawable lies between the plain end padding and the total end padding.
            // Example in LTR: width 400, padding end 10 and total padding end 60 make x strictly
            // between 340 and 390 a hit.
            boolean isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            boolean eyeDrawableTouched = isRtl ?
                    event.getX() < getTotalPaddingEnd() && event.getX() > getPaddingEnd() :
                    event.getX() > getWidth() - getTotalPaddingEnd() &&
                            event.getX() < getWidth() - getPaddingEnd();
            if (eyeDrawableTouched) {
                // A hit is consumed only when a callback is registered; otherwise EditText handles
                // the event as usual.
                if(mightDrawableClick != null){
                    mightDrawableClick.rightDrawableClick();
                    return true;
                }
            }
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private IMyRightDrawableClick mightDrawableClick;

    public void setDrawableClick(IMyRightDrawableClick mightDrawableClick){
        this.mightDrawableClick = mightDrawableClick;
    }

    /**
     * Run on ACTION_UP inside the end drawable. setDrawableClick registers it and replaces any
     * earlier callback.
     */
    public interface IMyRightDrawableClick{
        void rightDrawableClick();
    }

    /**
     * Replaces the saved end drawable and shows it at once if the field has text.
     */
    public void setRightDrawable(Drawable rightDrawable) {
        this.endDrawable = rightDrawable;
        setImageVisible(getText().length() > 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int gravity;
        boolean isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (isRtl) {
            gravity = Gravity.END;
        } else {
            gravity = Gravity.START;
        }
        // ORs START or END into the existing gravity on each layout pass, keeping its vertical
        // part.
        gravity |= getGravity();
        setGravity(gravity);
    }
}
