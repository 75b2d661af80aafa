/*
 * Builds small programs through the driver's directives, compile and run helpers. Each test then
 * checks what the sketch left behind: data words in memory, final registers, a branch that skips
 * the next instruction, and how many clocks an instruction spends in decode under each forwarding
 * setting.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// The rules the jobs rest on: directives and labels, addresses, branches and the stalls of each
// dependency kind.
class PipelineRulesTest extends SketchDriver {

    @Test
    void directivesAndLabelsPlaceDataAndCode() {
        // ORIGIN 0X20 places the data from address 0x20: A takes 0x20 and 0x21, C reserves 0x22
        // and D lands at 0x23, as the word checks below confirm.
        directives("ORIGIN 0X20", "A: DATAWORD $7,$9", "C: RESERVE 1", "D: DATAWORD $4");
        // R3 counts 3, 2, 1, 0 while each pass adds R1 = 7 (the first word of A) into R2, so R2 =
        // 3 × 7 = 21, which STORE then writes into C.
        run("LOAD R1,A", "MOVE R2,$0", "MOVE R3,$3", "LOOP: ADD R2,R2,R1", "SUBTRACT R3,R3,$1",
                "BRANCH R3,R0,>,LOOP", "STORE R2,C", "LOAD R4,D");
        assertEquals(7, word(0x20));
        assertEquals(9, word(0x21));
        assertEquals(21, word(0x22));
        assertEquals(4, word(0x23));
        assertEquals(21, register(2));
        assertEquals(0, register(3));
        assertEquals(4, register(4));
    }

    @Test
    void loadAndStoreThroughAddressesAndABranchThatLoops() {
        // R1 counts up while it is below R2 = 3, so it ends at 3; R6 = 0 − 1 = −1 is then stored
        // at 0x21 and read back.
        run("MOVE R1,$0", "MOVE R2,$3", "LOOP: ADD R1,R1,$1", "BRANCH R1,R2,<,LOOP", "STORE R1,0X20", "LOAD R5,0X20",
                "SUBTRACT R6,R0,$1", "STORE R6,0X21", "LOAD R7,0X21");
        assertEquals(3, register(1));
        assertEquals(3, register(5));
        assertEquals(3, word(0x20));
        // word parses the stored bits as an unsigned binary number into an int, so a word of all
        // ones comes back as −1.
        assertEquals(-1, word(0x21));
        assertEquals(-1, register(7));
        // The memory list shows the address in hex inside brackets and the word as eight hex
        // digits.
        assertEquals(" [20] : 0x00000003", shown(s.memContent).get(0x20));
    }

    @Test
    void aTakenBranchFlushesTheInstructionAfterIt() {
        click(s.simulationSpeed, 2);
        compile("MOVE R1,$1", "BRANCH R1,R0,>,END", "MOVE R2,$9", "END: MOVE R3,$4");
        click(s.b3);
        // Eleven single clocks are enough for the branch to be taken and for the last MOVE to
        // finish, as the register checks show.
        for (int i = 0; i < 11; i++) { step(); }
        assertTrue(s.states.stream().anyMatch(b -> b.state == 6 && b.Y_coord == 81 + 3 * 20));
        // R2 keeps its starting 0 because MOVE R2,$9 never completes once the branch is taken.
        assertEquals(0, register(2));
        assertEquals(4, register(3));
    }

    // Each row: the program, ALU and memory forwarding, the row whose clocks in decode are
    // counted, that count, and a register with its value after "esegui".
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "MOVE R1,$5/MOVE R2,$7/ADD R3,R1,R2; false; false; 2; 3; 3; 12",
        "MOVE R1,$5/MOVE R2,R1; false; false; 1; 3; 2; 5",
        "ADD R1,R1,$5/SUBTRACT R2,R1,$1; false; false; 1; 3; 2; 4",
        "ADD R1,R1,$5/SUBTRACT R2,R1,$1; true; true; 1; 1; 2; 4",
        "LOAD R1,0X20/ADD R2,R1,$1; false; false; 1; 3; 2; 1",
        "LOAD R1,0X20/ADD R2,R1,$1; false; true; 1; 2; 2; 1",
        "MOVE R1,$5/NOP/NOP/STORE R1,0X20/LOAD R2,0X20; false; false; 4; 2; 2; 5",
        "ADD R1,R0,$5/NOP/ADD R2,R1,$1; false; false; 2; 2; 2; 6",
        "ADD R1,R0,$5/NOP/ADD R2,R1,$1; false; true; 2; 1; 2; 6",
        "MOVE R1,$5/LOAD R4,0X20/ADD R3,R1,R1; false; false; 2; 2; 3; 10",
        "ADD R1,R0,$2/BRANCH R1,R0,>,L/MOVE R2,$9/L: MOVE R3,$4; false; false; 1; 3; 2; 0",
        "ADD R1,R0,$2/BRANCH R1,R0,>,L/MOVE R2,$9/L: MOVE R3,$4; true; false; 1; 1; 3; 4",
    })
    void eachDependencyHoldsDecode(String program, boolean alu, boolean mem, int row, int decodeClocks, int register, int value) {
        // Item 0 is clicked when forwarding is wanted and item 1 otherwise; each click toggles
        // only the item it hits.
        click(s.aluForwarding, alu ? 0 : 1);
        click(s.memForwarding, mem ? 0 : 1);
        // The rows of a program are separated by '/' so that one CSV field can hold them all.
        run(program.split("/"));
        // For example, ADD R3,R1,R2 at address 2 waits 3 clocks in decode without forwarding. LOAD
        // R1 followed by ADD R2,R1 also takes 3, but 2 with memory forwarding. ADD R1 then
        // SUBTRACT R2,R1 drops from 3 to 1 once ALU forwarding is on.
        assertEquals(decodeClocks, clocksIn(2, row));
        assertEquals(value, register(register));
    }
}
