/*
 * Runs a Processing window where a user types a small assembly program and up to five directive
 * lines, compiles them into an 80-word memory of bit strings, and then either runs the whole
 * program at once or animates a five-stage pipeline clock by clock. Button and checkbox events
 * reach controlEvent. From there the Compilatore encodes into the shared Memoria, and the
 * ProcessoreP is reset or stepped; it works on that same Memoria and the same registro array. draw
 * picks the screen from b2's visibility. On the simulation screen it calls p_exe for one clock
 * each time counter reaches 50/sim_speed, then turns that clock's phase map into stato boxes over
 * the grid. Running, simulating and the memory and register toggles respond only after a
 * successful compile has set compiled.
 */
import controlP5.Button;
import controlP5.CheckBox;
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.ScrollableList;
import controlP5.Textfield;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Processing calls settings, then setup, then draw once per frame; ControlP5 delivers widget
 * events to controlEvent, and the file dialogs call fileSelected and saveProgram by name.
 */
public class p_simulatore extends PApplet {
    //GRAFICA
    grafico g=new grafico();
    /**
     * Phase boxes shown on the simulation grid; draw appends one per phase entry of each clock and
     * runs them every frame, and both restart and the return to the editor empty the list.
     */
    ArrayList<stato> states;
    
    //ELEMENTI PER MEMORIA E COMPILAZIONE
    Memoria mem = new Memoria();
    /**
     * The compiler and the processor below are built on the same Memoria instance, so the words
     * the compiler encodes are the words fetch reads, and values written by STORE show up in the
     * memory list.
     */
    Compilatore c=new Compilatore(mem);

    /**
     * Ten registers, matching the single digit 0 to 9 the compiler accepts after R. The array is
     * handed to the processor before setup fills its slots, so resetProcessor, which calls set on
     * each slot, must not run before setup.
     */
    registro[] registri=new registro[10];
    ProcessoreP p_pro=new ProcessoreP(mem,registri);
    
    /**
     * LoadedProgram is set by fileSelected and read by the load button; SavedProgram holds the
     * last target passed to saveProgram.
     */
    File LoadedProgram,SavedProgram;
    /**
     * Status text drawn right-aligned in the editor footer; fileSelected and the load button
     * overwrite it.
     */
    String FileName="Nessun File Selezionato!";

    //INTERI VARI
    int counter=0,clock_cycle=0,instructions_N=1,sim_speed=1,res=1;
    
    //BOOLEANE VARIE
    boolean start=false;
    /**
     * error and compiled record the last compile result and gate the run, simulate and toggle
     * buttons; executed only picks the status message; exe_mode true lets draw advance clocks on
     * its own while false waits for the step button; isPaused stops both the frame counter and the
     * box animation.
     */
    boolean error=false,compiled=false,executed=false,isPaused=false,exe_mode=false,isMemShown=false,isRegShown=false;
    
    //FONT E GRAFICA
    PFont font,MemRegFont;
    /**
     * Copy of the memory rows last shown during simulation, compared each clock with a fresh
     * listing so the memory list is rebuilt only when a word changed; 80 matches Memoria's word
     * count.
     */
    String[] memory=new String[80];
    
    //ELEMENTI DELL'INTERFACCIA
    ControlP5 controlP5;
    /**
     * In the order setup creates them: b1 to b3 compile, run and simulate; b4 to b7 pause,
     * restart, step and back on the simulation screen; b8 and b9 the memory and register toggles;
     * b10 to b12 the file buttons.
     */
    Button b1, b2, b3,b4,b5,b6,b7,b8,b9,b10,b11,b12;
    /**
     * Memory, register and interstage-register listings; their positions, heights and visibility
     * change between the editor and the simulation screen.
     */
    ScrollableList memContent,regContent,interRegContent;
    CheckBox simulationSpeed,aluForwarding,memForwarding,exeMode;
    /**
     * One text field per instruction row, grown by addInstruction and loadProgram up to 28, plus
     * five fixed directive fields.
     */
    ArrayList<Textfield> instructions;
    Textfield[] directives;
    /**
     * program holds the uppercased text of each instruction field with a trailing space, p_program
     * the same for the five directives; the compiler's token loops stop at a space, so that
     * appended space is what ends the last token of a line.
     */
    ArrayList<String> program;
    String[] p_program;
    /**
     * Per-clock history from p_exe: each map goes from a phase number, 1 to 5 or 6 for a squashed
     * instruction, to the PC its instruction carried, which is its word address plus one.
     */
    ArrayList<HashMap<Integer,Integer>> op_phases;
    
    // SETUP ///////////////////////////////////////////////////////////////////
    public void setup() {
        //INIZIALIZZO LA CONTROLP5 E METTO TUTTA LA MEMORIA A NULLA
        controlP5 = new ControlP5(this);
        
        // The ControlP5 instance is created first because every widget below is added through it.
        instructions=new ArrayList<Textfield>();
        directives=new Textfield[5];
        program=new ArrayList<String>();
        p_program=new String[5];
        op_phases=new ArrayList<HashMap<Integer,Integer>>();
        states=new ArrayList<stato>();
        
        for(int i=0;i<80;i++){memory[i]="";}

        // Register i gets index i and value 0; each slot must exist before the processor zeroes
        // registers through this array.
        for(int i=0;i<10;i++){
            registri[i]=new registro(i,0);
        }
        
        // The caption given to addButton is also the controller name controlEvent compares
        // against, so renaming a button means changing the matching test there as well.
        b1=controlP5.addButton("compila")
                             .setValue(50)
                             .setPosition(765, 100);
        b1.setSize(200, 40)
            .setColorBackground(color(-13867410));
        
        b2=controlP5.addButton("esegui")
                             .setValue(60)
                             .setPosition(765, 145);  
        b2.setSize(200, 40)
            .setColorBackground(color(-16303812));
        
        // This button starts the simulation; while the simulation screen is shown it sits
        // off-canvas at 1500,1500, and the back handler restores its position, caption and size.
        b3=controlP5.addButton("avvia simulazione")
                             .setValue(70)
                             .setPosition(765, 190); 
        b3.setSize(200, 40)
            .setColorBackground(color(-16310750));
    
        // The four simulation-screen buttons start hidden; the simulate handler shows them and the
        // back handler hides them again.
        b4=controlP5.addButton("pausa")
                             .setValue(80)
                             .setPosition(100, 665);
        b4.setSize(188, 30)
            .setColorBackground(color(-8335904))
            .setVisible(false);

        b5=controlP5.addButton("ricomincia")
                             .setValue(90)
                             .setPosition(476, 665);      
        b5.setSize(188, 30)
            .setColorBackground(-16119540)
            .setVisible(false);
            
        // The step button runs one clock by priming counter; each press locks it, and draw unlocks
        // it once the newest box has crossed one column, as does choosing single mode.
        b6=controlP5.addButton("prossima fase")
                             .setValue(85)
                             .setPosition(288, 665);
        b6.setSize(188, 30)
            .setColorBackground(-9388592)
            .setVisible(false);     
    
        b7=controlP5.addButton("torna alla schermata principale")
                             .setValue(90)
                             .setPosition(664, 665);
        b7.setSize(188, 30)
            .setColorBackground(-16303812)
            .setVisible(false);
            
        font = createFont("Arial",12);

        // The two small toggles sit at x 700 and open their lists directly to the left, because
        // each list is 168 wide and is placed at the button's x minus 168.
        b8=controlP5.addButton("<M")
                             .setValue(100)
                             .setPosition(700,100);  
        b8.setSize(20, 20)
            .setColorBackground(-13867410)
            .bringToFront()
            .setVisible(true);
            
        //il tasto per mostrare o nascondere i registri
        b9=controlP5.addButton("<R")
                             .setValue(110)
                             .setPosition(700,120);  
        b9.setSize(20, 20)
            .setColorBackground(-14920098)
            .bringToFront()
            .setVisible(true);
            
        //bottone per scegliere il file, per caricarlo e per salvare il programma scritto su un file di testo
        b10=controlP5.addButton("Scegli il file")
                             .setValue(120)
                             .setPosition(874,627);
        b10.setSize(150, 30)
             .setColorBackground(-14920098)
             .bringToFront()
             .setVisible(true);
             
        b11=controlP5.addButton("Carica il programma")
                             .setValue(130)
                             .setPosition(0,627);
        b11.setSize(150, 30)
             .setColorBackground(-15972786)
             .bringToFront()
             .setVisible(true);
             
        b12=controlP5.addButton("Salva il programma")
                            .setValue(140)
                            .setPosition(0,657);
        b12.setSize(150, 30)
            .setColorBackground(-14721185)
            .bringToFront()
            .setVisible(true);
             
        //creazione delle check-box su interfaccia di scrittura programma
        simulationSpeed= controlP5.addCheckBox("Velocità simulazione")
                            .setPosition(890, 300)
                            .setItemsPerRow(3)
                            .setSpacingColumn(20)
                            .setColorBackground(-16303812)
                            .setColorLabel(0)
                            .setFont(font)
                            .addItem("x 1", 1)
                            .addItem("x 2", 2)
                            .addItem("x 5", 5);
                            
        // Each checkbox group works as a set of exclusive options: controlEvent clears the other
        // items when one is checked and acts on the state at each index.
        aluForwarding=controlP5.addCheckBox("Forwarding alu")
                            .setPosition(919, 340)
                            .setItemsPerRow(2)
                            .setSpacingColumn(20)
                            .setColorBackground(-16303812)
                            .setColorLabel(0)
                            .addItem("Si", 1)
                            .addItem("No", 2);
                            
        memForwarding= controlP5.addCheckBox("Forwarding mem")
                            .setPosition(919, 380)
                            .setItemsPerRow(2)
                            .setSpacingColumn(20)
                            .setColorBackground(-16303812)
                            .setColorLabel(0)
                            .addItem("Si ", 1)
                            .addItem("No ", 2);
                            
        // Index 0 is the step-by-step mode and index 1 the continuous one, as handled in
        // controlEvent; with neither checked exe_mode keeps its last value.
        exeMode=controlP5.addCheckBox("Modalità esecuzione")
                            .setPosition(938, 420)
                            .setItemsPerRow(1)
                            .setSpacingColumn(36)
                            .setColorBackground(-16303812)
                            .setColorLabel(0)
                            .addItem("Singola", 1)
                            .addItem("Consecutive", 2);

        //liste per il contenuto di memoria e registri
        MemRegFont=loadFont("ArialUnicodeMS-12.vlw");
        // All three lists start hidden; the editor toggles and the simulate handler position and
        // show them.
        memContent=controlP5.addScrollableList("[Indirizzo]:contenuto ")
                            .setPosition(0, 628)
                            .setBarHeight(20)
                            .setWidth(168)
                            .setHeight(180)
                            .setItemHeight(19)
                            .setFont(MemRegFont)
                            .setColorLabel(220)
                            .setColorBackground(color(-13867410))
                            .setVisible(false);
                            
        regContent=controlP5.addScrollableList("[n° registro]:contenuto ")
                            .setPosition(500, 628)
                            .setBarHeight(20)
                            .setWidth(168)
                            .setHeight(180)
                            .setItemHeight(19)
                            .setFont(MemRegFont)
                            .setColorLabel(220)
                            .setColorBackground(color(-14920098))
                            .setVisible(false);
                            
        interRegContent=controlP5.addScrollableList("[registro]:contenuto")
                                    .setPosition(666, 0)
                                    .setBarHeight(20)
                                    .setWidth(168)
                                    .setHeight(180)
                                    .setItemHeight(19)
                                    .setFont(MemRegFont)
                                    .setColorLabel(220)
                                    .setColorBackground(color(-15642541))
                                    .setVisible(false);
                                    
        //GENERAZIONE DELLE TEXT BOX
        fill(-1167823);
        // instructions_N starts at 1, so one field is made. Field i sits at y 50+20i, the row
        // where draw writes the number i+1 at baseline 65+20i.
        for (int i=0;i<instructions_N;i++){
          instructions.add(controlP5.addTextfield("istruzione n°"+i, 30, 50+(i*20), 669, 20)
                                  .setLabelVisible(false)
                                  .setText("")
                                  .setColor(color(-2040354))
                                  .setColorCursor(255)
                                  .setColorBackground(color(7,30,34))
                                  .setColorForeground(color(7,30,34))
                                  .setFont(font)
                                  .setColorCaptionLabel(-16119540));
        }
        // Directive field i sits at y 510+20i, next to the number i+1 that draw writes at 525+20i.
        for(int i=0;i<5;i++){
            directives[i]=controlP5.addTextfield("direttiva compilatore "+i, 727, 510+i*20, 297, 20)
                                    .setText("")
                                    .setColor(color(-16119540))
                                    .setColorCursor(color(-16310750))
                                    .setColorBackground(color(-2040354))
                                    .setColorForeground(color(-2040354))
                                    .setFont(font)
                                    .setColorCaptionLabel(-2040354);
        }
    }
    
    //GESTIONE DEGLI EVENTI DI CHECKBOX E PULSANTI
    public void controlEvent(ControlEvent theEvent) {
        
        // Group events come from the four checkbox groups, controller events from the buttons;
        // each handler below tests the event's own name.
        if (theEvent.isGroup()) {
        
            // sim_speed sets both the frames per clock (50/sim_speed) and the pixels a box moves
            // per frame. For example x 5 gives a clock every 10 frames with boxes moving 5 px, so
            // at any speed a box crosses one 50 px column per clock.
            if(theEvent.getGroup().getName()=="Velocità simulazione"){
                if(simulationSpeed.getState(0)){
                    if(simulationSpeed.getState(1)){simulationSpeed.deactivate(1);}
                    if(simulationSpeed.getState(2)){simulationSpeed.deactivate(2);}                    
                    sim_speed=1;
                }
                if(simulationSpeed.getState(1)){
                     if(simulationSpeed.getState(0)){simulationSpeed.deactivate(0);}
                     if(simulationSpeed.getState(2)){simulationSpeed.deactivate(2);}
                     sim_speed=2;
                }
                if(simulationSpeed.getState(2)){
                    if(simulationSpeed.getState(0)){simulationSpeed.deactivate(0);}
                    if(simulationSpeed.getState(1)){simulationSpeed.deactivate(1);}
                    sim_speed=5;
                 }
            }
            
            // These flags are read by checkDependenciesExe and checkDependenciesMem during decode,
            // so a change mid-simulation affects only instructions decoded afterwards.
            if(theEvent.getGroup().getName()=="Forwarding alu"){
                if(aluForwarding.getState(0)){
                    if(aluForwarding.getState(1)){aluForwarding.deactivate(1);}
                    p_pro.setAluForwarding(true);
                    println("alu_f");
                }
                if(aluForwarding.getState(1)){
                     if(aluForwarding.getState(0)){aluForwarding.deactivate(0);}
                     p_pro.setAluForwarding(false);
                     println("!alu_f");
                }
            }
            
            if(theEvent.getGroup().getName()=="Forwarding mem"){
                if(memForwarding.getState(0)){
                    if(memForwarding.getState(1)){memForwarding.deactivate(1);}
                    p_pro.setMemForwarding(true);
                    println("alu_m");
                }
                if(memForwarding.getState(1)){
                     if(memForwarding.getState(0)){memForwarding.deactivate(0);}
                     p_pro.setMemForwarding(false);
                     println("!alu_m");
                }
            }
            
            // The first mode leaves exe_mode false, so draw never increments counter and each
            // clock waits for the step button, which is unlocked here.
            if(theEvent.getGroup().getName()=="Modalità esecuzione"){
                if(exeMode.getState(0)){  
                    if(exeMode.getState(1)){exeMode.deactivate(1);}
                    exe_mode=false;
                    b6.unlock();
                    b6.setColorBackground(color(-9388592));
                }
                // The second mode lets draw count frames, unpauses, locks and greys out the step
                // button and unlocks pause.
                if(exeMode.getState(1)){
                     if(exeMode.getState(0)){exeMode.deactivate(0);}
                     exe_mode=true;
                     isPaused=false;
                     b6.lock();
                     b6.setColorBackground(color(127,127,127));
                     b4.unlock();
                }
            }
            
           println("event from group : "+theEvent.getGroup().getValue()+" from "+theEvent.getGroup());
       
        } else if (theEvent.isController()) {
            
            //PULSANTE PER LA COMPILAZIONE
            if (theEvent.getController().getName() == "compila" && theEvent.getController().isMouseOver()) {
                //INZIALIZZO I VARI STADI DELLA PIPELINE E COMPILO IL PROGRAMMA
                executed=false;
                // Directives of 4 characters or fewer become NDIR, which decodeOperation accepts
                // and ignores; longer ones are uppercased and given the trailing space the parser
                // needs, e.g. 'origin 0x20' becomes 'ORIGIN 0X20 '.
                for(int i=0;i<5;i++){
                    if(directives[i].getText().length()>4){
                            p_program[i]=directives[i].getText().toUpperCase()+" ";
                    }
                    else{
                        p_program[i]="NDIR ";
                    }
                }
                 // Directives compile first because d_compile clears the label table and sets the
                 // memory pointer to 0; labels they define, such as one on a DATAWORD line, are
                 // then known when the program names them.
                 if(c.d_compile(p_program,5)){error=true;}
    
                // Empty fields become NOP, so every field takes a word and, with encoding starting
                // at word 0, a program of ordinary instructions puts field i at memory word i.
                program=new ArrayList<String>();
                for(int i=0;i<instructions.size();i++){
                    if(instructions.get(i).getText().length()>0){program.add(instructions.get(i).getText().toUpperCase()+" ");}
                    else{program.add("NOP ");}
                }
                
                // compile returns true on error. error is one field shared with d_compile inside
                // the compiler, so a failed directive also stops the program compile after its
                // first line and ends up here.
                if(c.compile(program)){
                    error=true;
                    compiled=false;
                }else{
                    // On success the lists are refilled with the freshly encoded memory and the
                    // current register values.
                    memContent.clear();
                    memContent.addItems(mem.showMemoryContent());
                    regContent.clear();
                    regContent.addItems(p_pro.getRegistries());
                    error=false;
                    compiled=true;
                }
            }
        
            //PULSANTE PER L'ESECUZIONE IMMEDIATA DEL PROGRAMMA
            if(theEvent.getController().getName() == "esegui" && compiled && !error ) {
                // Runs the whole program in one call (p_exe with true loops until every pipe
                // reports 0), then refreshes both lists.
                p_pro.resetProcessor();
                p_pro.p_exe(true,program.size());
                
                regContent.clear();
                regContent.addItems(p_pro.getRegistries());
                
                memContent.clear();
                memContent.addItems(mem.showMemoryContent());
                
                executed=true;
            }
            
            //PULSANTE PER LA SIMULAZIONE DELLA PIPELINE
            if(theEvent.getController().getName() == "avvia simulazione" && compiled && !error ) {
                // resetProcessor clears the pipeline state and zeroes the registers but leaves
                // memory as it is, so values written by STORE in an earlier run or simulation are
                // still there.
                p_pro.resetProcessor();
                
                // draw chooses its screen from b2's visibility, so hiding b2 here is what switches
                // it to the simulation view.
                b1.setVisible(false);
                b2.setVisible(false);
                b3.setPosition(1500,1500);
                b3.setLabel("lbl");
                b3.setSize(265,30);
                b3.setColorBackground(-13867410);
                
                b8.setVisible(false);
                b9.setVisible(false);
                
                b10.setVisible(false);
                b11.setVisible(false);
                b12.setVisible(false);
                
                // The three lists are stacked in the right-hand column at y 102, 321 and 540, over
                // the light panels draw paints at 856,102, 856,325 and 856,540.
                memContent.setPosition(854,102);
                memContent.setHeight(220);
                memContent.setVisible(true);
                
                regContent.setPosition(854,321);
                regContent.setHeight(220);
                regContent.setVisible(true);
                
                interRegContent.setVisible(true);
                interRegContent.setPosition(854,540);
                
                simulationSpeed.setVisible(false);
                memForwarding.setVisible(false);
                aluForwarding.setVisible(false);
                exeMode.setVisible(false);
                
                for(int i=0;i<instructions.size();i++){
                    instructions.get(i).setVisible(false);
                }
                
                for(int i=0;i<5;i++){directives[i].setVisible(false);}
                
                b4.setVisible(true);
                b5.setVisible(true);
                b6.setVisible(true);
                
                b7.setPosition(664, 665);
                b7.setVisible(true);
            }
            
            //PULSANTE PER METTERE IN PAUSA LA SIMULAZIONE
            if(theEvent.getController().getName() == "pausa" && compiled ) {
                // Pausing stops the frame counter and freezes the boxes; the label and colour swap
                // so the same button resumes.
                isPaused=!isPaused;
                if(isPaused){
                    b4.setLabel("riprendi");
                    b4.setColorBackground(-13867410);
                }else{
                    b4.setLabel("pausa");
                    b4.setColorBackground(-8335904);
                }
            }
            
            //PULSANTE PER RICOMINCIARE LA SIMULAZIONE
            if(theEvent.getController().getName() == "ricomincia" && compiled) {
               // Restart rebuilds the processor state and empties the lists and boxes; the lists
               // fill again on the next clock.
               p_pro.resetProcessor();
               
               regContent.clear();
               interRegContent.clear();
               memContent.clear();
               // Forget the copy last shown, so the next clock fills the memory list again.
               for(int i=0;i<80;i++){memory[i]="";}
               
               states.clear();
            }
            
            //PULSANTE PER FARE FITTIZIAMENTE PARTIRE LA FASE SUCCESSIVA
            if(theEvent.getController().getName() == "prossima fase" && compiled) {
               // Setting counter to exactly 50/sim_speed makes draw's equality test fire on the
               // next frame, so one clock runs even in the step mode where counter is never
               // incremented; at x 2, for example, counter becomes 25.
               counter=50/sim_speed;
               // The button stays locked until draw unlocks it after the new boxes cross a column,
               // or until the step mode is chosen again.
               theEvent.getController().setMouseOver(false);
               theEvent.getController().lock();
               theEvent.getController().setColorBackground(color(127,127,127));
               isPaused=false;
               
               b4.unlock();
            }
            
            //PULSANTE PER TORNARE ALLA SCHERMATA PRINCIPALE E ALLA SCRITTURA DEL PROGRAMMA 
            if(theEvent.getController().getName() == "torna alla schermata principale" && compiled) {
                // Returning to the editor clears compiled, so the simulation buttons and the
                // toggles stop responding until the next successful compile.
                states.clear();
               compiled=false;
               executed=false;
               p_pro.resetProcessor();
               
               b1.setVisible(true);
               b2.setVisible(true);
               
               b3.setPosition(765,190);
               b3.setLabel("avvia simulazione");
               b3.setSize(200, 40);
               b3.setColorBackground(-16119540);
               
               b8.setVisible(true);
               b9.setVisible(true);
                
               b10.setVisible(true);
               b11.setVisible(true);
               b12.setVisible(true);
               
               memContent.setHeight(180);
               memContent.setVisible(false);
               
               regContent.setHeight(180);
               regContent.setVisible(false);
               
               interRegContent.setVisible(false);
               
               // The lists are hidden here, so the toggle flags are reset to match and the next
               // toggle press shows its list again.
               isMemShown=false;
               isRegShown=false;
               
               simulationSpeed.setVisible(true);
               memForwarding.setVisible(true);
               aluForwarding.setVisible(true);
               exeMode.setVisible(true);
               
               for(int i=0;i<instructions.size();i++){instructions.get(i).setVisible(true);}
               
               for(int i=0;i<5;i++){directives[i].setVisible(true);}
               
               b4.setVisible(false);
               b5.setVisible(false);
               b6.setVisible(false);
               
               // The back button moves itself off-canvas; the simulate handler puts it back at
               // 664,665.
               theEvent.getController().setPosition(1500, 1500);
            }
            
            //PULSANTE PER MOSTRARE E NASCONDERE I DATI DELLA MEMORIA
            if(theEvent.getController().getName() == "<M" && compiled) {
                // Showing the memory list moves the register toggle down to y 273, with its list,
                // so the register list opens below the memory list; hiding it puts the toggle back
                // at y 120.
                if(isMemShown){ 
                    isMemShown=false;
                    memContent.setPosition(b8.getPosition()[0]-168,b8.getPosition()[1]);
                    memContent.setVisible(false);
                    theEvent.getController().setLabel("<M");
                    b9.setPosition(700,120);
                    regContent.setPosition(b9.getPosition()[0]-168,b9.getPosition()[1]);
                }    
                else{
                    isMemShown=true;
                    memContent.setPosition(b8.getPosition()[0]-168,b8.getPosition()[1]);
                    memContent.open();
                    memContent.setVisible(true);
                    theEvent.getController().setLabel("M>");
                    b9.setPosition(700,273);
                    regContent.setPosition(b9.getPosition()[0]-168,b9.getPosition()[1]);
                }
            }
            
            //PULSANTE PER MOSTRARE E NASCONDERE I DATI DEI REGISTRI
            if(theEvent.getController().getName() == "<R" && compiled)  {
                if(isRegShown){ 
                    isRegShown=false;
                    regContent.setPosition(b9.getPosition()[0]-168,b9.getPosition()[1]);
                    regContent.setVisible(false);
                    theEvent.getController().setLabel("<R");
                }else {
                    isRegShown=true;
                    regContent.setPosition(b9.getPosition()[0]-168,b9.getPosition()[1]);
                    regContent.open();
                    regContent.setVisible(true);
                    theEvent.getController().setLabel("R>");
                 }
            }
            
            //PULSANTE PER SCEGLIERE IL FILE DA CARICARE
            if (theEvent.getController().getName() == "Scegli il file" && theEvent.getController().isMouseOver() ) {
                // selectInput opens Processing's file dialog and later calls fileSelected with the
                // chosen file, or with null if the dialog is cancelled.
                selectInput("Scegli il file del programma:","fileSelected");
            }
            
            //PULSANTE PER CARICARE IL FILE E PER VEDERE COSA E' STATO CARICATO
            if (theEvent.getController().getName() == "Carica il programma" && theEvent.getController().isMouseOver()) {
                if(LoadedProgram!=null){
                    // Only the text after the last dot is compared, case-sensitively, with 'txt':
                    // 'prog.txt' loads, while 'prog.TXT' or 'prog.asm' put the error text into
                    // FileName. With no file chosen the button does nothing.
                    if((LoadedProgram.getName().substring(LoadedProgram.getName().lastIndexOf(".")+1)).equals("txt")){
                        loadProgram(LoadedProgram);
                    }else{
                        FileName="File non compatibile!!";
                    }
                }
            }
            
            //PULSANTE PER SALVARE IL PROGRAMMA SCRITTO NELL'INTERFACCIA SU UN FILE TXT
            if (theEvent.getController().getName() == "Salva il programma" && theEvent.getController().isMouseOver()) {
                // selectOutput later calls saveProgram with the chosen target, or with null on
                // cancel.
                selectOutput("Salva il programma con nome","saveProgram");
            }
        }
    }
    // METODO DI DRAW //////////////////////////////////////////////
    public void draw() {
    //SFONDO BIANCONE
    background(-2040354);
        // Editor screen: header, editing area, directive panel, option labels and file footer, all
        // redrawn each frame because background clears the canvas first.
        if(b2.isVisible()){
            textAlign(LEFT);
            fill(-16303812);
            rect(0,0,1024,50);
            
            rect(0,610,1024,8);
            
            rect(0,975,1024,25);
            
            fill(-16764876);
            rect(0,45,1024,5);
    
            fill(230);
            textSize(30);
            text("SIMULATORE DI PIPELINING",275,35);
            
            textFont(font);
            fill(-16119540);
            rect(0,50,700,560);
            
            fill(-14845836);
            // Row numbers go up to 28, one per field, at the same 20 px pitch as the fields.
            for(int i=0;i<instructions.size() && i<28;i++){text(i+1,10,65+(20*i));}
    
            noStroke();
            fill(-2040354);
            rect(700,480,324,130);
            
            fill(-16303812);
            rect(700,480,324,30);
            
            fill(-987666);
            textSize(15);
            text("DIRETTIVE DI COMPILAZIONE",757,500);
            
            fill(-16310750);
            textSize(12);
            for(int i=0;i<5;i++){text(i+1,710,525+(i*20));}
            
           fill(-987666);
           rect(700,50,324,430);
           
           fill(-2040354);
           rect(700,50,324,15);
           rect(700,470,324,10);
           
           fill(-16303812);
           text("Velocità della simulazione : ",738,308);
           text("Inoltro degli operandi da RZ : ",755,348);
           text("Inoltro degli operandi da RY : ",755,388);
           text("Modalità esecuzione delle operazioni : ",733,428);
    
           fill(-9989495);
           rect(0,627,1024,370);
           fill(-8936807);
           rect(0,627,1024,30);
           fill(-16310750);
           // Right alignment, so the file name ends at x 860.
           textAlign(RIGHT);
           textSize(18);
           text(FileName,860,647);
           fill(-16302532);
           rect(0,985,1000,15);
        }
        
        // Simulation screen: grid and frame, instruction labels, then one clock whenever counter
        // is due, then the boxes.
        if (!b2.isVisible() && !error){
          //chiamate al metodo run degli oggetti grafico e stato
          g.run();    
          fill(-16303812);
          rect(0,0,1024,20);
          rect(0,748,1024,20);
          rect(850,100,4,592);
          rect(1022,20,2,728);
          rect(850,100,200,2);
          rect(850,692,200,2);
          fill(-3093042);
          noStroke();
          rect(855,102,166,585);
          fill(-2040354);
          rect(856,102,166,172);
          rect(856,325,166,172);
          rect(856,540,166,152);
          fill(0);
          textSize(9);
          textAlign(RIGHT);
          
          // Labels are right-aligned at x 98, one per 20 px grid row from baseline 114. Text of 19
          // or more characters is split after 18 over two lines, e.g. a 25-character line shows 18
          // characters at 109 plus the row offset and the last 7 at 118.
          for(int i=0;i<program.size();i++){
              int rowSize=g.getRow();
              if(program.get(i).length()<19){
                text(program.get(i),98,114+(rowSize*i));
              }else{
                text(program.get(i).substring(0,18),98,109+(rowSize*i));
                text(program.get(i).substring(18),98,118+(rowSize*i));
              }
            }
            textSize(15);
            fill(-16119540);
        
            boolean endPhase=false;
            // Frames are counted only in continuous mode while not paused; in the step mode
            // counter changes only when the step button sets it.
            if(!isPaused&&exe_mode){counter++;}
            // p_exe with false runs a single clock and returns the whole history, so its last map
            // is the clock just run; counter then starts the next period from 0.
            if(counter==(50/sim_speed)){
                op_phases=p_pro.p_exe(false,program.size());
                counter=0;
                println(op_phases.get(op_phases.size()-1));
                
                HashMap<Integer,Integer> current_phases=op_phases.get(op_phases.size()-1);
                // Boxes are added from phase 6 down to 1, and only for PCs within the program. The
                // PC is the word address plus one, so instruction k lands at y 81+20(k+1) =
                // 101+20k, inside grid row k whose top is 100+20k; PCs fetched past the last
                // instruction fail the size test.
                for(int i=6;i>0;i--){
                    if(current_phases.containsKey(i) && current_phases.get(i)<=program.size()){
                        states.add(new stato(i,102,81+(current_phases.get(i)*20),sim_speed));
                    }
                }
                
                // The listing is rebuilt only when a row differs, and memory then refers to the
                // new array so the next clock compares against it.
                boolean different=false;
                String[] actualMemory=mem.showMemoryContent();
                for(int i=0;i<80;i++){
                    if(!memory[i].equals(actualMemory[i])){
                        different=true;
                    }
                }
                
                if(different){
                    memory=actualMemory;
                    memContent.clear();
                    memContent.addItems(actualMemory);
                }
                
                // Registers and interstage values are refreshed every clock;
                // getInterstateRegistries needs IR to hold a fetched 32-character word, which the
                // clock just run provides.
                regContent.clear();
                regContent.addItems(p_pro.getRegistries());
                
                interRegContent.clear();
                interRegContent.addItems(p_pro.getInterstateRegistries());
            }
            
    
            // disegna e fa avanzare i riquadri delle fasi
            for (stato s:states) {
                // endPhase keeps the result of the last box in the list, the newest one. In the
                // step mode boxes run with clock 1, so it turns true once that box reaches x 152,
                // one 50 px column from its start at 102; in continuous mode the result is not
                // used.
                if(!exe_mode){endPhase=s.run(isPaused,1);}
                else{s.run(isPaused,15);}
            }
            // When a single step has finished its column, the boxes pause, the step button is
            // enabled again and pause is locked until the next step.
            if(endPhase){
                isPaused=true;
                b6.unlock();
                b6.setColorBackground(-9388592);
                
                b4.setMouseOver(false);
                b4.lock();
            }
        }
        
        // Editor status line: a syntax error, a successful compile not yet run, or a finished run.
        if(b2.isVisible()){
            textAlign(LEFT);
            if(error) {
                fill(-1167823);//red
                textSize(14);
                text("Attenzione! Errore di sintassi",770,265);
            }
            if(compiled && !executed) {
                fill(-13867410);
                textSize(14);
                text("Programma compilato con successo!",754,265);
            }
            if(executed) {
                fill(-16303812);
                textSize(14);
                text("Programma eseguito con successo!",754,265);
            }
        }
    }
    
    //aggiunta delle istruzioni e uso dei tasti freccia e invio
    public void keyPressed() {
        // Enter and Down move focus to the next field; on the last instruction they add a new one,
        // up to 28.
        if(keyCode==ENTER){
            // Enter walks the instruction fields and then the directive fields, moving focus one
            // down; only when the last instruction field has focus does it add a new field.
            for(int i=0;i<instructions.size()-1;i++){
                if(instructions.get(i).isFocus()){
                    instructions.get(i).setFocus(false);
                    instructions.get(i+1).setFocus(true);
                    return;
                }
            }
            // Directives 0 to 3 pass focus to the next one; the last directive keeps it.
            for(int i=0;i<4;i++){
                if(directives[i].isFocus()){
                    directives[i].setFocus(false);
                    directives[i+1].setFocus(true);
                    return;
                }
            }
            // The 28-field cap matches the 28 grid rows of the simulation screen and the 28 row
            // numbers drawn in the editor.
            if(instructions.get(instructions.size()-1).isFocus() && instructions_N<28){
                addInstruction();
            }
        }
    
        // Up moves focus one field higher; the first instruction and the first directive keep
        // focus, and Up never crosses between the two groups.
        if(keyCode==UP){
            for(int i=1;i<instructions.size();i++){
              if(instructions.get(i).isFocus()){
                    instructions.get(i).setFocus(false);
                    instructions.get(i-1).setFocus(true);
                    return;
                }
            }
            for(int i=1;i<5;i++){
                if(directives[i].isFocus()){
                    directives[i-1].setFocus(true);
                    directives[i].setFocus(false);
                    return;
                }
            }
        }
        
        if(keyCode==DOWN){
            for(int i=0;i<instructions.size()-1;i++){
                if(instructions.get(i).isFocus()){
                    instructions.get(i).setFocus(false);
                    instructions.get(i+1).setFocus(true);
                    return;
                }
            }
            for(int i=0;i<4;i++){
                if(directives[i].isFocus()){
                    directives[i].setFocus(false);
                    directives[i+1].setFocus(true);
                    return;
                }
            }
            if(instructions.get(instructions.size()-1).isFocus() && instructions_N<28){
                addInstruction();
            }
        }
    }
    
    // METODO PER L'AGGIUNTA DELLE ISTRUZIONI
    public void addInstruction(){
        // The new field is named and placed by the current count, so field k carries k in its name
        // and sits at y 50+20k, keeping names distinct and rows aligned with the row numbers.
        if (instructions.size()<28){
            instructions.add(controlP5.addTextfield("istruzione n°"+instructions.size(), 30, 50+(instructions.size()*20), 669, 20)
                               .setText("")
                               .setColor(color(-2040354))
                               .setColorCursor(255)
                               .setColorBackground(color(7,30,34))
                               .setColorForeground(color(7,30,34))
                               .setFont(font)
                               .setColorCaptionLabel((instructions.size()==27)?-2040354:-16119540));
            // This count is what keyPressed checks against 28.
            instructions_N++;
            // The lists are brought to the front so the new field is not drawn over them.
            regContent.bringToFront(); 
            memContent.bringToFront();
        }
        
        // Focus moves from the second-to-last field to the last one, the new field when one was
        // added; this needs at least two fields, which holds after any add because setup makes
        // one.
        instructions.get(instructions.size()-2).setFocus(false);
    
        instructions.get(instructions.size()-1).setFocus(true);
    }
    
    //METODO PER SELEZIONARE IL FILE DA APRIRE
    public void fileSelected(File selection) {
        // A null selection from a cancelled dialog, or a path that no longer exists, resets the
        // status text and keeps any previously chosen file.
        if (selection != null && selection.exists()) {
            FileName=selection.getName();
            LoadedProgram=selection;
        }
        else{FileName="Nessun File Selezionato!";}
    }
    
    //METODO PER SALVARE IL PROGRAMMA SU UN FILE DI TESTO
    public void saveProgram(File selection) {
        // Null means the save dialog was cancelled.
        if(selection==null){return;}
        println(selection.getName());
        SavedProgram=selection;
        try{
            // '.txt' is appended unless the name already ends in txt after its last dot: 'prog'
            // becomes 'prog.txt', 'prog.txt' is kept. PrintWriter creates the file or empties an
            // existing one.
            PrintWriter out= new PrintWriter(SavedProgram.getPath()+
                ((SavedProgram.getName().substring(SavedProgram.getName().lastIndexOf(".")+1)).equals("txt")?"":".txt"));
                 
            // Layout read back by loadProgram: one uppercased line per instruction field, with
            // empty fields as empty lines, then the marker line 'direttive:', then the five
            // directive lines.
            for(int i=0;i<instructions.size();i++){
                out.println(instructions.get(i).getText().toUpperCase());
            }
            out.println("direttive:");
            for(int i=0;i<5;i++){
                out.println(directives[i].getText().toUpperCase());
            }
            out.close();
        }
         
        catch(Exception e){
            // Any exception from opening or writing ends here with only a console message.
            println("File non trovato");
        }
    }
    
    //METODO PER LEGGERE IL PROGRAMMA SALVATO
    public void loadProgram(File loaded) {
        // d_start stays -1 until the marker line; the marker makes it 0, and the next five lines,
        // 1 to 5, go to directives 0 to 4, later lines being ignored. line counts every line read,
        // marker included, and 34 is 28 instructions plus the marker plus 5 directives.
        int d_start=-1,line=0;
        try{
            Scanner s = new Scanner(loaded);
            // Instruction fields are emptied before reading but directive fields are not, so a
            // file with fewer directive lines leaves the remaining directives as they were.
            for(Textfield t: instructions){
                t.setText("");
            }
            // hasNext looks for a further token, so reading stops once only blank lines remain;
            // blank lines at the very end of the file are not read.
            while(line<34 && s.hasNext()) {
                String a = s.nextLine();
                
                // contains is case-sensitive and matches the lowercase marker saveProgram writes,
                // while every other line is uppercased.
                if(a.contains("direttive:")||d_start!=-1){
                    d_start++;
                    if(d_start>0 && d_start<6){
                        directives[d_start-1].setText(a.toUpperCase());
                    }
                }else{
                        // Lines past the existing fields create new fields with the same name
                        // pattern and position as addInstruction, so field k again sits at y
                        // 50+20k.
                        if(line<instructions.size()){
                            instructions.get(line).setText(a.toUpperCase());
                        }else{
                            instructions.add(controlP5.addTextfield("istruzione n°"+line, 30, 50+(line*20), 669, 20)
                                                        .setLabelVisible(false)
                                                        .setText(a.toUpperCase())
                                                        .setColor(color(-2040354))
                                                        .setColorCursor(255)
                                                        .setColorBackground(color(7,30,34))
                                                        .setColorForeground(color(7,30,34))
                                                        .setFont(font)
                                                        .setColorCaptionLabel((instructions.size()==27)?-2040354:-16119540));
                            regContent.bringToFront(); 
                            memContent.bringToFront();
                        }
                }
                line++;
            }
            s.close();
        }
        catch(Exception e){
            println("File non trovato");
        }
    }
       
    //DEFINIZIONE DI ALCUNI PARAMETRI
    public void settings() {
        // Processing takes the canvas size in settings when the sketch runs as a plain Java
        // program; every coordinate in this class assumes 1024 by 768.
        size(1024, 768);
    }
    
    //DEFINIZIONE DI ALCUNI CLASSI
    //PRIMA LA CLASSE GRAFICO UTILIZZATA PER VISUALIZZARE LA GRIGLIA DELLA VISUALIZZAZIONE
    class grafico{
        /**
         * 50 px columns and 20 px rows over the 750 by 560 grid give 15 clock columns and 28
         * instruction rows, matching the 28-field limit.
         */
        int colSize=50;
        int rowSize=20;
        
        // METODO RUN, EVENTO GENERAZIONE DI UNA GRIGLIA //////////////////////////////////////////////
        public void run() {
            
            // STROKE E COLORE GRIGLIA
            stroke(0);
            strokeWeight(2);
            
            fill(250);
            
            rectMode(CORNER);
            
            // DISEGNA LA SUPERFICIE
            rect(100, 100, 750, 560);
            
            // DISEGNA LE LINEE VERTICALI
            for (int i=0 ; i<(750/colSize) ; i++) {
                // Line i is at x 100+50i; with i from 0 to 14 the right edge at 850 comes from the
                // rectangle outline.
                strokeWeight(2);
                stroke(0, 0, 0, 100);
                line(100+i*colSize, 100, 100+i*colSize, 660);
                
                // Each column number sits centred at 125+50i.
                textAlign(CENTER);
                fill(0);
                textSize(13);
                text(i+1,125+(i*colSize),85);
            }
    
            // DISEGNA LE LINEE ORIZZONTALI
            for (int i=0 ; i<=(560/rowSize) ; i++) {
                // The <= bound draws 29 lines, from y 100 to y 660, so both the top and the bottom
                // edge are ruled.
                stroke(0, 0, 0, 100);
                line(100, 100+i*rowSize, 850, 100+i*rowSize);
            }
            
        }
        
        /**
         * draw uses this pitch to place the instruction labels, one per row.
         */
        public int getRow(){
            return rowSize;
        }
    }
    
    //CLASSE MEMORIA
    class Memoria {
        /**
         * Each word is 32 characters of '0' or '1' with index 0 the most significant bit, so bit b
         * lives at column 31-b; words are indexed 0 to 79.
         */
        char[][] Memory;
        int size=80;
    
        Memoria(){
            //INIZIALIZZAZIONE DELLA MEMORIA TUTTA A ZERO
            Memory = new char[size][32];
            for(int i=0;i<size;i++){
                for(int j=31;j>=0;j--){
                    Memory[i][j]='0';
                }
            }
        }
        
        //PER LA FUNZIONE DI STORE
        public void store(int index,String value){
            // Writes value right-aligned and zero-fills the rest, e.g. '101' gives 29 zeros then
            // 101. A longer value keeps only its last 32 characters; Integer.toBinaryString of a
            // negative int is exactly 32 characters, so it fits whole.
            int c=value.length()-1;
    
            for(int i=31; i>=0;i--){
                if(c>=0){
                    Memory[index][i]=value.charAt(c);
                    c--;
                }else{
                    Memory[index][i]='0';
                }
            }
        }
        
        //PER RIEMPIRE UN NUMERO X DI BIT CON CIO' CHE DICE VALUE
        public void storeBits(int index, int startingBit,int endingBit, String value){
            // Fills bits endingBit up to startingBit, the high one, from value's last character
            // backwards, zero-filling when value runs out and dropping any extra high characters.
            // Example: storeBits(k,31,28,"101") sets bits 28 to 30 to 1,0,1 and bit 31 to 0,
            // leaving the field 0101.
            int c=value.length()-1;
    
            for(int i=endingBit; i<=startingBit;i++){
                if(c>=0){
                    Memory[index][31-i]=value.charAt(c);
                    c--;
                }else{
                    Memory[index][31-i]='0';
                }
            }
        }
    
        //RESTITUISCE LA PAROLA DI MEMORIA COME STRINGA DI BIT
        public String fetch(int index){
            // Returns the word most significant bit first, the form getBitsValue and the hex
            // listing expect.
            String value="";
    
            for(int i=0; i<32;i++){
                value=value+Memory[index][i];
            }
            return value;
        }
        
        //RITORNA I VALORI DELLA MEMORIA IN FORMA ESADECIMALE
        public String[] showMemoryContent(){
            // Each row is ' [', the word index in hex, '] : 0x' and eight hex digits, one per
            // 4-bit group, so leading zeros are kept; e.g. word 16 holding 0x33000020 lists as '
            // [10] : 0x33000020'.
            String[] MemoryContent=new String[size];
            for (int i=0; i<size; i++){
                MemoryContent[i]=" ["+Integer.toHexString(i)+"] : "+"0x";
                String tmp=fetch(i),hex="";
                
                for(int t=0;t<8;t++){
                    hex="";
                    for(int j=0;j<4;j++){
                        hex+=tmp.charAt((t*4)+j);
                    }
                    MemoryContent[i]+=Integer.toHexString(Integer.parseInt(hex,2));
                }
            }
            return MemoryContent;
        }
        
        public void clearMemory(){
            for(int i=0;i<size;i++){
                for(int j=31;j>=0;j--){
                    Memory[i][j]='0';
                }
            }
        }
        
        /**
         * Zeroes one word; the processor's clearMemory calls it for a range of words.
         */
        public void clearMemoryWord(int index){
            for(int j=31;j>=0;j--){
                Memory[index][j]='0';
            }
        }
    }
    //LA CLASSE REGISTRO
    class registro{
      String name;
      int value,index;
      
        /**
         * A register holds its index, a value and a name built from R and the index; nothing here
         * limits the value, so any int can be stored.
         */
        registro(int i,int v){
            index=i;
            value=v;
            name="R"+index;
        }
      
        public int getValue(){
            return value;
      }
      
        /**
         * Both setters return the new value; this overload copies the other register's current
         * value.
         */
        public int set(registro R){    
            value=R.getValue();
            return value;
        }
      
        public int set(int val){
            value=val;
            return value;
        }
    }
    //CLASSE COMPILATORE CHE COMPILA LE COSE
    class Compilatore{
        Memoria mem;
        /**
         * Scratch values for the line being compiled: the parsers fill them and storeOperation
         * encodes them. On the hexadecimal path addr is added to rather than assigned, so
         * resetValues must zero it before each line.
         */
        int r_dest,r_src1,r_src2,val,addr=0;
        int comparId,opId;
        String destLabel="",op="";
        String label;
        String instruction;
        
        /**
         * A comparison character's position here becomes comparId: '=' 0, '!' 1, '>' 2, '<' 3, the
         * same numbers execute's branch switch tests for equal, not equal, greater and less.
         */
        String comparOp = "=!><";
    
        /**
         * Maps a label to the word address it names; it is cleared only in d_compile, so labels
         * from the directives stay visible while the program compiles.
         */
        Map<String,Integer> LabelTable = new HashMap<String,Integer>();
        
        /**
         * cursor indexes the current line; memPointer is the next word to write, shared by
         * directives and program.
         */
        int cursor=0;
        int memPointer=0;
        boolean error=false;
        /**
         * resetValues does not clear these two; the parsers set them on every path that reaches
         * storeOperation for the opcodes that read them.
         */
        boolean isImmediate=false;
        boolean isLabel=false;
        
        //DEFINIZIONE DELL'ELEMENTO COMPILATORE
        Compilatore(Memoria m){
            mem=m;
        }
        
        //L'ANALISI DEL CODICE DA L'ETICHETTA NELLA LABEL TABLE
        public boolean analyzeInstruction(String instruction){
            // Reads the optional label and the operation word from the start of the line and
            // records the label at the current memPointer; putIfAbsent keeps an address already
            // recorded, so reading the line again in the second pass does not move it.
            cursor=0;
            this.instruction=instruction;
            findLabel();
            findOperation();
            if(op!="ORIGIN"){LabelTable.putIfAbsent(label,memPointer);}
            return true;
        }
        
        //METODO CHE LEGGE L'ETICHETTA
        public boolean findLabel(){
            // A label is read only if the line contains ':'. It runs from the first non-space up
            // to ':' or a space, and the cursor then steps over one character: 'LOOP: ADD R1,R2,R3
            // ' gives LOOP with the cursor on the space after ':'. destLabel and label are cleared
            // here for each line.
            destLabel="";
            label="";
            skipSpaces();
            if(this.instruction.contains(":")){
                while(instruction.charAt(cursor)!=':' && instruction.charAt(cursor)!=' '){
                    label+=instruction.charAt(cursor);
                    cursor++;
                }
                    cursor++;
                    println(LabelTable.entrySet());
                    return true;
            }else{
                return false;
            }
        }
        
        //LEGGE L'OPERAZIONE
        public void findOperation(){
            // The operation is every character up to the next space, so the line needs a space
            // after it, which the callers' appended space supplies.
            op="";
            skipSpaces();
            while(instruction.charAt(cursor)!=' '){
                op+=this.instruction.charAt(cursor);
                cursor++;
            }
        }
        
        //GESTIONE DEL MNEMONICO "ADD"
        public boolean add(){
            // Accepts R<d>,R<s1>,R<s2> or R<d>,R<s1>,$<n>, with single-digit registers, optional
            // spaces only after a register number and none after a comma. 'ADD R1,R2,$5 ' gives
            // r_dest 1, r_src1 2, val 5 and isImmediate true. Returns true on any mismatch, false
            // when the operands parse.
            opId=1;
            skipSpaces();
            if(instruction.charAt(cursor)=='R'){
                    cursor++;
                    // getNumericValue gives 10 or more for letters, so 'RA' fails the 0 to 9 test;
                    // 'R10' reads R1 and then fails because '0' is not a comma.
                    r_dest=Character.getNumericValue(instruction.charAt(cursor));
                    //ERRORE SE NE VUOLE SCRIVERE PIU' DI 10
                    if((r_dest<0 || r_dest>9)){return true;}else{cursor++;}
                    skipSpaces();
                    println(r_dest+" ");
                    if(instruction.charAt(cursor)==','){
                        cursor++;
                        if(instruction.charAt(cursor)=='R'){
                            cursor++;
                            r_src1=Character.getNumericValue(instruction.charAt(cursor));
                            if(r_src1>=0 && r_src1<=9 ){cursor++;}else{return true;}
                            skipSpaces();
                            println(r_src1);
                            if(instruction.charAt(cursor)==','){
                                cursor++;
                                if(instruction.charAt(cursor)=='R'){
                                    isImmediate=false;
                                    cursor++;
                                    r_src2=Character.getNumericValue(instruction.charAt(cursor));
                                    if(r_src2>=0 && r_src2<=9 ){cursor++;}else{return true;}
                                    println(r_src2);
                                }else if(instruction.charAt(cursor)=='$'){
                                    isImmediate=true;
                                    String n="";
                                    cursor++;
                                    // The immediate runs to the next space and is parsed as
                                    // decimal; parseInt accepts a leading minus, so $-3 is read as
                                    // -3.
                                    while(instruction.charAt(cursor)!=' '){
                                        n+=instruction.charAt(cursor);
                                        cursor++;
                                    }
                                    val=Integer.parseInt(n);
                                    println(val);
                                }else{return true;}
                            }else{return true;}
                        }else{return true;}
                    }else{return true;}
            }else{return true;}
            return false;
        }
        
        //GESTIONE DEL MNEMONICO "SUBTRACT"
        public boolean subtract(){
            opId=2;
            skipSpaces();
            if(instruction.charAt(cursor)=='R'){
                cursor++;
                // Subtracting '0' turns a non-digit into a value outside 0 to 9, which the next
                // test rejects.
                r_dest=instruction.charAt(cursor)-'0';
                if(r_dest<0 || r_dest>9){return true;}else{cursor++;}
                skipSpaces();
                println(r_dest+" ");
                if(instruction.charAt(cursor)==','){
                    cursor++;
                    if(instruction.charAt(cursor)=='R'){
                        isImmediate=false;
                        cursor++;
                        r_src1=instruction.charAt(cursor)-'0';
                        if(r_src1<0 || r_src1>9){return true;}else{cursor++;}
                        skipSpaces();
                        println(r_src1);
                        if(instruction.charAt(cursor)==','){
                            cursor++;
                            if(instruction.charAt(cursor)=='R'){
                                cursor++;
                                r_src2=instruction.charAt(cursor)-'0';
                                if(r_src2<0 || r_src2>9){return true;}else{cursor++;}
                                println(r_src2);
                            }else if(instruction.charAt(cursor)=='$'){
                                isImmediate=true;
                                String n="";
                                cursor++;
                                while(instruction.charAt(cursor)!=' '){
                                    n+=instruction.charAt(cursor);
                                    cursor++;
                                }
                                val=Integer.parseInt(n);
                                println(val);
                            }else{return true;}
                        }else{return true;}
                    }else{return true;}
                }else{return true;}
            }else{return true;}
            return false;
        }
        
        //GESTIONE DEL MNEMONICO "LOAD"
        public boolean load(){
            // Accepts R<d>,<label> or R<d>,0X<hh>. An operand starting with '0' is read as exactly
            // two hex digits, e.g. 0X1F gives 1*16+15 = 31; any other start is taken as a label
            // that must already be in the table, and the first pass makes forward references
            // available.
            opId=3;
            skipSpaces();
            if(instruction.charAt(cursor)=='R'){
                cursor++;
                r_dest=instruction.charAt(cursor)-'0';
                if(r_dest<0 || r_dest>9){return true;}else{cursor++;}
                skipSpaces();
                println(r_dest+" ");
                if(instruction.charAt(cursor)==','){
                    cursor++;
                    // Only the first character decides, so a label cannot begin with the digit 0.
                    if(instruction.charAt(cursor)!='0'){
                        isLabel=true;
                        while(instruction.charAt(cursor)!=' '){
                            destLabel+=instruction.charAt(cursor);
                            cursor++;
                        }
                        if(LabelTable.containsKey(destLabel)){
                            addr=LabelTable.get(destLabel);
                            println(destLabel+" all'indirizzo "+addr);
                            println(destLabel);
                        }
                        else return true;
                    }
                    else{
                        // After '0' the next character must be 'X'; a lowercase x in the field is
                        // accepted because every line is uppercased before it gets here.
                        cursor++;
                        if(instruction.charAt(cursor)!='X'){return true;}
                        isLabel=false;
                        cursor++;
                        addr+=(Character.getNumericValue(instruction.charAt(cursor))*16);
                        cursor++;
                        addr+=Character.getNumericValue(instruction.charAt(cursor));
                        println(addr);
                    }
                }else{return true;}
            }else{return true;}
            return false;
        }
        
        //GESTIONE DEL MNEMONICO "STORE"
        public boolean store(){
            // Same operand forms as load, but the register is the source, kept in r_src1, which
            // storeOperation writes into the same 27-24 field.
            opId=4;
            skipSpaces();
            if(instruction.charAt(cursor)=='R'){
                cursor++;
                r_src1=instruction.charAt(cursor)-'0';
                if(r_src1<0 || r_src1>9){return true;}else{cursor++;}
                skipSpaces();
                println(r_src1+" ");
                if(instruction.charAt(cursor)==','){
                    cursor++;
                    if(instruction.charAt(cursor)!='0'){
                        isLabel=true;
                        while(instruction.charAt(cursor)!=' '){
                            destLabel+=instruction.charAt(cursor);
                            cursor++;
                        }
                        if(LabelTable.containsKey(destLabel)){
                            addr=LabelTable.get(destLabel);
                            println(destLabel+" all'indirizzo "+addr);
                            println(destLabel);
                        }
                        else return true;
                    }
                    else{
                        cursor++;
                        if(instruction.charAt(cursor)!='X'){return true;}
                        isLabel=false;
                        cursor++;
                        addr+=(Character.getNumericValue(instruction.charAt(cursor))*16);
                        cursor++;
                        addr+=Character.getNumericValue(instruction.charAt(cursor));
                        println(addr);
                    }
                }else{return true;}
            }else{return true;}
            return false;
        }
        
        //GESTIONE DEL MNEMONICO "MOVE"
        public boolean move(){
            // Accepts R<d>,R<s> or R<d>,$<n>; the register form leaves val 0 and the immediate
            // form leaves r_src1 0.
            opId=5;
            skipSpaces();
            if(instruction.charAt(cursor)=='R'){
                cursor++;
                r_dest=instruction.charAt(cursor)-'0';
                if(r_dest<0 || r_dest>9){return true;}else{cursor++;}
                skipSpaces();
                println(r_dest+" ");
                if(instruction.charAt(cursor)==','){
                    cursor++;
                    if(instruction.charAt(cursor)=='R'){
                        isImmediate=false;
                        cursor++;
                        r_src1=Character.getNumericValue(instruction.charAt(cursor));
                        if(r_src1<0 || r_src1>9){return true;}else{cursor++;}
                        println(r_src1);
                    }else if(instruction.charAt(cursor)=='$'){
                        isImmediate=true;
                        String n="";
                        cursor++;
                        while(instruction.charAt(cursor)!=' '){
                            n+=instruction.charAt(cursor);
                            cursor++;
                        }
                        val=Integer.parseInt(n);
                        println(val);
                    }else{return true;}
                }else{return true;}
            }else{return true;}
            return false;
        }
        
        //GESTIONE DEL MNEMONICO "BRANCH"
        public boolean branch(){
            // Accepts R<a>,R<b>,<c>,<label>, where c is one of the comparOp characters and the
            // target must be a known label. 'BRANCH R1,R2,<,LOOP ' gives comparId 3 and addr set
            // to LOOP's address.
            opId=6;
            skipSpaces();
            if(instruction.charAt(cursor)=='R'){
                cursor++;
                r_src1=instruction.charAt(cursor)-'0';
                if(r_src1<0 || r_src1>9){return true;}else{cursor++;}
                skipSpaces();
                println(r_src1+" ");
                if(instruction.charAt(cursor)==','){
                    cursor++;
                    if(instruction.charAt(cursor)=='R'){
                        cursor++;
                        r_src2=Character.getNumericValue(instruction.charAt(cursor));
                        if(r_src2<0 || r_src2>9){return true;}else{cursor++;}
                        println(r_src2);
                        if(instruction.charAt(cursor)==','){
                            cursor++;
                            if(comparOp.indexOf(instruction.charAt(cursor))!=-1){
                                comparId=comparOp.indexOf(instruction.charAt(cursor));
                                println(comparId);
                                cursor++;
                                if(instruction.charAt(cursor)==','){
                                    cursor++;
                                    while(instruction.charAt(cursor)!=' '){
                                        destLabel+=instruction.charAt(cursor);
                                        cursor++;
                                    }
                                    if(LabelTable.containsKey(destLabel)){
                                        addr=LabelTable.get(destLabel);
                                        println(destLabel+" all'indirizzo "+addr);
                                    }
                                    else{return true;}
                                }else{return true;}
                            }else{return true;}
                        }else{return true;}
                    }else{return true;}
                }else{return true;}
            }else{return true;}
            return false;
        }
        
        //GESTIONE DELLA DIRETTIVA DI COMPILAZIONE "ORIGIN"
        public boolean origin(){
            // Adds the two hex digits to memPointer rather than assigning it, so from 0 'ORIGIN
            // 0X20 ' gives 32. A label on the same line was first recorded at the old pointer by
            // analyzeInstruction, and put replaces it with the new address. An operand not
            // starting with '0' returns false: no error and no move.
            opId=7;
            skipSpaces();
            if(instruction.charAt(cursor)=='0'){
                // A leading '0' must be followed by 'X', otherwise the directive fails.
                if(instruction.charAt(cursor+1)!='X'){return true;}else{cursor+=2;}
                memPointer+=(Character.getNumericValue(instruction.charAt(cursor))*16);
                cursor++;
                memPointer+=Character.getNumericValue(instruction.charAt(cursor));
                if(label!=""){LabelTable.put(label, memPointer);}
                println(LabelTable.entrySet());
                println(memPointer);
            }else return false;
            return false;
        }
        
        //GESTIONE DELL'ISTRUZIONE "NOP"
        public void nop(){
            // opId 0 makes storeOperation write only the 0000 opcode field and advance memPointer.
            opId=0;
        }
        
        //GESTIONE DELLA DIRETTIVA DI COMPILAZIONE "DATAWORD"
        public boolean dataword(){
            // Stores each '$'-prefixed decimal in its own word from memPointer upward,
            // right-aligned in binary: '$5,$7 ' writes 101 and 111 into two consecutive words and
            // leaves memPointer two higher. A list ending at a space returns false; an operand
            // without '$', first or after a comma, returns true after any earlier values were
            // stored.
            opId=8;
            skipSpaces();
            while(instruction.charAt(cursor)=='$'){
                String str="";
                cursor++;
                while(instruction.charAt(cursor)!=' ' && instruction.charAt(cursor)!=','){
                    str+=instruction.charAt(cursor);
                    cursor++;
                }
                val=Integer.parseInt(str);
                str=Integer.toBinaryString(val);
                mem.store(memPointer++, str);
                str=mem.fetch(memPointer-1);
                println(str+" "+memPointer);
                // The separator is consumed here: a comma continues the list, anything else ends
                // it successfully.
                if(instruction.charAt(cursor++)==',') continue;
                else{return false;}
            }
            return true;
        }
        
        //GESTIONE DELLA DIRETTIVA DI COMPILAZIONE "RESERVE"
        public boolean reserve(){
            // Skips n words, n in decimal, if the new pointer stays below 80; at 70, for example,
            // RESERVE 9 gives 79 and RESERVE 10 is an error.
            opId=9;
            String reserved="";
            skipSpaces();
            while(instruction.charAt(cursor)!=' '){
                    reserved+=instruction.charAt(cursor);
                    cursor++;
            }
            if(memPointer+Integer.parseInt(reserved)<80){
                memPointer+=Integer.parseInt(reserved);
                println(memPointer);
                if(reserved!=""){return false;}
            }else{
                return true;
                }
            return true;
        }
        
        //DECODIFICA DELL'OPERAZIONE, IL PROGRAMMA DA IN USCITA L'ERRORE SE L'ISTRUZIONE NON ESISTE
        public boolean decodeOperation(){
            // A switch on a String compares with equals. Instructions that take a word are encoded
            // only when their parser succeeded, NOP unconditionally; ORIGIN, DATAWORD and RESERVE
            // move memPointer themselves, NDIR does nothing and any other word is an error.
            println(op+" ");
            switch(op){
                case "ADD":
                    error=add();
                    if(!error){storeOperation();}
                    break;
                case "SUBTRACT":
                    error=subtract();
                    if(!error){storeOperation();}
                    break;
                case "STORE":
                    error=store();
                    if(!error){storeOperation();}
                    break;
                case "LOAD":
                    error=load();
                    if(!error){storeOperation();}
                    break;
                case "MOVE":
                    error=move();
                    if(!error){storeOperation();}
                    break;
                case "BRANCH":
                    error=branch();
                    if(!error){storeOperation();}
                    break;
                case "ORIGIN":
                    error=origin();
                    break;
                case "NOP":
                    nop();
                    storeOperation();
                    break;
                case "NDIR":
                    
                    break;
                case "DATAWORD":
                    error=dataword();
                    break;
                case "RESERVE":
                    error=reserve();
                    break;
                default:error=true;
            }
            return error;
        }
    
        //METODO PER LA COMPILAZIONE DELL'ISTRUZIONE CHE, SE TROVA UN ERRORE LO PASSA AL METODO CHIAMANTE
        public boolean compileInstruction(String op){
            // Per line: clear the scratch operands, read label and operation, then parse and
            // encode; the result stays in the shared error field as well as being returned.
            resetValues();
            analyzeInstruction(op);
            decodeOperation();
    
            return error;
        }
        
        //METODO CHE COMPILA TUTTO IL PROGRAMMA CONTROLLANDO OGNI ERRORE , UN ERRORE CAUSA IL FALLIMENTO DELLA COMPILAZIONE
        public boolean compile(ArrayList<String> program){
            // Two passes. The first gives each line's label the address it would have at one word
            // per line, so LOAD, STORE and BRANCH can name labels defined further down; error
            // still holds the directive result at this point, so a failed directive stops the pass
            // at once.
            int tempMem=memPointer;
            for(int i=0; i<program.size();i++){
                analyzeInstruction(program.get(i));
                memPointer++;
                if(error){return error;}
            }
    
            // memPointer goes back to where the directives left it, 0 after d_compile, before
            // encoding starts.
            memPointer=tempMem;
            
            // The second pass encodes line by line and stops at the first error, leaving the words
            // already written in memory.
            for(int i=0; i<program.size();i++){
                compileInstruction(program.get(i));
                if(error){return error;}
            }
    
            // Reset so the next compile starts from word 0 again.
            memPointer=0;
            
            return error;
        }
        
        //COMPILAZIONE DELLE DIRETTIVE
        public boolean d_compile(String[] p_program,int size){
            // Starts from no error, pointer 0 and an empty label table, compiles the size entries
            // in order and stops at the first error; memPointer is reset afterwards, so program
            // code starts at word 0 whatever the directives reserved.
            error=false;
            memPointer=0;
            LabelTable.clear();
            for(int i=0; i<size;i++){
                compileInstruction(p_program[i]);
                if(error){
                    return error;
                }
            }
            memPointer=0;
            return error;
        }
        
        //METODO CHE SCRIVE L'ISTRUZIONE CODIFICATA SULLA MEMORIA
        public void storeOperation(){
            // Encodes the scratch values into word memPointer; bits 31-28 take opId for every
            // opcode. ADD and SUBTRACT: 27-24 destination, 23-20 first source, then either the
            // immediate in 19-1 with bit 0 set, or the second source in 19-16 with bits 15-0
            // cleared. ADD R1,R2,$5 becomes 0x1120000B, since (5<<1)|1 is 0xB.
            mem.storeBits(memPointer, 31, 28, Integer.toBinaryString(opId));
            if(opId>0 && opId<3){
                mem.storeBits(memPointer, 27, 24, Integer.toBinaryString(r_dest));
                mem.storeBits(memPointer, 23, 20, Integer.toBinaryString(r_src1));
                if(isImmediate){
                    mem.storeBits(memPointer, 19, 1, Integer.toBinaryString(val));
                    mem.storeBits(memPointer, 0, 0, "1");
                }else{
                    mem.storeBits(memPointer, 19, 16, Integer.toBinaryString(r_src2));
                    mem.storeBits(memPointer, 15, 0, "0");
                }
                println(mem.fetch(memPointer));
            }
            // LOAD and STORE: 27-24 the register, 23-0 the address; LOAD R3,0X20 becomes
            // 0x33000020.
            if(opId>=3 && opId<5){
                if(opId==3){
                    mem.storeBits(memPointer, 27, 24, Integer.toBinaryString(r_dest));
                }else{
                    mem.storeBits(memPointer, 27, 24, Integer.toBinaryString(r_src1));
                }
                if(isLabel){mem.storeBits(memPointer, 23, 0, Integer.toBinaryString(addr));}else{mem.storeBits(memPointer, 23, 0, Integer.toBinaryString(addr));}
                println(mem.fetch(memPointer));
            }
            // MOVE: 27-24 destination, then either the immediate in 23-1 with bit 0 set, so MOVE
            // R2,$4 becomes 0x52000009, or the source in 23-20 with bit 0 cleared.
            if(opId==5){
                mem.storeBits(memPointer, 27, 24, Integer.toBinaryString(r_dest));
                if(isImmediate){
                    mem.storeBits(memPointer, 23, 1, Integer.toBinaryString(val));
                    mem.storeBits(memPointer, 0, 0, "1");
                }else{
                    mem.storeBits(memPointer, 23, 20, Integer.toBinaryString(r_src1));
                    mem.storeBits(memPointer, 0, 0, "0");
                }
                println(mem.fetch(memPointer));
            }
            // BRANCH: 27-24 and 23-20 the two registers, 19-17 comparId, 16-0 the target address.
            if(opId==6){
                mem.storeBits(memPointer, 27, 24, Integer.toBinaryString(r_src1));
                mem.storeBits(memPointer, 23, 20, Integer.toBinaryString(r_src2));
                mem.storeBits(memPointer, 19, 17, Integer.toBinaryString(comparId));
                mem.storeBits(memPointer, 16, 0,  Integer.toBinaryString(addr));
                println(mem.fetch(memPointer));
            }
            if(opId==0){
            }
            // Each encoded instruction advances memPointer by one word.
            memPointer++;
        }
            
        //per saltare gli spazi nelle istruzioni da compilare
        public void skipSpaces(){
            if(instruction.length()>cursor){
                // Stops at the row's last char, the trailing space that ends the token loops.
                while(cursor<instruction.length()-1 && instruction.charAt(cursor)==' '){
                    cursor++;
                }
            }
        }
        
        //per resettare il valore degli operandi
        public void resetValues(){
            // Clears the operand scratch before each line; label and destLabel are cleared in
            // findLabel instead.
            r_dest=0;
            r_src1=0;
            r_src2=0;
            val=0;
            addr=0;
            comparId=0;
            opId=0;
        }
    }
    
    //la classe BufferInterstadio serve per salvare i valori tra uno stadio di pipeline e l'altro
    class BufferInterstadio{
        /**
         * One latch between two pipeline stages: the instruction word, two operand slots whose
         * meaning depends on the stage, the instruction's PC, eleven control flags and a pending
         * branch target.
         */
        String IR;
        int R1,R2,PC,tmpPC;
        /**
         * Flag indices as decode and execute use them: 0 immediate operand, 1 memory write, 2
         * register write-back, 3 add rather than subtract, 4 ALU operation, 5 memory read, 6
         * branch, 7 branch taken, 8 RA holds a forwarded value, 9 RB holds a forwarded value, 10
         * no operation.
         */
        boolean[] controlSignals;
        boolean branch=false;
        
        BufferInterstadio(){
            IR="";
            R1=0;
            R2=0;
            PC=0;
            tmpPC=0;
            controlSignals=new boolean[11];
            for(int i=0;i<11;i++){controlSignals[i]=false;}
        }
        
        public void saveIR(String IR){this.IR=IR;}
        public void saveR1(int RX){R1=RX;}
        public void saveR2(int RY){R2=RY;}
        public void savePC(int RC){PC=RC;}
        /**
         * Saving a target also arms branch; fetch tests branch() and takes the target through
         * gettmpPC.
         */
        public void savetmpPC(int tmpPC){this.tmpPC=tmpPC;branch=true;}
        public void saveControl(int c,boolean v){controlSignals[c]=v;}
        /**
         * Flags are copied element by element on the way in and out, so a latch never shares its
         * array with the processor or with another latch.
         */
        public void saveControlArr(boolean[] cs){
            for(int i=0;i<11;i++){
                controlSignals[i]=cs[i];
            }
        }
        
        //lettura dei valori salvati; gettmpPC consuma il salto in attesa
        public String getIR(){return IR;}
        public int getR1(){return R1;}
        public int getR2(){return R2;}
        public int getPC(){return PC;}
        public int gettmpPC(){branch=false;return tmpPC;}
        public boolean branch(){return branch;}
        public boolean getControl(int c){return controlSignals[c];}
        public boolean[] getControlArr(){
            boolean[] tmpArr=new boolean[11];
            for(int i=0;i<11;i++){
                tmpArr[i]=controlSignals[i];
            }
            return tmpArr;
        }
    }
    
    //E ORA.. IL PROCESSORE PIPELINE, CLASSE PROCESSORE P
    class ProcessoreP{
        //PRIMA LA MEMORIA, L'ARRAY DI REGISTRI COME L'ARRAY DI INTERSTATI
        Memoria mem;
        /**
         * g_reg is the sketch's register array itself, so register writes here appear in the
         * register list.
         */
        registro g_reg[];
        /**
         * PC is the next word to fetch and IR the word fetched last. RA and RB carry operands out
         * of decode: register numbers, an address, or a forwarded value when flag 8 or 9 is set.
         * RZ and RM carry them out of execute, RY out of memory access.
         */
        int PC;
        String IR;
        int RA,RB,RZ,RM,RY;
        BufferInterstadio[] buffers;
        boolean[] controlSignals;
        
        /**
         * p_values holds the phase of the instruction in each of five slots, p_waiting each slot's
         * stall count. Starting phases 0,-1,-2,-3,-4 stagger the slots: each clock adds one and
         * phase 0 does nothing, so slot k first fetches on clock k.
         */
        int[] p_values,p_waiting;
        boolean waiting;
        int op_number,clock=0;
        boolean alu_forwarding=false,mem_forwarding=false;
        ArrayList<HashMap<Integer,Integer>> op_phases;
        
        /**
         * A taken branch sets this to its own PC plus one, the PC of the next instruction in
         * sequence, whose execute, memory and write-back are then skipped and shown as phase 6; -1
         * means no such instruction.
         */
        int deletedOp=-1;
        
        //DEFINIZIONE DI ALCUNE IMPOSTAZIONI DEL PROCESSORE
        ProcessoreP(Memoria m, registro reg[]){
            // The constructor clears PC and the interstage values but not the registers, whose
            // slots are still empty when the sketch builds this object.
            mem=m;
            g_reg=reg;
            resetPC();
            clearInterstateRegistries();
    
            op_phases=new ArrayList<HashMap<Integer,Integer>>();
            
            buffers=new BufferInterstadio[4];
            for(int i=0;i<4;i++){buffers[i]=new BufferInterstadio();}
            controlSignals=new boolean[11];
            
            p_waiting=new int[5];
            p_values=new int[5];
            for(int i=0;i<5;i++){
                p_values[i]=-i;
                p_waiting[i]=0;
                op_number=0;
            }
            waiting=false;
        }
        
        //METODI PER I CINQUE STADI DELLA PIPELINE
        public void fetch(){
            // Clears the flags for the new instruction, then takes a pending branch target from
            // latch 2 if there is one, otherwise reads at PC. PC is incremented afterwards, so the
            // latch records the word's address plus one: fetching word 4 leaves PC 5.
            resetControl();
                if(!buffers[2].branch()){IR=mem.fetch(PC);}
                else{
                    PC=buffers[2].gettmpPC();
                    IR=mem.fetch(PC);
                }
            PC++;
        }
        
        /**
         * The new instruction enters latch 0 with the incremented PC and every flag clear.
         */
        public void buffer1(){
            buffers[0].saveIR(IR);
            buffers[0].savePC(PC);
            buffers[0].saveControlArr(controlSignals);
        }
        
        /**
         * Decodes the opcode of the word in latch 0 into control flags and operand register
         * numbers, then returns the longer of the two dependency stalls: 1 means go on, more means
         * stall that many clocks. A NOP sets flag 10 and returns 1 without checking; wait true
         * skips decoding and only reruns the checks.
         */
        public int decode(boolean wait){
            int tmp=getBitsValue(31,28,0);
            controlSignals=buffers[0].getControlArr();
            
            if(!wait){
                if(tmp>0 && tmp<3){
                    println("add o sub");
                    RA=getBitsValue(23,20,0);
                    if(IR.charAt(31)=='1'){
                        println("immediate");
                        controlSignals[0]=true;
                    }else{
                        println("not immediate");
                        controlSignals[0]=false;
                        RB=getBitsValue(19,16,0);
                    }
                    if(tmp==1){
                        controlSignals[3]=true;
                        println("add");
                    }else{
                        controlSignals[3]=false;
                        println("sub");
                    }
                    
                    controlSignals[4]=true; //ALU operation
                    controlSignals[2]=true; //Write back
                }
                
                // LOAD and STORE put the register number in RB and the 24-bit address in RA.
                if(tmp>=3 && tmp<5){
                    RB=getBitsValue(27,24,0);
                    RA=getBitsValue(23,0,0);
                    
                    if(tmp==3){
                        println("load");
                        controlSignals[1]=false; //Memory write
                        controlSignals[5]=true; //Memory read
                        controlSignals[2]=true; //Write back
                    }else{
                        println("store");
                        controlSignals[1]=true; //Memory write
                        controlSignals[5]=false;
                    }
                    controlSignals[4]=false; //ALU operation
                }
                
                // MOVE puts its destination number in RA and, for a register source, the source
                // number in RB; an immediate is not read here, execute takes it from bits 23-1.
                if(tmp==5){
                    println("move");
                    if(IR.charAt(31)=='1'){
                        println("immediate");
                        controlSignals[0]=true;
                        RA=getBitsValue(27,24,0);
                    }else{
                        println("not immediate");
                        controlSignals[0]=false;
                        RB=getBitsValue(23,20,0);
                        RA=getBitsValue(27,24,0);
                    }
                    controlSignals[4]=false; //ALU operation
                    controlSignals[2]=true; //write back
                }
                
                // BRANCH puts the two compared registers in RA and RB and sets the ALU and branch
                // flags; flag 2 stays clear, so nothing is written back.
                if(tmp==6){
                    println("branch");
                    RA=getBitsValue(27,24,0);
                    RB=getBitsValue(23,20,0);
                    controlSignals[4]=true;
                    controlSignals[6]=true;
                }
                
                if(tmp==0){
                    println("nessuna operazione");
                    controlSignals[10]=true;
                    return 1;
                }
            }
            
            println("RA: "+RA+"RB: "+RB);
            // Either check may replace RA or RB with a forwarded value and set flag 8 or 9, and
            // buffer2 carries that into execute.
            return max(checkDependenciesExe(tmp),checkDependenciesMem(tmp));
        }
        
        /**
         * Copies decode's operands and flags, plus latch 0's IR and PC, into latch 1.
         */
        public void buffer2(){
            buffers[1].saveR1(RA);
            buffers[1].saveR2(RB);
            buffers[1].saveIR(buffers[0].getIR());
            buffers[1].savePC(buffers[0].getPC());
            buffers[1].saveControlArr(controlSignals);
        }
        
        /**
         * Works from latch 1's copy of flags and operands. For ADD and SUBTRACT each operand is RA
         * or RB itself when flag 8 or 9 marks it forwarded, else the register it numbers; an
         * immediate comes from bits 19-1. ADD R1,R2,R3 with R2=4, R3=5 and no forwarding gives RZ
         * 9 and RM 1, the destination read from bits 27-24.
         */
        public void execute(){
            controlSignals=buffers[1].getControlArr();
            RA=buffers[1].getR1();
            RB=buffers[1].getR2();
            
            if(!controlSignals[10]){
                if(controlSignals[4]){
                    if(controlSignals[3] && !controlSignals[6]){
                        if(controlSignals[0]){ //Checks if input is from register or immediate
                            if(controlSignals[8]){ //ALU Forwarding check
                                RZ=RA + getBitsValue(19,1,1);
                            }else{
                                RZ=g_reg[RA].getValue() + getBitsValue(19,1,1);
                            }
                            println(RZ);
                        } else if(controlSignals[8] && !controlSignals[9]){
                            RZ=RA+g_reg[RB].getValue();
                        } else if(controlSignals[9] && !controlSignals[8]){
                            RZ=g_reg[RA].getValue() + RB;
                        } else if(controlSignals[8] && controlSignals[9]){
                            RZ=RA+RB;
                        }else{
                            RZ=g_reg[RA].getValue()+g_reg[RB].getValue();
                        }
                        RM=getBitsValue(27,24,1);
                    } else if(!controlSignals[3] && !controlSignals[6]){
                        if(controlSignals[0]){ //Checks if input is from register or immediate
                                if(controlSignals[8]){ //ALU Forwarding check
                                    RZ=RA - getBitsValue(19,1,1);
                                }else{
                                    RZ=g_reg[RA].getValue() - getBitsValue(19,1,1);
                                }
                        } else if(controlSignals[8] && !controlSignals[9]){
                            RZ=RA-g_reg[RB].getValue();
                        } else if(controlSignals[9] && !controlSignals[8]){
                            RZ=g_reg[RA].getValue() - RB;
                        } else if(controlSignals[8] && controlSignals[9]){
                            RZ=RA-RB;
                        }else{
                            RZ=g_reg[RA].getValue()-g_reg[RB].getValue();
                        }
                        RM=getBitsValue(27,24,1);
                    }
                    
                    // The comparison code comes from bits 19-17; flag 7 is set when the relation
                    // holds, each side again being a forwarded value or a register's value.
                    if(controlSignals[6]){ //Branch operation
                        int operator=getBitsValue(19,17,1);
                        switch(operator){ 
                            case 0:
                                if(controlSignals[8] && !controlSignals[9]){
                                    if(RA==g_reg[RB].getValue()){
                                        controlSignals[7]=true;
                                    }
                                }else if(controlSignals[9] && !controlSignals[8]){
                                    if(g_reg[RA].getValue()==RB){
                                        controlSignals[7]=true;
                                    }
                                }else if(controlSignals[8] && controlSignals[9]){
                                    if(RA==RB){
                                        controlSignals[7]=true;
                                    }
                                }else{
                                    if(g_reg[RA].getValue()==g_reg[RB].getValue()){
                                        controlSignals[7]=true;
                                    }
                                }
                                
                                break;
                            case 1:
                                if(controlSignals[8] && !controlSignals[9]){
                                    if(RA!=g_reg[RB].getValue()){
                                        controlSignals[7]=true;
                                    }
                                }else if(controlSignals[9] && !controlSignals[8]){
                                    if(g_reg[RA].getValue()!=RB){
                                        controlSignals[7]=true;
                                    }
                                }else if(controlSignals[8] && controlSignals[9]){
                                    if(RA!=RB){
                                        controlSignals[7]=true;
                                    }
                                }else{
                                    if(g_reg[RA].getValue()!=g_reg[RB].getValue()){
                                        controlSignals[7]=true;
                                    }
                                }
                                break;
                            case 2:
                                if(controlSignals[8] && !controlSignals[9]){
                                    if(RA>g_reg[RB].getValue()){
                                        controlSignals[7]=true;
                                    }
                                }else if(controlSignals[9] && !controlSignals[8]){
                                    if(g_reg[RA].getValue()>RB){
                                        controlSignals[7]=true;
                                    }
                                }else if(controlSignals[8] && controlSignals[9]){
                                    if(RA>RB){
                                        controlSignals[7]=true;
                                    }
                                }else{
                                    if(g_reg[RA].getValue()>g_reg[RB].getValue()){
                                        controlSignals[7]=true;
                                    }
                                }
                                break;
                            case 3:
                                if(controlSignals[8] && !controlSignals[9]){
                                    if(RA<g_reg[RB].getValue()){
                                        controlSignals[7]=true;
                                    }
                                }else if(controlSignals[9] && !controlSignals[8]){
                                    if(g_reg[RA].getValue()<RB){
                                        controlSignals[7]=true;
                                    }
                                }else if(controlSignals[8] && controlSignals[9]){
                                    if(RA<RB){
                                        controlSignals[7]=true;
                                    }
                                }else{
                                    if(g_reg[RA].getValue()<g_reg[RB].getValue()){
                                        controlSignals[7]=true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if(controlSignals[7]){
                            // The next instruction in sequence is marked for squashing.
                            deletedOp=buffers[1].getPC()+1;
                            // Both arms end up storing the address in bits 16-0: jumpValue is its
                            // distance from the branch's PC, added when the target is higher and
                            // subtracted when lower. A branch at word 6, PC 7, to word 2 gives
                            // jumpValue 5 and a target of 7-5 = 2.
                            int jumpValue=abs(getBitsValue(16,0,1)-buffers[1].getPC());
                            if(getBitsValue(16,0,1)>buffers[1].getPC()){
                                buffers[2].savetmpPC(buffers[1].getPC()+jumpValue);
                                println("salto avanti");
                            }else{
                                buffers[2].savetmpPC(buffers[1].getPC()-jumpValue);
                                println("salto indietro");
                                println("Pc punterà a "+(buffers[1].getPC()-jumpValue));
                            }
                        }else if(deletedOp==buffers[1].getPC()+1){deletedOp=-1;}
                    }
                } else {
                    // Non-ALU instructions. LOAD and STORE pass the address on in RZ and the
                    // register number in RM; MOVE passes its destination number in RZ and its
                    // source in RM, taken from bits 23-1 when immediate, else from RB, a register
                    // number or a forwarded value.
                    if(controlSignals[0]){ //Checks if input is from register or immediate
                        RM=getBitsValue(23,1,1);
                        RZ=RA;
                    }else{
                        RM=RB;
                        RZ=RA;
                    }
                }
            }
            println("RZ: "+RZ+"RM: "+RM+"PC: "+buffers[1].getPC());
        }
        
        /**
         * Latch 2 gets RM in its first slot and RZ in its second. Its flags are copied from latch
         * 1 and then flag 7 is taken from execute's own array, where the branch outcome was
         * recorded.
         */
        public void buffer3(){
            buffers[2].saveR1(RM);
            buffers[2].saveR2(RZ);
            buffers[2].saveIR(buffers[1].getIR());
            buffers[2].savePC(buffers[1].getPC());
            buffers[2].saveControlArr(buffers[1].getControlArr());
            buffers[2].saveControl(7,controlSignals[7]);
        }
        
        /**
         * Works from latch 2. For a store, RZ is the address and RM is either the value itself
         * when flag 9 marks it forwarded, or the number of the register whose value is written.
         */
        public void memoryAccess(){
            controlSignals=buffers[2].getControlArr();
            RM=buffers[2].getR1();
            RZ=buffers[2].getR2();
            if(!controlSignals[10]){
                if(controlSignals[1]){ //Memory write
                    if(controlSignals[9]){ //ALU forwarding check
                        mem.store(RZ,Integer.toBinaryString(RM));
                    }else{
                        mem.store(RZ,Integer.toBinaryString(g_reg[RM].getValue()));
                    }
                    if(controlSignals[9]){
                        println(RM+" salvato all'indirizzo "+RZ);
                    }else{
                        println(g_reg[RM].getValue()+" salvato all'indirizzo "+RZ);
                    }
                }else{
                    if(controlSignals[5]){ //Memory read
                        // RZ is the address that passed through execute. The word is parsed as an
                        // unsigned base-2 string, so a stored negative value comes back as it was.
                        RY=Integer.parseUnsignedInt(mem.fetch(RZ),2);
                        println("Il valore della memoria all'indirizzo "+RZ+" è "+RY);
                    }else{
                        // With neither a read nor a write, RZ passes through: the ALU result, or
                        // for MOVE its destination number.
                        RY=RZ;
                    }
                }
            }
            println("RY: "+RY);
        }
        
        /**
         * Latch 3 gets RM and RY, the pair checkDependenciesMem compares against.
         */
        public void buffer4(){
            buffers[3].saveR1(RM);
            buffers[3].saveR2(RY);
            buffers[3].saveIR(buffers[2].getIR());
            buffers[3].savePC(buffers[2].getPC());
            buffers[3].saveControlArr(buffers[2].getControlArr());
        }
        
        /**
         * Writes back from latch 3 in three cases told apart by flags 2, 4 and 5: a load result
         * and an ALU result both go from RY into register RM.
         */
        public void writeBack(){
            RM=buffers[3].getR1();
            RY=buffers[3].getR2();
            controlSignals=buffers[3].getControlArr();
    
            if(!controlSignals[10]){
                if(controlSignals[2] && !controlSignals[4] && controlSignals[5]){
                    g_reg[RM].set(RY);
                    println("valore del registro "+RM+" = "+g_reg[RM].getValue());
                }else if(controlSignals[2] && controlSignals[4] && !controlSignals[5]){
                    g_reg[RM].set(RY);
                    println("valore del registro "+RM+" = "+g_reg[RM].getValue());
                }else if(controlSignals[2] && !controlSignals[4] && !controlSignals[5]){
                    // A MOVE carries its destination in RY and its source in RM: the value itself
                    // when immediate or forwarded, otherwise a register number whose value is
                    // copied, so MOVE R2,R5 with R5 = 7 sets R2 to 7.
                    if(controlSignals[0] || controlSignals[9]){ //Valore immediato o inoltrato
                       g_reg[RY].set(RM);
                    }else{
                       g_reg[RY].set(g_reg[RM].getValue());
                    }
                }
            }
            
            // After write-back the latch's operand slots hold -1, a number no register has, so
            // checkDependenciesMem no longer matches an instruction that has already written its
            // result.
            buffers[3].saveR1(-1);
            buffers[3].saveR2(-1);
        }
    
        //ESEGUE UNA FASE DI UNA DELLE CINQUE PIPE
        public int pipeline(int[] phases,int pipe,int waiting, int instructions_N, int clock){
            // Advances one slot by one phase for the current clock and returns the slot's stall
            // count: 1 normal, above 1 stalled for that many clocks, 0 when nothing is left to
            // fetch.
            int wait=1;
            
            // A stalled slot does not advance; its current phase is recorded again for this clock
            // with the PC from the latch in front of it, phase-1 clamped to latches 0 to 3, so a
            // slot stalled in decode shows latch 1's PC.
            if(waiting>1){
                if(phases[pipe]==2){
                    println("ecchilo");
                    // While stalled in decode, a fresh memory-dependency result of 2, returned
                    // only when memory forwarding covers the operand, ends the stall at once;
                    // every other outcome keeps the current count.
                    wait=checkDependenciesMem(getBitsValue(31,28,1));
                    if(wait==2){wait=1;}else if(checkDependenciesExe(getBitsValue(31,28,1))>1){wait=waiting;}else{wait=waiting;}
                }
                println("pausa della fase                  "+constrain(phases[pipe],0,5)+" istruzione "+buffers[constrain(phases[pipe]-1,0,3)].getPC());
                op_phases.get(clock).put(phases[pipe],buffers[constrain(phases[pipe]-1,0,3)].getPC());
                return wait;
            }
            
            // A slot moves on when it is below write-back and either already in flight or fetching
            // has not gone past N+1; the step into phase 1 counts one more started instruction in
            // op_number.
            if(phases[pipe]<5 && (phases[pipe]!=0 || buffers[0].getPC()<=instructions_N+1)){
                phases[pipe]++;
                if(phases[pipe]==1){op_number++;}
            }else{
                // A pipe past write-back is recycled: nextPipeline drops it and appends a new
                // youngest pipe, and every slot still advances once this clock. Once fetching has
                // passed N+1, 0 is returned to mean "no more work". p_exe stops a full run when
                // every pipe reports 0.
                if(buffers[0].getPC()<instructions_N+2){
                    nextPipeline();
                    phases[pipe]++;
                }else{
                    return 0;
                }
            }
            
            // Each phase runs its stage, fills the latch behind it and records the instruction's
            // PC under the phase number in this clock's map.
            switch(phases[pipe]){
                case 0:
                    println("fase                           0");
                    break;
    
                case 1:
                    fetch();
                    buffer1();
                    op_phases.get(clock).put(1,buffers[0].getPC());
                    println("fine fase                      1"+" istruzione "+buffers[0].getPC());
                    break;
                    
                case 2:
                    // Decode's dependency result becomes this slot's stall count.
                    wait=decode(false);
                    
                    buffer2();
                    op_phases.get(clock).put(2,buffers[1].getPC());
                    println("fine fase                      2"+" istruzione "+buffers[1].getPC());
                    break;
                    
                case 3:
                    // If latch 2 still holds the taken branch, its PC being deletedOp-1, the
                    // instruction here is copied forward without executing and recorded as phase
                    // 6.
                    if(deletedOp-1==buffers[2].getPC()){
                        buffer3();
                        op_phases.get(clock).put(6,buffers[2].getPC());
                    }else{
                        execute();
                        buffer3();
                        op_phases.get(clock).put(3,buffers[2].getPC());
                        
                    }
                    println("fine fase                      3"+" istruzione "+buffers[2].getPC());
                    break;
                    
                case 4:
                    // The same test against latch 3 skips memory access for the squashed
                    // instruction.
                    if(deletedOp-1==buffers[3].getPC()){
                        buffer4();
                        op_phases.get(clock).put(6,buffers[3].getPC());
                    }else{
                        memoryAccess();
                        buffer4();
                        op_phases.get(clock).put(4,buffers[3].getPC());
                    }
                    println("fine fase                      4"+" istruzione "+buffers[3].getPC());
                    break;
                    
                case 5: //Write back
                    // The squashed instruction reaching write-back is recognised by its own PC and
                    // writes nothing.
                    if(deletedOp==buffers[3].getPC()){
                        op_phases.get(clock).put(6,buffers[3].getPC());
                    }else{
                        writeBack();
                        op_phases.get(clock).put(5,buffers[3].getPC());
                    }
                    println("fine fase                      5"+" istruzione "+buffers[3].getPC());
                    break;
    
                default:
                    println("fase                           0");
            }
            
            return wait;
        }
        
        //IL METODO CHE FA RUNNARE IL PIPELINE
        public ArrayList<HashMap<Integer,Integer>> p_exe(boolean execute,int instructions_N){
            // Each pass is one clock and appends one map, so op_phases.get(clock) is this clock's
            // map. Slots run from 0 to 4, oldest instruction first, so later stages read their
            // latches before a younger instruction overwrites them in the same clock; execute
            // reads latch 1 before decode writes it.
            do{
                op_phases.add(new HashMap<Integer,Integer>());
                p_waiting[0]=pipeline(p_values,0,p_waiting[0],instructions_N,clock);
                p_waiting[1]=pipeline(p_values,1,p_waiting[1],instructions_N,clock);
                p_waiting[2]=pipeline(p_values,2,p_waiting[2],instructions_N,clock);
                p_waiting[3]=pipeline(p_values,3,p_waiting[3],instructions_N,clock);
                p_waiting[4]=pipeline(p_values,4,p_waiting[4],instructions_N,clock);
                println(" ");
                
                 // Stall propagation: the first slot from the oldest with a count above 1 is
                 // decremented and its new count copied into every younger slot, so they wait as
                 // long as it does; {1,4,1,1,1} becomes {1,3,3,3,3}.
                 waiting=false;
                 int t=0;
                 while(t<5 && p_waiting[t]<=1){
                 t++;
                 }
                
                 if(t<=4){
                     waiting=true;
                     p_waiting[t]--;
                     while(t<4){
                         p_waiting[t+1]=p_waiting[t];
                         t++;
                     }
                 }
                
                // clock and op_phases are reset together in resetProcessor, which keeps the list
                // index and the clock in step.
                clock++;
                
                println(deletedOp);
                println(p_waiting[0]+" "+p_waiting[1]+" "+p_waiting[2]+" "+p_waiting[3]+" "+p_waiting[4]+" "+waiting);
             }while(max(p_waiting)!=0 && execute);
             // With execute false the do-while runs exactly one clock; with true it repeats until
             // every slot's count is 0. The whole history is returned.
             return op_phases;
        }
    
        //CONTROLLO DELLE DIPENDENZE TRA LE ISTRUZIONI NELLA PIPELINE
        public int checkDependenciesExe(int opId){
            // Compares the instruction being decoded with the one just ahead in latch 2, whose RM
            // is its destination number and RZ its result, or for MOVE its destination number.
            // Returns 1 on no clash, 4 to stall, 3 for a load from an address a store ahead
            // writes; with ALU forwarding on, an ALU result replaces RA or RB, sets flag 8 or 9
            // and returns 1. ADD R1,R2,R3 then ADD R4,R1,R5 matches on RA = RM = 1.
            int RZ=buffers[2].getR2();
            int RM=buffers[2].getR1();
            if(opId<3 && opId>=1){ //ADD or SUBTRACT case
                if(buffers[2].getControl(4) && buffers[2].getControl(2)){ //2 consecutive ADD/SUBTRACT case
                    // With an immediate operand RB is not used, so only RA is compared.
                    if(controlSignals[0] && RA==RM){ //Register in input is same as register in output
                        println("DIPENDENZA ADD/SUB ADD/SUB");
                        if(alu_forwarding){
                            println("ALU FORWARDING");
                            RA=RZ;
                            controlSignals[8]=true;
    
                            return 1;
                        }
                        return 4;
                    }else if(RA==RM || RB==RM){
                        println("DIPENDENZA ADD/SUB ADD/SUB");
                        if(alu_forwarding){
                            println("ALU FORWARDING");
                            if(RA==RM){
                                RA=RZ;
                                controlSignals[8]=true;
                            }else{
                                RB=RZ;
                                controlSignals[9]=true;
                            }
                            return 1;
                        }
                        return 4;
                    }
                }
                // A load just ahead has no value yet, so a match in this block stalls without
                // forwarding; forwarding of loaded values happens in checkDependenciesMem.
                if(buffers[2].getControl(2) && buffers[2].getControl(5)){ //Load check
                    if(controlSignals[0] && RA==RM){
                        println("DIPENDENZA ADD/SUB LOAD");
                        return 4;
                    }else if(RA==RM || RB==RM){
                        println("DIPENDENZA ADD/SUB LOAD");
                        return 4;
                    }
                }
                // A MOVE ahead has its destination number in RZ, so that is what the source
                // registers are compared with.
                if(!buffers[2].getControl(4) && buffers[2].getControl(2) && !buffers[2].getControl(5)){ //Move check
                    if(controlSignals[0] && RA==RZ){
                        println("DIPENDENZA ADD/SUB MOVE");
                        return 4;
                    }else if(RA==RZ || RB==RZ){
                        println("DIPENDENZA ADD/SUB MOVE");
                        return 4;
                    }
                }
            }
            if(opId>=3 && opId<5){ //LOAD or STORE case
                if(opId==3){ //Load case
                    // For a load behind a store, the load's address in RA is compared with the
                    // store's address in RZ.
                    if(buffers[2].getControl(1) && RA==RZ){
                        println("DIPENDENZA LOAD/STORE"); //Memory dependency
                        return 3;
                    }
                }else{//Store case
                    if(buffers[2].getControl(4) && buffers[2].getControl(2) && RB==RM){
                        println("DIPENDENZA STORE ADD/SUB");
                        if(alu_forwarding){
                            println("ALU FORWARDING");
                            RB=RZ;
                            controlSignals[9]=true;
                            return 1;
                        }
                        return 4;
                    }else{
                        if(buffers[2].getControl(2) && buffers[2].getControl(5) && RB==RM){ //Load check
                            println("DIPENDENZA STORE LOAD");
                            return  4;
                        }else if(!buffers[2].getControl(4) && buffers[2].getControl(2) && RB==RZ){ //Move check
                            println("DIPENDENZA STORE MOVE");
                            return 4;
                        }
                    }
                }
            }
            // A register-form MOVE reads only RB, so only RB is compared.
            if(opId==5 && !controlSignals[0]){ //Move case NOT IMMEDIATE
                if(buffers[2].getControl(4) && buffers[2].getControl(2) && RB==RM){
                    println("DIPENDENZA MOVE ADD/SUB");
                    if(alu_forwarding){
                        println("ALU FORWARDING");
                        RB=RZ;
                        controlSignals[9]=true;
    
                        return 1;
                    }
                    return 4;
                }else{
                    if(buffers[2].getControl(2) && buffers[2].getControl(5) && RB==RM){ //Load check
                        println("DIPENDENZA MOVE LOAD");
                        return 4;
                    }else if(!buffers[2].getControl(4) && buffers[2].getControl(2) && RB==RZ){ //Move check
                        println("DIPENDENZA MOVE MOVE");
                        return 4;
                    }
                }
            }
            // A branch compares both RA and RB; with forwarding only one is replaced, RA when it
            // matches, otherwise RB.
            if(opId==6){ //Branch check
                if(buffers[2].getControl(4) && buffers[2].getControl(2) && (RA==RM || RB==RM)){
                    println("DIPENDENZA BRANCH ADD/SUB");
                    if(alu_forwarding){
                        if(RA==RM){
                            println("ALU FORWARDING");
                            RA=RZ;
                            controlSignals[8]=true;
                        }else{
                            RB=RZ;
                            controlSignals[9]=true;
                        }
                        return 1;
                    }
                    return 4;
                }else{
                    if(buffers[2].getControl(2) && buffers[2].getControl(5) && (RA==RM || RB==RM)){ //Load check
                        println("DIPENDENZA BRANCH LOAD");
                        return 4;
                    }else if(!buffers[2].getControl(4) && buffers[2].getControl(2) && (RA==RZ || RB==RZ)){ //Move check
                        println("DIPENDENZA BRANCH MOVE");
                        return 4;
                    }
                }
            }
            return 1;
        }
        
        /**
         * The same comparisons against latch 3, two instructions ahead, whose RM is the
         * destination and RY the value after memory access. Returns 1, 3 to stall, or 2 when
         * memory forwarding substitutes RY; a loaded value can be forwarded from here, unlike in
         * checkDependenciesExe.
         */
        public int checkDependenciesMem(int opId){
            int RM=buffers[3].getR1();
            int RY=buffers[3].getR2();
            if(opId<3 && opId>=1){ //ADD or SUBTRACT case
                if(buffers[3].getControl(4) && buffers[3].getControl(2)){ //2 consecutive ADD/SUBTRACT case
                    if(controlSignals[0] && RA==RM){ //Register in input is same as register in output
                        println("DIPENDENZA ADD/SUB ADD/SUB");
                        if(mem_forwarding){
                            println("MEM FORWARDING");
                            RA=RY;
                            controlSignals[8]=true;
                            return 2;
                        }
                        return 3;
                    }else if(RA==RM || RB==RM){
                        println("DIPENDENZA ADD/SUB ADD/SUB");
                        if(mem_forwarding){
                            println("MEM FORWARDING");
                            if(RA==RM){
                                RA=RY;
                                controlSignals[8]=true;
                            }else{
                                RB=RY;
                                controlSignals[9]=true;
                            }
                            return 2;
                        }
                        return 3;
                    }
                }
                if(buffers[3].getControl(2) && buffers[3].getControl(5)){ //Load check
                    if(controlSignals[0] && RA==RM){
                        println("DIPENDENZA ADD/SUB LOAD MEM");
                        if(mem_forwarding){
                            println("MEM FORWARDING");
                            RA=RY;
                            controlSignals[8]=true;
                            return 2;
                        }
                        return 3;
                    }else if(RA==RM || RB==RM){
                        println("DIPENDENZA ADD/SUB LOAD MEM");
                        if(mem_forwarding){
                            println("MEM FORWARDING");
                            if(RA==RM){
                                RA=RY;
                                controlSignals[8]=true;
                            }else{
                                RB=RY;
                                controlSignals[9]=true;
                            }
                            return 2;
                        }
                        return 3;
                    }
                }
                if(!buffers[3].getControl(4) && buffers[3].getControl(2) && !buffers[3].getControl(5)){ //Move check
                    if(controlSignals[0] && RA==RY){
                        println("DIPENDENZA ADD/SUB MOVE");
                        return 3;
                    }else if(RA==RY || RB==RY){
                        println("DIPENDENZA ADD/SUB MOVE");
                        return 3;
                    }
                }
            }
            if(opId>=3 && opId<5){ //LOAD or STORE case
                if(opId==3){ //Load case
                    if(buffers[3].getControl(1) && RA==RY){
                        println("DIPENDENZA LOAD/STORE"); //Memory dependency
                        return 2;
                    }
                }else{//Store case
                    if(buffers[3].getControl(4) && buffers[3].getControl(2) && RB==RM){
                        println("DIPENDENZA STORE ADD/SUB");
                        if(mem_forwarding){
                            println("MEM FORWARDING");
                            RB=RY;
                            controlSignals[9]=true;
                            return 2;
                        }
                        return 3;
                    }else{
                        if(buffers[3].getControl(2) && buffers[3].getControl(5) && RB==RM){ //Load check
                            println("DIPENDENZA STORE LOAD");
                            if(mem_forwarding){
                                println("MEM FORWARDING");
                                RB=RY;
                                controlSignals[9]=true;
                                return 2;
                            }
                            return  3;
                        }else if(!buffers[3].getControl(4) && buffers[3].getControl(2) && RB==RY){ //Move check
                            println("DIPENDENZA STORE MOVE");
                            return 3;
                        }
                    }
                }
            }
            if(opId==5 && !controlSignals[0]){ //Move case NOT IMMEDIATE
                if(buffers[3].getControl(4) && buffers[3].getControl(2) && RB==RM){
                    println("DIPENDENZA MOVE ADD/SUB 3");
                    if(mem_forwarding){
                        println("MEM FORWARDING");
                        RB=RY;
                        controlSignals[9]=true;
                        return 2;
                    }
                    return 3;
                }else{
                    if(buffers[3].getControl(2) && buffers[3].getControl(5) && RB==RM){ //Load check
                        println("DIPENDENZA MOVE LOAD");
                        if(mem_forwarding){
                            println("MEM FORWARDING");
                            RB=RY;
                            controlSignals[9]=true;
                            return 2;
                        }
                        return 3;
                    }else if(!buffers[3].getControl(4) && buffers[3].getControl(2) && RB==RY){ //Move check
                        println("DIPENDENZA MOVE MOVE");
                        return 3;
                    }
                }
            }
            if(opId==6){ //Branch check
                if(buffers[3].getControl(4) && buffers[3].getControl(2) && (RA==RM || RB==RM)){
                    println("DIPENDENZA BRANCH ADD/SUB");
                    if(mem_forwarding){
                        if(RA==RM){
                            println("MEM FORWARDING");
                            RA=RY;
                            controlSignals[8]=true;
                        }else{
                            RB=RY;
                            controlSignals[9]=true;
                        }
                        return 2;
                    }
                    return 3;
                }else{
                    if(buffers[3].getControl(2) && buffers[3].getControl(5) && (RA==RM || RB==RM)){ //Load check
                        println("DIPENDENZA BRANCH LOAD");
                        if(mem_forwarding){
                            if(RA==RM){
                                println("MEM FORWARDING");
                                RA=RY;
                                controlSignals[8]=true;
                            }else{
                                RB=RY;
                                controlSignals[9]=true;
                            }
                            return 2;
                        }
                        return 3;
                    }else if(!buffers[3].getControl(4) && buffers[3].getControl(2) && (RA==RY || RB==RY)){ //Move check
                        println("DIPENDENZA BRANCH MOVE");
                        return 3;
                    }
                }
            }
            return 1;
        }
        
        /**
         * Reads bits endingBit up to startingBit of the word in latch buffer, building the string
         * high bit first, and parses it as binary; (31,28) on a word starting 0011 gives 3.
         */
        public int getBitsValue(int startingBit, int endingBit,int buffer){
            String val="";
            for(int i=endingBit; i<=startingBit;i++){
                val=buffers[buffer].getIR().charAt(31-i)+val;
            }
            return Integer.parseInt(val,2);
        }
        
        /**
         * Clears the flags that buffer1 hands to a newly fetched instruction.
         */
        public void resetControl(){
            for(int i=0; i<11;i++){controlSignals[i]=false;}
        }
    
        /**
         * Recycles the oldest slot: slots 1 to 4 move down one with their stall counts, and the
         * new slot 4 starts one phase behind the previous youngest, so it trails it by one clock.
         */
        public void nextPipeline(){
            for(int i=0;i<4;i++){
                p_values[i]=p_values[i+1];
                p_waiting[i]=p_waiting[i+1];
            }
            p_values[4]=p_values[4]-1;
        }
        
        public void setAluForwarding(boolean alu_f){
            alu_forwarding=alu_f;
        }    
        
        public void setMemForwarding(boolean mem_f){
            mem_forwarding=mem_f;
        }
        
        /**
         * Zeroes the ten registers through the shared array.
         */
        public void clearRegistries(){
            for(int i=0;i<10;i++){
                g_reg[i].set(0);
            }
        }
        
        /**
         * Each register is shown as eight hex digits, left-padded with zeros, so 26 becomes
         * 0000001a; a negative value already has eight digits from toHexString.
         */
        public String[] getRegistries(){
            String[] regs=new String[10];
            for(int i=0;i<10;i++){
                regs[i]=Integer.toHexString(g_reg[i].getValue());
                while(regs[i].length()<=7){
                    regs[i]="0"+regs[i];
                }
                regs[i]="  [R"+i+"]   :   0x"+regs[i];
            }
            return regs;
        }
        
        public void resetPC(){
            PC=0;
        }
        
        public void clearInterstateRegistries(){
            IR="";
            RA=0;
            RB=0;
            RZ=0;
            RM=0;
            RY=0;
        }
        
        /**
         * PC and the other values are shown in hex without padding; IR is converted one 4-bit
         * group at a time into eight digits, so it needs a full 32-character word.
         */
        public String[] getInterstateRegistries(){
            String[] inter_regs=new String[7];
            
            inter_regs[0]="[PC] : 0x"+Integer.toHexString(PC);
            
            inter_regs[1]="[IR] : 0x";
            String hex="";
            for(int t=0;t<8;t++){
                hex="";
                for(int j=0;j<4;j++){
                    hex+=IR.charAt((t*4)+j);
                }
                inter_regs[1]+=Integer.toHexString(Integer.parseInt(hex,2));
            }
            
            inter_regs[2]="[RA] : 0x"+Integer.toHexString(RA);
            inter_regs[3]="[RB] : 0x"+Integer.toHexString(RB);
            inter_regs[4]="[RZ] : 0x"+Integer.toHexString(RZ);
            inter_regs[5]="[RM] : 0x"+Integer.toHexString(RM);
            inter_regs[6]="[RY] : 0x"+Integer.toHexString(RY);
            
            return inter_regs;
        }
        
        /**
         * Clears only words 28 to 49.
         */
        public void clearMemory(){
            for(int i=28;i<50;i++){
                mem.clearMemoryWord(i);
            }
        }
        
        /**
         * Puts the pipeline back to its start: fresh latches, flags, stall counts and phase
         * offsets, clock 0, no squashed instruction, PC 0, cleared interstage values and
         * registers. Memory is left as it is.
         */
        public void resetProcessor(){
            op_phases=new ArrayList<HashMap<Integer,Integer>>();
            buffers=new BufferInterstadio[4];
            for(int i=0;i<4;i++){buffers[i]=new BufferInterstadio();}
            controlSignals=new boolean[11];
            
            p_waiting=new int[5];
            p_values=new int[5];
            for(int i=0;i<5;i++){
                p_values[i]=-i;
                p_waiting[i]=0;
                op_number=0;
            }
            waiting=false;
            clock=0;
            deletedOp=-1;
            
            resetPC();
            clearInterstateRegistries();
            clearRegistries();
        }
    }
    
    /**
     * One animated box on the simulation grid for one phase of one instruction. Its right edge is
     * X_coord, and its width state_span grows to 50 px while it moves right, then shrinks to
     * nothing once it passes the grid's right edge.
     */
    class stato{
        int state;
        float X_coord,Y_coord,state_span;
        boolean active,isExiting;
        int speed;
    
        /**
         * A box starts with zero width; speed is sim_speed, the pixels it moves per frame.
         */
        stato(int state,float x, float y,int speed){
            this.state=state;
            state_span=0;
            X_coord=x;
            Y_coord=y;
            active=true;
            isExiting=false;
            this.speed=speed;
        }
       
        /**
         * Picks a colour by phase, 1 to 5 or 6 for a squashed instruction, draws the box from
         * X_coord-state_span to X_coord and 20 px tall, then puts rectMode back to CORNER for the
         * rest of the drawing code.
         */
        public void create(){
            if(active){
                int c=color(0);
                switch(state){
                    case 1:
                        c=color(-16119540);
                        break;
                        
                    case 2:
                        c=color(-16303812);
                        break;
                        
                    case 3:
                        c=color(-13867410);
                        break;
                        
                    case 4:
                        c=color(-7283216);
                        break;
                        
                    case 5:
                        c=color(-3088930);
                        break;
                        
                    case 6:
                        c=color(-1052689);
                }
                
                fill(c);
                noStroke();
                rectMode(CORNERS);
                rect(X_coord,Y_coord,X_coord-state_span,Y_coord+20);
                fill(255);
                if(state==6){fill(0);}
                textSize(15);
                
                // The phase letter, drawn 20 px left of the right edge, appears only once the box
                // is past x 130, so it stays inside the grid that starts at x 100.
                if(X_coord>130){
                    switch(state){
                        case 1:
                            text('P',X_coord-20,Y_coord+15);
                            break;
                            
                        case 2:
                            text('D',X_coord-20,Y_coord+15);
                            break;
                            
                        case 3:
                            text('E',X_coord-20,Y_coord+15);
                            break;
                            
                        case 4:
                            text('M',X_coord-20,Y_coord+15);
                            break;
                            
                        case 5:
                            text('S',X_coord-20,Y_coord+15);
                            break;
                            
                        case 6:
                            text('X',X_coord-20,Y_coord+15);
                            break;
                    }
                }
                rectMode(CORNER);
            }
        }
        
        /**
         * Marks the box as exiting once X_coord passes 847, near the grid's right edge at 850, and
         * reports true when X_coord has reached 102+50*clock: 152 for clock 1, 852 for clock 15.
         */
        public boolean checkState(int clock){
            if(X_coord>847) isExiting=true;
            if(X_coord>=102+(clock*50)){
                return true;
            }
            return false;
        }
        
        /**
         * While advancing, the width grows by speed up to 50; while exiting, the box stops and the
         * width shrinks by speed until it is exactly 0, then the box turns inactive. Speeds 1, 2
         * and 5 divide 50, so at speed 2, for example, it takes 25 frames to reach full width and
         * 25 to shrink back to 0.
         */
        public void move(){
            if(!isExiting){
                X_coord=X_coord+speed;
                if(state_span<50){state_span+=speed;}
            }
            if(state_span>0 && isExiting){
                state_span-=speed;
            }
            if(state_span==0 && isExiting)
                active=false;
        }
        
        /**
         * Draws, moves unless paused, and reports checkState's result, which draw uses only in the
         * step mode.
         */
        public boolean run(boolean isPaused, int clock){
            create();
            if(!isPaused){move();}
            return checkState(clock);
        }
        
        public void deactivate(){
            active=false;
        }
    }
    
    //AVVIO DELLO SKETCH
    static public void main(String[] passedArgs) {
        // Launches the sketch by class name, with any command-line arguments appended after it for
        // PApplet.main.
        String[] appletArgs = new String[] { "p_simulatore" };
        if (passedArgs != null) {
          PApplet.main(concat(appletArgs, passedArgs));
        } else {
          PApplet.main(appletArgs);
        }
    }
}
