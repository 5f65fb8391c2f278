/*
 * Runs the app as a screen tour and asserts nothing. It builds the intro from the launcher intent,
 * starts the main activity, flips through its four pager tabs and opens car mode and a large
 * home-screen widget. It then starts the intro twice more, once as a normal launch and once with
 * the "show" extra. For each screen, show() prints the texts of the visible TextViews and draw()
 * writes the view to a PNG. Native graphics mode makes these bitmaps hold real pixels.
 */
package com.lantetro.playerfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetro.playerfree.intro.MyIntro;
import com.lantetro.playerfree.widget.MusicWidgetLarge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The README's start command: starts the app from its launcher under Robolectric, prints what each
 * screen shows and writes a PNG of each under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun extends AppRun {

	@Test
	public void start() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the intro through create, start and resume before it is shown.
		MyIntro intro = Robolectric.buildActivity(MyIntro.class, launcher).setup().get();
		show(intro, "1-intro", intro.getWindow().getDecorView());
		FolderPlayerActivity player = startApp();
		ViewPager pager = (ViewPager) player.findViewById(R.id.pager);
		String[] names = { "2-folders", "3-songs", "4-player", "5-cloud" };
		for (int i = 0; i < names.length; i++) {
			// false jumps to the page without a smooth scroll.
			pager.setCurrentItem(i, false);
			idle();
			show(player, names[i], player.tabs[i].getView());
			// After the Songs tab is shown, the first song is played, so the Player tab, shown
			// next, has a song.
			if (i == 1) {
				// Plays the first song, so the player tab shows it.
				((ListView) player.tabs[1].getView().findViewById(R.id.lvSongs)).performItemClick(null, 0, 0);
				TextView title = (TextView) player.tabs[2].getView().findViewById(R.id.musicName);
				// The title comes with the album art, which loads on its own threads.
				for (int wait = 0; wait < 100 && title.getText().length() == 0; wait++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					Thread.sleep(20);
				}
			}
		}
		shadowOf(player).clickMenuItem(4);
		CarMode car = Robolectric.buildActivity(CarMode.class, shadowOf(player).getNextStartedActivity()).setup().get();
		show(car, "6-car-mode", car.getWindow().getDecorView());
		// The large widget as the launcher shows it, with the default cover.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget returns an id, and getViewFor gives the widget view built from that layout.
		View widget = widgets.getViewFor(widgets.createWidget(MusicWidgetLarge.class, R.layout.widgetlarge));
		System.out.println("== 7-widget-large (MusicWidgetLarge)");
		draw(widget, "7-widget-large", 200);
		// A normal launch repeated: prints whether the intro finished at once and which activity
		// it started.
		MyIntro second = Robolectric.buildActivity(MyIntro.class, launcher).setup().get();
		System.out.println("== second start: intro finished at once: " + second.isFinishing() + ", next: "
				+ shadowOf(second).getNextStartedActivity().getComponent().getShortClassName());
		// The "show" extra opens the intro again, and it is drawn like the first one.
		MyIntro again = Robolectric.buildActivity(MyIntro.class, new Intent(app, MyIntro.class).putExtra("show", true))
				.setup().get();
		show(again, "8-intro-again", again.getWindow().getDecorView());
	}

	private void show(Activity activity, String name, View content) throws IOException {
		// The whole window is drawn, while texts are collected only from content, which may be a
		// single tab's view.
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(content, texts);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "):" + texts);
		draw(root, name, 800);
	}

	/** Lays the view out 480 pixels wide and writes it as target/screens/NAME.png. */
	private static void draw(View root, String name, int height) throws IOException {
		// ARGB_8888 keeps full colour and alpha, 4 bytes per pixel.
		Bitmap bitmap = Bitmap.createBitmap(480, height, Bitmap.Config.ARGB_8888);
		// EXACTLY specs force 480 × height whatever the layout asks for; layout then places the
		// root at that size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, height);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The folder is relative to the working directory, and mkdirs does nothing if it already
		// exists.
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		// The PNG format is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void collect(View view, StringBuilder texts) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown())
			return;
		// Non-empty texts are added in brackets, in depth-first child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append("]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
