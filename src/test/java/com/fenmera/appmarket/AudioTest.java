/*
 * Checks two simple screens, each built from an explicit intent. AudioActivity must load its fixed
 * rank page in its WebView with overview mode on, and its back button must finish it.
 * BindQQActivity must stay open after a bind tap with matching entries and close on back.
 */
package com.fenmera.appmarket;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioTest extends AppTestBase {

	@Test
	public void ringtonePageShowsInItsWebViewAndBindQQControlsWork() {
		Application app = RuntimeEnvironment.getApplication();
		AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, new Intent(app, AudioActivity.class))
				.setup().get();
		WebView web = (WebView) audio.findViewById(R.id.wv);
		// getLastLoadedUrl reports the URL passed to loadUrl; Robolectric's WebView fetches
		// nothing.
		assertEquals("http://pc.ijibao.com/rank", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getLoadWithOverviewMode());
		Button back = (Button) audio.findViewById(R.id.btn_back);
		assertEquals("铃声", back.getText());
		back.performClick();
		assertTrue(audio.isFinishing());

		BindQQActivity bind = Robolectric.buildActivity(BindQQActivity.class, new Intent(app, BindQQActivity.class))
				.setup().get();
		((EditText) bind.findViewById(R.id.et_frist)).setText("123456");
		((EditText) bind.findViewById(R.id.et_ensure)).setText("123456");
		// The test only asserts that the screen is still open after this tap.
		bind.findViewById(R.id.btn_bind).performClick();
		assertFalse(bind.isFinishing());
		bind.findViewById(R.id.btn_back).performClick();
		assertTrue(bind.isFinishing());
	}
}
