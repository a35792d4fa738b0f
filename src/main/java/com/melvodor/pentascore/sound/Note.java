/*
 * Holds one scale entry: frequency, letter code, accidental type and octave index. Scale builds
 * these entries and NoteRecognizer returns them.
 */
package com.melvodor.pentascore.sound;

public class Note {

    public enum NoteType {
        BEMOL, NATURAL, SHARP
    }

    private float frequency;
    private String  code;
    int index;
    NoteType type;

    public float getFrequency(){
        return frequency;
    }

    public String getCode(){
        return code;
    }

    /**
     * The letter comes from the caller: "C" with index 4 and SHARP gives "C4 #", while NATURAL
     * leaves a trailing space.
     */
    public String getString(String note){
        return note + index + " " + (type == NoteType.BEMOL? "b": type == NoteType.SHARP? "#" : "");
    }

    public Note(float frequency, String code, NoteType type, int index){
        this.frequency = frequency;
        this.code = code;
        this.index = index;
        this.type = type;
    }
}
