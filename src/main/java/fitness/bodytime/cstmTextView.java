/*
 * A TextView that, whichever constructor builds it, sets its typeface to the Open Sans Light font
 * file taken from the app's assets.
 */
package fitness.bodytime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class cstmTextView extends TextView {
    public cstmTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    public cstmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public cstmTextView(Context context) {
        super(context);
        initialize(null);
    }

    private void initialize(AttributeSet attrs)
    {
        // The path is relative to the assets folder, and every instance loads its own Typeface
        // from it rather than sharing one.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSansLight.ttf");

        setTypeface(myTypeface);
    }
}
