/*
 * Holds one category of a Pool as a Firebase-mapped record: its name, uid, a question counter and
 * questions keyed by question uid. The parent pool link is kept out of storage.
 */
package com.ralvivo.kidneystone.pool;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class PoolCategory {
    public String name;
    public String uid;
    /**
     * Next question number, starting at 1.
     */
    public int lastid = 1;

    @Exclude
    public Pool _parentPool;
    public HashMap<String, PoolQuestion> _questions = new HashMap<>();

    public PoolCategory(){}

    public PoolCategory(Pool parent, String uid, String name){
        _parentPool = parent;
        this.uid = uid;
        this.name = name;
    }

    @Exclude
    public void addQuestion(String text, String type){
        addQuestion(text, null, type);
    }

    @Exclude
    public String path(){
        // Needs the parent set first; pool uid "p1" and category uid "c2" give "p1_c2".
        return _parentPool.getUid() + "_" + this.uid;
    }

    public Pool pool(){
        return _parentPool;
    }

    @Exclude
    public void setParent(Pool parent){
        this._parentPool = parent;
    }

    @Exclude
    public void setUid(String uid){
        this.uid = uid;
    }
    @Exclude
    public String uid(){ return this.uid; }
    @Exclude
    public void addQuestion(String text, String params, String type){
        // lastid 7 gives uid "q007" and then becomes 8; from 1000 on the id just grows, as in
        // "q1000".
        PoolQuestion question = new PoolQuestion(this, "q" + String.format("%03d", lastid++), text, params, type);
        _questions.put(question.uid(), question);
    }
}
