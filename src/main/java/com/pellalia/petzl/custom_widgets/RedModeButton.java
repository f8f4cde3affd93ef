/*
 * Compound button that inflates an image and text layout into itself and switches both the image
 * and the text color between an active and an inactive look. It also exposes three public
 * two-character codes named after red mode states.
 */
package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pellalia.petzl.R;
import com.pellalia.petzl.widget.FontText;

public class RedModeButton extends LinearLayout {

	public static String RED_MODE_TRAME_BLINK = "03";
	public static String RED_MODE_TRAME_CONSTANT = "01";
	public static String RED_MODE_TRAME_SHUTDOWN = "00";

	private ImageView button;
	private FontText description;

	public RedModeButton(Context context) {
		super(context);
		init();
	}

	public RedModeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RedModeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Called from every constructor, so button and description are set before any setter runs.
	 */
	private void init() {
		inflate(getContext(), R.layout.redmode_button, this);
		button = (ImageView) findViewById(R.id.redmode_img_button);
		description = (FontText) findViewById(R.id.redmode_description);
	}

	/**
	 * Selected shows the active image with orange text; otherwise the inactive image with the
	 * variant text color.
	 */
	public void setSelectedStyle(boolean selected) {
		if(selected) {
			button.setImageResource(R.drawable.red_button_active);
			description.setTextColor(getResources().getColor(R.color.petzl_orange));
		} else {
			button.setImageResource(R.drawable.red_button_inactive);
			description.setTextColor(getResources().getColor(R.color.petzl_variant_text_color));
		}
	}

	public void setDescription(String desc) {
		description.setText(desc);
	}
}
