/*
 * Builds a horizontal black banner of two tabs, one per screen class, in the constructor instead
 * of from XML children. Each tab is a vertical LinearLayout around a centered label. The tab
 * matching the hosting Activity's class is drawn white and marked selected, and tapping any other
 * tab starts that tab's activity. The Context must be an Activity, because both the highlight
 * check and the click handler cast it.
 */
package com.elvomex.draravik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Top banner view
 *
 */
public class HeaderView extends LinearLayout {
	Context context;
	
	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.BLACK);
		
		addHeaderTab(Home.class, R.string.main_activity);
		addHeaderTab(MyMosque.class, R.string.my_mosque);
	}

	private void addHeaderTab(Class<? extends Activity> activityClass, int textId) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Weight 1 on every tab splits the banner width evenly between them.
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

		TextView text = new TextView(context);
		text.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		text.setText(textId);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		text.setTextColor(Color.LTGRAY);

		layout.setGravity(Gravity.CENTER);
		layout.addView(text);
		layout.setOnClickListener(new TabClickListener(activityClass));
		layout.setBackgroundResource(R.drawable.tab_indicator);

		// This compares exact classes, so a subclass of Home or MyMosque would not light up a tab.
		if (context.getClass().equals(activityClass)) {
			text.setTextColor(Color.WHITE);
			layout.setSelected(true);
		}
		
		addView(layout);
	}

	class TabClickListener implements OnClickListener {
		Class<? extends Activity> myClass;

		public TabClickListener(Class<? extends Activity> activityClass) {
			this.myClass = activityClass;
		}

		@Override
		public void onClick(View v) {
			Activity activity = (Activity) context;

			Class<? extends Activity> currentClass = activity.getClass();

			// Tapping the current screen's tab does nothing. Otherwise the tab's screen opens with no
			// animation, and FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task forward
			// and removes the activities above it.
			if (!myClass.equals(currentClass)) {
				Intent intent = new Intent(context , myClass);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				context.startActivity(intent);
			}
		}
	}
}
