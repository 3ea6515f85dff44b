/*
 * Lists a user's questions with a cleaned title and comment count. It recycles convertView: the
 * typeface is set only when a row is inflated, while texts and tag are bound on every call.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.listmodel.FeedItem;
import com.quarevik.businessontapp.utils.Utils;

import java.util.List;

public class UserQuestionAdapter extends ArrayAdapter<FeedItem> {

    private Typeface mTypeFace;

    public UserQuestionAdapter(Context context, int resource,
            List<FeedItem> objects) {
        super(context, resource, objects);
        mTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/Lato-Reg.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedItem item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_user_questions, parent, false);
            TextView title = (TextView) convertView
                    .findViewById(R.id.list_user_question_title);
            TextView count = (TextView) convertView
                    .findViewById(R.id.list_user_question_count);

            title.setTypeface(mTypeFace);
            count.setTypeface(mTypeFace);

        }
        // Looked up again so recycled rows, which skip the block above, are rebound too.
        TextView title = (TextView) convertView
                .findViewById(R.id.list_user_question_title);
        TextView count = (TextView) convertView
                .findViewById(R.id.list_user_question_count);

        title.setText(Utils.cleanUpText(item.getTitle()));
        // Concatenating with "" passes a string; an int would be read by setText as a resource id.
        count.setText("" + item.getCommentAmount());
        // The tag holds the FeedItem now bound to this row.
        convertView.setTag(item);
        return convertView;
    }

}
