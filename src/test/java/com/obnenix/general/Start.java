package com.obnenix.general;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start, not a test: runs the app against the stub, prints the screen and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Main main = AppTest.start();
		for (int i = 0; AppTest.button(main, i) != null; i++) {
			System.out.println("Group: " + AppTest.button(main, i).getText());
		}
		for (int i = 0; i < main.topBar.getTabCount(); i++) {
			ActionBar.Tab tab = main.topBar.getTabAt(i);
			System.out.println("Tab: " + (tab.getIcon() != null ? "(icon)" : tab.getText()));
		}
		System.out.println("Page: " + AppTest.url(main));
		TextView warning = (TextView) main.shown.getView().findViewById(R.id.warning);
		System.out.println("Warning: " + (warning.isShown() ? warning.getText() : "(hidden)"));

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
	}
}
