/*
 * A single instance, created lazily, that holds the fixed chromatic note table used by
 * NoteRecognizer. The table runs from G3 at 196 Hz to B6 at 1976 Hz, in ascending frequency at
 * indices 0 to 40. The accepted range reaches a little beyond both end notes, from lowerFrequency
 * to higherFrequency. Nothing in the class changes the list after construction, so positions and
 * order stay fixed unless a caller edits the live list.
 */
package com.melvodor.pentascore.sound;

import java.util.ArrayList;

public class Scale {

    /**
     * NoteRecognizer depends on the ascending order, on indices 6, 13 and 20, and on the last
     * index, so inserting or removing notes shifts its search ranges.
     */
    private ArrayList<Note> notes = new ArrayList<Note>();
    private static Scale scaleInstance;
    /**
     * These limits are used both to reject frequencies and as the neighbour when computing
     * deviation beyond the end notes.
     */
    private float lowerFrequency = 174.6f;
    private float higherFrequency = 2093;

    private Scale() {
        buildViolinScale();
    }

    public float getHigherFrequency() {
        return higherFrequency;
    }

    public float getLowerFrequency() {
        return lowerFrequency;
    }

    public static Scale getScaleInstance() {
        // Built on the first call; later calls return the same object.
        if (scaleInstance == null) {
            scaleInstance = new Scale();
        }

        return scaleInstance;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Note> getNotes() {
        return notes;
    }

    /**
     * Sharps and flats share the letter of their base note and differ only by NoteType, so B3b is
     * stored as B with BEMOL and octave 3.
     */
    private void buildViolinScale() {
        String C = "C";
        String D = "D";
        String E = "E";
        String F = "F";
        String G = "G";
        String A = "A";
        String B = "B";

        // Each add index equals the current size, so these calls append in order.
        notes.add(0, new Note(196f, G, Note.NoteType.NATURAL, 3));	//	f=196
        notes.add(1, new Note(207.7f, G, Note.NoteType.SHARP, 3));	//	f=207.7
        notes.add(2, new Note(220f, A, Note.NoteType.NATURAL, 3));	//	f=220
        notes.add(3, new Note(233.1f, B, Note.NoteType.BEMOL, 3));	//	f=233.1
        notes.add(4, new Note(246.9f, B, Note.NoteType.NATURAL, 3));	//	f=246.9

        // The octave number goes up at each C, and it is the index used when names are built.
        notes.add(5, new Note(261.6f, C, Note.NoteType.NATURAL, 4));	//	f=261.6
        notes.add(6, new Note(277.2f, C, Note.NoteType.SHARP, 4));	//	f=277.2
        notes.add(7, new Note(293.7f, D, Note.NoteType.NATURAL, 4));	//	f=293.7
        notes.add(8, new Note(311.1f, E, Note.NoteType.BEMOL, 4));	//	f=311.1
        notes.add(9, new Note(329.6f, E, Note.NoteType.NATURAL, 4));	//	f=329.6
        notes.add(10, new Note(349.2f, F, Note.NoteType.NATURAL, 4));	//	f=349.2
        notes.add(11, new Note(370f, F, Note.NoteType.SHARP, 4));	//	f=370
        notes.add(12, new Note(392f, G, Note.NoteType.NATURAL, 4));	//	f=392
        notes.add(13, new Note(415.3f, G, Note.NoteType.SHARP, 4));	//	f=415.3
        notes.add(14, new Note(440f, A, Note.NoteType.NATURAL, 4));	//	f=440
        notes.add(15, new Note(466.2f, B, Note.NoteType.BEMOL, 4));	//	f=466.2
        notes.add(16, new Note(493.9f, B, Note.NoteType.NATURAL, 4));	//	f=493.9

        notes.add(17, new Note(523.3f, C, Note.NoteType.NATURAL, 5));	//	f=523.3
        notes.add(18, new Note(554.4f, C, Note.NoteType.SHARP, 5));	//	f=554.4
        notes.add(19, new Note(587.3f, D, Note.NoteType.NATURAL, 5));	//	f=587.3
        notes.add(20, new Note(622.3f, E, Note.NoteType.BEMOL, 5));	//	f=622.3
        notes.add(21, new Note(659.3f, E, Note.NoteType.NATURAL, 5));	//	f=659.3
        notes.add(22, new Note(698.5f, F, Note.NoteType.NATURAL, 5));	//	f=698.5
        notes.add(23, new Note(740f, F, Note.NoteType.SHARP, 5));	//	f=740
        notes.add(24, new Note(784f, G, Note.NoteType.NATURAL, 5));	//	f=784
        notes.add(25, new Note(830.6f, G, Note.NoteType.SHARP, 5));	//	f=830.6
        notes.add(26, new Note(880f, A, Note.NoteType.NATURAL, 5));	//	f=880
        notes.add(27, new Note(932.3f, B, Note.NoteType.BEMOL, 5));	//	f=932.3
        notes.add(28, new Note(987.8f, B, Note.NoteType.NATURAL, 5));	//	f=987.8

        notes.add(29, new Note(1047f, C, Note.NoteType.NATURAL, 6));	//	f=1046.5
        notes.add(30, new Note(1109f, C, Note.NoteType.SHARP, 6));	//	f=1109
        notes.add(31, new Note(1175f, D, Note.NoteType.NATURAL, 6));	//	f=1175
        notes.add(32, new Note(1245f, E, Note.NoteType.BEMOL, 6));	//	f=1245
        notes.add(33, new Note(1319f, E, Note.NoteType.NATURAL, 6));	//	f=1319
        notes.add(34, new Note(1397f, F, Note.NoteType.NATURAL, 6));	//	f=1397
        notes.add(35, new Note(1480f, F, Note.NoteType.SHARP, 6));	//	f=1480
        notes.add(36, new Note(1568f, G, Note.NoteType.NATURAL, 6));	//	f=1568
        notes.add(37, new Note(1661f, G, Note.NoteType.SHARP, 6));	//	f=1661
        notes.add(38, new Note(1760f, A, Note.NoteType.NATURAL, 6));	//	f=1760
        notes.add(39, new Note(1865f, B, Note.NoteType.BEMOL, 6));	//	f=1865
        notes.add(40, new Note(1976f, B, Note.NoteType.NATURAL, 6));	//	f=1976



    }

}
