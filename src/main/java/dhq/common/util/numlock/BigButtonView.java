package dhq.common.util.numlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * One keypad key: a caption on a background; a press shows the click effect for the effect
 * duration and reports the caption to the OnPressListener.
 */
public class BigButtonView extends FrameLayout {
    public interface OnPressListener {
        void onPress(String value);
    }

    private final TextView textView;
    private final View effectView;
    private OnPressListener onPressListener;
    private int effectDuration = 500;

    public BigButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        effectView = new View(context);
        effectView.setAlpha(0f);
        addView(effectView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView = new TextView(context);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            effectView.animate().cancel();
            effectView.setAlpha(1f);
            effectView.animate().alpha(0f).setDuration(effectDuration).start();
            if (onPressListener != null) {
                onPressListener.onPress(textView.getText().toString());
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnPressListener(OnPressListener onPressListener) {
        this.onPressListener = onPressListener;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextSize(int size) {
        textView.setTextSize(size);
    }

    /** Background drawable resource. */
    public void setBackground(int background) {
        setBackgroundResource(background);
    }

    /** Drawable resource shown briefly on a press. */
    public void setEffect(int effect) {
        effectView.setBackgroundResource(effect);
    }

    public void setEffectDuration(int duration) {
        effectDuration = duration;
    }
}
