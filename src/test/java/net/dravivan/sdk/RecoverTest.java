package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RecoverTest {
    private Activity host;
    private AppC appC;
    /**
     * Ordered log from both listeners, so a test can check whether a close comes before or after a
     * reset or restore.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Controller of the last screen opened, kept so a test can destroy it.
     */
    private ActivityController<? extends Activity> opened;

    @Before
    public void start() throws Exception {
        host = Host.activity();
        appC = Host.start(new AppC(host).on(AppC.API.DATA_STORE).setOnRecoverViewListener(new AppC.OnRecoverViewListener() {
                    public void onClosedGenerateView() { heard.add("closedGenerate"); }
                    public void onClosedRestoreView() { heard.add("closedRestore"); }
                }).setOnRecoverListener(new AppC.OnRecoverListener() {
                    public void onRestored(boolean success) { heard.add("restored " + success); }
                    public void onReset(boolean success) { heard.add("reset " + success); }
                }));
    }

    @After
    public void tearDown() throws Exception {
        Host.finish(appC);
    }

    /**
     * Runs the opener, checks it asked for the expected screen class, builds that screen from the
     * recorded Intent and returns the shadow of its private WebView.
     */
    private <T extends Activity> ShadowWebView open(Runnable opener, Class<T> screen) throws Exception {
        opener.run();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        opened = Robolectric.buildActivity(screen, intent).setup();
        java.lang.reflect.Field field = screen.getDeclaredField("mWebView");
        field.setAccessible(true);
        return shadowOf((WebView) field.get(opened.get()));
    }

    @Test
    public void theGenerateScreenCarriesTheAccountAndResetsUnderTheTokenItIsGiven() throws Exception {
        ShadowWebView page = open(AppC.Recover::openGenerate, RecoverGenerateActivity.class);
        // The generate URL carries the token, inquiryKey, locale and the app name, form-encoded
        // with + for spaces.
        assertEquals(Const.WEB_RECOVER_GENERATE + "?token=" + AppC.getToken() + "&inquiryKey="
                + AppC.getInquiryKey() + "&locale=en&appName=Back+end+SDK", page.getLastLoadedUrl());

        page.getWebViewClient().shouldOverrideUrlLoading(null, "market://details?id=x");
        assertEquals("market://details?id=x",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        String token = Host.SERVER.newAccount().token;
        // The reset link closes the generate screen first and then reports the reset, as the
        // expected log order shows.
        page.getWebViewClient().shouldOverrideUrlLoading(null, "appcsdk://reset?token=" + token);
        Host.await(() -> heard.contains("reset true"));
        assertEquals(token, AppC.getToken());
        assertEquals(List.of("closedGenerate", "reset true"), heard);
    }

    @Test
    public void theRestoreScreenRestoresUnderTheTokenItIsGivenAndCloses() throws Exception {
        ShadowWebView page = open(AppC.Recover::openRestore, RecoverRestoreActivity.class);
        // The restore URL carries only the token and the locale.
        assertEquals(Const.WEB_RECOVER_RESTORE + "?token=" + AppC.getToken() + "&locale=en", page.getLastLoadedUrl());

        String token = Host.SERVER.newAccount().token;
        page.getWebViewClient().shouldOverrideUrlLoading(null, "appcsdk://restored?token=" + token);
        Host.await(() -> heard.contains("restored true"));
        assertEquals(token, AppC.getToken());

        page.getWebViewClient().shouldOverrideUrlLoading(null, "appcsdk://close");
        assertEquals(List.of("restored true", "closedRestore"), heard);
        // Destroying the screen is expected to destroy its WebView as well; the test waits for
        // that.
        opened.destroy();
        Host.await(page::wasDestroyCalled);
    }

    @Test
    public void aTokenTheBackEndNoLongerKnowsIsResetWhenRestoringIsConfirmed() throws Exception {
        // A token the back-end does not know is stored directly; confirmRestored() is expected to
        // reset to a new account the back-end does know.
        Preference.setToken(RuntimeEnvironment.getApplication(), "forgotten");
        AppC.Recover.confirmRestored();
        Host.await(() -> heard.contains("reset true"));
        assertNotEquals("forgotten", AppC.getToken());
        assertTrue(Host.SERVER.account(AppC.getToken()) != null);
    }
}
