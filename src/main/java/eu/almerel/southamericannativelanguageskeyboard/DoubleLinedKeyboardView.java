/*
 * Custom-draws a keyboard view with key previews turned off. For each key it paints bottom and
 * left edge lines, then a main label or a tinted icon, then a smaller accent-colored line of popup
 * characters above it. Keys whose codes are combining diacritics get their marks drawn on a base.
 * Label case follows the static caps mode that the input method service sets, and the shift icon
 * color follows the view tag that the same service sets. A long press on the space key opens the
 * settings screen, and a long press on a key with exactly one popup character types that character
 * through the action listener.
 */
package eu.almerel.southamericannativelanguageskeyboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.util.AttributeSet;

import java.util.List;

public class DoubleLinedKeyboardView extends KeyboardView {
    public DoubleLinedKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The service also turns previews off again on every press and release, so this only
        // covers the time before the first touch.
        super.setPreviewEnabled(false);
    }
    
    public DoubleLinedKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setPreviewEnabled(false);
    }
    
    static final int KEYCODE_LANGUAGE_SWITCH = -101;
    static final int KEYCODE_OPTIONS = -100;
    
    @Override
    protected boolean onLongPress(Keyboard.Key key) {
        // The space key's long press opens settings. FLAG_ACTIVITY_NEW_TASK is required because
        // the view's context here is not an activity; the service that inflates this view is not
        // an activity.
        if (key.codes[0] == ' ')  {
            Intent intent = new Intent();
            intent.setClass(getContext(), KeyboardSettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        }
        // One popup character is sent directly instead of opening a popup keyboard, and returning
        // true marks the long press as consumed. Keys with several popup characters fall through
        // to KeyboardView's default popup handling.
        if (key.popupCharacters != null && key.popupCharacters.length() == 1) {
            getOnKeyboardActionListener().onKey(key.popupCharacters.charAt(0), null);
            return true;
        }
        // handle others keycodes but not defined here
        return super.onLongPress(key);
    }
    
    /**
     * Loaded once per view instance from the app assets, after the superclass constructor has run,
     * so getContext() is already available; the main and popup paints use it, and so does the
     * legacy diacritic paint.
     */
    Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/dejavusans.ttf");
    
    @Override
    public void onDraw(Canvas canvas) {
        
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        
        // Legacy mode changes only the diacritic drawing: the bundled font is used, and spaces
        // serve as the base instead of a dotted circle.
        boolean legacyMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        
        // The result of this scan decides how low the main labels sit: lower when any key in the
        // layout carries popup text, so that both rows fit.
        boolean keyboardUsesPopup = false;
        for (Keyboard.Key key : keys) {
            if ( key.popupCharacters != null && key.popupCharacters != "" ) {
                keyboardUsesPopup = true;
                break;
            }
        }
        
        // All sizes scale from the first key's height, so the layout needs at least one key.
        // Example: for a 100 px key, the main text is 40 px and the popup text 24 px; the main
        // baseline is 80 px below the key top (60 px with no popups) and the popup baseline is 30
        // px below it.
        float maintextsize = (float) (keys.get(0).height * 0.4);
        float smalltextsize = (float) (keys.get(0).height * 0.24);
        int posYMainDiac = (int) (keys.get(0).height * 0.8);
        
        // without popup labels the main label moves up
        if (!keyboardUsesPopup)
            posYMainDiac = (int) (keys.get(0).height * 0.6);
        int posYSmall = (int) (keys.get(0).height * 0.3);
        
        Paint textPaint = new Paint();
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTypeface(customFont);
        textPaint.setTextSize(maintextsize);
        textPaint.setColor(getResources().getColor(R.color.colorText));
        
        Paint textPaintAlt = new Paint();
        
        textPaintAlt.setTextAlign(Align.CENTER);
        textPaintAlt.setTypeface(customFont);
        textPaintAlt.setTextSize(smalltextsize);
        textPaintAlt.setColor(getResources().getColor(R.color.colorAccent));
        
        Paint p = new Paint();
        p.setColor(getResources().getColor(R.color.colorBackgroundDark));
        p.setStyle(Style.STROKE);
        
        // draw key edges
        for (Keyboard.Key key : keys) {
            // The bottom edge is three times thicker than the left edge, e.g. 3 px against 1 px
            // for 100 px keys, and both widths come from the first key's height.
            p.setStrokeWidth((int) (keys.get(0).height * 0.03));
            canvas.drawLine(key.x, key.y + key.height, key.x + key.width, key.y + key.height, p);
            p.setStrokeWidth((int) (keys.get(0).height * 0.01));
            canvas.drawLine(key.x, key.y, key.x, key.y + key.height, p); // vertikala
            
            // draw texts
            String keyCaption = "";
            
            // draw main labels
            if (key.label != null)
                keyCaption = key.label.toString();
            // Labels are upper-cased only in the service's 'on' or 'lock' modes; an empty or unset
            // mode leaves them as written.
            if (keyCaption != "") {
                if (SouthAmericanNativeLanguagesKeyboard.CapsMode.equals("lock")
                        || SouthAmericanNativeLanguagesKeyboard.CapsMode.equals("on"))
                    
                    keyCaption = keyCaption.toUpperCase();
                
                // Unlike the popup and hint texts, the main label's position adds the view's
                // getLeft() and getTop() offsets to the key coordinates.
                canvas.drawText(keyCaption, key.x + (getLeft() + key.width / 2), getTop() + key.y + posYMainDiac,
                        textPaint);
            }
            // draw icons
            if (key.icon != null) {
                Drawable icon = key.icon;
                // The icon is a centered square 60% of the key's shorter side. Example: a 120x100
                // key gets a 60 px square with its top-left corner at x+30, y+20.
                int dim = (int) (Math.min(key.width, key.height) * 0.6f);
                int left = key.x + key.width / 2 - dim / 2;
                int top = (key.y + key.height / 2) - dim / 2;
                Rect bounds = new Rect(left, top, left + dim, top + dim);
                // Only the shift icon in caps lock gets the accent tint; every other icon gets the
                // text color. The service sets the tag on each reload, so getTag() holds its caps
                // string here.
                if (key.codes != null && key.codes[0] == Keyboard.KEYCODE_SHIFT && getTag().equals("lock")) {
                    icon.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                }
                else {
                    icon.setColorFilter(getResources().getColor(R.color.colorText), PorterDuff.Mode.MULTIPLY);
                }
                
                icon.setBounds(bounds);
                icon.draw(canvas);
            }
            
            // draw popup labels
            if (key.popupCharacters != null && key.popupCharacters.length() > 0) {
                String popupKeyCaption = key.popupCharacters.toString();
                if ((SouthAmericanNativeLanguagesKeyboard.CapsMode == "lock")
                        || SouthAmericanNativeLanguagesKeyboard.CapsMode == "on")
                    popupKeyCaption = popupKeyCaption.toUpperCase();
                // At most four popup characters are shown. A six-character popup string shows only
                // its first four.
                if (popupKeyCaption.length() > 4)
                    popupKeyCaption = popupKeyCaption.substring(0, 4);
                
                canvas.drawText(popupKeyCaption, key.x + (key.width / 2), key.y + posYSmall, textPaintAlt);
            }
            
            // The '. ,' key shows an ellipsis in the small row, at the same spot where popup text
            // would be drawn.
            if ( key.label != null && key.label.equals(". ,"))
            {
                canvas.drawText("...", key.x + (key.width / 2), key.y + posYSmall, textPaintAlt);
            }
            
            if (key.codes != null) {
                
                // space key: hint for the long-press options
                if (key.codes[0] == ' ') {
                    keyCaption = getResources().getString(R.string.options);
                    canvas.drawText(keyCaption, key.x + (key.width / 2), key.y + posYSmall, textPaintAlt);
                }
                // draw diacritic marks over keyboard
                else if (key.codes[0] >= 768 && key.codes[0] <= 879) {
                    // draw texts -above edges and other elements-
                    
                    Paint textPaintDiactritics = new Paint();
                    // A fresh paint is made for each diacritic key, slightly larger than the main
                    // labels (45% of key height). The bundled font is set only in legacy mode;
                    // otherwise the system default font is used.
                    textPaintDiactritics.setTextAlign(Align.CENTER);
                    if (legacyMode)
                        textPaintDiactritics.setTypeface(customFont);
                    textPaintDiactritics.setTextSize((float) (keys.get(0).height * 0.45));
                    textPaintDiactritics.setColor(getResources().getColor(R.color.colorText));
                    
                    // Codes 768 to 879 are the Unicode combining diacritical marks block. Each
                    // mark needs a base character before it, so every code of the key is appended
                    // after its own base.
                    if (legacyMode)
                    {
                        // In legacy mode each mark follows two spaces, so a key with two codes
                        // draws two space-plus-mark pairs side by side.
                        String key_text="";
                        for (int i = 0; i < key.codes.length; i++) {
                                key_text+="  "+(char)key.codes[i];
                        }
                        canvas.drawText(key_text,
                            key.x + (key.width / 2), key.y + posYMainDiac, textPaintDiactritics);
                    } else 
                    {
                        String key_text="";
                        for (int i = 0; i < key.codes.length; i++) {
                                // On newer systems each mark sits on the dotted circle ◌, the
                                // usual placeholder for showing a combining mark on its own.
                                key_text+="◌"+(char)key.codes[i];
                        }
                        canvas.drawText(key_text,
                            key.x + (key.width / 2), key.y + posYMainDiac, textPaintDiactritics);
                    }
                }
            }
            
        }
        
    }
    
}
