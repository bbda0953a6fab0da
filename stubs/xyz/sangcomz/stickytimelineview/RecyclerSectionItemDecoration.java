// Stand-in for xyz.sangcomz.stickytimelineview.RecyclerSectionItemDecoration: leaves room above each
// item that starts a section and draws there the section's dot, title and subtitle.
package xyz.sangcomz.stickytimelineview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import xyz.sangcomz.stickytimelineview.model.SectionInfo;

public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    /** Tells which adapter positions start a section and what their header shows. */
    public interface SectionCallback {
        boolean isSection(int position);

        SectionInfo getSectionHeader(int position);
    }

    private static final int HEADER_DP = 40;
    private static final int DOT_DP = 12;

    private final SectionCallback callback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecyclerSectionItemDecoration(SectionCallback callback) {
        this.callback = callback;
    }

    private boolean startsSection(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        return position != RecyclerView.NO_POSITION && callback.isSection(position);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (startsSection(view, parent)) {
            outRect.top = dp(parent, HEADER_DP);
        }
    }

    /**
     * Headers here are drawn only in the gap above each section's first item, so they scroll away
     * with it, unlike the library, whose section header stays pinned at the top while its section
     * scrolls past.
     */
    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int header = dp(parent, HEADER_DP);
        int dot = dp(parent, DOT_DP);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!startsSection(child, parent)) {
                continue;
            }
            SectionInfo info = callback.getSectionHeader(parent.getChildAdapterPosition(child));
            if (info == null) {
                continue;
            }
            int left = parent.getPaddingLeft() + dot;
            int centerY = child.getTop() - header / 2;
            Drawable drawable = info.getDot();
            if (drawable != null) {
                drawable.setBounds(left, centerY - dot / 2, left + dot, centerY + dot / 2);
                drawable.draw(c);
            } else {
                paint.setColor(Color.GRAY);
                c.drawCircle(left + dot / 2f, centerY, dot / 2f, paint);
            }
            float x = left + 2 * dot;
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(dp(parent, 16));
            String title = info.getTitle() == null ? "" : info.getTitle();
            c.drawText(title, x, centerY - (paint.ascent() + paint.descent()) / 2, paint);
            if (info.getSubTitle() != null && !info.getSubTitle().isEmpty()) {
                x += paint.measureText(title) + dot;
                paint.setTextSize(dp(parent, 12));
                paint.setColor(Color.GRAY);
                c.drawText(info.getSubTitle(), x, centerY - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }

    private static int dp(View view, int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }
}
