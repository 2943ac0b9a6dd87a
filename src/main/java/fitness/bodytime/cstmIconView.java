/*
 * A TextView whose three constructors all set the Font Awesome webfont from the app assets, so its
 * text characters are drawn as that font's icon glyphs instead of letters.
 */
package fitness.bodytime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class cstmIconView extends TextView {

    public cstmIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }
    public cstmIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public cstmIconView(Context context) {
        super(context);
        initialize(null);
    }

    private void initialize(AttributeSet attrs) {
        // Each new view loads the icon font from the asset again.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
        setTypeface(myTypeface);
    }

}
