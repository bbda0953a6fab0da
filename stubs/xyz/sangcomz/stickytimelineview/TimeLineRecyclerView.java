// Stand-in for xyz.sangcomz.stickytimelineview.TimeLineRecyclerView: a RecyclerView that draws a
// section header (title and dot) above each item that starts a section.
package xyz.sangcomz.stickytimelineview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class TimeLineRecyclerView extends RecyclerView {
    private RecyclerSectionItemDecoration sectionDecoration;

    public TimeLineRecyclerView(Context context) {
        super(context);
    }

    public TimeLineRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Installs the section headers the callback describes, in place of any installed before. */
    public void addItemDecoration(RecyclerSectionItemDecoration.SectionCallback callback) {
        if (sectionDecoration != null) {
            removeItemDecoration(sectionDecoration);
        }
        sectionDecoration = new RecyclerSectionItemDecoration(callback);
        addItemDecoration(sectionDecoration);
    }
}
