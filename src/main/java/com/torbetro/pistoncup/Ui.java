/*
 * Builds the app's views and drawables in code, with every size passed through dp. Small factories
 * create layouts, text, buttons, cards and separators, and some compose others: card uses column
 * and glass, action layers background under ripple, and chip reuses action. The animated helpers
 * check the system animator setting first and otherwise change at once. Icon draws a few named
 * shapes from fractional points scaled to its size; Ambient and HeroArt are single-colour
 * background drawables.
 */
package com.torbetro.pistoncup;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views built in code. Sizes are in dp, text sizes in sp, colours ARGB.
 */
final class Ui {
    /**
     * Rounds rather than truncates: 18 dp at density 2.625 is 47.25, which gives 47 pixels.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Horizontal is LinearLayout's default orientation, so only the vertical centring is set.
     */
    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static TextView text(Context context, String text, int sp, int colour, boolean bold) {
        TextView view = new TextView(context);
        // The one-argument setTextSize takes sp.
        view.setText(text); view.setTextSize(sp); view.setTextColor(colour);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    static TextView label(Context context, String text) {
        TextView view = text(context, text, 11, 0xFFFFCF32, true);
        // Letter spacing is in ems, so .12 adds 12% of the text size between letters.
        view.setLetterSpacing(.12f);
        return view;
    }

    /**
     * A blank view sized only along the layout's axis: 8 dp in a column adds 8 dp of height and no
     * width, and in a row the reverse.
     */
    static void gap(LinearLayout layout, int dp) {
        int size = dp(layout.getContext(), dp);
        boolean vertical = layout.getOrientation() == LinearLayout.VERTICAL;
        layout.addView(new View(layout.getContext()),
                new LinearLayout.LayoutParams(vertical ? 0 : size, vertical ? size : 0));
    }

    static LinearLayout card(Context context) {
        LinearLayout card = column(context);
        int pad = dp(context, 18); card.setPadding(pad, pad, pad, pad);
        // glass passes a stroke colour of 0, so cards have no border.
        card.setBackground(glass(context, 0xFF151E30, 20));
        return card;
    }

    static void addCard(LinearLayout parent, View card) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each card gets 14 dp below it, so stacked cards need no gap calls.
        layout.bottomMargin = dp(parent.getContext(), 14);
        parent.addView(card, layout);
    }

    static TextView action(Context context, String text, boolean primary, Runnable action) {
        TextView view = text(context, text, 14, primary ? 0xFF101A2D : 0xFFF1F5F9, true);
        // A 48 dp minimum height keeps short labels at a comfortable touch size.
        view.setGravity(Gravity.CENTER); view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
        // Secondary actions get a 1 dp outline; primary ones pass 0 and so get none.
        view.setBackground(ripple(context, background(context, primary ? 0xFFFFCF32 : 0xFF1B263B,
                14, primary ? 0 : 0xFF303D57)));
        // The listener ignores the clicked view and only runs action; clickable lets the ripple
        // show its pressed state.
        view.setClickable(true); view.setOnClickListener(v -> action.run());
        return view;
    }

    /** A selected chip looks like a primary action, an unselected one like a secondary. */
    static TextView chip(Context context, String text, boolean selected, Runnable action) {
        TextView chip = action(context, text, selected, action);
        // Beyond the primary look, the view is also marked selected, which action alone does not
        // do.
        chip.setSelected(selected);
        return chip;
    }

    static GradientDrawable background(Context context, int colour, int radiusDp, int strokeColour) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(colour); drawable.setCornerRadius(dp(context, radiusDp));
        // A stroke colour of 0 skips the border; any other colour draws a 1 dp one.
        if (strokeColour != 0) drawable.setStroke(dp(context, 1), strokeColour);
        return drawable;
    }

    static Drawable glass(Context context, int colour, int radiusDp) {
        return background(context, colour, radiusDp, 0);
    }

    static RippleDrawable ripple(Context context, Drawable content) {
        // With no mask, the ripple is clipped to the content drawable, so it follows the rounded
        // corners.
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), content, null);
    }

    static void enter(View view) {
        // With animations off the view keeps its current alpha and appears as it is.
        if (!animationsEnabled()) return;
        view.setAlpha(0f); view.animate().alpha(1f).setDuration(180).start();
    }

    static void toggle(View container, View target, boolean shown) {
        // The transition animates the change on the container's next layout; a container that is
        // not a ViewGroup just switches at once.
        if (animationsEnabled() && container instanceof ViewGroup)
            TransitionManager.beginDelayedTransition((ViewGroup) container);
        target.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    static FrameLayout disclosure(Context context, boolean open, String description, Runnable action) {
        FrameLayout frame = new FrameLayout(context);
        Icon chevron = new Icon(context, "chevron", 0xFFA5B1C8);
        // The drawn shape points down, so 180 degrees turns it up while open.
        chevron.setRotation(open ? 180 : 0);
        frame.addView(chevron, new FrameLayout.LayoutParams(dp(context, 18), dp(context, 18), Gravity.CENTER));
        // The frame is the clickable element, so it carries the description rather than the icon
        // inside it.
        frame.setContentDescription(description);
        frame.setClickable(true); frame.setOnClickListener(v -> action.run());
        return frame;
    }

    static boolean animationsEnabled() {
        // False when the system animator duration scale is 0, as when animations are turned off in
        // settings.
        return ValueAnimator.areAnimatorsEnabled();
    }

    static void divider(LinearLayout layout) {
        View line = new View(layout.getContext());
        line.setBackgroundColor(0xFF303D57);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(layout.getContext(), 1));
        // 10 dp above and below plus the 1 dp line makes each divider take 21 dp of height.
        params.topMargin = params.bottomMargin = dp(layout.getContext(), 10);
        layout.addView(line, params);
    }

    static void weighted(LinearLayout layout, View view, float weight) {
        // Zero width with a weight splits the row's width by weight: two views of weight 1 each
        // get half.
        layout.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    }

    /** A placeholder glyph: one solid shape per name, in one colour. */
    static final class Icon extends View {
        private final String name;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Icon(Context context, String name, int colour) {
            super(context); this.name = name; paint.setColor(colour);
        }

        void setColour(int colour) { paint.setColor(colour); invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The one Path is reused on every draw, so it is reset to drop the previous shape.
            path.reset();
            float[] points = null;
            // Polygons are flat x, y pairs given as fractions of width and height; eye and unknown
            // names build the path directly and leave points null.
            switch (name) {
                case "home": points = new float[] {.5f, .1f, .9f, .9f, .1f, .9f}; break;
                case "watch": points = new float[] {.2f, .1f, .9f, .5f, .2f, .9f}; break;
                case "chevron": points = new float[] {.1f, .3f, .9f, .3f, .5f, .75f}; break;
                case "calendar": points = new float[] {.15f, .15f, .85f, .15f, .85f, .85f, .15f, .85f}; break;
                case "standings": points = new float[] {.1f, .9f, .1f, .5f, .37f, .5f, .37f, .1f,
                        .63f, .1f, .63f, .3f, .9f, .3f, .9f, .9f}; break;
                case "eye": path.addOval(0, h * .25f, w, h * .75f, Path.Direction.CW); break;
                // Any other name, settings included, is a circle whose radius is 40% of the
                // shorter side.
                default: path.addCircle(w / 2, h / 2, Math.min(w, h) * .4f, Path.Direction.CW);
            }
            if (points != null) {
                path.moveTo(points[0] * w, points[1] * h);
                // Starts at the second pair because moveTo used the first; close joins the last
                // point back to the first.
                for (int i = 2; i < points.length; i += 2) path.lineTo(points[i] * w, points[i + 1] * h);
                path.close();
            }
            canvas.drawPath(path, paint);
            // The header's settings button has no label of its own, so its icon carries a word.
            if (name.equals("settings")) {
                Paint word = new Paint(Paint.ANTI_ALIAS_FLAG);
                word.setColor(0xFF101A2D); word.setTypeface(Typeface.DEFAULT_BOLD);
                word.setTextSize(h * .3f); word.setTextAlign(Paint.Align.CENTER);
                // Size and baseline scale with height: at h = 60 the text is 18 px and its
                // baseline sits at y = 36.
                canvas.drawText("SET", w / 2, h * .6f, word);
            }
        }
    }

    /** The app's backdrop: a plain fill. */
    static final class Ambient extends Drawable {
        private final Paint paint = new Paint();

        Ambient() { paint.setColor(0xFF0B1220); }

        /**
         * Fills its whole bounds with square corners.
         */
        @Override public void draw(Canvas canvas) { canvas.drawRect(getBounds(), paint); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /** The featured race card's art: a plain rounded fill. */
    static final class HeroArt extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;

        /**
         * The radius is converted to pixels once, here, not on every draw.
         */
        HeroArt(Context context) { paint.setColor(0xFF1A2A44); radius = dp(context, 24); }

        @Override public void draw(Canvas canvas) { canvas.drawRoundRect(new RectF(getBounds()), radius, radius, paint); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Translucent because the rounded corners leave the corners of the bounds unpainted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
