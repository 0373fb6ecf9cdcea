/*
 * Runs an input method that shows one of six keyboard layouts, three languages each with a symbols
 * pad, and turns key presses into text sent through the current input connection.
 * onCreateInputView inflates a fresh view, and InitializeKeyboard loads the layout chosen by
 * currentSelectedKeyboard, an index into Languages; each change of language or pad rebuilds the
 * view this way and resets shift to Lower. onKey routes each code to editing actions, the
 * three-state shift cycle kept in ShiftStatus, the language popup, the system input method picker,
 * a pad switch, accent keys, or plain character commits.
 */
package auth.keyboard.ses.sabiskeyboard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.List;

public class SimpleIME extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    private Keyboard keyboard;
    /**
     * Index into Languages.values(), so 0 to 5: for example 2 is Arabic and 5 is Arabic_Symbols.
     * It holds only the language the user picked, because pad switches restore it after building
     * their view.
     */
    int currentSelectedKeyboard = 0;
    private PopupWindow languagesPopup;

    enum ShiftStatus {
        Lower(0), Capital(1), AllCapital(2);
        /**
         * Enum constants are single shared instances, so this flag belongs to the constant itself
         * and stays set on it until onKey clears it on the next shift press.
         */
        public boolean FromLongPress = false;
        private int value;

        /**
         * Static, so one press time is shared by all constants; 0 means no press has been recorded
         * yet.
         */
        private static long clickedTime = 0;

        ShiftStatus(int value) {
            this.value = value;
        }

        /**
         * A press less than 300 ms after the last recorded one gives AllCapital; otherwise Lower
         * goes to Capital and both other states go back to Lower. Example: press at t=1000 from
         * Lower gives Capital, and a press at t=1200 gives AllCapital because 200 < 300.
         */
        public ShiftStatus GetNext() {
            ShiftStatus shiftStatus = ShiftStatus.Lower;
            long currentClickTime = new Date().getTime();
            // a second press within 300 ms locks all caps
            if (clickedTime != 0 && currentClickTime - clickedTime < 300) {
                shiftStatus = ShiftStatus.AllCapital;
            } else {
                if (this == ShiftStatus.Lower) {
                    shiftStatus = ShiftStatus.Capital;
                } else {
                    shiftStatus = ShiftStatus.Lower;
                }
            }
            // A press made from AllCapital stores 300 instead of the time, so the next press
            // compares the current epoch milliseconds with 300 and always falls outside the
            // window. That press then cycles AllCapital back to Lower.
            if (this != ShiftStatus.AllCapital) {
                clickedTime = currentClickTime;
            } else {
                clickedTime = 300;
            }

            return shiftStatus;
        }

        public boolean IsUpperCase()
        {
            return (this == Capital || this == AllCapital);
        }
    }

    enum Languages
    {
        English, French, Arabic, English_Symbols, French_Symbols, Arabic_Symbols
    }

    @Override
    public View onCreateInputView() {
        // The static instance always points at the service that most recently built its view, and
        // it stays null until this first runs.
        _staticSimpleIME = this;
        keyboardView = (SabisKeyboardView) getLayoutInflater().inflate(
                R.layout.keyboard, null);

        // Each call inflates a new view, so the layout and shift state always start fresh for the
        // stored index.
        return InitializeKeyboard(Languages.values()[currentSelectedKeyboard]);
    }
    private SabisKeyboardView keyboardView;
    @Override
    public void onKey(int keyCode, int[] keyCodes) {
        // Closes any popup the view is showing before the key takes effect.
        keyboardView.HidePopup();
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            switch (keyCode) {
                case Keyboard.KEYCODE_DELETE:
                    // Removes one character before the cursor and none after it.
                    ic.deleteSurroundingText(1, 0);
                    break;
                case Keyboard.KEYCODE_DONE:
                    // Enter is sent as a down and up pair so the editor sees a complete key press.
                    ic.sendKeyEvent(
                            new KeyEvent(KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_ENTER));
                    ic.sendKeyEvent(
                            new KeyEvent(KeyEvent.ACTION_UP,
                                    KeyEvent.KEYCODE_ENTER));
                    break;
                case Keyboard.KEYCODE_SHIFT:
                    // When the long-press flag is set on the current state, this press leaves the
                    // state unchanged and only clears the flag.
                    if(!currentShiftStatus.FromLongPress){
                        currentShiftStatus =currentShiftStatus.GetNext();
                        SetKeyboardShifted();
                    }
                    currentShiftStatus.FromLongPress = false;
                        break;
                case -101:{
                    ShowInputMethodMenu();
                }
                break;
                case -102:{
                    ShowKeyboardLanguagesPopup();
                }
                break;
                case -103:{
                    // Codes -103, -105 and -106 open pads 3, 4 and 5, which are English_Symbols,
                    // French_Symbols and Arabic_Symbols in the enum order.
                    ShowKeyboardPad(3);
                }
                break;
                case -104:{
                    // Rebuilds the view from the stored language index, which takes a symbols pad
                    // back to that language's letters.
                    ShowAlphaPad();
                }
                break;
                case -105: {
                    ShowKeyboardPad(4);
                }
                break;
                case -106: {
                    ShowKeyboardPad(5);
                }
                break;
                case 1611:
                case 1612:
                case 1613:
                case 1614:
                case 1615:
                case 1616:
                case 1617:
                case 1618: {
                    // Each of these codes is committed as the char with the same value.
                    char code = (char) keyCode;
                    // accents check
                    CharSequence textBeforeCursor = ic.getTextBeforeCursor(1, 0);
                    String currentText = textBeforeCursor == null ? "" : textBeforeCursor.toString();
                    // With nothing before the cursor, or when the editor can't tell, the key is
                    // committed without any check.
                    if(currentText.length() ==1) {
                        // Code 1617 is refused after a character that either has an accent or
                        // IsTextShaddah matches. The other codes are refused only after an
                        // accented character, so nothing is committed and the break leaves the
                        // switch.
                        if(keyCode == 1617) {
                            if (HasTextAccent(String.valueOf(currentText.charAt(0)))
                                    || IsTextShaddah(String.valueOf(currentText.charAt(0)))) {
                                break;
                            }
                        }
                        else
                        {
                            if (HasTextAccent(String.valueOf(currentText.charAt(0)))) {
                               break;
                            }
                        }
                    }
                    ic.commitText(String.valueOf(code), 1);

                }
                break;
                default: {
                    char code = (char) keyCode;
                    // Both Capital and AllCapital turn letters to upper case, and codes that are
                    // not letters pass through unchanged.
                    if (Character.isLetter(code) && currentShiftStatus.IsUpperCase()) {
                        code = Character.toUpperCase(code);
                    }
                    // parentheses are mirrored on the Arabic keyboard
                    if(currentSelectedKeyboard == 2)
                    {
                        if(keyCode== 41){
                            code = '(';
                        }
                        else if(keyCode == 40)
                        {
                            code = ')';
                        }
                    }
                    ic.commitText(String.valueOf(code), 1);
                    // Capital lasts for a single character and then drops to Lower, while
                    // AllCapital stays until shift is pressed again.
                    if(currentShiftStatus == ShiftStatus.Capital)
                    {
                        currentShiftStatus = ShiftStatus.Lower;
                        SetKeyboardShifted();
                    }
                }
                break;
            }
        }
    }

    private boolean HasTextAccent(String text)
    {
        // True when the string contains any of seven single-character marks. onKey passes only the
        // one character found just before the cursor.
        if(text.indexOf("ُ") != -1
                || text.indexOf("َ") != -1
                || text.indexOf("ِ") != -1
                || text.indexOf("ً") != -1
                || text.indexOf("ٌ") != -1
                || text.indexOf("ٍ") != -1
                || text.indexOf("ْ") != -1)
            return true;
        return false;
    }
    private boolean IsTextShaddah(String text){
        if(text.indexOf("ّ") != -1)
            return true;

        return false;
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        // Dismisses the language popup so it does not stay on screen after the keyboard view goes
        // away.
        HideLanguagePopup();
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {

    }

    private View InitializeKeyboard(Languages lang)
    {
        // All six Languages values have a case here, so keyboard is always assigned before it is
        // used below.
        switch (lang) {
            case English:
                keyboard = new Keyboard(this, R.xml.en_qwerty);
                break;
            case Arabic:
                keyboard = new Keyboard(this, R.xml.ar_qwerty);
                break;
            case French:
                keyboard = new Keyboard(this, R.xml.fr_qwerty);
                break;
            case English_Symbols:
                keyboard = new Keyboard(this, R.xml.en_symbols);
                break;
            case French_Symbols:
                keyboard = new Keyboard(this, R.xml.fr_symbols);
                break;
            case Arabic_Symbols:
                keyboard = new Keyboard(this, R.xml.ar_symbols);
                break;
        }
        keyboardView.setKeyboard(keyboard);
        // Key previews are turned off; the view's own popup is closed instead at the start of
        // onKey.
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
        keyboardView.setVisibility(View.VISIBLE);
        currentShiftStatus = ShiftStatus.Lower;
        keyboard.setShifted(false);
        return keyboardView;
    }
    private void ShowKeyboardLanguagesPopup() {
        // Relies on the static instance already being set by onCreateInputView, which has to have
        // run for the keyboard key to exist.
        Display display = ((WindowManager) getStaticSimpleIME().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // A new popup is created on each call and replaces the field, so HideLanguagePopup only
        // dismisses the latest one.
        languagesPopup = new PopupWindow(this);
        languagesPopup.setClippingEnabled(false);
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout popupLayout = (RelativeLayout) layoutInflater.inflate(R.layout.languages_input, null);
        languagesPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        languagesPopup.setOutsideTouchable(true);
        languagesPopup.setContentView(popupLayout);
        // The popup covers the whole display, so a touch on its transparent background can be
        // caught and used to close it.
        languagesPopup.setWidth(display.getWidth());
        languagesPopup.setHeight(display.getHeight());
        languagesPopup.showAtLocation(keyboardView, Gravity.BOTTOM, 0, 0);
        final RadioGroup radioGroup = popupLayout.findViewById(R.id.rdbLanguages);
        // Each radio button's tag holds its language index as a string. The current one is checked
        // before the listener is attached, so this check does not trigger a switch.
        RadioButton rdbLangButton = radioGroup.findViewWithTag(Integer.toString(currentSelectedKeyboard));
        rdbLangButton.setChecked(true);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton selectedRadio = group.findViewById(checkedId);
                // The tag gives the new index, which has to be between 0 and 5 for
                // Languages.values().
                int selectedPosition = Integer.parseInt(selectedRadio.getTag().toString());
                SwitchKeyboardLanguage(selectedPosition);
                HideLanguagePopup();
            }
        });
        RelativeLayout backView = popupLayout.findViewById(R.id.languageBackground);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideLanguagePopup();
            }
        });
    }

    private void ShowInputMethodMenu()
    {
        InputMethodManager imm = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Opens the system dialog for choosing another input method, but only when the manager
            // could be obtained.
            imm.showInputMethodPicker();
        }
    }

    private static SimpleIME _staticSimpleIME;

    /**
     * Reset to Lower whenever InitializeKeyboard rebuilds the view.
     */
    ShiftStatus currentShiftStatus = ShiftStatus.Lower;

    /**
     * Pushes the shift state to the keyboard and swaps the icon of the key whose first code is
     * KEYCODE_SHIFT to match Lower, Capital or AllCapital.
     */
    public void SetKeyboardShifted()
    {
        boolean isShift = currentShiftStatus.IsUpperCase();
        keyboard.setShifted(isShift);
        // Redraws every key so labels follow the new shifted state.
        keyboardView.invalidateAllKeys();
        List<Keyboard.Key> keys = keyboard.getKeys();
            for (Keyboard.Key key : keys) {
                if(key.codes[0]==Keyboard.KEYCODE_SHIFT){
                    switch (currentShiftStatus)
                    {
                        case Lower:
                            key.icon = getApplicationContext().getResources().getDrawable(R.drawable.key_shift_lower);
                            break;
                        case Capital:
                            key.icon = getApplicationContext().getResources().getDrawable(R.drawable.key_shift_capital);
                            break;
                        case AllCapital:
                            key.icon = getApplicationContext().getResources().getDrawable(R.drawable.key_shift_allcapital);
                            break;
                    }
                }
            }
    }

    private void ShowKeyboardPad(int padIndex)
    {
        // The pad is drawn from a temporary index, then the saved language index is put back. That
        // way ShowAlphaPad and the parenthesis swap still see the language.
        int previousSelectedKeyboard = currentSelectedKeyboard;
        currentSelectedKeyboard = padIndex;
        setInputView(onCreateInputView());
        currentSelectedKeyboard = previousSelectedKeyboard;
    }

    public void ShowAlphaPad()
    {
        setInputView(onCreateInputView());
    }

    private void HideLanguagePopup()
    {
        // Does nothing before the first popup has been created.
        if(languagesPopup!=null)
            languagesPopup.dismiss();
    }

    public static SimpleIME getStaticSimpleIME() {
        return _staticSimpleIME;
    }

    public void SwitchKeyboardLanguage(int keyboardID) {
        // Unlike a pad switch, this keeps the new index, so later rebuilds use the chosen
        // language.
        currentSelectedKeyboard = keyboardID;
        setInputView(onCreateInputView());
    }
}
