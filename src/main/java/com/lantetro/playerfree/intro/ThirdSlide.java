/*
 * The third intro page, pairing the intro3 text with the play picture.
 */
package com.lantetro.playerfree.intro;

import com.lantetro.playerfree.R;

public class ThirdSlide extends IntroSlide {
	public ThirdSlide() {
		super(R.string.intro3, R.drawable.play);
	}
}
