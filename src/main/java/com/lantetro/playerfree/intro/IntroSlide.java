/*
 * Each subclass's no-argument constructor passes a text and an image resource id, and onCreateView
 * inflates the shared intro_slide layout and fills its text and image views with them.
 */
package com.lantetro.playerfree.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetro.playerfree.R;

/**
 * One intro page: a short text under a picture, both given by the slide.
 */
public abstract class IntroSlide extends Fragment {
	/**
	 * Resource ids fixed per subclass by its constructor, so none are kept in fragment arguments.
	 */
	private final int text, image;

	protected IntroSlide(int text, int image) {
		this.text = text;
		this.image = image;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.intro_slide, container, false);
		((TextView) v.findViewById(R.id.introText)).setText(text);
		((ImageView) v.findViewById(R.id.introImage)).setImageResource(image);
		return v;
	}
}
