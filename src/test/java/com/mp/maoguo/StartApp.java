package com.mp.maoguo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mp.testing.Backend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the replacement backend and launches the app as the launcher does,
 * twice, as a first and as a later launch, leaving a screenshot of what shows under target/. The phone
 * stands in 郑州, where its location fix says.
 * Its name keeps it out of the test run; `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend.start();
		Backend.fixAt(34.7466, 113.6254);
		show("first launch", "target/start-first.png");
		show("later launch", "target/start.png");
	}

	private static void show(String launch, String png) throws Exception {
		Intent opened = StartTest.launch();
		Activity top = Backend.open(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened);
		Backend.settle();
		View screen = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(launch + ": " + top.getClass().getSimpleName() + " is on top; screenshot " + png);
	}
}
