/*
 * Plays the real asset page in HtmlUnit, with the recording bridge injected at its head, by
 * clicking visible buttons and reading the word and status elements. calls.splice(0) empties the
 * record on every read, so each assertion sees only the calls made since the previous one.
 */
package hu.fenraro.Hangman;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the game page in HtmlUnit, with a JSInterface stand-in that records what the page calls. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Put in place of the head tag so it runs before the page's own scripts; each call is logged
     * as name plus argument, e.g. vibrate(200) as "vibrate 200" and domyAd() as "domyAd".
     */
    static final String BRIDGE = "<head><script>var calls = [], JSInterface = {};"
            + "['appPage', 'domyAd', 'vibrate', 'closeApp'].forEach(function (f) {"
            + " JSInterface[f] = function (a) { calls.push(f + (a === undefined ? '' : ' ' + a)); }; });</script>";
    HtmlPage page;

    String js(String script) {
        return String.valueOf(page.executeJavaScript(script).getJavaScriptResult());
    }

    void click(String... texts) throws Exception {
        for (String text : texts) {
            // The XPath needs the whole button text to equal the label; hidden matches are
            // skipped, and get() throws when no visible button matches.
            page.<HtmlElement>getByXPath("//button[.='" + text + "']").stream()
                    .filter(HtmlElement::isDisplayed).findFirst().get().click();
        }
    }

    String shown() {
        return page.getElementById("word").asNormalizedText() + " " + page.getElementById("status").asNormalizedText();
    }

    @Test
    public void gamesAreWonAndLostAndTheBackKeyWalksBack() throws Exception {
        File file = File.createTempFile("index", ".html");
        file.deleteOnExit();
        // The path is relative, so the test must run from the module directory.
        String html = Files.readString(new File("src/main/assets/www/index.html").toPath());
        Files.writeString(file.toPath(), html.replace("<head>", BRIDGE));
        try (WebClient client = new WebClient()) {
            page = client.getPage(file.toURI().toURL());
            // A one-word list makes the secret word CAT.
            js("WORDS = ['CAT']");
            click("New game");
            assertEquals("appPage start,appPage game,domyAd", js("calls.splice(0).join()"));
            assertEquals("___ Mistakes: 0 / 6", shown());
            // A repeated wrong letter is not counted again: two B clicks give one mistake.
            click("C", "B", "B");
            assertEquals("C__ Mistakes: 1 / 6", shown());
            click("A", "T");
            assertEquals("CAT You won!", shown());

            js("changerezges(true)");
            click("New game", "D", "E", "F", "G", "H", "C", "I");
            assertEquals("CAT You lost!", shown());
            // One vibrate 200 per miss, because changerezges(true) was set.
            assertEquals("appPage game,domyAd" + ",vibrate 200".repeat(6), js("calls.splice(0).join()"));

            // Back closes help first, then returns to the start screen, and only there calls
            // closeApp.
            js("openHelp(); onBackKeyDown()");
            assertFalse(page.getElementById("help").isDisplayed());
            js("onBackKeyDown()");
            assertTrue(page.getElementById("start").isDisplayed());
            js("onBackKeyDown()");
            assertEquals("appPage start,closeApp", js("calls.splice(0).join()"));
        }
    }
}
