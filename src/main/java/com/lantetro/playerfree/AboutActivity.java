/*
 * Shows an about screen with a tappable licence notice, a feedback button and three buttons that
 * open store listings, styled to match the saved color scheme. onCreate reads the theme before
 * Util.setTheme and setContentView, then finds and wires each button. The contact button uses the
 * activity itself as its listener, and the other three use their own anonymous listeners.
 * setBaseLightTheme runs last because it touches all four button fields, which must already be
 * assigned.
 */
package com.lantetro.playerfree;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.Util;

public class AboutActivity extends ActionBarActivity implements View.OnClickListener{
	int theme;
	TextView licence;
	Button bContactUs, bInstallLantetro, bInstallASS, bInstallFlappy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once and kept in the field, so every later check in onCreate compares against the
		// same value.
		theme = PreferenceProfile.getInstance(this).getTheme();
		Util.setTheme(this);
		setContentView(R.layout.about_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar_about);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getString(R.string.abouta));
		// The white scheme keeps the toolbar's default title color; every other scheme gets a
		// white title.
		if (theme != FolderPlayerActivity.COLOR_SCHEME_WHITE)
			toolbar.setTitleTextColor(getResources().getColor(R.color.White));

		licence = (TextView) findViewById(R.id.tvLicence);
		licence.setText(Html.fromHtml("<a href=\"http://www.apache.org/licenses/LICENSE-2.0\">JazzyViewPager Library, PagerSlidingTabStrip, QuickScroll, MaterialDrawer, Glide, android-floating-action-button, Apache License</a>"));
		// Without LinkMovementMethod the anchor from Html.fromHtml is drawn as a link but taps on
		// it do nothing.
		licence.setMovementMethod(LinkMovementMethod.getInstance());

		bContactUs = (Button) findViewById(R.id.bContactUs);
		bContactUs.setOnClickListener(this);

		bInstallASS = (Button) findViewById(R.id.bInstallASS);
		bInstallASS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A market: scheme URI, so ACTION_VIEW is resolved by whatever app handles that
				// scheme.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lantetro.searchsdcard"));
				startActivity(intent);
			}
		});

		bInstallLantetro = (Button) findViewById(R.id.bInstallLantetro);
		bInstallLantetro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lantetro.explorer"));
				startActivity(intent);
			}
		});

		bInstallFlappy = (Button) findViewById(R.id.bInstallFlappy);
		bInstallFlappy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lantetro.jumpy"));
				startActivity(intent);
			}
		});
		
		// The black scheme never gets light buttons. White, red, green and blue get them only when
		// the full version is installed. Any other scheme, for example grey, always gets them.
		if (theme != FolderPlayerActivity.COLOR_SCHEME_BLACK) {
			if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE || theme == FolderPlayerActivity.COLOR_SCHEME_RED || theme == FolderPlayerActivity.COLOR_SCHEME_GREEN || theme == FolderPlayerActivity.COLOR_SCHEME_BLUE) {
				if (CheckFullVersion.getInstance(this).isFullInstalled()) {
					setBaseLightTheme();
				}
			} else
				setBaseLightTheme();
		}
	}

	/**
	 * Gives all four buttons the white button drawable and black text.
	 */
	private void setBaseLightTheme() {
		bContactUs.setBackgroundResource(R.drawable.custom_button_player_white);
		bContactUs.setTextColor(Color.parseColor("#000000"));

		bInstallASS.setBackgroundResource(R.drawable.custom_button_player_white);
		bInstallASS.setTextColor(Color.parseColor("#000000"));

		bInstallLantetro.setBackgroundResource(R.drawable.custom_button_player_white);
		bInstallLantetro.setTextColor(Color.parseColor("#000000"));

		bInstallFlappy.setBackgroundResource(R.drawable.custom_button_player_white);
		bInstallFlappy.setTextColor(Color.parseColor("#000000"));
	}

	@Override
	public void onClick(View v) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/email");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@player.example" });
		email.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
		email.putExtra(Intent.EXTRA_TEXT, "Dear Developer, ");
		startActivity(Intent.createChooser(email, "Send Feedback:"));
	}
}
