// Stand-in for the controlP5 library: a one-line text field. A click gives it the focus; while
// focused it takes typed characters, and Backspace removes the last one.
package controlP5;

import processing.core.PApplet;

public class Textfield extends Controller<Textfield> {
    private String text = "";
    private boolean focus, labelVisible = true;
    private int colorValue = 0xffffffff, colorCursor = 0xffffffff, colorCaptionLabel = 0xffffffff;

    Textfield(ControlP5 cp5, String name, int x, int y, int width, int height) {
        super(cp5, name, x, y, width, height);
    }

    public String getText() { return text; }

    public Textfield setText(String text) { this.text = text; return this; }

    public boolean isFocus() { return focus; }

    public Textfield setFocus(boolean focus) { this.focus = focus; return this; }

    public Textfield setColor(int color) { colorValue = color; return this; }

    public Textfield setColorCursor(int color) { colorCursor = color; return this; }

    public Textfield setColorCaptionLabel(int color) { colorCaptionLabel = color; return this; }

    public Textfield setLabelVisible(boolean labelVisible) { this.labelVisible = labelVisible; return this; }

    @Override
    void click(float mx, float my) {
        for (Controller<?> c : cp5.controllers) {
            if (c instanceof Textfield) { ((Textfield) c).focus = false; }
        }
        focus = true;
    }

    // Enter, the arrow keys and other control keys leave the text alone.
    @Override
    void key(char key) {
        if (!focus) { return; }
        // In controlP5, Enter submits the text as an event and by default clears the field, and
        // Left and Right move a cursor within the text. This stub ignores both and only adds
        // characters at the end.
        if (key == PApplet.BACKSPACE) {
            if (text.length() > 0) { text = text.substring(0, text.length() - 1); }
        } else if (key >= ' ' && key != PApplet.DELETE && key != PApplet.CODED) {
            text += key;
        }
    }

    @Override
    void draw() {
        app.fill(colorBackground);
        app.stroke(colorForeground);
        app.rect(x, y, width, height);
        app.noStroke();
        useFont();
        app.textAlign(PApplet.LEFT, PApplet.CENTER);
        app.fill(colorValue);
        app.text(text, x + 4, y + height / 2f);
        if (focus) {
            float cursorX = x + 5 + app.textWidth(text);
            app.stroke(colorCursor);
            app.line(cursorX, y + 3, cursorX, y + height - 3);
            app.noStroke();
        }
        if (labelVisible) {
            app.textFont(cp5.defaultFont);
            app.textAlign(PApplet.LEFT, PApplet.TOP);
            app.fill(colorCaptionLabel);
            app.text(name, x, y + height + 2);
        }
    }
}
