/*
 * Implements a draggable overlay icon that lives in a WindowManager window: attach adds it with
 * caller-supplied layout params, and the touch listener then moves it by rewriting those same
 * params. A press held 300 ms without passing the 10 px slop arms movement, and a press released
 * with neither flag set counts as a click that reaches onFloatClick. After any drag or long press,
 * the button slides to one of two horizontal targets with a 200 ms animation. The touch handler
 * and the animation both read and write the one shared layoutParams object.
 */
package com.norvomex.base.test.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norvomex.base.R;

public class FloatingButton extends ImageView {
    /**
     * Milliseconds a finger must stay down, inside the slop, before the button starts to follow
     * it.
     */
    private static final int LONG_PRESS_TIME = 300;
    /**
     * Raw pixel distance on either axis beyond which the gesture counts as dragging and the
     * long-press timer is cancelled.
     */
    private static final int TOUCH_SLOP = 10;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Raw screen position of the finger and the window position of the button, both captured at
     * ACTION_DOWN; moves are applied as offsets from these.
     */
    private float downX, downY;
    private int startX, startY;
    private boolean isLongPress =false;
    private boolean isDragging =false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable longPressRunnable;
    /**
     * Width of the whole display from system resources, used only to pick the two edge targets.
     */
    private int screenWidth;

    public FloatingButton(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setPadding(12, 12, 12, 12);
        setBackgroundColor(Color.GRAY);
        setImageResource(R.drawable.icon_warning);

        // 获取屏幕宽度
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        screenWidth = dm.widthPixels;

        // Only sets the flag; the button begins following the finger on the next ACTION_MOVE after
        // this fires.
        longPressRunnable = () -> {
            isLongPress = true;
        };

        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // attach must run before any touch reaches the view, since this reads
                    // layoutParams.
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    isDragging = false;
                    isLongPress = false;
                    // If the finger drifts more than 10 px within 300 ms, ACTION_MOVE cancels this
                    // timer and the button never moves for that gesture, yet ACTION_UP still snaps
                    // it to an edge because isDragging is set.
                    handler.postDelayed(longPressRunnable, LONG_PRESS_TIME);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;

                    if (Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP) {
                        isDragging = true;
                        handler.removeCallbacks(longPressRunnable);
                    }

                    // The button tracks the finger only after the long press fired; e.g. finger
                    // down at (500,800) with the button at (0,200), then moved to (560,750), puts
                    // the button at (60,150).
                    if (isLongPress) {
                        layoutParams.x = startX + (int) dx;
                        layoutParams.y = startY + (int) dy;
                        windowManager.updateViewLayout(this, layoutParams); // 实时跟随移动
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPressRunnable);

                    // A click is reported only when the gesture neither passed the slop nor lasted
                    // 300 ms.
                    if (!isDragging && !isLongPress) {
                        performClick(); // 普通点击事件
                    }

                    if (isDragging || isLongPress) {
                        autoAttachEdge(); // 拖动后靠边吸附
                    }
                    return true;
            }
            return false;
        });

        setOnClickListener(v -> onFloatClick());
    }

    public void attach(WindowManager wm, WindowManager.LayoutParams params) {
        this.windowManager = wm;
        this.layoutParams = params;
        windowManager.addView(this, layoutParams);
    }

    // 这里处理悬浮窗点击事件，可以重写
    public void onFloatClick() {}

    public void update(boolean hasError) {
        setColorFilter(hasError ? Color.RED : Color.WHITE);
    }

    /**
     * Chooses the side from the button's horizontal center: with screenWidth 1080 and width 100, x
     * = -60 gives center -10, so the target is -540; x = -40 gives center 10, so the target is
     * 540. The y position is kept.
     */
    private void autoAttachEdge() {
        int moveX;
        int w = getWidth();
        int x = layoutParams.x;

        // 判断边界：靠左或靠右
        if (x + w / 2 < 0) {
            moveX = -screenWidth / 2;
        } else {
            moveX = screenWidth / 2;
        }
        int moveY = layoutParams.y; // 不处理Y轴自动吸边

        // 执行移动动画
        animateMove(moveX, moveY);
    }

    /**
     * Interpolates linearly from the current position to the target over 200 ms, pushing each
     * frame to the WindowManager; the start values are captured once, so every frame is computed
     * from the origin rather than from the previous frame.
     */
    private void animateMove(int targetX, int targetY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

        WindowManager.LayoutParams start = layoutParams;

        int startX = start.x;
        int startY = start.y;

        animator.setDuration(200);
        animator.addUpdateListener((ValueAnimator valueAnimator) -> {
            float fraction = (Float) valueAnimator.getAnimatedValue();
            layoutParams.x = (int) (startX + (targetX - startX) * fraction);
            layoutParams.y = (int) (startY + (targetY - startY) * fraction);
            windowManager.updateViewLayout(this, layoutParams);
        });
        animator.start();
    }
}
