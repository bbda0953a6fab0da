/*
 * Renders the questionnaire as category header rows and question rows on top of
 * ExpandableRecyclerAdapter. PoolDialog supplies ListItems of type 1003 for categories and 1005
 * for questions. onCreateViewHolder picks a holder by that type, and any other type gets a divider
 * row. Question rows show the saved answer and done state, and pass taps with their position to
 * the listener given in the constructor.
 */
package com.ralvivo.kidneystone.pool;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvivo.kidneystone.R;

import java.util.Date;

public class PoolListAdapter extends ExpandableRecyclerAdapter<PoolListAdapter.ListItem> {

    public Context context;
    public OnItemClickListener onItemClickListener = null;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Row model holding either a category or a question; the type passed to the constructor
     * selects the view holder.
     */
    public static class ListItem extends ExpandableRecyclerAdapter.ListItem {

        /**
         * Shared counter that gives each new item the next Id across all adapters; it is never
         * reset here.
         */
        static public int currentId = 1;
        public int Id = -1;
        public int Icon = -1;
        public String Description;
        public String Text;

        public PoolCategory cat;
        public PoolQuestion q;

        public ListItem(PoolQuestion quest, int type) {
            super(type);
            q = quest;
            Id = currentId++;
        }

        public ListItem(PoolCategory category, int type) {
            super(type);
            cat = category;
            Id = currentId++;
        }
    }

    public PoolListAdapter(Context context, OnItemClickListener onItemClickListener) {
        super(context);
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Types other than 1003, 1004 and 1005 get a divider holder from onCreateViewHolder but are
     * not bound here.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 1003) {
            PoolCategoryItemHolder categoryHolder = (PoolCategoryItemHolder) holder;
            categoryHolder.bind(position);
        } else if (viewType == 1005) {
            PoolQuestionItemHolder questionHolder = (PoolQuestionItemHolder) holder;
            questionHolder.bind(position);
        } else if (viewType == 1004) {
            DividerViewHolder itemHolder = (DividerViewHolder) holder;
            itemHolder.bind(position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1003) {
            View view = inflate(R.layout.item_menu_pool_category, parent);
            return new PoolCategoryItemHolder(view);
        }
        if (viewType == 1005) {
            View view = inflate(R.layout.item_menu_pool_question, parent);
            return new PoolQuestionItemHolder(view);
        }
        return new DividerViewHolder(inflate(R.layout.item_menu_divider, parent));
    }


    /**
     * Pool Category item
     */
    public class PoolCategoryItemHolder extends ExpandableRecyclerAdapter.HeaderViewHolder {

        public TextView name;
        public TextView description;

        public PoolCategoryItemHolder(View itemView) {
            super(itemView, (ImageView) itemView.findViewById(R.id.item_arrow));
            name = itemView.findViewById(R.id.item_menu_group_name);
        }

        /**
         * Calls the base header bind before setting the category name.
         */
        @Override
        public void bind(int pos) {
            super.bind(pos);
            PoolCategory item = visibleItems.get(pos).cat;
            name.setText(item.name);
        }
    }

    public class PoolQuestionItemHolder extends ExpandableRecyclerAdapter.ViewHolder {

        public TextView name;
        public TextView description;
        public TextView checkText;
        public View view;

        public PoolQuestionItemHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            name = itemView.findViewById(R.id.item_menu_sub_group_name);
            description = itemView.findViewById(R.id.description);
            checkText = itemView.findViewById(R.id.score_text);
        }

        /**
         * Chooses the summary text by type: the number for number types, the formatted date for
         * date types, nothing for key-value questions, and the text answer otherwise.
         */
        public void bind(int pos) {
            PoolQuestion q = visibleItems.get(pos).q;
            String sDescr = q.getStringAnswer();
            switch (q.type) {
                case "number":
                case "yes_no_number":
                    sDescr = q.getNumberValue() + "";
                    break;
                case "date":
                case "yes_no_date":
                    sDescr = DateFormat.format("dd MMMM yyyy", new Date(q.getDate())).toString();
                    break;
                case "key_value_array":
                    sDescr = "";
                    break;
            }

            name.setText(q.text);
            // The summary shows only for done questions with non-empty text, such as a done text
            // question answered "ok".
            description.setVisibility(q.isDone() && !TextUtils.isEmpty(sDescr) ? View.VISIBLE : View.GONE);
            description.setText(sDescr);
            // Once done, yes/no types show the localized yes or no and hide the summary after a
            // No; until answered they show a placeholder symbol. Other types show the chosen key
            // for key-value questions, or a mark when done.
            if (q.isYesNoAnswerRequired()) {
                if (q.isDone()) {
                    if (!q.isYesAnswer())
                        description.setVisibility(View.GONE);
                    checkText.setText(mContext.getResources()
                            .getString(q.isYesAnswer() ? R.string.yes : R.string.no));
                } else
                    checkText.setText("\uD83D\uDD32");
            } else {
                String doneSymbol = "key_value_array".equalsIgnoreCase(q.type)
                        ? q.getStringAnswer() : "\u2705";
                checkText.setText(q.isDone() ? doneSymbol : "\uD83D\uDD32" );
            }
            // The name colour separates done rows from pending ones.
            name.setTextColor(context.getResources().getColor(q.isDone() ? R.color.light_green_A400 : R.color.red_200));
            // The position captured at bind time is passed on, and PoolDialog redraws that
            // position after a save.
            view.setOnClickListener(v ->
                    onItemClickListener.onItemClick(v,
                            visibleItems.get(pos), pos));
        }
    }

    /**
     * Divider item
     */
    public class DividerViewHolder extends ExpandableRecyclerAdapter.ViewHolder {

        public TextView name;

        public DividerViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_menu_divider_name);
        }

        /**
         * The divider label hides when the item has no Text.
         */
        public void bind(int pos) {
            if (visibleItems.get(pos).Text == null) {
                name.setVisibility(View.GONE);
            } else {
                name.setVisibility(View.VISIBLE);
                name.setText(visibleItems.get(pos).Text);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, PoolListAdapter.ListItem item, int position);
    }
}
