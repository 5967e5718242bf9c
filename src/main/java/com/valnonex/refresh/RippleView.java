/*
 * A Button that draws a translucent black circle from the touch point and holds back its click
 * until that circle has grown to the farthest edge. onTouchEvent records the touch point and
 * tracks gesture state in touchAction. onDraw paints the circle while radius lies between zero and
 * endRadius, and keeps redrawing itself during a release. A Runnable on the main-looper handler
 * grows the radius and fades the paint, then calls the listener kept by setOnClickListener.
 */
package com.valnonex.refresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class RippleView extends Button{
    /**
     * Holds a MotionEvent action code; ACTION_UP makes onDraw keep redrawing, and ACTION_CANCEL
     * marks a gesture whose release must not click.
     */
    private int touchAction;
    /**
     * speed is pixels added per growth step and is derived from duration on each release.
     */
    private float duration = 250f, speed = 1.0f, radius = 0;
    private Paint paint = new Paint();
    private float endRadius = 0, rippleX = 0, rippleY = 0;
    private int width = 0, height = 0;
    private Handler handler;
    private View.OnClickListener clickListener = null;

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RippleView(Context context) {
        this(context, null, 0);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // Edit mode, as in a layout preview, skips the handler and paint setup.
        if (!isInEditMode()) {
            // On the main looper, as FavoritesActivity inflates its cards off the main thread.
            handler = new Handler(Looper.getMainLooper());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#000000"));
            paint.setAntiAlias(true);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Size is cached for the end-radius and out-of-bounds checks in onTouchEvent.
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // A radius of zero hides the circle, and reaching endRadius ends drawing once the release
        // animation finishes.
        if ( radius > 0 && radius < endRadius ) {
            canvas.drawCircle(rippleX, rippleY, radius, paint);
            if (touchAction == MotionEvent.ACTION_UP) invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        rippleX = motionEvent.getX();
        rippleY = motionEvent.getY();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // Set to ACTION_UP even on press so onDraw keeps invalidating while the finger is
                // down.
                touchAction = MotionEvent.ACTION_UP;
                //Distance from the touch point to the farthest edge
                endRadius = Math.max(Math.max(Math.max(width - rippleX, rippleX), rippleY), height - rippleY);
                paint.setAlpha(90);

                // The pressed circle starts at a quarter of the end radius with alpha 90 of 255.
                radius = endRadius / 4f;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // A press dragged outside was cancelled, so its release fires no click.
                if (touchAction == MotionEvent.ACTION_CANCEL) break;
                touchAction = MotionEvent.ACTION_UP;

                radius = 1f;

                endRadius = Math.max(Math.max(Math.max(width - rippleX, rippleX), rippleY), height - rippleY);

                // With endRadius 150: 150 / 250 * 10 = 6 pixels per step, about 25 steps to the
                // edge.
                speed = endRadius / duration * 10;

                //Grows the ripple step by step, then fires the click
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (radius < endRadius) {
                            radius += speed;
                            // Alpha falls linearly from 90 toward 0 with the radius; at radius 75
                            // of 150 it is 45.
                            paint.setAlpha(90 - (int)(radius / endRadius * 90));
                            // Reposted with a 1 ms delay, so the real step rate depends on how
                            // busy the main looper is.
                            handler.postDelayed(this, 1);
                        } else clickListener.onClick(RippleView.this);
                    }
                }, 10);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger leaving the bounds hides the circle, frees the parent to intercept, and
                // marks the gesture cancelled so the later release fires no click.
                if (rippleX < 0 || rippleX > width || rippleY < 0 || rippleY > height) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    touchAction = MotionEvent.ACTION_CANCEL;
                    radius = 0f;
                    invalidate();
                    break;
                }
                touchAction = MotionEvent.ACTION_MOVE;
                invalidate();
                // Returning true keeps move events coming while the finger stays inside.
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                touchAction = MotionEvent.ACTION_CANCEL;
                radius = 0f;
                invalidate();
                break;
            default:
                break;
        }
        // A false return from release or cancel lets other handlers see the event, while true from
        // ACTION_DOWN is what keeps the rest of the gesture coming here.
        return false;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // The listener is kept instead of being passed to Button, so only the release animation in
        // onTouchEvent ever calls it.
        clickListener = onClickListener;
    }

}
