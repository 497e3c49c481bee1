/*
 * Runs the input method. It builds a Keyboard from the XML resource named by the layout and
 * charset preferences, inflates a new DoubleLinedKeyboardView for it, and handles that view's keys
 * by committing text or sending key events to the current input connection. A preference listener
 * rebuilds the keyboard on every settings change, and so does each onCreateInputView call, so each
 * input session starts on a freshly inflated view. Shift cycles a caps state through off, on and
 * lock. That state is copied into the static CapsMode and the view's tag, which the view reads
 * when drawing labels and the shift icon.
 */
package eu.almerel.southamericannativelanguageskeyboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class SouthAmericanNativeLanguagesKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    private DoubleLinedKeyboardView kv;
    private Keyboard keyboard;
    /** The string builder for typing. */
    private StringBuilder mComposing = new StringBuilder();
    /**
     * This static copy of caps is read by DoubleLinedKeyboardView while drawing. It starts empty,
     * which draws labels as written, until the first reload copies caps into it.
     */
    public static String  CapsMode      = "";
    /**
     * Holds 'off', 'on' (upper case for the next letter only) or 'lock'. It lives on the service,
     * so it outlasts each rebuilt view.
     */
    private String        caps          = "off";
    
    private InputMethodManager mInputMethodManager;
    
    SharedPreferences                             prefs;
    /**
     * Kept in a field because SharedPreferences holds change listeners weakly; an anonymous
     * listener referenced nowhere else could be garbage-collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    

    
    @Override public void onCreate() {
        super.onCreate();
        // Writes the XML defaults only for preferences never set (readAgain false), so the layout
        // and charset lookups find values on first run.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        listener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                ReloadKeyboardFromSettings();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        ReloadKeyboardFromSettings();
    }

    
    // called every time the keyboard is about to be shown
    @Override public View onCreateInputView() {
        // Each call rebuilds the keyboard and view from the current settings. It returns the view
        // that ReloadKeyboard has just created.
        super.onCreateInputView();
        ReloadKeyboardFromSettings();
        return kv;
    }
    
    /**
     * Routing through onCreateInputView starts every input on a freshly inflated view built from
     * the current settings.
     */
    @Override public void onStartInputView(EditorInfo attribute, boolean restart) {
        super.onStartInputView(attribute, restart);
        // reload the keyboard
        setInputView(onCreateInputView());
    }
    
    // construct keyboard
    private void ReloadKeyboard() {
        // Each reload inflates a new view and makes it the input view. The caps state is pushed
        // into CapsMode and the tag before invalidateAllKeys redraws with it.
        kv = (DoubleLinedKeyboardView) getLayoutInflater().inflate(R.layout.input_doublelined, null);
        kv.setKeyboard(keyboard);
        kv.setOnKeyboardActionListener(this);
        setInputView(kv);
        
        CapsMode = caps;
        kv.setTag(caps);
        kv.invalidateAllKeys();
    }
    
    private void ReloadKeyboardFromSettings() { // obtain selected keyboard
        try
        {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            String keyboardLayout = defaultPrefs.getString("pref_keyboardLayout", "");
            String keyboardCharset = defaultPrefs.getString("pref_keyboardCharset", "");
            // Resource names follow keyb_<layout>_<charset>. getIdentifier returns 0 when no such
            // XML exists, and that triggers the fallback to the default layout and charset
            // strings.
            int keyboardId = getResources().getIdentifier("keyb_" + keyboardLayout + "_" + keyboardCharset, "xml", this.getPackageName()) ; //get specific
            if (keyboardId == 0) // if none found
                keyboardId = getResources().getIdentifier("keyb_" + getResources().getString(R.string.pref_keyboardLayoutDefaultValue) + "_" + getResources().getString(R.string.pref_keyboardCharsetDefaultValue), "xml", this.getPackageName()) ; //get default

            keyboard = new Keyboard(this, keyboardId);
            ReloadKeyboard();
        }
        catch(Exception e)
        {
            Log.println(Log.INFO, "XX", "XX-"+e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Gives the IME window token that switchToNextInputMethod needs, or null while the dialog or
     * its window does not exist yet.
     */
    private IBinder getToken() {
        final Dialog                           dialog = getWindow();
        if (dialog == null)  { return null; }
        final Window                           window = dialog.getWindow();
        if (window == null)  { return null; }
        return window.getAttributes().token;
    }
    
    private void commitTyped(InputConnection inputConnection) {
        // The buffer is cleared after committing so the same text is never sent twice; an empty
        // buffer sends nothing.
        if (mComposing.length() > 0) {
            inputConnection.commitText(mComposing, mComposing.length());
            mComposing.setLength(0);
        }
    }
    
    private void keyDownUp(int keyEventCode) {
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }
    
    private void sendKey(int keyCode) {
        // Digits are sent as key events. For example, '7' maps to KEYCODE_0 + 7, which is
        // KEYCODE_7. Any other code is committed as a single character.
        if (keyCode >= '0' && keyCode <= '9') {
            keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
        } else {
            getCurrentInputConnection().commitText(String.valueOf((char) keyCode), 1);
        }
    }
    
    @Override public void onKey(int primaryCode, int[] keyCodes) {
        
        final InputConnection inputConnection = getCurrentInputConnection();
        
        switch (primaryCode)
        {
            // -777 swaps in the symbols keyboard; the next settings change or new input view
            // rebuilds from preferences again.
            case -777:
                Log.println(Log.INFO, "XX", "XX-ShowAccents");
                keyboard = new Keyboard(this, R.xml.subkeyb_symbols);
                ReloadKeyboard();
                break;
            case Keyboard.KEYCODE_SHIFT:
                // Shift cycles the state off, then on, then lock, then back to off. The keyboard's
                // shifted flag is true in both on and lock.
                if (caps == "off")
                    caps = "on";
                else if (caps == "on")
                    caps = "lock";
                else if (caps == "lock")
                    caps = "off";
    
                if (caps == "on" || caps == "lock")
                    keyboard.setShifted(true);
                else
                    keyboard.setShifted(false);

                CapsMode = caps;
                kv.setTag(caps);
                kv.invalidateAllKeys();

                break;
            case Keyboard.KEYCODE_DELETE:
                // Deletes one character before the cursor and nothing after it.
                inputConnection.deleteSurroundingText(1, 0);
                break;
            case -100:
                // -100 moves to the next input method, using the IME window token; that token is
                // null if the window does not exist yet.
                mInputMethodManager.switchToNextInputMethod(getToken(), false);
                break;
            case 10:
                // Code 10 (newline) goes out as an Enter key event, not as committed text, and
                // KEYCODE_DONE below does the same.
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            case Keyboard.KEYCODE_DONE:
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_ENTER));
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_ENTER));
                break;
            case -110:
                Intent intent = new Intent(this, KeyboardSettingsActivity.class);
                // The new-task flag is required because the activity is started from a service
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            
            // quick text emoticons :)
            case -102:
                inputConnection.commitText(":-)", 1);
                break;
            case -103:
                inputConnection.commitText(":-D", 1);
                break;
            case -104:
                inputConnection.commitText(";-)", 1);
                break;
            case -105:
                inputConnection.commitText(":-(", 1);
                break;
            case -106:
                inputConnection.commitText(":'-(", 1);
                break;
            case -107:
                inputConnection.commitText(":-|", 1);
                break;
            case -108:
                inputConnection.commitText("8-)", 1);
                break;
            case -109:
                inputConnection.commitText("<3", 1);
                break;
            default:
                // Letters are upper-cased in on or lock mode; other characters pass through
                // unchanged. Example: in 'on' mode, a types as A and caps returns to off, so a
                // following b stays lower case; in 'lock' both come out upper case.
                char code = (char) primaryCode;
                if (Character.isLetter(code) && (caps =="on" || caps =="lock")) {
                    code = Character.toUpperCase(code);
                }
                sendKey(code);
            if (caps =="on" && primaryCode != Keyboard.KEYCODE_SHIFT) { //not clicked on shift, so switch to lowercase
                caps = "off";
                keyboard.setShifted(false);
                CapsMode = caps;
                kv.setTag(caps);
                kv.invalidateAllKeys();
            }
                break;
        }
    }
    
    @Override public void onPress(int primaryCode) {
        // Each press also gives a keyboard-tap haptic, and previews are turned off on both press
        // and release.
        kv.setPreviewEnabled(false);
        kv.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }
    
    @Override public void onRelease(int primaryCode) {
        kv.setPreviewEnabled(false);
    }
    
    /**
     * The swipe handlers and onText below are required by the listener interface, and each does
     * nothing here.
     */
    @Override public void swipeDown() {
    }
    
    @Override public void swipeLeft() {
    }
    
    @Override public void swipeRight() {
    }
    
    @Override public void swipeUp() {
    }
    
    @Override public void onText(CharSequence charSequence) {
    }
    
    
}
