/*
 * Drives the keyboard service end to end under Robolectric. Setup starts an activity with a
 * focused EditText, creates the service, gives its window a token, starts input on the field's
 * connection and shows the window. Helpers find keys in the view that window holds, touch their
 * centres and run the main looper so posted work lands. Tests then check the field's text, the key
 * events the field records, the texts drawn on a capturing canvas, the preferences and the
 * activities started.
 */
package eu.almerel.southamericannativelanguageskeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperationsRegistry;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The service as Android starts it, typing into a focused text field. */
@RunWith(RobolectricTestRunner.class)
public class SouthAmericanNativeLanguagesKeyboardTest {
    private EditText field;
    /**
     * Each key event the field sees, as action then key code, e.g. "0:66"; setup never clears it,
     * so it also shows which taps sent no key event.
     */
    private final List<String> keyEvents = new ArrayList<>();
    private SouthAmericanNativeLanguagesKeyboard service;
    /**
     * Serves both as the service's window token and as the key the switching test registers the
     * system side under.
     */
    private final IBinder token = new Binder();

    @Before
    public void startInput() throws Exception {
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = app.get();
        field = new EditText(activity);
        field.setOnKeyListener((v, keyCode, event) -> {
            keyEvents.add(event.getAction() + ":" + keyCode);
            return false;
        });
        activity.setContentView(field);
        field.requestFocus();
        service = Robolectric.buildService(SouthAmericanNativeLanguagesKeyboard.class).create().get();
        // As the system does when it binds the input method: its window gets a token.
        Method setToken = service.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(service.getWindow(), token);
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        service.showWindow(true);
        // Key events from the input method reach only a focused application window.
        app.windowFocusChanged(true);
        idle();
    }

    /**
     * Runs the tasks queued on the main looper, so work the service or view posts is done before a
     * check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The key view that the service's window shows. */
    private DoubleLinedKeyboardView shown() {
        ViewGroup inputArea = service.getWindow().getWindow().getDecorView().findViewById(android.R.id.inputArea);
        return (DoubleLinedKeyboardView) inputArea.getChildAt(0);
    }

    /**
     * Matches only a key's first code, so a key with several codes is found by its first; returns
     * null when the shown keyboard lacks it, which tests use to prove absence.
     */
    private Keyboard.Key key(int code) {
        for (Keyboard.Key key : shown().getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    private void touch(Keyboard.Key key, int action) {
        long now = SystemClock.uptimeMillis();
        // Aims at the key's centre, e.g. x 40 and width 32 give 56.
        shown().onTouchEvent(MotionEvent.obtain(now, now, action, key.x + key.width / 2f, key.y + key.height / 2f, 0));
    }

    private void tap(int... codes) {
        for (int code : codes) {
            Keyboard.Key key = key(code);
            touch(key, MotionEvent.ACTION_DOWN);
            touch(key, MotionEvent.ACTION_UP);
        }
        idle();
    }

    private void longPress(int code) {
        Keyboard.Key key = key(code);
        touch(key, MotionEvent.ACTION_DOWN);
        // Advancing the looper clock a full second lets the view's long-press timeout fire while
        // the key is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(key, MotionEvent.ACTION_UP);
        idle();
    }

    /** Draws the shown view and lists each text drawn with its colour. */
    private List<String> draw() {
        List<String> drawn = new ArrayList<>();
        // Only this drawText overload is captured; the bitmap just gives the canvas a surface.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 224, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + " " + Integer.toHexString(paint.getColor()));
            }
        };
        shown().onDraw(canvas);
        return drawn;
    }

    private String text() {
        return field.getText().toString();
    }

    @Test
    public void startsWithTheDefaultKeyboardInItsWindow() {
        // With null as the fallback, these show the service wrote the default layout and charset
        // on creation.
        assertEquals("spanish", PreferenceManager.getDefaultSharedPreferences(service).getString("pref_keyboardLayout", null));
        assertEquals("quechua_aymara", PreferenceManager.getDefaultSharedPreferences(service).getString("pref_keyboardCharset", null));
        assertTrue(key('ñ') != null && key(776) != null && key('\'') != null);
    }

    @Test
    public void preferenceChangesRebuildTheShownKeyboard() {
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("pref_keyboardLayout", "portuguese").putString("pref_keyboardCharset", "guarani").commit();
        assertTrue(key('ç') != null && key(771) != null && key(0x2bc) != null && key('ñ') == null);

        // An unknown layout brings back a keyboard with the default keys rather than failing.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("pref_keyboardLayout", "klingon").commit();
        assertTrue(key('ñ') != null && key(776) != null);
    }

    @Test
    public void drawsLabelsHintsAndMarks() {
        // Letter labels draw white and long-press hints amber, e.g. the hint 1 for q; the mark
        // key's label is the mark on a dotted circle.
        assertTrue(draw().containsAll(List.of("q ffffffff", "1 ffffb300", "á ffffb300", "sym ffffffff",
                "... ffffb300", "options ffffb300", "\u25cc\u0308 ffffffff")));
    }

    @Test
    public void typesLettersMarksAndCyclesMultiCodeKeys() {
        // 776 is the combining diaeresis key, so it lands after the a; 46 types a period.
        tap('a', 776, 46);
        assertEquals("a\u0308.", text());
        // Tapping the same key again replaces the period just typed with the key's next code, a
        // comma.
        tap(46);
        assertEquals("a\u0308,", text());
    }

    @Test
    public void shiftCyclesOnLockOff() {
        // One shift press capitalises only the next letter; two in a row lock it, shown by
        // upper-case labels and an amber-tinted shift icon.
        tap(-1, 'a', 'b', -1, -1);
        assertTrue(draw().contains("Q ffffffff"));
        assertEquals(new PorterDuffColorFilter(0xffffb300, PorterDuff.Mode.MULTIPLY), key(-1).icon.getColorFilter());
        // Under the lock c and d stay capitals; the next shift press ends it, so e is lower case.
        tap('c', 'd', -1, 'e');
        assertEquals("AbCDe", text());
        assertTrue(draw().contains("q ffffffff"));
    }

    @Test
    public void editingKeys() {
        tap('a', 'b', -5);
        assertEquals("a", text());
        keyEvents.clear();
        // 10 and -4 each send an Enter down and up (action 0 then 1, key code 66); -777 between
        // them switches keyboards without a key event, so -4 is looked up on the new one.
        tap(10, -777, -4);
        assertEquals(List.of("0:66", "1:66", "0:66", "1:66"), keyEvents);
    }

    @Test
    public void symbolsKeyboardShowsAndCommitsEmoticons() {
        // -777 brings up the symbols keyboard, whose -102 and -109 keys commit whole emoticons.
        tap(-777);
        tap(-102, -109);
        assertEquals(":-)<3", text());
    }

    @Test
    public void nextKeySwitchesInputMethod() {
        List<Object> switches = new ArrayList<>();
        // The system's side of the switch, for this window's token.
        InputMethodPrivilegedOperations system = new InputMethodPrivilegedOperations();
        // Records the first argument of each switchToNextInputMethod call and completes the future
        // it gets with true; every other call just returns null.
        system.set((IInputMethodPrivilegedOperations) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IInputMethodPrivilegedOperations.class}, (proxy, m, args) -> {
                    if (m.getName().equals("switchToNextInputMethod")) {
                        switches.add(args[0]);
                        ((AndroidFuture<Boolean>) args[1]).complete(true);
                    }
                    return null;
                }));
        InputMethodPrivilegedOperationsRegistry.put(token, system);
        tap(-100);
        assertEquals(List.of(false), switches);
    }

    @Test
    public void settingsKeyAndLongPressOnSpaceOpenSettings() {
        longPress(' ');
        tap(-777, -110);
        // The long press on space and the -110 key each start the settings activity; starting one
        // from a service context needs FLAG_ACTIVITY_NEW_TASK.
        for (int i = 0; i < 2; i++) {
            Intent started = shadowOf(service).getNextStartedActivity();
            assertEquals(KeyboardSettingsActivity.class.getName(), started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void longPressTypesOnePopupOrOpensSeveral() {
        tap('a');
        longPress('q');
        // The long press on q, whose popup holds one character, types it as a KEYCODE_1 press; the
        // tap on a committed text without any key event.
        assertEquals(List.of("0:" + KeyEvent.KEYCODE_1, "1:" + KeyEvent.KEYCODE_1), keyEvents);
        assertEquals("a1", text());

        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("pref_keyboardCharset", "guarani").commit();
        // With the Guarani charset the a key has several popup characters, so the long press types
        // nothing and opens a popup that back closes.
        longPress('a');
        assertEquals("a1", text());
        assertTrue(shown().handleBack());
    }
}
