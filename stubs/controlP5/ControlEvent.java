// Stand-in for the controlP5 library: the event handed to the sketch's controlEvent.
package controlP5;

public class ControlEvent {
    private final Controller<?> source;

    ControlEvent(Controller<?> source) {
        this.source = source;
    }

    // Check boxes are the only groups of this stand-in.
    public boolean isGroup() { return source instanceof CheckBox; }

    public boolean isController() { return !isGroup(); }

    public CheckBox getGroup() { return (CheckBox) source; }

    public Controller<?> getController() { return source; }
}
