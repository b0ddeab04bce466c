package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start under Robolectric, its host here (see README): the manifest's application is
 * created, then its MAIN/LAUNCHER activity is resolved and started as Android would. The texts of
 * the screen that shows are printed and a picture of it is written to target/start-screen.png.
 * Its name is outside surefire's test patterns, so only the start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchGame
{
	@Test
	public void start() throws Exception
	{
		String sPackage = RuntimeEnvironment.getApplication().getPackageName();
		Intent oLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(sPackage);
		List<ResolveInfo> oFound = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(oLaunch, 0);
		String sActivity = oFound.get(0).activityInfo.name;
		oLaunch.setClassName(sPackage, sActivity);

		Activity oActivity = Robolectric.buildActivity(Class.forName(sActivity).asSubclass(Activity.class), oLaunch).setup().get();
		System.out.println("Started " + sActivity);
		printTexts(oActivity.getWindow().getDecorView());

		View oRoot = oActivity.getWindow().getDecorView();
		Bitmap oPicture = Bitmap.createBitmap(oRoot.getWidth(), oRoot.getHeight(), Bitmap.Config.ARGB_8888);
		oRoot.draw(new Canvas(oPicture));
		File oFile = new File("target/start-screen.png");
		try (FileOutputStream oOut = new FileOutputStream(oFile))
		{
			oPicture.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		}
		System.out.println("Picture of the screen: " + oFile.getPath());
	}

	private static void printTexts(View oView)
	{
		if (oView.getVisibility() != View.VISIBLE)
			return;
		if (oView instanceof TextView)
			System.out.println("  [" + ((TextView) oView).getText() + "]");
		if (oView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++)
				printTexts(((ViewGroup) oView).getChildAt(i));
	}
}
