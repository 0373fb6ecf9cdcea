/*
 * Holds the text, position, font size and typeface used to draw one key label. The constructor
 * loads Roboto-Regular from the app's assets in place of the default typeface, and each setter
 * overwrites one field.
 */
package auth.keyboard.ses.sabiskeyboard;

import android.content.Context;
import android.graphics.Typeface;

public class KeyLabelSpecs {

    public String label;
    public Float left = 0f;
    public Float top = 0f;
    public float fontsize;

    public Typeface typeface = Typeface.DEFAULT;

    public KeyLabelSpecs(Context context)
    {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public void SetTop(Float top)
    {
        this.top = top;
    }

    public void SetLeft(Float left)
    {
        this.left = left;
    }

    public void SetTypeface(Typeface typeface)
    {
        this.typeface = typeface;
    }
    public void SetFontsize(float fontsize)
    {
        this.fontsize = fontsize;
    }
}
