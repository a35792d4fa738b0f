/*
 * A drawable note: a libGDX Sprite that also carries pitch, timing and mute state, plus a list of
 * extra sprites (palitos) that follow its alpha and x position. The note name is parsed as a
 * letter followed by an octave digit. Duration is kept both in seconds and in truncated
 * milliseconds. The setters keep a POJONote mirror of frequency, duration, time, name and mute in
 * step, and muting also dims the sprite and its palitos to alpha 0.25.
 */
package com.melvodor.pentascore.sound;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

public class MusicalNote extends Sprite{

    private boolean muted = false;
    private boolean rotated = false;
    private POJONote pojoNote;
    private Array<Sprite> palitos;
    private int durationMS;
    private float frequency;
    private float duration;
    private String note;
    private int octave;
    private float time;
    private String originalNote;

    /**
     * Plain public-field copy of the note's data, with a no-argument constructor.
     */
    public static class POJONote{
        public float frequency;
        public float duration;
        public float time;
        public String note;
        public boolean muted;

        public POJONote(){

        }

        public POJONote(float _frequency, float _duration, String _note, float _time, boolean _muted){
            frequency = _frequency;
            duration = _duration;
            time = _time;
            note = _note;
            muted = _muted;
        }
    }


    public MusicalNote(TextureRegion region, float _frequency, float _duration, String _note, float _time, boolean _muted){
        super(region);
        frequency = _frequency;
        // Truncated, not rounded: 0.3337 s gives 333 ms.
        durationMS = (int)(_duration*1000);
        // For "C4#", note is "C", octave is 4 and originalNote keeps the full "C4#". A name
        // shorter than two characters, or with a non-digit second character, throws.
        note = _note.substring(0,1);
        octave = Integer.parseInt(_note.substring(1,2));
        time= _time;
        originalNote = _note;
        duration = _duration;
        muted = _muted;
        palitos = new Array<Sprite>();
        pojoNote = new POJONote(_frequency, _duration, _note, _time, _muted);
        // palitos is still empty here, so only the sprite itself is dimmed.
        if (_muted)
            mute();
    }

    public void setDuration(float _duration){
        durationMS = (int)(_duration*1000);
        duration = _duration;
        pojoNote.duration = _duration;

    }

    public void setFrequency(float _frequency){
        frequency = _frequency;
        pojoNote.frequency = _frequency;
    }

    public void setNote(String _note){
        note = _note.substring(0,1);
        octave = Integer.parseInt(_note.substring(1,2));
        originalNote = _note;
        // Builds a new POJONote instead of updating the old one, so objects returned earlier by
        // getPojoNote keep the previous values.
        pojoNote = new POJONote(frequency, duration, _note, time, muted);

    }

    public POJONote getPojoNote(){
        return pojoNote;
    }

    public boolean isMuted(){
        return muted;
    }

    public void mute(){
        muted = true;
        pojoNote.muted = true;
        setTransparent();
    }

    public void unmute(){
        pojoNote.muted = false;
        muted = false;
        setOpaque();
    }

    public void setTransparent(){
        setAlpha(0.25f);
        for(Sprite palito : palitos){
            palito.setAlpha(0.25f);
        }
    }

    public void setOpaque(){
        setAlpha(1f);
        for(Sprite palito : palitos){
            palito.setAlpha(1f);
        }
    }

    public void removePalitos(){
        palitos.clear();
    }

    public void setXWithPalitos(float x){
        super.setX(x);
        for(Sprite palito: palitos){
            palito.setX(x);
        }
    }

    @Override
    public void rotate(float degrees){
        rotated = true;
        super.rotate(degrees);
    }

    /**
     * Turns back by 180 degrees whatever angle rotate was given. The flag stops repeated calls
     * from flipping the sprite again.
     */
    public void unRotate(){
        if(rotated) {
            rotated = false;
            super.rotate(180f);
        }

    }

    @Override
    public String toString(){
        return originalNote;
    }

    public void addPalitos(Sprite palito){
        // New palitos take the current mute alpha, so they match the sprites added earlier.
        if(isMuted()){
            palito.setAlpha(0.25f);
        }else{
            palito.setAlpha(1f);
        }
        palitos.add(palito);
    }

    public String getOriginalNote(){
        return originalNote;
    }

    public float getFrequency(){
        return frequency;
    }

    public float getDuration(){
        return duration;
    }

    public int getDurationMS(){
        return durationMS;
    }

    public String getNote(){
        return note;
    }

    public int getOctave(){
        return octave;
    }

    public float getTime(){
        return time;
    }

    public void clearPalitos(){
        palitos.clear();
    }
    public Array<Sprite> getPalitos(){
        return palitos;
    }

    /**
     * Returns a new array holding the same Sprite objects, so moving or dimming a copied palito
     * changes this note's as well.
     */
    public Array<Sprite> copyPalitos(){
        Array<Sprite> copyPalitos = new Array<Sprite>();
        for(Sprite palito :palitos){
            copyPalitos.add(palito);
        }
        return copyPalitos;
    }


}
