/*
 * A Button whose three constructors all set Open Sans Light, loaded from the app assets, so the
 * button gets the same font whether it comes from a layout or is made in code.
 */
package fitness.bodytime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class cstmButton extends Button {

    public cstmButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    public cstmButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public cstmButton(Context context) {
        super(context);
        initialize(null);
    }
    private void initialize(AttributeSet attrs) {
        // The typeface is loaded from the asset again for every button that is built.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSansLight.ttf");

        setTypeface(myTypeface);

    }

}
