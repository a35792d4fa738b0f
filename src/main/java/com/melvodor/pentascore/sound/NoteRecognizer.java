/*
 * Maps a measured frequency to the nearest note of the shared Scale and reports how far off it is.
 * Out-of-range input, or any exception, gives a null note with deviation Double.MAX_VALUE.
 */
package com.melvodor.pentascore.sound;

public class NoteRecognizer {



    /**
     * deviation is a signed percentage of the half-gap to the neighbouring note on the frequency's
     * side, rounded to two decimals. It is positive above the note and negative below it.
     */
    public static class ComparisonResult{
        public Note note;
        public double deviation;

    }

    public static ComparisonResult identifyNote(float frequency){

        ComparisonResult result = new ComparisonResult();

        try {
            Scale violinScale = Scale.getScaleInstance();


            // These bounds lie past the end notes, so frequencies of 174.6–196 Hz and 1976–2093 Hz
            // still match the end notes.
            if (frequency < violinScale.getLowerFrequency() || frequency > violinScale.getHigherFrequency()) {
                result.note = null;
                result.deviation = Double.MAX_VALUE;
            } else {
                int lowerFreqIdx;
                int upperFreqIdx;
                // Narrows the search to one of four overlapping index ranges. The split at 6, 13
                // and 20 relies on the scale list being sorted in ascending order.
                if (frequency >= violinScale.getLowerFrequency() && frequency <= violinScale.getNotes().get(6).getFrequency()) {
                    lowerFreqIdx = 0;
                    upperFreqIdx = 6;
                } else if (frequency > violinScale.getNotes().get(6).getFrequency() && frequency <= violinScale.getNotes().get(13).getFrequency()) {
                    lowerFreqIdx = 6;
                    upperFreqIdx = 13;
                } else if (frequency > violinScale.getNotes().get(13).getFrequency() && frequency <= violinScale.getNotes().get(20).getFrequency()) {
                    lowerFreqIdx = 13;
                    upperFreqIdx = 20;
                } else {
                    lowerFreqIdx = 20;
                    upperFreqIdx = violinScale.getNotes().size() - 1;
                }
                float minDiff = Float.MAX_VALUE;
                int diffIdx = 0;
                for (int i = lowerFreqIdx; i <= upperFreqIdx; i++) {
                    float newDiff = Math.abs(violinScale.getNotes().get(i).getFrequency() - frequency);
                    // Strict less-than keeps the lower note when two are equally close.
                    if (newDiff < minDiff) {
                        minDiff = newDiff;
                        diffIdx = i;
                    }

                }
                result.note = violinScale.getNotes().get(diffIdx);
                float diffNeigh;

                // Beyond either end note the distance to the scale limit is used, not halved.
                if (diffIdx == 0 && frequency <= result.note.getFrequency()) {
                    diffNeigh = violinScale.getLowerFrequency() - result.note.getFrequency();
                } else if (diffIdx == violinScale.getNotes().size() - 1 && frequency >= result.note.getFrequency()) {
                    diffNeigh = violinScale.getHigherFrequency() - result.note.getFrequency();
                } else if (frequency > result.note.getFrequency()) {
                    Note neighbourNote = violinScale.getNotes().get(diffIdx + 1);
                    diffNeigh = neighbourNote.getFrequency() - result.note.getFrequency();
                    diffNeigh = diffNeigh / 2;
                } else {
                    Note neighbourNote = violinScale.getNotes().get(diffIdx - 1);
                    diffNeigh = -1 * (result.note.getFrequency() - neighbourNote.getFrequency());
                    diffNeigh = diffNeigh / 2;
                }

                // At 450 Hz the nearest note is 440, minDiff is 10 and the half-gap to 466.2 is
                // 13.1, giving 76.34. At 180 Hz the nearest note is 196 and the divisor is 174.6 −
                // 196 = −21.4, giving −74.77.
                result.deviation = 100 * minDiff / diffNeigh;
                //Round it
                result.deviation = Math.round(result.deviation * 100);
                result.deviation = result.deviation / 100;


            }
        }catch(Exception e){
            result.note = null;
            result.deviation = Double.MAX_VALUE;
        }
        return result;
    }





}
