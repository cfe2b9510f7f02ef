/*
 * List adapter that shows one label for each entry, colored with the activity's current text and
 * background colors.
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class TextListAdapter extends ArrayAdapter {
    final MainActivity activity;
    private final String[] labels;
    /**
     * labels is read by position, so it needs at least as many entries as objects.
     */
    TextListAdapter(MainActivity activity, Context context, int textViewResourceId, String[] objects, String[] labels) {
        super(context, textViewResourceId, objects);
        this.activity = activity;
        this.labels = labels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so each row is built with the colors the activity
        // has at that moment.
        convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(labels[position]);
        // mainTextColor and bgColor are read on each call, so rows drawn later pick up a theme
        // change.
        tv.setTextColor(activity.mainTextColor);
        tv.setBackgroundColor(activity.bgColor);
        return convertView;
    }
}
