package com.ralvivo.kidneystone.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import timber.log.Timber;

/**
 * Small helpers shared by the screens: logging, toasts, animations, assets and database values.
 */
public class Tools {

    public static final long ANIMATION_DURATION = 300;
    public static final Random random = new Random();

    /**
     * Plants a debug tree unless one is planted already.
     */
    public static void timberPlant() {
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    /**
     * Short toast whose background is tinted with the given colour, where the toast has a view.
     */
    public static void toast(String text, Context ctx, @ColorRes int colorRes) {
        Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
        View view = toast.getView();
        if (view != null && view.getBackground() != null) {
            view.getBackground().setColorFilter(ContextCompat.getColor(ctx, colorRes), PorterDuff.Mode.SRC_IN);
        }
        toast.show();
    }

    /**
     * Shows the view and grows its height from 0 to its measured height.
     */
    public static void expand(final View view) {
        View parent = (View) view.getParent();
        int width = parent != null ? parent.getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 1, view.getMeasuredHeight(), View.VISIBLE);
    }

    /**
     * Shrinks the view's height to 0, then hides it.
     */
    public static void collapse(final View view) {
        animateHeight(view, view.getMeasuredHeight(), 0, View.GONE);
    }

    private static void animateHeight(final View view, int from, int to, final int endVisibility) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(a -> {
            view.getLayoutParams().height = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * The whole asset as UTF-8 text, or an empty string when it can't be read.
     */
    public static String getDataFromAssets(String name, Context ctx) {
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Timber.e(e, "Can`t read asset %s", name);
            return "";
        }
    }

    public static void setHtmlText(TextView textView, String html) {
        textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * RFC 5545 duration: days as "nD", the seconds as hours, minutes and seconds without carrying
     * into days, e.g. (86400, 0) gives "PT24H", (5400, 0) "PT1H30M" and (0, 2) "P2D".
     */
    public static String getDurationRFC5545(long seconds, long days) {
        StringBuilder sb = new StringBuilder("P");
        if (days > 0) {
            sb.append(days).append('D');
        }
        if (seconds > 0 || days <= 0) {
            sb.append('T');
            long h = seconds / 3600;
            long m = seconds % 3600 / 60;
            long s = seconds % 60;
            if (h > 0) sb.append(h).append('H');
            if (m > 0) sb.append(m).append('M');
            if (s > 0 || seconds <= 0) sb.append(s).append('S');
        }
        return sb.toString();
    }

    public static String getOrDefault(Map<String, ?> map, String key, String def) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : def;
    }

    /**
     * Any stored number is taken: the database gives whole numbers as Long.
     */
    public static long getOrDefault(Map<String, ?> map, String key, long def) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    /**
     * A copy of the stored list with its numbers as Long; elements that are not numbers become null.
     */
    public static List<Long> getOrDefaultLongList(Map<String, ?> map, String key, List<Long> def) {
        Object value = map.get(key);
        if (!(value instanceof List)) {
            return def;
        }
        List<Long> list = new ArrayList<>();
        for (Object item : (List<?>) value) {
            list.add(item instanceof Number ? ((Number) item).longValue() : null);
        }
        return list;
    }

    public static List<String> getOrDefaultStringList(Map<String, ?> map, String key, List<String> def) {
        Object value = map.get(key);
        if (!(value instanceof List)) {
            return def;
        }
        List<String> list = new ArrayList<>();
        for (Object item : (List<?>) value) {
            list.add(item == null ? null : item.toString());
        }
        return list;
    }

    /**
     * n random decimal digits, e.g. "042917" for n = 6.
     */
    public static String generateTempCode(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
