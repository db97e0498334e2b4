/*
 * Numeric keypad view: init inflates a twelve-button layout, labels each BigButtonView and
 * registers this view as their press listener, and onPress forwards every pressed value unchanged
 * to the OnPasswordInputListener. Checking the input is left to that listener; correctPassword and
 * incorrectInputTimes are only stored here. showText and showNumber fade or hide the four row
 * layouts, gated by the shared animationIsPlaying flag. dispatchTouchEvent swallows multi-pointer
 * touches, so only single-finger presses reach the buttons.
 */
package dhq.common.util.numlock;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import dhq.common.util.LocalResource;

public class BlurLockView extends FrameLayout implements BigButtonView.OnPressListener{
    public interface OnLeftButtonClickListener{
        void onClick();
    }

    /**
     * Index i holds the button for digit i; index 10 is button_clear and index 11 is button_del.
     */
    private BigButtonView bigButtonViews[];
    private OnPasswordInputListener onPasswordInputListener;
    /**
     * Never reassigned in this class, so the NUMBER checks below always pass.
     */
    private Password type = Password.NUMBER;
    private String correctPassword = null;
    /**
     * Only stored and returned through its setter and getter here.
     */
    private int incorrectInputTimes = 0;
    /**
     * Shared by showText and showNumber; while it is true, both return at once without touching
     * the rows.
     */
    private boolean animationIsPlaying = false;
    public BlurLockView(Context context) {
        this(context, null);
    }

    public BlurLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflates with this view as parent and attaches the result, so the buttons become
        // children of this FrameLayout and findViewById below can find them.
        LayoutInflater.from(getContext()).inflate(LocalResource.getInstance().GetLayoutID("number_blur_lock_view"), this, true);
        bigButtonViews = new BigButtonView[12];
        bigButtonViews[1] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_1"));
        bigButtonViews[2] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_2"));
        bigButtonViews[3] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_3"));
        bigButtonViews[4] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_4"));
        bigButtonViews[5] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_5"));
        bigButtonViews[6] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_6"));
        bigButtonViews[7] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_7"));
        bigButtonViews[8] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_8"));
        bigButtonViews[9] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_9"));
        bigButtonViews[10] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_clear"));
        bigButtonViews[0] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_0"));
        bigButtonViews[11] = (BigButtonView) findViewById(LocalResource.getInstance().GetIDID("button_del"));

        // Labels pair with buttons by index, so slot 10 (button_clear) shows the reset_text string
        // and slot 11 (button_del) shows clear_text.
        String[] texts_font = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",LocalResource.getInstance().GetString("reset_text"),LocalResource.getInstance().GetString("clear_text")};

        // Every button reports presses back to this view, which passes them on in onPress.
        for (int i = 0; i < 12; i++) {
            bigButtonViews[i].setOnPressListener(this);
            bigButtonViews[i].setText(texts_font[i]);
            bigButtonViews[i].setTextColor(Color.WHITE);
        }
        // The two word labels get size 20, in sp, the unit TextView.setTextSize(float) uses.
        bigButtonViews[10].setTextSize(20);
        bigButtonViews[11].setTextSize(20);
    }

    private void showText(final boolean withAnimation) {
        if(animationIsPlaying )
            return;
        animationIsPlaying = true;
        if (withAnimation) {
            // Each row fades from opaque to transparent over 500 ms; only alpha changes, and the
            // rows' visibility stays as it was.
            ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(LocalResource.getInstance().GetIDID("layout_123")), "alpha", 1f, 0f).setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(findViewById(LocalResource.getInstance().GetIDID("layout_456")), "alpha", 1f, 0f).setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(findViewById(LocalResource.getInstance().GetIDID("layout_789")), "alpha", 1f, 0f).setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(findViewById(LocalResource.getInstance().GetIDID("layout_000")), "alpha", 1f, 0f).setDuration(500);
            animator.start();
        } else {
            // Without animation the rows are hidden at once and the flag is cleared straight away.
            findViewById(LocalResource.getInstance().GetIDID("layout_123")).setVisibility(View.INVISIBLE);
            findViewById(LocalResource.getInstance().GetIDID("layout_456")).setVisibility(View.INVISIBLE);
            findViewById(LocalResource.getInstance().GetIDID("layout_789")).setVisibility(View.INVISIBLE);
            findViewById(LocalResource.getInstance().GetIDID("layout_000")).setVisibility(View.INVISIBLE);
            animationIsPlaying = false;
        }
    }

    private void showNumber(final boolean withAnimation) {
        if(animationIsPlaying )
            return;
        animationIsPlaying = true;
        if (withAnimation) {
            // Mirror of showText: each row's alpha goes from 0 to 1 over 500 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(LocalResource.getInstance().GetIDID("layout_123")), "alpha", 0f, 1f).setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(findViewById(LocalResource.getInstance().GetIDID("layout_456")), "alpha", 0f, 1f).setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(findViewById(LocalResource.getInstance().GetIDID("layout_789")), "alpha", 0f, 1f).setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(findViewById(LocalResource.getInstance().GetIDID("layout_000")), "alpha", 0f, 1f).setDuration(500);
            animator.start();
        } else {
            findViewById(LocalResource.getInstance().GetIDID("layout_123")).setVisibility(View.VISIBLE);
            findViewById(LocalResource.getInstance().GetIDID("layout_456")).setVisibility(View.VISIBLE);
            findViewById(LocalResource.getInstance().GetIDID("layout_789")).setVisibility(View.VISIBLE);
            findViewById(LocalResource.getInstance().GetIDID("layout_000")).setVisibility(View.VISIBLE);
            animationIsPlaying = false;
        }
    }

    public void setTypeface(Typeface type) {
    }

    public void setOnPasswordInputListener(OnPasswordInputListener onPasswordInputListener) {
        this.onPasswordInputListener = onPasswordInputListener;
    }

    /**
     * This setter and the next two apply one value to all 12 buttons; init has already filled the
     * array, so they can be called any time after construction.
     */
    public void setBigButtonViewsBackground(int background) {
        for (int i = 0; i < 12; i++) {
            bigButtonViews[i].setBackground(background);
        }
    }

    public void setBigButtonViewsClickEffect(int effect) {
        for (int i = 0; i < 12; i++) {
            bigButtonViews[i].setEffect(effect);
        }
    }

    public void setBigButtonViewsClickEffectDuration(int duration) {
        for (int i = 0; i < 12; i++) {
            bigButtonViews[i].setEffectDuration(duration);
        }
    }

    /**
     * Replaces the white colour that init set on every label.
     */
    public void setTextColor(int color) {
        if (type.equals(Password.NUMBER)) {
            for (int i = 0; i < 12; i++) {
                bigButtonViews[i].setTextColor(color);
            }
        }
    }

    public void setPasswordLength(int passwordLength) {
        correctPassword = null;
    }

    public Password getType() {
        return type;
    }

    /**
     * correctPassword must not be null, since its length() is read first; setPasswordLength clears
     * the field before the new value is stored.
     */
    public void setCorrectPassword(String correctPassword) {
        setPasswordLength(correctPassword.length());
        this.correctPassword = correctPassword;
    }

    public void setIncorrectInputTimes(int incorrectInputTimes) {
        this.incorrectInputTimes = incorrectInputTimes;
    }

    public int getIncorrectInputTimes() {
        return incorrectInputTimes;
    }

    @Override
    public void onPress(String value) {
        // A listener must be set before any button is pressed; otherwise this call throws
        // NullPointerException.
        onPasswordInputListener.input(value);
    }

    /**
     * Only input is called in this class; correct and incorrect are left for callers to invoke.
     */
    public interface OnPasswordInputListener {
        void input(String password);
        void correct(String password);
        void incorrect(String password);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true for two or more pointers consumes the event, so no button sees a
        // multi-finger touch; any running button animations are cleared first.
        if (ev.getPointerCount() > 1) {
            if (Password.NUMBER.equals(type)) {
                for (int i = 0; i < bigButtonViews.length; i++) {
                    bigButtonViews[i].clearAnimation();
                }
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Returns the internal array itself, so changes made through it act on this view's buttons.
     */
    public BigButtonView[] getBigButtonViews(){
        return bigButtonViews;
    }
}
