/*
 * Puts up an error dialog that closes its screen, shows short toasts, and applies the saved color
 * scheme to an activity. setTheme reads the scheme number from PreferenceProfile, sets the
 * matching style and window background, and on Lollipop and later also colors the status bar.
 * Black and grey are always available. Blue, green, white and red apply only when CheckFullVersion
 * reports the full version installed, and otherwise fall back to the black style. The methods that
 * cast context to Activity need an Activity, not an application context.
 */
package com.lantetro.playerfree.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;
import android.widget.Toast;

import com.lantetro.playerfree.FolderPlayerActivity;
import com.lantetro.playerfree.R;

public class Util{
	
	// To show error dialogs
	public static void showDialog(final Context context, String title,
			String message) {

		// The icon, title and message are all set before show(). Tapping OK finishes the activity
		// behind the dialog, so this suits errors after which the screen cannot go on. context
		// must be an Activity, or the cast in onClick throws ClassCastException.
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).finish();
					}
				}).show();
	}
	
	public static void showToast(Context context,String message){
		// LENGTH_SHORT shows the message only briefly. Unlike the other methods here, any Context
		// works.
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	/*
	 * ===================================
	 * Implement Theme & Color Scheme
	 * ===================================*/
	@SuppressLint("NewApi")
	public static void setTheme(Context context) {
		// The stored value is checked against the COLOR_SCHEME constants one by one. A value that
		// matches none of them leaves the activity's theme and window untouched.
		int theme = PreferenceProfile.getInstance(context).getTheme();

		if (theme == FolderPlayerActivity.COLOR_SCHEME_BLACK) {
			// Android applies a theme set through setTheme only to views inflated afterwards, so
			// this should run before the activity sets its content view.
			context.setTheme(R.style.BlackTheme);
			((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			// setStatusBarColor exists only from Lollipop on and takes effect only once
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added. That is why each color call below sits
			// behind the version check and follows the flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				((Activity) context).getWindow().setStatusBarColor(
						context.getResources().getColor(R.color.Black));
			}
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREY) {
			context.setTheme(R.style.GreyTheme);
			((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				((Activity) context).getWindow().setStatusBarColor(
						context.getResources().getColor(R.color.grey_800));
			}

		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_BLUE) {
			// Without the full version installed, a saved blue choice is shown as the black style
			// with a black background, and the status bar keeps its default color. The green,
			// white and red branches below do the same.
			if (CheckFullVersion.getInstance(context).isFullInstalled()) {
				context.setTheme(R.style.BlueTheme);
				((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.WHITE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					((Activity) context)
							.getWindow()
							.addFlags(
									WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					((Activity) context).getWindow().setStatusBarColor(
							context.getResources().getColor(R.color.light_blue_900));
				}
			} else {
				context.setTheme(R.style.BlackTheme);
				((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			}
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREEN) {
			if (CheckFullVersion.getInstance(context).isFullInstalled()) {
				context.setTheme(R.style.GreenTheme);
				((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.WHITE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					((Activity) context)
							.getWindow()
							.addFlags(
									WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					((Activity) context).getWindow().setStatusBarColor(
							context.getResources().getColor(R.color.light_green_900));
				}
			} else {
				context.setTheme(R.style.BlackTheme);
				((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			}
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE) {
			if (CheckFullVersion.getInstance(context).isFullInstalled()) {
				// The white scheme keeps a black status bar even though its window background is
				// white.
				context.setTheme(R.style.WhiteTheme);
				((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.WHITE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					((Activity) context)
							.getWindow()
							.addFlags(
									WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					((Activity) context).getWindow().setStatusBarColor(
							context.getResources().getColor(R.color.Black));
				}
			} else {
				context.setTheme(R.style.BlackTheme);
				((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			}
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_RED) {
			if (CheckFullVersion.getInstance(context).isFullInstalled()) {
				context.setTheme(R.style.RedTheme);
				((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.WHITE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					((Activity) context)
							.getWindow()
							.addFlags(
									WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					((Activity) context).getWindow().setStatusBarColor(
							context.getResources().getColor(R.color.red_800));
				}
				
			} else {
				context.setTheme(R.style.BlackTheme);
				((Activity) context).getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			}
		}
	}
}
