// Stand-in for the controlP5 library, which no reachable registry serves: the part that all the
// controls of this stand-in share. Only what p_simulatore calls is here.
package controlP5;

import processing.core.PApplet;
import processing.core.PFont;

public abstract class Controller<T extends Controller<T>> {
    final ControlP5 cp5;
    final PApplet app;
    final String name;
    String label;
    float x, y, value;
    int width, height;
    int colorBackground = 0xff1b4a52, colorForeground = 0xff4f9aa5, colorLabel = 0xffffffff;
    PFont font;
    boolean visible = true, locked, mouseOver;

    Controller(ControlP5 cp5, String name, float x, float y, int width, int height) {
        this.cp5 = cp5;
        this.app = cp5.app;
        this.name = name;
        this.label = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @SuppressWarnings("unchecked")
    T self() {
        return (T) this;
    }

    // The very String given to add...(): the sketch compares names with ==.
    public String getName() { return name; }

    public float getValue() { return value; }

    public T setValue(float value) { this.value = value; return self(); }

    public T setPosition(float x, float y) { this.x = x; this.y = y; return self(); }

    public float[] getPosition() { return new float[] {x, y}; }

    public T setSize(int width, int height) { this.width = width; this.height = height; return self(); }

    public T setWidth(int width) { this.width = width; return self(); }

    public T setHeight(int height) { this.height = height; return self(); }

    public T setColorBackground(int color) { colorBackground = color; return self(); }

    public T setColorForeground(int color) { colorForeground = color; return self(); }

    public T setColorLabel(int color) { colorLabel = color; return self(); }

    public T setFont(PFont font) { this.font = font; return self(); }

    public T setLabel(String label) { this.label = label; return self(); }

    public T setVisible(boolean visible) { this.visible = visible; return self(); }

    public boolean isVisible() { return visible; }

    // Drawn last, so on top of the others, and the first to take the mouse.
    public T bringToFront() { cp5.controllers.remove(this); cp5.controllers.add(this); return self(); }

    // A locked control takes no input.
    public T lock() { locked = true; return self(); }

    public T unlock() { locked = false; return self(); }

    public T setMouseOver(boolean mouseOver) { this.mouseOver = mouseOver; return self(); }

    public boolean isMouseOver() { return mouseOver; }

    boolean inside(float mx, float my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    void useFont() {
        app.textFont(font != null ? font : cp5.defaultFont);
    }

    abstract void draw();

    // A press and a release inside the control.
    void click(float mx, float my) {}

    void wheel(int count) {}

    void key(char key) {}
}
