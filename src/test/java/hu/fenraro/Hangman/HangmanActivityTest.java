/*
 * Robolectric tests that drive HangmanActivity through its lifecycle, options menu, back key,
 * rotation and the objects it registers on its WebView. They check what it sends to the page, what
 * it saves in SharedPreferences, its toasts and whether the banner view shows. start() builds a
 * fresh activity each time, while prefs persist across calls within a test, so a later start()
 * sees what an earlier one saved. sent() reads the RecordingWebView shadow, and idle() advances
 * the paused main looper so delayed posts run.
 */
package hu.fenraro.Hangman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import com.android.internal.view.menu.MenuBuilder;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HangmanActivityTest {
    /**
     * sent(1) equals this only while nothing has been sent to the page since loading.
     */
    static final String PAGE = "file:///android_asset/www/index.html";
    static final String SET_LAYOUT = "setTimeout(set_layout, 320);";
    /**
     * Robolectric gives each test a new application, so saved preferences never leak from one test
     * into the next.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. The file name is taken from the activity so both sides read the same
     * store.
     */
    final SharedPreferences prefs = app.getSharedPreferences(HangmanActivity.PREFS_NAME, 0);
    ActivityController<HangmanActivity> controller;
    HangmanActivity a;
    Menu menu;

    /**
     * setup() does not build an options menu, so a MenuBuilder is passed through create and
     * prepare to get checked states that reflect saved preferences; each call replaces controller,
     * a and menu.
     */
    void start() {
        controller = Robolectric.buildActivity(HangmanActivity.class).setup();
        a = controller.get();
        menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
    }

    /** The last n URLs given to the WebView, joined by |, without their javascript: prefix. */
    String sent(int n) {
        // subList throws if fewer than n URLs were recorded.
        List<String> urls = ((RecordingWebView) Shadow.extract(a.appView)).urls;
        // Every occurrence is stripped, not only the prefix; with urls [PAGE, "javascript:a()",
        // "javascript:b()"] and n = 2 the result is "a()|b()".
        return String.join("|", urls.subList(urls.size() - n, urls.size())).replace("javascript:", "");
    }

    boolean select(int id) {
        return a.onOptionsItemSelected(menu.findItem(id));
    }

    boolean checked(int id) {
        return menu.findItem(id).isChecked();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    void offline() {
        // A null active network is what the tests use to make the activity take its offline path:
        // banner GONE and no SET_LAYOUT.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void startLoadsPageRegistersBridgeAndSendsSavedVibration() {
        // commit() writes synchronously, so the value is stored before the activity reads it.
        prefs.edit().putBoolean("silentMode", true).commit();
        start();
        assertEquals(PAGE, sent(1));
        RecordingWebView web = Shadow.extract(a.appView);
        // One activity instance is registered under two names, backButtonHandler and closeApp.
        assertSame(a.JSInterface, web.getJavascriptInterface("JSInterface"));
        assertSame(a, web.getJavascriptInterface("backButtonHandler"));
        assertSame(a, web.getJavascriptInterface("closeApp"));
        assertEquals("Now you can select the type of banner in the menu!", ShadowToast.getTextOfLatestToast());
        // The saved vibration setting reaches the page only after a delayed post, so the clock is
        // advanced first.
        idle(6);
        assertEquals("changerezges(true);", sent(1));
    }

    @Test
    public void adAtStartIsTheSavedBannerWhenOnline() {
        start();
        // With nothing saved, interstitial is the checked type.
        assertTrue(checked(R.id.hirdetestipusinterstitial));
        idle(5);
        assertEquals(PAGE, sent(1));

        // The second start reads this false value and picks the banner; the third start keeps it
        // but is offline.
        prefs.edit().putBoolean("Interstitial", false).commit();
        start();
        assertTrue(checked(R.id.hirdetestipusbanner));
        idle(5);
        assertEquals(View.VISIBLE, a.adView.getVisibility());
        assertEquals(SET_LAYOUT, sent(1));

        offline();
        start();
        idle(5);
        assertEquals(View.GONE, a.adView.getVisibility());
        assertEquals(PAGE, sent(1));
    }

    @Test
    public void adTypeMenuSavesTypeAndOpensItsAd() {
        start();
        // This name is echoed back in the set_app_page('game') calls expected below.
        a.JSInterface.appPage("game");
        assertTrue(select(R.id.hirdetestipusbanner));
        assertFalse(checked(R.id.hirdetestipusinterstitial));
        assertFalse(prefs.getBoolean("Interstitial", true));
        assertEquals("banner below the game", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.adView.getVisibility());
        // Order matters: return_page first, then the layout script, then the page name.
        assertEquals("return_page()|" + SET_LAYOUT + "|set_app_page('game');", sent(3));

        select(R.id.hirdetestipusinterstitial);
        assertTrue(prefs.getBoolean("Interstitial", false));
        assertEquals("interstitial before the game", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.adView.getVisibility());
        assertEquals("return_page()|" + SET_LAYOUT + "|set_app_page('game');", sent(3));
    }

    @Test
    public void designMenuSetsStyleThenReturnsPage() {
        start();
        int[] ids = {R.id.design1, R.id.design2, R.id.design3, R.id.design4, R.id.design5, R.id.design6};
        for (int n = 1; n <= 6; n++) {
            assertTrue(select(ids[n - 1]));
            // appPage is never called here, hence the expected set_app_page('null'); design n
            // sends setStyle(n), e.g. design3 gives setStyle(3).
            assertEquals("return_page()|setStyle(" + n + ")|set_app_page('null');", sent(3));
        }
    }

    @Test
    public void vibrateMenuTogglesSavesAndIsCheckedAfterRestart() {
        start();
        assertFalse(checked(R.id.vibrate));
        select(R.id.vibrate);
        assertTrue(prefs.getBoolean("silentMode", false));
        assertEquals(app.getString(R.string.tt_vibron), ShadowToast.getTextOfLatestToast());
        // Unlike the ad and design items, no return_page() comes before the toggle.
        assertEquals("changerezges(true);|set_app_page('null');", sent(2));

        start();
        assertTrue(checked(R.id.vibrate));
        select(R.id.vibrate);
        assertFalse(checked(R.id.vibrate));
        assertFalse(prefs.getBoolean("silentMode", true));
        assertEquals(app.getString(R.string.tt_vibroff), ShadowToast.getTextOfLatestToast());
        assertEquals("changerezges(false);|set_app_page('null');", sent(2));
    }

    @Test
    public void helpOpensHelpAndAnyOtherItemClosesIt() {
        start();
        assertTrue(select(R.id.help));
        assertEquals("return_page()|openHelp()", sent(2));
        // Item 0 is whatever the menu holds first; it returns false but still sends closeHelp()
        // between return_page() and set_app_page.
        assertFalse(a.onOptionsItemSelected(menu.getItem(0)));
        assertEquals("return_page()|closeHelp()|set_app_page('null');", sent(3));
    }

    @Test
    public void backKeyAsksThePage() {
        start();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Down and up together give exactly one call, and the activity stays open, leaving the
        // decision to the page.
        assertEquals("onBackKeyDown();", sent(1));
        assertFalse(a.isFinishing());
    }

    @Test
    public void rotationIsHandledByTheActivityAndSentToThePage() {
        start();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // configurationChange() recreates the activity unless it declares the change handled, so
        // the same instance proves onConfigurationChanged ran.
        assertSame(a, controller.get());
        assertEquals("orientationChange('lsc');", sent(1));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals("orientationChange('prt');", sent(1));
    }

    @Test
    public void pageBridgeVibratesReportsPageOpensAdsAndCloses() {
        start();
        RecordingWebView web = Shadow.extract(a.appView);
        HangmanActivity.JavaScriptInterface js = (HangmanActivity.JavaScriptInterface) web.getJavascriptInterface("JSInterface");
        js.vibrate(300);
        // ShadowVibrator keeps the duration of the last vibrate call.
        assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        js.appPage("start");
        js.domyAd();
        // In the default interstitial mode the stub reports a load at once, so an online domyAd
        // ends with the layout script.
        assertEquals(SET_LAYOUT, sent(1));
        select(R.id.hirdetestipusbanner);
        js.domyAd();
        // In banner mode domyAd only restores the page name; loadAd, reached through the
        // backButtonHandler name, shows the banner.
        assertEquals("set_app_page('start');", sent(1));
        ((HangmanActivity) web.getJavascriptInterface("backButtonHandler")).loadAd();
        assertEquals(View.VISIBLE, a.adView.getVisibility());

        select(R.id.hirdetestipusinterstitial);
        offline();
        js.domyAd();
        // Offline in interstitial mode, only the page name is sent.
        assertEquals("set_app_page('start');", sent(1));

        js.closeApp();
        assertTrue(a.isFinishing());
    }
}
