// Stand-in for the old AdMob SDK's ad view (an ad service that isn't rebuilt here): loadAd shows a
// plain placeholder bar where an ad would stand, and nothing is fetched.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest oRequest)
	{
		removeAllViews();
		TextView oPlaceholder = new TextView(getContext());
		oPlaceholder.setText(oRequest.isTestRequest() ? "Test ad placeholder" : "Ad placeholder");
		oPlaceholder.setGravity(Gravity.CENTER);
		oPlaceholder.setTextColor(Color.BLACK);
		oPlaceholder.setBackgroundColor(Color.LTGRAY);
		oPlaceholder.setPadding(0, 8, 0, 8);
		addView(oPlaceholder, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
