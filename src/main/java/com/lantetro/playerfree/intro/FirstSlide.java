/*
 * The first intro page, pairing the intro1 text with the directory picture.
 */
package com.lantetro.playerfree.intro;

import com.lantetro.playerfree.R;

public class FirstSlide extends IntroSlide {
	public FirstSlide() {
		super(R.string.intro1, R.drawable.directory);
	}
}
