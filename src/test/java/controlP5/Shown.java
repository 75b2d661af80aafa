package controlP5;

import java.util.ArrayList;
import java.util.List;

// Test helper: what the stand-in's controls show, and where a check box item lies.
public final class Shown {
    private Shown() {}

    public static List<String> items(ScrollableList list) { return new ArrayList<>(list.items); }

    public static String label(Controller<?> control) { return control.label; }

    public static boolean isLocked(Controller<?> control) { return control.locked; }

    public static float[] item(CheckBox box, int item) { return new float[] {box.itemX(item), box.itemY(item)}; }
}
