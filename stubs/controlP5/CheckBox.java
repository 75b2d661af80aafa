// Stand-in for the controlP5 library: a group of check box items laid out in rows. A click on an
// item toggles it and calls the sketch's controlEvent with this group.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

/**
 * Lays its items out in a grid from the group's corner, itemsPerRow to a row. It finds which item
 * a point hits from that same layout, and gives the sum of the values of the checked items as its
 * value. It extends Controller here, unlike controlP5, where CheckBox is a ControlGroup.
 */
public class CheckBox extends Controller<CheckBox> {
    static final int ITEM_SIZE = 10, ROW_SPACING = 4;

    private final List<String> labels = new ArrayList<>();
    private final List<Float> values = new ArrayList<>();
    private final List<Boolean> states = new ArrayList<>();
    private int itemsPerRow = 1, spacingColumn;

    CheckBox(ControlP5 cp5, String name) {
        super(cp5, name, 0, 0, ITEM_SIZE, ITEM_SIZE);
    }

    public CheckBox setItemsPerRow(int itemsPerRow) { this.itemsPerRow = itemsPerRow; return this; }

    public CheckBox setSpacingColumn(int spacingColumn) { this.spacingColumn = spacingColumn; return this; }

    public CheckBox addItem(String label, float value) {
        labels.add(label);
        values.add(value);
        states.add(false);
        return this;
    }

    public boolean getState(int item) { return states.get(item); }

    public CheckBox deactivate(int item) { states.set(item, false); return this; }

    // The sum of the values of the active items.
    @Override
    public float getValue() {
        float sum = 0;
        for (int i = 0; i < values.size(); i++) {
            if (states.get(i)) { sum += values.get(i); }
        }
        return sum;
    }

    float itemX(int item) { return x + (item % itemsPerRow) * (ITEM_SIZE + spacingColumn); }

    float itemY(int item) { return y + (item / itemsPerRow) * (ITEM_SIZE + ROW_SPACING); }

    int itemAt(float mx, float my) {
        for (int i = 0; i < labels.size(); i++) {
            if (mx >= itemX(i) && mx < itemX(i) + ITEM_SIZE && my >= itemY(i) && my < itemY(i) + ITEM_SIZE) { return i; }
        }
        return -1;
    }

    @Override
    boolean inside(float mx, float my) { return itemAt(mx, my) != -1; }

    @Override
    void click(float mx, float my) {
        int item = itemAt(mx, my);
        states.set(item, !states.get(item));
        cp5.broadcast(new ControlEvent(this));
    }

    @Override
    void draw() {
        useFont();
        app.textAlign(PApplet.LEFT, PApplet.CENTER);
        for (int i = 0; i < labels.size(); i++) {
            app.fill(colorBackground);
            app.rect(itemX(i), itemY(i), ITEM_SIZE, ITEM_SIZE);
            if (states.get(i)) {
                app.fill(colorForeground);
                app.rect(itemX(i) + 2, itemY(i) + 2, ITEM_SIZE - 4, ITEM_SIZE - 4);
            }
            app.fill(colorLabel);
            app.text(labels.get(i), itemX(i) + ITEM_SIZE + 4, itemY(i) + ITEM_SIZE / 2f);
        }
    }
}
