/*
 * Drives the registration screen against the test server and submits the form twice on the same
 * activity. It first gets the captcha that belongs to the activity's own session. An eleven-digit
 * number that is not accepted as a mobile number must raise a toast and start nothing. A mobile
 * number must open the login screen with the account passed along.
 */
package com.fenmera.appmarket;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenmera.appmarket.utils.PersistentCookieStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterRulesTest extends AppTestBase {

	/**
	 * Password and confirmation are always equal here, so only the account and the code decide the
	 * outcome.
	 */
	private static void fill(RegisterActivity a, String account, String code) {
		((EditText) a.findViewById(R.id.et_account)).setText(account);
		((EditText) a.findViewById(R.id.et_pwd)).setText("secret1");
		((EditText) a.findViewById(R.id.et_con_pwd)).setText("secret1");
		((EditText) a.findViewById(R.id.et_check)).setText(code);
	}

	@Test
	public void mobileNumberRegistersAndElevenDigitsThatAreNoMobileNumberAreRefused() {
		final RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("title", "注册")).setup().get();
		// A loaded captcha image means the captcha request has completed, so the cookie store
		// should already hold the session that issued it.
		waitFor(() -> ((ImageView) a.findViewById(R.id.iv_check)).getDrawable() != null);
		// The regex keeps only the JSESSIONID value, e.g. "JSESSIONID=abc; Path=/" becomes "abc".
		// The test server hands out captcha codes per session.
		String session = new PersistentCookieStore(a).cookString.replaceAll(".*JSESSIONID=([^;]*).*", "$1");
		String code = server.captchaCode(session);

		fill(a, "12345678901", code);
		a.findViewById(R.id.btn_ok).performClick();
		assertEquals("请输入正确的手机号或邮箱", ShadowToast.getTextOfLatestToast());
		// Nothing may be queued here; otherwise the later peek would find that entry instead of
		// the login screen.
		assertNull(shadowOf(a).getNextStartedActivity());

		fill(a, "13911113333", code);
		a.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The account reaches the login screen under the "ur" extra.
		assertEquals("13911113333", login.getStringExtra("ur"));
	}
}
