/*
 * Spinner adapter that draws every row in the activity's text color. The closed spinner uses the
 * plain background color, and the drop-down list uses a slightly lifted version of it. The lifted
 * color is computed once, in the constructor. getView reads bgColor on each call, so a later
 * change to bgColor shows up only in the closed view.
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class ColoredSpinnerAdapter extends ArrayAdapter {

	String items[] = new String[0];
	float hsvColor[] = new float[3];
	Context context;
	int backgroundColor;
	final MainActivity mainActivity;

	public ColoredSpinnerAdapter(MainActivity mainActivity, Context context,
			int textViewResourceId, String[] items) {
		super(context, textViewResourceId, items);
		this.mainActivity = mainActivity;
		this.items = items;
		this.context = context;
		Color.colorToHSV(mainActivity.bgColor, hsvColor);
		// Raises the HSV value to at least 0.075, so a pure black background (value 0) becomes a
		// very dark gray in the drop-down; brighter colors keep their own value.
		hsvColor[2] = Math.max(0.075f, hsvColor[2]);
		backgroundColor = Color.HSVToColor(hsvColor);

	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_spinner_dropdown_item, parent,
					false);
		TextView textView = (TextView) convertView
				.findViewById(android.R.id.text1);
		textView.setText(items[position]);
		textView.setTextColor(mainActivity.mainTextColor);
		textView.setBackgroundColor(backgroundColor);
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_spinner_item, parent, false);
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(items[position]);
		textView.setTextColor(mainActivity.mainTextColor);
		textView.setBackgroundColor(mainActivity.bgColor);
		return convertView;
	}
}
