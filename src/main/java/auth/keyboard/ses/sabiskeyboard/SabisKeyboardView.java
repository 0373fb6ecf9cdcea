/*
 * Draws a custom keyboard on top of the framework KeyboardView. onDraw paints each key's
 * background, then its label or icon at a position computed by GetSabisKeySpecs, then a smaller
 * secondary character from GetSabisKeyScriptSpecs. Long-pressing a key that has popup characters
 * builds a second SabisKeyboardView inside a PopupWindow (ShowPopup, InflatePopup) plus a small
 * window over the pressed key (ShowPopupKey). While that popup shows, onTouchEvent forwards this
 * view's touches to the popup keyboard as synthesized events, and HidePopup removes both windows.
 * A layout listener, re-registered on each draw, flags when the keyboard reappears so the next
 * draw asks the input method to show the alphabetic pad; much of the layout also depends on
 * SimpleIME state, notably currentSelectedKeyboard == 2 selecting the simplified-arabic font and
 * right-aligned popups.
 */
package auth.keyboard.ses.sabiskeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SabisKeyboardView extends KeyboardView {

    /**
     * popup is the window holding the popup keyboard and keyPopup the small window over the
     * pressed key; both are null whenever nothing is shown.
     */
    private PopupWindow popup;
    private PopupWindow keyPopup;
    /**
     * The keyboard view placed in popup; TriggerMotionEvent dispatches synthesized touches
     * straight to it.
     */
    private SabisKeyboardView popupKeyboardView;
    /**
     * Left and top of the popup keyboard in this view's coordinates; onTouchEvent uses them for
     * its bounds check and to shift x into the popup's coordinates.
     */
    private Point popupPosition = new Point();
    private Key pressedKey = null;

    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here; the font is loaded once per view.
     */
    private Typeface arabicTf = Typeface.createFromAsset(getContext().getAssets(), "fonts/simplified-arabic.ttf");

    /**
     * Down time of the synthetic press started by onLongPress; onTouchEvent reuses it so every
     * forwarded event belongs to the same gesture in the popup.
     */
    private long pressingTime;

    /**
     * Set by the layout listener and consumed, then cleared, at the end of onDraw.
     */
    private boolean fromHiddenKeyboard = false;
    private ViewTreeObserver.OnGlobalLayoutListener visibilityListener;

    public SabisKeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SabisKeyboardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Dismisses both popup windows and forgets the pressed key; each window is checked for null
     * first, so calling this when nothing is shown does nothing else.
     */
    public void HidePopup()
    {
        pressedKey = null;

        if(keyPopup != null)
        {
            keyPopup.dismiss();
            keyPopup = null;
        }

        if(popup != null)
        {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Draws every key in three passes over the same Paint: the state-dependent background
     * drawable, then the label text or the icon, then the popup hint character if the key has one.
     * getKeyboard() must already be set, since its key list is read first.
     */
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        final List<Key> keys = getKeyboard().getKeys();

        final Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setShadowLayer(0f, 0f, 0f, R.color.transparent);

        int defaultFontColor = getResources().getColor(R.color.colorDarkGray);

        for (final Key key : keys) {

            int keyX = key.x + getPaddingLeft();
            int keyY = key.y + getPaddingTop();

            int fontColor = defaultFontColor;

            // A drawable is fetched for every key and given that key's state and bounds before it
            // is drawn.
            Drawable d = getContext().getResources().getDrawable(R.drawable.keybackground_white_states);

            // Only the first entry of the key's drawable state is checked; when it is
            // state_pressed, the text color for this key becomes the accent color.
            if(key.getCurrentDrawableState().length > 0)
            {
                if(key.getCurrentDrawableState()[0] == android.R.attr.state_pressed)
                {
                    paint.setColor(getResources().getColor(R.color.colorAccent));

                    fontColor = getResources().getColor(R.color.colorAccent);
                }
            }

            paint.setColor(fontColor);

            d.setState(key.getCurrentDrawableState());
            d.setBounds(keyX, keyY, keyX + key.width, keyY + key.height);
            d.draw(canvas);

            // A fresh specs object comes back per key, so the top adjustment below never
            // accumulates across draws.
            KeyLabelSpecs keyLabelSpecs = GetSabisKeySpecs(key);

            if (key.label != null) {
                paint.setTextSize(keyLabelSpecs.fontsize);
                paint.setTypeface(keyLabelSpecs.typeface);
                // top starts at the key's vertical center; moving the baseline down by half of
                // (text size minus descent) centers the glyphs. Example: size 40 px, descent 10 px
                // gives +15 px.
                keyLabelSpecs.top += (paint.getTextSize() - paint.descent()) / 2;

                canvas.drawText(keyLabelSpecs.label, keyLabelSpecs.left, keyLabelSpecs.top, paint);
            } else {

                // Icon bounds are set relative to (0,0), so the canvas is moved to the icon's
                // top-left corner first and moved back after drawing; skipping the reverse
                // translate would offset every later key.
                canvas.translate(keyLabelSpecs.left, keyLabelSpecs.top);

                if(key.codes[0] == -104)
                {
                    Log.e("width", Integer.toString(key.icon.getIntrinsicWidth()));
                    Log.e("convert width", Float.toString(convertDpToPx(38)));
                }

                if(key.codes[0] == Keyboard.KEYCODE_DELETE)
                {
                    // Widens the bounds of the delete key's icon by 10 px on each side and 1 px in
                    // height around its intrinsic size.
                    key.icon.setBounds(-10, 0, key.icon.getIntrinsicWidth() + 10, key.icon.getIntrinsicHeight() + 1);
                }
                else if(key.codes[0] == -102 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                {
                    // On API 22 and later the -102 key's icon is enlarged by 5 px on every side.
                    key.icon.setBounds(-5, -5, key.icon.getIntrinsicWidth() + 5, key.icon.getIntrinsicHeight() + 5);
                }
                else
                {
                    key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(), key.icon.getIntrinsicHeight());
                }

                key.icon.draw(canvas);
                canvas.translate(-keyLabelSpecs.left, -keyLabelSpecs.top);
            }

            // Keys with popup characters also get a small hint character near their top-right
            // corner.
            if (key.popupCharacters != "" && key.popupCharacters != null) {

                KeyLabelSpecs keyScriptLabelSpecs = GetSabisKeyScriptSpecs(key);

                paint.setTextSize(keyScriptLabelSpecs.fontsize);
                paint.setTypeface(keyScriptLabelSpecs.typeface);
                // left starts at the key's right edge and top 5 dp below its top; with
                // center-aligned text, both move inward by one text height less descent. Example:
                // size 20 px, descent 5 px gives left -15 and top +15.
                keyScriptLabelSpecs.left -= paint.getTextSize() - paint.descent();
                keyScriptLabelSpecs.top += paint.getTextSize() - paint.descent();

                // The normal dark gray hint becomes light gray, while a pressed key's hint keeps
                // the accent color.
                if(getResources().getColor(R.color.colorDarkGray) == fontColor)
                {
                    fontColor = getResources().getColor(R.color.colorLightGray);
                }

                paint.setColor(fontColor);

                canvas.drawText(keyScriptLabelSpecs.label, keyScriptLabelSpecs.left, keyScriptLabelSpecs.top, paint);
            }
        }

        // Called on every draw; the previous draw's listener is replaced, so only one is registered.
        setKeyboardVisibilityListener(this);

        // The listener saw the keyboard come back, so the input method is asked once to show the
        // alphabetic pad.
        if(fromHiddenKeyboard)
        {
            SimpleIME.getStaticSimpleIME().ShowAlphaPad();

            fromHiddenKeyboard = false;
        }
    }

    /**
     * Returns a new specs object for one key. Labeled keys are centered on the key, since the
     * paint is center-aligned. On keyboard 2, except for code -106, they use the simplified-arabic
     * font with a dp offset, and accent codes get their own size and larger shifts. Icon keys get
     * the icon's top-left corner, and some codes have their key.icon replaced as a side effect.
     * Each call also loads Roboto from assets through the KeyLabelSpecs constructor.
     */
    private KeyLabelSpecs GetSabisKeySpecs(Key key)
    {
        KeyLabelSpecs keyLabelSpecs = new KeyLabelSpecs(getContext());

        // Codes treated as accent keys; both spec builders use the same list.
        ArrayList<Integer> arabicSpecialKeyCodes = new ArrayList<>(Arrays.asList(
                1617,
                1612,
                1614,
                1615,
                1611,
                1613,
                1616,
                1618));

        if (key.label != null) {
            boolean isArabicAccentsKey =  arabicSpecialKeyCodes.contains(key.codes[0]);

            keyLabelSpecs.label = adjustCase(key.label).toString();
            // Integer division halves the width. Example: x 100, width 45, padding 0 gives left
            // 122.
            keyLabelSpecs.left = (float) key.x + getPaddingLeft() + key.width / 2;
            keyLabelSpecs.top = (float) key.y + getPaddingTop() + key.height / 2;

            keyLabelSpecs.fontsize = getDimen(R.dimen.key_font_size);

            // Code -106 is left out, so it keeps the Roboto typeface and the default size.
            if (SimpleIME.getStaticSimpleIME().currentSelectedKeyboard == 2 && key.codes[0] != -106) {

                keyLabelSpecs.typeface = arabicTf;

                if(isArabicAccentsKey)
                {
                    keyLabelSpecs.fontsize = getDimen(R.dimen.key_accents_font_size);

                    // Set the different characters with the different label position
                    if(key.codes[0] == 1617)
                    {
                        // These are dp values; at density 2 this key's label moves 80 px down and
                        // 16 px left.
                        keyLabelSpecs.top += convertDpToPx(40);
                        keyLabelSpecs.left -= convertDpToPx(8);
                    }
                    else if(key.codes[0] == 1616 || key.codes[0] == 1613)
                    {
                        keyLabelSpecs.top -= convertDpToPx(30);
                        keyLabelSpecs.left -= convertDpToPx(6);
                    }
                    else
                    {
                        keyLabelSpecs.top += convertDpToPx(30);
                        keyLabelSpecs.left -= convertDpToPx(6);
                    }
                }
                else
                {
                    // Non-accent labels on keyboard 2 move 2.3 dp down and use the Arabic font
                    // size.
                    keyLabelSpecs.top += convertDpToPx(2.3f);
                    keyLabelSpecs.fontsize = getDimen(R.dimen.key_font_size_arabic);
                }

                // Code 34 goes back to the system default typeface while keeping the Arabic size
                // and offset.
                if(key.codes[0] == 34)
                {
                    keyLabelSpecs.typeface =  Typeface.DEFAULT;
                }
            }
        } else if (key.icon != null) {

            // For icon keys, left/top are the icon's top-left corner, because onDraw translates
            // the canvas there before drawing.
            switch (key.codes[0]) {
                case 1612:
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                        key.icon = getContext().getResources().getDrawable(R.drawable.key_dammatein);
                    }
                    else
                    {
                        key.icon = getContext().getResources().getDrawable(R.drawable.key_dammatein_oldversion);
                    }

                    // On older APIs, any non-empty drawable state (for example pressed) switches
                    // to the white variant.
                    if(key.getCurrentDrawableState().length > 0 && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                    {
                        key.icon = getContext().getResources().getDrawable(R.drawable.key_dammatein_white_oldversion);
                    }

                    // Centers a 12 dp square on the key. Example: density 2 (24 px), x 0, width 60
                    // gives left 30 - 12 = 18.
                    keyLabelSpecs.left = key.x + getPaddingLeft() + key.width / 2 - convertDpToPx(12) / 2f;
                    keyLabelSpecs.top = key.y + getPaddingTop() + key.height / 2 - convertDpToPx(12) / 2f;

                    // A key without popup characters has its icon lifted another 12 dp.
                    if (key.popupCharacters == null)
                        keyLabelSpecs.top -= convertDpToPx(12);

                    break;

                case 1615:
                    key.icon = getContext().getResources().getDrawable(R.drawable.key_damma);
                    keyLabelSpecs.left = key.x + getPaddingLeft() + key.width / 2 - convertDpToPx(12) / 2f;
                    keyLabelSpecs.top = key.y + getPaddingTop() + key.height / 2 - convertDpToPx(12) / 2f;

                    if (key.popupCharacters == null)
                        keyLabelSpecs.top -= convertDpToPx(12);
                    break;

                case Keyboard.KEYCODE_DONE:
                    // Right-aligns the done (enter) icon with a 13 dp margin from the key's right edge.
                    keyLabelSpecs.left = (float) (key.x + getPaddingLeft() + key.width) - key.icon.getIntrinsicWidth() - (int)convertDpToPx(13);
                    // Vertically centered from the icon's intrinsic height.
                    keyLabelSpecs.top = key.y + getPaddingTop() + key.height / 2 - key.icon.getIntrinsicHeight() / 2f;
                    break;

                case -102:

                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                        key.icon = getContext().getResources().getDrawable(R.drawable.key_globe);
                    }
                    else
                    {
                        key.icon = getContext().getResources().getDrawable(R.drawable.key_globe_oldversion);
                    }

                    key.icon.setState(key.getCurrentDrawableState());
                    keyLabelSpecs.left = key.x + getPaddingLeft() + key.width / 2 - key.icon.getIntrinsicWidth() / 2f;
                    keyLabelSpecs.top = key.y + getPaddingTop() + key.height / 2 - key.icon.getIntrinsicHeight() / 2f;

                    break;
                default:
                    keyLabelSpecs.left = key.x + getPaddingLeft() + key.width / 2 - key.icon.getIntrinsicWidth() / 2f;
                    keyLabelSpecs.top = key.y + getPaddingTop() + key.height / 2 - key.icon.getIntrinsicHeight() / 2f;
                    break;
            }

            // Every icon branch ends here, so a drawable swapped in above still receives the key's
            // current state.
            key.icon.setState(key.getCurrentDrawableState());
        }

        return keyLabelSpecs;
    }

    /**
     * Builds the specs for the small hint character drawn at the key's top-right corner, taken
     * from popupCharacters. The caller must ensure popupCharacters is non-null and non-empty,
     * since its first or last character is read.
     */
    private KeyLabelSpecs GetSabisKeyScriptSpecs(Key key)
    {
        KeyLabelSpecs keyScriptLabelSpecs = new KeyLabelSpecs(getContext());

        Typeface scriptTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/simplified-arabic.ttf");

        ArrayList<Integer> arabicSpecialKeyCodes = new ArrayList<>(Arrays.asList(
                1617,
                1612,
                1614,
                1615,
                1611,
                1613,
                1616,
                1618));

        boolean isArabicAccentsKey =  arabicSpecialKeyCodes.contains(key.codes[0]);

        // The whole popup string is the default label. If it is all letters once spaces are
        // removed, or the key is an accent key, only its first character is kept. Example: "a b c"
        // becomes "a", while "1!?" stays whole.
        keyScriptLabelSpecs.label = adjustCase(key.popupCharacters).toString();

        if(IsAllLetters(keyScriptLabelSpecs.label.replaceAll(" ", "")) || isArabicAccentsKey )
        {
            keyScriptLabelSpecs.label = adjustCase(Character.toString(key.popupCharacters.charAt(0))).toString();
        }

        keyScriptLabelSpecs.fontsize = getDimen(R.dimen.key_script_font_size);
        keyScriptLabelSpecs.left = (float) key.x + getPaddingLeft() + key.width;
        keyScriptLabelSpecs.top = key.y + getPaddingTop() + convertDpToPx(5);

        // On keyboard 2, every key except code 1641 shows the last popup character instead.
        if (SimpleIME.getStaticSimpleIME().currentSelectedKeyboard == 2) {

            if(key.codes[0] != 1641)
            {
                // Set the character of the second layer for Arabic, the character is the last one.
                keyScriptLabelSpecs.label = adjustCase(Character.toString(key.popupCharacters.charAt(key.popupCharacters.length() - 1))).toString();

                if(isArabicAccentsKey)
                {
                    // Enlarge the fontsize for accents keys
                    keyScriptLabelSpecs.fontsize = getDimen(R.dimen.key_script_font_size_accents);
                    // These shifts, like the 4 and 6 below, are raw pixels rather than dp.
                    keyScriptLabelSpecs.left+=8;
                    keyScriptLabelSpecs.top-=convertDpToPx(32);
                }
                else
                {
                    keyScriptLabelSpecs.fontsize = getDimen(R.dimen.key_script_font_size_arabic);

                    if(key.codes[0] == 45) //skip the additional adjustment for minus
                    {
                        keyScriptLabelSpecs.left+=8;
                        // The early return also skips the script typeface, so the minus hint keeps
                        // Roboto.
                        return keyScriptLabelSpecs;
                    }

                    if(key.codes[0] == 1575)
                    {
                        keyScriptLabelSpecs.top+=convertDpToPx(4);
                    }

                    keyScriptLabelSpecs.left+=4;
                    keyScriptLabelSpecs.top+=6;
                }

                keyScriptLabelSpecs.typeface = scriptTypeface;
            }
            else
            {
                // Code 1641 keeps the label chosen above and Roboto, and is only nudged 4 px
                // right.
                keyScriptLabelSpecs.left += 4f;
            }
        }

        return keyScriptLabelSpecs;
    }

    /**
     * Any open popup is closed first. With popup characters, the popup is shown, and 100 ms later
     * an ACTION_DOWN is synthesized at the center of the key ShowPopup returns, so the held finger
     * starts out pressing that character. Without popup characters, a long press on shift switches
     * to AllCapital, marks it as coming from a long press and reshifts the keyboard before the
     * default handling.
     */
    @Override
    protected boolean onLongPress(Key key) {

        HidePopup();

        if (key.popupCharacters != "" && key.popupCharacters!= null) {

            Key firstKey = ShowPopup(key);

            // A touch delivered to the popup's own content closes it.
            View v = popup.getContentView();
            v.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    HidePopup();
                    return true;
                }
            });

            // Center of the returned key in the popup's coordinates, which InflatePopup laid out
            // itself.
            final float x = firstKey.x + (firstKey.width / 2);
            final float y = firstKey.y + (firstKey.height / 2);

            pressingTime = SystemClock.uptimeMillis();

            while(!popup.isShowing())
            {
                //waiting to get visible
            }

            // pressingTime is both the down time and the event time of this first event; later
            // moves in onTouchEvent reuse it as the down time.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    TriggerMotionEvent(pressingTime, pressingTime, MotionEvent.ACTION_DOWN, x, y);

                }
            }, 100);

            return true;
        } else {

            if (key.codes[0] == Keyboard.KEYCODE_SHIFT && SimpleIME.getStaticSimpleIME().currentShiftStatus != SimpleIME.ShiftStatus.AllCapital) {
                SimpleIME.getStaticSimpleIME().currentShiftStatus = SimpleIME.ShiftStatus.AllCapital;
                SimpleIME.getStaticSimpleIME().currentShiftStatus.FromLongPress = true;
                SimpleIME.getStaticSimpleIME().SetKeyboardShifted();
            }

            return super.onLongPress(key);
        }
    }

    /**
     * Looks up R.id.keyboard inside the given view and swaps the previous global layout listener
     * for a new one, so at most one listener from this view stays attached.
     */
    public void setKeyboardVisibilityListener(SabisKeyboardView keyboardView) {
        final View contentView =  keyboardView.findViewById(R.id.keyboard);
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(visibilityListener);
        visibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0 for every new listener, so its first layout callback always sets the
            // flag to false.
            private int mPreviousHeight;

            @Override
            public void onGlobalLayout() {
                int newHeight = contentView.getHeight();
                // Each draw installs a fresh listener, so only a second layout with no draw
                // between (the keyboard hidden, then shown) finds a height and sets the flag.
                if (mPreviousHeight != 0) {
                    // every time keyboard disappear/appear
                    fromHiddenKeyboard = true;
                } else
                {
                    fromHiddenKeyboard = false;
                }

                mPreviousHeight = newHeight;
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(visibilityListener);
    }

    /**
     * While the popup shows, this view receives the touches. A touch more than 20 px outside the
     * popup area (whose height includes the key window) closes it. Any other touch is forwarded
     * with x shifted into the popup and a fixed y, so only horizontal movement chooses the
     * character. Example: popupPosition.x 200 and a touch at x 260 reach the popup at x 60.
     * ACTION_UP is forwarded before the popup closes, so the popup keyboard sees the release.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if ((popup != null) && popup.isShowing()) {
            final int action = MotionEventCompat.getActionMasked(me);

            // A touch whose y is exactly 0 skips the bounds check and is always forwarded.
            if((me.getY() != 0) && (me.getX() < popupPosition.x - 20 || me.getX() > popupPosition.x + popup.getWidth() + 20 || me.getY() < popupPosition.y - 20 || me.getY() > popupPosition.y + popup.getHeight() + keyPopup.getHeight() + 20))
            {
                HidePopup();

                return false;
            }

            // A fixed y inside the popup's single row.
            float y = 30;

            TriggerMotionEvent(pressingTime, me.getEventTime(), action, (int)me.getX() - popupPosition.x, y);

            if (action == MotionEvent.ACTION_UP) {

                HidePopup();

                return false;
            } else {
                return true;
            }
        } else {
            return super.onTouchEvent(me);
        }
    }

    /**
     * Inflates the popup layout as a SabisKeyboardView wired to the input method as its listener,
     * creates a new PopupWindow in the popup field, and builds a keyboard from R.xml.popup with
     * one column per character. It then re-lays the keys left to right at keyWidth minus twice the
     * first key's gap. Example: keyWidth 60, gap 4, three characters give width 52, x at 4, 60 and
     * 116, and a minimum width of 172.
     */
    private SabisKeyboardView InflatePopup(Context context, CharSequence popupCharacters, int keyWidth, int keyHeight) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupKeyboardView = (SabisKeyboardView) inflater.inflate(R.layout.popup_keyboard, null);
        popupKeyboardView.setOnKeyboardActionListener(SimpleIME.getStaticSimpleIME());
        popupKeyboardView.setPreviewEnabled(false);
        popup = new PopupWindow(context.getApplicationContext());

        Keyboard keyboard = new Keyboard(getContext(), R.xml.popup, popupCharacters, popupCharacters.length(), 0);

        // Needs at least one character: with an empty sequence, get(0) would throw
        // IndexOutOfBoundsException.
        int curX = keyboard.getKeys().get(0).gap;
        int correctWidth = (keyWidth - (curX * 2));

        for (Key key : keyboard.getKeys()) {
            key.height = keyHeight;
            key.width = correctWidth;
            key.x = curX;
            curX += key.width + key.gap;
        }

        popupKeyboardView.setKeyboard(keyboard);
        // Mirrors this keyboard's shift state so the popup's labels match.
        popupKeyboardView.setShifted(isShifted());
        popupKeyboardView.setMinimumWidth(curX);
        invalidate();
        popup.setOutsideTouchable(true);
        popup.setClippingEnabled(false);

        return popupKeyboardView;
    }

    /**
     * Builds a MotionEvent with meta state 0, hands it directly to the popup keyboard and recycles
     * it afterwards. If HidePopup ran first, for example before the delayed press fires, popup is
     * null and nothing is sent.
     */
    private void TriggerMotionEvent(long downTime, long eventTime, int action, float x, float y)
    {
        if(popup != null)
        {
            MotionEvent toSend = MotionEvent.obtain(downTime, eventTime, action , x, y, 0);
            popupKeyboardView.onTouchEvent(toSend);
            toSend.recycle();
        }
    }

    /**
     * Records the pressed key, strips spaces from its popup characters and inflates the popup. The
     * window is sized from the popup's minimum width and key height plus 10 dp of padding. It
     * opens above the key, left-aligned with it, or right-aligned when it would pass the screen's
     * right edge or keyboard 2 is active. It then shows the key window. Returns the key the
     * synthetic press should start on: the first, or the last when right-aligned.
     */
    private Key ShowPopup(Key firstKey) {
        pressedKey = firstKey;

        // The dp value is truncated before multiplying. Example: density 2.625 gives (int)2.625 =
        // 2, so 10 px rather than 13.
        int backgroundPadding = (int) convertDpToPx(1) * 5;
        int doubleBackgroundPadding = (int) convertDpToPx(1) * 10;
        int keyHeight = (int) getDimen(R.dimen.popup_key_height);

        CharSequence adjustedPopupCharacters = firstKey.popupCharacters.toString().replaceAll(" ", "");
        InflatePopup(getContext(), adjustCase(adjustedPopupCharacters), firstKey.width, keyHeight);

        int popupWidth = 0;
        int width = 0;

        Key returnKey = popupKeyboardView.getKeyboard().getKeys().get(0);

        int numKeys = adjustedPopupCharacters.length();

        popupWidth = popupKeyboardView.getMinimumWidth();
        int popupHeight = returnKey.height + popupKeyboardView.getPaddingTop() + popupKeyboardView.getPaddingBottom() + doubleBackgroundPadding;
        width = popupWidth + doubleBackgroundPadding;

        popup.setWidth(width);
        popup.setHeight(popupHeight);

        invalidate();

        popupPosition.x = firstKey.x + getPaddingLeft();
        // A top one key height above the key; onTouchEvent uses it only for its bounds check,
        // since the window itself is placed by the y below.
        popupPosition.y = firstKey.y - firstKey.height;

        WindowManager windowManager = (WindowManager) SimpleIME.getStaticSimpleIME().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // for screen width
        int screenWidth = display.getWidth();

        if(adjustedPopupCharacters.length() == 1)
        {
            popup.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.popupbackground_white_top_single));
        }
        else
        {
            if(popupPosition.x + width > screenWidth || SimpleIME.getStaticSimpleIME().currentSelectedKeyboard == 2)
            {
                int offset = firstKey.x + getPaddingLeft() + firstKey.width;
                // Right-aligns the window with the key. Example: key x 500, width 60, padding 0
                // gives offset 560; a 200 px window with 20 px double padding gets x 380, shown at
                // 370, so it spans 370 to 570.
                popupPosition.x = offset - width + doubleBackgroundPadding;
                // The nearest character is now the last key, so the synthetic press starts there.
                returnKey = popupKeyboardView.getKeyboard().getKeys().get(numKeys-1);

                popup.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.popupbackground_white_top_rtl));
            }
            else
            {
                popup.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.popupbackground_white_top_ltr));
            }
        }

        popup.setContentView(popupKeyboardView);
        // The window's bottom edge sits backgroundPadding + 1 px below the key's top, overlapping
        // the key window shown next so the two join.
        popup.showAtLocation(this, Gravity.NO_GRAVITY, popupPosition.x - backgroundPadding, firstKey.y + getPaddingTop() - popupHeight + backgroundPadding + 1);

        ShowPopupKey(firstKey);

        return returnKey;
    }

    /**
     * Shows a window over the pressed key, key width plus 10 dp wide and key height plus 5 dp
     * tall, with its top 1 px below the key's top. It holds either the key's label, using the size
     * and typeface GetSabisKeySpecs gives, or an icon. For icon keys, only code 1615 gets the
     * damma drawable; every other icon key shows the dammatein drawable.
     */
    private void ShowPopupKey(Key firstKey)
    {
        int backgroundPadding = (int) convertDpToPx(1) * 5;
        int doubleBackgroundPadding = (int) convertDpToPx(1) * 10;

        int width = firstKey.width + doubleBackgroundPadding;
        int height = firstKey.height + backgroundPadding;

        keyPopup = new PopupWindow(getContext());
        keyPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.popupbackground_white_bottom));
        layout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        layout.setMinimumWidth(width);
        layout.setMinimumHeight(height);

        if(firstKey.label != null)
        {
            layout.setGravity(Gravity.TOP);

            KeyLabelSpecs mainKeyLabelSpecs = GetSabisKeySpecs(firstKey);

            TextView textView = new TextView(getContext());
            textView.setWidth( firstKey.width);
            textView.setHeight( firstKey.height);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setText(adjustCase(firstKey.label));

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainKeyLabelSpecs.fontsize);
            textView.setTypeface(mainKeyLabelSpecs.typeface);

            textView.setTextColor(getResources().getColor(R.color.colorDarkGray));

            layout.addView(textView);
        }
        else
        {
            ImageView img = new ImageView(getContext());
            layout.setGravity(Gravity.CENTER);

            if(firstKey.codes[0] == 1615)
            {
                img.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.key_damma));
            }
            else
            {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                    img.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.key_dammatein));
                }
                else
                {
                    img.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.key_dammatein_oldversion));
                }
            }

            layout.addView(img);
        }

        keyPopup.setWidth(width);
        keyPopup.setHeight(height);
        keyPopup.setContentView(layout);

        keyPopup.showAtLocation(this, Gravity.NO_GRAVITY, firstKey.x + getPaddingLeft() - backgroundPadding,  firstKey.y + getPaddingTop() + 1);
    }

    /**
     * When the keyboard is shifted, a label shorter than 3 characters whose first character is
     * lowercase is uppercased, for example "q" becomes "Q"; "abc" and null come back unchanged. A
     * shifted empty label would make charAt(0) throw.
     */
    private CharSequence adjustCase(CharSequence label) {
        if (getKeyboard().isShifted() && label != null && label.length() < 3
                && Character.isLowerCase(label.charAt(0))) {

            return label.toString().toUpperCase();
        }

        return label;
    }

    private float getDimen(int id) {
        return getResources().getDimension(id);
    }

    /**
     * Multiplies by display density. Example: density 3 turns 12 dp into 36 px.
     */
    private float convertDpToPx(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    public int spToPx(float sp){
        // The cast truncates any fractional pixel.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Returns true for an empty string, since the loop never runs.
     */
    private boolean IsAllLetters(String str)
    {
        int strLength = str.length();

        for(int i = 0; i<strLength; i++) {
            if(!Character.isLetter(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }
}
