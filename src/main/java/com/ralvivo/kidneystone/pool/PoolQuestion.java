/*
 * Firebase model of one questionnaire question and its current answer. Public fields map to the
 * stored node and unknown keys are ignored. The accessors marked @Exclude stay out of that
 * mapping, and so does the parent link. PoolDialog.refreshList fills in the uid and parent after
 * loading, which path() needs, and the setters record answers from the entry dialogs.
 */
package com.ralvivo.kidneystone.pool;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class PoolQuestion {

    public String uid;
    public String text;
    public String type;
    public String params;

    /**
     * Back link to the owning category, excluded so that Firebase neither reads nor writes it.
     */
    @Exclude
    public PoolCategory _parentCategory;

    public boolean b_answer;
    public boolean done;
    public int number;
    public long date;
    public boolean yes;
    public String s_answer;

    public PoolCategory category() {
        return _parentCategory;
    }

    /**
     * Empty constructor that Firebase uses when it builds objects from a snapshot.
     */
    public PoolQuestion() {
    }

    public PoolQuestion(PoolCategory category, String _uid, String _text, String _params, String _type) {
        _parentCategory = category;
        uid = _uid;
        text = _text;
        type = _type;
        params = _params;
    }

    @Exclude
    public long getDate() {
        return date;
    }

    @Exclude
    public int getNumberValue() {
        return number;
    }

    @Exclude
    public String getStringAnswer() {
        return s_answer;
    }

    @Exclude
    public boolean isDone() {
        return done;
    }

    @Exclude
    public boolean isYesAnswer() {
        return yes;
    }

    /**
     * Lists the types that ask yes or no first; text, date and key_value_array return false. type
     * must not be null, because a switch on a null String throws.
     */
    @Exclude
    public boolean isYesNoAnswerRequired() {
        switch (type) {
            case "bool":
            case "yes_no_date":
            case "yes_no_date_text_list":
            case "yes_no_number":
            case "yes_no_text":
                return true;
        }
        return false;
    }

    /**
     * Builds "<category uid>,<question uid>", the same key refreshList uses to match saved
     * answers. The parent category must be set first.
     */
    @Exclude
    public String path() {
        return _parentCategory.uid() + "," + uid();
    }

    @Exclude
    public void setDate(long _date) {
        date = _date;
    }

    @Exclude
    public void setDone(boolean _done) {
        done = _done;
    }

    @Exclude
    public void setNumberValue(int _number) {
        number = _number;
    }

    @Exclude
    public void setParentCategory(PoolCategory _parentCategory) {
        this._parentCategory = _parentCategory;
    }

    @Exclude
    public void setStringAnswer(String _s_answer) {
        s_answer = _s_answer;
    }

    @Exclude
    public void setUid(String uid) {
        this.uid = uid;
    }

    @Exclude
    public void setYesAnswer(boolean _yes) {
        yes = _yes;
    }

    @Exclude
    public String uid() {
        return uid;
    }
}
