// Stand-in for the controlP5 library: a bar with the list's name and, while open, its items,
// scrolled with the mouse wheel. A click on the bar opens or closes it.
package controlP5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import processing.core.PApplet;

public class ScrollableList extends Controller<ScrollableList> {
    final List<String> items = new ArrayList<>();
    private int barHeight = 10, itemHeight = 10, scroll;
    boolean open = true;

    ScrollableList(ControlP5 cp5, String name) {
        super(cp5, name, 0, 0, 100, 100);
    }

    public ScrollableList setBarHeight(int barHeight) { this.barHeight = barHeight; return this; }

    public ScrollableList setItemHeight(int itemHeight) { this.itemHeight = itemHeight; return this; }

    public ScrollableList open() { open = true; return this; }

    public ScrollableList clear() { items.clear(); return this; }

    public ScrollableList addItems(String[] newItems) { items.addAll(Arrays.asList(newItems)); return this; }

    // How many items fit under the bar within the list's height.
    int rows() { return open ? Math.min(items.size(), (height - barHeight) / itemHeight) : 0; }

    int firstRow() { return Math.max(0, Math.min(scroll, items.size() - rows())); }

    @Override
    boolean inside(float mx, float my) {
        return mx >= x && mx < x + width && my >= y && my < y + barHeight + rows() * itemHeight;
    }

    @Override
    void click(float mx, float my) {
        // A click on an item row does nothing in this stub, unlike controlP5, whose ScrollableList
        // selects the clicked item and sends a ControlEvent.
        if (my < y + barHeight) { open = !open; }
    }

    @Override
    void wheel(int count) {
        scroll = Math.max(0, Math.min(firstRow() + count, items.size() - rows()));
    }

    @Override
    void draw() {
        useFont();
        app.textAlign(PApplet.LEFT, PApplet.CENTER);
        app.fill(colorBackground);
        app.rect(x, y, width, barHeight);
        app.fill(colorLabel);
        app.text(label, x + 4, y + barHeight / 2f);
        int first = firstRow();
        for (int i = 0; i < rows(); i++) {
            float top = y + barHeight + i * itemHeight;
            app.fill(colorBackground);
            app.rect(x, top + 1, width, itemHeight - 1);
            app.fill(colorLabel);
            app.text(items.get(first + i), x + 4, top + itemHeight / 2f);
        }
    }
}
