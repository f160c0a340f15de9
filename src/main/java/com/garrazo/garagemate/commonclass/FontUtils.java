package com.garrazo.garagemate.commonclass;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The app's fonts, loaded once each from the assets.
 */
public class FontUtils {

    private static final String DEFAULT_FONT = "fonts/helvetica_neue.otf";
    private static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    public static String getDefaultFont() {
        return DEFAULT_FONT;
    }

    public static Typeface getFonts(Context context, String fontPath) {
        if (!fonts.containsKey(fontPath)) {
            fonts.put(fontPath, Typeface.createFromAsset(context.getAssets(), fontPath));
        }
        return fonts.get(fontPath);
    }

    /**
     * Must run before super.onCreate: from then on every TextView (and Button) the activity
     * inflates gets the default font, in the style its layout gives.
     */
    public static void loadLayoutInflaterForFont(final Activity activity) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return onCreateView(name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                View view = null;
                try {
                    view = inflater.createView(name, name.contains(".") ? null : "android.widget.", attrs);
                } catch (Exception e) {
                    // not a widget class: the inflater creates it as usual
                }
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    int style = textView.getTypeface() == null ? Typeface.NORMAL : textView.getTypeface().getStyle();
                    textView.setTypeface(getFonts(activity, DEFAULT_FONT), style);
                }
                return view;
            }
        });
    }
}
