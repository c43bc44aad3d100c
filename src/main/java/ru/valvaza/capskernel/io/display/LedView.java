/*
 * LedView drives four views as virtual LEDs, setting each one's background drawable to lit or
 * grey. SetLed applies a single on/off state to every LED selected by a bitmask. The constructor
 * switches all four off with mask 0x0F and state 0.
 */
package ru.valvaza.capskernel.io.display;

import android.view.View;

import ru.valvaza.capskernel.R;

public class LedView {
    private final View btnRed;
    private final View btnGreen;
    private final View btnYellow;
    private final View btnBlue;

    LedView(View btnRed, View btnGreen, View btnYellow, View btnBlue) {
        this.btnRed = btnRed;
        this.btnGreen = btnGreen;
        this.btnYellow = btnYellow;
        this.btnBlue = btnBlue;
        this.SetLed(((byte)0x0F), ((byte)0x00));
    }

    private void RedLed(byte State) {
        // Any non-zero state lights the LED; only 0 turns it grey.
        if (State != 0){
            this.btnRed.setBackgroundResource(R.drawable.led_red);
        }
        else {
            //Красное потухло
            this.btnRed.setBackgroundResource(R.drawable.led_grey);
        }
    }

    private void GreenLed(byte State) {
        if (State != 0){
            this.btnGreen.setBackgroundResource(R.drawable.led_green);
        }
        else {
            this.btnGreen.setBackgroundResource(R.drawable.led_grey);
        }
    }

    private void YellowLed(byte State) {
        if (State != 0){
            this.btnYellow.setBackgroundResource(R.drawable.led_yellow);
        }
        else {
            this.btnYellow.setBackgroundResource(R.drawable.led_grey);
        }
    }

    private void BlueLed(byte State) {
        if (State != 0){
            this.btnBlue.setBackgroundResource(R.drawable.led_blue);
        }
        else {
            this.btnBlue.setBackgroundResource(R.drawable.led_grey);
        }
    }

    // Led - битовая маска светодиодов: 1 - красный, 2 - зелёный, 4 - жёлтый, 8 - синий
    void SetLed(byte Led, byte State) {
        // Example: Led 0x05 with State 1 lights yellow and red, while green and blue keep their
        // current look. The order of the checks does not affect the result.
        if ((Led & 0x08) != 0) this.BlueLed(State);
        if ((Led & 0x04) != 0) this.YellowLed(State);
        if ((Led & 0x02) != 0) this.GreenLed(State);
        if ((Led & 0x01) != 0) this.RedLed(State);
    }
}
