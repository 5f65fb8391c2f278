/*
 * The fourth intro page, pairing the intro4 text with its picture.
 */
package com.lantetro.playerfree.intro;

import com.lantetro.playerfree.R;

public class FourthSlide extends IntroSlide {
	public FourthSlide() {
		super(R.string.intro4, R.drawable.dropbox);
	}
}
