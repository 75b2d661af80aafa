// Stand-in for the controlP5 library: a button that calls the sketch's controlEvent when clicked.
package controlP5;

import processing.core.PApplet;

public class Button extends Controller<Button> {
    Button(ControlP5 cp5, String name) {
        super(cp5, name, 0, 0, 100, 20);
    }

    @Override
    void draw() {
        app.fill(mouseOver && !locked ? colorForeground : colorBackground);
        app.rect(x, y, width, height);
        useFont();
        app.fill(colorLabel);
        app.textAlign(PApplet.CENTER, PApplet.CENTER);
        app.text(label, x + width / 2f, y + height / 2f);
    }

    @Override
    void click(float mx, float my) {
        cp5.broadcast(new ControlEvent(this));
    }
}
