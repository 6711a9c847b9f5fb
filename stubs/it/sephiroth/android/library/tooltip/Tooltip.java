/*
 * Stand-in for the tooltip library that the first-run tips call, which no registry here serves.
 * Written from this app's calls: make() builds a tip that show() shows, after the show delay, as
 * a popup window holding the text beside its anchor view (below it, or above it for TOP). It hides
 * on hide(), on a touch that the close policy allows once the activate delay has passed, and after
 * the close timeout.
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    public enum Gravity { TOP, BOTTOM }

    /** The floating animation the callers ask for; this stand-in shows the tip still. */
    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    /** Which touches close the tip: insidePolicy for touches on it, outsidePolicy for the rest. */
    public static final class ClosePolicy {
        boolean insideCloses;
        boolean outsideCloses;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideCloses = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideCloses = close;
            return this;
        }
    }

    public static final class Builder {
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeTimeout;
        long activateDelay;
        long showDelay;
        String text = "";
        int style;

        /** The id tells the callers' tips apart; this stand-in needs none. */
        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            closePolicy = policy;
            closeTimeout = timeout;
            return this;
        }

        /** Time after showing before a touch may close the tip. */
        public Builder activateDelay(long delay) {
            activateDelay = delay;
            return this;
        }

        /** Time between show() and the tip showing. */
        public Builder showDelay(long delay) {
            showDelay = delay;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /** Display options of the library; this stand-in draws a plain tip for each. */
        public Builder fitToScreen(boolean option) {
            return this;
        }

        public Builder withOverlay(boolean option) {
            return this;
        }

        public Builder withArrow(boolean option) {
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        /** The style (text colour, background, padding) of the tip's text view. */
        public Builder withStyleId(int style) {
            this.style = style;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static final class TooltipView {
        final Builder builder;
        final TextView textView;
        final PopupWindow popup;
        final Handler handler = new Handler(Looper.getMainLooper());
        long shownAt;
        final Runnable showTask = new Runnable() {
            @Override
            public void run() {
                if (builder.anchor.getWindowToken() == null) {
                    return;
                }
                textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int yOffset = builder.gravity == Gravity.TOP
                        ? -(builder.anchor.getHeight() + textView.getMeasuredHeight()) : 0;
                popup.showAsDropDown(builder.anchor, 0, yOffset);
                shownAt = SystemClock.uptimeMillis();
                if (builder.closeTimeout > 0) {
                    handler.postDelayed(hideTask, builder.closeTimeout);
                }
            }
        };
        final Runnable hideTask = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        TooltipView(Context context, Builder builder) {
            this.builder = builder;
            textView = new TextView(context, null, 0, builder.style);
            textView.setText(builder.text);
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(builder.closePolicy.outsideCloses);
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean active = SystemClock.uptimeMillis() - shownAt >= TooltipView.this.builder.activateDelay;
                    if (active && TooltipView.this.builder.closePolicy.insideCloses
                            && event.getAction() == MotionEvent.ACTION_UP) {
                        hide();
                    }
                    return true;
                }
            });
        }

        /** Shows the tip after the builder's show delay. */
        public void show() {
            handler.postDelayed(showTask, builder.showDelay);
        }

        /** Hides the tip, or keeps a pending one from showing. */
        public void hide() {
            handler.removeCallbacks(showTask);
            handler.removeCallbacks(hideTask);
            popup.dismiss();
        }

        /** Sets the text colour. */
        public void setTextColor(int color) {
            textView.setTextColor(color);
        }
    }
}
