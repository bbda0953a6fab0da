package com.ralvivo.kidneystone.pool;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * A questionnaire stored under "pools/<uid>": its categories keyed by category uid, each with its
 * questions keyed by question uid. Firebase skips stored fields this class does not declare.
 */
@IgnoreExtraProperties
public class Pool {
    public String uid;
    public String title;
    public String intro;
    public HashMap<String, PoolCategory> categories = new HashMap<>();

    public Pool() {}

    public Pool(String uid, String title, String intro) {
        this.uid = uid;
        this.title = title;
        this.intro = intro;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * A category with an existing uid replaces the earlier entry.
     */
    @Exclude
    public void addCategory(PoolCategory category) {
        category.setParent(this);
        categories.put(category.uid(), category);
    }

    /**
     * The map written to the database; its keys are the field names that reading it back into
     * Pool, PoolCategory and PoolQuestion fills. Parent links are left out.
     */
    @Exclude
    public Map<String, Object> toMap() {
        Map<String, Object> cats = new HashMap<>();
        for (PoolCategory cat : categories.values()) {
            Map<String, Object> questions = new HashMap<>();
            for (PoolQuestion q : cat._questions.values()) {
                Map<String, Object> question = new HashMap<>();
                question.put("uid", q.uid);
                question.put("text", q.text);
                question.put("type", q.type);
                if (q.params != null) {
                    question.put("params", q.params);
                }
                questions.put(q.uid, question);
            }
            Map<String, Object> category = new HashMap<>();
            category.put("uid", cat.uid);
            category.put("name", cat.name);
            category.put("lastid", cat.lastid);
            category.put("_questions", questions);
            cats.put(cat.uid, category);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        map.put("title", title);
        map.put("intro", intro);
        map.put("categories", cats);
        return map;
    }

    @Override
    public String toString() {
        return title;
    }
}
