/*
 * Runs the full-screen CAPS terminal window: it shows the display image, an on-screen keypad, PIN
 * asterisks, big Break/OK buttons and optional virtual LEDs. Touches on the display and keys
 * become VirtualKeyboardCAPS events. Drawing and UI commands come back through the IOActivityCB
 * methods once onCreate registers this activity with CAPSDisplay. Most of those callbacks post
 * their work with runOnUiThread, while close() unregisters the activity. The status and navigation
 * bar state captured at creation is restored on close, static counters track overlapping
 * instances, and a background thread reopens the window if it never gains focus.
 */
package ru.valvaza.capskernel.io.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.Buffer;
import java.nio.IntBuffer;

import ru.valvaza.capskernel.R;
import ru.valvaza.capskernel.io.display.interfaces.IOActivityCB;
import ru.valvaza.capskernel.io.keyboard.VirtualKeyboardCAPS;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.hw.Kbd;

public class IOActivity extends AppCompatActivity implements
        View.OnTouchListener,
        IOActivityCB
{
    private ImageView		mainBackground;
    /**
     * Custom view that paints the CAPS image; its foreground and background colours also colour
     * the keys, the PIN text and the status bar.
     */
    private DynamicView		mainDsp;
    private TextView		tvPinStar;
    private LedView			ledDsp;
    /**
     * Obtained from CAPSDisplay.getInstance; this activity is registered on it as the callback
     * target in onCreate and removed again in close().
     */
    private CAPSDisplay		dspCAPS;
    private GridLayout		kbdLayout;
    private ImageButton		closeCross;
    private ImageButton		funcKey;
    private ImageButton		funcKeyExit;
    private ImageButton		funkLang;
    private ImageButton		funcKeyBig;
    /**
     * Digit keys, bound only in the full keyboard layout; with the cut layout they stay null.
     */
    private Button			key0;
    private Button			key1;
    private Button			key2;
    private Button			key3;
    private Button			key4;
    private Button			key5;
    private Button			key6;
    private Button			key7;
    private Button			key8;
    private Button			key9;
    private Button			breakBtnBig;
    private Button			OkBtnBig;

    /**
     * Shared by all instances; true while any instance is between onCreate and onDestroy.
     */
    static volatile boolean				state;
    /**
     * Instances between onCreate and onDestroy, and between onStart and onStop, counted on the UI
     * thread. A restarted window is created and started before the old one stops and is destroyed.
     */
    private static int					created;
    private static int					started;
    private VirtualKeyboardCAPS			virtualKeyboardCAPS;
    private DisplaySettings				dspSettings;
    /**
     * While true, touches do not auto-show the keyboard, so the PIN asterisk view stays
     * unobstructed.
     */
    private boolean						isShowPin;
    private boolean						isKbdVisible;
    /**
     * Keyboard visibility captured when the PIN view opens, so hiding the PIN view can bring the
     * keyboard back.
     */
    private boolean						isKbdVisibleBeforePin;
    /**
     * Set by autoShowKbd and cleared on the next ACTION_UP, so one gesture triggers at most one
     * KEY_SHOW_KBD request.
     */
    private boolean						isSendingShowKbd;
    /**
     * Bar state to restore in close(false) and to pass on to a reopened instance.
     */
    private boolean						savedIsVisibleNavigationBar;
    private boolean						savedIsBlockStatusBar;
    /**
     * Set in onDestroy; together with clickClose it ends the focus-watching thread.
     */
    private boolean						forceDead;
    /**
     * Last exit-cross and stand-alone choices, copied into the reopen intent by
     * controlFocusedWindow.
     */
    private boolean						savedExitCrossState;
    private boolean						savedBlockExit;
    /**
     * Set by closeWindow so the focus watcher does not reopen a window the user or host closed.
     */
    private boolean						clickClose;
    /**
     * 0 while the keys show digit labels, 1 while they show text labels; flipped by setKbType.
     */
    private int							kbType;
    /**
     * When true, btnPressed only toggles the pressed state and leaves colours to the layout's own
     * styles.
     */
    private boolean						isCustomStyle;
    /**
     * Writes the shared static flag that onCreate sets and onDestroy clears.
     */
    public synchronized void updateStateWindow(boolean isOpen)
    { state = isOpen; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Counted before the CLOSE check, so the decrement in onDestroy stays balanced even when
        // this instance finishes at once.
        created++;
        updateStateWindow(true);

        setContentView(R.layout.io_activity);

        // A package name containing "by" switches off the code-driven key colouring in btnPressed.
        isCustomStyle		= getPackageName().contains("by");

        kbType				= 0;
        clickClose			= false;
        savedBlockExit		= false;
        savedExitCrossState	= false;
        forceDead			= false;
        isKbdVisible		= false;
        isSendingShowKbd	= false;
        isShowPin			= false;
        isKbdVisibleBeforePin = false;

        dspCAPS				= CAPSDisplay.getInstance(this);
        virtualKeyboardCAPS	= new VirtualKeyboardCAPS();
        dspSettings			= new DisplaySettings();

        // A reopened window takes the bar state from its predecessor's intent, because reading the
        // settings now would see the bars already blocked and hidden by that predecessor; defaults
        // are unblocked status bar and visible navigation bar.
        boolean isReopen	= getIntent().getBooleanExtra("windowReopen", false);

        CAPSLog.i(IOActivity.class, "isReopen:" + isReopen);
        if (getIntent().getBooleanExtra ("windowReopen", false)) {
            savedIsBlockStatusBar			= getIntent().getBooleanExtra("savedIsBlockStatusBar", false);
            savedIsVisibleNavigationBar		= getIntent().getBooleanExtra("savedIsVisibleNavigationBar", true);
        } else 	{
            savedIsBlockStatusBar			= dspSettings.NotificationBar_isBlock();
            savedIsVisibleNavigationBar		= dspSettings.NavigationBar_isVisible();
        }
        String action	= getIntent().getAction();
        CAPSLog.i(IOActivity.class, "Action:" + action);

        // A CLOSE intent restores both bars unconditionally and finishes before any view is bound;
        // the return skips all layout setup.
        if( "CLOSE".equalsIgnoreCase(getIntent().getAction ()) ) {
            closeWindow(true);
            return;
        }

        // Bars are blocked and hidden only after their previous state has been saved above.
        dspSettings.NotificationBar_Block();
        dspSettings.NavigationBar_Hide();

        mainBackground	= findViewById(R.id.ivMainBackground);
        mainDsp			= findViewById(R.id.main_dspl);
        setTouchListener(mainDsp);
        mainDsp.setSize(dspSettings.getDspWidth(), dspSettings.getDspHeight());

        tvPinStar		= findViewById(R.id.pwd_input_text);
        closeCross		= findViewById(R.id.btnCross);

        // The cut layout has only four touch areas; the digit, language and function fields stay
        // null, so initTextButton guards them and setStaloneModeButton returns early.
        if(dspSettings.IsCutKeyboard()) {
            kbdLayout	= findViewById(R.id.tableLayoutSmall);
            findViewById(R.id.tableLayout).setVisibility(View.GONE);

            setTouchListener(findViewById (R.id.UpSmLout));
            setTouchListener(findViewById (R.id.DownSmLout));
            setTouchListener(findViewById (R.id.AlphaSmLout));
            setTouchListener(findViewById (R.id.F2_biggSmLout));
        } else {
            kbdLayout = findViewById(R.id.tableLayout);

            key0		= findViewById(R.id.KEY0); key0.setTextColor(mainDsp.getFg_code()); setTouchListener(key0);
            key1		= findViewById(R.id.KEY1); key1.setTextColor(mainDsp.getFg_code()); setTouchListener(key1);
            key2		= findViewById(R.id.KEY2); key2.setTextColor(mainDsp.getFg_code()); setTouchListener(key2);
            key3		= findViewById(R.id.KEY3); key3.setTextColor(mainDsp.getFg_code()); setTouchListener(key3);
            key4		= findViewById(R.id.KEY4); key4.setTextColor(mainDsp.getFg_code()); setTouchListener(key4);
            key5		= findViewById(R.id.KEY5); key5.setTextColor(mainDsp.getFg_code()); setTouchListener(key5);
            key6		= findViewById(R.id.KEY6); key6.setTextColor(mainDsp.getFg_code()); setTouchListener(key6);
            key7		= findViewById(R.id.KEY7); key7.setTextColor(mainDsp.getFg_code()); setTouchListener(key7);
            key8		= findViewById(R.id.KEY8); key8.setTextColor(mainDsp.getFg_code()); setTouchListener(key8);
            key9		= findViewById(R.id.KEY9); key9.setTextColor(mainDsp.getFg_code()); setTouchListener(key9);
            funkLang	= findViewById(R.id.KEYL);		setTouchListener(funkLang);
            funcKey		= findViewById(R.id.F2);		setTouchListener(funcKey);
            funcKeyExit	= findViewById(R.id.F2_exit);	setTouchListener(funcKeyExit);
            funcKeyBig	= findViewById(R.id.F2_bigg);	setTouchListener(funcKeyBig);

            setTouchListener(findViewById(R.id.KEYCANCEL));
            setTouchListener(findViewById(R.id.KEYBACKSPACE));
            setTouchListener(findViewById(R.id.KEYENTER));
            setTouchListener(findViewById(R.id.F1));
            setTouchListener(findViewById(R.id.F3));
            setTouchListener(findViewById(R.id.F4));

            // The stand-alone arrangement of the function keys exists only in the full layout.
            setStaloneModeButton(getIntent().getBooleanExtra("isStalone", false));
        }

        breakBtnBig	= findViewById(R.id.BTNBREAK_BIG);	setTouchListener(breakBtnBig);
        OkBtnBig	= findViewById(R.id.BTN_OK_BIG);	setTouchListener(OkBtnBig);

        // The cross closes without forcing the bars, so close() restores only what was open
        // before.
        closeCross.setOnClickListener(arg0 -> closeWindow(false));

        // runOnUiThread runs at once on the UI thread, so exitCross may already rearrange the
        // function keys here.
        showExitCross(getIntent().getBooleanExtra("showExitCross", false));

        // ledDsp is created only when virtual LEDs are enabled; setVLed checks the same setting
        // before using it.
        if(dspSettings.IsVirtualLed()) {
            ledDsp		= new LedView (
                                      findViewById(R.id.ledRed),
                                      findViewById(R.id.ledGreen),
                                      findViewById(R.id.ledYellow),
                                      findViewById(R.id.ledBlue)
                                     );
            findViewById(R.id.ledLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ledLayout).setVisibility(View.GONE);
        }

        // Registered after all views are bound, so callbacks arriving from now on find them
        // initialised.
        dspCAPS.setIOActivityCB(this);

        boolean isMultiHost = getIntent().getBooleanExtra("isMultiHost", false);
        CAPSLog.i(IOActivity.class, "isMultiHost:" + isMultiHost);
        // Multi-host windows get no focus watcher; a reopened window's intent carries no
        // isMultiHost extra, so it does get one.
        if (!isMultiHost) controlFocusedWindow(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes the window only when the settings do not block the back button.
        if (!dspSettings.BackButton_IsBlock()) super.onBackPressed();
    }

    @Override
    protected void onStart()	{
        // The display event is shown before the super call and hidden again in onStop, once no
        // window is started.
        started++;
        // Example: the old window has started=1, its replacement starts and makes it 2, and the
        // old onStop brings it to 1, so no hide is sent.
        sendWindowEvent (true);
        super.onStart();
    }

    @Override
    public void onPause()	{
        CAPSLog.i(IOActivity.class, "Pause");
        super.onPause();
        // Passing 0, 0 removes the transition animation when the window leaves the foreground.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        CAPSLog.i(IOActivity.class, "Stop");
        if (--started == 0) sendWindowEvent (false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CAPSLog.i(IOActivity.class, "Destroy");
        // Example: with a replacement already created, created drops from 2 to 1 and the shared
        // state stays true; only the last destroy sets it false.
        updateStateWindow(--created > 0);
        // Stops this instance's focus-watching thread at its next check.
        forceDead = true;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        CAPSLog.i(IOActivity.class, "hasFocus:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }
    @SuppressLint ("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Digit keys also get their text colour inverted while pressed.
        boolean is09 = view.getId() == R.id.KEY0	||
                       view.getId() == R.id.KEY1	||
                       view.getId() == R.id.KEY2	||
                       view.getId() == R.id.KEY3	||
                       view.getId() == R.id.KEY4	||
                       view.getId() == R.id.KEY5	||
                       view.getId() == R.id.KEY6	||
                       view.getId() == R.id.KEY7	||
                       view.getId() == R.id.KEY8	||
                       view.getId() == R.id.KEY9;

        // Every event is consumed by returning true, so each touched view also receives the
        // ACTION_UP that unpresses it.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                {
                // The first touch while the keyboard is hidden brings it up, unless the PIN view
                // is open or a request is already pending.
                if (!isKbdVisible && !isSendingShowKbd && !isShowPin)	autoShowKbd();

                // Display touches send tsrEvent 1 with scaled coordinates; the break skips key
                // highlighting.
                if (view.getId() == R.id.main_dspl) {
                    virtualKeyboardCAPS.tsrEvent(1, getAdaptedX(event.getX()), getAdaptedY(event.getY()));
                    break;
                }
                // Exit sends a beep first, then closes; it still falls through to the highlight
                // below.
                if (view.getId() == R.id.F2_exit) {
                    CAPSLog.i(IOActivity.class, "Click exit");
                    virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_BEEP);
                    closeWindow (false);
                } else
                if (view.getId() == R.id.KEY0)			virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_0);
                else if (view.getId() == R.id.KEY1)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_1);
                else if (view.getId() == R.id.KEY2)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_2);
                else if (view.getId() == R.id.KEY3)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_3);
                else if (view.getId() == R.id.KEY4)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_4);
                else if (view.getId() == R.id.KEY5)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_5);
                else if (view.getId() == R.id.KEY6)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_6);
                else if (view.getId() == R.id.KEY7)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_7);
                else if (view.getId() == R.id.KEY8)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_8);
                else if (view.getId() == R.id.KEY9)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_9);
                else if(view.getId() == R.id.KEYCANCEL		||
                        view.getId() == R.id.BTNBREAK_BIG)	virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_CANCEL);
                else if (view.getId() == R.id.KEYBACKSPACE)	virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_CLEAR);
                else if(view.getId() == R.id.KEYENTER			||
                        view.getId() == R.id.BTN_OK_BIG)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_ENTER);
                else if(view.getId() == R.id.F1 				||
                        view.getId() == R.id.UpSmLout)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_UP);
                else if(view.getId() == R.id.F2 				||
                        view.getId() == R.id.F2_bigg			||
                        view.getId() == R.id.F2_biggSmLout)	virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_FUNC);
                else if(view.getId() == R.id.F3 ||
                        view.getId() == R.id.AlphaSmLout)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_ALPHA);
                else if(view.getId() == R.id.F4 ||
                        view.getId() == R.id.DownSmLout)		virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_DOWN);
                else if (view.getId() == R.id.KEYL)			{
                    // The language key beeps and swaps the digit labels between digit and text
                    // forms.
                    virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_BEEP);
                    setKbType();
                }
                btnPressed(view, Style.BTN_PRESSED, is09);
                break;
                }
            case MotionEvent.ACTION_UP:
                // The end of the gesture re-arms auto-show for the next touch.
                if (isSendingShowKbd) isSendingShowKbd = false;
                // Releasing on the display sends tsrEvent 0 at the release point; any other view
                // is unhighlighted.
                if (view.getId() == R.id.main_dspl)	virtualKeyboardCAPS.tsrEvent(0, getAdaptedX(event.getX()), getAdaptedY(event.getY()));
                else btnPressed(view, Style.BTN_UNPRESSED, is09);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves matter only on the display; moving over a key changes nothing.
                if (view.getId() == R.id.main_dspl)		virtualKeyboardCAPS.tsrEvent(1, getAdaptedX(event.getX()), getAdaptedY(event.getY()));
                break;
        }
        return true;
    }

    /**
     * Pressed keys are filled with the display's foreground colour and digits drawn in the
     * background colour, inverting the key; release restores a transparent fill. The Button cast
     * is reached only for digit keys.
     */
    private void btnPressed(View view, Style backState, boolean is09MakeColor) {
        view.setPressed(backState == Style.BTN_PRESSED);
        if(isCustomStyle) return;
        view.setBackgroundColor(
                backState == Style.BTN_PRESSED ? mainDsp.getFg_code() : getResources().getColor(android.R.color.transparent));
        if(is09MakeColor)
            ((Button) view).setTextColor(
                    (backState == Style.BTN_PRESSED) ? mainDsp.getBg_code() : mainDsp.getFg_code());
    }

    private void initTextButton(int fgcolor) {
        // The cut keyboard has no digit keys (see onCreate).
        if (key0 == null) return;
        key0.setTextColor(fgcolor);
        key1.setTextColor(fgcolor);
        key2.setTextColor(fgcolor);
        key3.setTextColor(fgcolor);
        key4.setTextColor(fgcolor);
        key5.setTextColor(fgcolor);
        key6.setTextColor(fgcolor);
        key7.setTextColor(fgcolor);
        key8.setTextColor(fgcolor);
        key9.setTextColor(fgcolor);
    }

    /**
     * Failures from the display event are logged and not rethrown, so lifecycle callbacks keep
     * running.
     */
    private void sendWindowEvent(boolean isOpen) {
        try {
            if (isOpen)	dspCAPS.getEventDisplay().show();
            else 			dspCAPS.getEventDisplay().hide();
        } catch (Exception e) {
            CAPSLog.e(IOActivity.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Null views, such as areas missing from the active layout, are skipped.
     */
    private void setTouchListener(View view){
        if(view == null) return;
        view.setOnTouchListener(this);
    }

    /**
     * A forced restore shows and unblocks both bars regardless of their earlier state. Otherwise
     * only a status bar that was unblocked and a navigation bar that was visible are restored. The
     * callback is cleared in both cases.
     */
    private void close(boolean forceRestorePanels) {
        try {
            CAPSLog.i(IOActivity.class, "forceRestorePanels:" + forceRestorePanels);
            if(forceRestorePanels)		{
                dspSettings.NavigationBar_Show();
                dspSettings.NotificationBar_UnBlock();
            }
            else			{

                CAPSLog.i(IOActivity.class, "savedIsBlockStatusBar:" + savedIsBlockStatusBar);

                CAPSLog.i(IOActivity.class, "savedIsVisibleNavigationBar:" + savedIsVisibleNavigationBar);

                if(!savedIsBlockStatusBar)		dspSettings.NotificationBar_UnBlock();
                if(savedIsVisibleNavigationBar)	dspSettings.NavigationBar_Show();
            }
            dspCAPS.setIOActivityCB(null);
        } catch (Exception e) {
            CAPSLog.e(IOActivity.class, "Exception:" + e.getMessage());
        }
    }

    // Reopens the window if it has not gained focus shortly after start
    private void controlFocusedWindow(Context context) {
        // Extras are read when the thread starts, so later changes to the saved flags are not
        // carried into the reopened window.
        new Thread(() -> {
            try {
                Intent intent = new Intent(context, IOActivity.class);
                // CLEAR_TASK replaces the current task, so the new instance takes the place of
                // this one instead of stacking on it.
                intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra ("windowReopen", true);
                intent.putExtra ("savedIsBlockStatusBar", savedIsBlockStatusBar);
                intent.putExtra ("savedIsVisibleNavigationBar", savedIsVisibleNavigationBar);
                intent.putExtra ("isStalone", savedBlockExit);
                intent.putExtra ("showExitCross", savedExitCrossState);

                int cnt = 0;
                while (!clickClose && !forceDead) {
                    // Polls every 300 ms; cnt reaches 5 on the fifth check without focus, about
                    // 1.5 s after start, and only then starts a replacement.
                    Sleep.set(300);
                    if(hasWindowFocus())	break;
                    if(++cnt > 4 && !clickClose && !forceDead) {
                        CAPSLog.i(IOActivity.class, "windowFocus:" + hasWindowFocus() + ", call reopenWindow");
                        startActivity (intent);
                        break;
                    }
                }
                CAPSLog.i(IOActivity.class, "Exit control focus, curr windowFocus:" + hasWindowFocus());
            } catch (Exception e) {
                CAPSLog.e(IOActivity.class, "Exception(windowFocus):" + e.getMessage());
            }
        }).start();
    }

    // Scales touch coordinates to the CAPS display grid, clamped to 0..512
    private int getAdaptedX(float X) {
        // Example: X=700 gives 503; X=800 gives 575, which is clamped to 512; a negative X gives
        // 0. Y works the same with divisor 1.25.
        int retVal = (int) (X / 1.39);
        if(retVal > 512) retVal = 512;
        return Math.max(retVal, 0);
    }

    private int getAdaptedY(float Y) {
        int retVal = (int) (Y / 1.25);
        if(retVal > 512) retVal = 512;
        return Math.max(retVal, 0);
    }

    /**
     * Reached only from the language key, which exists only in the full layout, so the digit keys
     * are non-null here. Text labels are drawn at the digit size divided by 1.3.
     */
    private void setKbType() {
        kbType = kbType == 0 ? 1 : 0;
        if(kbType == 0) {
            funkLang.setImageResource (R.drawable.selector_kbd_btn_language_digit);
            key0.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key0.setText (R.string.CAPS_Btn_key_0);
            key1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key1.setText (R.string.CAPS_Btn_key_1);
            key2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key2.setText (R.string.CAPS_Btn_key_2);
            key3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key3.setText (R.string.CAPS_Btn_key_3);
            key4.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key4.setText (R.string.CAPS_Btn_key_4);
            key5.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key5.setText (R.string.CAPS_Btn_key_5);
            key6.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key6.setText (R.string.CAPS_Btn_key_6);
            key7.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key7.setText (R.string.CAPS_Btn_key_7);
            key8.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key8.setText (R.string.CAPS_Btn_key_8);
            key9.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit));
            key9.setText (R.string.CAPS_Btn_key_9);
        } else {
            funkLang.setImageResource (R.drawable.selector_kbd_btn_language);
            key0.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key0.setText (R.string.CAPS_Btn_text_key_0);
            key1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key1.setText (R.string.CAPS_Btn_text_key_1);
            key2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key2.setText (R.string.CAPS_Btn_text_key_2);
            key3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key3.setText (R.string.CAPS_Btn_text_key_3);
            key4.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key4.setText (R.string.CAPS_Btn_text_key_4);
            key5.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key5.setText (R.string.CAPS_Btn_text_key_5);
            key6.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key6.setText (R.string.CAPS_Btn_text_key_6);
            key7.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key7.setText (R.string.CAPS_Btn_text_key_7);
            key8.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key8.setText (R.string.CAPS_Btn_text_key_8);
            key9.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CAPS_Btn_Key_Digit) / 1.3F);
            key9.setText (R.string.CAPS_Btn_text_key_9);
        }
    }

    /**
     * Showing saves the keyboard state, clears the asterisks and hides the keyboard. Hiding
     * restores the keyboard through autoShowKbd, which also sends KEY_SHOW_KBD and does nothing
     * while a big button is visible.
     */
    private void showPin(boolean isShow) {
        if (isShow) {
            isKbdVisibleBeforePin = isKbdVisible;
            tvPinStar.setTextColor(mainDsp.getFg_code());
            tvPinStar.setText("");
            tvPinStar.setVisibility(View.VISIBLE);
            isShowPin = true;
            showKbd(false);
        } else {
            tvPinStar.setVisibility(View.GONE);
            isShowPin = false;
            if(isKbdVisibleBeforePin) autoShowKbd();

            try {
                // Runs on the UI thread through showPinView, blocking it 100 ms before checking
                // whether the navigation bar reappeared.
                Thread.sleep(100);
            } catch (InterruptedException ignored) { }

            CAPSLog.e(IOActivity.class, "isVisible:" + dspSettings.NavigationBar_isVisible());
            if (dspSettings.NavigationBar_isVisible()) {
                CAPSLog.e(IOActivity.class, "Force hide NavigationBar");
                dspSettings.NavigationBar_Hide();
            }
        }
    }

    /**
     * Showing the cross also switches the keys to the stand-alone arrangement; hiding it leaves
     * the arrangement unchanged.
     */
    private void exitCross(boolean isShow) {
        try {
            savedExitCrossState = isShow;
            if(isShow) {
                closeCross.setVisibility(View.VISIBLE);
                setStaloneModeButton(true);
            }
            else
                closeCross.setVisibility(View.INVISIBLE);
        }
        catch (Exception e){
            CAPSLog.e(IOActivity.class, "Exception:" + e.getMessage());
        }
    }

    private void showKbd(boolean isShow) {
        if (isShow)		{
            kbdLayout.setVisibility(View.VISIBLE);
            isKbdVisible = true;
        } else		{
            isKbdVisible = false;
            kbdLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The keyboard is hidden under a big button; while either big button is visible, autoShowKbd
     * does nothing.
     */
    private void showBreakButton(boolean isShow) {
        if (isShow)		{
            showKbd(false);
            breakBtnBig.setVisibility(View.VISIBLE);
        } else breakBtnBig.setVisibility(View.INVISIBLE);
    }

    private void showOkButton (boolean isShow) {
        if (isShow)		{
            showKbd(false);
            OkBtnBig.setVisibility(View.VISIBLE);
        } else OkBtnBig.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the keyboard and tells the keyboard handler it is showing, but only when neither big
     * button covers the area.
     */
    private void autoShowKbd() {
        if (breakBtnBig.getVisibility() != View.VISIBLE && OkBtnBig.getVisibility() != View.VISIBLE)	{
            isSendingShowKbd = true;
            showKbd(true);
            virtualKeyboardCAPS.btnClick (Kbd.eKeyboardCode.KEY_SHOW_KBD);
        }
    }

    private void addPinAsterisk(boolean isAdd){
        // Each call with true appends "* "; two digits give "* * ". False clears the text.
        String pin = isAdd ? tvPinStar.getText().toString() + "* " : "";
        tvPinStar.setText(pin);
    }

    /**
     * All three function keys are removed before re-adding, so repeated calls do not duplicate
     * children. Blocked mode puts the wide F2 at index 1 in place of exit and F2; otherwise exit
     * goes to index 1 and F2 to index 2.
     */
    private void setStaloneModeButton(boolean isBlockExit) {
        try {
            savedBlockExit = isBlockExit;
            if(dspSettings.IsCutKeyboard()) return;

            if (savedBlockExit) {
                kbdLayout.removeView(funcKeyExit);
                kbdLayout.removeView(funcKey);
                kbdLayout.removeView(funcKeyBig);
                kbdLayout.addView(funcKeyBig, 1);
                funcKeyBig.setVisibility(View.VISIBLE);
            } else {
                kbdLayout.removeView(funcKeyExit);
                kbdLayout.removeView(funcKey);
                kbdLayout.removeView(funcKeyBig);
                kbdLayout.addView(funcKeyExit, 1);
                kbdLayout.addView(funcKey, 2);
            }
        }
        catch (Exception e){
            CAPSLog.e(IOActivity.class, "Exception:" + e.getMessage());
        }
    }

    private void configStatusBarColor() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(mainDsp.getBg_code());
                if(dspSettings.IsVirtualLed())
                    findViewById(R.id.ledLayout).setBackgroundColor(mainDsp.getBg_code());
                // Relative luminance of the comparison background colour, from 0 to 1; white gives
                // 1.0 and black 0.0. Above 0.5 the status bar gets dark icons.
                double luminance = (0.2126 * Color.red(mainDsp.getBg_code_compare()) +
                                    0.7152 * Color.green(mainDsp.getBg_code_compare()) +
                                    0.0722 * Color.blue(mainDsp.getBg_code_compare())) / 255.0;
                CAPSLog.i(IOActivity.class, "luminance:" + luminance);
                if (luminance > 0.5)
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                else getWindow().getDecorView().setSystemUiVisibility(0);
            }
            else getWindow().setStatusBarColor(0);
        } catch (Exception e) {
            CAPSLog.e(IOActivity.class, "Exception:" + e.getMessage());
        }
    }
    // methods of IOActivity callback
    @Override
    public void setVLed(byte nLedPos, byte nState) {
        // ledDsp exists only when virtual LEDs are enabled, so the same check guards its use.
        if(!dspSettings.IsVirtualLed()) return;
        runOnUiThread(() -> ledDsp.SetLed(nLedPos, nState)); }

    @Override
    public void setFontColor(int fgColor, int bgColor) {
        // Recolours the display, its background, the digit text and the status bar together on the
        // UI thread.
        runOnUiThread(() -> {
            mainDsp.SetColor(fgColor, bgColor);
            mainBackground.setBackgroundColor(mainDsp.getBg_code());
            initTextButton(fgColor);
            configStatusBarColor();
        });
    }

    @Override
    public void drawCAPSDisplay(int[] ArrImage) {
        // The array is wrapped, not copied, and handed to the view on the caller's thread; only
        // the redraw is posted to the UI thread.
        mainDsp.setBitmap (((Buffer) IntBuffer.wrap (ArrImage)).rewind ());
        runOnUiThread(mainDsp::DrawDispl);
    }

    @Override
    public void showPinView(boolean bShow) { runOnUiThread(() -> showPin(bShow)); }

    @Override
    public void drawPinAsterisk(boolean add) { runOnUiThread(() -> addPinAsterisk(add)); }

    @Override
    public void showKeyboard(boolean bShow) { runOnUiThread(() -> showKbd(bShow)); }

    @Override
    public void showButton(boolean show, int button) {
        // 1 selects the Break button and 2 the OK button; other values are ignored.
        if(button == 1)		runOnUiThread(() -> showBreakButton(show));
        else if(button == 2)	runOnUiThread(() -> showOkButton(show));
    }

    @Override
    public void showExitCross(boolean show) { runOnUiThread(() -> exitCross(show)); }
    @Override
    public int getRestorePanelsInfo() {
        // Bit 0x2 means the status bar was unblocked and 0x4 means the navigation bar was visible;
        // both give 0x6, neither gives 0.
        int retInfo = 0;
        if((!savedIsBlockStatusBar)			) retInfo |= 0x0002;
        if((savedIsVisibleNavigationBar)	) retInfo |= 0x0004;
        return retInfo;
    }

    @Override
    public void closeWindow(boolean isForceRestorePanels) {
        // Set first so the focus watcher stops before finish takes effect.
        clickClose = true;
        close(isForceRestorePanels);
        finish();
        // Blocks the calling thread for 200 ms after requesting finish.
        Sleep.set(200);
    }

    /**
     * Key highlight states passed to btnPressed.
     */
    private enum Style {
        BTN_PRESSED,
        BTN_UNPRESSED
    }
}
