/*
 * The second intro page, pairing the intro2 text with the music picture.
 */
package com.lantetro.playerfree.intro;

import com.lantetro.playerfree.R;

public class SecondSlide extends IntroSlide {
	public SecondSlide() {
		super(R.string.intro2, R.drawable.music);
	}
}
