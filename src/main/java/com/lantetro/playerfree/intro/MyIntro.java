/*
 * Shows a four-slide introduction and then hands over to CheckPermissions. A saved intro flag
 * sends the user straight to CheckPermissions unless the launching intent carries a "show" extra.
 * Skip and Done both record the flag, so the intro appears once unless it is requested again.
 */
package com.lantetro.playerfree.intro;

import android.content.Intent;
import android.os.Bundle;

import com.lantetro.playerfree.CheckPermissions;
import com.lantetro.playerfree.R;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.github.paolorotolo.appintro.AppIntro;

public class MyIntro extends AppIntro {

    @Override
    public void init(Bundle savedInstanceState) {
        // With no extras, or with extras that lack "show", an intro already seen jumps to
        // CheckPermissions; an intent carrying "show" always gets the slides.
        if (getIntent().getExtras() == null) {
            if (PreferenceProfile.getInstance(this).getIntroState()) {
                Intent intent = new Intent(this, CheckPermissions.class);
                startActivity(intent);
                finish();
            }
        } else if (!getIntent().hasExtra("show")) {
            if (PreferenceProfile.getInstance(this).getIntroState()) {
                Intent intent = new Intent(this, CheckPermissions.class);
                startActivity(intent);
                finish();
            }
        }

        // Add the slide fragments
        addSlide(new FirstSlide());
        addSlide(new SecondSlide());
        addSlide(new ThirdSlide());
        addSlide(new FourthSlide());

        // Override bar/separator color.
        setBarColor(getResources().getColor(R.color.red_600));
        setSeparatorColor(getResources().getColor(R.color.white));

        // Show Skip/Done buttons.
        showSkipButton(true);
        showDoneButton(true);

    }

    @Override
    public void onSkipPressed() {
        Intent intent = new Intent(this, CheckPermissions.class);
        startActivity(intent);
        // Recording the flag here makes the next launch skip the slides.
        PreferenceProfile.getInstance(this).storeIntroSate(true);
        finish();
    }

    @Override
    public void onDonePressed() {
        Intent intent = new Intent(this, CheckPermissions.class);
        startActivity(intent);
        PreferenceProfile.getInstance(this).storeIntroSate(true);
        finish();
    }
}
