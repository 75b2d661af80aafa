import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import controlP5.CheckBox;
import controlP5.Controller;
import controlP5.ScrollableList;
import controlP5.Shown;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Starts the real sketch the way main does and drives it with the mouse and key events a user
// makes, posted to the sketch at the controls' places.
abstract class SketchDriver {
    p_simulatore s;

    @BeforeEach
    void startSketch() {
        s = new p_simulatore();
        PApplet.runSketch(new String[] {"p_simulatore"}, s);
        waitFor(() -> s.frameCount > 2);
    }

    @AfterEach
    void closeSketch() {
        s.getSurface().setVisible(false);
        s.dispose();
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for the sketch");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Lets the sketch handle what was posted: at least one whole frame starts after it.
    void frames(int n) {
        int start = s.frameCount;
        waitFor(() -> s.frameCount >= start + n);
    }

    void clickAt(float x, float y) {
        long now = System.currentTimeMillis();
        s.postEvent(new MouseEvent(null, now, MouseEvent.PRESS, 0, (int) x, (int) y, PConstants.LEFT, 1));
        s.postEvent(new MouseEvent(null, now, MouseEvent.RELEASE, 0, (int) x, (int) y, PConstants.LEFT, 1));
        frames(2);
    }

    void click(Controller<?> control) {
        float[] p = control.getPosition();
        clickAt(p[0] + 3, p[1] + 3);
    }

    void click(CheckBox box, int item) {
        float[] p = Shown.item(box, item);
        clickAt(p[0] + 3, p[1] + 3);
    }

    void key(char key, int keyCode) {
        long now = System.currentTimeMillis();
        s.postEvent(new KeyEvent(null, now, KeyEvent.PRESS, 0, key, keyCode));
        s.postEvent(new KeyEvent(null, now, KeyEvent.RELEASE, 0, key, keyCode));
    }

    void type(String text) {
        for (char c : text.toCharArray()) { key(c, 0); }
        frames(2);
    }

    void press(int keyCode) {
        key(keyCode == PConstants.ENTER ? '\n' : PConstants.CODED, keyCode);
        frames(2);
    }

    // Types each line into its own row, going to the next row with Enter.
    void write(String... rows) {
        click(s.instructions.get(0));
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) { press(PConstants.ENTER); }
            type(rows[i]);
        }
    }

    void directives(String... rows) {
        for (int i = 0; i < rows.length; i++) {
            click(s.directives[i]);
            type(rows[i]);
        }
    }

    void compile(String... rows) {
        write(rows);
        click(s.b1);
    }

    void run(String... rows) {
        compile(rows);
        click(s.b2);
    }

    // "prossima fase": one clock, then the boxes move a column and the button is given back.
    void step() {
        int clock = s.p_pro.clock;
        click(s.b6);
        waitFor(() -> s.p_pro.clock == clock + 1 && s.isPaused);
    }

    int register(int i) { return s.registri[i].getValue(); }

    int word(int address) { return Integer.parseUnsignedInt(s.mem.fetch(address), 2); }

    List<String> shown(ScrollableList list) { return Shown.items(list); }

    // The clocks in which the instruction at this address was in the given stage.
    int clocksIn(int stage, int address) {
        int n = 0;
        for (HashMap<Integer, Integer> clock : s.p_pro.op_phases) {
            if (clock.containsKey(stage) && clock.get(stage) == address + 1) { n++; }
        }
        return n;
    }
}
