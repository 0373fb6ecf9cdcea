/*
 * Robolectric tests that start SimpleIME through the calls the system makes and then type into an
 * EditText by sending touch events to the centres of keys on the keyboard view. After each step
 * they check the text, the shift icon, the popups and which keys are showing. startKeyboard runs
 * before every test, so each test begins with a bound, visible keyboard. The helpers find a key by
 * its first code, turn it into view coordinates and advance the paused main looper, so a 20 ms
 * hold is a tap and a 700 ms hold is a long press.
 */
package auth.keyboard.ses.sabiskeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Starts SimpleIME as the system does and types into an EditText by touching the keyboard view. */
@RunWith(RobolectricTestRunner.class)
public class SimpleIMETest {
    private SimpleIME ime;
    private EditText editText;

    @Before
    public void startKeyboard() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editText = new EditText(activity);
        activity.setContentView(editText);
        editText.requestFocus();
        ime = Robolectric.buildService(SimpleIME.class).create().get();
        EditorInfo editorInfo = new EditorInfo();
        // onCreateInputConnection fills editorInfo, and that filled editorInfo is passed to
        // startInput.
        InputConnection ic = editText.onCreateInputConnection(editorInfo);
        InputMethod inputMethod = (InputMethod) ime.onCreateInputMethodInterface();
        inputMethod.bindInput(new InputBinding(ic, null, 0, 0));
        inputMethod.startInput(ic, editorInfo);
        // Gives the IME's window a token through a private method, as the system would when
        // attaching it, before showWindow needs it.
        Method setToken = ime.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(ime.getWindow(), new Binder());
        // The input view is set before showWindow so that the shown window holds the view
        // keyboardView() finds by R.id.keyboard.
        ime.setInputView(ime.onCreateInputView());
        ime.showWindow(true);
        // the keyboard's window never takes focus from the text field's
        ShadowViewRootImpl textWindow = Shadow.extract(editText.getViewRootImpl());
        textWindow.callWindowFocusChanged(true);
        // Runs the tasks that binding, showing and focusing posted to the main looper.
        idle(0);
        // clickedTime is static, so it outlives a test; zeroing it keeps one test's last shift
        // press from timing against the next test's first.
        Field clickedTime = SimpleIME.ShiftStatus.class.getDeclaredField("clickedTime");
        clickedTime.setAccessible(true);
        clickedTime.setLong(null, 0);
    }

    private SabisKeyboardView keyboardView() {
        return ime.getWindow().getWindow().getDecorView().findViewById(R.id.keyboard);
    }

    /**
     * Linear search by each key's first code in the current keyboard; returns null when no key
     * matches, which hasKey tests and key() turns into a failed assertion.
     */
    private Keyboard.Key findKey(int code) {
        for (Keyboard.Key key : keyboardView().getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    private boolean hasKey(int code) {
        return findKey(code) != null;
    }

    private Keyboard.Key key(int code) {
        Keyboard.Key key = findKey(code);
        assertNotNull("no key " + code, key);
        return key;
    }

    /**
     * Moves the looper clock forward by millis and runs every task due by then, which is how
     * long-press and release timers fire without real waiting.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Down time and event time are both now, and the coordinates are relative to the keyboard
     * view.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        keyboardView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Key positions are measured inside the padding, so the padding is added; a key at x=100 with
     * width 50 and left padding 4 gives 129.
     */
    private float centreX(Keyboard.Key key) {
        return key.x + keyboardView().getPaddingLeft() + key.width / 2f;
    }

    private float centreY(Keyboard.Key key) {
        return key.y + keyboardView().getPaddingTop() + key.height / 2f;
    }

    /**
     * Holds the key for millis before lifting, then idles 20 ms so the work done on release has
     * run before the next key.
     */
    private void press(int code, long millis) {
        Keyboard.Key key = key(code);
        float x = centreX(key);
        float y = centreY(key);
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(millis);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(20);
    }

    private void tap(int... codes) {
        for (int code : codes) {
            press(code, 20);
        }
    }

    private String text() {
        return editText.getText().toString();
    }

    private void draw() {
        SabisKeyboardView view = keyboardView();
        // The bitmap takes the view's laid-out size, so this also proves the view has a non-zero
        // size after showWindow.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    /**
     * The shift key's icon is identified by the drawable resource it was created from, as recorded
     * by Robolectric's shadow.
     */
    private int shiftIcon() {
        return shadowOf(key(-1).icon).getCreatedFromResId();
    }

    private PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Reads the size of ViewTreeObserver's private global layout listener list.
     */
    private int globalLayoutListeners() throws Exception {
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(keyboardView().getViewTreeObserver());
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    @Test
    public void keyboardShowsAndDraws() throws Exception {
        assertTrue(keyboardView().isShown());
        assertTrue(hasKey(-103));
        draw();
        int listeners = globalLayoutListeners();
        draw();
        // An equal count after a second draw shows that drawing does not add a global layout
        // listener each time.
        assertEquals(listeners, globalLayoutListeners());
    }

    @Test
    public void typesDeletesAndSendsEnter() {
        // Shift makes 'h' a capital and "ello" follows in lower case; -5 deletes the 'x' and -4
        // adds the newline, giving "Hello\n".
        tap(-1, 'h', 'e', 'l', 'l', 'o', 'x', -5, -4);
        assertEquals("Hello\n", text());
    }

    /** ShiftStatus times shift presses by the wall clock. */
    private static void waitPastDoubleTap() throws InterruptedException {
        // Looper idling does not move the wall clock, so a real sleep is needed to make the next
        // shift press count as a single press.
        Thread.sleep(350);
    }

    @Test
    public void shiftGivesOneCapitalAndLocks() throws Exception {
        // One press gives a single capital and returns to lower case after 'h'. Two quick presses
        // lock capitals for "LL", and one more press unlocks, so 'o' is lower case. A 700 ms hold
        // locks again, so 'x' is a capital: "HeLLoX".
        tap(-1);
        assertEquals(R.drawable.key_shift_capital, shiftIcon());
        tap('h', 'e');
        assertEquals(R.drawable.key_shift_lower, shiftIcon());
        waitPastDoubleTap();
        tap(-1, -1);
        assertEquals(R.drawable.key_shift_allcapital, shiftIcon());
        tap('l', 'l');
        waitPastDoubleTap();
        tap(-1, 'o');
        assertEquals(R.drawable.key_shift_lower, shiftIcon());
        press(-1, 700);
        assertEquals(R.drawable.key_shift_allcapital, shiftIcon());
        tap('x');
        assertEquals("HeLLoX", text());
    }

    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static, so the test resets it before counting.
         */
        static int pickerShown;

        /**
         * Counts the call instead of opening the system picker.
         */
        @Implementation
        protected void showInputMethodPicker() {
            pickerShown++;
        }
    }

    @Test
    @Config(shadows = PickerShadow.class)
    public void asksForTheInputMethodPicker() {
        PickerShadow.pickerShown = 0;
        tap(-101);
        assertEquals(1, PickerShadow.pickerShown);
    }

    /**
     * Opens the language popup with -102 and clicks the radio button whose tag is the language
     * index; idle(0) runs the switch that the click posts.
     */
    private void chooseLanguage(String tag) {
        tap(-102);
        RadioGroup group = latestPopup().getContentView().findViewById(R.id.rdbLanguages);
        group.findViewWithTag(tag).performClick();
        idle(0);
    }

    @Test
    public void languagePopupSwitchesAndCloses() {
        tap(-102);
        PopupWindow popup = latestPopup();
        RadioGroup group = popup.getContentView().findViewById(R.id.rdbLanguages);
        // Language "0" is checked at first; picking "2" closes the popup and swaps in the keyboard
        // that has key 1575.
        assertTrue(((RadioButton) group.findViewWithTag("0")).isChecked());
        group.findViewWithTag("2").performClick();
        assertFalse(popup.isShowing());
        assertTrue(hasKey(1575));

        tap(-102);
        popup = latestPopup();
        group = popup.getContentView().findViewById(R.id.rdbLanguages);
        assertTrue(((RadioButton) group.findViewWithTag("2")).isChecked());
        popup.getContentView().findViewById(R.id.languageBackground).performClick();
        assertFalse(popup.isShowing());

        // An open popup is also closed when the IME window is hidden.
        tap(-102);
        ime.hideWindow();
        assertFalse(latestPopup().isShowing());
    }

    @Test
    public void symbolPadsReturnToTheLettersInUse() {
        // Each language has its own symbol key (-103, -105, -106), and -104 returns to that
        // language's letters, as each hasKey check confirms; the text builds up to "1€٩".
        tap(-103, '1', -104);
        assertTrue(hasKey(-103));
        chooseLanguage("1");
        tap(-105, '€', -104);
        assertTrue(hasKey(-105));
        chooseLanguage("2");
        tap(-106, 1641, -104);
        assertTrue(hasKey(-106));
        assertEquals("1€٩", text());
    }

    @Test
    public void arabicKeepsItsAccentRules() {
        chooseLanguage("2");
        draw();
        // an accent after a letter, not after an accent; shaddah not after shaddah, an accent after it
        tap('ب', 1614, 1611, 'ب', 1617, 1617, 1614, 1617);
        // an editor that can't give the text before the cursor takes the accent unchecked
        InputConnection blind = new InputConnectionWrapper(editText.onCreateInputConnection(new EditorInfo()), false) {
            @Override
            public CharSequence getTextBeforeCursor(int n, int flags) {
                return null;
            }
        };
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(blind, new EditorInfo());
        tap(1614);
        tap(-106, 40, 41);
        draw();
        // The expected text keeps fatha after the first ب (tanween is dropped), and shaddah then
        // fatha after the second (the repeated shaddah and the final shaddah are dropped). The
        // fatha typed through the blind connection adds one more; on the Arabic pad, key 40 types
        // ')' and key 41 types '('.
        assertEquals("\u0628\u064E\u0628\u0651\u064E\u064E)(", text());
    }

    private PopupWindow alternatesRow() throws Exception {
        // The alternates row is the view's private popup field; the enlarged key is a separate
        // popup, the latest one created.
        Field popup = SabisKeyboardView.class.getDeclaredField("popup");
        popup.setAccessible(true);
        return (PopupWindow) popup.get(keyboardView());
    }

    /**
     * Holds without releasing, long enough for the long-press timer to open the alternates.
     */
    private void longPress(Keyboard.Key key) {
        touch(MotionEvent.ACTION_DOWN, centreX(key), centreY(key));
        idle(700);
    }

    private void release(float x, float y) {
        // The move and 100 ms idle let the view track the finger over the alternates row before
        // the lift picks one.
        touch(MotionEvent.ACTION_MOVE, x, y);
        idle(100);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(20);
    }

    @Test
    public void longPressAndSlideTypesAnAlternate() throws Exception {
        Keyboard.Key e = key('e');
        longPress(e);
        PopupWindow row = alternatesRow();
        PopupWindow enlargedKey = latestPopup();
        assertTrue(row.isShowing());
        assertTrue(enlargedKey.isShowing());
        // 'e' has four alternates; releasing one key width to the right of its centre picks "é",
        // and both popups close.
        assertEquals(4, ((SabisKeyboardView) row.getContentView()).getKeyboard().getKeys().size());
        release(centreX(e) + e.width, centreY(e));
        assertEquals("é", text());
        assertFalse(row.isShowing());
        assertFalse(enlargedKey.isShowing());
    }

    @Test
    public void alternatesFollowShiftAndTheArabicSide() {
        tap(-1);
        Keyboard.Key e = key('e');
        longPress(e);
        // Released in place with shift on, the alternate under the finger comes out as "È".
        release(centreX(e), centreY(e));
        chooseLanguage("2");
        // the Arabic row is right-aligned with the key and starts on its last alternate
        Keyboard.Key alef = key(1575);
        longPress(alef);
        release(centreX(alef), centreY(alef));
        assertEquals("Èآ", text());
    }

    @Test
    public void touchFarFromAlternatesClosesThem() throws Exception {
        Keyboard.Key e = key('e');
        longPress(e);
        PopupWindow row = alternatesRow();
        // Lifting at the bottom edge of the keyboard, far from the row, closes it and types
        // nothing.
        release(centreX(e), keyboardView().getHeight() - 1);
        assertFalse(row.isShowing());
        assertEquals("", text());
    }
}
