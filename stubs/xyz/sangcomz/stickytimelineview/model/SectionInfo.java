// Stand-in for xyz.sangcomz.stickytimelineview.model.SectionInfo: the title, subtitle and dot of a
// timeline section header.
package xyz.sangcomz.stickytimelineview.model;

import android.graphics.drawable.Drawable;

public class SectionInfo {
    private final String title;
    private final String subTitle;
    private final Drawable dot;

    public SectionInfo(String title, String subTitle, Drawable dot) {
        this.title = title;
        this.subTitle = subTitle;
        this.dot = dot;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /** May be null: a plain circle is drawn then. */
    public Drawable getDot() {
        return dot;
    }
}
