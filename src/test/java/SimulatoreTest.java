/*
 * Drives each feature as a user would: clicks at controls' positions and key presses, posted to a
 * fresh sketch for every test. Each test then reads the sketch's fields, registers, memory words
 * and the texts of its lists. Outcomes are only read after the driver has waited for frames, so
 * the events have been handled.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import controlP5.Shown;
import processing.core.PConstants;

// One test for each job of the program, driven as a user drives it.
class SimulatoreTest extends SketchDriver {

    @Test
    void startShowsTheEditorScreen() {
        // The window opens at 1024 × 768.
        assertEquals(1024, s.width);
        assertEquals(768, s.height);
        // The editor starts with a single instruction row and five directive rows.
        assertEquals(1, s.instructions.size());
        assertEquals(5, s.directives.length);
        for (controlP5.Controller<?> shown : List.of(s.b1, s.b2, s.b3, s.b8, s.b9, s.b10, s.b11, s.b12,
                s.simulationSpeed, s.aluForwarding, s.memForwarding, s.exeMode, s.directives[4])) {
            assertTrue(shown.isVisible(), shown.getName());
        }
        for (controlP5.Controller<?> hidden : List.of(s.b4, s.b5, s.b6, s.b7, s.memContent, s.regContent, s.interRegContent)) {
            assertFalse(hidden.isVisible(), hidden.getName());
        }
        // This is the file name text before any file has been chosen.
        assertEquals("Nessun File Selezionato!", s.FileName);
    }

    @Test
    void writingAProgramMovesBetweenRowsAndAddsThem() {
        // write puts each row on its own line, pressing Enter between them, so focus ends on the
        // second row.
        write("MOVE R1,$5", "ADD R2,R1,$1");
        assertEquals(2, s.instructions.size());
        assertEquals("MOVE R1,$5", s.instructions.get(0).getText());
        assertTrue(s.instructions.get(1).isFocus());

        press(PConstants.UP);
        assertTrue(s.instructions.get(0).isFocus());
        type("X");
        // Backspace removes the X just typed, so row 0 reads as before when checked below.
        key('\b', 8);
        press(PConstants.DOWN);
        assertEquals("MOVE R1,$5", s.instructions.get(0).getText());
        assertTrue(s.instructions.get(1).isFocus());
        // The thirty presses are posted without waiting. Starting from row 1 they would reach row
        // 31, yet the rows stop at 28 with focus on the last one.
        for (int i = 0; i < 30; i++) { key((char) PConstants.CODED, PConstants.DOWN); }
        // Lets the sketch handle the posted keys, since key alone does not wait for a frame.
        frames(2);
        assertEquals(28, s.instructions.size());
        assertTrue(s.instructions.get(27).isFocus());

        click(s.directives[0]);
        assertFalse(s.instructions.get(27).isFocus());
        // Enter moves from directive row 0 to row 1, Down then to row 2, and Up back to row 1.
        press(PConstants.ENTER);
        press(PConstants.DOWN);
        assertTrue(s.directives[2].isFocus());
        press(PConstants.UP);
        assertTrue(s.directives[1].isFocus());
    }

    @Test
    void compileEncodesTheProgramAndRejectsBadSyntax() {
        directives("ORIGIN 0X20", "A: DATAWORD $7");
        // The blank third row still takes address 2 and holds 0, so LOAD R3,A is encoded at
        // address 3.
        compile("ADD R1,R2,$5", "MOVE R2,$9", "", "LOAD R3,A");
        assertTrue(s.compiled);
        assertFalse(s.error);
        assertEquals(0x1120000b, word(0));
        assertEquals(0x52000013, word(1));
        assertEquals(0, word(2));
        assertEquals(0x33000020, word(3));
        assertEquals(7, word(0x20));
        assertEquals(" [0] : 0x1120000b", shown(s.memContent).get(0));

        click(s.instructions.get(2));
        type("FOO");
        click(s.b1);
        assertTrue(s.error);
        assertFalse(s.compiled);
        for (int i = 0; i < 3; i++) { key('\b', 8); }
        // Two Backspaces turn ADD R1,R2,$5 into ADD R1,R2, and typing X5 makes the last operand
        // ADD R1,R2,X5, which compiling rejects.
        click(s.instructions.get(0));
        key('\b', 8);
        key('\b', 8);
        type("X5");
        click(s.b1);
        assertTrue(s.error);
        assertFalse(s.compiled);
        // A failed compile leaves nothing to run, so executed stays false and R1 stays 0.
        click(s.b2);
        assertFalse(s.executed);
        assertEquals(0, register(1));
    }

    @Test
    void runGivesTheFinalRegistersAndMemory() {
        run("MOVE R1,$5", "MOVE R2,$7", "ADD R3,R1,R2");
        assertTrue(s.executed);
        assertEquals(12, register(3));
        // The register list shows R3 = 12 as eight hex digits, 0x0000000c.
        assertEquals("  [R3]   :   0x0000000c", shown(s.regContent).get(3));
        assertEquals(" [2] : 0x13120000", shown(s.memContent).get(2));

        click(s.instructions.get(2));
        // Enter on row 2 gives a fourth row, and FOO typed there makes the next compile fail,
        // which also clears executed.
        press(PConstants.ENTER);
        type("FOO");
        click(s.b1);
        assertTrue(s.error);
        assertFalse(s.executed);
    }

    @Test
    void memoryAndRegisterListsAreShownAndHidden() {
        click(s.b8);
        // Before anything is compiled, the memory list stays hidden.
        assertFalse(s.memContent.isVisible());
        compile("MOVE R1,$5");
        click(s.b8);
        assertTrue(s.memContent.isVisible());
        assertEquals("M>", Shown.label(s.b8));
        // While the memory list is open, the next button sits at y = 273; with the list closed it
        // returns to y = 120.
        assertEquals(273, s.b9.getPosition()[1]);
        click(s.b9);
        assertTrue(s.regContent.isVisible());
        assertEquals(273, s.regContent.getPosition()[1]);
        assertEquals(10, shown(s.regContent).size());
        click(s.b9);
        assertFalse(s.regContent.isVisible());
        click(s.b8);
        assertFalse(s.memContent.isVisible());
        assertEquals(120, s.b9.getPosition()[1]);
    }

    @Test
    void simulationScreenStepsPausesRestartsAndReturns() {
        click(s.simulationSpeed, 2);
        compile("MOVE R1,$5", "ADD R2,R1,$1");
        click(s.b3);
        assertFalse(s.b2.isVisible());
        assertTrue(s.b6.isVisible() && s.memContent.isVisible() && s.interRegContent.isVisible());

        step();
        step();
        step();
        // Three clocks of two instructions leave five boxes, read here in list order.
        assertEquals(List.of(1, 2, 1, 3, 2), s.states.stream().map(b -> b.state).toList());
        assertEquals(10, shown(s.regContent).size());
        assertEquals(7, shown(s.interRegContent).size());
        assertTrue(Shown.isLocked(s.b4));

        click(s.b5);
        assertTrue(s.states.isEmpty());
        assertTrue(shown(s.regContent).isEmpty());
        step();
        step();
        step();
        // The memory list holds 80 words, and the first two show the encoded MOVE and ADD.
        assertEquals(80, shown(s.memContent).size());
        assertEquals(" [0] : 0x5100000b", shown(s.memContent).get(0));
        assertEquals(" [1] : 0x12100003", shown(s.memContent).get(1));

        click(s.b7);
        assertTrue(s.b2.isVisible());
        assertFalse(s.compiled);
        assertFalse(s.memContent.isVisible());
        assertTrue(s.instructions.get(0).isVisible());
    }

    @Test
    void optionsSetSpeedModeAndForwarding() {
        click(s.simulationSpeed, 2);
        // Speed item 2 sets sim_speed to 5 and item 1 sets it to 2. Choosing item 1 also clears
        // item 2, so only one speed is active.
        assertEquals(5, s.sim_speed);
        click(s.simulationSpeed, 1);
        assertEquals(2, s.sim_speed);
        assertFalse(s.simulationSpeed.getState(2));

        // The values chain 5 → 6 → 7. ADD R2 depends on R1 across a NOP, and ADD R3 depends
        // directly on R2.
        run("ADD R1,R0,$5", "NOP", "ADD R2,R1,$1", "ADD R3,R2,$1");
        int clocks = s.p_pro.clock;
        click(s.aluForwarding, 0);
        click(s.memForwarding, 0);
        click(s.b2);
        assertEquals(7, register(3));
        // With both kinds of forwarding on, the same program finishes 3 clocks sooner and gives
        // the same R3.
        assertEquals(clocks - 3, s.p_pro.clock);

        click(s.exeMode, 1);
        assertTrue(s.exe_mode);
        assertTrue(Shown.isLocked(s.b6));
        click(s.b3);
        // In this mode the clocks advance without stepping, so the test only waits for the third
        // one.
        waitFor(() -> s.p_pro.clock >= 3);
        click(s.b4);
        assertTrue(s.isPaused);
        assertEquals("riprendi", Shown.label(s.b4));
        int paused = s.p_pro.clock;
        // Thirty frames pass while paused, and the clock must not move.
        frames(30);
        assertEquals(paused, s.p_pro.clock);
        click(s.b4);
        assertEquals("pausa", Shown.label(s.b4));
        waitFor(() -> s.p_pro.clock > paused);
    }

    @Test
    void programsAreSavedAndLoaded(@TempDir Path dir) throws Exception {
        // A lower-case row is written to the file in upper case.
        write("MOVE R1,$5", "add r2,r1,$1");
        directives("ORIGIN 0X20");
        // Given the name prog, saveProgram writes prog.txt.
        s.saveProgram(dir.resolve("prog").toFile());
        File saved = dir.resolve("prog.txt").toFile();
        // The file holds the instruction rows, then the line direttive:, then all five directive
        // rows, empty ones included.
        assertEquals(List.of("MOVE R1,$5", "ADD R2,R1,$1", "direttive:", "ORIGIN 0X20", "", "", "", ""),
                Files.readAllLines(saved.toPath()));

        Files.write(saved.toPath(), List.of("NOP", "MOVE R1,$5", "STORE R1,0X21", "direttive:", "ORIGIN 0X20"));
        s.fileSelected(saved);
        assertEquals("prog.txt", s.FileName);
        click(s.b11);
        // The three instruction rows before direttive: replace the editor's rows.
        assertEquals(3, s.instructions.size());
        assertEquals("STORE R1,0X21", s.instructions.get(2).getText());
        click(s.b1);
        click(s.b2);
        assertEquals(5, word(0x21));

        File other = dir.resolve("prog.asm").toFile();
        Files.write(other.toPath(), List.of("NOP"));
        s.fileSelected(other);
        click(s.b11);
        // A file not ending in .txt is refused: the name text shows the message and the rows keep
        // their loaded text.
        assertEquals("File non compatibile!!", s.FileName);
        assertEquals("STORE R1,0X21", s.instructions.get(2).getText());
    }
}
