// Stand-in for the controlP5 library, which no reachable registry serves: it keeps the controls
// that p_simulatore adds, draws the visible ones after the sketch's draw(), and turns the
// sketch's mouse and key events into their input and into calls of the sketch's controlEvent.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlP5 {
    final PApplet app;
    final PFont defaultFont;
    // In drawing order: the last one is on top.
    final List<Controller<?>> controllers = new ArrayList<>();
    private Controller<?> pressed;

    public ControlP5(PApplet app) {
        this.app = app;
        defaultFont = app.createFont("SansSerif", 10);
        app.registerMethod("draw", this);
        app.registerMethod("mouseEvent", this);
        app.registerMethod("keyEvent", this);
    }

    public Button addButton(String name) { return add(new Button(this, name)); }

    public CheckBox addCheckBox(String name) { return add(new CheckBox(this, name)); }

    public ScrollableList addScrollableList(String name) { return add(new ScrollableList(this, name)); }

    public Textfield addTextfield(String name, int x, int y, int width, int height) {
        return add(new Textfield(this, name, x, y, width, height));
    }

    private <C extends Controller<?>> C add(C controller) {
        controllers.add(controller);
        return controller;
    }

    public void draw() {
        app.pushStyle();
        app.rectMode(PApplet.CORNER);
        app.noStroke();
        for (Controller<?> c : controllers) {
            if (c.visible) { c.draw(); }
        }
        app.popStyle();
    }

    public void mouseEvent(MouseEvent event) {
        float mx = event.getX(), my = event.getY();
        Controller<?> top = null;
        for (Controller<?> c : controllers) {
            c.mouseOver = c.visible && c.inside(mx, my);
            if (c.mouseOver) { top = c; }
        }
        if (top != null && top.locked) { top = null; }
        switch (event.getAction()) {
            case MouseEvent.PRESS:
                pressed = top;
                break;
            case MouseEvent.RELEASE:
                if (top != null && top == pressed) { top.click(mx, my); }
                pressed = null;
                break;
            case MouseEvent.WHEEL:
                if (top != null) { top.wheel(event.getCount()); }
                break;
            default:
        }
    }

    public void keyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.PRESS) { return; }
        for (Controller<?> c : controllers) {
            if (c.visible && !c.locked) { c.key(event.getKey()); }
        }
    }

    // An exception thrown in the sketch's controlEvent is printed, and the program goes on.
    void broadcast(ControlEvent event) {
        try {
            app.getClass().getMethod("controlEvent", ControlEvent.class).invoke(app, event);
        } catch (ReflectiveOperationException e) {
            (e.getCause() != null ? e.getCause() : e).printStackTrace();
        }
    }
}
